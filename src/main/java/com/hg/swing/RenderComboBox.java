/*
 * A combo box whose renderer adds icons. When the combo itself implements IconProvider, every
 * non-null item, in the list or the closed box, gets its provided icon. Otherwise only the closed
 * box shows the shared icon field.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import com.beldarex.doc.IconProvider;

/**
 * A combo whose closed box shows its icon before the value; a subclass that is an IconProvider
 * gives each item its own icon.
 */
public class RenderComboBox extends JComboBox {

	/** Drawn in the closed box; set through SwingUtil.setupIcon. */
	public Icon icon;

	public RenderComboBox() {
		setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean selected, boolean focused) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
				// The check is made on this combo, so a subclass opts in just by implementing
				// IconProvider.
				if (RenderComboBox.this instanceof IconProvider && value != null) {
					label.setIcon(((IconProvider) RenderComboBox.this).getIcon(value));
				} else if (index < 0) {
					label.setIcon(icon);
				}
				return label;
			}
		});
	}
}
