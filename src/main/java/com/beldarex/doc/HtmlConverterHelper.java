/*
 * Static clipboard helpers for the editor. They drop blank paragraphs from converted HTML, swap
 * fonts this system lacks in pasted text, offer a document in two flavours at once, and turn
 * dropped file lists or file URLs into files and paths. The installed font names are read once and
 * kept in a static set that every later paste uses.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers of the editor's clipboard: pasted HTML made fit for the document, a document put on
 * the clipboard, and the file lists and file URLs of drops.
 */
public class HtmlConverterHelper {
	/**
	 * Filled on the first call of fillHtmlFormat and kept for the rest of the run.
	 */
	private static Set fontNames;

	/**
	 * A converted page made fit to paste: the empty paragraphs at its start and end are dropped,
	 * the rest stays as it is.
	 */
	public static Document2 normalize(Document2 doc) {
		// The size check always keeps at least one block, so a page made only of empty paragraphs
		// still yields one; for example blocks [empty, text, empty, empty] become [text].
		while (doc.blocks.size() > 1 && isEmpty((Block) doc.blocks.get(0)))
			doc.blocks.remove(0);
		while (doc.blocks.size() > 1 && isEmpty((Block) doc.blocks.get(doc.blocks.size() - 1)))
			doc.blocks.remove(doc.blocks.size() - 1);
		return doc;
	}

	private static boolean isEmpty(Block block) {
		// Empty means blank text and at most one child, and that child must be a plain run; a
		// paragraph holding one inline element is kept even when its text is blank.
		return block.toString().trim().length() == 0 && block.children.size() <= 1
				&& (block.children.size() == 0 || block.children.get(0) instanceof TextRun);
	}

	/**
	 * Puts the document on the clipboard: its content as one element for the designer, and its
	 * document XML as text for other programs.
	 */
	public static void copyDocument(Document2 doc) {
		PropertyMap shape = new PropertyMap(doc);
		shape.children.addAll(doc.blocks);
		shape.children.addAll(doc.shapes);
		// Both strings are built now, before the clipboard asks for them, so later edits to the
		// document do not change what was copied.
		final String shapeXml = KeywordBuilder.build(HeadingUtil.wrapElement(doc, shape));
		final String docXml = KeywordBuilder.toXml(doc).asXML();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { ClipFlavors.XDOC_SHAPES, DataFlavor.stringFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return Arrays.asList(getTransferDataFlavors()).contains(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				// The designer flavour is matched by identity and handed over as a one-entry
				// string array; plain text gets the whole document XML.
				if (flavor == ClipFlavors.XDOC_SHAPES)
					return new String[] { shapeXml };
				if (flavor.equals(DataFlavor.stringFlavor))
					return docXml;
				throw new UnsupportedFlavorException(flavor);
			}
		}, null);
	}

	/**
	 * Pasted HTML text in fonts this system lacks takes the document's default font, so it shows
	 * and measures as it will print.
	 */
	public static void fillHtmlFormat(Editor editor, Shape2 shape) {
		if (fontNames == null)
			fontNames = new HashSet(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
		for (int i = 0; i < shape.paragraphs.size(); i++) {
			ArrayList items = ((ChildLayer) shape.paragraphs.get(i)).items;
			for (int j = 0; j < items.size(); j++) {
				if (items.get(j) instanceof TextStyle) {
					TextRun run = ((TextStyle) items.get(j)).attrs;
					if (!fontNames.contains(run.fontName) && !fontNames.contains(XFont.toWinName(run.fontName)))
						run.fontName = XFont.defaultFontName;
				} else if (items.get(j) instanceof Shape2) {
					// Inline elements are walked depth first, so each nested shape is laid out
					// again before its parent is.
					fillHtmlFormat(editor, (Shape2) items.get(j));
				}
			}
		}
		for (int i = 0; i < shape.floatShapes.size(); i++)
			fillHtmlFormat(editor, (Shape2) shape.floatShapes.get(i));
		// Relayout comes after all font changes, so widths are measured with the fonts that will
		// actually be used.
		shape.relayout();
	}

	/** The files of a dropped text/uri-list ("file:" URIs, one a line), or null when it is not one. */
	public static List parseFileList(String text) {
		ArrayList files = new ArrayList();
		String[] lines = text.split("[\r\n]+");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Blank lines and lines starting with "#" are skipped. A single line that is not a
			// "file:" URI, or that does not convert to a file, makes the whole result null.
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			if (!line.startsWith("file:"))
				return null;
			try {
				files.add(new File(new URI(line)));
			} catch (Exception e) {
				return null;
			}
		}
		// A text with no file lines also gives null, never an empty list.
		return files.size() > 0 ? files : null;
	}

	/** The local path of a file URL, with its escapes undone. */
	public static String toFilePath(URL url) {
		try {
			return new File(url.toURI()).getPath();
		} catch (Exception e) {
			// A URL that is not a valid URI, such as one with raw spaces, or that names no local
			// file, falls back to the decoded URL path.
			return com.hg.util.HexUtil.decodeText(url.getPath());
		}
	}
}
