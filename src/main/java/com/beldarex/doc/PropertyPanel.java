/*
 * Builds form rows for the selected element or paragraphs and writes each edited row back as an
 * attribute. setSelected picks the pages of keys (rowsOf, or MORE[kind] for a dialog panel). It
 * makes an editor for each key with createEditor, fills it through getProperty and remembers that
 * text in shown. Edits arrive as row "value" events, Enter, focus loss or state changes, and all
 * go through commit to setProperty. setProperty writes every target of targets() and lays the
 * selection out again. commitRows writes text left unconfirmed and must run while the old
 * selection is still set.
 */
package com.beldarex.doc;

import com.hg.data.RowSet;
import com.hg.swing.BaseAction;
import com.hg.swing.ColorPickerItem;
import com.hg.swing.FormItem;
import com.hg.swing.FormPanel;
import com.hg.swing.Resource;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The property panel: a row for each property of the selection (an element, or the paragraphs of
 * a SectionItem), on pages (the element's own properties; place and style). A changed row sets
 * the property on the selection at once. The side panel of the main window follows the window's
 * "selection" property; made with a kind (0 paragraphs and blocks, 4 table cells, 7 tables) it is
 * the panel of more properties that show opens in a dialog (Editor.getPanel). Besides SourceEditor
 * and MenuEditor, the rows' editors (MoreEditor, InputValueEditor, OptionEditor, ItemEditor,
 * DataItemEditor, FontStyleEditor, DataEditor) and listeners are classes of their own.
 */
public class PropertyPanel extends JPanel implements PropertyChangeListener, ActionListener, FocusListener, ChangeListener, Scrollable {
	/**
	 * A type counts as a choice when it occurs anywhere in this comma list, as rowsOf tests it
	 * with indexOf.
	 */
	private static final String CHOICES = "combo,select,list,radio,check,pcheck";
	/**
	 * The values of the input type menu; labels gives each its "doc.input." text where one exists.
	 */
	private static final String[] INPUT_TYPES = { "text", "textarea", "date", "password", "select", "combo", "list", "radio", "check",
			"pcheck", "xselect", "image", "sign", "file", "table", "button", "color", "time", "datetime", "stat", "xlabel", "hidden" };
	/**
	 * The values of an EditAction's type menu, which serve as their own labels.
	 */
	private static final String[] SUB_KINDS = { "", "__template", "__param", "__xdata", "__back", "__front", "__comp", "__report" };
	/**
	 * The single page of a section's rows.
	 */
	private static final String[] PARAGRAPH = { "align", "indent", "lineSpacing", "backColor", "more" };
	/**
	 * The second page of every element except table cells.
	 */
	private static final String[] PLACE = { "left", "top", "width", "height", "rotate", "color", "fillColor", "strokeWidth", "strokeStyle",
			"margin", "layer", "href", "toolTip", "locked" };
	/** The rows of the panels of more properties, by kind. */
	private static final String[][] MORE = new String[8][];
	static {
		MORE[0] = new String[] { "align", "indent", "indentRight", "lineSpacing", "heading", "backColor", "breakPage", "prefix" };
		MORE[4] = new String[] { "fillColor", "color", "line", "strokeWidth", "margin", "align", "valign", "rowSpan", "colSpan" };
		MORE[7] = new String[] { "name", "colWidths", "rowHeights", "headerRows", "inputTable", "expression", "options", "color",
				"strokeWidth", "line" };
	}

	/**
	 * Owns the "selection" property the side panel follows, and receives the updateShape and
	 * refreshView calls of setProperty.
	 */
	public Editor editor;
	/** The selection whose properties are shown: a Shape2, a SectionItem, or null. */
	public Object selected;
	/** The pages of rows; panels[currentIndex] is shown. */
	public JComponent[] panels = new JComponent[2];
	/**
	 * Kept across selections; setSelected falls back to page 0 when the new selection has no page
	 * at this index.
	 */
	public int currentIndex;
	/** -1 for the side panel, else the kind of the panel of more properties. */
	private final int kind;
	/**
	 * The FormItem rows of the pages now built, in page order; getItem, commit and commitRows
	 * search it.
	 */
	private final ArrayList items = new ArrayList();
	/** The value each row showed when it was last loaded or set, by property key. */
	private final HashMap shown = new HashMap();
	private final JLabel title = new JLabel();
	/**
	 * Made only for the side panel (kind < 0), so every use of these buttons is guarded by kind <
	 * 0.
	 */
	private final JToggleButton[] pageButtons = new JToggleButton[2];
	/**
	 * Holds only the page on show, at its top.
	 */
	private final JPanel holder;
	/**
	 * True while setProperty writes a value into a row, so the events that write causes are not
	 * committed back.
	 */
	private boolean updating;

	/** The side panel of the editor, following its selection. */
	public PropertyPanel(Editor editor) {
		// Rows are first built for no selection, and each later "selection" event rebuilds them.
		this(editor, -1);
		editor.addPropertyChangeListener("selection", this);
	}

	/** The panel of more properties of a kind (0 paragraphs and blocks, 4 table cells, 7 tables). */
	public PropertyPanel(Editor editor, int kind) {
		super(new BorderLayout());
		this.editor = editor;
		this.kind = kind;
		holder = new PanelHolder(this);
		holder.setLayout(new BorderLayout());
		JPanel head = new JPanel(new BorderLayout());
		title.setPreferredSize(new Dimension(220, 24));
		head.add(title, BorderLayout.CENTER);
		// Only the side panel gets the two page buttons; a dialog panel has a single fixed page.
		if (kind < 0) {
			JPanel pages = new JPanel(new GridLayout(1, 0));
			ButtonGroup group = new ButtonGroup();
			String[] icons = { "setup", "layout" };
			String[] tips = { "doc.Property", "doc.Layout" };
			for (int i = 0; i < pageButtons.length; i++) {
				pageButtons[i] = new JToggleButton(Messages.get(tips[i]), Resource.getIcon(icons[i]));
				pageButtons[i].addActionListener(this);
				group.add(pageButtons[i]);
				pages.add(pageButtons[i]);
			}
			head.add(pages, BorderLayout.SOUTH);
		}
		add(head, BorderLayout.NORTH);
		add(holder, BorderLayout.CENTER);
		// Starts empty: no rows, no pages and a blank title.
		setSelected(null);
	}

	/** Shows the rows of the selection sel. */
	public void setSelected(Object sel) {
		selected = sel;
		// a sub-document's params row starts from the document's own parameters
		if (sel instanceof FilledOval)
			((FilledOval) sel).loadParams();
		// Rows are rebuilt from nothing on every call; shown is not cleared, but each key built
		// again overwrites its entry.
		items.clear();
		// A dialog panel has one page of its fixed keys; the side panel gets one page (sections,
		// cells), two (elements) or none (no selection).
		String[][] pages = kind >= 0 ? new String[][] { MORE[kind] } : rowsOf(sel);
		for (int i = 0; i < panels.length; i++) {
			panels[i] = null;
			if (i < pages.length) {
				FormPanel page = new FormPanel();
				for (int j = 0; j < pages[i].length; j++) {
					FormItem item = new FormItem(pages[i][j], label(pages[i][j]), createEditor(pages[i][j]), pages[i][j]);
					item.setValue(getProperty(pages[i][j]));
					// shown keeps the text as the row reports it after setValue, so commitRows
					// compares like with like.
					shown.put(pages[i][j], item.getValue());
					items.add(item);
					page.add(item);
				}
				panels[i] = page;
			}
			// With a single page, or none, the buttons are hidden, since there is nothing to
			// switch to.
			if (kind < 0)
				pageButtons[i].setVisible(pages.length > 1);
		}
		title.setText(titleOf(sel));
		// E.g. after the place page of an element (index 1), choosing a section leaves panels[1]
		// null, so page 0 is shown.
		showPage(panels[currentIndex] != null ? currentIndex : 0);
	}

	/** Shows the page index. */
	public void showPage(int index) {
		currentIndex = index;
		holder.removeAll();
		// With no selection there is no page, and the holder stays empty.
		if (panels[index] != null)
			holder.add(panels[index], BorderLayout.NORTH);
		if (kind < 0)
			pageButtons[index].setSelected(true);
		revalidate();
		repaint();
	}

	/** Edits the properties of an element in a dialog. */
	public void show(Shape2 shape) {
		open(shape);
	}

	/** Edits the paragraphs of a section in a dialog. */
	public void show(SectionItem section) {
		open(section);
	}

	private void open(Object sel) {
		setSelected(sel);
		// The dialog blocks until it is closed; commitRows then writes rows typed into but not
		// confirmed.
		JOptionPane.showMessageDialog(editor, this, title.getText(), JOptionPane.PLAIN_MESSAGE);
		commitRows();
	}

	/** The row of a property, or null. */
	public FormItem getItem(String key) {
		for (int i = 0; i < items.size(); i++)
			if (((FormItem) items.get(i)).key.equals(key))
				return (FormItem) items.get(i);
		return null;
	}

	/** The property key of the selection as text ("" when it has none). */
	public String getProperty(String key) {
		ArrayList targets = targets();
		// Read from the first target only: for three paragraphs aligned left, center and center,
		// the row shows left.
		Object value = targets.size() > 0 ? ((ContentNode) targets.get(0)).getAttribute(key) : null;
		return value == null ? "" : value.toString();
	}

	/** Sets a property on the selection and shows it in its row; the element is laid out again. */
	public void setProperty(String key, String value) {
		ArrayList targets = targets();
		// Without targets nothing is set and the row keeps its text.
		if (targets.size() == 0)
			return;
		for (int i = 0; i < targets.size(); i++)
			((ContentNode) targets.get(i)).setAttribute(key, value);
		FormItem item = getItem(key);
		if (item != null) {
			// setValue can fire the row's own events; updating makes commit ignore them instead of
			// writing the value again.
			updating = true;
			try {
				item.setValue(value);
				shown.put(key, item.getValue());
			} finally {
				updating = false;
			}
		}
		// After the attributes change, an element is laid out again; a section's view is refreshed
		// instead.
		if (selected instanceof Shape2)
			editor.updateShape((Shape2) selected, true);
		else if (selected instanceof SectionItem)
			editor.refreshView(((SectionItem) selected).view);
		// another input type takes other rows
		if (key.equals("type") && kind < 0 && selected instanceof FieldShape)
			setSelected(selected);
	}

	/** The fields of the selection's data (a chart's data, an xselect's options); null without. */
	public List getFields() {
		// Only a ChartBox's data or an InputElement's option text is parsed; other selections give
		// null.
		PropertyMap model = selected instanceof Shape2 ? ((Shape2) selected).model : null;
		String data = model instanceof ChartBox ? ((ChartBox) model).data : model instanceof InputElement ? ((InputElement) model).option : null;
		if (data == null || data.trim().length() == 0)
			return null;
		// The text is parsed as a row set, and only its field names are kept, in order.
		RowSet rows = RowSetUtil.parse(data);
		ArrayList fields = new ArrayList();
		for (int i = 0; i < rows.fieldSize(); i++)
			fields.add(rows.fieldAt(i));
		return fields.size() > 0 ? fields : null;
	}

	/** What a property is set on: the paragraphs' formats (sections; blocks in the paragraph panel), else the element's model. */
	private ArrayList targets() {
		ArrayList list = new ArrayList();
		// A section always edits its paragraphs' formats; an element's paragraphs are edited only
		// in the kind 0 panel, so the side panel of a block edits its model instead.
		ArrayList paragraphs = selected instanceof SectionItem ? ((SectionItem) selected).paragraphs
				: kind == 0 && selected instanceof Shape2 ? ((Shape2) selected).paragraphs : null;
		if (paragraphs != null) {
			for (int i = 0; i < paragraphs.size(); i++)
				list.add(((ChildLayer) paragraphs.get(i)).format);
		} else if (selected instanceof Shape2) {
			list.add(((Shape2) selected).model);
		} else if (selected instanceof ContentNode) {
			list.add(selected);
		}
		return list;
	}

	/** The pages of rows of a selection in the side panel. */
	private static String[][] rowsOf(Object sel) {
		if (sel instanceof SectionItem)
			return new String[][] { PARAGRAPH };
		if (!(sel instanceof Shape2))
			return new String[0][];
		PropertyMap model = ((Shape2) sel).model;
		// An element matching none of the classes below still gets its name row and the place
		// page.
		String[] own = { "name" };
		// Model classes are tested before the view classes, so a TableView or CellView whose model
		// matches an earlier class gets that class's rows.
		if (model instanceof InputElement) {
			String type = ((InputElement) model).inputType;
			if (type.equals("xselect"))
				own = new String[] { "name", "type", "value", "option", "dataItem" };
			else if (type.equals("button") || (type.length() > 0 && CHOICES.indexOf(type) >= 0))
				own = new String[] { "name", "type", "value", "option", "format" };
			else
				own = new String[] { "name", "type", "value", "format", "placeholder", "enable" };
		} else if (model instanceof EditAction) {
			own = new String[] { "name", "src", "type", "display", "params" };
		} else if (model instanceof Sketch) {
			own = new String[] { "name", "text", "fontName", "fontStyle", "curved" };
		} else if (model instanceof DictElement) {
			own = new String[] { "name", "item" };
		} else if (model instanceof ChartBox) {
			own = new String[] { "name", "type", "title", "subtitle", "data", "dataRange", "dataItem" };
		} else if (model instanceof BarcodeElement) {
			own = new String[] { "name", "type", "value" };
		} else if (model instanceof ImageBox) {
			own = new String[] { "name", "src", "scaleMode" };
		} else if (model instanceof LabelBox) {
			own = new String[] { "name", "if" };
		} else if (model instanceof ForBox) {
			own = new String[] { "name", "to" };
		} else if (model instanceof Placeholder) {
			own = new String[] { "name", "data" };
		} else if (sel instanceof TableView) {
			own = new String[] { "name", "headerRows", "expression", "more" };
		} else if (sel instanceof CellView) {
			// A cell gets a single page with no place rows.
			return new String[][] { { "fillColor", "align", "valign", "more" } };
		} else if (sel instanceof BlockComponent) {
			own = new String[] { "name", "more" };
		}
		return new String[][] { own, PLACE };
	}

	/** The editor of a row. */
	private JComponent createEditor(String key) {
		PropertyMap model = selected instanceof Shape2 ? ((Shape2) selected).model : null;
		BaseAction row = null;
		// The first matching key wins; keys with no BaseAction row fall through to a colour picker
		// or a plain text field.
		if (key.equals("more")) {
			row = new MoreEditor(this, Messages.get("doc.More"));
			row.textField.setEditable(false);
		} else if (key.equals("name") && model instanceof InputElement) {
			row = new ParamTextAction(editor);
		} else if (key.equals("type") && model instanceof InputElement) {
			row = new MenuEditor(INPUT_TYPES, labels("doc.input.", INPUT_TYPES));
		} else if (key.equals("type") && model instanceof EditAction) {
			row = new MenuEditor(SUB_KINDS, SUB_KINDS);
		} else if (key.equals("value") && model instanceof InputElement) {
			row = new InputValueEditor(this);
		} else if (key.equals("option")) {
			row = new OptionEditor(this);
		} else if (key.equals("item")) {
			row = new ItemEditor(this);
		} else if (key.equals("dataItem")) {
			row = new DataItemEditor(this);
		} else if (key.equals("fontStyle")) {
			row = new FontStyleEditor(this);
		} else if (key.equals("src") && model instanceof EditAction) {
			row = new SourceEditor();
		} else if (key.equals("data")) {
			// The data row of a chart is a DataSelectField; any other data row is a DataEditor.
			row = model instanceof ChartBox ? (BaseAction) new DataSelectField(this) : new DataEditor(this);
		} else if (key.equals("href")) {
			row = new HrefActionDialog(editor);
		} else if (key.equals("text")) {
			row = new TextRow();
		} else if (key.equals("params") || key.equals("prefix")) {
			row = new DocTextAction(editor);
		} else if (key.equals("expression") || key.equals("enable") || key.equals("if")) {
			row = new ExpressionTextAction();
		} else if (key.equals("align")) {
			row = new MenuEditor(new String[] { "left", "center", "right", "justify" }, null);
		} else if (key.equals("valign")) {
			row = new MenuEditor(new String[] { "top", "center", "bottom" }, null);
		} else if (key.equals("display")) {
			row = new MenuEditor(new String[] { "content", "rect" }, null);
		} else if ("locked,curved,breakPage,inputTable".indexOf(key) >= 0) {
			row = new MenuEditor(new String[] { "true", "false" }, new String[] { Messages.get("swing.True"), Messages.get("swing.False") });
		}
		if (row != null) {
			// values of several lines (options, "href\ntarget\nmethod") keep their line breaks
			row.textField.getDocument().putProperty("filterNewlines", Boolean.FALSE);
			// Row editors report edits as a "value" property change, which propertyChange passes
			// to commit.
			row.addPropertyChangeListener("value", this);
			return row;
		}
		// Keys ending in "olor" (color, fillColor, backColor) get a colour picker whose owner is
		// this panel.
		if (key.endsWith("olor") || key.equals("background")) {
			ColorPickerItem color = new ColorPickerItem(null);
			color.owner = this;
			return color;
		}
		// Plain text commits on Enter through actionPerformed and on focus loss through focusLost.
		JTextField field = new JTextField();
		field.getDocument().putProperty("filterNewlines", Boolean.FALSE);
		field.addActionListener(this);
		field.addFocusListener(this);
		return field;
	}

	private static String[] labels(String prefix, String[] values) {
		String[] labels = new String[values.length];
		for (int i = 0; i < values.length; i++)
			labels[i] = Messages.get(prefix + values[i]).startsWith(prefix) ? values[i] : Messages.get(prefix + values[i]);
		return labels;
	}

	/** The label of a property: its text "doc.a.Key", else the key. */
	private static String label(String key) {
		// E.g. "fillColor" looks up "doc.a.FillColor"; if the lookup returns that name unchanged,
		// the label is "fillColor".
		String name = "doc.a." + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		return Messages.get(name).equals(name) ? key : Messages.get(name);
	}

	private static String titleOf(Object sel) {
		if (sel instanceof SectionItem)
			return Messages.get("doc.Paragraph");
		if (!(sel instanceof Shape2))
			return "";
		PropertyMap model = ((Shape2) sel).model;
		// E.g. a model of type "image" named "logo" gives "image: logo"; an unnamed one gives
		// "image".
		return model.type + (model.name.length() > 0 ? ": " + model.name : "");
	}

	/** Sets the property of the row of component c from the row. */
	private void commit(Component c) {
		// Finds the row by its editor component; while updating the loop does not run at all, so a
		// value written by setProperty is not sent back.
		for (int i = 0; i < items.size() && !updating; i++) {
			FormItem item = (FormItem) items.get(i);
			if (item.component == c) {
				setProperty(item.key, item.getValue());
				return;
			}
		}
	}

	/** Sets the rows edited since they were shown (a text not yet committed). */
	private void commitRows() {
		for (int i = 0; i < items.size(); i++) {
			FormItem item = (FormItem) items.get(i);
			String value = item.getValue();
			// "more" is skipped because its row only opens a panel; rows equal to what was shown
			// are left alone, so unchanged rows cause no re-layout.
			if (!item.key.equals("more") && value != null && !value.equals(shown.get(item.key)))
				setProperty(item.key, value);
		}
	}

	public void propertyChange(PropertyChangeEvent e) {
		// A selection event from the editor: pending edits go to the old selection first, then the
		// rows are rebuilt for the new value.
		if (e.getSource() == editor) {
			commitRows();
			setSelected(e.getNewValue());
		} else {
			commit((Component) e.getSource());
		}
	}

	public void actionPerformed(ActionEvent e) {
		// A page button switches pages; any other source is a text field that was confirmed with
		// Enter.
		for (int i = 0; i < pageButtons.length; i++)
			if (e.getSource() == pageButtons[i]) {
				showPage(i);
				return;
			}
		commit((Component) e.getSource());
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		// Leaving a text field commits what was typed.
		commit(e.getComponent());
	}

	public void stateChanged(ChangeEvent e) {
		// Change events from row components commit the same way.
		commit((Component) e.getSource());
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
		// One step scrolls 16 pixels, and a block step scrolls one visible height.
		return 16;
	}

	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
		return visible.height;
	}

	public boolean getScrollableTracksViewportWidth() {
		// The panel follows the viewport width so rows fill it, and scrolls vertically when
		// taller.
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	/** The row of a sub-document's source: choose a file ($1), open the document ($2), embed it ($3). */
	public class SourceEditor extends BaseAction {
		final PropertyPanel outer = PropertyPanel.this;

		SourceEditor() {
			// The icon button chooses a file; the two buttons added after it open or embed the
			// document.
			iconButton.addActionListener(new SourceChooseListener(this));
			JPanel buttons = new JPanel(new GridLayout(1, 0));
			buttons.add(iconButton);
			JButton open = new JButton(Resource.getIcon("edit"));
			open.setToolTipText(Messages.get("doc.CompCDoc"));
			open.addActionListener(new SourceOpenListener(this));
			buttons.add(open);
			JButton embed = new JButton(Resource.getIcon("xdoc"));
			embed.setToolTipText(Messages.get("doc.Embed"));
			embed.addActionListener(new SourceEmbedListener(this));
			buttons.add(embed);
			add(buttons, BorderLayout.EAST);
		}

		protected String getActionName() {
			return "open";
		}

		public void commit() {
			// Passes the row itself, which is the FormItem's component, so commit finds its key.
			outer.commit(this);
		}
	}

	/** A row whose value is picked from a menu of labels ($4); the field shows the value. */
	public class MenuEditor extends BaseAction {
		final PropertyPanel outer = PropertyPanel.this;
		private final String[] values;
		private final String[] labels;
		private final JPopupMenu menu = new JPopupMenu();

		/** labels null: the values are the labels. */
		MenuEditor(String[] values, String[] labels) {
			this.values = values;
			// Labels are indexed in step with values, so label i stands for value i.
			this.labels = labels == null ? values : labels;
			for (int i = 0; i < values.length; i++) {
				JMenuItem item = new JMenuItem(this.labels[i]);
				item.addActionListener(new MenuItemListener(this));
				menu.add(item);
			}
		}

		protected String getActionName() {
			return "expand";
		}

		protected void onButton() {
			// The menu opens just below the text field.
			menu.show(textField, 0, textField.getHeight());
		}

		public String valueForLabel(String label) {
			// A label is matched back to its value; text that is not a label is returned unchanged
			// as a value.
			for (int i = 0; i < labels.length; i++)
				if (labels[i].equals(label))
					return values[i];
			return label;
		}

		public void setSelectedValue(String value) {
			// The field shows the value itself, not its label.
			textField.setText(value);
		}

		public void commit() {
			outer.commit(this);
		}
	}

	/** A text row edited in the text dialog. */
	class TextRow extends BaseAction {
		protected void onButton() {
			// The text dialog edits this row through an EditTarget wrapping it.
			new TextEditDialog(editor).showFor(new com.hg.swing.EditTarget(this));
		}
	}
}
