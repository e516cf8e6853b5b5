/*
 * Renders a document by exporting it to JPD bytes in memory and opening those bytes in an embedded
 * JpdViewer that fills the component.
 */
package com.hg.xdoc;

import com.beldarex.doc.JpdExporter;
import com.hg.jpd.JpdViewer;
import com.hg.swing.DialogUtil;
import com.hg.util.SysMgr;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.swing.JComponent;

/**
 * Shows a document in a JPD viewer: the document is written as a JPD in memory and opened there.
 * The viewer converts other formats it is asked to open through the server of setting jpd.server.
 */
public class XDocViewer extends JComponent {

	private final JpdViewer viewer = new JpdViewer();

	public XDocViewer() {
		// The setting is read once, at construction; later changes to it do not reach this viewer.
		viewer.setXDocServer(SysMgr.getProperty("jpd.server"));
		setLayout(new BorderLayout());
		add(viewer, BorderLayout.CENTER);
	}

	public void open(XDoc doc) {
		HashMap params = new HashMap();
		params.put("_withviewer", "false");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JpdExporter.export(doc.getDocument(), out, params);
			viewer.open(new ByteArrayInputStream(out.toByteArray()));
		} catch (Exception e) {
			DialogUtil.showError(this, e);
		}
	}
}
