package com.beldarex.doc;

import com.hg.util.IndexUtil;
import com.hg.util.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A document: its paragraphs (blocks) and floating elements (shapes) in the flow of the pages,
 * the back, front and body layers shown on every page, its properties (title, author ...), its
 * parameters and its page layout.
 */
public class Document2 {
	/** Paragraphs, Block. */
	public ArrayList blocks = new ArrayList();
	/** Floating elements, PropertyMap. */
	public ArrayList shapes = new ArrayList();
	/** Layers behind and in front of the content, and the page body, on every page. */
	public PropertyMap back;
	public PropertyMap front;
	public PropertyMap body;
	/** Document properties: title, author, createDate, view ... */
	public HashMap properties = new HashMap();
	/** Parameters, OptionItem. */
	public ArrayList params = new ArrayList();
	/** XML data and where it comes from. */
	public org.dom4j.Document xdata;
	public String xdataUrl = "";
	/** Where the document was opened from. */
	public String source = "";
	/** Headings of the laid out pages, OutlineNode. */
	public ArrayList outline = new ArrayList();
	/** Scale of the output, 1 for pixels. */
	public double scale = 1;
	public int pageCount;
	/** Page being painted, from 1, and the heading above it. */
	public int pageNo;
	public String heading = "";
	public boolean runInput;
	public boolean hasCalls;
	/** A run that fills the inputs in: they are turned into the elements they name (InputElement.createElement). */
	public boolean formMode;
	public ArrayList currentRows = new ArrayList();
	/** The layout engine of an export or print under way, which collects the areas of the page painted. */
	public DocPrep prep;
	private PageLayout pageLayout;
	private String type = "";
	/** Parameter values of a run, by key. */
	private HashMap paramValues = new HashMap();

	public Document2() {
		pageLayout = new PageLayout(this);
		back = newLayer("back");
		front = newLayer("front");
		body = newLayer("body");
	}

	private PropertyMap newLayer(String name) {
		PropertyMap layer = new PropertyMap(this);
		layer.name = name;
		layer.line = "00000000";
		return layer;
	}

	public PageLayout getPageLayout() {
		return pageLayout;
	}

	public void setPageLayout(PageLayout layout) {
		pageLayout = layout;
		layout.document = this;
	}

	/** "page", "web", "table" ... */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProperty(String key) {
		return getProperty(key, "");
	}

	public String getProperty(String key, String def) {
		return StringUtil.getString(properties, key, def);
	}

	public int getInt(String key, int def) {
		return StringUtil.getInt(properties, key, def);
	}

	public boolean isPrintBack() {
		return StringUtil.getBoolean(properties, "printBack", false);
	}

	/**
	 * False in form mode, where the inputs stand for the elements they turn into: a PDF then
	 * draws those elements in their places, with no links or tips.
	 */
	public boolean isInteractive() {
		return !formMode;
	}

	/** The title, else the file name of the source. */
	public String getName() {
		String name = getProperty("title");
		if (name.length() == 0) {
			name = source.substring(Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\')) + 1);
			if (name.lastIndexOf('.') > 0)
				name = name.substring(0, name.lastIndexOf('.'));
		}
		return name;
	}

	/** The location the source is in, ending with "/"; "" when it has none. */
	public String getBaseUrl() {
		int pos = Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\'));
		return pos < 0 ? "" : source.substring(0, pos + 1);
	}

	public Info getInfo() {
		return new Info();
	}

	/** The value of a parameter: given to the run, else the parameter's own value, else def. */
	public String getParam(String key, String def) {
		if (paramValues.containsKey(key))
			return IndexUtil.toStr(paramValues.get(key));
		OptionItem item = findParam(key);
		return item != null ? item.value : def;
	}

	public void setParam(String key, String value) {
		paramValues.put(key, value);
	}

	/** The parameter values of a run. */
	public void setParams(Map values) {
		paramValues = new HashMap(values);
	}

	private OptionItem findParam(String key) {
		for (int i = 0; i < params.size(); i++)
			if (((OptionItem) params.get(i)).key.equals(key))
				return (OptionItem) params.get(i);
		return null;
	}

	/** After params changed: a run value of a removed parameter is dropped. */
	public void paramsChanged() {
		for (Iterator it = paramValues.keySet().iterator(); it.hasNext();)
			if (findParam((String) it.next()) == null)
				it.remove();
	}

	public int toPixels(double value) {
		return (int) Math.round(value * scale);
	}

	/** The first page drawn at most 320 pixels wide and high. */
	public BufferedImage getThumbnail() {
		DocPrep first = new DocPrep(this, true);
		double s = Math.min(1, 320.0 / Math.max(1, Math.max(pageLayout.width, pageLayout.height)));
		BufferedImage image = new BufferedImage(Math.max(1, (int) (pageLayout.width * s)),
				Math.max(1, (int) (pageLayout.height * s)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.scale(s, s);
		first.paintPage(g, 0);
		g.dispose();
		return image;
	}

	/** The first page as a picture on white: at its full size, else at most 320 pixels (getThumbnail). */
	public BufferedImage renderCover(boolean fullSize) {
		if (!fullSize)
			return getThumbnail();
		DocPrep first = new DocPrep(this, true);
		BufferedImage image = new BufferedImage(Math.max(1, pageLayout.width), Math.max(1, pageLayout.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		first.paintPage(g, 0);
		g.dispose();
		return image;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getHeading() {
		return heading;
	}

	/** The descriptive properties. */
	public class Info {
		public String getTitle() {
			return getProperty("title");
		}

		public String getAuthor() {
			return getProperty("author");
		}

		public String getSubject() {
			return getProperty("subject");
		}

		public String getDescription() {
			return getProperty("description");
		}

		public String getOrganization() {
			return getProperty("organization");
		}

		public String getPublisher() {
			return getProperty("publisher");
		}

		public String getAction() {
			return getProperty("action");
		}
	}
}
