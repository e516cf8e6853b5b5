/*
 * Canvas shape backed by a BarcodeElement model. Copies clone the model, the icon depends on the
 * model's compact flag, and fast edit opens a BarcodeEditor. Font name, size and zoom changes are
 * stored on the model unless text editing is active, in which case the base class handles them.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;

public class ColoredText extends Shape2 {
    public ColoredText(Editor editor, BarcodeElement model) {
        super(editor, model);
        fastEditable = true;
    }

    public ColoredText(Editor editor, Document2 doc) {
        this(editor, new BarcodeElement(doc));
    }

    protected Shape2 copyModel() {
        return new ColoredText(context, (BarcodeElement) model.clone());
    }

    protected String getIconName() {
        return ((BarcodeElement) model).isCompact() ? "barcode" : "barcode2";
    }

    protected void onFastEdit() {
        new BarcodeEditor(context).open((BarcodeElement) model);
    }

    public void applyStyle(String type, Object value) {
        if (!isTextEditing()) {
            if (type.equals("fontName")) {
                setProperty(type, value);
                repaint();
            } else if (type.equals("fontSize")) {
                setProperty(type, value);
                repaint();
            } else if (type.equals("zoom")) {
                String sizeKey = "fontSize";
                // Zoom is relative: the value is added to the current font size
                // (XFont.defaultFontSize if unset), with a floor of 6. For example, size 10 with
                // zoom -6 gives 4, which is raised to 6.
                int intValue = IndexUtil.toInt(model.getProperty("fontSize"), XFont.defaultFontSize) + IndexUtil.toInt(value, 0);
                if (intValue < 6) intValue = 6;
                setProperty(sizeKey, String.valueOf(intValue));
                repaint();
            }
        } else {
            super.applyStyle(type, value);
        }
    }
}
