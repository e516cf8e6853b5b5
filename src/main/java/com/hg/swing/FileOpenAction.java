package com.hg.swing;

import java.awt.Component;

import javax.swing.JFileChooser;

/**
 * Opens a file and sets the name in a component.
 */
public class FileOpenAction extends BaseAction {

	private int selectionMode;
	private boolean withPreview;
	public Component parentComponent;
	public String[] filters;

	public FileOpenAction() {
		// By default only directories can be chosen, and there is no preview.
		this(JFileChooser.DIRECTORIES_ONLY, false);
	}

	public FileOpenAction(int selectionMode) {
		this(selectionMode, false);
	}

	protected String getActionName() {
		return "open";
	}
	
	public FileOpenAction(int selectionMode, boolean withPreview) {
		this.selectionMode = selectionMode;
		this.withPreview = withPreview;
	}

	protected void onButton() {
		JFileChooser chooser = new AppFileChooser(getOwner());
		chooser.setFileSelectionMode(selectionMode);
		if (withPreview) {
			ImagePreviewComponent preview = 
				new ImagePreviewComponent(chooser);
			// The preview listens to every chooser property change so it can follow the selection.
			chooser.addPropertyChangeListener(preview);
			chooser.setAccessory(preview);
		}
		if (filters != null) {
			 chooser.addChoosableFileFilter(new ExtensionFileFilter(filters));
		}
		// Falls back to this component as the dialog parent when parentComponent is unset.
		int result = chooser.showOpenDialog(parentComponent != null ? parentComponent : this);
		// The dialog's return value is checked. Only a file selected when it closes with approval is
		// applied.
		if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null)
			setValue(chooser.getSelectedFile().getPath());
	}
}
