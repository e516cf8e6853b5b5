package com.hg.xdoc;

import java.awt.Graphics2D;
import java.io.OutputStream;

/**
 * A plug-in that saves documents in its format by drawing their pages: begin, then nextPage for
 * each page (the page is drawn into the graphics given and disposed), then end.
 */
public interface PaintableFormat extends NamableFormat {
	/** Starts the output of pages of the given size in pixels. */
	void begin(OutputStream out, int width, int height) throws Exception;

	/** The graphics the next page is drawn into; null to skip the page. */
	Graphics2D nextPage() throws Exception;

	/** Finishes the output. */
	void end() throws Exception;
}
