/*
 * Holds a document's XML data: a top bar where the data URL, or the data text itself, is entered,
 * and a lower panel with a toolbar and an editable tree of document.xdata. Importing loads the URL
 * through Document2.loadXData, keeps only the first row when the root is xdata with row children,
 * and refreshes the field and tree through setDocument and updateViews. Edits made through the
 * toolbar dialogs are written back into document.xdataUrl by storeTypedData when that text is
 * inline data, and ensureXdataParam keeps the _xdata parameter in step. The lock toggle gates all
 * editing actions, and getXPathColumns derives columns from the node at an XPath. Most methods
 * read document, so it must be set before they run.
 */
package com.beldarex.doc;

import com.hg.sql.SqlColumn;
import com.hg.sql.SqlSession;
import com.hg.swing.DialogUtil;
import com.hg.swing.JsonViewPanel;
import com.hg.swing.MenuButton;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.TextEditor;
import com.hg.swing.XmlViewPanel;
import com.hg.swing.tree.xml.AttributeNode;
import com.hg.swing.tree.xml.ElementNode;
import com.hg.swing.tree.xml.LeafNode;
import com.hg.swing.tree.xml.XmlTree;
import com.hg.swing.tree.xml.XmlTreeListener;
import com.hg.swing.tree.xml.XmlTreeNode;
import com.hg.swing.tree.xml.XmlTreePanel;
import com.hg.util.UrlResource;
import com.hg.util.Base64Util;
import com.hg.util.IndexUtil;
import com.hg.util.JsonUtil;
import com.hg.util.Messages;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Split pane with the XData URL bar on top and an editable XML data tree below.
 */
public class XDataSplitPane extends JSplitPane implements XmlTreeListener, DataEditable {

	/**
	 * The tree panel gets this pane as its owner, so the tree can reach back to it.
	 */
	public XmlTreePanel xmlTree;

	private Editor app;
	private JToggleButton lockButton;
	private JButton dragButton;
	private DragPopupMenu dragMenu;
	private MenuButton addMenuButton;

	/**
	 * Each key is also the NAME of its ToolbarAction, and actionPerformed dispatches by comparing
	 * NAME with these constants. ADD_ATT_ACTION has no entry in actionDefs, so attributes are
	 * added through the menu item under addMenuButton instead.
	 */
	private static final String IMP_ACTION = "imp", EXP_ACTION = "exp", LOCK_ACTION = "lock", ADD_ELE_ACTION = "addEle", ADD_ATT_ACTION = "addAtt", EDIT_ACTION = "edit",
			DELETE_ACTION = "delete";

	/**
	 * The kind of box that buildDragSource asks ClipFlavors for. It starts at 0 (text) and is
	 * changed through setDragType.
	 */
	private int dragType;
	private TextEditor urlField;

	private JToolBar urlBar;

	/**
	 * True while the URL bar sits on top of this split pane. When it is false, choosing a recent
	 * or opened URL only fills the field and does not import.
	 */
	private boolean standalone = true;
	private MenuButton recentMenuButton;
	private ElementEditorDialog elementDialog;

	/**
	 * Supplies xdata, the dom4j document shown in the tree, and xdataUrl, the URL or inline data
	 * text. It stays null until it is set.
	 */
	public Document2 document;
	private TextInputDialog textInputDialog;

	private JPopupMenu exportMenu;

	public XDataSplitPane(Editor app) {

		super(JSplitPane.VERTICAL_SPLIT);
		this.app = app;
		setBorder(BorderFactory.createEmptyBorder());

		setDividerSize(6);

		// Each row holds the action key, the tooltip text and the icon name.
		String[][] actionDefs = new String[][] { { IMP_ACTION, Messages.get("doc.ImportXData"), "imp" }, { EXP_ACTION, Messages.get("doc.ExportXData"), "exp" },
				{ LOCK_ACTION, Messages.get("doc.Lock"), "lock" }, { ADD_ELE_ACTION, Messages.get("swing.Add"), "add" },
				{ EDIT_ACTION, Messages.get("swing.Edit"), "edit" }, { DELETE_ACTION, Messages.get("swing.Delete"), "delete" } };

		ActionMap actionMap = getActionMap();
		for (int i = 0; i < actionDefs.length; i++) {
			actionMap.put(actionDefs[i][0], new ToolbarAction(this, actionDefs[i][0], actionDefs[i][1], actionDefs[i][2]));
		}

		DocToolBar toolBar = new DocToolBar();
		toolBar.setFloatable(false);

		toolBar.add(actionMap.get(IMP_ACTION));
		toolBar.add(actionMap.get(EXP_ACTION));

		SwingUtil.decorate(toolBar);

		// JToolBar.add(Action) hides the action text on its own, but a JToggleButton built from
		// the action shows NAME, so the text is cleared. A selected toggle means locked.
		lockButton = new JToggleButton(actionMap.get(LOCK_ACTION));
		lockButton.setText("");
		toolBar.add(lockButton);

		toolBar.add(actionMap.get(ADD_ELE_ACTION));

		// This menu button has no text and sits next to Add element. Its popup holds only the
		// add-attribute item.
		addMenuButton = new MenuButton(null);
		JMenuItem addAtt = new JMenuItem(Messages.get("doc.AddAtt"), Resource.getIcon("xmlatt&add"));

		addAtt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addAttribute();

			}
		});
		addMenuButton.getPopupMenu().add(addAtt);

		toolBar.add(addMenuButton);

		toolBar.add(actionMap.get(EDIT_ACTION));
		toolBar.add(actionMap.get(DELETE_ACTION));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(toolBar, BorderLayout.NORTH);

		xmlTree = new XmlTreePanel();
		xmlTree.setEditable(true);
		xmlTree.owner = this;

		panel.add(xmlTree, BorderLayout.CENTER);

		// 拖拽图标
		dragButton = new JButton();
		xmlTree.getToolBar().add(dragButton);
		SwingUtil.decorate(xmlTree.getToolBar());
		// The default drag type is set before the drag menu exists, so the button has an icon and
		// tooltip from the start.
		setDragType(0, Messages.get("swing.Text"), Resource.getIcon("text"));
		dragMenu = new DragPopupMenu(true);
		dragButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof JComponent) {
					// The menu is attached to this pane before it is shown.
					dragMenu.attach(XDataSplitPane.this);
					SwingUtil.showPopup((JComponent) e.getSource(), dragMenu, 4);
				}
			}
		});

		SwingUtil.decorate(panel);

		// Builds the URL bar lazily and places it above the tree panel.
		setTopComponent(getUrlBar());
		setBottomComponent(panel);
		// The pane starts locked: this selects the lock toggle and disables add, edit and delete.
		setEditingEnabled(false);
		

	}

	public void setDragType(int type, String text, Icon icon) {
		this.dragType = type;
		dragButton.setToolTipText(Messages.get("doc.DragType") + ":" + text);
		dragButton.setIcon(icon);

	}

	
	/**
	 * Builds the text for a dragged tree node: a box of the current dragType whose content is the
	 * placeholder ${fullXPath}, for example ${/xdata/name}. For rich-text boxes, mode 1 sets
	 * language xdoc and mode 2 sets html; any other mode leaves the language alone. KeywordBuilder
	 * turns the box into the returned string.
	 */
	public String buildDragSource(String fullXPath, int mode, String comment) {
		PropertyMap clip = ClipFlavors.createBox(app, dragType, "${"+fullXPath+"}", comment);
		if (clip instanceof RichTextBox) {
			if (mode == 1)
				clip.setAttribute("language", "xdoc");
			else if (mode == 2)
				clip.setAttribute("language", "html");

		}
		String s = KeywordBuilder.build(clip);

		return s;
	}

	/**
	 * Takes the URL bar back after getDetachedUrlBar handed it out. The divider goes to the bar's
	 * minimum height so the tree gets the rest of the space.
	 */
	public void resetTopComponent() {
		setTopComponent(getUrlBar());
		setDividerLocation(getUrlBar().getMinimumSize().height);
		standalone = true;
	}

	public int getDragType() {
		return dragType;
	}

	/**
	 * Built once and reused. A Swing component has only one parent, so handing the bar elsewhere
	 * removes it from this pane.
	 */
	public JToolBar getUrlBar() {
		if (urlBar == null) {
			urlBar = new JToolBar();
			urlBar.setRollover(true);
			urlBar.setFloatable(false);
			urlBar.setLayout(new BorderLayout());
			urlBar.add(new JLabel(Messages.get("doc.XDataURL") + ":"), BorderLayout.WEST);

			urlField = new TextEditor();
			urlField.addKeyListener(KeyBindings.createListener(app));
			// Line wrap lets the field hold multi-line inline data, such as the XML that
			// storeTypedData writes back.
			urlField.setLineWrap(true);

			urlBar.add(new JScrollPane(urlField), BorderLayout.CENTER);

			JToolBar openBar = new JToolBar();
			openBar.setLayout(new BorderLayout());
			openBar.setRollover(true);
			openBar.setFloatable(false);
			openBar.setBorder(BorderFactory.createEmptyBorder());

			JButton openButton = new JButton(Resource.getIcon("open"));
			openButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					importFromUrl();
				}
			});
			openBar.add(openButton, BorderLayout.CENTER);
			
			recentMenuButton = new MenuButton(Messages.get("doc.RecentXData"));
			refreshRecentMenu();
			openBar.add(recentMenuButton, BorderLayout.EAST);

			urlBar.add(openBar, BorderLayout.EAST);
		}

		return urlBar;
	}

	/**
	 * Rebuilds the recent-URL popup from RecentUrls.urls. Choosing an item copies its tooltip into
	 * the field, imports when standalone and records the URL again. The remove listener deletes
	 * the entry at the index stored in the item's name and rebuilds the menu.
	 */
	private void refreshRecentMenu() {
		ArrayList menuItems = RecentUrls.urls;
		JPopupMenu menu = recentMenuButton.getPopupMenu();
		if (menu != null)
			menu.removeAll();
		if (menu != null && menuItems.size() > 0) {
			ComboUtils.fillMenu(menuItems, recentMenuButton.getPopupMenu(), new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					JMenuItem item = (JMenuItem) e.getSource();
					urlField.setText(item.getToolTipText());
					if (standalone)
						importData();
					RecentUrls.add(urlField.getText());
					refreshRecentMenu();
				}
			}, new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// The item name holds its list index as text, and ArrayList.remove(int)
					// removes by position.
					RecentUrls.urls.remove(IndexUtil.toInt(((RecentMenuItem) e.getSource()).getName()));
					recentMenuButton.getPopupMenu().setVisible(false);
					refreshRecentMenu();
					if (recentMenuButton.isVisible())
						recentMenuButton.refreshMenu();
				}
			});
			
		}
		// With no recent entries the button is hidden, not left empty.
		recentMenuButton.setVisible(menuItems.size()>0);
	}

	/**
	 * Prompts with the current field text. A null result counts as cancel and changes nothing.
	 */
	protected void importFromUrl() {
		
		String url = promptForUrl();
		if (url != null) {
			// Only non-empty single-line text that Base64Util.isValid accepts is recorded as
			// recent, so multi-line typed data is never added. The field is updated in every
			// non-null case.
			if (url.length()>0 && url.indexOf('\n')<0){
				if (Base64Util.isValid(url)) {
					RecentUrls.add(url);
					refreshRecentMenu();
				}
			}
			urlField.setText(url);
			if (standalone) {
				// In standalone mode a YES answer (0) to the confirm dialog imports at once;
				// otherwise the text only sits in the field.
				if (JOptionPane.showConfirmDialog(XDataSplitPane.this, Messages.get("doc.ImportConfirm"), Messages.get("doc.Import"), JOptionPane.YES_NO_OPTION) == 0) {
					importData();
				}
			}
		}
	}

	protected void showPreview(String format) {
		if (!hasData())
			return;

		try {
			DataDialog dlg = new DataDialog(app);
			dlg.setTitle(format.toUpperCase());
			if (format.equals("xml")) {
				XmlViewPanel xmlViewer = new XmlViewPanel();
				xmlViewer.showXml("xdata", document.xdata);
				dlg.getContentPane().add(xmlViewer, BorderLayout.CENTER);
				xmlViewer.replaceToolBar(dlg);

			} else {
				LinkedHashMap jsonMap = new LinkedHashMap();
				flattenElement(jsonMap, document.xdata.getRootElement());

				JsonViewPanel jsonViewer = new JsonViewPanel();
				jsonViewer.showJson("xdata", JsonUtil.toJson(jsonMap, true));
				dlg.getContentPane().add(jsonViewer, BorderLayout.CENTER);
				jsonViewer.replaceToolBar(dlg);

			}

			dlg.setSize(800, 600);
			dlg.addBottomButtons();
			dlg.setVisible(true);

		} catch (Exception e) {

			DialogUtil.showError(e);
		}
	}

	private void flattenElement(Map map, Element ele) {

		// attributes
		for (Iterator it = ele.attributeIterator(); it.hasNext();) {
			Attribute att = (Attribute) it.next();
			addValue(map, "@" + att.getName(), att.getValue());
		}

		// elements
		for (Iterator it = ele.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			Object value;
			if (child.attributeIterator().hasNext() || child.elementIterator().hasNext()) {
				Map subMap = new LinkedHashMap();
				flattenElement(subMap, child);
				value = subMap;
			} else {
				value = child.getText();
			}
			addValue(map, child.getName(), value);
		}

		// text()
		String text = ele.getTextTrim();
		if (text.length() > 0) {
			map.put("$text", ele.getTextTrim());
		}
	}

	/**
	 * The first value for a name is stored as it is. A second value wraps both into a list, so b=x
	 * then b=y gives [x, y], and later values append to that list.
	 */
	private void addValue(Map map, String name, Object value) {
		if (map.containsKey(name)) {
			Object data = map.get(name);
			List list;
			if (data instanceof List) {
				list = (List) data;
			} else {
				list = new ArrayList();
				list.add(data);
			}
			list.add(value);
			value = list;
		}
		map.put(name, value);
	}

	/**
	 * xdata is replaced by an empty document before the dialog result is read. If the dialog is
	 * accepted, its name and value become the root, which is selected as row 0. Otherwise xdata
	 * goes back to null and null is returned, so no empty document is left behind.
	 */
	private Element createDocument() {
		document.xdata = DocumentHelper.createDocument();
		getElementDialog().setRootMode(false);
		if (getElementDialog().accepted) {
			Element ele = document.xdata.addElement(getElementDialog().getValue("name"));
			String text = getElementDialog().getValue("value");
			if (text.length() > 0)
				ele.setText(text);

			updateViews();
			xmlTree.tree.setSelectionRow(0);
			ensureXdataParam();
			return document.xdata.getRootElement();

		} else {
			document.xdata = null;
			return null;
		}


	}

	/**
	 * Created once and reused, so its accepted and addMore flags hold the result of the last
	 * dialog shown.
	 */
	private ElementEditorDialog getElementDialog() {
		if (elementDialog == null) {
			elementDialog = new ElementEditorDialog(app);
			elementDialog.setLocationRelativeTo(XDataSplitPane.this);
		}

		return elementDialog;
	}

	/**
	 * With no data, the first element becomes the root through createDocument. Otherwise the
	 * dialog runs at least once and again while addMore is set, and each accepted entry appends a
	 * child to the target. refreshSelection then reloads the tree and stores typed data.
	 */
	protected void addElement() {

		if (document.xdata == null) {
			createDocument();

		} else {

			// If an attribute is selected, getEditTargetElement first turns it into an element.
			Element target = getEditTargetElement();
			if (target != null) {
				for (boolean firstTime=true; firstTime || getElementDialog().addMore; firstTime=false) {
					getElementDialog().showDialog();
					if (getElementDialog().accepted) {
						Element ele = target.addElement(getElementDialog().getValue("name"));

						String text = getElementDialog().getValue("value");
						if (text.length() > 0)
							ele.setText(text);
					}
				}
			}
			refreshSelection();
		}

	}

	/**
	 * When a text leaf is selected, its parent element node is refreshed and expanded instead.
	 * Nothing happens when there is no selection.
	 */
	private void refreshSelection() {
		if (xmlTree.tree.getSelectionPath() != null) {
			TreePath path = xmlTree.tree.getSelectionPath();
			Object obj = path.getLastPathComponent();
			if (obj instanceof LeafNode) {
				path = path.getParentPath();
				obj = path.getLastPathComponent();
			}
			try {
				((XmlTreeNode) obj).refresh();
				xmlTree.tree.expandPath(path);
				xmlTree.tree.updateUI();
				storeTypedData();
				
			} catch (Exception e) {

				DialogUtil.showError(e);
			}
		}
	}

	/**
	 * Follows the same dialog loop as addElement but adds attributes. With no data the root is
	 * created first and gets the attributes; if that dialog is cancelled, element is null and
	 * nothing is added.
	 */
	protected void addAttribute() {
		
		Element element;
		if (document.xdata == null) {
			element = createDocument();

		} else {
			element = getEditTargetElement();
		}
		
		if (element != null){
			for (boolean firstTime=true; firstTime || getElementDialog().addMore; firstTime=false) {			
				getElementDialog().showDialog();
				if (getElementDialog().accepted) {
					element.addAttribute(getElementDialog().getValue("name"), getElementDialog().getValue("value"));
				}
			}
			refreshSelection();
		}
		

	}

	private boolean hasData() {
		if (document.xdata == null) {
			DialogUtil.showWarning(this, Messages.get("doc.NoData"));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Needs data, a selection and a confirmation. Each selected node is removed from its dom4j
	 * parent, and the parent tree node is refreshed. If the root is among the paths, all data is
	 * dropped and the method returns right away, skipping the remaining paths.
	 */
	protected void deleteSelected() {
		if (!hasData())
			return;
		TreePath[] paths = xmlTree.tree.getSelectionPaths();
		if (paths == null || paths.length == 0)
			return;
		if (!DialogUtil.confirm(this))
			return;

		if (paths != null) {
			try {
				for (int i = 0; i < paths.length; i++) {

					TreePath parentPath = paths[i].getParentPath();
					// 如果删除的是根节点
					if (null == parentPath) {
						document.xdata = null;
						updateViews();
						storeTypedData();
						return;
					}

					XmlTreeNode node = (XmlTreeNode) paths[i].getLastPathComponent();
					Object obj = node.getUserObject();

					// A node that is not an ElementNode is taken to be an AttributeNode.
					if (obj instanceof ElementNode) {
						((ElementNode) obj).element.getParent().remove(((ElementNode) obj).element);

					} else {
						((AttributeNode) obj).attribute.getParent().remove(((AttributeNode) obj).attribute);
					}
					((XmlTreeNode) parentPath.getLastPathComponent()).refresh();
				}
				// Runs once after all removals so inline data text reflects the deletions.
				storeTypedData();
			} catch (Exception e) {

				DialogUtil.showError(this, e);
			}
			xmlTree.tree.updateUI();
		}
	}

	/**
	 * Acts on the selection, or on the root when nothing is selected, and refreshes the tree only
	 * when the dialog is accepted.
	 */
	protected void editSelected() {
		if (!hasData())
			return;
		Object obj = getSelectedUserObject();
		if (obj instanceof ElementNode) {
			getElementDialog().editElement(((ElementNode) obj).element);

		} else {
			getElementDialog().editAttribute(((AttributeNode) obj).attribute);
		}
		if (getElementDialog().accepted) {
			refreshSelection();

		}
	}

	/**
	 * With no selection this falls back to the root's user object, so add and edit then work on
	 * the root.
	 */
	private Object getSelectedUserObject() {
		TreePath path = xmlTree.tree.getSelectionPath();
		Object obj;
		if (path == null) {
			obj = ((XmlTreeNode) xmlTree.tree.getModel().getRoot()).getUserObject();

		} else {
			obj = ((XmlTreeNode) path.getLastPathComponent()).getUserObject();
		}
		
		return obj;
	}

	// attribute被选中时，在其父元素添加同名元素及text值
	private Element getEditTargetElement() {
		// When an attribute is selected it becomes a child element: the attribute is removed from
		// its parent, and a same-named child holding its text is appended and returned. For
		// example, id="7" on <item> becomes <item><id>7</id></item>, and new content then goes
		// under <id>. The parent is the path component just before the attribute's own.
		Object obj = getSelectedUserObject();

		if (obj instanceof ElementNode) {
			return ((ElementNode) obj).element;
		} else {
			Attribute att = ((AttributeNode) obj).attribute;
			TreePath path = xmlTree.tree.getSelectionPath();
			Element parent = ((ElementNode) ((XmlTreeNode) path.getPathComponent(path.getPathCount() - 2)).getUserObject()).element;
			parent.remove(att);
			Element ele = parent.addElement(att.getName());
			ele.setText(att.getText());
			return ele;
		}
	}

	/**
	 * Holds one action per key. Its icon and SHORT_DESCRIPTION tooltip are what the toolbar shows.
	 */
	static class ToolbarAction extends AbstractAction {

		final XDataSplitPane owner;

		public ToolbarAction(XDataSplitPane owner, String name, String tooltip, String iconame) {
			super(name, Resource.getIcon(iconame));
			this.owner = owner;
			putValue(SHORT_DESCRIPTION, tooltip);
		}

		public void actionPerformed(ActionEvent e) {

			String name = (String) getValue(NAME);

			if (name.equals(IMP_ACTION)) {
				owner.importData();

			} else if (name.equals(EXP_ACTION)) {
				// The export menu is built on the first click with XML and JSON items. Each item's
				// name is passed to showPreview, where anything other than "xml" gives JSON.
				if (owner.exportMenu == null) {
					owner.exportMenu = new JPopupMenu();
					ActionListener listener = new ActionListener(){
						public void actionPerformed(ActionEvent e) {
							JMenuItem item = (JMenuItem) e.getSource();
							owner.showPreview(item.getName());
						}
					};
					
					String iconName = "xml";
					JMenuItem item = new JMenuItem(iconName.toUpperCase(), Resource.getIcon(iconName));
					item.setName(iconName);
					item.addActionListener(listener);
					owner.exportMenu.add(item);
					
					iconName = "json";
					item = new JMenuItem(iconName.toUpperCase(), Resource.getIcon(iconName));
					item.setName(iconName);
					item.addActionListener(listener);
					owner.exportMenu.add(item);
				}
				
				SwingUtil.showPopup((Component) e.getSource(), owner.exportMenu, 3);

			} else if (name.equals(LOCK_ACTION)) {
				// The toggle has already changed state when this fires, so a selected (locked)
				// button disables editing.
				owner.setEditingEnabled(!owner.lockButton.isSelected());

			} else if (name.equals(ADD_ELE_ACTION)) {
				owner.addElement();

			} else if (name.equals(ADD_ATT_ACTION)) {
				owner.addAttribute();

			} else if (name.equals(EDIT_ACTION)) {
				owner.editSelected();

			} else if (name.equals(DELETE_ACTION)) {
				owner.deleteSelected();

			}
		}

	}

	public String getUrlText() {
		return urlField.getText();
	}

	public Editor getApp() {
		return app;
	}

	public void setUrlText(String s) {
		urlField.setText(s);
	}

	public boolean isEditable() {
		return !lockButton.isSelected();

	}

	/** Shows the data pane's tab in the main window. */
	public void edit() {
		app.sideTabs.setSelectedComponent(this);
		xmlTree.requestFocusInWindow();
	}

	/**
	 * Keeps the lock toggle in step (selected means locked) and enables or disables add, edit,
	 * delete and the add-attribute menu; import and export are left as they are. Any exception
	 * from setting the editor view's flag is ignored.
	 */
	public void setEditingEnabled(boolean enabled) {
		
		lockButton.setSelected(!enabled);

		String[] actionNames = { ADD_ELE_ACTION, EDIT_ACTION, DELETE_ACTION };
		ActionMap map = getActionMap();
		for (int i = 0; i < actionNames.length; i++) {
			map.get(actionNames[i]).setEnabled(enabled);
		}
		addMenuButton.setEnabled(enabled);

		xmlTree.setEditable(enabled);
		try {
			app.getEditorView().editable = enabled;
		} catch (Exception e) {}
	}

	public ArrayList getXPathColumns(String xpath) {
		ArrayList columns = new ArrayList();
		if (document.xdata != null) {
			Node node = document.xdata.selectSingleNode(xpath);
			if (node != null) {

				if (node instanceof Element) {
					Element element = (Element) node;
					String group = "";

					// Add attributes into DataTree
					List attList = element.attributes();
					for (int i = 0; i < attList.size(); i++) {
						String name = ((Attribute) attList.get(i)).getName();
						SqlColumn col = new SqlColumn('@' + name, Types.VARCHAR);
						col.aliases.put("ALISE", name);
						columns.add(col);
					}

					// Add elements including attributes and child-text into DataTree
					List eleList = element.elements();
					int itemIndex = 0;
					int dupCount = 0;
					boolean duplicated;

					for (int i = 0; i < eleList.size(); i++) {
						String name = ((Element) eleList.get(i)).getName();
						// 统计同名元素个数
						dupCount = 0;
						duplicated = false;
						// The count stops at the second match, since only whether a name repeats
						// matters here.
						for (int j = 0; j < eleList.size(); j++) {
							if (((Element) eleList.get(j)).getName().equals(name)) {
								dupCount++;
								if (dupCount > 1) {
									duplicated = true;
									break;
								}

							}
						}

						// 如果有同名元素，取索引
						itemIndex = 0;
						// The index is 1 plus the number of earlier siblings with the same name.
						if (duplicated) {
							itemIndex = 1;
							for (int j = 0; j < i; j++) {
								if (((Element) eleList.get(j)).getName().equals(name))
									itemIndex++;
							}
						}

						SqlColumn col = new SqlColumn(itemIndex > 0 ? name + '[' + itemIndex + ']' : name, Types.VARCHAR);
						col.aliases.put("ALISE", itemIndex > 0 ? name + '_' + itemIndex : name);

						// 如果元素拥有子元素或属性，添加子文本节点
						if (((Element) eleList.get(i)).attributeIterator().hasNext() || ((Element) eleList.get(i)).elementIterator().hasNext()) {
							// This is added after the alias is set, so aliases never include
							// "/text()".
							col.name += "/text()";
						}

						columns.add(col);
					}

				}
				
				if (columns.size() == 0) {
					SqlColumn col = new SqlColumn("text()", Types.VARCHAR);
					col.aliases.put("ALISE", node.getName());
					columns.add(col);
				}

				for (int i = 0; i < columns.size(); i++) {
					SqlColumn col = (SqlColumn) columns.get(i);
					col.name = "__xpath__" + col.name;

				}
				
			}

		}

		return columns;
	}

	private String promptForUrl() {
		// The dialog is placed over this pane when standalone and over the detached URL bar
		// otherwise.
		getInputDialog().setLocationRelativeTo(standalone ? this : urlBar);
		String name = getInputDialog().prompt(getUrlText());

		return name;
	}

	public TextInputDialog getInputDialog() {
		if (textInputDialog == null) {
			textInputDialog = new TextInputDialog(app);

		}
		;
		return textInputDialog;
	}

	/**
	 * Writes the text into the selected element or attribute in the dom4j document, then stores
	 * typed data. Without a selection it does nothing.
	 */
	public void setSelectedNodeText(XmlTree tree, String text) {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			Object obj = ((XmlTreeNode) path.getLastPathComponent()).getUserObject();
			if (obj instanceof ElementNode) {
				((ElementNode) obj).element.setText(text);

			} else {
				((AttributeNode) obj).attribute.setText(text);

			}
			storeTypedData();
		}
	}

	/**
	 * Data typed in (text that loadXData takes as the data itself, not a URL) is stored again
	 * from the tree, so a run uses the tree's edits. The tree's root is read, not xdata, which a
	 * run replaces by loading the text again.
	 */
	private void storeTypedData() {
		// Only text starting with <, { or [ after trimming counts as typed data. A real URL leaves
		// xdataUrl untouched.
		String url = document.xdataUrl.trim();
		if (url.startsWith("<") || url.startsWith("{") || url.startsWith("[")) {
			Element data = xmlTree.tree == null ? null : ((ElementNode) ((XmlTreeNode) xmlTree.tree.getModel().getRoot()).getUserObject()).element;
			// The tree shows only the first row of rows (importData): that row goes back among the others.
			Document2 typed = new Document2();
			typed.xdataUrl = url;
			try {
				// The typed text is parsed again to find its rows, with no SQL session. A failure
				// here is ignored, leaving typed.xdata null so the tree root is stored on its own.
				typed.loadXData(null);
			} catch (Exception e) {}
			// Suppose the typed text is <xdata><row>A</row><row>B</row></xdata> and the tree shows
			// row A edited to A2. The first child of xdata is replaced by a copy of the edited
			// row, giving <xdata><row>A2</row><row>B</row></xdata>.
			if (data != null && data.getName().equals("row") && typed.xdata != null && typed.xdata.getRootElement().getName().equals("xdata") && typed.xdata.getRootElement().element("row") != null) {
				typed.xdata.getRootElement().elements().set(0, data.createCopy());
				data = typed.xdata.getRootElement();
			}
			// The text is stored as XML even when it was typed as JSON. No data gives an empty
			// string.
			document.xdataUrl = data == null ? "" : data.asXML();
			setUrlText(document.xdataUrl);
			ensureXdataParam();
		}
	}

	// 确保存在“_xdata”字段
	public void ensureXdataParam() {
		// Nothing is done when the data source URL starts with "[" plus the CompHttp label plus
		// "]:". Otherwise an existing _xdata parameter takes the current xdataUrl, or a new one of
		// type xdata is appended. Only the append path calls paramsChanged and app.changed.
		if (!app.getEditorView().getDataSource().url.startsWith("[" + Messages.get("doc.CompHttp") + "]:")) {
			boolean found = false;
			for (int i = 0; i < document.params.size(); i++) {
				OptionItem option = (OptionItem) document.params.get(i);
				if (option.key.equals("_xdata")) {
					option.value = document.xdataUrl;
					found = true;
					document.setParam("_xdata", option.value);
					break;
				}
			}

			if (!found) {
				OptionItem option = new OptionItem("_xdata", document.xdataUrl, Messages.get("doc.a.Data"));
				option.type = "xdata";
				document.params.add(option);
				document.paramsChanged();
				app.changed();
			}
		}
	}

	public ArrayList getAttributeAndChildNames() {
		ArrayList list = new ArrayList();
		if (xmlTree.tree != null) {
			Element ele = ((ElementNode) ((XmlTreeNode) xmlTree.tree.getModel().getRoot()).getUserObject()).element;
			List atts = ele.attributes();
			for (int i = 0; i < atts.size(); i++) {
				list.add("@" + ((Attribute) atts.get(i)).getName());
			}

			List eles = ele.elements();
			for (int i = 0; i < eles.size(); i++) {
				String name = ((Element) eles.get(i)).getName();
				if (!list.contains(name)) {
					list.add(name);
				}
			}
		}
		return list;

	}

	public void showNoUrlMessage() {
		JOptionPane.showMessageDialog(this, Messages.format("swing.PleaseInput", Messages.get("doc.XDataURL")));
		urlField.requestFocus();
		
	}

	/**
	 * Used when the URL bar is shown in another container. From then on, open and recent choices
	 * only fill the field; resetTopComponent brings the bar back.
	 */
	public JToolBar getDetachedUrlBar() {
		standalone = false;
		
		

		return getUrlBar();
	}

	/**
	 * Reloads only when the URL field differs from document.xdataUrl. The new text must be stored
	 * before load(), which reads it.
	 */
	public static void applyUrlChange(XDataSplitPane source, SqlSession dbc) throws Exception {
		// 如果URL被修改
		if (!source.getUrlText().equals(source.document.xdataUrl)) {
			// 使doc.text获得新的url值
			source.document.xdataUrl = source.getUrlText();
			// For example, changing the field from a.xml to b.xml stores b.xml, reloads it with
			// dbc and rebuilds the tree. Load errors reach the caller.
			source.document.loadXData(dbc);

			source.updateViews();

		}

	}

	/**
	 * In XData view the URL comes from XmlDataView: it is asked for once when empty (cancel
	 * returns) and resolved against its base path, sub path and document.source. Otherwise the
	 * field text is used. An empty URL shows a message only in the field case. The session is
	 * created from the document and closed afterwards, and any errors are shown in a dialog.
	 */
	public void importData() {

		try {
			String url = "";
			boolean credential = false;
			if (app.getEditorView().isXData()) {
				XmlDataView xmlPanel = (XmlDataView) app.getEditorView().xmlView;
				if (xmlPanel.url.length() == 0) {

					url = DialogUtil.inputText(app, Messages.get("doc.a.url"));
					if (url == null || url.length() <= 0)
						return;
					xmlPanel.url = url;
				}

				url = UrlResource.resolve(xmlPanel.url, xmlPanel.basePath, xmlPanel.subPath, document.source);
				credential = true;

			} else {
				url = getUrlText();
			}

			if (url.length() <= 0) {
				if (!credential) {
					showNoUrlMessage();
				}
				return;
			}

			// Without existing data the load goes ahead at once; with data it needs a YES (0) to
			// replace it.
			if (document.xdata == null
					|| document.xdata != null && JOptionPane.showConfirmDialog(this, Messages.get("doc.ImportReplaceConfirm"), Messages.get("doc.ImportXData"),
							JOptionPane.YES_NO_OPTION) == 0) {

				SqlSession dbc = DocRunner.createContext(document);
				try {
					document.xdataUrl = url;
					document.loadXData(dbc);
					

					Element root = document.xdata.getRootElement();
					if (root.getName().equals("xdata")) {
						if (root.elementIterator().hasNext()) {
							// Only the first child is checked. If it is a row, for example
							// <xdata><row><n>1</n></row><row>...</row></xdata>, the tree gets just
							// <row><n>1</n></row>, and storeTypedData later puts edits back among
							// the other rows.
							Element row = (Element) root.elementIterator().next();

							// 如果读出xdata的下一级元素为row，则不选择根元素而是选择row
							if (row != null && row.getName().equals("row")) {
								document.xdata = XmlUtil.parseText(row.asXML());
							}

						}
					}
					setDocument(document);					
					updateViews();
					ensureXdataParam();
					app.setStatus(Messages.get("doc.ImportComplete"));

				} finally {
					try {
						dbc.close();
					} catch (Exception e) {}
				}

			}

		} catch (Exception e) {

			DialogUtil.showError(e);
		}

	}

	/**
	 * Replaces the document, copies its xdataUrl into the field and rebuilds the tree.
	 */
	public void setDocument(Document2 document2) {

		this.document = document2;
		urlField.setText(document.xdataUrl);
		updateViews();

		
	}

	/**
	 * Export is enabled only when there is data. With data, the root is shown and drag support,
	 * the Delete key, the transfer handler and a double-click listener are installed on the tree.
	 * Double-click edits only when unlocked and when the click hits a row.
	 */
	protected void updateViews() {
		getActionMap().get(EXP_ACTION).setEnabled(document.xdata != null);


		if (document.xdata != null) {
			xmlTree.setRoot(document.xdata.getRootElement());

			TreeDragSupport.install(xmlTree.tree);
			// The Delete key runs the same action as the toolbar button, so it is off whenever
			// setEditingEnabled disables that action.
			xmlTree.tree.getActionMap().put("delete", getActionMap().get(DELETE_ACTION));
			xmlTree.tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
			xmlTree.tree.setDragEnabled(true);
			xmlTree.tree.setTransferHandler(new XDataTransferHandler(this));
			xmlTree.tree.addMouseListener(new MouseListener() {

				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && isEditable() && xmlTree.tree.getPathForLocation(e.getX(), e.getY()) != null) {
						editSelected();
					}
				}

				public void mousePressed(MouseEvent e) {

				}

				public void mouseReleased(MouseEvent e) {

				}

				public void mouseEntered(MouseEvent e) {

				}

				public void mouseExited(MouseEvent e) {

				}

			});

		} else {
			xmlTree.setRoot((Element) null);
		}

		// The tree can be edited only when there is data and the lock is off.
		xmlTree.setEditable(document.xdata != null && isEditable());

		
	}

}
