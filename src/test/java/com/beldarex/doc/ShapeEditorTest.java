/*
 * Drives ShapeEditor directly by calling its mouse and key listener methods with built events,
 * then reads back getPathString and the editor's shapes and subpaths lists. Dialogs the code
 * opens, such as the polygon corner count or the number ImageTracer asks for, are answered by a
 * helper thread from SwingTestUtil.answer. That thread is started before the action that opens the
 * dialog and joined after it. Each test checks a round trip: drawing then loadPath, undo/redo and
 * the zoom keys, the path fast edit inside a Polyline view, and tracing the dark area of an image.
 */
package com.beldarex.doc;

import com.hg.swing.SwingTestUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The path editor: drawing, path strings, undo/redo, zoom keys, tracing an image. */
class ShapeEditorTest {

	/**
	 * Builds a button-1 event with a click count of 1 and routes it by id straight to the listener
	 * method, so the AWT event queue is bypassed and the editor need not be shown. Any id other
	 * than pressed or dragged is treated as a release.
	 */
	static void mouse(ShapeEditor ed, int id, int x, int y) {
		MouseEvent e = new MouseEvent(ed, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
		if (id == MouseEvent.MOUSE_PRESSED)
			ed.mousePressed(e);
		else if (id == MouseEvent.MOUSE_DRAGGED)
			ed.mouseDragged(e);
		else
			ed.mouseReleased(e);
	}

	/**
	 * One press, one drag step and a release at the end point make a full gesture from (x1,y1) to
	 * (x2,y2). When both points are equal the gesture is a plain click.
	 */
	static void drag(ShapeEditor ed, int x1, int y1, int x2, int y2) {
		mouse(ed, MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(ed, MouseEvent.MOUSE_DRAGGED, x2, y2);
		mouse(ed, MouseEvent.MOUSE_RELEASED, x2, y2);
	}

	/**
	 * Calls keyPressed directly with only the Ctrl modifier and an undefined key char, which is
	 * all the zoom shortcuts below send.
	 */
	static void ctrlKey(ShapeEditor ed, int code) {
		ed.keyPressed(new KeyEvent(ed, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** Answers the next input dialog with text. */
	static Thread answer(String text) {
		// The returned thread waits for the next dialog, fills the text field and clicks the
		// button that SwingTestUtil.find locates in it. Callers start it before the action that
		// opens the modal dialog and join it afterwards.
		return SwingTestUtil.answer(d -> {
			SwingTestUtil.find(d, JTextField.class).setText(text);
			SwingTestUtil.find(d, JButton.class).doClick();
		});
	}

	/**
	 * Counts the M commands: split yields one piece before the first M, so "M 1 1 Z M 2 2 Z" gives
	 * three pieces and a result of 2.
	 */
	static int subpaths(String path) {
		return path.split("M").length - 1;
	}

	@Test
	void rectangleAndPolygonMakeTwoSubpathsThatLoadPathRestores() throws Exception {
		// The arrays let lambdas run by invokeAndWait hand editors back to the test thread, which
		// reads them after the call returns.
		ShapeEditor[] ed = new ShapeEditor[2];
		SwingUtilities.invokeAndWait(() -> {
			ed[0] = new ShapeEditor(null);
			ed[0].setTool(ShapeEditor.TOOL_RECT);
			drag(ed[0], 20, 20, 120, 80);
			ed[0].setTool(ShapeEditor.TOOL_POLYGON);
		});
		// The polygon drag opens the corner count dialog, so the answer "5" must already be
		// waiting before that drag runs.
		Thread t = answer("5");
		SwingUtilities.invokeAndWait(() -> drag(ed[0], 200, 20, 300, 120));
		t.join();
		String path = ed[0].getPathString();
		assertEquals(2, subpaths(path), path);
		// The rectangle drag from (20,20) to (120,80) gives a 100x60 box, and the polygon drag
		// from (200,20) to (300,120) fits a 100x100 box.
		assertEquals(new Rectangle(20, 20, 100, 60), ((java.awt.Shape) ed[0].shapes.get(0)).getBounds());
		assertEquals(5 + 1, ((java.util.List) ed[0].subpaths.get(1)).size() , "five corners and the closing point");
		assertEquals(new Rectangle(200, 20, 100, 100), ((java.awt.Shape) ed[0].shapes.get(1)).getBounds());

		SwingUtilities.invokeAndWait(() -> {
			ed[1] = new ShapeEditor(null);
			// A fresh editor fed the string must give back the identical string and the same two
			// subpaths, so loadPath and getPathString invert each other on this input.
			ed[1].loadPath(path);
		});
		assertEquals(path, ed[1].getPathString());
		assertEquals(2, ed[1].subpaths.size());
	}

	@Test
	void thePathFastEditDrawsWithTheToolPickedInItsToolBar() throws Exception {
		Polyline[] view = new Polyline[1];
		SwingUtilities.invokeAndWait(() -> {
			// Polyline takes the editor and a document model from its root view, and addFloat
			// places it in that view before onFastEdit runs.
			Editor editor = new Editor(new javax.swing.JFrame());
			view[0] = new Polyline(editor, editor.getRootView().newDocumentModel());
			editor.getRootView().addFloat(view[0]);
		});
		// The answering thread works the fast edit dialog: it picks the tool from the dialog's
		// tool bar, draws one rectangle on the ShapeEditor inside, and confirms with the look and
		// feel's OK label.
		Thread t = SwingTestUtil.answer(d -> {
			SwingTestUtil.findButton(d, com.hg.util.Messages.get("doc.PathTool3")).doClick();
			drag(SwingTestUtil.find(d, ShapeEditor.class), 20, 20, 120, 80);
			SwingTestUtil.findButton(d, javax.swing.UIManager.getString("OptionPane.okButtonText")).doClick();
		});
		SwingUtilities.invokeAndWait(() -> view[0].onFastEdit());
		t.join();
		// The drag from (20,20) to (120,80) becomes four corners and a return to the start, closed
		// with Z and stored as the Canvas model's path.
		assertEquals("M 20 20 L 120 20 L 120 80 L 20 80 L 20 20 Z", ((Canvas) view[0].model).path);
	}

	@Test
	void undoRedoFollowTheEditsAndZoomKeysScale() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ShapeEditor ed = new ShapeEditor(null);
			ed.setTool(ShapeEditor.TOOL_RECT);
			drag(ed, 20, 20, 120, 80);
			drag(ed, 200, 200, 260, 260);
			String drawn = ed.getPathString();
			ed.setTool(ShapeEditor.TOOL_EDIT);
			// In edit mode a drag that starts on the rectangle's corner at (20,20) moves that
			// point to (40,50), so the path now begins there.
			drag(ed, 20, 20, 40, 50);
			String moved = ed.getPathString();
			assertNotEquals(drawn, moved);
			assertTrue(moved.startsWith("M 40 50"), moved);
			ed.undo();
			assertEquals(drawn, ed.getPathString(), "undo after a move restores the points");
			ed.redo();
			assertEquals(moved, ed.getPathString());
			ed.undo();

			// a new edit after an undo drops the undone step: redo has nothing to bring back
			drag(ed, 200, 200, 210, 200);
			// This drag moves the second rectangle's corner from (200,200) to (210,200), and it
			// becomes the newest step in place of the undone move.
			String other = ed.getPathString();
			ed.redo();
			assertEquals(other, ed.getPathString());
			ed.undo();
			assertEquals(drawn, ed.getPathString());
			ed.redo();
			assertEquals(other, ed.getPathString());
			// clicks that only select keep no step, so undo still reaches the last edit
			for (int i = 0; i < 12; i++)
				drag(ed, 210, 200, 210, 200);
			// One undo passes over the twelve select-only clicks and reaches the state before the
			// (200,200) move.
			ed.undo();
			assertEquals(drawn, ed.getPathString());
			ed.redo();

			// zoom: Ctrl++ enlarges, Ctrl+- shrinks, and restarts the history
			Rectangle before = ((java.awt.Shape) ed.shapes.get(0)).getBounds();
			// VK_ADD is the numeric keypad plus key. The first shape's bounds must grow.
			ctrlKey(ed, KeyEvent.VK_ADD);
			Rectangle bigger = ((java.awt.Shape) ed.shapes.get(0)).getBounds();
			assertTrue(bigger.width > before.width, bigger + " after zoom in of " + before);
			String zoomed = ed.getPathString();
			ed.undo();
			assertEquals(zoomed, ed.getPathString(), "the zoomed shape is the only history entry");
			// VK_MINUS shrinks the shape back below the zoomed width.
			ctrlKey(ed, KeyEvent.VK_MINUS);
			assertTrue(((java.awt.Shape) ed.shapes.get(0)).getBounds().width < bigger.width);
		});
	}

	@Test
	void imageTracingGivesTheDarkAreaOrNothingWhenCancelled() throws Exception {
		// A black 30x20 block at (10,5) on a white 60x40 image is the only dark area there is to
		// trace.
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 60, 40);
		g.setColor(java.awt.Color.BLACK);
		g.fillRect(10, 5, 30, 20);
		g.dispose();
		assertTrue(ImageTracer.isAvailable());
		// The tracer asks for a number. "128" gives a path, while the non-numeric "x" below makes
		// trace return null.
		Thread t = answer("128");
		String[] path = new String[2];
		SwingUtilities.invokeAndWait(() -> path[0] = ImageTracer.trace(null, image));
		t.join();
		assertNotNull(path[0]);
		// The traced path, parsed back into a shape, has exactly the bounds of the black block.
		assertEquals(new Rectangle(10, 5, 30, 20), ShapePaths.parsePathOrImage(path[0]).getBounds());
		t = answer("x");
		SwingUtilities.invokeAndWait(() -> path[1] = ImageTracer.trace(null, image));
		t.join();
		assertNull(path[1], "no number: cancelled");
	}
}
