/*
 * Static helpers for the common colors, borders, popup placement and toolbar setup. Nothing is
 * kept between calls except listeners added to combos. Colors and borders are new objects on each
 * call.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Look and layout helpers shared by the designer's windows.
 */
public class SwingUtil {

	public static Color getSelectionColor() {
		return new Color(0x33, 0x99, 0xFF);
	}

	public static Color getHighlightColor() {
		return new Color(0xFF, 0xCC, 0x33);
	}

	public static Color getBackgroundColor() {
		Color c = UIManager.getColor("Panel.background");
		// Falls back to light gray when the look and feel has no panel color.
		return c != null ? c : Color.LIGHT_GRAY;
	}

	/** The fill of the outline previews of glyph shapes. */
	public static Paint shapePaint() {
		return new Color(0xCC, 0xDD, 0xFF);
	}

	public static Border getLabelBorder() {
		// An etched line with 2 pixels of space above and below it and 4 at the sides.
		return BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(2, 4, 2, 4));
	}

	/** The height of one toolbar row. */
	public static int getRowHeight() {
		return 24;
	}

	/**
	 * Shows the popup beside the component; align is a SwingConstants side (TOP, LEFT, BOTTOM,
	 * RIGHT), anything else gives BOTTOM.
	 */
	public static void showPopup(Component comp, JPopupMenu popup, int align) {
		Dimension d = popup.getPreferredSize();
		// The default places the popup just below the component, with left edges aligned.
		int x = 0, y = comp.getHeight();
		if (align == SwingConstants.TOP) {
			// Above: the popup is shifted up by its preferred height, so its bottom touches the
			// component.
			y = -d.height;
		} else if (align == SwingConstants.LEFT) {
			// Left: the popup's right edge meets the component's left edge, with tops aligned.
			x = -d.width;
			y = 0;
		} else if (align == SwingConstants.RIGHT) {
			// Right: the popup starts at the component's right edge.
			x = comp.getWidth();
			y = 0;
		}
		// Coordinates are relative to comp; for a 30-pixel-high button aligned BOTTOM, the popup
		// opens at (0, 30).
		popup.show(comp, x, y);
	}

	/** The common look: frames get the program icon, toolbars are fixed, panels get a border. */
	public static void decorate(Component c) {
		// Checked in this order: a JToolBar is also a JComponent, so it gets no border, and
		// Components of other kinds are left as they are.
		if (c instanceof JFrame) {
			((JFrame) c).setIconImage(Resource.getIcon("logo").getImage());
		} else if (c instanceof JToolBar) {
			((JToolBar) c).setFloatable(false);
			((JToolBar) c).setRollover(true);
		} else if (c instanceof JComponent) {
			((JComponent) c).setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}
	}

	public static void addSeparator(JToolBar toolBar) {
		toolBar.addSeparator();
	}

	public static void addGlue(JToolBar toolBar) {
		// Glue pushes whatever is added after it to the far end of the toolbar.
		toolBar.add(Box.createHorizontalGlue());
	}

	/** The icon drawn in the closed combo. */
	public static void setupIcon(RenderComboBox combo, Icon icon) {
		// RenderComboBox's renderer reads this field each time it draws the closed box; nothing is
		// repainted here.
		combo.icon = icon;
	}

	/** Opens the combo's list at least width pixels wide. */
	public static void setFixedWidth(final JComboBox combo, final int width) {
		combo.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// When the UI's first accessible child is not a popup holding a scroll pane, the
				// list keeps its width.
				Object popup = combo.getUI().getAccessibleChild(combo, 0);
				if (popup instanceof JPopupMenu && ((JPopupMenu) popup).getComponent(0) instanceof JScrollPane) {
					JScrollPane scroll = (JScrollPane) ((JPopupMenu) popup).getComponent(0);
					// The list opens as wide as the larger of width and the combo: width 300 on a
					// 120-pixel combo gives 300.
					scroll.setPreferredSize(new Dimension(Math.max(width, combo.getWidth()),
							scroll.getPreferredSize().height));
				}
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/** The component inside a panel with an empty border of the given width. */
	public static JPanel wrapPadded(JComponent comp, int padding) {
		JPanel panel = new JPanel(new BorderLayout());
		// The same padding goes on all four sides.
		panel.setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
		panel.add(comp, BorderLayout.CENTER);
		return panel;
	}
}
