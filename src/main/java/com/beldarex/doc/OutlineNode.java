/*
 * Holds one outline entry: its heading block, page index and position, and child entries, with the
 * heading's level and one-line text.
 */
package com.beldarex.doc;

import com.hg.util.HexUtil;

import java.util.ArrayList;

/// Node of a document outline tree
///  
public class OutlineNode {
	public Block label;
	public int page;
	public int x;
	public int y;
	public ArrayList children;
	
	public OutlineNode(Block label) {
		this.label = label;
	}
	
	public String getLabelText() {
		// Trims, then removes line breaks: "Intro\r\nPart" gives "IntroPart".
		String s = label.toString().trim();
		
		if (s.indexOf('\n') >= 0) {
			s = HexUtil.replace(s, "\n", "");
		}
	
		if (s.indexOf('\r') >= 0) {
			s = HexUtil.replace(s, "\r", "");
		}
		
		return s;
	}	

	public int getLevel() {
		return label.headingLevel;
	}
}
