/*
 * Implements an editing surface that holds rich text and shapes. The text is kept as a list of
 * paragraphs (ChildLayer) that is laid out into visual lines (TextLine), and each line holds
 * TextStyle runs and inline Shape2 children; floating shapes sit freely above the text. The key,
 * mouse, input-method and drag-and-drop listeners installed by initUi move a Caret (row, item,
 * charOffset) and a Selection, and edit the items of the lines directly. After each edit,
 * syncParagraph, relayoutParagraph or refreshAll fold the lines back into paragraph item lists and
 * lay them out again, so lines, paragraphs, caret and selection must change together. Clipboard
 * and drop data all pass through pasteTransferable, which picks a handler by data flavor. Many
 * protected hooks are empty or return constants here, so overriding them changes how the surface
 * behaves.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import com.hg.swing.DialogUtil;
import com.hg.swing.ImageSelection;
import com.hg.swing.Resource;
import com.hg.swing.ValueComponent;
import com.hg.util.UrlResource;
import com.hg.util.Base64Util;
import com.hg.util.ClsUtil;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;
import com.hg.util.HttpUtil;
import com.hg.util.SysMgr;
import com.hg.util.XmlUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.im.InputMethodRequests;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Document editor component.
 */
public class Cursors extends JComponent implements DropTargetListener, DragSourceListener, DragGestureListener, InputMethodRequests, InputMethodListener, ValueComponent {
	/**
	 * Property name that applyParagraphProperty treats as relative line spacing: the value is a
	 * multiple of the paragraph's font size, not a pixel amount.
	 */
	public static final String RLS_KEY = "RLS";
	/**
	 * Name of a zero-size marker shape. insertPasteMark places it at the caret before a paste, and
	 * selectPasteMark finds and removes it afterward so the caret lands right after the pasted
	 * content.
	 */
	private static final String PASTE_MARK="__pasteMark";
	/**
	 * Owning editor that supplies the grid size, pad, zoom, tool state, format and paragraph bars,
	 * popup menu and the single shared inline editor.
	 */
	protected Editor context;
	private boolean editable=true;
	/**
	 * Model paragraphs in document order. After a sync, each ChildLayer's items list is the
	 * concatenation of the items of all lines that point to it.
	 */
	public ArrayList paragraphs = new ArrayList();
	/**
	 * Freely placed shapes drawn over the text. relayer re-adds them in reverse list order, so the
	 * last entry gets the lowest component index among the floats.
	 */
	public ArrayList floatShapes = new ArrayList();
	/**
	 * Shapes embedded inline in text lines; they are also child components, so the line item lists
	 * and this list must be kept in step.
	 */
	public ArrayList backShapes = new ArrayList();
	/**
	 * Visual lines from the last layout. relayout, layoutVertical and layoutPaged reset each
	 * line's index to its position in this list.
	 */
	public ArrayList lines = new ArrayList();
	/**
	 * Start point of a press or drag. mouseMoved also overwrites it, so before any press it holds
	 * the last hover position.
	 */
	protected Point pressPoint;
	protected Point releasePoint;
	
	/**
	 * Current text selection. setSelection stores it ordered so that start is not after end, and
	 * it counts as empty when start equals end.
	 */
	protected Selection selection = new Selection();
	/**
	 * Caret position: row indexes lines, item indexes that line's items, and charOffset is a
	 * character index inside a TextStyle, or 0 (before) or 1 (after) on a Shape2.
	 */
	protected Caret caret = new Caret();
	/**
	 * Fixed end of a shift-extended selection. Moves without shift copy the caret into it, so the
	 * next shift-move selects from here.
	 */
	protected Caret dragAnchor = new Caret();
	/**
	 * Rubber band and drawing frame. Mode NONE hides it, DRAW shows a text-selection band, ALIGN
	 * shows a shape frame or preview.
	 */
	public SelectionBox marquee;
	/** The frame a handle drag resizes: its size (width plus height) at the press and now. */
	public final ResizeFrame frame = new ResizeFrame();
	/**
	 * Set by moveSelection: true after a frame-only move, false after a move of the shapes
	 * themselves.
	 */
	private boolean resizing;
	/**
	 * Whether this view is already active. The mouse handlers call onActivate while it is false.
	 */
	public boolean selected = false;
	/**
	 * Inline editor currently attached to this view, or null while another view has focus.
	 */
	protected InlineEditor editor;
	/**
	 * True when a press landed inside the existing text selection, so a drag moves or copies that
	 * text instead of starting a new selection. dragGestureRecognized resets it.
	 */
	protected boolean mouseDraggingSelection = false;
	
	/**
	 * Built once when the class loads, from the "draw" icon with its hotspot at 9,9; updateCursor
	 * shows it while a drawing tool is active.
	 */
	public static Cursor drawCursor = Toolkit.getDefaultToolkit().createCustomCursor(Resource.getIcon("draw").getImage(), new Point(9, 9), "draw");
	
	/**
	 * Direction codes handed to onArrowKey for Ctrl+arrow keys.
	 */
	protected static int ARROW_LEFT = 0;
	protected static int ARROW_RIGHT = 1;
	protected static int ARROW_UP = 2;
	protected static int ARROW_DOWN = 3;
	protected static int ARROW_HOME = 4;
	protected static int ARROW_END = 5;
	/**
	 * Each character pairs with the character at the same index in CLOSE_BRACKETS; typing one
	 * inserts the pair, and backspace between an empty pair removes both. Both quote characters
	 * appear at the same index in both strings, so a quote closes with the same quote.
	 */
	public static final String OPEN_BRACKETS="'\"<{([\u3016\u3010\u300a\uff08";
	public static final String CLOSE_BRACKETS="'\">})]\u3017\u3011\u300b\uff09";
	/**
	 * One Point per page: x is the index of the page's first line and y the index of its last
	 * line.
	 */
	protected ArrayList lineStarts = new ArrayList();
	/**
	 * Static, so the last choice in the file-paste dialog is the default for every view afterward.
	 */
	private static int lastPasteChoice = 0;
	/**
	 * Set by paintLines when the lines are taller than the content height and the overflow mark
	 * was drawn.
	 */
	protected boolean overflowed=false;
	/**
	 * True between dragEnter and drop or dragExit.
	 */
	protected boolean dropping=false;
	/**
	 * Last dragOver location, so repeated events at the same point do not recompute the caret.
	 */
	private Point oldMouseDragged=new Point(0, 0);

	/**
	 * createByType picks its branch by the index of the type in this array, so reordering entries
	 * changes which shape class each name creates. Indexes 7, 9, 10, 11 and 12 have no branch of
	 * their own and fall to the generic Shape2 branch.
	 */
	protected static String[] elementNames ={
		"ellipse", "rectangle", "polygon", "path", "stext", "if",
		"for", "while", "table", "column", "pageset", "crosstable",
		"group", "xtable", "img", "chart", "xdoc", "extele", "gshape",
		"html", "textfield", "cross", "barcode", "dic", "switch", "line", 
		"http"
	};

	/**
	 * Read by layoutVertical; "top" leaves lines where they are, and "center", "bottom" and
	 * "distribute" shift them.
	 */
	protected String getVerticalAlign() {
		return "top";
	}

	public void setEditable(boolean editable) {
		this.editable=editable;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Appends the shape and then calls relayer, so the newest float also gets its place in the
	 * component order.
	 */
	public void addFloat(Shape2 shape) {
		floatShapes.add(shape);
		add(shape);
		relayer();
	}

	/**
	 * Removes every float and re-adds it from last to first. Container.add appends, so among the
	 * floats the component order is the reverse of floatShapes and the last entry gets the lowest
	 * index.
	 */
	private void relayer() {
		for(int i=0;i<floatShapes.size();i++) {
			Component c=(Component)floatShapes.get(i);
			remove(c);
		}
		for(int i=floatShapes.size()-1;i>=0;i--) {
			Component c=(Component)floatShapes.get(i);
			add(c);
		}
		repaint();
	}

	/**
	 * HiddenShape instances are neither listed nor added as components.
	 */
	public void addBackShape(Shape2 shape) {
		if(!(shape instanceof HiddenShape)) {
			backShapes.add(shape);
			add(shape);
			repaint();
		}
	}

	/**
	 * HiddenShape instances stay listed and attached; removeSelectedFloats relies on this when it
	 * adjusts its index.
	 */
	public void removeFloat(Shape2 shape) {
		if(!(shape instanceof HiddenShape)) {
			floatShapes.remove(shape);
			remove(shape);
			repaint();
		}
	}

	public void removeBackShape(Shape2 shape) {
		backShapes.remove(shape);
		remove(shape);
		repaint();
	}

	/**
	 * PlainLine gets the signed width and height before they are normalized, so it can keep its
	 * direction. A negative size is made positive by moving the origin: x=100, w=-30 becomes x=70,
	 * w=30. Each value is then rounded to a multiple of the grid size; with grid 10, an x of 73
	 * becomes 70.
	 */
	public void resizeShape(BoundsRef ref, int x, int y, int w, int h) {
		if(ref.target instanceof PlainLine) {
			((PlainLine)ref.target).flip(w, h);
		}
		if(w<0) {
			w=Math.abs(w);
			x-=w;
		}
		if(h<0) {
			h=Math.abs(h);
			y-=h;
		}
		ref.setBounds((int)(Math.round(x/context.getGridSize())*context.getGridSize()), (int)(Math.round(y/context.getGridSize())*context.getGridSize()), (int)(Math.round(w/context.getGridSize())*context.getGridSize()), (int)(Math.round(h/context.getGridSize())*context.getGridSize()));
	}

	/**
	 * Only stores the editor; initUi must run afterward to install listeners, create the first
	 * paragraph and lay out.
	 */
	public Cursors(Editor context) {
		super();
		this.context=context;
	}

	/**
	 * Sets up the view for use; it must run once after construction.
	 */
	protected void initUi() {
		setLayout(null);
		// Empty focus-traversal key sets keep Tab and Shift+Tab as key events, so onKeyTyped can
		// indent a selection instead of moving focus.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet());
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new HashSet());
		// A view without paragraphs gets one paragraph holding one empty run, so layout has a line
		// for the caret to sit on.
		if(paragraphs.size()==0) {
			ChildLayer childLayer=new ChildLayer(context, newDocumentModel());
			TextStyle textBox = new TextStyle(childLayer);
			childLayer.items.add(textBox);
			paragraphs.add(childLayer);
		}
		relayout();
		// Created after the first layout; the mouse and drag handlers use it without a null check.
		marquee=new SelectionBox(this, false); 
		// When editable is false, key typing and key presses are ignored, while mouse selection
		// still works.
		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				if(editable) onKeyTyped(e);
			}
			public void keyPressed(KeyEvent e) {
				if(editable) onKeyPressed(e);
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		addInputMethodListener(this);
		setFocusable(true);
		addFocusListener(new FocusListener() {
			// The context owns one inline editor, and the focused view adds it as a child and
			// positions it at the caret; focusLost takes it back.
			public void focusGained(FocusEvent e) {
				if(editable) {
					editor=context.getInlineEditor();
					add(editor);
					updateEditor();
					repaint();
				}
				context.setCurrentView((Cursors)e.getSource());
				// When this view is itself a shape, gaining focus also shows it in the shape
				// panel.
				if(Cursors.this instanceof Shape2) {
					context.shapePanel.setShape((Shape2)Cursors.this);
				}
			}
			public void focusLost(FocusEvent e) {
				repaint();
				editor=null;
				remove(context.getInlineEditor());
			}
		});
		addMouseListener(new MouseListener() {
			// A single click activates the view if needed, then either opens the popup for the
			// right button or reports the point; a double click is handled separately.
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()==1) {
					if(!selected) onActivate(e);
					if(e.getButton()==MouseEvent.BUTTON3) {
						showPopup(e);
					} else {
						onPointerAt(e.getX(), e.getY(), e);
					}
				} else if(e.getClickCount()==2) {
					Cursors.this.onDoubleClick(e);
				}
			}
			public void mousePressed(MouseEvent e) {
				// Right-button presses and releases are skipped so that opening the popup leaves
				// the caret and selection as they are.
				if(e.getButton()!=MouseEvent.BUTTON3) {
					onMousePressed(e.getX(), e.getY(), e);
				}
			}
			public void mouseReleased(MouseEvent e) {
				if(e.getButton()!=MouseEvent.BUTTON3) {
					onMouseReleased(e.getX(), e.getY(), e);
				}
			}
			public void mouseEntered(MouseEvent e) {
				onMouseEntered(e);
			}
			public void mouseExited(MouseEvent e) {
				onMouseExited(e);
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				Cursors.this.onMouseDragged(e.getX(), e.getY(), e);
			}
			public void mouseMoved(MouseEvent e) {
				// A hover also moves pressPoint, so it is the last pointer position until a press
				// replaces it.
				pressPoint=new Point(e.getX(), e.getY());
				updateCursor(e);
			}
		});
		// Registers this view as its own drop target, and as the drag-gesture listener for copy or
		// move drags.
		new DropTarget(this, this);
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	
	protected void onPointerAt(int x, int y, MouseEvent e) {
	}

	protected void onMouseEntered(MouseEvent e) {
	}

	protected void onMouseExited(MouseEvent e) {
		// In drawing mode, updateCursor draws a zero-size preview frame under the pointer; this
		// hides it when the pointer leaves.
		if(context.getToolState()!=0) {
			marquee.setMode(SelectionBox.MODE_NONE);
			repaint();
		}
	}

	protected void updateContextMenu(JPopupMenu menu, int i) {
		// Depends on fixed item positions in the popup: the toggle at i, then items at i+7, i+8,
		// i+9 and i+11 are shown or hidden.
		JMenuItem floatLayout=(JMenuItem)menu.getComponent(i);
		if(this instanceof Shape2 && getParent()!=null && getParent() instanceof Cursors) {
			// An inline child is one that its parent does not list in floatShapes. Its toggle
			// reads "Float"; a floating child's toggle reads "Embed".
			boolean embedded = !((Cursors)getParent()).floatShapes.contains(this);
			floatLayout.setVisible(true);
			floatLayout.setText(embedded?Messages.get("doc.Float"):Messages.get("doc.Embed"));
			// Item i+8 shows for ordinary shapes and item i+9 only for BarcodeShape, so exactly
			// one of the two is visible.
			boolean isData=this instanceof BarcodeShape;
			menu.getComponent(i+7).setVisible(true);
			menu.getComponent(i+8).setVisible(!isData);
			menu.getComponent(i+9).setVisible(isData);
			menu.getComponent(i+11).setVisible(embedded);
		} else {
			floatLayout.setVisible(false);
			menu.getComponent(i+7).setVisible(false);
			menu.getComponent(i+8).setVisible(false);
			menu.getComponent(i+9).setVisible(false);
			// A view that is not a child shape hides the shape-only items. Item i+11 stays visible
			// unless the view is a PaddedBox.
			menu.getComponent(i+11).setVisible(!(this instanceof PaddedBox));
		}
	}

	protected void showPopup(MouseEvent e) {
		updateContextMenu(context.popupMenu, 0);
		context.popupMenu.show(this, e.getX(), e.getY());
	}
	
	/**
	 * Puts the inline editor at the caret bounds of the current line, shifted by the left inset,
	 * and brings the paragraph and format bars up to date. Any exception, such as a caret row past
	 * the end of lines, ends the update silently.
	 */
	protected void updateEditor() {
		try {
			TextLine line=(TextLine)lines.get(caret.row);
			// Without an editor this asks for focus; the focusGained handler is what attaches the
			// editor.
			if(editor==null) requestFocus();
			if(editor!=null) {
				editor.setBounds(line.getCaretBounds(caret.item, caret.charOffset));
				editor.setLocation(editor.getX()+getLeftInset(), editor.getY());
				Object current=getCurrentItem();
				context.paragraphBar.showParagraph(line.paragraph);
				// A non-empty run shows its format in the bar. An empty run instead takes the
				// bar's current format, so text typed into it uses what the toolbar shows.
				if(current instanceof TextStyle) {
					if(((TextStyle)current).getText().length()>0) {
						context.formatBar.showFormat((TextStyle)current);
					} else {
						context.formatBar.applyFormat((TextStyle)current);
					}
				} else if(current instanceof Shape2) {
					context.formatBar.showShape((Shape2)current);
				}
			}
		} catch(Exception e) {}
	}
	
	protected void onDoubleClick(MouseEvent e) {
		// A double click on text selects the whole same-format run around the caret, narrowed to
		// an enclosing expression when the caret is inside one (see collectSelection).
		if(getCurrentItem() instanceof TextStyle) getSelectedItems(true);
	}

	/**
	 * Handles only the left button. It activates the view and, in editing mode, focuses it and
	 * attaches the inline editor. It then either keeps an existing selection for dragging or
	 * starts a new selection band. Last, it moves the caret to the pressed point and extends the
	 * selection when shift is held.
	 */
	protected void onMousePressed(int x, int y, MouseEvent e) {
		if(e.getButton()==MouseEvent.BUTTON1) {
			int toolState=context.getToolState();
			pressPoint=new Point(x, y);
			if(!selected) onActivate(e);
			if(toolState==0) { //editing mode
				// An inline child first selects itself inside its parent, so the parent's
				// selection covers this shape.
				if(isBackChild()) ((Cursors)this.getParent()).selectComponent(this); 
				requestFocus();
				if(editable && editor==null) {
					editor=context.getInlineEditor();
					add(context.getInlineEditor());
				}
				if(isEditingAllowed()) {
					mouseDraggingSelection = false;
					if(selection.hasSelection()) {
						// A press within the selected text range marks the start of a
						// drag-and-drop instead of a new selection.
						Caret pointed = getCaretAt(e.getPoint());
						if(pointed!=null && pointed.compareTo(selection.start)>=0 && pointed.compareTo(selection.end)<=0) mouseDraggingSelection=true;
					}

					if(!mouseDraggingSelection) {
						clearSelection();
						marquee.setBounds(x, y, 0, 0);
						marquee.setMode(SelectionBox.MODE_DRAW);
						// One index runs over floats first and then back shapes: below
						// floatShapes.size() it reads floatShapes, above that backShapes at
						// i-floatShapes.size(). Without shift, every other selected shape is
						// deselected.
						for(int i=0;i<floatShapes.size()+backShapes.size();i++) {
							Cursors shape;
							if(i<floatShapes.size()) shape=(Shape2)floatShapes.get(i);
							else shape=(Shape2)backShapes.get(i-floatShapes.size());
							if(!e.isShiftDown()&&shape.selected) {
								shape.selected=false;
								shape.repaint();
							}
						}
					}
				}
			} else { //drawing mode
				// In drawing mode the frame starts at the press point in ALIGN mode, and all text
				// and shape selections are cleared.
				marquee.setBounds(x, y, 0, 0);
				marquee.setMode(SelectionBox.MODE_ALIGN);
				clearAllSelections();
			}
			Caret m=getCaretAt(pressPoint);
			if(m!=null) {
				caret=m;
				// With shift held, the selection runs from the caret to the anchor; without it,
				// the anchor moves to the caret for a later shift-click.
				if(e.isShiftDown()) setSelection(caret, dragAnchor);
				else dragAnchor.copyFrom(caret);
				updateEditor();
			}
			repaint();
		}
	}

	/**
	 * Selects an inline shape as offsets 0 to 1 of its item, which setSelection turns into
	 * selected=true for that shape. Only the first line containing the shape is used; if no line
	 * contains it, nothing changes.
	 */
	protected void selectComponent(Cursors shape) {
		for(int i=0;i<lines.size();i++) {
			TextLine line=(TextLine)lines.get(i);
			if(line.items.contains(shape)) {
				Caret start=new Caret();
				Caret end=new Caret();
				start.row=i;
				start.item=line.items.indexOf(shape);
				start.charOffset=0;
				end.row=i;
				end.item=line.items.indexOf(shape);
				end.charOffset=1;
				caret=start;
				setSelection(start, end);
				break;
			}
		}			
	}

	protected void onMouseReleased(int x, int y, MouseEvent e) {
		// The shared inline editor may still belong to another view after a drag across views, so
		// it is brought back here.
		if(context.getInlineEditor().getParent()!=this) {
			add(context.getInlineEditor());
		}
		
		releasePoint=new Point(x, y);
		if(context.getToolState()==0) {
			if(isEditingAllowed() && !e.isControlDown() && hasItems()) {
				// In editing mode, each float lying wholly inside the band toggles its selection,
				// and the first float newly selected this way goes to the shape panel. Floats
				// outside the band are deselected unless shift is held.
				boolean isFirst=true;
				for(int i=0;i<floatShapes.size();i++) {
					Shape2 f=(Shape2)floatShapes.get(i);
					if(marquee.getBounds().contains(f.getBounds())) {
						if(isFirst && !f.selected) {
							context.shapePanel.setShape(f);
							isFirst=false;
						}
						f.selected=!f.selected;
						f.repaint();
					} else if(!e.isShiftDown()&&f.selected) {
						f.selected=false;
						f.repaint();
					}
				}
				marquee.setMode(SelectionBox.MODE_NONE);
				// A click without movement and without shift clears the text selection.
				if(pressPoint.equals(releasePoint)&&!e.isShiftDown()) clearSelection();
			} else {
				onMouseSelect(false, e.isControlDown());
				context.changed();
			}
			// Runs after every release in editing mode, so an active format painter copies its
			// format onto the new selection.
			context.formatPainter.apply();
		} else { //a shape has been drawn
			// In drawing mode the tool's shape is placed in the band. A band narrower or shorter
			// than two pads falls back to the shape's own size minus the pads; with pad 4, a 2x50
			// band has width 2<8, so the shape's default width is used. resizeShape then adds the
			// pad border and snaps to the grid.
			Shape2 newShape=context.drawTool.createShape();
			if(marquee!=null) {
				Rectangle bounds=marquee.getBounds();
				if(bounds.width<context.getPad()*2) bounds.width=newShape.getWidth()-context.getPad()*2;
				if(bounds.height<context.getPad()*2) bounds.height=newShape.getHeight()-context.getPad()*2;
				newShape.setBounds(bounds);
				resizeShape(new BoundsRef(newShape), bounds.x-context.getPad(), bounds.y-context.getPad(), bounds.width+context.getPad()*2, bounds.height+context.getPad()*2);
			}
			context.formatBar.applyShape(newShape);
			insertComponent(newShape);
			newShape.requestFocus();
			newShape.selected=true;
			context.changed();
		}
		marquee.setMode(SelectionBox.MODE_NONE);
		repaint();
	}

	protected void applyEmbedAction(EditAction action) {
		// For each kind, a non-empty path loads the document relative to basePath, and otherwise
		// the embedded document is used. A load error is shown in a dialog and nothing is applied.
		if(action.kind.equals("__template")) {
			if(action.path.length()>0) {
				context.openDocument(action.path, action.basePath, true);
			} else if(action.document!=null) {
				context.openModel(action.document);
			}
		} else if(action.kind.equals("__param")) {
			Document2 document=null;
			if(action.path.length()>0) {
				try {
					document=HeadingUtil.loadDocument(action.path, action.basePath);
				} catch(Exception e) {
					DialogUtil.showError(e);
				}
			} else if(action.document!=null) {
				document=action.document;
			}
			if(document!=null) {
				context.paramPanel.setDocument(document);
				// After loading the parameter document the side tabs switch to index 0; after
				// loading XData they switch to index 1.
				context.sideTabs.setSelectedIndex(0);
			}
		} else if(action.kind.equals("__xdata")) {
			Document2 document=null;
			if(action.path.length()>0) {
				try {
					document=HeadingUtil.loadDocument(action.path, action.basePath);
				} catch(Exception e) {
					DialogUtil.showError(e);
				}
			} else if(action.document!=null) {
				document=action.document;
			}
			if(document!=null) {
				context.getRootView().setXData(document);
				context.sideTabs.setSelectedIndex(1);
			}
		} else if(action.kind.equals("__back") || action.kind.equals("__front")) {
			Document2 document=null;
			if(action.path.length()>0) {
				try {
					document=HeadingUtil.loadDocument(action.path, action.basePath);
				} catch(Exception e) {
					DialogUtil.showError(e);
				}
			} else if(action.document!=null) {
				document=action.document;
			}
			if(document!=null) {
				// The same load serves both kinds; the boolean tells the root view whether the
				// layer goes behind ("__back") or in front.
				context.getRootView().setLayer(document, action.kind.equals("__back"));
			}
		} else if(action.kind.equals("__report")) {
			Document2 document=null;
			if(action.path.length()>0) {
				try {
					document=HeadingUtil.loadDocument(action.path, action.basePath);
				} catch(Exception e) {
					DialogUtil.showError(e);
				}
			} else if(action.document!=null) {
				document=action.document;
			}
			if(document!=null) {
				context.openReport(document);
			}
		}
	}

	/**
	 * Adds a new shape to this view. Special action shapes are applied instead of being inserted.
	 * Named or non-editing cases go to float or inline placement, and the rest go through
	 * pasteShape at the caret.
	 */
	protected void insertComponent(Shape2 shape) {
		if(isSpecialEmbed(shape)) {
			applyEmbedAction((EditAction)shape.model);
			return;
		}
		if(shape instanceof FilledOval) {
			EditAction action=(EditAction)shape.model;
			// "__report2" is renamed only after isSpecialEmbed has run, so the shape is inserted
			// now and reports as "__report" later.
			if(action.kind.equals("__report2")) action.kind="__report";
		}
		// Appends a number until the name is free; the first number tried is 1. If "btn" and
		// "btn1" are both taken by shapes that need unique names, the loop ends at i=2 and the
		// name becomes "btn2".
		if(HeadingUtil.needsUniqueName(shape.model)) {
			//append a number until the name is unused
			String name=shape.model.name;
			int i=0;
			for(Shape2 other=context.findShape(name); other!=null && HeadingUtil.needsUniqueName(other.model); other=context.findShape(name+i)) {
				i++;
			}
			if(i>0) shape.model.name=name+i;
		}
		// Non-wrapper shapes go here when editing is off or they carry a name; wrappers and
		// unnamed shapes in an editing view are unpacked by pasteShape at the caret.
		if(!HeadingUtil.isWrapper(shape.model) && (!allowsEditing() || shape.getName().length()!=0)) {
			if(!allowsEditing()) {
				// A FieldShape whose line value is "00010000" is reset to "00000000" with no color
				// before it becomes a float.
				if(shape instanceof FieldShape && shape.model.line.equals("00010000")) {
					shape.model.line="00000000";
					shape.model.color=null;
				}
				addFloat(shape);
			} else {
				insertInline(shape);
				if(shape instanceof FieldShape) {
					InputElement input=(InputElement)shape.model;
					// The new shape is already the last back shape, so the second-to-last is the
					// one inserted before it. A check or radio field of the same type takes that
					// field's name.
					if((input.inputType.equals("check") || input.inputType.equals("radio")) && backShapes.size()>1
							&& backShapes.get(backShapes.size()-2) instanceof FieldShape) {
						InputElement previous=(InputElement)((FieldShape)backShapes.get(backShapes.size()-2)).model;
						if(input.inputType.equals(previous.inputType)) input.name=previous.name;
					}
				}
			}
			context.shapesChanged();
		} else {
			pasteShape(shape, getCaretPoint());
		}
	}

	/**
	 * True only for a FilledOval whose action kind is one of the six that applyEmbedAction
	 * handles.
	 */
	protected boolean isSpecialEmbed(Shape2 shape) {
		if(shape instanceof FilledOval) {
			EditAction action=(EditAction)shape.model;
			if(action.kind.equals("__template") || action.kind.equals("__param") || action.kind.equals("__xdata")
					|| action.kind.equals("__back") || action.kind.equals("__front") || action.kind.equals("__report")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When overridden to false, inserted shapes become floats and isDropAllowed refuses shape and
	 * HTML flavors.
	 */
	protected boolean allowsEditing() {
		return true;
	}

	//keeps the caret from splitting a {...} expression
	private void moveCaretOutOfExpression(TextStyle text) {
		// If the next '}' comes before any next '{', the caret is inside an expression and jumps
		// past that '}'. Then, if the text before the caret has a '{' later than its last '}', the
		// caret moves back onto that '{'. In "a{b}c" with the caret at 2, close is 3 and open is
		// -1, so the caret moves to 4. A '}' at index 0 is not counted, because close must be
		// greater than 0.
		String value=text.attrs.text;
		int open=value.indexOf("{", caret.charOffset);
		int close=value.indexOf("}", caret.charOffset);
		if(close>0 && (open<0 || open>close)) caret.charOffset=close+1;
		if(caret.charOffset>0) {
			String before=value.substring(0, caret.charOffset);
			int lastOpen=before.lastIndexOf("{");
			int lastClose=before.lastIndexOf("}");
			if(lastOpen>=0 && (lastClose<0 || lastClose<lastOpen)) caret.charOffset=lastOpen;
		}
	}

	/**
	 * Adds the shape as a component, then places it in the current line. On a Shape2 item it goes
	 * before or after that item according to charOffset. On text, the run is split at the caret:
	 * "hello" with the caret at 2 becomes "he", the shape, "llo".
	 */
	public void insertInline(Shape2 shape) {
		addBackShape(shape);
		Object current=getCurrentRow().items.get(caret.item);
		if(current instanceof Shape2) {
			getCurrentRow().items.add(caret.item+caret.charOffset, shape);
		} else {
			TextStyle rest=new TextStyle((TextStyle)current);
			// The split point is first moved out of any {...} expression, so the shape never lands
			// inside one.
			moveCaretOutOfExpression(rest);
			((TextStyle)current).setText(rest.getText().substring(0, caret.charOffset));
			rest.setText(rest.getText().substring(caret.charOffset));
			getCurrentRow().items.add(caret.item+1, shape);
			getCurrentRow().items.add(caret.item+2, rest);
		}
		syncParagraph();
	}

	/**
	 * True when the parent is a Cursors that lists this view among its inline back shapes.
	 */
	protected boolean isBackChild() {
		boolean result=false;
		if(getParent() instanceof Cursors) {
			result=((Cursors)getParent()).backShapes.contains(this);
		}
		return result;
	}

	/**
	 * In editing mode, the band and the text selection follow the pointer from the press caret,
	 * unless a drag of the existing selection is under way. A pointer past every line leaves
	 * everything unchanged. In drawing mode only the frame is updated: a press at (50,40) dragged
	 * to (20,70) gives bounds (20,40,30,30).
	 */
	protected void onMouseDragged(int x, int y, MouseEvent e) {
		int toolState=context.getToolState();
		releasePoint=new Point(x, y);
		
		if(toolState==0) {
			if(isEditingAllowed() && !e.isControlDown() && hasItems()) {
				if(!mouseDraggingSelection) {
					Caret pointed=getCaretAt(releasePoint);
					if(pointed==null) return;
					marquee.setBounds(pressPoint.x<x?pressPoint.x:x, pressPoint.y<y?pressPoint.y:y, Math.abs(pressPoint.x-x), Math.abs(pressPoint.y-y));
					setSelection(getCaretAt(pressPoint), pointed);
					this.caret=pointed;
					updateEditor();
					repaint();
				}
			} else {
				onMouseSelect(true, e.isControlDown());
			}
		} else {
			if(marquee!=null) {
				marquee.setMode(SelectionBox.MODE_ALIGN);
				marquee.setBounds(pressPoint.x<x?pressPoint.x:x, pressPoint.y<y?pressPoint.y:y, Math.abs(pressPoint.x-x), Math.abs(pressPoint.y-y));
			}
			repaint();
		}
	}
	
	/**
	 * Chooses the cursor and status text in priority order: format painter, drawing tool, pointer
	 * over the selected text, and otherwise a text cursor with an empty status. The drawing case
	 * also moves the zero-size preview frame to the pointer.
	 */
	protected void updateCursor(MouseEvent e) {
		String message="";
		Cursor cursor=Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		if(context.formatPainter.button.isSelected()) {
			cursor=context.formatPainter.cursor;
		} else if(context.getToolState()!=0) {
			cursor=drawCursor;
			message=Messages.get("doc.StateDraw");
			marquee.setMode(SelectionBox.MODE_ALIGN);
			marquee.setFrame(e.getX(), e.getY(), 0, 0);
			repaint();
		} else if(selection.hasSelection()) {
			Caret pointed=getCaretAt(e.getPoint());
			if(pointed!=null && pointed.compareTo(selection.start)>=0 && pointed.compareTo(selection.end)<=0) {
				cursor=Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
				// Over a selection, the status says whether a drag will copy (Ctrl held) or move
				// the text.
				if(e.isControlDown()) message=Messages.get("doc.DragCopySelected");
				else message=Messages.get("doc.DragSelected");
			}
		}
		context.setStatus(message);
		setCursor(cursor);
	}

	/**
	 * Makes this view the editor's current view; subclasses can add more.
	 */
	protected void onActivate(MouseEvent e) {
		context.setCurrentView(this);
	}
	
	protected void onArrowKey(int dir, boolean shift) {
	}

	protected void onBottomEdge() {
	}

	protected void onTopEdge() {
	}

	protected void onRightEdge() {
	}

	protected void onLeftEdge() {
	}
	
	protected void onKeyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		// Ctrl+1 opens the function list under the inline editor.
		if(e.isControlDown() && keyCode==KeyEvent.VK_1) {
			new FuncListPopup(context).show(this, "__FUNC_LIST__", editor.getX(), editor.getY()+editor.getHeight());
			return;
		}
		if(keyCode==KeyEvent.VK_ESCAPE) {
			// Escape turns off the format painter. Inside a table view it also ends cell editing
			// and gives focus back to the table.
			if(context.formatPainter.button.isSelected()) {
				context.formatPainter.button.doClick();
			}
			if(getParent() instanceof TableView) {
				TableView tableView=(TableView)getParent();
				tableView.stopEditing();
				tableView.requestFocus();
				tableView.repaint();
			}
			return;
		}
		if(keyCode==KeyEvent.VK_LEFT || keyCode==KeyEvent.VK_RIGHT || keyCode==KeyEvent.VK_UP || keyCode==KeyEvent.VK_DOWN || keyCode==KeyEvent.VK_HOME || keyCode==KeyEvent.VK_END) {
			// Any navigation key drops the current selection first; with shift, it is rebuilt from
			// the anchor after the move.
			clearSelection();
			// A caret row equal to the line count is moved to the start of the document before the
			// line is read.
			if(caret.row==lines.size()) { //switch to beginning if empty
				caret.row=0;
				caret.item=0;
				caret.charOffset=0;
			}
			TextLine line = (TextLine)(lines.get(caret.row));
			if(keyCode==KeyEvent.VK_LEFT) {
				if(e.isControlDown()) {
					onArrowKey(ARROW_LEFT, e.isShiftDown());
					return;
				}
				// Left at the very start, and right at the very end of the last line, are passed
				// to the parent view's edge hooks so the caret can leave this child.
				if(caret.row==0 && caret.item==0 && caret.charOffset==0) {
					if(getParent() instanceof Cursors) ((Cursors)getParent()).onLeftEdge();
				} else {
					moveCaretLeft();
				}
			} else if(keyCode==KeyEvent.VK_RIGHT) {
				if(e.isControlDown()) {
					onArrowKey(ARROW_RIGHT, e.isShiftDown());
					return;
				}
				if(caret.row==lines.size()-1&&caret.item==getCurrentRow().items.size()-1) {
					Object current=getCurrentItem();
					// The end is after the final shape (offset 1) or at the length of the final
					// run.
					if(current instanceof Shape2 && caret.charOffset==1 || current instanceof TextStyle && caret.charOffset==((TextStyle)current).getText().length()) {
						if(getParent() instanceof Cursors) ((Cursors)getParent()).onRightEdge();
					} else {
						moveCaretRight();
					}
				} else {
					moveCaretRight();
				}
			} else if(keyCode==KeyEvent.VK_UP) {
				if(e.isControlDown()) {
					onArrowKey(ARROW_UP, e.isShiftDown());
					e.consume();
					return;
				}
				// Up and down change the row and then clamp item and offset to the new line. At
				// the first or last line they call the parent's top or bottom edge hook instead.
				if(caret.row>0) {
					caret.row--;
					clampCaretToLine();
				} else if(getParent() instanceof Cursors) {
					((Cursors)getParent()).onTopEdge();
				}
			} else if(keyCode==KeyEvent.VK_DOWN) {
				if(e.isControlDown()) {
					onArrowKey(ARROW_DOWN, e.isShiftDown());
					return;
				}
				if(caret.row<lines.size()-1) {
					caret.row++;
					clampCaretToLine();
				} else if(getParent() instanceof Cursors) {
					((Cursors)getParent()).onBottomEdge();
				}
			} else if(keyCode==KeyEvent.VK_HOME) {	
				caret.item=0;
				caret.charOffset=0;
			} else if(keyCode==KeyEvent.VK_END) {
				// End goes after the last item: offset 1 for a shape, or the text length for a
				// run.
				caret.item=line.items.size()-1;
				Object current=line.items.get(line.items.size()-1);
				if(current instanceof Shape2) caret.charOffset=1;
				else caret.charOffset=((TextStyle)current).getText().length();
			}
			if(e.isShiftDown()) setSelection(caret, dragAnchor);
			else dragAnchor.copyFrom(caret);
			updateEditor();
			repaint();
			e.consume();
		} else if(keyCode==KeyEvent.VK_BACK_SPACE) {
			// Without a selection, backspace first builds a selection covering what it will
			// remove, then deletes it like any selection.
			if(!selection.hasSelection()) {
				dragAnchor.copyFrom(caret);
				boolean done=false;
				Object current=getCurrentItem();
				if(current instanceof TextStyle) {
					TextStyle tb=(TextStyle)current;
					//remove an empty bracket pair at once
					if(caret.charOffset>0 && caret.charOffset<tb.attrs.text.length() && CLOSE_BRACKETS.indexOf(tb.attrs.text.charAt(caret.charOffset))>=0 && CLOSE_BRACKETS.indexOf(tb.attrs.text.charAt(caret.charOffset))==OPEN_BRACKETS.indexOf(tb.attrs.text.charAt(caret.charOffset-1))) {
						dragAnchor=new Caret(caret.row, caret.item, caret.charOffset-1);
						caret=new Caret(caret.row, caret.item, caret.charOffset+1);
						setSelection(caret, dragAnchor);
						done=true;
					}
					// Right after a '}' or ']' at an offset above 2, the caret steps back one and
					// collectSelection selects the whole enclosing ${...}, {%...%} or $[...]; if
					// none encloses it, only that one character is selected.
					if(!done && caret.charOffset>2 && (tb.attrs.text.substring(caret.charOffset-1, caret.charOffset).equals("}") || tb.attrs.text.substring(caret.charOffset-1, caret.charOffset).equals("]"))) {
						caret.charOffset--;
						collectSelection(true, true);
						done=true;
					}
				}
				if(!done) {
					moveCaretLeft();
					setSelection(caret, dragAnchor);
				}
			}
			caret.copyFrom(selection.start);
			deleteSelection();
			// Deleting whole lines can leave the caret past the end; it then goes to the end of
			// the last line.
			if(caret.row>=lines.size()) { //switch to the end
				caret.row=lines.size()-1;
				caret.item=getCurrentRow().items.size()-1;
				Object current=getCurrentItem();
				if(current instanceof TextStyle) caret.charOffset=((TextStyle)current).getText().length();
			}
			// The caret item may now be past the shortened line; it goes to the end of the last
			// item. A caret still on a valid run is clamped to that run's length.
			if(caret.item>=getCurrentRow().items.size()) { //switch to the end
				caret.item=getCurrentRow().items.size()-1;
				Object current=getCurrentItem();
				if(current instanceof TextStyle) caret.charOffset=((TextStyle)current).getText().length();
				else caret.charOffset=1;
			} else {
				Object current=getCurrentItem();
				if(current instanceof TextStyle && ((TextStyle)current).getText().length()<caret.charOffset) {
					caret.charOffset=((TextStyle)current).getText().length();
				}
			}
			
			context.changed();
			updateEditor();
			repaint();
			e.consume();
		} else if(keyCode==KeyEvent.VK_DELETE) {
			// Ctrl+Delete, or Delete in a view with no content, deletes in the parent view
			// instead.
			if(getParent() instanceof Cursors && (e.isControlDown() || !hasItems())) {
				((Cursors)getParent()).deleteForward();
			} else {
				deleteForward();
			}
			e.consume();
		} else if(keyCode==KeyEvent.VK_MINUS && e.isControlDown()) {
			// Ctrl+minus and Ctrl+equals apply the "zoom" style with -2 and 2 through applyStyle.
			applyStyle("zoom", "-2");
			e.consume();
		} else if(keyCode==KeyEvent.VK_EQUALS && e.isControlDown()) {
			applyStyle("zoom", "2");
			e.consume();
		} else if(keyCode==KeyEvent.VK_PAGE_UP) {
			onPageUp(e);
			e.consume();
		} else if(keyCode==KeyEvent.VK_PAGE_DOWN) {
			onPageDown(e);
			e.consume();
		}		
	}
	
	/**
	 * Makes the caret valid after a row change. Moving down from a line with 5 items into one with
	 * 3 puts the item at 2. The offset is limited to the run length on text and to 1 on a shape.
	 */
	private void clampCaretToLine() {
		TextLine line=(TextLine)lines.get(caret.row);
		if(caret.item>=line.items.size()) caret.item=line.items.size()-1; //down shorter line
		if(caret.item<0) caret.item=0;
		if(line.items.get(caret.item) instanceof TextStyle) {
			TextStyle tb = (TextStyle)line.items.get(caret.item);
			if(caret.charOffset>=tb.attrs.text.length()) caret.charOffset = tb.attrs.text.length();
		} else {
			if(caret.charOffset>1) caret.charOffset=1;
		}
		if(caret.charOffset<0) caret.charOffset=0;
	}
	
	protected void onPageDown(KeyEvent e) {
	}

	protected void onPageUp(KeyEvent e) {
	}

	/**
	 * Deletes forward from the caret, or deletes the current selection. A selected float skips the
	 * one-character selection, so deleteAndRefresh removes the selected floats and any text
	 * selection.
	 */
	protected void deleteForward() {
		boolean floatSelected=false;
		for(int i=0;i<floatShapes.size();i++) {
			if(((Shape2)floatShapes.get(i)).selected) {
				floatSelected=true;
				break;
			}
		}
		if(!selection.hasSelection() && !floatSelected && lines.size()>0) {
			dragAnchor.copyFrom(caret);
			boolean done=false;
			Object current=getCurrentItem();
			if(current instanceof TextStyle) {
				TextStyle tb=(TextStyle)current;
				// When more than two characters remain and the caret stands before "{%", "${" or
				// "$[", it steps inside and the whole expression is selected, so Delete removes it
				// at once.
				if(tb.attrs.text.length()-caret.charOffset>2 && (tb.attrs.text.substring(caret.charOffset, caret.charOffset+2).equals("{%") || tb.attrs.text.substring(caret.charOffset, caret.charOffset+2).equals("${") || tb.attrs.text.substring(caret.charOffset, caret.charOffset+2).equals("$["))) {
					caret.charOffset++;
					collectSelection(true, true);
					done=true;
				}	
			}
			if(!done) {
				moveCaretRight();
				setSelection(caret, dragAnchor);
			}
		}
		caret.copyFrom(selection.start);
		deleteAndRefresh();
		context.changed();
		updateEditor();
		repaint();
	}

	protected void onKeyTyped(KeyEvent e) {
		// Does nothing while no line has been laid out.
		if(lines.size()==0) return;
		char key = e.getKeyChar();
		
		// Enter splits the paragraph at the caret. The new paragraph goes right after the current
		// one with a copy of its format; the tail of the current line becomes its first line, and
		// the caret moves to that line's start.
		if(key=='\n') {
			TextLine lineStart=getCurrentRow(); 
			ChildLayer childLayer=new ChildLayer(context, newDocumentModel());
			ChildLayer fdParent=lineStart.paragraph;
			paragraphs.add(paragraphs.indexOf(fdParent)+1, childLayer);
			childLayer.copyFormat(fdParent);
			TextLine lineNew=new TextLine(childLayer);
			Object current=getCurrentItem();
			if(current instanceof TextStyle) {
				moveCaretOutOfExpression((TextStyle)current);
			}
			lineNew.items=lineStart.splitAt(caret.item, caret.charOffset);
			// When the new line holds only one empty run, the new paragraph gets no page break. If
			// the source is a heading, the new paragraph is also reset to the default font,
			// styleIndex "4" and heading level 0. Otherwise the source paragraph loses its page
			// break and the new paragraph keeps the copied one.
			if(lineNew.items.size()==1 && lineNew.items.get(0) instanceof TextStyle && ((TextStyle)lineNew.items.get(0)).attrs.text.length()==0) {
				childLayer.format.pageBreak=false;
				if(fdParent.format.headingLevel>0) {
					((TextStyle)lineNew.items.get(0)).attrs.fontName=XFont.defaultFontName;
					childLayer.format.setAttribute("styleIndex", "4");
					context.formatBar.showFormat((TextStyle)lineNew.items.get(0));
					childLayer.format.headingLevel=0;
				}
			} else {
				fdParent.format.pageBreak=false;
			}
			// When the caret sat before a shape, that shape item is removed from the current line.
			if(current instanceof Shape2 && caret.charOffset==0) getCurrentRow().items.remove(caret.item);

			lines.add(lineStart.index+1,lineNew);
			// Later lines of the old paragraph now belong to the new one, since its tail moved
			// there; the walk stops at the first line of another paragraph.
			for(int i=lineStart.index+2;i<lines.size();i++) {
				TextLine lineDown = (TextLine)lines.get(i);
				if(!lineDown.paragraph.equals(fdParent)) break;
				lineDown.paragraph=childLayer;
			}
			relayoutParagraph(fdParent);
			relayoutParagraph(childLayer);
			context.changed();
			repaint();
			caret.row++;
			caret.item=0;
			caret.charOffset=0;
		} else if(key=='\t' && selection.hasSelection()) {
			// Tab with a selection indents each paragraph it touches by 10 (Shift+Tab by -10),
			// once per paragraph. The ends of the selection are saved as paragraph and offset
			// points, because relayout rebuilds the lines.
			Point start=getPointOfCaret(selection.start);
			Point end=getPointOfCaret(selection.end);
			int diff;
			if(e.isShiftDown()) diff=-10;
			else diff=10;  
			HashSet set=new HashSet(); 
			for(int i=selection.start.row;i<=selection.end.row;i++) {
				if(!set.contains(((TextLine)lines.get(i)).paragraph)) {
					ChildLayer childLayer=((TextLine)lines.get(i)).paragraph;
					childLayer.setIndentLeft(childLayer.getIndentLeft()+diff);
					set.add(childLayer);
				}
			}
			Iterator it=set.iterator();
			while(it.hasNext()) {
				ChildLayer f=(ChildLayer)it.next();
				relayoutParagraph(f);
			}
			set.clear();
			setSelection(getCaretFromPoint(start), getCaretFromPoint(end));
			caret.copyFrom(selection.start);
			context.changed();
			repaint();
		} else if(!e.isControlDown() && !e.isAltDown() && key!=KeyEvent.VK_ESCAPE && key!=KeyEvent.VK_BACK_SPACE && key!=KeyEvent.VK_DELETE) {
			deleteSelection();
			Object current=getCurrentItem();
			if(current instanceof TextStyle) {
				//auto close bracket
				int closeIndex = OPEN_BRACKETS.indexOf(key);
				// An opening bracket inserts the pair and the caret then steps between them. After
				// '$', '{' or '[' also opens the function list with "${" or "[".
				if(closeIndex>=0) {
					((TextStyle)current).insertText(caret.charOffset, key+""+CLOSE_BRACKETS.charAt(closeIndex)); 
					if(key=='{' && caret.charOffset>0 && ((TextStyle)current).getText().charAt(caret.charOffset-1)=='$') {
						new FuncListPopup(context).show(this, "${", editor.getX(), editor.getY()+editor.getHeight());
					} else if(key=='[' && caret.charOffset>0 && ((TextStyle)current).getText().charAt(caret.charOffset-1)=='$') {
						new FuncListPopup(context).show(this, "[", editor.getX(), editor.getY()+editor.getHeight());
					}
				} else if(key=='%' && caret.charOffset>0 && ((TextStyle)current).getText().charAt(caret.charOffset-1)=='{') {
					((TextStyle)current).insertText(caret.charOffset, "%%"); 
				} else if(key=='.') {//display function list
					// '.' opens the function list with the text before the caret, then inserts the
					// dot.
					new FuncListPopup(context).show(this, ((TextStyle)current).getText().substring(0, caret.charOffset), editor.getX(), editor.getY()+editor.getHeight());
					((TextStyle)current).insertText(caret.charOffset, ".");
				} else {
					((TextStyle)current).insertChar(caret.charOffset, key); 
				}
				syncParagraph();
				context.changed();
				moveCaretRight();
			} else {
				TextLine lineStart=getCurrentRow();
				ChildLayer childLayer=lineStart.paragraph;
				TextStyle tb=new TextStyle(childLayer);
				// A typed character next to a shape starts a new run in the same paragraph. For a
				// HiddenShape, the run takes the attributes of its text item with the text
				// cleared. It goes after the shape when the caret was after it (offset 1),
				// otherwise before it.
				if(current instanceof HiddenShape) {
					tb.attrs.load(((HiddenShape)current).textItem.attrs.toMap());
					tb.attrs.text="";
				}
				tb.insertChar(0, e.getKeyChar());
				if(caret.charOffset==1) {
					lineStart.items.add(caret.item+1, tb);
					caret.item++;
				} else {
					lineStart.items.add(caret.item, tb);
				}
				caret.charOffset = 1;
				syncParagraph();
				context.changed();
			}
			dragAnchor.copyFrom(caret);
			repaint();
		}
		updateEditor();
	}

	/**
	 * Rebuilds paragraphs from lines: consecutive lines with the same paragraph concatenate their
	 * items into it, each paragraph is listed once, then all are bound and laid out again.
	 */
	protected void refreshAll() {
		paragraphs.clear();
		ChildLayer currentParagraph=null;
		for(int i=0;i<lines.size();i++) {
			TextLine line=(TextLine)lines.get(i);
			if(currentParagraph==null || !currentParagraph.equals(line.paragraph)) {
				//new paragraph
				currentParagraph=line.paragraph;
				currentParagraph.items.clear();
				currentParagraph.items.addAll(line.items);
				paragraphs.add(currentParagraph);
			} else {
				currentParagraph.items.addAll(line.items);
			}
		}
		refreshParagraphs();
		relayout();
	}
	
	/**
	 * A value of 0 or less means there are no pages: layoutPaged uses one page and layoutVertical
	 * applies vertical alignment; below 0, relayout also hides inline shapes.
	 */
	protected int getColumnLimit() {
		return -1;
	}
	
	/**
	 * Makes sure the current line's paragraph is listed, then lays it out again. A paragraph not
	 * yet listed goes right after the paragraph of the nearest earlier line that has a different
	 * paragraph, or at index 0.
	 */
	protected void syncParagraph() {
		TextLine line=getCurrentRow();
		if(paragraphs.indexOf(line.paragraph)<0) {
			int from=0;
			for(int i=caret.row-1;i>=0;i--) {
				if(((TextLine)lines.get(i)).paragraph!=line.paragraph) {
					from=paragraphs.indexOf(((TextLine)lines.get(i)).paragraph)+1;
					break;
				}
			}
			paragraphs.add(from, line.paragraph);
		}
		relayoutParagraph(getCurrentRow().paragraph);
	}
	
	/**
	 * Gathers the items of the first block of consecutive lines owned by the paragraph and removes
	 * those lines. It then binds the paragraph, lays it out at the content width and puts the new
	 * lines where the old ones started. layoutPaged then fixes indexes and y positions.
	 */
	protected void relayoutParagraph(ChildLayer childLayer) {
		childLayer.items.clear();
		int firstLine=-1;
		for(int i=0;i<lines.size();i++) {
			TextLine line=(TextLine)lines.get(i);
			if(line.paragraph==childLayer) {
				if(firstLine==-1) firstLine=i;
				childLayer.items.addAll(line.items);
				lines.remove(i);
				i--;
			} else {
				if(firstLine!=-1) break;
			}
		}
		childLayer.bind(this);
		lines.addAll(firstLine, childLayer.layout(getContentWidth()));
		layoutPaged();
	}
	
	protected void relayout() {
		// Under 40 pixels of width the old lines are kept unchanged.
		if(getWidth()<40) return;
		lines.clear();
		int y=getTopInset();
		for(int i=0;i<paragraphs.size();i++) {
			ChildLayer paragraph=(ChildLayer)paragraphs.get(i);
			ArrayList oneParagraph=paragraph.layout(getContentWidth());
			for(int j=0;j<oneParagraph.size();j++) {
				TextLine line=(TextLine)oneParagraph.get(j);
				line.index=lines.size();
				line.y=y;
				y+=line.height;
				lines.add(line);
				// With no column limit, every inline shape is set invisible.
				if(getColumnLimit()<0) {
					for(int k=0;k<line.items.size();k++) {
						Object current=line.items.get(k);
						if(current instanceof Shape2) ((Shape2)current).setVisible(false);
					}
				}
			} 
		}
		layoutPaged();
	}
	
	/**
	 * Stacks lines from the top inset, then applies vertical alignment when the content is shorter
	 * than the view. "distribute" spreads (height - y - topInset)/(n-1) over the gaps: height 200,
	 * top inset 0, content ending at 140 and 4 lines give 20, so lines move by 0, 20, 40 and 60.
	 * "bottom" moves every line by height - y - footer - topInset.
	 */
	protected void layoutVertical() {
		if(getColumnLimit()<=0) {
			int y = getTopInset();
			for (int i = 0; i < lines.size(); i++) {
				TextLine line = (TextLine) lines.get(i);
				line.index=i;
				line.y = y;
				y += line.height;
			}
			if (!getVerticalAlign().equals("top") && y < getHeight()) {
				if (getVerticalAlign().equals("distribute")) {
					if (lines.size() > 1) {
						int diff = (getHeight() - y-getTopInset()) / (lines.size() - 1);
						for (int i = 1; i < lines.size(); i++) {
							TextLine line = (TextLine) lines.get(i);
							line.y += diff * i;
						}
					}
				} else {
					int diff = 0;
					if (getVerticalAlign().equals("center")) {
						diff = (getHeight() - y-getFooterHeight()) / 2-getTopInset()/2;
					} else if (getVerticalAlign().equals("bottom")) {
						diff = getHeight() - y-getFooterHeight()-getTopInset();
					}
					for (int i = 0; i < lines.size(); i++) {
						TextLine line = (TextLine) lines.get(i);
						line.y += diff;
					}
				}
			}
		}
	}
	
	/**
	 * With a column limit, lines are split into pages and lineStarts gets one (first, last) pair
	 * per page. The first page starts at the top inset and later pages at 0. Without a limit, a
	 * single page spans every line and layoutVertical places them.
	 */
	private void layoutPaged() {
		if(getColumnLimit()>0) {
			int y = getTopInset();
			lineStarts.clear();
			Point lastStart=new Point(0,0);
			lineStarts.add(lastStart);
			ChildLayer lastParagraph=null;
			for (int i = 0; i < lines.size(); i++) {
				TextLine line = (TextLine) lines.get(i);
				line.index=i;
				// A paragraph flagged for a page break ends the page after its last line.
				if(lastParagraph!=null && line.paragraph!=lastParagraph && lastParagraph.isPageBreak()) {
					//page break after the previous paragraph
					y=0;
					lastStart.y=i-1;
					if(i<lines.size()) {
						lastStart=new Point(i, 0);
						lineStarts.add(lastStart);
					}
				}
				// A line that does not fit starts a new page. A line taller than a page is placed
				// at a negative y so that its bottom meets the page bottom: limit 1000 and height
				// 1200 give y -200.
				if (y + line.height > getColumnLimit()) {
					// A single multi-row table taller than a page is replaced by a compact table
					// component built from the same model, and the line height shrinks by the
					// height difference.
					if(line.items.size()==1 && line.items.get(0) instanceof TableView
							&& ((TableView)line.items.get(0)).rows.length>1 && line.height>getColumnLimit()) {
						//replace a table too high for one page by a paged one
						TableView tableView=(TableView)line.items.get(0);
						removeBackShape(tableView);
						((TableBox)tableView.model).compact=true;
						TableComponent tableComponent = (TableComponent)Shape2.create(tableView.context, (TableBox)tableView.model);
						addBackShape(tableComponent);
						line.items.clear();
						line.items.add(tableComponent);
						line.height-=(tableView.getHeight()-tableComponent.getHeight());
						line.y=y;
						y+=line.height;
					} else {
						//new page
						if (line.height > getColumnLimit()) line.y = getColumnLimit()-line.height;
						else line.y = 0;
						y = line.height;
						lastStart.y=i-1;
						lastStart=new Point(i, 0);
						lineStarts.add(lastStart);
					}
				} else {
					line.y = y;
					y += line.height;
				}
				lastParagraph=line.paragraph;
			}
			lastStart.y=lines.size()-1;
		} else {
			//single page
			lineStarts.clear();
			Point lastStart=new Point(0,lines.size()-1);
			lineStarts.add(lastStart);
			layoutVertical();
		}
		// A view whose only content is one empty run marks that line as having no content.
		if(lines.size()==1 && ((TextLine)lines.get(0)).items.size()==1 && ((TextLine)lines.get(0)).items.get(0) instanceof TextStyle && ((TextStyle)((TextLine)lines.get(0)).items.get(0)).attrs.text.length()==0) ((TextLine)lines.get(0)).hasContent=false;
	}

	protected int getFooterHeight() {
		return 0;
	}

	/**
	 * Binds each paragraph to this view before a full layout.
	 */
	private void refreshParagraphs() {
		for(int i=0;i<paragraphs.size();i++) {
			ChildLayer childLayer=(ChildLayer)paragraphs.get(i);
			childLayer.bind(this);
		}
	}
	
	/**
	 * Applies a shape property to every selected inline and floating shape. With none selected, it
	 * goes to this view when it is a Shape2, or to the page shape of a PaddedBox, except for
	 * filter properties.
	 */
	public void applyPropertyToSelection(String name, Object value) {
		boolean done=false;
		
		for(int i=0;i<backShapes.size();i++) {
			Shape2 shape=(Shape2)backShapes.get(i);
			if(shape.selected) {
				done=true;
				applyProperty(shape, name, value);
			}
		}
		for(int i=0;i<floatShapes.size();i++) {
			Shape2 shape=(Shape2)floatShapes.get(i);
			if(shape.selected) {
				done=true;
				applyProperty(shape, name, value);
			}
		}
		if(!done) {
			if(this instanceof Shape2) {
				applyProperty((Shape2)this, name, value);
			} else if(this instanceof PaddedBox && !name.startsWith("filter") && !name.startsWith(":filter")) {
				applyProperty(((PaddedBox)this).pageShape, name, value);
			}
		}
		repaint();
	}

	protected static void applyProperty(Shape2 shape, String name,
			Object value) {
		// Setting a color clears the stroke image.
		if(name.equals("color")) {
			shape.model.strokeImg="";
			shape.setColor((Color)value);
		} else if(name.equals("fillColor")) {
			// A new fill color clears fillExpr unless it is an expression starting with "$", "#$"
			// or "#(".
			if(!shape.model.fillExpr.startsWith("$") && !shape.model.fillExpr.startsWith("#$") && !shape.model.fillExpr.startsWith("#(")) shape.model.fillExpr="";
			shape.setFillColor((Color)value);
		} else if(name.equals("fillColor2")) {
			//gradual color
			shape.setFillColor2((Color)value);
			// A second fill color turns gradual on ("1") if it is off. Without an explicit first
			// fill color, the first color becomes black when the current fill is white, and white
			// otherwise, so the two colors differ.
			String gradual=shape.getGradual();
			if(gradual.length()==0||gradual.equals("0")) shape.setGradual("1");
			String fillColor=(String)shape.model.getAttribute("fillColor");
			if(fillColor==null || fillColor.length()==0) {
				if(Color.white.equals(shape.getFillColor())) shape.setFillColor(Color.black);
				else shape.setFillColor(Color.WHITE);
			}
		} else if(name.equals("strokeStyle")) {
			String newName=(String)value;
			shape.setStrokeStyle(newName);
			// Below pattern size 10, a stroke style raises the size by its first character: '~',
			// 'g' or 's' give 6, 'd' gives 8, and '@', '#' or '$' give 10.
			if(newName.length()>0 && shape.model.patternSize<10) {
				char type=newName.charAt(0);
				if(type=='~' || type=='g' || type=='s') shape.model.patternSize=6;
				else if(type=='d') shape.model.patternSize=8;
				else if(type=='@' || type=='#' || type=='$') shape.model.patternSize=10;
			}
		} else if(name.equals("strokeWidth")) {
			shape.setStrokeWidth(Double.parseDouble((String)value));
		} else if(name.equals("sizeType")) {
			shape.setSizeType((String)value);
		} else if(name.equals("align")) {
			shape.setAlign((String)value);
			shape.refreshAll();
		} else if(name.equals("gradual")) {
			String gradual=value.toString();
			shape.setProperty("gradual", gradual);
			// Any gradual value other than "0" without a fill color gives a light gray fill.
			if(!gradual.equals("0")) {
				String fillColor=(String)shape.model.getAttribute("fillColor");
				if(fillColor==null || fillColor.length()==0) shape.setFillColor(Color.LIGHT_GRAY);
			}
		} else if(name.equals("line")) {
			// A line value other than "00000000" on a shape with no color and no stroke image sets
			// the color to black.
			if(!value.equals("00000000") && shape.model.color==null && shape.model.strokeImg.length()==0) shape.model.color = Color.BLACK;
			shape.setLine((String)value);
		} else if(name.equals("strokeImg")) {
			shape.model.strokeImg=(String)value;
			if(shape.model.strokeImg!=null && shape.model.strokeImg.length()>0 && shape.model.patternSize<10) shape.model.patternSize=10;
		} else if(name.equals("fillImg")) {
			shape.setProperty("fillImg", value);
		} else if(name.equals("filter")) {
			shape.model.filter=(String)value;
		} else if(name.equals("filterParam")) {
			shape.model.filterParam=(String)value;
		} else if(name.equals("rotate")) {
			shape.model.rotate=IndexUtil.toInt(value);
		} else if(name.equals("arc")) {
			shape.model.arc=(String)value;
			// A positive arc sets the line value to "11110000".
			if(shape.model.getArc()>0){
				shape.model.line = "11110000";
			}
		} else if(name.equals("lock/unlock")) {
			shape.model.locked=!shape.model.locked;
		} else if(name.startsWith(":")) {
			// Names starting with ':' are stored as raw attributes under the name without the
			// colon; ":margin" also lays the shape out again.
			shape.model.setAttribute(name.substring(1), value);
			if(name.equals(":margin")) shape.refreshAll();
		}
	}
	
	/**
	 * Applies the property once per line, so a paragraph spanning several lines gets it several
	 * times, then rebuilds everything with refreshAll.
	 */
	public void applyPropertyToParagraphs(String name, Object value) {
		for(int i=0;i<lines.size();i++) {
			TextLine line=(TextLine)lines.get(i);
			applyParagraphProperty(line.paragraph, name, value);
		}
		refreshAll();
		repaint();
	}

	protected void applyParagraphProperty(ChildLayer childLayer, String name,
			Object value) {
		if(name.equals("lineSpacing")) {
			childLayer.setLineSpacing(IndexUtil.toInt((String)value));
		} else if(name.equals("indentLeft")) {
			childLayer.setIndentLeft(IndexUtil.toInt((String)value));
		} else if(name.equals("indentRight")) {
			childLayer.setIndentRight(IndexUtil.toInt((String)value));
		} else if(name.equals("align")) {
			childLayer.setAlignment((String)value);
		} else if(name.equals("breakPage")) {
			childLayer.setPageBreak(Boolean.valueOf(value.toString()).booleanValue());
		} else if(name.equals("heading")) {
			childLayer.format.headingLevel = IndexUtil.toInt(value);
		} else if(name.equals("prefix")) {
			//list prefix
			if(!"{t}".equals(value) || childLayer.format.headingLevel<=0) childLayer.format.prefix=value.toString();
		} else if(name.equals("backColor")) {
			String backColorExpr=String.valueOf(childLayer.format.attributes.getOrDefault("backColorExpr", ""));
			// Setting a background color drops backColorExpr unless it is an expression starting
			// with "$" or "#$".
			if(!backColorExpr.startsWith("$") && !backColorExpr.startsWith("#$")) 
				childLayer.format.attributes.remove("backColorExpr");
			childLayer.format.background=(Color)value;
		} else if(name.equals(RLS_KEY)) {
			//relative line spacing
			int size=XFont.defaultFontSize;
			for(int j=0;j<childLayer.items.size();j++) {
				if(childLayer.items.get(0) instanceof TextStyle) {
					size = ((TextStyle)childLayer.items.get(0)).attrs.fontSize;
					break;
				}
			}
			childLayer.setLineSpacing((int)((IndexUtil.toDouble((String)value)-1.0)*size));
		} else if(name.startsWith(":")) {
			childLayer.format.setAttribute(name.substring(1), value);
		}
	}

	/**
	 * Applies a character style. A text selection has its run boundaries split so that only the
	 * selected characters carry the new attribute; selected floats restyle all their paragraphs.
	 * With neither, the same-format run around the caret (or the shape at the caret) is styled.
	 */
	public void applyStyle(String name, Object value) {
		boolean done=false;
		if(selection.hasSelection()) {
			done=true;
			TextLine startLine=(TextLine)lines.get(selection.start.row);
			if(startLine.items.get(selection.start.item) instanceof TextStyle) {
				TextStyle tb=(TextStyle)startLine.items.get(selection.start.item);
				//scan line from start
				String text=tb.attrs.text;
				// A selection starting inside a {...} block grows back to its '{', and to a '$'
				// just before it. In "a${x}b" with the start at 3, no '{' follows but '}' is at 4,
				// and "a${" holds a '{', so the start becomes 2 and then 1.
				int i=text.indexOf("{", selection.start.charOffset);
				if(i>0 && text.charAt(i-1)=='$') i--;
				int endBlock=text.indexOf("}", selection.start.charOffset);
				if(endBlock>0 && (i<0 || i>endBlock) && text.substring(0, selection.start.charOffset).indexOf("{")>=0) {
					//expand to block
					selection.start.charOffset=text.substring(0, selection.start.charOffset).lastIndexOf("{");
					if(selection.start.charOffset>0 && text.charAt(selection.start.charOffset-1)=='$') selection.start.charOffset--;
				}
			}
			TextLine endLine=(TextLine)lines.get(selection.end.row);
			if(endLine.items.get(selection.end.item) instanceof TextStyle) {
				TextStyle tb=(TextStyle)endLine.items.get(selection.end.item);
				//scan line from end
				String text=tb.attrs.text;
				// An end inside a block grows to just past the next '}': in "a${x}b" an end at 4
				// becomes 5, so "${x}" is styled as a whole.
				int i=text.indexOf("{", selection.end.charOffset);
				if(i>0 && text.charAt(i-1)=='$') i--;
				int endBlock=text.indexOf("}", selection.end.charOffset);
				if(endBlock>0 && (i<0 || i>endBlock)) {
					//expand to block end
					selection.end.charOffset=tb.attrs.text.indexOf("}", selection.end.charOffset)+1;
				}
			}
			//backup selection
			Point start=getPointOfCaret(selection.start);
			Point end=getPointOfCaret(selection.end);
			// Across lines: the first run is split into an unstyled head and a styled tail, and
			// the last run into a styled head and an unstyled tail. Items between them are styled
			// whole, then each touched paragraph is laid out once.
			if(selection.start.row!=selection.end.row) { //cross lines
				TextLine firstLine = (TextLine)lines.get(selection.start.row); 
				if(firstLine.items.get(selection.start.item) instanceof TextStyle) {
					TextStyle firstText = (TextStyle)firstLine.items.get(selection.start.item);
					TextStyle lastTextTemp=new TextStyle(firstText);
					lastTextTemp.setText(firstText.getText().substring(selection.start.charOffset));
					firstLine.items.add(selection.start.item+1, lastTextTemp);
					lastTextTemp.setAttribute(name, value);
					firstText.setText(firstText.getText().substring(0, selection.start.charOffset)); 
					firstText.resetSelection(); 
				}
				for(int i=selection.start.item+2;i<firstLine.items.size();i++) {
					Object current=firstLine.items.get(i);
					if(current instanceof Shape2) ((Shape2)current).applyStyle(name, value);
					else ((TextStyle)current).setAttribute(name, value);
				}

				TextLine lastLine = (TextLine)lines.get(selection.end.row);
				if(lastLine.items.get(selection.end.item) instanceof TextStyle) {
					TextStyle lastText = (TextStyle)lastLine.items.get(selection.end.item);
					TextStyle firstTextTemp=new TextStyle(lastText);
					firstTextTemp.setText(lastText.getText().substring(0, selection.end.charOffset));
					firstTextTemp.setAttribute(name, value);
					lastLine.items.add(selection.end.item, firstTextTemp);
					lastText.setText(lastText.getText().substring(selection.end.charOffset)); 
				}
				for(int i=0;i<selection.end.item;i++) {
					Object current=lastLine.items.get(i);
					if(current instanceof Shape2) ((Shape2)current).applyStyle(name, value);
					else ((TextStyle)current).setAttribute(name, value);
				}
				for(int i=selection.start.row+1;i<selection.end.row;i++) {
					TextLine intermediateLine = (TextLine)lines.get(i);
					for(int j=0;j<intermediateLine.items.size();j++) {
						Object current=intermediateLine.items.get(j);
						if(current instanceof Shape2) ((Shape2)current).applyStyle(name, value);
						else ((TextStyle)current).setAttribute(name, value);
					}
				}
				HashSet set=new HashSet(); 
				for(int i=selection.start.row;i<=selection.end.row&&i<lines.size();i++) {
					TextLine intermediateLine = (TextLine)lines.get(i);
					if(!set.contains(intermediateLine.paragraph)) {
						set.add(intermediateLine.paragraph);
					}
				}
				Iterator it=set.iterator();
				while(it.hasNext()) {
					ChildLayer f=(ChildLayer)it.next();
					relayoutParagraph(f);
				}
				set.clear();

			} else { //in same line
				TextLine intermediateLine = (TextLine)lines.get(selection.start.row);
				// Within one line across items, the same head and tail splits happen on the end
				// items, and the items between are styled whole.
				if(selection.start.item!=selection.end.item) { //cross items
					if(intermediateLine.items.get(selection.start.item) instanceof TextStyle) {
						TextStyle firstText = (TextStyle)intermediateLine.items.get(selection.start.item);
						TextStyle lastText=new TextStyle(firstText);
						lastText.setText(firstText.getText().substring(selection.start.charOffset));
						lastText.setAttribute(name, value);
						firstText.setText(firstText.getText().substring(0, selection.start.charOffset)); 
						intermediateLine.items.add(selection.start.item+1, lastText);
						firstText.resetSelection(); 
					} else if(intermediateLine.items.get(selection.start.item) instanceof Shape2) {
						((Shape2)intermediateLine.items.get(selection.start.item)).applyStyle(name, value);
					}
					if(selection.end.item+1<intermediateLine.items.size()) {
						if(intermediateLine.items.get(selection.end.item+1) instanceof TextStyle) {
							TextStyle lastText = (TextStyle)intermediateLine.items.get(selection.end.item+1);
							TextStyle firstText=new TextStyle(lastText);
							firstText.setText(lastText.getText().substring(0, selection.end.charOffset));
							firstText.setAttribute(name, value);
							lastText.setText(lastText.getText().substring(selection.end.charOffset)); 
							intermediateLine.items.add(selection.end.item+1, firstText);
							lastText.resetSelection(); 
						} else if(intermediateLine.items.get(selection.end.item+1) instanceof Shape2) {
							((Shape2)intermediateLine.items.get(selection.end.item+1)).applyStyle(name, value);
						}
					}
					
					for(int i=selection.start.item+1;i<selection.end.item+1;i++) {
						Object current=intermediateLine.items.get(i);
						if(current instanceof Shape2) ((Shape2)current).applyStyle(name, value);
						else ((TextStyle)current).setAttribute(name, value);
					}
				} else if(intermediateLine.items.get(selection.start.item) instanceof TextStyle) { //in same item
					// Within one run, the run is cut into head, styled middle and tail, inserted
					// in that order. The caret moves to the middle item, and its offset is reduced
					// by the anchor's offset.
					TextStyle middleText = (TextStyle)intermediateLine.items.get(selection.start.item);
					//middle text
					TextStyle lastText=new TextStyle(middleText);
					lastText.setText(middleText.getText().substring(selection.start.charOffset, selection.end.charOffset));
					lastText.setAttribute(name, value);
					//last text
					TextStyle firstText=new TextStyle(middleText);
					firstText.setText(middleText.getText().substring(selection.end.charOffset)); 
					middleText.setText(middleText.getText().substring(0, selection.start.charOffset)); //cut first text
					intermediateLine.items.add(selection.start.item+1, lastText); 
					intermediateLine.items.add(selection.start.item+2, firstText); 
					middleText.resetSelection(); 
					//reset caret
					caret.item++;
					caret.charOffset-=dragAnchor.charOffset;
				}
				syncParagraph();
			}
			//restore selection
			setSelection(getCaretFromPoint(start), getCaretFromPoint(end));
			caret.copyFrom(selection.start);
		}

		for(int i=0;i<floatShapes.size();i++) {
			Shape2 shape=(Shape2)floatShapes.get(i);
			if(shape.selected) {
				done=true;
				shape.applyPropertyToAllParagraphs(name, value);
			}
		}

		//apply style to current text item
		if(!done) {
			// With no selection, collectSelection picks the text to style; it selects that run,
			// and the selection is cleared afterward.
			Object current=getCurrentItem();
			if(current instanceof TextStyle) {
				ArrayList list=getSelectedTextItems();
				for(int i=0;i<list.size();i++) {
					((TextStyle)list.get(i)).setAttribute(name, value);
				}
				syncParagraph();
				clearSelection();
			} else if(current instanceof Shape2) {
				((Shape2)current).applyStyle(name, value);
			}
		}
		repaint();
	}
	
	protected ArrayList getSelectedTextItems() {
		return getSelectedItems(false);
	}

	protected ArrayList getSelectedItems(boolean insideOnly) {
		return collectSelection(true, false);
	}
	
	/**
	 * Needs the caret on a TextStyle. Selects the whole current run, then extends it into
	 * neighbouring lines of the same paragraph while their items are runs with the same format
	 * (isSameAs). This happens backward only from item 0 and forward only from the last item. The
	 * returned list holds those runs in order.
	 */
	protected ArrayList collectSelection(boolean updateSelection, boolean expand) {
		TextStyle current=(TextStyle)getCurrentItem();
		Caret start=new Caret();
		start.copyFrom(caret);
		Caret end=new Caret();
		end.copyFrom(caret);
		start.charOffset=0;
		end.charOffset=current.attrs.text.length();
		setSelection(start, end);
		repaint();
		ChildLayer currentParagraph=getCurrentRow().paragraph;
		ArrayList list = new ArrayList();
		// search backward
		if (caret.item == 0 && caret.row>0) {
			boolean stop=false;
			for (int i = caret.row-1; i >= 0 ; i--) {
				TextLine lineStart = (TextLine) lines.get(i);
				if (lineStart.paragraph != currentParagraph || lineStart.items.size()<=0) 
					break;
				for (int j=lineStart.items.size()-1;j>=0;j--) {
					if (!(lineStart.items.get(j) instanceof TextStyle) || !((TextStyle) lineStart.items.get(j)).isSameAs(current)) {
						stop=true;
						break;
					}
					if(updateSelection) {
						start.row = i;
						start.item = j;
						start.charOffset = 0;
					}
					list.add(0, lineStart.items.get(j));
				} 
				if(stop) break;
			}
		}
		list.add(current);
		// search forward
		if (caret.item == getCurrentRow().items.size() - 1 && caret.row < lines.size() - 1) {
			boolean stop=false;
			for (int i = caret.row + 1; i < lines.size(); i++) {
				TextLine lineNext = (TextLine) lines.get(i);
				if (lineNext.paragraph != currentParagraph || lineNext.items.size()<=0) 
					break;
				for (int j=0;j<lineNext.items.size();j++) {
					if (!(lineNext.items.get(j) instanceof TextStyle) || !((TextStyle) lineNext.items.get(j)).isSameAs(current)) {
						stop=true;
						break;
					}
					if(updateSelection) {
						end.row = i;
						end.item = j;
						end.charOffset = ((TextStyle) lineNext.items.get(j)).attrs.text.length();
					}
					list.add(lineNext.items.get(j));
				} 
				if(stop) break;
			}
		}		
		if(updateSelection) {
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<list.size();i++) {
				sb.append(((TextStyle)list.get(i)).attrs.text);
			}
			String text=sb.toString();
			boolean expanded=true;
			
			// Expressions are tried in this order: {%...%}, then ${...}, then $[...]; the first
			// one enclosing the caret narrows start and end to it.
			if(!selectDelimitedRange(text, "{%", "%}", start, end) && !selectDelimitedRange(text, "${", "}", start, end)) {
				expanded=selectDelimitedRange(text, "$[", "]", start, end);    
			}
			// Without expand, the result is the whole run or the narrowed expression. With expand
			// and no enclosing expression, only the one character after the caret is selected.
			if(!expand) {
				setSelection(start, end);
			} else {
				if(expanded) {
					setSelection(start, end);
				} else {
					start.copyFrom(caret);
					end.copyFrom(caret);
					end.charOffset++;
					setSelection(start, end);
				}
			}
			repaint();
		}
		return list;
	}

	/**
	 * Finds the caret's position in the joined text by adding run lengths from start up to the
	 * caret. It then walks the prefix/suffix pairs from left to right while a pair begins at or
	 * before that position. The first pair whose prefix start is strictly before the caret and
	 * whose suffix end is after it sets start and end. In "ab${cd}e" with the caret at 4, from=2
	 * and to=6, so 2..7 ("${cd}") is selected.
	 */
	private boolean selectDelimitedRange(String text, String prefix, String surfix, Caret start, Caret end) {
		//判断在表达式内
		boolean expanded=false;
		int from=text.indexOf(prefix);
		int to=text.indexOf(surfix, from);
		if(from>=0 && to>0) {
			//find caret position
			int pos=0;
			for(int row=start.row;row<=caret.row;row++) {
				TextLine sel=(TextLine)lines.get(row);
				for(int i=row==start.row?start.item:0;i<(row==caret.row?caret.item+1:sel.items.size());i++) {
					if(row>=caret.row && i>=caret.item) {
						pos+=caret.charOffset;
						break;
					}
					pos+=((TextStyle)sel.items.get(i)).attrs.text.length();
				}
			}
			//选取其中
			while(from>=0 && to>0 && pos>=from) {
				if(pos>from && pos<to+surfix.length()) {
					expanded=true;
					int charPos=0;
					for(int row=start.row;row<=end.row;row++) {
						TextLine sel=(TextLine)lines.get(row);
						for(int i=row==start.row?start.item:0;i<(row==end.row?end.item+1:sel.items.size());i++) {
							if(row==end.row && i==end.item) {
								if(charPos<from && charPos+end.charOffset>from) start.copyFrom(new Caret(row, i, from-charPos));
								if(charPos<to+surfix.length() && charPos+end.charOffset>to+1) end.copyFrom(new Caret(row, i, to+surfix.length()-charPos));
								else charPos+=end.charOffset;
								break;
							}
							int len=((TextStyle)sel.items.get(i)).attrs.text.length();
							if(charPos<from && charPos+len>from) start.copyFrom(new Caret(row, i, from-charPos));
							if(charPos<to && charPos+len>to+1) {
								end.copyFrom(new Caret(row, i, to+surfix.length()-charPos));
								break;
							} else {
								charPos+=len;
							}
						}
					}
					break;
				} else {
					// The caret is not inside this pair, so the search moves to the next prefix
					// after its suffix.
					from=text.indexOf(prefix, to+surfix.length());
					to=text.indexOf(surfix, from);
				}
			}
		}
		return expanded;
	}
	
	/**
	 * Applies a paragraph property. "breakPage" always goes to the current paragraph. Otherwise it
	 * goes to the paragraphs of the selected rows, and then to the paragraphs of selected floats;
	 * only when there are neither does the caret's paragraph get it.
	 */
	public void applyPropertyToCurrent(String name, Object value) {
		if(name.equals("breakPage")) {
			getCurrentRow().paragraph.setPageBreak(Boolean.valueOf(value.toString()).booleanValue());
			syncParagraph();
		} else {
			boolean done=false;
			if(selection.hasSelection()) {
				done=true;
				Point start=getPointOfCaret(selection.start);
				Point end=getPointOfCaret(selection.end);
				// Each row's paragraph is set and laid out again in turn; the selection is saved
				// as points first because this changes the lines.
				for(int i=selection.start.row;i<=selection.end.row&&i<lines.size();i++) {
					TextLine line=(TextLine)lines.get(i);
					applyParagraphProperty(line.paragraph, name, value);
					relayoutParagraph(line.paragraph);
				}
				setSelection(getCaretFromPoint(start), getCaretFromPoint(end));
				caret.copyFrom(selection.start);
			}
			for(int i=0;i<floatShapes.size();i++) {
				Shape2 shape=(Shape2)floatShapes.get(i);
				if(shape.selected) {
					done=true;
					shape.applyPropertyToParagraphs(name, value);
				}
			}

			if(!done) {
				applyParagraphProperty(getCurrentRow().paragraph, name, value);
				syncParagraph();
			}
		}
		repaint();
	}
	
	/**
	 * Sets the value as a character attribute on every item: setAttribute on runs, applyStyle on
	 * inline shapes. It then rebuilds with refreshAll.
	 */
	public void applyPropertyToAllParagraphs(String name, Object value) {
		for(int i=0;i<lines.size();i++) {
			TextLine line=(TextLine)lines.get(i);
			for(int j=0;j<line.items.size();j++) {
				Object current=line.items.get(j);
				if(current instanceof Shape2) ((Shape2)current).applyStyle(name, value);
				else ((TextStyle)current).setAttribute(name, value);
			}
		}
		refreshAll();
		repaint();
	}
	
	/**
	 * Clears the old marks, orders the two carets, stores them, then marks each item in the range.
	 * A shape at the start counts only when the caret is before it (offset 0), a shape at the end
	 * only when the caret is after it (offset 1), and within a single item a shape counts when the
	 * offsets differ.
	 */
	protected void setSelection(Caret start, Caret end) {
		clearSelection();
		if(start.compareTo(end)>0) {
			Caret temp=end;
			end=start;
			start=temp;
		}
		selection.start.copyFrom(start);
		selection.end.copyFrom(end);
		if(start.row != end.row) { //cross lines
			TextLine startLine = (TextLine)lines.get(start.row); 
			Object startItem=startLine.items.get(start.item);
			if(startItem instanceof Shape2) {
				((Shape2)startItem).selected=start.charOffset==0;
			} else {
				((TextStyle)startItem).selectFrom(start.charOffset);
			}
			for(int i=start.item+1;i<startLine.items.size();i++) {
				Object current=startLine.items.get(i);
				if(current instanceof Shape2) ((Shape2)current).selected=true;
				else ((TextStyle)current).selectAll();
			}
			for(int i=start.row+1;i<end.row;i++) {
				TextLine intermediateLine = (TextLine)lines.get(i);
				for(int j=0;j<intermediateLine.items.size();j++) {
					Object current=intermediateLine.items.get(j);
					if(current instanceof Shape2) ((Shape2)current).selected=true;
					else ((TextStyle)current).selectAll();
				}
			}
			TextLine endLine = (TextLine)lines.get(end.row);
			for(int j=0;j<end.item;j++) {
				Object current=endLine.items.get(j);
				if(current instanceof Shape2) ((Shape2)current).selected=true;
				else ((TextStyle)current).selectAll();
			}
			startItem=endLine.items.get(end.item);
			if(startItem instanceof Shape2) {
				((Shape2)startItem).selected=end.charOffset==1;
			} else {
				((TextStyle)startItem).setSelection(0, end.charOffset);
			}
		} else { //in same line
			if(start.item != end.item) { //cross items
				TextLine intermediateLine = (TextLine)lines.get(start.row); 
				Object startItem=intermediateLine.items.get(start.item);
				if(startItem instanceof Shape2) {
					((Shape2)startItem).selected=start.charOffset==0;
				} else {
					((TextStyle)startItem).selectFrom(start.charOffset);
				}
				for(int i=start.item+1;i<end.item;i++) {
					Object current=intermediateLine.items.get(i);
					if(current instanceof Shape2) ((Shape2)current).selected=true;
					else ((TextStyle)current).selectAll();
				}
				Object current=intermediateLine.items.get(end.item);
				if(current instanceof Shape2) {
					((Shape2)current).selected=end.charOffset==1;
				} else {
					((TextStyle)current).setSelection(0, end.charOffset);
				}
			} else { //in same item
				TextLine intermediateLine = (TextLine)lines.get(start.row); 
				Object current=intermediateLine.items.get(start.item);
				if(current instanceof Shape2) {
					((Shape2)current).selected=start.charOffset!=end.charOffset;
				} else {
					((TextStyle)current).setSelection(start.charOffset, end.charOffset);
				}
			}
		}
	}
	
	/**
	 * Clears marks on the stored rows, bounded by the current line count since lines may have
	 * shrunk, then collapses the selection so that start equals end.
	 */
	private void clearSelection() {
		if(selection.hasSelection()) {
			for(int i=selection.start.row;i<=selection.end.row&&i<lines.size();i++) {
				TextLine intermediateLine = (TextLine)lines.get(i);
				for(int j=0;j<intermediateLine.items.size();j++) {
					Object current=intermediateLine.items.get(j);
					if(current instanceof Shape2) ((Shape2)current).selected=false;
					else ((TextStyle)current).clearSelection();
				}
			}
			selection.collapse();
		}
	}
	
	/**
	 * Marks every item and float and stores a selection from 0,0,0 to the end of the last line; it
	 * needs at least one line.
	 */
	public void selectAll() {
		for(int i=0;i<lines.size();i++) {
			TextLine line=(TextLine)lines.get(i);
			for(int j=0;j<line.items.size();j++) {
				Object current=line.items.get(j);
				if(current instanceof Shape2) ((Shape2)current).selected=true;
				else ((TextStyle)current).selectAll();
			}
		}
		selection.start.row=0;
		selection.start.item=0;
		selection.start.charOffset=0;
		selection.end.row=lines.size()-1;
		TextLine lastLine=(TextLine)lines.get(selection.end.row);
		selection.end.item=lastLine.items.size()-1;
		Object current=lastLine.items.get(selection.end.item);
		if(current instanceof Shape2) selection.end.charOffset=1;
		else selection.end.charOffset=((TextStyle)current).getText().length();
		for(int i=0;i<floatShapes.size();i++) {
			((Shape2)floatShapes.get(i)).selected=true; 
		}
		repaint();
	}
	
	/**
	 * Removes the selected range from the lines, then puts the caret and anchor at the start,
	 * syncs the paragraph and collapses the selection.
	 */
	public void deleteSelection() {
		if(selection.hasSelection()) {
			if(selection.start.row != selection.end.row) { //cross lines
				// Across lines: the first run keeps its head, a shape at the start goes only when
				// the caret was before it, and the rest of the first line is removed.
				int itemStart=selection.start.item+1; 
				TextLine lineStart = (TextLine)lines.get(selection.start.row);
				if(lineStart.items.get(selection.start.item) instanceof TextStyle) {
					TextStyle firstText = (TextStyle)lineStart.items.get(selection.start.item);
					firstText.setText(firstText.getText().substring(0, selection.start.charOffset));
					firstText.resetSelection();
					if(firstText.getText().length()==0) {
						// Does not remove the line; removeLine only moves selection.start to the
						// end of the previous item.
						removeLine(lineStart);
					}
				} else {
					if(selection.start.charOffset==0) {
						Shape2 current=(Shape2)lineStart.items.get(selection.start.item);
						lineStart.items.remove(selection.start.item);
						removeBackShape(current);
						itemStart--;
					}
				}
				while(itemStart<lineStart.items.size()) {
					if(lineStart.items.get(itemStart) instanceof Shape2) removeBackShape((Shape2)lineStart.items.get(itemStart));
					lineStart.items.remove(itemStart);
				}
				TextLine lineEnd = (TextLine)lines.get(selection.end.row);
				// When the emptied first line opens its paragraph, that paragraph takes the end
				// paragraph's format, since the end paragraph's text is what remains.
				if(lineStart.items.size()==1&&lineStart.items.get(0) instanceof TextStyle && ((TextStyle)lineStart.items.get(0)).attrs.text.length()==0 && (selection.start.row==0 || ((TextLine)lines.get(selection.start.row-1)).paragraph!=lineStart.paragraph)) {
					lineStart.paragraph.copyFormat(lineEnd.paragraph);
				}
				if(lineEnd.items.get(selection.end.item) instanceof TextStyle) {
					TextStyle lastText = (TextStyle)lineEnd.items.get(selection.end.item);
					lastText.setText(lastText.getText().substring(selection.end.charOffset));
					lastText.resetSelection();
				} else {
					if(selection.end.charOffset==1) {
						Shape2 current=(Shape2)lineEnd.items.get(selection.end.item);
						lineEnd.items.remove(selection.end.item);
						removeBackShape(current);
					}
				}
				// Removes the end line's items before the end item; index 0 is read each time
				// because the list shifts.
				for(int i=0;i<selection.end.item;i++) {
					if(lineEnd.items.get(0) instanceof Shape2) removeBackShape((Shape2)lineEnd.items.get(0));
					lineEnd.items.remove(0);
				}
				// The end paragraph disappears: its remaining items join the first line, and its
				// following lines are given to the first paragraph.
				paragraphs.remove(lineEnd.paragraph);
				
				lineStart.items.addAll(lineEnd.items);
				//following lines of the end paragraph join the start paragraph
				for(int k=selection.end.row+1;k<lines.size() && ((TextLine)lines.get(k)).paragraph==lineEnd.paragraph;k++) {
					((TextLine)lines.get(k)).paragraph=lineStart.paragraph;
				}
				//delete middle lines
				for(int i=selection.start.row+1;i<=selection.end.row;i++) {
					TextLine intermediateLine = (TextLine)lines.get(selection.start.row+1);
					paragraphs.remove(intermediateLine.paragraph);
					for(int j=0;j<intermediateLine.items.size();j++) {
						if(intermediateLine.items.get(j) instanceof Shape2 && i<selection.end.row) removeBackShape((Shape2)intermediateLine.items.get(j));
					}
					lines.remove(selection.start.row+1);
				}
			} else { //not cross lines
				TextLine line = (TextLine)lines.get(selection.start.row);
				// Within one line across items: when a shape at the start is removed, end.item and
				// j are decremented so they still point at the same items.
				if(selection.start.item != selection.end.item) {
					int j=selection.start.item+1;
					if(line.items.get(selection.start.item) instanceof TextStyle) {
						TextStyle firstText = (TextStyle)line.items.get(selection.start.item);
						firstText.setText(firstText.getText().substring(0, selection.start.charOffset));
						firstText.resetSelection();
						if(firstText.getText().length()==0) {
							removeLine(line);
						}
					} else {
						if(selection.start.charOffset==0) {
							Shape2 current=(Shape2)line.items.get(selection.start.item);
							line.items.remove(selection.start.item);
							removeBackShape(current);
							selection.end.item--;
							j--;
						}
					}
					if(line.items.get(selection.end.item) instanceof TextStyle) {
						TextStyle lastText = (TextStyle)line.items.get(selection.end.item);
						lastText.setText(lastText.getText().substring(selection.end.charOffset));
						lastText.resetSelection();
					} else {
						if(selection.end.charOffset>0) {
							Shape2 current=(Shape2)line.items.get(selection.end.item);
							line.items.remove(selection.end.item);
							removeBackShape(current);
						}
					}
					// Items between start and end are removed at the fixed index j while the list
					// shifts.
					for(int i=j;i<selection.end.item;i++) {
						if(line.items.get(j) instanceof Shape2) removeBackShape((Shape2)line.items.get(j));
						line.items.remove(j);
					}
				} else {
					//delete in one item
					if(line.items.get(selection.start.item) instanceof TextStyle) {
						TextStyle middleText = (TextStyle)line.items.get(selection.start.item);
						//make sure the range is valid
						if(selection.start.charOffset<0) selection.start.charOffset=0;
						if(selection.end.charOffset>middleText.getText().length()) selection.end.charOffset=middleText.getText().length();
						middleText.setText(middleText.getText().substring(0, selection.start.charOffset)+middleText.getText().substring(selection.end.charOffset)); //cut middle
						middleText.resetSelection();
						if(middleText.getText().length()==0) {
							removeLine(line);	
						}
					} else {
						Shape2 shape=(Shape2)line.items.get(selection.start.item);
						line.items.remove(selection.start.item);
						removeBackShape(shape);
						if(selection.end.item>=line.items.size()) selection.end.item=line.items.size()-1; 
						removeLine(line);	
					}
				}
			}
			//move caret to the selection start
			caret.copyFrom(selection.start);
			dragAnchor.copyFrom(caret);
			syncParagraph();
			selection.collapse();
			updateEditor();
		}
	}

	/**
	 * Moves selection.start to the end of the previous item: item 2 becomes 1, and if that is a
	 * run of length 5 the offset becomes 5. With no previous item it goes to 0,0.
	 */
	private void removeLine(TextLine line) {
		selection.start.item--;
		if(selection.start.item>=0) {
			if(selection.start.item<line.items.size()) { //switch to former item of removed one
				if(line.items.get(selection.start.item) instanceof TextStyle) {
					TextStyle textBox=(TextStyle)line.items.get(selection.start.item);
					selection.start.charOffset=textBox.attrs.text.length();
				} else selection.start.charOffset=1;
			}
		} else {
			selection.start.item=0;
			selection.start.charOffset=0;
		}
	}
	
	public void deleteAndRefresh() {
		deleteSelection();
		removeSelectedFloats();
		repaint();
	}

	/**
	 * A float is always at index i when removed, so i is stepped back only when something else now
	 * sits there. A HiddenShape, which removeFloat leaves listed, does not hold the loop in place.
	 */
	public void removeSelectedFloats() {
		for(int i=0;i<floatShapes.size();i++) {
			Shape2 shape=(Shape2)floatShapes.get(i);
			if(shape.selected) {
				removeFloat(shape);
				if(i>=floatShapes.size() || floatShapes.get(i)!=shape) i--;
			}
		}
	}

	/**
	 * Builds a detached Shape2 named "__blank" (200x200, no color, autosize) holding copies of the
	 * selection. For text, each touched paragraph becomes a new ChildLayer with copied format, and
	 * the first and last runs are trimmed at the selection offsets. For shapes, the selected
	 * floats are cloned and placed relative to the selection.
	 */
	public Shape2 createSelectionFrame(Document2 dm, boolean isText, boolean isShapes) {
		Document2 model=new Document2();
		Shape2 shape=new Shape2(context, new PropertyMap(model));
		shape.model.name="__blank";
		shape.paragraphs.clear();
		shape.setSize(200, 200);
		shape.model.color=null;
		
		if(isText && selection.hasSelection()) {
			Caret start=selection.start;
			Caret end=selection.end;
			if(start.row!=end.row) { //cross lines
				TextLine line = (TextLine)lines.get(start.row);
				//first paragraph
				ChildLayer childLayer=new ChildLayer(context, newDocumentModel());
				childLayer.copyFormat(line.paragraph);
				shape.paragraphs.add(childLayer);
				ChildLayer current=line.paragraph;
				Object obj=line.items.get(start.item);
				if(obj instanceof Shape2) {
					childLayer.items.add(((Shape2)obj).clone());
				} else {
					TextStyle text=new TextStyle((TextStyle)obj);
					text.setText(((TextStyle)obj).getText().substring(start.charOffset));
					childLayer.items.add(text);
				}
				for(int i=start.item+1;i<line.items.size();i++) {
					obj=line.items.get(i);
					if(obj instanceof Shape2) {
						childLayer.items.add(((Shape2)obj).clone());
					} else {
						childLayer.items.add(((TextStyle)obj).clone());
					}
				}
				//intermediate paragraphs
				for(int i=start.row+1;i<end.row;i++) {
					line = (TextLine)lines.get(i);
					// A new paragraph starts in the copy whenever a line belongs to a different
					// source paragraph than the line before it.
					if(line.paragraph!=current) {
						//new paragraph
						childLayer=new ChildLayer(context, newDocumentModel());
						childLayer.copyFormat(line.paragraph);
						shape.paragraphs.add(childLayer);
						current=line.paragraph;
					}
					for(int j=0;j<line.items.size();j++) {
						obj=line.items.get(j);
						if(obj instanceof Shape2) {
							childLayer.items.add(((Shape2)obj).clone());
						} else {
							childLayer.items.add(((TextStyle)obj).clone());
						}
					}
				}
				//last paragraph
				line = (TextLine)lines.get(end.row);
				if(line.paragraph!=current) {
					//new paragraph
					childLayer=new ChildLayer(context, newDocumentModel());
					childLayer.copyFormat(line.paragraph);
					shape.paragraphs.add(childLayer);
				}
				for(int j=0;j<end.item;j++) {
					obj=line.items.get(j);
					if(obj instanceof Shape2) {
						childLayer.items.add(((Shape2)obj).clone());
					} else {
						childLayer.items.add(((TextStyle)obj).clone());
					} 
				}
				obj=line.items.get(end.item);
				if(obj instanceof Shape2) {
					childLayer.items.add(((Shape2)obj).clone());
				} else {
					TextStyle text=new TextStyle((TextStyle)obj);
					text.setText(((TextStyle)obj).getText().substring(0, end.charOffset));
					childLayer.items.add(text);
				}
			} else { //same line
				if(start.item!=end.item) {
					TextLine line = (TextLine)lines.get(start.row);
					//new paragraph
					ChildLayer childLayer=new ChildLayer(context, newDocumentModel());
					childLayer.copyFormat(line.paragraph);
					shape.paragraphs.add(childLayer);
					Object obj=line.items.get(start.item);
					if(obj instanceof Shape2) {
						childLayer.items.add(((Shape2)obj).clone());
					} else {
						TextStyle text=new TextStyle((TextStyle)obj);
						text.setText(((TextStyle)obj).getText().substring(start.charOffset));
						childLayer.items.add(text);
					}
					for(int i=start.item+1;i<end.item;i++) {
						obj=line.items.get(i);
						if(obj instanceof Shape2) {
							childLayer.items.add(((Shape2)obj).clone());
						} else {
							childLayer.items.add(((TextStyle)obj).clone());
						}
					}
					obj=line.items.get(end.item);
					if(obj instanceof Shape2) {
						childLayer.items.add(((Shape2)obj).clone());
					} else {
						TextStyle text=new TextStyle((TextStyle)obj);
						text.setText(((TextStyle)obj).getText().substring(0, end.charOffset));
						childLayer.items.add(text);
					} 
				} else {
					TextLine line = (TextLine)lines.get(start.row);
					//new paragraph
					ChildLayer childLayer=new ChildLayer(context, newDocumentModel());
					childLayer.copyFormat(line.paragraph);
					shape.paragraphs.add(childLayer);
					Object obj=line.items.get(start.item);
					if(obj instanceof Shape2) {
						childLayer.items.add(((Shape2)obj).clone());
					} else {
						TextStyle text=new TextStyle((TextStyle)obj);
						String textValue=((TextStyle)obj).getText();
						// The single-item text is trimmed only when both offsets are within the
						// text; otherwise the whole copied run is kept.
						if(start.charOffset<textValue.length()&&end.charOffset<=textValue.length())
							text.setText(textValue.substring(start.charOffset, end.charOffset));
						childLayer.items.add(text);
					} 
				}
			}
		}
		if(isShapes) {
			Rectangle movedSelection=getSelectionBounds();
			for(int i=0;i<floatShapes.size();i++) {
				Shape2 s=(Shape2)floatShapes.get(i);
				if(s.selected) {
					Shape2 clone=cloneShape((Shape2)s.clone());
					// getSelectionBounds is inset by the pad, so the pad is added back: a float at
					// x 96 with bounds x 100 and pad 4 lands at 0.
					clone.setLocation(s.getLocation().x-movedSelection.x+context.getPad(), s.getLocation().y-movedSelection.y+context.getPad());
					shape.floatShapes.add(clone);
				}
			}
		}
		Shape2.assignOwner(shape, model);
		shape.model.sizeMode="autosize";
		return shape;
	}

	public Shape2 extractSelection(boolean isText, boolean isShapes) {
		return createSelectionFrame(new Document2(), isText, isShapes);
	}
	
	/**
	 * Copies the selection to the system clipboard in a chosen format: text, SVG, JSON, an image,
	 * a PNG data URL, or by default the KeywordBuilder output. "xdoc" is handed to
	 * HtmlConverterHelper.copyDocument, and nothing is placed here, since both content and image
	 * stay null.
	 */
	public void copyAs(String ext) {
		PropertyMap frameModel=(PropertyMap)extractSelection(true, true).syncModel();
		frameModel.layout();
		BufferedImage image=null;
		String content=null;
		if(ext.equals("txt")) {
			content=frameModel.toString();
		} else if(ext.equals("xdoc")) {
			Document2 document=new Document2();
			document.properties.put("title", Messages.get("swing.Copy"));
			document.properties.put("author", context.userName);
			document.properties.put("createDate", DateUtil.dateTime());
			document.blocks.addAll(frameModel.getBody());
			document.shapes.addAll(frameModel.getFloats());
			HtmlConverterHelper.copyDocument(document);
		} else if(ext.equals("svg")) {
			try {
				// SVG needs the "fgio" library; if it is missing, an error dialog shows and
				// nothing is copied.
				ClsUtil.checkLib("fgio");
				content=PrintRenderer.toSvg(frameModel);
			} catch(HgException e) {
				DialogUtil.showError(context, e);
			}
		} else if(ext.equals("json")) {
			content=JsonCodec.toJson(frameModel);
		} else if(ext.equals("img")) {
			image=PropertyMap.toImage(frameModel);
		} else if(ext.equals("imguri")) {
			content=ImageLoader.toPngDataUrl((Image)PropertyMap.toImage(frameModel));    
		} else {
			content=KeywordBuilder.build(frameModel);
		}
		if(content!=null) Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(content), null);
		else if(image!=null) Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
	}
	
	/**
	 * Copies the selected text and floats through DocTransfer.
	 */
	public void copyAsDocument() {
		DocTransfer.copyToClipboard((PropertyMap)extractSelection(true, true).syncModel());
	}
	
	protected Shape2 cloneShape(Shape2 clone) {
		return (Shape2)clone.clone();
	}

	/**
	 * Pastes a shape's paragraphs at the caret and its floats relative to position. The caret
	 * leaves any expression first, unless the pasted content is one run with the same format and
	 * no "{%" or "%}". A paste mark keeps track of where the caret should end up.
	 */
	public void pasteShape(Shape2 newShape, Point position) {
		Object current=getCurrentItem();
		if(current instanceof TextStyle) {
			boolean moveOut=true;
			if(newShape.floatShapes.size()==0) {
				if(newShape.paragraphs.size()==1) {
					if(((ChildLayer)newShape.paragraphs.get(0)).items.size()==1) {
						if(((ChildLayer)newShape.paragraphs.get(0)).items.get(0) instanceof TextStyle) {
							TextRun format=((TextStyle)((ChildLayer)newShape.paragraphs.get(0)).items.get(0)).attrs;
							if(((TextStyle)((ChildLayer)newShape.paragraphs.get(0)).items.get(0)).isSameAs((TextStyle)current) && format.text.indexOf("{%")<0 && format.text.indexOf("%}")<0) moveOut=false;
						}
					}
				}
			}
			if(moveOut) moveCaretOutOfExpression((TextStyle)current);
		}
		//text content
		if(newShape.hasText2()) {
			insertPasteMark();
			TextLine line=getCurrentRow();
			// When the current paragraph is just one empty run, it is replaced: one new line per
			// pasted paragraph is inserted after the current line, in reverse so they end up in
			// order. The last one also takes the current line's items, including the mark, and the
			// old line is removed.
			if(line.paragraph.items.size()==1 && line.paragraph.items.get(0) instanceof TextStyle && ((TextStyle)line.paragraph.items.get(0)).attrs.text.length()==0) {
				int start=paragraphs.indexOf(line.paragraph);
				if(start>=0) paragraphs.remove(start);
				for(int i=newShape.paragraphs.size()-1;i>=0;i--) {
					ChildLayer childLayer=(ChildLayer)newShape.paragraphs.get(i);
					ChildLayer newParagraph=new ChildLayer(context, newDocumentModel());
					newParagraph.copyFormat(childLayer);
					TextLine newLine=new TextLine(newParagraph);
					for(int j=0;j<childLayer.items.size();j++) {
						Object current2=childLayer.items.get(j);
						if(current2 instanceof TextStyle) newLine.items.add(((TextStyle)current2).clone());
						else {
							Shape2 shape=(Shape2)((Shape2)current2).clone();
							addBackShape(shape);
							newLine.items.add(shape);
						}
					}
					if(i==newShape.paragraphs.size()-1) {
						newLine.items.addAll(line.items);
					}
					lines.add(line.index+1, newLine);
				}
				lines.remove(line.index);
				if(newShape.paragraphs.size()==1) {
					syncParagraph();
				} else {
					refreshAll();
				}
			} else if(newShape.paragraphs.size()==1) { //insert
				ChildLayer newParagraph=(ChildLayer)newShape.paragraphs.get(0);
				Object current2=getCurrentItem();
				int itemPadding=0;
				// Between characters, insertPasteMark already split the run, so the split here
				// adds an empty run. The pasted items then go in from caret.item+1, ahead of the
				// empty run and the mark, so the mark ends right after them.
				if(caret.charOffset>0) {
					if(current2 instanceof TextStyle) {
						TextStyle tb=(TextStyle)current2;
						TextStyle currentLast=new TextStyle(tb); 
						currentLast.setText(tb.getText().substring(caret.charOffset));
						tb.setText(tb.getText().substring(0, caret.charOffset));
						line.items.add(caret.item+1, currentLast);
					}
					itemPadding=1;
				}
				for(int j=0;j<newParagraph.items.size();j++) {
					Object item=newParagraph.items.get(j);
					if(item instanceof TextStyle) line.items.add(caret.item+j+itemPadding, ((TextStyle)item).clone());
					else {
						Shape2 shape=(Shape2)((Shape2)item).clone();
						addBackShape(shape);
						line.items.add(caret.item+j+itemPadding, shape);
					}
				}
				syncParagraph();
			} else {
				//start
				ChildLayer splitParagraph=new ChildLayer(context, newDocumentModel());
				ChildLayer current2=line.paragraph;
				TextLine lineStart=new TextLine(splitParagraph);
				lineStart.items=line.splitAt(caret.item, caret.charOffset);
				ChildLayer newParagraph=(ChildLayer)newShape.paragraphs.get(0);
				for(int j=0;j<newParagraph.items.size();j++) {
					Object item=newParagraph.items.get(j);
					if(item instanceof TextStyle) line.items.add(caret.item+j+1, ((TextStyle)item).clone());
					else {
						Shape2 shape=(Shape2)((Shape2)item).clone();
						addBackShape(shape);
						line.items.add(caret.item+j+1, shape);
					}
				}
				if(current instanceof Shape2 && caret.charOffset==0) line.items.remove(caret.item);
				//end
				newParagraph=(ChildLayer)newShape.paragraphs.get(newShape.paragraphs.size()-1);
				for(int j=0;j<newParagraph.items.size();j++) {
					Object item=newParagraph.items.get(j);
					if(item instanceof TextStyle) lineStart.items.add(j, ((TextStyle)item).clone());
					else {
						Shape2 shape=(Shape2)((Shape2)item).clone();
						addBackShape(shape);
						lineStart.items.add(j, shape);
					}
				}
				lines.add(line.index+1, lineStart); 
				//following lines of the split paragraph
				for(int k=line.index+2;k<lines.size();k++) {
					TextLine cursorDown = (TextLine)lines.get(k);
					if(cursorDown.paragraph.equals(current2)) {
						cursorDown.paragraph=splitParagraph;
					} else break;
				}
				
				//middle
				for(int i=newShape.paragraphs.size()-2;i>0;i--) {
					ChildLayer childLayer=(ChildLayer)newShape.paragraphs.get(i);
					ChildLayer newParagraph2=new ChildLayer(context, newDocumentModel());
					newParagraph2.copyFormat(childLayer);
					TextLine newLine=new TextLine(newParagraph2);
					for(int j=0;j<childLayer.items.size();j++) {
						Object item=childLayer.items.get(j);
						if(item instanceof TextStyle) newLine.items.add(((TextStyle)item).clone());
						else {
							Shape2 shape=(Shape2)((Shape2)item).clone();
							addBackShape(shape);
							newLine.items.add(shape);
						}
					}
					lines.add(line.index+1, newLine);
				}
				refreshAll();
			}
			// Places the caret where the mark ended up and removes the mark.
			selectPasteMark();
		}
		//shapes
		for(int i=0;i<newShape.floatShapes.size();i++) {
			Shape2 shape=(Shape2)newShape.floatShapes.get(i);
			// The float's stored location is shifted by position before it is cloned, selected and
			// added.
			shape.setLocation(shape.getLocation().x+position.x, shape.getLocation().y+position.y);
			Shape2 clone=(Shape2)shape.clone();
			clone.selected=true;
			addFloat(clone);
		}
		repaint();
	}

	/**
	 * Searches from the caret row for the mark and removes it from its line and its paragraph. The
	 * caret goes to the end of the item before it, the start of the item after it, or a new empty
	 * run when the line is left empty.
	 */
	private void selectPasteMark() {
		boolean found=false;
		for(int i=caret.row;i<lines.size();i++) {
			TextLine line = (TextLine)lines.get(i);
			for(int j=0;j<line.items.size();j++) {
				if(line.items.get(j) instanceof Shape2 && ((Shape2)line.items.get(j)).getName().equals(PASTE_MARK)) {
					caret.row=i;
					line.items.remove(j);
					if(j>0) {
						caret.item=j-1;
						Object item=line.items.get(j-1);
						if(item instanceof TextStyle) caret.charOffset=((TextStyle)item).attrs.text.length();
						else caret.charOffset=1;
					} else {
						if(line.items.size()>0) {
							caret.item=j;
							caret.charOffset=0;
						} else {
							line.items.add(new TextStyle(line.paragraph));
							caret.item=0;
							caret.charOffset=0;
						}
					}
					//remove mark from paragraph
					for(int k=0;k<line.paragraph.items.size();k++) {
						if(line.paragraph.items.get(k) instanceof Shape2 && ((Shape2)line.paragraph.items.get(k)).getName().equals(PASTE_MARK)) {
							line.paragraph.items.remove(k);
							break;
						}
					}
					found=true;
					break;
				}
			}
			if(found) break;
		}
	}

	/**
	 * Splits the run at the caret and puts a mark between head and tail; the component is four
	 * pads square while its model size is 0.
	 */
	private void insertPasteMark() {
		PropertyMap markModel=new PropertyMap(newDocumentModel());
		markModel.width=0;
		markModel.height=0;
		markModel.name=PASTE_MARK;
		Shape2 mark = new Shape2(context, markModel);
		mark.setSize(context.getPad()*4, context.getPad()*4);
		TextLine line=getCurrentRow();
		if(caret.charOffset>0) {
			Object current2=getCurrentItem();
			if(current2 instanceof TextStyle) {
				TextStyle tb=(TextStyle)current2;
				TextStyle currentLast=new TextStyle(tb); 
				currentLast.setText(tb.getText().substring(caret.charOffset));
				tb.setText(tb.getText().substring(0, caret.charOffset));
				line.items.add(caret.item+1, currentLast);
			}
		}
		line.items.add(caret.item+1, mark);
	}

	/**
	 * Pastes plain text at the caret, one paragraph per line. String.split drops trailing empty
	 * strings, so "a\n" is one line, and "\n" alone gives no lines and pastes nothing.
	 */
	protected void pasteText(String text) {
		String[] texts=text.split("\n");
		if(texts.length==0) return;
		TextLine line=getCurrentRow();
		insertPasteMark();
		if(texts.length==1) { //insert in one line
			Object current=getCurrentItem();
			if(current instanceof TextStyle) {
				// Text containing a brace first moves the caret out of any expression.
				if(text.indexOf("{")>=0||text.indexOf("}")>=0) moveCaretOutOfExpression((TextStyle)current);
				((TextStyle)current).insertText(caret.charOffset, text);
			} else {
				// On a shape, the text becomes a new run with the toolbar's format, placed before
				// or after the shape by charOffset.
				TextRun run=new TextRun(newDocumentModel());
				run.text=text;
				TextStyle tb = new TextStyle(line.paragraph, run);
				context.formatBar.applyFormat(tb);
				line.items.add(caret.item+caret.charOffset, tb);
			}
			syncParagraph();
		} else { //insert in more than one line
			//start 
			ChildLayer newParagraph=new ChildLayer(context, newDocumentModel());
			context.paragraphBar.applyTo(newParagraph);
			ChildLayer current2=line.paragraph;
			TextLine lineStart=new TextLine(newParagraph);
			lineStart.items=line.splitAt(caret.item, caret.charOffset);
			TextRun run=new TextRun(newDocumentModel());
			run.text=texts[0];
			TextStyle tb=new TextStyle(newParagraph, run);
			context.formatBar.applyFormat(tb);
			line.items.add(tb);
			if(getCurrentItem() instanceof Shape2 && caret.charOffset==0) line.items.remove(caret.item);
			
			//end
			run=new TextRun(newDocumentModel());
			run.text=texts[texts.length-1];
			tb=new TextStyle(newParagraph, run);
			context.formatBar.applyFormat(tb);
			lineStart.items.add(0, tb);
			lines.add(line.index+1, lineStart); 
			//following lines of the split paragraph
			for(int k=line.index+2;k<lines.size();k++) {
				TextLine cursorDown = (TextLine)lines.get(k);
				if(cursorDown.paragraph.equals(current2)) {
					cursorDown.paragraph=newParagraph;
				} else break;
			}
			
			//middle
			for(int i=texts.length-2;i>0;i--) {
				ChildLayer middleParagraph=new ChildLayer(context, newDocumentModel());
				context.paragraphBar.applyTo(middleParagraph);
				TextLine newLine=new TextLine(middleParagraph);
				run=new TextRun(newDocumentModel());
				run.text=texts[i];
				tb=new TextStyle(middleParagraph, run);
				context.formatBar.applyFormat(tb);
				newLine.items.add(tb);
				lines.add(line.index+1, newLine);
			}
			refreshAll();
		}
		selectPasteMark();
		repaint();
	}

	/**
	 * Inserts an image at the caret. The image is copied into an ARGB buffer, and the source is
	 * the resolved file path or, without a file name, an inline PNG data URL. The model size
	 * starts at the image's pixel size and is fitted to the page, and the component bounds add the
	 * pad border around the converted size.
	 */
	protected void pasteImage(Image image, String fileName) {
		ImageBox shapeModel=new ImageBox(newDocumentModel());
		BufferedImage faImage = new BufferedImage(image.getWidth(null),
				image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		faImage.getGraphics().drawImage(image, 0, 0, null);
		faImage.getGraphics().dispose();
		if(fileName.length()>0) {
			shapeModel.src = ImageLoader.resolvePath(fileName);
		} else {
			shapeModel.src=ImageLoader.toPngDataUrl((Image)faImage);
		}
		shapeModel.width = image.getWidth(null);
		shapeModel.height = image.getHeight(null);
		PageLayout pageSize=shapeModel.document.getPageLayout();
		PropertyMap.fitToPage(shapeModel, pageSize.width, pageSize.height);
		FilledRect shape = new FilledRect(context, shapeModel);
		int width=shapeModel.width;
		int height=shapeModel.height;
		Point location = getPointOf(caret);
		shape.setBounds(location.x-context.getPad(), location.y-context.getPad(), context.toPixels((double)width)+context.getPad()*2, context.toPixels((double)height)+context.getPad()*2);
		context.addElement(shape);
		insertComponent(shape);
	}
	
	/**
	 * Restricted contexts get five choices; others get seven, adding open and
	 * create-from-template. The returned index matches the branches in pasteFile, and -1 is not
	 * stored, so cancelling keeps the previous default.
	 */
	private static int askPasteOption(Editor context, String srcFile) {
		int result;
		if(!context.isRestricted()) {
			result = DialogUtil.select(null, Messages.get("swing.Paste")+":"+Base64Util.encode(srcFile),
					new String[]{Messages.get("doc.POPaste"), Messages.get("doc.POLinkCDoc"), Messages.get("doc.POEmbedCDoc"), Messages.get("doc.POLinkApp"), Messages.get("doc.POEmbedApp"), Messages.get("doc.POOpen"), Messages.get("doc.POTempCreate")}, lastPasteChoice);
		} else {
			result = DialogUtil.select(null, Messages.get("swing.Paste")+":"+Base64Util.encode(srcFile),
					new String[]{Messages.get("doc.POPaste"), Messages.get("doc.POLinkCDoc"), Messages.get("doc.POEmbedCDoc"), Messages.get("doc.POLinkApp"), Messages.get("doc.POEmbedApp")}, lastPasteChoice);
		}
		if(result!=-1) lastPasteChoice=result;
		return result;
	}

	/**
	 * Directories paste their path as text. Files are handled by extension (lowercased text after
	 * the last dot; none when the name has no dot or starts with one): readable image types as
	 * images, known document types through the paste dialog, and anything else as text after
	 * confirmation. onPasteGap runs between entries.
	 */
	protected void pasteFiles(List files) {
		for(int i=0;i<files.size();i++) {
			File file = (File)files.get(i);
			if(file.isDirectory()) {
				pasteText(file.getPath());
				if(i<files.size()-1) onPasteGap();
			} else {
				String fileType="";
				if(file.getName().indexOf(".")>0) {
					fileType=file.getName().substring(file.getName().lastIndexOf(".")+ 1).toLowerCase();
				}
				Iterator imageReaders=ImageIO.getImageReadersByFormatName(fileType);
				// A PNG carrying a readable document is not pasted as an image and goes on to the
				// extension check.
				if(imageReaders.hasNext() && !canReadPng(file)) {
					try {
						pasteImage(ImageIO.read(file), file.getPath());
					} catch(Exception e) {
						DialogUtil.showError(null, e);
					}
				} else if(HeadingUtil.isKnownExtension(fileType)) {
					try {
						Point location = getPointOf(caret);
						pasteFile(file.getPath(), location);
					} catch(Exception e) {
						DialogUtil.showError(null, e);
					}
				} else if(JOptionPane.showConfirmDialog(null, Messages.format("doc.PasteAsText", file.getPath()), Messages.get("swing.Paste"), JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
					try {
						BufferedReader reader=new BufferedReader(HttpUtil.openReader(new FileInputStream(file)));
						StringBuffer sb=new StringBuffer();
						String line;
						while((line = reader.readLine()) != null) {
							if(sb.length()>0) sb.append("\n");
							sb.append(line);
							// Reading stops once the text passes 1048576 characters; what was read
							// so far is still pasted.
							if(sb.length()>1048576) { //too long
								break;
							}
						}
						reader.close();
						pasteText(sb.toString());
					} catch(Exception e) {
						DialogUtil.showError(e);
					}
				}
				if(i<files.size()-1) onPasteGap();
			}
		}
	}

	//true for a png which carries a readable document
	private boolean canReadPng(File file) {
		// Any read failure counts as false, and the stream is closed in every case.
		if(file.getName().toLowerCase().endsWith(".png")) {
			FileInputStream is=null;
			try {
				is=new FileInputStream(file);
				ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName("png").next();
				reader.setInput(ImageIO.createImageInputStream(is), true);
				return DocExporter.readEmbeddedXdoc(reader)!=null;
			} catch(Exception e1) {
			} finally {
				if(is!=null) {
					try {
						is.close();
					} catch(IOException e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Acts on the dialog choice. Choice 0 launches a paste, 1 and 3 link the file by path in an
	 * action shape, and 2 and 4 embed the opened document; 3 and 4 also set "__report2". Choice 5
	 * opens the path and choice 6 opens it as a document. The action shapes are 120x160 at the
	 * given position.
	 */
	private void pasteFile(String path, Point position) throws Exception {
		int result=askPasteOption(context, path);
		if(result==0) {
			launchPaste(path, position);
		} else if(result==1 || result==3) {
			EditAction comp=new EditAction(newDocumentModel());
			comp.path=path;
			comp.display="content";
			if(result==3) comp.kind="__report2";
			comp.left=position.x;
			comp.top=position.y;
			comp.width=120;
			comp.height=160;
			FilledOval call=new FilledOval(context, comp);
			context.addElement(call);
			insertComponent(call);
		} else if(result==2 || result==4) {
			EditAction comp=new EditAction(newDocumentModel());
			comp.document = HeadingUtil.openDoc(path);
			comp.display="content";
			if(result==4) comp.kind="__report2";
			comp.left=position.x;
			comp.top=position.y;
			comp.width=120;
			comp.height=160;
			FilledOval call=new FilledOval(context, comp);
			context.addElement(call);
			insertComponent(call);
		} else if(result==5) {
			context.open(path, "");
		} else if(result==6) {
			context.openDocument(path, "", true);
		}
	}
	
	public void paste() {
		pasteAt(getCaretPoint());
	}

	public Point getCaretPoint() {
		return getPointOf(caret);
	}
	
	public void pasteAt(Point caretPoint) {
		// The selection is removed first, so pasted content replaces it.
		deleteSelection();
		pasteTransferable(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null), caretPoint);
	}
	
	/**
	 * Pastes clipboard or drop data. Passes run in order, and each stops at its first match: this
	 * editor's own flavors and file lists; then HTML or RTF; then URLs; then plain strings and
	 * images. context.changed() runs only if the root view is still the same, so a paste that
	 * opened another document does not mark it.
	 */
	public void pasteTransferable(Transferable content, Point caretPoint) {
		clearOtherSelections(null);
		PaddedBox page = context.getRootView();
		try {
			DataFlavor[] flavors = content.getTransferDataFlavors();
			boolean pasted=false;
			for(int i=0;i<flavors.length;i++) {
				if(flavors[i]==ClipFlavors.DRAG_SHAPE||flavors[i]==ClipFlavors.SHAPE) {
					//shape 
					Shape2 newShape=new Shape2(context, HeadingUtil.parseBox(newDocumentModel(), 
							content.getTransferData(flavors[i]).toString()));
					pasteShape(newShape, caretPoint);
					pasted=true;
					break;
				}
				if(flavors[i]==ClipFlavors.SHAPES||flavors[i]==ClipFlavors.HTML_SHAPES||flavors[i]==ClipFlavors.HTML_FRAGMENT||flavors[i]==ClipFlavors.XDOC_SHAPES) {
					//XDoc or Shape
					String[] shapeXMLs=(String[])content.getTransferData(flavors[i]);
					// Shapes from one transfer are stacked downward by the default height: with
					// height 30, the third shape (j=2) sits 60 below the first.
					Dimension dimension=context.getDefaultSize();
					ArrayList newShapes=new ArrayList();
					for(int j=0;j<shapeXMLs.length;j++) {
						String shapeXML=shapeXMLs[j];
						Shape2 newShape2=Shape2.create(context, HeadingUtil.parseBox(newDocumentModel(), shapeXML));
						if(!HeadingUtil.isWrapper(newShape2.model)) context.addElement(newShape2);
						newShape2.selected=true;
						newShape2.setLocation(caretPoint.x-context.getPad(), caretPoint.y-context.getPad()+dimension.height*j);
						// Shapes from HTML flavors get their HTML formatting filled in, except
						// inside a table view.
						if(!(this instanceof TableView) && (flavors[i]==ClipFlavors.HTML_SHAPES || flavors[i]==ClipFlavors.HTML_FRAGMENT)) {
							HtmlConverterHelper.fillHtmlFormat(context, newShape2);
						}
						newShapes.add(newShape2);
					}
					pasteShapes(newShapes);
					pasted=true;
					break;
				}
				if(flavors[i]==ClipFlavors.PARAMS) {
					context.paramPanel.paste();
					pasted=true;
					break;
				}
				if(flavors[i]==ClipFlavors.TEXT) {
					pasteString((String)content.getTransferData(flavors[i]));
					context.afterPaste(this, true);
					pasted=true;
					break;
				}
				if(flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor) && !((List)content.getTransferData(flavors[i])).isEmpty()) {
					pasteFiles((List)content.getTransferData(flavors[i]));
					pasted=true;
					break;
				}
			}
			if(!pasted) {
				for(int i=0;i<flavors.length;i++) {
					//HTML
					if(flavors[i].getMimeType().startsWith("text/html")) {
						if(flavors[i].getRepresentationClass().equals(Reader.class)) {
							try {
								Document2 model=HtmlConverter.parse((Reader)content.getTransferData(flavors[i]));
								HtmlConverterHelper.normalize(model);
								//a single table: use its content
								if(model.shapes.size()==0 && model.blocks.size()==1 && ((Block)model.blocks.get(0)).children.size()==1 && ((Block)model.blocks.get(0)).children.get(0) instanceof TableBox && ((TableBox)((Block)model.blocks.get(0)).children.get(0)).children.size()==1 && ((TableBox)((Block)model.blocks.get(0)).children.get(0)).children.get(0) instanceof PropertyMap) {
									PropertyMap shape=(PropertyMap)((TableBox)((Block)model.blocks.get(0)).children.get(0)).children.get(0);
									model.blocks.clear();
									model.blocks.addAll(shape.getBody());
									model.shapes.addAll(shape.getFloats());
								}
								pasteDocument(model, caretPoint);
								pasted=true;
								break;
							} catch(Throwable t) {
								DialogUtil.showError(t);
								break;
							}
						}
					}
					if(flavors[i].getMimeType().startsWith("text/rtf")) {
						if(flavors[i].getRepresentationClass().equals(InputStream.class)) {
							try {
								pasteDocument(RtfReader.read((InputStream)content.getTransferData(flavors[i])), caretPoint);
								pasted=true;
								break;
							} catch(Throwable t) {
								DialogUtil.showError(t);
								break;
							}
						}
					}
				}
			}
			if(!pasted) {
				for(int i=0;i<flavors.length;i++) {
					//url
					if(flavors[i].getMimeType().equals("application/x-java-url; class=java.net.URL")) {
						try {
							URL url=(URL)content.getTransferData(flavors[i]);
							// A file URL goes through the file rules. Remote content is chosen by
							// file type: known documents via the paste dialog, images directly,
							// and otherwise the location is pasted as text. Any failure ends this
							// pass without pasting.
							if(url.getProtocol().equals("file")) {
								List list=new ArrayList();
								list.add(new File(HtmlConverterHelper.toFilePath(url)));
								pasteFiles(list);
							} else {
								UrlResource paths=new UrlResource(url.toString());
								InputStream is = paths.getInputStream();
								String fileType=paths.getFileType();
								if(HeadingUtil.isKnownExtension(fileType)) {
									Point location = getPointOf(caret);
									pasteFile(paths.location, location);
								} else if(ImageIO.getImageReadersByFormatName(fileType).hasNext()) {
									pasteImage(ImageIO.read(is), "");
								} else {
									pasteText(paths.location);
								}
							}
							pasted=true;
							break;
						} catch(Throwable t) {
							break;
						}
					}
				}
			}
			if(!pasted) {
				for(int i=0;i<flavors.length;i++) {
					if(flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor)) {
						String stringContent=content.getTransferData(flavors[i]).toString();
						// On Linux, dropped files can arrive as a string list of paths; if it
						// parses, they are pasted as files.
						if(SysMgr.getProperty("os.name").toLowerCase().indexOf("linux")!=-1) {
							//paste file from drop in linux
							List files=HtmlConverterHelper.parseFileList(stringContent);
							if(files!=null) {
								pasteFiles(files);
								break;
							}
						}
						Document2 model=null;
						PropertyMap shape=null;
						try {
							// Strings that look like HTML, like XML markup, or like JSON (but not
							// a "{%" template) are parsed after asking. XML is wrapped in <rect>
							// first, and a single wrapper child is unwrapped. If parsing fails or
							// the user declines, the string is pasted as plain text.
							if(stringContent.startsWith("<html")||stringContent.startsWith("<!DOCTYPE html")) {
								if(JOptionPane.showConfirmDialog(null, Messages.format("doc.PasteTextAs", "HTML"), Messages.get("swing.Paste"), JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
									model=HtmlConverter.parse(new StringReader(stringContent));
									HtmlConverterHelper.normalize(model);
								} 
							} else if(stringContent.startsWith("<")&&stringContent.endsWith(">")) {
								shape=HeadingUtil.parseBox(newDocumentModel(), "<rect>"+stringContent+"</rect>");
								if(shape.children.size()==1&&shape.children.get(0) instanceof PropertyMap&&HeadingUtil.isWrapper((PropertyMap)shape.children.get(0))) {
									shape=(PropertyMap)shape.children.get(0);
								}
							} else if(stringContent.startsWith("{") && !stringContent.startsWith("{%")&&stringContent.endsWith("}")||stringContent.startsWith("[")&&stringContent.endsWith("]")) {
								Document2 json=JsonCodec.parse(stringContent);
								shape=new PropertyMap(json);
								shape.children.addAll(json.blocks);
								shape.children.addAll(json.shapes);
							}
						} catch(Throwable t) {}
						if(model!=null) {
							pasteDocument(model, caretPoint);
						} else if(shape!=null && JOptionPane.showConfirmDialog(null, Messages.format("doc.PasteTextAs", "XDOC"), Messages.get("swing.Paste"), JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
							pasteShape(Shape2.create(context, shape), caretPoint);
						} else {
							pasteText(stringContent);
						}
						break;
					}
					if(flavors[i].isMimeTypeEqual(DataFlavor.imageFlavor)) {
						pasteImage((BufferedImage)content.getTransferData(flavors[i]), "");
						break;
					}
				}
			}
		} catch(Exception e) {
			DialogUtil.showError(e);
		} finally {
			if(context.getRootView()==page) context.changed();
		}
	}

	protected void pasteString(String data) {
		pasteText(data);
	}

	/**
	 * Inserts each shape in turn, calling onPasteGap between them.
	 */
	private void pasteShapes(ArrayList newShapes) {
		for(int i=0;i<newShapes.size();i++) {
			insertComponent((Shape2)newShapes.get(i));
			if(i<newShapes.size()-1) onPasteGap();
		}
	}

	protected void onPasteGap() {
	}

	/**
	 * Wraps the document's blocks and floats in one wrapper shape and pastes it; the document is
	 * also shown in the parameter panel.
	 */
	protected void pasteDocument(Document2 model, Point caretPoint) {
		PropertyMap shape=new PropertyMap(model);
		shape.children.addAll(model.blocks);
		shape.children.addAll(model.shapes);
		pasteShape(new Shape2(context, (PropertyMap)HeadingUtil.wrapElement(newDocumentModel(), shape)), caretPoint);
		context.paramPanel.setDocument(model); 
	}

	/**
	 * Copies the selection as a document, then deletes it and the selected floats.
	 */
	public void cutSelection() {
		copyAsDocument();
		dragAnchor.copyFrom(selection.start);
		deleteAndRefresh();
		context.changed();
	}
	
	public TextLine getCurrentRow() {
		// Clamps caret.row to the last line as a side effect, so later reads of caret see the
		// clamped row.
		if(caret.row>=lines.size()) caret.row=lines.size()-1;
		return (TextLine)lines.get(caret.row);
	}

	protected Object getCurrentItem() {
		TextLine line=getCurrentRow();
		// Clamps caret.item to the line's last item as a side effect.
		if(caret.item>=line.items.size()) caret.item=line.items.size()-1;
		return line.items.get(caret.item);
	}

	/**
	 * A run boundary or a line wrap inside a paragraph is not a caret stop of its own, so crossing
	 * one recurses to use up the step. With runs "ab" and "cd" and the caret at (item 1, offset
	 * 0), it goes to (0,2) and then to (0,1). Moving to the previous paragraph stops at its end,
	 * so the paragraph break counts as one step.
	 */
	private void moveCaretLeft() {
		if(caret.charOffset>0) caret.charOffset--;
		else if(caret.item>0) {
			caret.item--;
			Object current=getCurrentItem();
			if(current instanceof TextStyle) caret.charOffset=((TextStyle)current).getText().length();
			else caret.charOffset=1;
			moveCaretLeft();
		} else if(caret.row>0) {
			caret.row--;
			caret.item=getCurrentRow().items.size()-1;
			Object current=getCurrentItem();
			if(current instanceof TextStyle) caret.charOffset=((TextStyle)current).getText().length();
			else caret.charOffset=1;
			if(getCurrentRow().paragraph.equals(((TextLine)lines.get(caret.row+1)).paragraph)) moveCaretLeft();
		}
	}
	
	/**
	 * Mirror of moveCaretLeft. A shape goes from offset 0 to 1, and a run end moves to the next
	 * item and recurses. With runs "ab" and "cd", (0,2) becomes (1,0) and then (1,1). A line wrap
	 * inside a paragraph recurses, and a new paragraph stops at its start.
	 */
	public void moveCaretRight() {
		Object current=getCurrentItem();
		if(current instanceof Shape2 && caret.charOffset==0) caret.charOffset++;
		else if(current instanceof TextStyle && caret.charOffset<((TextStyle)current).getText().length()) caret.charOffset++;
		else if(caret.item<getCurrentRow().items.size()-1) {
			caret.item++;
			caret.charOffset=0;
			moveCaretRight();
		} else if(caret.row<lines.size()-1) {
			caret.row++;
			caret.item=0;
			caret.charOffset=0;
			if(getCurrentRow().paragraph.equals(((TextLine)lines.get(caret.row-1)).paragraph)) moveCaretRight();
		}
	}

	public Point getPointOf(Caret caret) {
		return getPointOfOffset(caret, 0);
	}

	/**
	 * Sums the widths of the items before the caret item (shapes without their two pads) from the
	 * line's inset and indent. It then adds the measured width up to charOffset, or the full shape
	 * width at offset 1. y is one pixel below the line top.
	 */
	public Point getPointOfOffset(Caret caret, int offset) {
		TextLine line = (TextLine)lines.get(caret.row);
		int x = getLeftInset()+line.x + line.getIndent();
		int y = getTopInset()+line.y + 1;
		for(int i=0;i<caret.item;i++) {
			Object current=line.items.get(i);
			if(current instanceof Shape2) x+=((Shape2)current).getWidth()-context.getPad()*2;
			else if(current instanceof TextStyle) x += ((TextStyle)current).getWidth2();
		}
		if(caret.item<line.items.size()) {
			Object current=line.items.get(caret.item);
			if(current instanceof Shape2 && caret.charOffset==1) x+=((Shape2)current).getWidth()-context.getPad()*2;
			else if(current instanceof TextStyle) 
				x += ((TextStyle)current).measureRange(0, caret.charOffset);
		}
		return new Point(x, y);
	}

	/**
	 * Maps a point to a caret, or returns null when there are no lines. Left of the line content
	 * it gives offset 0 of item 0. Otherwise it walks the items until their right edge reaches
	 * point.x: a shape there gives offset 1, and a run gives the offset findOffset returns for the
	 * x inside it. Past the last item it gives the end of the line.
	 */
	protected Caret getCaretAt(Point point) {
		Caret caret = new Caret();
		TextLine line = getRowAt(point);
		if(line==null) return null;
		caret.row=line.index;
		int x0 = line.x+getLeftInset()+line.getIndent();
		if (x0 <= point.x) { //right part
			Object current=null;
			boolean found=false;
			for (int i = 0; i < line.items.size(); i++) {
				current = line.items.get(i);
				if(current instanceof Shape2) x0+=((Shape2)current).getWidth()-context.getPad()*2;
				else if(current instanceof TextStyle) x0 += ((TextStyle)current).getWidth2();
				if(x0<point.x) continue; 
				caret.item=i;
				if(current instanceof Shape2) {
					int left=x0-(((Shape2)current).getWidth()-context.getPad()*2);
					caret.charOffset=1;
					// Over a shape, the inline editor is also moved to the shape's right edge.
					if(editor!=null) editor.setBounds(left, line.y, 1, line.height);
				} else {
					int left=(int)(x0-((TextStyle)current).getWidth2());
					caret.charOffset = ((TextStyle)current).findOffset(point.x-left);
				}
				found=true;
				break;
			}
			if(!found) {
				caret.item = line.items.size()-1; //to the end
				if(current instanceof Shape2) {
					caret.charOffset = 1;
					return caret;
				}
				if(current instanceof TextStyle) {
					caret.charOffset = ((TextStyle)current).getText().length();
					return caret;
				}
			}
			return caret;
		}
		//left part
		caret.item = 0;
		caret.charOffset = 0;
		return caret;
	}

	protected TextLine getRowAt(Point point) {
		TextLine result=null;
		int h=0;
		for(int i=0;i<lines.size();i++) {
			result=(TextLine)lines.get(i);
			if(i==0) h+=result.y;
			h+=result.height;
			if(h>=point.y) 
				break;
		}		
		return result;
	}

	public Document2 newDocumentModel() {
		// Returns null in this class; every model created here is built with this value.
		return null;
	}

	protected boolean isEditingAllowed() {
		return true;
	}

	protected boolean isDragAllowed() {
		return false;
	}
	
	protected void onMouseSelect(boolean dragging, boolean isPressing) {
	}

	/**
	 * Deselects and repaints every selected float and inline shape except the given one; pass null
	 * to deselect all.
	 */
	public void clearOtherSelections(Cursors except) {
		for(int i=0;i<floatShapes.size()+backShapes.size();i++) {
			Cursors shape;
			if(i<floatShapes.size()) shape=(Shape2)floatShapes.get(i);
			else shape=(Shape2)backShapes.get(i-floatShapes.size());
			if(!shape.equals(except)&&shape.selected) {
				shape.selected=false;
				shape.repaint();
			}
		}
	}
	
	/**
	 * Takes the union of the selected floats' bounds and shrinks it by the pad on each side.
	 * Floats at (10,10,50,50) and (100,20,30,60) give (10,10,120,70), and with pad 4 that becomes
	 * (14,14,112,62). With nothing selected, the empty rectangle gives a negative size.
	 */
	public Rectangle getSelectionBounds() {
		Rectangle rect=new Rectangle();
		boolean isFirst=true;
		for(int i=0;i<floatShapes.size();i++) {
			Cursors shape=(Cursors)floatShapes.get(i);
			if(shape.selected) {
				if(isFirst) {
					rect.setBounds(shape.getBounds());
					isFirst=false;
				} else {
					if(shape.getX()<rect.getX()) {
						int dh=(int)(rect.getX()-shape.getX());
						rect.setBounds(shape.getX(), (int)rect.getY(), (int)(rect.getWidth()+dh), (int)rect.getHeight());
					}
					if(shape.getY()<rect.getY()) {
						int dh=(int)(rect.getY()-shape.getY());
						rect.setBounds((int)rect.getX(), shape.getY(), (int)rect.getWidth(), (int)(rect.getHeight()+dh));
					}
					if(shape.getX()+shape.getWidth()>rect.getX()+rect.getWidth()) {
						rect.setSize((int)(shape.getX()+shape.getWidth()-rect.getX()), (int)rect.getHeight());
					}
					if(shape.getY()+shape.getHeight()>rect.getY()+rect.getHeight()) {
						rect.setSize((int)rect.getWidth(), (int)(shape.getY()+shape.getHeight()-rect.getY()));
					}
				}
			}
		}
		rect.setFrame(rect.getX()+context.getPad(), rect.getY()+context.getPad(), rect.getWidth()-context.getPad()*2, rect.getHeight()-context.getPad()*2);
		return rect;
	}
	
	/**
	 * Without frameOnly, every selected float is nudged and the frame is hidden. With frameOnly,
	 * only the frame around the selection is nudged, and its width plus height before and after go
	 * to frame.origin and frame.content.
	 */
	public void moveSelection(int direction, int dx, int dy, boolean frameOnly) {
		if(!frameOnly) {
			for(int i=0;i<floatShapes.size();i++) {
				Cursors shape=(Cursors)floatShapes.get(i);
				if(shape.selected) {
					nudgeShape(new BoundsRef(shape), direction, dx, dy);
				}
			}
			marquee.setMode(SelectionBox.MODE_NONE);
		} else {
			marquee.setFrame(getSelectionBounds());
			frame.origin.offset=marquee.width+marquee.height;
			BoundsRef ref=new BoundsRef(marquee);
			marquee.setMode(SelectionBox.MODE_ALIGN);
			nudgeShape(ref, direction, dx, dy);
			frame.content.offset=marquee.width+marquee.height;
		}
		resizing=frameOnly;
		repaint();
	}

	/** True while a drag shows the frame of the selected elements and has not been let go. */
	public boolean isResizing() {
		return resizing;
	}

	/**
	 * Pair of values that moveSelection fills with the frame's size before and after a frame-only
	 * move.
	 */
	public static class ResizeFrame {
		public final Edge origin = new Edge();
		public final Edge content = new Edge();
	}

	public static class Edge {
		public int offset;
	}
	
	/**
	 * Directions 0 to 7 move handles clockwise from north-west; a handle on the west or north
	 * moves the origin and shrinks the size by the same amount. West with dx=10 sets x+10 and
	 * width-10. Direction 8 moves without resizing, and 9 and 10 store dx as "rotate" or
	 * "srotate". Every resize passes through resizeShape, so it is grid-snapped.
	 */
	protected void nudgeShape(BoundsRef ref, int direction, int dx, int dy) {
		if(direction==0) { //north west
			resizeShape(ref, ref.getX()+dx, ref.getY()+dy, ref.getWidth()-dx, ref.getHeight()-dy);
		} else if(direction==1) { //north
			resizeShape(ref, ref.getX(), ref.getY()+dy, ref.getWidth(), ref.getHeight()-dy);
		} else if(direction==2) { //north east
			resizeShape(ref, ref.getX(), ref.getY()+dy, ref.getWidth()+dx, ref.getHeight()-dy);
		} else if(direction==3) { //west
			resizeShape(ref, ref.getX()+dx, ref.getY(), ref.getWidth()-dx, ref.getHeight());
		} else if(direction==4) { //east
			resizeShape(ref, ref.getX(), ref.getY(), ref.getWidth()+dx, ref.getHeight());
		} else if(direction==5) { //south west
			resizeShape(ref, ref.getX()+dx, ref.getY(), ref.getWidth()-dx, ref.getHeight()+dy);
		} else if(direction==6) { //south
			resizeShape(ref, ref.getX(), ref.getY(), ref.getWidth(), ref.getHeight()+dy);
		} else if(direction==7) { //south east
			resizeShape(ref, ref.getX(), ref.getY(), ref.getWidth()+dx, ref.getHeight()+dy);
		} else if(direction==8) { //move
			resizeShape(ref, ref.getX()+dx, ref.getY()+dy, ref.getWidth(), ref.getHeight());
		} else if(direction==9) { //rotate
			((Shape2)ref.target).setProperty("rotate", String.valueOf(dx));
		} else if(direction==10) {
			((Shape2)ref.target).setProperty("srotate", String.valueOf(dx));
		}
	}
	
	protected int getTopInset() {
		return 0;
	}

	protected int getLeftInset() {
		return 0;
	}
	
	protected int getContentWidth() {
		return getWidth();
	}
	
	protected int getContentHeight() {
		return getHeight();
	}
	
	public void matchWidth() {
		matchSize(true);
	}
	
	public void matchHeight() {
		matchSize(false);
	}

	/**
	 * The reference is the focused shape among floats and inline shapes, or else the first one in
	 * that combined order. Every other selected shape has its width or height property set to "0"
	 * and its component size set to the reference's.
	 */
	private void matchSize(boolean width) {
		Shape2 firstShape=null;
		for(int i=0;i<floatShapes.size()+backShapes.size();i++) {
			Shape2 shape;
			if(i<floatShapes.size()) shape=(Shape2)floatShapes.get(i);
			else shape=(Shape2)backShapes.get(i-floatShapes.size());
			if(shape.isFocusOwner()) {
				firstShape=shape;
				break;
			}
		}
		for(int i=0;i<floatShapes.size()+backShapes.size();i++) {
			Shape2 shape;
			if(i<floatShapes.size()) shape=(Shape2)floatShapes.get(i);
			else shape=(Shape2)backShapes.get(i-floatShapes.size());
			if(firstShape==null) firstShape=shape;
			if(shape.selected && !shape.equals(firstShape)) {
				if(width) shape.setProperty("width", "0");
				else shape.setProperty("height", "0");
				if(width) shape.setSize(firstShape.getWidth(), shape.getHeight());
				else shape.setSize(shape.getWidth(), firstShape.getHeight());
			}
		}
		context.changed();
	}
	
	public void distributeVertically() {
		distribute(true);
	}

	public void distributeHorizontally() {
		distribute(false);
	}
	
	/**
	 * Lines the selected floats up end to end along one axis. The first shape (the focused one,
	 * else the lowest x or y) fixes the starting point and the shared cross coordinate; pads are
	 * left out of the spacing. Vertically, a first shape at y 10 with height 58 and pad 4 gives
	 * 60, and a next shape of height 48 goes to y 60, moving the point to 100.
	 */
	private void distribute(boolean vertical) {
		ArrayList list=sortSelectedShapes(!vertical);
		int pos=0;
		int pos2=0;
		for(int i=0;i<list.size();i++) {
			Shape2 shape=(Shape2)list.get(i);
			if(i==0) {
				if(vertical) {
					pos=shape.getY()+shape.getHeight()-context.getPad()*2;	
					pos2=shape.getX();
				} else {
					pos=shape.getX()+shape.getWidth()-context.getPad()*2;	
					pos2=shape.getY();
				}
			} else {
				// Clearing the stored "top" or "left" lets the new component location take effect.
				if(vertical) shape.setProperty("top", "0");
				else shape.setProperty("left", "0");
				if(vertical) {
					shape.setLocation(pos2, pos);	
					pos+=shape.getHeight()-context.getPad()*2;
				} else {
					shape.setLocation(pos, pos2);	
					pos+=shape.getWidth()-context.getPad()*2;
				}
			}
		}
		context.changed();
	}

	/**
	 * Insertion sort of the selected floats by x or y. A shape is inserted before the first one
	 * with a larger coordinate, so ties keep list order; the focused shape is then put first.
	 */
	private ArrayList sortSelectedShapes(boolean xOrY) {
		ArrayList list=new ArrayList();
		Shape2 first=null;
		
		for(int i=0;i<floatShapes.size();i++) {
			Cursors shape=(Shape2)floatShapes.get(i);
			if(shape.selected) {
				if(!shape.isFocusOwner()) {
					boolean found=false;
					for(int j=0;j<list.size();j++) {
						Cursors another=(Cursors)list.get(j);
						if(xOrY) {
							if(shape.getX()<another.getX()) {
								list.add(j, shape);
								found=true;
								break;
							}
						} else if(shape.getY()<another.getY()) {
							list.add(j, shape);
							found=true;
							break;
						}
					}
					if(!found) list.add(shape);
				} else {
					first=(Shape2)shape;
				}
			}
		}
		if(first!=null) list.add(0,first);
		return list;
	}

	protected void paintComponent(Graphics g) {
	}
	
	/**
	 * Paints each line; the flag is true for lines strictly between the selection's rows, which
	 * are fully selected. Once the total height passes the content height, it draws the overflow
	 * mark on white, sets overflowed and stops painting.
	 */
	protected void paintLines(Graphics g) {
		overflowed=false;
		int curHeight=0;
		int maxHeight=getContentHeight();
		for(int i=0;i<lines.size();i++) {
			TextLine line=(TextLine)lines.get(i);
			line.paint(g, getLeftInset(), line.index>selection.start.row && line.index<selection.end.row);
			curHeight+=line.height;
			if(curHeight>maxHeight) {
				overflowed=true;
				Rectangle r=getOverflowMarkRect();
				Graphics2D g2=(Graphics2D)g;
				g2.setColor(Color.white);
				g2.fill(r);
				g2.drawImage(Resource.getIcon("three").getImage(), (int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight(), null);
				break;		
			}
		}
	}

	protected Rectangle getOverflowMarkRect() {
		// A 16-unit square, converted with toPixels, placed at the bottom right inside two pads.
		return new Rectangle(getWidth()-context.toPixels(16.0)-context.getPad()*2, getHeight()-context.toPixels(16.0)-context.getPad()*2, context.toPixels(16.0), context.toPixels(16.0));
	}
	
	//paragraph index and character offset inside that paragraph
	private Point getPointOfCaret(Caret caret) {
		// Shapes count as one character. This pair survives relayout because it does not depend on
		// where lines wrap. In a paragraph whose lines are "ab" plus a shape, then "cd", a caret
		// at offset 1 of "cd" gives 2+1+1 = 4.
		Point point=new Point();
		TextLine line=(TextLine)lines.get(caret.row);
		ChildLayer childLayer=line.paragraph;
		point.x=paragraphs.indexOf(childLayer);
		point.y=caret.charOffset;
		for(int i=0;i<caret.item;i++) {
			if(line.items.get(i) instanceof TextStyle) point.y+=((TextStyle)line.items.get(i)).getText().length();
			else point.y++;
		}
		for(int i=caret.row-1;i>=0;i--) {
			TextLine lineNext = (TextLine)lines.get(i);
			if(lineNext.paragraph!=childLayer) break;
			for(int j=0;j<lineNext.items.size();j++) {
				if(lineNext.items.get(j) instanceof TextStyle) point.y+=((TextStyle)lineNext.items.get(j)).getText().length();
				else point.y++;
			}
		}
		return point;
	}
	
	/**
	 * Reverses getPointOfCaret: it walks from the paragraph's first line, counting characters (a
	 * shape as one), and stops at the first item whose end reaches p.y. An offset equal to a run's
	 * end stays at the end of that run, not the start of the next. An unmatched offset gives
	 * 0,0,0.
	 */
	public Caret getCaretFromPoint(Point p) {
		Caret c=new Caret();
		ChildLayer childLayer=(ChildLayer)paragraphs.get(p.x);
		boolean found=false;
		boolean done=false;
		int count=0;
		for(int i=0;i<lines.size();i++) {
			TextLine line=(TextLine)lines.get(i);
			if(line.paragraph==childLayer) {
				found=true;
			}
			if(found) {
				for(int j=0;j<line.items.size();j++) {
					if(line.items.get(j) instanceof TextStyle) {
						if(count+((TextStyle)line.items.get(j)).getText().length()>=p.y) {
							c.row=i;
							c.item=j;
							c.charOffset=p.y-count;
							done=true;
							break;
						}
						count+=((TextStyle)line.items.get(j)).getText().length();
					} else {
						if(count+1>=p.y) {
							c.row=i;
							c.item=j;
							c.charOffset=1;
							done=true;
							break;
						}
						count++;
					}
				}
			}
			if(done) break;
		}
		return c;
	}

	/**
	 * Swaps selected shapes between floating and inline. Selected floats are inserted after the
	 * item found under their top-left corner. Selected inline shapes in the text selection become
	 * floats moved 20 pixels right and down. Every paragraph touched is then laid out again.
	 */
	public void embedSelectedShapes() {
		ArrayList paras=new ArrayList();
		for(int i=0;i<floatShapes.size();i++) {
			Shape2 shape=(Shape2)floatShapes.get(i);
			if(shape.selected) {
				removeFloat(shape);
				i--;
				Caret pointed=getCaretAt(shape.getLocation());
				TextLine line=(TextLine)lines.get(pointed.row);
				line.items.add(pointed.item+1, shape);
				addBackShape(shape);
				shape.selected=false;
				paras.add(line.paragraph);
			}
		}
		if(selection.hasSelection()) {
			for(int i=selection.start.row;i<=selection.end.row;i++) {
				TextLine line=(TextLine)lines.get(i);
				for(int j=0;j<line.items.size();j++) {
					Object item=line.items.get(j);
					if(item instanceof Shape2) {
						Shape2 shape=(Shape2)item;
						if(shape.selected) {
							line.items.remove(j);
							j--;
							removeBackShape(shape);
							shape.setLocation(shape.getLocation().x+20, shape.getLocation().y+20);
							addFloat(shape);
							paras.add(line.paragraph);
						}
					}
				}
			}
		}
		if(paragraphs.size()==1) {
			ChildLayer paragraph=(ChildLayer)paragraphs.get(0);
			// A lone paragraph left with no items gets an empty run so the caret has somewhere to
			// go.
			if(paragraph.items.size()==0) paragraph.items.add(new TextStyle(paragraph));
		}
		for(int k=0;k<paras.size();k++) {
			relayoutParagraph((ChildLayer)paras.get(k));
		}
		context.changed();
	}

	/**
	 * Attaches the inline editor and marks the view as the drop target. When the drop is not
	 * allowed, it shows a frame at the pointer instead: the default text size, or the dragged
	 * shapes' bounds offset by where they were grabbed.
	 */
	public void dragEnter(DropTargetDragEvent e) {
		editor=context.getInlineEditor();
		add(context.getInlineEditor());
		updateEditor();
		selected=true;
		dropping=true;
		if(!isDropAllowed(e)) {
			marquee.setMode(SelectionBox.MODE_ALIGN);
			Point location=e.getLocation();
			DataFlavor[] flavors=e.getCurrentDataFlavors();
			Dimension textSize=context.getDefaultSize();
			marquee.setBounds(location.x, location.y, textSize.width, textSize.height);
			for(int i=0;i<flavors.length;i++) {
				if(flavors[i]==ClipFlavors.DRAG_SHAPE) {
					marquee.setBounds(location.x-ClipFlavors.dragBounds.x, location.y-ClipFlavors.dragBounds.y, ClipFlavors.dragBounds.width, ClipFlavors.dragBounds.height);
					break;
				}
			}
		} else {
			editor=context.getInlineEditor();
			add(editor);
		}
		repaint();
	}

	/**
	 * Refuses a drop only when editing is off and the data offers HTML fragment, HTML shapes,
	 * shapes or a dragged shape.
	 */
	public boolean isDropAllowed(DropTargetDragEvent e) {
		if(!allowsEditing()) {
			DataFlavor[] flavors=e.getCurrentDataFlavors();
			for(int i=0;i<flavors.length;i++) {
				if(flavors[i]==ClipFlavors.HTML_FRAGMENT || flavors[i]==ClipFlavors.HTML_SHAPES
						|| flavors[i]==ClipFlavors.SHAPES || flavors[i]==ClipFlavors.DRAG_SHAPE) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * A refused drop just moves the preview frame. An allowed one moves the caret to the pointer
	 * whenever the point changes, so the drop lands there.
	 */
	public void dragOver(DropTargetDragEvent e) {
		if(!isDropAllowed(e)) {
			Point location=e.getLocation();
			DataFlavor[] flavors=e.getCurrentDataFlavors();
			marquee.setLocation(location);
			for(int i = 0; i < flavors.length; i++) {
				if(flavors[i] == ClipFlavors.DRAG_SHAPE) {
					marquee.setLocation(location.x-ClipFlavors.dragBounds.x, location.y-ClipFlavors.dragBounds.y);
					break;
				}
			}
			repaint();
		} else if(!e.getLocation().equals(oldMouseDragged)) {
			oldMouseDragged = e.getLocation();
			caret=getCaretAt(e.getLocation());
			clearSelection();
			updateEditor();
		}
	}

	public void dropActionChanged(DropTargetDragEvent e) {
	}

	public void dragExit(DropTargetEvent e) {
		if(marquee!=null) marquee.setMode(SelectionBox.MODE_NONE);
		dropping=false;
		repaint();
	}

	/**
	 * Accepts as a copy. A dragged shape's location is moved back by its grab offset and the pad.
	 * HTML shapes finish the drop before pasting; every other flavor finishes it after
	 * pasteTransferable.
	 */
	public void drop(DropTargetDropEvent e) {
		dropping=false;
		e.acceptDrop(DnDConstants.ACTION_COPY);
		Point location=e.getLocation();
		DataFlavor[] flavors=e.getTransferable().getTransferDataFlavors();
		boolean acceptDrop=false;
		Transferable transferable=e.getTransferable();
		for(int i = 0; i < flavors.length; i++) {
			if(flavors[i] == ClipFlavors.DRAG_SHAPE) {
				location=new Point(location.x-ClipFlavors.dragBounds.x-context.getPad(), location.y-ClipFlavors.dragBounds.y-context.getPad());
			} else if(flavors[i] == ClipFlavors.HTML_SHAPES) {
				e.getDropTargetContext().dropComplete(true);
				acceptDrop=true;
			}
		} 
		pasteTransferable(transferable, location);
		if(!acceptDrop) e.getDropTargetContext().dropComplete(true);
		marquee.setMode(SelectionBox.MODE_NONE);
		repaint();
		requestFocus();
	}
	
	/**
	 * Joins the paragraphs with "\n" and leaves shapes out.
	 */
	public String buildText() {
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<paragraphs.size();i++) {
			if(i>0) sb.append("\n");
			ChildLayer p=(ChildLayer)paragraphs.get(i);
			for(int j=0;j<p.items.size();j++) {
				Object item=p.items.get(j);
				if(item instanceof TextStyle) sb.append(((TextStyle)item).getText());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Replaces all content with one paragraph per line, keeping the first paragraph's format and
	 * the first run's attributes. Because String.split drops trailing empty strings, "\n" gives an
	 * empty array, which becomes one empty paragraph.
	 */
	public void setText(String value) {
		String[] texts=value.split("\n");
		
		HashMap parafmt=new HashMap();
		HashMap fmt=new HashMap();
		if(paragraphs.size()>0) {
			parafmt=((ChildLayer)paragraphs.get(0)).format.toMap();
			if(((ChildLayer)paragraphs.get(0)).items.size()>0&&((ChildLayer)paragraphs.get(0)).items.get(0) instanceof TextStyle) {
				fmt=((TextStyle)((ChildLayer)paragraphs.get(0)).items.get(0)).attrs.toMap();
			}
		}
		
		paragraphs.clear();
		if(texts.length==0) texts=new String[]{""};
		for(int i=0;i<texts.length;i++) {
			ChildLayer childLayer=new ChildLayer(context, new Block(newDocumentModel(), parafmt));
			TextStyle textBox = new TextStyle(childLayer, new TextRun(newDocumentModel(), fmt));
			textBox.setText(texts[i]);
			childLayer.items.add(textBox);
			paragraphs.add(childLayer);
		}
		relayout();
		repaint();
	}
	
	/**
	 * Replaces in paragraphs and floats, then lays out again.
	 */
	public void replaceText(String orig, String value, int time) {
		for(int i=0;i<paragraphs.size();i++) {
			((ChildLayer)paragraphs.get(i)).replaceText(orig, value, time);
		}
		for(int i=0;i<floatShapes.size();i++) {
			((Shape2)floatShapes.get(i)).replaceText(orig, value, time);
		}
		relayout();
		repaint();
	}
	
	/** True while text of the view is selected: styles then go to that text, not to the element. */
	public boolean isTextEditing() {
		// Returns true while the text selection is non-empty.
		return selection.hasSelection();
	}

	/**
	 * False only for exactly one line holding one empty run.
	 */
	public boolean hasText() {
		return lines.size()!=1 
			|| ((TextLine)lines.get(0)).items.size()!=1 
			|| !(((TextLine)lines.get(0)).items.get(0) instanceof TextStyle) 
			|| ((TextStyle)((TextLine)lines.get(0)).items.get(0)).attrs.text.length()!=0;
	}
	
	/**
	 * True when there are floats, or when lines exist and are more than one empty run.
	 */
	public boolean hasItems() {
		return floatShapes.size()!=0 || lines.size()!=0 && (lines.size()!=1 
				|| ((TextLine)lines.get(0)).items.size()!=1
				|| !(((TextLine)lines.get(0)).items.get(0) instanceof TextStyle)
				|| ((TextStyle)((TextLine)lines.get(0)).items.get(0)).attrs.text.length()!=0);
	}
	
	/**
	 * True for a text selection or any selected float.
	 */
	public boolean hasFloatSelected() {
		boolean has=selection.hasSelection();
		if(!has) {
			for(int i=0;i<floatShapes.size();i++) {
				if(((Shape2)floatShapes.get(i)).selected) {
					return true;
				}
			}
		}
		return has;
	}

	/**
	 * Inserts text at the caret and moves the caret after it. In a run, the caret steps right once
	 * per character, so it follows moveCaretRight across boundaries. Next to a shape, a new run
	 * goes before or after it. Text ending in "()" leaves the caret between the parentheses, so
	 * "sum()" puts it after "sum(".
	 */
	public void insertText(String text) {
		Object current=getCurrentItem();
		if(current instanceof TextStyle) {
			((TextStyle)current).insertText(caret.charOffset, text);
			syncParagraph();
			for (int i = 0; i < text.length(); i++) {
				moveCaretRight();
			}
		} else {
			TextLine line = getCurrentRow();
			TextStyle tb = new TextStyle(line.paragraph);
			tb.insertText(0, text);
			if (caret.charOffset == 1) {
				line.items.add(caret.item + 1, tb);
				caret.item++;
			} else {
				line.items.add(caret.item, tb);
			}
			caret.charOffset = text.length();
			syncParagraph();
		}
		if(text.endsWith("()")) moveCaretLeft();
		dragAnchor.copyFrom(caret);
		context.changed();
		repaint();
	}

	/**
	 * Case-insensitive; direct children are checked first, then each child shape's own descendants
	 * in order.
	 */
	public Shape2 findComponentByName(String name) {
		Component[] components = getComponents();
		for(int i = 0; i < components.length; i++) {
			if(components[i] instanceof Shape2 && ((Shape2)components[i]).model.name.equalsIgnoreCase(name)) {
				return (Shape2)components[i];
			}
		}
		for(int i = 0; i < components.length; i++) {
			if(components[i] instanceof Shape2) {
				Shape2 result = ((Shape2)components[i]).findComponentByName(name);
				if(result != null) return result;
			}
		}
		return null;
	}

	/**
	 * Builds a shape of another type from an existing one, copying its model attributes into the
	 * new model class. "textfield:x" and "ext:x" carry an input type or extension type after the
	 * 10- or 4-character prefix.
	 */
	public static Shape2 createByType(Editor context, Shape2 thisShape, String type) {
		Document2 dm = context.getRootView().newDocumentModel();
		Shape2 newShape=null;
		String inputType = null;
		String extType = null;
		if(type.startsWith("textfield:")) {
			inputType = type.substring(10);
			type = "textfield";
		}
		if(type.startsWith("ext:")) {
			extType = type.substring(4);
			type = "extele";
		}
		for(int i=0;i<elementNames.length;i++) {
			if(elementNames[i].equals(type)) {
				if(i==0) { //ellipse
					Stamp shapeModel = new Stamp(dm, thisShape.model.toMap());
					shapeModel.line = "00000000";
					newShape = new Arrow(context, shapeModel);
				} else if(i==1) { //rectangle
					PropertyMap shapeModel = new PropertyMap(dm, thisShape.model.toMap());
					newShape = new Shape2(context, shapeModel);
				} else if(i==2) { //polygon
					Barcode shapeModel = new Barcode(dm, thisShape.model.toMap());
					shapeModel.line = "00000000";
					newShape = new Connector(context, shapeModel);
				} else if(i==3) { //path
					Canvas shapeModel = new Canvas(dm, thisShape.model.toMap());
					String newPath=null;
					// With a tracer available and an image source, the path is traced from the
					// image and a missing or white fill becomes black; otherwise the path is the
					// model's outline. The path is closed with "Z".
					if(ImageTracer.isAvailable() && thisShape instanceof FilledRect && ((ImageBox)thisShape.model).src.length()>0) {
						newPath=ImageTracer.trace(context, ((ImageBox)thisShape.model).getImage());
						if(shapeModel.fillColor==null||shapeModel.fillColor.equals(Color.WHITE)) shapeModel.fillColor=Color.BLACK;
					}
					if(newPath==null) newPath=ShapePaths.toSvgString(thisShape.model.createShape());
					if(newPath.length()>0&&!newPath.endsWith("Z")) newPath+="Z";
					shapeModel.setAttribute("path", newPath);
					shapeModel.line = "00000000";
					newShape = new Polyline(context, shapeModel);
				} else if(i==4) { //stext
					Sketch stext = new Sketch(dm, thisShape.model.toMap());
					stext.line = "00000000";
					if(stext.color==null&&stext.fillColor==null) stext.fillColor = Color.BLACK;
					// Font, style and color come from the first run of the first line, with black
					// when no color is found.
					if(thisShape.lines.size()>0 && ((TextLine)thisShape.lines.get(0)).items.size()>0 && ((TextLine)thisShape.lines.get(0)).items.get(0) instanceof TextStyle) {
						TextStyle textBox=(TextStyle)((TextLine)thisShape.lines.get(0)).items.get(0);
						stext.fontStyle=textBox.attrs.getFontStyle();
						stext.fontName=textBox.attrs.fontName;
						stext.bold=textBox.attrs.bold;
						stext.italic=textBox.attrs.italic;
						stext.fillColor=textBox.attrs.color;
						stext.attributes.put("y", String.valueOf(textBox.attrs.attributes.getOrDefault("yOffset", "0")));
						if(stext.fillColor==null) stext.fillColor = Color.BLACK;
					}
					stext.text=thisShape.model.toString();
					newShape = new Curve(context, stext);
				} else if(i==5) { //if
					LabelBox shapeModel=new LabelBox(dm, thisShape.model.toMap());
					newShape = new IfComponent(context, shapeModel);
				} else if(i==6) { //for
					ForBox shapeModel=new ForBox(dm, thisShape.model.toMap());
					newShape = new ForComponent(context, shapeModel);
				} else if(i==8) { //table
					Placeholder shapeModel=new Placeholder(dm, thisShape.model.toMap());
					newShape = new ListComponent(context, shapeModel);
				} else if(i==13) { //xtable
					TableBox shapeModel=new TableBox(dm, thisShape.model.toMap());
					shapeModel.setGrid(1, 1);
					newShape = new TableView(context, shapeModel);
				} else if(i==14) { //img 
					ImageBox shapeModel=new ImageBox(dm, thisShape.model.toMap());
					shapeModel.setAttribute("src", ImageLoader.toPngDataUrl((Image)PropertyMap.toImage((PropertyMap)thisShape.syncModel())));
					shapeModel.line = "11110000";
					shapeModel.color = null;
					shapeModel.fillColor = Color.WHITE;
					newShape = new FilledRect(context, shapeModel);
				} else if(i==15) { //chart 
					ChartBox shapeModel=new ChartBox(dm, thisShape.model.toMap());
					if(shapeModel.data.length()==0) shapeModel.data=ChartDataBuilder.defaultData(shapeModel.chartType);
					newShape = new FilledPolygon(context, shapeModel);
				} else if(i==16) { //xdoc
					EditAction shapeModel=new EditAction(dm, thisShape.model.toMap());
					shapeModel.document=new Document2();
					// A table view is stored as one block of type "table"; other shapes give their
					// body and floats. Parameters of the root template are copied in.
					if(thisShape instanceof TableView) {
						shapeModel.document.setType("table");
						shapeModel.display="content";
						Block body=new Block(shapeModel.document);
						body.children.add(thisShape.syncModel());    
						shapeModel.document.blocks.add(body);    
					} else {
						shapeModel.document.blocks.addAll(thisShape.model.getBody());
						shapeModel.document.shapes.addAll(thisShape.model.getFloats());
					}
					Document2 templateDocument= context.getRootView().newDocumentModel();
					for(int j=0;j<templateDocument.params.size();j++) {
						shapeModel.document.params.add(((OptionItem)templateDocument.params.get(j)).copy());
					}
					newShape = new FilledOval(context, shapeModel);
				} else if(i==17) { //extele
					GroupShape shapeModel=new GroupShape(dm, thisShape.model.toMap());
					if(extType!=null) shapeModel.setAttribute("type", extType);
					newShape = new CurveComponent(context, shapeModel);
				} else if(i==18) { //gshape
					GraphicModel shapeModel=new GraphicModel(dm);
					shapeModel.color=null;
					shapeModel.left=thisShape.model.left;
					shapeModel.top=thisShape.model.top;
					shapeModel.width=thisShape.model.width;
					shapeModel.height=thisShape.model.height;
					if(thisShape instanceof FilledRect) shapeModel.content = ColorHelper.encode(PropertyMap.toImage(thisShape.model));
					else shapeModel.content = KeywordBuilder.build(thisShape.model);
					newShape = new BarcodeShape(context, shapeModel);
				} else if(i==19) { //html
					RichTextBox shapeModel=new RichTextBox(dm, thisShape.model.toMap());
					newShape = new FilledPath(context, shapeModel);
				} else if(i==20) { //textfield
					InputElement input=new InputElement(dm, thisShape.model.toMap());
					if(inputType==null) {
						// Without an explicit input type, a model taller than 48 becomes a
						// "textarea", and an image shape becomes an "image" field whose value is
						// the image source.
						if(thisShape.model.height>48) input.inputType = "textarea";
						if(thisShape instanceof FilledRect) {
							input.inputType="image";
							input.value=((ImageBox)thisShape.model).src;
						} else input.value=thisShape.model.toString();
					} else {
						input.inputType=inputType;
						input.value=thisShape.model.toString();
					}
					// An unnamed field takes the default name a fresh InputElement gets. Without a
					// color it also gets black and line value "00000000".
					if(input.name.length()==0) {
						input.name=new InputElement(input.document).name;
						if(input.color==null) {
							input.color=Color.BLACK;
							input.line="00000000";
						}
					}
					newShape = new FieldShape(context, input);
				} else if(i==21) { //cross
					TableCell shapeModel=new TableCell(dm, thisShape.model.toMap());
					newShape = new CellView(context, shapeModel);
				} else if(i==22) { //barcode
					BarcodeElement shapeModel=new BarcodeElement(dm, thisShape.model.toMap());
					shapeModel.barcodeType="QRCode";
					shapeModel.value=thisShape.model.toString();
					newShape = new ColoredText(context, shapeModel);
				} else if(i==23) { //dic 
					DictElement shapeModel=new DictElement(dm, thisShape.model.toMap());
					newShape = new DictionaryItem(context, shapeModel);
				} else if(i==24) { //switch
					ChoiceItem shapeModel=new ChoiceItem(dm, thisShape.model.toMap());
					shapeModel.setAttribute("item", thisShape.model.toString());
					newShape = new ChoiceComponent(context, shapeModel);
				} else if(i==25) {  //line
					Rectangle r = thisShape.getBounds();
					EllipseShape shapeModel=new EllipseShape(dm, thisShape.model.toMap());
					newShape = new PlainLine(context, shapeModel);
					newShape.setBounds(r);
				} else if(i==26) {  //http
					HttpBox shapeModel=new HttpBox(dm, thisShape.model.toMap());
					newShape = new HttpComponent(context, shapeModel);
				} else {
					PropertyMap shapeModel=new PropertyMap(dm, thisShape.model.toMap());
					newShape = new Shape2(context, shapeModel);
				}
				if(thisShape.model instanceof Sketch && Color.black.equals(thisShape.model.fillColor)) newShape.model.fillColor=null;
				String binding=ClipFlavors.getBinding(thisShape.model);
				if(binding.length()>0) {
					ClipFlavors.applyBinding(context, newShape, binding);
				}
				// An image shape converted to a type that does not render images keeps its source
				// as fillExpr, unless fillExpr is already set.
				if((thisShape instanceof FilledRect) && !(newShape instanceof FilledRect) && !(newShape instanceof Polyline) && !(newShape instanceof BarcodeShape)) {
					ImageBox imgModel=(ImageBox)thisShape.model;
					//use src if not empty
					if(imgModel.src.length()>0&&imgModel.fillExpr.length()==0) newShape.model.fillExpr=imgModel.src;
				}				
				break;
			}
		}

		// For container-like results, content moves across: XML content of a GraphicModel becomes
		// a child float, floats are added to the new shape, and paragraphs are shared when the
		// source has content. An action shape's document blocks and floats are merged into the
		// synced model, and the shape is built again.
		if(!(newShape instanceof FilledRect) && !(newShape instanceof TableView) 
				&& !(newShape instanceof BarcodeShape) && !(newShape instanceof FieldShape) 
				&& !(newShape instanceof FilledOval)) {
			if(thisShape.model instanceof GraphicModel&&((GraphicModel)thisShape.model).content.startsWith("<")) {
				try {
					ContentNode child=KeywordBuilder.createBox(thisShape.newDocumentModel(), XmlUtil.parseText(((GraphicModel)thisShape.model).content).getRootElement());
					if(child instanceof PropertyMap) {
						Shape2 childShape=Shape2.create(context, (PropertyMap)child);
						childShape.setBounds(0, 0, childShape.getWidth(), childShape.getHeight());
						newShape.addFloat(childShape);
					}
				} catch(Exception e) {
				}
			}
			for(int i=0;i<thisShape.floatShapes.size();i++) {
				newShape.addFloat((Shape2)thisShape.floatShapes.get(i));
			}
			if(thisShape.hasItems() && !(newShape instanceof ColoredText) && !(newShape instanceof Curve)) {
				newShape.paragraphs.clear();
				newShape.paragraphs.addAll(thisShape.paragraphs);
				newShape.relayout();
			}
			if(thisShape instanceof FilledOval && ((EditAction)thisShape.model).document!=null) {
				PropertyMap shape=(PropertyMap)newShape.syncModel();
				if(PropertyMap.isBlank(shape)) shape.children.clear();
				shape.children.addAll(((EditAction)thisShape.model).document.blocks);
				shape.children.addAll(((EditAction)thisShape.model).document.shapes);
				newShape = Shape2.create(context, shape);
			}
		}
		return newShape;
	}

	/**
	 * Replaces a shape by createByType's result in the same place: a float is removed and the new
	 * shape added as a float (page shape in a PaddedBox); an inline shape is swapped at the same
	 * index in the current line.
	 */
	public Shape2 replaceComponent(Shape2 thisShape, String type) {
		Shape2 newShape=createByType(context, thisShape, type);
		if(floatShapes.contains(thisShape)) {
			int k=floatShapes.indexOf(thisShape);
			removeFloat(thisShape);
			if(this instanceof PaddedBox) {
				((PaddedBox)this).addPageShape(newShape);
			} else {
				addFloat(newShape);
			}
			floatShapes.add(k, floatShapes.remove(k));
		} else {
			removeBackShape(thisShape);
			addBackShape(newShape);
			TextLine line=getCurrentRow();
			int k=line.items.indexOf(thisShape);
			line.items.remove(thisShape);
			line.items.add(k, newShape);
			syncParagraph();
		}
		context.changed();
		relayer();
		return newShape;
	}

	/**
	 * The next four methods change a float's place in floatShapes and call relayer, so the
	 * component order follows.
	 */
	public void bringForward(Shape2 shape) {
		int i=floatShapes.indexOf(shape);
		if(i<floatShapes.size()-1) {
			floatShapes.remove(shape);
			floatShapes.add(i+1, shape);
		}
		relayer();
	}

	public void sendBackward(Shape2 shape) {
		int i=floatShapes.indexOf(shape);
		if(i>0) {
			floatShapes.remove(shape);
			floatShapes.add(i-1, shape);
		}
		relayer();
	}

	public void bringToFront(Shape2 shape) {
		int i=floatShapes.indexOf(shape);
		if(i<floatShapes.size()-1) {
			floatShapes.remove(shape);
			floatShapes.add(shape);
		}
		relayer();
	}

	public void sendToBack(Shape2 shape) {
		int i=floatShapes.indexOf(shape);
		if(i>0) {
			floatShapes.remove(shape);
			floatShapes.add(0, shape);
		}
		relayer();
	}

	/**
	 * Draws non-shape children with graphics clipped to their bounds. Shape children are not
	 * painted here, but rotated ones get a dashed gray outline and an orange dot. The transform
	 * scales by zoom, moves inside the pad, then rotates about the bounds center. The band is
	 * drawn last, above all children.
	 */
	protected void paintChildren(Graphics g) {
		Component[] children=getComponents();
		for(int i=0;i<children.length;i++) {
			if(!children[i].isVisible()) continue;
			if(children[i] instanceof Shape2) {
				//rotated shapes get an outline and a marker
				if(((Shape2)children[i]).model.rotate!=0) {
					Shape2 r=((Shape2)children[i]);
					Graphics2D g2 = (Graphics2D)g;
					Shape s =r.model.createShape();
					Shape dot = new Ellipse2D.Double(0, 0, context.getPad(), context.getPad());
					AffineTransform transform=new AffineTransform();
					Rectangle bounds=r.getBounds();
					transform.rotate(Math.toRadians(r.model.rotate), bounds.getCenterX(), bounds.getCenterY());
					transform.translate(bounds.getX()+r.context.getPad(), bounds.getY()+r.context.getPad());
					transform.scale(context.getZoom(), context.getZoom());
					s=transform.createTransformedShape(s);
					dot=transform.createTransformedShape(dot);
					g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[]{4}, 0));
					g2.setColor(Color.ORANGE);
					g2.fill(dot);
					g2.setColor(Color.GRAY);
					g2.draw(s);
				}
			} else {
				children[i].paint(g.create(children[i].getX(), children[i].getY(), children[i].getWidth(), children[i].getHeight()));
			}
		}
		if(marquee!=null) marquee.paintSelection(g);
	}
	
	/**
	 * Rebuilds paragraphs from lines like refreshAll, then puts the node first in every
	 * paragraph's children and lays out again.
	 */
	public void prependNode(ContentNode node) {
		paragraphs.clear();
		ChildLayer currentParagraph=null;
		for(int i=0;i<lines.size();i++) {
			TextLine line=(TextLine)lines.get(i);
			if(currentParagraph!=null && currentParagraph.equals(line.paragraph)) {
				currentParagraph.items.addAll(line.items);
			} else {
				currentParagraph=line.paragraph;
				currentParagraph.items.clear();
				currentParagraph.items.addAll(line.items);
				paragraphs.add(currentParagraph);
			}
		}
		refreshParagraphs();
		for(int i=0;i<paragraphs.size();i++) {
			((Block)paragraphs.get(i)).children.add(0, node);
		}
		relayout();
	}

	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {
	}

	public void dropActionChanged(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
		if(marquee!=null) marquee.setMode(SelectionBox.MODE_NONE);
	}

	public void dragDropEnd(DragSourceDropEvent e) {
	}

	/**
	 * Starts a drag. An inline child that may be dragged hands the drag to its parent; a text
	 * selection here drags that text. Only text goes into the transfer. With Ctrl the source stays
	 * (copy) and its selection is cleared; without it the text is deleted (move). Alt without text
	 * drags the parent's selected floats.
	 */
	public void dragGestureRecognized(DragGestureEvent e) {
		Cursor cursor;
		if(e.getTriggerEvent().isControlDown()) cursor=DragSource.DefaultCopyDrop;
		else cursor=DragSource.DefaultMoveDrop;
		Cursors dragShape=null;
		if(isBackChild() && context.getToolState()==0 && (isDragAllowed()||e.getTriggerEvent().isAltDown()||isEditingAllowed()&&!hasItems())) {
			dragShape = (Cursors)getParent();
			mouseDraggingSelection=true;
		} 
		if(mouseDraggingSelection) {
			if(selection.hasSelection()) dragShape = this;
			if(dragShape!=null) {
				e.startDrag(cursor, new DocTransfer((PropertyMap)dragShape.extractSelection(true, false).syncModel(), true), dragShape);
				if(e.getTriggerEvent().isControlDown()) {
					dragShape.clearSelection();
					if(dragShape.getParent() instanceof Cursors) {
						((Cursors)dragShape.getParent()).marquee.setMode(SelectionBox.MODE_NONE);
					}
				} else {
					dragShape.deleteSelection();
				}
				repaint();
			}
		} else if(e.getTriggerEvent().isAltDown()) {
			// dragBounds is the selection size placed at the drag origin minus the pad; dragEnter,
			// dragOver and drop subtract it so shapes land where they were grabbed.
			ClipFlavors.dragBounds=((Cursors)getParent()).getSelectionBounds();
			ClipFlavors.dragBounds.setLocation((int)e.getDragOrigin().getX()-context.getPad(), (int)e.getDragOrigin().getY()-context.getPad());
			e.startDrag(cursor, new DocTransfer((PropertyMap)((Cursors)getParent()).extractSelection(false, true).syncModel(), false), this);
			if(!e.getTriggerEvent().isControlDown()) {
				((Cursors)getParent()).removeSelectedFloats();
			}
		}
		mouseDraggingSelection=false;
	}

	/**
	 * Searches from the start of the document.
	 */
	public boolean findFirst(String searchKey, boolean fuzzy) {
		caret.row=0;
		caret.item=0;
		caret.charOffset=0;
		return findNext(searchKey, fuzzy);
	}
	
	/**
	 * Scans runs from the caret. The match count carries across runs and lines, so a match can
	 * span them, but a shape resets it and searches its own content. Fuzzy compares lower case. On
	 * a match the range is selected with the caret at its end, so the next call continues after
	 * it. Floats are searched after all lines.
	 */
	public boolean findNext(String searchKey, boolean fuzzy) {
		int matched=0;
		Caret start = new Caret();
		while (caret.row < lines.size()) {
			TextLine line=(TextLine)lines.get(caret.row);
			if(caret.item < line.items.size()) {
				Object current=line.items.get(caret.item);
				if(!(current instanceof Shape2)) {
					String text = ((TextStyle)current).getText();
					for (int i = caret.charOffset; i < text.length(); i++) {
						if (matched==0) {
							start.row = caret.row;
							start.item = caret.item;
							start.charOffset = i;
						}
						if (text.charAt(i) != searchKey.charAt(matched) && (!fuzzy || Character.toLowerCase(text.charAt(i)) != Character.toLowerCase(searchKey.charAt(matched)))) {
							//restart right after the start of the failed match
							if(matched>0 && start.row==caret.row && start.item==caret.item) i=start.charOffset;
							matched = 0;
						} else {
							matched++;
							if (matched == searchKey.length()) {
								caret.charOffset = i + 1;
								setSelection(start, caret);
								requestFocus();
								updateEditor();
								return true;
							}
						}
					}
				} else {
					matched=0;
					if(((Shape2)current).findFirst(searchKey, fuzzy)) return true;
				}
			}
			if(caret.item<line.items.size()-1) {
				caret.item++;
				caret.charOffset=0;
				continue;
			}
			if(caret.row>=lines.size()-1) break;
			caret.row++;
			caret.item=0;
			caret.charOffset=0;
		}
		for(int i=0;i<floatShapes.size();i++) {
			Cursors shape=(Cursors)floatShapes.get(i);
			if(shape.findFirst(searchKey, fuzzy)) return true;
		}
		return false;
	}

	/**
	 * Clears the text selection and every shape selection.
	 */
	public void clearAllSelections() {
		clearSelection();
		clearOtherSelections(null);
	}

	public String getText() {
		return buildText();
	}

	public void setValue(String text) {
		setText(text);
	}

	//input method support
	public InputMethodRequests getInputMethodRequests() {
		// Makes the input method ask this view for text positions.
		return this; 
	}

	/**
	 * Puts the candidate window over the inline editor; with no editor it gets a default-height
	 * box at the screen origin.
	 */
	@Override
	public Rectangle getTextLocation(TextHitInfo info) {
		if(editor!=null) {
			Point p=editor.getLocationOnScreen();
			return new Rectangle(p.x, p.y, editor.getWidth(), editor.getHeight());
		}
		return new Rectangle(0,0,1,XFont.defaultFontSize);
	}

	/**
	 * These requests report no committed or selected text, so the input method works only from
	 * what inputMethodTextChanged commits.
	 */
	@Override
	public TextHitInfo getLocationOffset(int x, int y) {
		return TextHitInfo.trailing(0);
	}

	@Override
	public int getInsertPositionOffset() {
		return 0;
	}

	@Override
	public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, AttributedCharacterIterator.Attribute[] attributes) {
		return new AttributedString("").getIterator();
	}

	@Override
	public int getCommittedTextLength() {
		return 0;
	}

	@Override
	public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
		return new AttributedString("").getIterator();
	}

	@Override
	public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
		return new AttributedString("").getIterator();
	}

	/**
	 * Only committed characters are used: they replace the selection and are inserted at the
	 * caret. Composed text is not shown.
	 */
	@Override
	public void inputMethodTextChanged(InputMethodEvent event) {
		AttributedCharacterIterator text=event.getText();
		if(text!=null) {
			int count=event.getCommittedCharacterCount();
			if(count>0) {
				StringBuffer sb=new StringBuffer();
				sb.append(text.first());
				count--;
				while(count>0) {
					sb.append(text.next());
					count--;
				}
				deleteSelection();
				insertText(sb.toString());
				updateEditor();	
			}
		}
		event.consume();
	}

	@Override
	public void caretPositionChanged(InputMethodEvent event) {
	}

	/**
	 * Hands the file to PasteLauncher with this view and the position.
	 */
	public void launchPaste(String path, Point location) {
		new PasteLauncher(this, context, path, location).launch();
	}

	/**
	 * Stops at the second selected float or inline shape.
	 */
	public boolean hasMultipleSelected() {
		int count=0;
		for(int i=0;i<floatShapes.size()+backShapes.size();i++) {
			Shape2 shape;
			if(i<floatShapes.size()) shape=(Shape2)floatShapes.get(i);
			else shape=(Shape2)backShapes.get(i-floatShapes.size());
			if(shape.selected && ++count>1) return true;
		}
		return false;
	}

	/**
	 * Position as row, item and offset. compareTo orders by row, then item, then offset.
	 */
	class Caret {
		public int row;
		public int item;
		public int charOffset;

		public Caret(int row, int item, int charOffset) {
			this.row = row;
			this.item = item;
			this.charOffset = charOffset;
		}

		public Caret() {
			row = 0;
			item = 0;
			charOffset = 0;
		}

		public int compareTo(Caret caret) {
			int result;
			if (row > caret.row) result = 1;
			else if (row < caret.row) result = -1;
			else if (item > caret.item) result = 1;
			else if (item < caret.item) result = -1;
			else if (charOffset > caret.charOffset) result = 1;
			else if (charOffset < caret.charOffset) result = -1;
			else result= 0;
			return result;
		}

		public void copyFrom(Caret other) {
			row=other.row;
			item=other.item;
			charOffset=other.charOffset;
		}

		public boolean equals(Object obj) {
			if(obj instanceof Caret) {
				Caret other=(Caret)obj;
				return row==other.row&&item==other.item&&charOffset==other.charOffset;
			}
			return false;
		}
	}

	/**
	 * Ordered pair of carets. collapse copies end into start, making hasSelection false.
	 */
	class Selection {
		public Caret start;
		public Caret end;

		Selection() {
			start = new Caret();
			end = new Caret();
		}

		public boolean hasSelection() {
			return !start.equals(end);
		}

		public void collapse() {
			start.copyFrom(end);
		}
	}
}
