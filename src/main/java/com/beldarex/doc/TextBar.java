/*
 * Builds a Swing toolbar of character-formatting controls for the document editor and keeps it in
 * two-way sync with the editor's current view. User actions flow through setProperty, which passes
 * a property name and value to the current view's applyStyle and then refreshes the view. The
 * color choosers, the underline color picker and the spacing slider report through stateChanged
 * instead, using each component's name as the property key. The reverse path, showFormat and
 * showShape, loads a style or shape into the controls while the shared suppressEvents flag is
 * true, so any listener that fires during those programmatic changes reaches setProperty and
 * writes nothing back. applyFormat and applyShape copy the control state straight onto a TextStyle
 * or shape and do not consult the flag.
 */
package com.beldarex.doc;

import com.hg.swing.ColorChooser;
import com.hg.swing.ColorPickerItem;
import com.hg.swing.ComboItem;
import com.hg.swing.DialogUtil;
import com.hg.swing.IconComboBox;
import com.hg.swing.MenuButton;
import com.hg.swing.RenderComboBox;
import com.hg.swing.Resource;
import com.hg.swing.SliderSpinner;
import com.hg.swing.SwingUtil;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;
import com.hg.util.TextFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TextBar extends DocToolBar implements ChangeListener {
  public FontNameBox fontNameBox;
  /**
   * Items may be ComboItem wrappers whose value is the size string, or plain entries; getFontSize
   * and setFontSize unwrap both forms.
   */
  private RenderComboBox fontSizeBox;  
  public ColorChooser fontColorButton;
  public ColorChooser backColorButton;
  public JToggleButton boldButton, italicButton, underlineButton;
  public JCheckBoxMenuItem throughlineItem, abovelineItem, shadowItem,
      circleItem, stressItem, outlineItem, blankItem;
  public JCheckBoxMenuItem rectItem;
  public MenuButton formatMenu;
  private IconComboBox alignMenu;
  private Editor editor;
  private MenuButton otherStyleMenu;
  private SliderSpinner spacingSlider;
  /**
   * Static, so every TextBar shares one box, and each constructor call replaces it. showFormat
   * uses it to display the current format string and copies its selection to the status bar.
   */
  public static RenderComboBox fontFamilyBox;

  /**
   * Index-aligned with the alignMenu entries, which are added in this order, so a selected index
   * maps straight back to the stored valign value.
   */
  private static final String[] valignValues = { "bottom", "center", "top",
      "around", "front", "back" };

  /**
   * True while controls are being loaded from a model; setProperty and the shape branch of the
   * align listener do nothing while it is set.
   */
  private boolean suppressEvents = false;
  /**
   * Last format string loaded by showFormat; it is the starting text for both the dictionary
   * picker and the custom format dialog.
   */
  private String formatText     = "";
  /**
   * Underline style number from the last loaded style, 0 meaning none; the underline toggle reuses
   * it so a chosen line style survives unchecking and rechecking.
   */
  private int underlineStyle = 0;
  /**
   * Only showFormat sets this, and applyFormat copies it back unchanged.
   */
  private Color underlineColor = null;
  /**
   * Loaded from the "backImg" attribute in showFormat and written back as ":backImg" by
   * applyFormat.
   */
  private String backImage = "";

  public TextBar(final Editor docEditor) {
    super(Messages.get("doc.TextBar"));

    editor = docEditor;
    setRollover(true);

    ActionListener listener;
    int height = SwingUtil.getRowHeight();

    fontNameBox = new FontNameBox(false, false);
    fontNameBox.setToolTipText(Messages.get("doc.FontName"));
    // The default is selected before the listener is attached, so construction applies no font
    // name to the document.
    fontNameBox.setSelectedItem(XFont.defaultFontName);
    fontNameBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          applyFontName();
        } catch (Exception e2) {
        }
      }
    });
    fontNameBox.setPreferredSize(new Dimension(
        Messages.scale(80, 100), height));
    fontNameBox.setMaximumSize(fontNameBox.getPreferredSize());
    SwingUtil.setFixedWidth(fontNameBox, 180);
    add(fontNameBox);

    fontSizeBox = ComboUtils.create();
    fontSizeBox.removeItemAt(0);
    // Also runs before the listener is attached, so selecting the default size writes nothing.
    setFontSize(XFont.defaultFontSize);
    fontSizeBox.setToolTipText(Messages.get("doc.FontSize"));
    fontSizeBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        applyFontSize();
      }
    });
    fontSizeBox.setPreferredSize(new Dimension(64, height));
    fontSizeBox.setMaximumSize(fontSizeBox.getPreferredSize());
    add(fontSizeBox);

    JButton button = new JButton(Resource.getIcon("plus"));
    button.setToolTipText(Messages.get("doc.FontSizeZoomIn"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only the step +2 is sent, as the value of the "zoom" property; the view works out the
        // new size, not this bar.
        zoom(2);
      }
    });
    add(button);

    button = new JButton(Resource.getIcon("minus"));
    button.setToolTipText(Messages.get("doc.FontSizeZoomOut"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        zoom(-2);
      }
    });
    add(button);

    boldButton = new JToggleButton(Resource.getIcon("bold"));
    boldButton.setToolTipText(Messages.get("doc.FontBold"));
    boldButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontBold", String.valueOf(boldButton.isSelected()));
      }
    });
    add(boldButton);

    italicButton = new JToggleButton(Resource.getIcon("italic"));
    italicButton.setToolTipText(Messages.get("doc.FontItalic"));
    italicButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontItalic", String.valueOf(italicButton.isSelected()));
      }
    });
    add(italicButton);

    underlineButton = new JToggleButton(Resource.getIcon("underline"));
    underlineButton.setToolTipText(Messages.get("doc.FontUnderline"));
    underlineButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // With underlineStyle 3, checking writes "3"; with underlineStyle 0 it writes "1";
        // unchecking always writes "0".
        setProperty("fontUnderline", String.valueOf(underlineButton.isSelected() ? (underlineStyle > 0 ? underlineStyle : 1) : 0));
      }
    });
    add(underlineButton);

    throughlineItem = new JCheckBoxMenuItem(Messages
        .get("doc.FontThroughline"), Resource.getIcon("through"));
    throughlineItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontThroughline", String.valueOf(throughlineItem.isSelected()));
      }
    });
    abovelineItem = new JCheckBoxMenuItem(Messages
        .get("doc.FontAboveline"), Resource.getIcon("aboveline"));
    abovelineItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontAboveline", String.valueOf(abovelineItem.isSelected()));
      }
    });
    shadowItem = new JCheckBoxMenuItem(Messages.get("doc.FontShadow"),
        Resource.getIcon("shadow"));
    shadowItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontShadow", String.valueOf(shadowItem.isSelected()));
      }
    });
    outlineItem = new JCheckBoxMenuItem(
        Messages.get("doc.FontOutline"), Resource.getIcon("outline"));
    outlineItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontOutline", String.valueOf(outlineItem.isSelected()));
      }
    });
    blankItem = new JCheckBoxMenuItem(
        Messages.get("doc.FontBlank"), Resource.getIcon("stext"));
    blankItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontBlank", String.valueOf(blankItem.isSelected()));
      }
    });
    stressItem = new JCheckBoxMenuItem(Messages.get("doc.FontStress"),
        Resource.getIcon("stress"));
    stressItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontStress", String.valueOf(stressItem.isSelected()));
      }
    });
    circleItem = new JCheckBoxMenuItem(Messages.get("doc.FontCircle"),
        Resource.getIcon("circle"));
    circleItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontCircle", String.valueOf(circleItem.isSelected()));
      }
    });
    rectItem = new JCheckBoxMenuItem(Messages.get("doc.FontRect"),
        Resource.getIcon("rectc"));
    rectItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setProperty("fontRect", String.valueOf(rectItem.isSelected()));
      }
    });
    otherStyleMenu = new MenuButton(Messages.get("doc.FontOtherStyle"));
    add(otherStyleMenu);
    JPopupMenu other = otherStyleMenu.getPopupMenu();
    JMenu lineMenu = new JMenu(Messages.get("doc.FontUnderline"));
    lineMenu.setIcon(Resource.getIcon("underline"));
    other.add(lineMenu);
    // Shared by the ten line-style items; each item's name holds its style number, which becomes
    // the fontUnderline value.
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JMenuItem item = (JMenuItem) e.getSource();
        setProperty("fontUnderline", item.getName());
      }
    };
    // Styles 1 to 10: each icon is a 100x16 image with a line across y=8 drawn with the stroke
    // ErrorPainter.createStroke builds for that number, so the picture matches the value the item
    // writes.
    for(int i=1; i<=10; i++) {
      JMenuItem item = lineMenu.add(new JMenuItem());
      BufferedImage img = new BufferedImage(100, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = (Graphics2D)img.getGraphics();
      g.setColor(Color.BLACK);
      g.setStroke(ErrorPainter.createStroke(i,1.0F));
      g.drawLine(0, 8, 100, 8);
      g.dispose();
      item.setIcon(new ImageIcon(img));
      item.setName(String.valueOf(i));
      item.addActionListener(listener);
    }
    lineMenu.addSeparator();
    ColorPickerItem colorButton = new ColorPickerItem(null);
    colorButton.setToolTipText(Messages.get("doc.FontUnderlineColor"));
    colorButton.setName("underlineColor");
    colorButton.owner = this;
    colorButton.setPreferredSize(new Dimension(100, SwingUtil.getRowHeight()));
    colorButton.setMaximumSize(colorButton.getPreferredSize());
    colorButton.setMinimumSize(colorButton.getPreferredSize());
    lineMenu.add(colorButton);

    other.add(throughlineItem);
    other.add(abovelineItem);
    other.add(shadowItem);
    other.add(outlineItem);
    other.add(blankItem);
    other.add(stressItem);
    other.add(circleItem);
    other.add(rectItem);

    other.addSeparator();
    JMenuItem supItem = new JMenuItem(Messages.get("doc.FontSup"),
        Resource.getIcon("sup"));
    supItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Halves the current size with a floor of 6: 20 gives 10, while 10 gives 5, raised to 6.
        // The two setProperty calls each refresh the view.
        int size = getFontSize() / 2;
        if (size < 6)
          size = 6;
        setProperty("fontSize", String.valueOf(size));
        setProperty("valign", String.valueOf("top"));
      }
    });
    other.add(supItem);
    JMenuItem subItem = new JMenuItem(Messages.get("doc.FontSub"),
        Resource.getIcon("sub"));
    subItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Same halving and floor of 6 as superscript, paired with "bottom" alignment.
        int size = getFontSize() / 2;
        if (size < 6)
          size = 6;
        setProperty("fontSize", String.valueOf(size));
        setProperty("valign", String.valueOf("bottom"));
      }
    });
    other.add(subItem);
    JMenuItem normalItem = new JMenuItem(Messages.get("doc.FontNormal"),
        Resource.getIcon("sub&clear"));
    normalItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Writes back the size currently shown in the box, unchanged, together with "bottom"
        // alignment.
        int size = getFontSize();
        setProperty("fontSize", String.valueOf(size));
        setProperty("valign", String.valueOf("bottom"));
      }
    });
    other.add(normalItem);

    formatMenu = new MenuButton(Messages.get("doc.TextFormat"));
    formatMenu.setIcon(Resource.getIcon("percent"));
    JPopupMenu popup = formatMenu.getPopupMenu();
    // The clicked item's name is the format value. "dict:" opens the dictionary picker seeded with
    // formatText, and a null result (nothing picked) applies nothing.
    listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String action = ((JMenuItem) e.getSource()).getName();
        if (action.equals("dict:")) {
          action = new DictionaryPicker(editor).pick(formatText);
          if (action == null)
            return;
        }
        setProperty(":format", action);
      }
    };
    // Each group submenu is built from FormatLists rows by addMenuGroup, and all of them share the
    // listener above.
    addMenuGroup(popup, Messages.get("doc.TextFormatNum"), FormatLists
        .numbers(), listener);
    addMenuGroup(popup, Messages.get("doc.TextFormatDate"), FormatLists
        .dates(), listener);
    addMenuGroup(popup, Messages.get("doc.TextFormatStr"), FormatLists
        .strings(), listener);
    popup.add(new JMenuItem(Messages.get("doc.TextFormatOther")))
        .addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The dialog is prefilled with the current format; a null result means it was
            // cancelled and nothing is applied.
            String custom = DialogUtil.inputText((Component) e.getSource(),
                Messages.get("doc.TextFormat"), formatText);
            if (custom != null) {
              setProperty(":format", custom);
            }
          }
        });
    popup.addSeparator();
    JMenuItem smenu = popup.add(new JMenuItem(Messages
        .get("swing.Clear")));
    // The empty name makes the shared listener apply "" as the format.
    smenu.setName("");
    smenu.addActionListener(listener);
    add(formatMenu);

    fontColorButton = new ColorChooser("fontColor", Messages
        .get("doc.FontColor"), "cfont", Color.BLACK);
    // Routes color changes to stateChanged, which uses the chooser's component name as the
    // property key.
    fontColorButton.listener = this;
    add(fontColorButton);    
    backColorButton = new ColorChooser("backColor", Messages
        .get("doc.FontBackColor"), "cfontb", null);
    backColorButton.listener = this;
    add(backColorButton);

    // This button is not added to the toolbar itself; it is handed to backColorButton through its
    // button field. A null URL from the image chooser applies nothing.
    button = new JButton(Resource.getIcon("cfontb&img"));
    button.setToolTipText(Messages.get("doc.FontBackImg"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String url = editor.getImageChooser().chooseImage();
        if (url != null) {
          setProperty(":backImg", url);
        }
      }
    });
    backColorButton.button = button;

    // Letter spacing ranges from -100 to 100.
    spacingSlider = new SliderSpinner(Messages.get("doc.a.Spacing"), "charspace",
                                      -100, 100, 10, 20);        
    spacingSlider.slider.setPreferredSize(new Dimension(400, 60));
    // The slider's name is the property key that stateChanged sends for it.
    spacingSlider.slider.setName(":letterSpacing");
    spacingSlider.slider.addChangeListener(this);
    add(spacingSlider);
    
    
    // Parallel to valignValues; each name builds a message key such as "doc.VAlignTop", and the
    // value builds an icon name such as "aligntop".
    String[] valignNames = {"Bottom", "Center", "Top", "Around", "Front", "Back"};
    alignMenu = new IconComboBox(Messages.get("doc.VAlign"));
    for (int i = 0; i < valignValues.length; i++) {
      alignMenu.addItem(Messages.get("doc.VAlign" + valignNames[i]),
          Resource.getIcon("align" + valignValues[i]));
    }
    alignMenu.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only the shape branch checks suppressEvents here; the other branch goes through
        // setProperty, which checks it itself.
        Cursors element = editor.getCurrentView();
        // a shape or table that is not being edited takes the alignment itself
        if (element instanceof Shape2 && !element.isTextEditing() || element instanceof TableView && !((TableView) element).hasSelectedItems()) {
          if (!suppressEvents) {
            ((Shape2) element).model.verticalAlign = valignValues[alignMenu.getSelectedIndex()];
            editor.refreshView();
          }
        } else {
          setProperty("valign", valignValues[alignMenu.getSelectedIndex()]);
        }
      }
    });
    alignMenu.setSelectedIndex(0);
    add(alignMenu);
    
    // The format box is rebuilt here but not added to this toolbar.
    fontFamilyBox = FormatLists.fonts();
    this.addSeparator();
    
    button = new JButton(Resource.getIcon("href"));
    button.setToolTipText(Messages.get("doc.Href"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ComboUtils.editLink(editor, (JComponent) e.getSource());
      }      
    });
    this.add(button);

    button = new JButton(Resource.getIcon("clear&text"));
    button.setToolTipText(Messages.get("doc.ClearTextStyle"));
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearTextStyle();
      }      
    });
    this.add(button);
  }

  /**
   * Resets text and paragraph styling on the current element. A new TextRun supplies default text
   * attributes: it is shown in the format bar, and its map, minus "name" and "TEXT", is applied
   * key by key with a ":" prefix. A new Block does the same for paragraph properties through the
   * paragraph bar and applyPropertyToCurrent. The element is looked up once, so every property
   * lands on the same view.
   */
  private void clearTextStyle() {
    Cursors element = editor.getCurrentView();
    TextRun textRun = new TextRun(null);
    editor.formatBar.showFormat(new TextStyle(null, textRun));
    HashMap m = textRun.toMap();
    // remove basic properties
    m.remove("name");
    m.remove("TEXT");

    // Each attribute is sent as ":" plus its key, the prefix form also used for ":format" and
    // ":backImg".
    for (String k : (Set<String>) m.keySet()) {
      element.applyStyle(":" + k, m.get(k));
    }
    
    Block node1 = new Block(null);
    editor.paragraphBar.showParagraph(new ChildLayer(editor, node1));
    HashMap m2 = node1.toMap();
    // remove basic properties
    m2.remove("name");

    for (String k : (Set<String>) m2.keySet()) {
      element.applyPropertyToCurrent(":" + k, m2.get(k));
    }
    
    editor.refreshView();
    // Refreshes the selection after all properties are applied, so the bars reflect the cleared
    // element.
    editor.refreshSelection(element, true);
  }
  
  protected void zoom(int ratio) {
    setProperty("zoom", String.valueOf(ratio));
  }

  protected void applyFontSize() {
    setProperty("fontSize", String.valueOf(getFontSize()));
  }

  /**
   * Row [0] is the value stored as the item name, and row [1], when present, is the label. A row
   * {"0.00", "Two decimals"} shows "Two decimals" and applies "0.00"; a one-element row shows its
   * value as the label.
   */
  private void addMenuGroup(JPopupMenu popup, String groupName,
      String[][] formats, ActionListener listener) {
    JMenu group = new JMenu(groupName);
    JMenuItem item;
    for (int i = 0; i < formats.length; i++) {
      if (formats[i].length > 1) {
        item = new JMenuItem(formats[i][1]);
      } else {
        item = new JMenuItem(formats[i][0]);
      }
      item.setName(formats[i][0]);
      item.addActionListener(listener);
      group.add(item);
    }
    popup.add(group);
  }

  protected void applyFontName() {
    setProperty("fontName", (String) fontNameBox.getSelectedItem());
  }

  /**
   * The single write path for toolbar edits: while suppressEvents is true the call does nothing.
   * Otherwise each call applies one property and refreshes the view, so a two-property action
   * refreshes twice.
   */
  protected void setProperty(String name, Object value) {
    if (!suppressEvents) {
      editor.getCurrentView().applyStyle(name, value);
      editor.refreshView();
    }
  }

  /**
   * A ComboItem is unwrapped to its value, then IndexUtil.toInt converts it, with
   * XFont.defaultFontSize as the fallback.
   */
  public int getFontSize() {
    Object sizeObj = fontSizeBox.getSelectedItem();
    if (sizeObj instanceof ComboItem) {
      sizeObj = ((ComboItem) sizeObj).value;
    }
    return IndexUtil.toInt(sizeObj, XFont.defaultFontSize);
  }

  /**
   * Searches the items for the size's string form and selects the first match; clearing sizes
   * marks it found. A size not in the list, such as 13, is set directly as the selected item "13".
   */
  public void setFontSize(int size) {
    String sizes = String.valueOf(size);
    for (int i = 0; i < fontSizeBox.getItemCount(); i++) {
      Object item = fontSizeBox.getItemAt(i);
      if (item instanceof ComboItem) {
        item = ((ComboItem) item).value;
      }
      // Comparison is against a String, so only items or ComboItem values stored as strings can
      // match.
      if (item.equals(sizes)) {
        fontSizeBox.setSelectedIndex(i);
        sizes = "";
        break;
      }
    }
    if (sizes.length() > 0) {
      fontSizeBox.setSelectedItem(sizes);
    }
  }

  /**
   * Loads every control from a TextStyle between setting suppressEvents to true and back to false.
   * It resets the flag to false rather than to its earlier value, and showShape relies on that
   * when it calls this method.
   */
  public void showFormat(TextStyle style) {
    suppressEvents = true;

    fontNameBox.setSelectedItem(style.getFontName());
    setFontSize(style.attrs.fontSize);
    boldButton.setSelected(style.attrs.bold);
    italicButton.setSelected(style.attrs.italic);
    underlineButton.setSelected(style.getUnderline() > 0);
    // Stored even when 0, so a later underline toggle falls back to style 1.
    underlineStyle = style.getUnderline();
    underlineColor = style.attrs.underlineColor;
    throughlineItem.setSelected(style.isThroughline());
    abovelineItem.setSelected(style.isAboveline());
    shadowItem.setSelected(style.attrs.shadow);
    outlineItem.setSelected(style.attrs.outline);
    blankItem.setSelected(style.attrs.blank);
    circleItem.setSelected(style.attrs.circle);
    rectItem.setSelected(style.attrs.rect);
    stressItem.setSelected(style.attrs.stress);
    backColorButton.setText(TextFormat.format(style.getBackColor()));
    fontColorButton.setText(TextFormat.format(style.getFontColor()));
    formatText = style.attrs.format;
    backImage = IndexUtil.toStr(style.attrs.getAttribute("backImg"));
    // A valign value that is absent or not in valignValues selects index 0, "bottom".
    boolean found = false;
    for (int i = 0; i < valignValues.length; i++) {
      if (valignValues[i].equals(style.attrs.verticalAlign)) {
        alignMenu.setSelectedIndex(i);
        found = true;
        break;
      }
    }
    if (!found) {
      alignMenu.setSelectedIndex(0);
    }
    // The format string is matched against ComboItem values or plain items; with no match it is
    // set as the selected item, and an empty format selects "".
    if (style.attrs.format.length() > 0) {
      found = false;
      for (int j = 0; j < fontFamilyBox.getItemCount(); j++) {
        if (fontFamilyBox.getItemAt(j) instanceof ComboItem) {
          if (((ComboItem) fontFamilyBox.getItemAt(j)).value
              .equals(style.attrs.format)) {
            fontFamilyBox.setSelectedIndex(j);
            found = true;
            break;
          }
        } else {
          if (fontFamilyBox.getItemAt(j).equals(style.attrs.format)) {
            fontFamilyBox.setSelectedIndex(j);
            found = true;
            break;
          }
        }
      }
      if (!found) {
        fontFamilyBox.setSelectedItem(style.attrs.format);
      }
    } else {
      fontFamilyBox.setSelectedItem("");
    }
    // Status bar slot 0 shows whatever the format box now displays.
    editor.statusBar.setText(0, fontFamilyBox.getSelectedItem().toString());

    // Any change event this raises reaches setProperty while suppressEvents is still true, so the
    // loaded spacing is not written back.
    spacingSlider.setValue(style.attrs.letterSpacing);
    suppressEvents = false;
  }

  public void showShape(Shape2 item) {
    suppressEvents = true;
    // A HiddenShape is loaded from its textItem through showFormat. Other shapes only update valign
    // and, for a TextItem, basic font attributes.
    if (!(item instanceof HiddenShape)) {
      for (int i = 0; i < valignValues.length; i++) {
        // Unlike showFormat, no match leaves the current valign selection unchanged.
        if (valignValues[i].equals(item.model.verticalAlign)) {
          alignMenu.setSelectedIndex(i);
          break;
        }
      }

      if (item instanceof FieldShape) {
      // Only the keys name, size, bold, italic and color are used; bold and italic are on only
      // when the value is exactly "true".
      Map m = ((InputElement)item.model).getFontMap();
      for (String key : (Set<String>)m.keySet()) {
        if (key.equals("name")) {
          fontNameBox.setSelectedItem((String)m.get(key));
        } else if (key.equals("size")) {
          setFontSize(IndexUtil.toInt(m.get(key)));
        } else if (key.equals("bold")) {
          boldButton.setSelected(m.get(key).equals("true"));
        } else if (key.equals("italic")) {
          italicButton.setSelected(m.get(key).equals("true"));
        } else if (key.equals("color")) {
          fontColorButton.setText((String) m.get(key));
        }

      }
      }
    } else {
      HiddenShape box = (HiddenShape) item;
      // showFormat sets the flag to false on its own; the reset below repeats that.
      showFormat(box.textItem);
    }
    suppressEvents = false;
  }

  /**
   * Writes the whole control state onto the style directly, skipping suppressEvents and refreshing
   * nothing. applyShape calls it for the first text run of a shape.
   */
  public void applyFormat(TextStyle style) {
    // Colors are written as the choosers' Color objects, while applyShape converts the font color
    // from the button text through TextFormat.toColor.
    style.setAttribute("fontColor", fontColorButton.getColor());
    style.setAttribute("backColor", backColorButton.getColor());
    style.setAttribute("fontName", fontNameBox.getSelectedItem());
    style.setAttribute("fontSize", String.valueOf(getFontSize()));
    // The stored style, or 1 if none was loaded, is written only while the underline button is
    // checked; otherwise 0.
    style.setAttribute("fontUnderline", String.valueOf(underlineButton.isSelected() ? (underlineStyle > 0 ? underlineStyle : 1) : 0));
    style.setAttribute("underlineColor", underlineColor);
    style.setAttribute("fontThroughline", String.valueOf(throughlineItem.isSelected()));
    style.setAttribute("fontAboveline", String.valueOf(abovelineItem.isSelected()));
    style.setAttribute("fontShadow", String.valueOf(shadowItem.isSelected()));
    style.setAttribute("fontOutline", String.valueOf(outlineItem.isSelected()));
    style.setAttribute("fontBlank", String.valueOf(blankItem.isSelected()));
    style.setAttribute("fontCircle", String.valueOf(circleItem.isSelected()));
    style.setAttribute("fontStress", String.valueOf(stressItem.isSelected()));
    style.setAttribute("fontBold", String.valueOf(boldButton.isSelected()));
    style.setAttribute("fontItalic", String.valueOf(italicButton.isSelected()));
    style.setAttribute("valign", valignValues[alignMenu.getSelectedIndex()]);
    // ":letterSpacing" and ":backImg" keep the ":" prefix that the editing paths also use.
    style.setAttribute(":letterSpacing", String.valueOf(spacingSlider.getValue()));
    style.setAttribute(":backImg", backImage);
  }

  public void stateChanged(ChangeEvent e) {
    // The source's component name is the property key, for example "underlineColor" for the picker
    // in the underline menu and ":letterSpacing" for the slider.
    if (e.getSource() instanceof ColorPickerItem) {
      ColorPickerItem source = (ColorPickerItem) e.getSource();
      // Color sources pass their Color object as the value; only the slider's int is turned into a
      // string.
      setProperty(source.getName(), source.getColor());
    } else if (e.getSource() instanceof ColorChooser) {
      ColorChooser source = (ColorChooser) e.getSource();
      setProperty(source.getName(), source.getColor());
    } else if (e.getSource() instanceof JSlider) {
      JSlider source = (JSlider) e.getSource();
      setProperty(source.getName(), String.valueOf(source.getValue()));
    }
  }

  /**
   * A FieldShape gets five font properties; any other shape gets applyFormat on the first item of
   * its first paragraph, and only when that item is a TextStyle. Then, except for PlainLine, the
   * shape grows to fit the text: with font size 12 the minimum is 22, so a model height of 18
   * becomes toPixels(22) plus two pads.
   */
  public void applyShape(Shape2 item) {
    if (item instanceof FieldShape) {
      item.setProperty("fontName", fontNameBox.getSelectedItem());
      item.setProperty("fontColor", TextFormat.toColor(fontColorButton.getText(), null));
      item.setProperty("fontSize", String.valueOf(getFontSize()));
      item.setProperty("fontBold", String.valueOf(boldButton.isSelected()));
      item.setProperty("fontItalic", String.valueOf(italicButton.isSelected()));
    } else if (item.paragraphs.size() > 0) {
      // Paragraph entries are assumed to be ChildLayer instances.
      ChildLayer edit = (ChildLayer) item.paragraphs.get(0);
      if (edit.items.size() > 0
          && edit.items.get(0) instanceof TextStyle) {
        applyFormat((TextStyle) edit.items.get(0));
        // refreshLayout runs before relayout.
        item.refreshLayout();
        item.relayout();
      }
    }
    if (!(item instanceof PlainLine)
        && item.model.height < editor.formatBar.getFontSize() + 10) {
      // resize to fit text
      item.setSize(item.getWidth(), editor.toPixels((double) (editor.formatBar.getFontSize() + 10))
          + editor.getPad() * 2);
    }
  }

  /**
   * Saves and restores the flag in a finally block, so repopulating the font names never applies a
   * font to the current view, and a call made while the flag is already true leaves it true.
   */
  public void refreshFonts() {
    boolean oldValue = suppressEvents;
    suppressEvents = true;
    try {
      fontNameBox.setFontNames(editor.getFontNames());
    } finally {
      suppressEvents = oldValue;
    }
  }
}
