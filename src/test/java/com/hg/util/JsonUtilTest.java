package com.hg.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilTest {

	@Test
	void nestedMapAndListRoundTrip() {
		Map inner = new LinkedHashMap();
		inner.put("text", "say \"hi\"\\ \n\t<\u0001>");
		inner.put("n", Integer.valueOf(-3));
		inner.put("big", Long.valueOf(5000000000L));
		inner.put("d", Double.valueOf(1.5));
		inner.put("ok", Boolean.TRUE);
		inner.put("none", null);
		List list = new ArrayList(Arrays.asList("a", inner, new ArrayList(), new LinkedHashMap()));
		Map root = new LinkedHashMap();
		root.put("items", list);
		root.put("title", "\u4e2d\u6587");

		String json = JsonUtil.toJson(root);
		assertTrue(json.startsWith("{\"items\":[\"a\",{\"text\":\"say \\\"hi\\\"\\\\ \\n\\t<\\u0001>\""), json);
		assertEquals(root, JsonUtil.parse(json));
		String pretty = JsonUtil.toJson(root, true);
		assertTrue(pretty.contains("\n  \"title\": "), pretty);
		assertEquals(root, JsonUtil.parse(pretty));
	}

	@Test
	void quoteAndLenientParse() {
		assertEquals("\"a\\\"b\\\\c\\r\\n\"", JsonUtil.quote("a\"b\\c\r\n"));
		assertEquals("null", JsonUtil.quote(null));
		// XImgIO writes its default config with bare keys.
		Map m = JsonUtil.parse("{meta:{\"createDate\":\"2024-01-01 10:00:00\"},items:[], 'q':'x'}");
		assertEquals("2024-01-01 10:00:00", ((Map) m.get("meta")).get("createDate"));
		assertEquals(new ArrayList(), m.get("items"));
		assertEquals("x", m.get("q"));
		assertThrows(IllegalArgumentException.class, () -> JsonUtil.parse("{\"a\":1"));
		assertThrows(IllegalArgumentException.class, () -> JsonUtil.parse("[1,2]"));
		assertThrows(IllegalArgumentException.class, () -> JsonUtil.parse("{\"a\":1} x"));
		assertThrows(IllegalArgumentException.class, () -> JsonUtil.parse("{\"a\":tru}"));
	}
}
