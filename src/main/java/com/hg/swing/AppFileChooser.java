package com.hg.swing;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser that opens in the directory of the last accepted choice. Without a parent the
 * dialog centres on its owner.
 */
public class AppFileChooser extends JFileChooser {

	private static File lastDirectory;
	private Component owner;

	public AppFileChooser() {
		super(lastDirectory);
	}

	public AppFileChooser(Component owner) {
		this();
		this.owner = owner;
	}

	public int showDialog(Component parent, String approveText) {
		int result = super.showDialog(parent != null ? parent : owner, approveText);
		if (result == APPROVE_OPTION) {
			lastDirectory = getCurrentDirectory();
		}
		return result;
	}
}
