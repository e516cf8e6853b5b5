/*
 * Static helpers for the designer's bars and menus. They build and fill the font-size, line-width
 * and line-style combos, and ask for files, links and button actions through dialogs. They also
 * open documents or links, either in new Editor frames or through the system Desktop. Project and
 * home folders come from SysMgr and UrlResource settings.
 */
package com.beldarex.doc;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;

import com.hg.doc.HeadingUtil;
import com.hg.swing.AppFileChooser;
import com.hg.swing.ComboItem;
import com.hg.swing.DialogUtil;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.RenderComboBox;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;
import com.hg.util.SysMgr;
import com.hg.util.UrlResource;

/**
 * Helpers of the designer.
 */
public class ComboUtils {
	/** Font sizes of the text bar; named (Chinese) sizes with their points. */
	private static final String[] SIZES = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28",
			"36", "48", "72" };
	/**
	 * Each pair is the shown name and its point size; create wraps them as ComboItems.
	 */
	private static final String[][] NAMED_SIZES = { { "\u521d\u53f7", "42" }, { "\u5c0f\u521d", "36" },
			{ "\u4e00\u53f7", "26" }, { "\u5c0f\u4e00", "24" }, { "\u4e8c\u53f7", "22" }, { "\u5c0f\u4e8c", "18" },
			{ "\u4e09\u53f7", "16" }, { "\u5c0f\u4e09", "15" }, { "\u56db\u53f7", "14" }, { "\u5c0f\u56db", "12" },
			{ "\u4e94\u53f7", "11" }, { "\u5c0f\u4e94", "9" } };
	/** Line widths (the first, "0", is no line) and line styles (dash numbers, double lines d, shadows s, gradients g). */
	private static final String[] WIDTHS = { "0", "1.0", "1.5", "2.0", "3.0", "4.0", "5.0", "6.0", "8.0" };
	private static final String[] STYLES = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "d1", "d2", "d3", "d4",
			"s1", "s2", "s3", "s4", "g1", "g2", "g3", "g4" };

	/**
	 * The current project's folder: the setting "doc.project", relative to the home folder; ""
	 * (no project) is the home folder itself.
	 */
	public static String currentProject() {
		// Returns "" when the setting is absent.
		return SysMgr.getProperty("doc.project", "");
	}

	/** The home folder of the program. */
	public static String homeDir() {
		return UrlResource.resolve("");
	}

	/** A file of one of the extensions, chosen starting at value; null when cancelled. */
	public static String chooseFile(Component owner, String[] extensions, String value) {
		AppFileChooser chooser = new AppFileChooser(owner);
		// The filter is set only when extensions are given; null or empty shows every file.
		if (extensions != null && extensions.length > 0)
			chooser.setFileFilter(new ExtensionFileFilter(extensions));
		// Only a non-empty local path is preselected; an http URL is not turned into a File.
		if (value != null && value.length() > 0 && !UrlResource.isHttpUrl(value))
			chooser.setSelectedFile(new File(value));
		// Cancel or closing the dialog gives null.
		if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile().getPath();
	}

	/** The font size combo: an empty first item, then the sizes (and the named sizes in Chinese); any size can be typed. */
	public static RenderComboBox create() {
		RenderComboBox box = new RenderComboBox();
		box.setEditable(true);
		box.addItem("");
		// Named sizes appear only in Chinese and come before the numeric sizes.
		if (Messages.isChinese())
			for (int i = 0; i < NAMED_SIZES.length; i++)
				box.addItem(new ComboItem(NAMED_SIZES[i][0], NAMED_SIZES[i][1]));
		for (int i = 0; i < SIZES.length; i++)
			box.addItem(SIZES[i]);
		return box;
	}

	/** Fills the line width combo. */
	public static void setupCombo(RenderComboBox box) {
		// Existing items are removed first, so refilling never duplicates entries.
		box.removeAllItems();
		for (int i = 0; i < WIDTHS.length; i++)
			box.addItem(WIDTHS[i]);
	}

	/** Fills the line style combo. */
	public static void setupStyle(RenderComboBox box) {
		box.removeAllItems();
		for (int i = 0; i < STYLES.length; i++)
			box.addItem(STYLES[i]);
	}

	/** Asks for the link of the text being edited and sets it; an empty link removes it. */
	public static void editLink(Editor editor, JComponent source) {
		// Cancel (null) changes nothing; the answer is trimmed, so blank input applies an empty
		// link.
		String href = DialogUtil.inputText(source, Messages.get("doc.Href"), "", FieldChoices.get(editor));
		if (href != null) {
			editor.getCurrentView().applyStyle("href", href.trim());
			editor.refreshView();
		}
	}

	/** Asks for the action of a button element ("href", "href\ntarget\nmethod", "act:..." or "js:..."). */
	public static void editAction(Editor editor, InputElement model, Component owner) {
		// The dialog starts from the current action, and cancel leaves href unchanged.
		String action = DialogUtil.inputText(owner, Messages.get("doc.Action"), model.href == null ? "" : model.href);
		if (action != null)
			model.href = action.trim();
	}

	/**
	 * Fills the menu with an item an entry of the list: choosing it calls open, its delete mark
	 * calls delete (the item's name is the entry's index).
	 */
	public static void fillMenu(ArrayList entries, JPopupMenu menu, ActionListener open, ActionListener delete) {
		for (int i = 0; i < entries.size(); i++) {
			// The index i identifies the entry for both the open and delete listeners.
			RecentMenuItem item = new RecentMenuItem(String.valueOf(entries.get(i)), i, delete);
			item.addActionListener(open);
			menu.add(item);
		}
	}

	/** Opens a document in a new designer window. */
	public static void openInNewWindow(String path, String format) {
		JFrame frame = new JFrame();
		// Disposing the frame on close ends only this window and leaves other windows open.
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		Editor editor = new Editor(frame);
		frame.setContentPane(editor);
		SwingUtil.decorate(frame);
		frame.setSize(1024, 768);
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
		// The document is loaded after the frame is shown.
		editor.open(path, format);
	}

	/** Opens the document at path (relative to basePath) in a new designer window. */
	public static void open(String path, String basePath) {
		// path is resolved against basePath, and the format comes from the resolved name.
		String location = UrlResource.resolve(path, basePath, null, null);
		openInNewWindow(location, DocExporter.formatOfName(location));
	}

	/**
	 * Follows a link of a viewed document: a web or mail link in the browser, a document in a new
	 * designer window, another file with the program of the system; a link inside the document
	 * (#anchor) is the viewer's.
	 */
	public static void openLink(Component owner, Component viewer, String href, String target) {
		// Null, empty and "#anchor" links do nothing here.
		if (href == null || href.length() == 0 || href.startsWith("#"))
			return;
		int hash = href.indexOf('#');
		// A local path loses its fragment, so "a.xdoc#p2" becomes "a.xdoc"; web links keep theirs.
		String location = hash > 0 && !UrlResource.isHttpUrl(href) ? href.substring(0, hash) : href;
		try {
			// mailto links go to browse like web links.
			if (UrlResource.isHttpUrl(location) || location.startsWith("mailto:")) {
				Desktop.getDesktop().browse(new URI(location));
			} else if (isDocument(location)) {
				openInNewWindow(location, DocExporter.formatOfName(location));
			} else {
				Desktop.getDesktop().open(new File(location));
			}
		} catch (Exception e) {
			DialogUtil.showError(owner, e);
		}
	}

	private static boolean isDocument(String location) {
		// The format from the name is compared case-insensitively with the open extensions; a null
		// list means no match.
		String format = DocExporter.formatOfName(location);
		String[] extensions = HeadingUtil.getOpenExtensions();
		for (int i = 0; extensions != null && i < extensions.length; i++)
			if (extensions[i].equalsIgnoreCase(format))
				return true;
		return false;
	}
}
