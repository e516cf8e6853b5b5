/*
 * Checks HttpUtil's stream reading and copying, and its HTTP requests against a local com.sun
 * HttpServer. The server echoes back the method, the Referer header and the body, so one reply
 * shows what each call sent.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpUtilTest {

	@Test
	void readsTextByByteOrderMarkAndCopiesBytes() throws Exception {
		byte[] bom8 = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', (byte) 0xC3, (byte) 0xA9 };
		// The UTF-8 byte order mark is dropped and the rest is decoded as UTF-8.
		assertEquals("hé", HttpUtil.readStream(new ByteArrayInputStream(bom8)));
		byte[] bom16 = { (byte) 0xFF, (byte) 0xFE, 'h', 0, (byte) 0xE9, 0 };
		// The UTF-16 little-endian mark switches decoding to two bytes per character.
		assertEquals("hé", HttpUtil.readAll(new BufferedReader(HttpUtil.openReader(new ByteArrayInputStream(bom16)))));
		// With no mark, the bytes are read as UTF-8.
		assertEquals("é", HttpUtil.readStream(new ByteArrayInputStream(new byte[] { (byte) 0xC3, (byte) 0xA9 })));

		byte[] big = new byte[20000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpUtil.copy(new ByteArrayInputStream(big), out);
		assertEquals(big.length, out.size());
		// The last byte is checked too, so a copy that stops early fails.
		assertEquals(big[19999], out.toByteArray()[19999]);

		// The space is encoded the same way File.toURI encodes it.
		assertEquals(new java.io.File("/tmp/a b.png").toURI().toString(), HttpUtil.toFileUrl("file:///tmp/a b.png"));
	}

	@Test
	void postsToServerAndReadsReply() throws Exception {
		// Port 0 lets the system pick a free port; the URL reads it back after start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = HttpUtil.readAll(ex.getRequestBody());
			byte[] reply = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Referer") + " "
					+ new String(body, "UTF-8")).getBytes("UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/save";
			// Passing a body makes the request a POST, and the second argument becomes the Referer
			// header.
			HttpURLConnection conn = HttpUtil.openConnection(url, "http://base/doc", "data".getBytes("UTF-8"));
			assertEquals("POST http://base/doc data", HttpUtil.readStream(conn.getInputStream()));
			conn.disconnect();
			try (InputStream in = new UrlResource(url).getInputStream()) {
				// A plain UrlResource fetch is a GET with no Referer and no body, hence "null" and
				// nothing after the space.
				assertEquals("GET null ", HttpUtil.readStream(in));
			}
		} finally {
			server.stop(0);
		}
	}
}
