/*
 * Checks XML helpers. OptionItem escapes values so they survive as attributes, XmlUtil fixes
 * element names, and CSV text and maps or lists become xdata documents. MetaXmlWriter leaves an
 * archive open, and PrettyXmlWriter indents without adding blank lines.
 */
package com.hg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.junit.jupiter.api.Test;

import com.beldarex.doc.OptionItem;

class XmlUtilTest {

	@Test
	void optionItemEncodesValuesAsXmlAttributes() throws Exception {
		Map attrs = new LinkedHashMap();
		attrs.put("a", "x<\"&'\n>");
		attrs.put("b", "");
		String text = OptionItem.toAttributes(attrs);
		// Each entry is key=value on its own line; <, ", &, newline and > are escaped, while the
		// apostrophe stays as it is.
		assertEquals("a=x&lt;&quot;&amp;'&#10;&gt;\nb=", text);
		// The value after "a=" is put in a real attribute; the newline only survives parsing
		// because it was escaped as &#10;.
		Document doc = XmlUtil.parseText("<e v=\"" + text.substring(2, text.indexOf('\n')) + "\"/>");
		assertEquals("x<\"&'\n>", doc.getRootElement().attributeValue("v"));
		assertThrows(DocumentException.class, () -> XmlUtil.parseText("<a>"));
	}

	@Test
	void namesAndCsvAndObjectsBecomeXdata() {
		// Spaces and the colon are removed; CJK letters stay.
		assertEquals("姓名", XmlUtil.fixName("姓 名:"));
		// A name that starts with a digit gets a leading underscore.
		assertEquals("_1st", XmlUtil.fixName("1st"));
		assertEquals("", XmlUtil.fixName("()"));
		// The second argument is used when the fixed name would be empty.
		assertEquals("X", XmlUtil.fixName("", "X"));

		// The empty header becomes col2 after its position and "1x" becomes "_1x". The quoted cell
		// keeps its comma, doubled quotes and newline, and the short row "A" gets an empty cell.
		Document doc = XmlUtil.fromCsv("name,,1x\n\"Doe, J\",\"say \"\"hi\"\"\nthere\",3\r\nA\n");
		List rows = doc.getRootElement().elements("row");
		assertEquals(2, rows.size());
		Element r0 = (Element) rows.get(0);
		assertEquals("Doe, J", r0.elementText("name"));
		assertEquals("say \"hi\"\nthere", r0.elementText("col2"));
		assertEquals("3", r0.elementText("_1x"));
		assertEquals("", ((Element) rows.get(1)).elementText("_1x"));

		Map m = new LinkedHashMap();
		m.put("n", 1);
		m.put("sub", Arrays.asList("p", "q"));
		// Each list item becomes a row. Map entries become child elements, a list value repeats
		// its element, and a plain string becomes the row's text.
		Document obj = XmlUtil.fromObj(Arrays.asList(m, "s"));
		assertEquals("xdata", obj.getRootElement().getName());
		Element first = (Element) obj.getRootElement().elements("row").get(0);
		assertEquals("1", first.elementText("n"));
		assertEquals(2, first.elements("sub").size());
		assertEquals("s", ((Element) obj.getRootElement().elements("row").get(1)).getText());
		// A Document passed to fromObj comes back as the same instance.
		assertSame(doc, XmlUtil.fromObj(doc));
	}

	@Test
	void writersKeepArchiveOpenAndIndentWithoutBlankLines() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("meta.xml"));
		XMLWriter w = new MetaXmlWriter(zip);
		w.write(XmlUtil.parseText("<meta><page/></meta>"));
		// Closing the writer must leave the zip stream open; otherwise the next putNextEntry would
		// fail.
		w.close();
		zip.putNextEntry(new ZipEntry("next"));
		zip.close();
		assertTrue(bytes.size() > 0);

		OutputFormat fmt = OutputFormat.createPrettyPrint();
		// Text trimming is off, so " x " keeps its spaces in the output.
		fmt.setTrimText(false);
		StringWriter sw = new StringWriter();
		XMLWriter pw = new PrettyXmlWriter(sw, fmt);
		pw.write(XmlUtil.parseText("<a>\n  <b> x </b>\n\n  <c/>\n</a>"));
		pw.close();
		String s = sw.toString();
		// The blank line between </b> and <c/> is not carried into the indented output.
		assertEquals("<a>\n  <b> x </b>\n  <c/>\n</a>", s.substring(s.indexOf("<a>")).trim(), s);
	}
}
