/*
 * Toolbar whose controls edit the paragraph properties of the editor's current selection. Every
 * control sends a string key and value through setProperty, which passes them to the current
 * view's applyPropertyToCurrent and refreshes the editor. showParagraph loads a ChildLayer into
 * the controls with the updating flag set, so the change events fired while loading write nothing
 * back; applyTo copies the controls' state onto a layer. The prefix menu's component name doubles
 * as storage for the current prefix string.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.swing.ColorChooser;
import com.hg.swing.DialogUtil;
import com.hg.swing.MenuButton;
import com.hg.swing.RenderComboBox;
import com.hg.swing.Resource;
import com.hg.swing.SliderSpinner;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;
import com.hg.util.TextFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 段落属性工具条。
 */
public class ParaToolBar extends JToolBar implements ChangeListener {

	/**
	 * Public, unlike the other controls; its slider writes the lineSpacing property.
	 */
	public SliderSpinner lineSpacingControl;

	private RenderComboBox headingCombo; //标题
	private JToggleButton[] alignButtons; //对齐
	private SliderSpinner indentLeftControl; //左缩进
	private SliderSpinner indentRightControl; //右缩进
	private com.hg.swing.ColorChooser backColorControl; //背景色
	private JToggleButton breakPageButton; //断页当前段
	private JToggleButton firstIndentButton; //首字符缩进
	private com.hg.swing.MenuButton prefixMenu; //前缀

	/**
	 * True while showParagraph copies a layer into the controls. setProperty ignores changes then, so
	 * loading does not write back to the selection.
	 */
	private boolean updating = false;

	private Editor editor;
	/**
	 * Paragraph attributes captured by showParagraph and copied back by applyTo; no control edits
	 * them.
	 */
	private java.util.HashMap attributes = new java.util.HashMap();

	public ParaToolBar(Editor editor) {
		super(Messages.get("doc.ParaBar"));
		this.editor = editor;
		this.setRollover(true);
		int buttonHeight = SwingUtil.getRowHeight();
		headingCombo = new RenderComboBox();
		headingCombo.addItem(Messages.get("doc.HeadingNormal"));
		// Index 0 is normal text and indices 1 to 6 are heading levels, so the selected index is
		// the heading level itself.
		for (int i = 1; i < 7; i++) {
			headingCombo.addItem(Messages.get("doc.Heading") + i);
		}
		headingCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The heading key is sent even while updating is set, but setProperty ignores it
				// then. Only a user choice also restyles the text: level 0 gets the default font
				// and bottom alignment, levels 1 to 6 the title font and center, each with its
				// level's font size and line spacing.
				setProperty("heading", String.valueOf(headingCombo.getSelectedIndex()));
				if (!updating) {
					int index = headingCombo.getSelectedIndex();
					editor.getCurrentView().applyStyle("fontName", index == 0 ? XFont.defaultFontName : XFont.titleFontName);
					editor.getCurrentView().applyStyle("fontSize", String.valueOf(HeadingUtil.headingFontSize(index)));
					editor.getCurrentView().applyStyle("valign", index == 0 ? "bottom" : "center");
					setProperty("lineSpacing", String.valueOf(HeadingUtil.headingSpacing(index)));
				}
			}
		});
		headingCombo.setToolTipText(Messages.get("doc.Heading"));
		headingCombo.setPreferredSize(new Dimension(Messages.scale(68, 88), buttonHeight));
		headingCombo.setMaximumSize(headingCombo.getPreferredSize());
		add(headingCombo);

		// The group keeps at most one alignment button selected.
		ButtonGroup group = new ButtonGroup();
		alignButtons = new JToggleButton[5];

		String[] directions = { "left", "center", "right", "justify", "distribute" };
		String[] directionStrs = {
				"Left", "Center", "Right", "Justify", "Distribute"
		};
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each button's name is the align value written here and matched in showParagraph.
				setProperty("align", ((JToggleButton) e.getSource()).getName());
			}
		};
		for (int i = 0; i < directions.length; i++) {
			// Icon names are 'align' plus the direction, with 'h' added for center, e.g.
			// 'aligncenterh'.
			alignButtons[i] = new JToggleButton(
					Resource.getIcon("align" + directions[i] + (directions[i].equals("center") ? "h" : "")));
			alignButtons[i].setToolTipText(Messages.get("doc.Align" + directionStrs[i]));
			alignButtons[i].setName(directions[i]);
			alignButtons[i].addActionListener(al);
			group.add(alignButtons[i]);
			add(alignButtons[i]);
		}

		SwingUtil.addSeparator(this);

		lineSpacingControl = new SliderSpinner(Messages.get("doc.ParaLinespace"), "linespace", 0, 80, 2, 10);
		// Each slider's name is the property key stateChanged sends, so renaming one changes what
		// gets written.
		lineSpacingControl.slider.setName("lineSpacing");
		lineSpacingControl.slider.addChangeListener(this);
		add(lineSpacingControl);

		MenuButton linespaceMenuButton = new MenuButton(Messages.get("doc.ParaLinespaceRate"));
		String[] linespaces = {
				"1", "1.25", "1.5", "1.75", "2", "2.5", "3"
		};
		JPopupMenu menu = linespaceMenuButton.getPopupMenu();
		ActionListener la = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chosen item's text, such as '1.5', is sent unchanged as the RLS value.
				setProperty("RLS", ((JMenuItem) e.getSource()).getText());
			}
		};
		for (int i = 0; i < linespaces.length; i++) {
			JMenuItem linespaceItem = new JMenuItem(linespaces[i]);
			linespaceItem.addActionListener(la);
			menu.add(linespaceItem);
		}
		add(linespaceMenuButton);

		indentLeftControl = new SliderSpinner(Messages.get("doc.ParaIndentLeft"), "indent", -100, 400, 10, 100);
		indentLeftControl.slider.setName("indentLeft");
		indentLeftControl.slider.addChangeListener(this);

		//首字符缩进
		firstIndentButton = new JToggleButton(Resource.getIcon("tab"));
		firstIndentButton.setToolTipText(Messages.get("doc.ParaIndentFirst"));
		// Square button: its width is set to its preferred height.
		firstIndentButton.setPreferredSize(new Dimension(firstIndentButton.getPreferredSize().height, firstIndentButton.getPreferredSize().height));
		firstIndentButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This writes the same "{t}" value as the indent entry of the prefix menu.
				// showParagraph selects this button only when the prefix is exactly "{t}".
				setProperty("prefix", firstIndentButton.isSelected() ? "{t}" : "");
			}
		});

		// The button sits inside the left-indent control's panel, on its west side.
		indentLeftControl.panel.add(firstIndentButton, BorderLayout.WEST);
		add(indentLeftControl);

		indentRightControl = new SliderSpinner(Messages.get("doc.ParaIndentRight"), "indent2", -100, 400, 10, 100);
		indentRightControl.slider.setName("indentRight");
		indentRightControl.slider.addChangeListener(this);
		add(indentRightControl);

		prefixMenu = new MenuButton(Messages.get("doc.ParaPrefix"), "prefix");
		// Starts empty and afterwards holds the current prefix string, read back by the edit and
		// text choices and by applyTo.
		prefixMenu.setName("");
		JPopupMenu prefixes = prefixMenu.getPopupMenu();
		prefixes.setLayout(new GridLayout(7, 4));
		ActionListener prefixListener = new ActionListener() {
			// Buttons are told apart by tooltip; name buttons have none, so their label text is
			// used as the prefix unchanged. Image and shape choices store 'img:' or 'shape:' plus
			// the chosen path. Any cancelled chooser or dialog returns early, leaving both the
			// property and the stored prefix as they were.
			public void actionPerformed(ActionEvent e) {
				prefixMenu.popup.setVisible(false);
				JButton button = (JButton) e.getSource();
				String prefix = button.getText();
				if (Messages.get("doc.PrefixImg").equals(button.getToolTipText())) {
					String path = editor.getImageChooser().chooseImage(4);
					if (path == null) {
						return;
					}
					prefix = "img:" + path;
				} else if (Messages.get("doc.PrefixShape").equals(button.getToolTipText())) {
					String path = editor.choosePath("");
					if (path == null) {
						return;
					}
					prefix = "shape:" + path;
				} else if (Messages.get("doc.PrefixEdit").equals(button.getToolTipText())) {
					// The edit dialog works on markup: an image or shape prefix is turned into an
					// ImageBox or a 100 by 100 black Canvas and built into markup, plain text is
					// wrapped in a TextRun, and text already starting with '<' is used as it is.
					PrefixEditDialog editDialog = new PrefixEditDialog(editor);
					String text = prefixMenu.getName();
					if (text.startsWith("img:")) {
						ImageBox connector = new ImageBox(new Document2());
						connector.src = text.substring(4);
						// The image is laid out in autosize mode, then set back to normal before
						// the markup is built.
						connector.sizeMode = "autosize";
						connector.layout();
						connector.sizeMode = "normal";
						text = KeywordBuilder.build(connector);
					} else if (text.startsWith("shape:")) {
						Canvas canvas = new Canvas(new Document2());
						canvas.path = text.substring(6);
						canvas.width = 100;
						canvas.height = 100;
						canvas.fillColor = Color.black;
						canvas.color = null;
						text = KeywordBuilder.build(canvas);
					} else if (!text.startsWith("<")) {
						TextRun textRun = new TextRun(new Document2());
						textRun.text = text;
						text = KeywordBuilder.build(textRun);
					}
					editDialog.setText(text);
					editDialog.show();
					if (!editDialog.confirmed) {
						return;
					}
					prefix = editDialog.getText();
				} else if (Messages.get("swing.Text").equals(button.getToolTipText())) {
					prefix = DialogUtil.inputText(editor, Messages.get("swing.Text"), prefixMenu.getName());
					if (prefix == null) {
						return;
					}
				} else if (Messages.get("doc.PrefixIndent").equals(button.getToolTipText())) {
					prefix = "{t}";
				} else if (Messages.get("swing.Clear").equals(button.getToolTipText())) {
					prefix = "";
				}
				setProperty("prefix", prefix);
				prefixMenu.setName(prefix);
			}
		};
		// Skips the first and last entries of PrefixNames.names.
		for (int i = 1; i < PrefixNames.names.length - 1; i++) {
			JButton button = new JButton(PrefixNames.names[i]);
			button.addActionListener(prefixListener);
			prefixes.add(button);
		}
		JButton indentButton = new JButton(Resource.getIcon("tab"));
		indentButton.setToolTipText(Messages.get("doc.PrefixIndent"));
		indentButton.addActionListener(prefixListener);
		prefixes.add(indentButton);
		JButton textButton = new JButton(Resource.getIcon("three"));
		textButton.setToolTipText(Messages.get("swing.Text"));
		textButton.addActionListener(prefixListener);
		prefixes.add(textButton);
		JButton pathButton = new JButton(Resource.getIcon("path2"));
		pathButton.setToolTipText(Messages.get("doc.PrefixShape"));
		pathButton.addActionListener(prefixListener);
		prefixes.add(pathButton);
		JButton imgButton = new JButton(Resource.getIcon("img"));
		imgButton.setToolTipText(Messages.get("doc.PrefixImg"));
		imgButton.addActionListener(prefixListener);
		prefixes.add(imgButton);
		JButton editButton = new JButton(Resource.getIcon("edit"));
		editButton.setToolTipText(Messages.get("doc.PrefixEdit"));
		editButton.addActionListener(prefixListener);
		prefixes.add(editButton);
		JButton clearButton = new JButton(Resource.getIcon("clear"));
		clearButton.setToolTipText(Messages.get("swing.Clear"));
		clearButton.addActionListener(prefixListener);
		prefixes.add(clearButton);
		add(prefixMenu);

		backColorControl = new ColorChooser("backColor", Messages.get("doc.ParaBackColor"), "cparab", null);
		// Color changes arrive in stateChanged, which sends the chooser's name as the property
		// key.
		backColorControl.listener = this;
		add(backColorControl);

		//段落背景图片
		JButton backImageButton = new JButton(Resource.getIcon("cparab&img"));
		backImageButton.setToolTipText(Messages.get("doc.ParaBackImg"));
		backImageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A cancelled chooser returns null and writes nothing; a chosen path is written as
				// ':backImg'.
				String backImagePath = editor.getImageChooser().chooseImage();
				if (backImagePath != null) {
					setProperty(":backImg", backImagePath);
				}
			}
		});
		// The image button is not added to the toolbar here; it is handed to the color chooser.
		backColorControl.button = backImageButton;

		breakPageButton = new JToggleButton(Resource.getIcon("bp"));
		breakPageButton.setToolTipText(Messages.get("doc.ParaBreakPage"));
		breakPageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Sends 'true' or 'false' as the breakPage value.
				setProperty("breakPage", String.valueOf(breakPageButton.isSelected()));
			}
		});
		add(breakPageButton);

		SwingUtil.addSeparator(this);

		JButton paraAttributeButton = new JButton(Resource.getIcon("p"));
		paraAttributeButton.setToolTipText(Messages.get("doc.ParaAttribute"));
		paraAttributeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showParaAttributes();
			}
		});
		add(paraAttributeButton);
		JButton textAttributeButton = new JButton(Resource.getIcon("t"));
		textAttributeButton.setToolTipText(Messages.get("doc.TextAttribute"));
		textAttributeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showTextAttributes();
			}
		});
		add(textAttributeButton);
	}

	/**
	 * Both attribute buttons hand off to the editor's own dialogs.
	 */
	protected void showTextAttributes() {
		editor.openTextAttributes();
	}

	protected void showParaAttributes() {
		editor.openParaAttributes();
	}

	/**
	 * ColorChooser events come from the background color control, slider events from the three
	 * sliders.
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() instanceof com.hg.swing.ColorChooser) {
			com.hg.swing.ColorChooser cc = (com.hg.swing.ColorChooser) e.getSource();
			setProperty(cc.getName(), cc.getColor());
		} else if (e.getSource() instanceof JSlider) {
			JSlider slider = (JSlider) e.getSource();
			// While one of these sliders is being dragged and the selection is a PaddedBox being
			// resized, changes are dropped once its frame's content and origin offsets differ by
			// more than 100; e.g. offsets 250 and 100 differ by 150, so nothing is written.
			if (slider.getValueIsAdjusting()
					&& (slider.getName().equals("indentLeft")
							|| slider.getName().equals("indentRight")
							|| slider.getName().equals("lineSpacing"))
					&& editor.getSelection() instanceof PaddedBox) {
				if (editor.getSelection().isResizing() && Math.abs(editor.getSelection().frame.content.offset - editor.getSelection().frame.origin.offset) > 100) {
					return;
				}
			}
			setProperty(slider.getName(), String.valueOf(slider.getValue()));
		}
	}

	/**
	 * Every toolbar edit goes through here; while updating is set nothing reaches the view and no
	 * refresh runs.
	 */
	protected void setProperty(String prop, Object value) {
		if (!updating) {
			editor.getCurrentView().applyPropertyToCurrent(prop, value);
			editor.refreshView();
		}
	}

	public void showParagraph(ChildLayer cmp) {
		updating = true;
		// Each setter here may fire its control's listener; updating keeps those listeners from
		// writing back.
		headingCombo.setSelectedIndex(cmp.format.headingLevel);
		lineSpacingControl.setValue(cmp.getLineSpacing());
		indentLeftControl.setValue(cmp.getIndentLeft());
		indentRightControl.setValue(cmp.getIndentRight());
		// Selects the first button whose name matches the layer's alignment; with no match the
		// previous selection stays.
		for (int i = 0; i < alignButtons.length; i++) {
			if (alignButtons[i].getName().equals(cmp.getAlignment())) {
				alignButtons[i].setSelected(true);
				break;
			}
		}
		breakPageButton.setSelected(cmp.isPageBreak());
		prefixMenu.setName(cmp.format.prefix);
		// The first-indent button shows as pressed only for a prefix of exactly '{t}'.
		firstIndentButton.setSelected(cmp.format.prefix.equals("{t}"));
		backColorControl.setText(TextFormat.format(cmp.format.background));
		// Kept only so that applyTo can write it back unchanged.
		this.attributes = new java.util.HashMap(cmp.format.attributes);
		updating = false;
	}

	public void applyTo(ChildLayer cmp) {
		// Slider values are read directly, bypassing setProperty, so this writes even while
		// updating is set.
		cmp.setLineSpacing(lineSpacingControl.slider.getValue());
		cmp.setIndentLeft(indentLeftControl.slider.getValue());
		cmp.setIndentRight(indentRightControl.slider.getValue());

		// If no button is selected the layer's alignment is left as it was.
		for (int i = 0; i < alignButtons.length; i++) {
			if (alignButtons[i].isSelected()) {
				alignButtons[i].setSelected(true);
				cmp.setAlignment(alignButtons[i].getName());
				break;
			}
		}
		cmp.format.headingLevel = headingCombo.getSelectedIndex();
		cmp.format.prefix = prefixMenu.getName();
		cmp.format.background = backColorControl.getColor();
		// A new map is made so the layer and the toolbar do not share one.
		cmp.format.attributes = new java.util.HashMap(this.attributes);
	}

	public int getIndentLeft() {
		return indentLeftControl.slider.getValue();
	}
}
