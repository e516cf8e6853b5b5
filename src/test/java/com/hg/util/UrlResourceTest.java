package com.hg.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UrlResourceTest {

	private static byte[] read(String location) throws Exception {
		try (InputStream in = new UrlResource(location).getInputStream()) {
			return HttpUtil.readAll(in);
		}
	}

	@Test
	void opensFilesClassPathResourcesAndDataUrls(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("Note.TXT");
		Files.write(file, "file text".getBytes("UTF-8"));
		// A bare path and its file: URI read the same bytes.
		assertEquals("file text", new String(read(file.toString()), "UTF-8"));
		assertEquals("file text", new String(read(file.toUri().toString()), "UTF-8"));
		assertEquals("txt", new UrlResource(file.toString()).getFileType());
		// The type comes from the last path segment, so the dot in "a.b" and the query are
		// ignored, and it is lower-cased.
		assertEquals("png", new UrlResource("http://h/a.b/tile.PNG?x=1.2").getFileType());

		// the path after the class name is relative to that class's package
		byte[] cls = read("class://com.hg.util.NoSuchClass/UrlResource.class");
		assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE }, java.util.Arrays.copyOf(cls, 4));
		// A resource that is missing under the package throws FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> read("class://com.hg.doc.XDoc/conf/none.xdoc"));

		assertEquals("héllo", new String(read("data:text/plain;base64,aMOpbGxv"), "UTF-8"));
		// Without base64, %20 is decoded while "+" and the later comma stay literal.
		assertEquals("a b,c+d", new String(read("data:,a%20b,c+d"), "UTF-8"));

		assertTrue(UrlResource.isHttpUrl("HTTPS://x"));
		assertFalse(UrlResource.isHttpUrl("ftp://x"));
	}

	@Test
	void resolvesRelativeLocations() {
		// "./" is joined to the base and then the sub folder.
		assertEquals("base/sub/data.xml", UrlResource.resolve("./data.xml", "base", "sub", null));
		// With an empty base and sub, the name is resolved against the folder of the given
		// document path.
		assertEquals("/docs/data.xml", UrlResource.resolve("data.xml", "", "", "/docs/report.xdoc"));
		// An absolute URL is returned unchanged.
		assertEquals("http://h/x.xml", UrlResource.resolve("http://h/x.xml", "base", "", null));
	}

	@Test
	void sourceSpecSplitsParamsButNotDataUrls(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("t.csv");
		Files.write(file, "a,b".getBytes("UTF-8"));
		// The text after the last comma of a file path becomes the parameters; the extension still
		// comes from the path.
		SourceSpec spec = new SourceSpec(file + ",gbk");
		assertEquals("gbk", spec.getParams());
		assertEquals("csv", spec.getExtension());
		try (InputStream in = spec.openInput()) {
			assertEquals("a,b", HttpUtil.readStream(in));
		}
		// A data: URL keeps its commas and has no parameters; its extension comes from the media
		// type.
		SourceSpec data = new SourceSpec("data:text/csv;base64,YSxi");
		assertEquals("", data.getParams());
		assertEquals("csv", data.getExtension());
		try (InputStream in = data.openInput()) {
			assertEquals("a,b", HttpUtil.readStream(in));
		}
		Path out = dir.resolve("out.txt");
		// openOutput on a file URI creates the file and writes to it.
		try (java.io.OutputStream os = new SourceSpec(out.toUri().toString()).openOutput()) {
			os.write('x');
		}
		assertEquals("x", new String(Files.readAllBytes(out), "UTF-8"));
	}
}
