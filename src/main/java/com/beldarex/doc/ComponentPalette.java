/*
 * Builds the editor's component toolbar and turns the chosen tool into a new element. The
 * constructor makes one toggle button per componentOrder entry, a 10x10 popup for picking table
 * rows and columns, a 1x10 popup for picking input-table columns, and three collapsible
 * ToggleGroups. A click reaches actionPerformed, which maps the button's localized tooltip back to
 * a TYPE_ index and calls selectType. selectType stores currentType, syncs the selection and may
 * open a popup. createShape later reads currentType, inputType, extName, gridSize and
 * tableColumns, builds the element through createComponent, runs per-type follow-up steps and
 * calls reset to return to the select tool.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.swing.DialogUtil;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.util.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * componentNames and iconNames are both indexed by the TYPE_ constants, with empty entries at the
 * spacer indexes 9 and 11. componentOrder lists 21 of the 27 types in toolbar order, so If, both
 * spacers, PageSet, Cross and GroupSet get no button. componentButtons is indexed by display
 * position, not by type.
 */
public class ComponentPalette extends DocToolBar implements ActionListener {
	// 组件名称，要与TYPE_XXXX顺序一致
	private String[] componentNames = { "Select", "Line", "Arc", "Rect", "Polygon", "Path", "SText", "If", "For", "",
			"List", "", "PageSet", "Cross", "GroupSet", "Table", "Image", "Chart", "CDoc", "ML", "Input", "Ext",
			"Barcode", "Dict", "Switch", "Group", "Http" };
	// 图标文件名，索引值对应TYPE_XXXX
	private String[] iconNames = { "select", "line", "ellipse", "rectangle", "polygon", "path", "stext", "if", "for",
			"", "table", "", "pageset", "crosstable", "group", "xtable", "img", "chart", "xdoc", "html", "textfield",
			"extele", "barcode", "dic", "switch", "gshape", "http" };
	// TYPE_XXXX的显示顺序
	private static final int[] componentOrder = { 0, 3, 1, 2, 4, 5, 25, 15, 10, 6, 16, 20, 17, 22, 19, 18, 21, 8, 23,
			24, 26 };
	// 组件按钮
	private JToggleButton[] componentButtons = new JToggleButton[componentOrder.length];
	// 表格单元格选择按钮
	private JComponent[][] gridButtons;
	/**
	 * One cell per column count from 1 to 10 for the input-table popup; each cell's tooltip holds
	 * its number.
	 */
	private JComponent[] sizeButtons;
	// 输入框类型、扩展元素名称
	public String inputType = "text";
	/**
	 * Id of the extension picked from the extension menu, taken from the menu item name without
	 * its leading x; cleared by reset.
	 */
	public String extName = "";
	// 路径、高级组件、输入元素选择按钮
	public ToggleGroup pathGroup, advanceGroup, inputGroup;
	/**
	 * Buttons for the 13 input kinds, each named i plus the kind, e.g. itable; selectType finds
	 * the current inputType by stripping that first letter.
	 */
	private JToggleButton[] inputButtons;
	// 表格行列选择菜单、输入表格列数菜单
	private JPopupMenu gridMenu, sizeMenu;
	private Editor host;
	// 表格行列数
	public static int[] gridSize = { 1, 1 };
	// 当前组件类型
	private int currentType = 0;
	// 扩展元素菜单
	private JPopupMenu extMenu;
	/**
	 * Column count for the next input table, set from sizeMenu; unlike gridSize it is not set back
	 * after use.
	 */
	private int tableColumns = 1;
	// 组件类型
	// 选择
	public static final int TYPE_SELECT = 0;
	// 直线
	public static final int TYPE_LINE = 1;
	// 圆弧
	public static final int TYPE_ARC = 2;
	// 矩形
	public static final int TYPE_RECT = 3;
	// 多边形
	public static final int TYPE_POLYGON = 4;
	// 路径
	public static final int TYPE_PATH = 5;
	// 静态文本
	public static final int TYPE_STEXT = 6;
	// 条件
	public static final int TYPE_IF = 7;
	// 循环
	public static final int TYPE_FOR = 8;
	// SPACER
	public static final int TYPE_SPACER_9 = 9;
	// 列表
	public static final int TYPE_LIST = 10;
	// SPACER
	public static final int TYPE_SPACER_11 = 11;
	// 页面集
	public static final int TYPE_PAGESET = 12;
	// 交叉表
	public static final int TYPE_CROSSTABLE = 13;
	// 分组统计表格
	public static final int TYPE_GROUPSET = 14;
	// 复杂表格
	public static final int TYPE_TABLE = 15;
	// 图像
	public static final int TYPE_IMAGE = 16;
	// 图表
	public static final int TYPE_CHART = 17;
	// cdoc文件
	public static final int TYPE_CDOC = 18;
	// 富文本
	public static final int TYPE_ML = 19;
	// 用户输入元素
	public static final int TYPE_INPUT = 20;
	// 扩展元素
	public static final int TYPE_EXT = 21;
	// 条码
	public static final int TYPE_BARCODE = 22;
	// 字典
	public static final int TYPE_DICT = 23;
	// 选择分支
	public static final int TYPE_SWITCH = 24;
	// 组合图形
	public static final int TYPE_GROUP = 25;
	// HTTP
	public static final int TYPE_HTTP = 26;

	public ComponentPalette(Editor host) {
		super(Messages.get("doc.Comp"));
		// Translates each non-empty name in place through its doc.Comp key, so every later
		// comparison such as with Messages.get("doc.CompInput") works on localized text; spacer
		// entries stay empty.
		for (int i = 0; i < componentNames.length; i++) {
			if (componentNames[i].length() > 0)
				componentNames[i] = Messages.get("doc.Comp" + componentNames[i]);
		}
		this.host = host;
		setRollover(true);
		gridMenu = new JPopupMenu();
		// 表格行列选择菜单
		gridButtons = new JComponent[10][10];
		// One listener is shared by all 100 cells: hovering a cell outlines the rectangle from the
		// top-left cell to it, and clicking stores its size.
		MouseListener gml = new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				JComponent src = (JComponent) e.getSource();
				// The tooltip is the only place a cell keeps its position, e.g. "3X4" splits into
				// 3 rows and 4 columns.
				String[] ss = src.getToolTipText().split("X");
				// 关闭菜单
				src.getParent().setVisible(false);
				// 表格行列数
				gridSize[0] = Integer.parseInt(ss[0]);
				// gridSize is static, so the pick is shared by every palette until createComponent
				// uses it for a TYPE_TABLE element and sets it back to 1x1.
				gridSize[1] = Integer.parseInt(ss[1]);
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
				JComponent src = (JComponent) e.getSource();
				String[] ss = src.getToolTipText().split("X");
				int m = Integer.parseInt(ss[0]);
				int n = Integer.parseInt(ss[1]);
				Border bd = BorderFactory.createEtchedBorder();
				for (int i = 0; i < gridButtons.length; i++) {
					for (int j = 0; j < gridButtons[0].length; j++) {
						// Cells whose row is below m and column below n get an etched border and
						// all others lose it, e.g. entering 3X4 outlines the 12 cells in rows 0-2,
						// columns 0-3.
						gridButtons[i][j].setBorder(i < m && j < n ? bd : null);
					}
				}
			}

			public void mouseExited(MouseEvent e) {
			}
		};
		gridMenu.setLayout(new GridLayout(gridButtons.length, gridButtons[0].length));
		Dimension pz = new Dimension(16, 16);
		for (int i = 0; i < gridButtons.length; i++) {
			for (int j = 0; j < gridButtons[0].length; j++) {
				gridButtons[i][j] = new GridCell();
				gridButtons[i][j].setPreferredSize(pz);
				// Tooltips are 1-based, so the top-left cell reads 1X1 and the last 10X10.
				gridButtons[i][j].setToolTipText((i + 1) + "X" + (j + 1));
				gridButtons[i][j].addMouseListener(gml);
				gridMenu.add(gridButtons[i][j]);
			}
		}
		// 输入表格列数菜单
		sizeMenu = new JPopupMenu();
		sizeButtons = new JComponent[10];
		MouseListener sml = new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				JComponent src = (JComponent) e.getSource();
				// 关闭菜单
				src.getParent().setVisible(false);
				// Clicking the fifth cell sets tableColumns to 5 for the next input table.
				tableColumns = Integer.parseInt(src.getToolTipText());
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
				JComponent src = (JComponent) e.getSource();
				int m = Integer.parseInt(src.getToolTipText());
				Border bd = BorderFactory.createEtchedBorder();
				for (int i = 0; i < sizeButtons.length; i++)
					sizeButtons[i].setBorder(i < m ? bd : null);
			}

			public void mouseExited(MouseEvent e) {
			}
		};
		sizeMenu.setLayout(new GridLayout(1, sizeButtons.length));
		pz = new Dimension(16, 48);
		for (int i = 0; i < sizeButtons.length; i++) {
			sizeButtons[i] = new GridCell();
			sizeButtons[i].setPreferredSize(pz);
			sizeButtons[i].setToolTipText((i + 1) + "");
			sizeButtons[i].addMouseListener(sml);
			sizeMenu.add(sizeButtons[i]);
		}

		// One ButtonGroup holds every component button and every input button, so selecting any of
		// them deselects the rest.
		ButtonGroup bg = new ButtonGroup();
		JToggleButton jt;
		for (int i = 0; i < componentOrder.length; i++) {
			// Icon and tooltip are looked up by type through componentOrder, while the button is
			// stored by display position; its name carries the type number as text.
			jt = new JToggleButton(Resource.getIcon(iconNames[componentOrder[i]]));
			jt.setToolTipText(componentNames[componentOrder[i]]);
			bg.add(jt);
			componentButtons[i] = jt;
			jt.setName(String.valueOf(componentOrder[i]));
			// The Input entry is replaced on the toolbar by one button per input kind; its own
			// button stays in componentButtons and the ButtonGroup but is neither added nor given
			// a listener.
			if (componentNames[componentOrder[i]].equals(Messages.get("doc.CompInput"))) {
				String[] types = "text,textarea,date,password,select,list,radio,check,image,file,table,button,sign"
						.split(",");
				inputButtons = new JToggleButton[types.length];
				for (int k = 0; k < types.length; k++) {
					jt = new JToggleButton();
					inputButtons[k] = jt;
					jt.setToolTipText(Messages.get("doc.CompInput") + ":" + Messages.get("doc.input." + types[k]));
					bg.add(jt);
					jt.setName("i" + types[k]);
					jt.setIcon(Resource.getIcon(FieldShape.getIconName(types[k])));
					jt.addActionListener(this);
					add(jt);
				}
				// Every input button except the first, text, goes into the collapsible group, so
				// text stays visible.
				JToggleButton[] buttons = new JToggleButton[types.length - 1];
				for (int k = 1; k < types.length; k++)
					buttons[k - 1] = inputButtons[k];
				inputGroup = new ToggleGroup(Messages.get("doc.CompInput"), buttons, true);
				// The text button lands at toolbar position 11 behind the eleven earlier buttons,
				// so index 12 puts the group just before the twelve buttons it holds.
				add(inputGroup, 12);
			} else {
				jt.addActionListener(this);
				add(jt);
			}
		}
		// Display positions 2 to 6 map through componentOrder to types 1, 2, 4, 5 and 25 (Line,
		// Arc, Polygon, Path, Group); inserting the group at 2 puts it right after Select and
		// Rect.
		int index = 2;
		pathGroup = new ToggleGroup(Messages.get("doc.CompPath"), new JToggleButton[] { componentButtons[index++],
				componentButtons[index++], componentButtons[index++], componentButtons[index++],
				componentButtons[index++] }, true);
		add(pathGroup, 2);
		// Positions 17 to 20 are types 8, 23, 24 and 26 (For, Dict, Switch, Http). Once the path
		// group is inserted, For sits at toolbar index 31, so this group again comes before its
		// members. These literal positions have to change whenever componentOrder or the input
		// kinds change.
		index = 17;
		advanceGroup = new ToggleGroup(Messages.get("doc.CompAdvance"), new JToggleButton[] { componentButtons[index++],
				componentButtons[index++], componentButtons[index++], componentButtons[index++] }, true);
		add(advanceGroup, 31);
		// Each group's setSelected gets a stored editor setting, false when it is missing.
		pathGroup.setSelected(EditorSettings.getBoolean("moreShape", false));
		inputGroup.setSelected(EditorSettings.getBoolean("moreInput", false));
		advanceGroup.setSelected(EditorSettings.getBoolean("moreComp", false));
		// Position 0 is type 0, Select, matching the initial currentType.
		componentButtons[0].setSelected(true);
	}

	public int getType() {
		return currentType;
	}

	/**
	 * Takes a TYPE_ value, not a display position, and never opens a popup.
	 */
	protected void selectIndex(int index) {
		selectType(index, false);
	}

	/**
	 * currentType is set first, so it changes even for a type without a button, such as TYPE_IF;
	 * there the loop finds no match and nothing else happens.
	 */
	protected void selectType(int type, boolean popup) {
		currentType = type;
		for (int i = 0; i < componentOrder.length; i++) {
			if (componentOrder[i] == type) {
				// For Input, the button of the current input kind is selected instead; if
				// inputType matches none, the selection is left as it was.
				if (componentNames[componentOrder[i]].equals(Messages.get("doc.CompInput"))) {
					for (int k = 0; k < inputButtons.length; k++) {
						if (inputButtons[k].getName().substring(1).equals(inputType)) {
							inputButtons[k].setSelected(true);
							// Choosing the table kind opens the column popup under its button
							// right away.
							if (inputType.equals("table") && sizeMenu!=null){
								SwingUtil.showPopup(inputButtons[k], sizeMenu, 4);
							}
							break;
						}
					}
				} else
					componentButtons[i].setSelected(true);
				if (popup){
					// The extension list is reloaded on every such selection. A new menu is built
					// only when the list is non-empty, so an empty list leaves any earlier extMenu
					// in place. Each item is named x plus the extension id, which actionPerformed
					// strips off.
					if (componentNames[componentOrder[i]].equals(Messages.get("doc.CompExt"))){
						try{
							// 读取扩展元素配置
							ArrayList infos = GroupShape.loadExtInfos();
							if (infos.size()>0){
								extMenu = new JPopupMenu();
								for (int k=0;k<infos.size();k++){
									ExtInfo info = (ExtInfo)infos.get(k);
									JMenuItem mi = new JMenuItem(info.name,Resource.getIcon(info.icon));
									mi.setName("x"+info.id);
									mi.addActionListener(this);
									extMenu.add(mi);
								}
							}
						}catch(Exception ex){
							// A failed load is shown in a dialog, and the type selection still
							// stands.
							DialogUtil.showError(ex);
						}
					}
					if (componentNames[componentOrder[i]].equals(Messages.get("doc.CompExt"))){
						if (extMenu!=null)
							SwingUtil.showPopup(componentButtons[i], extMenu, 4);
					}else if (componentNames[componentOrder[i]].equals(Messages.get("doc.CompTable")) ){
						// The table tool opens the row and column grid under its button.
						if (gridMenu!=null)
							SwingUtil.showPopup(componentButtons[i], gridMenu, 4);
					}
				}
				break;
			}
		}
	}

	/**
	 * Returns to the select tool and the text input kind and clears the extension, so each
	 * placement through createShape ends on Select.
	 */
	public void reset() {
		selectIndex(TYPE_SELECT);
		inputType = "text";
		extName = "";
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = "";
		boolean popup = true;
		// Menu items come only from extMenu, so they always mean the Ext type. popup is false
		// there so the menu is not rebuilt and reopened.
		if (e.getSource() instanceof JToggleButton){
			JToggleButton src = (JToggleButton)e.getSource();
			cmd = src.getToolTipText();
			// Input buttons have tooltips of the form Input:kind, which match no name, so they are
			// folded to the Input name and the kind is taken from the button name.
			if (cmd.startsWith(Messages.get("doc.CompInput")+":")){
				cmd = Messages.get("doc.CompInput");
				inputType = src.getName().substring(1);
			}
		}else if (e.getSource() instanceof JMenuItem){
			extName = ((JMenuItem)e.getSource()).getName().substring(1);
			cmd = Messages.get("doc.CompExt");
			popup = false;
		}
		// The type is the index of the first name equal to cmd; a normal button's tooltip is the
		// name of its own type, so e.g. the Chart button yields 17.
		for (int i=0;i<componentNames.length;i++){
			if (componentNames[i].equals(cmd)){
				selectType(i,popup);
				break;
			}
		}
	}
	public Shape2 createShape(){
		int type = getType();
		// createComponent returns null for types it has no branch for, such as TYPE_SELECT; none
		// of the follow-up branches below handle those types, and the null is returned after
		// reset.
		Shape2 c = createComponent(type);
		// These types open their editor right after they are placed.
		if (type==TYPE_PATH||type==TYPE_CHART||type==TYPE_BARCODE||type==TYPE_STEXT||type==TYPE_FOR||type==TYPE_GROUP||type==TYPE_POLYGON){
			// 需要进一步编辑的组件
			c.onFastEdit();
		}
		else if (type==TYPE_INPUT){
			// 输入表格不进入编辑
			if (!inputType.equals("table"))
				c.onFastEdit();
		}else if (type==TYPE_IMAGE){
			// 选择一个图片
			String src = host.getImageChooser().chooseImage();
			// If the chooser returns null, the image keeps its default size and gets no src.
			if (src!=null){
				c.setProperty("src", src);
				// 设置为自动大小
				c.model.sizeMode = "autosize";
				// The model is laid out once in autosize mode so its width and height take the
				// image's own size, and sizeMode then goes back to normal. If toPixels gives 200
				// and 100 and the pad is 5, the element becomes 210x110.
				c.model.layout();
				// 换算后的大小
				int width = (int)host.toPixels(c.model.width);
				int height = (int)host.toPixels(c.model.height);
				// 增加内间距
				c.setSize(width+host.getPad()*2, height+host.getPad()*2);
				c.model.sizeMode = "normal"; 
			}
		}else if (type==TYPE_CDOC){
			String src = ComboUtils.chooseFile(host, HeadingUtil.getAllExtensions(), "");
			// The format is derived from the chosen file's name; a null choice leaves both
			// properties unset.
			if (src!=null){
				c.setProperty("src", src);
				// 设置文档格式
				c.setProperty("format", DocExporter.formatOfName(src));
			}
		}else if (type==TYPE_HTTP){
			String s = DialogUtil.inputText(host, Messages.get("doc.a.url"));
			// A null input leaves the url unset.
			if (s!=null)
				c.setProperty("url", s);
		}else if (type==TYPE_EXT){
			// 触发各种属性编辑
			if (extName.equals("timg")||extName.equals("simg")||extName.equals("flower")||
					extName.equals("bias")||extName.equals("swing")	)
				c.onFastEdit();
		}
		// reset comes last because createComponent and the steps above still read inputType and
		// extName.
		reset();
		return c;
	}
	/**
	 * 构造一个新元素
	 */
	public Shape2 createComponent(int type) {
		Shape2 ele = null;
		int x, y;
		// 用当前基准实例
		Document2 base = host.getRootView().newDocumentModel();
		// Each call takes a fresh document model from the root view as the base of the new
		// element.
		if (type == TYPE_RECT) {
			ele = new Shape2(host, base);
		} else if (type == TYPE_POLYGON) {
			ele = new Connector(host, base);
		} else if (type == TYPE_LINE) {
			ele = new PlainLine(host, base);
		} else if (type == TYPE_ARC) {
			ele = new Arrow(host, base);
		} else if (type == TYPE_IF) {
			ele = new IfComponent(host, base);
		} else if (type == TYPE_FOR) {
			ele = new ForComponent(host, base);
			// A new loop gets a to value of 4 and shows ${i} as its value.
			ele.setProperty("to", "4");
			ele.setValue("${i}");
		} else if (type == TYPE_SWITCH) {
			ele = new ChoiceComponent(host, base);
		} else if (type == TYPE_LIST) {
			ele = new ListComponent(host, base);
		} else if (type == TYPE_TABLE) {
			// Uses the picked gridSize for rows and columns with one header row, passing 96 and 24
			// to initGrid. gridSize is then set back so the next table starts at 1x1 unless a new
			// cell is picked.
			TableBox table = new TableBox(base);
			// 1个表头
			table.headerRows = 1;
			table.initGrid(gridSize[0], gridSize[1], 96, 24);
			gridSize[0] = 1;
			gridSize[1] = 1;
			ele = new TableView(host, table);
		} else if (type == TYPE_IMAGE) {
			ele = new FilledRect(host, base);
		} else if (type == TYPE_STEXT) {
			ele = new Curve(host, base);
			ele.model.color = java.awt.Color.BLACK;
			ele.setProperty("fontName", host.formatBar.fontNameBox.getSelectedItem());
			ele.setProperty("text", "XDOC");
		} else if (type == TYPE_PATH) {
			ele = new Polyline(host, base);
		} else if (type == TYPE_CHART) {
			ele = new FilledPolygon(host, base);
			ele.setProperty("data", ChartDataBuilder.defaultData("pie"));
			ele.setProperty("type", "pie");
		} else if (type == TYPE_CDOC) {
			ele = new FilledOval(host, base);
			((EditAction) ele.model).display = "content";
		} else if (type == TYPE_HTTP) {
			ele = new HttpComponent(host, base);
		} else if (type == TYPE_ML) {
			ele = new FilledPath(host, base);
			((RichTextBox) ele.model).dataField = "content";
			((RichTextBox) ele.model).dataFormat = "txt";
		} else if (type == TYPE_INPUT) {
			// 用户输入
			if (inputType.equals("table")){
				TableBox table = new TableBox(base);
				// 1个表头
				table.headerRows = 1;
				table.inputTable = true;
				// Two rows, a header and a data row, with tableColumns columns. The height of 168
				// is the sum of the row heights 24 and 144, and the width is 96 per column, e.g. 3
				// columns give 288.
				table.initGrid(2, tableColumns, 96, 24);
				table.height = 168;
				table.width = 96 * tableColumns;
				table.rowHeights = "24,144";
				// One InputElement per column with repeat 1 and its column number as index, e.g.
				// indexes 0, 1 and 2 for three columns, each wrapped in a TableCell.
				for (int i=0;i<tableColumns;i++){
					InputElement cb = new InputElement(table.document);
					cb.repeat = 1;
					// 下标
					cb.index = i;
					table.children.add(new TableCell(cb));
				}
				ele = new TableView(host, table);
			}else{
				ele = new FieldShape(host, base);
				// Settings go into a map that is handed to the model in one load call.
				HashMap pt = new HashMap();
				pt.put("type", inputType);
				pt.put("tarType", "rect");
				if (inputType.equals("check")||inputType.equals("radio")){
					ele.setProperty("option", inputType);
				}
				// These kinds get an empty colour entry.
				if (inputType.equals("check")||inputType.equals("radio")||
						inputType.equals("label")||inputType.equals("image")||inputType.equals("sign"))
					pt.put("color", "");
				// Buttons get fixed grey colours and an empty tarType.
				if (inputType.equals("button")){
					pt.put("color", "#c0c0c0");
					pt.put("fillColor", "#f0f0f0");
					pt.put("tarType", "");
				}
				if (inputType.equals("text")||inputType.equals("password")||inputType.equals("date"))
					pt.put("line", "00010000");
				ele.model.load(pt);
			}
		} else if (type == TYPE_EXT) {
			// 扩展元素
			ele = new CurveComponent(host, base);
			HashMap pt = new HashMap();
			// The extension id chosen from extMenu becomes the element's type.
			pt.put("type", this.extName);
			ele.model.load(pt);
		} else if (type == TYPE_BARCODE) {
			// 条码
			ele = new ColoredText(host, base);
			// New barcodes default to QRCode, centred, with the value XDOC.
			ele.model.setAttribute("type", "QRCode");
			ele.model.setAttribute("barAlign","center");
			// 缺省值
			ele.setProperty("value", "XDOC");
		} else if (type==TYPE_DICT){
			ele = new DictionaryItem(host,base);
			// A new dictionary item gets the value 1 and two entries, one per line in key=text
			// form.
			ele.setValue("1");
			ele.setProperty("item","1=是\n2=否");
		}else if (type==TYPE_GROUP){
			ele = new BarcodeShape(host,base);
		}
		// the drawn figures take the shape bar's default line colour
		if (type == TYPE_RECT || type == TYPE_POLYGON || type == TYPE_LINE || type == TYPE_ARC || type == TYPE_PATH)
			ele.model.color = java.awt.Color.BLACK;
		if (ele != null) {
			// 缺省尺寸
			Rectangle size = new Rectangle();
			// The default size depends on the element class. A normal table uses the editor's
			// default size per column and per row, e.g. 80x20 for 3 rows and 4 columns gives
			// 320x60. An input table keeps the bounds it already has.
			if (ele instanceof TableView) {
				if (!((TableBox) ele.model).inputTable) {
					size.setSize(host.getDefaultSize().width
							* ((TableView) ele).columns.length, host
							.getDefaultSize().height
							* ((TableView) ele).rows.length);
				} else {
					// 按表格自身的大小
					size = ele.getBounds();
				}
			} else if (ele instanceof PlainLine) {
				// 直线
				size.setSize(host.toPixels(ele.model.document.getPageLayout().getWidth()), 0);
			} else if (ele instanceof FilledPolygon
					|| ele instanceof ListComponent
					|| ele instanceof ForComponent
					|| ele instanceof IfComponent) {
				// 图表、列表、循环、条件
				size.setSize(host.toPixels(300), host.toPixels(200));
			} else if (ele instanceof Arrow
					|| ele instanceof Connector
					|| ele instanceof FilledPath || ele instanceof CurveComponent
					|| ele instanceof BarcodeShape || ele instanceof ColoredText
					|| ele instanceof Polyline) {
				// 圆弧、多边形、富文本、扩展元素、组合、条码、路径
				size.setSize(host.toPixels(120), host.toPixels(120));
			} else if (ele instanceof Curve) {
				// 静态文本
				size.setSize(host.toPixels(200), host.toPixels(100));
			} else if (ele instanceof FilledRect) {
				// 图片
				size.setSize(host.toPixels(120), host.toPixels(120));
			} else if (ele instanceof FilledOval
					|| ele instanceof HttpComponent) {
				// 文档、网页
				size.setSize(host.toPixels(120), host.toPixels(160));
			} else if (ele instanceof FieldShape) {
				// 表单元素的缺省大小
				Dimension z = FieldShape.defaultSize(((InputElement) ele.model).inputType);
				// FieldShape supplies a default size per input kind, converted to pixels.
				size.setSize(host.toPixels(z.width), host.toPixels(z.height));
			} else {
				// 一般矩形
				size.setSize(host.getDefaultSize());
			}
			// 边沿
			x = (int) (host.getPad() * 2);
			y = (int) (host.getPad() * 2);
			// 加上边沿
			ele.setBounds(0, 0, (int) (size.getWidth() + x),
					(int) (size.getHeight() + y));
			// 去掉填色
			if (ele instanceof TableView || ele instanceof PlainLine) {
				// Tables and lines get an empty fill colour.
				ele.setProperty("fillColor", "");
			}
			// The element is added to the editor and takes focus before it is returned.
			host.addElement((Cursors) ele);
			ele.requestFocus();
		}
		return ele;
	}
}
