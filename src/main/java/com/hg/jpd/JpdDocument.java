/*
 * Loads a document from its named entries into memory and decodes on demand what the viewer asks
 * for: pages, the shapes, glyphs and images they share by index, and each page's form items. Form
 * values come in from the data entry or loadXml and go out through getValues as XML, a query
 * string, JSON or CSV, while save and print render or repackage the whole document. Every value
 * method walks getItemList, which creates the items of every page and so parses every page.
 */
package com.hg.jpd;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A document of a JPD package as the viewer shows it: its pages, the shapes, images and glyphs
 * they share, its outline and its form items with their values.
 */
public class JpdDocument implements Printable {

	/**
	 * Default to 595 by 842, the A4 size in points, when info leaves them out.
	 */
	public int pageWidth = 595, pageHeight = 842, pageCount = 0;
	public String title, author, organization, description, subject, documentId;
	public boolean hasData, printBack;
	/**
	 * Headings in document order: {Integer level, String label, Integer page, Integer x, Integer y}.
	 */
	public ArrayList headings = new ArrayList();
	/**
	 * Raw bytes of every entry by name, kept for on-demand decoding and written back unchanged by
	 * save.
	 */
	private HashMap entries = new HashMap();
	private ArrayList shapeData, imageData, glyphData;
	/**
	 * Decoded caches keyed by index, filled on first use.
	 */
	private HashMap shapes = new HashMap(), images = new HashMap(), glyphs = new HashMap();
	private PDFPage[] pages;
	/**
	 * One slot per page, null until getItems or createCanvas fills it.
	 */
	private ArrayList[] items;
	private Canvas[] canvases;
	private BufferedImage background;

	/**
	 * The document bundled with the viewer in the resource folder com/hg/jpd/FOLDER/.
	 */
	public JpdDocument(String folder) {
		HashMap map = new HashMap();
		String[] names = new String[] { "info", "shapes", "images", "glyphs", "outline", "source", "thumb", "back", "data" };
		for (int i = 0; i < names.length; i++) {
			InputStream in = Resource.class.getResourceAsStream(folder + "/" + names[i]);
			if (in != null) {
				map.put(names[i], in);
			}
		}
		InputStream in;
		// Pages are probed as page0, page1 and so on until one is missing, so a gap ends the page
		// list.
		for (int i = 0; (in = Resource.class.getResourceAsStream(folder + "/page" + i)) != null; i++) {
			map.put("page" + i, in);
		}
		load(map);
	}

	/**
	 * A document from its entries (name in the folder to stream), as JpdViewer.open collects them.
	 */
	public JpdDocument(HashMap map) {
		load(map);
	}

	private void load(HashMap map) {
		try {
			// Each stream is read to the end and closed, so the map's streams are used up by this
			// call.
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				InputStream in = (InputStream) map.get(name);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				StreamUtil.copy(in, b);
				in.close();
				entries.put(name, b.toByteArray());
			}
			Properties info = new Properties();
			if (entries.containsKey("info")) {
				info.load(new ByteArrayInputStream((byte[]) entries.get("info")));
			}
			pageWidth = Integer.parseInt(info.getProperty("width", "595"));
			pageHeight = Integer.parseInt(info.getProperty("height", "842"));
			pageCount = Integer.parseInt(info.getProperty("pages", "0"));
			title = info.getProperty("title", "");
			author = info.getProperty("author", "");
			organization = info.getProperty("organization", "");
			description = info.getProperty("description", "");
			// subject holds the info key action.
			subject = info.getProperty("action", "");
			documentId = info.getProperty("id", "");
			hasData = Boolean.parseBoolean(info.getProperty("form"));
			// printBack defaults to true when the key is missing, while form defaults to false.
			printBack = Boolean.parseBoolean(info.getProperty("printBack", "true"));
			shapeData = unpack("shapes");
			imageData = unpack("images");
			glyphData = unpack("glyphs");
			if (entries.containsKey("back")) {
				background = ImageIO.read(new ByteArrayInputStream((byte[]) entries.get("back")));
			}
			byte[] outline = (byte[]) entries.get("outline");
			String[] lines = outline == null ? new String[0] : new String(outline, "UTF-8").split("\n");
			for (int i = 0; i < lines.length; i++) {
				// The limit of five keeps the label whole; lines with fewer fields, such as a
				// blank one, are skipped. The file order level, page, x, y, label is reordered
				// into the array order of headings. A non-numeric field throws
				// NumberFormatException out of the constructor.
				String[] f = lines[i].split("\t", 5);
				if (f.length == 5) {
					headings.add(new Object[] { Integer.valueOf(f[0]), f[4], Integer.valueOf(f[1]), Integer.valueOf(f[2]), Integer.valueOf(f[3]) });
				}
			}
		} catch (IOException e) {
			// Read failures leave the constructor as an unchecked exception.
			throw new IllegalArgumentException(e);
		}
		// Allocated before the data entry is loaded, since setting values goes through
		// getItemList, which needs these arrays.
		pages = new PDFPage[pageCount];
		items = new ArrayList[pageCount];
		canvases = new Canvas[pageCount];
		if (entries.containsKey("data")) {
			loadXml(new ByteArrayInputStream((byte[]) entries.get("data")));
		}
	}

	private ArrayList unpack(String name) throws IOException {
		ArrayList list = new ArrayList();
		byte[] data = (byte[]) entries.get(name);
		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// A missing entry gives an empty list; a truncated one throws EOFException.
			for (int n = in.readInt(); n > 0; n--) {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				list.add(b);
			}
		}
		return list;
	}

	public static void applyDefaultHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	public PDFPage getPage(int i) {
		// Each page is decoded once, on first request; a missing page entry yields an empty page
		// instead of an error.
		if (pages[i] == null) {
			byte[] data = (byte[]) entries.get("page" + i);
			pages[i] = new PDFPage(this, i, data == null ? new byte[0] : data);
		}
		return pages[i];
	}

	Shape getShape(int i) {
		return decodeShape(shapes, shapeData, i);
	}

	Shape getGlyph(int i) {
		return decodeShape(glyphs, glyphData, i);
	}

	/**
	 * Reads CommandRecordingGraphics.encodeShape's segments back into a path.
	 */
	private static Shape decodeShape(HashMap cache, ArrayList data, int i) {
		// An index outside the list returns null rather than throwing.
		if (i < 0 || i >= data.size()) {
			return null;
		}
		Integer key = Integer.valueOf(i);
		GeneralPath path = (GeneralPath) cache.get(key);
		if (path == null) {
			path = new GeneralPath();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) data.get(i)));
			try {
				// Segment codes: 0 move, 1 line, 2 quadratic, 3 cubic, anything else closes;
				// reading stops at the end of the bytes. Whatever was read up to an error is still
				// cached and returned.
				while (true) {
					int code = in.readInt();
					if (code == 0) {
						path.moveTo(in.readFloat(), in.readFloat());
					} else if (code == 1) {
						path.lineTo(in.readFloat(), in.readFloat());
					} else if (code == 2) {
						path.quadTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
					} else if (code == 3) {
						path.curveTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
					} else {
						path.closePath();
					}
				}
			} catch (EOFException e) {
				// end of the segments
			} catch (IOException e) {
			} catch (RuntimeException e) {
				// a segment before the first move
			}
			cache.put(key, path);
		}
		return path;
	}

	BufferedImage getImage(int i) {
		if (i < 0 || i >= imageData.size()) {
			return null;
		}
		Integer key = Integer.valueOf(i);
		// containsKey rather than a null check, because an unreadable image is cached as null and
		// is not read again.
		if (!images.containsKey(key)) {
			try {
				images.put(key, ImageIO.read(new ByteArrayInputStream((byte[]) imageData.get(i))));
			} catch (IOException e) {
				images.put(key, null);
			}
		}
		return (BufferedImage) images.get(key);
	}

	public BufferedImage getBackground() {
		return background;
	}

	public Canvas getCanvas(int i) {
		return canvases[i];
	}

	public Canvas createCanvas(int i) {
		// Replaces any earlier canvas of that page with a fresh one of page size.
		canvases[i] = new Canvas(pageWidth, pageHeight);
		return canvases[i];
	}

	public boolean hasSource() {
		return entries.containsKey("source");
	}

	public InputStream openSource() {
		return hasSource() ? new ByteArrayInputStream((byte[]) entries.get("source")) : null;
	}

	// ------------------------------------------------------------ form items

	/**
	 * The items of a page, made from its form records when create is set; null when not made.
	 */
	public ArrayList getItems(int page, boolean create) {
		// With create false this only looks and returns null for a page not yet built; with create
		// true it parses the page to get its form records, and the four fields of each record make
		// one Item.
		if (items[page] == null && create) {
			ArrayList list = new ArrayList();
			ArrayList forms = getPage(page).forms;
			for (int i = 0; i < forms.size(); i++) {
				Object[] f = (Object[]) forms.get(i);
				list.add(new Item((String) f[2], (java.awt.Rectangle) f[1], (String) f[0], (Map) f[3]));
			}
			items[page] = list;
		}
		return items[page];
	}

	public List getItemList() {
		ArrayList all = new ArrayList();
		for (int i = 0; i < pageCount; i++) {
			// Builds the items of every page, so the first call parses the whole document.
			all.addAll(getItems(i, true));
		}
		return all;
	}

	public Item getItem(String id) {
		List all = getItemList();
		for (int i = 0; i < all.size(); i++) {
			// Returns the first item with that name, in page order.
			if (((Item) all.get(i)).getName().equals(id)) {
				return (Item) all.get(i);
			}
		}
		return null;
	}

	public void replaceItem(String id, Item item) {
		for (int p = 0; p < pageCount; p++) {
			ArrayList list = getItems(p, true);
			for (int i = 0; i < list.size(); i++) {
				if (((Item) list.get(i)).getName().equals(id)) {
					// Only the first item with the name is replaced, whereas setValue updates
					// every item sharing it.
					list.set(i, item);
					return;
				}
			}
		}
	}

	public String getValue(String id) {
		Item item = getItem(id);
		return item == null ? null : item.readValue();
	}

	public void setValue(String id, String value) {
		List all = getItemList();
		for (int i = 0; i < all.size(); i++) {
			if (((Item) all.get(i)).getName().equals(id)) {
				((Item) all.get(i)).setValue(value == null ? "" : value);
			}
		}
	}

	/**
	 * Name to value of every named item; of items sharing a name the last one counts.
	 */
	public Map getValues() {
		// Linked so the output formats list names in page order; a repeated name keeps its first
		// position but takes the last value.
		LinkedHashMap values = new LinkedHashMap();
		List all = getItemList();
		for (int i = 0; i < all.size(); i++) {
			Item item = (Item) all.get(i);
			// Items without a name are left out of every data format.
			if (item.getName() != null && item.getName().length() > 0) {
				values.put(item.getName(), item.readValue());
			}
		}
		return values;
	}

	public void setValues(Map values) {
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Keys and values are turned into text, and a null value sets the item to empty text.
			setValue(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
		}
	}

	public void clearValues() {
		List all = getItemList();
		for (int i = 0; i < all.size(); i++) {
			((Item) all.get(i)).clearValue();
		}
	}

	/**
	 * Validates every item, so each invalid one shows its mark.
	 */
	public boolean isValid() {
		boolean valid = true;
		List all = getItemList();
		for (int i = 0; i < all.size(); i++) {
			// &= does not short-circuit, so items after the first invalid one are still validated
			// and marked.
			valid &= ((Item) all.get(i)).validate();
		}
		return valid;
	}

	public void setAllEnabled(boolean enabled) {
		List all = getItemList();
		for (int i = 0; i < all.size(); i++) {
			((Item) all.get(i)).setEnable(enabled);
		}
	}

	/**
	 * false hides the items' editing controls (buttons, drop-downs) for printing; true shows them.
	 */
	public void setAllLocked(boolean locked) {
		List all = getItemList();
		for (int i = 0; i < all.size(); i++) {
			((Item) all.get(i)).setControlsVisible(locked);
		}
	}

	public void setEnabled(String id, boolean enabled) {
		Item item = getItem(id);
		if (item != null) {
			item.setEnable(enabled);
		}
	}

	public void setVisible2(String id, boolean visible) {
		Item item = getItem(id);
		if (item != null) {
			item.getComp().setVisible(visible);
		}
	}

	// ------------------------------------------------------------ data formats

	/**
	 * &lt;xdata&gt; with one &lt;row&gt; of an element per item name holding its value, the row a run
	 * reads its fields from.
	 */
	public String toXml() {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xdata><row>\n");
		for (Iterator it = getValues().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Item names become element names as they are; only the values are escaped.
			sb.append('<').append(e.getKey()).append('>').append(escape((String) e.getValue(), false)).append("</").append(e.getKey()).append(">\n");
		}
		return sb.append("</row></xdata>\n").toString();
	}

	/**
	 * Sets the items named by the root's child elements (or by those of its first "row").
	 */
	public void loadXml(InputStream input) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = factory.newDocumentBuilder().parse(input).getDocumentElement();
			// Example: <xdata><row><a>1</a></row></xdata> and <form><a>1</a></form> both set a to
			// 1; text and comment nodes between elements are skipped.
			Node row = firstElement(root.getFirstChild());
			if (row != null && row.getNodeName().equals("row")) {
				root = (Element) row;
			}
			for (Node n = firstElement(root.getFirstChild()); n != null; n = firstElement(n.getNextSibling())) {
				setValue(n.getNodeName(), n.getTextContent());
			}
		} catch (Exception e) {
			// Any parse or lookup failure, including an unsupported parser feature, comes out as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private static Node firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return n;
	}

	/**
	 * The body for a data format: XML for xml and xdat, otherwise empty.
	 */
	public String getXmlOrEmpty(String format) {
		return format.equals("xml") || format.equals("xdat") ? toXml() : "";
	}

	public String toQueryString() {
		StringBuffer sb = new StringBuffer();
		// The catch only satisfies the checked exception URLEncoder.encode declares for an
		// encoding name; UTF-8 is always supported.
		try {
			for (Iterator it = getValues().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				// Every pair is prefixed with &, so a non-empty result starts with one. Example: a
				// = 1 and b = x y give &a=1&b=x+y.
				sb.append('&').append(URLEncoder.encode((String) e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
		}
		return sb.toString();
	}

	public String toJson() {
		StringBuffer sb = new StringBuffer("{");
		for (Iterator it = getValues().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// A comma goes before every pair but the first, since the buffer then holds more than
			// the opening brace.
			sb.append(sb.length() > 1 ? "," : "").append('"').append(escape((String) e.getKey(), true)).append("\":\"").append(escape((String) e.getValue(), true)).append('"');
		}
		return sb.append('}').toString();
	}

	/**
	 * A header line of the names and a line of the values.
	 */
	public String toCsv() {
		StringBuffer names = new StringBuffer(), values = new StringBuffer();
		for (Iterator it = getValues().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			names.append(names.length() > 0 ? "," : "").append(csv((String) e.getKey()));
			values.append(values.length() > 0 ? "," : "").append(csv((String) e.getValue()));
		}
		return names + "\n" + values;
	}

	private static String csv(String s) {
		// Quotes a field holding a comma, quote or newline and doubles the quotes inside it, so he
		// said "hi" becomes "he said ""hi""", while plain text stays bare.
		return s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 ? s : '"' + s.replace("\"", "\"\"") + '"';
	}

	private static String escape(String s, boolean json) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (json) {
				// JSON mode puts a backslash before a quote or backslash and writes newline,
				// return and tab as \n, \r and \t; XML mode replaces <, > and & with entities.
				sb.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c == '\r' ? "\\r" : c == '\t' ? "\\t" : String.valueOf(c));
			} else {
				sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------ output

	/**
	 * xdat: the data as XML; jpd and jar: the package again with the data (a jar also carries the
	 * viewer); txt: the texts of the pages; htm/html: a page of the page images; any image format
	 * ImageIO writes: the first page, or a zip of all pages when there are several.
	 */
	public void save(OutputStream out, String format) throws Exception {
		if (format.equals("xdat")) {
			out.write(toXml().getBytes("UTF-8"));
		} else if (format.equals("jpd") || format.equals("jar")) {
			ZipOutputStream zip = new ZipOutputStream(out);
			if (format.equals("jar")) {
				JpdGraphics.writeViewer(zip);
			}
			for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				// The old data entry is always dropped and, for a form document, rewritten from
				// the current values, so edits are kept.
				if (!name.equals("data")) {
					// Every entry goes under folder 0 of the package root, so the saved package
					// holds this document alone.
					JpdGraphics.putEntry(zip, JpdGraphics.ROOT + "0/" + name, (byte[]) entries.get(name));
				}
			}
			if (hasData) {
				JpdGraphics.putEntry(zip, JpdGraphics.ROOT + "0/data", toXml().getBytes("UTF-8"));
			}
			zip.finish();
		} else if (format.equals("txt")) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < pageCount; i++) {
				ArrayList texts = getPage(i).texts;
				for (int j = 0; j < texts.size(); j++) {
					sb.append(texts.get(j)).append('\n');
				}
				// A form feed ends each page's text.
				sb.append('\f');
			}
			out.write(sb.toString().getBytes("UTF-8"));
		} else if (format.startsWith("htm")) {
			StringBuffer sb = new StringBuffer("<html><head><meta charset=\"UTF-8\"><title>").append(escape(title, false)).append("</title></head><body>\n");
			for (int i = 0; i < pageCount; i++) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ImageIO.write(renderPage(i, false), "png", b);
				sb.append("<p><img src=\"data:image/png;base64,").append(StreamUtil.encodeBase64(b.toByteArray())).append("\"></p>\n");
			}
			out.write(sb.append("</body></html>\n").toString().getBytes("UTF-8"));
		} else {
			// A format ending in .zip forces a zip of all pages: png.zip gives the entries 1.png,
			// 2.png and so on.
			String ext = format.endsWith(".zip") ? format.substring(0, format.length() - 4) : format;
			if (!ImageIO.getImageWritersByFormatName(ext).hasNext()) {
				throw new IllegalArgumentException(Resource.getString("jpd.UnsupportedFormat") + ": " + format);
			}
			if (pageCount == 1 && !format.endsWith(".zip")) {
				// Only png and gif keep an alpha channel; every other format gets an RGB image.
				ImageIO.write(renderPage(0, ext.equals("png") || ext.equals("gif")), ext, out);
			} else {
				ZipOutputStream zip = new ZipOutputStream(out);
				for (int i = 0; i < pageCount; i++) {
					zip.putNextEntry(new ZipEntry((i + 1) + "." + ext));
					ImageIO.write(renderPage(i, ext.equals("png") || ext.equals("gif")), ext, zip);
					zip.closeEntry();
				}
				zip.finish();
			}
		}
		out.flush();
	}

	private BufferedImage renderPage(int i, boolean alpha) {
		BufferedImage image = new BufferedImage(pageWidth, pageHeight, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The page is filled white even in an ARGB image, so the exported image has an opaque
		// background.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, pageWidth, pageHeight);
		applyDefaultHints(g);
		paintPage(g, i, true);
		g.dispose();
		return image;
	}

	private void paintPage(Graphics2D g, int i, boolean print) {
		// On screen the background always shows; for print and export only when printBack is set.
		if (background != null && (printBack || !print)) {
			g.drawImage(background, 0, 0, null);
		}
		getPage(i).paint(g, print);
	}

	/**
	 * Prints page i fitted into the imageable area of the format, if one is given.
	 */
	public int print(Graphics graphics, PageFormat format, int i) throws PrinterException {
		if (i >= pageCount) {
			// Page indexes at or past pageCount end the print job, as the Printable contract
			// expects.
			return NO_SUCH_PAGE;
		}
		Graphics2D g = (Graphics2D) graphics.create();
		if (format != null) {
			g.translate(format.getImageableX(), format.getImageableY());
			// Fits the page while keeping its proportions. Example: a 595x842 page in a 468x648
			// area scales by min(0.787, 0.770) = 0.770.
			double scale = Math.min(format.getImageableWidth() / pageWidth, format.getImageableHeight() / pageHeight);
			g.scale(scale, scale);
		}
		applyDefaultHints(g);
		paintPage(g, i, true);
		g.dispose();
		return PAGE_EXISTS;
	}
}
