/*
 * Holds a dictionary as "key=value" lines in item, plus a target type, and stores both through the
 * property map used for copies and clones. The dictionary is used three ways: lookupItemValue maps
 * one word, resolveFieldValues rewrites the words of contained text runs and then clears item, and
 * buildRowSet turns the lines into CODE/VALUE rows after interpolating them against a session.
 */
package com.beldarex.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.hg.util.HexUtil;
import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DictElement extends PropertyMap {
	public String tarType;
	public String item;
	
	protected ContentNode createCopy(Document2 root) {
		return new DictElement(root, toMap());
	}
	
	public DictElement(Document2 root, HashMap props) {
		super(root, props);
	}
	
	protected void initDefaults() {
		super.initDefaults();
		
		type = "dict";
		tarType = "rect";
		item = "";
	}
	
	public DictElement(Document2 root) {
		super(root);
	}
	
	public void load(HashMap props) {
		super.load(props);
		
		tarType = StringUtil.getString(props, "tarType", tarType);
		item = StringUtil.getString(props, "item", item);
	}
	
	public HashMap toMap() {
		HashMap props = super.toMap();
		
		props.put("tarType", tarType);
		props.put("item", item);
		
		// Attributes go in last, so an attribute named "item" or "tarType" wins over the field.
		props.putAll(attributes);

		return props;
	}
	
	public Object clone() {
		return new DictElement(document, toMap());
	}
	
	private static final String KEY_VALUE_SEPARATOR = "=";
	
	/// Find item value (or key) 
	///
	private String lookupItemValue(String key) {
		boolean isnum = HexUtil.isNumber(key);
		double num = isnum ? Double.parseDouble(key) : 0; 

		// With item "1=One\n2=Two\n=Other", key "2" gives "Two", "7" gives "Other", and without
		// the last line "7" comes back unchanged. Only the first "=" splits, so "a=b=c" maps "a"
		// to "b=c".
		String[] items = item.split("\n");
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() > 0) {
				int separatorPos = items[i].indexOf(KEY_VALUE_SEPARATOR);
				if (separatorPos >= 0) {
					String itemKey = items[i].substring(0, separatorPos);
					// A key matches numerically when it is numeric, or through HexUtil.equalsText. A
					// last line that starts with "=" is a default for every key not matched
					// earlier.
					if (isnum && HexUtil.equalsNumber(num, itemKey)
						|| HexUtil.equalsText(key, itemKey)
						|| i == items.length - 1 && separatorPos == 0) 
					{
						return items[i].substring(separatorPos + 1); 
					}
				}
			}
		}
		
		return key;
	}
	
	public RowSet buildRowSet(SqlSession session) throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("CODE"));
		fields.add(new Field("VALUE"));
		
		RowSet rs = new RowSet(fields);

		// Lines without "=" are skipped, and a "=x" line becomes a row with an empty CODE.
		String[] items = DocRunner.interpolate(session, item).split("\n");
		for (int i = 0; i < items.length; i++) {
			int separatorPos = items[i].indexOf(KEY_VALUE_SEPARATOR);
			if (separatorPos >= 0) {
				Row row = rs.add();
				row.set(0, items[i].substring(0, separatorPos));
				row.set(1, items[i].substring(separatorPos + 1));
			}
		}
		
		return rs;
	}
	
	/// Replace each word of the contained text runs with its dictionary value
	///
	public void resolveFieldValues() {
		if (item.length() > 0) {
			// Only Blocks directly under this element, and TextRuns directly under those, are
			// rewritten.
			for (int i  = 0; i < children.size(); i++) {
				if (children.get(i) instanceof Block) {
					Block b = (Block)children.get(i); 
					for (int j  = 0; j < b.children.size(); j++) {
						if (b.children.get(j) instanceof TextRun) {
							TextRun r = (TextRun)b.children.get(j);
							String s = r.text;
							
							StringBuffer sbBuffer = new StringBuffer();
							StringBuffer sbField = new StringBuffer();
							for (int z = 0; z < s.length(); z++) {
								char ch = s.charAt(z);
								// Space, comma and tab end a word and are copied through; with the
								// dictionary above, "1, 2" becomes "One, Two".
								if (ch == ' ' || ch == ',' || ch == '\t') {
									if (sbField.length() > 0) {
										sbBuffer.append(lookupItemValue(sbField.toString()));
										sbField.setLength(0);
									}
									
									sbBuffer.append(ch);
								}
								else {
									sbField.append(ch);
								}
							}

							if (sbField.length() > 0) {
								sbBuffer.append(lookupItemValue(sbField.toString()));
							}
						
							r.text = sbBuffer.toString();
						}
					}
				}
			}
			
			// Clearing item makes a second call do nothing, since the length check above then
			// fails.
			item = "";
		}
	}
}
