/*
 * Builds the designer window and routes editing through it. The constructor creates the bars, side
 * tabs, the page view inside pageHolder, and the menus, then setDocument installs a document: it
 * picks the root view class from the "view" property, resets the selection and panels, and
 * restarts undo. Menu actions go through addItem, which reports runtime errors in a dialog. Edits
 * call changed(), which compares the document XML with the last kept copy and pushes DocSnapshot
 * states, up to 50, for undo. A sub-document window has subDocument and parentEditor set, so its
 * Save writes back into the element instead of a file.
 */
package com.beldarex.doc;

import com.hg.doc.HeadingUtil;
import com.hg.swing.DialogUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * The designer's main window: the editing component that holds its frame, the page view of the
 * document, the toolbars, the side tabs (parameters and data), the status bar and the menus.
 */
public class Editor extends JPanel {

	public JFrame frame;
	private static final String TITLE = "Document Designer";
	private static final String EXT = "xdoc";
	/** The file the document is saved in (null before the first save). */
	private File file;

	public TextBar formatBar;
	public ParaToolBar paragraphBar;
	public ShapePropertyBar shapePanel;
	public ComponentPalette drawTool;
	public ElementToolBar docToolBar;
	public ParamPanel paramPanel;
	public XDataSplitPane xdataPane;
	public DataEditable dataManager;
	/**
	 * A single data view is shared; getEditorView refreshes its url from the current document on
	 * every call.
	 */
	private final XmlDataView dataView = new XmlDataView();
	/** The properties of the selection; it follows the "selection" property change of the window. */
	public PropertyPanel propertyPanel;
	public JTabbedPane sideTabs = new JTabbedPane();
	/** The context menu of the views; Cursors.updateContextMenu shows and hides items by index. */
	public JPopupMenu popupMenu = new JPopupMenu();
	public StatusBar statusBar = new StatusBar();
	public FormatPainter formatPainter = new FormatPainter();
	/**
	 * Empty when the system property is not set.
	 */
	public String userName = System.getProperty("user.name", "");
	/** The selected elements of the page, in selection order. */
	public LinkedList<Shape2> shapeSelection = new LinkedList<Shape2>();

	private PaddedBox rootView;
	/**
	 * Centres the root view on a gray background with 16-pixel gaps; showRootView swaps the view
	 * held inside it.
	 */
	private final JPanel pageHolder = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 16));
	/**
	 * The view that receives edits, menu commands and focus. setDocument and undo reset it to
	 * rootView.
	 */
	private Cursors currentView;
	private final InlineEditor inlineEditor = new InlineEditor();
	/**
	 * The factor that toPixels, fromPixels and toUnitString use; setZoom keeps it between 0.25 and
	 * 4.
	 */
	private double zoom = 1;
	private boolean gridVisible;
	private String unit = "px";
	/** The preview of the last Preview or Run. */
	private DocPanel previewPanel;
	/** The element whose sub-document this window edits, and the window that holds it. */
	private EditAction subDocument;
	private Editor parentEditor;
	/** Undo: the states before the changes, newest last, and the state now. */
	private final LinkedList undoStates = new LinkedList();
	private DocSnapshot currentState;
	/** The document XML of currentState. */
	private String currentXml;
	/**
	 * Set while undo restores a state, so that calls to changed() made during the restore keep no
	 * new state.
	 */
	private boolean restoring;
	private ImageChooser imageChooser = new ImageChooser();
	private FontDialog fontDialog;

	public Editor(JFrame frame) {
		super(new BorderLayout());
		this.frame = frame;
		// Creates the tmp folder under the home directory; whether mkdirs succeeded is not
		// checked.
		new File(ComboUtils.homeDir(), "tmp").mkdirs();
		// A first FlowDoc exists so that rootView and currentView are set before the bars and
		// panels are built; setDocument at the end of the constructor reuses it or replaces it.
		rootView = new FlowDoc(this, new Document2());
		currentView = rootView;
		formatBar = new TextBar(this);
		paragraphBar = new ParaToolBar(this);
		shapePanel = new ShapePropertyBar(this);
		drawTool = new ComponentPalette(this);
		docToolBar = new ElementToolBar(this);
		paramPanel = new ParamPanel(this);
		xdataPane = new XDataSplitPane(this);
		// The data pane doubles as the window's DataEditable.
		dataManager = xdataPane;
		propertyPanel = new PropertyPanel(this);
		sideTabs.addTab(Messages.get("doc.Param"), paramPanel);
		sideTabs.addTab(Messages.get("doc.a.Data"), xdataPane);

		JPanel bars = new JPanel();
		bars.setLayout(new BoxLayout(bars, BoxLayout.Y_AXIS));
		bars.add(row(formatBar, new PageSetupDialog(this)));
		bars.add(row(paragraphBar));
		bars.add(row(drawTool));
		bars.add(row(shapePanel));
		add(bars, BorderLayout.NORTH);
		add(docToolBar, BorderLayout.WEST);
		pageHolder.setBackground(Color.GRAY);
		pageHolder.add(rootView);
		JScrollPane scroll = new JScrollPane(pageHolder);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll, new JScrollPane(propertyPanel));
		// A resize weight of 1 gives all extra width to the page scroll, while the property panel
		// keeps its width and at least 240 pixels.
		right.setResizeWeight(1);
		right.getRightComponent().setMinimumSize(new Dimension(240, 0));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sideTabs, right);
		split.setDividerLocation(220);
		add(split, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
		buildPopupMenu();
		// Without a frame there are no menus, and showTitle sets no title.
		if (frame != null)
			frame.setJMenuBar(buildMenuBar());
		// Called last because it feeds the document to paramPanel and xdataPane, which must
		// already exist; it also records the first undo state.
		setDocument(new Document2());
	}

	private static JPanel row(JComponent... bars) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		for (int i = 0; i < bars.length; i++)
			p.add(bars[i]);
		return p;
	}

	// ---- menus

	private JMenuBar buildMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu menu = new JMenu(Messages.get("doc.File"));
		menu.setMnemonic(KeyEvent.VK_F);
		addItem(menu, "doc.New", KeyEvent.VK_N, () -> newFile());
		addItem(menu, "doc.Open", KeyEvent.VK_O, () -> chooseOpen());
		addItem(menu, "swing.Save", KeyEvent.VK_S, () -> save(false));
		addItem(menu, "doc.SaveAs", 0, () -> save(true));
		addItem(menu, "doc.Print", KeyEvent.VK_P, () -> print());
		// Registered under "saveas" in the panel's action map so it can be bound or invoked by
		// name; no key is bound to it here.
		getActionMap().put("saveas", new AbstractAction(Messages.get("doc.SaveAs")) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				save(true);
			}
		});
		bar.add(menu);

		menu = new JMenu(Messages.get("swing.Edit"));
		addItem(menu, "doc.Undo", KeyEvent.VK_Z, () -> undo());
		menu.addSeparator();
		addItem(menu, "swing.Cut", KeyEvent.VK_X, () -> editTarget().cutSelection());
		addItem(menu, "swing.Copy", KeyEvent.VK_C, () -> editTarget().copyAsDocument());
		addItem(menu, "swing.Paste", KeyEvent.VK_V, () -> getCurrentView().paste());
		JMenu copyAs = new JMenu(Messages.get("doc.CopyAs"));
		String[] formats = { "txt", "xdoc", "svg", "json", "img", "imguri" };
		for (int i = 0; i < formats.length; i++) {
			// The per-iteration final copy is what each lambda captures, so each item passes its
			// own format, such as "svg", to copyAs.
			final String format = formats[i];
			addItem(copyAs, "doc.CopyAs." + format, 0, () -> editTarget().copyAs(format));
		}
		menu.add(copyAs);
		addItem(menu, "swing.SelectAll", KeyEvent.VK_A, () -> getCurrentView().selectAll());
		menu.addSeparator();
		addItem(menu, "doc.Find", KeyEvent.VK_F, () -> find(false));
		addItem(menu, "doc.Replace", KeyEvent.VK_H, () -> find(true));
		bar.add(menu);

		menu = new JMenu(Messages.get("doc.Arrange"));
		addArrangeItems(menu);
		bar.add(menu);

		menu = new JMenu(Messages.get("doc.View"));
		// Each step multiplies or divides by 1.25: from 1, zoom in gives 1.25 and then 1.5625,
		// until setZoom clamps at 4.
		addItem(menu, "doc.ZoomIn", KeyEvent.VK_ADD, () -> setZoom(zoom * 1.25));
		addItem(menu, "doc.ZoomOut", KeyEvent.VK_SUBTRACT, () -> setZoom(zoom / 1.25));
		addItem(menu, "doc.Zoom100", KeyEvent.VK_0, () -> setZoom(1));
		final JCheckBoxMenuItem grid = new JCheckBoxMenuItem(Messages.get("doc.Grid"));
		grid.addActionListener(e -> setGridVisible(grid.isSelected()));
		menu.add(grid);
		JMenu units = new JMenu(Messages.get("doc.Unit"));
		String[] unitNames = { "px", "mm", "cm", "in" };
		for (int i = 0; i < unitNames.length; i++) {
			final String u = unitNames[i];
			JMenuItem item = units.add(new JMenuItem(u));
			// Changing the unit only affects later toUnitString results; nothing is repainted
			// here.
			item.addActionListener(e -> unit = u);
		}
		menu.add(units);
		addItem(menu, "doc.EditContent", 0, () -> editContent(getRootView().pageShape));
		bar.add(menu);

		menu = new JMenu(Messages.get("doc.Tools"));
		addItem(menu, "doc.ConvertToFields", 0, () -> docToolBar.convertAndRefresh());
		addItem(menu, "doc.NormalizeStyles", 0, () -> docToolBar.applyStyleOne());
		addItem(menu, "doc.FlattenFields", 0, () -> docToolBar.applyStyleTwo());
		bar.add(menu);

		menu = new JMenu(Messages.get("doc.Run"));
		addItem(menu, "doc.Preview", 0, () -> preview());
		JMenuItem run = menu.add(new JMenuItem(Messages.get("doc.Run")));
		run.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		// Run uses getDocument(), the document as written back from the views, and opens the
		// parameter dialog if the document declares parameters.
		run.addActionListener(e -> openReport(getDocument()));
		bar.add(menu);
		return bar;
	}

	private void addArrangeItems(JComponent menu) {
		// The codes 0 to 3 passed here are the ones arrange interprets.
		addItem(menu, "doc.BringForward", 0, () -> arrange(0));
		addItem(menu, "doc.SendBackward", 0, () -> arrange(1));
		addItem(menu, "doc.BringToFront", 0, () -> arrange(2));
		addItem(menu, "doc.SendToBack", 0, () -> arrange(3));
		addItem(menu, "doc.MatchWidth", 0, () -> parentView().matchWidth());
		addItem(menu, "doc.MatchHeight", 0, () -> parentView().matchHeight());
		addItem(menu, "doc.DistributeH", 0, () -> parentView().distributeHorizontally());
		addItem(menu, "doc.DistributeV", 0, () -> parentView().distributeVertically());
	}

	/**
	 * The context menu, in the order Cursors.updateContextMenu expects: 0 float/embed, 7
	 * arrange and 8 convert (elements), 9 the picture of a graphic group (graphic groups instead
	 * of 8), 11 select the element the view is in (inline elements and inner views).
	 */
	private void buildPopupMenu() {
		addItem(popupMenu, "doc.Float", 0, () -> editTarget().embedSelectedShapes());
		addItem(popupMenu, "swing.Cut", 0, () -> editTarget().cutSelection());
		addItem(popupMenu, "swing.Copy", 0, () -> editTarget().copyAsDocument());
		addItem(popupMenu, "swing.Paste", 0, () -> editTarget().paste());
		addItem(popupMenu, "swing.Delete", 0, () -> {
			editTarget().deleteAndRefresh();
			changed();
		});
		popupMenu.addSeparator();
		addItem(popupMenu, "swing.SelectAll", 0, () -> getCurrentView().selectAll());
		JMenu arrange = new JMenu(Messages.get("doc.Arrange"));
		addArrangeItems(arrange);
		popupMenu.add(arrange);
		JMenu convert = new JMenu(Messages.get("doc.Convert"));
		// The Convert submenu has one item per Cursors.elementNames entry, labelled with the raw
		// name and passed unchanged to convertCurrent.
		for (int i = 0; i < Cursors.elementNames.length; i++) {
			final String type = Cursors.elementNames[i];
			JMenuItem item = convert.add(new JMenuItem(type));
			item.addActionListener(e -> convertCurrent(type));
		}
		popupMenu.add(convert);
		addItem(popupMenu, "doc.SaveAsImage", 0, () -> convertCurrent("img"));
		popupMenu.addSeparator();
		addItem(popupMenu, "doc.SelectParent", 0, () -> selectParent());
	}

	/**
	 * An accelerator of 0 means no shortcut; any other key is bound with Ctrl. A RuntimeException
	 * from the action is shown in an error dialog instead of propagating into the event thread;
	 * checked exceptions cannot leave a Runnable, so the actions catch those themselves.
	 */
	private void addItem(JComponent menu, String key, int accelerator, Runnable action) {
		JMenuItem item = new JMenuItem(Messages.get(key));
		menu.add(item);
		if (accelerator != 0)
			item.setAccelerator(KeyStroke.getKeyStroke(accelerator, InputEvent.CTRL_DOWN_MASK));
		item.addActionListener(e -> {
			try {
				action.run();
			} catch (RuntimeException ex) {
				DialogUtil.showError(this, ex);
			}
		});
	}

	// ---- file

	/** The window's title: the document's caption (a sub-document's), else its file, else Untitled. */
	private void showTitle() {
		// A sub-document's caption takes precedence over the file path in the title.
		String caption = rootView.newDocumentModel().caption;
		if (frame != null)
			frame.setTitle((caption.length() > 0 ? caption : file == null ? Messages.get("doc.Untitled") : file.getPath()) + " - " + TITLE);
	}

	void newFile() {
		file = null;
		setDocument(new Document2());
	}

	private JFileChooser chooser() {
		// The chooser opens at the current file; with no file it uses the chooser's default
		// directory.
		JFileChooser chooser = new JFileChooser(file);
		chooser.setFileFilter(new FileNameExtensionFilter(HeadingUtil.getOpenExtensionsText(), HeadingUtil.getOpenExtensions()));
		return chooser;
	}

	/** What Save As offers: formats DocExporter writes, each told by the file name's ending. */
	private static final String[] SAVE_FORMATS = { EXT, "pdf", "docx", "html", "epub", "rtf", "xls", "ppt", "csv", "txt",
			"png", "jpg", "gif", "bmp", "b.png", "png.zip", "svg", "jpd", "jar", "jdoc", "zip" };

	private void chooseOpen() {
		JFileChooser chooser = chooser();
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			try {
				openFile(chooser.getSelectedFile());
			} catch (HgException e) {
				DialogUtil.showError(this, e);
			}
		}
	}

	/** Opens the file f in the window: a document file, or a file of another format converted. */
	void openFile(File f) throws HgException {
		Document2 doc;
		// The format is decided from the file name alone: document files are loaded directly,
		// anything else is converted by HeadingUtil.openDoc, with non-HgException failures
		// wrapped.
		if (DocExporter.formatOfName(f.getName()).equals(EXT)) {
			doc = KeywordBuilder.load(f.getPath());
		} else {
			try {
				doc = HeadingUtil.openDoc(f.getPath());
			} catch (HgException e) {
				throw e;
			} catch (Exception e) {
				throw new HgException(e);
			}
		}
		// file is set only after loading succeeded, so a failed open keeps the window's file and
		// document.
		file = f;
		setDocument(doc);
	}

	private void save(boolean as) {
		// In a sub-document window, Save (but not Save As) writes the edited document into the
		// element, marks the parent changed and repaints it; nothing goes to disk.
		if (subDocument != null && !as) {
			subDocument.document = getDocument();
			parentEditor.changed();
			parentEditor.getRootView().repaint();
			return;
		}
		File f = file;
		if (as || f == null) {
			JFileChooser chooser = chooser();
			chooser.resetChoosableFileFilters();
			chooser.setAcceptAllFileFilterUsed(false);
			for (int i = 0; i < SAVE_FORMATS.length; i++)
				chooser.addChoosableFileFilter(new FileNameExtensionFilter(SAVE_FORMATS[i],
						SAVE_FORMATS[i].substring(SAVE_FORMATS[i].lastIndexOf('.') + 1)));
			// The first filter, the document format, is preselected.
			chooser.setFileFilter(chooser.getChoosableFileFilters()[0]);
			if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
				return;
			f = chooser.getSelectedFile();
			// A name with no dot gets the chosen filter's description appended, so "report" with
			// the pdf filter becomes "report.pdf" and with "b.png" becomes "report.b.png"; a name
			// with any dot is kept as typed.
			if (f.getName().indexOf('.') < 0)
				f = new File(f.getPath() + "." + chooser.getFileFilter().getDescription());
		}
		try {
			saveFile(f);
		} catch (HgException e) {
			DialogUtil.showError(this, e);
		}
	}

	/**
	 * Saves the window's document in the file f, in the format its name tells; the window takes a
	 * document file as its file.
	 */
	void saveFile(File f) throws HgException {
		Document2 doc = getDocument();
		HeadingUtil.saveAs(doc, f.getPath());
		// Only a save in the document format changes the window's file, the document's source and
		// the title; exports leave them as they were.
		if (DocExporter.formatOfName(f.getName()).equals(EXT)) {
			doc.source = f.getPath();
			file = f;
			showTitle();
		}
	}

	/** Prints the document on the default printer. */
	private void print() {
		try {
			DocExporter.printDocument(getDocument(), "");
		} catch (HgException e) {
			DialogUtil.showError(this, e);
		}
	}

	/** Opens a document of a path (relative to base, or read as the format base names). */
	public void open(String path, String base) {
		try {
			// base acts as a format name when it is a plain word with no slash, backslash or dot
			// (for example "pdf"); otherwise it is a base path for loadDocument (for example
			// "docs/x").
			Document2 doc = base.length() > 0 && base.indexOf('/') < 0 && base.indexOf('\\') < 0 && base.indexOf('.') < 0
					? HeadingUtil.openDocument(path, base) : HeadingUtil.loadDocument(path, base);
			File f = new File(path);
			// Only an existing .xdoc file becomes the window's file; anything else leaves file
			// null, so the next Save asks for a name.
			file = f.isFile() && path.endsWith("." + EXT) ? f : null;
			setDocument(doc);
		} catch (Exception e) {
			DialogUtil.showError(this, e);
		}
	}

	/** Opens a document of a path: as a new document made from it when asTemplate, else itself. */
	public void openDocument(String path, String base, boolean asTemplate) {
		if (!asTemplate) {
			open(path, base);
			return;
		}
		try {
			openModel(HeadingUtil.loadDocument(path, base));
		} catch (Exception e) {
			DialogUtil.showError(this, e);
		}
	}

	/** Opens a copy of the document as a new, unsaved document of this window. */
	public void openModel(Document2 doc) {
		try {
			// Writing to XML and parsing back gives a separate document; clearing source and file
			// makes the first Save ask for a name.
			Document2 copy = KeywordBuilder.parse(KeywordBuilder.toXml(doc).getRootElement());
			copy.source = "";
			file = null;
			setDocument(copy);
		} catch (HgException e) {
			DialogUtil.showError(this, e);
		}
	}

	/** Edits the sub-document of an element in a window of its own; its Save puts it back. */
	public void openDocument(Document2 doc, EditAction element) {
		JFrame f = new JFrame(doc.getName());
		Editor editor = new Editor(f);
		// With these fields set, the child window's Save writes back into element and refreshes
		// this window.
		editor.subDocument = element;
		editor.parentEditor = this;
		editor.setDocument(doc);
		f.setContentPane(editor);
		f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		f.setSize(900, 700);
		f.setLocationRelativeTo(this);
		f.setVisible(true);
	}

	/** Runs a report document: its parameters are asked for and the result is shown. */
	public void openReport(Document2 doc) {
		HashMap values = new HashMap();
		// A document without parameters runs at once with an empty value map; a cancelled dialog
		// runs nothing.
		if (doc.params.size() > 0) {
			RunDialog dialog = new RunDialog(doc.params, this);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			if (!dialog.accepted)
				return;
			values = dialog.getValues();
		}
		DocPanel panel = new DocPanel(this);
		panel.xdoc = doc;
		// The run and the display of its result are left to DocPreviewer, given the panel, this
		// window and the values.
		new DocPreviewer(panel, this, values).execute();
	}

	/** Shows the laid-out document in a window of its own. */
	public void preview() {
		previewPanel = new DocPanel(this);
		JFrame f = new JFrame(Messages.get("doc.Preview"));
		f.setContentPane(previewPanel);
		f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		f.setSize(900, 700);
		f.setLocationRelativeTo(this);
		f.setVisible(true);
		// The document is given to the panel after the frame is shown, from
		// getRootView().copyDocument().
		previewPanel.setDocument(getRootView().copyDocument());
	}

	/** Opens the result shown in the preview as a new document of this window. */
	public void editResult() {
		// The run result takes precedence and the shown document is the fallback; before any
		// preview, nothing happens.
		if (previewPanel != null && previewPanel.result != null)
			openModel(previewPanel.result);
		else if (previewPanel != null && previewPanel.getDocument() != null)
			openModel(previewPanel.getDocument());
	}

	// ---- document and views

	public PaddedBox getRootView() {
		return rootView;
	}

	/** The document's data view: where its XML data comes from, and whether it may be edited. */
	public XmlDataView getEditorView() {
		dataView.url = getDocument() == null ? "" : getDocument().xdataUrl;
		return dataView;
	}

	/** The document, written back from the views. */
	public Document2 getDocument() {
		return rootView.getDocument();
	}

	public void setDocument(Document2 doc) {
		// A document with no source takes the window's file path, so relative links resolve from
		// it.
		if (doc.source.length() == 0 && file != null)
			doc.source = file.getPath();
		// other is false only when the document already shown is set again and an undo state
		// exists; in that case the undo history and baseline are kept.
		boolean other = doc != rootView.newDocumentModel() || currentState == null;
		showRootView(doc);
		currentView = rootView;
		shapeSelection.clear();
		paramPanel.setDocument(doc);
		xdataPane.setDocument(doc);
		if (other) {
			undoStates.clear();
			currentState = new DocSnapshot(this);
			// The XML baseline that changed() compares against to tell whether an edit altered
			// anything.
			currentXml = KeywordBuilder.toXml(rootView.getDocument()).asXML();
		}
		showTitle();
		revalidate();
		repaint();
	}

	/**
	 * Shows the document in the page view of its kind: a sheet ("table" view) in a PagedDoc, text
	 * ("text" or no view) in a FlowDoc, other pages in a PaddedBox.
	 */
	private void showRootView(Document2 doc) {
		String view = doc.getProperty("view");
		// For example, "table" gives PagedDoc, "" or "text" gives FlowDoc, and any other value
		// gives PaddedBox.
		Class kind = view.equals("table") ? PagedDoc.class : view.equals("text") || view.length() == 0 ? FlowDoc.class : PaddedBox.class;
		// An exact class comparison is needed because PagedDoc and FlowDoc are PaddedBox subtypes;
		// the existing view is reused only when its class matches exactly.
		if (rootView.getClass() == kind) {
			rootView.setDocument(doc);
			return;
		}
		pageHolder.remove(rootView);
		rootView = kind == PagedDoc.class ? new PagedDoc(this, doc) : kind == FlowDoc.class ? new FlowDoc(this, doc) : new PaddedBox(this, doc);
		pageHolder.add(rootView);
		pageHolder.revalidate();
	}

	/** What Cut, Copy, Paste and Delete work on: the page around a selected element, else the current view. */
	private Cursors editTarget() {
		// An element that is in text editing is its own target; otherwise an element's enclosing
		// view is the target, so Cut and Delete act on the selected elements.
		if (currentView instanceof Shape2 && !currentView.isTextEditing() && currentView.getParent() instanceof Cursors)
			return (Cursors) currentView.getParent();
		return currentView;
	}

	/** The view the selection is edited in: the page around a selected element, else the current view. */
	public Cursors getSelection() {
		return editTarget();
	}

	public Cursors getCurrentView() {
		return currentView;
	}

	public void setCurrentView(Cursors view) {
		if (view == null)
			return;
		currentView = view;
		// Element views also drive the shape bar; any view change notifies the property panel.
		if (view instanceof Shape2)
			shapePanel.setShape((Shape2) view);
		fireSelection();
	}

	/**
	 * What the selection is, for the property panel: the first selected element, else the
	 * current view when it is an element, else the paragraphs at the caret of the view.
	 */
	public Object getSelectionItem() {
		if (shapeSelection.size() > 0)
			return shapeSelection.getFirst();
		// With no lines there are no paragraphs to report, so the view itself (possibly null) is
		// returned.
		if (currentView instanceof Shape2 || currentView == null || currentView.lines.size() == 0)
			return currentView;
		ArrayList paragraphs = new ArrayList();
		// Rows are clamped to the last line, so a stale row past the end selects the last
		// paragraph; for example, with 3 lines, row 5 becomes 2.
		int from = Math.min(currentView.selection.start.row, currentView.lines.size() - 1);
		int to = currentView.selection.hasSelection() ? Math.min(currentView.selection.end.row, currentView.lines.size() - 1) : from;
		// Without a selection, only the paragraph at the caret row is used.
		if (!currentView.selection.hasSelection())
			from = to = Math.min(currentView.caret.row, currentView.lines.size() - 1);
		for (int i = from; i <= to; i++) {
			ChildLayer p = ((TextLine) currentView.lines.get(i)).paragraph;
			// Several lines of one paragraph add that paragraph only once.
			if (!paragraphs.contains(p))
				paragraphs.add(p);
		}
		return new SectionItem(currentView, paragraphs);
	}

	/** Tells the listeners of the "selection" property (the property panel) what is selected now. */
	private void fireSelection() {
		firePropertyChange("selection", null, getSelectionItem());
	}

	/** The element named name in the page, or null. */
	public Shape2 findShape(String name) {
		// An empty name never matches, so unnamed elements are not found.
		return name.length() == 0 ? null : rootView.findComponentByName(name);
	}

	public InlineEditor getInlineEditor() {
		return inlineEditor;
	}

	/** After the view changed: the document is marked changed and the state kept for undo. */
	public void changed() {
		if (restoring)
			return;
		// a change that leaves the document as it was keeps no state
		String xml = KeywordBuilder.toXml(rootView.getDocument()).asXML();
		// The first call after currentState is cleared always records a state, even with unchanged
		// XML.
		if (xml.equals(currentXml) && currentState != null)
			return;
		currentXml = xml;
		if (currentState != null) {
			undoStates.addLast(currentState);
			// The history keeps at most 50 states: the oldest one is cleaned up and dropped.
			if (undoStates.size() > 50)
				((DocSnapshot) undoStates.removeFirst()).cleanup();
		}
		currentState = new DocSnapshot(this);
	}

	/** Puts the document back as it was before the last change. */
	public void undo() {
		if (undoStates.size() == 0)
			return;
		DocSnapshot state = (DocSnapshot) undoStates.removeLast();
		// The caret's page point is taken before the restore so the caret can be placed at the
		// same spot in the restored layout.
		java.awt.Point at = rootView.getCaretPoint();
		restoring = true;
		try {
			// The remaining history is copied and put back after the restore, so anything the
			// restore does to undoStates is undone.
			LinkedList kept = new LinkedList(undoStates);
			state.restore();
			// the caret stays where it was on the page
			rootView.caret = rootView.getCaretAt(at);
			rootView.dragAnchor.copyFrom(rootView.caret);
			rootView.updateEditor();
			undoStates.clear();
			undoStates.addAll(kept);
		} finally {
			restoring = false;
		}
		// There is no redo: the state being left is cleaned up and the restored one becomes
		// current.
		if (currentState != null)
			currentState.cleanup();
		currentState = state;
		currentXml = KeywordBuilder.toXml(rootView.getDocument()).asXML();
		currentView = rootView;
		// The side panels are refreshed from the restored document model.
		paramPanel.setDocument(rootView.newDocumentModel());
		xdataPane.setDocument(rootView.newDocumentModel());
	}

	public void shapesChanged() {
		refreshSelection(currentView, false);
		rootView.revalidate();
		rootView.repaint();
	}

	/** After a paste into a view: the view keeps the focus and its selection is shown. */
	public void afterPaste(Cursors view, boolean text) {
		view.requestFocus();
		refreshSelection(view, text);
	}

	/** Collects the selected elements of the page and shows the first in the element bar. */
	public void refreshSelection(Cursors view, boolean show) {
		shapeSelection.clear();
		collectSelected(rootView);
		if (show && shapeSelection.size() > 0)
			shapePanel.setShape(shapeSelection.getFirst());
		if (view != null)
			view.repaint();
		fireSelection();
	}

	private void collectSelected(Cursors view) {
		// One index walks floatShapes and then backShapes: with 2 floats and 1 back shape, i=0 and
		// i=1 are floats and i=2 is back shape 0. Each element is also searched recursively, so
		// nested selections are collected depth first.
		for (int i = 0; i < view.floatShapes.size() + view.backShapes.size(); i++) {
			Shape2 s = (Shape2) (i < view.floatShapes.size() ? view.floatShapes.get(i) : view.backShapes.get(i - view.floatShapes.size()));
			if (s.selected)
				shapeSelection.add(s);
			collectSelected(s);
		}
	}

	/** After an element's properties changed: it is laid out and shown again. */
	public void updateShape(Cursors shape, boolean changed) {
		// The order matters: the bounds are updated first, a line's end points follow its new box,
		// and then the content is laid out.
		if (shape instanceof Shape2) {
			((Shape2) shape).updateBounds();
			// a line's ends follow its box
			if (shape instanceof PlainLine)
				((PlainLine) shape).updateBounds2();
			((Shape2) shape).relayout();
		}
		if (shape != null)
			shape.repaint();
		if (changed)
			changed();
	}

	/** Ends an edit in a bar: the view being edited gets the focus back. */
	public void endEdit() {
		if (currentView != null)
			currentView.requestFocus();
	}

	public void refreshView() {
		refreshView(currentView);
	}

	public void refreshView(Cursors view) {
		if (view == null)
			return;
		view.refreshAll();
		view.repaint();
		// refreshView always records an undo step when the document XML differs.
		changed();
	}

	/** Adds an element made by the palette to the view being edited. */
	/**
	 * Names a new element that has no name: its kind, numbered as insertComponent numbers names
	 * ("call", then "call1", "call2"); the page inserts it where the mouse is released.
	 */
	public void addElement(Cursors element) {
		// Names are tried in turn: for type "call", if "call" is taken, "call1", "call2" and so on
		// are tried until findShape finds none.
		if (element instanceof Shape2 && ((Shape2) element).model.name.length() == 0) {
			PropertyMap model = ((Shape2) element).model;
			String name = model.type;
			for (int i = 1; findShape(name) != null; i++)
				name = model.type + i;
			model.name = name;
		}
	}

	/** The view that holds the current element (the current view itself when it is the page). */
	private Cursors parentView() {
		// When the current view is the top page with no Cursors parent, the view itself is used.
		return currentView.getParent() instanceof Cursors ? (Cursors) currentView.getParent() : currentView;
	}

	/** 0 forward, 1 backward, 2 to front, 3 to back: the selected floats of the page. */
	void arrange(int how) {
		Cursors view = parentView();
		ArrayList selected = new ArrayList();
		for (int i = 0; i < view.floatShapes.size(); i++)
			if (((Shape2) view.floatShapes.get(i)).selected)
				selected.add(view.floatShapes.get(i));
		// With no selected floats, the current element is moved alone; if the current view is not
		// an element, nothing moves but changed() still runs.
		if (selected.size() == 0 && currentView instanceof Shape2)
			selected.add(currentView);
		for (int i = 0; i < selected.size(); i++) {
			// Backward and to-back (1, 3) move the selected elements in float order from first to
			// last; forward and to-front (0, 2) move them from last to first.
			Shape2 s = (Shape2) selected.get(how == 1 || how == 3 ? i : selected.size() - 1 - i);
			if (how == 0)
				view.bringForward(s);
			else if (how == 1)
				view.sendBackward(s);
			else if (how == 2)
				view.bringToFront(s);
			else
				view.sendToBack(s);
		}
		changed();
	}

	private void convertCurrent(String type) {
		// Only an element inside a view can be converted; if replaceComponent returns null,
		// nothing changes.
		if (currentView instanceof Shape2 && currentView.getParent() instanceof Cursors) {
			Shape2 shape = ((Cursors) currentView.getParent()).replaceComponent((Shape2) currentView, type);
			if (shape != null) {
				shape.selected = true;
				// The new element is shown in the shape bar; no view is repainted here.
				refreshSelection(null, true);
				setCurrentView(shape);
				shape.requestFocus();
			}
		}
	}

	private void selectParent() {
		// At the top view, with no Cursors parent, nothing happens.
		if (currentView.getParent() instanceof Cursors) {
			Cursors parent = (Cursors) currentView.getParent();
			parent.selectComponent(currentView);
			parent.requestFocus();
			setCurrentView(parent);
		}
	}

	/** Edits the content of an element at full size in a dialog; OK puts it back. */
	public void editContent(Shape2 shape) {
		Document2 doc = new Document2();
		// The dialog's document gets a copy of the window's page layout through toMap and load, so
		// the element is edited at page size without touching the window's layout.
		doc.setPageLayout(new PageLayout(doc));
		doc.getPageLayout().load(getDocument().getPageLayout().toMap());
		EditorPane pane = new EditorPane(this, doc);
		DocumentPanel panel = new DocumentPanel(pane);
		panel.layoutChildren();
		panel.showElement((PropertyMap) shape.syncModel());
		JDialog dialog = new JDialog(frame, ClipFlavors.formatLabel(shape.model), true);
		dialog.getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
		// An array lets the lambda set the flag. The dialog is modal, so setVisible(true) returns
		// only after it closes, and the flag is read then.
		final boolean[] ok = new boolean[1];
		JPanel buttons = new JPanel();
		javax.swing.JButton button = new javax.swing.JButton(Messages.get("swing.OK"));
		button.addActionListener(e -> {
			ok[0] = true;
			dialog.setVisible(false);
		});
		buttons.add(button);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(900, 700);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (ok[0]) {
			// Only OK writes the edit back and records a change; closing the dialog any other way
			// discards it.
			shape.setModel(panel.copyElement());
			shape.repaint();
			getRootView().repaint();
			changed();
		}
	}

	// ---- find and replace

	private void find(boolean replace) {
		JTextField what = new JTextField(20);
		JTextField with = new JTextField(20);
		JPanel p = new JPanel(new GridLayout(replace ? 4 : 2, 1));
		p.add(new JLabel(Messages.get("doc.Find")));
		p.add(what);
		if (replace) {
			p.add(new JLabel(Messages.get("doc.Replace")));
			p.add(with);
		}
		// Cancel or an empty search text does nothing.
		if (JOptionPane.showConfirmDialog(this, p, Messages.get(replace ? "doc.Replace" : "doc.Find"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION
				|| what.getText().length() == 0)
			return;
		if (replace) {
			rootView.replaceText(what.getText(), with.getText(), 0);
			changed();
		} else if (!rootView.findNext(what.getText(), true) && !rootView.findFirst(what.getText(), true)) {
			setStatus(Messages.format("doc.NotFound", what.getText()));
		}
	}

	// ---- dialogs and choosers

	/** A path drawn in the shape editor, starting from path; null when cancelled. */
	public String choosePath(String path) {
		ShapeEditor shapeEditor = new ShapeEditor(this);
		if (path != null && path.length() > 0)
			shapeEditor.loadPath(path);
		shapeEditor.setPreferredSize(new Dimension(600, 450));
		// A tool bar above the editor with one button per tool, TOOL_EDIT to TOOL_IMAGE.
		javax.swing.JToolBar tools = new javax.swing.JToolBar();
		for (int i = ShapeEditor.TOOL_EDIT; i <= ShapeEditor.TOOL_IMAGE; i++) {
			// Each button captures its own tool number through this per-iteration copy.
			int tool = i;
			javax.swing.JButton button = new javax.swing.JButton(Messages.get("doc.PathTool" + i));
			button.addActionListener(e -> shapeEditor.setTool(tool));
			tools.add(button);
		}
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(tools, BorderLayout.NORTH);
		panel.add(shapeEditor);
		int answer = JOptionPane.showConfirmDialog(this, panel, Messages.get("doc.CompPath"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		// The path string is read from the editor only on OK.
		return answer == JOptionPane.OK_OPTION ? shapeEditor.getPathString() : null;
	}

	public String promptName(String name) {
		return DialogUtil.inputText(this, Messages.get("doc.Name"), name);
	}

	/** The longer text of a text field edited in a dialog; null when cancelled. */
	public String askText(DocTextAction action) {
		JTextArea area = new JTextArea(String.valueOf(action.getValue()), 12, 48);
		int answer = JOptionPane.showConfirmDialog(this, new JScrollPane(area), Messages.get("doc.EditText"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		return answer == JOptionPane.OK_OPTION ? area.getText() : null;
	}

	/** A parameter of the document chosen from a list; null when cancelled. */
	public String selectParam(ParamTextAction action) {
		Document2 doc = getDocument();
		String[] keys = new String[doc.params.size()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = ((OptionItem) doc.params.get(i)).key;
		int i = DialogUtil.select(this, Messages.get("doc.Param"), keys, 0);
		// A cancelled choice, or an index outside the keys (including when the document has no
		// parameters), gives null.
		return i < 0 || i >= keys.length ? null : keys[i];
	}

	/** The glyph and special character dialog, one for the window. */
	public FontDialog getFontDialog() {
		// The dialog is created once and reused, so its confirmed state and choices persist
		// between uses.
		if (fontDialog == null)
			fontDialog = new FontDialog(this, XFont.defaultFontName, true);
		return fontDialog;
	}

	/** True when the glyph dialog was last closed with OK and glyphs chosen. */
	public boolean hasFontSelection() {
		return fontDialog != null && fontDialog.confirmed;
	}

	/** The panel of more properties of a kind (0 paragraphs and blocks, 4 table cells, 7 tables), one for the window. */
	public PropertyPanel getPanel(int kind) {
		// kind indexes an 8-slot array, so only 0 to 7 are valid; each panel is created on first
		// use and then reused.
		if (morePanels[kind] == null)
			morePanels[kind] = new PropertyPanel(this, kind);
		return morePanels[kind];
	}

	private final PropertyPanel[] morePanels = new PropertyPanel[8];

	public ImageChooser getImageChooser() {
		return imageChooser;
	}

	public void openTextAttributes() {
		Object item = currentView.getCurrentItem();
		// Only a text style at the caret opens the dialog; otherwise nothing happens.
		if (item instanceof TextStyle)
			editAttributes(((TextStyle) item).attrs.toMap(), false);
	}

	public void openParaAttributes() {
		editAttributes(currentView.getCurrentRow().paragraph.format.toMap(), true);
	}

	/** The attributes in a table; the changed ones go to the text or the paragraph at the caret. */
	private void editAttributes(HashMap map, boolean paragraph) {
		// "TEXT" is removed so the text itself is not offered as an attribute.
		map.remove("TEXT");
		DefaultTableModel model = new DefaultTableModel(new Object[] { Messages.get("doc.Name"), Messages.get("swing.Text") }, 0);
		// Rows are sorted by key through a TreeSet, so all keys must be mutually comparable.
		for (Iterator it = new java.util.TreeSet(map.keySet()).iterator(); it.hasNext();) {
			Object key = it.next();
			model.addRow(new Object[] { key, String.valueOf(map.get(key)) });
		}
		JTable table = new JTable(model);
		if (JOptionPane.showConfirmDialog(this, new JScrollPane(table), Messages.get(paragraph ? "doc.ParaAttribute" : "doc.TextAttribute"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		// Stopping the cell editor commits a value still being typed; without it, that last edit
		// would be lost.
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		for (int i = 0; i < model.getRowCount(); i++) {
			String key = (String) model.getValueAt(i, 0);
			String value = (String) model.getValueAt(i, 1);
			// Only rows whose text differs from the old value's string form are applied, each key
			// passed with a ":" prefix.
			if (value.equals(String.valueOf(map.get(key))))
				continue;
			if (paragraph)
				currentView.applyPropertyToCurrent(":" + key, value);
			else
				currentView.applyStyle(":" + key, value);
		}
		// A change is recorded even when no row changed; changed() then keeps no state if the XML
		// is unchanged.
		changed();
	}

	// ---- units, zoom, grid and status

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double z) {
		// Out-of-range values are clamped: 4 × 1.25 = 5 becomes 4, and 0.2 becomes 0.25.
		zoom = Math.max(0.25, Math.min(4, z));
		// The layout is redone at the new scale before the zoom appears in status field 2, rounded
		// to a percent (1.5625 shows "156%").
		rootView.refreshLayout();
		rootView.revalidate();
		statusBar.setText(2, Math.round(zoom * 100) + "%");
	}

	public int toPixels(double value) {
		// Model lengths become view pixels by multiplying by zoom; fromPixels divides, and both
		// round to the nearest integer.
		return (int) Math.round(value * zoom);
	}

	public int fromPixels(int pixels) {
		return (int) Math.round(pixels / zoom);
	}

	/** A length in pixels of the view in the unit of the window (px, mm, cm or in). */
	public String toUnitString(int pixels) {
		double value = pixels / zoom;
		// The conversions assume 96 pixels per inch: value × 254 / 96 is tenths of a millimetre.
		// At zoom 1, 96 pixels gives 254, shown as 25.4mm, 2.54cm or 1.0in.
		if (unit.equals("mm"))
			return Math.round(value * 254 / 96) / 10.0 + "mm";
		if (unit.equals("cm"))
			return Math.round(value * 254 / 96) / 100.0 + "cm";
		if (unit.equals("in"))
			return Math.round(value * 100 / 96) / 100.0 + "in";
		return Math.round(value) + "px";
	}

	/** Width of the frame around an element, where its handles are. */
	public int getPad() {
		return 4;
	}

	public int getNudgeStep() {
		// The step is at least 1 pixel; with the grid shown at zoom 1 it is 8.
		return (int) Math.max(1, Math.round(getGridSize()));
	}

	public Dimension getDefaultSize() {
		// 120×32 model units scaled, plus the pad on both sides: at zoom 1 this is 128×40.
		return new Dimension(toPixels(120.0) + getPad() * 2, toPixels(32.0) + getPad() * 2);
	}

	public boolean isGridVisible() {
		return gridVisible;
	}

	public void setGridVisible(boolean visible) {
		gridVisible = visible;
		rootView.repaint();
	}

	/** The step new sizes and places snap to: 8 units while the grid shows, else 1 pixel. */
	public double getGridSize() {
		// With the grid shown, 8 model units are scaled by zoom: at zoom 1.5 the step is 12.
		return gridVisible ? toPixels(8.0) : 1;
	}

	/** 0 while editing, else the element kind the palette draws (ComponentPalette.TYPE_...). */
	public int getToolState() {
		// Returns 0 while the palette has not yet been created.
		return drawTool == null ? 0 : drawTool.getType();
	}

	public void setStatus(String message) {
		statusBar.setText(1, message);
	}

	public String[] getFontNames() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}

	public String getHrefPrefix() {
		return "";
	}

	public boolean isAntialiasing() {
		return true;
	}

	/** True in a window run inside another program (it then leaves opening files to that one). */
	public boolean isEmbedded() {
		return false;
	}

	/** True where pasting may not open documents or make new ones from templates. */
	public boolean isRestricted() {
		return false;
	}

	public boolean isViewOnly() {
		return false;
	}

	/** Asks for an image file; its path, or null. */
	public class ImageChooser {
		public String chooseImage() {
			return chooseImage(0);
		}

		/** With a size, an image of at most that many KB is put in the document as data. */
		public String chooseImage(int maxKb) {
			JFileChooser chooser = new JFileChooser(file);
			chooser.setFileFilter(new FileNameExtensionFilter("Images", "png", "jpg", "jpeg", "gif", "bmp", "svg"));
			if (chooser.showOpenDialog(Editor.this) != JFileChooser.APPROVE_OPTION)
				return null;
			File f = chooser.getSelectedFile();
			// A maxKb of 0 always returns the path. With 64, a 50 KB file is embedded as a PNG
			// data URL and a 100 KB file is returned as a path; a failed read also falls back to
			// the path.
			if (maxKb > 0 && f.length() <= maxKb * 1024L) {
				try {
					return com.hg.doc.ImageLoader.toPngDataUrl(javax.imageio.ImageIO.read(f));
				} catch (Exception e) {
					return f.getPath();
				}
			}
			return f.getPath();
		}
	}

	/**
	 * The format painter: its button takes the format at the caret; apply, on the next mouse
	 * release in a view, gives that format to the text there and releases the button.
	 */
	public class FormatPainter {
		public JToggleButton button = new JToggleButton(com.hg.swing.Resource.getIcon("brush"));
		public Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		private HashMap format;
		private final String[] KEYS = { "fontName", "fontSize", "fontColor", "backColor", "fontStyle", "underlineColor", "valign" };

		FormatPainter() {
			button.setToolTipText(Messages.get("doc.FormatPainter"));
			button.addActionListener(e -> {
				Object item = currentView == null ? null : currentView.getCurrentItem();
				// The format is taken only when the button is turned on with a text style at the
				// caret; otherwise the button is turned off again and nothing is kept.
				format = button.isSelected() && item instanceof TextStyle ? ((TextStyle) item).attrs.toMap() : null;
				if (format == null)
					button.setSelected(false);
			});
		}

		public void apply() {
			if (!button.isSelected() || format == null || currentView == null)
				return;
			for (int i = 0; i < KEYS.length; i++)
				currentView.applyStyle(":" + KEYS[i], format.get(KEYS[i]));
			button.setSelected(false);
			format = null;
			changed();
		}
	}

	/** The status bar: 0 the font at the caret, 1 messages, 2 the zoom. */
	public static class StatusBar extends JPanel {
		private final JLabel[] fields = { new JLabel(" "), new JLabel(" "), new JLabel("100%") };

		StatusBar() {
			super(new BorderLayout());
			fields[0].setPreferredSize(new Dimension(160, 18));
			add(fields[0], BorderLayout.WEST);
			add(fields[1], BorderLayout.CENTER);
			add(fields[2], BorderLayout.EAST);
		}

		public void setText(int index, String text) {
			// An empty or null text is shown as a single space so the label is never blank.
			fields[index].setText(text == null || text.length() == 0 ? " " : text);
		}

		public String getText(int index) {
			return fields[index].getText();
		}
	}

	public static void main(String[] args) {
		// The window is built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(TITLE);
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.setContentPane(new Editor(frame));
			frame.setSize(1024, 768);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
