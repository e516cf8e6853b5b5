/*
 * Holds a chart element's type, data text, titles and source range, saved under "type", "data",
 * "title", "subtitle" and "dataRange", and paints the chart itself. paintContent parses data into
 * a row set, reads every series into a grid of non-negative values, draws the title block, then
 * either a pie of the first series or bars or lines scaled to the largest value.
 */
package com.beldarex.doc;

import com.hg.util.StringUtil;

import java.util.HashMap;
import com.hg.data.RowSet;
import com.hg.util.IndexUtil;
import com.hg.util.RowSetUtil;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A chart element: its data is a table in text form (first column the categories, each further
 * column a series) drawn as chartType ("bar", "line", "pie", "radar", "bar,line" ...).
 */
public class ChartBox extends PropertyMap {
	/** Stored as the attribute "type". */
	public String chartType;
	public String data;
	public String title;
	public String subtitle;
	/** The cells of a sheet the data was built from, e.g. "A1:C4". */
	public String dataRange;

	public ChartBox(Document2 doc) {
		super(doc);
	}

	public ChartBox(Document2 doc, HashMap map) {
		super(doc, map);
	}

	protected void initDefaults() {
		super.initDefaults();
		type = "chart";
		chartType = "bar";
		data = "";
		title = "";
		subtitle = "";
		dataRange = "";
	}

	public void load(HashMap map) {
		super.load(map);
		chartType = StringUtil.getString(map, "type", chartType);
		data = StringUtil.getString(map, "data", data);
		title = StringUtil.getString(map, "title", title);
		subtitle = StringUtil.getString(map, "subtitle", subtitle);
		dataRange = StringUtil.getString(map, "dataRange", dataRange);
	}

	public HashMap toMap() {
		HashMap map = super.toMap();
		map.put("type", chartType);
		map.put("data", data);
		map.put("title", title);
		map.put("subtitle", subtitle);
		map.put("dataRange", dataRange);
		return map;
	}

	protected ContentNode createCopy(Document2 doc) {
		return new ChartBox(doc, toMap());
	}

	private static final Color[] COLORS = { new Color(0x5470c6), new Color(0x91cc75), new Color(0xfac858), new Color(0xee6666),
			new Color(0x73c0de), new Color(0x3ba272), new Color(0xfc8452), new Color(0x9a60b4), new Color(0xea7ccc) };

	/**
	 * The chart of data in the box under its title: a pie of the first series for "pie" and
	 * "ring", lines for "line", else bars side by side; a colour for each series (each slice).
	 */
	public void paintContent(Graphics2D g) {
		RowSet rs = RowSetUtil.parse(data);
		int n = rs.size(), series = rs.fieldSize() - 1;
		// Nothing is drawn without a row and at least one series column beyond the categories; the
		// base painting still runs.
		if (n > 0 && series > 0) {
			double[][] v = new double[series][n];
			double max = 0;
			for (int s = 0; s < series; s++)
				for (int i = 0; i < n; i++)
					max = Math.max(max, v[s][i] = Math.max(0, IndexUtil.toDouble(rs.getCellValue(i, s + 1), 0)));
			Graphics2D g2 = (Graphics2D) g.create();
			// the title in the font the style bar sets (FilledPolygon.applyStyle), the subtitle under it
			int size = IndexUtil.toInt(attributes.get("fontSize"), 14);
			// With getInset() 0, a 14 px title and a subtitle: inset is 4, top is 4 + 20 + 16 =
			// 40, the title baseline is at 18 and the subtitle's at 36.
			int inset = getInset() + 4, top = inset + (title.length() > 0 ? size + 6 : 0) + (subtitle.length() > 0 ? 16 : 0);
			int w = width - 2 * inset, h = height - top - inset;
			g2.setColor(com.hg.jpd.ColorParser.parse(StringUtil.getString(attributes, "fontColor", ""), color != null ? color : Color.black));
			if (title.length() > 0) {
				g2.setFont(XFont.createFont(StringUtil.getString(attributes, "fontName", XFont.defaultFontName), Font.BOLD, size, title));
				ErrorPainter.drawString(g2, title, inset, inset + size);
			}
			if (subtitle.length() > 0) {
				g2.setFont(XFont.createFont(StringUtil.getString(attributes, "fontName", XFont.defaultFontName), Font.PLAIN, 12, subtitle));
				ErrorPainter.drawString(g2, subtitle, inset, top - 4);
			}
			// A "3d" in the name is dropped, so "pie3d" draws as a pie; any type not starting with
			// pie, ring or line gets bars.
			String type = chartType.replace("3d", "");
			if (type.startsWith("pie") || type.startsWith("ring")) {
				double total = 0, a = 90;
				for (int i = 0; i < n; i++)
					total += v[0][i];
				int d = Math.min(w, h);
				for (int i = 0; i < n && total > 0; i++) {
					g2.setColor(COLORS[i % COLORS.length]);
					// Slices start at the top and run clockwise: values 30, 50, 20 give extents of
					// -108, -180 and -72 degrees; a zero total draws nothing.
					g2.fill(new Arc2D.Double(inset + (w - d) / 2, top + (h - d) / 2, d, d, a, -360 * v[0][i] / total, Arc2D.PIE));
					a -= 360 * v[0][i] / total;
				}
			} else if (max > 0) {
				// Each category gets a step of w/n and its bars fill the middle 80%: w = 300, n =
				// 3 and two series give step 100 and bars 40 wide, series 1 of category 1 starting
				// at inset + 150.
				double step = w / (double) n, bar = step * 0.8 / series;
				g2.setStroke(new BasicStroke(2));
				for (int s = 0; s < series; s++) {
					g2.setColor(COLORS[s % COLORS.length]);
					for (int i = 0; i < n; i++) {
						double y = top + h - h * v[s][i] / max;
						if (type.startsWith("line")) {
							if (i > 0)
								g2.draw(new Line2D.Double(inset + step * (i - 0.5), top + h - h * v[s][i - 1] / max, inset + step * (i + 0.5), y));
						} else {
							g2.fill(new Rectangle2D.Double(inset + step * (i + 0.1) + bar * s, y, bar, top + h - y));
						}
					}
				}
				g2.setColor(Color.gray);
				g2.draw(new Line2D.Double(inset, top + h, inset + w, top + h));
			}
			g2.dispose();
		}
		super.paintContent(g);
	}
}
