/*
 * Draws one page of a document loaded from the url attribute, using a viewer that is created on
 * first use and reopened only when the url changes.
 */
package com.beldarex.doc;

import com.hg.jpd.Item;
import com.hg.jpd.JpdViewer;
import com.hg.util.SysMgr;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;

public class EleJpd extends ExtEle {
	
	private JpdViewer viewer;
	private String lastUrl="";

	public void paint(Graphics2D g) {
		String url=getAttribute("url","");
		int page=0;
		try{
			// The attribute is 1-based and is converted to a 0-based index; negative and
			// unparsable values fall back to the first page.
			page=Integer.parseInt(getAttribute("page","1"))-1;
			if (page<0) page=0;
		}catch (Exception e){
		}
		if (url.length()>0){
			if (viewer==null) {
				viewer=new JpdViewer();
				viewer.setXDocServer(SysMgr.getProperty("jpd.server"));
				// This is a static assignment, so it affects every Item and not only this
				// element's viewer.
				Item.xdocRender=new XdocRenderer();
			}
			if (!url.equals(lastUrl)){
				lastUrl=url;
				viewer.open(url);
			}
			viewer.print(g, page, 0, 0, getWidth(), getHeight());
		}
	}

}
