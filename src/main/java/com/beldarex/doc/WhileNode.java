/*
 * Implements a while loop in a document: evaluate repeats the body while DocRunner.evalCondition
 * accepts the condition, adding one laid-out PropertyMap per pass to an outer group whose size
 * becomes the node's total size. The pass number is kept in index and read back as property "i".
 */
package com.beldarex.doc;

import com.hg.sql.SqlSession;
import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.util.HashMap;

public class WhileNode extends LoopElement
{
	public String condition;
	
	public WhileNode(Document2 doc)
	{
		super(doc);
	}

	public WhileNode(Document2 doc, HashMap map)
	{
		super(doc, map);
	}

	protected void initDefaults()
	{
		super.initDefaults();
		type = "while";
		condition = "1=2";
	}

	public ContentNode evaluate(SqlSession session)
		throws HgException
	{
		// index is 0 while the outer group's body is set up and counts from 1 during passes.
		index = 0;
		PropertyMap groupBox = new PropertyMap(DocContext.getParentDocument(session), toMap());
		setupBody(session, groupBox);
		groupBox.originX = 0;
		groupBox.originY = 0;
		int count = 0;

		index = 1;
		String forCondition = condition;
		while(DocRunner.evalCondition(session, forCondition))
		{
			PropertyMap aaGroupBox = new PropertyMap(DocContext.getParentDocument(session), toMap());
			// Each pass is named after the node and its pass number, e.g. name "row" gives row_1,
			// row_2.
			aaGroupBox.name = new StringBuffer(String.valueOf(name)).append("_").append(index).toString();
			setupBody(session, aaGroupBox);
			runBody(session, aaGroupBox);
			aaGroupBox.layout();
			groupBox.children.add(aaGroupBox);
			index++;
			// count is passed before incrementing, so the first check sees 0.
			DocRunner.checkLoopLimit(count++);
		}
		groupBox.layout();
		this.totalHeight = groupBox.height;
		this.totalWidth = groupBox.width;
		return groupBox;
	}

	public Object getProperty(String name)
	{
		if(name.equals("i"))
			return new Long(index);
		else
			return super.getProperty(name);
	}

	public void load(HashMap map)
	{
		super.load(map);
		this.condition = StringUtil.getString(map, "condition", condition);
	}

	public HashMap toMap()
	{
		HashMap map = super.toMap();
		map.put("condition", condition);
		// Attributes are merged after condition, so an attribute with that key replaces it.
		map.putAll(this.attributes);
		return map;
	}
	
	/**
	 * The copy is rebuilt from toMap, so it keeps the same condition and attributes.
	 */
	protected ContentNode createCopy(Document2 document)
	{
		return new WhileNode(document, toMap());
	}
}
