/*
 * Paints barcodes into images and checks the pixels. Linear codes must be full-height black and
 * white bars, type names are read loosely, and text a type cannot encode shows red error text. QR
 * codes must be a centred square that ZXing decodes back to the input.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class BarcodePainterTest {

	static BufferedImage paint(String type, String text, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.GRAY);
		// The grey ground shows up any pixel the painter leaves untouched, and the black-or-white
		// checks then fail on it.
		g.fillRect(0, 0, w, h);
		BarcodePainter.paint(g, type, text, w, h, Color.BLACK, Color.WHITE);
		g.dispose();
		return img;
	}

	@Test
	void linearCodesPaintDarkAndLightBarsAcrossTheBox() {
		BufferedImage img = paint("Code128", "XDOC-2024", 300, 60);
		// every column is one bar from top to bottom, only black or white, starting and ending dark
		int changes = 0;
		for (int x = 0; x < 300; x++) {
			int top = img.getRGB(x, 0);
			assertTrue(top == 0xff000000 || top == 0xffffffff, "column " + x);
			// The same colour in the top and bottom rows means each bar runs the full height.
			assertEquals(top, img.getRGB(x, 59), "column " + x);
			if (x > 0 && top != img.getRGB(x - 1, 0))
				changes++;
		}
		// Dark at both edges at mid-height means the bars span the box with no margin.
		assertEquals(0xff000000, img.getRGB(0, 30));
		assertEquals(0xff000000, img.getRGB(299, 30));
		assertTrue(changes > 30, "bars: " + changes);
		// the type name is read loosely; text a type cannot encode paints the error in red
		assertEquals(BarcodePainter.formatOf("EAN13"), BarcodePainter.formatOf("ean-13"));
		assertNull(BarcodePainter.formatOf("Nothing"));
		BufferedImage bad = paint("EAN13", "not digits", 200, 60);
		boolean red = false;
		for (int x = 0; x < 200 && !red; x++)
			for (int y = 0; y < 30 && !red; y++)
				red = (bad.getRGB(x, y) & 0xffffff) == 0xff0000;
		assertTrue(red);
	}

	@Test
	void qrCodesAreSquareCentredAndDecodeBack() throws Exception {
		String text = "https://example.org/\u6587\u6863?id=42";
		BufferedImage img = paint("QRCode", text, 300, 200);
		// centred square on the light box: the sides beyond it stay white
		assertEquals(0xffffffff, img.getRGB(10, 100));
		assertEquals(0xffffffff, img.getRGB(290, 100));
		assertEquals(0xff000000, img.getRGB(52, 2));
		// decoding needs a quiet zone around the code
		BufferedImage framed = new BufferedImage(340, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = framed.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 340, 240);
		g.drawImage(img, 20, 20, null);
		g.dispose();
		int[] pixels = framed.getRGB(0, 0, 340, 240, null, 0, 340);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(340, 240, pixels)));
		assertEquals(text, new QRCodeReader().decode(bitmap).getText());
	}
}
