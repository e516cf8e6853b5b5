package com.hg.swing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs stubs/MapStub.java (the map servers' stand-in) on a free loopback port for a test.
 */
public class MapStubProcess implements AutoCloseable {

	public final String url;
	private final Process process;

	public MapStubProcess() throws IOException {
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MapStub.java", "0")
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("MapStub listening on ")) {
			process.destroy();
			throw new IOException("map stub did not start: " + line);
		}
		url = "http://127.0.0.1:" + line.substring("MapStub listening on ".length()).trim();
	}

	public void close() {
		process.destroy();
	}
}
