/*
 * Checks that SysMgr.init reads settings.properties from the doc.home folder and that getProperty
 * consults that file first, then system properties, then the default or "". getRealPath replaces
 * ${HOME} with that folder. The finally block restores doc.home and calls init again, so later
 * tests see the usual settings.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SysMgrTest {

	@Test
	void settingsFallBackToSystemPropertiesAndHomeFillsPaths(@TempDir Path home) throws Exception {
		// Written in ISO-8859-1, the encoding java.util.Properties assumes for a byte stream.
		Files.write(home.resolve("settings.properties"), "doc.saas=true\nos.name=Plan9\n".getBytes("ISO-8859-1"));
		String oldHome = System.getProperty("doc.home");
		System.setProperty("doc.home", home.toString());
		System.setProperty("sysmgr.test", "fromSystem");
		try {
			SysMgr.init();
			assertEquals("true", SysMgr.getProperty("doc.saas", "false"));
			// The file's value wins over the JVM's own os.name.
			assertEquals("Plan9", SysMgr.getProperty("os.name"));
			assertEquals("fromSystem", SysMgr.getProperty("sysmgr.test"));
			assertEquals("1", SysMgr.getProperty("doc.maxImgPage", "1"));
			assertEquals("", SysMgr.getProperty("serverUrl"));
			// ${HOME} becomes the doc.home folder; canonical files are compared so separators and
			// trailing slashes don't matter.
			String viewer = SysMgr.getRealPath("${HOME}viewer/viewer.min.html");
			assertEquals(new File(home.toFile(), "viewer/viewer.min.html").getCanonicalFile(), new File(viewer).getCanonicalFile());
			assertEquals("", SysMgr.getRealPath(""));
		} finally {
			if (oldHome == null)
				System.clearProperty("doc.home");
			else
				System.setProperty("doc.home", oldHome);
			System.clearProperty("sysmgr.test");
			SysMgr.init();
		}
	}
}
