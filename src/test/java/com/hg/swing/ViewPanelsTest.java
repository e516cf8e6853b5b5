/*
 * Builds the code, JSON and XML view panels and checks what their inner components show. The XML
 * panel is checked most closely: its text area, then the tree of attribute, element and leaf
 * nodes, then a save round trip through the file chooser, and finally the cleared state after a
 * null document. The icon checks show that Resource.getIcon returns a 16-pixel blank icon rather
 * than null for unknown names.
 */
package com.hg.swing;

import static com.hg.swing.SwingTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.tree.TreeModel;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.hg.swing.tree.xml.AttributeNode;
import com.hg.swing.tree.xml.ElementNode;
import com.hg.swing.tree.xml.LeafNode;
import com.hg.swing.tree.xml.XmlTreeNode;
import com.hg.swing.tree.xml.XmlTreePanel;
import com.hg.util.Messages;

class ViewPanelsTest {

	@TempDir
	Path dir;

	@Test
	void codeAndJsonPanelsShowTheText() throws Exception {
		onEdt(() -> {
			CodeViewPanel code = new CodeViewPanel("js");
			code.setCode("a.js", "var a = 1;");
			assertEquals("var a = 1;", find(code, JTextArea.class).getText());
			JsonViewPanel json = new JsonViewPanel();
			json.showJson("xdata", "{\"a\":1}");
			assertEquals("{\"a\":1}", find(json, JTextArea.class).getText());
			// The file name is the given name with a .json suffix added.
			assertEquals("xdata.json", json.fileName);
			assertEquals(16, Resource.getIcon("no-such-icon").getIconWidth(), "a missing icon is blank, not null");
			assertEquals(16, Resource.getIcon("copy&no-such-icon").getIconHeight());
		});
	}

	@Test
	void xmlPanelShowsTextAndTreeAndSavesTheText() throws Exception {
		// A one-element array lets the lambda run by onEdt hand the panel back to the test thread.
		XmlViewPanel[] panel = new XmlViewPanel[1];
		onEdt(() -> {
			panel[0] = new XmlViewPanel();
			try {
				panel[0].showXml("data", DocumentHelper.parseText("<list n=\"2\"><item>one</item><item/></list>"));
			} catch (Exception e) {
				fail(e);
			}
		});
		String text = find(panel[0], JTextArea.class).getText();
		assertTrue(text.contains("<item>one</item>"), text);
		TreeModel tree = find(panel[0], XmlTreePanel.class).tree.getModel();
		XmlTreeNode root = (XmlTreeNode) tree.getRoot();
		assertEquals("list", root.toString());
		// Attribute nodes come before element children, so child 0 is the n attribute and children
		// 1 and 2 are the items.
		assertEquals(3, root.getChildCount(), "the attribute, then the two items");
		assertEquals("n", ((AttributeNode) ((XmlTreeNode) root.getChildAt(0)).getUserObject()).attribute.getName());
		XmlTreeNode item = (XmlTreeNode) root.getChildAt(1);
		assertEquals("item", ((ElementNode) item.getUserObject()).element.getName());
		assertTrue(item.getChildAt(0) instanceof LeafNode);
		// The second item has no text, so it gets no LeafNode child, unlike the first.
		assertEquals(0, root.getChildAt(2).getChildCount(), "an empty element has no text leaf");

		File target = dir.resolve("out.xml").toFile();
		// The click is queued without waiting, because Save opens the file chooser and would block
		// until the dialog closes; awaitChooser picks up that open chooser.
		javax.swing.SwingUtilities.invokeLater(() -> findButton(panel[0], Messages.get("swing.Save")).doClick());
		JFileChooser fc = awaitChooser();
		// The suggested file name is the name given to showXml plus .xml.
		assertEquals("data.xml", fc.getSelectedFile().getName());
		onEdt(() -> {
			fc.setSelectedFile(target);
			fc.approveSelection();
		});
		// The file is written after the chooser is approved, so the test polls for up to 5 s.
		for (int i = 0; i < 100 && !target.exists(); i++)
			Thread.sleep(50);
		// The saved file holds exactly the text shown in the text area.
		assertEquals(text, Files.readString(target.toPath()));

		// A null document empties the text and leaves the tree panel with no tree.
		onEdt(() -> panel[0].showXml("empty", null));
		assertEquals("", find(panel[0], JTextArea.class).getText());
		assertNull(find(panel[0], XmlTreePanel.class).tree);
	}

}
