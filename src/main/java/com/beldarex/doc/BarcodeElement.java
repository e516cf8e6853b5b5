/*
 * Holds a barcode element whose code type and text are saved in its map under "type" and "value",
 * and paints the code with BarcodePainter inside its margin before the base painting.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A barcode or QR code element: value encoded as barcodeType ("QRCode", "Code128" ...), stored as
 * the attribute "type".
 */
public class BarcodeElement extends PropertyMap {
	public String barcodeType;
	public String value;

	public BarcodeElement(Document2 doc) {
		super(doc);
	}

	public BarcodeElement(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "barcode";
		barcodeType = "QRCode";
		value = "";
	}

	public void load(HashMap map) {
		super.load(map);
		// The key is "type", so load and toMap must keep using it for barcodeType; BarcodeEditor
		// writes the same key.
		barcodeType = StringUtil.getString(map, "type", barcodeType);
		value = StringUtil.getString(map, "value", value);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("type", barcodeType);
		map.put("value", value);
		return map;
	}

	/** True for the square two-dimensional codes (QR, Data Matrix, Aztec). */
	public boolean isCompact() {
		return barcodeType.equalsIgnoreCase("QRCode") || barcodeType.equalsIgnoreCase("DataMatrix")
				|| barcodeType.equalsIgnoreCase("Aztec");
	}

	protected ContentNode createCopy(Document2 doc) {
		return new BarcodeElement(doc, toMap());
	}

	/** The code in the box inside its margin: bars in the line colour (black without one) on the fill. */
	public void paintContent(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(margin, margin);
		// The code box is the element less the margin on each side, e.g. 120 by 80 with margin 10
		// gives 100 by 60; passing null light leaves the fill visible behind the bars.
		BarcodePainter.paint(g2, barcodeType, value, width - 2 * margin, height - 2 * margin, color != null ? color : Color.black,
				null);
		g2.dispose();
		super.paintContent(g);
	}
}
