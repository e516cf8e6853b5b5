/*
 * Tests that a template stored in a picture by XImgIO reads back with its meta and items, and that
 * XImgEngine turns it into bands, a parameter form and filled, painted bands. Every test starts
 * from readTemplate, so it sees the template as written and read back, not the JSON string itself.
 * Painted bands are checked in two ways: by counting dark opaque pixels in chosen regions, and by
 * decoding the QR code with ZXing.
 */
package com.hg.ximg;

import static org.junit.jupiter.api.Assertions.*;

import com.beldarex.doc.Document2;
import com.beldarex.doc.OptionItem;
import com.beldarex.doc.PropertyMap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

class XImgEngineTest {

	/**
	 * Numbers are given as strings. The text item spans y 10-40, the autoHeight text area 60-100
	 * and the barcode 120-190; the blocks asserted in the first test follow from these.
	 */
	private static final String CONF = "{\"meta\":{\"title\":\"Card\"},\"items\":["
			+ "{\"type\":\"text\",\"name\":\"name\",\"x\":\"10\",\"y\":\"10\",\"width\":\"180\",\"height\":\"30\"},"
			+ "{\"type\":\"textarea\",\"name\":\"note\",\"x\":\"10\",\"y\":\"60\",\"width\":\"180\",\"height\":\"40\",\"autoHeight\":\"true\"},"
			+ "{\"type\":\"barcode\",\"name\":\"code\",\"x\":\"50\",\"y\":\"120\",\"width\":\"100\",\"height\":\"70\"}]}";

	/**
	 * Writes a 200x200 white picture with CONF and reads it straight back, so the items come from
	 * the stored form.
	 */
	private static XImg readTemplate() throws Exception {
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 200);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XImgIO.write(img, CONF, out);
		return XImgIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	/** Opaque dark pixels (a band is painted on a transparent ground). */
	private static int darkPixels(BufferedImage img, int x, int y, int w, int h) {
		// A pixel counts when its alpha is over 128 and its red is under 128. The first Color
		// keeps the alpha, while the second ignores it, so red is read from the plain RGB. The
		// region must lie inside the image, or getRGB throws.
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (new Color(img.getRGB(i, j), true).getAlpha() > 128 && new Color(img.getRGB(i, j)).getRed() < 128)
					n++;
		return n;
	}

	@Test
	void readsATemplateAndGivesItsFormFields() throws Exception {
		XImg ximg = readTemplate();
		assertEquals("Card", ximg.getMeta().getTitle());
		assertEquals(3, ximg.getItems().size());
		assertTrue(ximg.getItems().get(1) instanceof TextAreaItem);

		// the text area (autoHeight) is a block of its own: 0-60, 60-100, 100-200
		XImgRes res = new XImgEngine().parse(ximg);
		assertEquals(3, res.getBlocks().size());
		// The autoHeight text area cuts the picture at its own top (60) and bottom (100), giving
		// three bands.
		assertEquals(60, ((Block) res.getBlocks().get(1)).getBegin());
		assertEquals(100, ((Block) res.getBlocks().get(2)).getBegin());

		Document2 form = new XImgEngine().getPDoc(ximg);
		assertEquals("Card", form.properties.get("title"));
		String keys = "";
		for (int i = 0; i < form.params.size(); i++)
			keys += ((OptionItem) form.params.get(i)).key + " ";
		// The form's fields follow the item order and end with a _format field. That is why
		// params.get(3) is the select.
		assertEquals("name note code _format ", keys);
		assertEquals("textarea", ((OptionItem) form.params.get(1)).type);
		assertEquals("select", ((OptionItem) form.params.get(3)).type);

		// a picture without a template reads as one with no items
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// A JPEG written by ImageIO carries no template, so reading it gives a picture with an
		// empty item list.
		ImageIO.write(ximg.getImg(), "jpg", jpg);
		XImg plain = XImgIO.read(new ByteArrayInputStream(jpg.toByteArray()));
		assertEquals(0, plain.getItems().size());
	}

	@Test
	void runFillsTheBlocksWithTheValues() throws Exception {
		// Values are keyed by item name. The raw Map is what run takes.
		Map values = new HashMap();
		values.put("name", "Ann Smith");
		values.put("note", "hello");
		values.put("code", "12345");
		XImgRes res = new XImgEngine().run(readTemplate(), values);
		assertEquals(3, res.getBlocks().size());
		Block first = (Block) res.getBlocks().get(0);
		assertEquals("Ann Smith", ((TextItem) first.getItems().get(0)).getText());
		Block last = (Block) res.getBlocks().get(2);
		assertEquals("12345", ((BarcodeItem) last.getItems().get(0)).getValue());

		Document2 doc = res.toXDoc();
		assertEquals(3, doc.blocks.size());
		// the text is painted inside its item and nowhere else in the band
		BufferedImage band = PropertyMap.toImage(first.toRect(doc));
		// the band's picture reaches its edges, so the bands join without seams
		assertEquals(0xffffffff, band.getRGB(0, 0));
		// The text item's own area (10,10 to 190,40) must hold dark pixels.
		assertTrue(darkPixels(band, 10, 10, 180, 30) > 0);
		// Rows 45-59 lie inside the first band (0-60) but below the text item, which ends at 40,
		// so nothing may be painted there.
		assertEquals(0, darkPixels(band, 0, 45, 200, 15));
		// the QR code is painted inside the barcode item (y 120 is 20 into the last band)
		BufferedImage band3 = PropertyMap.toImage(last.toRect(doc));
		// The barcode item spans x 50-150 and y 120-190, that is, y 20-90 within the band starting
		// at 100. The checked region 60-140 by 30-80 lies inside it, away from the 10-pixel inset.
		assertTrue(darkPixels(band3, 60, 30, 80, 50) > 200);
		// Columns 0-39 lie left of the barcode item and must stay empty.
		assertEquals(0, darkPixels(band3, 0, 0, 40, 100));
	}

	@Test
	void aQrItemRendersACodeThatDecodesToItsValue() throws Exception {
		Map values = new HashMap();
		values.put("note", "x");
		values.put("code", "HELLO-42");
		XImgRes res = new XImgEngine().run(readTemplate(), values);
		BufferedImage band = PropertyMap.toImage(((Block) res.getBlocks().get(2)).toRect(res.toXDoc()));
		int[] pixels = band.getRGB(0, 0, band.getWidth(), band.getHeight(), null, 0, band.getWidth());
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (pixels[i] >>> 24) < 128 ? 0xffffffff : pixels[i]; // on white, as a viewer shows it
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(band.getWidth(), band.getHeight(), pixels)));
		assertEquals("HELLO-42", new QRCodeReader().decode(bitmap).getText());
	}

	@Test
	void aListFieldTakesItsRowsAsTheJsonTheFormGives() throws Exception {
		// The list item covers y 40-70. The text item named "item" lies inside it, so it is
		// repeated per row.
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XImgIO.write(img, "{\"items\":[{\"type\":\"list\",\"name\":\"rows\",\"x\":\"0\",\"y\":\"40\",\"width\":\"200\",\"height\":\"30\"},"
				+ "{\"type\":\"text\",\"name\":\"item\",\"x\":\"10\",\"y\":\"42\",\"width\":\"150\",\"height\":\"26\"}]}", out);
		XImg ximg = XImgIO.read(new ByteArrayInputStream(out.toByteArray()));
		Map values = new HashMap();
		// Rows are given as a JSON array of objects keyed by the inner item's name: two rows give
		// two repeated blocks.
		values.put("rows", "[{\"item\":\"Apple\"},{\"item\":\"Pear\"}]");
		StringBuilder texts = new StringBuilder();
		for (Object b : new XImgEngine().run(ximg, values).getBlocks())
			for (Object item : ((Block) b).getItems())
				if (item instanceof TextItem)
					texts.append(((TextItem) item).getText()).append(';');
		// Texts are gathered over all blocks in order. Blocks outside the list hold no text items,
		// so only the two rows appear.
		assertEquals("Apple;Pear;", texts.toString());
	}
}
