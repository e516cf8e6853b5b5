/*
 * Produces a self-contained HTML viewer by copying a template line by line and replacing its
 * placeholder line with JavaScript assignments to an xdoc object. That script carries the server
 * and key, document metadata, per-page link, tooltip and input areas, page images and thumbnails,
 * the outline tree and the document's KeywordBuilder text. One DocPrep paints every page, and the
 * areas it collects while painting are read right after each page, before the next one is painted.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import com.hg.swing.MapArea;
import com.hg.util.HgException;
import com.hg.util.JsonUtil;
import com.hg.util.Messages;
import com.hg.util.SysMgr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewerExporter {

	/**
	 * Flattens nested component references: children are appended to the same list just after
	 * their parent, so the output keeps no nesting. Attributes are copied after the fixed keys, so
	 * an attribute named "x" replaces the bounds value.
	 */
	private static void fillShapeList(Map map, List list, List shapeList) {
		for (int i = 0; i < shapeList.size(); i++) {
			Map shapeMap = new HashMap();
			list.add(shapeMap);

			ComponentRef ref = (ComponentRef) shapeList.get(i);
			Rectangle r = ref.shape.getBounds();
			shapeMap.put("name", ref.text);
			Rectangle r2 = ref.shape.getBounds();
			shapeMap.put("x", String.valueOf(r2.x));
			shapeMap.put("y", String.valueOf(r2.y));
			shapeMap.put("width", String.valueOf(r2.width));
			shapeMap.put("height", String.valueOf(r2.height));
			shapeMap.put("type", ref.type);

			if (ref.attributes != null) {
				for (Iterator it = ref.attributes.keySet().iterator(); it.hasNext();) {
					String key = (String) it.next();
					shapeMap.put(key, ref.attributes.get(key).toString());
				}
			}

			if (ref.children != null) {
				fillShapeList(shapeMap, list, ref.children);
			}
		}
	}

	/**
	 * Unlike fillShapeList, keeps the tree: each node with children gets its own "nodes" list, and
	 * pages are written one-based, so page 0 appears as "1".
	 */
	private static void fillOutlineNodes(Map map, ArrayList nodes) {
		List nodeList = new ArrayList();
		map.put("nodes", nodeList);
		for (int i = 0; i < nodes.size(); i++) {
			OutlineNode node = (OutlineNode) nodes.get(i);
			Map nodeMap = new HashMap();
			nodeList.add(nodeMap);
			nodeMap.put("label", node.getLabelText());
			nodeMap.put("page", String.valueOf(node.page + 1));
			nodeMap.put("x", String.valueOf(node.x));
			nodeMap.put("y", String.valueOf(node.y));
			if (node.children != null && node.children.size() > 0) {
				fillOutlineNodes(nodeMap, node.children);
			}
		}
	}

	private static void writeDocument(PrintWriter wr, Document2 doc, String xserver, String xkey)
			throws PrinterException, HgException {
		DocPrep prep = new DocPrep(doc);
		doc.prep = prep;
		
		wr.println(new StringBuffer("xdoc.xserver = ").append(JsonUtil.quote(xserver)).append(";").toString());
		wr.println(new StringBuffer("xdoc.xkey = ").append(JsonUtil.quote(xkey)).append(";").toString());
		
		wr.print("xdoc.properties = ");
		Iterator it = doc.properties.keySet().iterator();
		HashMap metaMap = new HashMap();
		PageLayout layout = doc.getPageLayout();
		int width = layout.getWidth(), height = layout.getHeight();
		while (it.hasNext()) {
			String key = (String) it.next();
			// The thumb property is replaced by a PNG data URL of the thumbnail, and dropped when
			// there is none.
			if (key.equals("thumb")) {
				BufferedImage thumb = doc.getThumbnail();
				if (thumb != null) {
					metaMap.put(key, ImageLoader.toPngDataUrl((Image) thumb));
				}
			} else {
				metaMap.put(key, doc.getProperty(key));
			}
		}
		
		if (HeadingUtil.defaultTitle.length() > 0) {
			metaMap.put("grant", HeadingUtil.defaultTitle);
		}
		
		// Put after the loop, so these three override document properties of the same name.
		metaMap.put("width", String.valueOf(width));
		metaMap.put("height", String.valueOf(height));
		metaMap.put("count", String.valueOf(doc.pageCount));
		wr.print(JsonUtil.toJson(metaMap));
		wr.println(";");

		wr.println("xdoc.pages = [];");
		for (int i = 0; i < doc.pageCount; i++) {
			Map pageMap = new HashMap();
			List pageHrefList = new ArrayList();
			pageMap.put("hrefs", pageHrefList);

			List pageToolTipList = new ArrayList();
			pageMap.put("toolTips", pageToolTipList);

			ArrayList pageInputList = new ArrayList();
			pageMap.put("inputs", pageInputList);

			// Filled white first so unpainted areas show as a white page.
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = (Graphics2D) image.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			ImageLoader.setFastRenderHints(g);
			// Painting fills prep.hrefs, toolTips and components for this page, so they are read only
			// afterwards.
			prep.paintPage(g, i);
			g.dispose();
			for (int j = 0; j < prep.hrefs.size(); j++) {
				MapArea el = (MapArea) prep.hrefs.get(j);
				Map linkMap = new HashMap();
				pageHrefList.add(linkMap);

				linkMap.put("text", el.text);
				Rectangle r2 = el.shape.getBounds();
				linkMap.put("x", String.valueOf(r2.x));
				linkMap.put("y", String.valueOf(r2.y));
				linkMap.put("width", String.valueOf(r2.width));
				linkMap.put("height", String.valueOf(r2.height));
			}

			for (int j = 0; j < prep.toolTips.size(); j++) {
				MapArea el = (MapArea) prep.toolTips.get(j);
				Map toolTipMap = new HashMap();
				pageToolTipList.add(toolTipMap);

				toolTipMap.put("text", el.text);
				Rectangle r2 = el.shape.getBounds();
				toolTipMap.put("x", String.valueOf(r2.x));
				toolTipMap.put("y", String.valueOf(r2.y));
				toolTipMap.put("width", String.valueOf(r2.width));
				toolTipMap.put("height", String.valueOf(r2.height));
			}
			
			fillShapeList(pageMap, pageInputList, prep.components);
			
			wr.print(new StringBuffer("xdoc.pages[").append(i).append("] = ").toString());
			wr.print(JsonUtil.toJson(pageMap));
			wr.println(";");
			// Only the first page goes out as a full PNG in .img; later pages go out as the
			// KeywordBuilder text of that page's document in .xdoc. The outer quotes from
			// JsonUtil.quote are stripped because the code writes its own, and the closing quote
			// below serves both branches.
			if (i == 0) {
				wr.print(new StringBuffer("xdoc.pages[").append(i).append("].img = \"").toString());
				wr.print(ImageLoader.toPngDataUrl((Image) image));
			} else {
				wr.print(new StringBuffer("xdoc.pages[").append(i).append("].xdoc = \"").toString());
				wr.print(JsonUtil.quote(KeywordBuilder.build(prep.getPageDoc(i))).replaceAll("^\"|\"$", ""));
			}

			wr.println("\";");
			wr.print(new StringBuffer("xdoc.pages[").append(i).append("].thumb = \"").toString());
			// Thumbnails come from the full page image passed to ImageLoader.scaleDown with 160.
			wr.print(ImageLoader.toPngDataUrl((Image) ImageLoader.scaleDown(image, 160)));
			wr.println("\";");
		}

		HashMap outlineMap = new HashMap(); 
		// With no outline the map stays empty and is written without a "nodes" key.
		if (doc.outline.size() > 0) {
			fillOutlineNodes(outlineMap, doc.outline);
		} 
		wr.print("xdoc.outline = ");
		wr.print(JsonUtil.toJson(outlineMap));
		wr.println(";");
		
		wr.print("xdoc.xdoc = \"");
		wr.print(JsonUtil.quote(KeywordBuilder.build(doc)).replaceAll("^\"|\"$", ""));
		wr.println("\";");
	}

	public static void writeViewerHtml(OutputStream out, Document2 doc, String xserver, String xkey) throws Exception {
		PrintWriter wr = new PrintWriter(new OutputStreamWriter(out, "utf-8"));
		// The template path is resolved from ${HOME} by SysMgr.getRealPath; if the file is absent
		// an HgException is thrown and nothing is written.
		String viewer = SysMgr.getRealPath("${HOME}viewer/viewer.min.html");
		if ((new File(viewer)).exists()) {
			BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(viewer), "utf-8"));
			String line;
			while ((line = rd.readLine()) != null) {
				// Only a line equal to the placeholder, with nothing else on it, is replaced, and
				// each such line gets a full copy of the document script.
				if (line.equals("/*XDOC Place Holder*/")) {
					writeDocument(wr, doc, xserver, xkey);
				} else {
					wr.println(line);
				}
			}

			// Flushed, not closed, so the caller's stream stays open but receives all buffered
			// output.
			wr.flush();
			rd.close();
		} else {
			throw new HgException(Messages.format("doc.OutputFormatNotSupport", "viewer"));
		}
	}
}
