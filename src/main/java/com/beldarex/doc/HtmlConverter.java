/*
 * Converts HTML text into a Document2 of blocks, text runs, tables, images, inputs and shapes. The
 * input is cleaned by HtmlCleaner, turned into a W3C DOM and read into dom4j. The body is then
 * walked recursively: convertElement pushes each element's attribute map onto a shared stack,
 * convertNode maps the tag to a model node, and convertChildren groups text runs and inline shapes
 * into paragraph blocks. Styles are inherited through mergeStyles, which folds the whole stack.
 * After the walk, parse fits tables to the page width, moves top-level blocks into doc.blocks and
 * other nodes into doc.shapes, and trims edge spaces with normalizeBlocks.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import java.awt.Color;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.DOMReader;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;

import com.hg.util.IndexUtil;
import com.hg.util.StringUtil;
import com.hg.util.StringSource;
import com.hg.util.HexUtil;
import com.hg.util.TextFormat;
import com.hg.util.TextUtils;

public class HtmlConverter {

	/**
	 * isNotSkipped rejects elements with these names, so neither they nor their text produce any
	 * node.
	 */
	private static final String[] IGNORED_TAGS = {"script", "style"};
	/**
	 * Exact tag names that make convertNode open a new Block; "br" gives a marker block whose
	 * single newline run is merged into the enclosing paragraph.
	 */
	private static final String[] BLOCK_TAGS = {"div", "p", "hr", "br", "li", "ul", "h1", "h2", "h3", "h4", "h5", "h6", "pre", "dt", "dd"};

    // name of a transient paragraph whose children are merged into the enclosing block
    private static final String PARA_MARKER = "$v_para$";

	/**
	 * Parses with an empty base, so relative links and image sources come out unchanged, because
	 * resolveUrl prepends the empty base.
	 */
	public static Document2 parseString(String html) throws Exception {
		return parse(new StringSource(html).getReader(), "");
	}

	public static Document2 parse(Reader reader) throws Exception {
		return parse(reader, "");
	}
	
	public static Document2 parse(Reader reader, String url) throws Exception {
		if(url.startsWith("json:")) {
			url = url.substring(5);
		} else {
			// Turning backslashes into slashes lets Windows-style paths be cut at their last '/'
			// just like URLs.
			url = url.replace('\\', '/');
			if(url.length() > 0 && !url.endsWith("/")) {
				// A web address keeps its host; a local path (no scheme) keeps its folder.
				if(url.lastIndexOf('/') > 7 || url.indexOf(':') < 2 && url.lastIndexOf('/') >= 0) {
					url = url.substring(0, url.lastIndexOf('/') + 1);
				} else if(url.lastIndexOf('\\') > 7) {
					url = url.substring(0, url.lastIndexOf('\\') + 1);
				} else {
					url += "/";
				}
			}
		}
		
		Document2 doc = new Document2();
		
		HtmlCleaner cleaner = new HtmlCleaner();
		// Namespace handling is switched off before cleaning; the lookups of "body" and
		// "head/title" below select by plain element name.
		cleaner.getProperties().setNamespacesAware(false);
		TagNode htmlNode = cleaner.clean(reader);
		DomSerializer builder =  new DomSerializer(new CleanerProperties());
		// The cleaned tree becomes a W3C DOM and is then read into dom4j, whose selectNodes calls
		// the conversion relies on.
		Document domDoc = builder.createDOM(htmlNode);
		org.dom4j.Document xmlDoc = new DOMReader().read(domDoc);
		Element body = (Element) xmlDoc.getRootElement().selectSingleNode("body");
		if(body != null) {
			Iterator it = body.nodeIterator();
			if(it.hasNext()) {
				Node fch = (Node) it.next();
				// A leading text node holding an escaped XML declaration is removed, so it does
				// not become the first paragraph's text.
				if(fch instanceof Text && fch.getText().startsWith("&lt;?xml ")) {
					body.remove(fch);
				}
			}
	
			// The walk starts with an empty style stack. isBoxElement accepts "body", so the
			// result is a PropertyMap whose children are the body's converted nodes.
			ContentNode root = (ContentNode) convertElement(doc, body, new ArrayList(), url);
			// A body that is a single block wrapping only a table marks the document as type
			// "table" and keeps its widths as built; otherwise every table is scaled to fit the
			// page width.
			if(!isSingleTableWrapper(root)) {
				fitTableWidths(root, doc.getPageLayout().getWidth());
			} else {
				doc.setType("table");
			}
	
			// Blocks lose their name here so the transient marker name never reaches the document;
			// any non-block child goes to doc.shapes instead.
			for (int i = 0; i < root.children.size(); i++) {
				if(root.children.get(i) instanceof Block) {
					Block block = (Block) root.children.get(i);
					block.name = "";
					// A top-level block wrapping a table with a single shape cell is unwrapped.
					// The cell's blocks become top-level document blocks, and a lineSpacing of 0 is
					// raised to 4.
					if(block.children.size() == 1 && block.children.get(0) instanceof TableBox && ((TableBox)block.children.get(0)).children.size() == 1
							&& ((TableBox)block.children.get(0)).children.get(0) instanceof PropertyMap) {
						// Each entry of the cell's body is cast to Block and lifted to the top
						// level.
						ArrayList list = ((PropertyMap)((TableBox)block.children.get(0)).children.get(0)).getBody();
						for(int j = 0; j < list.size(); j++) {
							Block inner = (Block) list.get(j);
							if(inner.lineSpacing == 0) {
								inner.lineSpacing = 4;
							}
							normalizeBlocks(inner);
							doc.blocks.add(inner);
						}
					} else {
						normalizeBlocks(block);
						doc.blocks.add(block);
					}
				} else {
					normalizeBlocks((ContentNode) root.children.get(i));
					doc.shapes.add(root.children.get(i));
				}
			}
		}

		// The trimmed title text is stored under "title"; with no head/title element the
		// properties stay untouched.
		Element head = (Element) xmlDoc.getRootElement().selectSingleNode("head/title");
		if(head != null) {
			doc.properties.put("title", head.getTextTrim());
		}
		
		return doc;
	}

	/**
	 * True when the box has exactly one child, and that child has exactly one child that is a
	 * TableBox, which is the shape convertNode gives a lone table.
	 */
	private static boolean isSingleTableWrapper(ContentNode box) {
		if(box.children.size() == 1) {
			ContentNode only = (ContentNode) box.children.get(0);
			if(only.children.size() == 1 && (only.children.get(0) instanceof TableBox)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the whole subtree, applying the trimming and heading rules below to every Block found
	 * at any depth.
	 */
	private static void normalizeBlocks(ContentNode box) {
		if(box instanceof Block) {
			box.name = "";
			// Spaces kept at the runs' edges are dropped only at the paragraph's start and end.
			Object first = box.children.size() > 0 ? box.children.get(0) : null;
			Object last = box.children.size() > 0 ? box.children.get(box.children.size() - 1) : null;
			if(first instanceof TextRun)
				((TextRun)first).text = ((TextRun)first).text.replaceAll("^ +", "");
			if(last instanceof TextRun)
				((TextRun)last).text = ((TextRun)last).text.replaceAll(" +$", "");
			// In a heading block only the direct TextRun children are centred vertically; runs
			// nested deeper are reached by the recursion only if their parent is itself a Block.
			if(((Block)box).headingLevel > 0) {
				for(int j = 0; j < box.children.size(); j++) {
					if(box.children.get(j) instanceof TextRun) {
						((TextRun)box.children.get(j)).verticalAlign = "center";
					}
				}
			}
		}
		for (int i = 0; i < box.children.size(); i++) {
			normalizeBlocks((ContentNode) box.children.get(i));
		}
	}
	
	/**
	 * Scales each table down when its width exceeds maxWidth, multiplying every column by
	 * maxWidth/width; columns "400,400" on a table 800 wide with maxWidth 600 become "300,300".
	 * Cells are then fitted to their own column width, and non-table nodes pass maxWidth on to
	 * their children unchanged.
	 */
	private static void fitTableWidths(ContentNode box, int maxWidth) {

		if(box instanceof TableBox) {
			TableBox table = (TableBox) box;
			String[] parts = table.colWidths.split(",");
			int[] widths = new int[parts.length];
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < widths.length; i++) {
				// Scaled widths are always computed, but the table keeps them only when it is
				// wider than maxWidth.
				widths[i] = IndexUtil.toInt(parts[i]);
				if(table.width > maxWidth) {
					widths[i] = (int) (widths[i] * (maxWidth / (double) table.width));
				}
				if(i > 0) buffer.append(",");
				buffer.append(widths[i]);
			}
			
			// Blocks directly inside each cell lose their name and get line spacing 0 before the
			// nested fitting.
			for (int i = 0; i < box.children.size(); i++) {
				if(table.children.get(i) instanceof PropertyMap) {
					PropertyMap shape = (PropertyMap)table.children.get(i);
					for (int j = 0; j < shape.children.size(); j++) {
						if(shape.children.get(j) instanceof Block) {
							((Block)shape.children.get(j)).name = "";
							((Block)shape.children.get(j)).lineSpacing = 0;
						}
					}
					// A cell whose column index lies beyond the parsed widths is not fitted.
					if(shape.column < widths.length) {
						// The cast binds to strokeWidth alone, so a column of 300 with stroke 1.5
						// gives 300 - 1*2 = 298, and a stroke of 0.5 subtracts nothing.
						fitTableWidths((ContentNode)box.children.get(i), widths[shape.column] - (int) shape.strokeWidth * 2);
					}
				}
			}

			if(table.width > maxWidth) {
				table.colWidths = buffer.toString();
				table.width = maxWidth;
			}
			// Layout runs with the final widths before the table and its cells switch to the
			// "normal" size mode.
			table.layout();
			for (int i = 0; i < box.children.size(); i++) {
				if(table.children.get(i) instanceof PropertyMap) {
					((PropertyMap)table.children.get(i)).sizeMode = "normal";
				}
			}
			table.sizeMode = "normal";
		} else {
			for (int i = 0; i < box.children.size(); i++) {
				fitTableWidths((ContentNode)box.children.get(i), maxWidth);
			}
		}
	}

	private static String resolveUrl(String url, String baseUrl) {
		if(url.length() > 0 && !url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("mailto:") ) {
			if(!url.startsWith("/")) {		
				url = baseUrl + url;
			} else if(baseUrl.length() > 9) {
				url = baseUrl.substring(0, baseUrl.indexOf("/", baseUrl.indexOf("//") < 0 ? 0 : baseUrl.indexOf("//") + 2)) + url;
			}
		}
		return url;
	}
	
	/**
	 * An element counts as a box when it has positive width and height attributes or style
	 * entries, or when it is the body.
	 */
	private static boolean isBoxElement(Element element) {
		HashMap attr = collectAttributes(element);
		if((StringUtil.getInt(attr, "width", 0) > 0 && StringUtil.getInt(attr, "height", 0) > 0) || element.getName().equals("body")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Flattens an element's attributes and inline style into one map. Keys starting with "x_" are
	 * kept as they are. bgcolor and background map to background-color, text maps to color, and
	 * align maps to a lowercase text-align. Other attribute names are lowercased.
	 */
	private static HashMap collectAttributes(Element element) {
		HashMap<String, String> map = new HashMap<String, String>();

		List list = element.attributes();
		for (int i = 0; i < list.size(); i++) {
			Attribute attribute = (Attribute) list.get(i);
			if(attribute.getName().startsWith("x_")) {
				map.put(attribute.getName(), attribute.getValue());
			} else if(attribute.getName().equals("bgcolor") || attribute.getName().equals("background")) {
				map.put("background-color", attribute.getValue());
			} else if(attribute.getName().equals("text")) {
				map.put("color", attribute.getValue());
			} else if(attribute.getName().equals("align")) {
				map.put("text-align", attribute.getValue().toLowerCase());
			} else if(attribute.getName().equals("style")) {
				String css = attribute.getValue();
				// Quote entities inside a style become real quotes, which resolveFontName later
				// strips from font-family values.
				if(css.indexOf("&quot;") >= 0) {
					css = HexUtil.replace(css, "&quot;", "\"");
				}
				String[] parts = css.split(";");
				for (int j = 0; j < parts.length; j++) {
					if(parts[j].indexOf(":") > 0) {
						// Split at the first colon only, so values that contain colons, such as
						// URLs, stay whole.
						String[] assign = parts[j].split(":", 2);
						if(assign.length > 1) {
							assign[0] = assign[0].toLowerCase().trim();
							// Names and values are both lowercased, so later checks for values
							// such as "bold", "none" or "italic" ignore case.
							assign[1] = assign[1].toLowerCase().trim();
							if(assign[0].equals("background")) {
								map.put("background-color", assign[1]);
							} else if(assign[0].equals("display")) {
								if(assign[1].equals("none")) {
									// display:none empties the element itself, so convertChildren
									// later finds nothing to convert under it.
									element.clearContent();
								}
							} else if(assign[0].equals("border")) {
								// Each space-separated border token is tried in turn: a token
								// TextFormat.toColor accepts becomes border-color, solid, dotted
								// or dashed become border-style, and anything else becomes
								// border-width.
								String[] props = assign[1].split(" ");
								for (int k = 0; k < props.length; k++) {
									if(TextFormat.toColor(props[k], null) != null) {
										map.put("border-color", props[k]);
									} else if(props[k].equals("solid") || props[k].equals("dotted") || props[k].equals("dashed")) {
										map.put("border-style", props[k]);
									} else {
										map.put("border-width", props[k]);
									}
								}
							} else {
								map.put(assign[0].toLowerCase(), assign[1]);								
							}
						}
					}
				}
			} else {
				map.put(attribute.getName().toLowerCase(), attribute.getValue());
			}
		}
		return map;
	}

	/**
	 * Folds the style stack from outermost to innermost so inner values win. width, height and
	 * name from ancestors are then dropped, and the innermost map, added last, supplies its own.
	 * For example outer {color:red, width:100} with inner {name:x} gives {color:red, name:x}. An
	 * empty list yields an empty map.
	 */
	private static HashMap mergeStyles(ArrayList list) {
		HashMap merged = new HashMap();
		for (int i = 0; i < list.size() - 1; i++) {
			merged.putAll((HashMap) list.get(i));
		}
		merged.remove("width");
		merged.remove("height");
		merged.remove("name");
		if(list.size() > 0) {
			merged.putAll((HashMap) list.get(list.size() - 1));
		}
		return merged;
	}
	
	/**
	 * Builds a property map for a shape from the merged styles and hands it to shape.load; the
	 * type-specific settings come first.
	 */
	private static void applyShapeAttributes(PropertyMap shape, ArrayList list, String baseUrl) {
		HashMap styles = mergeStyles(list);
		HashMap props = new HashMap();
		String fillColor = "";
		// The image size mode follows which dimensions are given: width only gives autoheight,
		// height only gives autowidth, neither gives autosize, and both give a fixed size with
		// defaults of 96 and 24.
		if(shape instanceof ImageBox) {
			ImageBox img = (ImageBox) shape;
			if(styles.containsKey("width") && !styles.containsKey("height")) {
				img.sizeMode = "autoheight";
			} else if(!styles.containsKey("width") && styles.containsKey("height")) {
				img.sizeMode = "autowidth";
			} else if(!styles.containsKey("width") && !styles.containsKey("height")) {
				img.sizeMode = "autosize";
			} else {
				img.sizeMode = "normal";
				img.width = IndexUtil.toInt(lookupLength(shape.document, styles, "width", String.valueOf(96)));
				img.height = IndexUtil.toInt(lookupLength(shape.document, styles, "height", String.valueOf(24)));
				img.layout();
			}

			String src = StringUtil.getString(styles, "src", "");
			if(src.length() == 0) {
				src = StringUtil.getString(styles, "data-src", "");
			}
			// A data URI is stored as is and any auto size is laid out once and then fixed as
			// "normal". Other sources are resolved against the base, and are fixed the same way
			// only when ImageLoader.useImgCache is set.
			if(src.startsWith("data:image")) {
				img.src = src;
				if(!img.sizeMode.equals("normal")) {
					img.layout();
					img.sizeMode = "normal";
				}
			} else {
				img.src = resolveUrl(src, baseUrl);
				if(ImageLoader.useImgCache && !img.sizeMode.equals("normal")) {
					img.layout();
					img.sizeMode = "normal";
				}
			}
		} else if(shape instanceof TableCell) {
			((TableCell)shape).colSpan = StringUtil.getInt(styles, "colspan", 1);
			((TableCell)shape).rowSpan = StringUtil.getInt(styles, "rowspan", 1);
		} else if(shape instanceof InputElement) {
			InputElement input = (InputElement) shape;
			// Input types are lowercased; checkbox becomes "check", and submit and reset become
			// "button", which gets a grey fill unless background-color is set.
			input.inputType = StringUtil.getString(styles, "type", "").toLowerCase();
			if(input.inputType.equals("checkbox")) {
				input.inputType = "check";
			} else if(input.inputType.equals("submit") || input.inputType.equals("reset")) {
				input.inputType = "button";
			}
			if(input.inputType.equals("button")) {
				fillColor = "#c0c0c0";
			}
			input.value = StringUtil.getString(styles, "value", "");
		}
		
		// Table cells get no strokeWidth entry; every other shape defaults border-width to 0.5.
		if(shape instanceof TableCell) {
		} else {
			props.put("strokeWidth", lookupLength(shape.document, styles, "border-width", "0.5"));
		}
		
		// Images default to no stroke colour and other shapes default to black; an unparseable
		// colour also falls back to black.
		String strokeColor = (String) StringUtil.getString(styles, "border-color", shape instanceof ImageBox ? "" : "#000000");
		if(strokeColor != null && strokeColor.length() > 0) {
			props.put("color", TextFormat.format(TextFormat.toColor(strokeColor, Color.BLACK)));
		}
			
		// dotted maps to "1" and dashed to "1,5"; any other border-style, solid included, maps to
		// "0".
		if(styles.containsKey("border-style")) {
			String style = StringUtil.getString(styles, "border-style", "0");
			String stroke;
			if(style.equals("dotted")) {
				stroke = "1"; 
			} else if(style.equals("dashed")) {
				stroke = "1,5"; 
			} else {
				stroke = "0"; 
			}
			props.put("strokeStyle", stroke);
		}

		if(StringUtil.getString(styles, "layout-flow", "").equals("vertical-ideographic")) {
			props.put("layoutFlow", "v");
		}
		
		// Any float value, left or right, sets valign to "around".
		if(styles.containsKey("float")) {
			props.put("valign", "around");
		}
		
		// width and height default to the shape's current size, so a size already set, such as an
		// image's layout, survives when no style gives one.
		props.put("fillColor", StringUtil.getString(styles, "background-color", fillColor));
		props.put("width", lookupLength(shape.document, styles, "width", String.valueOf(shape.width)));
		props.put("height", lookupLength(shape.document, styles, "height", String.valueOf(shape.height)));
		props.put("name", StringUtil.getString(styles, "name", shape.name));
		// Extra "x_" entries are copied last, so they override any property set above with the
		// same name.
		copyExtraAttributes(props, styles);
		shape.load(props);
	}
	
	/**
	 * Copies each "x_"-prefixed entry with the prefix removed, so "x_foo" becomes "foo".
	 */
	private static void copyExtraAttributes(HashMap result, HashMap styles) {
		for (String key : (Set<String>) styles.keySet()) {
			if(key.startsWith("x_")) {
				result.put(key.substring(2), styles.get(key));
			}
		}
	}

	/**
	 * A value starting with "#" is returned as is; any other value is looked up in
	 * TextFormat.COLOR_NAMES, and an unknown name or a missing key yields defaultColor.
	 */
	private static String lookupColor(HashMap styles, String name, String defaultColor) {
		String hex = (String) styles.get(name);
		if(hex != null && !hex.startsWith("#")) {
			hex = (String) TextFormat.COLOR_NAMES.get(hex);
		}
		return hex != null ? hex :  defaultColor;
	}
	
	/**
	 * Indent comes from margin-left, then padding-left, then 0, and is clamped at 0. heading comes
	 * from the "heading" key that convertNode sets for h1 to h6, otherwise from the block's own
	 * level.
	 */
	private static void applyBlockAttributes(Block block, ArrayList list) {
		HashMap styles = mergeStyles(list);
		HashMap props = new HashMap();
		props.put("align", StringUtil.getString(styles, "text-align", block.align));
		int indent = IndexUtil.toInt(lookupLength(block.document, styles, "margin-left", lookupLength(block.document, styles, "padding-left", "0")));
		if(indent < 0) indent = 0;
		props.put("indent", String.valueOf(indent));
		props.put("heading", StringUtil.getString(styles, "heading", String.valueOf(block.headingLevel)));
		props.put("backColor", StringUtil.getString(styles, "background-color", ""));
		copyExtraAttributes(props, styles);
		block.load(props);
	}

	private static void applyTextAttributes(TextRun text, ArrayList list, String baseUrl) {
		HashMap styles = mergeStyles(list);
		HashMap props = new HashMap();
		props.put("fontName", resolveFontName(styles));
		String fontSize = StringUtil.getString(styles, "font-size", String.valueOf(XFont.defaultFontSize));
		// A percentage is taken of XFont.defaultFontSize in integer arithmetic; with a default of
		// 12, "150%" gives 18.
		int size = fontSize.endsWith("%") ? IndexUtil.toInt(fontSize.substring(0, fontSize.length() - 1)) * XFont.defaultFontSize / 100
				: IndexUtil.toInt(lookupLength(text.document, styles, "font-size", String.valueOf(XFont.defaultFontSize)));
		// The default size is the minimum, and halving for sub or super happens after it, so those
		// runs come out at no less than half the default.
		if(size < XFont.defaultFontSize) size = XFont.defaultFontSize;
		String align = StringUtil.getString(styles, "vertical-align", "");
		if(align.equals("sub") || align.equals("super")) {
			size /= 2;
		}
		if(styles.containsKey("title")) {
			props.put("toolTip", StringUtil.getString(styles, "title", ""));
		}
		props.put("fontSize", String.valueOf(size));
		props.put("backColor", lookupColor(styles, "background-color", ""));
		props.put("href", resolveUrl(StringUtil.getString(styles, "href", ""), baseUrl));
		// A run with a link defaults to blue and other text to black; a non-empty href also forces
		// underline below.
		props.put("fontColor", lookupColor(styles, "color", props.get("href").toString().length() > 0 ? "#0000ff" : "#000000"));
		if(align.length() > 0) {
			if(align.equals("sub")) {
				align = "bottom";
			} else if(align.equals("super")) {
				align = "top";
			}
			props.put("valign", align);
		}
		// fontStyle is a comma list; a bold link gives "bold,underline". The keys text-italic,
		// text-underline and text-strick are markers set by convertNode for i/em/var, u and
		// s/strike.
		StringBuffer buffer = new StringBuffer();
		if(StringUtil.getString(styles, "font-weight", "").equals("bold")) {
			buffer.append("bold");
		}
		if(StringUtil.getString(styles, "font-style", "").equals("italic") || styles.containsKey("text-italic")) {
			if(buffer.length() > 0) buffer.append(",");
			buffer.append("italic");
		}
		if(StringUtil.getString(styles, "text-decoration", "").equals("underline") || props.get("href").toString().length() > 0 || styles.containsKey("text-underline")) {
			if(buffer.length() > 0) buffer.append(",");
			buffer.append("underline");
		}
		if(StringUtil.getString(styles, "text-decoration", "").equals("line-through") || styles.containsKey("text-strick")) {
			if(buffer.length() > 0) buffer.append(",");
			buffer.append("throughline");
		}
		props.put("fontStyle", buffer.toString());
		copyExtraAttributes(props, styles);
		text.load(props);
	}

	/**
	 * Takes the first family of a comma list and strips surrounding double quotes, so "\"Times New
	 * Roman\", serif" yields Times New Roman, which is then mapped through XFont.toInnerName.
	 */
	private static String resolveFontName(HashMap styles) {
		String name = StringUtil.getString(styles, "font-family", XFont.defaultFontName).toString().trim();
		if(name.indexOf(',') > 0) {
			name = name.substring(0, name.indexOf(','));
		}
		if(name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1);
		}
		return XFont.toInnerName(name);
	}

	private static String lookupLength(Document2 doc, HashMap styles, String name, String defaultLength) {
		return toPixels(doc, StringUtil.getString(styles, name, defaultLength));
	}

	/**
	 * Converts a CSS length to pixels as a decimal string. "pt" is scaled by 4/3, so "12pt" gives
	 * "16.0". A percentage is that share of the full page width, so "50%" on a page 600 wide gives
	 * "300.0". Any other unit is left in place and goes straight to IndexUtil.toDouble.
	 */
	private static String toPixels(Document2 doc, String size) {
		double coef = 1.0;
		if(size.endsWith("pt")) {
			coef = 4 / 3.0;
		}
		if(size.endsWith("%")) {
			// The percentage is computed in integers before the units are stripped, so "33%" on a
			// page 600 wide gives 198.
			size = String.valueOf(IndexUtil.toInt(size.substring(0, size.length() - 1)) * doc.getPageLayout().getWidth() / 100);
		}
		size = HexUtil.replace(size, new String[] {"px", "pt", "%"}, new String[] {"", "", ""});
		return String.valueOf(IndexUtil.toDouble(size) * coef);
	}

	/**
	 * Pushes the element's attribute map onto the shared stack for the duration of convertNode so
	 * descendants inherit it. Popping afterwards keeps keys that convertNode adds to the top map
	 * from leaking to the element's siblings.
	 */
	private static Object convertElement(Document2 doc, Element element, ArrayList list, String baseUrl) {
		list.add(collectAttributes(element));
		Object conv = convertNode(doc, element, list, baseUrl);
		list.remove(list.size() - 1);
		return conv;
	}

	/**
	 * Returns a new node, a table wrapped in a Block, an ArrayList of children when the element
	 * makes no node of its own and has several children, its single child, the run list of a lone
	 * marker block, or null when nothing was produced.
	 */
	private static Object convertNode(Document2 doc, Element element, ArrayList list, String baseUrl) {
		// Keys put into this top map below change only what this element's descendants inherit.
		HashMap styles = (HashMap) list.get(list.size() - 1);

		ContentNode newBox = null;
		
		String name = element.getName();
		// An "x_" tag builds its node through KeywordBuilder from a fresh element named without
		// the prefix.
		if(name.startsWith("x_")) {
			Element test = DocumentHelper.createElement(name.substring(2));
			newBox = KeywordBuilder.createBox(doc, test);
			if(newBox instanceof PropertyMap) {
                applyShapeAttributes((PropertyMap)newBox, list, baseUrl);
			} else if(newBox instanceof Block) {
				applyBlockAttributes((Block)newBox, list);
			}
		} else if(name.equals("img")) {
			ImageBox img = new ImageBox(doc);
			img.fillColor = null;
			applyShapeAttributes(img, list, baseUrl);
			newBox = img;
		} else if(name.equals("input")) {
			InputElement input = new InputElement(doc);
			applyShapeAttributes(input, list, baseUrl);
			// A hidden input yields no node, though its children are still converted.
			if(!input.inputType.equals("hidden")) {
				newBox = input;
			}
		} else if(name.equals("td") || name.equals("th")) {
			TableCell cell = new TableCell(doc);
			applyShapeAttributes(cell, list, baseUrl);
			newBox = cell;
		} else if(name.equals("table")) {

			TableBox table = new TableBox(doc);

			// Rows are taken directly under the table; if there are none, thead rows followed by
			// tbody rows are used, and the thead count becomes headerRows.
			List trs = element.selectNodes("tr");
			if(trs.size() == 0) {
				trs = element.selectNodes("thead/tr");
				if(trs != null) {
					table.headerRows = trs.size();
					List trs2 = element.selectNodes("tbody/tr");
					if(trs2 != null) {
						ArrayList merged = new ArrayList();
						merged.addAll(trs);
						merged.addAll(trs2);
						trs = merged;
					}
				} else {
					trs = new ArrayList();
				}
			}

			int[] rowHeights = new int[trs.size()];
			int[] colWidths = new int[] {};
			int col = 0;
			// A cell's column is the running sum of colSpans before it in its row, and colWidths
			// grows to the largest such total across rows.
			for (int i = 0; i < trs.size(); i++) {
				List tds = ((Element) trs.get(i)).selectNodes("td|th");
				col = 0;
				for (int j = 0; j < tds.size(); j++) {
					TableCell cell = (TableCell) convertElement(doc, (Element) tds.get(j), list, baseUrl);
					cell.sizeMode = "autoheight";
					cell.row = i;
					cell.column = col;
					col += cell.colSpan;
					table.children.add(cell);
				}
				if(col > colWidths.length) {
					int[] old = colWidths;
					colWidths = new int[col];
					System.arraycopy(old, 0, colWidths, 0, old.length);
				}
			}

			// A cell spanning rows pushes right the cells in its spanned rows at or after its
			// column, by its colSpan. For example a cell at row 0, column 0 with rowSpan 2 moves
			// row 1's cells from columns 0 and 1 to 1 and 2.
			for (int i = 0; i < table.children.size(); i++) {
				TableCell cell = (TableCell)table.children.get(i);
				if(cell.rowSpan > 1) {
					if(cell.colSpan < 1) {
						cell.colSpan = 1;
					}
					for (int j = 0; j < table.children.size(); j++) {
						TableCell cc = (TableCell) table.children.get(j);
						if(cc.row > cell.row && cc.row < cell.row + cell.rowSpan && cc.column >= cell.column) {
							cc.column += cell.colSpan;
						}
					}
				}
			}

			// Each column takes the widest single-column cell and each row the tallest single-row
			// cell; spanning cells are left out of both.
			for (int i = 0; i < table.children.size(); i++) {
				TableCell cell = (TableCell)table.children.get(i);
				if(cell.column < colWidths.length && cell.width > colWidths[cell.column] && cell.colSpan <= 1) {
					colWidths[cell.column] = cell.width;
				}
				if(cell.row < rowHeights.length && cell.height > rowHeights[cell.row] && cell.rowSpan <= 1) {
					rowHeights[cell.row] = cell.height;
				}
			}

			// With width zeroed, a missing width style resolves to 0; both sizes are reset
			// afterwards and rebuilt from the row and column sums.
			table.width = 0;
			applyShapeAttributes(table, list, baseUrl);
			// Clears the colour that applyShapeAttributes set from border-color or from its black
			// default.
			table.color = null;
			
			table.height = 0;
			table.width = 0;
			StringBuffer heights = new StringBuffer();
			for (int i = 0; i < rowHeights.length; i++) {
				if(i > 0) heights.append(",");
				// Rows with no measured height count as 20, and columns with no measured width
				// count as 80 below.
				if(rowHeights[i] == 0) rowHeights[i] = 20;
				heights.append(rowHeights[i]);
				table.height += rowHeights[i];
			}
			table.rowHeights = heights.toString();

			heights.setLength(0);
			// same stays true only when every column is 0 or 80. The table then spans the page
			// width in equal integer shares, so three columns on a page 600 wide give
			// "200,200,200".
			boolean same = true;
			for (int i = 0; i < colWidths.length; i++) {
				if(i > 0) heights.append(",");
				if(colWidths[i] == 0) colWidths[i] = 80;
				else if(colWidths[i] != 80) same = false;
				heights.append(colWidths[i]);
				table.width += colWidths[i];
			}
			// A table with no cells gets one column; because same is still true, that column
			// becomes the full page width.
			if(colWidths.length == 0) {
				colWidths = new int[] { 80 };
				table.width = 80;
			}
			if(same) {
				table.width = table.document.getPageLayout().getWidth();
				int width = table.width / colWidths.length;
				heights.setLength(0);
				for (int i = 0; i < colWidths.length; i++) {
					if(i > 0) heights.append(",");
					heights.append(width);
				}
			}
			table.colWidths = heights.toString();

			// The table is wrapped in its own block and returned at once, skipping the generic
			// child handling below, because the cells were already converted.
			Block block = new Block(doc);
			block.lineSpacing = 4;
			block.children.add(table);
			table.sizeMode = "autoheight";
			table.layout();
			return block;
		} else if(isBoxElement(element)) {
			PropertyMap shape = new PropertyMap(doc);
			applyShapeAttributes(shape, list, baseUrl);
			newBox = shape;
		} else {
			if(isBlockTag(element.getName()))  {
				Block block = new Block(doc);
				block.lineSpacing = 4;
				// Ordered list items get the "{1}." prefix and others a bullet; both are indented
				// by twice the default font size through the top style map, which
				// applyBlockAttributes reads.
				if(name.equals("li")) {
					if(element.getParent() != null && element.getParent().getName().equals("ol")) {
						block.prefix = "{1}.";
					} else {
						block.prefix = "\u25CF";
					}
					styles.put("margin-left", String.valueOf(XFont.defaultFontSize * 2));
				} else if(name.equals("pre")) {
					styles.put("margin-left", String.valueOf(XFont.defaultFontSize * 2));
					styles.put("background-color", "#f0f0f0");
				} else if(name.equals("dd")) {
					styles.put("margin-left", String.valueOf(XFont.defaultFontSize * 2));
				} else if(name.equals("hr")) {
					PropertyMap line = new PropertyMap(doc);
					line.width = line.document.getPageLayout().getWidth();
					line.height = 2;
					line.fillColor = Color.LIGHT_GRAY;
					line.color = Color.LIGHT_GRAY;
					block.children.add(line);
				} else if(name.startsWith("h")) {
					int heading = IndexUtil.toInt(name.substring(1), 0);
					if(heading > 0) {
						styles.put("heading", String.valueOf(heading));
						styles.put("font-family", XFont.titleFontName);
						styles.put("font-size", String.valueOf(HeadingUtil.headingFontSize(heading)));
						block.lineSpacing = HeadingUtil.headingSpacing(heading);
					}
				} else if(name.startsWith("br")) {
                    block.name = PARA_MARKER;
					block.newRun().text = "\n";
				}

				applyBlockAttributes(block, list);
				
				// Blocks directly inside a blockquote get a light grey background and indents on
				// both sides.
				if (element.getParent() != null && element.getParent().getName().equals("blockquote")) {
					block.background = new Color(240, 240, 240);
					block.leftIndent = XFont.defaultFontSize * 2;
					block.rightIndent = XFont.defaultFontSize * 2;
				}

				newBox = block;
			}
		}

		// Inline tags only set style keys on the top map; they take effect when the text runs
		// beneath them are built.
		if(name.equals("strong") || name.equals("b")) {
			styles.put("font-weight", "bold");
		} else if(name.equals("sub")) {
			styles.put("vertical-align", "sub");
		} else if(name.equals("sup")) {
			styles.put("vertical-align", "super");
		} else if(name.equals("center")) {
			styles.put("text-align", "center");
		} else if(name.equals("i") || name.equals("em") || name.equals("var")) {
			styles.put("text-italic", "");
		} else if(name.equals("u")) {
			styles.put("text-underline", "");
		} else if(name.equals("s") || name.equals("strike")) {
			styles.put("text-strick", "");
		} else if(name.equals("font")) {
			// Absolute sizes up to 7 follow the HTML size scale, 12 + (n - 3) * 4, so 3 gives 12,
			// 1 gives 4 and 7 gives 28. Larger values are used directly, relative "+n" and "-n"
			// are ignored, and a parse failure leaves font-size unchanged.
			if(styles.containsKey("size")) {
				String size = (String) styles.get("size");
				if(!size.startsWith("-") && !size.startsWith("+")) {
					try {
						int pt = (int) Double.parseDouble(lookupLength(doc, styles, "size", "6")); 
						if(pt <= 7) {
							pt = 12 + (pt - 3) * 4;
						}
						styles.put("font-size", String.valueOf(pt));
					} catch (Exception e) {
					}
				}
			}
			if(styles.containsKey("face")) {
				styles.put("font-family", StringUtil.getString(styles, "face", XFont.defaultFontName));
			}

		}

		// Children are converted after the style tweaks above so they inherit them.
		ArrayList children = convertChildren(doc, element, list, baseUrl);
		if(newBox != null) {
			// Marker blocks among a block's children are unwrapped, so their runs join this block
			// directly; any other child is added whole.
			if(newBox instanceof Block) {
				for (int i = 0; i < children.size(); i++) {
					if(((ContentNode)children.get(i)) instanceof Block) {
						if(((ContentNode)children.get(i)).name.equals(PARA_MARKER)) {
							newBox.children.addAll(((ContentNode)children.get(i)).children);
						} else {
							newBox.children.add((ContentNode) children.get(i));					
						}
					} else {
						newBox.children.add((ContentNode) children.get(i));					
					}
				}
			} else {
				newBox.children.addAll(children);	
			}
			return newBox;
		} else if(children.size() > 1) {
			return children;
		} else if(children.size() == 1) {
			if(children.get(0) instanceof Block) {
				Block only = (Block) children.get(0);
				// A lone marker block returns its run list, so the caller appends the inline
				// content to its own current paragraph.
				if(only.name.equals(PARA_MARKER)) {
					return only.children;
				}
			}
			return children.get(0);
		}

		return null;
	}

	/**
	 * Collects inline content into a current paragraph that starts out as a marker block. A block
	 * child closes it: the block is added, its nested blocks are lifted out right after it, and a
	 * new paragraph built from the block's toMap becomes current. Empty blocks are dropped at the
	 * end.
	 */
	private static ArrayList convertChildren(Document2 doc, Element element, ArrayList list, String baseUrl) {
		ArrayList conv = new ArrayList();
		Block current =  new Block(doc);
        current.name = PARA_MARKER;
        current.lineSpacing = 4;
		conv.add(current);
		
		Iterator it = element.nodeIterator();
		// Whitespace is kept verbatim inside pre and code elements.
		boolean wsNormalize = !element.getName().equals("pre") && !element.getName().equals("code");
		while(it.hasNext()) {
			Node node  = (Node) it.next();
			if(node instanceof Text) {
				// Blank text between inline content is kept as the space between them.
				if(node.getText().trim().length() > 0 || wsNormalize && current.children.size() > 0 && it.hasNext()) {
					TextRun text = new TextRun(doc);
					String txt = node.getText();
					text.setText(TextUtils.normalize(txt, wsNormalize));
					// Conditional-comment markers left in text are blanked but still kept as a
					// TextRun.
					if((text.text.startsWith("<![if ") && text.text.endsWith("]>")) || text.text.equals("<![endif]>")) {
						text.text = "";
					}
					applyTextAttributes(text, list, baseUrl);
					if(current.headingLevel > 0) {
						text.verticalAlign = "center";
					}
					if(element.getName().equals("code")) {
						text.background = new Color(240, 240, 240);
					}
					current.children.add(text);
				}
			} else if(node instanceof Element) {
				if(isNotSkipped((Element)node)) {
					Object o = convertElement(doc, (Element)node, list, baseUrl);
					if(o != null) {
						if(o instanceof Block) {
							Block block = (Block) o;
							conv.add(o);							 
							// Nested blocks are removed and appended in order; the index steps
							// back after each removal so the following child is not skipped.
							for (int i = 0; i < block.children.size(); i++) {
								if(block.children.get(i) instanceof Block) {
									conv.add(block.children.remove(i));
									i--;
								}
							}
							current = new Block(doc, block.toMap());
							conv.add(current);
						} else if(o instanceof ArrayList) {
							ArrayList ol = (ArrayList)o;
							if(ol.size() > 0) {
								// A returned list that starts with a block is spliced in as blocks
								// and a fresh paragraph opens; otherwise its inline nodes join the
								// current paragraph.
								if(ol.get(0) instanceof Block) {
									conv.addAll(ol);
									current = new Block(doc, ((Block)ol.get(0)).toMap());
									conv.add(current);
								} else {
									current.children.addAll((ArrayList)o);
								}
							}
						} else if(o instanceof PropertyMap) {
							current.children.add((PropertyMap) o);
						}
					}
				}
			}
        }
		
		// Every entry here is a Block, because only BlockBoxes are ever added to conv.
		for (int i = 0; i < conv.size(); i++) { // drop empty blocks
			if(((Block)conv.get(i)).children.size() == 0) {
				conv.remove(i);
				i--;
			}
		}
		return conv;
	}

	/**
	 * Returns false for script and style elements, which the walk then skips with all their
	 * content.
	 */
	private static boolean isNotSkipped(Element element) {
		for (int i = 0; i < IGNORED_TAGS.length; i++) {
			if(element.getName().equals(IGNORED_TAGS[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The match is exact and case-sensitive against BLOCK_TAGS.
	 */
	private static boolean isBlockTag(String name) {
		for (int i = 0; i < BLOCK_TAGS.length; i++) {
			if(name.equals(BLOCK_TAGS[i])) {
				return true;
			}
		}
		return false;
	}

}
