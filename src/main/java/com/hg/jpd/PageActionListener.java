/*
 * Routes every page-turning input of the slide view to panel.pageView or to the panel itself. One
 * class serves two roles: each toolbar button gets its own instance bound to one command code that
 * actionPerformed dispatches on, and a commandless instance listens to the page view's mouse and
 * keys. turn bridges the two page counts in use, the 0-based getPage and the 1-based number that
 * goToPage takes. A link under the pointer takes precedence over turning, both for clicks and for
 * the cursor shape.
 */
package com.hg.jpd;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JOptionPane;

/**
 * The slide view's controls. As an action: 0 previous, 1 next, 4 first, 5 last page, 6 ask for a
 * page, 10 the page typed in the page field, 12 animation on/off, 13 keep proportions on/off. On
 * the page: a click follows a link or turns to the next page, the wheel and the arrow, page and
 * space keys turn pages, the popup trigger shows the context menu.
 */
public class PageActionListener extends MouseAdapter implements ActionListener, KeyListener {

	private DocumentPanel panel;
	private int command;

	public PageActionListener(DocumentPanel panel) {
		// Command -1 matches no case in actionPerformed, so this instance reacts only to mouse and
		// key events.
		this(panel, -1);
	}

	public PageActionListener(DocumentPanel panel, int command) {
		this.panel = panel;
		this.command = command;
	}

	/**
	 * getPage is 0-based while goToPage(1) is the first page, so the +1 converts; on index 3 (the
	 * fourth page), step 1 gives goToPage(5), the fifth.
	 */
	private void turn(int step) {
		ItemContainer view = panel.pageView;
		view.goToPage(view.getPage() + 1 + step);
	}

	public void actionPerformed(ActionEvent e) {
		switch (command) {
		case 0:
			turn(-1);
			break;
		case 1:
			turn(1);
			break;
		case 4:
			panel.pageView.goToPage(1);
			break;
		case 5:
			panel.pageView.goToPage(Integer.MAX_VALUE);
			break;
		case 6: {
			// The dialog is preset with the current page as the user counts it, getPage() + 1.
			String page = JOptionPane.showInputDialog(panel.pageView, Resource.getString("jpd.ToPage"), String.valueOf(panel.pageView.getPage() + 1));
			try {
				// A cancelled dialog (null) or text that is not a whole number throws, and the
				// empty catch leaves the page unchanged.
				panel.pageView.goToPage(Integer.parseInt(page.trim()));
			} catch (Exception ex) {
			}
			break;
		}
		case 10:
			panel.goToEnteredPage();
			break;
		case 12:
			panel.toggleAnimate();
			break;
		case 13:
			panel.toggleAspectRatio();
			break;
		}
	}

	public void mouseClicked(MouseEvent e) {
		// Taking focus on a click makes later arrow and page keys reach keyPressed.
		panel.pageView.requestFocus();
		if (e.getButton() == MouseEvent.BUTTON1) {
			Object[] link = panel.pageView.getLinkAt(e.getPoint());
			if (link != null) {
				// The link's first element is the target string, which the viewer navigates to
				// instead of turning.
				panel.viewer.go((String) link[0]);
			} else {
				turn(1);
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		popup(e);
	}

	public void mouseReleased(MouseEvent e) {
		popup(e);
	}

	/**
	 * Called from both press and release because AWT reports the popup trigger on press on some
	 * platforms and on release on others.
	 */
	private void popup(MouseEvent e) {
		if (e.isPopupTrigger() && panel.pageView.contextMenu != null) {
			panel.pageView.contextMenu.show(panel.pageView, e.getX(), e.getY());
		}
	}

	public void mouseMoved(MouseEvent e) {
		panel.pageView.setCursor(Cursor.getPredefinedCursor(panel.pageView.getLinkAt(e.getPoint()) != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		// Turns exactly one page per wheel event whatever the rotation amount; a negative rotation
		// (away from the user) goes back.
		turn(e.getWheelRotation() > 0 ? 1 : -1);
	}

	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_PAGE_DOWN:
		case KeyEvent.VK_SPACE:
			turn(1);
			break;
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_UP:
		case KeyEvent.VK_PAGE_UP:
			turn(-1);
			break;
		case KeyEvent.VK_HOME:
			panel.pageView.goToPage(1);
			break;
		case KeyEvent.VK_END:
			panel.pageView.goToPage(Integer.MAX_VALUE);
			break;
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}
