/*
 * Collects one document while it is drawn. Each addPage returns a recording graphics that writes
 * the page's commands into an in-memory stream and registers shared shapes, images and glyphs in
 * the public lists, whose indexes the commands refer to. Metadata, headings, source and thumbnail
 * are gathered alongside, and write serialises everything as entries under a folder prefix of a
 * zip package.
 */
package com.hg.jpd;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * One document of a JPD package while it is written: its pages as recorded command streams and
 * the shapes, images and glyph outlines they share by index. write puts it into a package folder;
 * JpdDocument reads that folder back.
 */
public class Jpd {

	/**
	 * Written to info as form; JpdDocument reads it back as hasData to decide whether values are
	 * saved with the package.
	 */
	public boolean hasForm = false;
	public ArrayList images = new ArrayList();
	public ArrayList shapes = new ArrayList();
	/**
	 * Glyph outlines stay Shapes until write encodes them, while shapes and images must already be
	 * byte arrays, as pack casts them.
	 */
	public ArrayList glyphs = new ArrayList();
	public HashMap glyphIndexes = new HashMap();
	private int width, height;
	private ArrayList pages = new ArrayList();
	private ArrayList headings = new ArrayList();
	private Properties info = new Properties();
	private ByteArrayOutputStream source;
	private BufferedImage thumb;
	private boolean embedFont = false;

	public Jpd(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Starts the next page. The returned graphics records into the page's stream; its delegate, a
	 * scratch image context, answers the state queries (metrics, transform, clip).
	 */
	public Graphics2D addPage() {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		pages.add(page);
		// The index is taken after adding, so the first page is 0 and matches the entry name page0
		// written later.
		CommandRecordingGraphics g = new CommandRecordingGraphics(page, pages.size() - 1, new ArrayList(), this, new ArrayList());
		g.delegate = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		initState(g.delegate);
		// Read when the page starts, so setEmbedFont affects only pages added after it.
		g.textAsOutlines = embedFont;
		return g;
	}

	/**
	 * The state a page starts in, for the recorder's delegate and the player alike, since calls
	 * that set an equal value are not recorded.
	 */
	static void initState(Graphics2D g) {
		g.setColor(Color.BLACK);
		g.setBackground(Color.WHITE);
		g.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
	}

	public void addHeading(int level, String label, int page, int x, int y) {
		// One tab-separated line per heading; newlines and tabs in the label become spaces so the
		// reader can split each line into exactly five fields.
		headings.add(level + "\t" + page + "\t" + x + "\t" + y + "\t" + label.replace('\n', ' ').replace('\t', ' '));
	}

	/**
	 * The stream the document's own source is written into, kept for saving and converting.
	 */
	public OutputStream addSource() {
		source = new ByteArrayOutputStream();
		return source;
	}

	public void setTitle(String title) {
		set("title", title);
	}

	public void setAuthor(String author) {
		set("author", author);
	}

	public void setOrganization(String organization) {
		set("organization", organization);
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public void setAction(String action) {
		set("action", action);
	}

	public void setId(int id) {
		set("id", String.valueOf(id));
	}

	public void setPrintBack(boolean printBack) {
		set("printBack", String.valueOf(printBack));
	}

	public void setEmbedFont(boolean embedFont) {
		this.embedFont = embedFont;
	}

	public void setThumb(Image image) {
		// Other kinds of Image are copied into an ARGB image of their size so ImageIO can encode
		// the thumbnail.
		if (image == null || image instanceof BufferedImage) {
			thumb = (BufferedImage) image;
		} else {
			thumb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			thumb.getGraphics().drawImage(image, 0, 0, null);
		}
	}

	private void set(String key, String value) {
		// A null value is ignored, so it keeps any earlier value instead of clearing it.
		if (value != null) {
			info.setProperty(key, value);
		}
	}

	/**
	 * Ends the recording; the page streams stay readable for write.
	 */
	public void close() throws IOException {
		for (int i = 0; i < pages.size(); i++) {
			((ByteArrayOutputStream) pages.get(i)).flush();
		}
	}

	/**
	 * Shows this document in the viewer, as a package of its own.
	 */
	public void setViewer(JpdViewer viewer) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Builds a complete package holding only this document in memory and opens it as if it
			// had been read from a file.
			JpdGraphics g = new JpdGraphics(out);
			g.add(this);
			g.close();
			viewer.open(new ByteArrayInputStream(out.toByteArray()));
		} catch (IOException e) {
			viewer.showError(e);
		}
	}

	boolean hasHeadings() {
		return headings.size() > 0;
	}

	/**
	 * Entries: info (properties), page0..pageN-1 (commands), shapes, images and glyphs (counted
	 * lists of length-prefixed byte arrays), outline (a line per heading: level, page, x, y,
	 * label), and source and thumb when set.
	 */
	void write(ZipOutputStream zip, String folder) throws IOException {
		Properties p = new Properties();
		// The layout keys are set after the copy, so they override same-named entries in info.
		p.putAll(info);
		p.setProperty("width", String.valueOf(width));
		p.setProperty("height", String.valueOf(height));
		p.setProperty("pages", String.valueOf(pages.size()));
		p.setProperty("form", String.valueOf(hasForm));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		p.store(b, null);
		JpdGraphics.putEntry(zip, folder + "info", b.toByteArray());
		for (int i = 0; i < pages.size(); i++) {
			JpdGraphics.putEntry(zip, folder + "page" + i, ((ByteArrayOutputStream) pages.get(i)).toByteArray());
		}
		ArrayList glyphData = new ArrayList();
		for (int i = 0; i < glyphs.size(); i++) {
			glyphData.add(CommandRecordingGraphics.encodeShape((Shape) glyphs.get(i)));
		}
		JpdGraphics.putEntry(zip, folder + "shapes", pack(shapes));
		JpdGraphics.putEntry(zip, folder + "images", pack(images));
		JpdGraphics.putEntry(zip, folder + "glyphs", pack(glyphData));
		StringBuffer outline = new StringBuffer();
		for (int i = 0; i < headings.size(); i++) {
			outline.append(headings.get(i)).append('\n');
		}
		// Written even with no headings, as an empty entry.
		JpdGraphics.putEntry(zip, folder + "outline", outline.toString().getBytes("UTF-8"));
		if (source != null) {
			JpdGraphics.putEntry(zip, folder + "source", source.toByteArray());
		}
		if (thumb != null) {
			b = new ByteArrayOutputStream();
			ImageIO.write(thumb, "png", b);
			JpdGraphics.putEntry(zip, folder + "thumb", b.toByteArray());
		}
	}

	/**
	 * Format: an int count, then for each array an int length followed by its bytes;
	 * JpdDocument.unpack reads it back.
	 */
	private static byte[] pack(ArrayList list) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(list.size());
		for (int i = 0; i < list.size(); i++) {
			byte[] data = (byte[]) list.get(i);
			out.writeInt(data.length);
			out.write(data);
		}
		out.flush();
		return b.toByteArray();
	}
}
