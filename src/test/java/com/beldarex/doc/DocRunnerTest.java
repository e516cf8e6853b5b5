/*
 * Tests the document runner by parsing small template bodies wrapped in an xdoc root, running them
 * with a parameter map, and comparing the flattened text of the output. run does the parse and the
 * run in one call, and params builds the map from alternating key and value strings. texts walks
 * the result: top-level blocks first, then each floating element's nested blocks, depth first.
 * Most tests assert on one bracketed list string, so the order of blocks and floats in the output
 * is part of every expectation. One test changes a system property and reloads configuration, and
 * restores both in a finally block.
 */
package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.doc.HeadingUtil;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DocRunnerTest {

	/**
	 * Passes null as the first argument to runDocument. The body must be well-formed markup,
	 * because it is wrapped in xdoc tags and parsed before the run.
	 */
	private static Document2 run(String body, HashMap params) throws Exception {
		return DocRunner.runDocument(null, KeywordBuilder.parse("<xdoc>" + body + "</xdoc>"), params);
	}

	/**
	 * Pairs must come as key, value, key, value; an odd count makes pairs[i + 1] run past the
	 * array end. A repeated key keeps its last value, because HashMap.put replaces it.
	 */
	private static HashMap params(String... pairs) {
		HashMap map = new HashMap();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	/** The text of each paragraph of the output, the floating elements' in order, one after the other. */
	private static List texts(Document2 doc) {
		// Block text comes from toString, so each entry holds one paragraph's run text. Floats add
		// only the blocks found inside them, never text of their own.
		List list = new ArrayList();
		for (int i = 0; i < doc.blocks.size(); i++)
			list.add(doc.blocks.get(i).toString());
		for (int i = 0; i < doc.shapes.size(); i++)
			addTexts((ContentNode) doc.shapes.get(i), list);
		return list;
	}

	/**
	 * Recurses through children that are not blocks, so blocks nested in groups or table cells are
	 * found. A Block is not searched further, because its toString stands for everything it holds.
	 */
	private static void addTexts(ContentNode node, List list) {
		for (int i = 0; i < node.children.size(); i++) {
			ContentNode child = (ContentNode) node.children.get(i);
			if (child instanceof Block)
				list.add(child.toString());
			else
				addTexts(child, list);
		}
	}

	@Test
	void interpolatesParameters() throws Exception {
		// price arrives as the string 21 and is used as a number in {%price*2%}, giving 42.
		// ${name} is replaced by Ann as it stands.
		Document2 out = run("<para><text>Hello ${name}, total {%price*2%}</text></para>", params("name", "Ann", "price", "21"));
		assertEquals("[Hello Ann, total 42]", texts(out).toString());
		// a tag without its closing brace stays as it is
		assertEquals("[Ann costs ${y {%1]", texts(run("<para><text>${name} costs ${y {%1</text></para>", params("name", "Ann"))).toString());
	}

	@Test
	void repeatsPerXDataRow() throws Exception {
		// Three rows in the _xdata XML make the paragraph repeat three times, in row order, and
		// each copy reads name from its own row.
		Document2 out = run("<para><text>${name}</text></para>",
				params("_xdata", "<xdata><row><name>A</name></row><row><name>B</name></row><row><name>C</name></row></xdata>"));
		assertEquals("[A, B, C]", texts(out).toString());
		// JSON rows as text, and a path below the row's field
		out = run("<para><text>${name} {%V('sub/x')%}</text></para>", params("_xdata", "[{\"name\":\"A\",\"sub\":{\"x\":\"sx\"}},{\"name\":\"B\",\"sub\":{\"x\":\"sy\"}}]"));
		// Each JSON object is one row. The path sub/x resolves below the row, so row A gives sx
		// and row B gives sy.
		assertEquals("[A sx, B sy]", texts(out).toString());

		// The table's expression picks /data/row from the _xdataurl XML. The header row stays
		// single, while the row-1 cell repeats once per data row.
		out = run("<xtable headerRows=\"1\" rowHeights=\"20,30\" expression=\"${/data/row}\"><cell row=\"0\"><para><text>Name</text></para></cell>"
				+ "<cell row=\"1\"><para><text>${n}</text></para></cell></xtable>",
				params("_xdataurl", "<data><row><n>x</n></row><row><n>y</n></row></data>"));
		TableBox table = (TableBox) out.shapes.get(0);
		// 20,30 becomes 20,30,30: the header keeps 20, and the repeated row's height of 30 goes to
		// each of the two data rows.
		assertEquals("20,30,30", table.rowHeights);
		assertEquals("[Name, x, y]", texts(out).toString());
		// Child 0 is the header cell and child 1 the first data copy, so child 2 is the second
		// data copy, placed at row 2.
		assertEquals(2, ((PropertyMap) table.children.get(2)).row);
	}

	@Test
	void loopsStopAtConditionAndMaxLoop() throws Exception {
		// The output 1, 2, 3 shows that the while variable starts at 1 and repeats while i <= 3.
		// The for loop gives 2, 4, 6, so its upper bound is inclusive.
		Document2 out = run("<while condition=\"i &lt;= 3\" width=\"40\" height=\"20\"><para><text>${i}</text></para></while>"
				+ "<for from=\"2\" to=\"6\" step=\"2\" direction=\"v\" width=\"40\" height=\"20\"><para><text>n${i}</text></para></for>", params());
		assertEquals("[1, 2, 3, n2, n4, n6]", texts(out).toString());
		// Shape 1 is the for group. With direction v and each copy 20 high, the third copy sits at
		// 2 × 20 = 40, and the group grows to 3 × 20 = 60.
		PropertyMap group = (PropertyMap) out.shapes.get(1);
		assertEquals(40, ((PropertyMap) group.children.get(2)).top);
		assertEquals(60, group.height);

		// The limit takes effect only after loadConfig. The reload is repeated after the property
		// is cleared, so later tests do not keep the limit of 5.
		System.setProperty("doc.maxLoop", "5");
		try {
			HeadingUtil.loadConfig();
			// A condition that never turns false runs until the limit, and the message carries the
			// count.
			HgException e = assertThrows(HgException.class, () -> run("<while condition=\"true\"/>", params()));
			assertEquals("More than 5 loops", e.getMessage());
		} finally {
			System.clearProperty("doc.maxLoop");
			HeadingUtil.loadConfig();
		}
	}

	@Test
	void switchPicksMatchingChild() throws Exception {
		// Each child is matched by its name against the item value. The unnamed rect is taken when
		// no name matches.
		String body = "<switch item=\"${kind}\" left=\"7\"><rect name=\"a\"><para><text>A</text></para></rect>"
				+ "<rect name=\"2\"><para><text>Two</text></para></rect><rect><para><text>else</text></para></rect></switch>";
		assertEquals("[A]", texts(run(body, params("kind", "a"))).toString());
		// kind 2.0 picks the child named 2, so the two values are compared as the number 2, not as
		// text.
		assertEquals("[Two]", texts(run(body, params("kind", "2.0"))).toString());
		Document2 out = run(body, params("kind", "z"));
		assertEquals("[else]", texts(out).toString());
		// The switch's own left of 7 ends up on the shape that is output.
		assertEquals(7, ((PropertyMap) out.shapes.get(0)).left);
	}

	@Test
	void switchWithoutMatchOrElseOutputsNothing() throws Exception {
		String body = "<switch item=\"${kind}\"><rect name=\"a\"><para><text>A</text></para></rect>"
				+ "<rect name=\"b\"><para><text>B</text></para></rect></switch>";
		// With no match and no unnamed child, the run yields no paragraph text at all.
		assertEquals("[]", texts(run(body, params("kind", "z"))).toString());
	}

	@Test
	void dictionaryMapsKeyValueLines() throws Exception {
		// Each line of item is key=value, and each token of the body text is looked up. 1 gives
		// Yes and 2 gives No, the line with nothing before = supplies ? for 3, and the comma and
		// spaces between tokens stay.
		Document2 out = run("<dict item=\"1=Yes&#10;2=No&#10;=?\"><para><text>1, 2 3</text></para></dict>", params());
		assertEquals("[Yes, No ?]", texts(out).toString());

		// Built from parsed markup without a run, so buildRowSet is tested alone.
		DictElement dict = (DictElement) KeywordBuilder.parse("<xdoc><dict item=\"a=${x}&#10;b\"/></xdoc>").shapes.get(0);
		com.hg.data.RowSet rs = dict.buildRowSet(DocRunner.createContext(dict.document));
		// Of the lines a=${x} and b, only the one with = becomes a row, and its cell (0, 0) holds
		// the key a.
		assertEquals(1, rs.size());
		assertEquals("a", rs.getCellValue(0, 0));
	}

	@Test
	void docParamAndXValReadWhatWasPassed() throws Exception {
		// _xdata may be a map instead of XML or JSON text, and the data functions read its
		// entries.
		HashMap xdata = new HashMap();
		xdata.put("city", "Oslo");
		HashMap p = params("who", "Kim");
		p.put("_xdata", xdata);
		// The expected string lists each expression's result in order, separated by slashes: the
		// passed value Kim, the default x for a missing key, 3 from the param element, Oslo twice
		// from the map, and finally xdata.
		Document2 out = run("<param key=\"level\" value=\"3\"/><para><text>{%P('who')%}/{%DOC_PARAM('none', 'x')%}/{%P('level')%}/"
				+ "{%XV('/xdata/city')%}/{%DOC_XVAL('city')%}/{%XN()%}</text></para>", p);
		assertEquals("[Kim/x/3/Oslo/Oslo/xdata]", texts(out).toString());
	}

	@Test
	void badExpressionGivesErrorText() throws Exception {
		Document2 out = run("<para><text>a{%1+%}b{%NOPE(1)%}</text></para>", params());
		assertEquals("[a{%1+/*Syntax error at 3, end of text: value expected in: 1+*/%}b{%NOPE(1)/*Unknown function: NOPE*/%}]",
				texts(out).toString());
	}

	@Test
	void textFormsAndConditions() throws Exception {
		// A backslash after ${ or {% leaves the tag as literal text without the backslash. N set
		// to 6 makes N/4 give 1.5. $[PAGE] stays in the text, because page tokens are filled later
		// by renderPageTokens.
		Document2 out = run("<para><text>${\\x} {%\\y%} {%!SET N = 6%} {%N/4%} {%S('v', 'set')%}${v} $[PAGE]</text></para>"
				+ "<rect visible=\"{%P('k')='b'%}\"><para><text>shown</text></para></rect>"
				+ "<rect visible=\"P('k')='a'\"><para><text>hidden</text></para></rect>"
				+ "<if condition=\"P('k')='b'\"><para><text>if</text></para></if>", params("k", "b"));
		// With k=b, both the rect whose visible is wrapped in {% %} and the if element show, and
		// the rect testing for a is left out.
		assertEquals("[${x} {%y%} 6 1.5 set $[PAGE], shown, if]", texts(out).toString());

		// renderPageTokens needs only pageNo and pageCount here, and both PAGE and pages take
		// those two numbers.
		Document2 state = new Document2();
		state.pageNo = 2;
		state.pageCount = 5;
		assertEquals("Page 2 of 5.", DocRunner.renderPageTokens("Page $[PAGE] of $[pages].", state));
		// A bad page expression stays in its $[ ] with the syntax error appended, the same way as
		// {% %} errors.
		assertEquals("$[1+/*Syntax error at 3, end of text: value expected in: 1+*/]", DocRunner.renderPageTokens("$[1+]", state));
	}

	@Test
	void callExpandsOverHeadings() throws Exception {
		// The call inside the first paragraph is repeated once per heading paragraph, and index
		// and heading are filled from each heading in order.
		Document2 out = run("<para><call href=\"#_H_${index}\" width=\"300\" height=\"24\"><para><text>${heading}:$[$hp.${index}]</text></para></call></para>"
				+ "<para heading=\"1\"><text>Intro</text></para><para heading=\"2\"><text>Part</text></para>", params());
		// Block 0 holds the call, and its box gains one child per heading, two here.
		PropertyMap box = (PropertyMap) ((Block) out.blocks.get(0)).children.get(0);
		assertEquals(2, box.children.size());
		// The second copy's href carries index 2, and block 2, the Part heading, is named _H_2, so
		// the link points at that heading.
		assertEquals("#_H_2", ((PropertyMap) box.children.get(1)).href);
		// $[$hp.2] stays unresolved in the run output. renderPageTokens fills it against the
		// output document, giving 1.
		assertEquals("Part:$[$hp.2]", box.children.get(1).toString());
		assertEquals("_H_2", ((Block) out.blocks.get(2)).name);
		assertEquals("1", DocRunner.renderPageTokens("$[$hp.2]", out));
		// a floating call (a page view's) expands too
		out = run("<call href=\"#_H_${index}\" width=\"300\" height=\"24\"><para><text>${heading}</text></para></call>"
				+ "<para heading=\"1\"><text>Intro</text></para><para heading=\"2\"><text>Part</text></para>", params());
		// A call outside any paragraph also gets one child per heading.
		assertEquals(2, ((PropertyMap) out.shapes.get(0)).children.size());
	}

	@Test
	void fieldsConvertBothWays() throws Exception {
		// Parsed without a run, so the field conversion can be checked on the template itself.
		Document2 t = KeywordBuilder.parse("<xdoc><para><text fontSize=\"12\">Name: ${user} ${birthDate}</text></para></xdoc>");
		// normalize turns each ${...} in a run into an input element. Child 0 is Name:, child 1
		// the user field, child 2 the space and child 3 the birthDate field.
		DocTreeNormalizer.normalize(t);
		Block para = (Block) t.blocks.get(0);
		InputElement user = (InputElement) para.children.get(1);
		assertEquals("user", user.name);
		assertEquals(22, user.height);
		assertEquals("date", ((InputElement) para.children.get(3)).inputType);

		// The run fills the field's value from the parameter, and the field stays an input.
		Document2 out = DocRunner.runDocument(null, t, params("user", "Bob"));
		assertEquals("Bob", ((InputElement) ((Block) out.blocks.get(0)).children.get(1)).value);
		// With _runinput true the input is replaced by its value, so child 1 reads as plain Bob.
		out = DocRunner.runDocument(null, t, params("user", "Bob", "_runinput", "true"));
		assertTrue(((Block) out.blocks.get(0)).children.get(1).toString().equals("Bob"));

		// flattenFields turns the fields back into ${...} text, giving the original line.
		DocTreeNormalizer.flattenFields(t);
		assertEquals("Name: ${user} ${birthDate}", t.blocks.get(0).toString());
	}

	@Test
	void aRadioInAParagraphRunsIntoDrawnMarksBesideItsLabels() throws Exception {
		// option holds one value,label pair per line. With pick 2 and _runinput, the radio becomes
		// drawn marks beside the labels One and Two inside the paragraph.
		Document2 out = run("<para><text>Pick: </text><input name=\"pick\" type=\"radio\" option=\"1,One&#10;2,Two\" value=\"\"/></para>",
				params("pick", "2", "_runinput", "true"));
		Block para = (Block) out.blocks.get(0);
		// Takes the first glyph among the paragraph's children, and the assertion message lists
		// the children if none is found.
		GlyphElement mark = null;
		for (Object o : para.children)
			if (o instanceof GlyphElement && mark == null)
				mark = (GlyphElement) o;
		assertTrue(mark != null && mark.width < 30, para.children.toString());
		assertTrue(para.toString().contains("One") && para.toString().contains("Two"), para.toString());
		// The mark must render with more than 5 dark pixels, so it is drawn and not blank.
		assertTrue(DocPrepTest.darkPixels(PropertyMap.toImage(mark)) > 5);
	}

	@Test
	void anInputTargetingATableRunsIntoAGridOfItsRows() throws Exception {
		// tarType table turns the text value into a grid: each line is a row and commas split the
		// cells, so three lines of two values give 3 rows of 2 columns.
		Document2 out = run("<input name=\"tbl\" tarType=\"table\" width=\"300\" height=\"60\" value=\"\"/>",
				params("tbl", "h1,h2\nx,y\nz,w", "_runinput", "true"));
		TableBox table = (TableBox) out.shapes.get(0);
		// The last child is the bottom-right cell, at zero-based row 2 and column 1.
		TableCell last = (TableCell) table.children.get(table.children.size() - 1);
		assertEquals(2, last.row);
		assertEquals(1, last.column);
	}

	@Test
	void anXdocInputRunsIntoTheDocumentOfItsDataUri() throws Exception {
		// The inner document is sent as a base64 data URI of type application/xdoc, and the run
		// puts its paragraph in place of the input.
		String data = "data:application/xdoc;base64," + com.hg.util.HexUtil.encodeBase64("<xdoc><para><text>Inner</text></para></xdoc>".getBytes("UTF-8"));
		Document2 out = run("<input name=\"sub\" type=\"xdoc\" width=\"300\" height=\"60\" value=\"\"/>",
				params("sub", data, "_runinput", "true"));
		assertEquals("[Inner]", texts(out).toString());
	}

	@Test
	void aFilledInFormDrawsItsInputsAndAHiddenOneAddsNothing() throws Exception {
		// The assertion checks only that neither input adds a top-level paragraph.
		Document2 out = run("<input name=\"who\" type=\"text\" width=\"160\" height=\"26\"/><input name=\"h\" type=\"hidden\" width=\"20\" height=\"20\"/>",
				params("who", "Zelda", "h", "x", "_runinput", "true"));
		assertEquals(0, out.blocks.size());
		// Without _runinput the input stays and is drawn with its value, checked as more than 10
		// dark pixels.
		Document2 form = run("<input name=\"who\" type=\"text\" value=\"Zelda\" width=\"160\" height=\"26\"/>", params());
		assertTrue(DocPrepTest.darkPixels(PropertyMap.toImage((PropertyMap) form.shapes.get(0))) > 10);
	}

	@Test
	void theConditionAttributeLeavesAnElementOut() throws Exception {
		// The if attribute is evaluated at run time: k=b drops the rect entirely and k=a keeps it.
		String rect = "<rect if=\"k = 'a'\" width=\"40\" height=\"20\"><para><text>R</text></para></rect>";
		assertEquals(0, run(rect, params("k", "b")).shapes.size());
		assertEquals(1, run(rect, params("k", "a")).shapes.size());
	}

	@Test
	void aSubDocumentRunsWithTheElementsParameters(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
		// The sub-document declares city with the value Paris.
		java.nio.file.Path sub = java.nio.file.Files.writeString(dir.resolve("sub.xdoc"),
				"<xdoc><param key=\"city\" value=\"Paris\"/><para><text>City: ${city}</text></para></xdoc>");
		// The host names the file by its path, and params passes city from the host's ${to}.
		String host = "<para><text>Host</text><xdoc src=\"" + sub + "\" params=\"city=${to}\" display=\"content\" width=\"300\" height=\"200\"/></para>";
		// Checked through SVG export: with to=Oslo, the passed value replaces the sub-document's
		// own Paris.
		assertTrue(new String(ExportFormatsTest.export(run(host, params("to", "Oslo")), "svg"), "UTF-8").contains("City: Oslo"));
		// Without params, the sub-document's own value Paris is used.
		assertTrue(new String(ExportFormatsTest.export(run(host.replace(" params=\"city=${to}\"", ""), params()), "svg"), "UTF-8").contains("City: Paris"));
	}
}
