/*
 * Writes a Document2 as RTF with iText. write opens an iText Document sized from the page layout
 * and adds each block through toElements. It then adds each floating shape through toElement.
 * toElements and toElement call each other, so a table's cells are written as paragraphs and
 * pictures in turn. All sizes are pixels converted to points with PT.
 */
package com.beldarex.doc;

import com.hg.util.HgException;
import com.hg.util.IndexUtil;

import java.awt.Color;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.style.RtfFont;

/**
 * Writes a document as RTF through iText: the paragraphs with their runs (font, size, style,
 * colours), tables as tables, the other elements as pictures, then the floating elements, on
 * pages of the document's size and margins.
 */
public class RtfWriter {
	/** Points per pixel (96 pixels an inch). */
	private static final float PT = 0.75f;

	public static void write(Document2 doc, OutputStream out) throws HgException {
		PageLayout layout = doc.getPageLayout();
		// E.g. a page 794 pixels wide and 1123 high becomes about 595.5 by 842.25 points.
		Document rtf = new Document(new Rectangle(layout.width * PT, layout.height * PT), layout.leftMargin * PT,
				layout.rightMargin * PT, layout.topMargin * PT, layout.bottomMargin * PT);
		try {
			// The writer must be bound to the document before it is opened, and the title and
			// author must be added before open for them to be written.
			RtfWriter2.getInstance(rtf, out);
			rtf.addTitle(doc.getProperty("title"));
			rtf.addAuthor(doc.getProperty("author"));
			rtf.open();
			for (int i = 0; i < doc.blocks.size(); i++) {
				Block block = (Block) doc.blocks.get(i);
				addAll(rtf, toElements(block));
				// A page break follows the block's own content.
				if (block.pageBreak)
					rtf.newPage();
			}
			// Floating elements come after all paragraphs, each as a table or a picture.
			for (int i = 0; i < doc.shapes.size(); i++)
				rtf.add(toElement((PropertyMap) doc.shapes.get(i)));
			rtf.close();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	private static void addAll(Document rtf, List elements) throws Exception {
		for (int i = 0; i < elements.size(); i++)
			rtf.add((Element) elements.get(i));
	}

	/** The paragraph, split where it holds a table, which stands between its parts. */
	private static List toElements(Block block) throws Exception {
		List list = new ArrayList();
		Paragraph para = newParagraph(block);
		// Leading items come before the paragraph's children, so they are written first.
		List items = block.getLeadingItems();
		items.addAll(block.children);
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof TextRun) {
				TextRun run = (TextRun) item;
				if (run.text.length() > 0)
					para.add(new Chunk(run.text, toFont(run)));
			} else if (item instanceof TableBox) {
				// Text before the table becomes its own paragraph; a new paragraph of the same
				// format continues after it.
				if (para.size() > 0)
					list.add(para);
				list.add(toElement((TableBox) item));
				para = newParagraph(block);
			} else if (item instanceof PropertyMap) {
				para.add(new Chunk(toImage((PropertyMap) item), 0, 0, true));
			}
		}
		// A block with nothing in it still yields one empty paragraph, which keeps its blank line.
		if (para.size() > 0 || list.size() == 0)
			list.add(para);
		return list;
	}

	private static Paragraph newParagraph(Block block) {
		Paragraph para = new Paragraph();
		if (block.align.equals("center"))
			para.setAlignment(Element.ALIGN_CENTER);
		else if (block.align.equals("right"))
			para.setAlignment(Element.ALIGN_RIGHT);
		else if (block.align.equals("justify"))
			para.setAlignment(Element.ALIGN_JUSTIFIED);
		para.setIndentationLeft(block.leftIndent * PT);
		para.setIndentationRight(block.rightIndent * PT);
		// The first-line indent is two characters of the first run: a 16-pixel font gives 32
		// pixels, 24 points.
		if (block.isFirstLineIndent() && block.children.size() > 0 && block.children.get(0) instanceof TextRun)
			para.setFirstLineIndent(((TextRun) block.children.get(0)).fontSize * 2 * PT);
		return para;
	}

	private static Font toFont(TextRun run) {
		int style = (run.bold ? Font.BOLD : 0) | (run.italic ? Font.ITALIC : 0) | (run.underline > 0 ? Font.UNDERLINE : 0)
				| (run.strike ? Font.STRIKETHRU : 0);
		// A run without a colour is written in black.
		return new RtfFont(XFont.toWinName(run.fontName), run.fontSize * PT, style, run.color == null ? Color.BLACK : run.color);
	}

	private static Image toImage(PropertyMap box) throws Exception {
		java.awt.image.BufferedImage picture = PropertyMap.toImage(box);
		// The RTF writer takes encoded pictures only (PNG, JPEG ...), not raw pixels.
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		// E.g. a 200 by 100 pixel picture is encoded as PNG and placed at 150 by 75 points.
		javax.imageio.ImageIO.write(picture, "png", png);
		Image image = Image.getInstance(png.toByteArray());
		image.scaleAbsolute(picture.getWidth() * PT, picture.getHeight() * PT);
		return image;
	}

	/** A table as a table of its cells (spans kept), any other element as its picture. */
	private static Element toElement(PropertyMap box) throws Exception {
		if (!(box instanceof TableBox)) {
			Paragraph para = new Paragraph();
			para.add(new Chunk(toImage(box), 0, 0, true));
			return para;
		}
		TableBox table = (TableBox) box;
		// The grid is computed first, before colWidths and rowHeights are read and before each
		// cell's row and column are used.
		table.computeGrid();
		String[] widths = table.colWidths.split(",");
		// Columns and rows are counted from the comma lists of widths and heights.
		Table t = new Table(widths.length, table.rowHeights.split(",").length);
		int[] w = new int[widths.length];
		for (int i = 0; i < w.length; i++)
			w[i] = Math.max(1, IndexUtil.toInt((Object) widths[i], 96));
		t.setWidths(w);
		int total = 0;
		for (int i = 0; i < w.length; i++)
			total += w[i];
		// The width is a share of the page's content width, at most 100%: widths 100 and 200 on a
		// 600-pixel content width give 50%.
		t.setWidth(Math.min(100f, total * 100f / Math.max(1, table.document.getPageLayout().getContentWidth())));
		t.setAlignment(Element.ALIGN_LEFT);
		t.setPadding(2);
		for (int i = 0; i < table.children.size(); i++) {
			PropertyMap cell = (PropertyMap) table.children.get(i);
			// Cells without a grid place are left out.
			if (cell.row < 0 || cell.column < 0)
				continue;
			PropertyMap content = cell.syncInner();
			Cell c = new Cell();
			// Spans below 1 are written as 1.
			c.setColspan(Math.max(1, cell.colSpan));
			c.setRowspan(Math.max(1, cell.rowSpan));
			// A cell whose content is an image becomes its picture; any other cell gets the
			// paragraphs of its body.
			if (PropertyMap.isImage(content)) {
				c.addElement(new Chunk(toImage(content), 0, 0, true));
			} else {
				List body = content.getBody();
				for (int j = 0; j < body.size(); j++) {
					List parts = toElements((Block) body.get(j));
					for (int k = 0; k < parts.size(); k++)
						c.addElement((Element) parts.get(k));
				}
			}
			// Cells are placed at their own grid position, so spanned positions are not filled
			// twice.
			t.addCell(c, cell.row, cell.column);
		}
		return t;
	}
}
