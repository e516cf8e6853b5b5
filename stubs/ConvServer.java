/*
 * Stand-in for the outside conversion server of the JPD viewer (our own code, not theirs), on
 * 127.0.0.1 only. It converts with the project's own DocExporter, so it runs with the project's
 * classes on the class path:
 *   java -cp target/classes:DEPENDENCIES stubs/ConvServer.java PORT   (PORT 0 picks a free port;
 *   the first line printed names it)
 * Answers POST /xdoc?_func=to&_format=FMT[&_xformat=IN]: the posted file (application/octet-stream,
 * read as IN, else by its content), or the form field _xdoc (a data: URI or the document's text),
 * is read as a document and answered as FMT (jpd, pdf, png ...). POST /xdoc?_func=run&_format=FMT
 * (the viewer's merge) first runs the document with the other posted fields (_xdata ...) as its
 * parameters.
 */
import com.beldarex.doc.DocExporter;
import com.beldarex.doc.DocRunner;
import com.beldarex.doc.Document2;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ConvServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/xdoc", ex -> {
			byte[] answer;
			int status = 200;
			try {
				Map<String, String> p = params(ex.getRequestURI().getRawQuery());
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				String format = p.getOrDefault("_xformat", "*");
				Map<String, String> fields = new HashMap<>();
				if (type == null || !type.startsWith("application/octet-stream")) {
					fields = params(new String(body, "UTF-8"));
					String xdoc = fields.getOrDefault("_xdoc", p.getOrDefault("_xdoc", ""));
					fields.remove("_xdoc");
					body = xdoc.startsWith("data:") ? Base64.getMimeDecoder().decode(xdoc.substring(xdoc.indexOf(',') + 1))
							: xdoc.getBytes("UTF-8");
				}
				Document2 doc = DocExporter.readDocument(new ByteArrayInputStream(body), format);
				// _func=run runs the document with the other posted fields as its parameters (_xdata ...)
				if ("run".equals(p.get("_func")))
					doc = DocRunner.runDocument(null, doc, new HashMap<>(fields));
				answer = DocExporter.exportBytes(doc, p.getOrDefault("_format", "jpd"), new HashMap());
			} catch (Exception e) {
				status = 500;
				answer = String.valueOf(e).getBytes("UTF-8");
			}
			ex.sendResponseHeaders(status, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("ConvServer listening on " + server.getAddress().getPort());
	}

	static Map<String, String> params(String query) throws Exception {
		Map<String, String> p = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.indexOf('=') > 0)
					p.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return p;
	}
}
