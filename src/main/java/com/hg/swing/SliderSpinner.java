/*
 * Pairs a spinner with a slider shown in a MenuButton's popup and keeps both at the same value:
 * each one's change listener copies its value into the other. The second copy sets an equal value,
 * which fires no further change, so the pair does not loop. getValue and setValue go through the
 * slider, and the spinner follows.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A number field with a drop-down slider, starting at 0 (or the nearest end of its range). The
 * slider is the value holder: listeners go on slider, and panel (the drop-down's content) may take more controls.
 */
public class SliderSpinner extends JPanel implements ChangeListener {

	public JSlider slider = new JSlider();
	public JPanel panel = new JPanel(new BorderLayout());
	private JSpinner spinner;
	private MenuButton button;

	public SliderSpinner(String text, String iconName, int min, int max, int minorSpacing, int majorSpacing) {
		super(new BorderLayout());
		slider.setMinimum(min);
		slider.setMaximum(max);
		// Clamps 0 into the range: min 10, max 50 starts at 10; min -20, max -5 starts at -5.
		int start = Math.max(min, Math.min(0, max));
		slider.setValue(start);
		slider.setMinorTickSpacing(minorSpacing);
		slider.setMajorTickSpacing(majorSpacing);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setPreferredSize(new Dimension(200, 60));
		panel.add(slider, BorderLayout.CENTER);
		button = new MenuButton(text, iconName);
		button.popup.add(panel);
		// The step is at least 1, so a minor spacing of 0 still lets the spinner move.
		spinner = new JSpinner(new SpinnerNumberModel(start, min, max, Math.max(1, minorSpacing)));
		add(button, BorderLayout.WEST);
		add(spinner, BorderLayout.CENTER);
		// Listeners are added only after both start values are set, so setup fires no syncing.
		slider.addChangeListener(this);
		spinner.addChangeListener(this);
		// Lets the row widen by at most 20 pixels in a box layout.
		setMaximumSize(new Dimension(getPreferredSize().width + 20, getPreferredSize().height));
	}

	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == slider) {
			// The slider's value is always inside min..max, so the spinner's model accepts it.
			spinner.setValue(Integer.valueOf(slider.getValue()));
		} else {
			slider.setValue(((Number) spinner.getValue()).intValue());
		}
	}

	public int getValue() {
		return slider.getValue();
	}

	public void setValue(int value) {
		slider.setValue(value);
	}

	public void setMode(int mode) {
		button.setMode(mode);
	}
}
