/*
 * Turns a type name and text into a zxing BitMatrix and paints its dark modules into a box:
 * formatOf maps the name to a format, encode builds the matrix, and paint scales it to the box.
 * Encoding failures, an unknown name included, end in an error painting rather than an exception
 * to the caller.
 */
package com.beldarex.doc;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws a barcode or QR code from its text and type. The type names a zxing format by its letters
 * and digits in any case: "QRCode", "Code128", "Code39", "EAN13", "EAN8", "UPCA", "UPCE", "ITF",
 * "Codabar", "Code93", "PDF417", "DataMatrix", "Aztec".
 */
public class BarcodePainter {

	/** The format of a type name, or null when there is none of that name. */
	public static BarcodeFormat formatOf(String type) {
		// Both sides drop everything but letters and digits, so "QR-Code" becomes QRCODE and
		// matches QR_CODE, and "UPCA" matches UPC_A.
		String key = type.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
		BarcodeFormat[] all = BarcodeFormat.values();
		for (int i = 0; i < all.length; i++) {
			if (all[i].name().replace("_", "").equals(key))
				return all[i];
		}
		return null;
	}

	/**
	 * The modules of the code without quiet zone: a matrix one row high for a linear code.
	 */
	public static BitMatrix encode(String type, String text) throws WriterException {
		BarcodeFormat format = formatOf(type);
		if (format == null)
			throw new IllegalArgumentException("Unknown barcode type: " + type);
		Map hints = new HashMap();
		hints.put(EncodeHintType.MARGIN, Integer.valueOf(0));
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		return new MultiFormatWriter().encode(text, format, 0, 0, hints);
	}

	/**
	 * Paints the code in a box of width by height at the origin: the bars of a linear code span
	 * the box, a two-dimensional code keeps square modules and is centred. light fills the box
	 * first unless it is null. Text the type cannot encode paints the error instead.
	 */
	public static void paint(Graphics2D g, String type, String text, int width, int height, Color dark, Color light) {
		BitMatrix m;
		try {
			m = encode(type, text);
		} catch (Exception ex) {
			ErrorPainter.paintError(g, ex);
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// Antialiasing is off so module edges stay sharp.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		if (light != null) {
			g2.setColor(light);
			g2.fillRect(0, 0, width, height);
		}
		double mw = width / (double) m.getWidth();
		double mh = height / (double) m.getHeight();
		double x0 = 0, y0 = 0;
		// A two-dimensional matrix keeps square modules: in a 100 by 80 box a 21 by 21 code gets
		// modules of 80/21 ≈ 3.81 px, offset 10 px from the left and 0 from the top.
		if (m.getHeight() > 1) {
			mw = mh = Math.min(mw, mh);
			x0 = (width - mw * m.getWidth()) / 2;
			y0 = (height - mh * m.getHeight()) / 2;
		}
		g2.setColor(dark);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				if (m.get(x, y)) {
					// a run of dark modules is one rectangle, so no seams show between them
					int end = x;
					while (end < m.getWidth() && m.get(end, y))
						end++;
					g2.fill(new Rectangle2D.Double(x0 + x * mw, y0 + y * mh, (end - x) * mw, mh));
					// Skips past the run; the loop's own increment then steps over the light
					// module that ended it.
					x = end;
				}
			}
		}
		g2.dispose();
	}
}
