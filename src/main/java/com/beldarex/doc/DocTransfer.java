/*
 * Wraps a PropertyMap document as an AWT Transferable for the clipboard and drag-and-drop. A
 * static block builds two shared flavor lists once, and each instance points at one of them.
 * getTransferData then exports the document as a shape, an image, HTML or plain text, chosen by
 * which flavor object is asked for.
 */
package com.beldarex.doc;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class DocTransfer implements Transferable {
    /**
     * Order matters: getTransferData finds the three HTML flavors by their positions 3 to 5.
     */
    private static ArrayList flavors = new ArrayList();
    private static ArrayList richFlavors = new ArrayList();
    static {
        flavors.add(ClipFlavors.DRAG_SHAPE);
        flavors.add(DataFlavor.imageFlavor);
        flavors.add(DataFlavor.stringFlavor);
        // If an HTML flavor cannot be built, it and those after it are left out, which is why
        // getTransferData checks the list size before each indexed lookup.
        try {
        	  flavors.add( new DataFlavor("text/html;class=java.lang.String") );
        	  flavors.add( new DataFlavor("text/html;class=java.io.Reader") );
        	  flavors.add( new DataFlavor("text/html;charset=unicode;class=java.io.InputStream") );
        } catch(java.lang.ClassNotFoundException ex) {}
        richFlavors.addAll(flavors);
        // The rich list differs only in slot 0, where SHAPE replaces DRAG_SHAPE.
        richFlavors.set(0, ClipFlavors.SHAPE);
    }

    public PropertyMap doc;
    private ArrayList activeFlavors;

    public DocTransfer(PropertyMap moog3, boolean withAttributes) {
        doc = moog3;
        // The instance keeps a reference to one of the shared static lists, not a copy of it.
        activeFlavors = (withAttributes ? richFlavors : flavors);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[]) activeFlavors.toArray(new DataFlavor[activeFlavors.size()]);
    }

	public boolean isDataFlavorSupported(DataFlavor flavor) {
    		// Every flavor is reported as supported. Flavors that match no branch get the plain
    		// text export.
    		return true;
		}

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    		try {
		        // Flavors are matched by reference with ==, so only the exact instances held in
		        // the lists reach the shape, image and HTML branches; an equal flavor built
		        // elsewhere gets plain text.
		        if (flavor == ClipFlavors.DRAG_SHAPE || flavor == ClipFlavors.SHAPE)
        				return KeywordBuilder.build(doc);
			    else if (flavor == DataFlavor.imageFlavor)
            			return PropertyMap.toImage(doc);
        		else if (activeFlavors.size() > 3 && flavor == activeFlavors.get(3))
        			return new HtmlExporter2().toHtml(doc);
        		else if (activeFlavors.size() > 4 && flavor == activeFlavors.get(4))
        			return new StringReader(new HtmlExporter2().toHtml(doc));
        		else if (activeFlavors.size() > 5 && flavor == activeFlavors.get(5))
	        		return new ByteArrayInputStream(new HtmlExporter2().toHtml(doc).getBytes("UTF-16"));
			    else return TextExporter.export(doc, false);
			} catch (Throwable t) {
				// A failure in any exporter, even an Error, yields null instead of an exception.
				return null;
				}
		}

    public static void copyToClipboard(PropertyMap document) {
        // A blank document leaves the clipboard unchanged; the null owner means no lost-ownership
        // callback.
        if (!PropertyMap.isBlank(document)) {
            Transferable transferable = new DocTransfer(document, false);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
        }
    }
}
