/*
 * Reads RTF into a Swing styled document, then walks its paragraph elements and their leaves to
 * build a Document2 of Blocks and TextRuns. Alignment, indents, fonts and colours are converted
 * from points to pixels.
 */
package com.beldarex.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.io.InputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Opens RTF through the JDK's RTF reader: a paragraph for each paragraph, a text run for each
 * run of one style.
 */
public class RtfReader {

	public static Document2 read(InputStream in) throws HgException {
		DefaultStyledDocument rtf = new DefaultStyledDocument();
		try {
			// A read failure is rethrown as HgException, as is any later text read.
			new RTFEditorKit().read(in, rtf, 0);
		} catch (Exception e) {
			throw new HgException(e);
		}
		Document2 doc = new Document2();
		Element root = rtf.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element para = root.getElement(i);
			Block block = new Block(doc);
			block.lineSpacing = 4;
			AttributeSet pa = para.getAttributes();
			// Left or unknown alignment maps to "", the block's default.
			int align = StyleConstants.getAlignment(pa);
			block.align = align == StyleConstants.ALIGN_CENTER ? "center"
					: align == StyleConstants.ALIGN_RIGHT ? "right" : align == StyleConstants.ALIGN_JUSTIFIED ? "justify" : "";
			block.leftIndent = toPixels(StyleConstants.getLeftIndent(pa));
			block.rightIndent = toPixels(StyleConstants.getRightIndent(pa));
			for (int j = 0; j < para.getElementCount(); j++) {
				Element leaf = para.getElement(j);
				String text;
				try {
					// Each leaf's text is taken from its offsets in the whole document.
					text = rtf.getText(leaf.getStartOffset(), leaf.getEndOffset() - leaf.getStartOffset());
				} catch (Exception e) {
					throw new HgException(e);
				}
				// The paragraph's closing newline sits in its last leaf and is dropped, so it
				// never becomes text.
				if (text.endsWith("\n"))
					text = text.substring(0, text.length() - 1);
				// A leaf left empty (e.g. only the newline) makes no run.
				if (text.length() == 0)
					continue;
				TextRun run = new TextRun(doc);
				run.parent = block;
				run.text = text;
				applyStyle(run, leaf.getAttributes());
				block.children.add(run);
			}
			// The document always ends with an empty paragraph of its own, which is left out.
			if (i == root.getElementCount() - 1 && block.children.size() == 0)
				break;
			doc.blocks.add(block);
		}
		return doc;
	}

	/** Points to pixels, 4/3 each. */
	private static int toPixels(float points) {
		// E.g. 12 points give 16 pixels; 10.5 points give 14.
		return Math.round(points * 4 / 3);
	}

	private static void applyStyle(TextRun run, AttributeSet a) {
		run.bold = StyleConstants.isBold(a);
		run.italic = StyleConstants.isItalic(a);
		run.underline = StyleConstants.isUnderline(a) ? 1 : 0;
		run.strike = StyleConstants.isStrikeThrough(a);
		if (a.isDefined(StyleConstants.FontFamily))
			run.fontName = XFont.toInnerName(StyleConstants.getFontFamily(a));
		if (a.isDefined(StyleConstants.FontSize))
			run.fontSize = toPixels(StyleConstants.getFontSize(a));
		if (a.isDefined(StyleConstants.Foreground)) {
			Color c = StyleConstants.getForeground(a);
			// Black is left unset, so such runs keep the default colour.
			if (!Color.BLACK.equals(c))
				run.color = c;
		}
		// Sub and super script are drawn at half size, at the bottom and top of the line.
		if (StyleConstants.isSuperscript(a)) {
			run.verticalAlign = "top";
			// E.g. a 16-pixel superscript run is drawn at 8 pixels.
			run.fontSize /= 2;
		} else if (StyleConstants.isSubscript(a)) {
			run.fontSize /= 2;
		}
	}
}
