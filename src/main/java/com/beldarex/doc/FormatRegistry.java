/*
 * Keeps a registry of extension document formats, keyed by lowercase format name and filled from
 * the comma-separated class list in the "doc.xFormat" system property. Each listed class is
 * instantiated once and kept as a prototype in a per-name entry under every role it implements:
 * reader, writer or painter. The find methods look up the entry and return a new instance of the
 * prototype's class. Every lookup goes through ensureInit, so the registry is built on first use.
 */
package com.beldarex.doc;

import com.hg.util.HgLogger;
import com.hg.util.Messages;
import com.hg.util.SysMgr;
import com.hg.xdoc.NamableFormat;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 注册的扩展文档格式。
 * 
 */
public class FormatRegistry
{
  /**
   * Prototype instances for one format name. The find methods use only their classes, and a null
   * field means no registered class of that role carries this name.
   */
  public ReadableFormat readerFormat;
  public WriteableFormat writerFormat;
  public PaintableFormat paintFormat;
  /**
   * 根据格式名称保存的对象。
   */
  private static HashMap formatsByName;
  /**
   * 读取格式。
   */
  public static String[] readerNames;
  /**
   * 输出格式。
   */
  public static String[] paintNames;
  
  public static boolean initialized;

  static
  {
    ensureInit();
    initialized = false;
  }
  
  /**
   * 根据名称创建扩展格式读取器。
   * @param name 名称。
   * @return 已创建的读取器。
   */
  public static ReadableFormat findReader(String name)
  {
    ensureInit();
    // Keys are stored lowercase, so a lookup of "PDF" misses an entry registered as "pdf".
    FormatRegistry entry = (FormatRegistry)formatsByName.get(name);
    if(entry == null || entry.readerFormat == null)
      return null;
    try
    {
      // Each call builds a fresh object through the public no-arg constructor. If that fails, the
      // caller gets null, the same as for an unknown name.
      return (ReadableFormat)entry.readerFormat.getClass().newInstance();
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /**
   * 根据名称创建扩展格式输出器。
   * @param name 名称。
   * @return 已创建的输出器。
   */
  public static WriteableFormat findWriter(String name)
  {
    ensureInit();
    FormatRegistry entry = (FormatRegistry)formatsByName.get(name);
    if(entry == null || entry.writerFormat == null)
      return null;
    try
    {
      return (WriteableFormat)entry.writerFormat.getClass().newInstance();
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /**
   * 根据名称创建扩展格式绘制器。
   * @param name 名称。
   * @return 已创建的绘制器。
   */
  public static PaintableFormat findPaintable(String name)
  {
    ensureInit();
    FormatRegistry entry = (FormatRegistry)formatsByName.get(name);
    if(entry == null || entry.paintFormat == null)
      return null;
    try
    {
      return (PaintableFormat)entry.paintFormat.getClass().newInstance();
    }
    catch(Exception e)
    {
      return null;
    }
  }
  
  public static void ensureInit()
  {
    if(!initialized)
    {      
      initialized = true;
      // With the property unset, init gets "", whose single empty piece is skipped, leaving an
      // empty registry.
      init(SysMgr.getProperty("doc.xFormat", ""));
    }
  }
  
  /**
   * 注册可用的扩展文档格式。
   * @param formats 以逗号分隔的格式类名。
   */
  public static void init(String formats)
  {
    readerNames = new String[0];
    paintNames = new String[0];      
    
    initialized = true;
    String[] ss = formats.split(",");
    formatsByName = new HashMap();
    HashSet readerList = new HashSet();
    HashSet writerList = new HashSet();
    for(int i = 0; i < ss.length; i++)
    {
      try
      {
        if(ss[i].length() > 0)
        {
          // Any failure here, such as a missing class or one not implementing NamableFormat, is
          // logged, and only that class is skipped.
          NamableFormat format = (NamableFormat)Class.forName(ss[i]).newInstance();
          String fmtName = format.getName().toLowerCase();
          // Classes whose names match after lowercasing share one entry, and a later class
          // replaces an earlier one in the same role.
          FormatRegistry entry = (FormatRegistry)formatsByName.get(fmtName);
          if(entry == null)
          {
            entry = new FormatRegistry();
            formatsByName.put(fmtName, entry);
          }
          if(format instanceof ReadableFormat)
          {
            entry.readerFormat = (ReadableFormat)format;
            readerList.add(fmtName);
          }
          if(format instanceof WriteableFormat)
          {
            entry.writerFormat = (WriteableFormat)format;
            writerList.add(fmtName);
          }
          if(format instanceof PaintableFormat)
          {
            entry.paintFormat = (PaintableFormat)format;
            // Painters go into the writer set, so paintNames lists every name that has a writer or
            // a painter.
            writerList.add(fmtName);
          }
        }
      }
      catch(Throwable e)
      {
        HgLogger.error(Messages.format("doc.InitExtFormatError", ss[i]), e);
      }
    }
    readerNames = new String[readerList.size()];
    Iterator rit = readerList.iterator();
    int rcnt = 0;
    while(rit.hasNext())
    {
      readerNames[rcnt++] = rit.next().toString();
    }
    paintNames = new String[writerList.size()];
    Iterator wit = writerList.iterator();
    rcnt = 0;
    while(wit.hasNext())
    {
      paintNames[rcnt++] = wit.next().toString();
    }
  }
}
