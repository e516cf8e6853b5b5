/*
 * A PropertyMap of type "if" that adds its own condition to the inherited isActive test;
 * createCopy rebuilds it from toMap so that copies stay LabelBox objects.
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.util.HashMap;

/**
 * A condition element: its content is shown only when its condition holds.
 */
public class LabelBox extends PropertyMap {
	public LabelBox(Document2 doc) {
		super(doc);
	}

	public LabelBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "if";
	}

	/** Active when its attribute "condition" ({%...%} tags worked out first) holds too. */
	public boolean isActive(SqlSession session) throws HgException {
		// The && short-circuits, so the condition is only interpolated and evaluated when the
		// inherited test already passes; a missing attribute is read as "" before trimming.
		return super.isActive(session)
				&& DocRunner.evalCondition(session, DocRunner.interpolate(session, StringUtil.getString(attributes, "condition", "")).trim());
	}

	protected ContentNode createCopy(Document2 doc) {
		return new LabelBox(doc, toMap());
	}
}
