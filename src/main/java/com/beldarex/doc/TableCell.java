/*
 * Table cell that either holds its own properties and children or wraps one inner element, such as
 * an input or a shape, and forwards work to it. While wrapping, the cell keeps margin, color,
 * align and fill color as its own. It pushes them into the inner element before saving, cloning
 * and syncInner, and it pushes its size before painting. Saving stores the inner object in the
 * map, and the map constructor copies it back, so saved and copied cells keep their wrapped
 * element.
 */
package com.beldarex.doc;

import com.hg.util.HgException;
import com.hg.sql.SqlSession;

import java.awt.Graphics2D;
import java.util.HashMap;

/**
 * 表格单元。
 *
 */
public class TableCell extends PropertyMap
{
  /**
   * 横向居首。
   */
  public static final int ALIGN_START = 0;

  /**
   * 横向居尾。
   */
  public static final int ALIGN_END = 1;
  
  /**
   * Saved maps hold the inner element object itself under this key, not just its properties.
   */
  private static final String INNER_RECT_KEY = "$innerRect$";
  
  /**
   * 内部的元素。
   */
  private PropertyMap inner = null;
        
  //X坐标
  public int startX = 0;
  //Y坐标
  public int startY = 0;
  /**
   * 横跨的格子数。
   */
  public int cellSpan = 0;
  //是否已被锁定
  public boolean locked;
  //父节点
  public TableCell parentCell;
  /**
   * 创建指定内部元素的Cell对象。
   * @param inner 内部元素。
   */
  public TableCell(PropertyMap inner)
  {
    super(inner.document);
    if(inner instanceof TableCell)
    {
      // A cell built from another cell copies its properties and takes the same child nodes, not
      // copies of them.
      load(inner.toMap());
      this.children.addAll(inner.children);
    }
    else
    {
      // Any other element becomes the inner element, and the cell takes over its type, style,
      // size and, when it has one, its place in the table.
      this.inner = inner;
      this.type = inner.type;
      this.color = inner.color;
      this.fillColor = inner.fillColor;
      this.margin = inner.margin;
      this.align = inner.align;
      this.width = inner.width;
      this.height = inner.height;
      this.row = Math.max(row, inner.row);
      this.column = Math.max(column, inner.column);
    }
  }
  
  /**
   * 根据保存的属性创建Cell对象。
   * @param doc 文档
   * @param map 保存的属性
   */
  public TableCell(Document2 doc, HashMap map)
  {
    super(doc, map);
    if(map.containsKey(INNER_RECT_KEY))
    {
      try
      {
        // The stored element is copied into this document. If copying fails, the cell is left
        // without an inner element.
        setInner((PropertyMap)ContentNode.copyNode(doc, (PropertyMap)map.get(INNER_RECT_KEY)));
      }
      catch(Exception e)
      {
        
      }
    }
  }
  
  public TableCell(Document2 doc)
  {
    super(doc);
  }


  /**
   * 设置内部元素。
   * @param inner 内部元素。
   */
  public void setInner(PropertyMap inner)
  {
    // Passing the cell itself does nothing. A cell argument is flattened into this one, so this
    // method never makes a cell wrap another cell. The argument must be non-null.
    if(inner != this)
    {
      if(inner instanceof TableCell)
      {
        this.type = "cell";
        this.inner = null;
        load(inner.toMap());
        this.children.clear();
        this.children.addAll(inner.children);
      }
      else
      {
        this.type = inner.type;
        this.inner = inner;
        this.children.clear();
        inner.left = 0;
        inner.top = 0;
        inner.width = width;
        inner.height = height;
        inner.margin = margin;
        inner.align = align;
        inner.color = color;
        inner.fillColor = fillColor;
      }
    }
  }
  
  /**
   * 同步属性到内部元素。
   * @return 内部元素。
   */
  public PropertyMap syncInner()
  {
    // Only style is pushed here; size is copied in paint and setBounds. Callers get the element
    // that holds the content, for example when InnerParamMenu checks for inputs.
    if(inner == null)
      return this;
    inner.margin = margin;
    inner.color = color;
    inner.align = align;
    inner.fillColor = fillColor;
    return inner;
  }
  
  /**
   * 设置矩形。
   * @param sx X。
   * @param sy Y。
   * @param sw 宽。
   * @param sh 高。
   */
  public void setBounds(int sx, int sy, int sw, int sh)
  {
    this.left = sx;
    this.top = sy;
    this.width = sw;
    this.height = sh;
    if(inner != null)
    {
      // Unlike setInner, which places the inner element at 0,0, this gives it the cell's own
      // position.
      inner.left = sx;
      inner.top = sy;
      inner.width = sw;
      inner.height = sh;
    }
  }

  protected void initDefaults()
  {
    super.initDefaults();
    this.type = "cell";
    // A cell stands in a table: at its first row and column until it is placed.
    this.row = 0;
    this.column = 0;
  }
  
  public void load(HashMap map)
  {
    // With an inner element, loaded properties go to it, and the cell's own fields stay unchanged.
    if(inner == null)
    {
      super.load(map);
    }
    else
    {
      inner.load(map);
    }
  }
  
  public HashMap toMap()
  {
    HashMap map;
    if(inner == null)
    {
      map = super.toMap();
    }
    else
    {
      inner.color = color;
      inner.fillColor = fillColor;
      inner.margin = margin;
      inner.align = align; 
      map = inner.toMap();
      map.put(INNER_RECT_KEY, inner);
    }
    return map;
  }
  
  public Object clone()
  {
    if(inner != null)
    {
      inner.color = color;
      inner.margin = margin;
      inner.fillColor = fillColor;
      inner.align = align;
      try
      {
        // Wraps a node copy of the inner element through the wrapping constructor. If node copying
        // throws, a plain clone of the inner element is wrapped instead.
        return new TableCell((PropertyMap)ContentNode.copyNode(inner.document, inner));
      }
      catch(HgException e)
      {
        return new TableCell((PropertyMap)inner.clone());
      }
    }
    return new TableCell(document, toMap());
  }
  
  /**
   * 计算表达式。
   * @param s 会话
   * @return 计算后的元素。
   */
  public ContentNode evaluate(SqlSession s)
    throws HgException
  {
    if(inner == null)
      return super.evaluate(s);
    PropertyMap r = (PropertyMap)inner.evaluate(s);
    // A ChoiceItem's result is evaluated a second time and kept only if that second result is a
    // PropertyMap.
    if(inner instanceof ChoiceItem && r != null)
    {
      ContentNode ref = r.evaluate(s);
      if(ref != null && ref instanceof PropertyMap)
      {
        r = (PropertyMap)ref;
      }
      else
      {
        r = null;
      }
    }
    if(r != null)
    {
      // Only the first matching case applies, so in form mode an input result is never handled as
      // a group or a choice.
      if(document.formMode && r instanceof InputElement)
      {
        r = (PropertyMap)InputElement.createElement(document, (InputElement)r, true);
      }
      else if(inner instanceof ShapeEditorGroup && (((ShapeEditorGroup)inner).shapeType.equals("group")
       || ((ShapeEditorGroup)inner).shapeType.equals("gshape")) 
       || inner instanceof ShapeEditorGroup2 && (((ShapeEditorGroup2)inner).shapeType.equals("group")
       || ((ShapeEditorGroup2)inner).shapeType.equals("gshape")) )
      {
        r = resolveGroup((PropertyMap)r);
      }
      else if(r instanceof DictElement)
      {
        ((DictElement)r).resolveFieldValues();
      }
      else if(r instanceof ChoiceItem)
      {
        // The evaluated ChoiceItem's first child is used.
        ChoiceItem ci =  (ChoiceItem)r;
        if(ci.children.size() > 0 && ci.children.get(0) instanceof PropertyMap)
        {
          r = (PropertyMap)ci.children.get(0);
        }
      }
      return new TableCell(r);
    }
    else
    {
      // With no result, the cell is rebuilt in the session's parent document from its saved map
      // minus the inner element. It keeps the saved properties but wraps nothing.
      HashMap m = toMap();
      m.remove(INNER_RECT_KEY);
      return new TableCell(DocContext.getParentDocument(s), m);
    }
  }
  
  public void clearLink()
  {
    syncInner().href = null;
  }
  
  protected ContentNode createCopy(Document2 doc)
  {
    return new TableCell(doc, toMap());
  }
  
  public void paint(Graphics2D g)
  {
    if(inner == null)
    {
      super.paint(g);
    }
    else
    {
      // The inner element is painted at the cell's current size, so resizing the cell resizes what
      // it draws.
      inner.width = width;
      inner.height = height;
      inner.paint(g);
    }
  }
  
  /**
   * 取得对应的字符串。
   * @return 字符串。
   */
  public String toString()
  {
    return (inner == null) ? super.toString() : inner.toString();
  }
  
  /**
   * 应用字符串。
   * @param value 新值。
   */
  protected void setString(String value)
  {
    if(inner == null)
    {
      super.setString(value);
    }
    else
    {
      inner.setString(value);
    }
  }

  
  public void layout()
  {
    if(inner == null)
    {
      super.layout();
    }
    else
    {
      inner.layout();
      // Here sizes flow the other way: the cell takes the inner element's laid-out size, and row
      // and column keep the larger of the two values.
      this.width = inner.width;
      this.height = inner.height;
      this.row = Math.max(row, inner.row);
      this.column = Math.max(column, inner.column);
    }
  }
}
