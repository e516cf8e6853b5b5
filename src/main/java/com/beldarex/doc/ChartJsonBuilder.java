/*
 * Builds a nested map of chart options from a ChartBox and serializes it with JsonUtil. The box's
 * data text is parsed into a RowSet: column 0 holds category names and each later column holds one
 * series. Pie (and ring) and radar types are laid out directly in toChartJson. Every other type is
 * handled one series column at a time by addSeries, which writes tooltip, axes and series entries
 * into the shared root map. isValid and isChartType are standalone checks on the data text and the
 * type string.
 */
package com.beldarex.doc;

import com.hg.data.RowSet;
import com.hg.util.HexUtil;
import com.hg.util.IndexUtil;
import com.hg.util.JsonUtil;
import com.hg.util.RowSetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON图表数据构建工具类
 * 
 */
public class ChartJsonBuilder {

	/**
	 * 将图表数据转化为JSON格式字符串
	 */
	public static String toChartJson(ChartBox bx) {
		Map root = new HashMap();
		Map titleMap = new HashMap();
		if (bx.title.length() > 0) {
			titleMap.put("text", bx.title);
		}
		if (bx.subtitle.length() > 0) {
			titleMap.put("subtext", bx.subtitle);
		}
		// The title block is added only when a title or subtitle is non-empty, so a box with
		// neither has no "title" key.
		if (titleMap.size() > 0) {
			root.put("title", titleMap);
		}

		RowSet rs = RowSetUtil.parse(bx.data);

		Map legendMap = new HashMap();
		root.put("legend", legendMap);
		List items = new ArrayList();
		legendMap.put("top", "30");
		legendMap.put("data", items);
		// The legend starts at column 1, so it lists the series names and skips the category
		// column.
		for (int i = 1; i < rs.fieldSize(); i++) {
			items.add(rs.fieldAt(i).getShortName());
		}

		// "3d" is dropped from the type and ring is drawn as pie, so "3dring", "ring" and "pie"
		// all take the pie branch below.
		String type = HexUtil.replace(bx.chartType, "3d", "");
		if (type.equals("ring")) {
			type = "pie";
		}
		if (type.equals("pie")) {
			Map tipMap = new HashMap();
			root.put("tooltip", tipMap);

			List seriesList = new ArrayList();
			root.put("series", seriesList);

			// The series are nested as concentric rings. With three series columns (fieldSize 4),
			// step is 33.33, giving rings of 0%–26.7%, then 33%–59.7%, then 66%–100%. The int
			// radius drops the fraction on each step.
			double step = 100.0 / (rs.fieldSize() - 1);
			int radius = 0;
			for (int i = 1; i < rs.fieldSize(); i++) {
				Map seriesItem = new HashMap();
				seriesList.add(seriesItem);
				seriesItem.put("name", rs.fieldAt(i).getShortName());
				seriesItem.put("type", type);

				List list = new ArrayList();
				list.add(new StringBuffer().append(radius).append("%").toString());
				// Every ring except the last fills 80% of its step, leaving a gap; the last ring
				// always reaches 100%.
				if (i < rs.fieldSize() - 1) {
					list.add(new StringBuffer().append(radius + step * 0.8).append("%").toString());
					radius += step;
				} else {
					list.add("100%");
					radius = 100;
				}
				seriesItem.put("radius", list);
				
				List itemList = new ArrayList();
				// Each ring gets one slice per row, named by that row's column 0 value.
				for (int m = 0; m < rs.size(); m++) {
					Map pieItem = new HashMap();
					itemList.add(pieItem);
					pieItem.put("name", rs.getCellValue(m, 0).toString());
					pieItem.put("value", rs.getCellValue(m, i).toString());
				}
				seriesItem.put("data", itemList);
			}
		} else if (type.equals("radar")) {
			Map tipMap = new HashMap();
			root.put("tooltip", tipMap);

			Map radarMap = new HashMap();
			root.put("radar", radarMap);
			List radarNames = new ArrayList();
			radarMap.put("indicator", radarNames);
			// maxVal is never reset between rows, so each indicator's max comes from the largest
			// value in its own row and every earlier row.
			double maxVal = Double.MIN_VALUE;
			for (int m = 0; m < rs.size(); m++) {
				Map item = new HashMap();
				radarNames.add(item);
				item.put("name", rs.getCellValue(m, 0).toString());
				for (int i = 1; i < rs.fieldSize(); i++) {
					maxVal = Math.max(maxVal, IndexUtil.toDouble(rs.getCellValue(m, i)));
				}
				// The max gets 25% headroom, rounded up: a largest value of 8 gives ceil(10.0) =
				// "10".
				item.put("max", String.valueOf((int)Math.ceil(maxVal * 1.25)));
			}

			List seriesList = new ArrayList();
			root.put("series", seriesList);
			Map seriesItem = new HashMap();
			seriesList.add(seriesItem);
			seriesItem.put("type", type);

			List fields = new ArrayList();
			seriesItem.put("data", fields);
			// One radar entry per series column, with values listed in row order so they line up
			// with the indicators above.
			for (int i = 1; i < rs.fieldSize(); i++) {
				Map field = new HashMap();
				fields.add(field);
				field.put("name", rs.fieldAt(i).getShortName());
				List values = new ArrayList();
				field.put("value", values);
				for (int m = 0; m < rs.size(); m++) {
					values.add(rs.getCellValue(m, i).toString());
				}
			}
		} else {
			ArrayList seriesList = new ArrayList();
			root.put("series", seriesList);
			// The comma-separated type list is matched to series columns by position, and the last
			// type fills any columns beyond it: "bar,line" with three series gives bar, line,
			// line.
			String[] types = bx.chartType.split(",");
			for (int i = 0; i < rs.fieldSize() - 1; i++) {
				addSeries(i < types.length? types[i] : types[types.length - 1],
						root, rs, i + 1, seriesList);
			}
		}

		return JsonUtil.toJson(root);
	}

	/**
	 * kf is the RowSet column of the series to add. The type may carry "3d" and an "h" prefix, and
	 * "area" and "stack" are aliases of line and bar.
	 */
	private static void addSeries(String type, Map root, RowSet rs, int kf, List seriesList) {
		type = HexUtil.replace(type, "3d", "");
		boolean horiz = false;
		// An "h" prefix swaps the axes, so "hbar" draws a horizontal bar and "hstack" a horizontal
		// stacked bar.
		if (type.startsWith("h")) {
			horiz = true;
			type = type.substring(1);
		}
		boolean area = false;
		if (type.equals("area")) {
			type = "line";
			area = true;
		}
		String stack = null;
		if (type.equals("stack")) {
			type = "bar";
			// Every stacked series gets the same "_" stack name, so all of them pile onto one
			// stack.
			stack = "_";
		}
		// A type that is neither bar nor line after these mappings adds no series.
		if (type.equals("bar") || type.equals("line")) {
			Map toolTip = new HashMap();
			toolTip.put("trigger", "axis");
			// Each call overwrites the tooltip and both axes in root, so the last series column
			// decides them, including whether the chart is horizontal.
			root.put("tooltip", toolTip);

			Map xAxis = new HashMap();
			xAxis.put("type", "category");
			List items = new ArrayList();
			for (int m = 0; m < rs.size(); m++) {
				items.add(rs.getCellValue(m, 0).toString());
			}
			xAxis.put("data", items);
			
			Map yAxis = new HashMap();
			root.put("xAxis", horiz? yAxis : xAxis);
			root.put("yAxis", horiz? xAxis : yAxis);
			yAxis.put("type", "value");

			Map seriesItem = new HashMap();
			seriesList.add(seriesItem);
			seriesItem.put("name", rs.fieldAt(kf).getShortName());
			seriesItem.put("type", type);
			if (stack != null) {
				seriesItem.put("stack", stack);
			}
			if (area) {
				Map areaStyle = new HashMap();
				seriesItem.put("areaStyle", areaStyle);
			}
			List data = new ArrayList();
			for (int m = 0; m < rs.size(); m++) {
				data.add(rs.getCellValue(m, kf).toString());
			}
			seriesItem.put("data", data);
		}
	}

	/** Whether data (a table in text form) can be charted: a category column, a series column and a row. */
	public static boolean isValid(String data) {
		try {
			RowSet rs = RowSetUtil.parse(data);
			return rs.fieldSize() >= 2 && rs.size() > 0;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * 判断是否是图表类型
	 */
	public static boolean isChartType(String type) {
		// This is a substring test, so strings such as "hbar", "3dpie" or "bar,line" also pass.
		if (type.indexOf("bar") >= 0 || type.indexOf("stack") >= 0 
				|| type.indexOf("line") >= 0 || type.indexOf("area") >= 0
				|| type.indexOf("radar") >= 0 || type.indexOf("pie") >= 0
				|| type.indexOf("ring") >= 0) {
			return true;
		}
		return false;
	}
}
