/*
 * Opens a location as a stream and builds locations relative to a base folder or document.
 * getInputStream checks, in order, for a class-path prefix, a data URL and any other scheme, which
 * goes to java.net.URL; anything else is opened as a local file. hasScheme keeps a Windows path
 * such as "C:\a.txt" on the file branch. The other methods work on strings and on the home folder
 * from SysMgr.
 */
package com.hg.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;

/**
 * A location opened as a stream: a file path, a URL (http, https, ftp, file, jar), a class-path
 * resource "class://pkg.Cls/path" (path relative to the package of pkg.Cls) or a "data:" URL.
 */
public class UrlResource {
	public String location;

	public UrlResource(String location) {
		this.location = location;
	}

	public InputStream getInputStream() throws IOException {
		// Prefixes are matched case-insensitively, but parts are cut from the original string so
		// paths keep their case.
		String lower = location.toLowerCase();
		if (lower.startsWith("class://")) {
			String s = location.substring("class://".length());
			int slash = s.indexOf('/');
			String cls = slash < 0 ? s : s.substring(0, slash);
			String path = slash < 0 ? "" : s.substring(slash + 1);
			String pkg = cls.lastIndexOf('.') < 0 ? "" : cls.substring(0, cls.lastIndexOf('.')).replace('.', '/') + "/";
			InputStream in = UrlResource.class.getClassLoader().getResourceAsStream(pkg + path);
			if (in == null)
				throw new FileNotFoundException(location);
			return in;
		}
		if (lower.startsWith("data:")) {
			int comma = location.indexOf(',');
			if (comma < 0)
				throw new IOException("Bad data URL");
			// Only a media part ending in ";base64" is read as base64, through the MIME decoder,
			// which skips line breaks.
			String head = location.substring(5, comma);
			String data = location.substring(comma + 1);
			if (head.endsWith(";base64"))
				return new ByteArrayInputStream(Base64.getMimeDecoder().decode(data));
			// URLDecoder would read "+" as a space, so it is escaped first to stay a plus.
			return new ByteArrayInputStream(URLDecoder.decode(data.replace("+", "%2B"), "UTF-8").getBytes("UTF-8"));
		}
		if (hasScheme(location))
			return new URL(location).openStream();
		return new FileInputStream(location);
	}

	/** The lower-case extension of the location's last path segment, "" when it has none. */
	public String getFileType() {
		return typeOf(location);
	}

	public static boolean isHttpUrl(String s) {
		String lower = s.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** A folder named relative to the home folder, as an absolute path; null or "" is the home folder. */
	public static String resolve(String path) {
		if (path == null || path.length() == 0)
			return new File(SysMgr.getHome()).getPath();
		path = SysMgr.getRealPath(path);
		File f = new File(path);
		return f.isAbsolute() ? f.getPath() : new File(SysMgr.getHome(), path).getPath();
	}

	/**
	 * A location relative to basePath/subPath; basePath defaults to the folder of the document
	 * context when that is a location. Absolute URLs and paths are kept.
	 */
	public static String resolve(String url, String basePath, String subPath, Object context) {
		if (url == null || url.length() == 0 || hasScheme(url) || new File(url).isAbsolute())
			return url;
		// Example: with no basePath, subPath "img" and context "C:\docs\a.xml", "p.png" becomes
		// "C:/docs/img/p.png".
		String base = basePath == null ? "" : basePath;
		if (base.length() == 0 && context instanceof String) {
			String ctx = ((String) context).replace('\\', '/');
			base = ctx.substring(0, ctx.lastIndexOf('/') + 1);
		}
		if (subPath != null && subPath.length() > 0)
			base = join(base, subPath);
		return base.length() == 0 ? url : join(base, url);
	}

	private static String join(String dir, String name) {
		if (dir.length() == 0)
			return name;
		// Dropping a leading "./" keeps "/./" out of the joined result.
		if (name.startsWith("./"))
			name = name.substring(2);
		return dir.endsWith("/") || dir.endsWith("\\") ? dir + name : dir + "/" + name;
	}

	/** "scheme:" with a scheme of two or more letters, so "C:\" stays a file path. */
	static boolean hasScheme(String s) {
		int colon = s.indexOf(':');
		if (colon < 2)
			return false;
		// The part before the colon may hold only ASCII letters, digits, "+", "." and "-", and
		// must start with a letter, so "x-y:z" has a scheme and "1a:b" has not.
		for (int i = 0; i < colon; i++) {
			char c = s.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '+' || c == '.' || c == '-') || c > 127)
				return false;
		}
		return Character.isLetter(s.charAt(0));
	}

	static String typeOf(String location) {
		String s = location;
		// Query and fragment are cut first, so "a/b.PDF?v=1.x" gives "pdf" rather than "x".
		int q = s.indexOf('?');
		if (q >= 0)
			s = s.substring(0, q);
		int h = s.indexOf('#');
		if (h >= 0)
			s = s.substring(0, h);
		// A dot that is only in a folder name, as in "a.d/file", gives "".
		s = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
		int dot = s.lastIndexOf('.');
		return dot < 0 ? "" : s.substring(dot + 1).toLowerCase();
	}

	/** The folder "conf" in the program's home folder (made when missing), where settings documents live. */
	public static String getConfDir() {
		File dir = new File(SysMgr.getRealPath("${HOME}conf"));
		dir.mkdirs();
		return dir.getPath();
	}
}
