/*
 * Menu button that adds parameter definitions to the edited document's params list. A definition
 * can be picked from a built-in list read from conf/innerParam.xdoc, or a batch can be found by
 * scanning the document. Both scans walk doc.blocks and doc.shapes recursively and pass what they
 * find to addParams. addParams adds only keys not yet present, then calls paramsChanged and
 * notifies changeListener. The popup is built only on the first buildMenu call.
 */
package com.beldarex.doc;

import com.hg.swing.Resource;
import com.hg.swing.DialogUtil;
import com.hg.swing.MenuButton;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * 辅助创建内部参数的按钮。
 *
 */
public class InnerParamMenu extends MenuButton
{
  //文档编辑器
  private Editor doc;
  //已有选项
  private ArrayList items = null;
  /**
   * 变更的事件处理接口。
   */
  public ActionListener changeListener = null;
  
  public InnerParamMenu(Editor doc)
  {
    super(Messages.get("doc.ImportInnerParam"));
    this.doc = doc;
  }
    
  public void buildMenu()
  {
    // items doubles as the built-once flag. It is set before the try, so a failed load still
    // leaves a non-null list and the menu is not rebuilt.
    if(items == null)
    {
      items = new ArrayList();
      try
      {
        items = (ArrayList)KeywordBuilder.parse(Res.getResStream("conf/innerParam.xdoc")).params.clone();
        ActionListener al = new ActionListener(){
          public void actionPerformed(ActionEvent ev)
          {
            // Each menu item's name holds its list index as text, which is read back here to pick
            // the OptionItem.
            addParam(Integer.valueOf(((JMenuItem)ev.getSource()).getName()));
          }
        };
        boolean i18n = !Messages.isChinese();
        JMenuItem item;
        for(int i = 0; i < items.size(); i++)
        {
          OptionItem it = (OptionItem)items.get(i);
          // When Messages reports Chinese, each item's label is cleared and refreshed before its
          // text is shown.
          if(!i18n)
          {
            it.label = "";
            it.refreshLabel();
          }
          item = new JMenuItem(it.toString(), Resource.getIcon("xparam"));
          item.setName(String.valueOf(i));
          item.addActionListener(al);
          popup.add(item);
        }
      }
      catch(Exception e)
      {
        DialogUtil.showError(this, e);
      }
      // The separator and the two generator entries are added even when the built-in list fails to
      // load.
      this.popup.addSeparator();
      JMenuItem item = new JMenuItem(Messages.get("doc.GenerateByInput"), Resource.getIcon("textfield&gen"));
      item.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent ev)
        {
          generateByInput();
        }
      });
      popup.add(item);
      
      item = new JMenuItem(Messages.get("doc.GenerateByExpression"), Resource.getIcon("xparam&gen"));
      item.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent ev)
        {
          generateByExpression();
        }
      });
      popup.add(item);
    }
    super.buildMenu();
  }
  
  /**
   * 根据表达式自动解析生成参数。
   */
  public void generateByExpression()
  {
    Document2 doc = this.doc.getDocument();
    ArrayList col = collectParams(doc);
    addParams(col);
  }
  
  /**
   * 收集文档中有用的参数。
   * @param doc 文档。
   * @return 参数的元素集合。
   */
  private ArrayList collectParams(Document2 doc)
  {
    ArrayList col = new ArrayList();
    ContentNode item;
    for(int i = 0; i < doc.blocks.size(); i++)
    {
      item = (ContentNode)doc.blocks.get(i);
      collectFromNode(item, col);
    }
    for(int i = 0; i < doc.shapes.size(); i++)
    {
      item = (ContentNode)doc.shapes.get(i);
      collectFromNode(item, col);
    }
    return col;
  }
  
  /**
   * 收集节点的参数。
   * @param item 节点。
   * @param col 参数的集合。
   */
  private void collectFromNode(ContentNode item, ArrayList col)
  {
    if(item instanceof TextRun)
    {
      String s = ((TextRun)item).getText();
      // Each "${name}" becomes an input element, typed as a date when the name ends in "date" (any
      // case) or "日期". For example, "From ${startDate} to ${}" yields one input, startDate of type
      // date, because an empty name, or one starting with a backslash, is skipped.
      if(s.indexOf("${") >= 0)
      {
        for(int i = 0; i < s.length(); i++)
        {
          if(s.charAt(i) == '$' && i + 1 < s.length() && s.charAt(i + 1) == '{')
          {
            for(int j = i + 2; j < s.length(); j++)
            {
              if(s.charAt(j) == '}')
              {
                if(s.charAt(i + 2) != '\\' && j > i + 2)
                {
                  InputElement input = new InputElement(item.document);
                  input.name = s.substring(i + 2, j);
                  if(input.name.toLowerCase().endsWith("date") | input.name.endsWith("日期"))
                    input.inputType = "date";
                  col.add(input);
                }
                // Scanning resumes after the closing brace. A "${" with no closing brace is passed
                // over.
                i = j;
                break;
              }
            }
          }
        }
      }
    }
    else
    {
      if(item instanceof TableCell)
      {
        // A cell is searched through its synced inner element, or through itself when it has none.
        item = ((TableCell)item).syncInner();
      }
      for(int i = 0; i < item.children.size(); i++)
      {
        collectFromNode((ContentNode)item.children.get(i), col);
      }
    }
  }
  
  /**
   * 手动生成参数。
   */
  protected void generateByInput()
  {
    Document2 doc = this.doc.getDocument();
    ArrayList col = collectInputParams(doc);
    addParams(col);
  }
  
  /**
   * 把元素集合对应的参数加入文档。
   * @param col 元素集合。
   */
  private void addParams(ArrayList col)
  {
    if(col.size() == 0)
      return;
    Document2 doc = this.doc.getDocument();
    int modified = 0;
    for(int i = 0; i < col.size(); i++)
    {
      PropertyMap pmap = (PropertyMap)col.get(i);
      // Each new item joins doc.params at once, so a name found twice in col is added only once.
      int exists = 0;
      for(int j = 0; j < doc.params.size(); j++)
      {
        if(((OptionItem)doc.params.get(j)).key.equals(pmap.name))
        {
          exists = 1;
          break;
        }
      }
      if(exists == 0)
      {
        OptionItem item = new OptionItem();
        item.key = pmap.name;
        // Input elements carry their type, value and options over. Data tables become "data"
        // parameters, and any other element gives only the key.
        if(pmap instanceof InputElement)
        {
          InputElement ie = (InputElement)pmap;
          item.type = ie.inputType;
          item.value = ie.value;
          item.options = ie.option;
        }
        else if(pmap instanceof TableBox)
        {
          item.type = "data";
        }
        doc.params.add(item);
        modified ++;
      }
    }
    // The document and the listener are notified only when something was added, and the listener
    // gets a null event.
    if(modified > 0)
    {
      doc.paramsChanged();
      if(changeListener != null)
        changeListener.actionPerformed(null);
    }
  }
  
  /**
   * 手动收集需要的参数元素。
   * @param doc 文档。
   * @return 参数元素的集合。
   */
  private ArrayList collectInputParams(Document2 doc)
  {
    ArrayList col = new ArrayList();
    ContentNode item;
    for(int i = 0; i < doc.blocks.size(); i++)
    {
      item = (ContentNode)doc.blocks.get(i);
      collectInputNode(item, col);
    }
    for(int i = 0; i < doc.shapes.size(); i++)
    {
      item = (ContentNode)doc.shapes.get(i);
      collectInputNode(item, col);
    }
    return col;
  }
  
  /**
   * 收集节点中的输入元素和数据表格。
   * @param item 节点。
   * @param col 参数元素的集合。
   */
  private void collectInputNode(ContentNode item, ArrayList col)
  {
    // Either an InputElement or a TableBox with inputTable set. The children of a matched node are not
    // visited.
    if(item instanceof InputElement || item instanceof TableBox && ((TableBox)item).inputTable)
    {
      col.add(item);
      return;
    }
    if(item instanceof TableCell && ((TableCell)item).syncInner() instanceof InputElement)
    {
      // For a cell, the synced inner input element is collected, not the cell itself.
      col.add(((TableCell)item).syncInner());
      return;
    }
    for(int i = 0; i < item.children.size(); i++)
    {
      collectInputNode((ContentNode)item.children.get(i), col);
    }
  }
  
  /**
   * 加入文档的内部参数定义。
   * @param index 选择的参数索引。
   */
  protected void addParam(int index)
  {
    Document2 doc = this.doc.getDocument();
    OptionItem item = (OptionItem)items.get(index);
    int exists = 0;
    for(int j = 0; j < doc.params.size(); j++)
    {
      if(((OptionItem)doc.params.get(j)).key.equals(item.key))
      {
        // A duplicate key only shows a message; paramsChanged, the listener and refreshView still
        // run afterwards.
        JOptionPane.showMessageDialog(this, Messages.format("doc.ParamExists", item.key));
        exists = 1;
        break;
      }
    }
    if(exists == 0)
    {
      doc.params.add(((OptionItem)items.get(index)).copy());
    }
    doc.paramsChanged();
    if(changeListener != null)
      changeListener.actionPerformed(null);
    this.doc.refreshView();
  }
}
