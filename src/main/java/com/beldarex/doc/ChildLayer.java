/*
 * Bridges a Block and the editor: the constructor turns each TextRun child into a TextStyle and
 * each element child into a Shape2 view, the format accessors edit the Block's fields, layout
 * splits the items into TextLines for the view set by bind, and toBox rebuilds the Block's
 * children from the items. layout replaces items with the pieces it cuts, and toBox merges
 * same-styled pieces back into runs.
 */
package com.beldarex.doc;

import java.util.ArrayList;

/**
 * A paragraph of an editor view: its format (the Block it edits) and its items, TextStyle for
 * each text run and a Shape2 view for each element in the text. layout breaks it into TextLines
 * for the view it is bound to, and toBox writes it back as a Block.
 */
public class ChildLayer implements Cloneable {
	public Editor owner;
	public Block format;
	public ArrayList items = new ArrayList();
	/** The view the paragraph is laid out in (bind). */
	public Cursors view;
	/** Width of the last layout. */
	public int width;

	public ChildLayer(Editor owner, Document2 doc) {
		this(owner, new Block(doc));
	}

	public ChildLayer(Editor owner, Block block) {
		this.owner = owner;
		format = block;
		for (int i = 0; i < block.children.size(); i++) {
			Object child = block.children.get(i);
			if (child instanceof TextRun)
				items.add(new TextStyle(this, (TextRun) child));
			else if (child instanceof PropertyMap) {
				Shape2 shape = Shape2.create(owner, (PropertyMap) child);
				if (shape != null)
					items.add(shape);
			}
		}
	}

	/** Takes the paragraph format of another paragraph. */
	public void copyFormat(ChildLayer other) {
		// Goes through the map form so the two paragraphs keep separate Block objects.
		format.load(other.format.toMap());
	}

	public void bind(Cursors view) {
		this.view = view;
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) instanceof TextStyle)
				((TextStyle) items.get(i)).context = this;
	}

	public int getIndentLeft() {
		return format.leftIndent;
	}

	public void setIndentLeft(int indent) {
		format.leftIndent = Math.max(0, indent);
	}

	public int getIndentRight() {
		return format.rightIndent;
	}

	public void setIndentRight(int indent) {
		format.rightIndent = Math.max(0, indent);
	}

	public int getLineSpacing() {
		return format.lineSpacing;
	}

	public void setLineSpacing(int spacing) {
		format.lineSpacing = spacing;
	}

	public String getAlignment() {
		return format.align;
	}

	public void setAlignment(String align) {
		format.align = align;
	}

	public boolean isPageBreak() {
		return format.pageBreak;
	}

	public void setPageBreak(boolean pageBreak) {
		format.pageBreak = pageBreak;
	}

	/** The prefix shown before the first line, with "{1}" numbered among the same list. */
	private TextStyle createPrefix() {
		String prefix = format.prefix;
		// Picture and markup prefixes and the first line indent yield no text prefix here.
		if (prefix.length() == 0 || format.isFirstLineIndent() || prefix.startsWith("img:") || prefix.startsWith("<"))
			return null;
		int number = 1;
		if (view != null) {
			int i = view.paragraphs.indexOf(this);
			// Numbers among consecutive paragraphs of the view with the same prefix; without a
			// bound view the number is 1.
			while (--i >= 0 && ((ChildLayer) view.paragraphs.get(i)).format.prefix.equals(prefix))
				number++;
		}
		TextStyle first = items.size() > 0 && items.get(0) instanceof TextStyle ? (TextStyle) items.get(0) : new TextStyle(this);
		TextStyle text = new TextStyle(first);
		text.context = this;
		text.setText(Block.prefixText(prefix, number));
		return text;
	}

	/**
	 * Breaks the items into lines of at most width pixels (less the indents); a text item longer
	 * than the room left is cut after its last space that fits, or after the last character that
	 * fits when it has none there. The paragraph always has at least one line.
	 */
	public ArrayList layout(int width) {
		this.width = width;
		if (items.size() == 0)
			items.add(new TextStyle(this));
		int pad = owner.getPad();
		int left = owner.toPixels((double) format.leftIndent);
		// The room never drops below 20 px, so a narrow view still lays out.
		int room = Math.max(20, width - left - owner.toPixels((double) format.rightIndent));
		int spacing = owner.toPixels((double) format.lineSpacing);
		TextStyle prefix = createPrefix();
		int firstIndent = prefix != null ? (int) prefix.getWidth2() : 0;
		// "{t}" indents the first line by twice the first run's font size, e.g. 24 for a size-12
		// font.
		if (format.isFirstLineIndent() && items.get(0) instanceof TextStyle)
			firstIndent = ((TextStyle) items.get(0)).getFont().getSize() * 2;
		ArrayList lines = new ArrayList();
		ArrayList queue = new ArrayList(items);
		// items is rebuilt as the queue is consumed, so it ends up holding the split pieces in
		// order.
		items.clear();
		TextLine line = newLine(lines, left + firstIndent, spacing);
		line.prefix = prefix;
		int used = 0;
		int limit = room - firstIndent;
		while (queue.size() > 0) {
			Object item = queue.remove(0);
			items.add(item);
			int w = line.itemWidth(item);
			// An element wider than an empty line still goes on it alone, which keeps the loop
			// from pushing it back forever.
			if (used + w <= limit || line.items.size() == 0 && !(item instanceof TextStyle)) {
				line.items.add(item);
				used += w;
				continue;
			}
			if (item instanceof TextStyle) {
				TextStyle text = (TextStyle) item;
				int cut = breakPoint(text, limit - used);
				if (cut > 0 || line.items.size() == 0) {
					// On an empty line at least one character is taken, so every pass makes
					// progress.
					cut = Math.max(cut, 1);
					if (cut < text.getText().length()) {
						TextStyle rest = text.splitAt(cut);
						rest.context = this;
						queue.add(0, rest);
					}
					line.items.add(text);
				} else {
					// Items pushed back to the queue are taken out of items first, so they are not
					// listed twice.
					items.remove(items.size() - 1);
					queue.add(0, text);
				}
			} else {
				items.remove(items.size() - 1);
				queue.add(0, item);
			}
			line = newLine(lines, left, spacing);
			used = 0;
			// Only the first line is shortened by the prefix or first line indent.
			limit = room;
		}
		for (int i = 0; i < lines.size(); i++) {
			TextLine l = (TextLine) lines.get(i);
			// A line left empty gets an empty text so it still has a height.
			if (l.items.size() == 0)
				l.items.add(new TextStyle(this));
			int h = 0;
			for (int j = 0; j < l.items.size(); j++) {
				Object item = l.items.get(j);
				if (item instanceof Shape2)
					h = Math.max(h, ((Shape2) item).getHeight() - pad * 2);
				else
					h = Math.max(h, (int) Math.ceil(((TextStyle) item).measure(((TextStyle) item).getFont(), "Xg").getHeight()));
			}
			l.height = h + spacing;
			// free is the room left on the line: with room 200, a first line indent of 20 and
			// content of 120 it is 60, moving a centred line by 30.
			int free = room - (l.indent - left) - l.getContentWidth();
			if (format.align.equals("center"))
				l.indent += free / 2;
			else if (format.align.equals("right"))
				l.indent += free;
		}
		return lines;
	}

	private TextLine newLine(ArrayList lines, int indent, int spacing) {
		TextLine line = new TextLine(this);
		line.indent = indent;
		line.spacing = spacing;
		lines.add(line);
		return line;
	}

	/**
	 * How many characters of the text go on a line of room pixels: up to the last space among
	 * those that fit (or the one right after them, which hangs at the line end), else all that fit.
	 */
	private static int breakPoint(TextStyle text, int room) {
		// 0 tells layout to move the text to the next line.
		if (room <= 0)
			return 0;
		int fit = text.findOffset(room);
		String s = text.getText();
		if (fit >= s.length())
			return fit;
		// With room for "hello" of "hello world", fit is 5 and the space at 5 gives a cut of 6,
		// "hello " hanging its space; a text with no space before fit cuts at fit.
		int space = s.lastIndexOf(' ', fit);
		return space >= 0 ? space + 1 : fit;
	}

	/** Replaces orig by value in the text items: time occurrences, all of them when time <= 0. */
	public void replaceText(String orig, String value, int time) {
		int count = 0;
		// count spans all text items, so time limits the replacements across the paragraph: "aXbX"
		// with orig "X", value "Y" and time 1 becomes "aYbX".
		for (int i = 0; i < items.size() && (time <= 0 || count < time); i++) {
			Object item = items.get(i);
			if (item instanceof Shape2) {
				((Shape2) item).replaceText(orig, value, time);
				continue;
			}
			TextStyle text = (TextStyle) item;
			String s = text.getText();
			StringBuffer sb = new StringBuffer();
			int from = 0;
			int pos;
			while ((pos = s.indexOf(orig, from)) >= 0 && orig.length() > 0 && (time <= 0 || count < time)) {
				sb.append(s, from, pos).append(value);
				from = pos + orig.length();
				count++;
			}
			// Text is set only when something was replaced.
			if (from > 0)
				text.setText(sb.append(s.substring(from)).toString());
		}
	}

	/**
	 * The paragraph as a Block of its format, with a TextRun for each run of same-styled text
	 * and the model of each inline element.
	 */
	public Block toBox() {
		Block block = format;
		// The format Block itself is refilled, so the returned Block is the same object the
		// paragraph edits.
		block.children.clear();
		TextRun last = null;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof Shape2) {
				ContentNode model = ((Shape2) item).syncModel();
				model.parent = block;
				block.children.add(model);
				last = null;
			} else {
				TextStyle text = (TextStyle) item;
				// Consecutive texts whose styles match are joined into one run; an element in
				// between ends the run.
				if (last != null && new TextRun(last, text.getText()).toMap().equals(text.attrs.toMap())) {
					last.text += text.getText();
					continue;
				}
				// Empty texts are dropped unless they are the only item, so an empty paragraph
				// keeps one run.
				if (text.getText().length() == 0 && items.size() > 1)
					continue;
				last = (TextRun) text.attrs.clone();
				last.text = text.getText();
				last.parent = block;
				block.children.add(last);
			}
		}
		return block;
	}

	/** A copy with copies of the items. */
	public Object clone() {
		// The copy's format is a new Block built from the map form, and its view stays unset until
		// bind.
		ChildLayer copy = new ChildLayer(owner, new Block(format.document, format.toMap()));
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof TextStyle) {
				TextStyle text = new TextStyle((TextStyle) item);
				text.context = copy;
				copy.items.add(text);
			} else
				copy.items.add(((Shape2) item).clone());
		}
		return copy;
	}
}
