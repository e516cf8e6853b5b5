package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * A barcode or QR code element: value encoded as barcodeType ("QRCode", "Code128" ...).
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
		barcodeType = StringUtil.getString(map, "barcodeType", barcodeType);
		value = StringUtil.getString(map, "value", value);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("barcodeType", barcodeType);
		map.put("value", value);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new BarcodeElement(doc, toMap());
	}
}
