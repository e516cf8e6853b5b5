/*
 * Editor shape wrapping a DictElement model; copies clone the model, stay in the same editor and
 * use the dic icon.
 */
package com.beldarex.doc;

public class DictionaryItem extends Shape2
{

  public DictionaryItem( Editor nparent, DictElement model )
  {
    super( nparent, model );
  }
  public DictionaryItem( Editor nparent, Document2 doc )
  {
    this( nparent, new DictElement( doc ));
  }
  
  protected Shape2 copyModel()
  {
    return new DictionaryItem( context, (DictElement) model.clone());
  }
  
  protected String getIconName(){ return "dic"; }
  
}
