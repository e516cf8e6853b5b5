package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * 数组循环元素
 *
 */
public class LoopElement extends PropertyMap {
	public LoopElement(Document2 doc, HashMap tag) {
		super(doc, tag);
	}

	public LoopElement(Document2 doc) {
		super(doc);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "loop";
		width = 300;
		height = 200;
		tarType = "rect";
	}

	/**
	 * 模板目标类型
	 *
	 */
	public String tarType;
	/**
	 * 循环的索引
	 */
	public int index;
	/**
	 * 模板的总高度
	 */
	public int totalHeight = 0;
	/**
	 * 模板的总宽度
	 */
	public int totalWidth = 0;

	public void load(HashMap tag) {
		super.load(tag);
		// A direction of "t" or "c" maps to content. An explicit tarType, read next, still wins.
		if (tag.containsKey("direction")) {
			String direction = StringUtil.getString(tag, "direction", "h");
			if (direction.equals("t") || direction.equals("c")) {
				tarType = "content";
			}
		}
		tarType = StringUtil.getString(tag, "tarType", tarType);
	}

	public HashMap toMap() {
		HashMap tag = super.toMap();
		tag.put("tarType", tarType);
		tag.putAll(attributes);
		return tag;
	}

	/**
	 * "i", "totalWidth" and "totalHeight" are served as Long; other anchors go to the parent.
	 */
	protected Object getProperty(String anchor) {
		if (anchor.equals("i")) {
			return new Long(index);
		} else if (anchor.equals("totalWidth")) {
			return new Long(totalWidth);
		} else if (anchor.equals("totalHeight")) {
			return new Long(totalHeight);
		}
		return super.getProperty(anchor);
	}

	/**
	 * Binds the data of box; of the boxes a loop gives, the group (index 0) takes the size of its
	 * passes, and a pass (index from 1) goes after the passes before it, side by side, or one under
	 * another for direction "v".
	 */
	protected void setupBody(SqlSession session, ContentNode box) throws HgException {
		super.setupBody(session, box);
		if (box instanceof PropertyMap && !(box instanceof LoopElement)) {
			PropertyMap b = (PropertyMap) box;
			if (index == 0) {
				b.sizeMode = "autosize";
			} else {
				boolean down = StringUtil.getString(attributes, "direction", "h").equals("v");
				b.left = down ? 0 : (index - 1) * width;
				b.top = down ? (index - 1) * height : 0;
			}
		}
	}

	protected ContentNode createCopy(Document2 document) {
		return new LoopElement(document, toMap());
	}
}
