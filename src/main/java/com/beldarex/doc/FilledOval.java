/*
 * Canvas shape for an EditAction model that points to another document, either embedded in the
 * model when the path is empty or stored at model.path. Painting draws the embedded document's
 * live view for kind "__comp" and a zoom-scaled thumbnail otherwise. Fast edit opens the
 * referenced document. loadParams reads that document's parameters, caches them per path, and
 * seeds the model's paramText from them the first time.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import com.hg.util.Messages;
import com.hg.util.XmlUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class FilledOval extends Shape2 {

	private List cachedParams = null;
	private String cachedPath = "";

	public FilledOval(Editor editor, EditAction model) {
		super(editor, model);
		fastEditable = true;
	}

	public FilledOval(Editor editor, Document2 doc) {
		this(editor, new EditAction(doc));
	}

	protected Shape2 copyModel() {
		return new FilledOval(context, (EditAction) model.clone());
	}

	public static String typeLabel(EditAction model) {
		String tag = model.kind;
		// Any kind not listed here keeps the default label "xdoc".
		String label = "xdoc";
		if (tag.equals("__template")) {
			label = "new";
		} else if (tag.equals("__back")) {
			label = "back";
		} else if (tag.equals("__front")) {
			label = "front";
		} else if (tag.equals("__param")) {
			label = "xparam";
		} else if (tag.equals("__xdata")) {
			label = "tree&xdoc";
		} else if (tag.equals("__report")) {
			label = "xdoc&run";
		} else if (tag.equals("__comp")) {
			label = "gen&xdoc";
		}
		return label;
	}

	protected String getIconName() {
		return FilledOval.typeLabel((EditAction) model);
	}

	public void paintAll(Graphics graphics) {
		EditAction model = (EditAction) this.model;
		if (model.document != null && model.kind.equals("__comp")) {
			PropertyMap m = model.createView();
			m.document.scale = context.getZoom();
			// With display "content" the shape's own fill color and fill image are cleared before
			// painting.
			if (((EditAction) model).display.equals("content")) {
				this.model.fillColor = null;
				this.model.fillImage = "";
			}
			m.paint((Graphics2D) graphics.create(context.getPad(), context.getPad(), getWidth(), getHeight()));
		} else {
			BufferedImage img = null;
			// The thumbnail is loaded only when absent; if it stays null nothing is drawn here and
			// only paintBody runs.
			if (model.thumbImage == null) {
				model.loadThumbImage();
			}
			img = model.thumbImage;
			if (img != null) {
				//缩放图片
				Rectangle rect = getTransformedShape((Graphics2D) graphics).getBounds();
				// Bounds are multiplied by zoom, e.g. a bound 100 pixels wide at zoom 1.5 is drawn
				// 150 wide.
				ImageLoader.drawFitted(graphics.create(rect.x, rect.y, (int) (rect.width * context.getZoom()), (int) (rect.height * context.getZoom())), img,
						(int) (rect.width * context.getZoom()), (int) (rect.height * context.getZoom()));
			}
		}

		paintBody(graphics);
	}

	/**
	 * 进入快速编辑
	 */
	protected void onFastEdit() {
		EditAction model = (EditAction) this.model;
		// An empty path means the document lives in the model; it is created on demand and
		// captioned "[label]:name" before opening in the editor.
		if (model.path.length() == 0) {
			//创建新文档
			if (model.document == null) {
				model.document = new Document2();
			}
			model.document.caption = new StringBuffer("[").append(Messages.get("doc.CompCDoc")).append("]:").append(model.name).toString();
			context.openDocument(model.document, model);
		} else {
			if (!context.isEmbedded()) {
				context.open(model.path, model.basePath);
			} else {
				ComboUtils.open(model.path, model.basePath);
			}
		}
	}

	public List loadParams() {
		List params = null;
		EditAction model = (EditAction) this.model;
		if (model.path.length() == 0) {
			if (model.document != null) {
				params = model.document.params;
			}
		} else if (cachedParams != null && model.path.equals(cachedPath)) {
			params = cachedParams;
		} else {
			try {
				Document2 component = HeadingUtil.openDoc(model.path);
				params = component.params;
				if (model.thumb.length() == 0) {
					model.setAttribute("thumb", (Object) component.getProperty("thumb"));
				}
				cachedPath = model.path;
				cachedParams = params;
			} catch (Exception ex) {
				//ignore
			}
		}
		if (params == null) {
			params = new ArrayList();
		}
		//导入属性
		if (params.size() > 0 && ((EditAction) this.model).paramText.length() == 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < params.size(); i++) {
				OptionItem op = (OptionItem) params.get(i);
				if (i > 0) {
					sb.append("\n");
				}
				sb.append(op.key).append("=").append(XmlUtil.attEncode(op.value));
			}
			((EditAction) this.model).paramText = sb.toString();
		}

		return params;
	}

}
