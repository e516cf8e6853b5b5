/*
 * Toolbar button that picks a fill pattern, either solid or one of 20 gradients, from a popup
 * shared by every instance. The static block builds the icons, the buttons and a percentage slider
 * once. Each time a button is pressed, it installs itself as onPick before showing the popup.
 * Picked components report their name, which becomes the button's value and selects its icon.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 渐变色填充工具按钮扩展
 * 
 */
public class GradualFill extends com.hg.swing.BaseAction {
	/**
	 * These fields are static, so every GradualFill button shares one popup, one icon set and one
	 * current onPick listener.
	 */
	public static JPopupMenu popupMenu;
	public static ImageIcon[] patternIcons;
	public static JComponent previewComponent;
	public static ActionListener onPick;
	private static JSlider gradualSlider;
	
	static {
		ActionListener action = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (onPick != null) {
					onPick.actionPerformed(e);
				}
				// A pattern click always closes the popup; slider moves go through their own
				// listener and leave it open.
				popupMenu.setVisible(false);
			}
		};
		
		// 生成图标
		patternIcons = new ImageIcon[21];
		for (int p = 0; p < patternIcons.length; p++) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = (Graphics2D)img.getGraphics();
			if (p > 0) {
				// Icons 1–20 cover 5 gradient groups with 4 variants each: p = 6 gives group 1,
				// variant 1. Icon 0 is plain gray.
				GradientPaints.paint(g, (p - 1) / 4, (p - 1) % 4, new Rectangle(0, 0, 16, 16),
						Color.GRAY, Color.WHITE);
			} else {
				g.setColor(Color.GRAY);
				g.fillRect(0, 0, 16, 16);
			}
			g.dispose();
			
			patternIcons[p] = new ImageIcon(img);
		}
		
		popupMenu = new JPopupMenu();
		popupMenu.setLayout(new BorderLayout());
		JButton b = new JButton();
		// The solid button's name is empty, while each gradient button's name is its icon index.
		b.setName("");
		b.setIcon(patternIcons[0]);
		b.addActionListener(action);
		popupMenu.add(b, BorderLayout.NORTH);
		// The 5×4 grid lays the 20 gradient buttons out in icon order.
		JPanel listPanel = new JPanel(new GridLayout(5, 4));
		for (int p = 1; p < patternIcons.length; p++) {
			JButton btn = new JButton(patternIcons[p]);
			btn.setName(String.valueOf(p));
			btn.addActionListener(action);
			listPanel.add(btn);
		}
		popupMenu.add(listPanel, BorderLayout.CENTER);
		
		// 渐进滑块
		gradualSlider = new JSlider();
		gradualSlider.setToolTipText(Messages.get("doc.ColorGradual"));
		gradualSlider.setMinimum(0);
		gradualSlider.setMaximum(100);
		gradualSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The slider name becomes the percentage text, e.g. "40%", which getComponentName
				// then passes to setValue.
				gradualSlider.setName(new StringBuffer().append(
						gradualSlider.getValue()).append('%').toString());
				if (onPick != null) {
					onPick.actionPerformed(new ActionEvent(e.getSource(), 0, "")); 
				}
			}
		});
		
		popupMenu.add(gradualSlider, BorderLayout.SOUTH);
	}

	@Override
	public void setValue(String p) {
		super.setValue(p);
		// The button icon follows the value, so a stored pattern index shows its preview.
		iconButton.setIcon(iconFor(p));
	}

	@Override
	protected void onButton() {
		// onPick is replaced on every open, so picks reach only the button that opened the popup
		// most recently.
		onPick = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValue(getComponentName(e.getSource()));
				notifyChanged();
			}
		};
		
		popupMenu.show(this, 0, this.getHeight());
	}
	
	public static String getComponentName(Object comp) {
		if (comp instanceof JComponent) {
			return ((JComponent)comp).getName();
		} else {
			// A source that is not a JComponent is treated as pattern "0".
			return "0";
		}
	}

	public static Icon iconFor(String name) {
		int n = IndexUtil.toInt(name);
		// A name outside 0–20 falls back to the solid icon.
		if (n < 0 || n >= patternIcons.length) {
			n = 0;
		}
		return patternIcons[n];
	}

}
