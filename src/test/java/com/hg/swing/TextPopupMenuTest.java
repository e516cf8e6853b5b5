/*
 * Checks the text popup menu installed on two fields: Copy, Cut, Paste and Select All act on the
 * field that was right-clicked, and items are disabled when there is no selection or the field is
 * read-only. rightClick sends a synthetic button-3 click, and item() finds the menu under the
 * frame's layered pane and picks an entry by its localised label. At the end the clipboard
 * contents are checked from the test thread.
 */
package com.hg.swing;

import static com.hg.swing.SwingTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.hg.util.Messages;

class TextPopupMenuTest {

	private JFrame frame;

	private void rightClick(JTextField field) {
		// The event is a single button-3 click at (5, 5), with the popup-trigger flag false.
		field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
	}

	private JMenuItem item(String key) {
		// If no menu is shown, menu is null. A missing entry fails with its key.
		TextPopupMenu menu = find(frame.getLayeredPane(), TextPopupMenu.class);
		for (Component c : menu.getComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(Messages.get(key)))
				return (JMenuItem) c;
		throw new AssertionError(key);
	}

	@Test
	void popupEditsTheRightClickedField() throws Exception {
		JTextField a = new JTextField("hello"), b = new JTextField("world");
		onEdt(() -> {
			frame = new JFrame();
			JPanel p = new JPanel();
			p.add(a);
			p.add(b);
			frame.add(p);
			frame.setSize(400, 300);
			frame.setVisible(true);
			TextPopupMenu.install(a);
			TextPopupMenu.install(b);
		});
		try {
			onEdt(() -> {
				// This selects "llo" in "hello". Copy and then Cut leave "he", with "llo" on the
				// clipboard.
				a.select(2, 5);
				rightClick(a);
				item("swing.Copy").doClick();
				item("swing.Cut").doClick();
				assertEquals("he", a.getText());
				// The caret goes to the end of "world", so the paste gives "worldllo".
				b.setCaretPosition(5);
				rightClick(b);
				item("swing.Paste").doClick();
				assertEquals("worldllo", b.getText());
				item("swing.SelectAll").doClick();
				assertEquals("worldllo", b.getSelectedText());
				assertEquals("he", a.getText(), "only the right-clicked field changes");

				b.setEditable(false);
				// The read-only field now has an empty selection.
				b.select(0, 0);
				rightClick(b);
				assertFalse(item("swing.Copy").isEnabled(), "copy needs a selection");
				assertFalse(item("swing.Paste").isEnabled(), "a read-only field takes no paste");
				b.select(0, 2);
				rightClick(b);
				assertTrue(item("swing.Copy").isEnabled());
				// Cut stays disabled on a read-only field even when text is selected.
				assertFalse(item("swing.Cut").isEnabled());
			});
			assertEquals("llo", clipboard(), "cut and paste went through the clipboard");
		} finally {
			onEdt(frame::dispose);
		}
	}
}
