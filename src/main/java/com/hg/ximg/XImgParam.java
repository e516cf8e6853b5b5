/*
 * Wraps a caller's parameter map for lookup by blocks: keys pass through StringUtil.matchKey
 * before the get, absent values become an empty string or a supplied default, and extend layers
 * extra entries over a copy.
 */
package com.hg.ximg;

import com.hg.data.RowSet;
import com.hg.util.RowSetUtil;
import com.hg.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class XImgParam {
	private Map values;
	public XImgParam(Map values){
		this.values=values;
	}
	public String getStringValue(String key){
		key=StringUtil.matchKey(values, key);
		String s =(String)values.get(key);
		if(s==null){
			s="";
		}
		return s;
	}
	public String getStringValue(String key,String def){
		key=StringUtil.matchKey(values, key);
		String s =(String)values.get(key);
		if(s==null){
			s=def;
		}
		return s;
	}
	public RowSet getRowSetValue(String key){
		String s = getStringValue(key,null);
		if(s==null || s.length()==0){
			return null;
		}
		return RowSetUtil.parse(s);
		
	}
	/**
	 * Entries of p override equal keys, so {a=1} extended with {a=2,b=3} gives {a=2,b=3}; this
	 * object's map is not modified.
	 */
	public XImgParam extend(Map p){
		Map map = new HashMap();
		map.putAll(values);
		map.putAll(p);
		return new XImgParam(map);
	}
}
