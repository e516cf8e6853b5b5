/*
 * Collects the Jpd documents handed out by addJpd and, on close, writes them into a zip on the
 * given output stream, each under ROOT plus its list position, followed by a viewer.cfg entry of
 * settings. When setWithViewer(true) was called, the manifest and the viewer's classes and texts
 * are written first. The viewer settings and document list are only read inside close, so all
 * addJpd, setViewerType and setWithViewer calls and all drawing must happen before it. close also
 * closes the output, so it is the last call.
 */
package com.hg.jpd;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a JPD package: a zip whose documents lie in the folders com/hg/jpd/0/, 1/, ... next to
 * com/hg/jpd/viewer.cfg. With the viewer included it is also a runnable jar: the viewer's classes
 * and a manifest naming ViewerMain, which shows the documents found on its own class path.
 */
public class JpdGraphics {

	/**
	 * The trailing slash lets ROOT + i + "/" build folder names and lets isViewerFile strip the
	 * prefix with substring.
	 */
	static final String ROOT = "com/hg/jpd/";
	private OutputStream output;
	/**
	 * Documents in the order added; a document's index here becomes its folder number, so the
	 * first is written under com/hg/jpd/0/.
	 */
	private ArrayList jpds = new ArrayList();
	private int viewerType = 0;
	private boolean withViewer = false;

	public JpdGraphics(OutputStream output) {
		this.output = output;
	}

	/**
	 * The caller draws into the returned Jpd; nothing is written until close.
	 */
	public Jpd addJpd(int width, int height) {
		return add(new Jpd(width, height));
	}

	Jpd add(Jpd jpd) {
		jpds.add(jpd);
		return jpd;
	}

	/**
	 * 0 classic page view, 1 slides, 2 slides without page list and navigation.
	 */
	public void setViewerType(int viewerType) {
		this.viewerType = viewerType;
	}

	public void setWithViewer(boolean withViewer) {
		this.withViewer = withViewer;
	}

	/**
	 * Writes the package and closes the output. viewer.cfg holds what JpdViewer.readSettings
	 * reads: view type, toolbar and navigator flags (the navigator when a document has headings),
	 * the two slide flags, the classic view's zoom state (fit width), the first position (page,
	 * x, y) and the navigator's width.
	 */
	public void close() throws IOException {
		ZipOutputStream zip = new ZipOutputStream(output);
		// The viewer goes first so META-INF/MANIFEST.MF is the zip's first entry, which is where
		// JarInputStream looks for a manifest.
		if (withViewer) {
			writeViewer(zip);
		}
		// True if any document has headings; it turns on the navigator flag and gives the
		// navigator 200 instead of 0 as its width.
		boolean headings = false;
		for (int i = 0; i < jpds.size(); i++) {
			((Jpd) jpds.get(i)).write(zip, ROOT + i + "/");
			headings |= ((Jpd) jpds.get(i)).hasHeadings();
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream cfg = new DataOutputStream(b);
		// The write order and types must match JpdViewer.readSettings field for field, or every
		// later value is read from the wrong bytes.
		cfg.writeInt(viewerType);
		cfg.writeBoolean(true);
		cfg.writeBoolean(headings);
		// Both slide flags are false only for viewer type 2, the slide view without page list and
		// navigation.
		cfg.writeBoolean(viewerType != 2);
		cfg.writeBoolean(viewerType != 2);
		// One int packs the zoom state: the fit-width mode times 100000, plus 100 in the lower
		// part.
		cfg.writeInt(PageGridView.MODE_FIT_WIDTH * 100000 + 100);
		// The first position is page 0 at x 0, y 0.
		cfg.writeInt(0);
		cfg.writeInt(0);
		cfg.writeInt(0);
		cfg.writeInt(headings ? 200 : 0);
		cfg.flush();
		putEntry(zip, ROOT + "viewer.cfg", b.toByteArray());
		// Closing the zip writes its central directory and also closes the output stream, so
		// documents added after this are never written.
		zip.close();
	}

	/**
	 * ZipOutputStream throws a ZipException when a name is used twice, so each name may be passed
	 * only once per zip.
	 */
	static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/**
	 * Copies the viewer (everything under com/hg/jpd/ where this class was loaded from, a jar or a
	 * class folder), its texts, the form field interface DateField implements and a manifest that
	 * starts it.
	 */
	static void writeViewer(ZipOutputStream zip) throws IOException {
		// Manifest lines end with CRLF, and the empty line ends the main section. The class name
		// comes from ViewerMain.class, so it follows a rename.
		putEntry(zip, "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\nMain-Class: " + ViewerMain.class.getName() + "\r\n\r\n").getBytes("UTF-8"));
		URL location = JpdGraphics.class.getProtectionDomain().getCodeSource().getLocation();
		File base;
		try {
			// toURI turns escaped characters such as %20 back into a file path. Its failure is
			// rethrown as an IOException, so callers handle one exception type.
			base = new File(location.toURI());
		} catch (Exception e) {
			throw new IOException(e);
		}
		// When running from a class folder, the ROOT subfolder is walked recursively; otherwise
		// the location is read as a jar.
		if (base.isDirectory()) {
			copyFolder(zip, new File(base, ROOT), ROOT);
		} else {
			JarFile jar = new JarFile(base);
			try {
				for (Enumeration e = jar.entries(); e.hasMoreElements();) {
					JarEntry entry = (JarEntry) e.nextElement();
					// Directory entries are skipped because file entry names already carry their
					// full paths.
					if (entry.getName().startsWith(ROOT) && !entry.isDirectory() && isViewerFile(entry.getName())) {
						putEntry(zip, entry.getName(), readAll(jar.getInputStream(entry)));
					}
				}
			} finally {
				// The jar is closed in finally, even when a copy fails.
				jar.close();
			}
		}
		// The messages file and ValueComponent lie outside ROOT, so they are fetched one by one
		// through the class loader.
		putEntry(zip, Resource.MESSAGES, readAll(JpdGraphics.class.getResourceAsStream("/" + Resource.MESSAGES)));
		putEntry(zip, "com/hg/swing/ValueComponent.class", readAll(JpdGraphics.class.getResourceAsStream("/com/hg/swing/ValueComponent.class")));
	}

	/**
	 * Leaves out the documents and settings of a package the viewer itself was started from.
	 */
	private static boolean isViewerFile(String name) {
		// The name always starts with ROOT here. "com/hg/jpd/viewer.cfg" and "com/hg/jpd/0/..."
		// are left out, while "com/hg/jpd/ViewerMain.class" is kept because 'V' is not a digit.
		String rest = name.substring(ROOT.length());
		return !rest.equals("viewer.cfg") && !(rest.length() > 0 && Character.isDigit(rest.charAt(0)));
	}

	private static void copyFolder(ZipOutputStream zip, File folder, String path) throws IOException {
		File[] files = folder.listFiles();
		// listFiles returns null for a path that is not a readable folder; the null check then
		// makes the loop copy nothing.
		for (int i = 0; files != null && i < files.length; i++) {
			String name = path + files[i].getName();
			if (files[i].isDirectory()) {
				// The added "/" keeps names in the same form as jar entry names, so isViewerFile
				// treats both sources alike.
				copyFolder(zip, files[i], name + "/");
			} else if (isViewerFile(name)) {
				putEntry(zip, name, readAll(new FileInputStream(files[i])));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		StreamUtil.copy(in, b);
		// The stream is closed here, so callers may pass freshly opened streams.
		in.close();
		return b.toByteArray();
	}
}
