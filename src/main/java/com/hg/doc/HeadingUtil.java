/*
 * Collects static helpers used around document loading, saving and layout. File access goes
 * through openDocument and openStream, which read "./" paths from the base directory, then an open
 * archive, then the local disk, and pass other paths to DocExporter or UrlResource. Format
 * handling relies on the extension lists built once in the static block, on the extension chains
 * in saveAs, and on detectFormat, which reads the stream header and then looks inside zip files.
 * The remaining helpers walk ContentNode trees to restyle, re-own, finish or collect boxes. Shared
 * state lives in static fields (useBaseDir, archive, the per-thread base dir, maxLoop, saasMode),
 * and maxLoop keeps -1 until loadConfig runs.
 */
package com.hg.doc;

import com.beldarex.doc.Block;
import com.beldarex.doc.ContentNode;
import com.beldarex.doc.DocExporter;
import com.beldarex.doc.DocPrep;
import com.beldarex.doc.DocRunner;
import com.beldarex.doc.Document2;
import com.beldarex.doc.FormatRegistry;
import com.beldarex.doc.InputElement;
import com.beldarex.doc.JsonCodec;
import com.beldarex.doc.KeywordBuilder;
import com.beldarex.doc.PageLayout;
import com.beldarex.doc.PropertyMap;
import com.beldarex.doc.Res;
import com.beldarex.doc.TableBox;
import com.beldarex.doc.TableCell;
import com.beldarex.doc.TextRun;
import com.beldarex.doc.XFont;
import com.hg.sql.SqlSession;
import com.hg.swing.Resource;
import com.hg.util.HgException;
import com.hg.util.HgLogger;
import com.hg.util.HexUtil;
import com.hg.util.IndexUtil;
import com.hg.util.HttpUtil;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;
import com.hg.util.UrlResource;
import com.hg.util.XmlUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;

/**
 * Utility functions for heading-level formatting and document-related operations.
 */
public class HeadingUtil {

    // config
    public static String homePage = "http://www.docs.example";
    /**
     * Filled once by the static block: the built-in list, then ExtraFormats additions, then
     * FormatRegistry reader names. getAllExtensions hands out this same array.
     */
    private static String[] allExtensions;
    private static String openExtensionsText;
	private static String[] openExtensions;
	private static String allExtensionsText;
	
    /**
     * When true, "./" paths in openDocument and openStream resolve under getBaseDir() and are
     * checked before archive.
     */
    public static boolean useBaseDir = false;
    /**
     * When set and open, and useBaseDir is false, "./" paths are extracted from this archive into
     * memory instead of read from disk.
     */
    public static DocArchive archive = null; 
    /**
     * Holds the same text as the "./" literal that openDocument and openStream test for.
     */
    public static final String localPrefix = "./";

    static {
        // Runs at class load, so ExtraFormats and FormatRegistry are read at that moment. Reader
        // names registered later are not picked up.
        String[] exts = {"xdoc", "jdoc", "doc", "docx", "epub", "rtf", "html", "htm", "txt", 
    		"ppt", "pptx", "xls", "xlsx", "zip", "pdf", "jar", "jpd", "csv", "gif", 
    		"png", "jpg", "svg", "wps", "dot", "fpd", "md"};
        if (ExtraFormats.allExtensions.length > 0) {
        	allExtensions = new String[exts.length + ExtraFormats.allExtensions.length];
			System.arraycopy(exts, 0, allExtensions, 0, exts.length);
			System.arraycopy(ExtraFormats.allExtensions, 0, allExtensions, exts.length, ExtraFormats.allExtensions.length);
        } else {
	        allExtensions = exts;
        }
        // A null readerNames array is skipped, and reader names are appended after all the fixed
        // extensions.
        String[] exts2 = FormatRegistry.readerNames;
        if (exts2 != null) {
        	String[] newExts = new String[allExtensions.length + exts2.length];
        	System.arraycopy(allExtensions, 0, newExts, 0, allExtensions.length);
    		System.arraycopy(exts2, 0, newExts, allExtensions.length, exts2.length);
            allExtensions = newExts;
        }
        // The joined text is computed once here. getAllExtensionsText returns it and does not
        // rebuild it.
        allExtensionsText = HexUtil.join((Object[]) allExtensions);
        
        String[] openExts = new String[] {"xdoc", "jdoc", "pdf", "docx", "fpd", "zip", "epub", "jar", "jpd", 
        		"rtf", "xls", "ppt", "csv", "txt", "html", "swf", "emf", "svg", "gif", "jpg", "png", "wps", "dot"
        };
        
        // Built like allExtensions, but without FormatRegistry reader names.
        if (ExtraFormats.openExtensions.length > 0) {
        	openExtensions = new String[openExts.length + ExtraFormats.openExtensions.length];
			System.arraycopy(openExts, 0, openExtensions, 0, openExts.length);
			System.arraycopy(ExtraFormats.openExtensions, 0, openExtensions, openExts.length, ExtraFormats.openExtensions.length);
        } else {
	        openExtensions = openExts;
        }
        openExtensionsText = HexUtil.join((Object[]) openExtensions);
    }
    
    /**
     * Escape the slash in the path, replace with '_'.
     */
    public static String escapeSlash(String path) {
    	// For example "a/b/c.xdoc" becomes "a_b_c.xdoc".
    	return HexUtil.replace(path, "/", "_");
    }
    
    /**
     * Copies a box into the doc through its XML form.
     */
    public static ContentNode wrapElement(Document2 doc, ContentNode element) {
        return KeywordBuilder.createBox(doc, KeywordBuilder.toElement(element));
    }
    
    /**
     * Parses a PropertyMap from a string.
     */
    public static PropertyMap parseBox(Document2 doc, String sBox) {
        // sBox must not be null. Text starting with neither "<" nor "{" leaves node null, so the
        // result is null.
        PropertyMap box = null;
        ContentNode node = null;
        // Input starting with "<" is parsed as XML, and "{" as JSON using its first shape. Parse
        // errors and non-PropertyMap results give null.
        if (sBox.startsWith("<")) {
            try {
                node = KeywordBuilder.createBox(doc, XmlUtil.parseText(sBox).getRootElement());
            } catch (Exception ex) { 
            	}
        } else if (sBox.startsWith("{")) {
            try {
                Document2 jdoc = JsonCodec.parse(sBox);
                if (jdoc.shapes.size() > 0)
                	node = (ContentNode)jdoc.shapes.get(0);
            } catch (Exception ex) {
            }
        }
        // A JSON doc with no shapes also gives null here.
        if (node != null && node instanceof PropertyMap)
        	box = (PropertyMap)node;
        return (box);
    }
    
    public static String[] getAllExtensions() {
        return allExtensions;
    }
    
    public static String[] getOpenExtensions() {
        return (HeadingUtil.openExtensions);
    }
	
	/**
	 * Returns the text joined in the static block.
	 */
	public static String getOpenExtensionsText() {
		if (openExtensions == null)
			getOpenExtensions();
		return openExtensionsText;
	}
    
	public static String getAllExtensionsText() {
		if (allExtensions == null)
			getAllExtensions();
		return allExtensionsText;
	}

    /**
     * Opens as a xdoc file.
     */
    public static Document2 openDoc(String filePath) throws Exception {
    	// An empty format lets openDocument guess from the extension, or retry with "*".
    	return openDocument(filePath, "");
    }
    
    /**
     * Opens as a xdoc file.
     */
    public static Document2 openDocument(String filePath, String format) throws Exception {
        // For "./" paths the order is base directory, then open archive, then local file. Any
        // other path goes straight to DocExporter.
        if (filePath.startsWith("./")) {
        	// resolveBasePath rejects ".." segments before the base dir is prepended.
        	if (useBaseDir)
        		return DocExporter.parseDocument(resolveBasePath(filePath.substring("./".length())));
            // The whole entry is buffered in memory before parsing.
            if (archive != null && archive.isOpen()) {
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	archive.extract(baos, filePath.substring("./".length()));
            	// Example: "./img/logo.png" with an empty format reads as "png". A name with no
            	// dot is read as text.
            	if (format == null || format.length() == 0) {
            		if (filePath.indexOf(".") >= 0)
            			format = filePath.substring(filePath.lastIndexOf(".") + 1);
            		else
            			format = HeadingUtil.EXT_TXT;
            	}
            	return (DocExporter.readDocument(new ByteArrayInputStream(baos.toByteArray()), format));
            }
           	// The stripped name goes through resolvePath, so "./_Note.txt" opens "_note.txt" when
           	// the name is plain.
           	return openDoc(resolvePath(filePath.substring("./".length())));
        }
		// With no format given, a failed parse is retried once with "*". With an explicit format
		// the error is rethrown.
		try {
			return DocExporter.parseDocumentAs(filePath, format);
		} catch (Exception e) {
			if (format == null || format.length() == 0)
				return DocExporter.parseDocumentAs(filePath, "*");
			else
				throw e;
        }
    }
    
    /**
     * Opens the document at path, a path relative to basePath when basePath is given.
     */
    public static Document2 loadDocument(String path, String basePath) throws Exception {
    	// The resolved path goes through openDoc, so an empty format and the same fallbacks apply.
    	return openDoc(UrlResource.resolve(path, basePath, "", null));
    }
    
    private static String resolvePath(String url) {
    	// A leading "_" marks an imported name, which is rewritten through toSafeFileName. Other
    	// names pass through unchanged.
    	if (url.startsWith("_"))
    		url = toSafeFileName(url.substring(1));
    	return url;
    }
    
    private static String resolveBasePath(String url) throws IOException {
    	String path = resolvePath(url);
    	// Splits on both "/" and "\" so that a ".." segment is caught with either separator.
    	// Example: "a/../b.xdoc" throws an IOException.
    	String[] parts = path.split("[/\\\\]");
    	for (int i = 0; i < parts.length; i++) {
    		if (parts[i].equals(".."))
    			throw new IOException("Invalid path: " + url);
    	}
    	// Joined with no separator added, so a base dir of "/data/" and "x.xdoc" give
    	// "/data/x.xdoc".
    	return getBaseDir() + path;
    }
    
    /**
     * Saves doc in the format given by the file extension.
     */
    public static void saveAs(Document2 doc, String file) throws HgException {
        // Matching is case-insensitive, and the first branch that matches wins. With no dot at
        // all, the default "xdoc" stays.
        String format = EXT_XDOC;
        if (file.toLowerCase().endsWith("." + EXT_XDOC)) {
            format = EXT_XDOC;
        } else if (file.toLowerCase().endsWith(".xls")) {
        	format = "xls";
        } else if (file.toLowerCase().endsWith(".txt")) {
        	format = "txt";
        } else if (file.toLowerCase().endsWith(".html") || file.toLowerCase().endsWith(".htm")) {
        	format = "html";
        } else if (file.toLowerCase().endsWith(".jar")) {
    		format = "jar";
        } else if (file.toLowerCase().endsWith(".mht")) {
    		// The format is everything after the first dot of the file name. For example
    		// "report.web.mht" gives "web.mht".
    		String fileName = new File(file).getName();
    		format = fileName.substring(fileName.indexOf('.') + 1);
    	} else if (file.toLowerCase().endsWith(".pdf")) {
        	format = "pdf";
        } else if (file.toLowerCase().endsWith(".jpeg") || file.toLowerCase().endsWith(".jpg")) {
        	format = "jpg";
        } else if (file.toLowerCase().endsWith(".rtf") || file.toLowerCase().endsWith(".doc")) {
        	format = "rtf";
        } else if (file.toLowerCase().endsWith(".b.png")) {
        	format = "b.png";
        } else if (file.toLowerCase().endsWith(".png")) {
        	format = "png";
        } else if (file.toLowerCase().endsWith(".gif")) {
        	format = "gif";
        } else if (file.toLowerCase().endsWith(".xaml")) {
        	format = "xaml";
        } else if (file.toLowerCase().endsWith(".ppt")) {
        	format = "ppt";
        } else if (file.toLowerCase().endsWith(".zip")) {
    		String fileName = new File(file).getName();
    		format = fileName.substring(fileName.indexOf('.') + 1);
        } else if (file.indexOf(".") > 0) {
            format = file.substring(file.lastIndexOf(".") + 1).toLowerCase();
        }
        
        // Exports with an empty option map.
        DocExporter.exportTarget(doc, file, format, new HashMap());
    }

    /**
     * Opens a URL and returns the input stream. 
     */
    public static InputStream openStream(String path) throws Exception {
    	InputStream is = null; 
        // Uses the same precedence as openDocument for "./" paths: base directory, then archive,
        // then local file via resolvePath.
        if (path.startsWith("./")) {
        	if (useBaseDir)
        		return new UrlResource(resolveBasePath(path.substring("./".length()))).getInputStream();
            if (archive != null && archive.isOpen()) {
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	archive.extract(baos, path.substring("./".length()));
            	return new ByteArrayInputStream(baos.toByteArray());
            }
            is = new FileInputStream(resolvePath(path.substring("./".length())));
        } else {
        	is = new UrlResource(path).getInputStream();
        }
        // Only the disk and URL streams get wrapped here. The base-dir and archive branches return
        // earlier, and the archive branch returns an in-memory stream.
        return new BufferedInputStream(is);
    }
    
    /**
     * Loads a Document2 from a configuration name.
     * 
     * @param name conf filename
     */
    public static Document2 loadConfDoc(String name) {
    	// A missing conf file is first seeded from the bundled class resource of the same name.
    	// Copy errors are ignored.
    	String path = UrlResource.getConfDir() + "/" + name;
    	if (!new File(path).exists()) {
    		FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                HttpUtil.copy(new UrlResource("class://com.hg.doc.XDoc/conf/" + name).getInputStream(), fos);
            } catch (Exception e) {
            } finally {
            	if (fos != null)
            		try { fos.close(); } catch (Exception e) { }
            }
        }
        Document2 doc = null;
		// loadConfStream finds the file already present, unless the copy above failed. An
		// unreadable or unparsable file gives an empty Document2 instead of an error.
		try {
			doc = KeywordBuilder.parse(loadConfStream(name));
		} catch (Exception e) {
			doc = new Document2();
		}
		// The conf path is kept even when parsing failed, so a later save writes to the conf file.
		doc.source = path; // save path for saving
    	return doc;
    }
    
    /**
     * Load config XML.
     */
    public static InputStream loadConfStream(String name) throws FileNotFoundException {
    	// Seeds the file from the bundled resource exactly as loadConfDoc does.
    	String path = UrlResource.getConfDir() + "/" + name;
    	if (!new File(path).exists()) {
    		FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                HttpUtil.copy(new UrlResource("class://com.hg.doc.XDoc/conf/" + name).getInputStream(), fos);
            } catch (Exception e) {
            } finally {
            	if (fos != null)
            		try { fos.close(); } catch (Exception e) { }
            }
        }
    	// Throws FileNotFoundException when neither the conf file nor the bundled copy could be
    	// provided.
    	return new FileInputStream(path);
    }
    
    /**
     * Checks that the extension is supported.
     * @param extension
     * @return whether it is supported
     */
    public static boolean isSupportedExtension(String extension) {
        // Exact, case-sensitive match against the combined list. The text extensions and
        // registered readers are checked next.
        String[] passExts = getAllExtensions();
        for (int i=0; i<passExts.length; i++) {
            if (extension.equals(passExts[i]))
                return true;
        }
        return isTextExtension(extension);
    }
    
    /**
     * Whether it is a text or plugin file.
     */
    public static boolean isTextExtension(String extension) {
        // Also accepts any extension FormatRegistry has a reader for, including ones registered
        // after class load.
        for (int i=0; i<textExtensions.length; i++) {
            if (extension.equals(textExtensions[i]))
                return true;
        }
        if (FormatRegistry.findReader(extension) != null)
        	return true;
        return false;
    }
    
    private static String[] textExtensions = { "txt", "log", "bat", "sh", 
    	"java", "c", "h", "cpp", "bas", "js", "jsp", "asp", "sql", "xml", "ini" };
    
    /**
     * Checks whether the file is an xdoc file or a zip whose first entry is one.
     */
    public static boolean isXdocFile(String file) {
    	// Case-sensitive suffix test. For a zip, only the first entry's name counts, and an empty
    	// zip or unreadable URL gives false through the catch.
    	if (file.endsWith(".xdoc")) {
    		return true;
    	} else if (file.endsWith(".zip")) {
    		try {
    			ZipInputStream zis = new ZipInputStream(new UrlResource(file).getInputStream());
    			ZipEntry entry = zis.getNextEntry();
    			zis.close();
    			return entry.getName().endsWith(".xdoc");
    		} catch (Exception e) {
    			return false;
    		}
    	} else {
    		return false;
    	}
    }

    /**
     * Creates thumbnail image for a doc.
     */
    private static final int thumbSize = 320;
    /**
     * A "thumb" doc property names an image to use. Without it, the first page is rendered.
     */
    public static BufferedImage createThumbnail(Document2 doc) {
        BufferedImage image = null;
        String fileUrl = StringUtil.getString(doc.properties, "thumb", "");
        try {
            if (fileUrl.length() > 0) {
                image = ImageLoader.resolveImage(doc, fileUrl);
            } else {
                image = renderPage(doc);
            }
        } catch (Exception e) {
            // Any failure yields a blank 320 x 320 image, still passed through scaleDown.
            image = new BufferedImage(thumbSize, thumbSize, BufferedImage.TYPE_INT_RGB); 
        }
        // Scaling is applied to both the loaded and the rendered image.
        image = ImageLoader.scaleDown(image, thumbSize);
        return image;
    }
    
    /**
     * Moves the origin point to 0, 0.
     * @param box the PropertyMap whose child shapes are shifted so the top-left one sits at the origin
     */
    public static void normalizeOrigin(PropertyMap box) {
        // Two passes: first find the smallest left and top over PropertyMap children only, then shift
        // them. Example: children at (30,50) and (10,80) move to (20,0) and (0,30). Other children
        // are neither counted nor moved.
        Point origin = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        for(int i=0; i<box.children.size(); i++) {
            if (!(box.children.get(i) instanceof PropertyMap))
                continue;
            PropertyMap child = (PropertyMap)box.children.get(i);
            if (child.left < origin.x)
                origin.x = child.left;
            if (child.top < origin.y)
                origin.y = child.top;
        }
        // With no PropertyMap children, this loop moves nothing, so the MAX_VALUE origin is never
        // subtracted.
        for(int i=0; i<box.children.size(); i++) {
            if (!(box.children.get(i) instanceof PropertyMap))
                continue;
            PropertyMap child = (PropertyMap)box.children.get(i);
            child.left -= origin.x;
            child.top -= origin.y;
        }
    }

	/**
	 * Logs the error, then builds a document describing it from message, class name and stack
	 * trace.
	 */
	public static Document2 errorDoc(Throwable e) {
        HgLogger.error(e.getMessage(), e);
		Map ps = new HashMap();
		ps.put("message", e.getMessage());
		ps.put("name", e.getClass().getName());
		ps.put("stack", HgException.getStackTraceMsg(e));
        try {
        	// Fills the conf/error.xdoc template with the three values in ps.
        	return DocRunner.runDocument(null, KeywordBuilder.parse(Res.getResStream("conf/error.xdoc")), ps);
        } catch (Exception ex) {
        	// If the template cannot be loaded or run, the stack trace alone is shown as text.
        	return HeadingUtil.createTextDoc((String)ps.get("stack")); 
        }
	}

	/**
	 * Builds a one-paragraph doc holding a single TextRun with the given text.
	 */
	public static Document2 createTextDoc(String text) {
		Document2 doc = new Document2();
		Block paragraph = new Block(doc);
		doc.blocks.add(paragraph);
		TextRun textBox = new TextRun(doc);
		textBox.text = text;
		paragraph.children.add(textBox);
		return doc;
	}
    
    /**
     * Collects first level boxes of doc as cells.
     */
    public static List collectCells(Document2 doc) {
    	// Top-level shapes come first, then the children of each paragraph in order.
    	ArrayList cells = new ArrayList();
    	for (int i = 0; i < doc.shapes.size(); i++)
    		cells.add(toCell((ContentNode)doc.shapes.get(i)));
    	for (int i = 0; i < doc.blocks.size(); i++) {
    		Block para = (Block)doc.blocks.get(i);
    		for (int j = 0; j < para.children.size(); j++) {
    			// A paragraph holding only one empty TextRun contributes no cell.
    			if (para.children.size() == 1 && para.children.get(0) instanceof TextRun && 
    					((TextRun)para.children.get(0)).text.length() == 0)
    				continue;
    			cells.add(toCell((ContentNode)para.children.get(j)));
    		}
    	}
    	return cells;
    }

	private static TableBox toCell(ContentNode node) {
		TableBox cell = null;
		// An existing TableBox is used as is. A PropertyMap's size is its one row and column. A
		// TextRun is wrapped in a shape and a paragraph, 24 high and 96 wide. Any other box becomes
		// an empty table.
		if (node instanceof TableBox) {
			cell = (TableBox)node;
		} else if (node instanceof PropertyMap) {
			PropertyMap shape = (PropertyMap)node;
			// For example, a 200 x 50 shape becomes a table with rowHeights "50" and colWidths
			// "200" whose single cell holds the shape.
			cell = new TableBox(shape.document);
			cell.rowHeights = String.valueOf(shape.height);
			cell.colWidths = String.valueOf(shape.width);
			cell.children.add(new TableCell(shape));
		} else {
			cell = new TableBox(node.document);
			if (node instanceof TextRun) {
				PropertyMap shape = new PropertyMap(node.document);
				// the size ExcelExporter2 takes for a cell without one
				cell.rowHeights = "24";
				cell.colWidths = "96";
				Block para = new Block(node.document);
				para.children.add(node);
				shape.children.add(para);
				cell.children.add(new TableCell(shape));
			}
		}
		return cell;
	}
    
    /**
     * Converts other ContentNode to Doc node. 
     */
    public static ContentNode toDocNode(Document2 doc, ContentNode e) {
		return KeywordBuilder.createBox(doc, KeywordBuilder.toElement(e));
	}

	/**
	 * Font sizes for heading levels 1 to 6, in that order.
	 */
	private static int[] fontSizes = { 29, 24, 21, 20, 18, 16 }; 

	/**
	 * Level 2 gives 24. Level 0 and any level above 6 give the default size. Levels are expected
	 * from 0 upward.
	 */
	public static int headingFontSize(int level) {
		return (level == 0 || level > fontSizes.length) ? 
				XFont.defaultFontSize : fontSizes[level - 1];
	}
	
	/**
	 * Levels 1 to 5 get the font size rounded down to even, so level 1 gives 28 and level 3 gives
	 * 20. Level 0 and level 6 or above get 0.
	 */
	public static int headingSpacing(int level) {
		int spacing = 0;
		if (level > 0) {
			if (level < fontSizes.length) {
				spacing = fontSizes[level - 1] / 2 * 2;
			} else if (level > 0 && level < fontSizes.length) {
				spacing = 4;
			} 
		}
		return spacing;
	}

	public static void setHeadingLevel(Block paragraph, int level) {
		paragraph.headingLevel = level;
		// Font changes apply only to a paragraph with exactly one TextRun; spacing is always
		// reset.
		if (paragraph.children.size() == 1 && 
				paragraph.children.get(0) instanceof TextRun) {
			TextRun text = (TextRun)paragraph.children.get(0);
			// Heading levels use the title font. Level 0 returns to the default font, size and
			// bottom alignment.
			text.fontName = level != 0 ? XFont.titleFontName : XFont.defaultFontName;
			text.fontSize = headingFontSize(level);
			text.verticalAlign = (level == 0) ? "bottom" : "center";
		}
		// Runs even when the font step was skipped, so mixed paragraphs still get heading spacing.
		paragraph.lineSpacing = headingSpacing(level);
	}
	
    /** 
     * Screen resolution in dots per inch.
     */
    public static final float screenDpi = 96.0f;
    /**
     * Renders the first page scaled to fit the thumbnail size.
     */
    public static BufferedImage renderPage(Document2 doc) {
        // Lays out the doc for printing so that page 0 can be drawn.
        DocPrep builder = new DocPrep(doc, true);
        PageLayout size = doc.getPageLayout();
        int width = size.getWidth();
        int height = size.getHeight();
        // Keeps a zero page size from producing a zero-sized image.
        if (width == 0) width = 1;
        if (height == 0) height = 1;
        double scale = 1.0;
    	// The longer side is fitted to 320. For example 640 x 480 gives scale 0.5 and a 320 x 240
    	// image. Pages already within 320 keep scale 1.
    	if (width > thumbSize || height > thumbSize) {
    		if (width > height)
    			scale = (double)thumbSize / width;
    		else
    			scale = (double)thumbSize / height;
        }
        BufferedImage image = new BufferedImage(
                (int)(width * scale),
                (int)(height * scale),
                BufferedImage.TYPE_INT_RGB
                );
        Graphics2D g = image.createGraphics();
        ImageLoader.setFastRenderHints(g); 
        g.setColor(Color.WHITE);
        // The background is filled before scaling, in image pixels, so the full image is white.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.scale(scale, scale);
        
        //Call the Printable interface to render the first page 
        try {
            // Draws page index 0 through the Printable interface. A PrinterException leaves the
            // white image.
            builder.print(g, null, 0);
        } catch (PrinterException e) {
        }
        g.dispose();
        return image;
    }

	/**
	 * Recurses through every child, and calls finish only on PropertyMap nodes.
	 */
	public static void finishElements(ContentNode container) {
        for (int i = 0; i < container.children.size(); i++) {
        	ContentNode node = (ContentNode)container.children.get(i);
        	// Post-order: children are finished before their parent PropertyMap.
        	finishElements(node);
        }
        if (container instanceof PropertyMap)
        	( (PropertyMap)container).finish();
    }

	/**
	 * Stays -1 until loadConfig runs, and getMaxLoop returns it as is.
	 */
	private static int maxLoop = -1;
	private static boolean saasMode = false;
	public static final String EXT_XDOC = "xdoc";
	public static final String EXT_TXT = "txt";
	public static final String EXT_HTML = "html";
	public static final String EXT_RTF = "rtf";
	public static final String EXT_DOC = "doc";
	public static final String EXT_DOCX = "docx";
	
	public static void loadConfig() {
		String loopString = SysMgr.getProperty("doc.maxLoop", "");
		// An empty or non-numeric doc.maxLoop property falls back to 10000 via IndexUtil.toInt.
		HeadingUtil.maxLoop = IndexUtil.toInt((Object) loopString, 10000);
        String saas = SysMgr.getProperty("doc.saas", "false");
		HeadingUtil.saasMode = IndexUtil.toBoolean(saas);
	}
	
	/**
	 * True only when the "firstPage" property says so. A missing key gives false.
	 */
	public static boolean isFirstPage(Map properties) {
		return StringUtil.getBoolean(properties, "firstPage", false);
	}
	
	public static Font createDefaultFont() {
		return XFont.createFont(
				XFont.defaultFontName, Font.PLAIN, XFont.defaultFontSize);
	}

	/**
	 * Qualify the path if possible.
	 */
	public static String qualifyPath(String path, Document dom) {
		// A relative path is placed under the root element, so "item/name" with root "report"
		// becomes "/report/item/name". Absolute paths and a null dom are left unchanged.
		if (!path.startsWith("/") && dom != null && dom.getRootElement() != null)
			path = "/" + dom.getRootElement().getName() + "/" + path;
		return path;
	}

	public static boolean sourceDefault = false; 
	public static boolean strictMode = false; 
	
	/**
	 * Reads "_source", with the caller's value as default.
	 */
	public static boolean isSourceWithDefault(Map properties, boolean source) {
		return StringUtil.getBoolean(properties, "_source", source);
	}
	
	/**
	 * Reads the _source flag, falling back to sourceDefault. 
	 */
	public static boolean isSource(Map properties) {
		return StringUtil.getBoolean(properties, "_source", sourceDefault);
	}
	
    private static final String[] knownExtensions = { "xdoc", "jdoc", "zip", "pdf", "docx", 
    	"jar", "jpd", "fpd", "epub", "png" };
    
	/**
	 * Exact, case-sensitive match, so "PDF" is not known.
	 */
	public static boolean isKnownExtension(String ext) {
		for(int i = 0; i < HeadingUtil.knownExtensions.length; i++)
    		if (HeadingUtil.knownExtensions[i].equals(ext))
    			return true;
    	return false;
	}
	
	/**
	 * Walks the tree recursively. TextRuns get the font and size change, and each Block gets its
	 * indent and line spacing shifted before its own children are visited.
	 */
	public static void adjustStyle(ContentNode parent, String fontName, int sizeAdj, int margin, 
			int startMargin, int endMargin) {
		for (int idx = 0; idx < parent.children.size(); idx++) {
			ContentNode child = (ContentNode)parent.children.get(idx);
			if (child instanceof TextRun) {
				TextRun text = (TextRun)child;
				if (fontName.length() > 0)
					text.fontName = fontName;
				text.fontSize += sizeAdj;
				// Sizes are clamped at 6. For example 8 with sizeAdj -4 becomes 6, not 4.
				if (text.fontSize < 6)
					text.fontSize = 6;
			} else if (child instanceof Block) {
				Block para = (Block)child;
				para.leftIndent += startMargin;
				para.leftIndent += endMargin;
				para.lineSpacing += margin;
				adjustStyle(child, fontName, sizeAdj, margin, startMargin, endMargin);
			} else {
				adjustStyle(child, fontName, sizeAdj, margin, startMargin, endMargin);
			}
		}
	}
	
	private static BufferedImage logoImage = null;
	public static BufferedImage getLogoImage() {
		// Loaded once from the "logo" icon and cached in the static field.
		if (logoImage == null) {
			logoImage = ImageLoader.toBufferedImage(Resource.getIcon("logo").getImage());
		}
		return logoImage;
	}
	
	/**
	 * Converts the doc to XML, through CSV when its first block starts with a table.
	 */
	public static Document toXmlDocument(Document2 doc) {
		// CSV conversion applies only when the first child of the first paragraph is a TableBox.
		// Anything else goes through KeywordBuilder.toXml.
		if (doc.blocks.size() > 0) {
			Block para = (Block)doc.blocks.get(0);
			if (para.children.size() > 0 && para.children.get(0) instanceof TableBox) {
				TableBox table = (TableBox)para.children.get(0);
				return XmlUtil.fromCsv(table.toString());
			}
		}
		return KeywordBuilder.toXml(doc);
	}
	
	public static boolean isSaas() {
		return HeadingUtil.saasMode;
	}
	
	public static void setSaas(boolean value) {
		HeadingUtil.saasMode = value;
	}

	public static int getMaxLoop() {
		return HeadingUtil.maxLoop;
	}
	
	public static final String refPrefix = "@:";
	
	/**
	 * "#" becomes a reference to the url, as "#" with "a.xdoc" giving "@:a.xdoc". Any other path
	 * is returned unchanged.
	 */
	public static String resolveRefPrefix(String path, String url) {
		if (path.equals("#"))
			return refPrefix + url;
		return path;
	}

	/**
	 * A per-thread base directory that overrides defaultBaseDir for the current thread only.
	 */
	public static ThreadLocal baseDirLocal = new ThreadLocal();
	public static String defaultBaseDir = "";
	
	public static String getBaseDir() {
		String baseDir = (String)baseDirLocal.get();
		return (baseDir != null) ? baseDir : HeadingUtil.defaultBaseDir;
	}
	
	public static String defaultTitle = "";
	public static final String[] attrNames = new String[]{ "name", "top", "left", 
		"width", "height", "row", "rowSpan", "col", "colSpan", "line" };

	/**
	 * Renders a doc and convert to BufferedImage.
	 */
	public static BufferedImage renderSizedImage(String docUrl, int width, int height) {
	    // Any failure in parsing, export or image decoding returns null.
	    try {
		    Document2 doc = DocExporter.parseDocument(docUrl);
		    // A single shape in an autosize doc with no paragraphs is stretched to the requested
		    // size at the origin.
		    if ("autosize".equals(doc.body.sizeMode) && doc.blocks.size() == 0 && doc.shapes.size() == 1) { // an element
		    	PropertyMap child = (PropertyMap)doc.shapes.get(0);
		    	child.left = 0; child.top = 0; child.width = width; child.height = height;
		    } else {
			    // Otherwise the page is set to the size, with 800 x 600 written as "800*600".
			    doc.setPageLayout(new PageLayout(doc, width + "*" + height));
		    }
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    // Renders to PNG bytes in memory and decodes them back into a BufferedImage.
		    DocExporter.writeImages(doc, "png", baos, new HashMap());
		    return ImageIO.read(new ByteArrayInputStream(baos.toByteArray()));
	    } catch (Exception e) {
	    	return null;
	    }
	}
	
	public static boolean isInlineContent(String value) {
		// JSON, XML, "text:" and "data:" values hold their content directly rather than naming a
		// file.
		if (value.startsWith("{") || value.startsWith("<") || value.startsWith("text:") || value.startsWith("data:"))
			return true;
		return false;
	}
	
	public static boolean isFormControl(PropertyMap element) {
		// Evaluated as InputElement, or an editable TableBox.
		if (element instanceof InputElement || element instanceof TableBox && 
				((TableBox)element).inputTable) {
			return true;
		}
		return false;
	}
	
	/**
	 * A plain rect without line colour or fill, nameless or a copied selection's "__blank" frame:
	 * it only holds its content.
	 */
	public static boolean isWrapper(PropertyMap element) {
		// The class must be exactly PropertyMap, so subclasses such as TableBox never count as
		// wrappers.
		return element.getClass() == PropertyMap.class && element.type.equals("rect") 
				&& (element.name.length() == 0 || isBlankTarget(element)) && element.color == null && element.fillColor == null;
	}
	
	/**
	 * A named form control, whose name identifies its value.
	 */
	public static boolean needsUniqueName(PropertyMap element) {
		// Unnamed form controls need no unique name.
		return element.name.length() > 0 && isFormControl(element);
	}
	
	public static boolean isBlankTarget(PropertyMap element) {
		// Matches "__blank" itself or any "__blank:" suffix such as "__blank:2".
		if (element.name.equals("__blank") || element.name.startsWith("__blank:"))
			return true;
		return false;
	}

	/**
	 * Convert name to a imported file name of pattern: _name.ext; e.g. _note.txt
	 */
	public static String toSafeFileName(String name) {
		// Without a dot the extension defaults to "xdat", so "Data" gives "_data.xdat". "Note.TXT"
		// gives "_note.txt" when HexUtil.isPlainName accepts "note".
		String ext = "xdat";
		name = name.toLowerCase();
		int pos = name.lastIndexOf('.');
		if (pos >= 0) {
			ext = name.substring(pos + 1);
			name = name.substring(0, pos);
		}
		// Names that HexUtil.isPlainName rejects are encoded through HexUtil.encode. The extension
		// is kept as is.
		if (!HexUtil.isPlainName(name))
			name = HexUtil.encode(name);
		StringBuffer buf = new StringBuffer("_");
		buf.append(name);
		buf.append(".");
		buf.append(ext);
		return buf.toString();
	}
	
	/**
	 * Whether a doc has no content.
	 */
	public static boolean isEmptyDoc(Document2 doc) {
		// Empty means no shapes, and either no paragraphs or a single paragraph that is empty or
		// holds one empty TextRun.
		if (doc.shapes.size() == 0 && 
				  (doc.blocks.size() == 0 || 
						  doc.blocks.size() == 1 && 
						  (((Block)doc.blocks.get(0)).children.size() == 0  || 
								  ((Block)doc.blocks.get(0)).children.size() == 1 && 
								  ((Block)doc.blocks.get(0)).children.get(0) instanceof TextRun && 
								  ((TextRun)((Block)doc.blocks.get(0)).children.get(0)).text.length() == 0
						  ))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Recursively sets the owning document on a node and all its descendants. A null node is
	 * ignored.
	 */
	public static void setOwnerDoc(ContentNode e, Document2 owner) {
		if (e != null) {
			e.document = owner;
			for (int i = 0; i < e.children.size(); i++)
				setOwnerDoc((ContentNode)e.children.get(i), owner);
		}
	}
	
	/**
	 * Detects file type of Microsoft Office formats and XML family.
	 * Detection of TXT file is unreliable.
	 */
	public static String detectFormat(BufferedInputStream bis) throws IOException {
		// Peeks at up to 4096 bytes and resets, so the caller's stream still starts at the
		// beginning. The stream must support mark.
		byte[] head = new byte[4096];
		bis.mark(head.length);
		int bytesRead = bis.read(head);
		bis.reset();
		
		// An empty stream is treated as text.
		if (bytesRead <= 0)
			return EXT_TXT;

		String format = sniffFormat(head);
		if (format == null) {
			return EXT_TXT;
		} else if (format.equals("zip")) {
			// DOCX, XLSX, PPTX, EPUB, JPD, FPD, ZIP
			bis.mark(Integer.MAX_VALUE); // unlimited
			// Reads every entry, and a later matching entry overrides an earlier result. Only the
			// mark set just above, with no size limit, lets the reset after the scan work.
			ZipInputStream zis = new ZipInputStream(bis); 
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;
				String fileName = entry.getName();
				// Each line of the content-type list is searched for the main part of a word,
				// spreadsheet or presentation package. The first hit stops the line loop.
				if (fileName.equals("[Content_Types].xml")) {
					// check the types
					BufferedReader in = new BufferedReader(new InputStreamReader(zis));
					String line;
					while ((line = in.readLine()) != null) {
						if (line.indexOf("/word/document.xml") > 0) {
							format = "docx";
							break;
						} else if (line.indexOf("/xl/workbook.xml") > 0) {
							format = "xlsx";
							break;
						} else if (line.indexOf("/ppt/presentation.xml") > 0) {
							format = "pptx";
							break;
						}
					}
				} else if (fileName.equals("META-INF/container.xml")) {
					format = "epub";
				} else if (fileName.equals("com/hg/jpd/viewer.cfg")) {
					format = "jpd";
				} else if (fileName.equals("1.swf")) {
					format = "fpd";
				}
			}
			// Rewinds to the first byte, so the caller can read the zip again.
			bis.reset();
			return format;
		} else if (format.equals("xml")) {
			// The head bytes are decoded in the platform charset, and only an svg or xdoc root tag
			// changes the generic "xml".
			String str = new String(head);
			if (str.indexOf("<svg") >= 0) {
				format = "svg";
			} else if (str.indexOf("<xdoc") >= 0) {
				format = "xdoc";
			}
		}
		return format;

	}

	/**
	 * Identify the format by the header.
	 */
	private static String sniffFormat(byte[] head) {
		// Only the first 16 bytes and the byte at 0x30 are read. The buffer is always 4096 long,
		// so short inputs just compare against trailing zeros.
		int b00 = u(head[0]); int b01 = u(head[1]); int b02 = u(head[2]); int b03 = u(head[3]); // basic
		int b04 = u(head[4]); int b05 = u(head[5]); int b06 = u(head[6]); int b07 = u(head[7]);
		int b08 = u(head[8]); int b09 = u(head[9]); int b10 = u(head[10]); int b11 = u(head[11]);
		int b12 = u(head[12]); int b13 = u(head[13]); int b14 = u(head[14]); int b15 = u(head[15]);
		if (b00 == 0xd0 && b01 == 0xcf && b02 == 0x11 && b03 == 0xe0) { // OLE compound document
			if (head[0x30] == 0x2b) {
				return "xls";
			} else if (head[0x30] == 0x01) {
				return "ppt";
			} else {
				return "doc";
			}
		} else if (b00 == '{' && b01 == '\\' && b02 == 'r' && b03 == 't' && b04 == 'f') {
			return "rtf";
		} else if (b00 == '%' && b01 == 'P' && b02 == 'D' && b03 == 'F' && b04 == '-') {
			return "pdf";
		} else if (b00 == 'P' && b01 == 'K' && b02 == 0x03 && b03 == 0x04) { // Office 2007, EPUB, JPD, ZIP
			return "zip";
		} else if (b00 == '<' && (b01 == '!' ||
				b01 == 'h' && b02 == 't' && b03 == 'm' && b04 == 'l' || // html
				b01 == 'h' && b02 == 'e' && b03 == 'a' && b04 == 'd' || // head 
				b01 == 'b' && b02 == 'o' && b03 == 'd' && b04 == 'y' || // body
				b01 == 'H' && b02 == 'T' && b03 == 'M' && b04 == 'L' || // HTML
				b01 == 'H' && b02 == 'E' && b03 == 'A' && b04 == 'D' || // HEAD 
				b01 == 'B' && b02 == 'O' && b03 == 'D' && b04 == 'Y' )) {
			return "html";
		} else if (b00 == '<' && b01 == '?' && b02 == 'x' && b03 == 'm' && b04 == 'l' && b05 == ' ') {
			return "xml";
		} else if (b00 == 0xef && b01 == 0xbb && b02 == 0xbf && b03 == '<' && b04 == '?' && b05 == 'x') { // UTF-8 BOM
			return "xml";
		} else if (b00 == 0xfe && b01 == 0xff && b02 == 0x00 && b03 == '<' && b04 == 0x00 && b05 == '?' && b06 == 0x00 && b07 == 'x') { // UTF-16 BOM
			return "xml";
		} else if (b00 == 0xff && b01 == 0xfe && b02 == '<' && b03 == 0x00 && b04 == '?' && b05 == 0x00 && b06 == 'x' && b07 == 0x00) { // UTF-16LE BOM
			return "xml";
		} else if (b00 == 0x00 && b01 == 0x00 && b02 == 0xfe && b03 == 0xff && 
				b04 == 0x00 && b05 == 0x00 && b06 == 0x00 && b07 == '<' && b08 == 0x00 && 
				b09 == 0x00 && b10 == 0x00 && b11 == '?' && b12 == 0x00 && b13 == 0x00 && 
				b14 == 0x00 && b15 == 'x') { // UTF-32 BOM
			return "xml";
		} else if (b00 == 0xff && b01 == 0xfe && b02 == 0x00 && b03 == 0x00 && 
				b04 == '<' && b05 == 0x00 && b06 == 0x00 && b07 == 0x00 && b08 == '?' && 
				b09 == 0x00 && b10 == 0x00 && b11 == 0x00 && b12 == 'x' && b13 == 0x00 && 
				b14 == 0x00 && b15 == 0x00) { // UTF-32LE BOM
			return "xml";
		} else if (b00 == 'G' && b01 == 'I' && b02 == 'F' && b03 == '8') {
			return "gif";
		} else if (b00 == 137 && b01 == 'P' && b02 == 'N' && b03 == 'G' && b04 == 13 && b05 == 10 && b06 == 26 && b07 == 10) {
			return "png";
		} else if (b00 == 0xff && b01 == 0xd8 && b02 == 0xff) {
            if (b03 == 0xe0) {
				return "jpeg"; // jpeg
            } else if (b03 == 0xe1 && 
            		b06 == 'E' && b07 == 'x' && b08 == 'i' && b09 == 'f' && b10 == 0x00) {
				return "jpeg"; // jpeg exchangeable image file (Exif)
            } else if (b03 == 0xee) {
				return "jpeg";
            }
        }
        // Unrecognized headers fall back to "txt".
        return "txt";
	}

	/**
	 * Unsigned byte.
	 */
	private static int u(byte value) {
		// Turns a signed byte into 0 to 255, so -1 becomes 255 and compares equal to 0xff.
		return value < 0 ? value + 256 : value;
	}

	/**
	 * Data-bound docs count as "report", and docs with form fields as "form". Both give
	 * "report,form", and a doc with neither still reports "report".
	 */
	public static String describeType(Document2 doc) {
		String type = "";
		if (doc.xdata != null || doc.xdataUrl.length() > 0)
			type = "report";
		if (hasForm(doc)) {
			if (type.length() > 0)
				type += ",";
			type += "form";
		}
		if (type.length() == 0)
			type = "report";
		return type;
	}

	public static boolean hasForm(Document2 doc) {
		if (!hasFormField(doc.blocks) && !hasFormField(doc.shapes))
			return false;
		return true;
	}

	/**
	 * Recursive search through children. The first input element or input table found ends it.
	 */
	private static boolean hasFormField(List boxes) {
		for (int idx = 0; idx < boxes.size(); idx++) {
			ContentNode box = (ContentNode)boxes.get(idx);
			if (box instanceof InputElement 
					|| box instanceof TableBox && ((TableBox)box).inputTable
					|| hasFormField(box.children)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only values with template tags and a non-null context are interpolated. An interpolation
	 * error returns the original value, and the session is closed either way.
	 */
	public static String evalDbTags(Document2 context, String value) {
		if (DocRunner.hasTemplateTag(value) && context != null) {
			SqlSession db = DocRunner.createContext(context);
			try {
				value = DocRunner.interpolate(db, value);
			} catch (Exception e) {
			} finally {
				try { db.close(); } catch (Exception e) { }
			}
		}
		return value;
	}

}
