/*
 * Menu button offering quick page setup: paper size, orientation and margin submenus. Each menu
 * action changes the PageLayout from currentSettings and then calls notifyChanged, which passes it
 * to the root view's applyPageLayout. Sizes and margins use 96 units per inch.
 */
package com.beldarex.doc;

import com.hg.swing.MenuButton;
import com.hg.swing.Resource;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * 快速页面设置
 * 
 */
public class PageSetupDialog extends MenuButton {
	
	private Editor document;
	/**
	 * Position in this list is the menu item's name, which the size listener uses to find the size
	 * again.
	 */
	private ArrayList paperSizes;

	public PageSetupDialog(Editor document) {
		super(Messages.get("doc.QuickPageSetup"));
		this.document = document;
		
		JMenu paperMenu = new JMenu(Messages.get("doc.Paper"));
		popup.add(paperMenu);
		
		MediaSizeName[] sizeArray = {
				MediaSizeName.ISO_A3,
				MediaSizeName.ISO_A4,
				MediaSizeName.ISO_A5,
				MediaSizeName.ISO_B4,
				MediaSizeName.ISO_B5,
		};
		final String[] sizeNames = {
				"A3",
				"A4",
				"A5",
				"B4",
				"B5"
		};
		paperSizes = new ArrayList();
		for (int i = 0; i < sizeArray.length; i++) {
			// ISO sizes are read in inches and scaled by 96. A size the print API cannot resolve
			// is skipped.
			MediaSize mediaSize = MediaSize.getMediaSizeForName(sizeArray[i]);
			if (mediaSize != null) {
				paperSizes.add(new PaperSize(sizeNames[i],
						(int)(mediaSize.getX(MediaSize.INCH) * 96),
						(int)(mediaSize.getY(MediaSize.INCH) * 96)
						));
			}
		}
		// The fixed sizes after the ISO entries are given directly in the same units.
		paperSizes.add(new PaperSize("400x300", 400, 300));
		paperSizes.add(new PaperSize("440x600", 440, 600));
		paperSizes.add(new PaperSize("640x480", 640, 480));
		paperSizes.add(new PaperSize("800x600", 800, 600));
	
		java.awt.event.ActionListener changeSizeListener = new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The clicked item's name is its index in paperSizes.
				PaperSize paperSize = (PaperSize)paperSizes.get(IndexUtil.toInt(((JMenuItem)e.getSource()).getName()));
				PageLayout pageLayout = currentSettings();
				pageLayout.width = paperSize.width;
				pageLayout.height = paperSize.height;
				notifyChanged();
			}
		};
		for (int i = 0; i < paperSizes.size(); i++) {
			JMenuItem item = paperMenu.add(new JMenuItem(((PaperSize)paperSizes.get(i)).label));
			item.setName(String.valueOf(i));
			item.addActionListener(changeSizeListener);
			// The separator goes after the fifth item, setting the ISO sizes apart from the fixed
			// sizes.
			if (i == sizeArray.length - 1) {
				paperMenu.addSeparator();
			}
		}
		
		// 纸张方向
		JMenu orientationMenu = new JMenu(Messages.get("doc.PaperDirection"));
		popup.add(orientationMenu);
		
		JMenuItem item = orientationMenu.add(new JMenuItem(Messages.get("doc.PaperVertical"),
				Resource.getIcon("setup")));
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				PageLayout pageLayout = currentSettings();
				// Portrait puts the shorter side in width: an 800×600 page becomes 600×800, and a
				// page already in portrait is unchanged.
				int a = Math.min(pageLayout.width, pageLayout.height);
				int b = Math.max(pageLayout.width, pageLayout.height);
				pageLayout.width = a;
				pageLayout.height = b;
				notifyChanged();
			}
		});
		
		item = orientationMenu.add(new JMenuItem(Messages.get("doc.PaperHorizontal"),
				Resource.getIcon("setup2")));
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				PageLayout pageLayout = currentSettings();
				// Landscape puts the longer side in width: 600×800 becomes 800×600.
				int a = Math.max(pageLayout.width, pageLayout.height);
				int b = Math.min(pageLayout.width, pageLayout.height);
				pageLayout.width = a;
				pageLayout.height = b;
				notifyChanged();
			}
		});
		
		// 留白
		JMenu marginMenu = new JMenu(Messages.get("doc.PaperMargin"));
		popup.add(marginMenu);
		java.awt.event.ActionListener changeStyleListener = new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The item's name carries the margin value to pass to setMargin.
				int value = Integer.parseInt(((JMenuItem)e.getSource()).getName());
				currentSettings().setMargin(value);
				notifyChanged();
			}
		};
		// 24, 48 and 96 are a quarter, a half and one inch at 96 units per inch, the same scale as
		// the paper sizes.
		String[][] margins = {
				{"0", Messages.get("doc.NoMargin")},
				{"24", Messages.format("doc.Inch", "0.25")},
				{"48", Messages.format("doc.Inch", "0.5")},
				{"96", Messages.format("doc.Inch", "1")},
		};
		for (int i = 0; i < margins.length; i++) {
			item = marginMenu.add(new JMenuItem(margins[i][1]));
			item.setName(margins[i][0]);
			item.addActionListener(changeStyleListener);
		}
		
	}
	/**
	 * Each menu action ends here, so its changes reach the view through applyPageLayout.
	 */
	protected void notifyChanged() {
		document.getRootView().applyPageLayout(this.currentSettings());
	}
	
	/** 获取当前版面设置 */
	protected PageLayout currentSettings() {
		// The layout is fetched again on every action, so changes apply to whatever layout the
		// root view holds at that moment.
		return document.getRootView().getPageLayout();
	}

}
