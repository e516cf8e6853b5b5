/*
 * Converts a legacy PowerPoint stream into a Document2 through POI. read sizes the document from
 * the slide show, copies its summary information, then makes a page with newPage for each slide
 * and fills it through addShapes. addShapes walks groups recursively and hands pictures to
 * addImage and text to addBox, addParagraph and addRun. Every POI position and size is in points
 * and goes through toPixels.
 */
package com.beldarex.doc;

import com.hg.util.HexUtil;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Opens a PowerPoint 97-2003 presentation (POI HSLF) as a slide document: a page of the slide
 * size for each slide, holding an element of the page's size with the slide's text boxes
 * (paragraphs and runs) and pictures where they lie on the slide. The "firstPage" option reads
 * the first slide only.
 */
public class PptReader {

	public Document2 read(InputStream in, Map props) throws Exception {
		HSLFSlideShow file = new HSLFSlideShow(in);
		SlideShow show = new SlideShow(file);
		Document2 doc = newDocument(show.getPageSize().getWidth(), show.getPageSize().getHeight());
		SummaryInfoWriter.write(doc, file.getSummaryInformation());
		Slide[] slides = show.getSlides();
		// Each slide becomes one page, in slide order. The firstPage check runs after a page is
		// added, so that option yields exactly one page, and a show with no slides yields none.
		for (int i = 0; i < slides.length; i++) {
			addShapes(newPage(doc), slides[i].getShapes());
			// The "firstPage" option, as HeadingUtil.isFirstPage reads it.
			if (StringUtil.getBoolean(props, "firstPage", false))
				break;
		}
		return doc;
	}

	private void addShapes(PropertyMap page, Shape[] shapes) {
		for (int i = 0; i < shapes.length; i++) {
			// A group adds its members straight onto the same page, each at the anchor POI reports
			// for it; the group itself gets no box.
			Rectangle2D r = shapes[i].getAnchor2D();
			if (shapes[i] instanceof ShapeGroup) {
				addShapes(page, ((ShapeGroup) shapes[i]).getShapes());
			} else if (shapes[i] instanceof Picture) {
				addImage(page, r, ((Picture) shapes[i]).getPictureData().getData());
			} else if (shapes[i] instanceof TextShape && ((TextShape) shapes[i]).getTextRun() != null) {
				// Reached only for text shapes that have a text run; other shape kinds add
				// nothing.
				PropertyMap box = addBox(page, r);
				RichTextRun[] runs = ((TextShape) shapes[i]).getTextRun().getRichTextRuns();
				// Kept across runs, so runs between line breaks share one paragraph.
				Block block = null;
				for (int j = 0; j < runs.length; j++) {
					RichTextRun rt = runs[j];
					// A run may hold several paragraphs, each ending with a line break.
					String[] parts = rt.getText().split("[\r\n]", -1);
					// Limit -1 keeps trailing empty parts, so a run that ends in a break opens a
					// new paragraph for the next run; each \r or \n counts as one break on its
					// own.
					for (int k = 0; k < parts.length; k++) {
						// For example, runs "Hello " and "World\nNext" give paragraph A with
						// "Hello " and "World", then paragraph B with "Next", which takes the
						// second run's alignment, indent and bullet.
						if (block == null || k > 0) {
							int align = rt.getAlignment();
							// Alignments 1, 2 and 3 map to center, right and justify; any other
							// value leaves the alignment empty.
							block = addParagraph(box, align == 1 ? "center" : align == 2 ? "right" : align == 3 ? "justify" : "",
									rt.getIndentLevel(), rt.isBullet());
						}
						addRun(block, parts[k], rt.getFontName(), rt.getFontSize(), rt.isBold(), rt.isItalic(), rt.isUnderlined(),
								rt.isStrikethrough(), rt.getFontColor());
					}
				}
			}
		}
	}

	/** A document with pages of the given size in points and no margins, shown as slides. */
	static Document2 newDocument(double width, double height) {
		Document2 doc = new Document2();
		doc.properties.put("view", "slide");
		PageLayout layout = doc.getPageLayout();
		// A 720 x 540 point slide gives a 960 x 720 pixel page.
		layout.width = toPixels(width);
		layout.height = toPixels(height);
		layout.setMargin(0);
		return doc;
	}

	/** A page: a paragraph holding an element of the page size, without border. */
	static PropertyMap newPage(Document2 doc) {
		PropertyMap page = new PropertyMap(doc);
		page.width = doc.getPageLayout().width;
		page.height = doc.getPageLayout().height;
		page.line = "00000000";
		Block block = new Block(doc);
		// The page and its block are linked both ways before the block is appended, so each slide
		// is its own paragraph.
		page.parent = block;
		block.children.add(page);
		doc.blocks.add(block);
		return page;
	}

	/** A box without border at r, in points, on the page. */
	static PropertyMap addBox(PropertyMap page, Rectangle2D r) {
		PropertyMap box = new PropertyMap(page.document);
		place(page, box, r);
		box.line = "00000000";
		return box;
	}

	/** A picture at r, in points, on the page; a picture ImageIO cannot read is left out. */
	static void addImage(PropertyMap page, Rectangle2D r, byte[] data) {
		try {
			// ImageIO.read returns null when no reader knows the format, and such a picture is
			// dropped.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			if (image == null)
				return;
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// Re-encoded as PNG so that src can always use the image/png data URI whatever format
			// the slide stored; the decoded image is kept as well.
			ImageIO.write(image, "png", png);
			ImageBox box = new ImageBox(page.document);
			box.image = image;
			box.src = "data:image/png;base64," + HexUtil.encodeBase64(png.toByteArray());
			place(page, box, r);
		} catch (Exception e) {
		}
	}

	private static void place(PropertyMap page, PropertyMap box, Rectangle2D r) {
		box.left = toPixels(r.getX());
		box.top = toPixels(r.getY());
		box.width = toPixels(r.getWidth());
		box.height = toPixels(r.getHeight());
		box.parent = page;
		page.children.add(box);
	}

	/** A paragraph of the box; a bullet is shown as a prefix, each level indents it 24 pixels more. */
	static Block addParagraph(PropertyMap box, String align, int level, boolean bullet) {
		Block block = new Block(box.document);
		block.align = align;
		// Level 2, for example, indents 48 pixels.
		block.leftIndent = level * 24;
		if (bullet)
			block.prefix = "\u25CF";
		block.parent = box;
		box.children.add(block);
		return block;
	}

	/** A run of text in the paragraph; the size is in points, 0 when unknown. */
	static void addRun(Block block, String text, String font, double size, boolean bold, boolean italic, boolean underline,
			boolean strike, Color color) {
		// Skips the empty parts that splitting at line breaks leaves.
		if (text.length() == 0)
			return;
		TextRun run = new TextRun(block.document);
		run.text = text;
		if (font != null)
			run.fontName = XFont.toInnerName(font);
		// 12 points become 16 pixels; a size of 0 leaves the run's own size unset.
		if (size > 0)
			run.fontSize = toPixels(size);
		run.bold = bold;
		run.italic = italic;
		// underline is stored as an int: 1 when underlined, 0 otherwise.
		run.underline = underline ? 1 : 0;
		run.strike = strike;
		run.color = color;
		run.parent = block;
		block.children.add(run);
	}

	/** Points to pixels, 4/3 each. */
	static int toPixels(double points) {
		// 96 pixels per inch over 72 points per inch gives 4/3; 10 points is 13.33, which rounds
		// to 13.
		return (int) Math.round(points * 4 / 3);
	}
}
