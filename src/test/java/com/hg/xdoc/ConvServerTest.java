/*
 * Runs a conversion server as a child Java process and checks that a viewer set up through the
 * jpd.server setting opens an .xdoc via that server. The test reads the server's port from its
 * first output line and points a fresh settings file at it. It then opens an 80-paragraph document
 * in the viewer on the Swing thread and merges a typed value into a new file. The finally block
 * stops the process and resets SysMgr.
 */
package com.hg.xdoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.jpd.JpdViewer;
import com.hg.util.SysMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** A viewer set up by the setting jpd.server opens an .xdoc through the stand-in conversion server (stubs/ConvServer.java). */
class ConvServerTest {
	@TempDir
	Path home;

	@Test
	@Timeout(120)
	void anXdocOpensThroughTheStandInServer() throws Exception {
		// the stand-in converts with the project's classes: the class path of this test, also where a launcher adds it
		String cp = System.getProperty("java.class.path");
		if (getClass().getClassLoader() instanceof URLClassLoader)
			for (URL u : ((URLClassLoader) getClass().getClassLoader()).getURLs())
				cp += File.pathSeparator + new File(u.toURI()).getPath();
		// The child runs stubs/ConvServer.java directly as a source file, headless, on port 0.
		// Merging stderr into stdout keeps the first line readable and the pipe drained.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", cp,
				"stubs/ConvServer.java", "0").redirectErrorStream(true).start();
		try {
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			assertTrue(line != null && line.startsWith("ConvServer listening on "), "the stand-in starts: " + line);
			// The port is the text after the announcement prefix.
			String url = "http://127.0.0.1:" + line.substring("ConvServer listening on ".length()).trim();
			Files.writeString(home.resolve("settings.properties"), "jpd.server=" + url + "\n");
			System.setProperty("doc.home", home.toString());
			// init reloads settings so jpd.server from the new file takes effect.
			SysMgr.init();
			StringBuilder xdoc = new StringBuilder("<xdoc>");
			// 80 paragraphs fill more than one page; the check expects exactly two.
			for (int i = 0; i < 80; i++)
				xdoc.append("<para><text>Paragraph ").append(i).append(" sent to the server.</text></para>");
			Path file = home.resolve("two.xdoc");
			Files.writeString(file, xdoc.append("<input name=\"who\" type=\"text\" left=\"100\" top=\"100\" width=\"160\" height=\"26\"/></xdoc>"));
			int[] pages = new int[1];
			File merged = home.resolve("merged.xdoc").toFile();
			// invokeAndWait keeps the viewer on the Swing thread and makes the results ready
			// before the assertions.
			SwingUtilities.invokeAndWait(() -> {
				// The viewer is the first child component of XDocViewer.
				JpdViewer viewer = (JpdViewer) new XDocViewer().getComponent(0);
				viewer.open(file.toString());
				pages[0] = viewer.getPageCount();
				// the merge runs the document on the server with the typed values
				((javax.swing.JTextField) viewer.getItem("who").getComp()).setText("Zelda");
				try {
					// mergeData throws checked exceptions, which the Runnable cannot, so they are
					// rethrown unchecked.
					viewer.mergeData(merged);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertEquals(2, pages[0]);
			// The typed value only reaches the merged file if the input value was sent with the
			// merge.
			assertTrue(Files.readString(merged.toPath()).contains("Zelda"));
		} finally {
			server.destroy();
			System.clearProperty("doc.home");
			SysMgr.init();
		}
	}
}
