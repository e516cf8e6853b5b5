/*
 * Checks that Messages looks up labels, falls back to the key itself when none exists, and fills
 * in format arguments. It also checks that labels built from a prefix plus a type name all exist
 * and are distinct within each group.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MessagesTest {

	@Test
	void lookupAndFormat() {
		assertEquals("Paste", Messages.get("swing.Paste"));
		assertEquals("no.such.key", Messages.get("no.such.key"));
		assertEquals("View XML source", Messages.format("doc.ViewSource", "XML"));
		assertEquals("More than 10000 loops", Messages.format("doc.OverMaxLoop", String.valueOf(10000)));
		assertEquals("Please enter Data URL", Messages.format("swing.PleaseInput", Messages.get("doc.XDataURL")));
		// scale returns its first argument under Chinese labels and its second otherwise.
		assertEquals(Messages.isChinese() ? 68 : 88, Messages.scale(68, 88));
	}

	@Test
	void builtUpKeysHaveDistinctLabels() {
		// ElementToolBar and ComponentPalette map labels back to types, so each must resolve and differ.
		String[][] groups = { { "doc.input.", "text,textarea,date,password,select,list,radio,check,image,file,table,button,sign" },
				{ "doc.Comp", "Select,Line,Arc,Rect,Polygon,Path,SText,If,For,List,PageSet,Cross,GroupSet,Table,Image,Chart,CDoc,ML,Input,Ext,Barcode,Dict,Switch,Group,Http" } };
		// A key that resolves to itself has no label, and Set.add returns false on a repeated
		// label, so either failure names the key.
		for (int g = 0; g < groups.length; g++) {
			Set labels = new HashSet();
			String[] names = groups[g][1].split(",");
			for (int i = 0; i < names.length; i++) {
				String key = groups[g][0] + names[i];
				assertNotEquals(key, Messages.get(key));
				assertTrue(labels.add(Messages.get(key)), key);
			}
		}
	}
}
