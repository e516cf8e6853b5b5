/*
 * Each instance maps one command number to a JpdViewer call. Commands that concern the whole
 * viewer are handled first. Page and zoom commands act only on a classic view.
 */
package com.hg.jpd;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A viewer command by number: 0 previous, 1 next, 4 first, 5 last page, 10 the page typed in
 * the page field (classic view), 3 print, 12 switch between classic view and slides, 13 toolbar
 * on/off, 14 navigator on/off, 15 about, 16 save, 17 merge data, 18 zoom in, 19 zoom out, 20 fit
 * width, 21 fit page, 22 open.
 */
public class ActionCommand extends AbstractAction {

	private JpdViewer viewer;
	private int command;

	public ActionCommand(JpdViewer viewer, int command) {
		this.viewer = viewer;
		this.command = command;
	}

	public void actionPerformed(ActionEvent e) {
		// These commands work in any view and return at once.
		switch (command) {
		case 3:
			viewer.print();
			return;
		case 12:
			viewer.changeType();
			return;
		case 13:
			viewer.setBarVisible(!viewer.isBarVisible());
			return;
		case 14:
			// The navigator is toggled from the current view's own state, so the toggle follows
			// what that view shows.
			viewer.setNavVisible(!viewer.currentView().isNavVisible());
			return;
		case 15:
			viewer.about();
			return;
		case 16:
			viewer.save();
			return;
		case 17:
			viewer.mergeData();
			return;
		case 22:
			viewer.open();
			return;
		}
		// Page and zoom commands are ignored in any other view, such as slides. Unknown numbers
		// also fall through and do nothing.
		if (!(viewer.currentView() instanceof ClassicView)) {
			return;
		}
		ClassicView view = (ClassicView) viewer.currentView();
		switch (command) {
		case 0:
			view.pageView.previousPage();
			break;
		case 1:
			view.pageView.nextPage();
			break;
		case 4:
			view.pageView.firstPage();
			break;
		case 5:
			view.pageView.lastPage();
			break;
		case 10:
			view.pageView.gotoEnteredPage();
			break;
		case 18:
			view.zoomIn();
			break;
		case 19:
			view.zoomOut();
			break;
		case 20:
			view.setViewMode(PageGridView.MODE_FIT_WIDTH);
			break;
		case 21:
			view.setViewMode(PageGridView.MODE_FIT_PAGE);
			break;
		}
	}
}
