/*
 * Stand-in for the outside map servers (our own code, not theirs), on 127.0.0.1 only.
 * Run: java stubs/MapStub.java PORT   (PORT 0 picks a free port; the first line printed names it)
 * Answers with generated PNGs:
 *   /vt/...&x=X&y=Y&z=Z                 a 256x256 tile showing Z/X/Y over a 32-pixel grid
 *                                       (the tile form of EleGMap and TileLoader: setting map.tileServer)
 *   /staticimage/v2?center=..&width=W&height=H&zoom=Z
 *                                       a WxH static map: the top and bottom 32 rows are a dark band,
 *                                       between them a grid, a cross at the centre and the centre and
 *                                       zoom as text (the form of EleBaiduMap: setting map.staticUrl)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class MapStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/vt/", ex -> {
			Map<String, String> p = params(ex.getRequestURI().getRawPath() + "&" + ex.getRequestURI().getRawQuery());
			int x = Integer.parseInt(p.get("x")), y = Integer.parseInt(p.get("y")), z = Integer.parseInt(p.get("z"));
			BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(Math.floorMod(x * 67, 200) + 40, Math.floorMod(y * 89, 200) + 40, 160 + z * 4 % 90));
			g.fillRect(0, 0, 256, 256);
			grid(g, 256, 256, 0);
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, 255, 255);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
			g.drawString(z + "/" + x + "/" + y, 40, 140);
			send(ex, img);
		});
		server.createContext("/staticimage/", ex -> {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			int w = Integer.parseInt(p.get("width")), h = Integer.parseInt(p.get("height"));
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(200, 230, 200));
			g.fillRect(0, 0, w, h);
			grid(g, w, h, 32);
			g.setColor(new Color(40, 40, 90));
			g.fillRect(0, 0, w, 32);
			g.fillRect(0, h - 32, w, 32);
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(3));
			g.drawLine(w / 2 - 10, h / 2, w / 2 + 10, h / 2);
			g.drawLine(w / 2, h / 2 - 10, w / 2, h / 2 + 10);
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
			g.drawString(p.getOrDefault("center", ""), 4, 48);
			g.drawString("zoom " + p.getOrDefault("zoom", ""), 4, 62);
			send(ex, img);
		});
		server.start();
		System.out.println("MapStub listening on " + server.getAddress().getPort());
	}

	private static void grid(Graphics2D g, int w, int h, int top) {
		g.setColor(new Color(255, 255, 255, 90));
		for (int i = 0; i < w; i += 32) {
			g.drawLine(i, top, i, h);
		}
		for (int i = top; i < h; i += 32) {
			g.drawLine(0, i, w, i);
		}
	}

	/** name=value pairs split at '&' (also in the tile path, which has no '?'). */
	private static Map<String, String> params(String s) throws java.io.UnsupportedEncodingException {
		Map<String, String> map = new HashMap<>();
		for (String part : String.valueOf(s).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				map.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, BufferedImage img) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ImageIO.write(img, "png", buf);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, buf.size());
		try (OutputStream out = ex.getResponseBody()) {
			buf.writeTo(out);
		}
	}
}
