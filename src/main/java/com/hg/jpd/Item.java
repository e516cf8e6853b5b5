/*
 * Represents one field of a form page: from a name, an unscaled rectangle, a type and an attribute
 * map it lazily builds a matching Swing component in getComp, then moves a single string value in
 * and out of it through setValue and readValue. validateValue applies the notNull, maxLength and
 * dataType attributes and marks failures with a red border and a tooltip. setLocation adds the
 * component to a parent at a scale, and actionPerformed dispatches clicks by the linkType that
 * getComp chose. The same object is also the table model for table fields, the renderer for color
 * combos and the focus listener that swaps formatted and raw text.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * 元素渲染器
 */
public class Item implements ActionListener, FocusListener, ListCellRenderer,
		ChangeListener, TableModel {
	// 复选框的选择标记
	private static Shape checkedShape = parsePath("M 158 18 L 41 18 "
			+ "C 31 18 24 24 24 24 " + "C 18 31 18 41 18 41 "
			+ "L 18 158 " + "C 18 168 24 175 24 175 "
			+ "C 31 181 41 181 41 181 " + "L 158 181 "
			+ "C 168 181 175 175 175 175 " + "C 181 168 181 158 181 158 "
			+ "L 181 41 " + "C 181 31 175 24 175 24 "
			+ "C 168 18 158 18 158 18 Z " + "M 200 41 "
			+ "L 200 158 " + "C 200 176 188 188 188 188 "
			+ "C 176 200 158 200 158 200 "
			+ "L 41 200 " + "C 23 200 11 188 11 188 "
			+ "C 0 176 0 158 0 158 " + "L 0 41 " + "C 0 23 11 11 11 11 "
			+ "C 23 0 41 0 41 0 " + "L 158 0 " + "C 176 0 188 11 188 11 "
			+ "C 200 23 200 41 200 41 Z " + "M 176 68 "
			+ "C 176 72 173 75 173 75 "
			+ "L 102 146 L 88 159 " + "C 86 161 82 161 82 161 "
			+ "C 78 161 75 159 75 159 " + "L 63 146 "
			+ "L 26 110 " + "C 23 108 23 104 23 104 "
			+ "C 23 100 26 97 26 97 " + "L 40 84 "
			+ "C 43 81 46 81 46 81 " + "C 50 81 53 84 53 84 "
			+ "L 82 113 " + "L 146 48 " + "C 149 45 153 45 153 45 "
			+ "C 156 45 159 48 159 48 " + "L 173 61 "
			+ "C 176 65 176 68 176 68 Z");
	/**
	 * The four shape fields hold path strings in the command-letter form that parsePath reads.
	 * setToggleIcons turns the checked and unchecked pairs into the selected and normal icons of
	 * check boxes and radio buttons, sized to the button font.
	 */
	private static Shape uncheckedShape = parsePath("M 250 28 L 64 28 "
			+ "C 49 28 39 39 39 39 " + "C 28 49 28 64 28 64 " + "L 28 250 "
			+ "C 28 264 39 275 39 275 " + "C 49 285 64 285 64 285 "
			+ "L 250 285 " + "C 264 285 275 275 275 275 "
			+ "C 285 264 285 250 285 250 " + "L 285 64 "
			+ "C 285 49 275 39 275 39 " + "C 264 28 250 28 250 28 Z "
			+ "M 314 64 "
			+ "L 314 250 " + "C 314 276 295 295 295 295 "
			+ "C 276 314 250 314 250 314 " + "L 64 314 "
			+ "C 37 314 18 295 18 295 " + "C 0 276 0 250 0 250 "
			+ "L 0 64 " + "C 0 37 18 18 18 18 " + "C 37 0 64 0 64 0 "
			+ "L 250 0 " + "C 276 0 295 18 295 18 "
			+ "C 314 37 314 64 314 64 Z");
	// 单选框的选择标记
	private static Shape radioCheckedShape = parsePath("M 228 171 "
			+ "C 228 195 211 211 211 211 "
			+ "C 195 228 171 228 171 228 "
			+ "C 147 228 131 211 131 211 "
			+ "C 114 195 114 171 114 171 "
			+ "C 114 147 131 131 131 131 "
			+ "C 147 114 171 114 171 114 "
			+ "C 195 114 211 131 211 131 "
			+ "C 228 147 228 171 228 171 Z "
			+ "M 171 50 "
			+ "C 138 50 110 66 110 66 "
			+ "C 82 82 66 110 66 110 "
			+ "C 50 138 50 171 50 171 "
			+ "C 50 204 66 232 66 232 "
			+ "C 82 260 110 276 110 276 "
			+ "C 138 292 171 292 171 292 "
			+ "C 204 292 232 276 232 276 "
			+ "C 260 260 276 232 276 232 "
			+ "C 292 204 292 171 292 171 "
			+ "C 292 138 276 110 276 110 "
			+ "C 260 82 232 66 232 66 "
			+ "C 204 50 171 50 171 50 Z "
			+ "M 342 171 "
			+ "C 342 218 319 257 319 257 "
			+ "C 296 296 257 319 257 319 "
			+ "C 218 342 171 342 171 342 "
			+ "C 124 342 85 319 85 319 "
			+ "C 45 296 22 257 22 257 "
			+ "C 0 218 0 171 0 171 "
			+ "C 0 124 22 85 22 85 "
			+ "C 45 45 85 22 85 22 "
			+ "C 124 0 171 0 171 0 "
			+ "C 218 0 257 22 257 22 "
			+ "C 296 45 319 85 319 85 "
			+ "C 342 124 342 171 342 171 Z");
	private static Shape radioUncheckedShape = parsePath("M 171 50 "
			+ "C 138 50 110 66 110 66 "
			+ "C 82 82 66 110 66 110 "
			+ "C 50 138 50 171 50 171 "
			+ "C 50 204 66 232 66 232 "
			+ "C 82 260 110 276 110 276 "
			+ "C 138 292 171 292 171 292 "
			+ "C 204 292 232 276 232 276 "
			+ "C 260 260 276 232 276 232 "
			+ "C 292 204 292 171 292 171 "
			+ "C 292 138 276 110 276 110 "
			+ "C 260 82 232 66 232 66 "
			+ "C 204 50 171 50 171 50 Z "
			+ "M 342 171 "
			+ "C 342 218 319 257 319 257 "
			+ "C 296 296 257 319 257 319 "
			+ "C 218 342 171 342 171 342 "
			+ "C 124 342 85 319 85 319 "
			+ "C 45 296 22 257 22 257 "
			+ "C 0 218 0 171 0 171 "
			+ "C 0 124 22 85 22 85 "
			+ "C 45 45 85 22 85 22 "
			+ "C 124 0 171 0 171 0 "
			+ "C 218 0 257 22 257 22 "
			+ "C 296 45 319 85 319 85 "
			+ "C 342 124 342 171 342 171 Z");

	/**
	 * Renders a shape as a square icon, fontSize pixels on each side. The shape is scaled so that
	 * its bounds width and its bounds height each map to fontSize, with no translation, so any
	 * offset of the bounds from the origin is scaled along with it. For example, bounds 200 wide
	 * with fontSize 14 give sx = 0.07.
	 */
	private static Icon createIcon(Shape shape, Color color, int fontSize) {
		BufferedImage bi = new BufferedImage(fontSize, fontSize,
				BufferedImage.TYPE_INT_ARGB);
		Rectangle bounds = shape.getBounds();
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		double sx = fontSize / bounds.getWidth();
		double sy = fontSize / bounds.getHeight();

		g2.scale(sx, sy);
		g2.setColor(color);
		g2.fill(shape);

		g2.dispose();
		return new ImageIcon(bi);
	}

	/**
	 * Builds a GeneralPath from the command letters M, L, Q, C and Z, each followed by absolute
	 * coordinates. Numbers are collected until the next letter appears, and only then is the
	 * previous letter applied with them, so each command runs once its arguments are complete.
	 * Tracing "M 1 2 L 3 4 Z": at L it calls moveTo(1,2), at Z it calls lineTo(3,4), and after the
	 * loop it calls closePath.
	 */
	private static Shape parsePath(String pathDefine) {
		// Upper-casing means lower-case letters are read as the same absolute commands. Any other
		// character, such as a digit, '.' or '-', is gathered into the current number.
		pathDefine = pathDefine.trim().toUpperCase();
		GeneralPath shape = new GeneralPath();
		ArrayList<Double> params = new ArrayList<Double>();
		StringBuffer number = new StringBuffer();
		// The blank starting command makes the first applyPathCommand call a no-op that only
		// clears the list.
		char cmd = ' ';
		for (int i = 0; i < pathDefine.length(); i++) {
			char c = pathDefine.charAt(i);
			if (c == 'M' || c == 'L' || c == 'Q' || c == 'C' || c == 'Z') {
				if (number.length() > 0) {
					params.add(new Double(parseNumber(number.toString())));
				}
				number.setLength(0);
				applyPathCommand(shape, cmd, params);
				cmd = c;
			} else if (Character.isSpaceChar(c) || c == '\n' || c == ',') {
				if (number.length() > 0) {
					params.add(new Double(parseNumber(number.toString())));
				}
				number.setLength(0);
			} else {
				number.append(c);
			}
		}
		if (number.length() > 0) {
			params.add(new Double(parseNumber(number.toString())));
		}
		// Flushes the last command, which would otherwise be lost because only a following letter
		// triggers a command.
		applyPathCommand(shape, cmd, params);
		return shape;
	}

	/**
	 * Consumes the collected numbers in groups: two for M and L, four for Q and six for C. It
	 * issues one segment per complete group and drops leftover numbers that do not fill a group. Z
	 * ignores the numbers. The list is cleared in every case, so the next command starts empty.
	 */
	private static void applyPathCommand(GeneralPath shape, char command,
			ArrayList<Double> params) {
		if (command == 'M') {
			for (int i = 0; i + 1 < params.size(); i += 2) {
				shape.moveTo(params.get(i).floatValue(), params.get(i + 1)
						.floatValue());
			}
		} else if (command == 'L') {
			for (int i = 0; i + 1 < params.size(); i += 2) {
				shape.lineTo(params.get(i).floatValue(), params.get(i + 1)
						.floatValue());
			}
		} else if (command == 'Q') {
			for (int i = 0; i + 3 < params.size(); i += 4) {
				shape.quadTo(params.get(i).floatValue(), params.get(i + 1)
						.floatValue(), params.get(i + 2).floatValue(), params
						.get(i + 3).floatValue());
			}
		} else if (command == 'C') {
			for (int i = 0; i + 5 < params.size(); i += 6) {
				shape.curveTo(params.get(i).floatValue(), params.get(i + 1)
						.floatValue(), params.get(i + 2).floatValue(), params
						.get(i + 3).floatValue(), params.get(i + 4)
						.floatValue(), params.get(i + 5).floatValue());
			}
		} else if (command == 'Z') {
			shape.closePath();
		}
		params.clear();
	}

	// 矩形:
	private Rectangle bounds;

	// 属性:
	private String type;
	/**
	 * Identifies the field. It is passed to the viewer for xselect actions and embedded in the
	 * js:onSelect link.
	 */
	private String name;
	/**
	 * Raw attribute map. Its values are read as strings through getAttributeOr.
	 */
	private Map attr;
	/**
	 * Initial value after placeholder substitution. For file types each setValue replaces it and
	 * choosing a file empties it. clearValue restores the component from it.
	 */
	private String value;
	/**
	 * Background from the color attribute, with the fully transparent white constant passed as the
	 * fallback.
	 */
	private Color bgColor;
	/**
	 * Selects the branch taken in actionPerformed. getComp sets it per type, and types that do not
	 * set it, such as button, keep 0.
	 */
	private int linkType = 0;// 0/page, 1/buttonfile, 2/selectlink, 3/media, 4/signature, 5/changeVerify
								// 6/htmlEditor, 7/table, 8/popup checkbox
	private String format;
	/**
	 * Font settings from the font attribute. The constructor sets their defaults and applyFont
	 * applies them, scaled.
	 */
	private String font_name;
	private int font_size;
	private Color font_color;
	private int font_style;

	/**
	 * White with zero alpha, used as the background fallback. The combo branch of getComp compares
	 * against it by identity.
	 */
	private static final Color transparent = new Color(255, 255, 255, 0);

	// 常量:
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Patterns used by the %date%, %time% and %datetime% placeholders, by the dataType checks in
	 * validateValue, and by parseDate.
	 */
	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Optional renderer object used by setValue for xlabel fields. Its public render(String, int,
	 * int) method is found by reflection and its result is cast to BufferedImage. Null turns
	 * rendering off.
	 */
	public static Object xdocRender = null;

	// 组件:
	private int halign = SwingConstants.LEFT;
	/**
	 * The lazily built component. Read it through getComp, because most methods cast into its
	 * child structure by index.
	 */
	private JComponent comp;
	/**
	 * Pairs of key and label parsed from the option attribute, one pair per line. Keys are what
	 * values hold, labels are what the user sees.
	 */
	private String[][] option;
	/**
	 * Empty border with 6 pixels above and below, given to each check box and radio button in a
	 * multi-option panel.
	 */
	private final static Border zbr = BorderFactory.createEmptyBorder(6, 0, 6,
			0);
	/**
	 * Raw, unformatted text kept when a format attribute is set. readValue returns it instead of
	 * reading the component.
	 */
	private String orgText = "";
	/**
	 * Last validation message, or null when the value passed. focusGained shows it again.
	 */
	private String error = null;
	/**
	 * Column definitions for the table type: one map per column, keyed by the header names of the
	 * inputs attribute.
	 */
	private List rowDefines;
	/**
	 * Table rows, each a map from column name to cell text. setValue replaces them and the add and
	 * remove buttons edit them.
	 */
	private ArrayList rows;

	/**
	 * Returns the unscaled rectangle given to the constructor, not the on-screen bounds that
	 * setLocation computes.
	 */
	public Rectangle getRect() {
		return bounds;
	}

	/**
	 * @param attr
	 *            属性, 其内容如下:
	 * 
	 *            <pre>
	 *               name="..." type="..." color="..."  value="..." option="..."
	 *               notNull="true/false" dataType="int/number/date/time/datetime" maxLength="..."
	 *               font="name=..;size=..;style=..;color=..;align=..."
	 * </pre>
	 * 
	 */
	public Item(String name, Rectangle bounds, String type, Map attr) {
		// Stores the fields, rewrites some type aliases, resolves value placeholders, splits the
		// options, reads colors and the font attribute, and then calls setValue. setValue reaches
		// getComp, so the component is built during construction.
		this.name = name;
		this.bounds = bounds;
		this.type = type;
		// The aliases change which branch getComp and the other methods take: image becomes
		// fileimg, xdoc becomes file and barcode becomes textarea.
		if (type.equals("image"))
			this.type = "fileimg";
		if (type.equals("xdoc"))
			this.type = "file";
		if (type.equals("barcode"))
			this.type = "textarea";
		this.attr = attr;
		String tmp = getAttribute("option");
		this.value = getAttribute("value");
		// Placeholders are replaced once, at construction. They become the current date, the
		// current time, both together, or the user.name system property.
		if (value.equals("%date%"))
			value = date(Item.DATE_FORMAT);
		else if (value.equals("%time%"))
			value = date(Item.TIME_FORMAT);
		else if (value.equals("%datetime%"))
			value = date(Item.DATETIME_FORMAT);
		else if (value.equals("%user%"))
			value = System.getProperty("user.name", "");
		// Each option line is split at its first comma into key and label, and a line without a
		// comma uses its whole text for both. For "1,Yes\nx" the array is [[1, Yes], [x, x]]. An
		// empty option attribute still yields one pair of empty strings, so option always has at
		// least one entry.
		String[] options = tmp.split("\n");
		option = new String[options.length][2];
		for (int i = 0; i < options.length; i++) {
			if (options[i].indexOf(",") >= 0) {
				option[i][0] = options[i].substring(0, options[i].indexOf(","));
				option[i][1] = options[i].substring(options[i].indexOf(",") + 1);
			} else {
				option[i][0] = options[i];
				option[i][1] = options[i];
			}
		}
		this.bgColor = ColorParser.parse(getAttribute("color"), Item.transparent);
		this.format = getAttribute("format");

		// 计算字体属性:
		String[] fontprops = getAttribute("font").split(";");
		// These defaults are overridden by entries of the font attribute. For example,
		// "size=12;style=bold italic;align=center" gives size 12, BOLD|ITALIC and centered text.
		// Entries without '=' are skipped, and only the text between the first and second '=' is
		// used as the value.
		font_name = "宋体";
		font_size = 14;
		font_color = Color.BLACK;
		font_style = 0;
		for (int i = 0; i < fontprops.length; i++) {
			String[] fontprop = fontprops[i].split("=");
			if (fontprop.length > 1) {
				if (fontprop[0].equals("name")) {
					font_name = fontprop[1];
				} else if (fontprop[0].equals("size")) {
					try {
						// A size that is not an integer leaves the default of 14.
						font_size = Integer.parseInt(fontprop[1]);
					} catch (Exception e) {
					}
				} else if (fontprop[0].equals("color")) {
					font_color = ColorParser.parse(fontprop[1], Color.WHITE);
				} else if (fontprop[0].equals("style")) {
					// Style words are matched as substrings, so both can appear in one value and
					// each adds its flag.
					if (fontprop[1].indexOf("italic") >= 0) {
						font_style |= Font.ITALIC;
					}
					if (fontprop[1].indexOf("bold") >= 0) {
						font_style |= Font.BOLD;
					}
				} else if (fontprop[0].equals("align")) {
					// Only right and center change the alignment. Anything else keeps LEFT.
					if (fontprop[1].equals("right")) {
						halign = SwingConstants.RIGHT;
					} else if (fontprop[1].equals("center")) {
						halign = SwingConstants.CENTER;
					}
				}
			}
		}
		// If the chosen font cannot display a sample Chinese character, the logical Dialog font is
		// used instead.
		if (!FontUtil.getFont(this.font_name, Font.PLAIN, this.font_size).canDisplay(
				'汉')) {
			this.font_name = "Dialog";
		}
		// Calling setValue here builds the component, and runs validation when the initial value
		// is not empty.
		this.setValue(value);
	}

	/**
	 * 获取指定的属性值
	 */
	private String getAttribute(String name) {
		// Missing attributes, and a null map, read as the empty string.
		return this.getAttributeOr(name, "");
	}

	private String getAttributeOr(String name, String def) {
		// A key that is present with a null value returns null rather than the default, since only
		// containsKey is checked.
		return (String) (attr != null && attr.containsKey(name) ? attr
				.get(name) : def);
	}

	/**
	 * Builds the component on the first call and returns the same instance afterwards. Each type
	 * branch fixes a child layout that setValue, readValue, setEnable, applyFont and
	 * setControlsVisible later reach by index. A change to the order of adds in one branch must
	 * therefore be mirrored in those methods.
	 */
	public JComponent getComp() {
		if (comp == null) {
			// An empty tooltip attribute becomes null, so no empty tooltip is set.
			String tips = getAttributeOr("tooltip", "");
			if (tips.length() == 0)
				tips = null;
			if (type.equals("check")) {
				// With more than one option, each option becomes its own check box in a
				// left-aligned panel, in option order, so child index i matches option[i]. With
				// one option, a lone JCheckBox labelled by that option is the component itself.
				if (option.length > 1) {
					// 创建多个复选框
					JPanel panel = new JPanel(new FlowLayout(
							FlowLayout.LEFT, 0, 0));
					panel.setOpaque(false);
					for (int i = 0; i < option.length; i++) {
						JCheckBox cb = new JCheckBox(option[i][1]);
						if (bgColor != null) {
							cb.setBackground(bgColor);
							cb.setOpaque(false);
						} else {
							cb.setBackground(Color.WHITE);
						}
						cb.setToolTipText(tips);
						cb.setBorder(Item.zbr);
						cb.setForeground(this.font_color);
						panel.add(cb);
					}
					comp = panel;
				} else {
					// 创建一个复选框
					comp = new JCheckBox(option[0][1]);
					comp.setBackground(Color.WHITE);
				}
			} else if (type.equals("radio")) {
				if (option.length > 1) {
					// 创建多个单选框
					ButtonGroup group = new ButtonGroup();
					JPanel panel = new JPanel(new FlowLayout(
							FlowLayout.LEFT, 0, 0));
					panel.setOpaque(false);
					for (int i = 0; i < option.length; i++) {
						JRadioButton rb = new JRadioButton(option[i][1]);
						if (bgColor != null) {
							rb.setBackground(bgColor);
							rb.setOpaque(false);
						} else {
							rb.setBackground(Color.WHITE);
						}
						rb.setToolTipText(tips);
						rb.setBorder(Item.zbr);
						rb.setForeground(this.font_color);
						group.add(rb);
						panel.add(rb);
					}
					comp = panel;
				} else {
					// 创建一个单选框
					comp = new JRadioButton(option[0][1]);
					comp.setBackground(Color.WHITE);
				}
			} else if (type.equals("combo") || type.equals("select")) {
				// 下拉框
				JComboBox cb = new JComboBox();
				if (bgColor != null) {
					// Identity comparison: only the constant itself is turned into opaque white
					// here.
					if (bgColor == Item.transparent) {
						bgColor = Color.WHITE;
					}
					cb.setBackground(bgColor);
					cb.setOpaque(false);
				}
				cb.setBorder(BorderFactory.createEmptyBorder());
				for (int i = 0; i < option.length; i++) {
					cb.addItem(option[i][1].replaceAll("\t", "    "));
				}
				// Only combo is editable. Its editor component gets this focus listener, so
				// formatted and raw text can be swapped, and it is made transparent when a
				// background is set.
				if (type.equals("combo")) {
					cb.setEditable(true);
					Component c = cb.getEditor().getEditorComponent();
					c.addFocusListener(this);
					if (bgColor != null) {
						c.setBackground(bgColor);
						if (c instanceof JComponent) {
							((JComponent) c).setOpaque(false);
						}
						if (cb.getComponentCount() > 0) {
							c = cb.getComponent(0);
							if (c instanceof JComponent) {
								((JComponent) c).setOpaque(false);
							}
						}
					}
				}
				comp = cb;
			} else if (type.equals("color")) {
				comp = createColorCombo();
			} else if (type.equals("textarea")) {
				// Text areas wrap lines and sit inside a JScrollPane. Callers reach the area
				// through the first child of the viewport.
				JTextArea area = new JTextArea();
				area.setLineWrap(true);
				area.setBorder(BorderFactory.createEmptyBorder());
				area.setToolTipText(tips);
				if (bgColor != null) {
					area.setBackground(bgColor);
					area.setOpaque(false);
				}
				area.setForeground(this.font_color);
				area.addFocusListener(this);
				JScrollPane pane = new JScrollPane(area);
				if (bgColor != null) {
					pane.getViewport().setOpaque(false);
				}
				comp = pane;
			} else if (type.equals("xselect")) {
				// A text field at index 0 and a select button at index 1. The button's action is
				// dispatched as linkType 2.
				JPanel panel = new JPanel(new BorderLayout());
				panel.setOpaque(false);
				JTextField text = new JTextField();
				if (bgColor != null) {
					text.setBackground(bgColor);
					text.setOpaque(false);
				}
				text.setBorder(null);
				JButton bttn = new JButton(Resource.getIcon("sel"));
				bttn.setBackground(Color.WHITE);
				bttn.setBorder(BorderFactory.createEmptyBorder());
				bttn.addActionListener(this);
				this.linkType = 2;
				panel.add(text, BorderLayout.CENTER);
				panel.add(bttn, BorderLayout.EAST);
				comp = panel;
			} else if (type.equals("pcheck")) {
				// Same layout as xselect, but linkType 8 makes the button open a check-box dialog
				// over the options.
				JPanel panel = new JPanel(new BorderLayout());
				panel.setOpaque(false);
				JTextField text = new JTextField();
				if (bgColor != null) {
					text.setBackground(bgColor);
					text.setOpaque(false);
				}
				text.setBorder(null);
				JButton bttn = new JButton(Resource.getIcon("sel"));
				bttn.setBackground(Color.WHITE);
				bttn.setBorder(BorderFactory.createEmptyBorder());
				bttn.addActionListener(this);
				this.linkType = 8;
				panel.add(text, BorderLayout.CENTER);
				panel.add(bttn, BorderLayout.EAST);
				comp = panel;
			} else if (type.equals("list")) {
				// Tabs in labels are shown as four spaces. The list index of each label equals its
				// option index.
				String[] opts = new String[option.length];
				for (int i = 0; i < opts.length; i++) {
					opts[i] = option[i][1].replaceAll("\t", "    ");
				}
				JList list = new JList(opts);
				list.setToolTipText(tips);
				if (bgColor != null) {
					list.setBackground(bgColor);
					list.setOpaque(false);
				}
				list.setForeground(this.font_color);
				JScrollPane pane = new JScrollPane(list);
				if (bgColor != null) {
					pane.getViewport().setOpaque(false);
				}
				comp = pane;
			} else if (type.equals("password")) {
				comp = new JPasswordField();
			} else if (type.equals("button")) {
				// Buttons leave linkType at 0, so a click navigates to the option attribute.
				JButton bttn = new JButton();
				bttn.addActionListener(this);
				comp = bttn;
			} else if (type.startsWith("file")) {
				// The outer panel holds a bottom strip at index 0 and the image panel at index 1.
				// The strip holds the path field at index 0, the open button at index 1 and the
				// save button at index 2. The save button starts hidden and setValue shows it once
				// a value exists.
				JPanel panel = new JPanel(new BorderLayout());
				JTextField text = new JTextField();
				text.setBorder(BorderFactory.createEmptyBorder());
				if (bgColor != null) {
					text.setBackground(bgColor);
					text.setOpaque(false);
				}
				text.setForeground(this.font_color);
				panel.add(text, BorderLayout.CENTER);
				JButton bttn = new JButton(Resource.getIcon("open"));
				bttn.setBackground(Color.WHITE);
				bttn.setBorder(null);
				if (bgColor != null) {
					bttn.setBackground(bgColor);
					bttn.setOpaque(false);
				}
				bttn.addActionListener(this);
				panel.add(bttn, BorderLayout.EAST);

				bttn = new JButton(Resource.getIcon("save"));
				bttn.setBorder(null);
				if (bgColor != null) {
					bttn.setBackground(bgColor);
					bttn.setOpaque(false);
				}
				panel.add(bttn, BorderLayout.WEST);
				bttn.setVisible(false);
				bttn.addActionListener(this);

				JPanel nwrap = new JPanel(new BorderLayout());
				nwrap.setBackground(new Color(0, 0, 0, 0));
				nwrap.add(panel, BorderLayout.SOUTH);

				ImagePanel ip = new ImagePanel();
				if (bgColor != null) {
					ip.setBackground(bgColor);
					ip.setOpaque(false);
				}
				nwrap.add(ip, BorderLayout.CENTER);
				this.linkType = 1;
				comp = nwrap;
			} else if (type.equals("sign")) {
				// Clear button at index 0 and a drawable image panel at index 1. readValue scans
				// that panel and the clear action empties it.
				JButton bttn = new JButton(Resource.getIcon("clear"));
				bttn.addActionListener(this);
				bttn.setBorder(null);
				if (bgColor != null) {
					bttn.setBackground(bgColor);
					bttn.setOpaque(false);
				}
				JPanel nwrap = new JPanel(new BorderLayout());
				nwrap.setOpaque(false);
				nwrap.add(bttn, BorderLayout.SOUTH);
				ImagePanel ip = new ImagePanel();
				ip.setDrawable(true);
				nwrap.add(ip, BorderLayout.CENTER);
				this.linkType = 4;
				comp = nwrap;
			} else if (type.equals("hidden")) {
				// Hidden fields use an invisible text area only to hold the value. setLocation
				// never places them.
				JTextArea area = new JTextArea();
				area.setVisible(false);
				comp = area;
			} else if (type.equals("date")) {
				comp = new DateField(this);
				((DateField) comp).setHorizontalAlign(this.halign);
			} else if (type.equals("label")) {
				comp = new JLabel();
				((JLabel) comp).setHorizontalAlignment(this.halign);
				if (bgColor != null) {
					comp.setBackground(bgColor);
					comp.setOpaque(false);
				}
			} else if (type.equals("time")) {
				// Three spinners for hours, minutes and seconds, in that order.
				JPanel panel = new JPanel(new GridLayout(1, 3));
				panel.add(new JSpinner());
				panel.add(new JSpinner());
				panel.add(new JSpinner());
				comp = panel;
			} else if (type.equals("datetime")) {
				// Date field at index 0 and a 110-pixel-wide panel of three time spinners at index
				// 1.
				JPanel panel = new JPanel(new GridLayout(1, 3));
				panel.add(new JSpinner());
				panel.add(new JSpinner());
				panel.add(new JSpinner());
				panel.setPreferredSize(new Dimension(110, 0));
				JPanel nwrap = new JPanel(new BorderLayout());
				nwrap.add(new DateField(this), BorderLayout.CENTER);
				nwrap.add(panel, BorderLayout.EAST);
				comp = nwrap;
			} else if (type.equals("spinner")) {
				// The number editor pattern shows whole numbers without grouping separators.
				comp = new JSpinner();
				((JSpinner) comp).setEditor(new JSpinner.NumberEditor((JSpinner) comp,
						"######"));
			} else if (type.equals("slider")) {
				// Minimum and maximum come from minValue and maxValue, defaulting to 0 and 100.
				// Values that do not parse leave the slider's own limits.
				comp = new JSlider();
				((JSlider) comp).addChangeListener(this);
				try {
					((JSlider) comp).setMinimum(Integer.parseInt(getAttributeOr(
							"minValue", "0")));
				} catch (Exception e) {
				}
				try {
					((JSlider) comp).setMaximum(Integer.parseInt(getAttributeOr(
							"maxValue", "100")));
				} catch (Exception e) {
				}
			} else if (type.equals("video")) {
				// The media link is kept in the button's name. setValue sets it, and readValue and
				// the linkType 3 action read it.
				comp = new JButton(Resource.getString("jpd.Play"));
				((JButton) comp).addActionListener(this);
				this.linkType = 3;
			} else if (type.equals("audio")) {
				comp = new JButton(Resource.getString("jpd.Play"));
				((JButton) comp).addActionListener(this);
				this.linkType = 3;
			} else if (type.equals("html")) {
				// HTML编辑器:
				final JEditorPane epEditor = new JEditorPane();
				epEditor.setContentType("text/html");
				JPanel nwrap = new JPanel(new BorderLayout());
				JScrollPane spEditor = new JScrollPane(epEditor);
				nwrap.add(spEditor, BorderLayout.CENTER);
				JToolBar tbTool = new JToolBar();
				nwrap.add(tbTool, BorderLayout.NORTH);

				// 字体
				JComboBox cbFontName = new JComboBox();
				String[] fontNames = Resource.getString("jpd.Fonts").split(",");
				for (int i = 0; i < fontNames.length; i++) {
					cbFontName.addItem(fontNames[i]);
				}
				cbFontName.setPreferredSize(new Dimension(100, 24));
				cbFontName.setMaximumSize(cbFontName.getPreferredSize());
				cbFontName.setMinimumSize(cbFontName.getPreferredSize());
				cbFontName.setName("name");
				cbFontName.addActionListener(this);
				tbTool.add(cbFontName);

				// 字体大小
				JComboBox cbFontSize = new JComboBox();
				// Font sizes offered, with 14 preselected to match the default field font size.
				String[] fontSizes = { "6", "8", "9", "10", "11", "12", "14",
						"16", "18", "20", "22", "24", "26", "28", "36", "48",
						"72" };
				for (int i = 0; i < fontSizes.length; i++) {
					cbFontSize.addItem(fontSizes[i]);
				}
				cbFontSize.setSelectedItem("14");
				cbFontSize.setPreferredSize(new Dimension(56, 24));
				cbFontSize.setMaximumSize(cbFontSize.getPreferredSize());
				cbFontSize.addActionListener(this);
				cbFontSize.setName("size");
				tbTool.add(cbFontSize);

				// 动作:
				Font btnFont = new Font(Font.DIALOG, Font.BOLD, 14);
				JButton btnBold = new JButton();
				btnBold.setFont(btnFont);
				Dimension btnSize = new Dimension(24, 24);
				btnBold.setPreferredSize(btnSize);
				btnBold.setMaximumSize(btnSize);
				btnBold.setAction(new StyledEditorKit.BoldAction());
				btnBold.setText("B");
				tbTool.add(btnBold);
				JButton btnItalic = new JButton();
				btnItalic.setFont(btnFont);
				btnItalic.setPreferredSize(btnSize);
				btnItalic.setMaximumSize(btnSize);
				btnItalic.setAction(new StyledEditorKit.ItalicAction());
				btnItalic.setText("I");
				tbTool.add(btnItalic);
				JButton btnUnder = new JButton();
				btnUnder.setFont(btnFont);
				btnUnder.setPreferredSize(btnSize);
				btnUnder.setMaximumSize(btnSize);
				btnUnder.setAction(new StyledEditorKit.UnderlineAction());
				btnUnder.setText("U");
				tbTool.add(btnUnder);

				JComboBox cbForeAction = createColorCombo();
				cbForeAction.setBackground(Color.BLACK);
				cbForeAction.addActionListener(this);
				cbForeAction.setName("color");
				cbForeAction.setEditable(false);
				cbForeAction.setPreferredSize(new Dimension(80, 24));
				cbForeAction
						.setMaximumSize(cbForeAction.getPreferredSize());
				tbTool.add(cbForeAction);

				JButton btnLeft = new JButton();
				btnLeft.setPreferredSize(btnSize);
				btnLeft.setMaximumSize(btnSize);
				// setText(null) after setAction drops the action's name, so only the drawn
				// alignment icon shows.
				btnLeft.setAction(new StyledEditorKit.AlignmentAction("Left Align",
						StyleConstants.ALIGN_LEFT));
				btnLeft.setText(null);
				btnLeft.setIcon(createAlignIcon(StyleConstants.ALIGN_LEFT));
				tbTool.add(btnLeft);

				JButton btnCenter = new JButton();
				btnCenter.setPreferredSize(btnSize);
				btnCenter.setMaximumSize(btnSize);
				btnCenter.setAction(new StyledEditorKit.AlignmentAction("Center Align",
						StyleConstants.ALIGN_CENTER));
				btnCenter.setText(null);
				btnCenter.setIcon(createAlignIcon(StyleConstants.ALIGN_CENTER));
				tbTool.add(btnCenter);

				JButton btnRight = new JButton();
				btnRight.setPreferredSize(btnSize);
				btnRight.setMaximumSize(btnSize);
				btnRight.setAction(new StyledEditorKit.AlignmentAction("Right Align",
						StyleConstants.ALIGN_RIGHT));
				btnRight.setText(null);
				btnRight.setIcon(createAlignIcon(StyleConstants.ALIGN_RIGHT));
				tbTool.add(btnRight);
				comp = nwrap;
				if (bgColor != null) {
					nwrap.setOpaque(false);
					spEditor.setOpaque(false);
					spEditor.getViewport().setOpaque(false);
					epEditor.setOpaque(false);
					tbTool.setOpaque(false);
				}
				this.linkType = 6;
			} else if (type.equals("verify")) {
				// Input field at index 0, challenge label at index 1 and refresh button at index
				// 2. An empty label name means a locally generated code; setValue can set the name
				// to an image URL instead.
				JPanel panel = new JPanel(new BorderLayout());
				panel.add(new JTextField(), BorderLayout.NORTH);
				JLabel label = new JLabel();
				label.setOpaque(true);
				label.setHorizontalAlignment(SwingConstants.CENTER);
				label.setBackground(Color.WHITE);
				label.setName("");
				panel.add(label, BorderLayout.CENTER);
				JButton bttn = new JButton(Resource.getString("jpd.VerifyChange"));
				bttn.setBorder(null);
				panel.add(bttn, BorderLayout.SOUTH);
				bttn.addActionListener(this);
				comp = panel;
				this.linkType = 5;
			} else if (type.equals("table")) {
				// Toolbar at index 0 and the table's scroll pane at index 1. This Item is the
				// table model, so parseColumnDefs and an empty rows list must be ready before the
				// JTable is created and its column widths are set from the definitions. The header
				// row is removed.
				JPanel nwrap = new JPanel(new BorderLayout());
				JToolBar jt = new JToolBar();
				jt.setBorder(null);
				jt.setRollover(true);
				jt.setFloatable(false);
				this.linkType = 7;
				JButton jb = new JButton(Resource.getString("jpd.Add"),
						Resource.getIcon("add"));
				jb.addActionListener(this);
				jt.add(jb);
				jb = new JButton(Resource.getString("jpd.Remove"), Resource
						.getIcon("remove"));
				jb.addActionListener(this);
				jt.add(jb);
				nwrap.add(jt, BorderLayout.NORTH);
				parseColumnDefs(getAttribute("inputs"));
				rows = new ArrayList();
				JTable table = new JTable(this);
				table.setBorder(null);
				table.setTableHeader(null);
				for (int i = 0; i < this.rowDefines.size(); i++) {
					table.getColumn(this.getColumnName(i)).setPreferredWidth(
							this.getColumnWidth(i));
				}
				table.setRowHeight(24);
				nwrap.add(new JScrollPane(table), BorderLayout.CENTER);
				comp = nwrap;
			} else if (type.equals("xlabel")) {
				ImagePanel ip = new ImagePanel();
				ip.setBackground(new Color(0, 0, 0, 0));
				ip.setScale(1.0d);
				ip.setName("");
				comp = ip;
			} else {
				// Any other type falls back to a single-line text field that uses the configured
				// alignment and the focus listener.
				JTextField text = new JTextField();
				text.setHorizontalAlignment(this.halign);
				text.addFocusListener(this);
				comp = text;
			}

			// Settings shared by every type are applied after the branch: tooltip, background,
			// foreground and border.
			comp.setToolTipText(tips);
			if (bgColor != null) {
				comp.setBackground(bgColor);
				if (type.equals("combo")) {
					((JComboBox) comp).getEditor().getEditorComponent()
							.setBackground(bgColor);
				}
				comp.setOpaque(false);
			}
			comp.setForeground(this.font_color);
			// File and sign fields get a light gray outline and tables a black one. All others get
			// no border, which validateValue replaces with a red one on failure.
			if (type.startsWith("file") || type.equals("sign")) {
				comp.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			} else if (type.equals("table")) {
				comp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			} else
				comp.setBorder(null);
			// Only a non-empty value is pushed into the new component here. comp is already set,
			// so the nested getComp calls inside setValue return it instead of rebuilding.
			if (this.value.length() > 0) {
				this.setValue(this.value);
			}
			// An empty enable or visible attribute counts as true. Any text other than "true"
			// disables or hides the component.
			String str = getAttributeOr("enable", "true");
			if (str.length() == 0) {
				str = "true";
			}
			this.setEnable(str.equals("true"));
			str = getAttributeOr("visible", "true");
			if (str.length() == 0) {
				str = "true";
			}
			comp.setVisible(str.equals("true"));
			// Applies the font at ratio 1. setLocation reapplies it with the real scale.
			applyFont(1);
		}
		return comp;
	}

	/**
	 * Draws three black lines on a 16 by 16 transparent image. The shorter lines sit at the left,
	 * in the middle or at the right to suggest the alignment. Any other alignment value gives a
	 * blank icon.
	 */
	private Icon createAlignIcon(int alignment) {
		BufferedImage bi = new BufferedImage(16, 16,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setColor(Color.BLACK);
		if (alignment == StyleConstants.ALIGN_LEFT) {
			g2.drawLine(2, 2, 13, 2);
			g2.drawLine(2, 6, 13, 6);
			g2.drawLine(2, 10, 8, 10);
		} else if (alignment == StyleConstants.ALIGN_CENTER) {
			g2.drawLine(4, 2, 10, 2);
			g2.drawLine(2, 6, 13, 6);
			g2.drawLine(4, 10, 10, 10);
		} else if (alignment == StyleConstants.ALIGN_RIGHT) {
			g2.drawLine(2, 2, 13, 2);
			g2.drawLine(2, 6, 13, 6);
			g2.drawLine(8, 10, 13, 10);
		}
		g2.dispose();
		return new ImageIcon(bi);
	}

	/**
	 * Builds an editable combo listing thirteen standard colors as "#rrggbb" strings, for example
	 * Color.red as "#ff0000". This Item renders each entry as a swatch of its own color.
	 */
	private JComboBox createColorCombo() {
		JComboBox cbForeAction = new JComboBox();
		cbForeAction.setEditable(true);
		cbForeAction.setRenderer(this);
		Color[] colors = { Color.black, Color.darkGray, Color.gray,
				Color.lightGray, Color.red, Color.magenta, Color.pink,
				Color.blue, Color.cyan, Color.green, Color.orange,
				Color.yellow, Color.white };
		for (int i = 0; i < colors.length; i++) {
			StringBuffer sb = new StringBuffer();
			sb.append("#");
			sb.append(toHex(colors[i].getRed()));
			sb.append(toHex(colors[i].getGreen()));
			sb.append(toHex(colors[i].getBlue()));
			cbForeAction.addItem(sb.toString());
		}
		return cbForeAction;
	}

	/**
	 * Gives a two-digit lower-case hex string for a color channel: 5 gives "05" and 255 gives
	 * "ff".
	 */
	private String toHex(int n) {
		String h = Integer.toHexString(n);
		if (h.length() == 1) {
			h = "0" + h;
		}
		return h;
	}

	/**
	 * Enables or disables the parts a user edits. Multi-option check and radio panels and file
	 * strips are handled child by child, wrapped areas and lists through their viewport, and
	 * composite types through setTreeEnabled. The outer component is set last in every case.
	 */
	public void setEnable(boolean enable) {
		if (type.equals("check")) {
			if (!(comp instanceof JCheckBox)) {
				for (int i = 0; i < comp.getComponentCount(); i++) {
					((JCheckBox) comp.getComponent(i)).setEnabled(enable);
				}
			}
		} else if (type.equals("radio")) {
			if (!(comp instanceof JRadioButton)) {
				for (int i = 0; i < comp.getComponentCount(); i++) {
					((JRadioButton) comp.getComponent(i)).setEnabled(enable);
				}
			}
		} else if (type.equals("textarea")) {
			((JTextArea) ((JScrollPane) comp).getViewport().getComponent(0))
					.setEnabled(enable);
		} else if (type.equals("list")) {
			((JList) ((JScrollPane) comp).getViewport().getComponent(0))
					.setEnabled(enable);
		} else if (type.equals("password")) {
			((JPasswordField) comp).setEnabled(enable);
		} else if (type.equals("date")) {
			((DateField) comp).setEnabled(enable);
		} else if (type.startsWith("file")) {
			// Only the bottom strip's children change: the path field and the open and save
			// buttons. The image panel is left as it is.
			JComponent c = (JComponent) comp.getComponent(0);
			for (int i = 0; i < c.getComponentCount(); i++) {
				c.getComponent(i).setEnabled(enable);
			}
		} else if (type.equals("xselect") || type.equals("time")
				|| type.equals("datetime") || type.equals("verify")
				|| type.equals("html") || type.equals("table")) {
			setTreeEnabled(comp, enable);
		}
		comp.setEnabled(enable);
	}

	/**
	 * Sets the enabled state recursively. A scroll pane is entered only through its viewport's
	 * view, so its scroll bars are not visited.
	 */
	private static void setTreeEnabled(Component c, boolean enable) {
		c.setEnabled(enable);
		if (c instanceof JScrollPane) {
			Component view = ((JScrollPane) c).getViewport().getView();
			if (view != null) {
				setTreeEnabled(view, enable);
			}
		} else if (c instanceof Container) {
			Container ct = (Container) c;
			for (int i = 0; i < ct.getComponentCount(); i++) {
				setTreeEnabled(ct.getComponent(i), enable);
			}
		}
	}

	/**
	 * 获取值
	 */
	protected String readValue() {
		// When a format is set, the raw text in orgText is the value, whatever the component
		// currently shows.
		final int fmt = format.length();
		if (fmt > 0) {
			return orgText;
		}
		comp = getComp();
		String val = "";
		// A multi-option panel gives the keys of the selected boxes, comma-joined in option order.
		// A single check box gives its key, or "true" when the key is empty, and gives "" when
		// unchecked.
		if (type.equals("check")) {
			if (!(comp instanceof JCheckBox)) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < comp.getComponentCount(); i++) {
					JCheckBox cb = (JCheckBox) comp.getComponent(i);
					if (cb.isSelected()) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(option[i][0]);
					}
				}
				val = sb.toString();
			} else {
				if (((JCheckBox) comp).isSelected()) {
					val = option[0][0].length() > 0 ? option[0][0] : "true";
				}
			}
		} else if (type.equals("radio")) {
			// A radio panel gives the key of the selected button, or "" when none is selected. A
			// single radio button gives "true" or "false".
			if (!(comp instanceof JRadioButton)) {
				for (int i = 0; i < comp.getComponentCount(); i++) {
					JRadioButton rb = (JRadioButton) comp.getComponent(i);
					if (rb.isSelected()) {
						val = option[i][0];
					}
				}
			} else {
				JRadioButton rb = (JRadioButton) comp;
				val = String.valueOf(rb.isSelected());
			}
		} else if (type.equals("combo") || type.equals("select")) {
			// select returns the key of the selected entry. combo does the same when an entry is
			// selected, and otherwise returns the text typed into the editor.
			if (type.equals("select")) {
				if (option != null) {
					val = option[((JComboBox) comp).getSelectedIndex()][0];
				}
			} else {
				if (option != null
						&& ((JComboBox) comp).getSelectedIndex() >= 0) {
					val = option[((JComboBox) comp).getSelectedIndex()][0];
				} else {
					val = (String) ((JComboBox) comp).getSelectedItem();
				}
			}
		} else if (type.equals("textarea")) {
			JTextArea area = (JTextArea) ((JScrollPane) comp).getViewport()
					.getComponent(0);
			val = area.getText();
		} else if (type.equals("xselect") || type.equals("pcheck")) {
			val = ((JTextField) comp.getComponent(0)).getText();
		} else if (type.equals("list")) {
			if (option != null) {
				JList list = (JList) ((JScrollPane) comp).getViewport()
						.getComponent(0);
				StringBuffer sb = new StringBuffer();
				int[] indexes = list.getSelectedIndices();
				for (int i = 0; i < indexes.length; i++) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(option[indexes[i]][0]);
				}
				val = sb.toString();
			}
		} else if (type.equals("password")) {
			val = String.valueOf(((JPasswordField) comp).getPassword());
		} else if (type.equals("button")) {
			val = ((JButton) comp).getText();
		} else if (type.equals("hidden")) {
			val = ((JTextArea) comp).getText();
		} else if (type.equals("date")) {
			val = ((DateField) comp).getDateText();
		} else if (type.startsWith("file")) {
			// A stored value, which is a data URI from setValue, takes priority. Otherwise the
			// file named in the path field is read and encoded as data:<URL-encoded file
			// name>;base64,<content>, so a path ending in "a b.png" gives the prefix
			// "data:a+b.png;base64,". Any read failure makes the whole value "".
			if (value.length() > 0) {
				val = value;
			} else {
				val = ((JTextField) ((JComponent) comp.getComponent(0))
						.getComponent(0)).getText();
				if (val.length() > 0) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					InputStream fis = null;
					try {
						fis = new FileInputStream(val);
						StreamUtil.copy(fis, bos);
						// 将文件名(不包含路径)附加到文件内容之前:
						// 格式: data:原文件名;base64,...
						val = new StringBuffer("data:").append(
								URLEncoder.encode(new File(val).getName(),
										"UTF-8")).append(";base64,").append(
								StreamUtil.encodeBase64(bos.toByteArray())).toString();
					} catch (Exception e) {
						return "";
					} finally {
						try {
							fis.close();
						} catch (Exception e) {
						}
					}
				}
			}
		} else if (type.equals("label")) {
			val = ((JLabel) comp).getText();
		} else if (type.equals("time")) {
			// Builds HH:mm:ss from the three spinners with zero-padding. Parts that are out of
			// range or do not parse become 0, so spinners 7, 75 and 3 give "07:00:03".
			StringBuffer hms = new StringBuffer();
			for (int i = 0; i < 3; i++) {
				JSpinner jSpinner = (JSpinner) comp.getComponent(i);
				int n = 0;
				try {
					n = Integer.parseInt(jSpinner.getValue().toString());
				} catch (Exception e) {
					n = 0;
				}
				if (i == 0 && (n < 0 || n > 23) || i > 0 && (n < 0 || n > 59)) {
					n = 0;
				}
				if (i > 0) {
					hms.append(":");
				}
				hms.append(n < 10 ? "0" + n : String.valueOf(n));
			}
			val = hms.toString();
		} else if (type.equals("datetime")) {
			// The date, then the spinners' time as " HH:mm:ss", the form setValue reads; no date
			// gives "".
			val = ((DateField) comp.getComponent(0)).getDateText();
			JComponent spinners = (JComponent) comp.getComponent(1);
			for (int i = 0; val.length() > 0 && i < 3; i++)
				val += String.format(i == 0 ? " %02d" : ":%02d", ((JSpinner) spinners.getComponent(i)).getValue());
		} else if (type.equals("spinner")) {
			JSpinner js = (JSpinner) comp;
			val = js.getValue().toString();
		} else if (type.equals("slider")) {
			JSlider js = (JSlider) comp;
			val = String.valueOf(js.getValue());
		} else if (type.equals("video") || type.equals("audio")) {
			// The link stored in the button's name is the value.
			val = ((JButton) comp).getName();
		} else if (type.equals("color")) {
			val = ((JComboBox) comp).getSelectedItem().toString();
		} else if (type.equals("verify")) {
			val = ((JTextField) comp.getComponent(0)).getText();
		} else if (type.equals("sign")) {
			try {
				// Scans the signature image column by column for any non-white pixel. An all-white
				// image leaves the value "". Otherwise the image is written as PNG and wrapped in
				// a data URI, as file values are.
				ImagePanel ip = (ImagePanel) comp.getComponent(1);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				boolean isEmpty = true;
				for (int i = 0; i < ip.image.getWidth(); i++) {
					for (int j = 0; j < ip.image.getHeight(); j++) {
						if (ip.image.getRGB(i, j) != Color.WHITE.getRGB()) {
							isEmpty = false;
							break;
						}
					}
					if (!isEmpty) {
						break;
					}
				}
				if (!isEmpty) {
					ImageIO.write(ip.image, "png", bos);
					val = new StringBuffer("data:").append(
							URLEncoder.encode(new File(val).getName(), "UTF-8"))
							.append(";base64,").append(
									StreamUtil.encodeBase64(bos.toByteArray()))
							.toString();
				}
			} catch (Exception e) {
			}
		} else if (type.equals("html")) {
			// HTML编辑器:
			val = ((JEditorPane) ((JScrollPane) ((JComponent) comp)
					.getComponent(0)).getViewport().getComponent(0)).getText();
		} else if (type.equals("table")) {
			// Serialises the table as CSV: one header line of column names, then one line per row,
			// each cell escaped by csvEscape. Columns Qty and Price with one row give
			// "Qty,Price\n2,9.5".
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < this.getColumnCount(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(csvEscape(getColumnName(i)));
			}
			for (int i = 0; i < this.getRowCount(); i++) {
				sb.append("\n");
				for (int j = 0; j < this.getColumnCount(); j++) {
					if (j > 0) {
						sb.append(",");
					}
					sb
							.append(csvEscape((String) this.getValueAt(i,
									j)));
				}
			}
			val = sb.toString();
		} else if (type.equals("xlabel")) {
			val = ((ImagePanel) comp).getName();
		} else {
			val = ((JTextField) comp).getText();
		}
		// Null results, such as a null label text or a null selected combo item, become "".
		if (val == null) {
			val = "";
		}
		return val;
	}

	// 转到CSV格式(简单的实现, 未必符合RFC):
	// 是否需要加引号:
	// 1. 包含有"字符:加引号, 并且将字符串中的"替换为两个"
	// 2. 包含有,或回车:加引号
	// 3. 没有"也没有,或回车, 不加引号.
	private static String csvEscape(String val) {
		// Values containing a comma, a newline or a double quote are wrapped in quotes, with each
		// inner quote doubled: a,b becomes "a,b" and say "hi" becomes "say ""hi""". Null gives "".
		if (val == null)
			return "";
		boolean isquote = false;
		loop: for (int i = 0; i < val.length(); i++) {
			char ch = val.charAt(i);
			if (ch == ',' || ch == '\n') {
				isquote = true;
				break loop;
			}
			if (ch == '\"') {
				isquote = true;
				break loop;
			}
		}
		if (isquote) {
			StringBuffer sb = new StringBuffer();
			sb.append('\"');
			for (int i = 0; i < val.length(); i++) {
				char ch = val.charAt(i);
				sb.append(ch);
				if (ch == '\"') {
					sb.append('\"');
				}
			}
			sb.append('\"');
			val = sb.toString();
		}
		return val;
	}

	/**
	 * 验证组件是否合法
	 * 
	 */
	public boolean validate() {
		// Validates what readValue currently returns, so a formatted field is checked on its raw
		// orgText.
		return validateValue(readValue());
	}

	/**
	 * Throws internally at the first failed rule and turns any exception into a false result. On
	 * failure the component gets a 2-pixel red border, a PageGridView parent scrolls it into view,
	 * and the message goes to setError. Success removes the border and clears the error.
	 */
	private boolean validateValue(String val) {
		int maxLen = 0;
		String dataType;
		try {
			// notNull is the only rule an empty value can fail. The maxLength and dataType checks
			// let empty text pass.
			if (getAttribute("notNull").equals("true") && val.length() == 0) {
				throw new IllegalArgumentException(Resource
						.getString("jpd.notNull"));
			}
			try {
				// A missing or non-numeric maxLength leaves 0, which means no limit. With
				// maxLength 5, for example, "abcdef" is rejected.
				maxLen = Integer.parseInt(getAttribute("maxLength"));
			} catch (Exception e) {
			}
			if (maxLen > 0 && val.length() > maxLen) {
				throw new IllegalArgumentException(Resource
						.getString("jpd.maxLength")
						+ ":" + maxLen);
			}
			dataType = getAttribute("dataType");
			String sfmt = "";
			// Any parse failure is reported with the localised dataType name and, for the date
			// types, the expected pattern.
			if (val.length() > 0) {
				try {
					if (dataType.equals("int")) {
						Integer.parseInt(val);
					} else if (dataType.equals("number")) {
						Double.parseDouble(val);
					} else if (dataType.equals("date")) {
						sfmt = Item.DATE_FORMAT;
						checkDateFormat(Item.DATE_FORMAT, val);
					} else if (dataType.equals("time")) {
						sfmt = Item.TIME_FORMAT;
						checkDateFormat(Item.TIME_FORMAT, val);
					} else if (dataType.equals("datetime")) {
						sfmt = Item.DATETIME_FORMAT;
						checkDateFormat(Item.DATETIME_FORMAT, val);
					}
				} catch (Exception e) {
					throw new IllegalArgumentException(Resource
							.getString("jpd.dataType")
							+ ":"
							+ Resource.getString(dataType) + " " + sfmt);
				}
			}
			// For verify fields with a locally generated code (empty label name), the typed text
			// must match the label text, ignoring case. When the label holds an image URL, no
			// comparison is made.
			if (type.equals("verify")) {
				JLabel jl = (JLabel) comp.getComponent(1);
				if (jl.getName().length() == 0
						&& !((JTextField) comp.getComponent(0)).getText()
								.equalsIgnoreCase(jl.getText())) {
					throw new IllegalArgumentException(Resource
							.getString("jpd.VerifyError"));
				}
			}
			getComp().setBorder(null);
			setError(null);
			return true;
		} catch (Exception e) {
			JComponent comp = getComp();
			comp.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
			if (comp.getParent() instanceof PageGridView) {
				((PageGridView) comp.getParent()).scrollRectToVisible(comp
						.getBounds());
			}
			setError(e.getMessage());

		}
		return false;
	}

	/**
	 * The check only needs the text to parse from its start. The resulting date is discarded.
	 */
	private void checkDateFormat(String fmt, String str) throws ParseException {
		new SimpleDateFormat(fmt).parse(str);
	}

	/**
	 * 设置值
	 * 
	 */
	public void setValue(String val) {
		// A non-empty value that fails validation is not applied, and the component keeps its
		// state. An empty value skips validation and is applied.
		if (val.length() > 0 && !validateValue(val)) {
			return;
		}
		// With a format, the raw value is remembered in orgText and the component is given the
		// formatted text instead.
		final int fmt = format.length();
		if (fmt > 0) {
			orgText = val;
			val = formatValue(val, format);
		}
		comp = getComp();
		if (type.equals("check")) {
			// Each box is selected when its key appears in the comma-separated value. With keys a,
			// b and c, the value "a,c" selects the first and third boxes.
			if (!(comp instanceof JCheckBox)) {
				String[] arr = val.split(",");
				for (int i = 0; i < comp.getComponentCount(); i++) {
					JCheckBox cb = (JCheckBox) comp.getComponent(i);
					cb.setSelected(false);
					for (int j = 0; j < arr.length; j++) {
						if (arr[j].equals(option[i][0])) {
							cb.setSelected(true);
							break;
						}
					}
				}
			} else {
				((JCheckBox) comp).setSelected(val.equals("true")
						|| option[0][0].length() > 0 && val.equals(option[0][0]) ? true : false);
			}
		} else if (type.equals("radio")) {
			if (!(comp instanceof JRadioButton)) {
				// Only the matching button is selected, and the group clears the others.
				for (int i = 0; i < comp.getComponentCount(); i++) {
					JRadioButton rb = (JRadioButton) comp.getComponent(i);
					if (val.equals(option[i][0])) {
						rb.setSelected(true);
						break;
					}
				}
			} else {
				((JRadioButton) comp).setSelected(val.equals("true")
						|| val.equals(option[0][0]) ? true : false);
			}
		} else if (type.equals("textarea")) {
			JTextArea area = (JTextArea) ((JScrollPane) comp).getViewport()
					.getComponent(0);
			area.setText(val);
			// The caret is moved to the start so that the top of long text is shown.
			area.setCaretPosition(0);
		} else if (type.equals("xselect") || type.equals("pcheck")) {
			((JTextField) comp.getComponent(0)).setText(val);
		} else if (type.equals("list")) {
			JList list = (JList) ((JScrollPane) comp).getViewport()
					.getComponent(0);
			// Matching keys are turned into indices, collected as a comma string in option order
			// and then parsed back. With keys x, y and z, the value "z,x" selects indices 0 and 2.
			// No match clears the selection.
			String[] arr = val.split(",");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < option.length; i++) {
				for (int j = 0; j < arr.length; j++) {
					if (arr[j].equals(option[i][0])) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(i);
						break;
					}
				}
			}
			if (sb.length() == 0) {
				// 没有匹配的选项
				list.clearSelection();
			} else {
				arr = sb.toString().split(",");
				int[] indexes = new int[arr.length];
				for (int i = 0; i < indexes.length; i++) {
					try {
						indexes[i] = Integer.parseInt(arr[i]);
					} catch (Exception e) {
					}
				}
				list.setSelectedIndices(indexes);
			}
		} else if (type.equals("select") || type.equals("combo")) {
			// The first option whose key equals the value is selected. An editable combo shows an
			// unmatched value as free text, while a select keeps its previous choice.
			if (option != null) {
				boolean isOption = false;
				for (int i = 0; i < option.length; i++) {
					if (val.equals(option[i][0])) {
						((JComboBox) comp).setSelectedIndex(i);
						isOption = true;
						break;
					}
				}
				if (!isOption && type.equals("combo")) {
					((JComboBox) comp).setSelectedItem(val);
				}
			} else {
				if (type.equals("combo")) {
					((JComboBox) comp).setSelectedItem(val);
				}
			}
		} else if (type.equals("password")) {
			((JPasswordField) comp).setText(val);
		} else if (type.equals("button")) {
			((JButton) comp).setText(val);
		} else if (type.equals("hidden")) {
			((JTextArea) comp).setText(val);
		} else if (type.equals("date")) {
			((DateField) comp).setDateText(val);
		} else if (type.startsWith("file")) {
			// The value is stored even when it is not a data URI. For
			// data:<name>;base64,<content>, the file name starts after the five characters of
			// "data:" and the content after the eight characters of ";base64,". fileimg types also
			// decode and show the image. The save button is shown only when a value exists.
			value = val;
			int pos = val.indexOf(";base64,");
			if (val.startsWith("data:") && pos > 0) {
				try {
					// 获取文件名, 不含路径:
					((JTextField) ((JComponent) comp.getComponent(0))
							.getComponent(0)).setText(URLDecoder.decode(val
									.substring(5, pos), "UTF-8"));
				} catch (Exception e) {

				}
				// 显示图片:
				if (type.equals("fileimg")) {
					try {
						loadImage(new ByteArrayInputStream(StreamUtil
								.decodeBase64(value.substring(pos + 8))));
					} catch (IOException e) {
					}
				}
			}
			((JComponent) comp.getComponent(0)).getComponent(2).setVisible(
					value.length() > 0);
		} else if (type.equals("label")) {
			((JLabel) comp).setText(val);
		} else if (type.equals("time")) {
			// Missing or unparseable parts become 0, so "9:5" sets 9, 5 and 0.
			String[] hms = val.split(":");
			for (int i = 0; i < 3; i++) {
				int v;
				if (hms.length > i) {
					try {
						v = Integer.parseInt(hms[i]);
					} catch (Exception e) {
						v = 0;
					}
				} else {
					v = 0;
				}
				((JSpinner) (comp.getComponent(i))).setValue(new Integer(v));
			}
		} else if (type.equals("datetime")) {
			DateField dateField = (DateField) comp.getComponent(0);
			JComponent comp2 = (JComponent) comp.getComponent(1);
			String[] hmExts;
			// Text of up to ten characters is taken as a date alone, with time 00:00:00. Longer
			// text takes its first ten characters as the date and everything after the separator
			// at index 10 as H:m:s, as in a full yyyy-MM-dd HH:mm:ss value. Exactly eleven
			// characters gives the date and zeros.
			if (val.length() <= 10) {
				dateField.setDateText(val);
				hmExts = "00:00:00".split(":");
			} else if (val.length() > 11) {
				dateField.setDateText(val.substring(0, 10));
				hmExts = val.substring(11).split(":");
			} else {
				dateField.setDateText(val.substring(0, 10));
				hmExts = "00:00:00".split(":");
			}
			for (int i = 0; i < 3; i++) {
				int v;
				if (hmExts.length > i) {
					try {
						v = Integer.parseInt(hmExts[i]);
					} catch (Exception e) {
						v = 0;
					}
				} else {
					v = 0;
				}
				((JSpinner) (comp2.getComponent(i))).setValue(new Integer(v));
			}
		} else if (type.equals("spinner")) {
			// Text that is not an integer leaves the spinner unchanged.
			try {
				((JSpinner) comp).setValue(new Integer(Integer.parseInt(val)));
			} catch (Exception e) {
			}
		} else if (type.equals("slider")) {
			try {
				((JSlider) comp).setValue(Integer.parseInt(val));
				((JSlider) comp).setToolTipText(val);
			} catch (Exception e) {
			}
		} else if (type.equals("video") || type.equals("audio")) {
			((JButton) comp).setName(val);
		} else if (type.equals("color")) {
			((JComboBox) comp).setSelectedItem(val);
		} else if (type.equals("verify")) {
			// The value is the challenge image URL, or empty for a generated code. refreshCaptcha
			// then loads the image or draws a new code.
			JLabel jl = ((JLabel) comp.getComponent(1));
			jl.setName(val);
			refreshCaptcha();
		} else if (type.equals("sign")) {
			// 签名不通过值设置
		} else if (type.equals("html")) {
			// HTML编辑器:
			((JEditorPane) ((JScrollPane) ((JComponent) comp).getComponent(0))
					.getViewport().getComponent(0)).setText(val);
		} else if (type.equals("table")) {
			// Parses the CSV that readValue produces. The first line names the columns, and each
			// newline starts a new row map: the header's line break creates the first row, and a
			// trailing newline adds an empty row. Quoted fields may hold commas and newlines, and
			// doubled quotes are read as one. "Qty,Price\n2,9.5" gives one row {Qty=2, Price=9.5}.
			// Cells beyond the header's width are dropped.
			if (val.length() > 0) {
				ArrayList columnName = new ArrayList();
				rows = new ArrayList();
				boolean isQuota = false;
				StringBuffer token = new StringBuffer();
				int columnIndex = 0;
				HashMap row = null;
				for (int i = 0; i < val.length(); i++) {
					char ch = val.charAt(i);
					if (isQuota) {
						if (ch == '\"') {
							if (i + 1 < val.length()) {
								if (val.charAt(i + 1) == '\"') {
									token.append(ch);
									i++;
								} else {
									isQuota = false;
								}
							} else {
								isQuota = false;
							}
						} else {
							token.append(ch);
						}
					} else {
						if (ch == ',') {
							if (rows.size() == 0) {
								columnName.add(token.toString());
							} else {
								if (columnIndex < columnName.size()) {
									row.put(columnName.get(columnIndex), token
											.toString());
								}
							}
							columnIndex++;
							token.setLength(0);
						} else if (ch == '\n') {
							if (rows.size() == 0) {
								columnName.add(token.toString());
							} else {
								if (columnIndex < columnName.size()) {
									row.put(columnName.get(columnIndex), token
											.toString());
								}
							}
							columnIndex = 0;
							row = new HashMap();
							rows.add(row);
							token.setLength(0);
						} else if (ch == '\"') {
							isQuota = true;
						} else {
							token.append(ch);
						}
					}
				}
				// The last token has no terminating comma or newline, so it is stored here.
				if (token.length() > 0) {
					if (rows.size() == 0) {
						columnName.add(token.toString());
					} else {
						if (columnIndex < columnName.size()) {
							row.put(columnName.get(columnIndex), token
									.toString());
						}
					}
				}
			} else {
				rows.clear();
			}
			// updateUI repaints the table with the new rows, because this model never notifies
			// listeners.
			JTable jt = (JTable) ((JScrollPane) comp.getComponent(1))
					.getViewport().getComponent(0);
			jt.updateUI();
		} else if (type.equals("xlabel")) {
			ImagePanel ip = (ImagePanel) comp;
			ip.setName(val);
			// Renders through reflection at the unscaled field size and sets the panel's preferred
			// size to the image's size. Any failure leaves the previous image.
			if (xdocRender != null) {
				try {
					BufferedImage image;
					Method render = xdocRender.getClass().getMethod("render",
							new Class[] { String.class, int.class, int.class });
					render.setAccessible(true);
					image = (BufferedImage) render.invoke(xdocRender, new Object[] {
							val, new Integer(bounds.width),
							new Integer(bounds.height) });
					ip.image = image;
					ip.setPreferredSize(new Dimension(image.getWidth(),
							image.getHeight()));
				} catch (Exception e) {
				}
			}
		} else {
			((JTextField) comp).setText(val);
		}
	}

	/**
	 * Icons match the button's font size and foreground color, with a gap of half the size. A
	 * 14-point font gives 14-pixel icons placed 7 pixels from the text.
	 */
	private void setToggleIcons(final JToggleButton tb, final Shape Selected,
			final Shape NotSelected) {
		int size = tb.getFont().getSize();
		Color color = tb.getForeground();
		tb.setSelectedIcon(createIcon(Selected, color, size));
		tb.setIcon(createIcon(NotSelected, color, size));
		tb.setIconTextGap(size / 2);
	}

	/**
	 * 应用字体
	 */
	private void applyFont(final double ratio) {
		// The size is truncated after scaling: 14 at ratio 1.5 gives 21, and at 0.8 gives 11.
		// Check boxes and radio buttons also get freshly drawn icons at the new size. For other
		// types the font goes to the inner editable part when there is one.
		comp = getComp();
		JComponent target = null;
		Font font = FontUtil.getFont(font_name, font_style, (int) (this.font_size * ratio));
		if (type.equals("check")) {
			if (!(comp instanceof JCheckBox)) {
				for (int i = 0; i < comp.getComponentCount(); i++) {
					JCheckBox cb = (JCheckBox) comp.getComponent(i);
					cb.setFont(font);
					setToggleIcons(cb, checkedShape, uncheckedShape);
				}
			} else {
				target = comp;
				target.setFont(font);
				setToggleIcons((JCheckBox) target, checkedShape, uncheckedShape);
			}
		} else if (type.equals("radio")) {
			if (!(comp instanceof JRadioButton)) {
				for (int i = 0; i < comp.getComponentCount(); i++) {
					JRadioButton rb = (JRadioButton) comp.getComponent(i);
					rb.setFont(font);
					setToggleIcons(rb, radioCheckedShape, radioUncheckedShape);
				}
			} else {
				target = comp;
				target.setFont(font);
				setToggleIcons((JRadioButton) target, radioCheckedShape,
						radioUncheckedShape);
			}
		} else if (type.equals("textarea")) {
			target = (JTextArea) ((JScrollPane) comp).getViewport()
					.getComponent(0);
		} else if (type.equals("list")) {
			target = (JList) ((JScrollPane) comp).getViewport().getComponent(0);
		} else if (type.equals("xselect")) {
			target = (JTextField) ((JPanel) comp).getComponent(0);
		} else if (type.startsWith("file")) {
			JComponent c = (JComponent) comp.getComponent(0);
			for (int i = 0; i < c.getComponentCount(); i++) {
				c.getComponent(i).setFont(font);
			}
		} else if (type.startsWith("time")) {
			for (int i = 0; i < comp.getComponentCount(); i++) {
				comp.getComponent(i).setFont(font);
			}
		} else {
			target = comp;
		}
		if (target != null) {
			target.setFont(font);
		}
	}

	/**
	 * 将组件加入容器并按比例设置区域
	 * 
	 * @param ratio
	 *            缩放比例
	 */
	public void setLocation(JComponent panel, int x, int y, double ratio) {
		// Hidden fields are never added. Otherwise the component is added to panel if it is not
		// already a child, made visible even if the visible attribute hid it, and placed at the
		// offset plus the scaled rectangle. For example, bounds (10,20,100,30) with x 5, y 0 and
		// ratio 2 give (25,40,200,60). Sliders turn horizontal when wider than tall.
		if (!type.equals("hidden")) {
			comp = getComp();
			if (panel != null && comp.getParent() != panel) {
				panel.add(comp);
			}

			comp.setVisible(true);
			comp
					.setBounds((int) (x + ratio * this.bounds.x),
							(int) (y + ratio * this.bounds.y),
							(int) (this.bounds.width * ratio),
							(int) (this.bounds.height * ratio));
			if (comp instanceof JSlider) {
				((JSlider) comp).setOrientation(this.bounds.width > this.bounds.height ? SwingConstants.HORIZONTAL
						: SwingConstants.VERTICAL);
			}
			// Fonts and, for xlabel, the image scale follow the same ratio as the bounds.
			applyFont(ratio);

			if (type.equals("xlabel")) {
				((ImagePanel) comp).setScale(ratio);
			}
		}
	}

	/**
	 * 执行相应的动作
	 * 
	 */
	public void actionPerformed(ActionEvent e) {
		// linkType 0 navigates the viewer to the option attribute. The viewer comes from the
		// component's parent, which findViewer expects to be a PageGridView or an ItemContainer.
		if (linkType == 0) {
			JpdViewer viewer = findViewer((JComponent) getComp().getParent());
			viewer.go(getAttribute("option"));
		} else if (linkType == 1) {
			JFileChooser jfc = new JFileChooser();
			if (this.type.equals("fileimg"))
				jfc
						.setFileFilter(new DocFileFilter(new String[] { "jpg",
								"png", "gif" }));

			// The open button (index 1 of the bottom strip) picks a file, and any other source
			// here is the save button. Choosing a file empties value, so that readValue then reads
			// and encodes the chosen file.
			if (e.getSource() == ((JComponent) comp.getComponent(0))
					.getComponent(1)) {
				JTextField jtf = (JTextField) ((JComponent) comp
						.getComponent(0)).getComponent(0);
				String path = jtf.getText();
				jfc.setSelectedFile(new File(path));
				if (jfc.showOpenDialog(comp) == JFileChooser.APPROVE_OPTION) {
					if (type.equals("fileimg")) {
						try {
							loadImage(new FileInputStream(jfc
									.getSelectedFile().getPath()));
							jtf.setText(jfc.getSelectedFile().getPath());
							value = "";
						} catch (Exception ex) {
						}
					} else {
						jtf.setText(jfc.getSelectedFile().getPath());
						value = "";
					}
				}
			} else {
				// 保存文件:
				int pos = value.indexOf(";base64,");
				// "data:" 与 pos 之间为文件名, ";base64," 之后为文件内容
				if (value.startsWith("data:") && pos > 0) {
					// The stored data URI is split as in setValue. The name preselects the target
					// file, and the decoded content is written to it; errors are shown in a
					// message dialog.
					try {
						jfc.setSelectedFile(new File(URLDecoder.decode(value
								.substring(5, pos), "UTF-8")));
					} catch (Exception e3) {
					}
					if (jfc.showSaveDialog(comp) == JFileChooser.APPROVE_OPTION) {
						OutputStream fos = null;
						try {
							fos = new FileOutputStream(jfc.getSelectedFile()
									.getPath());
							StreamUtil.copy(new ByteArrayInputStream(StreamUtil
									.decodeBase64(value.substring(pos + 8))), fos);
						} catch (Exception e2) {
							JOptionPane.showMessageDialog(comp, e2.getMessage());
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e1) {
								}
							}
						}
					}
				}
			}
		} else if (linkType == 2) {
			// Without an option attribute, the viewer runs the js:onSelect link with this field's
			// name, for example js:onSelect("city") for a field named city.
			JpdViewer viewer = findViewer((JComponent) getComp().getParent());
			if (getAttribute("option").length() > 0) {
				viewer.onHyperlinkAction(name, getAttribute("option"));
			} else {
				viewer.go("js:onSelect(\"" + name + "\")");
			}
		} else if (linkType == 3) {
			// Media buttons do nothing until setValue stores a non-empty link in the button's
			// name.
			String link = ((JButton) getComp()).getName();
			if (link.length() > 0) {
				JpdViewer viewer = findViewer((JComponent) getComp()
						.getParent());
				viewer.go(link);
			}
		} else if (linkType == 4) {
			// 清除签名
			ImagePanel ip = (ImagePanel) comp.getComponent(1);
			// Dropping the image and repainting clears the drawn signature.
			ip.image = null;
			ip.repaint();
		} else if (linkType == 5) {
			refreshCaptcha();
		} else if (linkType == 6) {
			// The toolbar combos are identified by the names set in getComp. StyledEditorKit
			// actions find their target editor from the event source or from the most recently
			// focused text component.
			String cmd = (((JComponent) e.getSource()).getName());
			if ("color".equals(cmd)) {
				JComboBox jc = (JComboBox) e.getSource();
				String color = (String) jc.getSelectedItem();
				Color fgColor = ColorParser.parse(color, Color.BLACK);
				Action action = new StyledEditorKit.ForegroundAction(
						"ForegroundAction_" + color, fgColor);

				action.actionPerformed(e);
				// The combo takes the chosen color as both its background and foreground, so it
				// displays the current color.
				jc.setBackground(fgColor);
				jc.setForeground(fgColor);
			} else if ("name".equals(cmd)) {
				String fontname = (String) ((JComboBox) e.getSource())
						.getSelectedItem();

				// 设置字体:
				Action action = new StyledEditorKit.FontFamilyAction(
						"FontFamilyAction_" + fontname, mapFontName(fontname));

				action.actionPerformed(e);
			} else if ("size".equals(cmd)) {
				String size = (String) ((JComboBox) e.getSource())
						.getSelectedItem();
				Action action = new StyledEditorKit.FontSizeAction("FontSizeAction_"
						+ size, Integer.parseInt(size));

				action.actionPerformed(e);
			}
		} else if (linkType == 7) {
			// 表格操作
			JButton jb = (JButton) e.getSource();
			JTable jt = (JTable) ((JScrollPane) comp.getComponent(1))
					.getViewport().getComponent(0);
			if (jb.getText().equals(Resource.getString("jpd.Add"))) {
				// A new empty row is inserted after the selected row. With no selection,
				// getSelectedRow returns -1, so the row goes in at index 0.
				int rowIndex = jt.getSelectedRow() + 1;
				if (rowIndex > rows.size())
					rowIndex = rows.size();
				rows.add(rowIndex, new HashMap());
				jt.updateUI();
			} else if (jb.getText().equals(Resource.getString("jpd.Remove"))) {
				// Removes the selected rows from the last to the first, so that the indexes of the
				// rows still to be removed do not shift.
				int[] sel = jt.getSelectedRows();
				for (int i = sel.length - 1; i >= 0; i--) {
					if (this.rows.size() > sel[i]) {
						this.rows.remove(sel[i]);
					}
				}
				// After removal the first row is selected when any rows remain.
				if (this.rows.size() > 0) {
					jt.setRowSelectionInterval(0, 0);
				}
				jt.updateUI();
			}
		} else if (linkType == 8) {
			// Shows one check box per option, pre-checked when its key appears in the current
			// comma-separated value. On OK, the checked keys, comma-joined in option order, become
			// the new value through setValue.
			JCheckBox[] jcb = new JCheckBox[option.length];
			String[] vs = readValue().split(",");
			for (int i = 0; i < option.length; i++) {
				jcb[i] = new JCheckBox(option[i][1]);
				for (int j = 0; j < vs.length; j++) {
					if (option[i][0].equals(vs[j])) {
						jcb[i].setSelected(true);
						break;
					}
				}
			}
			int v = JOptionPane.showConfirmDialog(getComp(), jcb, Resource
					.getString("jpd.Select"), JOptionPane.OK_CANCEL_OPTION);
			if (v == JOptionPane.OK_OPTION) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < option.length; i++) {
					if (jcb[i].isSelected()) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(option[i][0]);
					}
				}
				this.setValue(sb.toString());
			}
		}
	}

	/**
	 * Casts the parent directly, so a parent of any other type makes the cast throw
	 * ClassCastException.
	 */
	private JpdViewer findViewer(JComponent comp) {
		if (comp instanceof PageGridView) {
			return ((PageGridView) comp).controller.viewer;
		} else {
			return ((ItemContainer) comp).controller.viewer;
		}
	}

	/**
	 * Maps short font names to installed family names. The exact 细黑 entry is tested before the
	 * generic rule that turns any other name containing 黑 into 黑体.
	 */
	private static String mapFontName(String fontname) {
		if (fontname.equals("仿宋"))
			fontname = "华文仿宋";
		else if (fontname.equals("标宋"))
			fontname = "华文中宋";
		else if (fontname.equals("魏碑"))
			fontname = "华文新魏";
		else if (fontname.equals("行楷"))
			fontname = "华文行楷";
		else if (fontname.equals("楷体"))
			fontname = "华文楷体";
		else if (fontname.equals("细黑"))
			fontname = "华文细黑";
		else if (fontname.indexOf("黑") >= 0)
			fontname = "黑体";
		return fontname;
	}

	/**
	 * When the label's name holds a URL, the challenge image is loaded from it; a failed load
	 * leaves no icon. Otherwise a four-character hex code is drawn in random foreground and
	 * background colors. A random value with hex "3a" is padded to "003a", and longer ones are cut
	 * to their first four characters.
	 */
	private void refreshCaptcha() {
		JLabel jl = (JLabel) comp.getComponent(1);
		if (jl.getName().length() > 0) {
			try {
				jl.setBackground(Color.WHITE);
				jl.setIcon(new ImageIcon(ImageIO.read(new URL(jl.getName()))));
			} catch (Exception e) {
				jl.setIcon(null);
			}
		} else {
			Random rnd = new Random();
			String val = Integer.toHexString(Math.abs(rnd.nextInt()));
			if (val.length() <= 4) {
				String zero = "0";
				while (val.length() < 4) {
					val = zero + val;
				}
			} else {
				val = val.substring(0, 4);
			}
			// Before layout the label height is 0, which gives -4. The size then falls back to the
			// field height minus 48, never below 12, so a field 80 high gives 32.
			int fs = jl.getHeight() - 4;
			if (fs < 0)
				fs = this.bounds.height - 48;
			if (fs < 12)
				fs = 12;
			jl.setFont(new Font(Font.DIALOG, Font.PLAIN, fs));

			jl.setForeground(new Color(Math.abs(rnd.nextInt()) % 256, Math
					.abs(rnd.nextInt())
					% 256, Math.abs(rnd.nextInt()) % 256));
			jl.setBackground(new Color(Math.abs(rnd.nextInt()) % 256, Math
					.abs(rnd.nextInt())
					% 256, Math.abs(rnd.nextInt()) % 256));
			jl.setText(val);
		}
	}

	/**
	 * @param is
	 *            图片数据输入流
	 */
	private void loadImage(final InputStream is) throws IOException {
		// The image panel is the outer component's second child, which holds for the file types.
		// Read errors propagate as IOException, and an unrecognised format leaves a null image.
		ImagePanel ip = (ImagePanel) comp.getComponent(1);
		ip.image = ImageIO.read(is);
		ip.repaint();
	}

	/**
	 * 取当前日期时间
	 * 
	 * @param fmt
	 *            可以包含的内容有: yyyy MM dd HH mm ss d E
	 */
	public static String date(String fmt) {
		// Formats the current time with the given pattern, for example DATE_FORMAT as yyyy-MM-dd.
		return new SimpleDateFormat(fmt).format(Calendar.getInstance()
				.getTime());
	}

	/**
	 * 打印一个组件
	 * 
	 * @param g2
	 *            目标画笔, 打印时组件背景暂设为白色
	 * @param root
	 *            要摄取图像内容的根元素
	 */
	public static void printComp(Graphics g2, JComponent root) {
		// Printing paints with the background temporarily set to white, while paintComp keeps the
		// real colors.
		paintRecursive(g2, root, true);
	}

	/**
	 * 绘制一个组件
	 */
	public static void paintComp(Graphics g2, JComponent root) {
		paintRecursive(g2, root, false);
	}

	/**
	 * Lays out and prints the root, then recurses into each visible JComponent child with a
	 * graphics context clipped and translated to the child's bounds. The print background swap is
	 * undone right after the root is printed, so the component keeps its own color.
	 */
	private static void paintRecursive(Graphics _g2, JComponent root,
			boolean isPrint) {
		root.doLayout();
		Color backColor = root.getBackground();
		if (isPrint) {
			root.setBackground(Color.WHITE);
		}
		root.print(_g2);
		if (isPrint) {
			root.setBackground(backColor);
		}
		for (int i = 0; i < root.getComponentCount(); i++) {
			final Component comp = root.getComponent(i);
			comp.doLayout();

			if (comp instanceof JComponent && comp.isVisible()) {
				Graphics2D g2 = (Graphics2D) _g2.create(comp.getX(), comp
						.getY(), comp.getWidth(), comp.getHeight());
				paintRecursive(g2, (JComponent) comp, isPrint);
				g2.dispose();

			}
		}
	}

	/**
	 * Tries yyyy-MM-dd HH:mm:ss, then yyyy-MM-dd. Text matching neither yields the current date,
	 * so date formatting always has a date to work with.
	 */
	private static Date parseDate(String str) {
		Date dt;
		try {
			dt = new SimpleDateFormat(DATETIME_FORMAT).parse(str);
		} catch (Exception e2) {
			try {
				dt = new SimpleDateFormat(DATE_FORMAT).parse(str);
			} catch (Exception e3) {
				dt = new Date();
			}
		}
		return dt;
	}

	/**
	 * Text that does not parse counts as 0.
	 */
	private static double parseNumber(String str) {
		double n;
		try {
			n = Double.parseDouble(str);
		} catch (Exception e) {
			n = 0;
		}
		return n;
	}

	/**
	 * 按指定格式化字串
	 * 
	 */
	private static String formatValue(String val, String fmt) {
		// Applies one format code. An empty value, an unknown code or any exception returns the
		// value unchanged. The codes are: d:pattern for dates; n, c and p for locale number,
		// currency and percent; u, l and t for case and trimming; cn for Chinese numerals; cd for
		// a Chinese date; cbn and rmb for uppercase amounts; and n:pattern for a DecimalFormat.
		if (val.length() == 0)
			return val;
		try {
			if (fmt.startsWith("d:")) {
				SimpleDateFormat sdf = new SimpleDateFormat(fmt.substring(2));
				Date dt = parseDate(val);
				val = sdf.format(dt);
			} else if (fmt.equals("n")) {
				// 数字串
				double n = parseNumber(val);
				NumberFormat nf = NumberFormat.getInstance();
				val = nf.format(n);
			} else if (fmt.equals("c")) {
				// 本地货币
				double n = parseNumber(val);
				NumberFormat nf = NumberFormat.getCurrencyInstance();
				val = nf.format(n);
			} else if (fmt.equals("p")) {
				// 百分数
				double n = parseNumber(val);
				// The percent instance multiplies by 100, so 0.25 shows as 25%.
				NumberFormat nf = NumberFormat.getPercentInstance();
				val = nf.format(n);
			} else if (fmt.equals("u")) {
				val = val.toUpperCase();
			} else if (fmt.equals("l")) {
				val = val.toLowerCase();
			} else if (fmt.equals("t")) {
				val = val.trim();
			} else if (fmt.equals("cn")) {
				// 汉字数字
				val = toChineseNumeral(val);
			} else if (fmt.equals("cd")) {
				Date dt = parseDate(val);
				Calendar c = Calendar.getInstance();
				c.setTime(dt);
				String[] nums = new String[] { "○", "一", "二", "三", "四", "五",
						"六", "七", "八", "九" };
				// Each year digit maps to one character, with 0 becoming ○. Month and day use
				// toChineseNumeral with a leading 一 dropped from 一十, so 10 gives 十 and 12 gives
				// 十二.
				String temp = String.valueOf(c.get(Calendar.YEAR));
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < temp.length(); i++) {
					sb.append(nums[temp.charAt(i) - 0x30]);
				}
				sb.append("年");
				temp = toChineseNumeral(String.valueOf(c.get(Calendar.MONTH) + 1));
				if (temp.startsWith("一十")) {
					temp = temp.substring(1);
				}
				sb.append(temp).append("月");
				temp = toChineseNumeral(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
				if (temp.startsWith("一十")) {
					temp = temp.substring(1);
				}
				sb.append(temp).append("日");
				val = sb.toString();
			} else if (fmt.equals("cbn")) {
				// 大写金额
				val = toChineseCurrency(val);
			} else if (fmt.equals("rmb")) {
				// 人民币大写金额
				val = toRmbCurrency(val);
			} else if (fmt.startsWith("n:")) {
				// For example, n:#,##0.00 turns 1234.5 into 1,234.50.
				DecimalFormat df = new DecimalFormat(fmt.substring(2));
				val = df.format(parseNumber(val));
			}
		} catch (Exception e) {

		}
		return val;
	}

	private static String toChineseNumeral(String val) {
		return toChineseNumber(val, false);
	}

	private static String toChineseCurrency(String val) {
		return toChineseNumber(val, true);
	}

	/**
	 * Converts a decimal string to an uppercase renminbi amount. Integer digits are walked from
	 * the right, inserting 万 and 亿 every four places, a unit after each non-zero digit, and 零 for
	 * zeros once a digit has been written. Runs of 零 then collapse, and a leading 零 is dropped.
	 * 105.3 gives 壹佰零伍元叁角, and 100 gives 壹佰元整.
	 */
	private static String toRmbCurrency(String val) {
		String[] dan = new String[] { "", "万", "亿" };
		String[] zi = new String[] { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒",
				"捌", "玖" };
		String[] das = new String[] { "", "拾", "佰", "仟", "", "拾", "佰", "仟", "",
				"拾", "佰", "仟" };
		String fu = "负";
		String zhen = "元整";
		String jiao = "角";
		String fen = "分";
		String li = "厘";

		String zs, xs;
		if (val.indexOf(".") >= 0) {
			zs = val.substring(0, val.indexOf("."));
			xs = val.substring(val.indexOf(".") + 1);
		} else {
			zs = val;
			xs = "";
			// The integer "0" returns 零元整 directly. "0.5" instead goes through the digit loop and
			// gives 伍角.
			if (zs.equals("0")) { // 当0处理
				return zi[0] + zhen;
			}
		}
		String rsJe = "";
		// More than twelve integer characters return "". A non-digit other than '-' throws, and
		// formatValue then returns the value unchanged.
		if (zs.length() <= 12) {
			for (int i = zs.length() - 1; i > -1; i--) {
				if ((zs.length() - i - 1) % 4 == 0) {
					rsJe = dan[(zs.length() - i - 1) / 4] + rsJe;
				}
				if (zs.charAt(i) == '-') {
					rsJe = fu + rsJe;
				} else {
					int se = Integer.parseInt(String.valueOf(zs.charAt(i)));
					if (zs.length() - i >= 0 && se > 0) {
						rsJe = zi[se] + das[zs.length() - i - 1] + rsJe;
					} else if (se > 0 || rsJe.length() > 0) {
						rsJe = zi[se] + rsJe;
					}
				}
			}
			for (; rsJe.indexOf(zi[0] + zi[0]) >= 0; rsJe = rsJe.replaceAll(zi[0]
					+ zi[0], zi[0]))
				;
			if (rsJe.startsWith(zi[0])) {
				rsJe = rsJe.substring(1);
			} else if (rsJe.startsWith(fu + zi[0])) {
				rsJe = rsJe.substring(2);
			}

			if (xs.length() > 0) {
				if (rsJe.equals(zi[0])) {
					rsJe = "";
				} else if (rsJe.equals(fu + zi[0])) {
					rsJe = fu;
				} else if (rsJe.length() > 0) {
					rsJe += "元";
				}
				// At most three decimals are written, as 角, 分 and 厘.
				for (int i = 0; i < xs.length() && i < 3; i++) {
					int n = Integer.parseInt(String.valueOf(xs.charAt(i)));
					rsJe += zi[n];
					if (i == 0) {
						rsJe += jiao;
					} else if (i == 1) {
						rsJe += fen;
					} else if (i == 2) {
						rsJe += li;
					}
				}
			} else if (rsJe.length() == 0 || rsJe.equals(zi[0])
					|| rsJe.equals(fu + zi[0])) {
				rsJe = "";
			} else {
				rsJe += zhen;
			}
			// Zeros directly before 万 or 亿 are removed: 100000 first builds 壹拾零万 and ends as
			// 壹拾万元整.
			return rsJe.replaceAll(zi[0] + dan[1], dan[1]).replaceAll(
					zi[0] + dan[2], dan[2]);
		}
		return "";
	}

	/**
	 * Uses the same digit walk as toRmbCurrency, choosing financial or ordinary characters by the
	 * flag. Decimals follow 点, digit by digit and with no limit. An empty integer part becomes the
	 * zero character, so 0.5 gives ○点五, and 12 gives 一十二.
	 */
	private static String toChineseNumber(final String val, boolean upppercase) {
		String[] dan = new String[] { "", "万", "亿" };
		String fu = "负";
		String[] zi, das;
		if (upppercase) {
			zi = new String[] { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌",
					"玖" };
			das = new String[] { "", "拾", "佰", "仟", "", "拾", "佰", "仟", "", "拾",
					"佰", "仟" };
		} else {
			String[] zi2 = new String[] { "○", "一", "二", "三", "四", "五", "六",
					"七", "八", "九" };
			zi = zi2;
			String[] das2 = new String[] { "", "十", "百", "千", "", "十", "百", "千",
					"", "十", "百", "千" };
			das = das2;
		}
		String zs, xs;
		if (val.indexOf(".") >= 0) {
			zs = val.substring(0, val.indexOf("."));
			xs = val.substring(val.indexOf(".") + 1);
		} else {
			zs = val;
			xs = "";
			if (zs.equals("0")) { // 当0处理
				return zi[0];
			}
		}
		String rsJe = "";
		if (zs.length() <= 12) {
			for (int i = zs.length() - 1; i > -1; i--) {
				if ((zs.length() - i - 1) % 4 == 0) {
					rsJe = dan[(zs.length() - i - 1) / 4] + rsJe;
				}
				if (zs.charAt(i) == '-') {
					rsJe = fu + rsJe;
				} else {
					int se = Integer.parseInt(String.valueOf(zs.charAt(i)));
					if (zs.length() - i >= 0 && se > 0) {
						rsJe = zi[se] + das[zs.length() - i - 1] + rsJe;
					} else if (se > 0 || rsJe.length() > 0) {
						rsJe = zi[se] + rsJe;
					}
				}
			}
			for (; rsJe.indexOf(zi[0] + zi[0]) >= 0; rsJe = rsJe.replaceAll(zi[0]
					+ zi[0], zi[0]))
				;
			if (rsJe.startsWith(zi[0])) {
				rsJe = rsJe.substring(1);
			} else if (rsJe.startsWith(fu + zi[0])) {
				rsJe = rsJe.substring(2);
			}

			if (xs.length() > 0) {
				if (rsJe.length() == 0) {
					rsJe = zi[0];
				}
				if (rsJe.equals(fu)) {
					rsJe = fu + zi[0];
				}
				rsJe += "点";
				for (int i = 0; i < xs.length(); i++) {
					int n = Integer.parseInt(String.valueOf(xs.charAt(i)));
					rsJe += zi[n];
				}
			}
			return rsJe.replaceAll(zi[0] + dan[1], dan[1]).replaceAll(
					zi[0] + dan[2], dan[2]);
		}
		return "";
	}

	// 处理获得焦点事件: 显示错误,
	// 如果有格式, 显示原值
	public void focusGained(FocusEvent e) {
		// Shows a stored validation error again. With a format, it also puts the raw orgText back
		// into the focused text component or combo for editing.
		if (error != null) {
			setError(error);
		}
		if (format.length() > 0) {

			if (e.getSource() instanceof JTextComponent) {
				((JTextComponent) e.getSource()).setText(orgText);
			} else if (e.getSource() instanceof JComboBox) {
				((JComboBox) e.getSource()).setSelectedItem(orgText);
			}
		}
	}

	/**
	 * Validates the text as typed. With a format, it then keeps that text as orgText and displays
	 * the formatted form. With format n, typing 1234 shows 1,234 in a locale that groups by
	 * thousands, and focusGained brings back 1234. Other event sources are ignored.
	 */
	public void focusLost(FocusEvent e) {
		if (e.getSource() instanceof JTextComponent) {
			JTextComponent jtc = (JTextComponent) e.getSource();
			validateValue(jtc.getText());
			if (format.length() > 0) {
				orgText = jtc.getText();
				jtc.setText(formatValue(orgText, format));
			}
		} else if (e.getSource() instanceof JComboBox) {
			JComboBox jtc = (JComboBox) e.getSource();
			validateValue(jtc.getSelectedItem().toString());
			if (format.length() > 0) {
				orgText = jtc.getSelectedItem().toString();
				jtc.setSelectedItem(formatValue(orgText, format));
			}
		}
	}

	/**
	 * Only a PageGridView parent displays the tooltip. A null message is passed on as well.
	 */
	private void setError(String error) {
		this.error = error;
		if (comp.getParent() instanceof PageGridView) {
			((PageGridView) comp.getParent()).showTooltip(this.error, comp);
		}
	}

	/**
	 * Resets the component from value. That is the initial value, except for file types, whose
	 * value follows setValue and is emptied when a file is chosen.
	 */
	public void clearValue() {
		setValue(value);
	}

	public String getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Renders a color-combo entry as a swatch. Background and text both take the color parsed from
	 * the entry, so the text blends in, with white as the fallback. The selected entry gets an
	 * etched border.
	 */
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		JLabel jl = new JLabel(String.valueOf(value));
		jl.setOpaque(true);
		jl.setBackground(ColorParser.parse(jl.getText(), Color.WHITE));
		jl.setForeground(jl.getBackground());
		if (isSelected) {
			jl.setBorder(BorderFactory.createEtchedBorder());
		}
		return jl;
	}

	/**
	 * Keeps the slider's tooltip equal to its current value while it moves.
	 */
	public void stateChanged(ChangeEvent e) {
		JSlider slider = ((JSlider) comp);
		slider.setToolTipText(String.valueOf(slider.getValue()));
	}

	/**
	 * 设置控件可见
	 */
	protected void setControlsVisible(boolean visible) {
		// Shows or hides only the interactive extras of each type, such as the editable combo's
		// first child, buttons, the xselect button, the file strip, the signature clear button and
		// the html toolbar. The field's content stays visible.
		comp = getComp();
		if (comp instanceof JComboBox) {
			if (((JComboBox) comp).isEditable()) {
				comp.getComponent(0).setVisible(visible);
			}
		} else if (comp instanceof JButton) {
			comp.setVisible(visible);
		} else if (type.equals("xselect")) {
			comp.getComponent(1).setVisible(visible);
		} else if (type.equals("date")) {
			comp.getComponent(1).setVisible(visible);
		} else if (type.startsWith("file")) {
			comp.getComponent(0).setVisible(visible);
		} else if (type.equals("sign")) {
			comp.getComponent(0).setVisible(visible);
		} else if (type.equals("html")) {
			comp.getComponent(1).setVisible(visible);
		}
	}

	/**
	 * Parses the inputs attribute with the same CSV rules as the table value. The first line names
	 * the attributes, and each later line defines one column. "name,width\nQty,60\nPrice,90"
	 * defines Qty, 60 pixels wide, and Price, 90 wide. Each newline adds a definition, so a
	 * trailing newline adds a column with an empty name.
	 */
	private List parseColumnDefs(String inputs) {
		// rowDefines is reset here in every case, so an empty inputs attribute leaves a table with
		// no columns.
		rowDefines = new ArrayList();
		if (inputs.length() > 0) {
			ArrayList columnName = new ArrayList();
			boolean isQuota = false;
			StringBuffer token = new StringBuffer();
			int columnIndex = 0;
			HashMap row = null;
			for (int i = 0; i < inputs.length(); i++) {
				char ch = inputs.charAt(i);
				if (isQuota) {
					if (ch == '\"') {
						if (i + 1 < inputs.length()) {
							if (inputs.charAt(i + 1) == '\"') {
								token.append(ch);
								i++;
							} else {
								isQuota = false;
							}
						} else {
							isQuota = false;
						}
					} else {
						token.append(ch);
					}
				} else {
					if (ch == ',') {
						if (rowDefines.size() == 0) {
							columnName.add(token.toString());
						} else {
							if (columnIndex < columnName.size()) {
								row.put(columnName.get(columnIndex), token
										.toString());
							}
						}
						columnIndex++;
						token.setLength(0);
					} else if (ch == '\n') {
						if (rowDefines.size() == 0) {
							columnName.add(token.toString());
						} else {
							if (columnIndex < columnName.size()) {
								row.put(columnName.get(columnIndex), token
										.toString());
							}
						}
						columnIndex = 0;
						row = new HashMap();
						rowDefines.add(row);
						token.setLength(0);
					} else if (ch == '\"') {
						isQuota = true;
					} else {
						token.append(ch);
					}
				}
			}
			if (token.length() > 0) {
				if (rowDefines.size() == 0) {
					columnName.add(token.toString());
				} else {
					if (columnIndex < columnName.size()) {
						row.put(columnName.get(columnIndex), token.toString());
					}
				}
			}
			return rowDefines;
		}
		return new ArrayList();
	}

	/**
	 * Row and column counts come straight from rows and rowDefines. Both must be set before JTable
	 * asks for them, as getComp does for the table type.
	 */
	public int getRowCount() {
		return this.rows.size();
	}

	public int getColumnCount() {
		return rowDefines.size();
	}

	public String getColumnName(int columnIndex) {
		return getColumnAttribute(columnIndex, "name");
	}

	/**
	 * A missing or non-numeric width gives 80 pixels.
	 */
	public int getColumnWidth(int columnIndex) {
		int width = 80;
		try {
			width = Integer.parseInt(getColumnAttribute(columnIndex, "width"));
		} catch (Exception e) {
		}
		return width;
	}

	private String getColumnAttribute(int columnIndex, String attr) {
		String caption = (String) ((HashMap) rowDefines.get(columnIndex))
				.get(attr);
		return caption != null ? caption : "";
	}

	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	/**
	 * Cells are stored by column name, so rows parsed from a value only show data under names that
	 * match a column definition. An absent cell reads as "".
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		String v = (String) ((HashMap) rows.get(rowIndex))
				.get(getColumnName(columnIndex));
		return v != null ? v : "";
	}

	/**
	 * Writes the edited cell into the row map under the column name. Every cell is editable and of
	 * type String.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		((HashMap) rows.get(rowIndex)).put(getColumnName(columnIndex), aValue);
	}

	/**
	 * Listeners are not kept, so changes are shown by calling updateUI on the table rather than
	 * through model events.
	 */
	public void addTableModelListener(TableModelListener l) {
	}

	public void removeTableModelListener(TableModelListener l) {
	}
}
