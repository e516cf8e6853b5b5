package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.hg.util.Messages;
import com.hg.util.TextFormat;

/**
 * A colour drop-down: the icon shows the current colour below it, the popup offers preset
 * colours, none, more colours and an optional extra button. A pick tells the listener, with this
 * chooser (named by the property it edits) as source.
 */
public class ColorChooser extends JPanel implements ActionListener {

	private static final int[] PRESETS = { 0x000000, 0x444444, 0x888888, 0xCCCCCC, 0xFFFFFF, 0x800000, 0xFF0000,
			0xFF8800, 0xFFFF00, 0x808000, 0x00FF00, 0x008000, 0x00FFFF, 0x008080, 0x0000FF, 0x000080, 0xFF00FF,
			0x800080, 0xFFCCCC, 0xCCE5FF };

	public ChangeListener listener;
	/** An extra button shown at the bottom of the popup. */
	public JButton button;
	private Color color;
	private Icon baseIcon;
	private MenuButton menuButton;

	public ColorChooser(String name, String text, String iconName, Color color) {
		super(new BorderLayout());
		setName(name);
		setOpaque(false);
		this.color = color;
		baseIcon = Resource.getIcon(iconName);
		menuButton = new MenuButton(text) {
			protected void buildMenu() {
				fillPopup();
			}
		};
		add(menuButton, BorderLayout.CENTER);
		updateIcon();
		setMaximumSize(getPreferredSize());
	}

	private void fillPopup() {
		menuButton.popup.removeAll();
		menuButton.popup.setLayout(new BorderLayout());
		JPanel grid = new JPanel(new GridLayout(0, 5, 2, 2));
		for (int i = 0; i < PRESETS.length; i++) {
			JButton b = new JButton(swatch(new Color(PRESETS[i])));
			b.setName(String.valueOf(PRESETS[i]));
			b.addActionListener(this);
			grid.add(b);
		}
		menuButton.popup.add(grid, BorderLayout.CENTER);
		JPanel south = new JPanel(new GridLayout(0, 1));
		JButton none = new JButton(Messages.get("swing.Clear"));
		none.setName("none");
		none.addActionListener(this);
		south.add(none);
		JButton more = new JButton(Messages.get("swing.More"));
		more.setName("more");
		more.addActionListener(this);
		south.add(more);
		if (button != null) {
			south.add(button);
		}
		menuButton.popup.add(south, BorderLayout.SOUTH);
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = ((Component) e.getSource()).getName();
		menuButton.popup.setVisible(false);
		Color c;
		if (cmd.equals("none")) {
			c = null;
		} else if (cmd.equals("more")) {
			c = JColorChooser.showDialog(this, menuButton.getToolTipText(), color);
			if (c == null) {
				return;
			}
		} else {
			c = new Color(Integer.parseInt(cmd));
		}
		color = c;
		updateIcon();
		if (listener != null) {
			listener.stateChanged(new ChangeEvent(this));
		}
	}

	private static Icon swatch(Color c) {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 16, 16);
		g.dispose();
		return new ImageIcon(img);
	}

	private void updateIcon() {
		int w = Math.max(16, baseIcon.getIconWidth()), h = baseIcon.getIconHeight();
		BufferedImage img = new BufferedImage(w, h + 4, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		baseIcon.paintIcon(this, g, 0, 0);
		if (color != null) {
			g.setColor(color);
			g.fillRect(0, h, w, 4);
		}
		g.dispose();
		menuButton.setIcon(new ImageIcon(img));
	}

	public Color getColor() {
		return color;
	}

	/** The colour as text; "" for none. */
	public String getText() {
		return color == null ? "" : TextFormat.format(color);
	}

	/** Sets the colour from its text without telling the listener. */
	public void setText(String text) {
		color = TextFormat.toColor(text, null);
		updateIcon();
	}

	public void setMode(int mode) {
		menuButton.setMode(mode);
		setMaximumSize(getPreferredSize());
	}
}
