/*
 * Builds a toolbar that edits the look of the editor's current view: size mode, alignment, fill
 * and line colors, gradient pattern, fill and line images, stroke width and style, corner arc,
 * rotation, margin, padding, filters, plus clear-style and lock actions. Button and combo
 * listeners write through setProperty, which applies a name/value pair to the current view's
 * selection, refreshes it and ends the edit. Color choosers and sliders report instead through
 * stateChanged, which takes the property name from the chooser or slider name. setShape works the
 * other way, loading a shape's values into the controls while the updating flag blocks the
 * listeners' writes. Nested label classes paint stroke previews for the width and style combos,
 * both in their drop-down lists and as the combos' own icons.
 */
package com.beldarex.doc;

import com.hg.swing.ColorChooser;
import com.hg.swing.IconComboBox;
import com.hg.swing.MenuButton;
import com.hg.swing.RenderComboBox;
import com.hg.swing.Resource;
import com.hg.swing.SliderSpinner;
import com.hg.swing.SwingUtil;
import com.hg.swing.DialogUtil;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;
import com.hg.util.TextFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings({ "serial", "unchecked", "rawtypes" })
public class ShapePropertyBar extends DocToolBar implements ChangeListener {

	// Paints one stroke-style entry, and its text decides what kind of preview is drawn; selected
	// only adds the selection background.
	public static class StrokeStyleLabel extends JLabel {
		public boolean selected;

		public StrokeStyleLabel(String text, boolean selected) {
			setText(text);
			this.selected = selected;
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2d = null;
			Stroke stroke = null;
			String text = getText();
			// These comparisons use the static localized strings, so they match only if the combo
			// holds the very same message texts added in the constructor.
			if (text.equals(textType) || text.equals(pathType) || text.equals(privilegeType)) {
				if (selected) {
					// A JLabel paints its background only when opaque, which is why opacity is
					// switched on before the background is set.
					setOpaque(true);
					setBackground(SwingUtil.getSelectionColor());
				}
				//draw icon
				if (text.equals(textType)) {
					setIcon(Resource.getIcon("stext"));
				} else if (text.equals(pathType)) {
					setIcon(Resource.getIcon("path"));
				} else if (text.equals(privilegeType)) {
					setIcon(Resource.getIcon("privilege"));
				}
				super.paintComponent(g);
				return;
			} else if(text.startsWith("g")){ //gradient
				// The swatch is half the label height, and the translate below moves it down a
				// quarter height to center it: with height 20 the rectangle 0..10 ends up drawn at
				// y 5..15.
				Rectangle r = new Rectangle(0, 0, getWidth(), getHeight()/2);
				g2d = (Graphics2D)g;
				if (selected) {
					g2d.setColor(SwingUtil.getSelectionColor());
					g2d.fillRect(0, 0, getWidth(), getHeight());
				}
				g2d.setColor(Color.BLACK);
				g.translate(0, getHeight()/4);
				// The digits after "g" are read as an integer and reduced by one before being
				// passed to createPaint, so "g3" gives 2.
				g2d.setPaint(GradientPaints.createPaint(r, 1, Integer.parseInt(text.substring(1)) - 1, Color.black, Color.white));
				g2d.fill(r);
				return;
			} else if(text.startsWith("s")) { //box-shadow
				g2d = (Graphics2D)g;
				if (selected) {
					g2d.setColor(SwingUtil.getSelectionColor());
					g2d.fillRect(0, 0, getWidth(), getHeight());
				}
				Rectangle r = null;
				// A gray shadow is offset by half the height in the corner chosen by s1..s4, then
				// a black box at a quarter-height offset is drawn over it. With 80x20, s1 puts
				// gray at (0,0,70,10) and black at (5,5,70,10), so the shadow shows up and to the
				// left, while s4 puts gray at (10,10,70,10), down and to the right.
				g2d.setColor(Color.GRAY);
				if (text.equals("s1")) {
					r = new Rectangle(0, 0, getWidth() - getHeight() / 2, getHeight() / 2);
				} else if (text.equals("s2")) {
					r = new Rectangle(getHeight() / 2, 0, getWidth() - getHeight() / 2, getHeight() / 2);
				} else if (text.equals("s3")) {
					r = new Rectangle(0, getHeight()/2, getWidth() - getHeight() / 2, getHeight() / 2);
				} else if (text.equals("s4")) {
					r = new Rectangle(getHeight() / 2, getHeight() / 2, getWidth() - getHeight() / 2, getHeight() / 2);
				}
				g2d.fill(r);
				r = new Rectangle(getHeight() / 4, getHeight() / 4, getWidth() - getHeight() / 2, getHeight() / 2);
				g2d.setColor(Color.BLACK);
				g2d.fill(r);
				return;
			} else if(text.startsWith("d")) { //double
				g2d = (Graphics2D)g;
				if (selected) {
					g2d.setColor(SwingUtil.getSelectionColor());
					g2d.fillRect(0, 0, getWidth(), getHeight());
				}
				g2d.setColor(Color.BLACK);
				Shape p = null;
				// Two full-width bars sit at one third and two thirds of the height, thin bars
				// being height/16 and thick ones height/6 (1 and 3 pixels at height 20). d3 is
				// thick over thin, and d4 moves its thick lower bar up to three fifths.
				if (text.equals("d1")) {
					p = new Rectangle(0, getHeight()/3, getWidth(), getHeight()/16);
					g2d.fill(p);
					p = new Rectangle(0, getHeight()*2/3, getWidth(), getHeight()/16);
					g2d.fill(p);
				}else if (text.equals("d2")) {
					p = new Rectangle(0, getHeight()/3, getWidth(), getHeight()/6);
					g2d.fill(p);
					p = new Rectangle(0, getHeight()*2/3, getWidth(), getHeight()/6);
					g2d.fill(p);
				}else if (text.equals("d3")) {
					p = new Rectangle(0, getHeight()/3, getWidth(), getHeight()/6);
					g2d.fill(p);
					p = new Rectangle(0, getHeight()*2/3, getWidth(), getHeight()/16);
					g2d.fill(p);
				}else if (text.equals("d4")) {
					p = new Rectangle(0, getHeight()/3, getWidth(), getHeight()/16);
					g2d.fill(p);
					p = new Rectangle(0, getHeight()*3/5, getWidth(), getHeight()/6);
					g2d.fill(p);
				}
				return;
			} else {
				// An empty text or "0" gives a plain 1-pixel line. "@" builds a text stroke from
				// the remaining characters in the default font at 12 points, and "~" parses the
				// rest as a path and repeats it as a shape stroke of size 6.
				if (text.length() == 0 || text.equals("0")) {
					stroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20);
				} else {
					if (text.startsWith("@")) {//load font stroke
						String ch = text.substring(1);
						Font f = XFont.createFont(XFont.defaultFontName, Font.PLAIN, 12f);
						stroke = StrokeFactory.createTextStroke(ch, f, false, true);
					} else if (text.startsWith("~")) {//path given after the '~' prefix
						Shape p = ShapePaths.parsePathOrImage(text.substring(1));
						float size = 6;
						stroke = StrokeFactory.createShapeStroke(p, size);
					} else {
						// Any other text is a comma-separated dash array such as "4,2" (dash 4,
						// gap 2, phase 1), and an entry that does not parse becomes 0.
						String[] sa = text.split(",");
						float[] fa = new float[sa.length];
						for (int i = 0; i < sa.length; i++) {
							try {
								fa[i] = Float.parseFloat(sa[i]);
							} catch (Exception ex) {
								fa[i] = 0;
							}
						}
						// BasicStroke throws IllegalArgumentException for dash arrays it rejects,
						// such as all zeros or a negative length, and the preview then falls back
						// to a solid line.
						try {
							stroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20, fa, 1);
						} catch (Exception e) {
							stroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 20);
						}
					}
				}
				g2d = (Graphics2D)g;
				// Antialiasing is set only in this branch, where diagonal or curved stroke shapes
				// can occur.
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				if (selected) {
					g2d.setColor(SwingUtil.getSelectionColor());
					g2d.fillRect(0, 0, getWidth(), getHeight());
				}
				g2d.setColor(Color.BLACK);
				g2d.setStroke(stroke);
				g2d.draw(new Line2D.Double(0, getHeight() / 2, getWidth(), getHeight() / 2));
			}
		}

	}

	// Builds a new label for every cell; index and focus are not used, only the value text and the
	// selection state.
	public static class StrokeStyleCellRenderer extends JComponent implements ListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			StrokeStyleLabel label = new StrokeStyleLabel((String) value, isSelected);
			return label;
		}
	}

	// Draws a horizontal line whose width is the text parsed as a float, so the text must be
	// numeric; "0" draws only the optional highlight.
	public static class StrokeWidthLabel extends JLabel {
		public boolean selected;

		public StrokeWidthLabel(String text, boolean selected) {
			setText(text);
			this.selected = selected;
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			if (selected) {
				g2d.setColor(SwingUtil.getSelectionColor());
				g2d.fillRect(0, 0, getWidth(), getHeight());
			}
			g2d.setColor(Color.BLACK);
			if (!getText().equals("0")) {
				g2d.setStroke(new BasicStroke(Float.parseFloat(getText()), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 20));
				g2d.draw(new Line2D.Double(0, getHeight() / 2, getWidth(), getHeight() / 2));
			}
		}
	}

	public static class StrokeWidthCellRenderer extends JComponent implements ListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			StrokeWidthLabel label = new StrokeWidthLabel((String) value, isSelected);
			return label;
		}
	}

	// Indexed by the size-type combo's selected index. The order must match the names added in the
	// constructor, and setShape maps a stored value back to an index by this same order.
	private static final String[] sizeTypes = { "normal", "autosize", "autowidth", "autoheight", "autofont", "autotip",
			"autoout" };

	// Localized labels of the three style entries that open an input instead of being stored
	// directly; they are static so the static nested label class can compare against them.
	private static String textType = Messages.get("swing.Text");
	private static String pathType = Messages.get("doc.CompPath");
	private static String privilegeType = Messages.get("doc.JdbcPassword");

	private IconComboBox/* <String> */ sizeTypeCombo;
	private ColorChooser lineColor;
	private ColorChooser fillColor;
	private ColorChooser fillColor2;
	private RenderComboBox/* <String> */ strokeStyleCombo;
	private RenderComboBox/* <String> */ strokeWidthCombo;
	private SliderSpinner shapeRotateSlider;
	private SliderSpinner fullRotateSlider;
	private SliderSpinner marginSlider;
	private SliderSpinner paddingSlider;
	private ArcSlider rectArcField;
	private JToggleButton[] alignButtons;
	private Editor editor;
	// Created on first use in openFilterDialog and reused afterwards.
	protected FilterDialog filterDialog;
	private JButton lineRectButton;
	private MenuButton filterMenu;
	// Its icon shows the gradient pattern last picked or loaded from the shape.
	public javax.swing.JButton gradualButton;
	// suppresses property writes while the controls are refreshed from a shape
	private boolean updating = false;

	// Controls are added in toolbar order, and where a listener could fire during setup it is
	// either added after the initial selection or the write is suppressed.
	public ShapePropertyBar(Editor editor) {
		super(Messages.get("doc.CompPath"));
		this.editor = editor;

		setRollover(true);
		int rowHeight = SwingUtil.getRowHeight();

		// Names, message keys and icons are paired by index, and the resulting combo index is what
		// the listener uses to look up sizeTypes.
		String[] sizeTypeNames = { "Normal", "Auto", "AutoWidth", "AutoHeight", "AutoFont", "AutoTip" };
		sizeTypeCombo = new IconComboBox(Messages.get("doc.SizeType"));
		sizeTypeCombo.setMode(1);
		String[] types = { "fsize", "samewh", "samew", "sameh", "autofont", "autotip" };
		for (int i = 0; i < sizeTypeNames.length; i++) {
			sizeTypeCombo.addItem(Messages.get("doc.Size" + sizeTypeNames[i]), Resource.getIcon(types[i]));
		}
		sizeTypeCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setProperty("sizeType", sizeTypes[sizeTypeCombo.getSelectedIndex()]);
			}
		});
		// This runs after the listener is added, so property writes are suppressed around it.
		updating = true;
		sizeTypeCombo.setSelectedIndex(0);
		updating = false;
		add(sizeTypeCombo);

		addSeparator();
		ButtonGroup alignGroup = new ButtonGroup();
		alignButtons = new JToggleButton[4];
		String[] alignActions = { "top", "center", "bottom", "distribute" };
		String[] alignNames = { "Top", "Center", "Bottom", "Distribute" };
		ActionListener alignListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each toggle's component name is the align value written to the shape.
				// setShape relies on the same names to restore the selection.
				setProperty("align", ((JToggleButton) e.getSource()).getName());
			}
		};
		for (int i = 0; i < alignActions.length; i++) {
			// The distribute button uses the icon "alignvdistribute", and the others use "align"
			// plus the action, for example "aligntop".
			alignButtons[i] = new JToggleButton(Resource.getIcon(
					alignActions[i].equals("distribute") ? "alignvdistribute" : "align" + alignActions[i]));
			alignButtons[i].setToolTipText(Messages.get("doc.Align" + alignNames[i]));
			alignButtons[i].setName(alignActions[i]);
			alignButtons[i].addActionListener(alignListener);
			alignGroup.add(alignButtons[i]);
			add(alignButtons[i]);
		}

		addSeparator();
		// stateChanged writes the chooser's component name as the property name, so each chooser
		// reports through this bar as its listener.
		fillColor = new ColorChooser("fillColor", Messages.get("doc.FillColor"), "cfill", null);
		fillColor.listener = this;
		fillColor.setMode(1);
		add(fillColor);

		// Starts on pattern icon 0 until a pattern is picked or setShape loads one.
		gradualButton = new JButton(GradualFill.patternIcons[0]);
		gradualButton.setToolTipText(Messages.get("doc.Gradual"));
		add(gradualButton);
		gradualButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				chooseGradualFill();
			}
		});

		fillColor2 = new ColorChooser("fillColor2", Messages.get("doc.FillColor2"), "cfill2", null);
		fillColor2.setMode(1);
		fillColor2.listener = this;
		add(fillColor2);

		JButton a_image = new JButton(Resource.getIcon("cfill&img"));
		a_image.setToolTipText(Messages.get("doc.FillImg"));
		a_image.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// A null result from the chooser writes nothing.
				String s = editor.getImageChooser().chooseImage();
				if (s != null) {
					setProperty("fillImg", s);
				}
			}
		});
		add(a_image);

		//line
		addSeparator();
		lineColor = new ColorChooser("color", Messages.get("doc.LineColor"), "cline", Color.BLACK);
		lineColor.setMode(1);
		lineColor.listener = this;
		add(lineColor);

		JButton line_image = new JButton(Resource.getIcon("cline&img"));
		line_image.setToolTipText(Messages.get("doc.LineImg"));
		line_image.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				String s = editor.getImageChooser().chooseImage(4);
				if (s != null) {
					setProperty("strokeImg", s);
				}

			}
		});
		add(line_image);

		strokeWidthCombo = new StrokeWidthIconRenderer(this);
		SwingUtil.setupIcon(strokeWidthCombo, Resource.getIcon("lineweight"));
		strokeWidthCombo.setToolTipText(Messages.get("doc.LineWeight"));
		ComboUtils.setupCombo(strokeWidthCombo);
		// The initial width is chosen before the action listener is attached, so it is not written
		// to any shape.
		strokeWidthCombo.setSelectedIndex(1);
		strokeWidthCombo.setRenderer(new StrokeWidthCellRenderer());
		strokeWidthCombo.setPreferredSize(new Dimension(68, rowHeight));
		strokeWidthCombo.setMaximumSize(strokeWidthCombo.getPreferredSize());
		strokeWidthCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setProperty("strokeWidth", strokeWidthCombo.getSelectedItem());
			}
		});
		add(strokeWidthCombo);

		strokeStyleCombo = new StrokeStyleIconRenderer(this);
		SwingUtil.setupIcon(strokeStyleCombo, Resource.getIcon("linestyle"));
		strokeStyleCombo.setToolTipText(Messages.get("doc.LineStyle"));
		ComboUtils.setupStyle(strokeStyleCombo);
		// The three action entries are appended after the styles that setupStyle provides.
		strokeStyleCombo.addItem(textType);
		strokeStyleCombo.addItem(pathType);
		strokeStyleCombo.addItem(privilegeType);
		strokeStyleCombo.setRenderer(new StrokeStyleCellRenderer());
		strokeStyleCombo.setPreferredSize(new Dimension(68, rowHeight));
		strokeStyleCombo.setMaximumSize(strokeStyleCombo.getPreferredSize());
		add(strokeStyleCombo);
		strokeStyleCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The popup is closed first so it does not stay open over the dialog or input box
				// opened below.
				strokeStyleCombo.hidePopup();
				// The text entry stores the dialog result only when confirmed. The path entry
				// stores the chosen path behind "~", which the style label parses back into a
				// shape-stroke preview. The third entry stores the typed text behind "*", and a
				// null path or input writes nothing. Every other entry is stored exactly as it
				// appears in the list.
				if (strokeStyleCombo.getSelectedItem().equals(textType)) {
					StrokeStyleDialog d = new StrokeStyleDialog(editor);
					d.showDialog();
					if (d.confirmed) {
						setProperty("strokeStyle", d.result);
					}
				} else if (strokeStyleCombo.getSelectedItem().equals(pathType)) {
					String s = editor.choosePath("");
					if (s != null) {
						setProperty("strokeStyle", "~" + s);
					}
				} else if (strokeStyleCombo.getSelectedItem().equals(privilegeType)) {
					String s = DialogUtil.inputText(editor, privilegeType, "");
					if (s != null) {
						setProperty("strokeStyle", "*" + s);
					}
				} else {
					setProperty("strokeStyle", strokeStyleCombo.getSelectedItem());
				}
			}
		});

		lineRectButton = new JButton(LineImage.createIcon(""));
		// The button's name holds the current line-image code, and an empty name means none.
		// chooseLineImage and setShape both read and write it.
		lineRectButton.setName("");
		lineRectButton.setToolTipText(Messages.get("doc.LineRect"));
		add(lineRectButton);
		lineRectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				chooseLineImage();
			}
		});

		// ArcSlider ranges 0..40. Its slider name ":arc" is what stateChanged checks to read the
		// value through getState.
		rectArcField = new ArcSlider(Messages.get("doc.RectArc"), "rrect", 0, 40, 1, 5);
		rectArcField.slider.setName(":arc");
		rectArcField.slider.addChangeListener(this);
		rectArcField.setMode(1);
		add(rectArcField);

		addSeparator();
		// Each slider's name, colon included, becomes the property name: moving the margin slider
		// to 8 calls setProperty(":margin", "8").
		shapeRotateSlider = new SliderSpinner(Messages.get("doc.ShapeRotate"), "srotate", 0, 360, 15, 90);
		shapeRotateSlider.slider.setName(":srotate");
		shapeRotateSlider.slider.addChangeListener(this);
		shapeRotateSlider.setMode(1);
		add(shapeRotateSlider);

		fullRotateSlider = new SliderSpinner(Messages.get("doc.FullRotate"), "rotate", 0, 360, 15, 90);
		fullRotateSlider.slider.setName(":rotate");
		fullRotateSlider.slider.addChangeListener(this);
		fullRotateSlider.setMode(1);
		add(fullRotateSlider);

		marginSlider = new SliderSpinner(Messages.get("doc.a.Margin"), "margin", 0, 40, 4, 8);
		marginSlider.slider.setName(":margin");
		marginSlider.slider.addChangeListener(this);
		marginSlider.setMode(1);
		add(marginSlider);

		paddingSlider = new SliderSpinner(Messages.get("doc.a.Padding"), "padding", 0, 40, 4, 8);
		paddingSlider.slider.setName(":padding");
		paddingSlider.slider.addChangeListener(this);
		paddingSlider.setMode(1);
		add(paddingSlider);

		JButton rectLayoutButton = new JButton(Resource.getIcon("layout"));
		rectLayoutButton.setToolTipText(Messages.get("doc.a.RectLayout"));
		add(rectLayoutButton);
		rectLayoutButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				renameShape();
			}
		});

		//filter
		addSeparator();
		// The menu's component name holds the current filter id, starting empty; openFilterDialog
		// falls back to it when no Shape2 is selected.
		filterMenu = new MenuButton(Messages.get("doc.Filter") + ":", "filter");
		filterMenu.setMode(1);
		filterMenu.setName("");
		filterMenu.popup = new MenuItemHandler(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The picked item's name is the stored filter id and its text feeds the tooltip;
				// the menu name is updated so later dialogs open on this filter.
				JMenuItem mi = (JMenuItem) evt.getSource();
				setProperty("filter", mi.getName());
				filterMenu.setToolTipText(Messages.get("doc.Filter") + ":" + mi.getText());
				filterMenu.setName(mi.getName());
			}
		});
		add(filterMenu);

		MenuButton filterTargetMenu = new MenuButton(Messages.get("doc.FilterTarget"));
		filterTargetMenu.setMode(1);
		// Each pair holds the stored value and the suffix of its message key, for example "shape"
		// with "doc.FilterTargetShape".
		String[][] targets = { { "all", "All" }, { "shape", "Shape" }, { "content", "Content" } };
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setProperty(":filterTarget", ((JMenuItem) evt.getSource()).getName());
			}
		};
		for (int i = 0; i < targets.length; i++) {
			JMenuItem mi = new JMenuItem(Messages.get("doc.FilterTarget" + targets[i][1]));
			mi.setName(targets[i][0]);
			mi.addActionListener(al);
			filterTargetMenu.popup.add(mi);
		}
		add(filterTargetMenu);

		JButton filterParamButton = new JButton(Resource.getIcon("param"));
		filterParamButton.setToolTipText(Messages.get("doc.FilterParam"));
		filterParamButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				openFilterDialog();
			}
		});
		add(filterParamButton);
		SwingUtil.decorate(this);

		JButton clearStyleButton = new JButton(Resource.getIcon("clear&gshape"));
		clearStyleButton.setToolTipText(Messages.get("doc.ClearShapeStyle"));
		clearStyleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				clearShapeStyle();
			}
		});

		add(clearStyleButton);

		JButton lockButton = new JButton(Resource.getIcon("lock"));
		lockButton.setToolTipText(Messages.get("doc.LockSize"));
		lockButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Sends a fixed name with an empty value, so the receiving view decides what
				// lock/unlock does.
				setProperty("lock/unlock", "");
			}
		});
		add(lockButton);
	}

	// Works only when the current view is a Shape2. The prompt starts with the model's current
	// name, and a null answer leaves the name unchanged and the editor unmarked.
	protected void renameShape() {
		Cursors shape = editor.getCurrentView();
		if (shape instanceof Shape2) {
			Shape2 sh = (Shape2) shape;
			String name = editor.promptName(sh.model.name);
			if (name != null) {
				sh.model.name = name;
				editor.changed();
			}
		}
	}

	// Defaults come from a fresh PropertyMap. Name, position, size and grid keys are removed so
	// the view keeps its identity and place, and every remaining default is then applied with a
	// ":" prefix.
	protected void clearShapeStyle() {
		Cursors shape = editor.getCurrentView();
		HashMap props = new PropertyMap(null).toMap();
		props.remove("name");
		props.remove("left");
		props.remove("top");
		props.remove("width");
		props.remove("height");
		props.remove("row");
		props.remove("col");
		props.remove("rowSpan");
		props.remove("colSpan");
		Iterator keys = props.keySet().iterator();
		// Filled shapes and text get an empty color, while line-like views get line "0000".
		if ((shape instanceof FilledRect) || (shape instanceof FilledOval) || (shape instanceof FilledPath)
				|| (shape instanceof FilledPolygon) || (shape instanceof PaddedBox) || (shape instanceof ColoredText)) {
			props.put("color", "");
		} else if(shape instanceof PlainLine || shape instanceof Arrow || shape instanceof Connector
				|| shape instanceof Polyline || shape instanceof Curve){
			props.put("line", "0000");
		}
		if (shape instanceof PaddedBox) {
			props.put("padding", "0");
		}
		while (keys.hasNext()) {
			String name = (String) keys.next();
			shape.applyPropertyToSelection(":" + name, props.get(name));
		}
		// Ends the edit before refreshing, the opposite of the order used in setProperty.
		editor.endEdit();
		editor.updateShape(shape, true);
	}

	// With a Shape2 selected, the dialog opens on that model's filter and filterParam attributes;
	// otherwise it opens on the toolbar's current filter with empty parameters.
	protected void openFilterDialog() {
		if (filterDialog == null) {
			filterDialog = new FilterDialog(editor);
		}

		if (editor.getCurrentView() instanceof Shape2) {
			PropertyMap pm = ((Shape2) editor.getCurrentView()).model;
			filterDialog.setFilter((String) pm.getAttribute("filter"), (String) pm.getAttribute("filterParam"));
		} else {
			filterDialog.setFilter(filterMenu.getName(), "");
		}

		filterDialog.setVisible(true);
	}

	// LineImage.listener is one static slot, so it is replaced on every open to send the next pick
	// to this bar. The chooser is preselected with the button's current code, and any failure is
	// shown in an error dialog.
	protected void chooseLineImage() {
		try {
			LineImage.listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					lineRectButton.setName(LineImage.getSelected());
					lineRectButton.setIcon(LineImage.createIcon(lineRectButton.getName()));
					setProperty("line", lineRectButton.getName());
				}
			};
			LineImage.select(lineRectButton.getName());
			SwingUtil.showPopup(lineRectButton, LineImage.chooser, 1);
		} catch (Exception ex) {
			DialogUtil.showError(ex);
		}
	}

	// GradualFill.onPick is likewise one shared static slot set on every open. The picked
	// component's name selects the button icon, and GradualFill.getComponentName supplies the
	// stored value.
	protected void chooseGradualFill() {
		try {
			GradualFill.onPick = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					gradualButton.setIcon(GradualFill.iconFor(((JComponent) evt.getSource()).getName()));
					setProperty("gradual", GradualFill.getComponentName(evt.getSource()));
				}
			};
			SwingUtil.showPopup(gradualButton, GradualFill.popupMenu, 1);
		} catch (Exception ex) {
			DialogUtil.showError(ex);
		}
	}

	// Applies the value to the selection, redraws the current view, then ends the edit, all on
	// whatever view the editor reports as current.
	protected void setProperty(String name, Object value) {
		if (updating) {
			return;
		}
		editor.getCurrentView().applyPropertyToSelection(name, value);
		editor.updateShape(editor.getCurrentView(), true);
		editor.endEdit();
	}

	// Control setters below fire the same listeners a user would, so updating stays true
	// throughout to stop those writes reaching the shape.
	public void setShape(Shape2 shape) {
		updating = true;
		lineColor.setText(TextFormat.format(shape.getColor()));
		fillColor.setText(TextFormat.format(shape.getFillColor()));
		fillColor2.setText(TextFormat.format(shape.getGradientColor()));

		strokeStyleCombo.setSelectedItem(shape.getStrokeStyle());
		strokeWidthCombo.setSelectedItem(String.valueOf(shape.getStrokeWidth()));

		// A size type or align value with no match leaves the previous combo selection or toggle
		// unchanged.
		for (int i = 0; i < sizeTypes.length; i++) {
			if (sizeTypes[i].equals(shape.getSizeType())) {
				sizeTypeCombo.setSelectedIndex(i);
				break;
			}
		}
		for (int i = 0; i < alignButtons.length; i++) {
			if (alignButtons[i].getName().equals(shape.getAlign())) {
				alignButtons[i].setSelected(true);
				break;
			}
		}
		// The line-image button is left as it is for PlainLine views.
		if(!(shape instanceof PlainLine)) {
			String rect = shape.model.line;
			lineRectButton.setIcon(LineImage.createIcon(rect));
			lineRectButton.setName(rect);
		}
		// IndexUtil.toInt turns the stored gradual value into an index into patternIcons.
		gradualButton.setIcon(GradualFill.patternIcons[IndexUtil.toInt(shape.getGradual())]);
		fullRotateSlider.setValue(shape.model.rotate);
		rectArcField.setState(shape.model.arc);
		marginSlider.setValue(shape.model.margin);

		updating = false;
	}

	// Both the color choosers and every slider have this bar as listener, so the event source
	// decides how the value is turned into a property.
	@Override
	public void stateChanged(ChangeEvent evt) {
		if (evt.getSource() instanceof ColorChooser) {
			ColorChooser cc = (ColorChooser) (evt.getSource());
			setProperty(cc.getName(), cc.getColor());
		} else if (evt.getSource() instanceof JSlider) {
			JSlider slider = ((JSlider) evt.getSource());
			// The arc slider reports its value through ArcSlider.getState rather than the raw slider
			// int. All other sliders send their int as a string.
			if (slider.getName().equals(":arc")) {
				setProperty(slider.getName(), rectArcField.getState());
			} else {
				setProperty(slider.getName(), String.valueOf(slider.getValue()));
			}
		}
	}

	// Gives the style combo its own icon by sizing an unshown label to 80x20 and calling
	// paintComponent straight into an ARGB image.
	static class StrokeStyleIconRenderer extends RenderComboBox implements IconProvider {

		final ShapePropertyBar owner;

		StrokeStyleIconRenderer(ShapePropertyBar owner) {
			super();
			this.owner = owner;
		}

		@Override
		public Icon getIcon(Object item) {
			StrokeStyleLabel lbl = new StrokeStyleLabel(item.toString(), false);
			lbl.setSize(80, 20);
			BufferedImage im = new BufferedImage(lbl.getWidth(), lbl.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = im.getGraphics();
			lbl.paintComponent(g);
			return new ImageIcon(im);
		}

	}

	// Builds the width combo's icon the same way, with the width label drawn into an 80x20 image.
	static class StrokeWidthIconRenderer extends RenderComboBox implements IconProvider {

		final ShapePropertyBar owner;

		StrokeWidthIconRenderer(ShapePropertyBar owner) {
			super();
			this.owner = owner;
		}

		@Override
		public Icon getIcon(Object item) {
			StrokeWidthLabel lbl = new StrokeWidthLabel(item.toString(), false);
			lbl.setSize(80, 20);
			BufferedImage im = new BufferedImage(lbl.getWidth(), lbl.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = im.getGraphics();
			lbl.paintComponent(g);
			return new ImageIcon(im);
		}

	}
}
