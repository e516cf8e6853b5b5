/*
 * Starts a local map server process, and points the settings at an empty home folder while it
 * runs.
 */
package com.hg.swing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

import com.hg.util.SysMgr;

/**
 * Runs stubs/MapStub.java (the map servers' stand-in) on a free loopback port for a test. While it
 * runs, the settings come from an empty home folder, so the test's own map.* system properties
 * (pointing at this port) are not overridden by the shipped settings.properties.
 */
public class MapStubProcess implements AutoCloseable {

	/**
	 * The base address of the running stub, taken from its first line of output.
	 */
	public final String url;
	private final Process process;

	public MapStubProcess() throws IOException {
		// stderr is merged into stdout, so a startup error shows up as the first line and ends in
		// the IOException.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MapStub.java", "0")
				.redirectErrorStream(true).start();
		// This blocks until the stub prints its first line, which ends with the port it bound.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("MapStub listening on ")) {
			process.destroy();
			throw new IOException("map stub did not start: " + line);
		}
		url = "http://127.0.0.1:" + line.substring("MapStub listening on ".length()).trim();
		// The property is set before SysMgr.init(), so settings are reread from the empty folder.
		System.setProperty("doc.home", Files.createTempDirectory("home").toString());
		SysMgr.init();
	}

	public void close() {
		process.destroy();
		// The property is cleared and SysMgr is re-initialised, so later tests read the normal
		// settings.
		System.clearProperty("doc.home");
		SysMgr.init();
	}
}
