/*
 * A named, typed property field (key, label, value, type, options, hint) for a component's
 * property editor. It formats its own display text, fills an empty label from the message bundle,
 * and copies itself. For choice types, it trims option lines to the part before the first comma. A
 * static helper writes a map of attributes as key=value lines.
 */
package com.beldarex.doc;

import com.hg.util.XmlUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * 组件属性字段（名称、值、类型和选项）
 * 
 */
public class OptionItem {
	/** 字段名称 */
	public String key = "";
	/** 字段显示名称 */
	public String label = "";
	/** 字段值 */
	public String value = "";
	/** 字段类型 */
	public String type = "text";
	/** 字段的选项值 */
	public String options = "";
	/** 字段提示 */
	public String hint = "";
	
	public OptionItem(String key, String value) {
		this(key, value, "");
	}
	
	public OptionItem(String key, String value, String label) {
		super();
		this.key = key;
		this.value = value;
		this.label = label;
	}
	
	public OptionItem() {
	}

	/**
	 * 获取选择项名称
	 */
	public String toString() {
		// Key "w" with label "Width" shows "w [Width]". An empty label, or one equal to the key,
		// shows just the key.
		return this.label.length() > 0 && !this.label.equals(this.key)? 
				new StringBuffer().append(this.key).append(" [")
					.append(this.label).append("]").toString() : 
				this.key;
	}
	
	/**
	 * 获取显示名称
	 */
	public String getDisplayName() {
		return this.label.length() > 0? this.label : this.key;
	}
	
	/**
	 * An empty label takes the message text "doc.param.KEY" when there is one.
	 */
	public void refreshLabel() {
		String text = com.hg.util.Messages.get("doc.param." + key);
		if (label.length() == 0 && !text.equals("doc.param." + key))
			label = text;
	}

	/**
	 * 获取副本
	 */
	public OptionItem copy() {
		OptionItem newItem = new OptionItem(this.key, this.value, this.label);
		// The copy keeps type and options, but hint stays at its default empty value.
		newItem.type = this.type;
		newItem.options = this.options;
		return newItem;
	}
	
	/**
	 * 属性表转为按行排列的 key=value 字符串，值按XML属性编码
	 */
	public static String toAttributes(Map attributes) {
		// Entries follow the map's key iteration order and are joined by newlines, e.g.
		// "a=1\nb=x". Every value is cast to String.
		StringBuffer buff = new StringBuffer();
		for (Iterator it = attributes.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			if (buff.length() > 0) {
				buff.append('\n');
			}
			buff.append(key).append("=");
			buff.append(XmlUtil.attEncode((String)attributes.get(key)));
		}
		return buff.toString();
	}

	/**
	 * 选择类字段的选项中存在逗号时，截取逗号前的字符串
	 */
	public void normalizeOptions() {
		// Only list, radio, combo, select and check fields with options are changed; other types
		// are left untouched.
		if (this.options.length() == 0
				|| !(this.type.equals("list")
						|| this.type.equals("radio")
						|| this.type.equals("combo")
						|| this.type.equals("select")
						|| this.type.equals("check"))) {
			return;
		}
		String[] a = this.options.split("\n");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			// "1,Yes\n2,No" becomes "1\n2". A line that begins with a comma is kept whole because
			// indexOf must be above 0.
			if (a[i].indexOf(',') > 0) {
				a[i] = a[i].substring(0, a[i].indexOf(','));
			}
			if (i > 0) {
				buffer.append('\n');
			}
			buffer.append(a[i]);
		}
		this.options = buffer.toString();
	}
}
