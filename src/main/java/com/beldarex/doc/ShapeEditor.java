/*
 * Interactive Swing canvas for editing vector outlines. Each figure is a list of PathPoint nodes
 * in subpaths, and rebuildPaths turns those lists into closed GeneralPath shapes and midpoint
 * insert handles, which paintComponent draws. The mouse methods drive a small state machine:
 * mousePressed picks the state by hit testing, mouseDragged edits the point lists for that state,
 * and mouseReleased snaps to the 10 pixel grid, builds new figures for the drawing tools and
 * records an undo step. Every change to the point lists must be followed by rebuildPaths, so that
 * shapes, handles and the selection overlay stay in step with subpaths. Undo and redo keep the
 * whole drawing as an SVG-style string from getPathString and parse it back with ShapePaths.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.swing.DialogUtil;
import com.hg.swing.StatusLabel;
import com.hg.util.Messages;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Implements the three listener interfaces itself, and the constructor attaches it to its own
 * events, so Swing calls the mouse and key methods below directly for this component.
 */
public class ShapeEditor extends JComponent implements MouseListener, MouseMotionListener, KeyListener
{
  /**
   * One ArrayList of PathPoint per figure, in drawing order. This is the editable model; shapes,
   * handles and selection are all derived from it by rebuildPaths and rebuildSelectionPath.
   */
  public ArrayList subpaths = new ArrayList();

  private Editor frame;
  /**
   * One GeneralPath per subpath, rebuilt by rebuildPaths. Index i here matches index i in
   * subpaths, which is why selectedIndex is used to index both lists.
   */
  public ArrayList shapes = new ArrayList();
  /**
   * Union of the closed regions spanned by the selected points of each subpath that has at least
   * three of them, or null. It is filled translucent green and copied by copySelection.
   */
  public GeneralPath selection = null;
  /**
   * Insert handles, each a double[4]: subpath index, midpoint x, midpoint y, and the index in that
   * subpath where a new point goes when the handle is dragged.
   */
  public ArrayList handles = new ArrayList();
  /**
   * Half the side of every marker in pixels. The hit tests in mousePressed use the same value, so
   * a press within 3 pixels of a marker on both axes counts as a hit.
   */
  private static int handleSize = 3;
  private int tool = 0;
  public final static int TOOL_EDIT = 0;
  public final static int TOOL_PEN = 1;
  public final static int TOOL_ELLIPSE = 2;
  public final static int TOOL_RECT = 3;
  public final static int TOOL_POLYGON = 4;
  public final static int TOOL_TEXT = 5;
  public final static int TOOL_TEXT_PATH = 6;
  public final static int TOOL_IMAGE = 7;
  private Point pressPoint;
  private Point dragPoint;
  /**
   * Holds the same PathPoint objects as subpaths, so moving them in mouseDragged edits the figures
   * directly.
   */
  public ArrayList selectedPoints = new ArrayList();
  /**
   * One of the STATE_ values; setState also clears the selection fields that do not belong to the
   * new state.
   */
  private int state = STATE_MARQUEE;
  public static int STATE_MARQUEE = 0;
  public static int STATE_MOVE_SHAPE = 1;
  public static int STATE_MOVE_POINTS = 2;
  public static int STATE_INSERT_POINT = 3;
  public static int STATE_RESIZE_NW = 5;
  public static int STATE_RESIZE_NE = 6;
  public static int STATE_RESIZE_SW = 7;
  public static int STATE_RESIZE_SE = 8;
  /**
   * The handle picked by the last press in STATE_INSERT_POINT; the next mouseDragged reads it to
   * insert a point.
   */
  public double[] selectedHandle = null;
  /**
   * Index into shapes and subpaths of the figure picked for moving or resizing, or -1 for none.
   */
  private int selectedIndex = -1;
  /**
   * Font offered by the text tool's dialog; updated to the last confirmed choice.
   */
  private String fontName = XFont.defaultFontName;
  /**
   * Subpath being built with the pen tool. It is already in subpaths, so new nodes show at once;
   * null ends the stroke, and the next pen release starts a new subpath.
   */
  private ArrayList pendingPath = new ArrayList();
  /**
   * Time of the last pen sample, used to space freehand drag samples apart.
   */
  private long lastSampleTime = System.currentTimeMillis();
  /**
   * Point for the blue crosshair drawn in paintComponent; painting snaps it to the grid.
   */
  private Point hoverPoint = null;
  /**
   * Dashed rectangle shown during a marquee or shape-tool drag; cleared on release.
   */
  private Rectangle dragRect;
  public StatusLabel coordLabel;
  /**
   * Path strings from getPathString, oldest first; historyIndex points at the entry matching the
   * current drawing.
   */
  private List history = new ArrayList();
  private int historyIndex = -1;
  private boolean snapToGrid = true;

  /**
   * setFocusable lets the component receive key events after requestFocus in the mouse handlers.
   * The 2000 by 2000 size matches the extent of the grid and ruler lines drawn in paintComponent.
   */
  public ShapeEditor(Editor frame)
  {
    this.frame = frame;
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);
    setFocusable(true);
    setPreferredSize(new Dimension(2000, 2000));
  }

  /**
   * Joins the SVG-style string of each shape with single spaces. The result is both the saved form
   * of the drawing and an undo history entry, and pushHistory compares it as a string to spot
   * unchanged states.
   */
  public String getPathString()
  {
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < shapes.size(); i++)
    {
      if (i > 0)
      {
        buffer.append(" ");
      }

      buffer.append(ShapePaths.toSvgString((Shape) shapes.get(i)));
    }

    return buffer.toString();
  }

  /**
   * Parses the string and, if its bounds start left of or above the origin, shifts it by minus the
   * bounds origin. For bounds starting at (-5, 20) the shift is (5, -20), so the top-left lands
   * exactly at (0, 0) on both axes.
   */
  public void loadPath(String data)
  {
    Shape shape = ShapePaths.parsePathOrImage(data);
    Rectangle2D bounds = shape.getBounds2D();

    if (bounds.getX() < 0 || bounds.getY() < 0)
    {
      AffineTransform transform = new AffineTransform();
      transform.translate(-bounds.getX(), -bounds.getY());
      shape = transform.createTransformedShape(shape);
    }

    setShape(shape);
  }

  /**
   * Replaces the whole drawing and resets history to a single entry, so undo cannot go back past
   * this point. rebuildPaths must run before pushHistory, because getPathString reads shapes, not
   * subpaths.
   */
  public void setShape(Shape shape)
  {
    subpaths.clear();
    addSubpaths(shape);
    rebuildPaths();
    setState(STATE_MARQUEE);
    history.clear();
    historyIndex = -1;
    pushHistory();
  }

  /**
   * Each field below survives only in the states that use it. selectedPoints and selection survive
   * only STATE_MOVE_POINTS, selectedIndex survives moving and the four resize states, and
   * selectedHandle survives only STATE_INSERT_POINT. A caller that fills one of these before
   * calling setState with a matching state keeps it; any other state wipes it.
   */
  private void setState(int value)
  {
    state = value;

    if (state != STATE_MOVE_POINTS)
    {
      selectedPoints.clear();
      selection = null;
    }

    if (state != STATE_MOVE_SHAPE && state != STATE_RESIZE_NW && state != STATE_RESIZE_NE &&
      state != STATE_RESIZE_SW && state != STATE_RESIZE_SE)
    {
      selectedIndex = -1;
    }

    if (state != STATE_INSERT_POINT)
    {
      selectedHandle = null;
    }
  }

  /**
   * A null shape is ignored and leaves subpaths unchanged.
   */
  private void addSubpaths(Shape shape)
  {
    if (shape == null)
    {
      return;
    }

    subpaths.addAll(toSubpaths(shape));
  }

  /**
   * Splits a shape into one PathPoint list per move-to. A quadratic segment becomes one control
   * point and an end point; a cubic becomes two control points and an end point. Close segments
   * add nothing, because rebuildPaths closes every non-empty subpath anyway.
   */
  private ArrayList toSubpaths(Shape shape)
  {
    ArrayList list = new ArrayList();
    ArrayList current = null;
    PathIterator iterator = shape.getPathIterator(null);

    while (!iterator.isDone())
    {
      double[] coords = new double[6];
      int segment = iterator.currentSegment(coords);

      switch (segment)
      {
        case PathIterator.SEG_MOVETO:
          current = new ArrayList();
          list.add(current);
          current.add(new PathPoint(coords[0], coords[1]));
          break;

        case PathIterator.SEG_LINETO:
          current.add(new PathPoint(coords[0], coords[1]));
          break;

        case PathIterator.SEG_QUADTO:
          current.add(new PathPoint(coords[0], coords[1], true));
          current.add(new PathPoint(coords[2], coords[3]));
          break;

        case PathIterator.SEG_CUBICTO:
          current.add(new PathPoint(coords[0], coords[1], true));
          current.add(new PathPoint(coords[2], coords[3], true));
          current.add(new PathPoint(coords[4], coords[5]));
          break;
      }

      iterator.next();
    }

    return list;
  }

  /**
   * Turns each point list into a closed GeneralPath. A non-control point is a line-to, a control
   * point followed by a control point and an end point is a cubic, and a control point followed by
   * a non-control point is a quadratic. Each segment also records insert handles at the midpoints
   * between consecutive points. Example: [A(0,0), B(10,0) control, C(20,10)] gives moveTo A,
   * quadTo B C, and handles at (5,0) with index 1 and (15,5) with index 2.
   */
  public void rebuildPaths()
  {
    shapes.clear();
    handles.clear();
    // prev is the previous end point; its midpoint with the next point positions the first handle
    // of each segment.
    PathPoint prev = new PathPoint(0, 0);

    for (int i = 0; i < subpaths.size(); i++)
    {
      GeneralPath path = new GeneralPath();
      ArrayList list = (ArrayList) subpaths.get(i);

      for (int pi = 0; pi < list.size(); pi++)
      {
        PathPoint cur = (PathPoint) list.get(pi);

        if (pi == 0)
        {
          prev = cur;
          path.moveTo((float) cur.x, (float) cur.y);
          continue;
        }
        else if (list.size() - pi == 1)
        {
          handles.add(new double[] { i, (cur.x + prev.x) / 2, (cur.y +
            prev.y) / 2, pi });
          prev = cur;
          path.lineTo((float) cur.x, (float) cur.y);
          continue;
        }
        else if (list.size() - pi == 2)
        {
          // Exactly two points remain; both are consumed here and the loop breaks, since the
          // list's final point is already used.
          PathPoint last = (PathPoint) list.get(pi + 1);

          if (cur.control)
          {
            path.quadTo((float) cur.x, (float) cur.y, (float) last.x,
              (float) last.y);
            handles.add(new double[] { i, (cur.x + prev.x) / 2, (cur.y +
              prev.y) / 2, pi });
            handles.add(new double[] { i, (last.x + cur.x) / 2, (last.y +
              cur.y) / 2, pi + 1 });
            prev = last;
          }
          else
          {
            handles.add(new double[] { i, (cur.x + prev.x) / 2, (cur.y +
              prev.y) / 2, pi });
            handles.add(new double[] { i, (last.x + cur.x) / 2, (last.y +
              cur.y) / 2, pi + 1 });
            prev = last;
            path.lineTo((float) cur.x, (float) cur.y);
            path.lineTo((float) last.x, (float) last.y);
          }

          break;
        }
        else if (list.size() - pi >= 3)
        {
          // Three or more points remain. pi is moved past the extra points that a curve consumes,
          // on top of the loop's own increment.
          PathPoint last = (PathPoint) list.get(pi + 1);
          PathPoint end = (PathPoint) list.get(pi + 2);

          if (cur.control)
          {
            if (last.control)
            {
              path.curveTo((float) cur.x, (float) cur.y, (float) last.x,
                (float) last.y, (float) end.x, (float) end.y);
              handles.add(new double[] { i, (cur.x + prev.x) / 2, (cur.y +
                prev.y) / 2, pi });
              handles.add(new double[] { i, (last.x + cur.x) / 2, (last.y +
                cur.y) / 2, pi + 1 });
              // This handle uses insert index pi + 2, so its point goes in just before the cubic's
              // end point.
              handles.add(new double[] { i, (end.x + last.x) / 2, (end.y +
                last.y) / 2, pi + 2 });
              prev = end;
              pi += 2;
            }
            else
            {
              path.quadTo((float) cur.x, (float) cur.y, (float) last.x,
                (float) last.y);
              handles.add(new double[] { i, (cur.x + prev.x) / 2, (cur.y +
                prev.y) / 2, pi });
              handles.add(new double[] { i, (last.x + cur.x) / 2, (last.y +
                cur.y) / 2, pi + 1 });
              prev = last;
              pi += 1;
            }
          }
          else
          {
            handles.add(new double[] { i, (cur.x + prev.x) / 2, (cur.y +
              prev.y) / 2, pi });
            prev = cur;
            path.lineTo((float) cur.x, (float) cur.y);
          }
        }
      }

      // An empty list, which deleting every point of a figure leaves behind, still adds an empty
      // shape, so indexes keep matching subpaths; only non-empty paths are closed.
      if (list.size() > 0)
      {
        path.closePath();
      }

      shapes.add(path);
    }

    rebuildSelectionPath();
    repaint();
  }

  /**
   * Builds the green selection overlay. For each subpath it keeps only the selected points, in
   * their order in the subpath, and reads them with the same control-point rules as rebuildPaths.
   * Subpaths with fewer than three selected points add no area, so selecting two points of a
   * figure shows no fill.
   */
  public void rebuildSelectionPath()
  {
    selection = null;

    for (int i = 0; i < subpaths.size(); i++)
    {
      ArrayList list = (ArrayList) subpaths.get(i);
      ArrayList selected = new ArrayList();

      for (int pi = 0; pi < list.size(); pi++)
      {
        if (selectedPoints.contains(list.get(pi)))
        {
          selected.add(list.get(pi));
        }
      }

      if (selected.size() < 3)
      {
        continue;
      }

      GeneralPath path = new GeneralPath();

      for (int pi = 0; pi < selected.size(); pi++)
      {
        PathPoint cur = (PathPoint) selected.get(pi);

        if (pi == 0)
        {
          path.moveTo((float) cur.x, (float) cur.y);
        }
        else if (selected.size() - pi == 1)
        {
          path.lineTo((float) cur.x, (float) cur.y);
        }
        else if (selected.size() - pi == 2)
        {
          PathPoint last = (PathPoint) selected.get(pi + 1);

          if (cur.control)
          {
            path.quadTo((float) cur.x, (float) cur.y, (float) last.x,
              (float) last.y);
          }
          else
          {
            path.lineTo((float) cur.x, (float) cur.y);
            path.lineTo((float) last.x, (float) last.y);
          }

          break;
        }
        else if (selected.size() - pi >= 3)
        {
          PathPoint last = (PathPoint) selected.get(pi + 1);
          PathPoint end = (PathPoint) selected.get(pi + 2);

          if (cur.control)
          {
            if (last.control)
            {
              path.curveTo((float) cur.x, (float) cur.y, (float) last.x,
                (float) last.y, (float) end.x, (float) end.y);
              pi += 2;
            }
            else
            {
              path.quadTo((float) cur.x, (float) cur.y, (float) last.x,
                (float) last.y);
              pi += 1;
            }
          }
          else
          {
            path.lineTo((float) cur.x, (float) cur.y);
          }
        }
      }

      path.closePath();

      if (selection == null)
      {
        selection = new GeneralPath();
      }

      selection.append(path, false);
    }
  }

  /**
   * Paints back to front: white background, one grey fill of all shapes together, the grid, the
   * hover crosshair, rulers, the selected figure's frame and corner handles, outlines, cyan insert
   * handles, point markers (circles for control points, squares otherwise), green markers for
   * selected points, and last the dashed drag rectangle and translucent selection fills.
   */
  protected void paintComponent(Graphics graphics)
  {
    Graphics2D g2 = (Graphics2D) graphics;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON);

    // Draw background
    g2.setColor(Color.WHITE);
    g2.fillRect(0, 0, getWidth(), getHeight());

    // Draw shape fill
    GeneralPath path = new GeneralPath();

    for (int i = 0; i < shapes.size(); i++)
    {
      path.append((Shape) shapes.get(i), false);
    }

    g2.setColor(Color.LIGHT_GRAY);
    g2.fill(path);

    // Draw grid
    g2.setColor(new Color(230, 230, 230));
    Rectangle visibleRect = getVisibleRect();

    // Lines are drawn only where they fall inside the visible rectangle; 199 lines each way at 10
    // pixel spacing cover the 2000 pixel canvas.
    for (int i = 1; i < 200; i++)
    {
      if (i * 10 >= visibleRect.y && i * 10 < visibleRect.y +
        visibleRect.height)
      {
        g2.drawLine(0, i * 10, 2000, i * 10);
      }

      if (i * 10 >= visibleRect.x && i * 10 < visibleRect.x + visibleRect.width)
      {
        g2.drawLine(i * 10, 0, i * 10, 2000);
      }
    }

    // Draw mouse location
    if (hoverPoint != null)
    {
      g2.setColor(Color.BLUE);
      // Snapping changes hoverPoint itself, so the crosshair sits on the grid point that the same
      // position snaps to on release.
      snapPoint(hoverPoint);
      g2.drawLine(0, hoverPoint.y, 2000, hoverPoint.y);
      g2.drawLine(hoverPoint.x, 0, hoverPoint.x, 2000);
    }

    // Draw ruler marks
    g2.setColor(Color.DARK_GRAY);

    // Ruler labels are drawn at the left and top edges of the visible area, so they stay in view
    // when the canvas scrolls.
    for (int i = 1; i < 40; i++)
    {
      if (i * 50 >= visibleRect.y && i * 50 < visibleRect.y +
        visibleRect.height)
      {
        g2.drawString(String.valueOf(i * 50), visibleRect.x + 10, i * 50 + 5);
        g2.drawLine(0, i * 50, 10, i * 50);
      }

      if (i * 50 >= visibleRect.x && i * 50 < visibleRect.x + visibleRect.width)
      {
        g2.drawString(String.valueOf(i * 50), (i * 50) - 10, visibleRect.y +
          20);
        g2.drawLine(i * 50, 0, i * 50, 10);
      }
    }

    // Draw selected shape frame
    if (selectedIndex >= 0 && selectedIndex < shapes.size())
    {
      Rectangle bounds = ((Shape) shapes.get(selectedIndex)).getBounds();

      // Draw frame
      g2.setColor(Color.ORANGE);
      g2.draw(bounds);

      // Draw handles
      // 1 2
      // 3 4
      bounds.setBounds(bounds.x - (2 * handleSize), bounds.y - (2 * handleSize),
        bounds.width + (4 * handleSize), bounds.height + (4 * handleSize));
      // These four 6 by 6 squares are the corner handles around the frame, grown by 6 pixels on
      // each side just above. mousePressed repeats exactly this geometry for its hit tests, so the
      // two places must change together.
      g2.fill(new Rectangle(bounds.x - handleSize, bounds.y - handleSize,
          handleSize * 2, handleSize * 2));
      g2.fill(new Rectangle((bounds.x + bounds.width) - handleSize,
          bounds.y - handleSize, handleSize * 2, handleSize * 2));
      g2.fill(new Rectangle(bounds.x - handleSize,
          (bounds.y + bounds.height) - handleSize, handleSize * 2,
          handleSize * 2));
      g2.fill(new Rectangle((bounds.x + bounds.width) - handleSize,
          (bounds.y + bounds.height) - handleSize, handleSize * 2,
          handleSize * 2));
    }

    // Draw shape paths and segment handles
    g2.setColor(Color.black);

    for (int i = 0; i < shapes.size(); i++)
    {
      g2.draw((GeneralPath) shapes.get(i));
    }

    g2.setColor(Color.CYAN);

    for (int i = 0; i < handles.size(); i++)
    {
      double[] seg = (double[]) handles.get(i);
      g2.draw(new java.awt.geom.Rectangle2D.Double(seg[1] - handleSize,
          seg[2] - handleSize, handleSize * 2, handleSize * 2));
    }

    g2.setColor(Color.black);

    for (int i = 0; i < subpaths.size(); i++)
    {
      ArrayList list = (ArrayList) subpaths.get(i);

      for (int pi = 0; pi < list.size(); pi++)
      {
        PathPoint point = (PathPoint) list.get(pi);

        if (point.control)
        {
          g2.draw(new java.awt.geom.Ellipse2D.Double(point.x - handleSize,
              point.y - handleSize, handleSize * 2, handleSize * 2));
        }
        else
        {
          g2.draw(new java.awt.geom.Rectangle2D.Double(point.x - handleSize,
              point.y - handleSize, handleSize * 2, handleSize * 2));
        }
      }
    }

    g2.setColor(Color.GREEN);

    if (selectedPoints.size() > 0)
    {
      for (int i = 0; i < selectedPoints.size(); i++)
      {
        PathPoint point = (PathPoint) selectedPoints.get(i);

        if (point.control)
        {
          g2.draw(new java.awt.geom.Ellipse2D.Double(point.x - handleSize,
              point.y - handleSize, handleSize * 2, handleSize * 2));
        }
        else
        {
          g2.draw(new java.awt.geom.Rectangle2D.Double(point.x - handleSize,
              point.y - handleSize, handleSize * 2, handleSize * 2));
        }

      }
    }

    // Everything drawn after this uses a dashed 1 pixel stroke.
    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE,
        BasicStroke.JOIN_BEVEL, 0, new float[] { 4 }, 0));

    if (dragRect != null)
    {
      g2.draw(dragRect);
    }

    if (selection != null)
    {
      g2.setColor(new Color(0, 255, 0, 128));
      g2.fill(selection);
    }

    // Fill selected shape
    if (selectedIndex >= 0)
    {
      g2.setColor(new Color(0, 255, 0, 128));
      g2.fill((Shape) shapes.get(selectedIndex));
    }
  }

  /**
   * Switching tool also drops pendingPath, so a pen stroke in progress ends and the next pen
   * release starts a new subpath. Non-edit tools get Cursors.drawCursor and show the hover
   * crosshair from mouseMoved.
   */
  public void setTool(int value)
  {
    tool = value;

    if (tool != TOOL_EDIT)
    {
      setCursor(Cursors.drawCursor);
    }
    else
    {
      hoverPoint = null;
      setCursor(Cursor.getDefaultCursor());
    }

    pendingPath = null;
  }

  /**
   * Uses the pressPoint stored by mousePressed. The first shape in list order that contains it
   * becomes the selected figure; otherwise the click returns to marquee mode and clears the
   * selection.
   */
  public void mouseClicked(MouseEvent event)
  {
    requestFocus();

    for (int i = 0; i < shapes.size(); i++)
    {
      if (((GeneralPath) shapes.get(i)).contains(pressPoint))
      {
        selectedIndex = i;
        setState(STATE_MOVE_SHAPE);

        return;
      }
    }

    setState(STATE_MARQUEE);
  }

  /**
   * Sets the control flag of every selected point and rebuilds, turning corners into curve control
   * points or back; it does nothing outside STATE_MOVE_POINTS.
   */
  public void setSelectedCurve(boolean value)
  {
    if (state == STATE_MOVE_POINTS)
    {
      for (int i = 0; i < selectedPoints.size(); i++)
      {
        ((PathPoint) selectedPoints.get(i)).control = value;
      }

      rebuildPaths();
    }
  }

  /**
   * Hit tests in priority order and sets the state that mouseDragged and mouseReleased act on: a
   * point marker, then an insert handle, then a corner handle or the body of the selected figure,
   * then the current selection area. Anything else starts a marquee. A right-button press only
   * switches to the edit tool.
   */
  public void mousePressed(MouseEvent event)
  {
    if (event.getButton() == MouseEvent.BUTTON3)
    {
      setTool(TOOL_EDIT);

      return;
    }

    requestFocus();

    pressPoint = event.getPoint();

    // Select vertex
    for (int i = 0; i < subpaths.size(); i++)
    {
      ArrayList list = (ArrayList) subpaths.get(i);

      for (int pi = 0; pi < list.size(); pi++)
      {
        PathPoint point = (PathPoint) list.get(pi);

        // A point counts as hit when the press is within handleSize pixels on both axes, the same
        // square the marker is drawn in.
        if ((point.x - handleSize) <= pressPoint.x &&
          (point.x + handleSize) >= pressPoint.x &&
          (point.y - handleSize) <= pressPoint.y &&
          (point.y + handleSize) >= pressPoint.y)
        {
          // Filled before setState, because STATE_MOVE_POINTS keeps selectedPoints.
          selectedPoints.clear();
          selectedPoints.add(point);
          setState(STATE_MOVE_POINTS);

          return;
        }
      }
    }

    // Insert vertex
    for (int i = 0; i < handles.size(); i++)
    {
      double[] seg = (double[]) handles.get(i);

      if ((seg[1] - handleSize) <= pressPoint.x &&
          (seg[1] + handleSize) >= pressPoint.x &&
          (seg[2] - handleSize) <= pressPoint.y &&
          (seg[2] + handleSize) >= pressPoint.y)
      {
        setState(STATE_INSERT_POINT);
        selectedHandle = seg;

        return;
      }
    }

    // Corner handles
    if (selectedIndex >= 0)
    {
      Rectangle bounds = ((Shape) shapes.get(selectedIndex)).getBounds();

      // Handles
      // 1 2
      // 3 4
      bounds.setBounds(bounds.x - (2 * handleSize), bounds.y - (2 * handleSize),
        bounds.width + (4 * handleSize), bounds.height + (4 * handleSize));

      // Handle 1
      if ((bounds.x - handleSize) <= pressPoint.x &&
          (bounds.x + handleSize) >= pressPoint.x &&
          (bounds.y - handleSize) <= pressPoint.y &&
          (bounds.y + handleSize) >= pressPoint.y)
      {
        setState(STATE_RESIZE_NW);

        return;
      }

      if (((bounds.x + bounds.width) - handleSize) <= pressPoint.x &&
          ((bounds.x + bounds.width) + handleSize) >= pressPoint.x &&
          (bounds.y - handleSize) <= pressPoint.y &&
          (bounds.y + handleSize) >= pressPoint.y)
      {
        setState(STATE_RESIZE_NE);

        return;
      }

      if ((bounds.x - handleSize) <= pressPoint.x &&
          (bounds.x + handleSize) >= pressPoint.x &&
          ((bounds.y + bounds.height) - handleSize) <= pressPoint.y &&
          ((bounds.y + bounds.height) + handleSize) >= pressPoint.y)
      {
        setState(STATE_RESIZE_SW);

        return;
      }

      if (((bounds.x + bounds.width) - handleSize) <= pressPoint.x &&
          ((bounds.x + bounds.width) + handleSize) >= pressPoint.x &&
          ((bounds.y + bounds.height) - handleSize) <= pressPoint.y &&
          ((bounds.y + bounds.height) + handleSize) >= pressPoint.y)
      {
        setState(STATE_RESIZE_SE);

        return;
      }

      if (((Shape) shapes.get(selectedIndex)).contains(pressPoint))
      {
        setState(STATE_MOVE_SHAPE);

        return;
      }
    }

    // Drag points
    if (selection != null && selection.contains(pressPoint))
    {
      // A press inside the current selection area keeps the state and the selected points, so the
      // following drag moves them all.
      return;
    }

    setState(STATE_MARQUEE);
    repaint();
  }

  /**
   * Changes the point in place; does nothing when snapping is off or the point is null.
   */
  private void snapPoint(Point point)
  {
    if (!snapToGrid) return;

    if (point != null)
    {
      point.x = snapCoord(point.x);
      point.y = snapCoord(point.y);
    }
  }

  /**
   * Casts to int before snapping, so fractions are truncated first: 27.8 becomes 27 and then 30.
   */
  private void snapNode(PathPoint node)
  {
    if (!snapToGrid) return;

    if (node != null)
    {
      node.x = snapCoord((int) node.x);
      node.y = snapCoord((int) node.y);
    }
  }

  // Rounds to the nearest multiple of the 10 pixel grid
  private int snapCoord(int v)
  {
    // Example: 27 gives 20 plus round(0.7) * 10 = 30, and 24 gives 20 plus 0 = 20. For negative
    // input both parts are negative, so -7 gives 0 plus round(-0.7) * 10 = -10.
    return (int) ((v / 10) * 10) + (int) (Math.round((v % 10) / 10.0) * 10);
  }

  /**
   * Finishes the gesture. A pen double-click ends the stroke; otherwise press and release points
   * are snapped first, so every new figure below uses grid coordinates. With the edit tool, moved
   * points or figures are snapped node by node and one undo step is recorded; drawing tools build
   * a new figure from the snapped drag rectangle.
   */
  public void mouseReleased(MouseEvent event)
  {
    hoverPoint = null;

    if (tool == TOOL_PEN && event.getClickCount() == 2)
    {
      pendingPath = null;
      rebuildPaths();
      pushHistory();

      return;
    }

    dragRect = null;
    dragPoint = event.getPoint();
    snapPoint(pressPoint);
    snapPoint(dragPoint);

    if (tool == TOOL_EDIT)
    {
      // A marquee that caught points becomes a point selection here, so the snap and history step
      // below run for it too; pushHistory skips the step if nothing changed.
      if (state == STATE_MARQUEE && selectedPoints.size() > 0)
      {
        setState(STATE_MOVE_POINTS);
      }

      if (state == STATE_MOVE_POINTS)
      {
        for (int i = 0; i < selectedPoints.size(); i++)
        {
          snapNode((PathPoint) selectedPoints.get(i));
        }

        rebuildPaths();
        pushHistory();

        return;
      }
      else if (state == STATE_RESIZE_NW || state == STATE_RESIZE_NE ||
          state == STATE_RESIZE_SW || state == STATE_RESIZE_SE)
      {
        // Only the nodes of the resized figure are snapped; the resize itself was applied step by
        // step during the drag.
        ArrayList list = (ArrayList) subpaths.get(selectedIndex);

        for (int i = 0; i < list.size(); i++)
        {
          snapNode((PathPoint) list.get(i));
        }

        rebuildPaths();
        pushHistory();

        return;
      }
      else if (state == STATE_MOVE_SHAPE)
      {
        ArrayList list = (ArrayList) subpaths.get(selectedIndex);

        for (int i = 0; i < list.size(); i++)
        {
          snapNode((PathPoint) list.get(i));
        }

        rebuildPaths();
        pushHistory();

        return;
      }

      // Reached when nothing was caught or moved; only the cleared drag rectangle needs redrawing.
      repaint();

      return;
    }

    Rectangle rect = new Rectangle((pressPoint.x < dragPoint.x)
        ? pressPoint.x : dragPoint.x,
        (pressPoint.y < dragPoint.y) ? pressPoint.y : dragPoint.y, Math.abs(pressPoint.x -
          dragPoint.x), Math.abs(pressPoint.y - dragPoint.y));

    // A click without movement creates nothing for the shape tools; the pen tool still goes on,
    // since each pen click adds a node.
    if (tool != TOOL_PEN && rect.width == 0 && rect.getHeight() == 0)
    {
      return;
    }

    // Each pen release appends one node to pendingPath, creating and registering a new subpath on
    // the first one; with Ctrl held the node becomes a control point.
    if (tool == TOOL_PEN)
    {
      if (pendingPath == null)
      {
        pendingPath = new ArrayList();
        subpaths.add(pendingPath);
      }

      PathPoint node = new PathPoint(dragPoint.x, dragPoint.y);

      if (event.isControlDown())
      {
        node.control = true;
      }

      pendingPath.add(node);
      lastSampleTime = System.currentTimeMillis();
      rebuildPaths();

      if (event.getButton() == MouseEvent.BUTTON3)
      {
        pendingPath = null;
      }

      pushHistory();
    }
    else if (tool == TOOL_ELLIPSE)
    {
      addSubpaths(new Ellipse2D.Double(rect.x, rect.y, rect.getWidth(),
        rect.getHeight()));
      rebuildPaths();
      pushHistory();
    }
    else if (tool == TOOL_RECT)
    {
      addSubpaths(rect);
      rebuildPaths();
      pushHistory();
    }
    else if (tool == TOOL_POLYGON)
    {
      // A negative answer aborts; fewer than three sides is raised to three.
      int sides = DialogUtil.inputInt(frame, Messages.get("doc.PolygonSides"), 3);

      if (sides < 0)
      {
        return;
      }

      if (sides < 3)
      {
        sides = 3;
      }

      GeneralPath path = new GeneralPath();

      // Offset to have AB as base if points is an even number
      double angle = -90;

      // Example: four sides start at -90 + 45 = -45 degrees, giving corners at -45, 45, 135 and
      // 225, so two corners share the bottom edge. Three sides keep -90, which puts a vertex
      // straight up.
      if ((sides % 2) == 0)
      {
        angle += 180.0 / sides;
      }

      path.moveTo((float) Math.cos(Math.toRadians(angle)),
        (float) Math.sin(Math.toRadians(angle)));

      for (int i = 1; i <= sides; i++)
      {
        path.lineTo((float) Math.cos(Math.toRadians((360.0 / sides * i) +
            angle)), (float) Math.sin(Math.toRadians((360.0 / sides * i) +
            angle)));
      }

      path.closePath();

      // normalize
      Shape shape = path;
      AffineTransform at = new AffineTransform();

      // The unit polygon's bounds set the scale, so the result fills the drag rectangle on both
      // axes: a triangle about 1.73 wide and 1.5 high, in a 100 by 60 rectangle, is scaled by
      // about 57.7 and 40.
      Rectangle2D bounds = shape.getBounds2D();

      // scale
      at = new AffineTransform();
      at.scale(rect.width / bounds.getWidth(),
        rect.height / bounds.getHeight());

      shape = at.createTransformedShape(shape);

      // translate
      bounds = shape.getBounds2D();
      at = new AffineTransform();
      at.translate(-bounds.getX(), -bounds.getY());
      shape = at.createTransformedShape(shape);

      at = new AffineTransform();
      // The normalised shape is placed with its top-left at the snapped press point.
      at.translate(pressPoint.x, pressPoint.y);

      addSubpaths(at.createTransformedShape(shape));

      rebuildPaths();
      pushHistory();
    }
    else if (tool == TOOL_TEXT)
    {
      // The font name picked in the dialog is kept in fontName and offered next time; the text
      // outline comes from the dialog, given the drag rectangle.
      FontDialog dlog = new FontDialog(this.frame, this.fontName, true);
      dlog.setVisible(true);

      if (dlog.confirmed)
      {
        this.fontName = dlog.fontBox.getSelectedItem().toString();
        addSubpaths(dlog.createTextShape(rect));
        rebuildPaths();
        pushHistory();
      }
    }
    else if (tool == TOOL_TEXT_PATH)
    {
      // A null from choosePath cancels; otherwise the parsed path is fitted to the drag rectangle
      // the same way as the polygon.
      String pathString = frame.choosePath("");

      if (pathString == null)
      {
        return;
      }

      Shape shape = ShapePaths.parsePathOrImage(pathString);

      // normalize
      AffineTransform at = new AffineTransform();

      Rectangle2D bounds = shape.getBounds2D();

      // scale
      at = new AffineTransform();
      at.scale(rect.width / bounds.getWidth(),
        rect.height / bounds.getHeight());

      shape = at.createTransformedShape(shape);

      // translate
      bounds = shape.getBounds2D();
      at = new AffineTransform();
      at.translate(-bounds.getX(), -bounds.getY());
      shape = at.createTransformedShape(shape);

      at = new AffineTransform();
      at.translate(pressPoint.x, pressPoint.y);

      addSubpaths(at.createTransformedShape(shape));

      rebuildPaths();
      pushHistory();
    }
    else if (tool == TOOL_IMAGE)
    {
      // The chosen image is traced into path data, which is fitted to the drag rectangle like the
      // other imported outlines; a null file name or trace result leaves the drawing unchanged.
      String filename = frame.getImageChooser().chooseImage();

      if (filename == null)
      {
        return;
      }

      BufferedImage image = ImageLoader.resolveImage(frame.getDocument(), filename);

      String pathString = ImageTracer.trace(frame, image);

      if (pathString == null)
      {
        return;
      }

      Shape shape = ShapePaths.parsePathOrImage(pathString);

      // normalize
      AffineTransform at = new AffineTransform();

      Rectangle2D bounds = shape.getBounds2D();

      // scale
      at = new AffineTransform();
      at.scale(rect.width / bounds.getWidth(),
        rect.height / bounds.getHeight());

      shape = at.createTransformedShape(shape);

      // translate
      bounds = shape.getBounds2D();
      at = new AffineTransform();
      at.translate(-bounds.getX(), -bounds.getY());
      shape = at.createTransformedShape(shape);

      at = new AffineTransform();
      at.translate(pressPoint.x, pressPoint.y);

      addSubpaths(at.createTransformedShape(shape));

      rebuildPaths();
      pushHistory();
    }
  }

  public void mouseEntered(MouseEvent event)
  {

  }

  public void mouseExited(MouseEvent event)
  {

  }

  /**
   * While editing, each state applies the movement since pressPoint and then moves pressPoint to
   * the current position, so every event applies only its own step. Example: a press at (100,100)
   * followed by drags to (103,100) and (105,100) moves the points by 3 and then by 2. Marquee mode
   * keeps the original press point, because its rectangle always spans from the press.
   */
  public void mouseDragged(MouseEvent event)
  {
    hoverPoint = event.getPoint();

    // coordLabel is public and may stay null; coordinates are shown only once it is set.
    if (coordLabel != null)
    {
      // Set coordinates
      Point pos = event.getPoint();
      coordLabel.setText(new StringBuffer().append(pos.x).append(",")
        .append(pos.y).toString());
    }

    if (tool == TOOL_EDIT)
    {
      dragPoint = event.getPoint();

      if (state == STATE_MOVE_POINTS)
      {
        for (int i = 0; i < selectedPoints.size(); i++)
        {
          PathPoint node = (PathPoint) selectedPoints.get(i);
          node.x += (double) (dragPoint.x - pressPoint.x);
          node.y += (double) (dragPoint.y - pressPoint.y);
        }

        rebuildPaths();
      }

      else if (state == STATE_RESIZE_NW)
      {
        resizeSelected(STATE_RESIZE_NW);
      }

      else if (state == STATE_RESIZE_NE)
      {
        resizeSelected(STATE_RESIZE_NE);
      }

      else if (state == STATE_RESIZE_SW)
      {
        resizeSelected(STATE_RESIZE_SW);
      }

      else if (state == STATE_RESIZE_SE)
      {
        resizeSelected(STATE_RESIZE_SE);
      }

      else if (state == STATE_MOVE_SHAPE)
      {
        if (selectedIndex >= 0 && selectedIndex < shapes.size())
        {
          // The crosshair follows the top-left of the figure's bounds, as measured before this
          // step's shift.
          hoverPoint = ((Shape) shapes.get(selectedIndex)).getBounds()
            .getLocation();
        }

        ArrayList list = (ArrayList) subpaths.get(selectedIndex);

        for (int i = 0; i < list.size(); i++)
        {
          PathPoint node = (PathPoint) list.get(i);
          node.x += (double) (dragPoint.x - pressPoint.x);
          node.y += (double) (dragPoint.y - pressPoint.y);
        }

        rebuildPaths();
      }

      else if (state == STATE_INSERT_POINT)
      {
        // The first drag from an insert handle creates a point at the handle's midpoint plus the
        // drag offset, inserts it at the handle's stored index, and switches to moving that point.
        // Later drag events move it instead of inserting more.
        double[] handle = selectedHandle;
        PathPoint node = new PathPoint(handle[1] + dragPoint.x - pressPoint.x,
            handle[2] + dragPoint.y - pressPoint.y);
        ((ArrayList) subpaths.get((int) handle[0])).add((int) handle[3], node);
        rebuildPaths();

        selectedPoints.clear();
        selectedPoints.add(node);
        setState(STATE_MOVE_POINTS);
      }

      else if (state == STATE_MARQUEE)
      {
        dragRect = new Rectangle((pressPoint.x < dragPoint.x)
            ? pressPoint.x : dragPoint.x,
            (pressPoint.y < dragPoint.y) ? pressPoint.y : dragPoint.y, Math.abs(pressPoint.x -
              dragPoint.x), Math.abs(pressPoint.y - dragPoint.y));
        // The marquee selection is recomputed from scratch on each event, so points drop out again
        // when the rectangle shrinks.
        selectedPoints.clear();

        for (int i = 0; i < subpaths.size(); i++)
        {
          ArrayList list = (ArrayList) subpaths.get(i);

          for (int pi = 0; pi < list.size(); pi++)
          {
            PathPoint node = (PathPoint) list.get(pi);

            if (dragRect.contains(node.x, node.y))
            {
              selectedPoints.add(node);
            }
          }
        }

        hoverPoint = null;
        repaint();
      }

      if (state != STATE_MARQUEE)
      {
        pressPoint = event.getPoint();
      }
    }
    else if (tool == TOOL_PEN)
    {
      // No pen stroke has started yet; the first node comes from a release.
      if (pendingPath == null)
      {
        return;
      }

      // Sample the freehand stroke at most every 250 ms
      if ((System.currentTimeMillis() - lastSampleTime) > 250)
      {
        lastSampleTime = System.currentTimeMillis();

        PathPoint last = (PathPoint) pendingPath.get(pendingPath.size() - 1);

        // A sample at the exact position of the last node adds nothing.
        if (last.x == event.getX() && last.y == event.getY())
        {
          return;
        }

        PathPoint node = new PathPoint(event.getX(), event.getY());
        // Freehand samples are stored as control points, so rebuildPaths uses them as curve
        // controls instead of corners.
        node.control = true;
        pendingPath.add(node);

        rebuildPaths();
      }
    }
    else
    {
      // Shape tools only show the dashed rectangle; the figure is created on release.
      dragPoint = event.getPoint();
      dragRect = new Rectangle((pressPoint.x < dragPoint.x)
          ? pressPoint.x : dragPoint.x,
          (pressPoint.y < dragPoint.y) ? pressPoint.y : dragPoint.y, Math.abs(pressPoint.x -
            dragPoint.x), Math.abs(pressPoint.y - dragPoint.y));
      repaint();
    }
  }

  /**
   * Reads the selected figure back from its GeneralPath and reverses the point order of its first
   * subpath. The reversed points replace the contents of the existing list object, so it keeps its
   * index in subpaths.
   */
  public void reversePath()
  {
    if (selectedIndex >= 0 && selectedIndex < shapes.size())
    {
      ArrayList list = (ArrayList) toSubpaths((GeneralPath) shapes.get(
            selectedIndex)).get(0);
      ArrayList newlist = new ArrayList();

      for (int i = list.size() - 1; i >= 0; i--)
      {
        newlist.add(list.get(i));
      }

      ArrayList oldlist = (ArrayList) subpaths.get(selectedIndex);
      oldlist.clear();
      oldlist.addAll(newlist);
      rebuildPaths();
    }
  }

  /**
   * Applies one drag step to the selected figure by scaling it about its top-left and then moving
   * it. For each corner, x and y shift the top-left, and width and height enter the scale as old
   * size / (old size + width). Example for the south-east corner: bounds 50 wide and a step 10
   * pixels right give width -10 and an x scale of 50 / 40 = 1.25. Only the first subpath of the
   * result is kept, and pressPoint moves to the snapped drag point for the next step.
   */
  private void resizeSelected(int state)
  {
    double x = 0;
    double y = 0;
    double width = 0;
    double height = 0;

    if (state == STATE_RESIZE_NW)
    {
      x = dragPoint.x - pressPoint.x;
      y = dragPoint.y - pressPoint.y;
      width = x;
      height = y;
    }
    else if (state == STATE_RESIZE_NE)
    {
      y = dragPoint.y - pressPoint.y;
      width = pressPoint.x - dragPoint.x;
      height = dragPoint.y - pressPoint.y;
    }
    else if (state == STATE_RESIZE_SW)
    {
      x = dragPoint.x - pressPoint.x;
      width = dragPoint.x - pressPoint.x;
      height = pressPoint.y - dragPoint.y;
    }
    else if (state == STATE_RESIZE_SE)
    {
      width = pressPoint.x - dragPoint.x;
      height = pressPoint.y - dragPoint.y;
    }

    snapPoint(dragPoint);
    GeneralPath path = (GeneralPath) shapes.get(selectedIndex);
    Rectangle2D bounds = path.getBounds2D();

    double dx = x + bounds.getX();
    double dy = y + bounds.getY();

    // translate to origin
    Shape reShape = path;
    AffineTransform at = new AffineTransform();
    at.translate(-bounds.getX(), -bounds.getY());
    reShape = (Shape) at.createTransformedShape(reShape);

    // scale
    at = new AffineTransform();
    at.scale(bounds.getWidth() / (bounds.getWidth() + width),
      bounds.getHeight() / (bounds.getHeight() + height));
    reShape = (Shape) at.createTransformedShape(reShape);

    // translate back
    at = new AffineTransform();
    at.translate(dx, dy);
    reShape = (Shape) at.createTransformedShape(reShape);

    ArrayList list = (ArrayList) subpaths.get(selectedIndex);
    list.clear();
    list.addAll((ArrayList) toSubpaths(reShape).get(0));
    pressPoint = dragPoint;
    rebuildPaths();
  }

  /**
   * Only non-edit tools move the crosshair on plain mouse moves; the edit tool sets it only while
   * dragging.
   */
  public void mouseMoved(MouseEvent event)
  {
    if (coordLabel != null)
    {
      // Set coordinates
      Point pos = event.getPoint();
      coordLabel.setText(new StringBuffer().append(pos.x).append(",")
        .append(pos.y).toString());
    }

    if (tool != TOOL_EDIT)
    {
      hoverPoint = event.getPoint();
      repaint();
    }
  }

  public void keyTyped(KeyEvent event)
  {

  }

  /**
   * Delete works with or without Ctrl; the other shortcuts need Ctrl. Ctrl with keypad plus or the
   * minus key rescales the drawing.
   */
  public void keyPressed(KeyEvent event)
  {
    int key = event.getKeyCode();

    if (key == KeyEvent.VK_DELETE)
    {
      deleteSelected();
    }

    if (event.isControlDown())
    {
      if (key == KeyEvent.VK_C)
      {
        copySelection();
      }
      else if (key == KeyEvent.VK_V)
      {
        paste();
      }
      else if (key == KeyEvent.VK_X)
      {
        cutSelection();
      }
      else if (key == KeyEvent.VK_M)
      {
        unionShapes();
      }
      else if (key == KeyEvent.VK_A)
      {
        selectAll();
      }
      else if (key == KeyEvent.VK_Y)
      {
        redo();
      }
      else if (key == KeyEvent.VK_Z)
      {
        undo();
      }
      else if (key == KeyEvent.VK_ADD)
      {
        zoomIn();
      }
      else if (key == KeyEvent.VK_MINUS)
      {
        zoomOut();
      }
    }
  }

  /**
   * Merges every figure into one Area, so overlapping figures fuse into a single outline, then
   * replaces the point lists with that outline as one undo step.
   */
  public void unionShapes()
  {
    Area area = new Area();

    for (int i = 0; i < shapes.size(); i++)
    {
      area.add(new Area((Shape) shapes.get(i)));
    }

    subpaths.clear();
    addSubpaths(area);
    rebuildPaths();
    setState(STATE_MARQUEE);
    pushHistory();
  }

  /**
   * Index 0 holds the state set by setShape or the oldest kept step, so undo stops there. The
   * drawing is rebuilt from the stored string, so all PathPoint objects are new and setState drops
   * any selection.
   */
  public void undo()
  {
    if (historyIndex > 0)
    {
      historyIndex--;
      subpaths.clear();
      addSubpaths(ShapePaths.parsePathOrImage((String)
          history.get(historyIndex)));
      rebuildPaths();
      setState(STATE_MARQUEE);
    }
  }

  public void redo()
  {
    // Possible only after undo, since pushHistory removes every entry after the current one.
    if (historyIndex < (history.size() - 1))
    {
      historyIndex++;
      subpaths.clear();
      addSubpaths(ShapePaths.parsePathOrImage((String)
          history.get(historyIndex)));
      rebuildPaths();
      setState(STATE_MARQUEE);
    }
  }

  // Keeps at most 10 undo steps
  private void pushHistory()
  {
    // A press that changed nothing (a selection) keeps no step.
    if (historyIndex >= 0 && getPathString().equals(history.get(historyIndex)))
    {
      return;
    }

    // Recording a new step drops any redo entries after the current one. Example: history [a, b,
    // c] at index 1 after an undo; pushing d removes c and leaves [a, b, d] at index 2. When an
    // eleventh entry is added, the oldest is removed and the index moves back one.
    historyIndex++;

    while (historyIndex < history.size())
    {
      history.remove(historyIndex);
    }

    history.add(getPathString());

    if (history.size() > 10)
    {
      history.remove(0);
      historyIndex--;
    }
  }

  /**
   * Selects every point of every figure. setState runs after the list is filled, so
   * STATE_MOVE_POINTS keeps it, and rebuildPaths recomputes the green overlay.
   */
  public void selectAll()
  {
    selectedPoints.clear();

    for (int i = 0; i < subpaths.size(); i++)
    {
      selectedPoints.addAll((ArrayList) subpaths.get(i));
    }

    if (selectedPoints.size() > 0)
    {
      setState(STATE_MOVE_POINTS);
    }

    rebuildPaths();
    repaint();
  }

  /**
   * In point mode, each selected point is removed from every list that holds it, which can leave a
   * figure empty; in figure mode, the whole subpath at selectedIndex is removed. Either way one
   * undo step is recorded and the selection is cleared.
   */
  public void deleteSelected()
  {
    if (state == STATE_MOVE_POINTS)
    {
      for (int i = 0; i < subpaths.size(); i++)
      {
        ArrayList list = (ArrayList) subpaths.get(i);

        for (int pi = 0; pi < selectedPoints.size(); pi++)
        {
          list.remove(selectedPoints.get(pi));
        }
      }

      rebuildPaths();
      pushHistory();
    }
    else if (state == STATE_MOVE_SHAPE)
    {
      subpaths.remove(selectedIndex);
      rebuildPaths();
      pushHistory();
    }

    setState(STATE_MARQUEE);
  }

  /**
   * Copy runs first, because deleteSelected clears the state and selection that copySelection
   * reads.
   */
  public void cutSelection()
  {
    copySelection();
    deleteSelected();
  }

  /**
   * Clipboard text is parsed as path data and added as new figures beside the existing ones; any
   * exception while reading or parsing is reported through DialogUtil.showError.
   */
  public void paste()
  {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    Transferable data = clipboard.getContents(null);

    if (data != null)
    {
      if (data.isDataFlavorSupported(DataFlavor.stringFlavor))
      {
        try
        {
          String pathString = (String) data.getTransferData(DataFlavor.stringFlavor);

          if (pathString != null)
          {
            setState(STATE_MARQUEE);
            addSubpaths(ShapePaths.parsePathOrImage(pathString));
            rebuildPaths();
            pushHistory();
          }
        }
        catch (Exception e)
        {
          DialogUtil.showError(e);
        }
      }
    }
  }

  /**
   * Copies the overlay's outline in point mode when an overlay exists, or the selected figure in
   * figure mode; otherwise the clipboard is left unchanged.
   */
  public void copySelection()
  {
    String pathString = null;

    if (state == STATE_MOVE_POINTS && selection != null)
    {
      pathString = ShapePaths.toSvgString(selection);
    }
    else if (state == STATE_MOVE_SHAPE && selectedIndex >= 0)
    {
      pathString = ShapePaths.toSvgString((Shape) shapes.get(
            selectedIndex));
    }

    if (pathString != null)
    {
      // copy to clipboard
      Toolkit.getDefaultToolkit().getSystemClipboard()
        .setContents(new StringSelection(pathString), null);
    }
  }

  public void keyReleased(KeyEvent event)
  {

  }

  /**
   * Affects later snapping only; points already placed are not moved.
   */
  public void setSnapToGrid(boolean value)
  {
    snapToGrid = value;
  }

  public void zoomIn()
  {
    scaleAll(1.1);
  }

  public void zoomOut()
  {
    scaleAll(.9);
  }

  /**
   * Scales every figure about the canvas origin (0, 0), so the coordinates themselves change. The
   * drawing is reloaded through setShape, which also resets undo history to this single state.
   * Example: zoomIn moves a point at (100, 50) to (110, 55).
   */
  private void scaleAll(double s)
  {
    AffineTransform at = new AffineTransform();
    at.scale(s, s);

    GeneralPath path = new GeneralPath();

    for (int i = 0; i < shapes.size(); i++)
    {
      path.append(at.createTransformedShape((Shape) shapes.get(i)), false);
    }

    setShape(path);
  }
}
