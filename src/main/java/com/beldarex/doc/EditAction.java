/*
 * Holds the settings of a sub-document element and converts them to and from a flat attribute map:
 * load reads the map, toMap writes it, and the held document travels as XML text under "content".
 * At run time, runBody takes the held document or loads the linked one, turns paramText lines into
 * parameters, and runs it through DocRunner. The result becomes the held document and the link is
 * cleared. paintContent draws either the document's first page or the decoded thumbnail, scaled to
 * the element's box.
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.awt.Graphics2D;

/**
 * A sub-document element: another document, linked by its path or held in the element, shown in
 * the element's box or used by kind ("__template", "__param", "__xdata", "__back", "__front",
 * "__comp", "__report").
 */
public class EditAction extends PropertyMap {
	/** Stored as the attribute "type". */
	public String kind;
	/** The linked document; "" when the document is held in the element. Stored as "src". */
	public String path;
	/** Where a relative path is resolved from. */
	public String basePath;
	/** "content" shows the document's content, "rect" a plain box. */
	public String display;
	/** Parameter values given to the document, one "key=value" a line. */
	public String paramText;
	/** A picture of the document as a data URL, and decoded. */
	public String thumb;
	public BufferedImage thumbImage;
	/**
	 * The document held in the element, or null; stored as its XML in "content". It hides the
	 * owning document of ContentNode, which is super.document here.
	 */
	public Document2 document;

	public EditAction(Document2 doc) {
		super(doc);
	}

	public EditAction(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		// type is the element type inherited from PropertyMap, always "xdoc" here; the
		// sub-document's kind is kept separately in kind.
		type = "xdoc";
		kind = "";
		path = "";
		basePath = "";
		display = "";
		paramText = "";
		thumb = "";
	}

	public void load(HashMap map) {
		super.load(map);
		kind = StringUtil.getString(map, "type", kind);
		path = StringUtil.getString(map, "src", path);
		basePath = StringUtil.getString(map, "basePath", basePath);
		display = StringUtil.getString(map, "display", display);
		paramText = StringUtil.getString(map, "params", paramText);
		// The decoded picture is dropped only when the map carries "thumb", so a load without it
		// keeps the current thumbImage; after a new thumb, loadThumbImage must run again before
		// the picture can be painted.
		if (map.containsKey("thumb")) {
			thumb = StringUtil.getString(map, "thumb");
			thumbImage = null;
		}
		// A missing "content" key leaves the held document untouched, an empty string clears it,
		// and XML that fails to parse surfaces as an IllegalArgumentException.
		String content = StringUtil.getString(map, "content", null);
		if (content != null) {
			try {
				document = content.length() > 0 ? KeywordBuilder.parse(content) : null;
			} catch (HgException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("type", kind);
		map.put("src", path);
		map.put("basePath", basePath);
		map.put("display", display);
		map.put("params", paramText);
		map.put("thumb", thumb);
		// A null document is written as "", which load reads back as null, so toMap followed by
		// load reproduces the element.
		map.put("content", document != null ? KeywordBuilder.build(document) : "");
		return map;
	}

	/**
	 * In a run the element holds its document run with its parameters (paramText, the host's tags
	 * in it worked out by setupBody); a value is written as in an XML attribute.
	 */
	protected void runBody(SqlSession session, ContentNode node) throws HgException {
		super.runBody(session, node);
		EditAction element = (EditAction) node;
		try {
			Document2 template = element.document;
			// The held document takes precedence over the path; with neither, the run leaves the
			// element as it is.
			if (template == null && element.path.length() > 0)
				template = com.hg.doc.HeadingUtil.loadDocument(element.path, element.basePath);
			if (template == null)
				return;
			HashMap params = new HashMap();
			String[] lines = element.paramText.split("\n");
			for (int i = 0; i < lines.length; i++) {
				int eq = lines[i].indexOf('=');
				// Lines without '=' or starting with '=' are skipped, the key is trimmed and the
				// value is not. The value goes through an XML parse, so "title=A &amp; B" yields
				// key "title" and value "A & B".
				if (eq > 0)
					params.put(lines[i].substring(0, eq).trim(), XmlUtil.parseText("<p v=\"" + lines[i].substring(eq + 1) + "\"/>").getRootElement().attributeValue("v"));
			}
			element.document = DocRunner.runDocument(null, template, params);
			// Clearing the path makes the run's result the only source, so later painting or runs
			// do not reload the link.
			element.path = "";
		} catch (HgException e) {
			// Checked HgExceptions pass through unchanged; any other failure, including a parse
			// error in a parameter value, is wrapped in one.
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	protected ContentNode createCopy(Document2 doc) {
		// The copy is built through toMap, so its held document is parsed anew from XML.
		// thumbImage is set afterwards because load nulls it whenever "thumb" is present, which
		// toMap always writes.
		EditAction copy = new EditAction(doc, toMap());
		copy.thumbImage = thumbImage;
		return copy;
	}

	/**
	 * The first page of the held or linked document, or its picture, shrunk or stretched into the box;
	 * nothing of it when display is "rect".
	 */
	public void paintContent(Graphics2D g) {
		// a linked document is read from its path each time
		Document2 document = this.document;
		if (document == null && path.length() > 0) {
			try {
				document = com.hg.doc.HeadingUtil.loadDocument(path, basePath);
			} catch (Exception e) {
				document = null;
			}
		}
		if (!display.equals("rect") && (document != null || thumbImage != null)) {
			Graphics2D g2 = (Graphics2D) g.create();
			// Clipping to the box keeps a page larger than the element from painting outside it.
			g2.clipRect(0, 0, width, height);
			if (document != null) {
				DocPrep prep = new DocPrep(document, true);
				// Each axis is scaled separately, so the page fills the box even when proportions
				// differ; for example, a 200x100 box with an 800x400 page gives 0.25 on both axes.
				// Math.max(1, ...) prevents division by a zero page size.
				g2.scale(width / (double) Math.max(1, document.getPageLayout().width),
						height / (double) Math.max(1, document.getPageLayout().height));
				prep.paintPage(g2, 0);
			} else {
				g2.drawImage(thumbImage, 0, 0, width, height, null);
			}
			g2.dispose();
		}
		// The inherited painting runs on the original graphics after the content, so it draws over
		// it.
		super.paintContent(g);
	}

	/** The held document's content as one element of the box's size, laid out for painting. */
	public PropertyMap createView() {
		// Requires a held document; with a null document this line throws. Blocks are added before
		// shapes, and the view is owned by the held document rather than the outer one.
		PropertyMap view = new PropertyMap(document);
		view.width = width;
		view.height = height;
		view.children.addAll(document.blocks);
		view.children.addAll(document.shapes);
		view.prepare();
		return view;
	}

	/** Decodes the picture of the document from thumb. */
	public void loadThumbImage() {
		// An empty thumb leaves thumbImage as it was.
		if (thumb.length() > 0) {
			thumbImage = com.hg.doc.ImageLoader.decodeDataUrl(thumb);
		}
	}
}
