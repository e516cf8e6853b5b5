/*
 * Checks that FormatRegistry loads the plug-in classes listed, comma-separated, in the doc.xFormat
 * property and hands them out by name. LinesFormat both reads and writes; PagesFormat is an empty
 * paintable. The test sets initialized to false so that the registry reads the property again.
 * Afterwards it clears the property and calls init("") so that later tests see a registry with no
 * plug-ins.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.util.HttpUtil;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Format plug-ins named in the doc.xFormat setting.
 */
public class FormatRegistryTest {

	/** Reads text, a paragraph a line, and writes the xdoc it is given as it is. */
	public static class LinesFormat implements ReadableFormat, WriteableFormat {
		/**
		 * The registry also finds this plug-in under "lines" and lists it that way in readerNames,
		 * as the test shows.
		 */
		public String getName() {
			return "Lines";
		}

		public String read(InputStream in) throws Exception {
			StringBuffer sb = new StringBuffer("<xdoc>");
			String[] lines = HttpUtil.readStream(in).split("\n");
			for (int i = 0; i < lines.length; i++)
				sb.append("<para><text>").append(lines[i].replace("&", "&amp;").replace("<", "&lt;")).append("</text></para>");
			return sb.append("</xdoc>").toString();
		}

		public void write(OutputStream out, String xdoc) throws Exception {
			out.write(xdoc.getBytes("UTF-8"));
		}
	}

	public static class PagesFormat implements PaintableFormat {
		public String getName() {
			return "pages";
		}

		public void begin(OutputStream out, int width, int height) {
		}

		public Graphics2D nextPage() {
			return null;
		}

		public void end() {
		}
	}

	@Test
	public void pluginsNamedInTheSettingAreFoundByName() throws Exception {
		System.setProperty("doc.xFormat", LinesFormat.class.getName() + ",no.such.Format," + PagesFormat.class.getName());
		// Without this reset, the registry would keep the plug-in list it built before the
		// property was set.
		FormatRegistry.initialized = false;
		try {
			ReadableFormat reader = FormatRegistry.findReader("lines");
			assertTrue(reader instanceof LinesFormat);
			// Each look-up makes a new plug-in object; a class that does not load is left out.
			assertNotSame(reader, FormatRegistry.findReader("lines"));
			// The class that does not load, no.such.Format, is dropped, and PagesFormat is not a
			// reader, so only "lines" remains.
			assertEquals(Arrays.asList("lines"), Arrays.asList(FormatRegistry.readerNames));
			assertTrue(FormatRegistry.findWriter("lines") instanceof LinesFormat);
			// PagesFormat only paints, so asking for it as a writer gives null.
			assertNull(FormatRegistry.findWriter("pages"));
			assertTrue(FormatRegistry.findPaintable("pages") instanceof PagesFormat);
			assertEquals(2, FormatRegistry.paintNames.length);

			Document2 doc = KeywordBuilder.parse(reader.read(new ByteArrayInputStream("one\nA & B".getBytes("UTF-8"))));
			assertEquals(2, doc.blocks.size());
			// The &amp; written by read() is turned back into "A & B" when KeywordBuilder parses
			// the xdoc.
			assertEquals("A & B", doc.blocks.get(1).toString());
		} finally {
			System.clearProperty("doc.xFormat");
			FormatRegistry.init("");
		}
	}
}
