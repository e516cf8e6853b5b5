/*
 * Builds a ChartBox from a type, CSV data and a title, converts it to chart option JSON and
 * compares it as parsed maps, so key order and spacing do not matter.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.hg.util.JsonUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ChartJsonBuilderTest {
	private static String option(String type, String data, String title) {
		ChartBox chart = new ChartBox(new Document2());
		chart.chartType = type;
		chart.data = data;
		chart.title = title;
		return ChartJsonBuilder.toChartJson(chart);
	}

	@Test
	void barChartOfTwoSeriesAndRadarChart() {
		String bar = option("bar", "Month,Sales,Cost\nJan,10,4\nFeb,20,8", "Costs");
		// The first CSV column gives the categories and each further column a series; cell values
		// stay strings.
		assertEquals(JsonUtil.parse("{title:{text:'Costs'}, legend:{top:'30', data:['Sales','Cost']},"
				+ " tooltip:{trigger:'axis'}, xAxis:{type:'category', data:['Jan','Feb']}, yAxis:{type:'value'},"
				+ " series:[{name:'Sales', type:'bar', data:['10','20']}, {name:'Cost', type:'bar', data:['4','8']}]}"),
				JsonUtil.parse(bar));

		String radar = option("radar", "Skill,Ann,Bob\nJava,80,60\nSQL,40,70", "");
		// An empty title gives no title key, and every radar indicator gets max '100'.
		assertEquals(JsonUtil.parse("{legend:{top:'30', data:['Ann','Bob']}, tooltip:{},"
				+ " radar:{indicator:[{name:'Java', max:'100'}, {name:'SQL', max:'100'}]},"
				+ " series:[{type:'radar', data:[{name:'Ann', value:['80','40']}, {name:'Bob', value:['60','70']}]}]}"),
				JsonUtil.parse(radar));

		// Series take the listed types in order; "area" fills a line, and a last "h" type turns the axes.
		Map mixed = JsonUtil.parse(option("area,hbar", "Month,Sales,Cost\nJan,10,4", ""));
		// Only the series lists are compared; the expected list is wrapped under a key s so its
		// text parses as one object.
		assertEquals(JsonUtil.parse("{s:[{name:'Sales', type:'line', areaStyle:{}, data:['10']},"
				+ " {name:'Cost', type:'bar', data:['4']}]}").get("s"), mixed.get("series"));
		assertEquals("value", ((Map) mixed.get("xAxis")).get("type"));
	}
}
