package com.beldarex.doc;

/**
 * Editor component for a DictElement, shown with the "dic" icon.
 */
public class DictionaryItem extends DocComponent
{

  public DictionaryItem( Editor nparent, DictElement model )
  {
    super( nparent, model );
  }
  public DictionaryItem( Editor nparent, Document2 doc )
  {
    this( nparent, new DictElement( doc ));
  }
  
  /**
   * The copy gets a clone of the model, not the same model object.
   */
  protected DocComponent copyModel()
  {
    return new DictionaryItem( editor, (DictElement) model.clone());
  }
  
  protected String getIconName(){ return "dic"; }
  
}
