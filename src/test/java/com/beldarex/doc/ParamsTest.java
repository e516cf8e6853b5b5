/*
 * Drives the editor's parameter features through real Swing dialogs: adding and renaming in
 * DocParamTree, generating from text and inputs with InnerParamMenu, loading, dragging and editing
 * XML data in XDataSplitPane, and reading values back from RunDialog. One Editor is built on the
 * event thread before all tests, and each test swaps in its own document with open. A modal dialog
 * holds the call that opened it, so a test queues the dialog answers with answer before making
 * that call and then joins the returned thread, which waits until every queued answer has run.
 */
package com.beldarex.doc;

import static com.hg.swing.SwingTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.hg.jpd.DateField;
import com.hg.sql.SqlColumn;
import com.hg.swing.tree.xml.XmlTreeNode;

class ParamsTest {

	/**
	 * Every test shares this editor and replaces its document instead of building a new window.
	 */
	static Editor editor;

	@BeforeAll
	static void start() throws Exception {
		// Swing components are created on the event thread.
		onEdt(() -> editor = new Editor(new JFrame()));
	}

	/** Opens doc in the window, as the document being edited. */
	static Document2 open(String xml) throws Exception {
		Document2 doc = KeywordBuilder.parse(xml);
		onEdt(() -> editor.setDocument(doc));
		// Returns what the editor now holds, so later checks read the same document the editor
		// works on.
		return editor.getDocument();
	}

	/** Fills the parameter dialog with key and closes it with OK, or with "add next". */
	static Consumer<JDialog> param(String key, boolean next) {
		// The nextButton path adds this key and opens the dialog again, so a second answer must be
		// queued for it.
		return d -> {
			ParamEditor p = (ParamEditor) d;
			p.keyField.setText(key);
			if (next)
				p.nextButton.doClick();
			else
				p.commitText();
		};
	}

	/** Fills the element dialog and closes it with OK, asking for another one when more. */
	static Consumer<JDialog> element(String name, String value, boolean more) {
		return d -> {
			// With moreBox selected, the dialog opens again after OK, so one more element answer
			// must be queued.
			ElementEditorDialog e = (ElementEditorDialog) d;
			e.nameField.setText(name);
			e.valueField.setText(value);
			e.moreBox.setSelected(more);
			e.commitText();
		};
	}

	/** Takes the message of an option pane and answers it with the first option (OK or Yes). */
	static Consumer<JDialog> reply(List<Object> messages) {
		return d -> {
			JOptionPane pane = find(d, JOptionPane.class);
			messages.add(pane.getMessage());
			// A pane without custom options takes OK_OPTION, otherwise its first option, which is
			// Yes on a confirm pane; hiding the dialog ends its modal wait.
			pane.setValue(pane.getOptions() == null ? JOptionPane.OK_OPTION : pane.getOptions()[0]);
			d.setVisible(false);
		};
	}

	static String keys(Document2 doc) {
		StringBuilder sb = new StringBuilder();
		// Builds "key:type" pairs joined by commas in list order, such as
		// amount:text,startDate:date, so both the order and the type are checked.
		for (Object o : doc.params)
			sb.append(sb.length() > 0 ? "," : "").append(((OptionItem) o).key).append(':').append(((OptionItem) o).type);
		return sb.toString();
	}

	@Test
	void addedParametersAreCheckedAndARenameFollowsInTheText() throws Exception {
		Document2 doc = open("<xdoc><para><text>Total ${amount} on ${day}</text></para></xdoc>");
		DocParamTree tree = new DocParamTree(editor);
		tree.setDoc(doc);
		List<Object> messages = new ArrayList<>();
		// The first answer clicks add-next with amount and the second closes with startDate; both
		// run during a single addParam call.
		Thread t = answer(param("amount", true), param("startDate", false));
		onEdt(() -> tree.addParam());
		t.join();
		assertEquals("amount:text,startDate:date", keys(doc), "a key ending in date gives a date parameter");

		// Adding amount again is refused with a message pane, which reply answers and records.
		t = answer(param("amount", false), reply(messages));
		onEdt(() -> tree.addParam());
		t.join();
		assertEquals("amount:text,startDate:date", keys(doc));
		assertEquals("Parameter amount already exists", messages.get(0));

		t = answer(param("total", false));
		// Renaming the first parameter to total also rewrites ${amount} in the text, while ${day},
		// which is not a parameter, stays as it is.
		onEdt(() -> tree.editParam(doc.params.get(0)));
		t.join();
		assertEquals("total:text,startDate:date", keys(doc));
		String text = KeywordBuilder.build(editor.getDocument());
		assertTrue(text.contains("Total ${total} on ${day}"), text);

		// Renaming it to the other existing key is refused, and the key total stays.
		t = answer(param("startDate", false), reply(messages));
		onEdt(() -> tree.editParam(doc.params.get(0)));
		t.join();
		assertEquals("total:text,startDate:date", keys(doc), "a clashing new key is taken back");
		assertEquals(2, messages.size());
	}

	@Test
	void aParameterAddedInTheTabIsListedThere() throws Exception {
		open("<xdoc><para><text>x</text></para></xdoc>");
		Thread t = answer(param("name", false));
		// Clicks the localised Add button of the editor's parameter tab.
		onEdt(() -> findButton(editor.paramPanel, com.hg.util.Messages.get("swing.Add")).doClick());
		t.join();
		assertEquals(2, find(editor.paramPanel, FieldTree.class).getRowCount());
	}

	@Test
	void parametersAreGeneratedFromTheTextTheInputsAndTheBuiltIns() throws Exception {
		// The text mixes keys with cases that add nothing: an empty ${}, ${\x}, a repeated ${a}
		// and an unclosed ${c.
		Document2 doc = open("<xdoc><para><text>Sum ${a} and ${b}, ${} ${\\x} ${endDate} ${a} ${c</text></para></xdoc>");
		// b exists beforehand with the value kept, so generation must leave it first and
		// unchanged.
		doc.params.add(new OptionItem("b", "kept"));
		InnerParamMenu menu = new InnerParamMenu(editor);
		int[] changes = { 0 };
		menu.changeListener = e -> changes[0]++;
		menu.generateByExpression();
		// New keys are appended in order of first use, and endDate takes the date type from its
		// ending.
		assertEquals("b:text,a:text,endDate:date", keys(doc));
		assertEquals("kept", ((OptionItem) doc.params.get(0)).value, "an existing parameter is not overwritten");
		assertEquals(1, changes[0]);
		// A second run finds nothing new, so the listener count stays at 1.
		menu.generateByExpression();
		assertEquals(1, changes[0], "nothing new: no change reported");

		Document2 form = new Document2();
		// The form starts with the parameters already made, so generation by input appends after
		// them.
		form.params.addAll(doc.params);
		InputElement qty = new InputElement(form);
		qty.name = "qty";
		qty.inputType = "select";
		qty.option = "1\n2";
		qty.value = "2";
		TableBox items = new TableBox(form);
		items.name = "items";
		items.inputTable = true;
		items.initGrid(1, 1, 96, 24);
		InputElement note = new InputElement(form);
		note.name = "note";
		TableBox plain = new TableBox(form);
		plain.initGrid(1, 1, 96, 24);
		// note sits in a cell of an unnamed plain table, which shows that inputs inside table
		// cells are found while the plain table itself adds nothing.
		plain.children.set(0, new TableCell(note));
		form.shapes.add(qty);
		form.shapes.add(items);
		form.shapes.add(plain);
		onEdt(() -> editor.setDocument(form));
		doc = editor.getDocument();
		menu.generateByInput();
		// A select input gives a select parameter, an input table gives data, and the nested note
		// gives text.
		assertEquals("b:text,a:text,endDate:date,qty:select,items:data,note:text", keys(doc));
		OptionItem q = (OptionItem) doc.params.get(3);
		assertEquals("2", q.value);
		// The select parameter copies the input's value and its newline-separated options.
		assertEquals("1\n2", q.options);

		menu.buildMenu();
		List<Object> messages = new ArrayList<>();
		// Menu entry 0 adds the _xdata parameter of type xdata without a dialog; the same call
		// again opens a message pane, so it runs on the event thread with an answer thread queued.
		menu.addParam(0);
		assertEquals("_xdata", ((OptionItem) doc.params.get(6)).key);
		assertEquals("xdata", ((OptionItem) doc.params.get(6)).type);
		Thread t = answer(reply(messages));
		onEdt(() -> menu.addParam(0));
		t.join();
		assertEquals(7, doc.params.size());
		assertEquals("Parameter _xdata already exists", messages.get(0));
	}

	@Test
	void xmlDataIsLoadedEditedAndDraggedOntoThePageAsItsXPath() throws Exception {
		File f = File.createTempFile("xdata", ".xml");
		f.deleteOnExit();
		// There are three row elements; the second has an id attribute and an extra note child, so
		// its column list differs from the others.
		Files.writeString(f.toPath(), "<rows><row><name>A</name></row><row id=\"7\"><name>B</name><note>x</note></row><row><name>C</name></row></rows>");
		Document2 doc = open("<xdoc><para><text>Data: </text></para></xdoc>");
		XDataSplitPane[] pane = new XDataSplitPane[1];
		onEdt(() -> {
			pane[0] = new XDataSplitPane(editor);
			pane[0].setDocument(doc);
			pane[0].setUrlText(f.getPath());
		});
		// importData loads the file into doc.xdata and appends an _xdata parameter whose value is
		// the path.
		pane[0].importData();
		assertEquals(3, doc.xdata.getRootElement().elements("row").size());
		OptionItem xdata = (OptionItem) doc.params.get(doc.params.size() - 1);
		assertEquals("_xdata", xdata.key);
		assertEquals(f.getPath(), xdata.value);

		ArrayList cols = pane[0].getXPathColumns("/rows/row[2]");
		// An element's columns are its attributes, marked with @, then its child elements, each
		// prefixed by __xpath__; the attribute's ALISE alias is its bare name.
		assertEquals("__xpath__@id,__xpath__name,__xpath__note", names(cols));
		assertEquals("id", ((SqlColumn) cols.get(0)).aliases.get("ALISE"));
		// Repeated children are numbered from 1 and point at their text(), and a leaf element
		// yields only its own text().
		assertEquals("__xpath__row[1]/text(),__xpath__row[2]/text(),__xpath__row[3]/text()", names(pane[0].getXPathColumns("/rows")));
		assertEquals("__xpath__text()", names(pane[0].getXPathColumns("/rows/row[1]/name")));

		// row[2] > name: the root's second row, whose first children are @id and name
		XmlTreeNode row2 = (XmlTreeNode) ((XmlTreeNode) pane[0].xmlTree.tree.getModel().getRoot()).getChildAt(1);
		TreePath name = new TreePath(new Object[] { row2.getParent(), row2, row2.getChildAt(1) });
		Clipboard clip = new Clipboard("drag");
		onEdt(() -> {
			pane[0].xmlTree.tree.setSelectionPath(name);
			// Exporting the selection to a private clipboard gives the Transferable a drag would
			// carry; pasting it in the view writes the node's XPath as a ${...} field.
			pane[0].xmlTree.tree.getTransferHandler().exportToClipboard(pane[0].xmlTree.tree, clip, TransferHandler.COPY);
		});
		Transferable dragged = clip.getContents(null);
		onEdt(() -> editor.getCurrentView().pasteTransferable(dragged, new Point(10, 10)));
		String text = KeywordBuilder.build(editor.getDocument());
		assertTrue(text.contains("${/rows/row[2]/name}"), text);

		onEdt(() -> {
			// Editing must be on for addElement and editSelected; the row itself is selected, so
			// new elements go under it.
			pane[0].setEditingEnabled(true);
			pane[0].xmlTree.tree.setSelectionPath(new TreePath(new Object[] { row2.getParent(), row2 }));
		});
		Thread t = answer(element("price", "9", true), element("unit", "kg", false));
		onEdt(() -> pane[0].addElement());
		t.join();
		org.dom4j.Element r2 = (org.dom4j.Element) doc.xdata.getRootElement().elements().get(1);
		assertEquals("9", r2.elementText("price"));
		assertEquals("kg", r2.elementText("unit"), "add more asks again");
		onEdt(() -> pane[0].xmlTree.tree.setSelectionPath(new TreePath(new Object[] { row2.getParent(), row2, row2.getChildAt(0) })));
		t = answer(element("key", "8", false));
		// Child 0 of the row is the @id attribute; editing it with name key and value 8 renames it
		// and drops id.
		onEdt(() -> pane[0].editSelected());
		t.join();
		assertNull(r2.attribute("id"));
		assertEquals("8", r2.attributeValue("key"), "a renamed attribute");

		onEdt(() -> pane[0].setEditingEnabled(false));
		assertFalse(pane[0].isEditable());
		// Locking disables the editing actions, while the export action stays on.
		assertFalse(pane[0].getActionMap().get("addEle").isEnabled());
		assertTrue(pane[0].getActionMap().get("exp").isEnabled(), "export stays while locked");

		List<Object> messages = new ArrayList<>();
		onEdt(() -> pane[0].xmlTree.tree.setSelectionRow(0));
		t = answer(reply(messages));
		// Row 0 is the root; reply confirms with the first option, and deleting the root sets
		// doc.xdata to null.
		onEdt(() -> pane[0].deleteSelected());
		t.join();
		assertNull(doc.xdata, "deleting the root drops the data");
	}

	@Test
	void editsOfTypedXmlDataReachTheRun() throws Exception {
		Document2 doc = open("<xdoc><para><text>${/orders/order[2]/name}</text></para></xdoc>");
		XDataSplitPane[] pane = new XDataSplitPane[1];
		onEdt(() -> {
			pane[0] = new XDataSplitPane(editor);
			pane[0].setDocument(doc);
			// setUrlText also accepts the XML text itself in place of a path.
			pane[0].setUrlText("<orders><order id=\"1\"><name>Apple</name></order><order id=\"2\"><name>Pear</name></order></orders>");
			pane[0].importData();
			pane[0].setEditingEnabled(true);
			XmlTreeNode order2 = (XmlTreeNode) ((XmlTreeNode) pane[0].xmlTree.tree.getModel().getRoot()).getChildAt(1);
			TreePath name = new TreePath(new Object[] { order2.getParent(), order2, order2.getChildAt(1) });
			pane[0].xmlTree.tree.setSelectionPath(name);
			// valueForPathChanged is the tree model's edit call; changing the name of order 2 to
			// Plum must reach doc.xdata before the run.
			pane[0].xmlTree.tree.getModel().valueForPathChanged(name, "Plum");
		});
		RunDialog[] d = new RunDialog[1];
		onEdt(() -> d[0] = new RunDialog(doc.params, editor));
		// The run takes its values from a RunDialog built on the parameters, so the edited data
		// goes through the same path as a run started by a user.
		assertEquals("Plum", DocRunner.runDocument(null, doc, d[0].getValues()).blocks.get(0).toString());

		// typed rows: the tree shows the first row, and an edit keeps the other rows
		Document2 rows = open("<xdoc><para><text>[${n}]</text></para></xdoc>");
		onEdt(() -> {
			pane[0].setDocument(rows);
			// A JSON array of two objects is loaded as rows; the tree's root is the first row, and
			// its child 0 is n.
			pane[0].setUrlText("[{\"n\":\"A\"},{\"n\":\"B\"}]");
			pane[0].importData();
			pane[0].setEditingEnabled(true);
			XmlTreeNode row = (XmlTreeNode) pane[0].xmlTree.tree.getModel().getRoot();
			TreePath n = new TreePath(new Object[] { row, row.getChildAt(0) });
			pane[0].xmlTree.tree.setSelectionPath(n);
			pane[0].xmlTree.tree.getModel().valueForPathChanged(n, "Z");
			d[0] = new RunDialog(rows.params, editor);
		});
		// The paragraph is produced once per row, giving [Z] from the edited first row and [B]
		// from the untouched second row.
		Document2 out = DocRunner.runDocument(null, rows, d[0].getValues());
		assertEquals("[Z][B]", out.blocks.get(0).toString() + out.blocks.get(1).toString());
	}

	static String names(List cols) {
		// Joins the SqlColumn names with commas, in list order.
		StringBuilder sb = new StringBuilder();
		for (Object c : cols)
			sb.append(sb.length() > 0 ? "," : "").append(((SqlColumn) c).name);
		return sb.toString();
	}

	@Test
	void runDialogReturnsTheValuesTypedIn() throws Exception {
		ArrayList fields = new ArrayList();
		OptionItem name = new OptionItem("name", "x");
		OptionItem pwd = new OptionItem("pwd", "");
		pwd.type = "password";
		OptionItem size = new OptionItem("size", "M");
		size.type = "combo";
		size.options = "S\nM\nL";
		fields.add(name);
		fields.add(pwd);
		fields.add(size);
		// A date parameter gets a DateField, and its text is read through the JTextField inside
		// it.
		OptionItem day = new OptionItem("day", "2024-01-02");
		day.type = "date";
		fields.add(day);
		RunDialog[] d = new RunDialog[1];
		onEdt(() -> d[0] = new RunDialog(fields, editor));
		assertEquals("x", d[0].getValues().get("name"));
		assertEquals("M", d[0].getValues().get("size"));
		assertEquals("2024-01-02", d[0].getValues().get("day"));
		onEdt(() -> {
			find(d[0].getPanel(), JTextField.class).setText("Ann");
			find(d[0].getPanel(), JPasswordField.class).setText("secret");
			find(find(d[0].getPanel(), DateField.class), JTextField.class).setText("2024-05-06");
		});
		// getValues reads what was typed straight from the fields, with no OK press.
		HashMap values = d[0].getValues();
		assertEquals("Ann", values.get("name"));
		assertEquals("secret", values.get("pwd"));
		assertEquals("2024-05-06", values.get("day"));
		HashMap set = new HashMap();
		set.put("size", "L");
		d[0].setValues(set);
		assertEquals("L", d[0].getValues().get("size"));
		assertEquals("Ann", d[0].getValues().get("name"), "a key not given keeps its value");
	}
}
