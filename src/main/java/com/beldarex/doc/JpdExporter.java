/*
 * Writes a Document2 as a JPD stream: it sets viewer and document options from params and the
 * document's info, optionally saves the source, then paints each page through a DocPrep into
 * recording graphics and adds headings from the outline. After painting each page it records the
 * link areas, tooltip areas and form components that the DocPrep holds. doc.prep points at the
 * DocPrep for the page loop and heading export and is set back to null before the output is
 * closed. Any exception is rethrown wrapped in an HgException.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.jpd.CommandRecordingGraphics;
import com.hg.jpd.Jpd;
import com.hg.jpd.JpdGraphics;
import com.hg.swing.MapArea;
import com.hg.util.HexUtil;
import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

public class JpdExporter {

	/**
	 * Writes the document in JPD format.
	 * @param doc Document2
	 * @param output OutputStream
	 * @param params Map
	 * Options read : _viewtype, _withviewer, _embedfont
	 * @exception HgException
	 */
	public static void export(Document2 doc, OutputStream output, Map params) throws HgException {

		try {
    		DocPrep docPrep=new DocPrep(doc);

    		PageLayout pageLayout = doc.getPageLayout();

    		JpdGraphics out = new JpdGraphics(output);
    		Jpd jpd = out.addJpd(pageLayout.getWidth(),pageLayout.getHeight());

			// The default passed for the viewer type is 1 when the document's view property is
			// "slide" and 0 otherwise; a _viewtype entry in params can set it instead.
			out.setViewerType(StringUtil.getInt(params, "_viewtype", doc.getProperty("view").equals("slide")?1:0));
			out.setWithViewer(StringUtil.getBoolean(params,"_withviewer",true));
			jpd.setEmbedFont(StringUtil.getBoolean(params,"_embedfont",true));
					
			// The document's id property is read with a random int passed as the default.
			jpd.setId(doc.getInt("id",HexUtil.randomInt()));
			jpd.setTitle(doc.getInfo().getTitle());
			jpd.setAuthor(doc.getInfo().getAuthor());
			jpd.setOrganization(doc.getInfo().getOrganization());
			jpd.setDescription(doc.getInfo().getDescription());
			jpd.setAction(doc.getInfo().getAction());
			
			jpd.setThumb(doc.getThumbnail());
	
			jpd.setPrintBack(doc.isPrintBack());
			
			// The source is saved unless params turn it off, with true passed as the default.
			if(HeadingUtil.isSourceWithDefault(params,true)) {
				KeywordBuilder.saveXdoc(doc,jpd.addSource());
			}
			
            doc.prep=docPrep;

            for(int i=0;i<doc.pageCount;i++) {
                
            	// Each page is painted first so that its named shapes, clips and form fields are
            	// recorded on top of the painted content.
            	CommandRecordingGraphics graphics = (CommandRecordingGraphics)jpd.addPage();
            	docPrep.paintPage(graphics,i);
            	
            	for(int j=0;j<docPrep.hrefs.size();j++) {
            		MapArea element=(MapArea)docPrep.hrefs.get(j);
            		graphics.recordNamedShape(element.text, element.shape);
            	}            	
            	for(int j=0;j<docPrep.toolTips.size();j++) {
            		MapArea element=(MapArea)docPrep.toolTips.get(j);
            		graphics.recordNamedClip(element.text, element.shape);
            	}            	
            	for(int j=0;j<docPrep.components.size();j++) {
            		exportPage(graphics,(ComponentRef)docPrep.components.get(j));
            	}
            	graphics.dispose();
            }

            exportHeadings(jpd, doc.outline);
            
            doc.prep=null;

			out.close();
		}
		catch(Exception e) {
			throw new HgException(e);
		}
		}

	/**
	 * Records one form component; for a component with children, its table string is put under
	 * "inputs" only for this call and removed afterwards, so the attributes map is left without
	 * that key.
	 */
	public static void exportPage(CommandRecordingGraphics graphics, ComponentRef ref) {
        if(ref.children!=null) {
            ref.attributes.put("inputs",ref.toTableString());
        }
        graphics.recordForm(ref.type, (Rectangle)ref.shape, ref.text, ref.attributes);
        if(ref.children!=null) {
            ref.attributes.remove("inputs");
        }
	}

	/**
	 * Adds headings depth-first, each node before its children, so a parent heading always comes
	 * before its subheadings.
	 */
	public static void exportHeadings(Jpd jpd,ArrayList headings)
	{
		for(int i=0;i<headings.size();i++) {
			OutlineNode outline = ((OutlineNode)headings.get(i));
			jpd.addHeading(outline.label.headingLevel, outline.label.toString(), outline.page, outline.x, outline.y);
			if(outline.children!=null) {
				exportHeadings(jpd,outline.children);
			}
		}		
	}
}
