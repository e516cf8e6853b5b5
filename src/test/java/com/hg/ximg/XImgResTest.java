/*
 * Builds XImgRes and Block objects by hand, with no template or engine, to test two things:
 * toXDoc's conversion to a Document2, and Block.run's repetition of a list block once per row. In
 * the conversion, each block becomes one document block holding an ImageBox band of the block's
 * height and the picture's width, with items placed relative to the band. The map helper builds
 * the raw key/value Maps that Meta and the item constructors take.
 */
package com.hg.ximg;

import static org.junit.jupiter.api.Assertions.*;

import com.beldarex.doc.BarcodeElement;
import com.beldarex.doc.Document2;
import com.beldarex.doc.ImageBox;
import com.beldarex.doc.PropertyMap;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XImgResTest {

	/**
	 * Pairs alternate key, value. An odd count throws on the last key, because kv[i + 1] is out of
	 * range.
	 */
	private static Map map(String... kv) {
		Map m = new HashMap();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void toXDocGivesOneParagraphPerBlockWithTheSameItems() {
		XImgRes res = new XImgRes(new Meta(map("title", "Card")), new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB));
		Block top = res.addBlock();
		// The begin is left unset here; the band is asserted 80 high, so it starts at 0.
		top.setEnd(80);
		top.getItems().add(new TextItem(map("name", "who", "y", "20", "width", "80", "height", "30", "text", "Hello")));
		top.getItems().add(new BarcodeItem(map("name", "code", "y", "40", "width", "60", "height", "60", "value", "123")));
		Block rest = res.addBlock();
		rest.setBegin(80);
		rest.setEnd(200);
		rest.getItems().add(new ImageItem(map("name", "pic", "x", "5", "y", "100", "src", "a.png")));

		Document2 doc = res.toXDoc();
		assertEquals("Card", doc.properties.get("title"));
		assertEquals(0, doc.getPageLayout().pageNumber);
		assertEquals(2, doc.blocks.size());

		ImageBox band = (ImageBox) ((com.beldarex.doc.Block) doc.blocks.get(0)).children.get(0);
		assertEquals(80, band.height);
		// The band width comes from the 100-pixel picture, not from any item.
		assertEquals(100, band.width);
		PropertyMap text = (PropertyMap) band.children.get(0);
		assertEquals(20, text.top);
		assertEquals("Hello", text.toString());
		// a QR code sits 10 pixels inside its item
		BarcodeElement qr = (BarcodeElement) ((PropertyMap) band.children.get(1)).children.get(0);
		assertEquals("QRCode", qr.barcodeType);
		assertEquals("123", qr.value);
		// The item is 60 wide and the QR code is inset 10 on each side, so left is 10 and width 60
		// - 2*10 = 40.
		assertEquals(10, qr.left);
		assertEquals(40, qr.width);

		ImageBox band2 = (ImageBox) ((com.beldarex.doc.Block) doc.blocks.get(1)).children.get(0);
		assertEquals(120, band2.height);
		ImageBox pic = (ImageBox) band2.children.get(0);
		// The item's y of 100, minus the block begin of 80, gives 20. The text at y 20 kept its
		// value because its block begins at 0.
		assertEquals(20, pic.top); // item y is made relative to its block
		assertEquals(5, pic.left);
		assertEquals("a.png", pic.src);
		assertEquals(ImageBox.SCALE_FIT, pic.scaleMode);
	}

	@Test
	void aListBlockRepeatsForEachRowAndItemsKeepTheirValues() {
		XImgRes res = new XImgRes(new Meta(new HashMap()), new BufferedImage(50, 100, BufferedImage.TYPE_INT_RGB));
		Block block = res.addBlock();
		block.setBegin(10);
		block.setEnd(40);
		// A ListItem makes this block repeat. The block spans 10-40.
		block.setBlockItem(new ListItem(map("name", "rows", "y", "10", "height", "30")));
		block.getItems().add(new TextItem(map("name", "who", "y", "15", "height", "20")));

		List out = new ArrayList();
		// Rows given as text: the first line ("who") names the column, and each further line is a
		// row. Two rows give two blocks, each keeping begin 10.
		block.run(new XImgParam(map("rows", "who\nAnn\nBob")), out);
		assertEquals(2, out.size());
		assertEquals("Ann", ((TextItem) ((Block) out.get(0)).getItems().get(0)).getText());
		assertEquals("Bob", ((TextItem) ((Block) out.get(1)).getItems().get(0)).getText());
		assertEquals(10, ((Block) out.get(1)).getBegin());

		// no rows, no blocks
		out.clear();
		// Without a "rows" value, run adds nothing to out.
		block.run(new XImgParam(new HashMap()), out);
		assertEquals(0, out.size());

		// a saved text item keeps its text and style defaults
		TextItem t = new TextItem(map("name", "t", "text", "kept"));
		// toMap and the map constructor round-trip the text. An align not given in the map
		// defaults to "left".
		assertEquals("kept", new TextItem(t.toMap()).getText());
		assertEquals("left", t.getAlign());
	}
}
