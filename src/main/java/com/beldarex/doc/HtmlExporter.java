/*
 * Renders a document model as one UTF-8 HTML page written to an output stream. writeDocument is
 * the entry point and chooses one of two paths. A "page" type document is painted page by page
 * into PNG images with clickable image maps. Any other type becomes a responsive HTML form:
 * writeParagraph, writeItem, writeTable and writeFormField walk blocks and shapes recursively,
 * write markup straight to the writer and record state in instance fields (form flags, action
 * overrides, heading entries). The submit controls, table of contents and trailing scripts are
 * written only after that walk, because they read the fields it fills.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import com.hg.swing.MapArea;
import com.hg.util.DateUtil;
import com.hg.util.HexUtil;
import com.hg.util.HttpUtil;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;
import com.hg.util.JsonUtil;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.util.TextFormat;
import com.hg.util.UrlResource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class HtmlExporter {
	/**
	 * The submit controls and a target="_blank" form are emitted only when the request parameters
	 * contain this key; its value is never read.
	 */
	public static final String SUBMIT_KEY = "$WAP_HTML_SUBMIT$";
	
	/**
	 * Set once writeFormField renders any field other than the three action-override names, which
	 * is why submit controls are added only after all content has been written.
	 */
	private boolean hasForm = false;
	private boolean hasXdocField = false;
	private boolean hasFormatField = false;
	/**
	 * These three come from fields named _action, _method and _target; at the end of the page they
	 * are applied to the form by a script, so a field-level action overrides the form's initial
	 * action.
	 */
	private String actionUrl = null;
	private String methodName = null;
	private String targetName = null;
	private Map params;
	/**
	 * Values read from an _id data file or a _data web address, keyed by field name; fieldValue
	 * consults them after the request parameters and before the field's own value.
	 */
	private Map dataValues;
	private String baseUrl;//Web应用的基本地址
	/**
	 * Holds heading blocks of level 1 or 2 and table-name headings in the order they were written;
	 * the contents sidebar is built only when more than one entry exists.
	 */
	private List tocEntries = new ArrayList();
	private List extraLines = new ArrayList();
	private Map fieldsByName = new HashMap();
	
	/** 将文档写入一个输出流 */
	public void writeDocument(Document2 doc, OutputStream output, String baseUrl0, String key, String defaultPrintName, Map params, String directAction) throws Exception {
		// A _print request hands the whole job to PrintRenderer and skips all the state set up
		// below.
		if (StringUtil.getBoolean(params, "_print", false)) {
			PrintRenderer.render(doc, output, defaultPrintName);
			return;
		}
		// These fields are reset here on each call, but the flags, override fields and lists are
		// not, so an instance is meant for one document.
		this.params = params;
		this.dataValues = new HashMap();
		if (baseUrl0.endsWith("/")) 
			baseUrl0 = baseUrl0.substring(0, baseUrl0.length() - 1);
		baseUrl = baseUrl0;
		boolean forPage = doc.getType().equals("page");
		
		PrintWriter out = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
		out.println("<!DOCTYPE html>");
		out.println("<html>");
		out.println("<head>");
		out.println("<title>" + HexUtil.escapeHtml(doc.getProperty("title", "XDOC")) + "</title>");
		out.println("<link rel=\"shortcut icon\" href=\"" + baseUrl + "/favicon.ico\" />");
		out.println("<meta charset=\"utf-8\">");
		out.println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
		out.println("<meta name=\"Generator\" content=\"XDOC 12.0.3\">");
		out.println("<meta name=\"DateTime\" content=\"" + DateUtil.dateTime() + "\">");
		out.println("<meta name=\"ServerContext\" content=\"" + this.baseUrl + "\">");
		String id = StringUtil.getString(params, "_cacheId");
		// The cache id is attribute-escaped because it comes from the request.
		if (id.length() > 0)
			out.println("<meta name=\"ID\" content=\"" + escapeAttr(id) + "\">");
		out.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"/>");
		if (!forPage) {
			// Editor stylesheet and scripts are included only when some field anywhere in the tree
			// has input type "html".
			boolean hasHtmlField = hasHtmlField(doc);
			out.println("<link href=\"" + baseUrl + "/form/css/bootstrap.min.css\" rel=\"stylesheet\"/>");
			out.println("<link href=\"" + baseUrl + "/form/css/xform.css\" rel=\"stylesheet\"/>");
			if (hasHtmlField)
				out.println("<link href=\"" + baseUrl + "/form/css/simditor.css\" rel=\"stylesheet\"/>");
		}
		out.println("</head>");
		out.flush();
		
		out.println("<body>");
		
		ContentNode wm = null;
		String watermark = StringUtil.getString(params, "_watermark");
		int wm_index = -100;
		// A _watermark text takes precedence over any watermark box stored in the document, and is
		// drawn in front of the content.
		if (watermark.length() > 0) {//自定义WEB水印
			wm_index = 100;
			Sketch sketch = new Sketch(doc);
			sketch.fontName = XFont.titleFontName;
			sketch.color = null;
			sketch.background = TextFormat.toColor("#c0c0c033", Color.LIGHT_GRAY);//框底部分的填充
			sketch.text = watermark;
			sketch.rotate = -45;
			sketch.width = 400;
			sketch.height = 100;
			wm = sketch;
		}
		else {//XDOC文档水印
			// A watermark in the back layer keeps z-index -100 so it sits behind the page; only
			// one found in the front layer gets 100.
			wm = doc.back.findBox("watermark");
			if (wm == null) {
				wm = doc.front.findBox("watermark");
				wm_index = 100;
			}
		}
		// A null result fails this test, so no watermark image is written. The margins centre the
		// image on the viewport: a 400 by 100 image gets margin-left -200px and margin-top -50px.
		if (wm instanceof PropertyMap) {
			BufferedImage img = PropertyMap.toImage((PropertyMap) wm);
			out.println("<img style=\"left:50%;top:50%;width:" + img.getWidth() + "px;height:" + img.getHeight() + "px;margin-left:-" + (img.getWidth() / 2) + "px;margin-top:-" + (img.getHeight() / 2) + "px;z-index:" + wm_index + ";position:fixed;\" src=\"" + ImageLoader.toPngDataUrl((Image) img) + "\"/>");
		}
		
		if (!forPage) {//不是一个纯分页文档
			if (doc.getProperty("_headColor").length() > 0)
				out.println("<div style=\"background-color:" + doc.getProperty("_headColor") + ";height:4px;\"></div>");
			out.println("<div class=\"container\">");
			
			// Default form action; it is replaced only in the branch with neither _id nor _data.
			String targetUrl = baseUrl + "/xdoc";
			String id0 = null;
			if (params.containsKey("_id")) {
				id0 = StringUtil.getString(params, "_id", "");
				// "*" asks for a freshly generated key, so the form posts as a new data record.
				if ("*".equals(id0))
					id0 = HexUtil.randomKey();
			}
			
			if (id0 != null) {//指定目标XDOC文档或指定数据为空文档
				try {
					// Backslashes are normalised first so that "a\..\b" is caught the same way as
					// "a/../b".
					if (id0.replace('\\', '/').indexOf("/../") >= 0)
						throw new IllegalArgumentException(id0);
					// Reads "./_<id>.xdat" and parses it into the field values; any failure,
					// including a missing file, is swallowed and leaves dataValues empty, so the
					// fields fall back to their own values.
					InputStream input = HeadingUtil.openStream("./" + "_" + id0 + ".xdat");
					String rawText = HttpUtil.readAll(new InputStreamReader(input, "UTF-8"));
					dataValues = DataParser.parse(rawText);
				} catch (Exception e) {
				}
			}
			else if (params.containsKey("_data")) {
				String text = StringUtil.getString(params, "_data");
				try {
					// web data from outside hosts only: no files, resources or hosts of this network
					if (!UrlResource.isHttpUrl(text))
						throw new IllegalArgumentException(text);
					// The host name is resolved here and the address classes are checked before
					// any connection is made; as with _id, any failure leaves the data empty.
					InetAddress host = InetAddress.getByName(new URL(text).getHost());
					if (host.isLoopbackAddress() || host.isSiteLocalAddress() || host.isLinkLocalAddress() || host.isAnyLocalAddress())
						throw new IllegalArgumentException(text);
					UrlResource input = new UrlResource(text);
					InputStream input0 = input.getInputStream();
					String rawData = HttpUtil.readStream(input0);
					dataValues = DataParser.parse(rawData);
				} catch (Exception e) {
				}
			}
			else {//指向服务器的其他文档
				// Only the first line of _action is used, so "save.do\nextra" becomes "save.do".
				targetUrl = StringUtil.getString(params, "_action", targetUrl);
				if (targetUrl.indexOf("\n") >= 0)
					targetUrl = targetUrl.substring(0, targetUrl.indexOf("\n"));
			}
			
			// Target and method come from the request and are escaped; the form wraps every
			// rendered block and shape so each field posts together.
			out.println("<form id=\"xform\" name=\"xform\" action=\"" + escapeAttr(targetUrl) + "\" method=\"" + escapeAttr(StringUtil.getString(params, "_method", "post")) + "\"" + (params.containsKey(SUBMIT_KEY) ? " target=\"_blank\"" : "") + ">");
			for (int i = 0; i < doc.blocks.size(); i++)
				writeParagraph(out, (Block) doc.blocks.get(i), doc.body.fillColor, false);
			for (int i = 0; i < doc.shapes.size(); i++)
				writeBox(out, (PropertyMap) doc.shapes.get(i));
			
			// Submit controls need both a rendered field and the submit key in the request.
			if (hasForm && params.containsKey(SUBMIT_KEY)) {
				// With a data id, hidden fields tell the endpoint to save the posted values under
				// that id and answer in html.
				if (id0 != null) {
					out.println("<input id=\"_key\" name=\"_key\" type=\"hidden\" value=\"" + escapeAttr(key) + "\">");
					out.println("<input id=\"_func\" name=\"_func\" type=\"hidden\" value=\"sup\">");
					out.println("<input id=\"_id\" name=\"_id\" type=\"hidden\" value=\"" + escapeAttr(id0) + "\">");
					out.println("<input id=\"_xid\" name=\"_xid\" type=\"hidden\" value=\"" + doc.getProperty("id") + "\">");
					out.println("<input id=\"_xform\" name=\"_xform\" type=\"hidden\" value=\"true\">");
					out.println("<input id=\"_rformat\" name=\"_rformat\" type=\"hidden\" value=\"html\">");
				}
				else if (targetUrl.equals(baseUrl + "/xdoc") && (actionUrl == null || actionUrl.equals(targetUrl))) {
					out.println("<input id=\"_runinput\" name=\"_runinput\" type=\"hidden\" value=\"true\">");
					// A document-supplied _xdoc field replaces the generated format chooser and
					// template reference below.
					if (!hasXdocField) {
						if (!hasFormatField) {
							Element sel = DocumentHelper.createElement("select");
							sel.addAttribute("class", "form-control");
							sel.addAttribute("id", "_format");
							sel.addAttribute("name", "_format");
							sel.addAttribute("width", String.valueOf(doc.getPageLayout().getContentWidth()));
							
							// The chooser lists the _saveformats entries in their given order; the
							// entry equal to __defaultformat ("html" unless given) is preselected,
							// and if none matches, no option is marked.
							String formats = StringUtil.getString(this.params, "_saveformats", "pdf,docx,xls,html,viewer,txt,png,svg");
							String[] array = formats.split(",");
							String dftFormat = StringUtil.getString(this.params, "__defaultformat", "html");
							for (int i = 0; i < array.length; i++) {
								Element opt = sel.addElement("option");						
								opt.addAttribute("value", array[i]);
								opt.setText(array[i]);
								if (array[i].equals(dftFormat)) {
									opt.addAttribute("selected", "selected");
								}
							}
							
							sel.addAttribute("style", "margin-top:10px;");
							out.println(sel.asXML());
						}
						// A direct action is made relative ("report.xml" becomes "./report.xml");
						// without one, an _xdoc parameter is used, and failing both, the value is
						// produced from the document by KeywordBuilder.describe.
						if (directAction.length() > 0) {
							String relativePath = "./" + directAction;
							directAction = relativePath;
						}
						else if (params.containsKey("_xdoc"))
							directAction = StringUtil.getString(params, "_xdoc");
						out.println("<input id=\"_xdoc\" name=\"_xdoc\" type=\"hidden\" value=" + (directAction.length() > 0 ? "\"" + escapeAttr(directAction) + "\"" : "\"" + KeywordBuilder.describe(doc) + "\"") + ">");
					}
					
					// The key is posted only when a direct action named the template.
					if (directAction.length() > 0)
						out.println("<input id=\"_key\" name=\"_key\" type=\"hidden\" value=\"" + escapeAttr(key) + "\">");
				}
				out.println("<input id=\"_submit\" name=\"_submit\" class=\"btn btn-primary btn-block\" type=\"submit\" style=\"margin:10px 0px;\" value=\"" + Messages.get("swing.OK") + "\">");
			}
			else {
				boolean hasDocLink = false;
				// Without a submit button, a link to the source document is offered when the
				// request marks it as a source view and _xdoc is an http, https or ftp address.
				if (HeadingUtil.isSource(params)) {
					String xdocUrl = StringUtil.getString(params, "_xdoc");
					if (UrlResource.isHttpUrl(xdocUrl) || xdocUrl.startsWith("ftp://")) {
						hasDocLink = true;
						out.println("<hr><a class=\"btn btn-link btn-block\" href=\"" + escapeAttr(xdocUrl) + "\" target=\"_blank\">查看原文</a>");
					}
				}
				
				if (SysMgr.getProperty("doc.copyright", "true").equals("true"))
					out.println("<div id=\"_copy\">" + (hasDocLink == true ? "" : "<hr>") + "<a class=\"btn btn-block\" style=\"color:#ccc;\" href=\"http://www.docvendor.example\" target=\"_blank\">由&copy;XDOC提供技术支持</a></div>");
			}
			out.println("</form>");
			
			//左侧目录
			if (tocEntries.size() > 1) {
				// Desktop sidebar; the empty #content column is filled by a later script that
				// moves the form into it.
				out.println("<div class=\"row\">");
				out.println("<div id=\"md-dir\" class=\"md-dir hidden-xs hidden-sm col-md-3 col-xl-4\">");
				out.println("<div id=\"dir-content\">");
				String index = "";
				for (int i = 0; i < tocEntries.size(); i++) {
					Block para = (Block) tocEntries.get(i);
					index = para.toString();
					// Entry labels longer than 40 characters are cut to 40 plus "...". The anchor
					// "h_" plus the block's hash code matches the id given to the heading element
					// in writeParagraph or writeTable.
					if (index.length() > 40)
						index = index.substring(0, 40) + "...";
					out.println("<div><a class=\"toc-item toc-item-" + (para.headingLevel == 2 ? "2" : "1") + "\" href=\"#h_" + para.hashCode() + "\">" + HexUtil.escapeHtml(index) + "</a></div>");
				}
				out.println("</div>");
				out.println("</div>");
				out.println("<div id=\"content\" class=\"col-12 col-md-9 col-xl-8\">");
				out.println("</div>");
				out.println("</div>");
			}
			
			out.println("</div>");//container
			
			//移动端目录
			if (tocEntries.size() > 1) {
				// The mobile contents panel is left empty here; a script clones the desktop list
				// into it.
				out.println("<div id=\"btn-dir\" class=\"btn-dir visible-xs-block visible-sm-block\">目录</div>");
				out.println("<div id=\"sm-dir\" class=\"sm-dir\">");
				out.println("<div class=\"dir-title\">目录</div>");
				out.println("<div class=\"dir-title-bottom\"></div>");
				out.println("</div>");
			}
			
			for (int i = 0; i < extraLines.size(); i++) {
				out.println(extraLines.get(i));
			}
		}//不是纯分页文档
		else {
			out.println("<div>");
			// Page mode: each page is painted into its own image, and the DocPrep is attached to
			// the document before painting begins.
			DocPrep prep = new DocPrep(doc);
			PageLayout layout = doc.getPageLayout();
			int pageWidth = layout.getWidth();
			int pageHeight = layout.getHeight();
			// Zero sizes are raised to 1 because BufferedImage rejects a width or height of zero.
			if (pageWidth == 0) pageWidth = 1;
			if (pageHeight == 0) pageHeight = 1;
			doc.prep = prep;
			for (int i = 0; i < doc.pageCount; i++) {
				// The 16-bit RGB type has no alpha channel, so the page is filled white before
				// painting.
				BufferedImage image = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_USHORT_565_RGB);
				Graphics2D g2 = image.createGraphics();
				ImageLoader.setFastRenderHints(g2);
				g2.setColor(Color.white);
				g2.fillRect(0, 0, pageWidth, pageHeight);
				
				prep.paintPage(g2, i);
				g2.dispose();
				// Each image scales to the container width; the map coordinates are in page pixels
				// and are rescaled by the rwdImageMaps script written at the end.
				out.print("<img id=\"img" + i + "\" style=\"display:block;width:100%;height:auto;\" src=\"");
				out.print(ImageLoader.toPngDataUrl((Image) image));
				if (prep.hrefs.size() > 0 || prep.toolTips.size() > 0) {
					out.println("\" usemap=\"#map" + i + "\" />");
					out.println("<map id=\"map" + i + "\" name=\"map" + i + "\">");
					String title = null;
					// Each link area takes the text of the tooltip whose shape is the same object
					// (identity, not equality) as its title, and that tooltip is removed so it is
					// not written again as a separate area.
					for (int j = 0; j < prep.hrefs.size(); j++) {
						MapArea area = (MapArea) prep.hrefs.get(j);
						Rectangle rect = area.shape.getBounds();
						
						for (int k = 0; k < prep.toolTips.size(); k++) {
							if (area.shape == ((MapArea) prep.toolTips.get(k)).shape) {
								title = ((MapArea) prep.toolTips.get(k)).text;
								prep.toolTips.remove(k);
								break;
							}
						}
						
						out.println("<area shape=\"rect\" coords=\"" + (rect.x) + "," + (rect.y) + "," + (rect.x + rect.width) + "," + (rect.y + rect.height) + "\" href=\"" + area.text + "\"" + (title != null ? " title=" + JsonUtil.quote(title) : "")  + " target=\"_blank\" />");
					}
					// Tooltips left unmatched become title-only areas with no link.
					for (int j = 0; j < prep.toolTips.size(); j++) {
						MapArea area = (MapArea) prep.toolTips.get(j);
						Rectangle rect = area.shape.getBounds();
						out.println("<area shape=\"rect\" coords=\"" + (rect.x) + "," + (rect.y) + "," + (rect.x + rect.width) + "," + (rect.y + rect.height) + "\" title=" + JsonUtil.quote(area.text) + " />");
					}
					out.println("</map>");
				}
				else {
					out.println("\"/>");
				}
				// Flushing after each page streams large multi-page documents progressively.
				out.flush();
			}
			out.println("</div>");
		}//纯分页文档
		
		if (!forPage) {//不是一个纯分页文档
			boolean hasHtmlField = hasHtmlField(doc);
			out.println("<script type=\"text/javascript\" src=\"" + baseUrl + "/form/js/jquery.min.js\"></script>");
			out.println("<script type=\"text/javascript\" src=\"" + baseUrl + "/form/js/bootstrap.min.js\"></script>");
			if (hasHtmlField) {
				out.println("<script type=\"text/javascript\" src=\"" + baseUrl + "/form/js/module.min.js\"></script>");
				out.println("<script type=\"text/javascript\" src=\"" + baseUrl + "/form/js/hotkeys.min.js\"></script>");
				out.println("<script type=\"text/javascript\" src=\"" + baseUrl + "/form/js/uploader.min.js\"></script>");
				out.println("<script type=\"text/javascript\" src=\"" + baseUrl + "/form/js/simditor.min.js\"></script>");
			}
			out.println("<script type=\"text/javascript\" src=\"" + baseUrl + "/form/js/xform.min.js\"></script>");
			
			String scriptUrl = StringUtil.getString(params, "_script");
			// An extra script is included only when its address lies under this application's base
			// address.
			if (scriptUrl.startsWith("http") && scriptUrl.startsWith(baseUrl + "/"))
				out.println("<script type=\"text/javascript\" src=\"" + escapeAttr(scriptUrl) + "\"></script>");
			
			// The overrides are applied after load, so they win over the action, method and target
			// written on the form tag; JsonUtil.quote turns each value into a script string
			// literal.
			if (actionUrl != null) {//如果指定了Action，则新的Action优先
				out.println("<script type=\"text/javascript\">");
				out.println("$(function() {");
				out.println("\t$(\"#xform\").attr(\"action\", " + JsonUtil.quote(actionUrl) + ");");
				if (methodName != null)
					out.println("\t$(\"#xform\").attr(\"method\", " + JsonUtil.quote(methodName) + ");");
				if (targetName != null)
					out.println("\t$(\"#xform\").attr(\"target\", " + JsonUtil.quote(targetName) + ");");
				out.println("});");
				out.println("</script>");
			}
			
			//移动端响应式目录
			if (tocEntries.size() > 1) {
				// Moves the form into the sidebar layout and lets the contents button toggle
				// between the page and the mobile list.
				out.println("<script type=\"text/javascript\">");
				out.println("$(function() {");
				out.println("\t$(\"#xform\").appendTo($(\"#content\"));");
				out.println("\t$(\"#dir-content\").clone(true).appendTo($(\"#sm-dir\"));");
				out.println("\t$(\"#btn-dir\").click(function() {");
				out.println("\t\t$(\".container\").hide();");
				out.println("\t\t$(\"#sm-dir\").show();");
				out.println("\t});");
				out.println("\t$(\"#sm-dir\").click(function() {");
				out.println("\t\t$(\".container\").show();");
				out.println("\t\t$(\"#sm-dir\").hide();");
				out.println("\t});");
				out.println("});");
				out.println("</script>");
			}
		}//不是纯分页文档
		else {
			out.println("<script type=\"text/javascript\" src=\"" + baseUrl + "/viewer/js/jquery.min.js\"></script>");
			out.println("<script type=\"text/javascript\" src=\"" + baseUrl + "/viewer/js/jquery.rwdImageMaps.min.js\"></script>");
			out.println("<script type=\"text/javascript\" type=\"text/javascript\">");
			out.println("$(document).ready(function(e) {");
			out.println("\t$('img[usemap]').rwdImageMaps();");
			out.println("});");
			out.println("</script>");
		}//纯分页文档
		
		out.println("</body>");
		out.println("</html>");
		out.flush();
		out.close();
	}
	
	/**
	 * Ampersands are replaced first so the entities added by the later replacements are not
	 * escaped a second time; null is passed through as null.
	 */
	private static String escapeAttr(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Searches blocks and then shapes, returning on the first html-type field found; it is called
	 * twice per document, once for the stylesheets and once for the scripts.
	 */
	private boolean hasHtmlField(Document2 doc) {
		for (int i = 0; i < doc.blocks.size(); i++) {
			ContentNode node = (ContentNode) doc.blocks.get(i);
			if (hasHtmlNode(node)) return true;
		}
		for (int i = 0; i < doc.shapes.size(); i++) {
			ContentNode box = (ContentNode) doc.shapes.get(i);
			if (hasHtmlNode(box)) return true;
		}
		return false;
	}
	/**
	 * Depth-first over children, so fields nested inside boxes and table cells are found too.
	 */
	private boolean hasHtmlNode(ContentNode node) {
		if (node instanceof InputElement && ((InputElement)node).inputType.equals("html"))
			return true;
		for (int j = 0; j < node.children.size(); j++) {
			if (hasHtmlNode((ContentNode) node.children.get(j))) return true;
		}
		return false;
	}
	
	/**
	 * Writes one block as a div, optionally wrapped in a heading, followed by its leading items
	 * and children. baseColor is the enclosing box's fill, used when the block has no background
	 * of its own.
	 */
	private void writeParagraph(PrintWriter out, Block para, Color baseColor, boolean inBox) {
		StringBuffer style = new StringBuffer();
		out.print("<div");
		// Justified text is left to the default alignment; any other value, including an empty
		// one, is written as text-align.
		if (!para.align.equals("justify"))
			style.append("text-align:" + para.align + ";");//left, right, center
		// A block whose only child is a box wrapped "around" floats by its alignment; an empty
		// alignment is first set to "justify", which also changes the block itself.
		if (para.children.size() == 1 && para.children.get(0) instanceof PropertyMap && ((PropertyMap) para.children.get(0)).verticalAlign.equals("around")) {
			if (para.align.length() == 0) para.align = "justify";
			style.append("float:" + para.align + ";");//left, right, center
		}
		if (para.background != null || baseColor != null)
			style.append("background-color:" + TextFormat.toColorString(para.background != null ? para.background : baseColor, false));
		if (style.length() > 0) {
			out.print(" style=\"");
			out.print(style.toString());
			out.println("\">");
			style.setLength(0);
		}
		else out.println(">");
		// Only levels 1 to 6 map to HTML heading tags; the id is the target of the contents links.
		if (para.headingLevel > 0 && para.headingLevel < 7)
			out.println("<h" + para.headingLevel + " id=\"h_" + para.hashCode() + "\">");
		// Leading items (such as list markers) are written only when the block has a prefix and is
		// not using a first-line indent.
		if (para.prefix.length() > 0 && !para.isFirstLineIndent()) {
			ArrayList list = para.getLeadingItems();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) instanceof TextRun)
					writeTextRun(out, para, (TextRun) list.get(i), inBox);
				else
					writeBox(out, (PropertyMap) list.get(i));
			}
		}
		for (int i = 0; i < para.children.size(); i++) {
			if (para.children.get(i) instanceof TextRun)
				writeTextRun(out, para, (TextRun) para.children.get(i), inBox);
			else
				writeItem(out, (PropertyMap) para.children.get(i), inBox);
		}
		// Levels 1 and 2 are queued for the contents only after the heading is closed, so entries
		// follow document order.
		if (para.headingLevel > 0 && para.headingLevel < 7) {
			out.println("\n</h" + para.headingLevel + ">\n</div>");
			if (para.headingLevel > 0 && para.headingLevel < 3) {
				tocEntries.add(para);
			}
		}
		else out.println("\n</div>");
	}
	
	/**
	 * Returns the complete style="..." attribute text, opening and closing quote included, for
	 * tables, cells and boxes.
	 */
	private String boxStyle(PropertyMap box) {
		StringBuffer style = new StringBuffer();
		style.append("style=\"");
		if (box instanceof TableBox) {
			style.append("border-collapse:collapse;");
		}
		
		// Only "top" and "center" are mapped; other values leave the browser default.
		if (box.verticalAlign != null) {
			if (box.verticalAlign.equals("top"))
				style.append("vertical-align:top;");
			else if (box.verticalAlign.equals("center"))
				style.append("vertical-align:middle;");
		}
		// Borders are written only when the box has a stroke colour; the width is the stroke width
		// rounded to whole pixels, so 1.5 becomes 2px.
		if (box.color != null) {
			int borderWidth = (int) Math.round((double) box.strokeWidth);
			// The first four characters flag the left, top, right and bottom sides in that order;
			// the exact value "11110000" is written as a single border-width for all sides.
			if (!box.line.equals("11110000")) {
				style.append("border-width:0;");
				if (box.line.length() > 0 && box.line.charAt(0) == '1')
					style.append("border-left-width:" + borderWidth + "px;");
				if (box.line.length() > 0 && box.line.charAt(1) == '1')
					style.append("border-top-width:" + borderWidth + "px;");
				if (box.line.length() > 0 && box.line.charAt(2) == '1')
					style.append("border-right-width:" + borderWidth + "px;");
				if (box.line.length() > 0 && box.line.charAt(3) == '1')
					style.append("border-bottom-width:" + borderWidth + "px;");
			}
			else {
				style.append("border-width:" + borderWidth + "px;");
			}
			// Stroke style "0" is solid, and every other value is shown as dotted.
			if (box.strokeStyle.equals("0")) 
				style.append("border-style:solid;");
			else 
				style.append("border-style:dotted;");
			style.append("border-color:" + TextFormat.toColorString(box.color, false) + ";");
		}
		if (box.fillColor != null)
			style.append("background-color:" + TextFormat.toColorString(box.fillColor, false) + ";");
		style.append("\"");
		return style.toString();
	}
	
	/**
	 * Sizes a field's element from its design size. Outside table cells a field narrower than the
	 * content width minus 40 gets a max-width: with content width 500, width 100 gives 100px and
	 * width 30 gives 48px, and date fields always get 160px. Heights over 40 are scaled by 1.2 and
	 * capped at 400, so 50 gives 60.0px.
	 */
	private void applyFieldSize(InputElement field, Element el, boolean forTableCell) {
		if (!forTableCell) {
			StringBuffer style = new StringBuffer();
			if (field.width < field.document.getPageLayout().getContentWidth() - 40) {
				if (field.inputType.equals("date"))
					style.append("max-width:" + "160px;");
				else
					style.append("max-width:" + Math.max(field.width, 48) + "px;");
			}
			if (field.height > 40)
				style.append("height:" + Math.min(field.height * 1.2, 400) + "px;");
			el.addAttribute("style", style.toString());
		}
		else if (field.height > 40) {
			// In a table cell the width is left to the cell, and the height is scaled by 1.2
			// without the 400 cap.
			el.addAttribute("style", "height:" + (field.height * 1.2) + "px;");
		}
	}
	
	/**
	 * Writes a table from its comma-separated row heights and column widths and its positioned
	 * cells, or a single hidden field when the table is used as form input.
	 */
	private void writeTable(PrintWriter out, TableBox table) {
		// In a table-type document each table gets its own level-1 heading, and a placeholder
		// block carrying the table name is added so the heading appears in the contents under the
		// same hash-based id.
		if (table.document.getType().equals("table")) {
			Block para = new Block(table.document);
			para.headingLevel = 1;
			out.println("<h1 id=\"h_" + para.hashCode() + "\" style=\"font-size: large;font-weight: bold;padding: 8px;background: #f0f0f0;\">" + HexUtil.escapeHtml(table.name) + "</h1>");
			para.newRun().text = table.name;
			this.tocEntries.add(para);
		}
		
		// Values that do not parse are passed to IndexUtil.toInt with fallbacks of 20 for heights
		// and 60 for widths.
		String[] sh = table.rowHeights.split(",");
		String[] sw = table.colWidths.split(",");
		int[] heights = new int[sh.length];
		int[] widths = new int[sw.length];
		int totalWidth = 0;
		for (int i = 0; i < heights.length; i++)
			heights[i] = IndexUtil.toInt((Object) sh[i], 20);
		for (int i = 0; i < widths.length; i++) {
			widths[i] = IndexUtil.toInt((Object) sw[i], 60);
			totalWidth += widths[i];
		}
		// Column percentages divide by at least 96, so widths 60, 60 and 120 (total 240) give 25%,
		// 25% and 50%.
		totalWidth = Math.max(totalWidth, 96);
		// Grid indexed [row][column]; a cell outside the declared rows or columns is dropped.
		TableCell[][] cellArray = new TableCell[heights.length][widths.length];
		for (int i = 0; i < table.children.size(); i++) {
			TableCell cell = (TableCell) table.children.get(i);
			if (cell.row >= cellArray.length || cell.column >= cellArray[0].length)//忽略超出行列范围的单元格
				continue;
			cellArray[cell.row][cell.column] = cell;
		}
		// Empty slots get a blank cell with no border colour, so every slot below is non-null.
		for (int row = 0; row < cellArray.length; row++) {
			for (int col = 0; col < cellArray[0].length; col++) {
				if (cellArray[row][col] == null) {
					cellArray[row][col] = new TableCell(table.document);
					cellArray[row][col].color = null;
				}
			}
		}
		
		// For a spanning cell, every other slot it covers points to it through parentCell and is
		// reset to span 1; m + n > 0 skips the anchor itself. A 2 by 2 span at (0,0) marks (0,1),
		// (1,0) and (1,1), and the output loop skips them.
		for (int row = 0; row < cellArray.length; row++) {//标记被合并单元格覆盖的单元格
			for (int col = 0; col < cellArray[0].length; col++) {
				if (cellArray[row][col].colSpan > 1 || cellArray[row][col].rowSpan > 1) {
					for (int m = 0; m < cellArray[row][col].rowSpan; m++) {
						for (int n = 0; n < cellArray[row][col].colSpan; n++) {
							if (m + n > 0 && 
									((row + m < cellArray.length) && (col + n < cellArray[row + m].length)) &&
									cellArray[row + m][col + n] != null) {
								cellArray[row + m][col + n].parentCell = (cellArray[row][col]);
								cellArray[row + m][col + n].colSpan = 1;
								cellArray[row + m][col + n].rowSpan = 1;
							}
						}
					}
				}
			}
		}
		if (!table.inputTable) {
			out.println("<div class=\"table-responsive\">");
			out.print("<table class=\"table\" ");
			out.print(boxStyle((PropertyMap)table));
			out.println(">");
			// Rows from the 51st onward are hidden with the tr-toggle class, and a toggle button
			// is added after the table when there are more than 50 rows.
			int TABLE_DISPLAY_ROWS = 50;
			for (int row = 0; row < heights.length; row++) {
				if (row >= TABLE_DISPLAY_ROWS)
					out.println("<tr class=\"tr-toggle\" style=\"display:none;\">");
				else
					out.println("<tr>");
				for (int col = 0; col < widths.length; col++) {
					if (cellArray[row][col].parentCell != null) continue;
					TableCell cell = cellArray[row][col];
					Rectangle bounds = table.getCellBounds(heights, widths, cellArray, row, col);
					// The inner box is given the cell's computed pixel size before its content is
					// written.
					cell.syncInner().width = bounds.width;
					cell.syncInner().height = bounds.height;
					
					out.print("<td ");
					// Spanning cells get colspan and no width; the others get their column's
					// percentage of the total width.
					if (cell.colSpan > 1)
						out.print(" colspan=" + cell.colSpan + " ");
					else
						out.print(" width=\"" + Math.round((double) widths[col] / totalWidth * 100.0) + "%\" ");
					if (cell.rowSpan > 1) 
						out.print(" rowspan=" + cell.rowSpan + " ");
					
					PropertyMap cellBox = cell.syncInner();
					out.print(boxStyle(cellBox));
					
					out.println(">");
					writeItem(out, cellBox, true);
					out.println("</td>");
				}
				out.println("</tr>");
			}
			
			out.println("</table>");
			
			if (heights.length > TABLE_DISPLAY_ROWS)
				out.println("<div class=\"btn-tr-toggle btn btn-default btn-block btn-sm\"></div>");
			
			out.println("</div>");
		}
		else {//作为表单项来用
			// An input table is posted as a hidden field of class xtable named after the table.
			InputElement input = new InputElement(table.document);
			input.inputType = "table";
			input.name = table.name;
			writeFormField(out, input, false);
		}
	}
	
	/**
	 * Turns one field into markup built with dom4j and printed with asXML, so attribute values and
	 * text are escaped by the library. The three override names are only stored and never
	 * rendered.
	 */
	private void writeFormField(PrintWriter out, InputElement field, boolean inBox) {
		if (field.name.equals("_action")) {
			actionUrl = field.value;
			return;
		}
		else if (field.name.equals("_method")) {
			methodName = field.value;
			return;
		}
		else if (field.name.equals("_target")) {
			targetName = field.value;
			return;
		}
		// Recording the field and setting hasForm happen before the type switch, so even an
		// unrendered button counts as a form field.
		this.fieldsByName.put(field.name, field);
		hasForm = true;
		if (field.name.equals("_xdoc")) {
			hasXdocField = true;
		}
		else if (field.name.equals("_format")) {
			hasFormatField = true;
		}
		String type = field.inputType;
		Element el = null;
		// Buttons produce no element.
		if (type.equals("button")) {
			//按钮不输出
		}
		else if (type.equals("image") || type.equals("file")) {
			if (type.equals("sign"))
				type = "image";
			// Image and file inputs are a span holding a file picker plus a hidden input under the
			// field's name that carries the value; images also get a preview tag.
			el = DocumentHelper.createElement("span");
			el.addAttribute("id", field.name + "__container");
			
			if (type.equals("image")) {
				Element img = el.addElement("img");
				img.addAttribute("class", "img-responsive");
				img.addAttribute("id", field.name + "__img");
				// The preview src is set only for a non-empty value.
				String value = fieldValue(field);
				if (value.length() > 0)
					img.addAttribute("src", value);
			}
			
			Element input = el.addElement("input");
			input.addAttribute("id", field.name + "__file");
			input.addAttribute("class", "form-control");
			if (type.equals("image"))
				input.addAttribute("accept", "image/*");
			input.addAttribute("type", "file");
			
			Element hidden = el.addElement("input");
			hidden.addAttribute("id", field.name);
			hidden.addAttribute("name", field.name);
			if (type.equals("image"))
				hidden.addAttribute("class", "ximage");
			else
				hidden.addAttribute("class", "xfile");
			hidden.addAttribute("type", "hidden");
			hidden.addAttribute("value", fieldValue(field));
		}
		else if (type.equals("sign")) {
			// Signatures are drawn on a 280 by 120 canvas; the hidden input of class xsign carries
			// the value and a clear button follows.
			el = DocumentHelper.createElement("span");
			el.addAttribute("id", field.name + "__container");
			Element canvas = el.addElement("canvas");
			canvas.addAttribute("id", field.name + "__canvas");
			canvas.addAttribute("style", "border:1px solid #ccc;border-radius:4px;");
			canvas.addAttribute("width", "280");
			canvas.addAttribute("height", "120");
			canvas.setText("");
			Element hidden = el.addElement("input");
			hidden.addAttribute("id", field.name);
			hidden.addAttribute("name", field.name);
			hidden.addAttribute("class", "xsign");
			hidden.addAttribute("type", "hidden");
			hidden.addAttribute("value", fieldValue(field));
			
			Element btn = el.addElement("span");
			btn.setText(Messages.get("swing.Clear"));
			btn.addAttribute("id", field.name + "__clear");
			btn.addAttribute("class", "btn btn-default btn-block");
		}
		else if (type.equals("textarea") || type.equals("html")) {
			// The "html" type gets the xhtml class, which together with the editor scripts loaded
			// by hasHtmlField turns it into a rich-text editor.
			el = DocumentHelper.createElement("textarea");
			if (type.equals("html"))
				el.addAttribute("class", "form-control xhtml");
			else
				el.addAttribute("class", "form-control");
			el.addAttribute("id", field.name);
			el.addAttribute("name", field.name);
			el.setText(fieldValue(field));
			applyFieldSize(field, el, inBox);
		}
		else if (type.equals("combo") || type.equals("select") || type.equals("list")) {
			// The "list" type becomes a multi-select; the options come from the field's option
			// text.
			el = DocumentHelper.createElement("select");
			el.addAttribute("class", "form-control");
			el.addAttribute("id", field.name);
			el.addAttribute("name", field.name);
			if (type.equals("list"))
				el.addAttribute("multiple", "multiple");
			applyFieldSize(field, el, inBox);
			// Each option line is "value,label", split at the first comma; a line with no comma
			// uses itself for both. So "1,Yes" gives value 1 and label Yes, while "a,b,c" gives
			// value a and label "b,c".
			String[] lines = field.option.split("\n");
			String[][] array = new String[lines.length][2];
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].indexOf(",") >= 0) {
					array[i][0] = lines[i].substring(0, lines[i].indexOf(","));
					array[i][1] = lines[i].substring(lines[i].indexOf(",") + 1);
				}
				else {
					array[i][0] = lines[i];
					array[i][1] = lines[i];
				}
			}
			// The current value may list several comma-separated keys; each option whose value
			// matches one of them is preselected.
			String[] selKeys = fieldValue(field).split(",");
			for (int i = 0; i < array.length; i++) {
				Element option = el.addElement("option");
				option.addAttribute("value", array[i][0]);
				option.setText(array[i][1]);
				for (int k = 0; k < selKeys.length; k++) {
					if (selKeys[k].equals(array[i][0])) {
						option.addAttribute("selected", "selected");
						break;
					}
				}
			}
		}
		else if (type.equals("radio") || type.equals("check")) {
			// Radio and check groups parse options the same way as selects and render one labelled
			// input per option sharing the field's name; "check" is written as the HTML checkbox
			// type.
			String[] lines = field.option.split("\n");
			String[][] array = new String[lines.length][2];
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].indexOf(",") >= 0) {
					array[i][0] = lines[i].substring(0, lines[i].indexOf(","));
					array[i][1] = lines[i].substring(lines[i].indexOf(",") + 1);
				}
				else {
					array[i][0] = lines[i];
					array[i][1] = lines[i];
				}
			}
			if (type.equals("check"))
				type = "checkbox";
			String[] selKeys = fieldValue(field).split(",");
			el = DocumentHelper.createElement("span");
			for (int i = 0; i < array.length; i++) {
				Element radio0 = el.addElement("span").addElement("label");
				Element radio = radio0.addElement("input");
				el.addAttribute("id", field.name + "_" + i);
				radio.addAttribute("name", field.name);
				radio.addAttribute("type", type);
				for (int k = 0; k < selKeys.length; k++) {
					if (selKeys[k].equals(array[i][0])) {
						radio.addAttribute("checked", "checked");
						break;
					}
				}
				// setText on the label replaces its text content, and the input element added
				// earlier stays inside the label.
				radio0.setText(array[i][1]);
				radio.addAttribute("value", array[i][0]);
			}
		}
		else if (type.equals("hidden") || type.equals("password") || type.equals("date") || type.equals("time") || type.equals("datetime") || type.equals("color")) {
			// These types map directly onto HTML input types; only a hidden field skips the size
			// rules.
			el = DocumentHelper.createElement("input");
			el.addAttribute("class", "form-control");
			el.addAttribute("id", field.name);
			el.addAttribute("name", field.name);
			el.addAttribute("type", type);
			el.addAttribute("value", fieldValue(field));
			// Only the exact string "true" makes the field required.
			if (field.notNull.equals("true"))
				el.addAttribute("required", "required");
			if (!type.equals("hidden"))
				applyFieldSize(field, el, inBox);
			if (field.placeholder.length() > 0) {
				el.addAttribute("placeholder", field.placeholder);
			}
		}
		else if (type.equals("table")) {
			el = DocumentHelper.createElement("input");
			el.addAttribute("class", "xtable");
			el.addAttribute("id", field.name);
			el.addAttribute("name", field.name);
			el.addAttribute("type", "hidden");
			el.addAttribute("value", fieldValue(field));
		}
		else {
			// Any other type, including "label", becomes a text input; a label is made read-only.
			el = DocumentHelper.createElement("input");
			el.addAttribute("class", "form-control");
			el.addAttribute("id", field.name);
			el.addAttribute("name", field.name);
			if (type.equals("label"))
				el.addAttribute("readonly", "readonly");
			if (field.notNull.equals("true"))
				el.addAttribute("required", "required");
			if (field.placeholder.length() > 0)
				el.addAttribute("placeholder", field.placeholder);
			el.addAttribute("type", "text");
			el.addAttribute("value", fieldValue(field));
			applyFieldSize(field, el, inBox);
		}
		if (el != null)
			out.println(el.asXML());
	}
	
	/**
	 * Resolves the displayed value with this precedence: request parameter, then value from the
	 * data file or address, then the field's own value with the %date%, %time% and %datetime%
	 * macros replaced by the current time.
	 */
	private String fieldValue(InputElement field) {
		String macroValue = field.value;
		if (macroValue.equals("%date%"))
			macroValue = DateUtil.date();
		else if (macroValue.equals("%time%"))
			macroValue = DateUtil.time();
		else if (macroValue.equals("%datetime%"))
			macroValue = DateUtil.dateTime();
		return StringUtil.getString(params, field.name, StringUtil.getString(this.dataValues, field.name, macroValue));
	}
	
	/**
	 * Top-level and leading boxes are never treated as being inside a box.
	 */
	private void writeBox(PrintWriter out, PropertyMap box) {
		writeItem(out, box, false);
	}
	
	/**
	 * Dispatches a box by kind: table, form field, ellipse (written as a rule), chart, container
	 * whose children are written recursively, or image.
	 */
	private void writeItem(PrintWriter out, PropertyMap box, boolean inBox) {
		if (box instanceof TableBox) {
			writeTable(out, (TableBox) box);
		}
		else if (box instanceof InputElement) {
			writeFormField(out, (InputElement) box, inBox);
		}
		else if (box instanceof EllipseShape) {
			out.println("<hr/>");
			return;
		}
		else if (box instanceof ChartBox) {
			writeChartBox(out, (ChartBox)box, inBox);
		}
		else if (inBox && (box.type.equals("cell") || box.type.equals("rect")) || !PropertyMap.isImage(box)) {
			// Boxes that are not images, and cell or rect boxes inside another box, are written as
			// their children rather than as a picture.
			writeChildren(out, box, inBox);
		}
		else {
			// "$SIGN$" is excluded from linking; a multi-line link becomes a form-submit script
			// through quoteUrl.
			if (box.href.length() > 0 && !box.href.equals("$SIGN$"))
				out.print("<a href=" + quoteUrl(box.href) + ">");
			out.print("<img" + (!inBox ? " class=\"img-responsive\"" : "") + " src=\"" + imageSource(box) + "\" />");
			if (box.href.length() > 0 && !box.href.equals("$SIGN$"))
				out.println("</a>");
		}
	}
	
	/**
	 * Charts with valid data are rendered by script on the page, with a loading image shown until
	 * then; otherwise a rendered image is used.
	 */
	private void writeChartBox(PrintWriter out, ChartBox box, boolean inBox) {
		if (ChartJsonBuilder.isValid(box.data)) {
			// Width over height rounded to three decimals: 400 by 300 gives 1.333.
			double r = Math.round((double)box.width / box.height * Math.pow(10, 3)) / Math.pow(10, 3);
			out.print("<div class=\"xchart\" data-aspectratio=\"" + r + "\"");
			out.print(" data-option=\"");
			// Double quotes are turned into single quotes so the JSON fits inside the
			// double-quoted attribute.
			out.print(ChartJsonBuilder.toChartJson(box).replace('\"', '\''));
			out.println("\"><img src=\"" + baseUrl + "/form/images/loading.gif\"/></div>");
		}
		else {
			out.print("<img" + (!inBox ? " class=\"img-responsive\"" : "") + " src=\"" + imageSource(box) + "\" />");
		}
	}
	
	/**
	 * Returns an image address for the img tag, using the stored source when it can be shown
	 * unchanged and a rendered data address otherwise.
	 */
	private String imageSource(PropertyMap box) {
		// Anything that is not a plain image box is rendered as a preview and encoded with 750 as
		// the size argument.
		if (!(box instanceof ImageBox) || !PropertyMap.isImage(box)) {
			BufferedImage preview = PropertyMap.renderPreview(box, 8, 750);
			return ImageLoader.toDataUrl(preview, 750);
		}
		ImageBox shape = (ImageBox) box;
		if (shape.src.startsWith("data:") || shape.src.startsWith("http:") || shape.src.startsWith("https:")) {
			// A source is reused directly only with the default scale mode and no crop, since the
			// browser would not apply either.
			if (shape.scaleMode.equals(ImageBox.FIT_DEFAULT) && shape.crop.length() == 0) {
				// Data addresses longer than 200 * 1024 = 204800 characters are decoded and
				// re-encoded; if that fails, the original source is returned.
				if (!shape.src.startsWith("data:") || shape.src.length() <= 200 * 1024) {
					return shape.src;
				}
				else {
					try {
						BufferedImage image = ImageIO.read(new UrlResource(shape.src).getInputStream());//data: => InputStream
						return ImageLoader.toDataUrl(image, 750);
					}
					catch (Exception e) {
							return shape.src;
					}
				}
			}
		}
		
		BufferedImage preview = PropertyMap.renderPreview(box, 8, 750);
		return ImageLoader.toDataUrl(preview, 750);
	}
	
	/**
	 * Writes one text run as a styled span with nested formatting tags; empty runs produce
	 * nothing.
	 */
	private void writeTextRun(PrintWriter out, Block para, TextRun run, boolean inBox) {
		if (run.text.length() > 0) {
			StringBuffer buffer = new StringBuffer("<span style=\"");
			// Inside a box, text wider than 48 units wraps; characters above 0xFF count as 2, so
			// 25 CJK characters (50 units) wrap while 40 Latin letters do not.
			if (inBox) {
				int w = 0;
				for (int j = 0; j < run.text.length(); j++) {
					w += (run.text.charAt(j) > 0xFF ? 2 : 1);
					if (w > 48) {
						buffer.append("white-space:normal;");
						break;
					}
				}
			}
			if (run.verticalAlign != null) {
				if (run.verticalAlign.equals("top"))
					buffer.append("vertical-align:top;");
				else if (run.verticalAlign.equals("center"))
					buffer.append("vertical-align:middle;");
			}
			// Heading text keeps the heading's own size. Otherwise point sizes map to CSS
			// keywords: 10 gives small, 14 gives no size, 20 gives large and 30 gives xx-large.
			if (para.headingLevel == 0 || para.headingLevel > 6) {
				int fontSize = run.fontSize;
				String fontSizeValue = "";
				if (fontSize <= 6)
					fontSizeValue = "xx-small";
				else if (fontSize <= 8)
					fontSizeValue = "x-small";
				else if (fontSize <= 12)
					fontSizeValue = "small";
				else if (fontSize <= 16)
					fontSizeValue = "";
				else if (fontSize <= 18)
					fontSizeValue = "medium";
				else if (fontSize <= 21)
					fontSizeValue = "large";
				else if (fontSize <= 29)
					fontSizeValue = "x-large";
				else if (fontSize >= 29)
					fontSizeValue = "xx-large";
				if (fontSizeValue.length() > 0)
					buffer.append("font-size:" + fontSizeValue + ";");
			}
			if (run.color != null)
				buffer.append("color:" + TextFormat.toColorString(run.color, false) + ";");
			if (run.background != null)
				buffer.append("background-color:" + TextFormat.toColorString(run.background, false) + ";");
			buffer.append("\">");
			// Tags open in the order b, i, u, del, a and close in reverse, so the nesting stays
			// valid.
			if (run.bold)
				buffer.append("<b>");
			if (run.italic)
				buffer.append("<i>");
			if (run.underline > 0)
				buffer.append("<u>");
			if (run.strike)
				buffer.append("<del>");
			if (run.href.length() > 0)
				buffer.append("<a href=" + quoteUrl(run.href) + ">");
			
			buffer.append(HexUtil.escapeHtml(run.getText()));
			
			if (run.href.length() > 0)
				buffer.append("</a>");
			if (run.strike)
				buffer.append("</del>");
			if (run.underline > 0)
				buffer.append("</u>");
			if (run.italic)
				buffer.append("</i>");
			if (run.bold)
				buffer.append("</b>");
			buffer.append("</span>");
			out.print(buffer.toString());
		}
	}
	
	/**
	 * Blocks inherit this box's fill as their background colour, while nested boxes are written
	 * without the in-box flag.
	 */
	private void writeChildren(PrintWriter out, PropertyMap box, boolean inBox) {
		for (int i = 0; i < box.children.size(); i++) {
			ContentNode item = (ContentNode) box.children.get(i);
			if (item instanceof Block)
				writeParagraph(out, (Block) item, box.fillColor, inBox);
			else if (item instanceof PropertyMap)
				writeBox(out, (PropertyMap) item);
		}
	}
	
	/**
	 * Returns the link wrapped in double quotes, ready to follow href=.
	 */
	private String quoteUrl(String link) {
		// A link containing a newline is a form submission, turned into a javascript: call.
		if (link.indexOf('\n') >= 0)
			return "\"javascript:" + submitScript(link) + "\"";
		else
			return "\"" + link + "\"";
	}
	
	/**
	 * Builds a submitXDocForm call from a multi-line link whose lines are address, target and
	 * method, with the arguments passed in the order address, method, target.
	 */
	private String submitScript(String link) {
		StringBuffer script = new StringBuffer("submitXDocForm('");
		String[] ax = link.split("\n");
		String url = "", target = "_blank", method = "post";
		if (ax.length > 0) url = ax[0];
		// The target defaults to _blank when absent or empty; any method other than "get" becomes
		// post. For example "save.do\n_self\nget" gives submitXDocForm('save.do','get','_self').
		if (ax.length > 1 && ax[1].length() > 0)
			target = ax[1];
		if (ax.length > 2) {
			method = ax[2];
			if (!method.equals("get")) method = "post";
		}
		script.append(url);
		script.append("','" + method);
		script.append("','" + target);
		script.append("')");
		return script.toString();
	}
	
}
