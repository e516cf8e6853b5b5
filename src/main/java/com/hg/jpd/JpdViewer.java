/*
 * Shows one or more JPD documents in a Swing panel that switches between a classic page view and a
 * slide view, with an optional navigator in a split pane, a toolbar and a status line. Documents
 * come from numbered resource folders, or from zip streams whose numbered folders each hold one
 * document. For other formats, a conversion server returns such a zip. Opening, saving, merging
 * and rendering branch on whether xdocServerUrl is set, and link commands from documents and
 * dialogs all funnel through go. The current document, the shared documents list and the lazily
 * built views are shared state; setDocument ties views, toolbars and per-document saved state in
 * the temp directory to the document just loaded.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Swing component that displays JPD documents.
 */
public class JpdViewer extends JComponent implements HyperlinkListener {

    /**
     * Prefix of a Base64 data URI whose payload is itself a JPD zip; such URIs are decoded locally
     * and never sent to the server.
     */
    private static final String DATA_URI_PREFIX = "data:application/jpd;base64,";
    /**
     * Raw list shared by reference with the navigator and both views, so it is cleared and
     * refilled in place, never replaced; after setDocument it holds only the current document.
     */
    private ArrayList documents;
    /**
     * 1 selects the slide view and every other value selects the classic view; setType folds 2
     * into 1.
     */
    private int viewType = 0;
    private DocNavigator navigator;
    protected JpdDocument currentDoc;
    private JSplitPane splitPane;
    /**
     * Kept apart from splitPane because settings can be read before the split pane exists;
     * rebuildLayout applies it when it creates the pane, and writeState refreshes it from the live
     * pane.
     */
    private int dividerLocation = 0;
    private JLabel statusLabel = new JLabel();
    /**
     * Created lazily by currentView and kept once made, so switching type back and forth reuses
     * the same view and its state.
     */
    private ClassicView docView;
    private DocumentPanel slideView;
    /**
     * Handed to the slide view's setAnimate by syncViewFlags and persisted in the settings record;
     * setType(2) clears it.
     */
    private boolean showPageList = true;
    private boolean showPageNav = true;
    protected JApplet applet;
    /**
     * Index of the first of eight page-navigation components in the classic view's toolbar, which
     * setDocument hides for single-page documents.
     */
    protected int buttonOffset = 11;
    public static final int TYPE_DOC = 0;
    public static final int TYPE_SLIDE = 1;
    public static final int TYPE_IMG = 2;
    protected ActionCommand openAction;
    protected ActionCommand saveAction;
    protected ActionCommand printAction;
    /**
     * Base URL of the conversion server; an empty string turns off every server path: conversion
     * on open, export to other formats, merge and render.
     */
    private String xdocServerUrl = "http://docserver.example";
    /**
     * Sent as the _key request property on the server calls that set it.
     */
    private String serverKey = "";
    /**
     * Last path opened or chosen for saving; it seeds the file choosers and supplies the output
     * format in save and mergeData.
     */
    protected String currentPath = "";
    /**
     * Comma-separated extensions added to the open dialog's filter when a server is configured.
     */
    private String readFormat = "xdoc";
    /**
     * Comma-separated extensions offered by chooseSaveFile after "jar".
     */
    private String writeFormat = "xdoc,pdf,docx,xls,png";

    /**
     * Rebuilds the children from scratch: toolbar north if shown, then either the split pane
     * (navigator left, view right) or the view alone in the center, and the status label south.
     * Call it after any change to view type or bar/nav visibility, or the old components stay in
     * place.
     */
    protected void rebuildLayout() {
        removeAll();
        if (currentView().isBarVisible()) {
            add(currentView().getToolBar(),
                    "North");
        }
        if (currentView().isNavVisible()) {
            // The split pane is created once and reused, so its divider survives later rebuilds;
            // dividerLocation is applied only at creation here.
            if (splitPane == null) {
                splitPane = new JSplitPane();
                splitPane.setDividerLocation(dividerLocation);
            }
            splitPane.setLeftComponent(navigator());
            splitPane.setRightComponent(currentView().getView());
            splitPane.setDividerSize(6);
            add(splitPane, "Center");
        } else {
            add(currentView().getView(), "Center");
        }
        add(statusLabel, "South");
        // Hiding and then showing the component forces Swing to lay out and repaint the replaced
        // children.
        setVisible(false);
        setVisible(true);
        // Focus goes to the component that handles keys: the whole slide view, or the classic
        // view's inner page view. The cast holds because currentView returns a ClassicView
        // whenever viewType is not 1.
        if (viewType == 1) {
            currentView().getView().requestFocus();
        } else {
            ((ClassicView) currentView()).pageView.requestFocus();
        }
    }

    /**
     * Returns the single navigator, creating it on first use and re-pointing it at currentDoc
     * whenever it shows a different document.
     */
    private DocNavigator navigator() {
        if (navigator == null) {
            navigator = new DocNavigator(documents, this);
            if (currentDoc != null) {
                navigator.setDocument(currentDoc);
            }
        }
        if (currentDoc != null && !currentDoc.equals(navigator.getDocument())) {
            navigator.setDocument(currentDoc);
        }
        return navigator;
    }

    /**
     * Returns the view for viewType, building it on first use: DocumentPanel for type 1,
     * ClassicView for anything else. A new slide view receives the stored flags, and a new classic
     * view loses its scroll-pane border.
     */
    protected ViewPanel currentView() {
        ViewPanel view;
        if (viewType == 1) {
            if (slideView == null) {
                slideView = new DocumentPanel(this, documents);
                syncViewFlags();
            }
            view = slideView;
        } else {
            if (docView == null) {
                docView = new ClassicView(this, documents);
                docView.pageView.scrollPane.setBorder(BorderFactory.createEmptyBorder());
            }
            view = docView;
        }
        return view;
    }

    public String getTitle() {
        return currentView().getTitle();
    }

    public void setStatus(String text) {
        statusLabel.setText(text);
    }

    /**
     * Makes document the only entry in documents and pushes it to the view and, when the navigator
     * is shown, to the navigator. The outgoing document's state is written first, but only with a
     * nonempty documentId, because that id names the state file. The incoming document's saved
     * state is read last, so it overrides the layout just applied.
     */
    protected void setDocument(JpdDocument document) {
        if (currentDoc != null && currentDoc.documentId.length() > 0) {
            writeState();
        }
        currentDoc = document;
        documents.clear();
        documents.add(currentDoc);
        currentView().setDocument(document);
        if (currentView().isNavVisible()) {
            navigator().setDocument(document);
        }
        // Page controls are shown only for multi-page documents: components 5 to 11 of the slide
        // toolbar (i below 7) and eight from buttonOffset in the classic toolbar. A view not yet
        // created is skipped.
        for (int i = 0; i < 8; ++i) {
            if (slideView != null && i < 7) {
                slideView.toolBar.getComponent(5 + i).setVisible(currentDoc.pageCount > 1);
            }
            if (null != docView) {
                docView.toolBar.getComponent(buttonOffset + i).setVisible(
                        currentDoc.pageCount > 1);
            }
        }
        readState();
    }

    /**
     * Builds a viewer without an applet, so links open through the desktop browser instead of an
     * applet context.
     */
    public JpdViewer() {
        this(null);
    }

    /**
     * Uses an empty server key.
     */
    public void setXDocServer(String url) {
        setXDocServer(url, "");
    }

    public void setXDocServer(String url, String key) {
        xdocServerUrl = url;
        serverKey = key;
    }

    /**
     * Registers the static render hook and key bindings, loads bundled documents, lays out, reads
     * settings and shows the first document. The order matters: rebuildLayout creates the classic
     * view before readSettings and updateMergeButton touch it.
     */
    public JpdViewer(JApplet applet) {
        // Item.xdocRender is static, so the most recently built viewer becomes the one every Item
        // refers to.
        Item.xdocRender = this;
        openAction = new ActionCommand(this, 22);
        saveAction = new ActionCommand(this, 16);
        printAction = new ActionCommand(this, 3);
        // These action ids pair by position with the keystrokes next to them; key codes 112 to 115
        // are KeyEvent's F1 to F4, without modifiers.
        int[] actionIds = new int[] { 15, 12, 13, 14 };
        KeyStroke[] keyStrokes = new KeyStroke[] { KeyStroke.getKeyStroke(112, 0), KeyStroke.getKeyStroke(113, 0), KeyStroke.getKeyStroke(114, 0), KeyStroke
                .getKeyStroke(115, 0) };
        ActionMap actionMap = getActionMap();
        // Condition 2 is WHEN_IN_FOCUSED_WINDOW, so the bindings fire whenever the viewer's window
        // has focus, not only when the viewer itself does.
        InputMap inputMap = getInputMap(2);
        for (int i = 0; i < actionIds.length; ++i) {
            actionMap.put(new Integer(actionIds[i]), new ActionCommand(this, actionIds[i]));
            inputMap.put(keyStrokes[i], new Integer(actionIds[i]));
        }
        // The open, save and print actions are keyed by their own hashCode; key codes 79, 83 and
        // 80 with modifier 2 (control) bind Ctrl+O, Ctrl+S and Ctrl+P.
        actionMap.put(new Integer(openAction.hashCode()), openAction);
        inputMap.put(KeyStroke.getKeyStroke(79, 2), new Integer(openAction.hashCode()));

        actionMap.put(new Integer(saveAction.hashCode()), saveAction);
        inputMap.put(KeyStroke.getKeyStroke(83, 2), new Integer(saveAction.hashCode()));

        actionMap.put(new Integer(printAction.hashCode()), printAction);
        inputMap.put(KeyStroke.getKeyStroke(80, 2), new Integer(printAction.hashCode()));

        this.applet = applet;
        documents = new ArrayList();
        int i = 0;
        // Documents bundled as resources live in numbered folders: 0/info, 1/info, ...
        for (;
                Resource.class.getResource(i + "/info") != null;
                documents.add(new JpdDocument(String.valueOf(i++))))
            ;
        // Without bundled documents, an empty document is created and an empty settings stream is
        // used. Its first readInt fails, so readSettings keeps every default.
        boolean hasResources = true;
        if (documents.size() == 0) {
            hasResources = false;
            documents.add(new JpdDocument(new HashMap()));
        }
        setLayout(new BorderLayout());
        rebuildLayout();
        InputStream configStream;
        if (hasResources) {
            configStream = Resource.class.getResourceAsStream("viewer.cfg");
        } else {
            configStream = new ByteArrayInputStream(new byte[0]);
        }
        readSettings(configStream);
        // setDocument also calls readState, so any temp-file state saved for this document wins
        // over viewer.cfg.
        setDocument((JpdDocument) documents.get(0));
        setPreferredSize(new Dimension(200, 200));
        updateMergeButton();
    }

    /**
     * Reads the record writeState writes, field by field: view type, bar and nav visibility, the
     * two slide flags, classic view state, page with x and y position, and divider location. Any
     * exception, including a null or short stream, stops reading silently, keeping whatever was
     * applied up to that point.
     */
    private void readSettings(InputStream input) {
        try {
            DataInputStream inputStream = new DataInputStream(input);
            setType(inputStream.readInt());
            setBarVisible(inputStream.readBoolean());
            setNavVisible(inputStream.readBoolean());
            showPageList = inputStream.readBoolean();
            showPageNav = inputStream.readBoolean();
            // The slide view may already exist with older flags, so they are pushed to it again
            // after being read.
            if (viewType == 1) {
                syncViewFlags();
            }
            // Always read, even in slide mode where writeState stores 0, so the fields after it
            // stay aligned.
            int slideStopPage = inputStream.readInt();
            if (viewType == 0) {
                ((ClassicView) currentView()).setViewState(slideStopPage);
            }
            // Java evaluates the three arguments left to right, so they come off the stream as
            // page, x and y in the order written.
            currentView().goToPage(inputStream.readInt(), inputStream.readInt(), inputStream.readInt());
            dividerLocation = inputStream.readInt();
            if (splitPane != null) {
                splitPane.setDividerLocation(dividerLocation);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The stored showPageList goes to setAnimate and showPageNav to setAspectRatio; slideView must
     * already exist.
     */
    private void syncViewFlags() {
        slideView.setAnimate(showPageList);
        slideView.setAspectRatio(showPageNav);
    }

    /**
     * Rebuilds only when visibility really changes; the flag lives in the current view, so each
     * view keeps its own setting.
     */
    public void setBarVisible(boolean flag) {
        if (currentView().isBarVisible() != flag) {
            currentView().setBarVisible(flag);
            rebuildLayout();
        }
    }

    public boolean isBarVisible() {
        return currentView().isBarVisible();
    }

    public void setNavVisible(boolean flag) {
        if (currentView().isNavVisible() != flag) {
            currentView().setNavVisible(flag);
            rebuildLayout();
        }
    }

    /**
     * Type 2 becomes the slide view with both slide flags cleared. The current document is handed
     * to the newly selected view before the layout is rebuilt.
     */
    public void setType(int type) {
        if (viewType != type) {
            if (type == 2) {
                type = 1;
                showPageList = false;
                showPageNav = false;
            }
            viewType = type;
            if (currentDoc != null) {
                currentView().setDocument(currentDoc);
            }
            rebuildLayout();
        }
    }


    /**
     * Toggles between types 1 and 0 and shows the same page number in the other view, at offset
     * 0,0.
     */
    public void changeType() {
        int currentPage = currentView().getSelectedPosition()[0];
        setType(viewType == 1 ? 0 : 1);
        currentView().goToPage(currentPage, 0, 0);
    }

    public void setFrame(JFrame frame) {
        currentView().setFrame(frame);
    }

    /**
     * Prints the current document after item validation, through the system print dialog. The page
     * size is converted from points to inches (divide by 72; 25400 is MediaSize's inch unit), e.g.
     * 612 by 792 points become 8.5 by 11 inches. Nothing happens when there is no default service
     * or the dialog is cancelled.
     */
    public void print() {
        if (!validateItems()) {
            return;
        }
        PrintRequestAttributeSet printRequestAttrs = new HashPrintRequestAttributeSet();
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, printRequestAttrs);
        PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();
        if (defaultPrintService != null) {
            printRequestAttrs.add(new JobName(currentDoc.title, Locale.getDefault()));
            // findMedia may return null, and then no media size attribute is added.
            MediaSizeName size = MediaSize.findMedia(currentDoc.pageWidth / 72.0F, currentDoc.pageHeight / 72.0F, 25400);
            if (size != null) {
                printRequestAttrs.add(size);
            }
            // Pages wider than tall request landscape, with the printable area given as height by
            // width.
            if (currentDoc.pageWidth > currentDoc.pageHeight) {
                printRequestAttrs.add(OrientationRequested.LANDSCAPE);
                printRequestAttrs.add(new MediaPrintableArea(0, 0, currentDoc.pageHeight / 72.0F, currentDoc.pageWidth / 72.0F, 25400));
            } else {
                printRequestAttrs.add(OrientationRequested.PORTRAIT);
                printRequestAttrs.add(new MediaPrintableArea(0, 0, currentDoc.pageWidth / 72.0F, currentDoc.pageHeight / 72.0F, 25400));
            }
            PrintService service = ServiceUI.printDialog(null, 200, 200, printServices, defaultPrintService, DocFlavor.SERVICE_FORMATTED.PRINTABLE,
                    printRequestAttrs);
            if (service != null) {
                // The document's items are set to locked false for the job and to true afterwards,
                // also when printing fails.
                setDocPrinting(false);
                try {
                    DocPrintJob printJob = service.createPrintJob();
                    HashDocAttributeSet hashDocAttributeSet = new HashDocAttributeSet();
                    // currentDoc itself is the Printable handed to the job.
                    printJob.print(new SimpleDoc(currentDoc, DocFlavor.SERVICE_FORMATTED.PRINTABLE, hashDocAttributeSet), printRequestAttrs);
                } catch (Exception e) {
                    showError(e);
                }
                setDocPrinting(true);
            }
        }
    }

    /**
     * Prints without a dialog to the service whose name equals printName exactly, or to the
     * default service when printName is null or empty. An unknown name shows an error dialog
     * saying that print service does not exist.
     */
    public void print(String printName) {
        PrintRequestAttributeSet printRequestAttrs = new HashPrintRequestAttributeSet();
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, printRequestAttrs);
        PrintService printService = null;
        if (printName == null || printName.length() == 0) {
            printService = PrintServiceLookup.lookupDefaultPrintService();
        } else {
            for (int i = 0; i < printServices.length; i++) {
                if (printServices[i].getName().equals(printName)) {
                    printService = printServices[i];
                    break;
                }
            }
        }
        if (printService != null) {
            printRequestAttrs.add(new JobName(currentDoc.title, Locale.getDefault()));
            MediaSizeName size = MediaSize.findMedia(currentDoc.pageWidth / 72.0F, currentDoc.pageHeight / 72.0F, 25400);
            if (size != null) {
                printRequestAttrs.add(size);
            }
            if (currentDoc.pageWidth > currentDoc.pageHeight) {
                printRequestAttrs.add(OrientationRequested.LANDSCAPE);
                printRequestAttrs.add(new MediaPrintableArea(0, 0, currentDoc.pageHeight / 72.0F, currentDoc.pageWidth / 72.0F, 25400));
            } else {
                printRequestAttrs.add(OrientationRequested.PORTRAIT);
                printRequestAttrs.add(new MediaPrintableArea(0, 0, currentDoc.pageWidth / 72.0F, currentDoc.pageHeight / 72.0F, 25400));
            }
            if (printService != null) {
                setDocPrinting(false);
                try {
                    DocPrintJob printJob = printService.createPrintJob();
                    HashDocAttributeSet hashDocAttributeSet = new HashDocAttributeSet();
                    printJob.print(new SimpleDoc(currentDoc, DocFlavor.SERVICE_FORMATTED.PRINTABLE, hashDocAttributeSet), printRequestAttrs);
                } catch (Exception e) {
                    // An exception caused by a PrinterAbortException, such as a cancelled job, is
                    // not reported.
                    if (e.getCause() == null || !(e.getCause() instanceof PrinterAbortException)) {
                        showError(e);
                    }
                }
                setDocPrinting(true);
            }
        } else {
            showError(new Exception("打印服务" + printName + "不存在"));
        }
    }

    private void setDocPrinting(boolean flag) {
        currentDoc.setAllLocked(flag);
    }

    public void setReadFormat(String readFormat) {
        this.readFormat = readFormat;
    }

    public void setWriteFormat(String writeFormat) {
        this.writeFormat = writeFormat;
    }

    /**
     * Shows the open dialog filtered to "jar,jpd", with "xdat" prepended when the document carries
     * data and readFormat appended when a server is set. For example, with data and a server the
     * filter is "xdat,jar,jpd,xdoc".
     */
    public void open() {
        DocFileChooser chooser = new DocFileChooser();
        chooser.setPath(currentPath);
        chooser.setDialogTitle(Resource.getString("jpd.Open"));
        String extensions = "jar,jpd";
        if (currentDoc.hasData) {
            extensions = "xdat," + extensions;
        }
        if (xdocServerUrl.length() > 0 && readFormat.length() > 0) {
            extensions += "," + readFormat;
        }
        chooser.setFileFilter(new DocFileFilter(extensions.split(",")));
        chooser.setSelectedFile(new File(defaultFileName(false)));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            open(chooser.getChosenFile());
        }
    }

    /**
     * Resolves uri in this order: an existing local file, then a JPD data URI decoded in memory,
     * then any URL. The caller owns the returned stream and must close it.
     */
    private InputStream openSource(String uri) throws Exception {
        InputStream source;
        if (new File(uri).exists()) {
            source = new FileInputStream(new File(uri));
        } else if (uri.startsWith(DATA_URI_PREFIX)) {
            byte[] bytes = base64Decode(uri.substring(DATA_URI_PREFIX.length()));
            source = new ByteArrayInputStream(bytes);
        } else {
            source = new URL(uri).openStream();
        }
        return source;
    }

    /**
     * Maps each code 0 to 255 to its 6-bit Base64 value. Anything outside the Base64 alphabet
     * stays -1, including '=' padding and whitespace.
     */
    private static byte[] base64DecodeTable = new byte[256] ;
    static {
        for (int i = 0; i < 256; ++i) {
            base64DecodeTable[i] = -1;
        }
        for (int i = 'A'; i <= 'Z'; ++i) {
            base64DecodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; ++i) {
            base64DecodeTable[i] = (byte) ('\u001a' + i - 'a');
        }
        for (int i = '0'; i <= '9'; ++i) {
            base64DecodeTable[i] = (byte) ('4' + i - '0');
        }
        base64DecodeTable['+'] = (byte) 62;
        base64DecodeTable['/'] = (byte) 63;
    }
    /**
     * Decodes Base64 by skipping every character not in the table and packing 6 bits per valid
     * character, emitting a byte whenever 8 or more bits are pending. The output size follows from
     * the valid count n: 3 bytes per 4 characters, plus 2 for a remainder of 3 and 1 for a
     * remainder of 2. For example, 8 characters ending in two '=' leave n = 6 and give 3 + 1 = 4
     * bytes; 36 bits yield four bytes and the 4 leftover bits are dropped.
     */
    private static byte[] base64Decode(String base64Data) {
        char[] chars = base64Data.toCharArray();
        int length = chars.length;
        // Characters above 255 would index past the table, so they are counted as invalid here and
        // read as -1 in the packing loop.
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] > '\u00ff' || base64DecodeTable[chars[i]] < 0) {
                length--;
            }
        }
        int len = (length / 4) * 3;
        if (length % 4 == 3) {
            len += 2;
        }
        if (length % 4 == 2) {
            len += 1;
        }
        byte[] out = new byte[len];
        int shift = 0;
        int accum = 0;
        int index = 0;

        for (int ix = 0; ix < chars.length; ix++) {
            byte value = (chars[ix] > 255) ? -1 : base64DecodeTable[chars[ix]];
            if (value >= 0) {
                accum <<= 6;
                shift += 6;
                accum |= value;
                if (shift >= 8) {
                    shift -= 8;
                    out[index++] = (byte) ((accum >> shift) & 0xff);
                }
            }
        }
        // Checks the length formula against the bytes written; a mismatch throws an Error, which
        // handlers catching Exception do not stop.
        if (index != out.length) {
            throw new Error("Miscalculated data length (wrote " + index + " instead of " + out.length + ")");
        }
        return out;
    }

    public void open(File source) {
        open(source.getAbsolutePath());
    }

    /**
     * Dispatches by path. JPD data URIs and .jar, .jpd and .xdat paths open locally. With a
     * server, other paths are converted to JPD by the server and the returned zip is loaded
     * through open(InputStream). Without a server, everything goes to openPath. Failures show an
     * error dialog.
     */
    public void open(String path) {
        if (isDataUri(path) || path.endsWith(".jar") || path.endsWith(".jpd") || path.endsWith(".xdat")) {
            openPath(path);
        } else if (xdocServerUrl.length() > 0) {
            try {
                // A data URI without the JPD prefix is sent whole, URL-encoded, as the _xdoc form
                // field.
                if (path.startsWith("data:")) {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(xdocServerUrl + "/xdoc?_func=to&_format=jpd").openConnection();
                    urlConnection.addRequestProperty("_key", serverKey);
                    setUserAgent(urlConnection);
                    urlConnection.setDoOutput(true);
                    OutputStream output = urlConnection.getOutputStream();
                    output.write("&_xdoc=".getBytes());
                    output.write(URLEncoder.encode(path, "utf-8").getBytes());
                    output.flush();
                    output.close();
                    open(urlConnection.getInputStream());
                    urlConnection.disconnect();
                } else {
                    currentPath = path;
                    String out = "xdoc";
                    // The text after the last dot names the source format, e.g. "report.docx"
                    // gives "docx"; a path with no dot is treated as "xdoc".
                    if (path.indexOf(".") >= 0) {
                        out = path.substring(path.lastIndexOf(".") + 1);
                    }
                    if (out.equals("jpd") || out.equals("jar")) {
                        openPath(path);
                    } else {
                        // Other formats are converted to jpd by the server
                        HttpURLConnection urlConnection;
                        // A path that is not a local file is put in the query for the server to
                        // fetch itself. A local file is uploaded as the raw request body, with its
                        // format in _xformat.
                        if (!new File(path).exists()) {
                            urlConnection = (HttpURLConnection) new URL(xdocServerUrl + "/xdoc?_func=to&_format=jpd&_xdoc=" + urlEncode(path))
                                    .openConnection();
                            urlConnection.addRequestProperty("_key", serverKey);
                            setUserAgent(urlConnection);
                        } else {
                            urlConnection = (HttpURLConnection) new URL(xdocServerUrl + "/xdoc?_func=to&_format=jpd&_xformat=" + out)
                                    .openConnection();
                            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                            urlConnection.addRequestProperty("_key", serverKey);
                            setUserAgent(urlConnection);
                            urlConnection.setDoOutput(true);
                            OutputStream output = urlConnection.getOutputStream();
                            StreamUtil.copy(openSource(path), output);
                            output.flush();
                            output.close();
                        }
                        open(urlConnection.getInputStream());
                        urlConnection.disconnect();
                    }
                }
            } catch (Exception ex) {
                showError(ex);
            }
        } else {
            openPath(path);
        }
    }

    /**
     * Only the JPD prefix counts; other data URIs give false.
     */
    private boolean isDataUri(String uri) {
        return uri.startsWith(DATA_URI_PREFIX);
    }

    private static void setUserAgent(HttpURLConnection c) {
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)");
    }

    /**
     * Falls back to the raw text if UTF-8 is reported as unsupported.
     */
    private String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Loads a path locally. An .xdat file only fills the current document's data, while anything
     * else replaces documents with the contents of the zip. Non-JPD data URIs go back to open when
     * a server is set and are ignored otherwise. Errors are shown only while the viewer is
     * visible.
     */
    private void openPath(String path) {
        if (!path.startsWith("data:") || isDataUri(path)) {
            currentPath = path;
            if (path.endsWith(".xdat")) {
                try {
                    InputStream inputStream = openSource(path);
                    currentDoc.loadXml(inputStream);
                    inputStream.close();
                } catch (Exception exception) {
                    if (isVisible()) {
                        showError(exception);
                    }
                }
            } else {
                // Cleared before reading, so a failed open leaves the list empty;
                // open(InputStream) clears it again when reading succeeds.
                documents.clear();
                try {
                    InputStream inputStream = openSource(path);
                    open(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    if (isVisible()) {
                        showError(e);
                    }
                }
            }
        } else if (xdocServerUrl.length() > 0) {
            open(path);
        }
    }

    public InputStream getSource() {
        return currentDoc.openSource();
    }

    /**
     * Reads a JPD zip into memory. Only entries under com/hg/jpd/ that are not .class or .gif are
     * kept, keyed by the rest of their name. The entries are then grouped by numbered folder into
     * documents, viewer.cfg is applied, the first document is shown and the page script hook
     * onJpdOpen is called.
     */
    public void open(InputStream input) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(input));
        HashMap entryMap = new HashMap();
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            if (entry.getName().startsWith("com/hg/jpd/") && !entry.getName().endsWith(".class") && !entry.getName().endsWith(".gif")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                StreamUtil.copy(zipInputStream, output);
                entryMap.put(entry.getName().substring("com/hg/jpd/".length()), new ByteArrayInputStream(output.toByteArray()));
            }
        }
        zipInputStream.close();
        int pageIndex = 0;
        documents.clear();
        // Each numbered folder holding an "info" entry is one document
        while (entryMap.containsKey(pageIndex + "/" + "info")) {
            Iterator keyIterator = entryMap.keySet().iterator();
            HashMap pageEntryMap = new HashMap();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                // The trailing slash keeps folder 1 from taking entries of folder 10; e.g. key
                // "1/page.xml" goes into document 1's map as "page.xml".
                if (key.startsWith(pageIndex + "/")) {
                    pageEntryMap.put(key.substring(("" + pageIndex).length() + 1), entryMap.get(key));
                }
            }
            JpdDocument document = new JpdDocument(pageEntryMap);
            documents.add(document);
            pageIndex++;
        }
        // A zip without viewer.cfg passes null, which readSettings swallows.
        readSettings((InputStream) entryMap.get("viewer.cfg"));
        if (documents.size() > 0) {
            setDocument((JpdDocument) documents.get(0));
        } else {
            // With no documents found, a placeholder is added to the list but not made current, so
            // currentDoc and the views keep the previous document.
            documents.add(new JpdDocument("0"));
        }
        updateMergeButton();
        // The script reaches a page only when hosted in an applet; otherwise openLink ignores
        // javascript: links.
        go("js:onJpdOpen();");
    }

    /**
     * The merge button shows only when merging is enabled, a server is set, and the document has
     * both data and a source.
     */
    private void updateMergeButton() {
        docView.mergeButton.setVisible(mergeEnable && currentDoc.hasData && xdocServerUrl.length() > 0 && currentDoc.hasSource());
    }

    public int getPageWidth() {
        return currentDoc.pageWidth;
    }

    public int getPageHeight() {
        return currentDoc.pageHeight;
    }

    public int getPageCount() {
        return currentDoc.pageCount;
    }


    /**
     * Returns the page's canvas, creating it if missing, and always sets the canvas's
     * back-reference to this viewer.
     */
    public Canvas canvas(int pageIndex) {
        Canvas canvas = currentDoc.getCanvas(pageIndex);
        if (canvas == null) {
            canvas = currentDoc.createCanvas(pageIndex);
        }
        canvas.viewer = this;
        return canvas;
    }

    /**
     * With a server and a document source, asks for a path among the writeFormat choices and
     * writes it through save(OutputStream, String). chooseSaveFile has just set currentPath to the
     * returned path, so the format is that path's extension. Otherwise it falls back to saveAs.
     */
    public void save() {
        if (xdocServerUrl.length() > 0 && currentDoc.openSource() != null) {
            String path = chooseSaveFile(defaultFileName(false));
            if (path != null) {
                String out = "xdoc";
                if (path.indexOf('.') >= 0) {
                    out = currentPath.substring(currentPath.lastIndexOf('.') + 1);
                }
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(path);
                    save(fileOutputStream, out);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    showError(e);
                }
            }
        } else {
            saveAs();
        }
    }

    /**
     * Shows the save dialog with one filter per extension: "xdat" if the document has data, then
     * "jar", then writeFormat's entries. On approval, a name without a dot gets the selected
     * filter's first extension, or "xdoc", e.g. "out" with the jar filter becomes "out.jar". The
     * result is stored in currentPath and returned; cancel returns null.
     */
    private String chooseSaveFile(String defaultFileName) {
        JFileChooser chooser = new JFileChooser(currentPath);
        chooser.setDialogTitle(Resource.getString("jpd.Save"));
        String format = writeFormat;
        if (format.length() > 0) {
            format = "," + format;
        }
        String extensions = "jar" + format;
        if (currentDoc.hasData) {
            extensions = "xdat," + extensions;
        }
        String[] exts = extensions.split(",");
        for (int i = 0; i < exts.length; i++) {
            chooser.addChoosableFileFilter(new DocFileFilter(new String[] { exts[i] }));
        }
        chooser.addChoosableFileFilter(new DocFileFilter(new String[] { exts[0] }));
        chooser.setSelectedFile(new File(defaultFileName));
        int option = chooser.showSaveDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            currentPath = chooser.getSelectedFile().getPath();
            if (currentPath.indexOf(".") >= 0) {
                currentPath.substring(currentPath.lastIndexOf(".") + 1);
            } else {
                String out;
                if (chooser.getSelectedFile().getName().indexOf('.') < 0 && chooser.getFileFilter() instanceof DocFileFilter) {
                    out = ((DocFileFilter) chooser.getFileFilter()).getExtensions()[0];
                } else {
                    out = "xdoc";
                }
                currentPath = currentPath + "." + out;
            }
            return currentPath;
        } else {
            return null;
        }
    }

    /**
     * Title plus extension, using "xdoc" for an empty title. The extension is "pdf" when
     * includeData, else "xdat" for documents with data and "jar" otherwise; e.g. an untitled
     * document without data gives "xdoc.jar".
     */
    private String defaultFileName(boolean includeData) {
        return (currentDoc.title.length() > 0 ? currentDoc.title : "xdoc") + "." + (includeData ? "pdf" : (currentDoc.hasData ? "xdat" : "jar"));
    }

    /**
     * Runs only after validation. A subject that is not empty and not an act: command is submitted
     * through go; a one-line subject gets "\n\nget" so go reads it as URL, empty target and get
     * method. Otherwise the document is written locally in the chosen format.
     */
    private void saveAs() {
        if (!validateItems()) {
            return;
        }
        if (currentDoc.subject.length() > 0 && !currentDoc.subject.startsWith("act:")) {
            String action = currentDoc.subject;
            if (action.indexOf("\n") < 0) {
                action += "\n\nget";
            }
            go(action);
        } else {
            JFileChooser fileChooser = new JFileChooser(currentPath);
            fileChooser.setDialogTitle(Resource.getString("jpd.Save"));
            String format = "jar,jpd,txt,htm,png,jpg,gif";
            if (currentDoc.hasData) {
                format = "xdat," + format;
            }
            fileChooser.setFileFilter(new DocFileFilter(format.split(",")));
            fileChooser.setSelectedFile(new File(defaultFileName(false)));
            int option = fileChooser.showSaveDialog(this);
            if (option == JFileChooser.APPROVE_OPTION) {
                String path = fileChooser.getSelectedFile().getPath();
                currentPath = path;
                String ext;
                // A dot at index 0 counts as no extension, so a name like ".x" gets the default
                // extension appended.
                if (path.indexOf(".") > 0) {
                    ext = path.substring(path.lastIndexOf(".") + 1);
                } else {
                    ext = currentDoc.hasData ? "xdat" : "jar";
                    path = path + "." + ext;
                }
                // Formats other than these get ".zip" added to the file name for multi-page
                // documents, e.g. "out.png" with three pages becomes "out.png.zip", while the
                // format passed on stays "png".
                if (!ext.equals("jar") && !ext.equals("jpd") && !ext.equals("txt") && !ext.startsWith("htm") && !ext.equals("xdat")
                        && currentDoc.pageCount > 1) {
                    path += ".zip";
                }

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(path);
                    currentDoc.save(fileOutputStream, ext);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    showError(e);
                }
            }
        }
    }

    /**
     * The format comes from the file name through extensionOf.
     */
    public void save(File destFile) throws Exception {
        FileOutputStream output = new FileOutputStream(destFile);
        save(output, extensionOf(destFile.getName()));
        output.flush();
        output.close();
    }

    /**
     * Lower-cased text after the last dot, keeping ".zip" together with the extension before it:
     * "report.PDF.zip" gives "pdf.zip" and "a.docx" gives "docx". No dot, or only a leading dot,
     * gives "xdoc".
     */
    private static String extensionOf(String filename) {
        String format = "xdoc";
        int index = filename.lastIndexOf(".");
        if (index > 0) {
            format = filename.substring(index + 1).toLowerCase();
            if (format.equals("zip")) {
                String base = filename.substring(0, index);
                index = base.lastIndexOf(".");
                if (index > 0) {
                    format = base.substring(index + 1).toLowerCase() + ".zip";
                }
            }
        }
        return format;
    }

    /**
     * jpd, jar and xdat are always written by the document itself. Other formats, with a server
     * and a source: "xdoc" copies the source unchanged, and anything else uploads the source and
     * copies the server's converted reply. Without a server or source, the document writes the
     * format itself. The server branches close output themselves.
     */
    public void save(OutputStream output, String format) throws Exception {
        if (format.equals("jpd") || format.equals("jar") || (format.equals("xdat"))) {
            currentDoc.save(output, format);
        } else if (xdocServerUrl.length() > 0 && currentDoc.openSource() != null) {
            if (format.equals("xdoc")) {
                InputStream inputStream = currentDoc.openSource();
                StreamUtil.copy(inputStream, output);
                inputStream.close();
                output.close();
            } else {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(xdocServerUrl + "/xdoc?_func=to&_format=" + format).openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                urlConnection.addRequestProperty("_key", serverKey);
                urlConnection.setDoOutput(true);
                OutputStream urlOutput = urlConnection.getOutputStream();
                StreamUtil.copy(currentDoc.openSource(), urlOutput);
                urlOutput.flush();
                urlOutput.close();
                InputStream input = urlConnection.getInputStream();
                StreamUtil.copy(input, output);
                urlConnection.disconnect();
                input.close();
                output.close();
            }
        } else {
            currentDoc.save(output, format);
        }
    }

    /**
     * Like save, but offers a pdf default name and writes the document merged with its current
     * data through mergeData(OutputStream, String). Does nothing without a server or source.
     */
    public void mergeData() {
        if (xdocServerUrl.length() > 0 && currentDoc.openSource() != null) {
            String path = chooseSaveFile(defaultFileName(true));
            if (path != null) {
                String out = "xdoc";
                if (path.indexOf('.') >= 0) {
                    out = currentPath.substring(currentPath.lastIndexOf('.') + 1);
                }
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(path);
                    mergeData(fileOutputStream, out);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    showError(e);
                }
            }
        }
    }

    public void mergeData(File destFile) throws Exception {
        FileOutputStream output = new FileOutputStream(destFile);
        mergeData(output, extensionOf(destFile.getName()));
        output.flush();
        output.close();
    }

    /**
     * Posts the source as the _xdoc field and getXData's XML as the _xdata field, form-encoded, to
     * the server's run function. The reply is copied to output, which is then closed. Does nothing
     * without a server or source.
     */
    public void mergeData(OutputStream output, String format) throws Exception {
        if (xdocServerUrl.length() > 0 && currentDoc.openSource() != null) {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(xdocServerUrl + "/xdoc?_func=run&_format=" + format).openConnection();
            urlConnection.setDoOutput(true);
            OutputStream urlOutput = urlConnection.getOutputStream();
            ByteArrayOutputStream xdocOutput = new ByteArrayOutputStream();
            StreamUtil.copy(currentDoc.openSource(), xdocOutput);
            // The source bytes are read as UTF-8 text before being URL-encoded into the form.
            writeFormField(urlOutput, "_xdoc", new String(xdocOutput.toByteArray(), "utf-8"));
            String xdata = null;

            writeFormField(urlOutput, "_xdata", getXData());
            urlOutput.flush();
            urlOutput.close();
            InputStream input = urlConnection.getInputStream();
            StreamUtil.copy(input, output);
            urlConnection.disconnect();
            input.close();
            output.close();
        }
    }

    /**
     * Writes one "name=value" pair, URL-encoded in UTF-8; every pair, the first included, starts
     * with "&".
     */
    private void writeFormField(OutputStream output, String name, String value) throws IOException {
        output.write(("&" + urlEncode(name) + "=").getBytes("utf-8"));
        output.write(urlEncode(value).getBytes("utf-8"));
    }

    public void navTo(int p, int x, int y) {
        currentView().goToPage(p, x, y);
    }

    /**
     * Forwards to the navigator, creating it if needed.
     */
    public void navTo(String[] navIds) {
        navigator().navTo(navIds);
    }

    /**
     * Builds an HTML about box; this viewer listens to its links, so a click runs through go.
     */
    public void about() {
        StringBuffer aboutText = new StringBuffer();
        aboutText.append("<html>").append("<b>").append(Resource.getString("jpd.JPDViewer")).append(" ").append("12.0.3").append("</b><br>");
        aboutText.append("<a href=\"").append("http://docserver.example").append("\">").append("http://docserver.example").append("</a><br>");
        aboutText.append("<a href=\"mailto:").append("support@docserver.example").append("\">").append("support@docserver.example").append("</a><br>");
        JEditorPane editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.addHyperlinkListener(this);
        editorPane.setEditable(false);
        editorPane.setBorder(BorderFactory.createEtchedBorder());
        editorPane.setText(aboutText.toString());
        JOptionPane.showMessageDialog(this, editorPane, Resource.getString("jpd.About"), JOptionPane.INFORMATION_MESSAGE, Resource.getIcon("logo"));
    }

    /**
     * Opens uri in the target frame, "_blank" by default. In an applet, relative URIs are resolved
     * against the document base and javascript: URIs go to the page. Outside an applet,
     * javascript: URIs are ignored and others open through java.awt.Desktop, falling back to
     * rundll32's url.dll handler. Malformed URLs in the applet branch are dropped silently.
     */
    private void openLink(String uri, String target) {
        if (target.length() == 0) {
            target = "_blank";
        }
        if (applet != null) {
            try {
                if (uri.indexOf(":") < 0) {
                    String base = applet.getDocumentBase().toString();
                    if (uri.startsWith("/")) {
                        uri = base.substring(0, base.indexOf("/", 9)) + uri;
                    } else {
                        uri = base.substring(0, base.lastIndexOf("/") + 1) + uri;
                    }
                }
                if (uri.startsWith("javascript:")) {
                    applet.getAppletContext().showDocument(new URL(uri));
                } else {
                    applet.getAppletContext().showDocument(new URL(uri), target);
                }
            } catch (MalformedURLException e1) {
            } catch (Throwable e2) {
                showError(e2);
            }
        } else if (!uri.startsWith("javascript:")) {
            try {
                // java.awt.Desktop is looked up reflectively so the viewer still loads on older runtimes
                URI u = new URI(uri);
                Class<?> desktopClass = Class.forName("java.awt.Desktop");
                Object desktop = desktopClass.getDeclaredMethod("getDesktop", new Class[0]).invoke(null, new Object[0]);
                desktopClass = desktop.getClass();
                Class[] params = new Class[] { URI.class };
                desktopClass.getMethod("browse", params).invoke(desktop, new Object[] {u});
            } catch (Throwable e2) {
                // If this fallback fails too, the Desktop error is the one shown.
                try {
                    Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", uri });
                } catch (Exception e) {
                    showError(e2);
                }
            }
        }
    }


    /**
     * Executes a link command, testing in order: javascript:, a data:...;base64, download, js:,
     * #anchor, act: commands, and finally a multi-line URL command. An empty command does nothing.
     */
    public void go(String linkCommand) {
        if (linkCommand.length() == 0) {
            return;
        }
        String target = "";
        if (linkCommand.startsWith("javascript:")) {
            // The script is wrapped in try/catch so its errors stay inside the page; 11 is the
            // length of "javascript:".
            openLink("javascript:try{" + linkCommand.substring(11) + "}catch(err){}", target);
            return;
        }
        // The text between "data:" and ";base64," is the URL-decoded suggested file name.
        // Everything after the 8-character ";base64," is decoded and saved wherever the user
        // chooses.
        if (linkCommand.startsWith("data:") && linkCommand.indexOf(";base64,") > 0) {
            int i = linkCommand.indexOf(";base64,");
            String name = linkCommand.substring(5, i);
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (Exception e) {
            }
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File(name));
            chooser.setDialogTitle(Resource.getString("jpd.Save"));
            if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(this)) {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(chooser.getSelectedFile().getPath());
                    StreamUtil.copy(new ByteArrayInputStream(StreamUtil.decodeBase64(linkCommand.substring(i + 8))), fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    showError(e);
                }
            }
            return;
        }
        if (linkCommand.startsWith("js:")) {
            openLink("javascript:try{" + linkCommand.substring(3) + "}catch(err){}", target);
            return;
        }
        if (linkCommand.startsWith("#")) {
            navToAnchor(linkCommand.substring(1));
            return;
        }
        // Lines: url, target, method (get, post or a data format)
        String[] commands = linkCommand.split("\n");
        // startsWith lets open, save and layout take suffixes, while print, reset and submit must
        // match exactly.
        if (commands[0].equals("act:print")) {
            print();
        } else if (commands[0].startsWith("act:open")) {
            open();
        } else if (commands[0].startsWith("act:save")) {
            save();
        } else if (commands[0].equals("act:reset")) {
            clearItemsValue();
        } else if (commands[0].equals("act:submit")) {
            saveAs();
        } else if (commands[0].startsWith("act:layout")) {
            relayout();
        } else {
            int method = 0;
            if (commands.length > 1) {
                target = commands[1];
            }
            if (commands.length > 2) {
                if (commands[2].equals("get")) {
                    method = 1;
                } else if (commands[2].equals("post")) {
                    method = 2;
                } else {
                    method = 3;
                }
            }
            // A URL without a colon is treated as relative and gets hrefPrefix.
            if (commands[0].indexOf(":") < 0) {
                commands[0] = hrefPrefix + commands[0];
            }
            if (method == 0) {
                openLink(commands[0], target);
            } else if (method == 1) {
                // Get and post proceed only when the items validate; otherwise nothing happens.
                if (currentDoc.isValid()) {
                    StringBuffer command = new StringBuffer(commands[0]);
                    if (commands[0].indexOf('?') < 0) {
                        command.append('?');
                    }
                    command.append(currentDoc.toQueryString());
                    openLink(command.toString(), target);
                }
            } else if (currentDoc.isValid()) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(commands[0]).openConnection();
                    connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
                    connection.setDoOutput(true);
                    OutputStream output = connection.getOutputStream();
                    String postBody = "";
                    if (method == 3) {
                        String body = "";
                        if (commands[2].equals("json")) {
                            body = currentDoc.toJson();
                        } else if (commands[2].equals("csv")) {
                            body = currentDoc.toCsv();
                        } else {
                            body = currentDoc.getXmlOrEmpty(commands[2]);
                        }
                        postBody = "&" + urlEncode(commands[2]) + "=" + urlEncode(body);
                    } else {
                        postBody = currentDoc.toQueryString();
                    }
                    output.write(postBody.getBytes("UTF-8"));
                    output.flush();
                    output.close();
                    InputStream input = connection.getInputStream();
                    String filename = null;
                    // The reply is saved to a file, and the suggested name comes from three places
                    // in turn. First Content-Disposition's filename, unquoted and URL-decoded,
                    // e.g. filename="a%20b.pdf" gives "a b.pdf". Then the content subtype, e.g.
                    // "application/pdf; charset=x" gives "file.pdf". Otherwise "file.html". After
                    // saving, the file is opened through openLink.
                    String disposition = connection.getHeaderField("Content-Disposition");
                    if (disposition != null) {
                        String[] parts = disposition.split(";");
                        for (int i = 0; i < parts.length; i++) {
                            if (parts[i].trim().startsWith("filename=")) {
                                filename = parts[i].trim().substring(9);
                                if (filename.startsWith("\"") && filename.endsWith("\"")) {
                                    filename = filename.substring(1, filename.length() - 1);
                                }
                                try {
                                    filename = URLDecoder.decode(filename, "utf-8");
                                } catch (Exception e) {
                                }
                                break;
                            }
                        }
                    }
                    if (filename == null) {
                        String contentType = connection.getContentType();
                        if (contentType != null) {
                            String[] parts = contentType.split(";");
                            if (parts.length > 0) {
                                String[] typeParts = parts[0].trim().split("/");
                                if (typeParts.length > 1) {
                                    filename = "file." + typeParts[1];
                                }
                            }
                        }
                    }
                    if (filename == null) {
                        filename = "file.html";
                    }
                    JFileChooser chooser = new JFileChooser(linkCommand);
                    chooser.setDialogTitle(Resource.getString("jpd.Save"));
                    chooser.setSelectedFile(new File(filename));
                    int option = chooser.showSaveDialog(this);
                    if (option == JFileChooser.APPROVE_OPTION) {
                        filename = chooser.getSelectedFile().getPath();
                        FileOutputStream fileOutputStream = new FileOutputStream(filename);
                        StreamUtil.copy(input, fileOutputStream);
                        fileOutputStream.close();
                        connection.disconnect();
                        openLink(filename, target);
                    }
                } catch (Exception e) {
                    showError(e);
                }
            }
        }
    }

    /**
     * Searches pages in order and jumps to the first match, returned as page, x and y; an unknown
     * anchor does nothing.
     */
    private void navToAnchor(final String anchorId) {
        int[] anchor = null;
        for (int i = 0; i < currentDoc.pageCount; i++) {
            anchor = currentDoc.getPage(i).findAnchor(anchorId);
            if (anchor != null) {
                navTo(anchor[0], anchor[1], anchor[2]);
                return;
            }
        }
    }

    /**
     * Draws at the origin of g.
     */
    public int print(Graphics g, int p, int w, int h) {
        return print(g, p, 0, 0, w, h);
    }

    /**
     * Renders page p into the given rectangle, scaling when its size differs from the document's;
     * e.g. a 600 by 800 page into 300 by 400 scales by 0.5 both ways. A PrinterException becomes
     * 1, Printable.NO_SUCH_PAGE.
     */
    public int print(Graphics g, int p, int x, int y, int w, int h) {
        try {
            Graphics graphics = g.create(x, y, w, h);
            if (w != currentDoc.pageWidth || h != currentDoc.pageHeight) {
                ((Graphics2D) graphics).scale(w / (double) currentDoc.pageWidth, h / (double) currentDoc.pageHeight);
            }
            int result = currentDoc.print(graphics, null, p);
            return result;
        } catch (PrinterException ex) {
            return 1;
        }
    }

    public Item getItem(String id) {
        return currentDoc.getItem(id);
    }

    public List getItems() {
        return currentDoc.getItemList();
    }

    /**
     * Replaces only an existing item: its component is detached from its parent first, then the
     * document swaps the item in. Unknown ids are ignored.
     */
    public void setItem(String id, Item item) {
        Item oldItem = getItem(id);
        if (oldItem != null) {
            Container parent = oldItem.getComp().getParent();
            if (parent != null) {
                parent.remove(oldItem.getComp());
            }
            currentDoc.replaceItem(id, item);
        }
    }

    public String getItemValue(String id) {
        return currentDoc.getValue(id);
    }

    public void setItemValue(String id, String value) {
        currentDoc.setValue(id, value);
    }

    public Map getItemValues() {
        return currentDoc.getValues();
    }

    public void setItemValues(Map values) {
        currentDoc.setValues(values);
    }

    public void clearItemsValue() {
        currentDoc.clearValues();
    }

    /**
     * This check gates print, saveAs and the get and post link commands.
     */
    public boolean validateItems() {
        return currentDoc.isValid();
    }

    public void setItemsEnable(boolean enable) {
        currentDoc.setAllEnabled(enable);
    }

    public void setItemEnable(String id, boolean enable) {
        currentDoc.setEnabled(id, enable);
    }

    public void setItemVisible(String id, boolean visible) {
        currentDoc.setVisible2(id, visible);
    }

    public String getXmlData() throws Exception {
        return currentDoc.toXml();
    }

    /**
     * Same XML as getXmlData; mergeData sends it as the _xdata field.
     */
    public String getXData() throws Exception {
        return getXmlData();
    }

    /**
     * The XML becomes bytes in the platform default charset.
     */
    public void setXmlData(String xml) {
        currentDoc.loadXml(new ByteArrayInputStream(xml.getBytes()));
    }

    public void setXData(String xml) {
        setXmlData(xml);
    }

    /**
     * Loads data XML from a local file if one exists, else from a URL; errors go to a dialog.
     */
    public void readXmlData(String uri) {
        try {
            InputStream input;
            if (new File(uri).exists()) {
                input = new FileInputStream(new File(uri));
            } else {
                input = new URL(uri).openStream();
            }
            currentDoc.loadXml(input);
            input.close();
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Asks the server to render xdoc as PNG, passing p in the _paper parameter, and decodes the
     * reply. Returns null without a server, for an empty xdoc, or on any failure, which is
     * swallowed.
     */
    public BufferedImage render(String xdoc, int p) {
        BufferedImage image = null;
        if (xdocServerUrl.length() > 0 && xdoc.length() > 0) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(xdocServerUrl + "/xdoc?_func=to&_format=png&_paper=" + p + "*0")
                        .openConnection();
                urlConnection.addRequestProperty("_key", serverKey);
                setUserAgent(urlConnection);
                urlConnection.setDoOutput(true);
                OutputStream output = urlConnection.getOutputStream();
                output.write("&_xdoc=".getBytes());
                output.write(urlEncode(xdoc).getBytes());
                output.flush();
                output.close();
                image = ImageIO.read(urlConnection.getInputStream());
                urlConnection.disconnect();
            } catch (Exception e) {
            }
        }
        return image;
    }

    /**
     * The dialog shows only the throwable's message, which may be null.
     */
    protected void showError(Throwable th) {
        JOptionPane.showMessageDialog(this, th.getMessage(), UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    protected void onHyperlinkAction(String key, String value) {
    }


    /**
     * Only activation runs the link; hover events are ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent event) {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            go(event.getURL().toString());
        }
    }

    // View state is kept per document in the temp directory
    private File stateFile() {
        // Each document's state lives in the temp directory under its documentId, with a separator
        // added if missing; e.g. "/tmp" and id "abc" give "/tmp/abc".
        String stateDir = System.getProperty("java.io.tmpdir");
        if (!stateDir.endsWith("/") && !stateDir.endsWith("\\")) {
            stateDir += "/";
        }
        String stateFile = stateDir + currentDoc.documentId;
        return new File(stateFile);
    }

    /**
     * Empty hook run by the act:layout command.
     */
    protected void relayout() {

    }

    /**
     * Restores this document's view settings and, for documents with data, the data from the
     * ".xdat" file beside them. Missing files are skipped and every error is swallowed.
     */
    public void readState() {
        try {
            File stateFile = stateFile();
            if (stateFile.exists()) {
                readSettings(new FileInputStream(stateFile));
            }
            if (currentDoc.hasData) {
                File xdatFile = new File(stateFile.getPath() + ".xdat");
                if (xdatFile.exists()) {
                    currentDoc.loadXml(new FileInputStream(xdatFile));
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Writes the record readSettings reads, in the same order. For documents with data, it also
     * saves the data as xdat beside it. Every error, including an unwritable temp directory, is
     * swallowed.
     */
    public void writeState() {
        try {
            File stateFile = stateFile();
            FileOutputStream fileOutputStream = new FileOutputStream(stateFile);
            DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
            dataOutputStream.writeInt(viewType);
            dataOutputStream.writeBoolean(currentView().isBarVisible());
            dataOutputStream.writeBoolean(currentView().isNavVisible());
            dataOutputStream.writeBoolean(showPageList);
            dataOutputStream.writeBoolean(showPageNav);
            // The slide view has no view state, so 0 keeps the record's layout fixed.
            if (viewType == 0) {
                dataOutputStream.writeInt(((ClassicView) currentView()).getViewState());
            } else {
                dataOutputStream.writeInt(0);
            }
            int[] pos = currentView().getSelectedPosition();
            dataOutputStream.writeInt(pos[0]);
            dataOutputStream.writeInt(pos[1]);
            dataOutputStream.writeInt(pos[2]);
            // The live divider position is captured so it is written now and applied to the next
            // split pane.
            if (splitPane != null) {
                dividerLocation = splitPane.getDividerLocation();
            }
            dataOutputStream.writeInt(dividerLocation);
            dataOutputStream.flush();
            dataOutputStream.close();
            fileOutputStream.close();
            if (currentDoc.hasData) {
                String path = stateFile.getPath() + ".xdat";
                fileOutputStream = new FileOutputStream(path);
                currentDoc.save(fileOutputStream, "xdat");
                fileOutputStream.close();
            }
        } catch (Throwable th) {
        }
    }

    public boolean isOpenEnable() {
        return openEnable;
    }

    /**
     * Changing any one of the three flags reapplies all three to both views.
     */
    public void setOpenEnable(boolean openEnable) {
        this.openEnable = openEnable;
        updateButtons();
    }

    /**
     * The merge button is refreshed at once; its visibility also depends on the server and the
     * document.
     */
    public void setMergeEnable(boolean mergeEnable) {
        this.mergeEnable = mergeEnable;
        updateMergeButton();
    }

    public boolean isSaveEnable() {
        return saveEnable;
    }

    public void setSaveEnable(boolean saveEnable) {
        this.saveEnable = saveEnable;
        updateButtons();
    }

    public boolean isPrintEnable() {
        return printEnable;
    }

    public void setPrintEnable(boolean printEnable) {
        this.printEnable = printEnable;
        updateButtons();
    }

    /**
     * Builds both views if needed, so the open, save and print flags reach the buttons and menu
     * items of both, including the one not shown.
     */
    private void updateButtons() {
        if (slideView == null) {
            slideView = new DocumentPanel(this, documents);
            syncViewFlags();
        }
        if (docView == null) {
            docView = new ClassicView(this, documents);
        }
        slideView.openButton.setVisible(openEnable);
        slideView.saveButton.setVisible(saveEnable);
        slideView.printButton.setVisible(printEnable);
        slideView.openMenuItem.setVisible(openEnable);
        slideView.saveMenuItem.setVisible(saveEnable);
        slideView.printMenuItem.setVisible(printEnable);
        docView.openButton.setVisible(openEnable);
        docView.saveButton.setVisible(saveEnable);
        docView.printButton.setVisible(printEnable);
        docView.openMenuItem.setVisible(openEnable);
        docView.saveMenuItem.setVisible(saveEnable);
        docView.printMenuItem.setVisible(printEnable);
    }

    public String getHrefPrefix() {
        return hrefPrefix;
    }

    public void setHrefPrefix(String hrefPrefix) {
        this.hrefPrefix = hrefPrefix;
        if (this.hrefPrefix.length() > 0 && !this.hrefPrefix.endsWith("/")) {
            this.hrefPrefix += "/";
        }
    }

    /**
     * The open, save, print and merge features all start enabled.
     */
    private boolean openEnable = true;
    private boolean saveEnable = true;
    private boolean printEnable = true;
    private boolean mergeEnable = true;
    private String hrefPrefix = "";
}
