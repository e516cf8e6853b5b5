/*
 * Builds a drop-down control whose popup holds a slider with a value label, four corner toggles
 * around it and a circle button that marks an unset state, and it turns that state to and from a
 * text string. The slider and the circle button share the label: slider changes write the number
 * into it, the circle button writes "-1", and getState reads the label first to tell the two
 * apart. setState and getState use the form "value" or "value,flags", where the short form means
 * all four corners are on. Corner toggles send a change event to every slider listener, so outside
 * listeners hear about corner changes too.
 */
package com.beldarex.doc;

import com.hg.swing.MenuButton;
import com.hg.swing.SwingUtil;
import com.hg.util.IndexUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ArcSlider extends MenuButton implements ChangeListener, ActionListener {
	public JSlider slider;
	private JLabel valueLabel = new JLabel();
	/**
	 * Setup order follows the bit values read in setState: top-left 1, top-right 2, bottom-right
	 * 4, bottom-left 8.
	 */
	private JToggleButton topLeftButton, topRightButton, bottomRightButton, bottomLeftButton; 
	
	public ArcSlider(String iconUrl, String tiptext, int minValue, int maxValue, int minorSpacing, int majorSpacing) {
		super(iconUrl, tiptext);
		
		valueLabel.setHorizontalAlignment(JLabel.CENTER);
		valueLabel.setBorder(SwingUtil.getLabelBorder());

		slider = new JSlider();
		slider.setPreferredSize(new Dimension(200, 60));
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setMinimum(minValue);
		slider.setMaximum(maxValue);
		// Registered before setValue(0) so the label shows the starting value when that call
		// changes it; the slider keeps 0 inside minValue..maxValue, so with a range of 10 to 50
		// the start is 10.
		slider.addChangeListener(this);
		slider.setMinorTickSpacing(minorSpacing);
		slider.setMajorTickSpacing(majorSpacing);
		slider.setValue(0);
		
		JPanel sliderPanel = new JPanel(new BorderLayout());
		sliderPanel.add(slider, BorderLayout.CENTER);
		sliderPanel.add(valueLabel, BorderLayout.SOUTH);

		JButton unsetButton = new JButton(createIcon(0));
		// The listener reads the four toggle fields only when clicked, so it works even though
		// they are assigned further down in this constructor.
		unsetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// "-1" marks the unset state, and getState returns it unchanged. Only the listener
				// registered last, which getChangeListeners lists first, is told.
				valueLabel.setText("-1");
				topLeftButton.setSelected(true);
				topRightButton.setSelected(true);
				bottomRightButton.setSelected(true);
				bottomLeftButton.setSelected(true);
				
				if (slider.getChangeListeners().length > 0) {
					slider.getChangeListeners()[0].stateChanged(new ChangeEvent(slider));
				}
			}
		});
		unsetButton.setBorder(BorderFactory.createEmptyBorder());
		unsetButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		popup.setLayout(new BorderLayout());
		popup.add(sliderPanel, BorderLayout.CENTER);
		
		// Plain icons draw square corners and the selected icons set below draw rounded ones, so a
		// corner that is on shows as rounded.
		topLeftButton = new JToggleButton(createIcon(1));
		topRightButton = new JToggleButton(createIcon(2));
		bottomRightButton = new JToggleButton(createIcon(3));
		bottomLeftButton = new JToggleButton(createIcon(4));
	
		topLeftButton.setBorder(BorderFactory.createEmptyBorder());
		topRightButton.setBorder(BorderFactory.createEmptyBorder());
		bottomRightButton.setBorder(BorderFactory.createEmptyBorder());
		bottomLeftButton.setBorder(BorderFactory.createEmptyBorder());
	
		topLeftButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		topRightButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		bottomRightButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		bottomLeftButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	
		topLeftButton.setSelectedIcon(createSelectedIcon(1));
		topRightButton.setSelectedIcon(createSelectedIcon(2));
		bottomRightButton.setSelectedIcon(createSelectedIcon(3));
		bottomLeftButton.setSelectedIcon(createSelectedIcon(4));

		topLeftButton.addActionListener(this);
		topRightButton.addActionListener(this);
		bottomRightButton.addActionListener(this);
		bottomLeftButton.addActionListener(this);
	
		JToolBar westToolBar = new JToolBar(JToolBar.VERTICAL);
		westToolBar.setFloatable(false);
		westToolBar.add(topLeftButton);
		westToolBar.add(new JLabel(" "));
		westToolBar.add(bottomLeftButton);
		popup.add(westToolBar, BorderLayout.WEST);

		JToolBar eastToolBar = new JToolBar(JToolBar.VERTICAL);
		eastToolBar.setFloatable(false);
		eastToolBar.add(topRightButton);
		eastToolBar.add(new JLabel(" "));
		eastToolBar.add(bottomRightButton);
		eastToolBar.add(new JLabel(" "));
		eastToolBar.add(unsetButton);
		popup.add(eastToolBar, BorderLayout.EAST);
	}
	
	/// Create a rounded corner image
	///
	private Icon createSelectedIcon(int corner) {
		// Each corner is a quadratic curve between the two edge ends next to it, with the corner
		// as control point; corner 1 runs from (0,15) to (15,0), bent toward (0,0). Any number
		// outside 1 to 4 gives a blank tile.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		GeneralPath p = new GeneralPath();

		if (corner == 1) {
			p.moveTo(0, image.getHeight() - 1);
			p.quadTo(0, 0, image.getWidth() - 1, 0);
		}
	
		if (corner == 2) {
			p.moveTo(0, 0);
			p.quadTo(image.getWidth() - 1, 0, image.getWidth() - 1, image.getHeight() - 1);
		}
	
		if (corner == 3) {
			p.moveTo(image.getWidth() - 1, 0);
			p.quadTo(image.getWidth() - 1, image.getHeight() - 1, 0, image.getHeight() - 1);
		}
	
		if (corner == 4) {
			p.moveTo(image.getWidth() - 1, image.getHeight() - 1);
			p.quadTo(0, image.getHeight() - 1, 0, 0);
		}

		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// TYPE_INT_RGB has no alpha, so the tile is filled with the background colour instead of
		// being left transparent.
		g.setColor(SwingUtil.getBackgroundColor());
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.draw(p);
		g.dispose();

		return new ImageIcon(image);
	}
		
	/// Create a square corner image
	/// - param corner if 0 then a circle else a corner
	///
	private Icon createIcon(int corner) {
		// Corners 1 to 4 are two straight edges meeting at that corner, in the same order as
		// createSelectedIcon; 0 adds a 15 by 15 circle, and other numbers leave the tile blank.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		GeneralPath p = new GeneralPath();

		if (corner == 1) { 
			p.moveTo(0, image.getHeight() - 1);
			p.lineTo(0, 0);
			p.lineTo(image.getWidth() - 1, 0);
		}
	
		if (corner == 2) {
			p.moveTo(0, 0);
			p.lineTo(image.getWidth() - 1, 0);
			p.lineTo(image.getWidth() - 1, image.getHeight() - 1);
		}
	
		if (corner == 3) {
			p.moveTo(image.getWidth() - 1, 0);
			p.lineTo(image.getWidth() - 1, image.getHeight() - 1);
			p.lineTo(0, image.getHeight() - 1);
		}
	
		if (corner == 4) {
			p.moveTo(image.getWidth() - 1, image.getHeight() - 1);
			p.lineTo(0, image.getHeight() - 1);
			p.lineTo(0, 0);
		}
		
		if (corner == 0) {
			p.append(new Ellipse2D.Double(0, 0, image.getWidth() - 1, image.getHeight() - 1), false);
		}
	
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(SwingUtil.getBackgroundColor());
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.draw(p);
		g.dispose();

		return new ImageIcon(image);
	}

	/**
	 * Runs on every slider move and on each corner click, so it also replaces an unset "-1" with
	 * the slider's number.
	 */
	public void stateChanged(ChangeEvent e) {
		valueLabel.setText(String.valueOf(slider.getValue()));
	}

	public void setState(String stateString) {
		// all four corners by default
		int cornerFlags = 15;
		int value; 
	
		// A comma at index 0 is not taken as a separator, so such a string goes whole to
		// IndexUtil.toInt. "25" keeps all four corners on; "25,..." takes its flags from
		// ShapePaths.parseCornerFlags.
		if (stateString.indexOf(",") > 0) {
			value = IndexUtil.toInt(stateString.substring(0, stateString.indexOf(",")));
			cornerFlags = ShapePaths.parseCornerFlags(stateString);
		}
		else {
			value = IndexUtil.toInt(stateString);
		}

		topLeftButton.setSelected((cornerFlags & 1) == 1);
		topRightButton.setSelected((cornerFlags & 2) == 2);
		bottomRightButton.setSelected((cornerFlags & 4) == 4);
		bottomLeftButton.setSelected((cornerFlags & 8) == 8);

		slider.setValue(value);
		// Set directly because setValue sends no change event when the value is unchanged, which
		// would leave an earlier "-1" in the label.
		valueLabel.setText(String.valueOf(value));
	}
	
	/**
	 * Tells every slider listener, this one included, so a corner click also brings the label back
	 * from "-1" to the slider number.
	 */
	public void actionPerformed(ActionEvent e) {
		ChangeListener[] changeListeners = slider.getChangeListeners();
		for (int i = 0; i < changeListeners.length; i++) {
			changeListeners[i].stateChanged(new ChangeEvent(slider)); 
		}
	}
	
	public String getState() {
		String valueString = valueLabel.getText();
		if (valueString.equals("-1")) {
			return valueString;
		}

		String stateString = String.valueOf(slider.getValue());
		// Flags are written top-left, top-right, bottom-left, bottom-right; value 40 with only
		// top-left and bottom-right on gives "40,1001", and all four on gives just "40".
		String cornerFlags = new StringBuffer()
			.append(topLeftButton.isSelected() ? "1" : "0")
			.append(topRightButton.isSelected() ? "1" : "0")
			.append(bottomLeftButton.isSelected() ? "1" : "0") 
			.append(bottomRightButton.isSelected() ? "1" : "0").toString();

		if (!cornerFlags.equals("1111")) {
			stateString = new StringBuffer().append(stateString).append(",").append(cornerFlags).toString();
		}
		
		return stateString;
	}
}
