/*
 * Builds the classic view: a PageGridView in a scroll pane, plus its toolbar and popup menu, whose
 * commands go through ActionCommand. Mouse and key events go to the grid view. setDocument,
 * viewport resizes and the zoom methods all end in rescale, which makes the grid view recompute
 * its scale. The zoom state is kept as a view mode and a page width in pixels.
 */
package com.hg.jpd;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * The classic view: the pages one under another (or side by side when zoomed out) in a scrolled
 * PageGridView. Toolbar: open, save, print, merge, |, zoom in, zoom out, fit width, fit page,
 * navigator, |, then from index 11 the page controls (first, previous, page field, page count,
 * next, last, |, slides) that the viewer hides for a single page, then |, about.
 */
public class ClassicView extends ViewPanel {

	public PageGridView pageView;
	protected JButton openButton, saveButton, printButton, mergeButton;
	protected JMenuItem openMenuItem, saveMenuItem, printMenuItem;
	private JTextField pageField = new JTextField("1");
	private JLabel pageCountLabel = new JLabel("/1");

	public ClassicView(JpdViewer viewer, ArrayList documents) {
		super(viewer, documents);
		pageView = new PageGridView(this);
		// The grid view works with the same page field the toolbar shows, and command 10 reads it
		// through gotoEnteredPage.
		pageView.pageNumberField = pageField;
		toolBar = new JToolBar(Resource.getString("jpd.ToolBar"));
		toolBar.setRollover(true);
		// Toolbar order is fixed: open is index 0 and "first" is index 11, assuming each separator
		// counts as one component. Adding or removing anything before "first" shifts the index the
		// viewer hides from.
		openButton = button("open", "jpd.Open", viewer.openAction);
		saveButton = button("save", "jpd.Save", viewer.saveAction);
		printButton = button("print", "jpd.Print", viewer.printAction);
		mergeButton = button("merge", "jpd.Merge", new ActionCommand(viewer, 17));
		addToolBarSeparator();
		button("zoomin", "jpd.ZoomIn", new ActionCommand(viewer, 18));
		button("zoomout", "jpd.ZoomOut", new ActionCommand(viewer, 19));
		button("fitwidth", "jpd.FitWidth", new ActionCommand(viewer, 20));
		button("fitpage", "jpd.FitPage", new ActionCommand(viewer, 21));
		button("nav", "jpd.ShowNavigator", new ActionCommand(viewer, 14));
		addToolBarSeparator();
		button("first", "jpd.FirstPage", new ActionCommand(viewer, 4));
		button("pre", "jpd.PrePage", new ActionCommand(viewer, 0));
		pageField.addActionListener(new ActionCommand(viewer, 10));
		toolBar.add(pageField);
		toolBar.add(pageCountLabel);
		button("next", "jpd.NextPage", new ActionCommand(viewer, 1));
		button("last", "jpd.LastPage", new ActionCommand(viewer, 5));
		addToolBarSeparator();
		button("slide", "jpd.SlideView", new ActionCommand(viewer, 12));
		addToolBarSeparator();
		button("about", "jpd.About", new ActionCommand(viewer, 15));

		JPopupMenu popup = new JPopupMenu();
		item(popup, "jpd.PrePage", new ActionCommand(viewer, 0));
		item(popup, "jpd.NextPage", new ActionCommand(viewer, 1));
		item(popup, "jpd.FirstPage", new ActionCommand(viewer, 4));
		item(popup, "jpd.LastPage", new ActionCommand(viewer, 5));
		popup.addSeparator();
		item(popup, "jpd.SlideView", new ActionCommand(viewer, 12));
		// The inherited second and third popup items toggle the toolbar (13) and the navigator
		// (14).
		secondViewItem.addActionListener(new ActionCommand(viewer, 13));
		popup.add(secondViewItem);
		thirdViewItem.addActionListener(new ActionCommand(viewer, 14));
		popup.add(thirdViewItem);
		popup.addSeparator();
		openMenuItem = item(popup, "jpd.Open", viewer.openAction);
		saveMenuItem = item(popup, "jpd.Save", viewer.saveAction);
		printMenuItem = item(popup, "jpd.Print", viewer.printAction);
		popup.addSeparator();
		item(popup, "jpd.About", new ActionCommand(viewer, 15));
		pageView.popupMenu = popup;

		MouseAdapter mouse = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					pageView.handleClick(e.getPoint());
				}
			}

			// The popup is checked on both press and release, because platforms differ on which
			// event is the popup trigger.
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			public void mouseReleased(MouseEvent e) {
				popup(e);
			}

			private void popup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					pageView.showPopup(e.getPoint());
				}
			}

			public void mouseMoved(MouseEvent e) {
				pageView.handleMouseMove(e.getPoint());
			}
		};
		pageView.addMouseListener(mouse);
		// The same adapter also receives motion events, so mouseMoved reaches the grid view.
		pageView.addMouseMotionListener(mouse);
		pageView.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				pageView.handleKey(e);
			}
		});
		// A resized viewport changes the fit scales, so the scale is recomputed.
		pageView.scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				rescale();
			}
		});
	}

	private JButton button(String icon, String tip, ActionListener action) {
		Icon i = Resource.getIcon(icon);
		// Without an icon, the button shows its text. The tooltip is set either way.
		JButton b = i == null ? new JButton(Resource.getString(tip)) : new JButton(i);
		b.setToolTipText(Resource.getString(tip));
		b.addActionListener(action);
		toolBar.add(b);
		return b;
	}

	private JMenuItem item(JPopupMenu popup, String text, ActionListener action) {
		JMenuItem item = popup.add(new JMenuItem(Resource.getString(text)));
		item.addActionListener(action);
		return item;
	}

	public void setDocument(JpdDocument newDocument) {
		super.setDocument(newDocument);
		pageView.setDocument(newDocument);
		pageCountLabel.setText("/" + newDocument.pageCount);
		// The page field is 10 pixels wide plus 10 per digit of the page count: 120 pages give 40
		// pixels.
		pageField.setMaximumSize(new Dimension(10 + 10 * String.valueOf(newDocument.pageCount).length(), pageField.getPreferredSize().height));
		rescale();
	}

	/**
	 * Recomputes the scale of the fitting modes for the viewport's size, keeping the top page.
	 */
	private void rescale() {
		// Nothing is rescaled without a document, before the viewport is wider than 20 pixels, or
		// while the page width is 0.
		if (document != null && pageView.scrollPane.getViewport().getWidth() > 20 && document.pageWidth > 0) {
			pageView.updateScale();
			// updateScale recomputes scale, and setScale applies it to the grid view.
			pageView.setScale(pageView.scale);
		}
	}

	public JComponent getView() {
		return pageView.scrollPane;
	}

	/**
	 * Before the first document (the viewer reads its settings first) there is nothing to show.
	 */
	public void goToPage(int page, int x, int y) {
		if (document != null) {
			// The grid view takes the position as a {page, x, y} array.
			pageView.scrollToPage(new int[] { page, x, y });
		}
	}

	public int[] getSelectedPosition() {
		return pageView.getTopLeftPage();
	}

	/**
	 * The zoom state as one number: view mode * 100000 + the page width in percent mode.
	 */
	public int getViewState() {
		// For example, mode 2 with a page width of 800 gives 200800, which setViewState splits
		// back into 200800 / 100000 = 2 and 200800 % 100000 = 800. This holds while the width
		// stays below 100000.
		return pageView.viewMode * 100000 + pageView.percentScale;
	}

	public void setViewState(int state) {
		pageView.viewMode = state / 100000;
		pageView.percentScale = state % 100000;
		rescale();
	}

	public void zoomIn() {
		// 1.25 and 0.8 undo each other: 600 becomes 750, and 750 becomes 600.
		zoom(1.25);
	}

	public void zoomOut() {
		zoom(0.8);
	}

	/**
	 * Percent mode sizes the pages by their width in pixels; zooming scales that width.
	 */
	private void zoom(double factor) {
		// Zooming always leaves the fit modes for percent mode.
		pageView.viewMode = PageGridView.MODE_PERCENT;
		// The new width is the current shown page width times the factor, never below 20 pixels.
		// At scale 1.0 and page width 600, zoom in gives 750 and zoom out gives 480.
		pageView.percentScale = Math.max(20, (int) (pageView.scale * document.pageWidth * factor));
		rescale();
	}

	public void setViewMode(int mode) {
		// The mode takes effect through rescale, which recomputes the scale for it.
		pageView.viewMode = mode;
		rescale();
	}
}
