/*
 * An iText font mapper that embeds local font files with Identity-H encoding for the fonts the
 * pages are drawn with. A font is looked up first by its face name and then by candidate families
 * with a style suffix, where Java's logical names and the old PDF names map to lists of common
 * families. The font files are indexed once, recursively, from the usual system and user font
 * folders. When nothing matches, or the file cannot be loaded, DefaultFontMapper's standard
 * mapping is used.
 */
package com.beldarex.doc;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;

import java.awt.Font;
import java.io.File;

/**
 * Maps the fonts the pages are drawn with to the font files of this machine, embedded with
 * Unicode encoding, so the PDF keeps the text's fonts and any script they hold. Java's logical
 * fonts (Dialog, SansSerif, Serif, Monospaced, DialogInput) take the first of some common
 * families found; a font with no file found falls back to iText's standard fonts.
 */
public class FontMapper extends DefaultFontMapper {
	/**
	 * Built lazily by files() and shared by all instances.
	 */
	private static DefaultFontMapper files;
	private static final String[] SANS = { "DejaVu Sans", "Arial", "Liberation Sans", "Noto Sans", "Microsoft YaHei", "SimHei" };
	private static final String[] SERIF = { "DejaVu Serif", "Times New Roman", "Liberation Serif", "Noto Serif", "SimSun" };
	private static final String[] MONO = { "DejaVu Sans Mono", "Courier New", "Liberation Mono", "Noto Sans Mono", "SimSun" };

	public BaseFont awtToPdf(Font font) {
		DefaultFontMapper names = files();
		// a family Java has not got is drawn in Dialog, which getFamily then names
		String[] families = logical(font.getName());
		if (families == null)
			families = logical(font.getFamily());
		if (families == null)
			families = new String[] { font.getFamily(), font.getName() };
		// The exact face name, such as "Arial Bold", is tried before any family with a suffix.
		BaseFontParameters p = names.getBaseFontParameters(font.getFontName());
		for (int i = 0; p == null && i < families.length; i++)
			p = styled(names, families[i], font.getStyle());
		if (p != null) {
			try {
				// Identity-H with embedding keeps any script the file covers; a file that fails to
				// load is ignored and the fallback is used.
				return BaseFont.createFont(p.fontName, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, null, null);
			} catch (Exception e) {
			}
		}
		// Reached when no file matched or loading failed.
		return super.awtToPdf(font);
	}

	private static String[] logical(String name) {
		// Compared in lower case, so "SansSerif" and "sansserif" are the same; Helvetica,
		// TimesRoman and Courier share the lists of the logical fonts.
		name = name.toLowerCase();
		if (name.equals("serif") || name.equals("timesroman"))
			return SERIF;
		if (name.equals("monospaced") || name.equals("dialoginput") || name.equals("courier"))
			return MONO;
		if (name.equals("sansserif") || name.equals("dialog") || name.equals("helvetica"))
			return SANS;
		return null;
	}

	/** The face of family in style, else the family's plain face. */
	private static BaseFontParameters styled(DefaultFontMapper names, String family, int style) {
		String[] suffixes;
		if (style == (Font.BOLD | Font.ITALIC))
			suffixes = new String[] { " Bold Italic", " Bold Oblique" };
		else if (style == Font.BOLD)
			suffixes = new String[] { " Bold" };
		else if (style == Font.ITALIC)
			suffixes = new String[] { " Italic", " Oblique" };
		else
			suffixes = new String[] { "", " Regular", " Book" };
		// Arial in bold tries "Arial Bold", and then the plain names "Arial", "Arial Regular" and
		// "Arial Book".
		for (int i = 0; i < suffixes.length; i++) {
			BaseFontParameters p = names.getBaseFontParameters(family + suffixes[i]);
			if (p != null)
				return p;
		}
		// A missing styled face falls back to the plain face, and the recursion ends there because
		// the plain style returns null.
		return style == Font.PLAIN ? null : styled(names, family, Font.PLAIN);
	}

	/** The font files of the system's and the user's font folders, read once, by font name. */
	private static synchronized DefaultFontMapper files() {
		if (files == null) {
			files = new DefaultFontMapper();
			String user = System.getProperty("user.home");
			// A folder that does not exist, including one built from an unset WINDIR, gives no
			// listing and is skipped.
			String[] dirs = { System.getenv("WINDIR") + "/Fonts", "/usr/share/fonts", "/usr/local/share/fonts",
					user + "/.fonts", user + "/.local/share/fonts", "/Library/Fonts", "/System/Library/Fonts",
					user + "/Library/Fonts", System.getProperty("java.home") + "/lib/fonts" };
			for (int i = 0; i < dirs.length; i++)
				insertTree(files, new File(dirs[i]));
		}
		return files;
	}

	private static void insertTree(DefaultFontMapper mapper, File dir) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		// Each folder is registered by itself and its subfolders by recursion, so fonts nested at
		// any depth are indexed.
		mapper.insertDirectory(dir.getPath());
		for (int i = 0; i < list.length; i++)
			if (list[i].isDirectory())
				insertTree(mapper, list[i]);
	}
}
