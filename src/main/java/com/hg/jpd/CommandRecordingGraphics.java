/*
 * Implements Graphics2D by encoding each drawing call as a length-prefixed binary record on an
 * output stream instead of painting pixels. Calls that change state, such as color, font,
 * transform or clip, are applied to a delegate Graphics2D and also recorded, while draw and fill
 * calls are only recorded; most queries just read the delegate. Each record carries this
 * instance's position in a shared list, so records from graphics made by create() can be told
 * apart on the one stream. Shapes, images and glyph outlines are stored once in lists on the
 * shared document and referenced by index, with byte-for-byte comparison used to find repeats. The
 * delegate field is not set by the constructor and must be assigned before any call that reads it.
 */
package com.hg.jpd;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Each instance is one entry in the shared graphicsList; create() adds another that writes to the
 * same stream, document and transform list.
 */
public class CommandRecordingGraphics extends Graphics2D
{

  /**
   * Framed command stream: every record is an int byte count followed by that many payload bytes,
   * as written at the end of writeCommand.
   */
  public DataOutputStream out;
  /**
   * Shared by a parent and every graphics it creates; an instance's position in it is its index.
   */
  public ArrayList graphicsList;
  /**
   * Position of this instance in graphicsList, set once in the constructor and written after the
   * opcode of every record so each record names the graphics that issued it.
   */
  public int index;
  /**
   * When true, drawString records glyph table indexes with per-character positions under opcode 56
   * instead of plain text under opcode 5.
   */
  public boolean textAsOutlines = false;
  /**
   * Receives state changes and answers state queries; it is null until assigned after
   * construction, and create() gives each child its own copy through delegate.create().
   */
  public Graphics2D delegate;
  /**
   * Only stored and returned by getSessionId; no record includes it.
   */
  private int sessionId = 0;
  /**
   * Holds the shared shape, image and glyph tables that index-based records point into, plus the
   * hasForm flag.
   */
  private Jpd document;
  /**
   * Registry of transforms handed out by getTransform; setTransform records a position in this
   * list instead of the matrix itself.
   */
  public ArrayList transforms;


  /**
   * Maps transition names to codes stored as strings, which transitionCode parses on each lookup.
   */
  private static HashMap transitionCodes = new HashMap();

  static
  {
    transitionCodes.put("none", "-2");
    transitionCodes.put("random", "-1");
    transitionCodes.put("left", "0");
    transitionCodes.put("right", "1");
    transitionCodes.put("top", "2");
    transitionCodes.put("bottom", "3");
    transitionCodes.put("box", "4");
    transitionCodes.put("shutterx", "5");
    transitionCodes.put("shuttery", "6");
    transitionCodes.put("convolute1", "7");
    transitionCodes.put("convolute2", "8");
    transitionCodes.put("convolute3", "9");
    transitionCodes.put("convolute4", "10");
    transitionCodes.put("convolute8", "11");
    transitionCodes.put("moveLeft", "12");
    transitionCodes.put("moveRight", "13");
    transitionCodes.put("moveTop", "14");
    transitionCodes.put("moveBottom", "15");
    transitionCodes.put("moveLeftTop", "16");
    transitionCodes.put("moveRightTop", "17");
    transitionCodes.put("moveLeftBottom", "18");
    transitionCodes.put("moveRightBottom", "19");
    transitionCodes.put("rotate", "20");
  }

  /**
   * Returns the code for a known name, for example "box" gives 4; any other name, including null,
   * gives -2, the same code as "none".
   */
  public static int transitionCode(String string)
  {
    if (transitionCodes.containsKey(string))
    {
      String number = (String) transitionCodes.get(string);
      return Integer.parseInt(number);
    }
    return -2;
  }

  /**
   * Writes opcode 59 with the code followed by the three other ints in argument order.
   */
  public void recordRect(int code, int a, int b, int c)
  {
    writeCommand(out, new DrawCommand(59, index, new Object[]
        {
        new Integer(code), new Integer(a), new Integer(b), new Integer(c)
        }));
  }

  /**
   * Converts the name with transitionCode first, so an unknown name is recorded as -2.
   */
  public void recordTransitionRect(String type,int a,int b,int c)
  {
      recordRect(CommandRecordingGraphics.transitionCode(type),a,b,c);
  }

  public int getSessionId()
  {
    return sessionId;
  }

  public Jpd getDocument()
  {
    return document;
  }

  /**
   * Wraps the given stream in a new DataOutputStream, so a child built by create() writes through
   * its parent's stream to the same underlying output.
   */
  public CommandRecordingGraphics(OutputStream out, int sessionId, ArrayList list, Jpd jpd, ArrayList transforms)
  {
    this.out = new DataOutputStream(out);
    this.sessionId = sessionId;
    graphicsList = list;
    document = jpd;
    this.transforms = transforms;
    // Reading the size before adding makes index equal this instance's list position: an empty
    // list gives 0.
    index = graphicsList.size();
    graphicsList.add(this);
  }

  /**
   * Hint calls pass straight to the delegate and are never recorded.
   */
  public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
  {
    delegate.setRenderingHint(hintKey, hintValue);
  }

  public Object getRenderingHint(RenderingHints.Key hintKey)
  {
    return delegate.getRenderingHint(hintKey);
  }

  public void setRenderingHints(Map hints)
  {
    delegate.setRenderingHints(hints);
  }

  public void addRenderingHints(Map hints)
  {
    delegate.addRenderingHints(hints);
  }

  /**
   * Always reports no hit, without testing the rectangle against the shape.
   */
  public boolean hit(Rectangle rect, Shape s, boolean onStroke)
  {
    return false;
  }

  public RenderingHints getRenderingHints()
  {
    return delegate.getRenderingHints();
  }

  /**
   * Marks the document as containing a form before writing opcode 61; writeCommand then encodes
   * key, rectangle, id and each variable as a string pair.
   */
  public void recordForm(String key, Rectangle q, String id, Map variables)
  {
    document.hasForm = true;
    writeCommand(out, new DrawCommand(61, index, new Object[]
        {
        key, q, id, variables
        }));
  }

  /**
   * Maps the shape through the current transform before indexing, so the stored geometry already
   * includes it. The getTransform call also writes an empty opcode 58 record and registers the
   * transform, ahead of the opcode 57 record.
   */
  public void recordNamedShape(String key, Shape shape)
  {
    shape = getTransform().createTransformedShape(shape);
    writeCommand(out, new DrawCommand(57, index, new Object[]
        {
        key, new Integer(indexShape(shape))
        }));
  }

  /**
   * Same steps as recordNamedShape, recorded under opcode 60.
   */
  public void recordNamedClip(String key, Shape shape)
  {
    shape = getTransform().createTransformedShape(shape);
    writeCommand(out, new DrawCommand(60, index, new Object[]
        {
        key, new Integer(indexShape(shape))
        }));
  }

  public void drawString(String s, int x, int y)
  {
    drawString(s, (float) x, (float) y);
  }

  /**
   * Records the given position and, separately, that position shifted by only the translation part
   * of the current transform; scale, rotation and shear do not affect the second pair. Each of the
   * two getTransform calls writes an opcode 58 record before the text record.
   */
  public void drawString(String s, float x, float y)
  {
    Font f = delegate.getFont();
    float tx = (float) getTransform().getTranslateX() + x;
    float ty = (float) getTransform().getTranslateY() + y;
    if (textAsOutlines)
    {
      // Outlines are taken at 1000 points whatever the current size, which is why the cache key
      // below leaves the size out.
      Font outlineFont = f.deriveFont(f.getStyle(), 1000f);
      FontRenderContext context = delegate.getFontRenderContext();
      String key;
      // Three floats per character: glyph table index, x and y.
      float[] data = new float[s.length() * 3];
      // Keeps the starting x, because x itself is advanced inside the loop.
      float boundsX = x;
      for (int i = 0; i < s.length(); i++)
      {
        // Key made from font name, style and character; a key already seen reuses its glyph table
        // index instead of storing another outline.
        key = f.getName() + "," + f.getStyle() + "," + s.charAt(i);
        int indexInt;
        if (!document.glyphIndexes.containsKey(key))
        {
          Shape shape = outlineFont.createGlyphVector(context, new char[]
              {
              s.charAt(i)
              }).getOutline();
          document.glyphs.add(shape);
          indexInt = document.glyphs.size() - 1;
          document.glyphIndexes.put(key, new Integer(indexInt));
        }
        else
        {
          indexInt = ((Integer) document.glyphIndexes.get(key)).intValue();
        }
        data[i * 3] = indexInt;
        data[i * 3 + 1] = x;
        data[i * 3 + 2] = y;
        // Advances by the width of that single character in the current font. Example: "AB" from x
        // = 10 where "A" is 7 wide gives data {iA, 10, y, iB, 17, y}.
        x += this.getFontMetrics().getStringBounds("" + s.charAt(i), this).getWidth();
      }
      // Records the string, starting position, translated position, point size and the triplet
      // array.
      writeCommand(out, new DrawCommand(56, index, new Object[]
          {
          s, new Float(boundsX), new Float(y), new Float(tx), new Float(ty), new Integer(f.getSize()), data
          }));
    }
    else
    {
      writeCommand(out, new DrawCommand(5, index, new Object[]
          {
          s, new Float(x), new Float(y), new Float(tx), new Float(ty), new Integer(f.getSize())
          }));
    }
  }

  public void drawString(AttributedCharacterIterator iterator, int x, int y)
  {
    drawString(iterator, (float) x, (float) y);
  }

  /**
   * Only the attributes at the iterator's current position are read, so one font and one color
   * apply to the whole run. The font is always plain style, and its size falls back to 12 when the
   * size attribute is missing or does not parse, since that exception is caught.
   */
  public void drawString(AttributedCharacterIterator iterator, float x, float y)
  {
    if (iterator.getAttribute(TextAttribute.FAMILY) != null)
    {
      String family = null;
      int size = 12;
      family = iterator.getAttribute(TextAttribute.FAMILY).toString();
      try
      {
        size = (int) Double.parseDouble(iterator.getAttribute(TextAttribute.SIZE).toString());
      }
      catch (Exception err)
      {
      }
      Font f = new Font(family, 0, size);
      setFont(f);
    }
    if (iterator.getAttribute(TextAttribute.FOREGROUND) != null)
    {
      Color c = (Color) iterator.getAttribute(TextAttribute.FOREGROUND);
      setColor(c);
    }
    // Copies getEndIndex() minus getBeginIndex() characters starting from the current position,
    // then draws them through the plain string path.
    StringBuffer buffer = new StringBuffer();
    for (int i = iterator.getBeginIndex(); i < iterator.getEndIndex(); i++)
    {
      buffer.append(iterator.current());
      iterator.next();
    }
    drawString(buffer.toString(), x, y);
  }

  /**
   * Records the glyphs as a filled outline moved to (x, y), so they appear as an opcode 10 fill
   * rather than as text.
   */
  public void drawGlyphVector(GlyphVector g, float x, float y)
  {
    AffineTransform f = new AffineTransform();
    f.translate(x, y);
    Shape s = f.createTransformedShape(g.getOutline());
    fill(s);
  }

  /**
   * Records opcode 9 with the shape's table index; the shape is indexed as given, without applying
   * the current transform.
   */
  public void draw(Shape s)
  {
    writeCommand(out, new DrawCommand(9, index, new Object[]
        {
        new Integer(indexShape(s))
        }));
  }

  /**
   * Encodes the image as PNG and looks for a byte-identical entry in the document's image list, so
   * identical pixels drawn twice share one index. A null image gives -1 and adds nothing; a new
   * image is appended and gets the last index.
   */
  private int indexImage(RenderedImage image)
  {
    if (image == null)
    {
      return -1;
    }
    byte[] imageData = encodePng(image);
    int matchingIndex = -1;

    for (int i = 0; i < document.images.size(); i++)
    {
      byte[] checkData = (byte[]) document.images.get(i);
      // Only entries of equal length are compared byte by byte; the first differing byte resets
      // the candidate to -1.
      if (imageData.length == checkData.length)
      {
        matchingIndex = i;
        for (int bytes = 0; bytes < imageData.length; bytes++)
        {
          if (imageData[bytes] != checkData[bytes])
          {
            matchingIndex = -1;
            break;
          }
        }
      }
      // Stops at the first match, so the earliest identical entry wins.
      if (matchingIndex != -1)
      {
        break;
      }
    }
    if (matchingIndex == -1)
    {
      document.images.add(imageData);
      matchingIndex = document.images.size() - 1;
    }
    return matchingIndex;
  }

  /**
   * Works like indexImage but on encodeShape bytes, so two distinct Shape objects with the same
   * path segments share an index. A null shape gives -1 and adds nothing.
   */
  private int indexShape(Shape shape)
  {
    if (shape == null)
    {
      return -1;
    }
    byte[] shapeData;
    try
    {
      shapeData = encodeShape(shape);
    }
    catch (IOException ex)
    {
      // An encoding failure stores an empty byte array, which then matches any other shape whose
      // encoding also came out empty.
      shapeData = new byte[0];
    }

    int matchingIndex = -1;

    for (int i = 0; i < document.shapes.size(); i++)
    {
      byte[] checkData = (byte[]) document.shapes.get(i);
      if (shapeData.length == checkData.length)
      {
        matchingIndex = i;
        for (int bytes = 0; bytes < shapeData.length; bytes++)
        {
          if (shapeData[bytes] != checkData[bytes])
          {
            matchingIndex = -1;
            break;
          }
        }
      }
      if (matchingIndex != -1)
      {
        break;
      }
    }
    if (matchingIndex == -1)
    {
      document.shapes.add(shapeData);
      matchingIndex = document.shapes.size() - 1;
    }
    return matchingIndex;


  }

  public void fill(Shape shape)
  {
    writeCommand(out, new DrawCommand(10, index, new Object[]
        {
        new Integer(indexShape(shape))
        }));
  }

  public GraphicsConfiguration getDeviceConfiguration()
  {
    return delegate.getDeviceConfiguration();
  }

  /**
   * Only AlphaComposite is recorded; any other composite changes the delegate without writing a
   * record.
   */
  public void setComposite(Composite comp)
  {
    if (comp instanceof AlphaComposite)
    {
      writeCommand(out, new DrawCommand(11, index, new Object[]
          {
          comp
          }));
    }
    delegate.setComposite(comp);
  }

  /**
   * writeCommand tags the paint by type: Color, TexturePaint, GradientPaint, the two gradient
   * classes matched by class-name suffix, or null.
   */
  public void setPaint(Paint p)
  {
    delegate.setPaint(p);
    writeCommand(out, new DrawCommand(12, index, new Object[]
        {
        p
        }));
  }

  public void setStroke(Stroke s)
  {
    delegate.setStroke(s);
    writeCommand(out, new DrawCommand(13, index, new Object[]
        {
        s
        }));
  }

  /**
   * The int and double forms are recorded under different opcodes, 14 and 15, with int and double
   * fields.
   */
  public void translate(int x, int y)
  {
    delegate.translate(x, y);
    writeCommand(out, new DrawCommand(14, index, new Object[]
        {
        new Integer(x), new Integer(y)
        }));
  }

  public void translate(double x, double y)
  {
    delegate.translate(x, y);
    writeCommand(out, new DrawCommand(15, index, new Object[]
        {
        new Double(x), new Double(y)
        }));
  }

  public void rotate(double theta)
  {
    delegate.rotate(theta);
    writeCommand(out, new DrawCommand(16, index, new Object[]
        {
        new Double(theta)
        }));
  }

  public void rotate(double theta, double x, double y)
  {
    delegate.rotate(theta, x, y);
    writeCommand(out, new DrawCommand(17, index, new Object[]
        {
        new Double(theta), new Double(x), new Double(y)
        }));
  }

  public void scale(double sx, double sy)
  {
    delegate.scale(sx, sy);
    writeCommand(out, new DrawCommand(18, index, new Object[]
        {
        new Double(sx), new Double(sy)
        }));
  }

  public void shear(double shx, double shy)
  {
    delegate.shear(shx, shy);
    writeCommand(out, new DrawCommand(19, index, new Object[]
        {
        new Double(shx), new Double(shy)
        }));
  }

  public void transform(AffineTransform trans)
  {
    delegate.transform(trans);
    writeCommand(out, new DrawCommand(20, index, new Object[]
        {
        trans
        }));
  }

  /**
   * The matrix itself is not written, only its position in the transforms list found by equals().
   * A transform not equal to one returned earlier by getTransform records -1. Example: if
   * getTransform first returned T, placing it at position 0, setTransform(T) records 0.
   */
  public void setTransform(AffineTransform transform)
  {
    int i = transforms.indexOf(transform);
    delegate.setTransform(transform);
    writeCommand(out, new DrawCommand(21, index, new Object[]
        {
        new Integer(i)
        }));
  }

  /**
   * Besides returning the delegate's transform, adds it to the transforms list when no equal entry
   * is there and writes an empty opcode 58 record on every call.
   */
  public AffineTransform getTransform()
  {
    AffineTransform trans = delegate.getTransform();
    if (transforms.indexOf(trans) < 0)
    {
      transforms.add(trans);
    }
    writeCommand(out, new DrawCommand(58, index, new Object[]
        {
        }));

    return trans;
  }

  public Paint getPaint()
  {
    return delegate.getPaint();
  }

  public Composite getComposite()
  {
    return delegate.getComposite();
  }

  /**
   * A color equal to the current background is ignored, so repeating the same color writes one
   * record.
   */
  public void setBackground(Color color)
  {
    if (color.equals(delegate.getBackground()))
    {
      return;
    }
    writeCommand(out, new DrawCommand(22, index, new Object[]
        {
        color
        }));
    delegate.setBackground(color);
  }

  public Color getBackground()
  {
    return delegate.getBackground();
  }

  public Stroke getStroke()
  {
    return delegate.getStroke();
  }

  /**
   * The shape is recorded by table index before the delegate's clip is narrowed.
   */
  public void clip(Shape shape)
  {
    writeCommand(out, new DrawCommand(23, index, new Object[]
        {
        new Integer(indexShape(shape))
        }));
    delegate.clip(shape);
  }

  public FontRenderContext getFontRenderContext()
  {
    return delegate.getFontRenderContext();
  }

  /**
   * Writes opcode 24 under this instance's index before the child exists; the child then takes the
   * next list position. Example: a first graphics at index 0 creating one child gives that child
   * index 1. The child shares stream, list, document and transforms, and copies textAsOutlines.
   */
  public Graphics create()
  {
    writeCommand(out, new DrawCommand(24, index, new Object[]
        {
        }));
    CommandRecordingGraphics g = new CommandRecordingGraphics(out, sessionId, graphicsList, document, transforms);
    g.textAsOutlines = textAsOutlines;
    g.delegate = (Graphics2D) delegate.create();
    return g;
  }

  public Color getColor()
  {
    return delegate.getColor();
  }

  /**
   * The delegate always takes the value, but a null color writes no record.
   */
  public void setColor(Color c)
  {
    delegate.setColor(c);
    if (c != null)
    {
      writeCommand(out, new DrawCommand(25, index, new Object[]
          {
          c
          }));
    }
  }

  public void setPaintMode()
  {
    delegate.setPaintMode();
    writeCommand(out, new DrawCommand(26, index, new Object[]
        {
        }));
  }

  public void setXORMode(Color c1)
  {
    delegate.setXORMode(c1);
    writeCommand(out, new DrawCommand(27, index, new Object[]
        {
        c1
        }));
  }

  public Font getFont()
  {
    return delegate.getFont();
  }

  /**
   * A null font or one equal to the current font changes nothing and writes nothing.
   */
  public void setFont(Font font)
  {
    if ((font == null) || font.equals(delegate.getFont()))
    {
      return;
    }
    writeCommand(out, new DrawCommand(28, index, new Object[]
        {
        font
        }));
    delegate.setFont(font);
  }

  public FontMetrics getFontMetrics(Font f)
  {
    return delegate.getFontMetrics(f);
  }

  public Rectangle getClipBounds()
  {
    return delegate.getClipBounds();
  }

  public Shape getClip()
  {
    return delegate.getClip();
  }

  /**
   * A null clip is recorded as shape index -1.
   */
  public void setClip(Shape clip)
  {
    writeCommand(out, new DrawCommand(31, index, new Object[]
        {
        new Integer(indexShape(clip))
        }));
    delegate.setClip(clip);
  }

  public void clipRect(int x, int y, int width, int height)
  {
    writeCommand(out, new DrawCommand(29, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height)
        }));
    delegate.clipRect(x, y, width, height);
  }

  public void setClip(int x, int y, int width, int height)
  {
    writeCommand(out, new DrawCommand(30, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height)
        }));
    delegate.setClip(x, y, width, height);
  }

  /**
   * This and the primitive draw, fill and copy calls below write a record only and leave the
   * delegate untouched.
   */
  public void drawLine(int x1, int y1, int x2, int y2)
  {
    writeCommand(out, new DrawCommand(33, index, new Object[]
        {
        new Integer(x1), new Integer(y1), new Integer(x2), new Integer(y2)
        }));
  }

  public void fillRect(int x, int y, int width, int height)
  {
    writeCommand(out, new DrawCommand(34, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height)
        }));
  }

  public void clearRect(int x, int y, int width, int height)
  {
    writeCommand(out, new DrawCommand(35, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height)
        }));
  }

  public void drawOval(int x, int y, int width, int height)
  {
    writeCommand(out, new DrawCommand(38, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height)
        }));
  }

  public void fillOval(int x, int y, int width, int height)
  {
    writeCommand(out, new DrawCommand(39, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height)
        }));
  }

  public void copyArea(int x, int y, int width, int height, int dx, int dy)
  {
    writeCommand(out, new DrawCommand(32, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(dx), new Integer(dy)
        }));
  }

  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
    writeCommand(out, new DrawCommand(36, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(arcWidth), new Integer(arcHeight)
        }));
  }

  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
    writeCommand(out, new DrawCommand(37, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(arcWidth), new Integer(arcHeight)
        }));
  }

  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    writeCommand(out, new DrawCommand(40, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(startAngle), new Integer(arcAngle)
        }));
  }

  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    writeCommand(out, new DrawCommand(41, index, new Object[]
        {
        new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(startAngle), new Integer(arcAngle)
        }));
  }

  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
  {
    writeCommand(out, new DrawCommand(42, index, new Object[]
        {
        xPoints, yPoints, new Integer(nPoints)
        }));
  }

  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
  {
    writeCommand(out, new DrawCommand(43, index, new Object[]
        {
        xPoints, yPoints, new Integer(nPoints)
        }));
  }

  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
  {
    writeCommand(out, new DrawCommand(44, index, new Object[]
        {
        xPoints, yPoints, new Integer(nPoints)
        }));
  }

  /**
   * Draws any Image into a new ARGB buffer at its reported size. An image whose size is not yet
   * known reports -1, and null is returned then.
   */
  private BufferedImage toBufferedImage(Image img, ImageObserver observer)
  {
    if ((img.getWidth(observer) <= 0) || (img.getHeight(observer) <= 0))
    {
      return null;
    }
    BufferedImage image = new BufferedImage(img.getWidth(observer), img.getHeight(observer), BufferedImage.TYPE_INT_ARGB);
    Graphics g = image.getGraphics();
    g.drawImage(img, 0, 0, observer);
    g.dispose();
    return image;
  }

  /**
   * The image is rasterised at call time; an image whose size is not yet known becomes null and is
   * recorded as image index -1. Returns true in every case.
   */
  public boolean drawImage(Image img, int x, int y, ImageObserver observer)
  {
    writeCommand(out, new DrawCommand(46, index, new Object[]
        {
        toBufferedImage(img, observer), new Integer(x), new Integer(y)
        }));
    return true;
  }

  public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
  {
    writeCommand(out, new DrawCommand(48, index, new Object[]
        {
        toBufferedImage(img, observer), new Integer(x), new Integer(y), bgcolor
        }));
    return true;
  }

  public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
  {
    writeCommand(out, new DrawCommand(47, index, new Object[]
        {
        toBufferedImage(img, observer), new Integer(x), new Integer(y), new Integer(width), new Integer(height)
        }));
    return true;
  }

  public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
  {
    writeCommand(out, new DrawCommand(49, index, new Object[]
        {
        toBufferedImage(img, observer), new Integer(x), new Integer(y), new Integer(width), new Integer(height), bgcolor
        }));
    return true;
  }

  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
  {
    writeCommand(out, new DrawCommand(50, index, new Object[]
        {
        toBufferedImage(img, observer), new Integer(dx1), new Integer(dy1), new Integer(dx2), new Integer(dy2), new Integer(sx1), new Integer(sy1), new Integer(sx2), new Integer(sy2)
        }));
    return true;
  }

  public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
  {
    writeCommand(out, new DrawCommand(51, index, new Object[]
        {
        toBufferedImage(img, observer), new Integer(dx1), new Integer(dy1), new Integer(dx2), new Integer(dy2), new Integer(sx1), new Integer(sy1), new Integer(sx2), new Integer(sy2), bgcolor
        }));
    return true;
  }

  public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
  {
    writeCommand(out, new DrawCommand(52, index, new Object[]
        {
        img, new Integer(x), new Integer(y)
        }));
  }

  /**
   * Records the rasterised image together with the full transform matrix under opcode 45.
   */
  public boolean drawImage(Image img, AffineTransform xform, ImageObserver observer)
  {
    writeCommand(out, new DrawCommand(45, index, new Object[]
        {
        toBufferedImage(img, observer), xform
        }));
    return true;
  }

  public void drawRenderedImage(RenderedImage img, AffineTransform xform)
  {
    writeCommand(out, new DrawCommand(53, index, new Object[]
        {
        img, xform
        }));
  }

  /**
   * Renders into an ARGB buffer the size of the renderable, truncated to int, without a
   * transform. It then records the buffer with the given transform.
   */
  public void drawRenderableImage(RenderableImage img, AffineTransform xform)
  {
    BufferedImage image = new BufferedImage((int) img.getWidth(), (int) img.getHeight(), BufferedImage.TYPE_INT_ARGB);
    ((Graphics2D) image.getGraphics()).drawRenderableImage(img, new AffineTransform());
    image.getGraphics().dispose();
    drawRenderedImage(image, xform);
  }

  /**
   * Only the delegate is released; no record is written and the stream stays open.
   */
  public void dispose()
  {
    delegate.dispose();
  }

  /**
   * Builds the whole record in a memory buffer first: opcode as one byte, the issuing graphics'
   * index as an int, then fields chosen by opcode. Opcodes with no branch below, such as 24, 26
   * and 58, carry the header only. Length and bytes reach the stream only after encoding finishes,
   * so an exception during encoding is caught and leaves no partial record. The out parameter, not
   * the field, is the stream written to.
   */
  public void writeCommand(DataOutputStream out, DrawCommand command)
  {
    try
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(b);
      dout.writeByte(command.opcode);
      dout.writeInt(command.index);

      int count = 0;
      // Text layout: string, position, translated position, then point size; opcode 56 then adds
      // the float count and the glyph triplets.
      if ((command.opcode == 5) || (command.opcode == 56))
      {
        String text = (String) command.args[count++];
        float xInDocument = ((Float) command.args[count++]).floatValue();
        float yInDocument = ((Float) command.args[count++]).floatValue();
        float xInPage = ((Float) command.args[count++]).floatValue();
        float yInPage = ((Float) command.args[count++]).floatValue();
        writeString(dout, text);
        dout.writeFloat(xInDocument);
        dout.writeFloat(yInDocument);
        dout.writeFloat(xInPage);
        dout.writeFloat(yInPage);
        dout.writeInt(((Integer) command.args[count++]).intValue());
        if (command.opcode == 56)
        {
          float[] data = (float[]) command.args[count++];
          dout.writeInt(data.length);
          for (int i = 0; i < data.length; i++)
          {
            dout.writeFloat(data[i]);
          }
        }

      }
      else if ((command.opcode == 57) || (command.opcode == 60))
      {
        // Name string followed by the shape table index.
        String name = (String) command.args[0];
        int index = ((Integer) command.args[1]);
        writeString(dout, name);
        dout.writeInt(index);
      }
      else if ((command.opcode == 10) || (command.opcode == 9) || (command.opcode == 23) || (command.opcode == 31))
      {
        dout.writeInt(((Integer) command.args[0]).intValue());
      }
      else if (command.opcode == 12)
      {
        // Tags: 0 color, 1 texture image index and anchor rectangle as doubles, 2 gradient points,
        // colors and cyclic flag, 3 null. The two suffix-matched gradient classes are written by
        // GradientPaintWriter, and a paint of any other type writes nothing after the header.
        Paint paintObject = (Paint) command.args[0];
        if (paintObject != null)
        {
          if (paintObject instanceof Color)
          {
            dout.writeInt(0);
            writeColor(dout, (Color) paintObject);
          }
          else if (paintObject instanceof TexturePaint)
          {
            TexturePaint p = (TexturePaint) paintObject;
            dout.writeInt(1);
            writeImageRef(dout, p.getImage());
            Rectangle2D bounds = p.getAnchorRect();
            dout.writeDouble(bounds.getX());
            dout.writeDouble(bounds.getY());
            dout.writeDouble(bounds.getWidth());
            dout.writeDouble(bounds.getHeight());
          }
          else if (paintObject instanceof GradientPaint)
          {
            dout.writeInt(2);
            GradientPaint p = (GradientPaint) paintObject;
            dout.writeFloat((float) p.getPoint1().getX());
            dout.writeFloat((float) p.getPoint1().getY());
            writeColor(dout, p.getColor1());
            dout.writeFloat((float) p.getPoint2().getX());
            dout.writeFloat((float) p.getPoint2().getY());
            writeColor(dout, p.getColor2());
            dout.writeBoolean(p.isCyclic());
          }
          else if (paintObject.getClass().getName().endsWith("RadialGradientPaint") || paintObject.getClass().getName().endsWith("LinearGradientPaint"))
          {
            GradientPaintWriter.write(dout, paintObject);
          }
        }
        else
        {
          dout.writeInt(3);
        }
 
      }
      else if ((command.opcode == 43) || (command.opcode == 42) || (command.opcode == 44))
      {
        int[] xPoints = (int[]) command.args[0];
        int[] yPoints = (int[]) command.args[1];
        int nPoints = ((Integer) command.args[2]).intValue();
        dout.writeInt(nPoints);
        // Only the first nPoints entries of each array are written. A reader takes the array
        // length from nPoints.
        for (int i = 0; i < nPoints; i++)
        {
          dout.writeInt(xPoints[i]);
        }
        for (int i = 0; i < nPoints; i++)
        {
          dout.writeInt(yPoints[i]);
        }
      }
      else if ((command.opcode == 45) || (command.opcode == 53))
      {
        // transform and draw image / draw rendered image
        writeImageRef(dout, (RenderedImage) command.args[0]);
        writeTransform(dout, (AffineTransform) command.args[1]);
      }
      else if ((command.opcode == 52) || (command.opcode == 46) || (command.opcode == 48))
      {
        // Image index then x and y; opcode 48 appends the background color.
        writeImageRef(dout, (RenderedImage) command.args[0]);
        dout.writeInt(((Integer) command.args[1]).intValue());
        dout.writeInt(((Integer) command.args[2]).intValue());
        if (command.opcode == 48)
        {
          writeColor(dout, (Color) command.args[3]);
        }
      }
      else if ((command.opcode == 47) || (command.opcode == 49))
      {
        // Image index, x, y, width and height; opcode 49 appends the background color.
        writeImageRef(dout, (RenderedImage) command.args[0]);
        dout.writeInt(((Integer) command.args[1]).intValue());
        dout.writeInt(((Integer) command.args[2]).intValue());
        dout.writeInt(((Integer) command.args[3]).intValue());
        dout.writeInt(((Integer) command.args[4]).intValue());
        if (command.opcode == 49)
        {
          writeColor(dout, (Color) command.args[5]);
        }
      }
      else if ((command.opcode == 50) || (command.opcode == 51))
      {
        // Image index, destination corners then source corners as eight ints; opcode 51 appends
        // the background color.
        writeImageRef(dout, (RenderedImage) command.args[0]);
        dout.writeInt(((Integer) command.args[1]).intValue());
        dout.writeInt(((Integer) command.args[2]).intValue());
        dout.writeInt(((Integer) command.args[3]).intValue());
        dout.writeInt(((Integer) command.args[4]).intValue());
        dout.writeInt(((Integer) command.args[5]).intValue());
        dout.writeInt(((Integer) command.args[6]).intValue());
        dout.writeInt(((Integer) command.args[7]).intValue());
        dout.writeInt(((Integer) command.args[8]).intValue());
        if (command.opcode == 51)
        {
          writeColor(dout, (Color) command.args[9]);
        }
      }
      else if ((command.opcode == 40) || (command.opcode == 41) || (command.opcode == 36) || (command.opcode == 37) || (command.opcode == 32))
      {
        // Six ints in argument order: bounds then the two arc values, or for opcode 32 the area
        // followed by the dx, dy offset.
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
      }
      else if ((command.opcode == 29) || (command.opcode == 30) || (command.opcode == 33) || (command.opcode == 34) || (command.opcode == 35) || (command.opcode == 38) || (command.opcode == 39))
      {
        // Four ints in argument order: a rectangle, or for opcode 33 the two line endpoints.
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
      }
      else if (command.opcode == 28)
      {
        writeFont(dout, (Font) command.args[count++]);
      }
      else if ((command.opcode == 27) || (command.opcode == 25) || (command.opcode == 22))
      {
        writeColor(dout, (Color) command.args[count++]);
      }
      else if (command.opcode == 20)  // transform
      {
        writeTransform(dout, (AffineTransform) command.args[count++]);
      }
      else if (command.opcode == 21) // set transform
      {
        // Position in the transforms list as found by setTransform, which may be -1.
        dout.writeInt(((Integer) command.args[count++]).intValue());
      }
      else if ((command.opcode == 19) || (command.opcode == 18) || (command.opcode == 15))
      {
        dout.writeDouble(((Double) command.args[count++]).doubleValue());
        dout.writeDouble(((Double) command.args[count++]).doubleValue());
      }
      else if (command.opcode == 14)
      {
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
      }
      else if (command.opcode == 17)
      {
        dout.writeDouble(((Double) command.args[count++]).doubleValue());
        dout.writeDouble(((Double) command.args[count++]).doubleValue());
        dout.writeDouble(((Double) command.args[count++]).doubleValue());
      }
      else if (command.opcode == 16)
      {
        dout.writeDouble(((Double) command.args[count++]).doubleValue());
      }
      else if (command.opcode == 13)
      {
        // strokes
        Stroke stroke = (Stroke) command.args[count++];
        // Stroke kind tags: 1 basic, 2 text stroke, 3 shape stroke with a pattern
        // shape. Any other stroke writes only the header.
        if (stroke instanceof BasicStroke)
        {
          // Width, cap, join and miter limit, then the dash count and values; a null dash array is
          // written as count 0.
          dout.writeByte(1);
          BasicStroke bstroke = (BasicStroke) stroke;
          dout.writeFloat(bstroke.getLineWidth());
          dout.writeInt(bstroke.getEndCap());
          dout.writeInt(bstroke.getLineJoin());
          dout.writeFloat(bstroke.getMiterLimit());
          float[] dashes = bstroke.getDashArray();
          if (dashes != null)
          {
            dout.writeInt(dashes.length);
            for (int i = 0; i < dashes.length; i++)
            {
              dout.writeFloat(dashes[i]);
            }
          }
          else
          {
            dout.writeInt(0);
          }
          dout.writeFloat(bstroke.getDashPhase());
        }
        else if (stroke instanceof ShapeStroke)
        {
          ShapeStroke sstroke = (ShapeStroke) stroke;
          if (sstroke.patternShape == null)
          {
            // Tag 2: a ShapeStroke without a pattern shape is written as its text, font and two
            // flags.
            dout.writeByte(2);
            writeString(dout, sstroke.text);
            writeFont(dout, sstroke.font);
            dout.writeBoolean(sstroke.stretchToShape);
            dout.writeBoolean(sstroke.repeatGlyphs);
          }
          else
          {
            // Tag 3: the pattern shape goes into the shared shape table like any other shape, and
            // only its index and the width are written.
            dout.writeByte(3);
            dout.writeInt(indexShape(sstroke.patternShape));
            dout.writeFloat(sstroke.strokeWidth);
          }
        }
      }
      else if (command.opcode == 11)
      {
        Composite c = (Composite) command.args[count++];
        if (c instanceof AlphaComposite)
        {
          // Tag 0, then the rule and alpha; setComposite only records AlphaComposite, so this
          // branch covers every recorded composite.
          dout.writeInt(0);
          dout.writeInt(((AlphaComposite) c).getRule());
          dout.writeFloat(((AlphaComposite) c).getAlpha());
        }
      }
      else if (command.opcode == 59)
      {
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
        dout.writeInt(((Integer) command.args[count++]).intValue());
      }

      else if (command.opcode == 61)
      {
        writeString(dout, (String) command.args[count++]);
        Rectangle rect = (Rectangle) command.args[count++];
        String name = (String) command.args[count++];
        java.util.Map variables = (java.util.Map) command.args[count++];
        // Rectangle as x, y, width, height, written after the key string and before the id string.
        dout.writeInt(rect.x);
        dout.writeInt(rect.y);
        dout.writeInt(rect.width);
        dout.writeInt(rect.height);
        writeString(dout, name);
        // Count, then each key and its value's toString(), in the map's own iteration order.
        dout.writeInt(variables.size());
        Iterator variableIterator = variables.keySet().iterator();
        while (variableIterator.hasNext())
        {
          String key = (String) variableIterator.next();
          writeString(dout, key);
          writeString(dout, variables.get(key).toString());
        }
      }

      // Closing flushes the data stream so the byte array is complete before its length is taken.
      dout.close();
      byte[] output = b.toByteArray();
      // The length covers opcode, index and fields, but not the length int itself.
      out.writeInt(output.length);
      out.write(output);
    }
    catch (Exception err)
    {
    }
  }

  /**
   * Presence byte 1 then name, style and size; a null font writes a single 0 byte.
   */
  private static void writeFont(DataOutputStream out, Font font)
          throws IOException
  {
    if (font != null)
    {
            out.writeByte(1);
      writeString(out, font.getName());
            out.writeInt(font.getStyle());
            out.writeInt(font.getSize());
    } else {
      out.writeByte(0);
    }
  }
	
	/**
	 * Writes the image table index, storing the image in the document as a side effect when it is
	 * new.
	 */
	private void writeImageRef(DataOutputStream out, RenderedImage image)
        throws IOException
  {
		out.writeInt(indexImage(image));
	}
	
	/**
	 * Prefixes the UTF-8 byte count, not the character count: "é" writes length 2 followed by two
	 * bytes.
	 */
	protected static void writeString(DataOutputStream out, String value) throws IOException{
		byte[] data = value.getBytes("UTF-8");
		out.writeInt(data.length);
		out.write(data);
	}
	
	/**
	 * Presence byte, then the six matrix entries in the same order as AffineTransform.getMatrix:
	 * scaleX, shearY, shearX, scaleY, translateX, translateY.
	 */
	protected static void writeTransform(DataOutputStream out, AffineTransform transform) throws IOException
        {
    
    if (transform == null)
    {
			out.writeByte(0);
      
    }
    else
    {
			out.writeByte(1);
			out.writeDouble(transform.getScaleX());
			out.writeDouble(transform.getShearY());
			out.writeDouble(transform.getShearX());
			out.writeDouble(transform.getScaleY());
			out.writeDouble(transform.getTranslateX());
			out.writeDouble(transform.getTranslateY());
    }
  }	
	
  /**
   * Presence byte, then red, green, blue and alpha as single bytes; values above 127 read back as
   * negative when treated as signed, for example 200 becomes -56, so a reader must take them
   * unsigned.
   */
  protected static void writeColor(DataOutputStream out, Color color) throws IOException
  {

    if (color != null)
    {
      out.writeByte(1);
      byte[] data = new byte[]
      {
        (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue(), (byte) color.getAlpha()
      };
      out.write(data);
    }
    else
    {
      out.writeByte(0);
    }
  }

  /**
   * Uses ImageIO's PNG writer; if writing fails, whatever bytes were produced so far are returned,
   * possibly none.
   */
  private static byte[] encodePng(RenderedImage image)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      ImageIO.write(image, "png", out);
      out.flush();
      out.close();
    }
    catch (IOException err)
    {
    }
    return out.toByteArray();
  }

  /**
   * Serializes the path segments of a shape as segment type followed by its coordinates.
   */
  public static byte[] encodeShape(Shape shape) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(out);

    // A null transform asks for the path in the shape's own coordinates; the winding rule is not
    // stored.
    PathIterator iterator = shape.getPathIterator(null);

    while (!iterator.isDone())
    {
      // Six slots fit the largest segment, a cubic with three points.
      double[] segment = new double[6];
      int currentCode = iterator.currentSegment(segment);
      // Example: a line from (0,0) to (3,4) encodes as code 0 with 0, 0 then code 1 with 3, 4,
      // which is two 4-byte codes and four 4-byte floats, 24 bytes in all.
      dout.writeInt(currentCode);

      // Codes 0 to 3 are PathIterator's move, line, quadratic and cubic segments, carrying one,
      // one, two and three points narrowed to float; close (4) matches no case and writes only its
      // code.
      switch (currentCode)
      {
        case 0:
          dout.writeFloat((float) segment[0]);
          dout.writeFloat((float) segment[1]);
          break;
        case 1:
          dout.writeFloat((float) segment[0]);
          dout.writeFloat((float) segment[1]);
          break;
        case 2:
          dout.writeFloat((float) segment[0]);
          dout.writeFloat((float) segment[1]);
          dout.writeFloat((float) segment[2]);
          dout.writeFloat((float) segment[3]);
          break;
        case 3:
          dout.writeFloat((float) segment[0]);
          dout.writeFloat((float) segment[1]);
          dout.writeFloat((float) segment[2]);
          dout.writeFloat((float) segment[3]);
          dout.writeFloat((float) segment[4]);
          dout.writeFloat((float) segment[5]);
          break;
      }

      iterator.next();
    }

    dout.flush();
    dout.close();
    return out.toByteArray();
  }
}
