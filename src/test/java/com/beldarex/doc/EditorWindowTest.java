/*
 * Drives a real Editor and its root view on the Swing event thread. Tests feed synthetic key and
 * mouse events straight to the view and read results from the view's text and the editor's
 * document model. Each test gets a fresh editor from open, with doc.home set to the test's temp
 * directory. Tests that show a modal dialog start an answering thread before the call that opens
 * it and join that thread afterwards, because the dialog holds the calling event-thread code until
 * answered. Helpers build carets, selections and 60 by 40 black boxes.
 */
package com.beldarex.doc;

import static com.hg.swing.SwingTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.hg.swing.DragPayload;
import com.hg.swing.ImageSelection;

/** The main window's editing: typing, styles, paragraphs, clipboard, arrange, find, undo, files. */
class EditorWindowTest {
	@TempDir
	Path dir;
	/**
	 * Set on the event thread in open and used by every helper; view is the editor's root view.
	 */
	Editor editor;
	PaddedBox view;

	@BeforeEach
	void open() throws Exception {
		// Set before the editor is built; largeDocumentsUndoFromTheirSnapshotFile later expects
		// files under ComboUtils.homeDir() in tmp.
		System.setProperty("doc.home", dir.toString());
		// invokeAndWait builds the components on the event thread and returns only when they are
		// ready.
		SwingUtilities.invokeAndWait(() -> {
			editor = new Editor(new JFrame());
			view = editor.getRootView();
		});
	}

	/** Key events go to the view's key listener, as from the keyboard to the focused view. */
	void key(KeyEvent e) {
		// Only keyTyped and keyPressed are called. No key-released event is sent, so listeners
		// that act on release are never reached.
		for (java.awt.event.KeyListener l : view.getKeyListeners()) {
			if (e.getID() == KeyEvent.KEY_TYPED)
				l.keyTyped(e);
			else
				l.keyPressed(e);
		}
	}

	/**
	 * Each character becomes a KEY_TYPED event with VK_UNDEFINED. The tests type newline for Enter
	 * and tab for Tab this way.
	 */
	void type(String text) {
		for (int i = 0; i < text.length(); i++)
			key(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(i)));
	}

	/**
	 * Row, item and offset pick a line, an item in that line and a character in that item. The
	 * caret goes to the selection's end, as after a drag to the right.
	 */
	void select(int row, int item, int from, int to) {
		view.setSelection(view.new Caret(row, item, from), view.new Caret(row, item, to));
		view.caret = view.new Caret(row, item, to);
	}

	/**
	 * Returns the block's live child list, not a copy.
	 */
	static ArrayList runs(Block block) {
		return block.children;
	}

	@Test
	void typedTextTakesABoldWordAndEnterSplitsTheParagraph() throws Exception {
		onEdt(() -> {
			type("hello world");
			assertEquals("hello world", view.buildText());
			// Offsets 6 to 11 cover world.
			select(0, 0, 6, 11);
			view.applyStyle("fontBold", "true");
			Block block = (Block) editor.getDocument().blocks.get(0);
			// applyStyle splits the run at the selection edge, leaving hello not bold and world
			// bold.
			assertEquals("hello ", ((TextRun) runs(block).get(0)).text);
			assertFalse(((TextRun) runs(block).get(0)).bold);
			assertEquals("world", ((TextRun) runs(block).get(1)).text);
			assertTrue(((TextRun) runs(block).get(1)).bold);
			// Offset 5 is just after hello and before the space, so Enter moves the space to the
			// start of the second paragraph.
			view.caret = view.new Caret(0, 0, 5);
			type("\n");
			assertEquals("hello\n world", view.buildText());
			assertEquals(2, editor.getDocument().blocks.size());
			// In the new paragraph, child 0 is that plain space and child 1 the bold world.
			assertTrue(((TextRun) ((Block) editor.getDocument().blocks.get(1)).children.get(1)).bold);
		});
	}

	@Test
	void runsThatDifferOnlyInLetterSpacingStayApart() throws Exception {
		Document2 doc = KeywordBuilder.parse("<xdoc><para><text>Hello</text><text letterSpacing=\"20\"> world</text></para></xdoc>");
		onEdt(() -> editor.setDocument(doc));
		Block block = (Block) editor.getDocument().blocks.get(0);
		// The runs differ only in letterSpacing, yet loading the document into the editor keeps
		// them as two runs.
		assertEquals(2, runs(block).size());
		assertEquals(20, ((TextRun) runs(block).get(1)).letterSpacing);
	}

	@Test
	void copiedSelectionPastesAtTheCaret() throws Exception {
		onEdt(() -> {
			type("abc xyz");
			select(0, 0, 0, 3);
			// The selection, offsets 0 to 3, is abc.
			view.copyAsDocument();
			// Caret and drag anchor both sit at 7, the end of abc xyz, and selections are cleared,
			// so paste inserts instead of replacing.
			view.caret = view.new Caret(0, 0, 7);
			view.dragAnchor = view.new Caret(0, 0, 7);
			view.clearAllSelections();
			view.paste();
			assertEquals("abc xyzabc", view.buildText());
		});
	}

	@org.junit.jupiter.params.ParameterizedTest
	@org.junit.jupiter.params.provider.ValueSource(strings = { "json", "xml" })
	void textCopiedAsJsonOrXmlPastesAsItsParagraphs(String format) throws Exception {
		onEdt(() -> {
			// The newline makes two paragraphs, so selectAll copies both.
			type("ab\ncd");
			view.selectAll();
			view.copyAs(format);
			// Row 1, offset 2 is the end of cd.
			view.caret = view.new Caret(1, 0, 2);
			view.dragAnchor = view.caret;
			view.clearAllSelections();
		});
		// Pasting JSON or XML shows a dialog. The answering thread starts first, and paste runs in
		// its own onEdt call so the dialog can open while the answer waits.
		Thread t = com.hg.swing.SwingTestUtil.answer(ParamsTest.reply(new ArrayList<>()));
		onEdt(() -> view.paste());
		t.join();
		// The copied paragraphs join at the caret: ab continues cd, the copied cd becomes a new
		// line, and no float is added.
		assertEquals("ab\ncdab\ncd", view.buildText());
		assertEquals(0, editor.getDocument().shapes.size());
	}

	@Test
	void anElementAloneIsCopiedAndPasted() throws Exception {
		onEdt(() -> {
			// The box is added to the document and inserted into the view before selectAll, so the
			// copy holds just that element.
			Shape2 box = Shape2.create(editor, rect(0, 0));
			editor.addElement(box);
			view.insertComponent(box);
			view.selectAll();
			view.copyAsDocument();
			view.clearAllSelections();
			view.paste();
			// The original and the pasted copy are both back shapes.
			assertEquals(2, view.backShapes.size());
		});
	}

	@Test
	void copyGivesThePlainTextFlavourAsText() throws Exception {
		onEdt(() -> {
			type("gamma XdeltaZ");
			view.selectAll();
			view.copyAsDocument();
		});
		// Read after onEdt returns; the plain-text flavour holds the selected text unchanged.
		assertEquals("gamma XdeltaZ", com.hg.swing.SwingTestUtil.clipboard());
	}

	@Test
	void undoAfterCutAndPasteStepsBackThroughEach() throws Exception {
		onEdt(() -> {
			type("Menu test");
			// Offsets 5 to 9 cover test, which the cut removes and the paste puts back.
			select(0, 0, 5, 9);
			view.cutSelection();
			view.paste();
			// The first undo takes back the paste and the second the cut.
			editor.undo();
			assertEquals("Menu ", editor.getRootView().buildText());
			editor.undo();
			assertEquals("Menu test", editor.getRootView().buildText());
		});
	}

	@Test
	void imageOnTheClipboardPastesAsAnImageElement() throws Exception {
		onEdt(() -> {
			// Replaces the system clipboard's contents with a 40 by 30 image.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)), null);
			view.paste();
		});
		// The pasted image element takes the image's pixel width.
		assertEquals(40, ToolbarsTest.first(editor.getDocument(), ImageBox.class).width);
	}

	/** Pastes file as a dropped file list, taking the choice-th option of the dialog it asks. */
	void pasteChoosing(File file, int choice) throws Exception {
		// Picks the choice-th entry of the option pane and confirms with OK. It starts before the
		// paste so that it is waiting when the dialog opens.
		Thread t = answer(d -> {
			JOptionPane pane = find(d, JOptionPane.class);
			pane.setInputValue(pane.getSelectionValues()[choice]);
			pane.setValue(JOptionPane.OK_OPTION);
		});
		// A file-list flavour holding one file imitates a drop of that file at the caret.
		onEdt(() -> view.pasteTransferable(new DragPayload(new Object[] { List.of(file) }, new DataFlavor[] { DataFlavor.javaFileListFlavor }), view.getCaretPoint()));
		t.join();
	}

	@Test
	void pastedXdocFileIsAskedForThenPastedOrLinked() throws Exception {
		File part = dir.resolve("part.xdoc").toFile();
		// Saves a two-paragraph document into the temp directory.
		KeywordBuilder.save(KeywordBuilder.parse("<xdoc><para><text>one</text></para><para><text>two</text></para></xdoc>"), part.getPath());
		pasteChoosing(part, 0);
		// the Paste choice reads the document in the background
		String[] text = { "" };
		// Polls up to 100 times, 50 ms apart, about five seconds in all, reading the text on the
		// event thread each time.
		for (int i = 0; i < 100 && !text[0].contains("two"); i++) {
			Thread.sleep(50);
			onEdt(() -> text[0] = view.buildText());
		}
		assertEquals("one\ntwo", text[0]);
		// the Link choice inserts a call element that names the file
		pasteChoosing(part, 1);
		// Checks only that the saved XML names the file's path somewhere.
		assertTrue(KeywordBuilder.build(editor.getDocument()).contains(part.getPath()));
	}

	@Test
	void popupConvertSelectsTheNewElement() throws Exception {
		onEdt(() -> {
			// Both boxes float, and a is selected and made current before the popup's ellipse
			// entry is clicked.
			Shape2 a = Shape2.create(editor, rect(40, 40)), b = Shape2.create(editor, rect(60, 60));
			view.addFloat(a);
			view.addFloat(b);
			a.selected = true;
			editor.refreshSelection(null, true);
			editor.setCurrentView(a);
			ToolbarsTest.item(editor.popupMenu, "ellipse").doClick();
			// Converting replaces a with a new shape, which becomes both the first selected shape
			// and the current view.
			Shape2 made = editor.shapeSelection.getFirst();
			assertNotSame(a, made);
			assertSame(made, editor.getCurrentView());
		});
	}

	@Test
	void droppedElementsAndWebLinksArrive() throws Exception {
		onEdt(() -> {
			// an element made by a drag type of the Data tab or the field tree
			view.pasteTransferable(new DragPayload(new Object[] { new String[] { "<img src=\"${/list/row[1]/pic}\" width=\"40\" height=\"30\"/>" } },
					new DataFlavor[] { ClipFlavors.SHAPES }), view.getCaretPoint());
			// The count covers both lists, so the element may land among back or float shapes.
			assertEquals(1, view.backShapes.size() + view.floatShapes.size());
			// a web link comes as an empty file list beside its text
			view.pasteTransferable(new DragPayload(new Object[] { List.of(), "http://127.0.0.1/red.png" },
					new DataFlavor[] { DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor }), view.getCaretPoint());
			// The link's text goes into the paragraph as text.
			assertTrue(view.buildText().contains("http://127.0.0.1/red.png"), view.buildText());
		});
	}

	@Test
	void undoKeepsTheCaretAndTabOnASelectionIsOneStep() throws Exception {
		onEdt(() -> {
			// Undo straight after typing takes back only the last character, d, and the caret
			// stays at the end, so X follows c.
			type("ab\ncd");
			editor.undo();
			type("X");
			assertEquals("ab\ncX", view.buildText());
			view.selectAll();
			// Tab over a selection indents the paragraphs by 10 instead of typing a tab.
			type("\t");
			assertEquals(10, ((Block) editor.getDocument().blocks.get(1)).leftIndent);
			// One undo removes the whole indent and leaves the text as it was.
			editor.undo();
			assertEquals(0, ((Block) editor.getDocument().blocks.get(1)).leftIndent);
			assertEquals("ab\ncX", view.buildText());
		});
	}

	@Test
	void dragSelectedFloatsComeToTheFront() throws Exception {
		onEdt(() -> {
			Shape2 a = Shape2.create(editor, rect(40, 40));
			Shape2 b = Shape2.create(editor, rect(80, 80));
			view.addFloat(a);
			view.addFloat(b);
			// Dragging from 10,10 to 300,300 draws a selection rectangle that covers both boxes.
			mouse(MouseEvent.MOUSE_PRESSED, 10, 10, 0);
			mouse(MouseEvent.MOUSE_DRAGGED, 300, 300, InputEvent.BUTTON1_DOWN_MASK);
			mouse(MouseEvent.MOUSE_RELEASED, 300, 300, 0);
			assertTrue(a.selected && b.selected);
			// bringToFront moves a to the end of floatShapes and of the document's shapes. In
			// Swing a lower z-order index paints on top, hence the comparison below.
			view.bringToFront(a);
			assertSame(a, view.floatShapes.get(1));
			assertTrue(view.getComponentZOrder(a) < view.getComponentZOrder(b), "a is painted over b");
			assertSame(a.model, editor.getDocument().shapes.get(1));
		});
	}

	@Test
	void removingSelectedFloatsPassesOverAHiddenOne() throws Exception {
		Shape2[] s = new Shape2[2];
		onEdt(() -> {
			// The first float is a HiddenShape, and both floats are marked selected.
			s[0] = new HiddenShape(editor, rect(40, 40), null);
			s[1] = Shape2.create(editor, rect(80, 80));
			view.addFloat(s[0]);
			view.addFloat(s[1]);
			s[0].selected = s[1].selected = true;
		});
		// off the event thread, so a loop that does not end fails only this test
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> view.removeSelectedFloats());
		// Only the hidden float remains in the list; the other one is removed.
		assertEquals(List.of(s[0]), view.floatShapes);
	}

	/**
	 * A 60 by 40 black box at left, top in the view's document model, for tests to wrap in a
	 * Shape2.
	 */
	PropertyMap rect(int left, int top) {
		PropertyMap box = new PropertyMap(view.newDocumentModel());
		box.color = java.awt.Color.BLACK;
		box.left = left;
		box.top = top;
		box.width = 60;
		box.height = 40;
		return box;
	}

	void mouse(int id, int x, int y, int mods) {
		// Drag events carry no button, only the BUTTON1_DOWN_MASK modifier the caller passes;
		// press and release carry BUTTON1 with a click count of 1.
		view.dispatchEvent(new MouseEvent(view, id, 0, mods, x, y, 1, false, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
	}

	@Test
	void findSelectsAWordAndReplaceChangesEveryOne() throws Exception {
		onEdt(() -> {
			type("the cat and the dog");
			// With true the search ignores case, so DOG finds dog at offsets 16 to 19; with false
			// it finds nothing.
			assertTrue(view.findFirst("DOG", true));
			assertEquals(16, view.selection.start.charOffset);
			assertEquals(19, view.selection.end.charOffset);
			assertFalse(view.findFirst("DOG", false));
			// Every the is replaced, two of them here.
			view.replaceText("the", "a", 0);
			assertEquals("a cat and a dog", view.buildText());
		});
	}

	@Test
	void undoRestoresTheTextBeforeTheChange() throws Exception {
		onEdt(() -> {
			type("abc");
			select(0, 0, 0, 3);
			// Backspace with the whole text selected deletes it, and changed() then records that
			// state for undo.
			key(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, '\b'));
			editor.changed();
			assertEquals("", view.buildText());
			// The first undo brings back abc, and the second steps back once more, to ab.
			editor.undo();
			assertEquals("abc", editor.getRootView().buildText());
			editor.undo();
			assertEquals("ab", editor.getRootView().buildText());
		});
	}

	@Test
	void largeDocumentsUndoFromTheirSnapshotFile() throws Exception {
		onEdt(() -> {
			// Ten blank lines between x and y make 12 paragraphs.
			type("x\n\n\n\n\n\n\n\n\n\n\ny");
			assertEquals(12, view.paragraphs.size());
			editor.changed();
			type("z");
			editor.changed();
			// Per the assertion message, undo states of a document this size are written as files
			// under the home directory's tmp.
			assertTrue(new File(ComboUtils.homeDir(), "tmp").list().length > 0, "snapshots of the larger document are files");
			editor.undo();
			// Undo brings back the state before z.
			assertTrue(editor.getRootView().buildText().endsWith("\ny"));
		});
	}

	@Test
	void completionOffersParametersPageValuesAndFunctions() throws Exception {
		onEdt(() -> {
			// The parameter added to the model is what ${ offers.
			view.newDocumentModel().params.add(new OptionItem("name", ""));
			FuncListPopup popup = new FuncListPopup(editor);
			assertEquals(java.util.Arrays.asList("name"), popup.entries("${"));
			// After [ the page values are offered, pages among them.
			assertTrue(popup.entries("[").contains("pages"));
			com.hg.sql.FunctionRegistry.funcClasses.put("ZZTEST", "x");
			// A function registered as ZZTEST is offered inside an open ${ but not after a closed
			// one, and it is removed from the registry at the end.
			assertTrue(popup.entries("a ${row").contains("ZZTEST()"), "inside an open expression");
			assertTrue(popup.entries("${a} row").isEmpty(), "after a closed expression");
			com.hg.sql.FunctionRegistry.funcClasses.remove("ZZTEST");
		});
	}

	@Test
	void linesBreakAtSpacesAndWriteBackAsRuns() throws Exception {
		onEdt(() -> {
			ChildLayer p = (ChildLayer) view.paragraphs.get(0);
			TextStyle t = (TextStyle) p.items.get(0);
			t.setText("aaaa bbbb cccc");
			// measureRange(0, 11) is the width of aaaa bbbb c, too narrow for the whole text.
			// Layout breaks at the last space that fits, giving two lines with the space kept at
			// the end of the first.
			ArrayList lines = p.layout(t.measureRange(0, 11));
			assertEquals(2, lines.size());
			assertEquals("aaaa bbbb ", ((TextStyle) ((TextLine) lines.get(0)).items.get(0)).getText());
			assertEquals("cccc", ((TextStyle) ((TextLine) lines.get(1)).items.get(0)).getText());
			// same-styled pieces become one run again
			Block block = p.toBox();
			assertEquals(1, block.children.size());
			assertEquals("aaaa bbbb cccc", ((TextRun) block.children.get(0)).text);
			// a cut keeps the head in the line and gives the tail; a shape at offset 0 goes to the tail
			TextLine line = new TextLine(p);
			TextStyle x = new TextStyle(p);
			x.setText("xy");
			Shape2 s = Shape2.create(editor, rect(0, 0));
			line.items.add(x);
			line.items.add(s);
			// splitAt(0, 1) cuts item 0 after one character: x stays, and y plus everything after
			// it, the shape included, goes to the tail.
			ArrayList tail = line.splitAt(0, 1);
			assertEquals("x", ((TextStyle) line.items.get(0)).getText());
			assertEquals(1, line.items.size());
			assertEquals("y", ((TextStyle) tail.get(0)).getText());
			assertSame(s, tail.get(1));
			line.items.add(s);
			// splitAt(1, 0) cuts at the shape's own start, so the tail begins with an empty text
			// item followed by the shape.
			tail = line.splitAt(1, 0);
			assertSame(s, tail.get(1));
			assertEquals("", ((TextStyle) tail.get(0)).getText());
		});
	}

	@Test
	void anInlineElementAfterTheCaretGoesToOneLineOnly() throws Exception {
		onEdt(() -> {
			type("ab");
			Shape2 s = Shape2.create(editor, rect(0, 0));
			view.insertInline(s);
			view.caret = view.new Caret(0, 1, 0);
			// Item 1, offset 0 is just before the shape. Pasting two lines moves the shape to the
			// second line, and only that line holds it.
			view.pasteText("x\ny");
			assertEquals(List.of(0, 1), rowsHolding(s));
			view.caret = view.new Caret(1, ((TextLine) view.lines.get(1)).items.indexOf(s), 0);
			type("\n");
			assertEquals(List.of(0, 0, 1), rowsHolding(s));
		});
	}

	/** How often each line holds item. */
	List<Integer> rowsHolding(Object item) {
		// frequency counts repeats, so a shape listed twice in one line shows as 2.
		List<Integer> counts = new ArrayList<>();
		for (Object line : view.lines)
			counts.add(java.util.Collections.frequency(((TextLine) line).items, item));
		return counts;
	}

	@Test
	void pageMarksAreNamedElementsOfTheLayers() throws Exception {
		onEdt(() -> {
			Document2 doc = view.newDocumentModel();
			view.setPageNumber("$[page]");
			// A second page number replaces the first instead of adding one.
			view.setPageNumber("- $[page] -");
			int count = 0;
			for (int i = 0; i < doc.body.children.size(); i++)
				if (((PropertyMap) doc.body.children.get(i)).name.equals("page")) {
					count++;
					assertEquals("- $[page] -", doc.body.children.get(i).toString());
				}
			assertEquals(1, count);
			// An empty string removes the page element.
			view.setPageNumber("");
			assertNull(doc.body.findBox("page"));
			// righttop puts a barcode holding code on the front layer, in the right half and top
			// half of the page.
			view.setProperty("righttop", "code");
			BarcodeElement code = (BarcodeElement) doc.front.findBox("barcode");
			assertEquals("code", code.value);
			assertTrue(code.left > doc.getPageLayout().width / 2 && code.top < doc.getPageLayout().height / 2);
			// An empty position and value remove it again.
			view.setProperty("", "");
			assertNull(doc.front.findBox("barcode"));
		});
	}

	@Test
	void menuShortcutsReachTextFieldsButNotTheirOwnKeys() throws Exception {
		onEdt(() -> {
			JTextField field = new JTextField();
			// The listener built by KeyBindings is called directly with events whose source is a
			// text field.
			java.awt.event.KeyListener keys = KeyBindings.createListener(editor);
			final int[] runs = new int[2];
			JMenuItem item = editor.frame.getJMenuBar().getMenu(0).add(new JMenuItem("t"));
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
			item.addActionListener(e -> runs[0]++);
			JMenuItem copyItem = editor.frame.getJMenuBar().getMenu(0).add(new JMenuItem("c"));
			copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
			copyItem.addActionListener(e -> runs[1]++);
			KeyEvent f9 = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED);
			// F9 means nothing to a text field, so it runs the menu item and is consumed.
			keys.keyPressed(f9);
			assertEquals(1, runs[0]);
			assertTrue(f9.isConsumed());
			KeyEvent copy = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, KeyEvent.CHAR_UNDEFINED);
			// Ctrl+C is left to the field: the menu item does not run and the event is not
			// consumed.
			keys.keyPressed(copy);
			assertEquals(0, runs[1], "Ctrl+C stays the field's copy");
			assertFalse(copy.isConsumed());
		});
	}

	@Test
	void editContentShowsTheBodyLayerWhereThePagesPaintIt() throws Exception {
		Object[] shown = new Object[3];
		// Inspects the dialog that editContent opens: records the header view's bounds, the
		// editor's bounds and the float count, then hides the dialog.
		Thread t = answer(d -> {
			DocumentPanel panel = find(d, DocumentPanel.class);
			shown[0] = panel.getModel().headerView.getBounds();
			shown[1] = panel.editor.getBounds();
			shown[2] = panel.editor.floatShapes.size();
			d.setVisible(false);
		});
		onEdt(() -> {
			// Sets a page number first, so the body layer has one float to show.
			view.setPageNumber("$[page]");
			editor.editContent(view.pageShape);
		});
		t.join();
		assertEquals(shown[0], shown[1], "the body is edited over the whole page");
		assertEquals(1, shown[2], "with the page number");
	}

	@Test
	void pageDownAndPageUpMoveTheCaretAScreen() throws Exception {
		// 120 one-line paragraphs fill three pages at the frame size set below.
		StringBuilder xml = new StringBuilder("<xdoc>");
		for (int i = 0; i < 120; i++)
			xml.append("<para><text>line ").append(i).append("</text></para>");
		Document2 doc = KeywordBuilder.parse(xml.append("</xdoc>").toString());
		onEdt(() -> {
			editor.setDocument(doc);
			// The editor must sit in a sized, validated frame so that the visible rectangle and
			// the page count are real.
			editor.frame.setContentPane(editor);
			editor.frame.pack();
			editor.frame.setSize(1024, 768);
			editor.frame.validate();
			assertEquals(3, view.getPageCount());
			// Row 2, offset 3 is inside the third line's text. x is kept to check that paging
			// keeps the horizontal position.
			view.caret = view.new Caret(2, 0, 3);
			int x = view.getCaretPoint().x;
			key(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
			// Page Down moves more than 20 rows and scrolls the caret into view.
			assertTrue(view.caret.row > 20, "row " + view.caret.row);
			assertEquals(x, view.getCaretPoint().x);
			assertTrue(view.getVisibleRect().contains(view.getCaretPoint()), "scrolled into view");
			key(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED));
			// Page Up brings the caret back to the top rows.
			assertTrue(view.caret.row <= 2, "row " + view.caret.row);
			editor.frame.dispose();
		});
	}

	@Test
	void boundsAndUnitsConvert() throws Exception {
		onEdt(() -> {
			Rectangle r = new Rectangle(1, 2, 3, 4);
			BoundsRef ref = new BoundsRef(r);
			// setBounds writes through to the rectangle passed in.
			ref.setBounds(5, 6, 7, 8);
			assertEquals(new Rectangle(5, 6, 7, 8), r);
			// At zoom 1, 96 pixels show as 96px; at zoom 2 the same 96 pixels show as 48px.
			assertEquals("96px", editor.toUnitString(96));
			editor.setZoom(2);
			assertEquals("48px", editor.toUnitString(96));
			// At zoom 2, 100 units are 200 pixels, and 100 pixels are 50 units.
			assertEquals(200, editor.toPixels(100.0));
			assertEquals(50, editor.fromPixels(100));
		});
	}
}
