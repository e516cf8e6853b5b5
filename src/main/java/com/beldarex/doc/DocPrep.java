/*
 * layoutPages builds Page objects when the instance is made. It breaks paragraphs into Line
 * objects with the static layoutBlock and close, and splits tables that overflow a page into row
 * Slices. The same static layout code sizes table cells through tableGrid and layoutParagraphs.
 * paintPage sets a thread-local to this instance, which lets the static painters record link areas
 * and resolve page tokens for the current page. The area lists are cleared at the start of each
 * page. getPageDoc rebuilds one page as a separate Document2.
 */
package com.beldarex.doc;

import com.hg.swing.MapArea;
import com.hg.util.HgException;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays a document out into pages by its page layout and paints them. The paragraphs flow from
 * page to page inside the margins (a table in the flow breaks between its rows), a floating
 * element stands at its bounds on the page its top falls in (top / page height), the back and
 * front layers are painted on every page. Painting a page collects its link, tooltip, signature
 * and input areas, in the page's pixels at the document's scale.
 */
public class DocPrep implements Printable {
	/**
	 * The document being laid out. layoutPages writes its pageCount, outline and heading, and in
	 * auto size modes also the page layout's size. paintPage sets its pageNo and heading for each
	 * page.
	 */
	public Document2 document;
	/** Areas of the page painted last, MapArea: links ("@:name" marks an anchor), tooltips, signature fields. */
	public ArrayList hrefs = new ArrayList();
	public ArrayList toolTips = new ArrayList();
	public ArrayList anchorAreas = new ArrayList();
	/** The input fields of the page painted last, ComponentRef (InputElement adds them as it paints). */
	public ArrayList components = new ArrayList();
	/**
	 * Filled only by layoutPages, in page order, so a page's index is its number from 0.
	 */
	ArrayList pages = new ArrayList();
	/** From the device space of the page being painted to the page's pixels. */
	private AffineTransform toPage = new AffineTransform();
	/**
	 * Holds the DocPrep painting on this thread, so the static helpers (addAreas, addLinks,
	 * pageText in layout and painting) can reach it. paintPage restores the earlier value
	 * afterwards.
	 */
	private static final ThreadLocal PAINTING = new ThreadLocal();

	public DocPrep(Document2 doc) {
		this(doc, false);
	}

	/** With firstPage only the first page is laid out, and the document keeps its page count (one when it had none) and outline. */
	public DocPrep(Document2 doc, boolean firstPage) {
		// Layout runs only here, so the pages do not change until a new DocPrep is made.
		document = doc;
		layoutPages(firstPage);
	}

	/** Lays doc out, so its page count and the pages of its headings are known. */
	public static void prepare(Document2 doc) {
		// The instance is dropped, and only its effects on doc are kept.
		new DocPrep(doc);
	}

	public int pageCount() {
		return pages.size();
	}

	/** The size of the page at the document's scale. */
	public Dimension pageSize(int index) {
		Page page = (Page) pages.get(index);
		return new Dimension(document.toPixels(page.width), document.toPixels(page.height));
	}

	/** A laid-out page: the flow (Line, or Slice of a table) in order, and the floating elements. */
	static class Page {
		/**
		 * Copied from the page layout when the page is made. Auto size modes overwrite them at the
		 * end of layout.
		 */
		int width, height;
		/**
		 * Starts as the last heading laid out before the page was made, and is replaced by a
		 * heading laid out on the page. A page without a heading of its own therefore carries the
		 * previous one.
		 */
		String heading = "";
		/**
		 * Already in page coordinates: each Line and Slice has its y set in layoutPages.
		 */
		ArrayList flow = new ArrayList();
		/**
		 * Shape Slices with from and to set to -1, with y relative to this page.
		 */
		ArrayList floats = new ArrayList();
	}

	/** An element at x, y of a page; for a table in the flow its rows from to to. */
	static class Slice {
		PropertyMap box;
		/**
		 * x and y are the top-left corner. from and to are a half-open row range.
		 */
		int x, y, from, to;
		/**
		 * True when the slice repeats the table's header rows above its own rows.
		 */
		boolean header;

		Slice(PropertyMap box, int x, int y, int from, int to) {
			this.box = box;
			this.x = x;
			this.y = y;
			this.from = from;
			this.to = to;
		}
	}

	/** Laid-out paragraphs: lines one under the other from y 0. */
	static class Lines {
		ArrayList lines = new ArrayList();
		/**
		 * height is the sum of the line heights, and each line's y is the running total before it.
		 */
		int width, height;
	}

	/** A line of a paragraph: pieces of text runs and elements at x from the line's start. */
	static class Line {
		Block block;
		/**
		 * left is where the paragraph's room starts, and x is where the aligned content starts.
		 * used is the width filled so far, and room is the width available. ascent and descent are
		 * the largest of the fonts and elements on the line.
		 */
		int x, y, width, height, ascent, descent, used, left, room;
		ArrayList pieces = new ArrayList();
		/** Elements of the paragraph placed at their bounds from its top-left corner ("back", "front", "around"). */
		ArrayList anchored = new ArrayList();
		/** The run whose line break ends the line, or null. */
		TextRun breakRun;

		Line(Block block) {
			this.block = block;
		}
	}

	static class Piece {
		ContentNode node;
		String text;
		/**
		 * A text piece has 0 height and takes its y from the baseline. An element piece has null
		 * text, its box size, and a y set in close by its vertical alignment.
		 */
		int x, y, width, height;

		Piece(ContentNode node, String text, int x, int width, int height) {
			this.node = node;
			this.text = text;
			this.x = x;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Every new page takes the layout's size and is appended, so page numbers follow the order of
	 * pages.
	 */
	private Page newPage(PageLayout pl) {
		Page page = new Page();
		page.width = pl.width;
		page.height = pl.height;
		page.heading = document.heading;
		pages.add(page);
		return page;
	}

	private void layoutPages(boolean firstPage) {
		PageLayout pl = document.getPageLayout();
		String sizeMode = document.body.sizeMode;
		boolean autoWidth = sizeMode.equals("autosize") || sizeMode.equals("autowidth");
		boolean autoHeight = sizeMode.equals("autosize") || sizeMode.equals("autoheight");
		// With auto width, the content is as wide as the widest unbroken line.
		int width = autoWidth ? naturalWidth(document.blocks) : pl.getContentWidth();
		// With auto height there is no page bottom, so only page breaks and shapes add pages.
		int bottom = autoHeight ? Integer.MAX_VALUE : pl.height - pl.bottomMargin;
		ArrayList outline = new ArrayList(), levels = new ArrayList();
		// Reset so that the first page starts with no heading and headings are collected anew.
		document.heading = "";
		pages.clear();
		Page page = newPage(pl);
		int y = pl.topMargin;
		flow: for (int i = 0; i < document.blocks.size(); i++) {
			Block block = (Block) document.blocks.get(i);
			// a flagged paragraph ends its page
			if (i > 0 && ((Block) document.blocks.get(i - 1)).pageBreak && y > pl.topMargin) {
				// The break applies only when the page already has content, so that two flagged
				// paragraphs in a row leave no empty page. A first-page layout stops here instead
				// of starting page two.
				if (firstPage)
					break;
				page = newPage(pl);
				y = pl.topMargin;
			}
			ArrayList lines = layoutBlock(block, width);
			for (int j = 0; j < lines.size(); j++) {
				Line line = (Line) lines.get(j);
				// layoutBlock places lines from the paragraph's indent, and the margin moves them
				// into page coordinates.
				line.x += pl.leftMargin;
				line.left += pl.leftMargin;
				// Only a line that holds just one table piece can be split, and any other line
				// moves whole.
				Piece p = line.pieces.size() == 1 ? (Piece) line.pieces.get(0) : null;
				if (p != null && p.node instanceof TableBox && y + line.height > bottom) {
					// the table goes on row by row, a new page where the next row does not fit
					TableBox table = (TableBox) p.node;
					int[] heights = tableGrid(table)[1];
					// The header rows to repeat are capped at the row count. There are none unless
					// the table's options contain "header".
					int header = table.options.indexOf("header") >= 0 ? Math.min(table.headerRows, heights.length) : 0;
					for (int r = 0; r < heights.length;) {
						// top reserves the header height only on slices after the first. For
						// example, with 100 left above bottom, a header of 20 and rows of 30, the
						// slice takes two rows (20+30+30 is 80, and 20+30+30+30 is 110) and y
						// advances by 80.
						int top = r > 0 && header > 0 ? sum(heights, 0, header) : 0, h = 0, end = r;
						while (end < heights.length && y + top + h + heights[end] <= bottom)
							h += heights[end++];
						// No row fits on a page that has content, so a new page is started and the
						// same row is tried again.
						if (end == r && y > pl.topMargin) {
							if (firstPage)
								break flow;
							page = newPage(pl);
							y = pl.topMargin;
							continue;
						}
						// A row taller than an empty page is placed anyway and overflows, so the
						// loop always moves on.
						if (end == r)
							h += heights[end++];
						Slice slice = new Slice(table, line.x + p.x, y, r, end);
						// top is above 0 only when r is above 0, so only continuation slices
						// repeat the header.
						slice.header = top > 0;
						page.flow.add(slice);
						y += top + h;
						r = end;
					}
					// The part of the line's height beyond the table itself, such as the line
					// spacing, is added after the last slice.
					y += line.height - table.height;
					continue;
				}
				// A line that does not fit moves to a new page, unless the page is still empty;
				// there it stays and overflows.
				if (y + line.height > bottom && y > pl.topMargin) {
					if (firstPage)
						break flow;
					page = newPage(pl);
					y = pl.topMargin;
				}
				line.y = y;
				page.flow.add(line);
				// Only a heading paragraph's first line adds an outline node, and line.y is set
				// before this so the node records its position.
				if (j == 0 && block.headingLevel > 0)
					addHeading(block, outline, levels, line);
				y += line.height;
			}
		}
		// right and low track how far all content reaches, for the auto size modes.
		int right = pl.leftMargin + width, low = y;
		for (int i = 0; i < document.shapes.size(); i++) {
			PropertyMap box = (PropertyMap) document.shapes.get(i);
			box.layout();
			// A shape goes to the page its top falls in. For example, a top of 2500 with pages
			// 1000 high lands on index 2 at y 500. A negative top counts as page 0, and auto
			// height keeps every shape on page 0.
			int index = autoHeight ? 0 : Math.max(0, box.top) / Math.max(1, pl.height);
			if (firstPage && index > 0)
				continue;
			// Pages are added so that a shape below all the text still has its page.
			while (pages.size() <= index)
				newPage(pl);
			((Page) pages.get(index)).floats.add(new Slice(box, box.left, box.top - index * pl.height, -1, -1));
			right = Math.max(right, box.left + box.width);
			low = Math.max(low, box.top + box.height);
		}
		if (autoWidth || autoHeight) {
			// Auto sizes are written into pl, then copied onto the pages.
			if (autoWidth)
				pl.width = right + pl.rightMargin;
			if (autoHeight)
				pl.height = low + pl.bottomMargin;
			for (int i = 0; i < pages.size(); i++)
				((Page) pages.get(i)).width = pl.width;
			// Only the current, last page takes the new height, while every page takes the new
			// width.
			page.height = pl.height;
		}
		// A first-page layout leaves the outline alone, and sets pageCount only when it was 0.
		if (!firstPage) {
			document.pageCount = pages.size();
			document.outline = outline;
		} else if (document.pageCount == 0)
			document.pageCount = pages.size();
	}

	/** A heading line: an outline node under the last node of a lower level. */
	private void addHeading(Block block, ArrayList outline, ArrayList levels, Line line) {
		OutlineNode node = new OutlineNode(block);
		// The heading is on the page being filled, which is always the last one in pages.
		node.page = pages.size() - 1;
		node.x = line.x;
		node.y = line.y;
		// Pops the nodes of the same or a deeper level, so the new node hangs under the nearest
		// shallower one. For example, with levels 1, 2 and 3 open, a new level 2 pops the 3 and
		// the old 2 and becomes a child of the 1.
		while (levels.size() > 0 && ((OutlineNode) levels.get(levels.size() - 1)).getLevel() >= block.headingLevel)
			levels.remove(levels.size() - 1);
		if (levels.size() == 0) {
			outline.add(node);
		} else {
			OutlineNode up = (OutlineNode) levels.get(levels.size() - 1);
			if (up.children == null)
				up.children = new ArrayList();
			up.children.add(node);
		}
		levels.add(node);
		// This becomes the running heading that newPage gives to later pages.
		document.heading = node.getLabelText();
		((Page) pages.get(node.page)).heading = document.heading;
	}

	/** The width the paragraphs take without breaking their lines. */
	static int naturalWidth(List blocks) {
		int w = 0;
		for (int i = 0; i < blocks.size(); i++) {
			Block b = (Block) blocks.get(i);
			// The room is so wide that no line breaks, yet adding widths to it stays well below
			// int overflow. The indents are added back to each line's width.
			ArrayList lines = layoutBlock(b, Integer.MAX_VALUE / 4);
			for (int j = 0; j < lines.size(); j++)
				w = Math.max(w, ((Line) lines.get(j)).width + b.leftIndent + b.rightIndent);
		}
		return w;
	}

	/** The paragraphs laid out in width, one under the other. */
	static Lines layoutParagraphs(List blocks, int width) {
		Lines result = new Lines();
		result.width = width;
		for (int i = 0; i < blocks.size(); i++) {
			ArrayList lines = layoutBlock((Block) blocks.get(i), width);
			for (int j = 0; j < lines.size(); j++) {
				Line line = (Line) lines.get(j);
				line.y = result.height;
				result.height += line.height;
				result.lines.add(line);
			}
		}
		return result;
	}

	/**
	 * Breaks a paragraph into lines of width: after a word and its spaces, after each wide (CJK)
	 * character, at a line break; a word wider than the line breaks between its characters.
	 */
	static ArrayList layoutBlock(Block block, int width) {
		ArrayList lines = new ArrayList();
		// room is at least 1. For example, width 100 with indents 60 and 50 gives room 1, and each
		// unit then goes one character to a line.
		int room = Math.max(1, width - block.leftIndent - block.rightIndent);
		Line line = new Line(block);
		// the prefix goes first; a first line indent is two characters of the first run
		ArrayList children = block.getLeadingItems();
		children.addAll(block.children);
		if (block.isFirstLineIndent() && children.size() > 0 && children.get(0) instanceof TextRun)
			line.used = ((TextRun) children.get(0)).getTextFont().getSize() * 2;
		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			if (child instanceof TextRun) {
				TextRun run = (TextRun) child;
				Font font = run.getTextFont();
				// Page tokens are resolved only while some DocPrep is painting on this thread;
				// otherwise the raw text is measured.
				String s = current() != null ? pageText(current().document, run.text) : run.text;
				if (s.length() == 0)
					metrics(line, font);
				for (int k = 0; k < s.length();) {
					char c = s.charAt(k);
					// A '\r' is dropped, and only '\n' ends the line. The run is kept as breakRun
					// so that justify skips the line and getPageDoc can restore the break.
					if (c == '\n' || c == '\r') {
						if (c == '\n') {
							metrics(line, font);
							line.breakRun = run;
							lines.add(close(line, room, false));
							line = new Line(block);
						}
						k++;
						continue;
					}
					// A SpaceText run is one unit and is never broken at its spaces.
					int end = run instanceof SpaceText ? s.length() : unitEnd(s, k);
					String unit = s.substring(k, end);
					// The fit is measured without trailing spaces, so spaces at the end of a line
					// never push a word to the next line; the piece still includes them.
					int fit = (int) Math.ceil(run.measureSpace(font, unit.replaceAll("[ \\t\\u3000]+$", ""), false).getWidth());
					// Only a line that already has pieces is closed. A too-wide first unit stays
					// and is split below.
					if (line.used + fit > room && line.pieces.size() > 0) {
						lines.add(close(line, room, false));
						line = new Line(block);
					}
					if (line.used + fit > room) {
						// Takes the longest prefix that fits, and at least one character. For
						// example, "abcdef" with room for four characters gives "abcd", and k
						// moves on to the "e".
						int n = 1;
						while (n < unit.length() && run.measureSpace(font, unit.substring(0, n + 1), false).getWidth() <= room - line.used)
							n++;
						unit = unit.substring(0, n);
						end = k + n;
					}
					int w = (int) Math.ceil(run.measureSpace(font, unit, false).getWidth());
					line.pieces.add(new Piece(run, unit, line.used, w, 0));
					line.used += w;
					metrics(line, font);
					k = end;
				}
			} else if (child instanceof PropertyMap) {
				PropertyMap box = (PropertyMap) child;
				// layout gives the element its size before it is checked against the room.
				box.layout();
				String v = box.verticalAlign;
				// Anchored elements take no width in the line.
				if (v.equals("back") || v.equals("front") || v.equals("around")) {
					line.anchored.add(box);
					continue;
				}
				// An element wider than the room on an empty line is kept there and overflows.
				if (line.used + box.width > room && line.pieces.size() > 0) {
					lines.add(close(line, room, false));
					line = new Line(block);
				}
				line.pieces.add(new Piece(box, null, line.used, box.width, box.height));
				line.used += box.width;
			}
		}
		// The final line is closed with last set to true, which keeps justify from stretching it.
		lines.add(close(line, room, true));
		// elements anchored in the paragraph go with its first line
		for (int i = 1; i < lines.size(); i++) {
			((Line) lines.get(0)).anchored.addAll(((Line) lines.get(i)).anchored);
			((Line) lines.get(i)).anchored.clear();
		}
		return lines;
	}

	/** End of the unit at k: a word or one wide character, with the spaces after it. */
	private static int unitEnd(String s, int k) {
		int j = k;
		if (s.charAt(j) >= 0x2e80)
			j++;
		else
			while (j < s.length() && s.charAt(j) < 0x2e80 && !Character.isWhitespace(s.charAt(j)))
				j++;
		while (j < s.length() && (s.charAt(j) == ' ' || s.charAt(j) == '\t' || s.charAt(j) == '\u3000'))
			j++;
		// A unit always moves on by at least one character, such as when it starts at whitespace
		// other than a space, tab or U+3000.
		return j == k ? k + 1 : j;
	}

	private static void metrics(Line line, Font font) {
		// Leading counts in the descent, so it becomes part of the line's height.
		LineMetrics lm = font.getLineMetrics("Xg", FontRenderHints.DEFAULT);
		line.ascent = Math.max(line.ascent, (int) Math.ceil(lm.getAscent()));
		line.descent = Math.max(line.descent, (int) Math.ceil(lm.getDescent() + lm.getLeading()));
	}

	/** Gives the line its height, the place of its elements and its alignment in room. */
	private static Line close(Line line, int room, boolean last) {
		Block block = line.block;
		// A line with no text metrics, holding only elements or nothing, takes the default font's
		// height.
		if (line.ascent + line.descent == 0)
			metrics(line, XFont.createFont(XFont.defaultFontName, Font.PLAIN, XFont.defaultFontSize));
		int high = 0;
		for (int i = 0; i < line.pieces.size(); i++) {
			Piece p = (Piece) line.pieces.get(i);
			if (p.text == null) {
				// A bottom-aligned element stands on the baseline and raises the ascent. Any other
				// element only needs the line to be as tall as itself.
				String v = ((PropertyMap) p.node).verticalAlign;
				if (v.equals("bottom"))
					line.ascent = Math.max(line.ascent, p.height);
				else
					high = Math.max(high, p.height);
			}
		}
		int h = Math.max(line.ascent + line.descent, high);
		// The ascent takes any extra height, so the descent stays the font's. For example, ascent
		// 10, descent 3 and a 20-high element give h 20 and ascent 17.
		line.ascent = h - line.descent;
		line.height = h + block.lineSpacing;
		line.width = line.used;
		Piece lastPiece = line.pieces.size() > 0 ? (Piece) line.pieces.get(line.pieces.size() - 1) : null;
		// The last text piece's trailing spaces do not count in the width used for alignment, but
		// the piece keeps them.
		if (lastPiece != null && lastPiece.text != null && lastPiece.text.matches(".*[ \\t\\u3000]$")) {
			TextRun run = (TextRun) lastPiece.node;
			line.width -= lastPiece.width - (int) Math.ceil(run.measureSpace(run.getTextFont(),
					lastPiece.text.replaceAll("[ \\t\\u3000]+$", ""), false).getWidth());
		}
		for (int i = 0; i < line.pieces.size(); i++) {
			Piece p = (Piece) line.pieces.get(i);
			if (p.text == null) {
				String v = ((PropertyMap) p.node).verticalAlign;
				// A "bottom" element's foot is on the baseline, "center" centres it in h, and
				// anything else puts it at the top.
				p.y = v.equals("bottom") ? line.ascent - p.height : v.equals("center") ? (h - p.height) / 2 : 0;
			}
		}
		String align = block.align;
		int extra = room - line.width;
		// Both start at the indent. Only x moves with alignment, while left keeps the room's start
		// for backgrounds and anchored elements.
		line.x = line.left = block.leftIndent;
		line.room = room;
		if (align.equals("center"))
			line.x += extra / 2;
		else if (align.equals("right"))
			line.x += extra;
		else if (align.length() > 10 && align.startsWith("distribute") && extra > 0 && line.pieces.size() > 1) {
			// a contents line ("distribute" and its leader): the leader fills the room at the tab
			for (int i = 0; i < line.pieces.size() - 1; i++) {
				Piece p = (Piece) line.pieces.get(i);
				if (p.text == null || !p.text.endsWith("\t"))
					continue;
				TextRun run = (TextRun) p.node;
				// align is "distribute" followed by the leader text. The tab at the end of the
				// piece becomes a space.
				String word = p.text.substring(0, p.text.length() - 1) + " ", leader = align.substring(10);
				int w = (int) Math.ceil(run.measureSpace(run.getTextFont(), word, false).getWidth());
				// The piece's new width minus the word, divided by one leader's width (measured
				// over two and halved). For example, a piece 40 wide with extra 60, a word 30 wide
				// and a leader 5 wide gives n 14, and 13 leaders are drawn.
				int n = (int) ((p.width + extra - w) / Math.max(1, run.measureSpace(run.getTextFont(), leader + leader, false).getWidth() / 2));
				p.text = word + leader.repeat(Math.max(0, n - 1));
				p.width += extra;
				for (int j = i + 1; j < line.pieces.size(); j++)
					((Piece) line.pieces.get(j)).x += extra;
				line.width = room;
				break;
			}
		} else if ((align.equals("justify") && !last && line.breakRun == null || align.startsWith("distribute"))
				&& line.pieces.size() > 1 && extra > 0) {
			for (int i = 1; i < line.pieces.size(); i++)
				((Piece) line.pieces.get(i)).x += extra * i / (line.pieces.size() - 1);
			line.width = room;
		} else {
			// the words of a run join again: one text and one link area each run on the line
			for (int i = line.pieces.size() - 1; i > 0; i--) {
				// The loop goes from the end, so a removal does not shift the pieces still to
				// visit.
				Piece p = (Piece) line.pieces.get(i), q = (Piece) line.pieces.get(i - 1);
				if (p.text != null && p.node == q.node) {
					q.text += p.text;
					q.width += p.width;
					line.pieces.remove(i);
				}
			}
		}
		return line;
	}

	/** Paints lines with their top-left corner at x, y. */
	static void paintLines(Graphics2D g, Lines lines, int x, int y) {
		// Every line goes through each pass before the next pass starts, so all back elements lie
		// under all text and front elements lie over it.
		for (int pass = 0; pass < 3; pass++) {
			for (int i = 0; i < lines.lines.size(); i++)
				paintLine(g, (Line) lines.lines.get(i), x, y + ((Line) lines.lines.get(i)).y, pass);
		}
	}

	/**
	 * Pass 0 paints the elements anchored behind the text, pass 1 the line, pass 2 the anchored
	 * elements in front of it.
	 */
	private static void paintLine(Graphics2D g, Line line, int x, int y, int pass) {
		if (pass != 1) {
			for (int i = 0; i < line.anchored.size(); i++) {
				PropertyMap box = (PropertyMap) line.anchored.get(i);
				// Pass 0 takes "back" elements and pass 2 the rest ("front" and "around"), placed
				// from the room's left edge and the line's top.
				if (box.verticalAlign.equals("back") == (pass == 0))
					paintBox(g, box, x + line.left + box.left, y + box.top);
			}
			return;
		}
		if (line.block.background != null) {
			g.setColor(line.block.background);
			// The background fills the whole room for the line's full height, spacing included.
			g.fillRect(x + line.left, y, line.room, line.height);
		}
		for (int i = 0; i < line.pieces.size(); i++) {
			Piece p = (Piece) line.pieces.get(i);
			int px = x + line.x + p.x;
			if (p.node instanceof TextRun) {
				TextRun run = (TextRun) p.node;
				// Tokens are resolved while painting, so PAGE and HEADING show the page being
				// painted.
				String text = p.text.indexOf("$[") >= 0 && current() != null ? pageText(current().document, p.text) : p.text;
				// a raised run (top, centre) stands on its own ascent; the others on the line's baseline
				int base = line.ascent;
				if (run.verticalAlign.equals("top") || run.verticalAlign.equals("center")) {
					int ascent = (int) Math.ceil(run.getTextFont().getLineMetrics("Xg", FontRenderHints.DEFAULT).getAscent());
					// "center" puts the baseline halfway between the line's ascent and the run's.
					// For example, 20 and 10 give 15.
					base = run.verticalAlign.equals("top") ? ascent : (line.ascent + ascent) / 2;
				}
				run.paint(g, text, px, y + base, false);
				// The area covers the piece for the line's height without its spacing.
				addAreas(g, run.href, run.tooltip, "", new Rectangle(px, y, p.width, line.height - line.block.lineSpacing));
			} else {
				paintBox(g, (PropertyMap) p.node, px, y + p.y);
			}
		}
	}

	/** Paints an element at x, y: its size and content laid out anew, then its areas noted. */
	static void paintBox(Graphics2D g, PropertyMap box, int x, int y) {
		// Works on a copy of g, so the translation does not reach the caller.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(x, y);
			box.layout();
			box.paint(g2);
			addAreas(g2, box.href, box.tooltip, box.name, box.createShape());
		} catch (RuntimeException ex) {
			// An element that fails paints an error in its place and does not stop the page.
			ErrorPainter.paintError(g2, ex);
		} finally {
			g2.dispose();
		}
	}

	/** Notes the link and tooltip of shape (in g's space) on the page being painted; "$SIGN$" marks a signature field. */
	static void addAreas(Graphics2D g, String href, String tooltip, String name, Shape shape) {
		DocPrep prep = current();
		// Nothing is collected outside paintPage, or for a shape with neither a link nor a
		// tooltip.
		if (prep == null || href.length() == 0 && tooltip.length() == 0)
			return;
		// g's transform takes the shape to device space, and toPage takes it back into the space
		// of the graphics given to paintPage.
		Shape area = prep.toPage(g.getTransform().createTransformedShape(shape));
		// A signature field is recorded under the element's name instead of as a link, and it can
		// still get a tooltip.
		if (href.equals("$SIGN$"))
			prep.anchorAreas.add(new MapArea(name, area));
		else if (href.length() > 0)
			prep.hrefs.add(new MapArea(href, area));
		if (tooltip.length() > 0)
			prep.toolTips.add(new MapArea(tooltip, area));
	}

	/** Adds links (MapArea) found in the device space of the page being painted to its links. */
	static void addLinks(List links) {
		DocPrep prep = current();
		for (int i = 0; prep != null && i < links.size(); i++) {
			MapArea link = (MapArea) links.get(i);
			prep.hrefs.add(new MapArea(link.text, prep.toPage(link.shape)));
		}
	}

	/** A shape in the device space of the page being painted, in the page's pixels. */
	Shape toPage(Shape deviceShape) {
		return toPage.createTransformedShape(deviceShape);
	}

	/** The DocPrep painting a page on this thread, or null. */
	static DocPrep current() {
		return (DocPrep) PAINTING.get();
	}

	/**
	 * text with its page tokens $[...] worked out: expressions of PAGE (PAGENO), PAGES
	 * (PAGECOUNT) and HEADING, of the page being painted.
	 */
	static String pageText(Document2 doc, String text) {
		return DocRunner.renderPageTokens(text, doc);
	}

	/** Column widths and row heights of a table, the rows grown to the text of their cells; the table takes their sum as its size. */
	static int[][] tableGrid(TableBox table) {
		table.computeGrid();
		int[] widths = ints(table.colWidths), heights = ints(table.rowHeights);
		for (int i = 0; i < table.children.size(); i++) {
			PropertyMap cell = (PropertyMap) table.children.get(i);
			// Cells outside the grid's rows, or with a negative row or column, are skipped.
			if (cell.row < 0 || cell.column < 0 || cell.row >= heights.length)
				continue;
			int end = Math.min(heights.length, cell.row + cell.rowSpan);
			// A spanning cell gets the width of all its columns, cut at the grid's edge.
			cell.width = sum(widths, cell.column, Math.min(widths.length, cell.column + cell.colSpan));
			int need = layoutParagraphs(cell.getBody(), cell.width - 2 * cell.getInset()).height + 2 * cell.getInset();
			int have = sum(heights, cell.row, end);
			// The last spanned row grows by what the text lacks. For example, a cell over two rows
			// of 20 that needs 55 makes the second row 35.
			if (need > have)
				heights[end - 1] += need - have;
		}
		table.width = sum(widths, 0, widths.length);
		table.height = sum(heights, 0, heights.length);
		return new int[][] { widths, heights };
	}

	/** Paints the rows from to to (-1: all) of a table at the origin; with header its header rows above them. */
	static void paintTable(Graphics2D g, TableBox table, int from, int to, boolean header) {
		int[][] grid = tableGrid(table);
		int[] widths = grid[0], heights = grid[1];
		if (to < 0)
			to = heights.length;
		// With header set, the slice's rows start below the height of the header rows.
		int top = header ? sum(heights, 0, table.headerRows) : 0;
		// Cells are indexed by their top-left slot, and a later cell in the same slot replaces an
		// earlier one.
		PropertyMap[][] cells = new PropertyMap[heights.length][widths.length];
		for (int i = 0; i < table.children.size(); i++) {
			PropertyMap cell = (PropertyMap) table.children.get(i);
			if (cell.row >= 0 && cell.column >= 0 && cell.row < heights.length && cell.column < widths.length)
				cells[cell.row][cell.column] = cell;
		}
		// Pass 0 paints the header band at the top, and pass 1 the slice's rows, each clipped to
		// its own band.
		for (int pass = header ? 0 : 1; pass < 2; pass++) {
			int first = pass == 0 ? 0 : from, last = pass == 0 ? table.headerRows : to;
			// shift moves row from up to just under the header. For example, a header of 20 and a
			// slice starting at 150 gives a shift of -130.
			int shift = pass == 0 ? 0 : top - sum(heights, 0, from);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.clipRect(0, pass == 0 ? 0 : top, table.width + 1, sum(heights, first, last) + 1);
			// Rows are walked from 0 so that a cell spanning into the band from above is still
			// painted, with the clip cutting it.
			for (int r = 0; r < last; r++) {
				for (int c = 0; c < widths.length; c++) {
					PropertyMap cell = cells[r][c];
					// Skips empty slots and cells that end before the band.
					if (cell == null || r + cell.rowSpan <= first)
						continue;
					Rectangle b = TableBox.getCellBounds(heights, widths, cells, r, c);
					// Each cell's bounds are replaced by its grid bounds before painting.
					cell.left = b.x;
					cell.top = b.y;
					cell.width = b.width;
					cell.height = b.height;
					paintBox(g2, cell, b.x, b.y + shift);
				}
			}
			g2.dispose();
		}
	}

	private static int[] ints(String sizes) {
		// An empty list gives no sizes, and each entry is trimmed before it is converted.
		String[] parts = sizes.length() == 0 ? new String[0] : sizes.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = com.hg.util.IndexUtil.toInt(parts[i].trim(), 0);
		return result;
	}

	private static int sum(int[] values, int from, int to) {
		int s = 0;
		// The range is half-open and clamped to the array, so indices past the end add nothing.
		for (int i = from; i < to && i < values.length; i++)
			s += values[i];
		return s;
	}

	/** Paints page index (from 0) and collects its areas. */
	public void paintPage(Graphics2D g, int index) {
		hrefs.clear();
		toolTips.clear();
		anchorAreas.clear();
		components.clear();
		Page page = (Page) pages.get(index);
		// The thread-local and document.prep are saved here and restored in finally, so a nested
		// paint leaves the outer one as it was.
		Object saved = PAINTING.get();
		DocPrep savedPrep = document.prep;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			// The inverse of g's transform as given, taken before the scale below. If it cannot be
			// inverted, the identity is used.
			toPage = g2.getTransform().createInverse();
		} catch (NoninvertibleTransformException ex) {
			toPage = new AffineTransform();
		}
		PAINTING.set(this);
		// A prep the document already has is kept.
		if (document.prep == null)
			document.prep = this;
		try {
			g2.scale(document.scale, document.scale);
			PageLayout pl = document.getPageLayout();
			// Page numbers start at the layout's first page number, at least 1. For example,
			// pageNumber 5 makes index 0 page 5.
			document.pageNo = index + Math.max(1, pl.pageNumber);
			// The page's recorded heading is what HEADING tokens show while this page is painted.
			document.heading = page.heading;
			paintLayer(g2, document.back, 0, 0, page.width, page.height);
			// the body's elements (the page number) stand in page coordinates, as their creators place them
			paintLayer(g2, document.body, 0, 0, page.width, page.height);
			// elements of the bottom layer go under the text, as the designer shows them
			for (int i = 0; i < page.floats.size(); i++) {
				Slice s = (Slice) page.floats.get(i);
				if (s.box.layer.equals("bottom"))
					paintBox(g2, s.box, s.x, s.y);
			}
			// The same three passes as paintLines. Table slices are painted only in the middle
			// pass.
			for (int pass = 0; pass < 3; pass++) {
				for (int i = 0; i < page.flow.size(); i++) {
					Object o = page.flow.get(i);
					if (o instanceof Line) {
						paintLine(g2, (Line) o, 0, ((Line) o).y, pass);
					} else if (pass == 1) {
						Slice s = (Slice) o;
						TableBox t = (TableBox) s.box;
						Graphics2D g3 = (Graphics2D) g2.create();
						g3.translate(s.x, s.y);
						// the table's own fill and border round its rows on this page
						int[] heights = tableGrid(t)[1];
						Object laidOut = t.cache;
						int height = t.height;
						// The fill and border are drawn with the cache cleared and only this
						// slice's height. Both values are put back right after.
						t.cache = null;
						// For example, a header of 20 and two rows of 30 give a height of 80.
						t.height = (s.header ? sum(heights, 0, t.headerRows) : 0) + sum(heights, s.from, s.to);
						t.paint(g3);
						t.cache = laidOut;
						t.height = height;
						paintTable(g3, t, s.from, s.to, s.header);
						g3.dispose();
					}
				}
			}
			// Floats of the other layers go over the text, and the front layer over everything.
			for (int i = 0; i < page.floats.size(); i++) {
				Slice s = (Slice) page.floats.get(i);
				if (!s.box.layer.equals("bottom"))
					paintBox(g2, s.box, s.x, s.y);
			}
			paintLayer(g2, document.front, 0, 0, page.width, page.height);
		} finally {
			PAINTING.set(saved);
			document.prep = savedPrep;
			g2.dispose();
		}
	}

	private static void paintLayer(Graphics2D g, PropertyMap layer, int x, int y, int w, int h) {
		// A missing layer is skipped, and a present one is sized to the whole page.
		if (layer == null)
			return;
		layer.width = w;
		layer.height = h;
		paintBox(g, layer, x, y);
	}

	/** Printable: paints the page, NO_SUCH_PAGE past the last one. */
	public int print(Graphics g, PageFormat format, int page) throws PrinterException {
		if (page < 0 || page >= pages.size())
			return NO_SUCH_PAGE;
		paintPage((Graphics2D) g, page);
		return PAGE_EXISTS;
	}

	/**
	 * The document of one page: its part of the paragraphs (a table with the rows on it), its
	 * floating elements, with the layers and the page setup of the document.
	 */
	public Document2 getPageDoc(int index) throws HgException {
		Page page = (Page) pages.get(index);
		Document2 doc = new Document2();
		// The new document shares the layers and body of the source; it does not get copies of
		// them.
		doc.properties.putAll(document.properties);
		doc.getPageLayout().load(document.getPageLayout().toMap());
		doc.getPageLayout().width = page.width;
		doc.getPageLayout().height = page.height;
		doc.back = document.back;
		doc.front = document.front;
		doc.body = document.body;
		doc.pageNo = index + Math.max(1, document.getPageLayout().pageNumber);
		doc.pageCount = pages.size();
		Block source = null, block = null;
		// last holds the run appended most recently and its copy, so that the pieces of one run
		// join into one copy.
		Object[] last = new Object[2];
		for (int i = 0; i < page.flow.size(); i++) {
			Object o = page.flow.get(i);
			if (o instanceof Slice) {
				Slice s = (Slice) o;
				block = new Block(doc);
				// A table slice becomes its own paragraph holding a copy of just its rows.
				block.children.add(copyRows(doc, (TableBox) s.box, s.from, s.to, s.header));
				doc.blocks.add(block);
				// A paragraph that goes on after the table starts a new copied paragraph.
				source = null;
				continue;
			}
			Line line = (Line) o;
			if (line.block != source) {
				source = line.block;
				// The lines of one paragraph share one copy. The copy has no page break, since it
				// ends a page of its own.
				block = (Block) source.createCopy(doc);
				block.pageBreak = false;
				doc.blocks.add(block);
			}
			for (int j = 0; j < line.pieces.size(); j++) {
				Piece p = (Piece) line.pieces.get(j);
				if (source.children.indexOf(p.node) < 0)
					continue; // the prefix, which the copied paragraph shows itself
				if (p.text == null)
					block.children.add(ContentNode.copyNode(doc, (PropertyMap) p.node));
				else
					appendText(doc, block, (TextRun) p.node, p.text, last);
			}
			for (int j = 0; j < line.anchored.size(); j++)
				block.children.add(ContentNode.copyNode(doc, (PropertyMap) line.anchored.get(j)));
			// A line ended by a line break gets its newline back.
			if (line.breakRun != null)
				appendText(doc, block, line.breakRun, "\n", last);
		}
		for (int i = 0; i < page.floats.size(); i++) {
			Slice s = (Slice) page.floats.get(i);
			PropertyMap box = (PropertyMap) ContentNode.copyNode(doc, s.box);
			// The float keeps its left but takes the top relative to the page.
			box.top = s.y;
			doc.shapes.add(box);
		}
		return doc;
	}

	/** Adds text in the style of run to block; to the run added last ({run, its copy}) when it is the same. */
	private static void appendText(Document2 doc, Block block, TextRun run, String text, Object[] last) {
		// Text joins only while the copy is still the block's last child, so it never joins across
		// an element or into a new block.
		if (last[0] == run && block.children.size() > 0 && block.children.get(block.children.size() - 1) == last[1]) {
			((TextRun) last[1]).text += text;
			return;
		}
		TextRun copy = (TextRun) run.createCopy(doc);
		copy.text = text;
		block.children.add(copy);
		last[0] = run;
		last[1] = copy;
	}

	/** A copy of table with its rows from to to (and its header rows before them), numbered from 0. */
	private static TableBox copyRows(Document2 doc, TableBox table, int from, int to, boolean header) throws HgException {
		int[] heights = tableGrid(table)[1];
		TableBox copy = (TableBox) ContentNode.copyNode(doc, table);
		int top = header ? table.headerRows : 0;
		StringBuffer sizes = new StringBuffer();
		// The header rows first, then rows from to to-1. For example, one header row and rows 4 to
		// 6 take the heights of rows 0, 4 and 5.
		for (int r = 0; r < top + to - from; r++)
			sizes.append(r > 0 ? "," : "").append(heights[r < top ? r : from + r - top]);
		copy.rowHeights = sizes.toString();
		for (int i = copy.children.size() - 1; i >= 0; i--) {
			PropertyMap cell = (PropertyMap) copy.children.get(i);
			// Header cells keep their rows.
			if (cell.row < top)
				continue;
			if (cell.row >= from && cell.row < to) {
				// For example, with top 1 and from 4, row 4 becomes row 1. A span reaching past to
				// is cut at the copy's last row.
				cell.row += top - from;
				cell.rowSpan = Math.min(cell.rowSpan, top + to - from - cell.row);
			} else {
				// Cells outside the slice are dropped. Walking backwards keeps the indices still
				// to visit valid.
				copy.children.remove(i);
			}
		}
		return copy;
	}
}
