/*
 * Holds one laid-out row of a text view and answers what the editor asks of it: how wide its items
 * are, where the caret sits at an (item, offset) position, how to split the row at the caret, and
 * how to paint it. Caret bounds and painting both walk items left to right from x + indent and add
 * itemWidth for each one, so the caret lands where the text is drawn. Shapes are measured and
 * placed without the pad their owner adds around them.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * One laid-out line of a view: its items (TextStyle and inline Shape2) in a row, the paragraph it
 * belongs to, its index in the view's lines and its place (x, y from the view's top) and height.
 */
public class TextLine {
	/**
	 * A raw list of TextStyle and Shape2 objects only; itemWidth casts anything that is not a
	 * Shape2 to TextStyle.
	 */
	public ArrayList items = new ArrayList();
	public ChildLayer paragraph;
	public int index;
	public int x;
	public int y;
	public int height;
	/** Room above the items (the paragraph's line spacing), part of height. */
	public int spacing;
	/** Where the items start: the paragraph's indent, its prefix and its alignment. */
	public int indent;
	/** The prefix shown before the first line of a paragraph, or null. */
	public TextStyle prefix;
	public boolean hasContent = true;

	public TextLine(ChildLayer paragraph) {
		this.paragraph = paragraph;
	}

	public int getIndent() {
		return indent;
	}

	/** Width of an item in the line: text at the zoom, a shape without its pad. */
	int itemWidth(Object item) {
		if (item instanceof Shape2)
			return ((Shape2) item).getWidth() - paragraph.owner.getPad() * 2;
		return (int) ((TextStyle) item).getWidth2();
	}

	/** The sum of the item widths. */
	public int getContentWidth() {
		int w = 0;
		for (int i = 0; i < items.size(); i++)
			w += itemWidth(items.get(i));
		return w;
	}

	/**
	 * Cuts the line at a caret (item, offset) and returns the items after it; this line keeps the
	 * items up to and including the caret item (a text item cut at the offset). A shape at offset
	 * 0 goes to the tail too. Each part keeps at least one (empty) text item.
	 */
	public ArrayList splitAt(int item, int offset) {
		ArrayList tail = new ArrayList();
		// A caret past the end is clamped to the last item.
		if (item >= items.size())
			item = items.size() - 1;
		Object current = item >= 0 ? items.get(item) : null;
		if (current instanceof TextStyle) {
			// The text is cut at the offset, clamped to its length, and the part after the cut
			// starts the tail.
			tail.add(((TextStyle) current).splitAt(Math.min(offset, ((TextStyle) current).getText().length())));
		} else if (current instanceof Shape2 && offset == 0) {
			tail.add(current);
		}
		// Every item after the caret item moves to the tail, keeping its order.
		while (items.size() > item + 1)
			tail.add(items.remove(item + 1));
		TextStyle style = current instanceof TextStyle ? (TextStyle) current : null;
		// The tail gets a leading empty text item when nothing moved, or when it starts with a
		// shape and no text item was cut.
		if (tail.size() == 0 || !(tail.get(0) instanceof TextStyle) && style == null) {
			TextStyle empty = new TextStyle(paragraph);
			tail.add(0, empty);
		}
		// An empty line gets an empty text item, so the line always keeps at least one item.
		if (items.size() == 0)
			items.add(new TextStyle(paragraph));
		return tail;
	}

	/** The caret at (item, offset), from the view's left content edge. */
	public Rectangle getCaretBounds(int item, int offset) {
		// Items before the caret item add their full widths to the start of the content.
		int cx = x + indent;
		for (int i = 0; i < item && i < items.size(); i++)
			cx += itemWidth(items.get(i));
		if (item < items.size()) {
			Object current = items.get(item);
			if (current instanceof TextStyle)
				cx += ((TextStyle) current).measureRange(0, offset);
			else if (offset > 0)
				cx += itemWidth(current);
		}
		// The caret is 2 wide and spans the line below the spacing, at least 1 high.
		return new Rectangle(cx, y + spacing, 2, Math.max(1, height - spacing));
	}

	/**
	 * Paints the items from the left inset; selected paints the whole line as selected (a line
	 * between the first and last of a selection). Inline shapes are placed on the line and shown.
	 */
	public void paint(Graphics g, int leftInset, boolean selected) {
		Graphics2D g2 = (Graphics2D) g;
		Color back = paragraph.format.background;
		if (back != null) {
			g2.setColor(back);
			// The background fills the paragraph's whole width and the full line height, spacing
			// included.
			g2.fillRect(leftInset + x, y, paragraph.width, height);
		}
		int cx = leftInset + x + indent;
		if (prefix != null)
			prefix.paint(g2, cx - (int) prefix.getWidth2(), y + spacing, height - spacing, 0);
		int pad = paragraph.owner.getPad();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			int w = itemWidth(item);
			if (item instanceof TextStyle) {
				TextStyle text = (TextStyle) item;
				if (selected) text.selectAll();
				text.paint(g2, cx, y + spacing, height - spacing, 0);
			} else {
				Shape2 shape = (Shape2) item;
				// Shapes sit on the line's bottom: the padded box is placed so its content ends at
				// y + height; e.g. y 100, height 20, shape height 18, pad 4 give sy = 100 + 20 -
				// 10 - 4 = 106, so the content spans 110 to 120.
				int sy = y + height - (shape.getHeight() - pad * 2) - pad;
				// setLocation is called only when the place has changed.
				if (shape.getX() != cx - pad || shape.getY() != sy)
					shape.setLocation(cx - pad, sy);
				if (!shape.isVisible())
					shape.setVisible(true);
				// The shape is printed into a child graphics translated and clipped to its own
				// bounds.
				shape.print(g.create(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight()));
			}
			cx += w;
		}
	}
}
