/*
 * Drives the editor's preview through Swing. open builds an Editor for each test, preview hands it
 * a Document2 and opens the preview, and waitFor polls until the DocPanel's viewer has pages. All
 * Swing access goes through invokeAndWait, including the checks inside waitFor. close disposes
 * every window, so frames left by one test are not found by the next test's window search.
 */
package com.beldarex.doc;

import static com.hg.swing.SwingTestUtil.find;
import static org.junit.jupiter.api.Assertions.*;

import com.hg.jpd.JpdViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Preview (DocPanel, JpdBuilder), run of the form data (RunListener, DocPreviewer), edit result, print. */
class DocPanelTest {
	/**
	 * Used as doc.home for every test.
	 */
	@TempDir
	Path dir;
	Editor editor;

	@BeforeEach
	void open() throws Exception {
		System.setProperty("doc.home", dir.toString());
		// The editor is built on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> editor = new Editor(new JFrame()));
	}

	@AfterEach
	void close() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * Polls every 100 ms, up to 200 times (about 20 seconds), running the check on the event
	 * thread. If the check never turns true, the test fails with the message what.
	 */
	static void waitFor(BooleanSupplier done, String what) throws Exception {
		boolean[] ok = { false };
		for (int i = 0; i < 200 && !ok[0]; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> ok[0] = done.getAsBoolean());
		}
		assertTrue(ok[0], what);
	}

	/** The preview window's panel, once its viewer shows pages. */
	DocPanel preview(Document2 doc) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			editor.setDocument(doc);
			editor.preview();
		});
		DocPanel[] panel = new DocPanel[1];
		// Looks for a showing JFrame whose content pane is a DocPanel; if there are several, the
		// last one found wins. The panel is ready only once its viewer exists and has pages.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JFrame && ((JFrame) w).getContentPane() instanceof DocPanel)
					panel[0] = (DocPanel) ((JFrame) w).getContentPane();
			return panel[0] != null && panel[0].viewer != null && panel[0].viewer.getPageCount() > 0;
		}, "the preview shows pages");
		return panel[0];
	}

	@Test
	void previewShowsBothPagesAndPrintsThem() throws Exception {
		Document2 doc = new Document2();
		for (int i = 0; i < 80; i++)
			doc.blocks.add(DocPrepTest.paragraph(doc, "Paragraph " + i + " of the preview."));
		// Eighty paragraphs are enough to fill exactly two pages, as DocPrep counts them.
		assertEquals(2, new DocPrep(doc).pageCount());
		DocPanel panel = preview(doc);
		assertEquals(2, panel.viewer.getPageCount());
		assertFalse(panel.viewer.runButton.isVisible(), "no form: no run button");
		assertFalse(panel.viewer.isOpenEnable());

		BufferedImage image = new BufferedImage(800, 1200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 800, 1200);
		// Page indexes are 0-based: 1 is the second page and prints, while 2 is past the end.
		assertEquals(Printable.PAGE_EXISTS, panel.print(g, new PageFormat(), 1));
		assertTrue(DocPrepTest.hasDark(image, new Rectangle(0, 0, 800, 1200)));
		assertEquals(Printable.NO_SUCH_PAGE, panel.print(g, new PageFormat(), 2));
		g.dispose();

		// no document: an empty page of the default layout
		SwingUtilities.invokeAndWait(() -> panel.clearDocument());
		assertNotNull(panel.getDocument());
		assertEquals(1, panel.printer.pageCount());
		assertEquals(Printable.PAGE_EXISTS, panel.print(image.createGraphics(), new PageFormat(), 0));
	}

	@Test
	void formDataTypedInThePreviewIsRunAndTheResultEdited() throws Exception {
		Document2 doc = new Document2();
		doc.blocks.add(DocPrepTest.paragraph(doc, "Name:"));
		InputElement input = new InputElement(doc);
		input.name = "name";
		input.value = "";
		// The inputs are placed as shapes at absolute positions, 60 units apart.
		input.setBounds(new Rectangle(100, 200, 200, 30));
		doc.shapes.add(input);
		InputElement city = new InputElement(doc);
		city.name = "city";
		city.value = "";
		city.setBounds(new Rectangle(100, 260, 200, 30));
		doc.shapes.add(city);
		DocPanel panel = preview(doc);
		assertTrue(panel.viewer.runButton.isVisible(), "a form: the run button shows");
		assertTrue(panel.viewer.isOpenEnable() && panel.viewer.isSaveEnable());
		// Both values are set and Run is clicked in one event-thread task, so the run sees both
		// values.
		SwingUtilities.invokeAndWait(() -> {
			panel.viewer.setItemValue("name", "Ada");
			panel.viewer.setItemValue("city", "London");
			panel.viewer.runButton.doClick();
		});
		waitFor(() -> panel.result != null, "the run ends");
		assertEquals("Ada", valueOf(panel.result, "name"));
		assertEquals("London", valueOf(panel.result, "city"), "the run reads the form's XML data (getXmlData)");
		// The result opens in a window containing an XDocViewer, and that window's JpdViewer must
		// show one page.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, com.hg.xdoc.XDocViewer.class) != null)
					return find(w, JpdViewer.class).getPageCount() == 1;
			return false;
		}, "the result opens in a viewer window");

		AbstractButton edit = editButton(panel);
		assertNotNull(edit);
		SwingUtilities.invokeAndWait(() -> edit.doClick());
		assertEquals("Ada", valueOf(editor.getDocument(), "name"), "edit result opens the result in the editor");
	}

	/**
	 * A depth-first search for a button whose first action listener is an EditListener; it returns
	 * the first match or null.
	 */
	static AbstractButton editButton(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && ((AbstractButton) child).getActionListeners().length > 0
					&& ((AbstractButton) child).getActionListeners()[0] instanceof EditListener)
				return (AbstractButton) child;
			if (child instanceof Container && editButton((Container) child) != null)
				return editButton((Container) child);
		}
		return null;
	}

	/** The value the run put in the element of the input named name (the input, or the element it was turned into). */
	static String valueOf(Document2 doc, String name) {
		// Takes the first shape that is a PropertyMap with that name. An InputElement gives its
		// value, any other element its toString, and no match gives null.
		for (Object o : doc.shapes)
			if (o instanceof PropertyMap && name.equals(((PropertyMap) o).name))
				return o instanceof InputElement ? ((InputElement) o).value : o.toString();
		return null;
	}
}
