/*
 * Captures a copy of the editor's document so that it can be put back later. The editor
 * constructor copies the root view's document while holding its lock. It keeps the copy as an
 * in-memory XML tree or, for larger documents, in a temporary file under the home directory.
 * restore rebuilds a Document2 from whichever form was kept and installs it. cleanup deletes the
 * file when the file form was used.
 */
package com.beldarex.doc;

import com.hg.swing.DialogUtil;
import com.hg.util.HgException;
import com.hg.util.HexUtil;

import java.io.File;

import org.dom4j.Document;

class DocSnapshot
{
	private Document xmlDoc;
	private Editor owner;
	private String tempPath;

	protected DocSnapshot()
	{
		xmlDoc = null;
		tempPath = null;
	}
	
	public void cleanup()
	{
		if (xmlDoc == null)
		{
			File f = new File(tempPath);
			f.delete();
		}
	}
	
	public DocSnapshot( Editor editor )
	{
		xmlDoc = null;
		tempPath = null;
		owner = editor;
		Document2 doc;
		synchronized (owner.getRootView())
		{
			doc = owner.getRootView().copyDocument();
		}
		
		// small documents are kept in memory, larger ones in a temporary file
		if (owner.getRootView().paragraphs.size() <= 10)
		{
			xmlDoc = KeywordBuilder.toXml(doc);
		}
		else
		{
			tempPath = ComboUtils.homeDir() + "/tmp/" + HexUtil.randomKey() + ".xdoc";
			try { KeywordBuilder.save(doc, tempPath); }
			catch (HgException e)
			{
				DialogUtil.showError(e);
			}
		}
	}
	
	public void restore()
	{
		try
		{
			Document2 doc;
			if (xmlDoc != null)
			{
				doc = KeywordBuilder.parse(xmlDoc.getRootElement());
			}
			else
			{
				doc = KeywordBuilder.load(tempPath);
			}
			
			// The source is carried over from the document being replaced, so the swap does not
			// lose it.
			doc.source = owner.getRootView().getDocument().source;
			owner.getRootView().setDocument(doc);
			owner.getRootView().requestFocus();
		}
		catch (HgException ex)
		{
			DialogUtil.showError(ex);
		}
	}

}
