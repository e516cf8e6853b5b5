/*
 * Tracing runs in three steps: a dialog for the threshold, ImageLoader for the outline, and
 * ShapePaths for the rounded path text. Each step can end the trace with null.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.swing.DialogUtil;
import com.hg.util.Messages;

import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Turns a bitmap into a path string: the user picks the darkness threshold (0-255), the pixels at
 * or below it are traced into an outline.
 */
public class ImageTracer {

	/** The threshold is asked for in a dialog, so tracing needs a display. */
	public static boolean isAvailable() {
		return !GraphicsEnvironment.isHeadless();
	}

	/** The outline as a path string; null when there is no image, the dialog is cancelled or nothing is dark enough. */
	public static String trace(Editor editor, BufferedImage image) {
		if (image == null)
			return null;
		int threshold = DialogUtil.inputInt(editor, Messages.get("doc.TraceThreshold"), 128);
		// A negative answer ends tracing with null.
		if (threshold < 0)
			return null;
		// Values above 255 are clamped, so 300 traces as 255.
		Shape outline = ImageLoader.createOutline(image, Math.min(255, threshold));
		String path = ShapePaths.toRoundedSvgString(outline);
		// An empty path means nothing was traced.
		return path.length() > 0 ? path : null;
	}
}
