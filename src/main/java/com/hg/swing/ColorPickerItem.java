package com.hg.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.hg.util.TextFormat;

/**
 * A colour field: shows its colour and opens the colour dialog when clicked. A new colour is
 * told to the owner.
 */
public class ColorPickerItem extends JComponent implements ValueComponent {

	public ChangeListener owner;
	private Color color;

	public ColorPickerItem(Color color) {
		this.color = color;
		setPreferredSize(new Dimension(40, 20));
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Color c = JColorChooser.showDialog(ColorPickerItem.this, getToolTipText(), ColorPickerItem.this.color);
				if (c != null) {
					ColorPickerItem.this.color = c;
					repaint();
					if (owner != null) {
						owner.stateChanged(new ChangeEvent(ColorPickerItem.this));
					}
				}
			}
		});
	}

	public Color getColor() {
		return color;
	}

	public String getText() {
		return color == null ? "" : TextFormat.format(color);
	}

	public void setValue(String value) {
		color = TextFormat.toColor(value, null);
		repaint();
	}

	protected void paintComponent(Graphics g) {
		if (color != null) {
			g.setColor(color);
			g.fillRect(2, 2, getWidth() - 4, getHeight() - 4);
		}
		g.setColor(Color.GRAY);
		g.drawRect(2, 2, getWidth() - 5, getHeight() - 5);
	}
}
