/*
 * Draws an element through a pluggable ExtEle chosen by extType. loadExtInfos reads the list of
 * kinds once and caches it. createExtEle finds the kind with the matching id, creates its class by
 * reflection and hands it the element's attributes and size. createShape and paint each make a
 * fresh ExtEle this way and fall back to the plain box when there is none.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;
import com.hg.util.XmlUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;
import java.awt.Graphics2D;

/**
 * An extension element: an element of the kind extType, drawn by that kind's ExtEle from the
 * element's attributes at its size. The kinds are listed in conf/extele.xml.
 */
public class GroupShape extends PropertyMap {
	private static ArrayList extInfos;

	/** The extension kind, an ExtInfo id; stored as the attribute "type". */
	public String extType;
	/** The outline the drawing is clipped to; null for none. */
	public Shape clip;

	public GroupShape(Document2 doc) {
		super(doc);
	}

	public GroupShape(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "extele";
		extType = "";
	}

	public void load(HashMap map) {
		super.load(map);
		extType = StringUtil.getString(map, "type", extType);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("type", extType);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		GroupShape copy = new GroupShape(doc, toMap());
		// The clip Shape is shared by reference with the copy, and toMap doesn't carry it.
		copy.clip = clip;
		return copy;
	}

	/** The extension kinds, ExtInfo, read once from conf/extele.xml. */
	public static synchronized ArrayList loadExtInfos() throws Exception {
		// A read that throws leaves the cache null, so the next call tries again.
		if (extInfos == null) {
			ArrayList list = new ArrayList();
			Element root = XmlUtil.createSAXReader().read(Res.getResStream("conf/extele.xml")).getRootElement();
			for (Iterator it = root.elementIterator("ext"); it.hasNext();) {
				Element e = (Element) it.next();
				list.add(new ExtInfo(e.attributeValue("id"), e.attributeValue("name"), e.attributeValue("icon"),
						e.attributeValue("class")));
			}
			extInfos = list;
		}
		return extInfos;
	}

	/**
	 * The drawing of this element: a new ExtEle of its kind holding its attributes and size; null
	 * when no kind has the id extType.
	 */
	public ExtEle createExtEle() throws Exception {
		ArrayList infos = loadExtInfos();
		for (int i = 0; i < infos.size(); i++) {
			ExtInfo info = (ExtInfo) infos.get(i);
			if (info.id.equals(extType)) {
				// Class names in the list are relative to the com.beldarex.doc package.
				ExtEle ele = (ExtEle) Class.forName("com.beldarex.doc." + info.className).getDeclaredConstructor()
						.newInstance();
				ele.setAttributes(toMap());
				ele.setSize(width, height);
				return ele;
			}
		}
		return null;
	}

	/** The outline of the drawing (its ExtEle's), else the box. */
	public Shape createShape() {
		try {
			ExtEle ele = createExtEle();
			if (ele != null)
				return ele.getExtShape();
		} catch (Exception ex) {
		}
		return super.createShape();
	}

	/** The drawing of the kind, clipped to clip; its links go to the page's links. Without a kind, a box. */
	public void paint(Graphics2D g) {
		ExtEle ele;
		try {
			ele = createExtEle();
		} catch (Exception ex) {
			ErrorPainter.paintError(g, ex);
			return;
		}
		if (ele == null) {
			super.paint(g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// The clip is applied before the rotation, so it stays in the box's unrotated coordinates.
		if (clip != null)
			g2.clip(clip);
		// Rotates by rotate degrees about the centre of the box.
		if (rotate != 0)
			g2.rotate(Math.toRadians(rotate), width / 2.0, height / 2.0);
		// Links are cleared first, so only the links from this paint are passed to
		// DocPrep.addLinks.
		ele.hrefs.clear();
		ele.paint(g2);
		g2.dispose();
		DocPrep.addLinks(ele.hrefs);
	}
}
