/*
 * Runs the designer's Editor in a real, shown 1200x800 frame that is built once for all tests. The
 * tests drive its palette, text, paragraph, shape and document tool bars by clicking buttons,
 * picking combo box items or calling their actions on the event dispatch thread. Each test first
 * loads its own small XML document through open, then acts on the current view, and finally walks
 * the resulting document model to check what changed. Modal dialogs are answered by threads
 * started before the click and joined after it. Because the editor is static and shared, no test
 * relies on state left by another.
 */
package com.beldarex.doc;

import static com.hg.swing.SwingTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.hg.swing.MenuButton;
import com.hg.swing.RenderComboBox;
import com.hg.util.Messages;

/** The designer's toolbars, driven through their controls in a shown window. */
class ToolbarsTest {

	/**
	 * One editor serves every test, and open swaps a new document into it each time.
	 */
	static Editor editor;

	@BeforeAll
	static void start() throws Exception {
		// The frame is built on the event dispatch thread. The 1200x800 size leaves room on the
		// page for the drag coordinates the tests use, which reach (400,260).
		onEdt(() -> {
			JFrame frame = new JFrame();
			editor = new Editor(frame);
			frame.setContentPane(editor);
			frame.setSize(1200, 800);
			frame.setVisible(true);
		});
	}

	static Document2 open(String xml) throws Exception {
		// Parsing runs on the calling thread, and only setDocument is handed to the event dispatch
		// thread.
		Document2 doc = KeywordBuilder.parse(xml);
		onEdt(() -> editor.setDocument(doc));
		return doc;
	}

	/** The elements of the document, inline ones included, in document order. */
	static ArrayList elements(ContentNode node, ArrayList list) {
		// Depth first: each child is collected before its own children. Only PropertyMap children
		// are added, but the walk still descends through every node.
		for (int i = 0; i < node.children.size(); i++) {
			ContentNode child = (ContentNode) node.children.get(i);
			if (child instanceof PropertyMap)
				list.add(child);
			elements(child, list);
		}
		return list;
	}

	static ArrayList elements(Document2 doc) {
		ArrayList list = new ArrayList();
		// Flow blocks are walked before floating shapes, and each shape is added ahead of its
		// contents, so first finds an element in the text flow before one in a shape.
		for (Object b : doc.blocks)
			elements((ContentNode) b, list);
		for (Object s : doc.shapes) {
			list.add(s);
			elements((ContentNode) s, list);
		}
		return list;
	}

	static PropertyMap first(Document2 doc, Class kind) {
		// Returns the first element of the given class in that order, or null when there is none.
		for (Object o : elements(doc))
			if (kind.isInstance(o))
				return (PropertyMap) o;
		return null;
	}

	/** Draws with the palette's current tool: a drag on the page, as a user does. */
	static void drag(Cursors view, int x1, int y1, int x2, int y2) {
		// These events go through dispatchEvent, unlike ShapeEditorTest.drag, so the view's
		// registered listeners handle them. All three share one timestamp, and the release carries
		// no button-down mask.
		long t = System.currentTimeMillis();
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, x2, y2, 1, false, MouseEvent.BUTTON1));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, t, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void paletteCreatesTableImageChartAndBarcode() throws Exception {
		open("<xdoc><para><text>x</text></para></xdoc>");
		onEdt(() -> {
			ComponentPalette palette = editor.drawTool;
			PaddedBox page = editor.getRootView();
			editor.setCurrentView(page);
			// gridSize is a static array, so setting it picks a 3x2 table for the next table drag.
			// The assertions below show the palette setting it back to 1x1 afterwards.
			ComponentPalette.gridSize[0] = 3;
			ComponentPalette.gridSize[1] = 2;
			palette.selectIndex(ComponentPalette.TYPE_TABLE);
			// The table tool draws the table over the dragged area, from (150,150) to (400,260).
			drag(page, 150, 150, 400, 260);
			// the palette goes back to Select and the next table is 1x1 again
			assertEquals(ComponentPalette.TYPE_SELECT, palette.getType());
			assertArrayEquals(new int[] { 1, 1 }, ComponentPalette.gridSize);
			// the kinds that ask for more (a picture, data) are made as createShape makes them
			int[] kinds = { ComponentPalette.TYPE_IMAGE, ComponentPalette.TYPE_CHART, ComponentPalette.TYPE_BARCODE };
			for (int i = 0; i < kinds.length; i++)
				page.insertComponent(palette.createComponent(kinds[i]));
		});
		Document2 doc = editor.getDocument();
		TableBox table = (TableBox) first(doc, TableBox.class);
		int rows = 0, cols = 0;
		// Rows and columns are counted as the highest cell index plus one, so a 3x2 table has
		// largest indices of 2 and 1.
		for (Object c : table.children) {
			rows = Math.max(rows, ((PropertyMap) c).row + 1);
			cols = Math.max(cols, ((PropertyMap) c).column + 1);
		}
		assertEquals(3, rows);
		assertEquals(2, cols);
		assertEquals(1, table.headerRows);
		assertNull(table.fillColor);
		assertNotNull(first(doc, ImageBox.class));
		// The chart comes out as a pie with non-empty data, and the barcode as a QRCode holding
		// the text XDOC.
		ChartBox chart = (ChartBox) first(doc, ChartBox.class);
		assertEquals("pie", chart.toMap().get("type"));
		assertFalse(String.valueOf(chart.toMap().get("data")).isEmpty());
		BarcodeElement code = (BarcodeElement) first(doc, BarcodeElement.class);
		assertEquals("QRCode", code.barcodeType);
		assertEquals("XDOC", code.value);
	}

	@Test
	void drawnRectAndLineShowTheirLines() throws Exception {
		for (int kind : new int[] { ComponentPalette.TYPE_RECT, ComponentPalette.TYPE_LINE }) {
			// Each kind starts from a fresh document, so the first match found is the shape just
			// drawn.
			open("<xdoc><para><text>x</text></para></xdoc>");
			onEdt(() -> {
				editor.setCurrentView(editor.getRootView());
				editor.drawTool.selectIndex(kind);
				drag(editor.getRootView(), 150, 150, 300, 230);
			});
			PropertyMap drawn = (PropertyMap) first(editor.getDocument(), kind == ComponentPalette.TYPE_LINE ? EllipseShape.class : PropertyMap.class);
			// The drawn element is rendered to an image and must have more than 50 dark pixels,
			// which shows its line was painted.
			int dark = DocPrepTest.darkPixels(PropertyMap.toImage(drawn));
			assertTrue(dark > 50, "kind " + kind + ": " + dark);
		}
	}

	@Test
	void textBarStylesTheSelection() throws Exception {
		open("<xdoc><para><text>Hello world</text></para></xdoc>");
		onEdt(() -> {
			FlowDoc root = (FlowDoc) editor.getRootView();
			// Selects offsets 0 to 5, the word Hello in the first run, so the style controls apply
			// to it alone.
			root.setSelection(root.new Caret(0, 0, 0), root.new Caret(0, 0, 5));
			editor.setCurrentView(root);
			TextBar bar = editor.formatBar;
			bar.boldButton.doClick();
			find(bar, RenderComboBox.class).setSelectedItem("18");
			find(bar.fontColorButton, MenuButton.class).doClick();
			// Clicking the colour menu button fills its popup. The red swatch is found by a button
			// name holding 0xFF0000 written in decimal, searched in each container of the popup.
			for (java.awt.Component c : find(bar.fontColorButton, MenuButton.class).getPopupMenu().getComponents())
				if (c instanceof java.awt.Container) {
					AbstractButton red = findNamed((java.awt.Container) c, String.valueOf(0xFF0000));
					if (red != null)
						red.doClick();
				}
		});
		Block block = (Block) editor.getDocument().blocks.get(0);
		TextRun hello = null, rest = null;
		// Styling part of the run splits it, so the paragraph is expected to hold separate runs
		// for "Hello" and " world".
		for (Object o : block.children) {
			TextRun run = (TextRun) o;
			if (run.text.equals("Hello"))
				hello = run;
			else if (run.text.equals(" world"))
				rest = run;
		}
		assertTrue(hello.bold);
		assertEquals(18, hello.fontSize);
		assertEquals(Color.RED, hello.color);
		// the rest of the paragraph keeps its style
		assertFalse(rest.bold);
		assertEquals(XFont.defaultFontSize, rest.fontSize);
	}

	/**
	 * Depth-first search for a button by its component name. Returns the first match, or null.
	 */
	static AbstractButton findNamed(java.awt.Container c, String name) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof AbstractButton && name.equals(child.getName()))
				return (AbstractButton) child;
			if (child instanceof java.awt.Container) {
				AbstractButton b = findNamed((java.awt.Container) child, name);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	void paraToolBarCentresAndMakesHeading() throws Exception {
		open("<xdoc><para><text>One</text></para><para><text>Two</text></para></xdoc>");
		onEdt(() -> {
			editor.setCurrentView(editor.getRootView());
			findButton(editor.paragraphBar, Messages.get("doc.AlignCenter")).doClick();
			// Index 2 of the paragraph bar's combo box gives heading level 2, which also switches
			// the paragraph's run to the title font.
			find(editor.paragraphBar, RenderComboBox.class).setSelectedIndex(2);
		});
		Document2 doc = editor.getDocument();
		Block one = (Block) doc.blocks.get(0), two = (Block) doc.blocks.get(1);
		assertEquals("center", one.align);
		assertEquals(2, one.headingLevel);
		assertEquals(XFont.titleFontName, ((TextRun) one.children.get(0)).fontName);
		// only the paragraph at the caret changes
		assertNotEquals("center", two.align);
		assertEquals(0, two.headingLevel);
	}

	@Test
	void shapeBarFillsDashesAndRoundsARectangle() throws Exception {
		open("<xdoc><para><text>x</text></para></xdoc>");
		onEdt(() -> {
			editor.setCurrentView(editor.getRootView());
			Shape2 rect = editor.drawTool.createComponent(ComponentPalette.TYPE_RECT);
			editor.getRootView().insertComponent(rect);
			editor.setCurrentView(rect);
			ShapePropertyBar bar = editor.shapePanel;
			// Picks gradient type 3 from the GradualFill popup, stroke style 2 and arc 8. The
			// model keeps all three as strings.
			bar.gradualButton.doClick();
			findNamed(GradualFill.popupMenu, "3").doClick();
			find(bar, ShapePropertyBar.StrokeStyleIconRenderer.class).setSelectedItem("2");
			find(bar, ArcSlider.class).slider.setValue(8);
		});
		PropertyMap rect = null;
		// An exact class test rather than instanceof, so only plain PropertyMap elements count;
		// the last one found is kept.
		for (Object o : elements(editor.getDocument()))
			if (o.getClass() == PropertyMap.class)
				rect = (PropertyMap) o;
		assertEquals("3", rect.gradientType);
		assertNotNull(rect.fillColor);
		assertEquals("2", rect.strokeStyle);
		assertEquals("8", rect.arc);
	}

	@Test
	void fillColour2OnAnUnfilledRectStartsAGradientFromWhite() throws Exception {
		open("<xdoc><para><text>x</text></para></xdoc>");
		onEdt(() -> {
			editor.setCurrentView(editor.getRootView());
			Shape2 rect = editor.drawTool.createComponent(ComponentPalette.TYPE_RECT);
			// Clearing the fill sets up the case under test: a second fill colour on a shape that
			// has no first one.
			rect.model.fillColor = null;
			editor.getRootView().insertComponent(rect);
			editor.setCurrentView(rect);
			JButton red = new JButton();
			// The chooser takes the colour from the name of the source button, so a detached
			// button named with red in decimal is enough to drive actionPerformed.
			red.setName(String.valueOf(0xFF0000));
			com.hg.swing.ColorChooser chooser = null;
			for (java.awt.Component c : editor.shapePanel.getComponents())
				if ("fillColor2".equals(c.getName()))
					chooser = (com.hg.swing.ColorChooser) c;
			chooser.actionPerformed(new java.awt.event.ActionEvent(red, 0, ""));
			// With no first colour, the gradient starts from white and runs to the picked red.
			assertEquals(Color.WHITE, rect.model.fillColor);
			assertEquals(Color.RED, rect.model.gradientColor);
		});
	}

	@Test
	void theConditionButtonOpensItsDialogWithNothingSelected() throws Exception {
		open("<xdoc><para><text>x</text></para></xdoc>");
		// enabled starts true, so the assertion fails unless the answering thread really found the
		// combo box disabled.
		boolean[] enabled = { true };
		Thread t = answer(d -> {
			enabled[0] = find(d, javax.swing.JComboBox.class).isEnabled();
			d.dispose();
		});
		onEdt(() -> {
			editor.setCurrentView(editor.getRootView());
			findButton(editor.docToolBar, Messages.get("doc.IfAtt")).doClick();
		});
		t.join();
		assertFalse(enabled[0]);
	}

	@Test
	void pageSetupTurnsThePageToA5Landscape() throws Exception {
		open("<xdoc><para><text>x</text></para></xdoc>");
		onEdt(() -> {
			PageSetupDialog setup = new PageSetupDialog(editor);
			// The paper menu is the first item of the page setup popup and the orientation menu
			// the second. Item 1 of the second menu turns the page, as the assertions show.
			JMenu paper = (JMenu) setup.getPopupMenu().getComponent(0);
			for (int i = 0; i < paper.getItemCount(); i++)
				if (paper.getItem(i) != null && paper.getItem(i).getText().equals("A5"))
					paper.getItem(i).doClick();
			JMenu direction = (JMenu) setup.getPopupMenu().getComponent(1);
			direction.getItem(1).doClick();
		});
		PageLayout page = editor.getDocument().getPageLayout();
		// After the turn the width exceeds the height.
		assertEquals(793, page.width);
		assertEquals(559, page.height);
	}

	@Test
	void docToolBarInsertsPageNumberAndWatermark() throws Exception {
		open("<xdoc><para><text>x</text></para></xdoc>");
		onEdt(() -> {
			editor.docToolBar.insertPageNumber("$[page]/$[pages]");
			editor.docToolBar.insertWatermark("Confidential");
		});
		Document2 doc = editor.getDocument();
		// The page number sits in the body layer and the watermark in the back layer, and each is
		// found by its element name.
		PropertyMap page = named(doc.body, "page"), mark = named(doc.back, "watermark");
		assertTrue(page.toString().contains("$[page]/$[pages]"));
		assertEquals("Confidential", ((Sketch) mark).text);
		// the Delete items remove them again
		onEdt(() -> {
			// An empty page number text and the localised Delete label each remove the element
			// rather than insert one.
			editor.docToolBar.insertPageNumber("");
			editor.docToolBar.insertWatermark(Messages.get("swing.Delete"));
		});
		doc = editor.getDocument();
		assertNull(named(doc.body, "page"));
		assertNull(named(doc.back, "watermark"));
	}

	@Test
	void vectorLogoTakesThePathsOfTheSvgFile(@TempDir Path dir) throws Exception {
		File svg = dir.resolve("logo.svg").toFile();
		Files.writeString(svg.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\"><path d=\"M 10 10 L 200 10 L 100 160 Z\"/></svg>");
		open("<xdoc><para><text>x</text></para></xdoc>");
		// insertLogo opens a modal file chooser, so it is posted with invokeLater and not waited
		// for. The test then takes the chooser and approves the SVG from its own event dispatch
		// thread call.
		SwingUtilities.invokeLater(() -> editor.docToolBar.insertLogo(true));
		JFileChooser fc = awaitChooser();
		onEdt(() -> {
			fc.setSelectedFile(svg);
			fc.approveSelection();
		});
		// The logo is added asynchronously, so the test polls up to 100 times, 50 ms apart (about
		// five seconds), before asserting.
		for (int i = 0; i < 100 && named(editor.getDocument().back, "logo") == null; i++)
			Thread.sleep(50);
		// The d attribute of the SVG path is kept verbatim as the Canvas path.
		assertEquals("M 10 10 L 200 10 L 100 160 Z", ((Canvas) named(editor.getDocument().back, "logo")).path);
	}

	static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			// A JMenuItem with exactly this text is returned; otherwise the element's own
			// sub-elements are searched.
			JMenuItem found = e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()) ? (JMenuItem) e : item(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	void tableOfContentsStaysACallAndARunListsTheHeadings() throws Exception {
		// The two level-1 headings Alpha and Beta, with Beta after a page break, are what the
		// contents list must pick up.
		open("<xdoc><para><text></text></para><para heading=\"1\"><text>Alpha</text></para>"
				+ "<para heading=\"1\" breakPage=\"true\"><text>Beta</text></para></xdoc>");
		onEdt(() -> {
			editor.setCurrentView(editor.getRootView());
			// Inserts the item labelled H.....1 from the InsertComp menu, which adds a DocCall
			// element.
			item(((MenuButton) findButton(editor.docToolBar, Messages.get("doc.InsertComp"))).getPopupMenu(), "H.....1").doClick();
		});
		assertNotNull(first(editor.getDocument(), DocCall.class));
		// Running the document with no parameters expands the call. Each heading line must end
		// with a tab and a $[$hp.n] placeholder numbered in heading order.
		String out = KeywordBuilder.build(DocRunner.runDocument(null, editor.getDocument(), new HashMap()));
		assertTrue(out.contains("Alpha\t$[$hp.1]") && out.contains("Beta\t$[$hp.2]"), out);
	}

	@Test
	void aPathDrawnFromTheCharacterMenuIsInsertedAsAGlyph() throws Exception {
		open("<xdoc><para><text>ab</text></para></xdoc>");
		JButton[] path = new JButton[1];
		onEdt(() -> {
			editor.setCurrentView(editor.getRootView());
			// The path button lives in the popup of one of the tool bar's menu buttons and is
			// matched by its tooltip.
			for (java.awt.Component c : editor.docToolBar.getComponents())
				if (c instanceof MenuButton)
					for (java.awt.Component b : ((MenuButton) c).popup.getComponents())
						if (b instanceof JButton && Messages.get("doc.CompPath").equals(((JButton) b).getToolTipText()))
							path[0] = (JButton) b;
		});
		Thread t = answer(d -> {
			findButton(d, Messages.get("doc.PathTool3")).doClick();
			ShapeEditorTest.drag(find(d, ShapeEditor.class), 20, 20, 120, 80);
			findButton(d, javax.swing.UIManager.getString("OptionPane.okButtonText")).doClick();
		});
		// The click opens the path dialog, which the answering thread draws in and confirms. The
		// result is inserted as a GlyphElement.
		onEdt(() -> path[0].doClick());
		t.join();
		assertNotNull(first(editor.getDocument(), GlyphElement.class));
	}

	static PropertyMap named(PropertyMap layer, String name) {
		// Only the direct children of the layer are checked, matched on their name field.
		for (Object o : layer.children)
			if (o instanceof PropertyMap && name.equals(((PropertyMap) o).name))
				return (PropertyMap) o;
		return null;
	}

	@Test
	void convertOnASheetPutsTheFieldInItsCell() throws Exception {
		// In this sheet view document, "Total," sits at row 1, column 0, and an empty cell sits
		// beside it at row 1, column 1.
		open("<xdoc><meta view=\"table\"/><para><xtable colWidths=\"100,100\" rowHeights=\"30,30\"><cell><para><text>Name</text></para></cell>"
				+ "<cell row=\"1\"><para><text>Total,</text></para></cell><cell row=\"1\" col=\"1\"/></xtable></para></xdoc>");
		onEdt(() -> editor.docToolBar.convertAndRefresh());
		String saved = KeywordBuilder.build(editor.getDocument());
		java.util.regex.Matcher cell = java.util.regex.Pattern.compile("<cell[^>]* name=\"Total\"[^>]*>").matcher(saved);
		// The field name drops the trailing comma, and the field lands in the empty neighbour cell
		// at row 1, column 1.
		assertTrue(cell.find() && cell.group().contains(" col=\"1\"") && cell.group().contains(" row=\"1\""), saved);
	}

	@Test
	void convertToFieldsMakesTextAndDateFields() throws Exception {
		// Five fields are expected: Name from the underscores, Date from the bold run whose
		// characters become its format, Tel from the underlined spaces, and one check box per box
		// character.
		open("<xdoc><para><text>Name: ____  </text><text fontStyle=\"bold\">Date: \u5e74 \u6708 \u65e5</text></para>"
				+ "<para><text>Tel </text><text fontStyle=\"underline\">      </text></para>"
				+ "<para><text>\u25a1Yes \u25a1No</text></para></xdoc>");
		onEdt(() -> editor.docToolBar.convertToFields());
		ArrayList inputs = new ArrayList();
		for (Object o : elements(editor.getDocument()))
			if (o instanceof InputElement)
				inputs.add(o);
		assertEquals(5, inputs.size());
		InputElement name = (InputElement) inputs.get(0), date = (InputElement) inputs.get(1);
		assertEquals("Name", name.name);
		assertEquals("text", name.inputType);
		assertEquals("Date", date.name);
		assertEquals("date", date.inputType);
		// The format keeps the run's characters after yyyy, MM and dd, with the d: prefix.
		assertEquals("d:yyyy\u5e74MM\u6708dd\u65e5", date.format);
		// underlined spaces are a line to write on; boxes are check boxes with their labels
		assertEquals("Tel", ((InputElement) inputs.get(2)).name);
		assertEquals("check", ((InputElement) inputs.get(3)).inputType);
		assertEquals("Yes", ((InputElement) inputs.get(3)).option);
		assertEquals("No", ((InputElement) inputs.get(4)).option);
	}

	@Test
	void highlightColoursCodeByLanguage() {
		Document2 doc = new Document2();
		ArrayList blocks = EditorFactory.highlight(doc, "int a = 1; // one\n/* two\nend */ s = \"if\";",
				EditorFactory.getLanguage("java"));
		assertEquals(3, blocks.size());
		ArrayList first = ((Block) blocks.get(0)).children;
		TextRun keyword = (TextRun) first.get(0), comment = (TextRun) first.get(first.size() - 1);
		assertEquals("int", keyword.text);
		assertTrue(keyword.bold);
		assertEquals("// one", comment.text);
		// a block comment goes on over the next line; a keyword in a string stays a string
		TextRun end = (TextRun) ((Block) blocks.get(2)).children.get(0);
		assertEquals("end */", end.text);
		assertEquals(comment.color, end.color);
		ArrayList last = ((Block) blocks.get(2)).children;
		assertEquals("\"if\"", ((TextRun) last.get(last.size() - 2)).text);
		assertFalse(((TextRun) last.get(last.size() - 2)).bold);
		// The lookup accepts js as an alias and returns the same language object as javascript.
		assertSame(EditorFactory.getLanguage("javascript"), EditorFactory.getLanguage("js"));
		// no language: the lines as they are
		assertEquals("int a = 1; // one", ((TextRun) ((Block) EditorFactory.highlight(doc, "int a = 1; // one", null).get(0)).children.get(0)).text);
	}
}
