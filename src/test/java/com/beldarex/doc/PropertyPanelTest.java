/*
 * Checks that the property panel shows rows for whatever is selected in the editor, and that each
 * row writes back to the model, either directly or through the dialog opened by its icon button.
 * Each test gets a fresh Editor built on the event thread, with doc.home pointing at a temporary
 * directory, and puts one element on the root view with select. Dialogs are modal, so whenDialog
 * registers the answer before the button that opens the dialog is clicked; press and item search
 * that dialog's component tree for its buttons and form rows.
 */
package com.beldarex.doc;

import static com.hg.swing.SwingTestUtil.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.hg.swing.BaseAction;
import com.hg.swing.FormItem;
import com.hg.swing.SwingTestUtil;
import com.hg.util.Messages;
import com.hg.util.RowSetUtil;

/** The property side panel following the selection, and the dialogs of its rows. */
class PropertyPanelTest {
	/**
	 * Each test gets a new temporary directory, and doc.home is set to it before the editor is
	 * made.
	 */
	@TempDir
	Path dir;
	Editor editor;
	PaddedBox view;
	PropertyPanel panel;

	@BeforeEach
	void open() throws Exception {
		System.setProperty("doc.home", dir.toString());
		SwingUtilities.invokeAndWait(() -> {
			editor = new Editor(new JFrame());
			view = editor.getRootView();
			panel = editor.propertyPanel;
		});
	}

	/** Puts an element of model on the page and selects it. */
	Shape2 select(PropertyMap model) {
		// Gives the element a 120x30 size before it becomes a shape on the page.
		model.width = 120;
		model.height = 30;
		Shape2 shape = Shape2.create(editor, model);
		view.addFloat(shape);
		shape.selected = true;
		// refreshSelection makes the panel follow the selected shape and fill its rows.
		editor.refreshSelection(view, true);
		return shape;
	}

	BaseAction row(String key) {
		// Casts the panel row's component to BaseAction so tests can reach its text field, icon
		// button and change notice.
		return (BaseAction) panel.getItem(key).component;
	}

	/** Once a dialog shows, runs answer on it (on the event thread). */
	static void whenDialog(Consumer<Window> answer) {
		SwingTestUtil.answer(answer::accept);
	}

	static ArrayList all(Container c, Class type) {
		// Walks the component tree depth first, so matches come in component order and include
		// those in nested containers.
		ArrayList list = new ArrayList();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				list.add(child);
			if (child instanceof Container)
				list.addAll(all((Container) child, type));
		}
		return list;
	}

	/**
	 * Clicks the first button whose text matches exactly, and fails the test when none does.
	 */
	static void press(Window w, String text) {
		for (Object b : all(w, AbstractButton.class))
			if (text.equals(((AbstractButton) b).getText())) {
				((AbstractButton) b).doClick();
				return;
			}
		fail("no button " + text);
	}

	static FormItem item(Window w, String key) {
		for (Object f : all(w, FormItem.class))
			if (((FormItem) f).key.equals(key))
				return (FormItem) f;
		return null;
	}

	@Test
	void selectedTextInputShowsItsRowsAndTheValueRowSetsTheModel() throws Exception {
		onEdt(() -> {
			InputElement input = new InputElement(view.newDocumentModel());
			input.name = "city";
			input.value = "Rome";
			Shape2 field = select(input);
			assertSame(field, panel.selected);
			assertEquals("city", panel.getItem("name").getValue());
			assertEquals("text", panel.getItem("type").getValue());
			assertEquals("Rome", panel.getItem("value").getValue());
			BaseAction value = row("value");
			value.textField.setText("Paris");
			// Setting the text alone does not touch the model; notifyChanged pushes the field's
			// value into input.value.
			value.notifyChanged();
			assertEquals("Paris", input.value);
		});
	}

	@Test
	void typeMenuChangesTheRowsAndTheValueHelperFollowsTheType() throws Exception {
		onEdt(() -> {
			InputElement input = new InputElement(view.newDocumentModel());
			select(input);
			assertNull(panel.getItem("option"), "a text field has no options");
			// the menu of the type row shows labels and stores the value
			new MenuItemListener((PropertyPanel.MenuEditor) row("type")).actionPerformed(
					new java.awt.event.ActionEvent(new JMenuItem(Messages.get("doc.input.select")), 0, ""));
			assertEquals("select", input.inputType);
			assertNotNull(panel.getItem("option"));
			// an empty option list is filled with the default before choosing
			whenDialog(w -> press(w, UIManager.getString("OptionPane.okButtonText")));
			// On an empty option list, the value helper first fills in the localised default
			// options, then takes the first comma field of the first line as the value.
			row("value").iconButton.doClick();
			assertEquals(Messages.get("doc.a.Option"), input.option);
			assertEquals(Messages.get("doc.a.Option").split("\n")[0].split(",")[0], input.value);
			// date types write a placeholder token
			new MenuItemListener((PropertyPanel.MenuEditor) row("type")).actionPerformed(
					new java.awt.event.ActionEvent(new JMenuItem("date"), 0, ""));
			row("value").iconButton.doClick();
			// For a date type, the helper writes the %date% token into both the model and the row.
			assertEquals("%date%", input.value);
			assertEquals("%date%", panel.getItem("value").getValue());
		});
	}

	@Test
	void hyperlinkIsEditedInTheActionDialog() throws Exception {
		PropertyMap box = new PropertyMap(view.newDocumentModel());
		onEdt(() -> select(box));
		whenDialog(w -> {
			((JTextField) item(w, "href").component).setText("page.htm");
			((JComboBox) item(w, "target").component).setSelectedItem("_blank");
			((JComboBox) item(w, "method").component).setSelectedItem("get");
			press(w, UIManager.getString("OptionPane.okButtonText"));
		});
		onEdt(() -> row("href").iconButton.doClick());
		// href is stored as three lines: the link, the target and the method.
		assertEquals("page.htm\n_blank\nget", box.href);
		// a script action keeps only the href; the dialog opens on the stored lines
		whenDialog(w -> {
			assertEquals("get", item(w, "method").getValue());
			((JTextField) item(w, "href").component).setText("js:go()");
			press(w, UIManager.getString("OptionPane.okButtonText"));
		});
		onEdt(() -> row("href").iconButton.doClick());
		// A js: link drops the target and method lines.
		assertEquals("js:go()", box.href);
		// cancel keeps it
		whenDialog(w -> press(w, UIManager.getString("OptionPane.cancelButtonText")));
		onEdt(() -> row("href").iconButton.doClick());
		assertEquals("js:go()", box.href);
	}

	@Test
	void xselectOptionsAreEditedAsAGrid() throws Exception {
		InputElement input = new InputElement(view.newDocumentModel());
		input.inputType = "xselect";
		input.option = "code,name\n1,Apple\n2,Pear";
		onEdt(() -> select(input));
		whenDialog(w -> {
			JTable table = (JTable) all(w, JTable.class).get(0);
			// After OK the option text is rebuilt with its header kept, and the second data row's
			// name, Pear, becomes Plum.
			table.setValueAt("Plum", 2, 1);
			press(w, Messages.get("swing.OK"));
		});
		onEdt(() -> row("option").iconButton.doClick());
		com.hg.data.RowSet rows = RowSetUtil.parse(input.option);
		assertEquals(2, rows.size());
		assertEquals("name", rows.fieldAt(1).name);
		assertEquals("Plum", rows.getCellValue(1, 1));
		assertEquals(input.option, panel.getItem("option").getValue());
	}

	@Test
	void staticTextIsSetInTheTextDialog() throws Exception {
		Sketch text = new Sketch(view.newDocumentModel());
		text.text = "old";
		onEdt(() -> select(text));
		whenDialog(w -> {
			// The text dialog holds a HeaderPanel that opens with the model's text.
			HeaderPanel pane = (HeaderPanel) all(w, HeaderPanel.class).get(0);
			assertEquals("old", pane.getText());
			pane.setText("Hello");
			press(w, Messages.get("swing.OK"));
		});
		onEdt(() -> row("text").iconButton.doClick());
		assertEquals("Hello", text.text);
	}

	@Test
	void subDocumentRowEmbedsTheLinkedDocument() throws Exception {
		File file = dir.resolve("part.xdoc").toFile();
		Document2 part = new Document2();
		Block block = new Block(part);
		TextRun run = block.newRun();
		run.text = "linked text";
		part.blocks.add(block);
		part.params.add(new OptionItem("city", "Paris", ""));
		// The part is saved with one paragraph and a city parameter, so the sub-document row can
		// read both from the file.
		KeywordBuilder.save(part, file.getPath());
		EditAction sub = new EditAction(view.newDocumentModel());
		sub.path = file.getPath();
		onEdt(() -> {
			select(sub);
			assertEquals(file.getPath(), panel.getItem("src").getValue());
			// The params row lists the linked file's parameters as key=value.
			assertEquals("city=Paris", panel.getItem("params").getValue());
			// Embedding loads the file into sub.document and clears the path.
			new SourceEmbedListener((PropertyPanel.SourceEditor) row("src")).actionPerformed(null);
			assertEquals("", sub.path);
			assertEquals("", panel.getItem("src").getValue());
			assertNotNull(sub.document);
			assertTrue(KeywordBuilder.build(sub.document).contains("linked text"));
		});
		// a link that cannot be read is shown as an error and kept
		sub.document = null;
		// Reading a missing file opens an error pane, answered with OK; the path stays and no
		// document is set.
		whenDialog(w -> press(w, UIManager.getString("OptionPane.okButtonText")));
		onEdt(() -> {
			row("src").setValue(dir.resolve("missing.xdoc").toString());
			new SourceEmbedListener((PropertyPanel.SourceEditor) row("src")).actionPerformed(null);
		});
		assertEquals(dir.resolve("missing.xdoc").toString(), sub.path);
		assertNull(sub.document);
	}

	@Test
	void paragraphsTakeTheirRowsAndTheMorePanel() throws Exception {
		onEdt(() -> {
			view.requestFocus();
			editor.setCurrentView(view);
			// With the view focused and nothing selected, the panel shows the paragraph rows of a
			// SectionItem.
			assertTrue(panel.selected instanceof SectionItem);
			((JTextField) panel.getItem("indent").component).setText("12");
			((JTextField) panel.getItem("indent").component).postActionEvent();
			assertEquals(12, ((Block) editor.getDocument().blocks.get(0)).leftIndent);
		});
		whenDialog(w -> {
			JTextField spacing = (JTextField) item(w, "lineSpacing").component;
			spacing.setText("2");
			press(w, UIManager.getString("OptionPane.okButtonText"));
		});
		// The more row opens a dialog of further paragraph settings, and OK writes the line
		// spacing of 2 to the block.
		onEdt(() -> row("more").iconButton.doClick());
		assertEquals(2, ((Block) editor.getDocument().blocks.get(0)).lineSpacing);
	}
}
