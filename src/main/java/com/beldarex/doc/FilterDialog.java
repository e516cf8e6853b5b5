/*
 * A dialog with a filter name and a parameter. The name is picked from MenuItemHandler.FILTERS or
 * typed in, and setFilter fills both fields before the dialog is shown. On commit the name goes
 * through the current view to the selection, and the parameter goes through the shape panel.
 */
package com.beldarex.doc;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.hg.util.Messages;

/**
 * The image filter of the selected element and its parameter; OK applies both through the
 * window's shape bar.
 */
public class FilterDialog extends DataDialog {
	private Editor editor;
	private JComboBox filterBox = new JComboBox();
	private JTextField paramField = new JTextField();

	public FilterDialog(Editor editor) {
		super(editor);
		this.editor = editor;
		setTitle(Messages.get("doc.FilterParam"));
		// The box is editable, so a filter name that is not in the list can be typed in.
		filterBox.setEditable(true);
		// The empty first item stands for no filter.
		filterBox.addItem("");
		for (int i = 0; i < MenuItemHandler.FILTERS.length; i++)
			filterBox.addItem(MenuItemHandler.FILTERS[i]);
		JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
		panel.add(new JLabel(Messages.get("doc.Filter")));
		panel.add(filterBox);
		panel.add(new JLabel(Messages.get("doc.FilterParam")));
		panel.add(paramField);
		getContentPane().add(panel);
		addBottomButtons();
		pack();
		initDialog();
	}

	public void setFilter(String name, String param) {
		filterBox.setSelectedItem(name == null ? "" : name);
		paramField.setText(param == null ? "" : param);
	}

	protected void commitText() {
		super.commitText();
		Object name = filterBox.getSelectedItem();
		// The filter and its parameter travel by different paths: the current view for the filter
		// and the shape panel for the parameter.
		editor.getCurrentView().applyPropertyToSelection("filter", name == null ? "" : name.toString());
		editor.shapePanel.setProperty("filterParam", paramField.getText());
	}
}
