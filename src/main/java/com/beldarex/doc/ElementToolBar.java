/*
 * Builds the designer's vertical toolbar in its constructor and sends each button or menu action
 * to a method acting on the editor's current view or root view. Many items carry their command in
 * the component name (page formats, leaders, package kinds, barcode positions) or are matched back
 * by localized label (component, input and watermark items), so labels and keys must change
 * together. The rest turns a drawn document into a form: convertToFields walks the root view,
 * splitLabel cuts labels into text and FieldShape inputs, and assignFieldType types each field and
 * keeps names unique through one shared set.
 */
package com.beldarex.doc;

import com.hg.swing.AppFileChooser;
import com.hg.swing.DialogUtil;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.JsonViewPanel;
import com.hg.swing.MenuButton;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.XmlViewPanel;
import com.hg.util.HexUtil;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;
import com.hg.util.TextFormat;
import com.hg.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * 所见即所得编辑器中文档元件工具条
 */
public class ElementToolBar extends JToolBar 
{
	public static HashMap sharedInstances;
	/** 右键插件弹出菜单 */
	private JPopupMenu popupMenu;
	private Editor editor;
	/** 特殊字符表 */
	private MenuButton charPopup;
	
	/**
	 * 输入框类型
	 * <li>用于添加输入元件时弹出的菜单项
	 */
    private String[]  inputTypes = "text,textarea,date,password,select,list,radio,check,image,file,button,sign".split(",");
    /** 字符库字体名 */
    protected String fontName = XFont.defaultFontName;
    /** 符号 */
    public static final String[] bullets = {"\u25cf","\u25cb","\u25c6","\u25c7","\u25a0","\u25a1","\u2605","\u2606","\u221a","\u203B","\u25CE","\u00A7"};
    
    /** 元件类型 */
	private static String[] componentNames = new String[]{"Rect","Line","Arc","Polygon","Path","Group","Table","List","SText","Image","Input","Chart","Barcode","ML","CDoc","Ext","For","Dict","Switch","Http"};
	/**
	 * Entries double as the type keys insertComponent hands to the views; choosing the item for
	 * "Table" passes "xtable", and the one for "List" passes "table".
	 */
	private static String[] componentIcons = new String[]{"rectangle","line"  ,"ellipse","polygon", "path", "gshape", "xtable","table", "stext", "img", "textfield","chart", "barcode","html", "xdoc","extele","for", "dic","switch","http"};

	/**
	 * Constructor
	 * @param editor
	 */
	public ElementToolBar(Editor editor) 
	{
		super(Messages.get("swing.ToolBar"));
		this.editor = editor;
		this.setRollover(true);
		this.setOrientation(JToolBar.VERTICAL);
		
		// The convert button only opens popupMenu next to itself; the command comes from the
		// component item then chosen.
		JButton b01 = new JButton(Resource.getIcon("cast"));
		b01.setToolTipText(Messages.get("doc.Convert"));
		b01.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() instanceof JComponent)
						ElementToolBar.this.showComponentMenu(
							(JComponent)e.getSource());
				}
			}
		);
		
		// popupMenu is built once here and shown again on every click of the convert button.
		popupMenu = new JPopupMenu();
		// 组件菜单
        JMenu pathMenu = new JMenu(Messages.get("doc.CompPath"));
        pathMenu.setIcon(Resource.getIcon("path"));
        JMenu inputMenu = new JMenu(Messages.get("doc.CompInput"));
        inputMenu.setIcon(Resource.getIcon("textfield"));
        for (int n=0;n<inputTypes.length;n++)
        {
            // Input item labels start with a space; insertComponent uses that space to map the
            // label back to an input type rather than to a component name.
            JMenuItem item = new MenuItem(
                " "+Messages.get("doc.input."+inputTypes[n]),
                Resource.getIcon(FieldShape.getIconName(inputTypes[n])), 
				popupMenu
            ) {
            	{
            		addActionListener(new ActionListener() {
            			public void actionPerformed(ActionEvent e) {
            				// getText() is the item's own label here, because the listener is
            				// created inside the anonymous MenuItem subclass.
            				insertComponent(getText());
            			}
            		});
            	}
            };
            inputMenu.add(item);
        }
        JMenu advancedMenu = new JMenu(Messages.get("doc.CompAdvance"));
        advancedMenu.setIcon(Resource.getIcon("advance"));
        // componentNames has the same length as componentIcons, so both arrays are read at index
        // i.
        for(int i=0;i<componentIcons.length;i++)
        {
        	JMenuItem item = new MenuItem(
				Messages.get("doc.Comp"+componentNames[i]),
				Resource.getIcon(componentIcons[i]),
				popupMenu
			) {
        		{
        			addActionListener(new ActionListener() {
        				public void actionPerformed(ActionEvent e) {
        					insertComponent(getText());
        				}
        			});
        		}
        	};
        	// The grouping depends on array order. Indexes 1–5 go into the path submenu, index 10
        	// is replaced by the input-type submenu, and indexes 16 and up go into the advanced
        	// submenu.
        	if (i>=1 && i<=5){
        		if (i==1) // 路径
        			this.popupMenu.add(pathMenu); // 路径子菜单
        		pathMenu.add(item); // 路径子菜单项
        	} else if (i==10){ // 输入
        		this.popupMenu.add(inputMenu);
            } else if (i>=16){ // 高级
            	if (i==16)
            		this.popupMenu.add(advancedMenu);
            	advancedMenu.add(item);
        	} else {
        		this.popupMenu.add(item);
        	}
        }
        //植入报表菜单
        this.popupMenu.addSeparator();
        this.popupMenu.add(new MenuItem(
			Messages.get("doc.Report"), 
			Resource.getIcon("report&run"), 
			this.popupMenu
		));
        //植入表单菜单
        this.popupMenu.add(new MenuItem(
			Messages.get("doc.Form"), 
			Resource.getIcon("report&edit"), 
			this.popupMenu
		));

		// Items are added in construction order, which on a vertical bar is the top-to-bottom
		// order the user sees.
		this.add(b01);
		// 文档菜单
        MenuButton docButton = new MenuButton(
			Messages.get("doc.DocPackage"), "close&xdoc"
		);
        docButton.setPopupAlign(2);
        JPopupMenu docMenu = docButton.getPopupMenu();
        // The first column becomes the item name and is passed to insertTextBlock as the package
        // kind; the title is the fallback package name.
        String[][] docLabels = new String[][]{
        	// 菜单名,菜单标题,图标名称
        	{"true", Messages.get("doc.CompCDoc"), "xdoc"},
	        {"__comp", Messages.get("doc.CDocComp"), "gen&xdoc"},
	        {"__report", Messages.get("doc.Report"), "xdoc&run"},
	        {"__template", Messages.get("doc.CDocTemplate"), "new"},
	        {"__back", Messages.get("doc.CDocBack"), "back"},
	        {"__front", Messages.get("doc.CDocFront"), "front"},
	        {"__param", Messages.get("doc.CDocParam"), "xparam"},
	        {"__xdata", Messages.get("doc.CDocXData"), "tree&xdoc"},
    	};
        // One listener serves every package item: the item's name picks the kind and its text is
        // used only when the root document has no name.
        ActionListener fmtListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ElementToolBar.this.insertTextBlock(
					((JMenuItem)e.getSource()).getName(),
					((JMenuItem)e.getSource()).getText());
			}
        };
		for (int i=0;i<docLabels.length; i++){
			// The separator goes before the template entry, which splits the package items from
			// the page parts.
			if (docLabels[i][0].equals("__template"))
				docMenu.addSeparator();
            JMenuItem item1 = docMenu.add(new JMenuItem(
				docLabels[i][1],
				Resource.getIcon(docLabels[i][2])
            ));
            item1.setName(docLabels[i][0]);
            item1.addActionListener(fmtListener);
		}
		this.add(docButton);
		// 条件属性按钮
		JButton b1 = new JButton(Resource.getIcon("if&xmlatt"));
		b1.setToolTipText(Messages.get("doc.IfAtt"));
		b1.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A new ConditionDialog is built on every click and shown with the editor as
					// owner.
					ConditionDialog dlg = new ConditionDialog(editor);
					dlg.setVisible(true);
				}
			}
		);
		this.add(b1);

		// 隔色按钮
		JButton cb = new JButton(Resource.getIcon("ccolor"));
		cb.setToolTipText(Messages.get("doc.InterlacedDiscoloration"));
		cb.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{ // 显示隔色选择面板
	    		ElementToolBar.this.showFillPicker((JComponent)e.getSource());
			}
		});
		this.add(cb);
		// 居中按钮
		JButton centerBtn = new JButton(Resource.getIcon("aligncenter"));
		centerBtn.setToolTipText(Messages.get("doc.AlignCenter"));
		centerBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				ElementToolBar.this.alignCenter();
			}
		});
		this.add(centerBtn);
		
    	// 特殊字符按钮
		charPopup = new MenuButton(
			Messages.get("doc.InsertSpecialCharacters"), "char&undo"
		);
		charPopup.setPopupAlign(2);
		// One listener serves every button in the character popup. It tells the icon buttons apart
		// by tooltip and ends by inserting the bullet text, if any, at the caret of the current
		// view.
		ActionListener mainListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ElementToolBar.this.charPopup.popup.setVisible(false);
				JButton button = (JButton)e.getSource();
				// Icon buttons have empty text, so for them nothing is inserted as text unless a
				// branch below sets bullet.
				String bullet = button.getText(); // 字符
				String tooltipText = button.getToolTipText();
				
				// Icon buttons are told apart by tooltip, so these texts must match those set on
				// the buttons. Bullet buttons have no tooltip and insert their own text.
				if (tooltipText!=null)
				{
					// The other-character button replaces bullet with FontDialog.chooseCharacter's
					// result, which the final step then inserts like a bullet.
					if (tooltipText.equals(Messages.get("doc.OtherChar")))
						bullet = FontDialog.chooseCharacter(editor);
					else if (tooltipText.equals(Messages.get("doc.LocalFont")))
					{
						// confirmed decides whether the glyph outlines and text chosen in the
						// shared font dialog are inserted; nothing happens otherwise.
						FontDialog dlg = editor.getFontDialog();
						dlg.setVisible(true);
						if (dlg.confirmed)
						{ // 是否插入字符
							insertChars(dlg.getGlyphs(),dlg.getText());
							editor.getCurrentView().repaint();
						}
					} else if (tooltipText.equals(Messages.get("doc.CompImage")))
					{
						// A null file name from the chooser leaves the view untouched.
						String imageFile = editor.getImageChooser().chooseImage(4);
						if (imageFile!=null)
						{
							insertImage(imageFile);
							editor.getCurrentView().repaint();
						}
					} else if (tooltipText.equals(Messages.get("doc.CompPath")))
					{ // 用户选择路径
						// When the editor has a font selection, the font dialog's current glyphs
						// are inserted instead of the chosen path; otherwise the path becomes one
						// glyph with no text and no bounds.
						String value = editor.choosePath("");
						if (value!=null) {
							if (editor.hasFontSelection()) {
								FontDialog dlg = editor.getFontDialog();
								insertChars(dlg.getGlyphs(),dlg.getText());
							}  else {
								insertGlyph(value,"",null);
							}
							editor.getCurrentView().repaint();
						}
					}
				}
				if (bullet!=null && bullet.length()>0)
				{
					editor.getCurrentView().insertText(bullet);
				}
			}
			private void insertChars(Shape[] shapes, String dgText)
			{
				// Shapes come in pairs per character: bounds at 2i and outline at 2i+1. The array
				// needs twice as many entries as the text has characters. Characters are inserted
				// from last to first.
				for (int i=dgText.length()-1;i>=0;i--)
					insertGlyph(
						ShapePaths.toRoundedSvgString(shapes[2*i+1]),
						String.valueOf(dgText.charAt(i)),
						(Rectangle2D)shapes[2*i]);
			}
			// Each glyph becomes an InsertedElement whose GlyphElement model carries the SVG
			// outline path and text; bounds are set only when given, and the path button passes
			// null.
			private void insertGlyph(String svgPath, String dgText, Rectangle2D bbox)
			{
				GlyphElement model = new GlyphElement(
					editor.getRootView().getDocument());
				if (bbox!=null) { // 字符边框
					// Bounds are written as "x,y,w,h" with each value cut to an int, so a box at
					// 1.6,2.2 of size 10.9 by 12 gives "1,2,10,12".
					model.outline.setBounds(
						(int)bbox.getX()+","+(int)bbox.getY()+","+
						(int)bbox.getWidth()+","+(int)bbox.getHeight());
				}
				model.outline.setPath(svgPath); // 字符显示
				model.outline.setText(dgText); // 字符文本
				// 插入字符
				InsertedElement ie = (InsertedElement)Shape2.create(
					editor, model);
				editor.changed();
				ie.layoutElement();
				editor.addElement(ie);
				(editor.getCurrentView()).insertComponent(ie);
			}
			private void insertImage(String imageFile)
			{
				// An image goes in as a GlyphElement as well, with only the img attribute set on
				// its outline and no path or text.
				GlyphElement model = new GlyphElement(
					editor.getRootView().getDocument());
				model.outline.setAttribute("img", imageFile);
				// 插入图片
				InsertedElement ie = (InsertedElement)Shape2.create(
					editor, model);
				editor.changed();
				ie.layoutElement();
				editor.addElement(ie);
				(editor.getCurrentView()).insertComponent(ie);
			}
		};
        // The 4×4 grid holds the 12 bullet characters plus the four icon buttons below.
        charPopup.popup.setLayout(new GridLayout(4,4));
        // Bullet buttons get no tooltip, which is what sends them straight to insertText in
        // mainListener.
        String[] buttons = bullets;
        for (int i=0;i<bullets.length;i++) {
        	JButton button = new JButton(buttons[i]);
        	button.addActionListener(mainListener);
        	charPopup.popup.add(button);
        }
        // The four icon buttons follow; mainListener tells them apart only by these tooltip texts.
        JButton button = new JButton(Resource.getIcon("path2"));
        button.setToolTipText(Messages.get("doc.CompPath"));
        button.addActionListener(mainListener);
        charPopup.popup.add(button);
		button = new JButton(Resource.getIcon("font&undo"));
		button.setToolTipText(Messages.get("doc.LocalFont"));
		button.addActionListener(mainListener);
        charPopup.popup.add(button);
        button = new JButton(Resource.getIcon("img"));
        button.setToolTipText(Messages.get("doc.CompImage"));
        button.addActionListener(mainListener);
        charPopup.popup.add(button);
        // 字符库菜单
        button = new JButton(Resource.getIcon("three"));
        button.setToolTipText(Messages.get("doc.OtherChar"));
        button.addActionListener(mainListener);
        charPopup.popup.add(button);

        this.add(charPopup);
		
        // "插入元件..."
        MenuButton insertBtn = new MenuButton(
			Messages.get("doc.InsertComp"), "page&undo"
		);
        insertBtn.setPopupAlign(2);
        JPopupMenu insertMenu = insertBtn.getPopupMenu(); // 插件弹出菜单
        // 插入图片
        JMenu logoMenu = new JMenu(Messages.get("doc.Logo"));
        logoMenu.setIcon(Resource.getIcon("img"));
		// All logo items act on the root view: plain and vector logos come from the image chooser,
		// and Delete sets an empty logo.
		insertMenu.add(logoMenu);
		JMenuItem imgItem = logoMenu.add(
			new JMenuItem(Messages.get("doc.Logo")));
		imgItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertLogo(false);
			}
		});
		imgItem.setIcon(Resource.getIcon("img"));
		imgItem = logoMenu.add(
			new JMenuItem(Messages.get("doc.VectorLogo")));
		imgItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertLogo(true);
			}
		});
		imgItem.setIcon(Resource.getIcon("img&gshape"));
		logoMenu.addSeparator();
		imgItem = logoMenu.add(new JMenuItem(Messages.get("swing.Delete")));
		imgItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ElementToolBar.this.editor.getRootView().setLogo("");
			}
		});
		imgItem.setIcon(Resource.getIcon("delete"));
        // 插入页眉页脚
        JMenu titleMenu = new JMenu(Messages.get("doc.Title"));
        titleMenu.setIcon(Resource.getIcon("alignleft"));
		insertMenu.add(titleMenu);
		imgItem = titleMenu.add(new JMenuItem(
			Messages.get("doc.TitleLeft")));
		imgItem.setIcon(Resource.getIcon("alignleft"));
		imgItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The left title item passes "justify", not "left"; Delete below passes an empty
				// alignment.
				setTitleAlign("justify");
			}
		});
		imgItem = titleMenu.add(new JMenuItem(
			Messages.get("doc.TitleCenter")));
		imgItem.setIcon(Resource.getIcon("aligncenter"));
		imgItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setTitleAlign("center");
			}
		});
		imgItem = titleMenu.add(new JMenuItem(
			Messages.get("doc.TitleRight")));
		imgItem.setIcon(Resource.getIcon("alignright"));
		imgItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setTitleAlign("right");
			}
		});
		titleMenu.addSeparator();
		imgItem = titleMenu.add(new JMenuItem(Messages.get("swing.Delete")));
		imgItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setTitleAlign("");
			}
		});
		imgItem.setIcon(Resource.getIcon("delete"));

		// 插入水印
        JMenu cmenu = new JMenu(Messages.get("doc.WaterMark"));
        cmenu.setIcon(Resource.getIcon("text&img"));
		insertMenu.add(cmenu);
		// Every watermark item shares this listener, which passes the visible label;
		// insertWatermark compares it with localized texts to pick the action.
		ActionListener allFormatListener = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				insertWatermark(((JMenuItem)e.getSource()).getText());
			}
		};
		// The four fixed Chinese texts are offered only in Chinese; they match no command label in
		// insertWatermark, so they become the watermark text as written.
		if (Messages.isChinese())
		{
			String[] items = new String[]{"机密","绝密","严禁复制","内部资料"};
			for (int i=0;i<items.length;i++)
	        {
	            JMenuItem item = cmenu.add(new JMenuItem(items[i]));
	            item.setIcon(Resource.getIcon("text"));
	            item.addActionListener(allFormatListener);
	        }
		}
		String[] items = new String[]{
			Messages.get("doc.PrintDate"),
			Messages.get("doc.Page"),
			Messages.get("doc.Other"),
			Messages.get("doc.CompPath"),
			Messages.get("doc.CompImage"),
			Messages.get("swing.Delete")
		};
		String[] iconNames = new String[]{
			"date",
			"text",
			"text",
			"path",
			"img",
			"delete"};
        for (int i=0;i<items.length;i++)
        {
            JMenuItem item = cmenu.add(new JMenuItem(items[i]));
            item.setIcon(Resource.getIcon(iconNames[i]));
            item.addActionListener(allFormatListener);
            // The page-number graphic item is added right after the Page item, in Chinese only;
            // insertWatermark recognizes it by its literal text.
            if (Messages.isChinese()
            	&& items[i].equals(Messages.get("doc.Page")))
            {
	            item = cmenu.add(new JMenuItem("页码图形"));
	            item.setIcon(Resource.getIcon("text&path2"));
	            item.addActionListener(allFormatListener);
            }
            if (items[i].equals(Messages.get("doc.Other"))
            	|| items[i].equals(Messages.get("doc.CompImage")))
            	cmenu.addSeparator();
        }
		
        // 插入页码
		cmenu = new JMenu(Messages.get("doc.Page"));
        cmenu.setIcon(Resource.getIcon("text"));
		insertMenu.add(cmenu);
		// The item's name holds the page-number format and is what gets passed on; the visible
		// text only describes it.
		ActionListener pageListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				insertPageNumber(((JMenuItem)e.getSource()).getName());
			}
		};
		// Besides plain formats, "..." prompts for a custom format, "$progress$" switches to a
		// progress display and "" removes the number.
		String[][] pageFormats = new String[][]{
			// 格式,说明
			{"$[page]","页号"},
			{"$[page]/$[pages]","页号/页数"},
			{"- $[page] -","- 页号 -"},
			{"- $[page]/$[pages] -","- 页号/页数 -"},
			{"第$[page]页","第..页"},
			{"第$[page]页 共$[pages]页","第..页 共..页"},
			{"...",Messages.get("doc.Other")},
			{"$progress$", "页码进度"},
			{"",Messages.get("swing.Delete")}
		};
		// Other languages get a shorter table without the Chinese-worded formats and without the
		// progress item.
		if (!Messages.isChinese())
		{
			pageFormats = new String[][]{
				{"$[page]","page"},
				{"$[page]/$[pages]","page/pages"},
				{"- $[page] -","- page -"},
				{"- $[page]/$[pages] -","- page/pages -"},
				{"...",Messages.get("doc.Other")},
				{"",Messages.get("swing.Delete")}
			};
		}
		for (int i=0;i<pageFormats.length; i++){
			// The empty format is the delete entry, so a separator comes before it. It must stay
			// last to get the delete icon.
			if (pageFormats[i][0].length()==0)
				cmenu.addSeparator();
            JMenuItem item1 = cmenu.add(
            	new JMenuItem(pageFormats[i][1]));
            item1.setName(pageFormats[i][0]);
            item1.addActionListener(pageListener);
            // The delete row is last in both tables, so the index test alone gives it the delete
            // icon.
            if (i==pageFormats.length-1) // 删除
            	item1.setIcon(Resource.getIcon("delete"));
            else if (pageFormats[i][0].equals("$progress$"))
            	item1.setIcon(Resource.getIcon("progress"));
            else
            	item1.setIcon(Resource.getIcon("txt"));
		}
		
		// 条形码菜单
    	createBarcodeMenu(insertMenu);
    	
		insertMenu.addSeparator();
		// Inserts one table-of-contents line: a DocCall as wide as the page content and 24 high,
		// whose only paragraph holds the ${heading} placeholder, a tab or " \ ", and the
		// $[$hp.${index}] expression; href also uses ${index}.
		ActionListener tocListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) 
			{
				// The item name is the leader character. For "." the paragraph's align becomes
				// "distribute.", and for "\" no align is set.
				String separater = ((JMenuItem)e.getSource()).getName();
				
				Document2 model = editor.getRootView().getDocument();
				DocCall call = new DocCall(model);
				call.width = model.getPageLayout().getContentWidth();
				call.height = 24;
				call.color = null;
				call.href = "#_H_${index}";
				
				// 大纲行
				Block section = new Block(model);
				// The backslash style puts " \ " between heading and page number with no
				// distributed alignment. The other styles use distributed alignment with the
				// chosen leader and a tab.
				if (!separater.equals("\\"))
					section.align = "distribute"+separater;
				
				call.children.add(section);
				
				section.newRun().text = "${heading}"+(separater.equals("\\")? " \\ ":"\t")+"$[$hp.${index}]";

				// 放置到编辑器
				ParagraphBox shape = (ParagraphBox)Shape2.create(editor, call);
				// The shape is added to the editor first and then inserted into the current view.
				editor.addElement(shape);
				(editor.getCurrentView()).insertComponent(shape);
			}
		};
		
		// 插入元件"目录"
		cmenu = new JMenu(Messages.get("doc.CompToc"));
		cmenu.setIcon(Resource.getIcon("dir"));
        String[][] separaters = new String[][]{
        	// 目录样式,说明
			{".","H.....1"},
			{"-","H-----1"},
			{"_","H_____1"},
			{" ","H     1"},
			{"\\","H \\ 1"}
        };
		// Each item's name holds its leader character and its text shows a sample of the style.
		for (int i=0;i<separaters.length; i++)
		{
			JMenuItem item1 = cmenu.add(new JMenuItem(separaters[i][1]));
			item1.setIcon(Resource.getIcon("dir"));
			item1.setName(separaters[i][0]);
			item1.addActionListener(tocListener);
		}
		insertMenu.add(cmenu);
		this.add(insertBtn);
		
		// 一键清理按钮
		JButton clearButton = new JButton(Resource.getIcon("clear&gen"));
		clearButton.setToolTipText("一键清理");
		// Clean-up rewrites the selection, or the whole view when nothing is selected, through
		// duplicateComponent.
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				duplicateComponent();
			}
		});
		this.add(clearButton);
		
		// 另存为图片按钮
		JButton b3 = new JButton(Resource.getIcon("saveas&img"));
		b3.setToolTipText(Messages.get("doc.SaveAsImage"));
		b3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 文档另存为图片
				AppFileChooser finder = new AppFileChooser();
				// xdoc.png is only the suggested name in the save dialog.
				finder.setSelectedFile(new File("xdoc.png"));
				finder.setFileFilter(new ExtensionFileFilter(
					"png","png"));
				if (finder.showSaveDialog(editor)==JFileChooser.APPROVE_OPTION)
				{
					try {
						File file = finder.getSelectedFile();
						// .png is appended when missing. The new page sizes itself to the
						// selection with no margin.
						if (!file.getName().toLowerCase().endsWith(".png"))
							file = new File(file.getPath()+".png");
						FileOutputStream os = new FileOutputStream(file);
						// The export builds a throwaway document with an autosize body and no
						// margins, adds the selection model from getSelectionAsDoc, and writes it
						// as PNG to the chosen file.
						Document2 doc = new Document2();
						doc.body.sizeMode = "autosize";
						doc.getPageLayout().setMargin(0);

						PropertyMap shape = getSelectionAsDoc();
						doc.shapes.add(shape);
						
						DocExporter.writeAs(doc, os, "png");
						os.close();
					} catch (Exception e2) {
						// Failures while creating the file, copying the selection or exporting are
						// shown in an error dialog.
						DialogUtil.showError(editor, e2);
					}
				}
			}
		});
		this.add(b3);
		
		// 插入空白页按钮
		MenuButton blankPageButton = new MenuButton(
			Messages.get("doc.InsertBlank")
		);
		blankPageButton.setIcon(Resource.getIcon("bpage&undo"));
		blankPageButton.setPopupAlign(2);
		JPopupMenu blankPageMenu = blankPageButton.getPopupMenu();
		ActionListener blankListener = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				insertBlankPages(((JMenuItem)e.getSource()).getName());
			}
		};
		// 添加预设的页数
		JMenuItem pageItem;
		// Preset items 1 to 6 carry their count as the name; the last item's name "n" makes
		// insertBlankPages prompt for a number.
		for (int i=1;i<7;i++) {
			pageItem = blankPageMenu.add(new JMenuItem(String.valueOf(i)));
			pageItem.setName(String.valueOf(i));
			pageItem.addActionListener(blankListener);
		}
		// 自定义页数
		pageItem = blankPageMenu.add(new JMenuItem(Messages.get("doc.More")));
		pageItem.setName("n");
		pageItem.addActionListener(blankListener);
		this.add(blankPageButton);
		
		// 代码高亮展示
		MenuButton highlightButton = new MenuButton(
			Messages.get("doc.CodeHighLight")
		);
		highlightButton.setIcon(Resource.getIcon("format"));
		highlightButton.setPopupAlign(2);
        JPopupMenu highlightMenu = highlightButton.getPopupMenu();
		// The item text is the language name and goes straight to EditorFactory.getLanguage, so it
		// must match a name there.
		ActionListener highlightListener = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				pasteWithStyle(
					((JMenuItem)e.getSource()).getText());
			}
		};
		// Rows with one entry have no short name; only column 0 is used for the menu text.
		String[][] languages = new String[][]{
		// 语言,简称
	      {"actionscript","as"},
	      {"c"},
	      {"cpp"},
	      {"cs"},
	      {"css"},
	      {"java"},
	      {"javascript","js"},
	      {"jsp"},
	      {"mxml"},
	      {"perl"},
	      {"php"},
	      {"python","py"},
	      {"ruby","rb"},
	      {"sql"},
	      {"bat"},
	      {"xml"}
	    };
		for (int i=1;i<languages.length; i++){
			JMenuItem menuItem = highlightMenu.add(
				new JMenuItem(languages[i][0])
			);
			menuItem.addActionListener(highlightListener);
		}
		this.add(highlightButton);
        
		// decorate runs on the bar as filled so far; the XML and JSON buttons are added after it.
		SwingUtil.decorate(this);
		
		// XML/JSON按钮 
		JButton ixmlButton = new JButton(Resource.getIcon("xml"));
		ixmlButton.setToolTipText(Messages.format("doc.ViewSource","XML"));
		// Both source buttons serialize the root document afresh on each click.
		ixmlButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewXml();
			}
		});
		this.add(ixmlButton);
		JButton njsonButton = new JButton(Resource.getIcon("json"));
		njsonButton.setToolTipText(Messages.format("doc.ViewSource","JSON"));
		njsonButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewJson();
			}
		});
		this.add(njsonButton);
	}
	
	/**
	 * Replaces the editor's document with DocTreeNormalizer's normalized result and marks it
	 * changed; no view refresh is asked for here, unlike in convertAndRefresh.
	 */
	protected void applyStyleOne()
	{
		editor.setDocument(
			DocTreeNormalizer.normalize(
			editor.getDocument()));
		editor.changed();
	}
	
	/**
	 * Same as applyStyleOne but with flattenFields as the rewrite.
	 */
	protected void applyStyleTwo()
	{
		editor.setDocument(DocTreeNormalizer.
			flattenFields(editor.getDocument()));
		editor.changed();
	}
	protected void setTitleAlign(String align) {
		editor.getRootView().setTitleAlign(align);
	}
	/**
	 * The label is compared with localized texts in order. Labels that match none of them, such as
	 * the fixed Chinese texts, reach the last branch and become the watermark text as they are.
	 */
	protected void insertWatermark(String name) {
		if (name.equals(Messages.get("doc.CompPath"))) {
			// A chosen path is set as a plain path watermark (false); the page-number graphic item
			// below passes true.
			String path = editor.choosePath("");
			if (path!=null) {
				editor.getRootView().setWatermarkPath(path,false);
			}
		} else if (name.equals(Messages.get("doc.CompImage"))) {
			String fileName = editor.getImageChooser().chooseImage();
			if (fileName!=null) {
				editor.getRootView().setWatermarkImage(fileName);
			}
		} else if (name.equals(Messages.get("doc.Page"))) {
			editor.getRootView().setPageWatermark();
		} else if (name.equals(Messages.get("doc.PrintDate"))) {
			// The print-date item writes the "$[date()]" expression rather than a fixed date.
			editor.getRootView().setWatermark("$[date()]");
		} else if (name.equals("页码图形")) {
			String path = editor.choosePath("");
			if (path!=null) {
				editor.getRootView().setWatermarkPath(path, true);
			}
		} else {
            if (name.equals(Messages.get("doc.Other")))
            {
            	name = DialogUtil.inputText(editor, 
            		Messages.get("doc.WaterMark"), "", 
            		FieldChoices.get(editor));
            	// Cancelling leaves the watermark unchanged. Delete clears it, and other texts,
            	// such as the fixed Chinese ones, are used as the watermark.
            	if (name==null)
					return;
            }
			if (name.equals(Messages.get("swing.Delete")))
				name = "";
			editor.getRootView().setWatermark(name);
		}
	}
	// 插入标志图片
	protected void insertLogo(boolean vector) {
		// A cancelled chooser returns null and nothing changes; vector picks between setLogo and
		// setVectorLogo.
		String fileName = editor.getImageChooser().chooseImage();
		if (fileName!=null) {
			if (!vector)
				editor.getRootView().setLogo(fileName);
			else
				editor.getRootView().setVectorLogo(fileName);
		}
	}
	// 按指定语言高亮选中的代码
	private void pasteWithStyle(String label)
	{
		// Replaces the selection, or the whole view when nothing is selected, with highlighted
		// code. The code text is the synced model of a selection frame turned into a string; the
		// highlighted paragraphs become the children of a new PropertyMap that is pasted as one
		// shape.
		Cursors content = editor.getCurrentView();
		// 选取全部
		if (!(content.selection.hasSelection()))
			content.getSelectedItems(true);
		if (content.selection.hasSelection())
		{ // 代码文本
			String text = content.createSelectionFrame(content.newDocumentModel(), true, false).syncModel().toString();
			// The target point is read while the selection still exists; deleteAndRefresh then
			// removes it and the new shape is pasted at that point.
			PropertyMap selection = new PropertyMap(content.newDocumentModel());
			// A label unknown to getLanguage gives null, and the code is then pasted as plain
			// monospaced lines.
			selection.children = EditorFactory.highlight(content.newDocumentModel(),
				text, EditorFactory.getLanguage(label));
			// 目标坐标
			Point target = content.getPointOf(content.selection.start);
			// 删除选中内容
			content.deleteAndRefresh();
			// 粘贴新代码
			content.pasteShape(
				Shape2.create(editor, selection), 
				target);
			editor.changed();
		}
	}
	// 清理选中内容的文本
	private void duplicateComponent()
	{
		// Same delete-and-paste flow as pasteWithStyle, but the pasted content is the selection's
		// own synced model after normalizeText, so styles stay and only characters and block edges
		// change.
		Cursors content = editor.getCurrentView();
		// 选取全部
		if (!(content.selection.hasSelection()))
			content.getSelectedItems(true);
		if (content.selection.hasSelection())
		{
			Shape2 shape = content.createSelectionFrame(
				content.newDocumentModel(), true, false);
			// 目标坐标
			Point target = content.getPointOf(content.selection.start);
			// 删除选中内容
			content.deleteAndRefresh();
			// 粘贴清理后的内容
			content.pasteShape(Shape2.create(editor, (PropertyMap)normalizeText(shape.syncModel())), target);
			editor.changed();
		}
	}
	/**
	 * Works in place and returns the node it was given, so the caller can cast the result back to
	 * PropertyMap.
	 */
	private ContentNode normalizeText(ContentNode node)
	{
		// Only runs of type 0 are rewritten. Undefined characters and no-break spaces become
		// ordinary spaces.
		if (node instanceof TextRun)
		{
			TextRun text1 = (TextRun)node;
			if (text1.type.equals("text"))
			{
				String text = text1.getText();
				StringBuffer buf = new StringBuffer();
				for (int i=0;i<text.length();i++)
				{
					// For a run of "A", a no-break space and "B", the result is "A B".
					if (Character.isDefined(text.charAt(i))
						&& text.charAt(i)!='\u00a0')
					{
						buf.append(text.charAt(i));
					} else
					{
						buf.append((char)32);
					}
				}
				text1.setText(buf.toString());
			}
		}
        for (int i=0;i<node.children.size();i++)
        {
    		// Children are normalized first. After that, the first and last text runs of a block
    		// are trimmed at its outer edges only, so spacing between runs is kept.
    		normalizeText((ContentNode)node.children.get(i));
            if (node instanceof Block)
            {
                // In a block with a single text run, both checks apply to it, so it is trimmed at
                // both ends.
                if (i==0 && (node.children.get(i) instanceof TextRun))
                {
                    TextRun text = (TextRun)node.children.get(i);
                    if (text.type.equals("text"))
                        text.setText(HexUtil.trimLeading(text.getText()));
                }
                if (i==node.children.size()-1 && (node.children.get(i) instanceof TextRun))
                {
                    TextRun text = (TextRun)node.children.get(i);
                    if (text.type.equals("text"))
                        text.setText(HexUtil.trimTrailing(text.getText()));
                }
            }
        }
        return node;
    }
    // 是否空白文本块
    private static boolean isBlank(PropertyMap shape)
    {
        // A box counts as blank when it is empty, or holds one block that is empty or has one
        // whitespace-only text run.
        if ((shape.children.size()) == 0)
            return true;
        // Any other shape, such as one with two blocks or with a non-text child, counts as not
        // blank.
        if ((shape.children.size()) == 1 && 
           (shape.children.get(0) instanceof Block))
        {
            Block block = (Block)shape.children.get(0);
            if ((block.children.size()) == 0)
                return true;
            if (block.children.size() == 1 
                && (block.children.get(0) instanceof TextRun)
                && (((TextRun)block.children.get(0)).text).trim().length()==0)
                return true;
        }
        return false;
    }
	/**
	 * value is the menu item's name: "1" to "6", or "n" to prompt with 7 as the default. A count
	 * of zero or less inserts nothing.
	 */
	protected void insertBlankPages(String value)
	{
		int pageCount = 1;
		if (!value.equals("n"))
			pageCount = Integer.parseInt(value);
		else
			pageCount = DialogUtil.inputInt(editor, 
				Messages.get("doc.InsertBlank"), 7);
		if (pageCount>0)
		{ // 插入页面数
			// Flow documents add pages through their page list and paged documents through
			// addPage; any other root view gets new ChildLayer paragraphs built below.
			if (editor.getRootView() instanceof FlowDoc)
			{ // 插入新的页面
				FlowDoc model = (FlowDoc)editor.getRootView();
				for (int i=0;i<pageCount;i++)
					model.pages.addPage();
			} else if (editor.getRootView() instanceof PagedDoc)
			{
				PagedDoc host = (PagedDoc)editor.getRootView();
				for (int i=0;i<pageCount;i++)
					host.addPage();
			} else
			{
				Cursors parent = editor.getRootView();
				// refreshAll runs first so paragraphs and the current row are up to date; the
				// caret's paragraph then gets a page break, so the new pages start after it.
				parent.refreshAll();
				// If the caret's layer is not found, the new pages go after the first layer.
				int insertIndex = 0; // 插入位置
				// 查找光标所在位置
				parent.getCurrentRow().paragraph.setPageBreak(true);
				for (int i=0;i<parent.paragraphs.size();i++)
				{
					if (parent.paragraphs.get(i).equals(
						parent.getCurrentRow().paragraph))
					{
						insertIndex = i;
						break;
					}
				}
				// 按指定的页数追加
				for (int i=0;i<pageCount;i++)
				{
					ChildLayer subPage = new ChildLayer(
						editor, parent.newDocumentModel());
					// Every new page except the last gets a page break. For three pages the first
					// two break, and whatever follows continues on the third.
					if (i<pageCount-1)
						subPage.setPageBreak(true);
					// Each new page holds one empty text item.
					TextStyle textShape = new TextStyle(subPage);
					textShape.setText("");
					subPage.items.add(textShape);
					// Pages are inserted directly after the caret layer, in order.
					parent.paragraphs.add(insertIndex+i+1, subPage);
				}
				// The layout is rebuilt from the changed paragraph list before the view refreshes
				// and repaints.
				parent.relayout();
				parent.refreshAll();
				parent.repaint();
			}
		}
	}
	/**
	* 页码显示名称
	*/
	protected void insertPageNumber(String value)
	{
		// "$progress$" switches the root view to a progress display; "..." prompts with
		// "$[page]/$[pages]" as the default; the empty value of the delete item is passed to
		// setPageNumber unchanged.
		if (value.equals("$progress$")) {
			editor.getRootView().setPageProgress();
		} else {
			if (value.equals("..."))
			{
				value = DialogUtil.inputText(
					editor, 
					Messages.get("doc.Page"), 
					"$[page]/$[pages]", 
					FieldChoices.get(editor));
				// Cancelling the prompt leaves the page number unchanged. An empty value removes
				// it.
				if (value==null)
					return;
			}
			editor.getRootView().setPageNumber(value);
		}
	}
	/**
	* 插入文档包元件
	*/
	protected void insertTextBlock(String type, String param) {
		// Builds a one-block document holding an EditAction for the chosen package kind, 120 wide
		// and 160 high, and hands it to the root view's insertDocument.
		Document2 doc = new Document2();
		PaddedBox host = editor.getRootView();
		EditAction node = new EditAction(doc);
		// The node points at the root document being edited, not at the new wrapper document doc.
		node.document = host.getRootDocument();
		node.name = node.document.getName();
		// The package takes the source document's name, or the menu text when the name is empty.
		// The comp type is drawn as a black rectangle, and the others show their content.
		if ((node.name).length()==0)
			node.name = param;
		node.kind = type;
		node.width = 120;
		node.height = 160; // 默认高度
		if (type.equals("__comp"))
		{
			node.display = "rect";
			node.color = Color.BLACK;
		} else
			node.display = "content";
		Block block = new Block(doc);
		block.children.add(node);
		doc.blocks.add(block);
		host.insertDocument(doc);
	}
	// 显示XML
	protected void viewXml()
	{
		// Shows the root document as XML from KeywordBuilder in a new 800 by 600 dialog with the
		// usual bottom buttons.
		XmlViewPanel panel = new XmlViewPanel();
		panel.showXml("xdoc", 
			KeywordBuilder.toXml(
			editor.getRootView().getRootDocument()));
		DataDialog dlg = new DataDialog(editor);
		dlg.getContentPane().add(panel,BorderLayout.CENTER);
		dlg.setSize(800, 600);
		dlg.addBottomButtons(); // 底部按钮
		panel.replaceToolBar(dlg);
		dlg.setTitle(Messages.format(
			"doc.ViewSource", "XML"));
		
		dlg.setVisible(true);
	}
	// 显示JSON文本
	protected void viewJson()
	{
		// Same as viewXml but with JsonCodec's JSON text.
		JsonViewPanel panel = new JsonViewPanel();
		panel.showJson("xdoc", 
			JsonCodec.toJson(
			editor.getRootView().getRootDocument()));
		DataDialog dlg = new DataDialog(editor);
		dlg.getContentPane().add(panel,BorderLayout.CENTER);
		dlg.setSize(800, 600);
		dlg.addBottomButtons(); // 底部按钮
		panel.replaceToolBar(dlg);
		dlg.setTitle(Messages.format(
			"doc.ViewSource", "JSON"));
		
		dlg.setVisible(true);
	}
	// 显示元件菜单
	private void showComponentMenu(JComponent comp) { 
		SwingUtil.showPopup(comp, this.popupMenu, 2);
	}
	// 显示隔色选择面板
	protected void showFillPicker(JComponent comp) {
   	 	// A new ColorPicker for the editor is built on every click and shown beside the button.
   	 	SwingUtil.showPopup(comp, new ColorPicker(this.editor), 2);
   	}
	/** 按菜单名插入元件 */
	protected void insertComponent(String name)
	{
		// Replaces the current shape, table cells or form field with a component of the chosen
		// type. name is the menu label: a leading space marks an input item, and any other label
		// is matched against localized component names.
		Cursors view = editor.getCurrentView(); // 插入点
		if (!(view instanceof PaddedBox))
		{
			int index = 0;
			String type = null;
			// Input items are labelled with a leading space, so a leading space marks an input
			// type. The item text without it is mapped back to the type key, with plain textfield
			// as the fallback.
			if (name.startsWith(" ")) { // 输入框
				int start = 10;
				for (int i=0;i<inputTypes.length; i++)
					if (Messages.get("doc.input."+inputTypes[i])
						.equals(name.substring(1))){
						// The date input item, for example, gives "textfield:date".
						type = "textfield"+":"+inputTypes[i];
						break;
					}
				if (type==null)
					type = "textfield";
			} else {
				// Labels are matched back to types by localized text, so componentNames and
				// componentIcons must stay index-aligned.
				while (index < componentNames.length
					&& !Messages.get(
					"doc.Comp"+componentNames[index]) // 本地化
					.equals(name)) index++;
				
				// The matched index picks the type key, so the "List" label gives "table".
				type = componentIcons[index];
			}
			
			// A table with selected cells gets the component in those cells, and a form sheet gets
			// a new field; both return here. A table without a selection is itself replaced below.
			if (view instanceof TableView)
			{
				TableView table = (TableView)view;
				if (table.hasSelectedItems())
				{
					table.insertCellComponent(type);
					return;
				}
			} else if (view instanceof FormSheet)
			{
				((FormSheet)view).insertField(type);
				return;
			}
			Shape2 shape = null;
			// A shape inside another view is replaced in place. A top-level shape in a document
			// panel is rebuilt and becomes the panel's model.
			if (view.getParent() instanceof Cursors){
				shape = ((Cursors)view.getParent())
					.replaceComponent((Shape2)view,type);
			} else if (view.getParent() instanceof DocumentPanel)
			{
				DocumentPanel pager = 
					(DocumentPanel)view.getParent();
				shape = Cursors.createByType(
					pager.getDocument(),(Shape2)view, type);
				pager.showElement((PropertyMap)shape.syncModel());
			}
			// Only a newly created shape becomes the current view, selected and focused; otherwise
			// nothing changes.
			if (shape!=null) {
				(editor).setCurrentView((Cursors)shape);
				shape.selected = true;
				shape.requestFocus();
			}
		} else {
			PaddedBox sheet = (PaddedBox)view;
			// On a sheet whose view is text or unset, the command is applied to the first selected
			// shape instead. With no selection it does nothing.
			if (sheet.getDocument().getProperty(
				"view").equals("text")
				|| (sheet.getDocument().getProperty(
				"view").equals(""))) {
					Shape2 item = editor.shapeSelection.getFirst();
					if (item!=null) {
						editor.setCurrentView((Cursors)item);
						// The command is run again with the first selected item as the current
						// view.
						insertComponent(name);
					}
			}
		}
	}
	/**
	 * Sets align to center on the selected items and on the current item, marks the document
	 * changed and refreshes the selection display.
	 */
	private void alignCenter() { // 居中样式菜单项
		(editor.getCurrentView())
			.applyPropertyToSelection("align","center");
		(editor.getCurrentView())
			.applyPropertyToCurrent("align","center");
		editor.changed();
		editor.refreshSelection((editor.getCurrentView()),true);
	}
	// 封装文档
	private PropertyMap getSelectionAsDoc()
	{
		Shape2 selection;
		Cursors content = editor.getCurrentView();
		// Selected items are copied. A focused shape is copied through its parent view, or used as
		// is at top level. Otherwise the focused text is expanded to a selection, or the focused
		// shape is marked selected, before copying.
		if (content.hasFloatSelected())
			selection = content.extractSelection(true,true);
		else if (content instanceof Shape2){
			if ((content.getParent()) instanceof Cursors){
				selection = ((Cursors)content.getParent()).extractSelection(true,true);
			} else {
				selection = (Shape2)content;
			}
		} else {
			if ((content.getCurrentItem()) instanceof TextStyle){
				content.getSelectedItems(true);
			} else {
				((Shape2)content.getCurrentItem()).selected = true;
			}
			selection = content.extractSelection(true,true);
		}
		// The synced model is laid out before it is returned, and the PNG export adds it to its
		// fresh document as is.
		PropertyMap model = (PropertyMap)selection.syncModel();
		model.layout();
		return model;
	}
	// 插入条形码
	private JMenuItem createBarcodeMenu(final JPopupMenu popMenu)
	{ // 子菜单
		JMenu barcodeMenu = new JMenu(
			Messages.get("doc.CompBarcode"));
		barcodeMenu.setIcon(Resource.getIcon("barcode"));
		popMenu.add(barcodeMenu);
		JMenuItem p0 = new JMenuItem();
		barcodeMenu.add(p0);
		p0.setLayout(new BorderLayout());
		ActionListener barcodeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{ // 按位置标记条形码
				// Buttons placed inside a menu item do not close the popup themselves.
				popMenu.setVisible(false);
				insertBarcode(
					((JComponent)e.getSource()).getName());
			}
		};
		JPanel p3 = new JPanel(new GridLayout(3,3));
		// Positions are listed row by row to fill the 3 by 3 grid from the top left.
		String[] positions = new String[]{
			"lefttop",
			"topcenter",
			"righttop",
			"leftcenter",
			"center",
			"rightcenter",
			"leftbottom",
			"bottomcenter",
			"rightbottom",}; 
		for (int i=0;i<positions.length;i++)
		{
			JButton p2 = new JButton();
			p2.setName(positions[i]);
			p3.add(p2);
			p2.addActionListener(barcodeListener);
		}
		p0.add(p3,"Center");
		JButton ok = new JButton(
			Messages.get("swing.Delete"),
			Resource.getIcon("delete"));
		// The delete button has an empty name, so no text is asked for and an empty value is
		// written.
		ok.setName("");
		// Only the height counts here, because the south region stretches to the panel width.
		ok.setPreferredSize(new Dimension(0,24));
		ok.addActionListener(barcodeListener);
		p0.add(ok,"South");
		// The container item is sized 120 by 120 so the grid and the delete button fit in the
		// submenu.
		p0.setPreferredSize(new Dimension(120,120));
		return p0;
	}
	// 点击标记条形码
	protected void insertBarcode(String position)
	{
		String watermark = "";
		if (position.length()>0)
		{ // 条码内容
            watermark = DialogUtil.inputText(editor, 
            	Messages.get("swing.Text"), "", 
            	FieldChoices.get(editor));
            if (watermark==null)
            	return; // 取消
		}
		editor.getRootView().setProperty(position
			, watermark);
	}
    public void convertAndRefresh() {
        // Fields are converted in the live views before the document is flattened and reloaded.
        convertToFields();
        editor.setDocument(DocTreeNormalizer.flattenFields(editor.getDocument()));
        editor.refreshView();
    }
    /**
     * flow documents convert their body content, paged documents rewrite each grid cell model, and
     * any other root view is converted as one view. assigned is shared by every branch, so field
     * names stay unique across the whole document.
     */
    public void convertToFields() {
        Set assigned = new HashSet();
        PaddedBox view = this.editor.getRootView();
        if (view instanceof FlowDoc) {
            convertComponents(((FlowDoc)view).body.content, assigned);
        } else if (view instanceof PagedDoc) {
            // Each cell model is replaced under its own key, so the grid keeps its shape while
            // blank cells become inputs.
            Map models = ((PagedDoc)view).getSheet().getGrid().cells;
            for (CellKey key : (Set<CellKey>)models.keySet()) {
                PropertyMap model = (PropertyMap)models.get(key);
                if (model instanceof InputElement)
                    continue;
                // A blank cell becomes an InputElement in the cell's colour, named from the cell
                // on its left or else from the nearest labelled cell above.
                if (isBlank(model)) {
                    InputElement inputField = new InputElement(view.getDocument());
                    inputField.color = model.color;
                    boolean assignedColumn = false;
                    // Only the cell directly to the left is tried; a cell in column 0 or without a
                    // left neighbour in the map goes to the search above.
                    if (key.column > 0 && models.containsKey(new CellKey(key.row, key.column - 1))) {
                        String columnLabel = models.get(new CellKey(key.row, key.column - 1)).toString();
                        columnLabel = cleanFieldName(columnLabel);
                        if (columnLabel.length() > 0) {
                            inputField.name = columnLabel;
                            assignFieldType(inputField, assigned);
                            assignedColumn = true;
                        }
                    }
                    if (!assignedColumn && key.row > 0) {
                        // The search moves up row by row, skipping rows with no cell in this
                        // column and cells whose label cleans to nothing.
                        for (int line = key.row - 1; line >= 0; line--) {
                            if (models.containsKey(new CellKey(line, key.column))) {
                                String headerLabel = models.get(new CellKey(line, key.column)).toString();
                                headerLabel = cleanFieldName(headerLabel);
                                if (headerLabel.length() > 0) {
                                    inputField.name = headerLabel;
                                    assignFieldType(inputField, assigned);
                                    // The row distance to the header is appended after
                                    // assignFieldType. A header at row 0 named 金额 gives "金额3" for
                                    // a cell at row 3.
                                    inputField.name += (key.row - line);
                                    break;
                                }
                            }
                        }
                    }
                    model = inputField;
                } else {
                    // A non-blank cell is wrapped in a view, converted like any other content, and
                    // synced back into a model.
                    Shape2 cellShape = Shape2.create(editor, model);
                    convertComponents(cellShape, assigned);
                    model = (PropertyMap)cellShape.syncModel();
                    // Position is cleared so the model can sit in the grid cell.
                    model.left = model.top = 0;
                    // A cell whose only content is one block holding one input collapses to that
                    // input, drawn in black, so the cell holds the field directly.
                    if (model.children.size() == 1 && (model.children.get(0) instanceof Block) && ((Block)model.children.get(0)).children.size() == 1 && (((Block)model.children.get(0)).children.get(0) instanceof InputElement)) {
                        model = (PropertyMap)((Block)model.children.get(0)).children.get(0);
                        model.color = Color.BLACK;
                    }
                }
                models.put(key, model);
            }
        } else {
            convertComponents(view, assigned);
        }
    }
    /**
     * Trims the text, keeps only what follows the last inner separator, and passes the result
     * through XmlUtil.fixName. A label that cleans to an empty string names nothing.
     */
    private String cleanFieldName(String text) {
        text = text.trim();
        String separators = ",.!?，、。．；：？！︰…﹐﹑﹒﹔﹕﹖﹗";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // A separator resets the buffer unless it is the last character. So "备注，姓名" yields
            // "姓名", while a separator at the end is kept in the name.
            if (separators.indexOf(text.charAt(i)) >= 0 && i < text.length() - 1) {
                buf.setLength(0);
            } else {
                buf.append(text.charAt(i));
            }
        }
        return XmlUtil.fixName(buf.toString(), "");
    }
	/**
	 * 遍历文档内所有普通组件
	 * @param content
	 */
	private void convertComponents(Cursors content, Set assigned) {
		// Tables are handled cell by cell and return early. Other views are walked layer by layer:
		// labels are split into fields, year–month–day field groups merge into one date field,
		// neighbouring text fields merge, labels name the fields after them, and sizes and types
		// are set last.
		if (content instanceof TableView) {
			TableView table = (TableView)content;
			for (int i = 0; i < table.cells.length; i++) {
				for (int j = 0; j < table.cells[i].length; j++) {
					// Only cells that are not covered by a span and not already inputs are
					// converted.
					if (table.cells[i][j] != null && table.cells[i][j].parentCell == null
							&& !(table.cells[i][j].syncInner() instanceof InputElement)) {
						PropertyMap model;
						// A blank cell becomes an input in the cell's colour, named from the left
						// or from above.
						if (isBlank(table.cells[i][j].syncInner())) {
							InputElement inputField = new InputElement(table.model.document);
							inputField.color = table.cells[i][j].syncInner().color;
							boolean assignedRow = false;
							int j2 = 1;
							while (j - j2 >= 0) {
								// Null and spanned cells are skipped when looking left. The first
								// real cell stops the search even when its text yields an empty
								// name, and the search then falls back to the headers above.
								if (table.cells[i][j - j2] == null || table.cells[i][j - j2].parentCell != null) {
									j2++;
									continue;
								}
								String headerLabel = table.cells[i][j - j2].toString();
								headerLabel = cleanFieldName(headerLabel);
								if (headerLabel.length() > 0) {
							        inputField.name = headerLabel;
							        assignFieldType(inputField, assigned);
							        assignedRow = true;
								}
								break;
							}
						    // The upward search skips only null cells; the first one whose label
						    // cleans to a non-empty name wins.
						    if (!assignedRow && i > 0) {
						        for (int i2 = i - 1; i2 >= 0; i2--) {
						            if (table.cells[i2][j] != null) {
						                String headerLabel = table.cells[i2][j].toString();
						                headerLabel = cleanFieldName(headerLabel);
						                if (headerLabel.length() > 0) {
						                    // In tables the row distance is added before
						                    // assignFieldType, so duplicate checks see the
						                    // suffixed name.
						                    inputField.name = headerLabel + (i - i2);
						                    assignFieldType(inputField, assigned);
						                    break;
						                }
						            }
						        }
						    }
							model = inputField;
						} else {
							// A non-blank cell is wrapped in a view, converted, and synced back
							// with its position cleared for the cell.
							Shape2 cellShape = Shape2.create(editor, table.cells[i][j].syncInner());
							convertComponents(cellShape, assigned);
							model = (PropertyMap)((Shape2)cellShape).syncModel();
							model.left = model.top = 0;
							if (model.children.size() == 1
									&& (model.children.get(0) instanceof Block)
									&& ((Block)model.children.get(0)).children.size() == 1
									&& (((Block)model.children.get(0)).children.get(0) instanceof InputElement)) {
								model = (PropertyMap)((Block)model.children.get(0)).children.get(0);
								model.color = Color.BLACK;
							}
						}
						// The new model is written back into the same cell.
						table.cells[i][j].setInner(model);
					}
				}
			}
			return;
		}
		// refreshAll runs first so the paragraph and item lists reflect the view before they are
		// changed.
		content.refreshAll();
		for (int i = 0; i < content.paragraphs.size(); i++)
		{
			// Each paragraph is a ChildLayer whose items mix text labels with shapes; non-label
			// items are converted recursively.
			ChildLayer subpanel = (ChildLayer)content.paragraphs.get(i);
			// 修复标签
			for (int j = 0; j < subpanel.items.size(); j++)
			{
				if (subpanel.items.get(j) instanceof TextStyle)
				{
					TextStyle label = (TextStyle)subpanel.items.get(j);
					// A label ending in a colon and directly followed by a field is already
					// paired. It is left unsplit so the naming pass below can use it.
					if (j < subpanel.items.size() - 1
						&& (label.attrs.text.endsWith(":")
						|| label.attrs.text.endsWith("："))
						&& (subpanel.items.get(j + 1) instanceof FieldShape))
					{
						continue;
					}
					// splitLabel returns null when the label needs no split, and the label is then
					// left as it is.
					List labels = splitLabel(label);
					if (labels != null) {
						subpanel.items.remove(j);
						for (int k = 0; k < labels.size(); k++) {
							if (labels.get(k) instanceof Shape2) {
								// New shapes are registered with the view before they go into the
								// layer list, in the same order as the split result.
								content.addBackShape((Shape2)labels.get(k));
							}
							subpanel.items.add(j + k, labels.get(k));
						}
						// This skips the inserted pieces so they are not split again. The loop's
						// j++ then moves past the last one.
						j += labels.size() - 1;
					}
				}
				else
					convertComponents(
							(Cursors)subpanel.items.get(j), assigned);
			}
			// 年月日输入框合并为日期输入框
			for (int j = 0; j < subpanel.items.size(); j++)
				if (subpanel.items.get(j) instanceof FieldShape
					 && j + 5 < subpanel.items.size()
					 && subpanel.items.get(j + 1) instanceof TextStyle
					 && ((TextStyle)subpanel.items.get(j + 1)).attrs.text.trim()
						.equals("年")
					 && subpanel.items.get(j + 2) instanceof FieldShape
					 && subpanel.items.get(j + 3) instanceof TextStyle
					 && ((TextStyle)subpanel.items.get(j + 3)).attrs.text.trim()
						.equals("月")
					 && subpanel.items.get(j + 4) instanceof FieldShape
					 && subpanel.items.get(j + 5) instanceof TextStyle
					 && ((TextStyle)subpanel.items.get(j + 5)).attrs.text.trim()
						.startsWith("日"))
				{
					// The six items are field, 年, field, 月, field and 日-label. Removing index j
					// five times leaves the 日 label at j. Only the three fields are unregistered
					// from the view.
					content.removeBackShape((Shape2)subpanel.items.remove(j));
					subpanel.items.remove(j);
					content.removeBackShape((Shape2)subpanel.items.remove(j));
					subpanel.items.remove(j);
					content.removeBackShape((Shape2)subpanel.items.remove(j));
					// After the five removals, index j holds the label that started with 日. It is
					// dropped when it is only 日; otherwise only its text after 日 remains, so "日 止"
					// becomes " 止".
					TextStyle label2 = (TextStyle)subpanel.items.get(j);
					if (label2.attrs.text.trim().equals("日"))
						subpanel.items.remove(j);
					else {
						// Text after the first 日 is kept as a label that follows the new date
						// field.
						label2.attrs.text = label2.attrs.text.substring(label2.attrs.text
								.indexOf("日") + 1);
					}
					// The date field copies that label's font, is registered with the view, and
					// takes index j, where the first field of the group stood.
					FieldShape dateShape = new FieldShape(editor,
							new InputElement(subpanel.format.document));
					applyFont((InputElement)dateShape.model, label2.attrs);
					dateShape.setProperty("type", "date");
					dateShape.setProperty("line", "0001");
					dateShape.setProperty("format","d:yyyy年MM月dd日");
					dateShape.setSize(148, 32);
					content.addBackShape(dateShape);
					subpanel.items.add(j, dateShape);
				}
			// 长输入框扩大高度
			for (int j = 0; j < subpanel.items.size(); j++) {
				if (subpanel.items.get(j) instanceof FieldShape) {
					FieldShape field = (FieldShape)subpanel.items.get(j);
					if (((InputElement)field.model).inputType.equals("text")
						|| ((InputElement)field.model).inputType.equals(""))
					{ // 合并后面的文本框
						// Following text fields are absorbed one by one, each adding its width;
						// fields 100 and 80 wide become one field 180 wide.
						while (j + 1 < subpanel.items.size()
							&& (subpanel.items.get(j + 1) instanceof FieldShape))
						{
							FieldShape subfield = (FieldShape)subpanel.items.get(j + 1);
							if (!((InputElement)subfield.model).inputType.equals("text")
								&& !((InputElement)subfield.model).inputType.equals(""))
								break;
							content.removeBackShape(subfield);
							subpanel.items.remove(j + 1);
							// Each absorbed neighbour is removed from both the view and the item
							// list before the next one is examined. The loop stops at the first
							// field of another input type.
							field.setSize(field.getWidth() + subfield.getWidth(), field
									.getHeight());
						}
						// A field wider than the content becomes a textarea that wraps to that
						// width. Its height is one font size per wrapped line plus five units.
						// Width 900 in a 600 wide body gives ceil(1.5) = 2 lines. The old width is
						// read before setSize runs.
						if (field.getWidth() > content.getContentWidth()) {
							((InputElement)field.model).inputType = "textarea";
							field.setSize(content.getContentWidth(), (int)Math
									.ceil((double)field.getWidth()/content.getContentWidth())
									* XFont.defaultFontSize + editor.getPad() * 5);
						}
					}
				}
			}

			// 获取输入框名称
			ArrayList children = subpanel.items;
			// A label names the field after it only when cleanFieldName leaves something; a label
			// of only "：" gives nothing, and the field keeps its name.
			for (int j = 0; j < children.size(); j++) {
				if (children.get(j) instanceof TextStyle) {
					TextStyle textLabel = (TextStyle)children.get(j);
					// 左标签
					if ((j + 1 < children.size())
						&& (children.get(j + 1) instanceof FieldShape)) {
						String inputFieldTN = cleanFieldName(textLabel.attrs.text);
						if (inputFieldTN.length() > 0) {
							((FieldShape)children.get(j + 1))
								.model.name = inputFieldTN;
							// The field just named is skipped, so one label names at most the
							// field right after it.
							j++;
							continue;
						}
					}
				}
			}
			for (int j = 0; j < children.size(); j++)
				if (children.get(j) instanceof FieldShape) {
					FieldShape inputField = (FieldShape)children.get(j);
					InputElement inputModel = (InputElement)inputField.model;
					// size is read from the field's font map and falls back to the default font
					// size when absent or not a number.
					int height2 = IndexUtil.toInt(inputModel.getFontMap().get("size"), XFont.defaultFontSize);
					// The size attribute falls back to the default font size. A field lower than
					// size+8 is raised to size+18 in points, e.g. 30 for size 12, converted to
					// pixels.
					if (inputModel.height < height2+8)
						inputField.setSize(inputField.getWidth()
								, editor.toPixels((double)(height2+18)));
					// Signature fields get 180×88 and seal fields 168×168, whatever size the split
					// gave them.
					if (inputModel.name.endsWith("签字")
							|| inputModel.name.endsWith("签名")) {
						inputField.setSize(180, 88);
					} else if (inputModel.name.endsWith("盖章")
							|| inputModel.name.endsWith("公章")) {
						inputField.setSize(168, 168);
					}
					// Types are assigned last, after naming and sizing, so the duplicate check
					// sees the names set by the label pass.
					assignFieldType(inputModel, assigned);
				}
		}
		// Nested views are converted after this view's layers, all sharing the same set of used
		// names.
		for (int k = 0; k < content.floatShapes.size(); k++) {
			convertComponents((Cursors)content.floatShapes.get(k), assigned);
		}
		// The view is rebuilt from the edited layer lists, which the loops above change directly.
		content.relayout();
	}
	/**
	 * Tries the rules in order: underscore runs (after spaces are turned into underscores), a
	 * year–month–day label, colons, then brackets holding only spaces. A leading □ in the result,
	 * or in the text when nothing else matched, becomes checkboxes. Returns null when nothing
	 * applies.
	 */
	private List splitLabel(TextStyle label)
	{
		List items = null;
		String text = label.getText();
		if (label.getSpaceCount()>0)
		{
			// Ordinary spaces become one underscore each, while tabs, no-break spaces and
			// ideographic spaces become two. So two adjacent spaces, or any single wide space, are
			// enough to form the "__" that starts a fill-in field.
			String[] space = new String[]{" ","\t",String.valueOf((char)0xA0),String.valueOf((char)0x3000)};
			text = HexUtil.replace(text, space, 
				new String[]{"_","__","__","__"});
		}
		int index = text.indexOf("__");
		// height is the label's font size; every field width and height below is derived from it.
		int height = label.attrs.fontSize;
		if (index >= 0)
		{ // 划线
			items = new ArrayList();
			while (index >= 0) { // 单独的横线处理
				if (index > 0)
				{
					// Text before the run becomes its own label with the original style, and text
					// is cut so it starts at the run.
					TextStyle label2 = new TextStyle(label);
					label2.setText(
						text.substring(0, index));
					items.add(label2);
					text = text.substring(index);
				}
				innerLoop:
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) == '_') {
						if (i == text.length() - 1) {
							FieldShape inputField = new FieldShape(
								editor, new InputElement(label.attrs.document));
							applyFont((InputElement)inputField.model, label.attrs);
							// The width grows with the run length i. At font size 12, a trailing
							// run of three underscores ends at i=2, giving 2*12/3 = 8 plus four
							// editor units.
							inputField.setSize(
								i * height / 3 + editor.getPad() * 4, height + editor.getPad() * 5
							);
							inputField.setProperty("line", "0001");
							items.add(inputField);
							// A run that reaches the end empties text, so indexOf below gives -1
							// and the loop ends.
							text = "";
						}
					} else {
						FieldShape inputField = new FieldShape(
								editor, new InputElement(label.attrs.document));
						// Here i is the number of underscores before the next character. With six
						// underscores at size 12 that is 6*12/3 = 24 plus four units. The text
						// then resumes at that character.
						inputField.setSize(
							i * height / 3 + editor.getPad() * 4, height + editor.getPad() * 5
						);
						inputField.setProperty("line", "0001");
						applyFont((InputElement)inputField.model, label.attrs);
						// text resumes at the first non-underscore character, and indexOf then
						// looks for the next run of at least two underscores.
						text = text.substring(i);
						items.add(inputField);
						break innerLoop;
					}
				}
				index = text.indexOf("__");
			}
			// Any text after the last run becomes a final label.
			if (text.length()>0)
			{
				TextStyle label2 = new TextStyle(label);
				label2.setText(text);
				items.add(label2);
			}
		} else if (text.indexOf("年")>=0 &&
			text.indexOf(" 月")>0 && text.indexOf(" 日")>0)
		{
			// Reached only when there are no underscore runs; " 月" and " 日" must each have a space
			// before them.
			int year = text.indexOf("年");
			int day = text.indexOf(" 日");
			// This matches a year–month–day label such as "出生 年  月  日". Once spaces are removed,
			// the text from 年 through 日 must read exactly 年月日. Spaces directly before 年 are
			// dropped from the leading label.
			if (day > year
				&& text.substring(year,day+2).replaceAll(" ","").equals("年月日"))
			{
				while (year>0 && text.charAt(year-1)==' ') year--;
				items = new ArrayList();
				if (year>0)
				{
					TextStyle label2 = new TextStyle(label);
					label2.setText(text.substring(0,year));
					items.add(label2);
				}
				// The date field gets the fixed name 日期, the label's font and a fixed size; text
				// after 日 becomes a trailing label.
				FieldShape dateShape = new FieldShape(
					editor, new InputElement(label.attrs.document));
				((InputElement)dateShape.model).name = "日期";
				applyFont((InputElement)dateShape.model, label.attrs);
				dateShape.setProperty("type", "date");
				dateShape.setProperty("line", "0001");
				dateShape.setProperty("format","d:yyyy年MM月dd日");
				dateShape.setSize(140, 32);
				items.add(dateShape);
				if (day+2< text.length())
				{
					TextStyle label2 = new TextStyle(label);
					label2.setText(text.substring(day+2));
					items.add(label2);
				}
			}
		} else if (text.indexOf(":")>0 || text.indexOf("：")>0)
		{ // 切割名:后面的标签
			// Each colon closes a label made of the buffered text plus the colon; a field named
			// from the buffered text may follow, and the buffer restarts. "姓名:   电话:" gives label
			// "姓名:", a field 3*12/2 wide at size 12, label "电话:", and a field 12*12/2 wide because
			// that colon ends the text.
			StringBuffer buf = new StringBuffer();
			items = new ArrayList();
			for (int i=0;i<text.length();i++)
			{
				char char_ = text.charAt(i);
				if (char_ == ':' || char_ == '：')
				{
					int offset = 0;
					// Spaces after the colon are counted and skipped; the loop leaves i on the
					// last space, so the outer i++ moves to the next real character.
					for (;i+1<text.length();) { // 忽略空格
						if (text.charAt(++i)==' ')
							offset++;
						else {
							i--;
							break;
						}
					}
					TextStyle label2 = new TextStyle(label);
					label2.setText(buf.toString()+char_);
					items.add(label2);
					// Offset counts the spaces after the colon. One or two spaces, or a colon that
					// ends the text, are widened to 12, e.g. 12*12/2 = 72 plus four units at size
					// 12. A colon followed directly by text yields no field.
					if ((offset==0 && i==text.length()-1)
						|| (offset>0 && offset<3))
					{
						offset = 12;
					}
					if (offset>0)
					{
						FieldShape inputField = new FieldShape(
							editor, new InputElement(label.attrs.document));
						((InputElement)inputField.model).name = cleanFieldName(
							buf.toString());
						applyFont((InputElement)inputField.model, label.attrs);
						inputField.setSize(
							offset*height/2+editor.getPad()*4, height+editor.getPad()*5
						);
						inputField.setProperty("line", "0001");
						
						items.add(inputField);
					}
					// Spaces after a colon are never added to the buffer, so the next label starts
					// at its first character.
					buf.setLength(0);
				} else {
					buf.append(char_);
				}
			}
			if (buf.length()>0)
			{
				TextStyle label2 = new TextStyle(label);
				label2.setText(buf.toString());
				items.add(label2);
			}
		} else
		{ // 切割括号内的字段
			// Openers and closers are paired by index, so "(" closes only with ")" and each
			// full-width opener with its own closer.
			String a = "<{([\u3016\u3010\u300a\uff08";
			String b = ">})]\u3017\u3011\u300b\uff09";
			StringBuffer buf = new StringBuffer();
			for (int i=0;i<text.length();i++)
			{
				char char_ = text.charAt(i);
				buf.append(char_);
				// Every character, brackets included, goes into buf before the opener check.
				int offset1 = a.indexOf(char_);
				if (offset1>=0)
				{
					for (int j=i+1;j<text.length();j++)
					{
						char char2 = text.charAt(j);
						if (char2==' ')
							continue;
						// Only a bracket that holds nothing but spaces becomes a field. The closer
						// must match the opener at the same index and have at least one space
						// before it. "(   )" at size 12 gives 3*12/2 = 18 plus four units.
						if (char2 == b.charAt(offset1) && j>i+1)
						{
							if (items==null)
								items = new ArrayList();
							TextStyle label1 = new TextStyle(label);
							label1.setText(buf.toString());
							items.add(label1);
							
							FieldShape inputField = new FieldShape(
								editor, new InputElement(label.attrs.document));
							applyFont((InputElement)inputField.model, label.attrs);
							inputField.setSize(
								(j-i-1)*height/2+editor.getPad()*4, height+editor.getPad()*5
							);
							inputField.setProperty("line", "0001");
							
							items.add(inputField);
							
							// 处理剩余部分
							buf.setLength(0);
							// The opening bracket stays in the preceding label and the closing
							// bracket starts the next one, so the text around the field keeps both
							// brackets.
							buf.append(char2);
							i = j; // 下次从括号后扫描
						}
						// Scanning stops at the first non-space character after an opener, so
						// brackets holding any text are left as plain label text.
						break;
					}
				}
			}
			// A final label is added only when a field was found; with no field, items stays null
			// and the label is left untouched.
			if (items!=null && buf.length()>0)
			{
				TextStyle label0 = new TextStyle(label);
				label0.setText(buf.toString());
				items.add(label0);
			}
		}
		// When the first piece of a split starts with □, it is replaced by the checkboxes
		// splitCheckboxes builds from it.
		if (items!=null && items.size()>0 && 
			items.get(0) instanceof TextStyle)
		{ // 拆分复选框组
			String firstText = ((TextStyle)items.get(0)).attrs.text;
			if (firstText.startsWith("□"))
			{
				items.remove(0);
				items.addAll(0, splitCheckboxes(label.attrs, firstText));
			}
		} else if (items==null && text.startsWith("□"))
		{
			items = splitCheckboxes(label.attrs, text);
		}
		return items;
	}
	/**
	 * Copies the run's font name, size, bold and italic flags and colour onto the input model as
	 * attributes.
	 */
	private void applyFont(InputElement model, TextRun text1) {
		model.setAttribute("name",text1.fontName);
		model.setAttribute("size",String.valueOf(text1.fontSize));
		model.setAttribute("bold",String.valueOf(text1.bold));
		model.setAttribute("italic",String.valueOf(text1.italic));
		// The colour attribute is always written. The model colour changes only when the run has
		// one.
		model.setAttribute("color",TextFormat.format(text1.color));
		if (text1.color != null)
			model.color = text1.color;
	}
	// 给域定类型
	private void assignFieldType(InputElement field, Set assigned) {
        // The first matching suffix decides the type, so "出生日期" becomes a date field and "申请人签字" a
        // signature field with a frame line of zeros and no colour.
        String fieldLabel = field.name;
        if (fieldLabel.endsWith("签字")
            || fieldLabel.endsWith("签名"))
        {
            field.inputType = "sign";
            field.line = "00000000";
            field.color = null;
        } else if (fieldLabel.endsWith("盖章")
                   || fieldLabel.endsWith("公章"))
        {
            field.inputType = "image";
            field.line = "00000000";
            field.color = null;
        } else if (fieldLabel.endsWith("附件")) {
            field.inputType = "file";
        } else if (fieldLabel.endsWith("日期")
                   || fieldLabel.endsWith("时间"))
        {
            field.inputType = "date";
        } else if (fieldLabel.endsWith("性别")) {
            field.inputType = "select";
            field.option = "\n男\n女";
        } else if (fieldLabel.equals("合计")) 
        {
            field.inputType = "stat";
            field.statType = "sum";
        } else if (fieldLabel.endsWith("数") 
                   || (fieldLabel.endsWith("费"))
                   || (fieldLabel.endsWith("量")))
        { // 数字金额
            // Labels ending in 数, 费 or 量, such as 人数 or 运费, get number format; 合计 itself was
            // matched exactly just before.
            field.format = "number";
        }
        // 大写 is checked on its own, so it can add the rmb conversion on top of any type above.
        if (fieldLabel.endsWith("大写"))
            field.convert = "rmb";
        // Checkboxes may share a name, for grouping. Any other repeated label gets the smallest
        // free numeric suffix: a third "姓名" becomes "姓名2" when "姓名" and "姓名1" are taken.
        if (assigned.contains(fieldLabel)
                && (!field.inputType.equals("check")))
        { // 域名重复
            int index = 1;
            while (assigned.contains(fieldLabel+index))
                index++;
            field.name = fieldLabel+index;
        }
        // The set records the final name, suffix included, so later fields are numbered past it.
        assigned.add(field.name);
        // Every converted field gets a rect frame, whatever its type.
        field.frameType = "rect";
    }
	// 复选框分隔
	private List splitCheckboxes(TextRun text, String options)
	{
		// The text is split on □. The empty piece before a leading □ and blank pieces are skipped.
		ArrayList list = new ArrayList();
		// A label that is only □ gives one checkbox with no option and no name.
		if (!options.equals("□"))
		{
			// "□是 □否" splits into "", "是 " and "否"; the empty piece is skipped after trimming,
			// giving two checkboxes, 是 and 否.
			String[] labels = options.split("□");
			for (int i=0;i<labels.length;i++)
			{
				labels[i] = labels[i].trim();
				if (labels[i].length()>0)
				{ // 支持末尾中文句子
					String label = labels[i];
					String endText = "";
			        String separators = ",.!?，、。．；：？！︰…﹐﹑﹒﹔﹕﹖﹗";
					for (int j=0;j<label.length();j++){
						// A separator at index 0 is kept. Text after the first later separator
						// becomes a plain label following the checkbox. "同意，请签字" gives the option
						// "同意，" and the label "请签字".
						if (separators.indexOf(label.charAt(j))>=0 && j>0) {
							endText = label.substring(j+1);
							label = label.substring(0,j+1);
							break;
						}
					}
					FieldShape inputField = new FieldShape(
						editor, new InputElement(text.document));
					applyFont((InputElement)inputField.model,text);
					// The width is font size times (label length + 2). "同意" at size 12 gives 48
					// plus four units.
					inputField.setSize(
						text.fontSize*(label.length()+2)+editor.getPad()*4, 
						text.fontSize+editor.getPad()*5
					);
					// Checkboxes clear their colour and use the cut label as both option and name.
					inputField.setProperty("color", "");
					inputField.setProperty("type", "check");
					inputField.setProperty("option", label);
					inputField.model.name = cleanFieldName(label);
					list.add(inputField);
					if (endText.length()>0)
					{
						// The text after the separator goes into a new plain label built on a
						// fresh ChildLayer, placed right after its checkbox.
						ChildLayer panel = new ChildLayer(
							editor, text.document);
						TextRun textBlock1 = new TextRun(text, endText);
						list.add(new TextStyle(panel, textBlock1));
					}
				}
			}
		} else // 单个的复选框
		{
			// The lone checkbox gets only the font, type and cleared colour.
			FieldShape inputField = new FieldShape(
				editor, new InputElement(text.document));
			applyFont((InputElement)inputField.model, text);
			inputField.setProperty("color", "");
			inputField.setProperty("type", "check");
			list.add(inputField);
		}
		return list;
	}
}
