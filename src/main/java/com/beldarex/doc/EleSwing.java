/*
 * Renders a document element as a real Swing component drawn onto the page's Graphics2D. paint
 * reads the element's attributes and rebuilds the cached component only when the type, value,
 * border, font name, font color or font size differs from the previous call. It then sizes the
 * component to the element, sets orientation from the aspect ratio, and draws it recursively
 * through paintComponentTree. applyStyle puts the shared font and color on built subcomponents,
 * createTree and buildTreeNode turn tab-indented text into a tree model, and any Throwable is
 * drawn by ErrorPainter.
 */
package com.beldarex.doc;

import com.hg.swing.ArrayTableModel;
import com.hg.swing.SwingUtil;
import com.hg.util.ClsUtil;
import com.hg.util.IndexUtil;
import com.hg.util.TextFormat;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class EleSwing
extends ExtEle {
    /**
     * These strings hold the attribute values the current component was built from, and paint
     * compares them with fresh attribute values to decide whether to rebuild.
     */
    private String elementType = "";
    private String value = "";
    private String border = "";
    private String fontName = "";
    private String fontColor = "";
    /**
     * Holds the component's own background before it was replaced by TRANSPARENT for a fill, so it
     * can be restored later; it is reset to null on every rebuild so a color from an older
     * component is never put back.
     */
    private Color savedBackground = null;
    /**
     * The component is kept across paint calls and stays null until a type that builds something
     * is seen.
     */
    private JComponent component = null;
    /**
     * The font is created during a rebuild; its size is the last fontSize attribute and is
     * compared on the next call.
     */
    private Font font;
    /**
     * Alpha is zero, so a component given this background lets the element's fill color or fill
     * image show through.
     */
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    @Override
    public void paint(Graphics2D g) {
        try {
            // With no compType attribute, the element renders as a text field.
            String compType = this.getAttribute("compType", "text");
            String value = this.getAttribute("value", "");
            String fontName = this.getAttribute("fontName", XFont.defaultFontName);
            String fontColor = this.getAttribute("fontColor", "");
            // XFont.defaultFontSize is passed to IndexUtil.toInt as the fallback for the fontSize
            // attribute.
            int fontSize = IndexUtil.toInt((Object) this.getAttribute("fontSize", ""), XFont.defaultFontSize);
            String border = this.getAttribute("border", "");
            // The null check comes first, so this.font.getSize() is never reached before the first
            // build sets the font; width and height are not part of the test, because size is
            // applied below without a rebuild.
            if (this.component == null || !compType.equals(this.elementType) || !value.equals(this.value) || !border.equals(this.border) || !fontName.equals(this.fontName) || !fontColor.equals(this.fontColor) || fontSize != this.font.getSize()) {
                Color color = null;
                this.elementType = compType;
                this.value = value;
                this.fontColor = fontColor;
                this.fontName = fontName;
                // The null default means color stays null when fontColor gives no color, and
                // applyStyle then leaves each foreground unchanged.
                color = TextFormat.toColor(fontColor, null);
                this.font = XFont.createFont(fontName, 0, fontSize, value);
                this.border = border;
                this.savedBackground = null;
                // no component is shown when no new one is built
                JComponent jc = null;
                if (this.elementType.equals("button")) {
                    jc = new JButton(value);
                } else if (this.elementType.equals("label")) {
                    jc = new JLabel(value);
                } else if (this.elementType.equals("text")) {
                    jc = new JTextField(value);
                } else if (this.elementType.equals("textarea")) {
                    jc = new JTextArea(value);
                    // The text area is wrapped in a scroll pane, so the styling step further down
                    // styles the area through the viewport view rather than the pane.
                    jc = new JScrollPane(jc);
                } else if (this.elementType.equals("spinner")) {
                    JSpinner js = new JSpinner();
                    js.setEditor(new JSpinner.NumberEditor(js));
                    js.setValue(new Integer(IndexUtil.toInt(value)));
                    jc = js;
                } else if (this.elementType.equals("password")) {
                    jc = new JPasswordField(value);
                } else if (this.elementType.equals("combo")) {
                    JComboBox combo = new JComboBox();
                    combo.addItem(value);
                    jc = combo;
                } else if (this.elementType.equals("list")) {
                    // Each line of value becomes one list entry, for example "a\nb" gives two
                    // rows.
                    JList list = new JList((Object[])value.split("\n"));
                    jc = new JScrollPane(list);
                } else if (this.elementType.equals("check")) {
                    // A value of "Accept,true" gives a checked box labelled Accept, while "Accept"
                    // or "Accept,false" gives an unchecked one; an empty value still yields one
                    // empty label, because split returns one element.
                    String[] s = value.split(",");
                    JCheckBox jcb = new JCheckBox(s[0]);
                    jcb.setSelected(s.length > 1 && s[1].equals("true"));
                    jc = jcb;
                } else if (this.elementType.equals("radio")) {
                    String[] s = value.split(",");
                    JRadioButton jrb = new JRadioButton(s[0]);
                    jrb.setSelected(s.length > 1 && s[1].equals("true"));
                    jc = jrb;
                } else if (this.elementType.equals("progress")) {
                    // Orientation is 0 (horizontal) when the element is wider than tall and 1
                    // (vertical) otherwise, on a 0 to 100 range.
                    jc = new JProgressBar(this.getWidth() > this.getHeight() ? 0 : 1, 0, 100);
                    try {
                        ((JProgressBar)jc).setValue(IndexUtil.toInt(value));
                        ((JProgressBar)jc).setStringPainted(true);
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                } else if (this.elementType.equals("slider")) {
                    // The slider runs 0 to 100, starts at 0, with major ticks every 10 and minor
                    // ticks every 1; whether ticks show is decided later from the size.
                    jc = new JSlider(this.getWidth() > this.getHeight() ? 0 : 1, 0, 100, 0);
                    ((JSlider)jc).setMajorTickSpacing(10);
                    ((JSlider)jc).setMinorTickSpacing(1);
                    try {
                        ((JSlider)jc).setValue(IndexUtil.toInt(value));
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                } else if (this.elementType.equals("table")) {
                    // An empty value builds nothing, so jc stays null and no component is painted.
                    if (value.length() > 0) {
                        // The first line holds the column titles and later lines the rows:
                        // "Name,Age\nAnn,30\nBo" gives titles [Name, Age], column keys ["0","1"],
                        // and rows {0:Ann, 1:30} and {0:Bo}.
                        String[] rows = value.split("\n");
                        String[] n = rows[0].split(",");
                        String[] nn = new String[n.length];
                        int ii = 0;
                        while (ii < n.length) {
                            nn[ii] = String.valueOf(ii);
                            ++ii;
                        }
                        ArrayList<HashMap<String, String>> m = new ArrayList<HashMap<String, String>>();
                        int i = 1;
                        while (i < rows.length) {
                            HashMap<String, String> hs = new HashMap<String, String>();
                            String[] s = rows[i].split(",");
                            // The loop is bounded by both the title count and the cell count, so
                            // short rows leave trailing columns unset and extra cells are dropped.
                            for (int j = 0; j < n.length && s.length > j; ++j) {
                                hs.put(String.valueOf(j), s[j]);
                            }
                            m.add(hs);
                            ++i;
                        }
                        JTable table = new JTable(new ArrayTableModel(nn, n, null, m));
                        table.setRowHeight(24);
                        JScrollPane jsp = new JScrollPane(table);
                        this.applyStyle(table.getTableHeader(), color);
                        // The header is styled and set as the column header view explicitly, so it
                        // is part of the scroll pane's child tree that paintComponentTree walks.
                        jsp.setColumnHeaderView(table.getTableHeader());
                        jc = jsp;
                    }
                } else if (this.elementType.equals("tree")) {
                    if (value.length() > 0) {
                        TreeModel model = this.createTree(value);
                        JTree tree = new JTree(model);
                        // The synthetic root is hidden, so the first-level lines appear as top
                        // rows.
                        tree.setRootVisible(false);
                        int i = 0;
                        // getRowCount is re-read on each pass, and expanding a row adds its
                        // children as new rows, so the loop also reaches and expands every nested
                        // level.
                        while (i < tree.getRowCount()) {
                            tree.expandRow(i);
                            ++i;
                        }
                        jc = new JScrollPane(tree);
                    }
                } else if (this.elementType.equals("scrollbar")) {
                    // The scrollbar has value 0, extent 0 and range 0 to 100, with orientation
                    // chosen from the aspect ratio as for the progress bar.
                    jc = new JScrollBar(this.getWidth() > this.getHeight() ? 0 : 1, 0, 0, 0, 100);
                    try {
                        ((JScrollBar)jc).setValue(IndexUtil.toInt(value));
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                } else if (this.elementType.equals("toolbar")) {
                    // Each non-empty line becomes a styled button and a line holding only "|"
                    // becomes a separator; for example "Open\n|\nSave" gives two buttons split by
                    // a separator.
                    JToolBar toolbar = new JToolBar(this.getWidth() > this.getHeight() ? 0 : 1);
                    String[] s = value.split("\n");
                    int i = 0;
                    while (i < s.length) {
                        if (s[i].length() > 0) {
                            if (s[i].equals("|")) {
                                SwingUtil.addSeparator(toolbar);
                            } else {
                                JButton button = new JButton(s[i]);
                                this.applyStyle(button, color);
                                toolbar.add(button);
                            }
                        }
                        ++i;
                    }
                    jc = toolbar;
                } else if (this.elementType.equals("menubar")) {
                    // Each non-empty line becomes one top-level menu title; the menus themselves
                    // have no items.
                    JMenuBar bar = new JMenuBar();
                    String[] s = value.split("\n");
                    int i = 0;
                    while (i < s.length) {
                        if (s[i].length() > 0) {
                            JMenu menu = new JMenu(s[i]);
                            this.applyStyle(menu, color);
                            bar.add(menu);
                        }
                        ++i;
                    }
                    jc = bar;
                } else if (this.elementType.equals("menu")) {
                    // Items follow the same line format as the toolbar: "|" adds a separator and
                    // empty lines are skipped.
                    JPopupMenu menu = new JPopupMenu();
                    String[] s = value.split("\n");
                    int i = 0;
                    while (i < s.length) {
                        if (s[i].length() > 0) {
                            if (s[i].equals("|")) {
                                menu.addSeparator();
                            } else {
                                JMenuItem item = new JMenuItem(s[i]);
                                this.applyStyle(item, color);
                                menu.add(item);
                            }
                        }
                        ++i;
                    }
                    jc = menu;
                } else if (this.elementType.equals("split")) {
                    // For JSplitPane, 1 places the panes side by side and 0 stacks them, so a wide
                    // element splits left and right; two empty buttons stand in as the panes.
                    JSplitPane split = new JSplitPane(this.getWidth() > this.getHeight() ? 1 : 0, new JButton(), new JButton());
                    split.setDividerSize(6);
                    // The value is read as an integer divider position.
                    split.setDividerLocation(IndexUtil.toInt(value));
                    jc = split;
                } else if (this.elementType.equals("tab")) {
                    JTabbedPane tab = new JTabbedPane();
                    String[] s = value.split("\n");
                    int i = 0;
                    while (i < s.length) {
                        if (s[i].length() > 0) {
                            // Each non-empty line becomes a tab title with an empty label as its
                            // content.
                            tab.addTab(s[i], new JLabel());
                        }
                        ++i;
                    }
                    jc = tab;
                } else if (this.elementType.equals("border")) {
                    // A plain panel is used; its titled border is added after the common border
                    // handling below.
                    jc = new JPanel();
                } else if (this.elementType.equals("frame")) {
                    // A frame is resizable, closable, maximizable and iconifiable, while a dialog
                    // is only closable.
                    jc = new JInternalFrame(value, true, true, true, true);
                } else if (this.elementType.equals("dialog")) {
                    jc = new JInternalFrame(value, false, true, false, false);
                } else if (this.elementType.equals("filechooser")) {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setSelectedFile(new File(value));
                    jc = chooser;
                } else if (this.elementType.equals("colorchooser")) {
                    JColorChooser chooser = new JColorChooser();
                    // A value that gives no color leaves the chooser on white.
                    chooser.setColor(TextFormat.toColor(value, Color.WHITE));
                    jc = chooser;
                } else if (this.elementType.equals("calendar")) {
                    com.hg.jpd.CalendarPanel calendar = new com.hg.jpd.CalendarPanel();
                    // A value that gives no date shows the current date.
                    calendar.setDate(IndexUtil.toDate(value, new Date()));
                    jc = calendar;
                } else if (this.elementType.length() > 0) {
                    // any other type is taken as a component class name
                    Class c = Class.forName(this.elementType, false, EleSwing.class.getClassLoader());
                    // The class must be a JComponent subclass with a public no-argument
                    // constructor; otherwise asSubclass or newInstance throws, and the catch at
                    // the end paints the error. The value is shown only as the tooltip.
                    jc = ((Class<?>) c).asSubclass(JComponent.class).newInstance();
                    jc.setToolTipText(value);
                }
                // null is stored when no branch built anything, for example an empty table or tree
                // value or an empty type, and nothing is painted until an attribute changes and
                // triggers a rebuild.
                this.component = jc;
                if (jc != null) {
                    // For scroll panes the wrapped view is styled, because the pane itself shows
                    // no text.
                    if (jc instanceof JScrollPane) {
                        if (((JScrollPane)jc).getViewport().getView() != null) {
                            this.applyStyle(((JScrollPane)jc).getViewport().getView(), color);
                        }
                    } else {
                        this.applyStyle(jc, color);
                    }
                    // Recognised keywords are raised, lower, etched and empty; with any other
                    // value a label still gets 2-pixel padding and other types keep their default
                    // border.
                    if (border.equals("raised")) {
                        jc.setBorder(BorderFactory.createRaisedBevelBorder());
                    } else if (border.equals("lower")) {
                        jc.setBorder(BorderFactory.createLoweredBevelBorder());
                    } else if (border.equals("etched")) {
                        jc.setBorder(BorderFactory.createEtchedBorder());
                    } else if (border.equals("empty")) {
                        jc.setBorder(BorderFactory.createEmptyBorder());
                    } else if (compType.equals("label")) {
                        jc.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                    }
                    if (this.elementType.equals("border")) {
                        // The border type wraps whatever border was just set in a titled border
                        // with value as the title, so "etched" plus type border gives an etched
                        // frame with a caption in the element font.
                        TitledBorder b = BorderFactory.createTitledBorder(jc.getBorder(), value);
                        b.setTitleFont(this.font);
                        jc.setBorder(b);
                    }
                }
            }
            if (this.component != null) {
                // Size is applied on every call because a size change alone does not cause a
                // rebuild.
                this.component.setSize(this.getWidth(), this.getHeight());
                this.elementType = compType;
                this.value = value;
                this.border = border;
                // Orientation is recomputed each time for the same reason, so resizing a wide
                // slider into a tall one turns it vertical without rebuilding it.
                if (this.elementType.equals("progress")) {
                    ((JProgressBar)this.component).setOrientation(this.getWidth() > this.getHeight() ? 0 : 1);
                } else if (this.elementType.equals("slider")) {
                    ((JSlider)this.component).setOrientation(this.getWidth() > this.getHeight() ? 0 : 1);
                    // Ticks and labels need at least 48 pixels across the slider: 200x60 shows
                    // them, 200x30 does not, and a square element shows none, because neither
                    // comparison holds.
                    if (this.getWidth() > this.getHeight() && this.getHeight() >= 48 || this.getWidth() < this.getHeight() && this.getWidth() >= 48) {
                        ((JSlider)this.component).setPaintTicks(true);
                        ((JSlider)this.component).setPaintLabels(true);
                    } else {
                        ((JSlider)this.component).setPaintTicks(false);
                        ((JSlider)this.component).setPaintLabels(false);
                    }
                } else if (this.elementType.equals("scrollbar")) {
                    ((JScrollBar)this.component).setOrientation(this.getWidth() > this.getHeight() ? 0 : 1);
                } else if (this.elementType.equals("toolbar")) {
                    ((JToolBar)this.component).setOrientation(this.getWidth() > this.getHeight() ? 0 : 1);
                } else if (this.elementType.equals("split")) {
                    ((JSplitPane)this.component).setOrientation(this.getWidth() > this.getHeight() ? 1 : 0);
                }
                // With a fill color or fill image, the component's background is made fully
                // transparent after storing the original once, and without a fill the stored
                // background is put back.
                if (this.getFillColor() != null || this.getAttribute("fillImg").length() > 0) {
                    if (this.component.getBackground() != TRANSPARENT) {
                        this.savedBackground = this.component.getBackground();
                    }
                    this.component.setBackground(TRANSPARENT);
                } else if (this.savedBackground != null) {
                    this.component.setBackground(this.savedBackground);
                }
                // A progress bar on a graphics whose class simple name starts with GCodeGraphics
                // is first drawn into a same-sized off-screen ARGB image, and that image is drawn
                // at the origin.
                if (this.component instanceof JProgressBar && ClsUtil.getSimpleName(g).startsWith("GCodeGraphics")) {
                    BufferedImage img = new BufferedImage(this.component.getWidth(), this.component.getHeight(), 2);
                    Graphics bg = img.getGraphics();
                    this.paintComponentTree(bg, this.component);
                    bg.dispose();
                    g.drawImage(img, null, 0, 0);
                } else {
                    this.paintComponentTree(g, this.component);
                }
            }
        }
        catch (Throwable t) {
            // Any failure in building or painting, including a bad class name, is drawn in place
            // of the component instead of propagating.
            ErrorPainter.paintError(g, t);
        }
    }

    /**
     * The same font goes to every styled component; the foreground changes only when a color was
     * parsed.
     */
    private void applyStyle(Component c, Color color) {
        c.setFont(this.font);
        if (color != null) {
            c.setForeground(color);
        }
    }

    /**
     * Lines are nested by tab count under a hidden root: "A\n\tA1\n\tA2\nB" gives root children A
     * (with A1 and A2) and B.
     */
    private TreeModel createTree(String v) {
        String[] s = v.split("\n");
        DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode("JTree");
        int level = 0;
        int c = 0;
        while (c < s.length) {
            int lv = 0;
            int i = 0;
            // Every tab in the line is counted, not only leading ones, and the count is the line's
            // depth.
            while (i < s[c].length()) {
                if (s[c].charAt(i) == '\t') {
                    ++lv;
                }
                ++i;
            }
            if (lv == 0) {
                // Only depth-0 lines attach directly to the root; deeper lines are attached by the
                // recursive buildTreeNode.
                dmtn.add(this.buildTreeNode(s, c, lv));
            }
            ++c;
        }
        return new DefaultTreeModel(dmtn);
    }

    /**
     * Scans the lines after index: lines exactly one level deeper become children built
     * recursively, deeper lines are skipped here because a child picks them up, and the first line
     * at the same or a shallower level ends the node. Node text keeps its tab characters.
     */
    private DefaultMutableTreeNode buildTreeNode(String[] s, int index, int level) {
        DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(s[index]);
        int c = 0;
        int i = index + 1;
        while (i < s.length) {
            int lv = 0;
            int j = 0;
            while (j < s[i].length()) {
                if (s[i].charAt(j) == '\t') {
                    ++lv;
                }
                ++j;
            }
            if (lv == level + 1) {
                dmtn.add(this.buildTreeNode(s, i, lv));
            } else if (lv <= level) {
                return dmtn;
            }
            ++i;
        }
        return dmtn;
    }

    /**
     * Lays out and prints the component, then repeats for each visible JComponent child through a
     * Graphics translated and clipped to that child's bounds, so nested children are drawn at
     * their own offsets.
     */
    private void paintComponentTree(Graphics g, JComponent jc) {
        // Layout runs before printing so child bounds match the size set in paint.
        jc.doLayout();
        jc.print(g);
        int i = 0;
        while (i < jc.getComponentCount()) {
            Component c = jc.getComponent(i);
            c.doLayout();
            if (c instanceof JComponent && c.isVisible()) {
                Graphics cg = g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
                this.paintComponentTree(cg, (JComponent)c);
                cg.dispose();
            }
            ++i;
        }
    }
}
