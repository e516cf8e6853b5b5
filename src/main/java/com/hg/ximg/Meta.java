/*
 * Holds the template's descriptive text fields, read from a map and written back to one under the
 * same keys.
 */
package com.hg.ximg;

import com.hg.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class Meta
{
  private String title;
  private String desc;
  private String author;
  private String createDate;
  private String modifyDate;

  /**
   * Uses the two-argument getString, so absent keys take that helper's own default rather than a
   * value held here.
   */
  public Meta(Map map) {
    this.title = StringUtil.getString(map, "title");
    this.desc = StringUtil.getString(map, "desc");
    this.author = StringUtil.getString(map, "author");
    this.createDate = StringUtil.getString(map, "createDate");
    this.modifyDate = StringUtil.getString(map, "modifyDate");
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDesc() {
    return this.desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getAuthor() {
    return this.author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getCreateDate() {
    return this.createDate;
  }

  public void setCreateDate(String createDate) {
    this.createDate = createDate;
  }

  public String getModifyDate() {
    return this.modifyDate;
  }

  public void setModifyDate(String modifyDate) {
    this.modifyDate = modifyDate;
  }

  /**
   * Keys match those read by the constructor, so new Meta(meta.toMap()) reproduces the same
   * fields.
   */
  public Map toMap() {
    Map map = new HashMap();
    map.put("title", title);
    map.put("desc", desc);
    map.put("author", author);
    map.put("createDate", createDate);
    map.put("modifyDate", modifyDate);
    return map;
  }

}
