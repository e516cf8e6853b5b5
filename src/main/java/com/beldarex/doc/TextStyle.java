/*
 * Holds one run of text with its formatting and paints it onto a Graphics2D. The text and all
 * attributes live in a TextRun (attrs), the text under the "TEXT" attribute; this class adds a
 * selection range and reads the zoom from context.owner to scale the font, line widths and shadow
 * offsets. paint splits the text into unselected and selected segments and passes each to drawText
 * for backgrounds, shadows, outlines and marks. It then adds strike, above and under lines through
 * drawLine. setAttribute maps editor attribute names, most with String values, onto TextRun
 * fields.
 */
package com.beldarex.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;

// Beschreibt die Formatattribute eines Textabschnitts und zeichnet ihn
public class TextStyle implements Cloneable
    {
    /**
     * Shared with whoever passed it in; only the copy constructor works on a clone.
     */
    public TextRun attrs;
    protected ChildLayer context;   // übergeordnetes ChildLayer-Objekt, das
                                    // zur Berechnung der Zoomstufe gebraucht wird

    // Selektion
    public int selStart = 0;
    /**
     * The selection is the half-open range selStart to selEnd; paint pulls selEnd back to the text
     * length but leaves selStart as it is.
     */
    public int selEnd = 0;

    public Font getFont() {
        Font font = attrs.getTextFont();
        // At zoom 1 the TextRun font is returned as is; otherwise the size is scaled and
        // truncated, e.g. 11 at zoom 1.5 gives 16.5 and then 16.
        if (context.owner.getZoom() == 1) return font;
        font = font.deriveFont(font.getStyle(), (int)(((double)font.getSize()) * context.owner.getZoom()));
        return font;
    }

    public Color getFontColor() {
        // Rückgabe der Textfarbe
        return attrs.color;
        }

    public void setFontColor( Color value ) {
        // Einstellen der Textfarbe
        attrs.color = value;
        }

    public Color getBackColor() {
        // Rückgabe der Hintergrundfarbe
        return attrs.background;
        }

    public void setBackColor( Color value ) {
        // Einstellen der Hintergrundfarbe
        attrs.background = value;
        }

    public int getUnderline() {
        // Rückgabe der Unterstreichungsdicke
        return attrs.underline;
        }

    public boolean isThroughline() {
        // Prüfung auf Durchstreichung
        return attrs.strike;
        }

    public boolean isAboveline() {
        // Prüfung auf Überstreichung
        return attrs.aboveline;
        }

    public void setUnderline( int size ) {
        // Einstellen der Unterstreichungsdicke
        attrs.underline = size;
        }

    public void setThroughline( boolean v ) {
        // Einstellen der Durchstreichung
        attrs.strike = v;
        }

    public void setAboveline( boolean v ) {
        // Einstellen der Überstreichung
        attrs.aboveline = v;
        }

    public void setValign( String v ) {
        // Einstellen der vertikalen Ausrichtung
        attrs.verticalAlign = v;
        }

    /**
     * The number of fill-in spaces of the text: its spaces (plain, tab, no-break and ideographic)
     * when it is underlined or blank, as a line to write on; 0 for other text.
     */
    public int getSpaceCount() {
        int count = 0;
        // The underline-or-blank test is part of the loop condition, so for other text the loop
        // never runs; "a b\t" underlined gives 2.
        for (int i = 0; (attrs.underline > 0 || attrs.blank) && i < attrs.text.length(); i++)
            if (" \t\u00a0\u3000".indexOf(attrs.text.charAt(i)) >= 0)
                count++;
        return count;
        }

    public String getText() {
        String s = (String)attrs.getAttribute("TEXT");
        // A missing TEXT attribute reads as an empty string, so callers never get null.
        return s == null ? "" : s;
        }

    public void setText( String value ) {
        attrs.setAttribute("TEXT", value);
        }

    // Erzeugung
    public TextStyle( TextStyle original ) {
        // Klonerzeugung
        this( original.context, (TextRun)original.attrs.clone() );
        }

    public TextStyle( ChildLayer context, TextRun attr ) {
        // The given TextRun is used directly, not copied.
        attrs = attr;
        this.context = context;
        }

    public TextStyle(  ChildLayer context ) {
        // Erzeugung
        this( context, new TextRun(context.format.document) );
        }

    // Einstellen von Attributen
    public void setAttribute( String attrName, Object value ) {
        // Values mostly arrive as Strings and are parsed here; a name that matches no branch and
        // does not start with ":" is ignored.
        if (attrName.equals("fontColor"))
            setFontColor((Color)value);
        else if (attrName.equals("backColor")) {
            // Setting a background color clears the pattern, except a pattern starting with "$" or
            // "#$", which stays.
            if (!(attrs.pattern.startsWith("$")) && !(attrs.pattern.startsWith("#$")))
            		attrs.pattern = "";
            setBackColor((Color)value);
            	}
        else if (attrName.equals("fontName"))
	        	attrs.fontName = (String)value;
        else if (attrName.equals("fontSize"))
            	attrs.fontSize = com.hg.util.IndexUtil.toInt((Object)(String)value, XFont.defaultFontSize);
        else if (attrName.equals("fontBold"))
            	attrs.bold = Boolean.valueOf((String)value);
        else if (attrName.equals("fontItalic"))
            	attrs.italic = Boolean.valueOf((String)value);
        else if (attrName.equals("fontUnderline"))
            	setUnderline(com.hg.util.IndexUtil.toInt(value));
        else if (attrName.equals("fontThroughline"))
            	setThroughline(Boolean.valueOf((String)value).booleanValue());
        else if (attrName.equals("fontAboveline"))
            	setAboveline(Boolean.valueOf((String)value));
        else if (attrName.equals("fontShadow"))
            	attrs.shadow = Boolean.valueOf((String)value);
        else if (attrName.equals("fontOutline"))
            	attrs.outline = Boolean.valueOf((String)value);
        else if (attrName.equals("fontBlank"))
            	attrs.blank = Boolean.valueOf((String)value);
        else if (attrName.equals("fontCircle"))
            	attrs.circle = Boolean.valueOf((String)value);
        else if (attrName.equals("fontRect"))
            	attrs.rect = Boolean.valueOf((String)value);
        else if (attrName.equals("fontStress"))
            	attrs.stress = Boolean.valueOf((String)value);
        else if (attrName.equals("valign"))
            	setValign((String)value);
        else if (attrName.equals("zoom")) {
            	// "zoom" is a relative step on the font size, applied only if the result stays
            	// above 0: size 10 with -3 gives 7, with -10 it stays 10.
            	int zoom = Integer.parseInt((String)value);
            	int newSize = attrs.fontSize;
            	if (newSize + zoom > 0)
                	newSize += zoom;
            	attrs.fontSize = newSize;
        		}
        else if (attrName.equals("href")) {
            	attrs.setAttribute(attrName, value);
            	// A non-empty href turns underlining on, keeping an existing thickness or using 1;
            	// an empty href sets it to 0.
            	setUnderline(value.toString().length()>0?(attrs.underline==0?1:attrs.underline):0);
            	// A link turns blue only when the text color is unset or black, so other chosen
            	// colors survive.
            	if ((value.toString().length()>0) && ((attrs.color == null) || (attrs.color.equals(Color.black))))
                	setFontColor(Color.blue);
        		}
        else if (attrName.equals("underlineColor")) {
            	attrs.underlineColor = (Color)value;
            	// Giving an underline color also switches on a thickness-1 underline if there was
            	// none.
            	if (value != null && attrs.underline == 0)
               	 attrs.underline = 1;
        		}
        else if (attrName.equals(":format")) {
            	String format = attrs.format;
            	String v = (String)value;
            	// A format counts as holding a reference when "{%" has a later "%}" or "${" has a
            	// later first "}"; for "a}${x}" the first "}" lies before "${", so that half is
            	// false.
            	boolean vref = (format.indexOf("{%") >= 0 && format.indexOf("%}") > format.indexOf("{%"))
                    	|| (format.indexOf("${") >= 0 && format.indexOf("}") > format.indexOf("${"));
            	// With a reference the value is kept as a template; otherwise the template is
            	// cleared and the value is merged into the format by HexUtil.applyFormat.
            	if (vref) attrs.formatTemplate = v;
            	else {
                	attrs.formatTemplate = "";
                	attrs.format = com.hg.util.HexUtil.applyFormat(format, v);
            		}
        		}
        else if (attrName.startsWith(":"))
            		attrs.setAttribute(attrName.substring(1), value);
    	}

    public String getFontName() {
    	return attrs.fontName;
    	}

    /**
     * Hinzufügen eines Zeichens
     */
    public void insertChar( int pos, char chr ) {
    	// pos must lie from 0 to the text length, or StringBuffer.insert throws
    	// StringIndexOutOfBoundsException.
    	StringBuffer sb = new StringBuffer(this.getText());
    	sb.insert(pos, chr);
    	setText(sb.toString());
    	}

    /**
     * Hinzufügen einer Zeichenkette
     */
    public void insertText( int pos, String s ) {
        StringBuffer sb = new StringBuffer(this.getText());
        sb.insert(pos, s);
        setText(sb.toString());
    	}

    /**
     * Paint-Methode
     */
    public void paint( Graphics2D g, int x, int y, int w, int h ) {
        // Here w is the vertical extent of the line box: the background is w high and the bottom
        // of the text bounds lands at y + w; h is only used by vertical alignment.
        String s = this.getText();
        if (s.length() == 0)
            return;
        if (selEnd > s.length())
            selEnd = s.length();             // Korrektur bei geänderter Textlänge
        Font f = this.getFont();
        Rectangle2D r = measure(f, s);
        // Only plain text gets its background here; outline, shadow, blank, circle and rect styles
        // fill their own backgrounds in drawText.
        if (!attrs.outline && !attrs.shadow && !attrs.blank && !attrs.circle && !attrs.rect && (this.getBackColor() != null || attrs.pattern.length() > 0))
        		ErrorPainter.paintError(g, attrs.document, new Rectangle2D.Double(x, y, r.getWidth(), w), attrs.background, attrs.pattern);
        // py is the bottom of the measured bounds relative to the baseline, so a baseline at y + w
        // - py puts that bottom at y + w.
        int py = (int)(r.getHeight() + r.getY());
        // Font einstellen
        g.setFont(f);

        // top shifts by w - h - text height and center by half that, e.g. w 20, h 2, height 14
        // gives 4 or 2, subtracted to move the text up.
        int yOffset = 0;
        // Ausgabe mit Selektionshervorhebung
        if (attrs.verticalAlign != null) {
        		if (attrs.verticalAlign.equals("top"))
            			yOffset = w - h - (int) r.getHeight();
        		else if (attrs.verticalAlign.equals("center"))
           			 yOffset = (w - h - (int) r.getHeight()) / 2;
        		}
        // With a selection, up to three segments are drawn left to right, each advancing x by its
        // measured width.
        if (selEnd > selStart) {
            int tw;
            // Text vor Selektion
            if (selStart > 0) {
                r = measure(f, s.substring(0, selStart));
                tw = (int)r.getWidth();
                drawText(g, s.substring(0, selStart), x, y + w - py - yOffset, false);
                // The strike line sits half the segment height above y + w.
                if (isThroughline()) drawLine(g, x, y + w - (int)r.getHeight() / 2 - yOffset, x + tw, false, false);
                if (isAboveline()) drawLine(g, x, y, x + tw, true, false);
                if (getUnderline() > 0) drawLine(g, x, y + w - yOffset - getLineOffset(), x + tw, true, false);
                x += tw;
                }
            // Selektierter Text
            r = measure(f, s.substring(selStart, selEnd));
            tw = (int)r.getWidth();
            // The selected segment gets a highlight rectangle, unless a special style paints its
            // own backgrounds.
            if (!attrs.outline && !attrs.blank && !attrs.shadow && !attrs.circle && !attrs.rect) {
                Rectangle2D rr = new Rectangle2D.Double(x, y, tw, w);
                Color clr = getBackColor();
                // Without a background color the highlight is black; otherwise the background goes
                // through TextFormat.adjust.
                if (clr == null)
                		clr = Color.black;
                else
                    clr = com.hg.util.TextFormat.adjust(clr);
                // Underlined or stressed text gets a highlight 2 pixels taller, so marks below the
                // text lie inside it.
                if (attrs.underline > 0 || attrs.stress)
                		rr.setFrame(rr.getX(), rr.getY(), rr.getWidth(), rr.getHeight() + 2);
                ErrorPainter.paintError(g, attrs.document, rr, clr, attrs.pattern);
            	}
            drawText(g, s.substring(selStart, selEnd), x, y + w - py - yOffset, true);
            if (isThroughline()) drawLine(g, x, y + w - (int)r.getHeight() / 2 - yOffset, x + tw, false, true);
            if (isAboveline()) drawLine(g, x, y, x + tw, false, true);
            if (getUnderline() > 0) drawLine(g, x, y + w - yOffset - getLineOffset(), x + tw, true, true);
            x += tw;
            // Text nach Selektion
            if (selEnd < s.length()) {
                // The tail is measured on its own so its lines end at its own width.
                r = measure(f, s.substring(selEnd));
                drawText(g, s.substring(selEnd), x, y + w - py - yOffset, false);
                if (isThroughline()) drawLine(g, x, y + w - (int)r.getHeight() / 2 - yOffset, x + (int)r.getWidth(), false, false);
                if (isAboveline()) drawLine(g, x, y, x + (int)r.getWidth(), false, false);
                if (getUnderline() > 0) drawLine(g, x, y + w - yOffset - getLineOffset(), x + (int)r.getWidth(), true, false);
            }
        } else {
            // Ausgabe ohne Selektion
            drawText(g, s, x, y + w - py - yOffset, false);
            // Without a selection the whole string is drawn once, with lines as long as its full
            // measured width.
            if (isThroughline())
                drawLine(g, x, y + w - (int)r.getHeight() / 2 - yOffset, x + (int)r.getWidth(), false, false);
            if (isAboveline())
                drawLine(g, x, y, x + (int)r.getWidth(), false, false);
            if (getUnderline() > 0)
                drawLine(g, x, y + w - yOffset - getLineOffset(), x + (int)r.getWidth(), true, false);
        	}
    	}

    public Rectangle2D measure( Font font, String s ) {
        // Breitenmessung
        return attrs.measure(font, s);
    	}

	/**
	* @param	selected
	* 		Bedeutet, dass der Text im Bereich selStart bis selEnd steht und dementsprechend
	*   	selektiert ist. Die Farben können dann ggf. invertiert werden.
	*/
	private void drawText(Graphics2D g, String s, int dx, int dy, boolean selected) {
        	// With adjustBaseline set, dy moves down by (font size - 5) / 5, e.g. 3 for a 20-point
        	// font.
        	if (ErrorPainter.adjustBaseline) dy += (g.getFont().getSize() - 5) / 5;
					// Einsetzen von Tabulatoren
        	if (s.length() > 0) {
            		// Tabs are expanded before drawing, so the per-character loops below step over
            		// the expanded text.
            		if (s.indexOf("\t") >= 0)
                			s = com.hg.util.HexUtil.expandTabs(s, "\t", TextRun.tabWidth(g.getFont()));
	    		if (attrs.shadow) {
               // Schatten zeichnen
               Color clr = attrs.background != null ? this.attrs.background : Color.lightGray;
               if (selected) clr = com.hg.util.TextFormat.adjust(clr);
        		 ErrorPainter.paintError(g, attrs.document, clr, attrs.pattern);
               // The shadow copy is drawn first, offset by ceil(zoom times shadow offset), e.g.
               // zoom 1.5 and offset 1 give 2, so the real text is drawn over it later.
               int diff = (int)Math.ceil(context.owner.getZoom()*attrs.getShadowOffset());
               drawPlain(g, s, dx + diff, dy + diff - 0);
        		 }
    	    if (attrs.outline || attrs.blank) {
               // Umrandung zeichnen
               Shape shape = attrs.outlineShape(s, g.getFont(), dx, dy, false);
               // The one outline shape built above serves both the outline and the blank style.
               if (attrs.outline) {
                   Color clr =  this.attrs.background != null ?  this.attrs.background : Color.yellow;
                   if (selected) clr = com.hg.util.TextFormat.adjust(clr);
            	   ErrorPainter.paintError(g, attrs.document, clr, attrs.pattern);
            	   // The outline pen is a fifth of the font size wide; the stroke is reset to the
            	   // default afterwards.
            	   g.setStroke(new BasicStroke(g.getFont().getSize2D() / 5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            	   g.draw(shape);
            	   g.setStroke(new BasicStroke());
            	   }
                if (attrs.blank) {
                    // Blank text is shown only as its stroked outline, with a fill first when
                    // there is a background, a pattern or a selection; its glyphs are never drawn.
                    g.setStroke(new BasicStroke((float)context.owner.getZoom()*attrs.getStrokeWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    if (this.attrs.background != null || attrs.pattern.length() > 0 || selected) {
                        Color clr = this.attrs.background != null ? this.attrs.background : Color.white;
                        if (selected) clr = com.hg.util.TextFormat.adjust(clr);
                        ErrorPainter.paintError(g, attrs.document, shape, clr, attrs.pattern);
                        }
                    Color clr = this.attrs.color != null ? this.attrs.color : Color.black;
                    if (selected) clr = com.hg.util.TextFormat.adjust(clr);
                    g.setColor(clr);
                    g.draw(shape);
                    g.setStroke(new BasicStroke());
                   }
               }
        		// Kreise und Vierecke zeichnen
        		if (attrs.circle || attrs.rect) {
                // Characters are measured one at a time and their widths summed, so marks follow
                // per-character advances.
                int width = 0;
                Color clr = this.attrs.background != null ? this.attrs.background : Color.white;
                if (selected) clr = com.hg.util.TextFormat.adjust(clr);
                	if (this.attrs.background != null || attrs.pattern.length() > 0 || selected) {    // wenn kein Hintergrund, keine Kreise!
                    for (int i = 0; i < s.length(); i++) {
                    			Rectangle2D bounds = measure(g.getFont(), String.valueOf(s.charAt(i)));   // Zeichen ausmessen
                    			if (s.charAt(i) != ' ') {
                        				if (attrs.circle)
               						ErrorPainter.paintError(g, attrs.document, new Ellipse2D.Double(dx + width, dy + (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight()), clr, attrs.pattern);
                        				if (attrs.rect) {
                            					ErrorPainter.paintError(g, attrs.document, new Rectangle(dx + width, dy + (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight()), clr, attrs.pattern);
                            					}
                        				}
                    			width += (int)bounds.getWidth();    // Schrittweite
                    			}
                		}
            		}
            // Text zeichnen
		    	Color clr = this.attrs.color != null ? this.attrs.color : Color.black;
			// The text color, adjusted when selected, is used for the marks and the glyphs, which
			// are drawn last over every background.
			if (selected) clr = com.hg.util.TextFormat.adjust(clr);
            	g.setColor(clr);
            	// Zusätzlich Punkte zeichnen
            	int width = 0;
            	if (attrs.stress || attrs.circle || attrs.rect) {
                		// Stress dots are a fifth of the font size, centred on each character and
                		// placed at the bottom of its bounds, raised by getLineOffset.
                		int size = g.getFont().getSize() / 5;
				Stroke stroke = createStroke();
                	for (int i = 0; i < s.length(); i++) {
                			Rectangle2D bounds = measure(g.getFont(), String.valueOf(s.charAt(i)));   // Zeichen ausmessen
                			if (s.charAt(i) != ' ') {
				                if (attrs.stress) {
                        			drawShapeFilled(g, 
						    			new Ellipse2D.Double(dx + width + (int)bounds.getWidth() / 2 - size / 2,
							    				dy + (int)(bounds.getHeight() + bounds.getY()) - getLineOffset(),
								    			size, size), clr, stroke, selected, true);
                        				}
		                        if (attrs.circle) {
                            			drawShape(g, new Ellipse2D.Double(dx + width, dy + (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight()), clr, stroke, selected);
                        				}
                        			if (attrs.rect) {
                            			drawShape(g, new Rectangle(dx + width, dy + (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight()), clr, stroke, selected);
			                            }
		                        }
            				// Spaces get no marks but still advance the position.
            				width += (int)bounds.getWidth();    // Schrittweite
                		}
            		}
            	// end: stress circle rect
			if (!attrs.blank) drawPlain(g, s, dx, dy);
			}
    	}

    protected void drawPlain(Graphics2D g, String txt, int dx, int dy) {
    	// Glyph drawing itself is left to the TextRun.
    	attrs.drawPlain(g, txt, dx, dy);
    	}

	private void drawShape(Graphics2D g, Shape shape, Color clr, Stroke stroke, boolean selected) {
       	drawShapeFilled(g, shape, clr, stroke, selected, false);
		}
			
	/**
	 * For outline or shadow styles a background-colored border or offset copy is drawn first; then
	 * the shape is filled or stroked in clr.
	 */
	private void drawShapeFilled(Graphics2D g, Shape shape, Color clr, Stroke stroke, boolean selected, boolean fill) {
        	if (attrs.outline || attrs.shadow) {
            	Stroke pen = stroke;
            	if (attrs.outline) {
                	Color c = this.attrs.background != null ? this.attrs.background : Color.yellow;
                	if (selected) c = com.hg.util.TextFormat.adjust(c);
                	ErrorPainter.paintError(g, attrs.document, c, attrs.pattern);
                	g.setStroke(new BasicStroke(g.getFont().getSize2D() / 5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 20.0f));
                	g.draw(shape);
               	}
            if (attrs.shadow) {
                	Color c = this.attrs.background != null ? this.attrs.background : Color.lightGray;
                	if (selected) c = com.hg.util.TextFormat.adjust(c);
                	ErrorPainter.paintError(g, attrs.document, c, attrs.pattern);
                	g.setStroke(pen);      // Schatten mit normaler Dicke
                	int diff = (int)Math.ceil(context.owner.getZoom()*attrs.getShadowOffset());
                	// The translation is undone right after, so later drawing is not shifted.
                	g.translate(diff, diff);
			if (fill) g.fill(shape);
			else g.draw(shape);
                	g.translate(-diff, -diff);
               	}
           	}
		g.setColor(clr);
		// Filled shapes keep whatever stroke is current; only outlines get the given stroke.
		if (fill) g.fill(shape); else {
                g.setStroke(stroke);
                g.draw(shape);
            	}
        }

	// Zeichnet eine waagrechte Linie; zoom wählt die gezoomte Linienbreite
	private void drawLine( Graphics2D g, int dx1, int y1, int dx2, boolean zoom, boolean selected ) {
        // For outline or shadow styles a border or offset copy of the line is drawn first, and the
        // color is then set back to the text color.
        if (attrs.outline || attrs.shadow) {
            if (attrs.outline) {
                Color c = this.attrs.background != null ? this.attrs.background : Color.yellow;
                if (selected) c = com.hg.util.TextFormat.adjust(c);
                ErrorPainter.paintError(g, attrs.document, c, attrs.pattern); 
                g.setStroke(new BasicStroke(g.getFont().getSize2D() / 5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 20.0f));
                Stroke stroke;
                if (zoom)
                    stroke = attrs.getStroke(context.owner.getZoom());
                else
                    stroke = createStroke();
                // The stroked outline of the line, drawn with the wide pen, forms a border around
                // it.
                g.draw(stroke.createStrokedShape(new Line2D.Float(dx1, y1, dx2, y1)));
            }
            if (attrs.shadow) {
                Color c = this.attrs.background != null ? this.attrs.background : Color.lightGray;
                if (selected) c = com.hg.util.TextFormat.adjust(c);
                ErrorPainter.paintError(g, attrs.document, c, attrs.pattern);
                if (zoom)
                    g.setStroke(attrs.getStroke(context.owner.getZoom()));
                else
                    g.setStroke(createStroke());
                int diff = (int)Math.ceil(context.owner.getZoom()*attrs.getShadowOffset());
                g.draw(new Line2D.Float(dx1 + diff, y1 + diff, dx2 + diff, y1 + diff));
            }
            Color clr = this.attrs.color != null ? this.attrs.color : Color.black;
            g.setColor(clr);
            if (selected) {
                	clr = com.hg.util.TextFormat.adjust(g.getColor());
                	g.setColor(clr);
            	}
        	}
        // Linie zeichnen
        if (zoom) {
            // Linie mit gezoomter Breite
            if (attrs.underlineColor != null) {
                // The underline color is used only in zoom mode, which the underline calls in
                // paint use; strike lines keep the text color.
                Color clr = attrs.underlineColor;
                if (selected) clr = com.hg.util.TextFormat.adjust(clr);
                g.setColor(clr);
                }
            g.setStroke(attrs.getStroke(context.owner.getZoom()));
        } else
            // Linie in Basiseinstellung
            g.setStroke(createStroke());
        g.draw(new Line2D.Float(dx1, y1, dx2, y1));
    	}

    private int getLineOffset() {
        // The offset is twice the zoomed line width, rounded: zoom 1.5 and width 1 give 3.
        return (int)Math.round(context.owner.getZoom()*attrs.getLineWidth() * 2);
    	}

	private BasicStroke createStroke() {
		// The base line stroke is the line width times the zoom, with default caps and joins.
		return new BasicStroke((float)(context.owner.getZoom() * attrs.getLineWidth()));
		}

    // Hilfsmethoden
    public double getWidth2() {
    	// The width of the whole text in the zoomed font.
    	return attrs.measure(this.getFont(), this.getText()).getWidth();
    	}
        
    public void selectAll() {
        selStart = 0;
        selEnd = this.getText().length();
    	}

    public void selectFrom( int pos ) {
        selStart = pos;
        // pos is not checked against the text length.
        selEnd = this.getText().length();
    	}

    public void setSelection( int pos1, int pos2 ) {
        selStart = pos1;
        selEnd = pos2;
    	}

    public void clearSelection() {
        selStart = 0;
        selEnd = 0;
    	}

    public TextStyle splitAt( int pos ) {
        // The copy gets a clone of the attributes and the tail; this run keeps the head: "Hello"
        // at 2 gives "He" and "llo".
        TextStyle newGreek = new TextStyle(this);
        newGreek.setText(this.getText().substring(pos));
        this.setText( this.getText().substring(0, pos) );
        return newGreek;
    	}
    
    public void resetSelection() {
        // Same effect as clearSelection.
        selStart = 0;
        selEnd = 0;
    	}
        
    // Ermittlung der Breite begrenzter Textbereiche
    public int measureRange( int fromPos, int toPos ) {
        // A start past the end becomes length - 1 and negatives become 0; the end is kept within 0
        // and the length. With "abc", (5, 9) measures "c". After this fromPos must still not
        // exceed toPos, or substring throws.
        if (fromPos > getText().length()) fromPos = getText().length() - 1;
        if (fromPos < 0) fromPos = 0;
        if (toPos > getText().length()) toPos = getText().length();
        if (toPos < 0) toPos = 0;
        Rectangle2D rect = measure(this.getFont(), this.getText().substring(fromPos, toPos));
        return (int) rect.getWidth();
    	}

    // Finden des Zeichens, das auf der gesuchten Breite beginnt
    public int findOffset( int width ) {
        // Returns the index of the first character whose right edge would pass width, or the text
        // length if none does; with 5-pixel characters, 12 gives 2 and 15 on "abc" gives 3.
        int actWidth = 0;
        String s = this.getText();
        int pos = -1;
        for (int i=0; i < s.length(); i++ ) {
            int w = (int) measure(this.getFont(), s.substring(i, i + 1)).getWidth();
            if ((actWidth + w) > width) {
                pos = i;
                break;
            }
            actWidth += w;
        	}
        if (pos < 0)
        		pos = s.length(); 
        return pos;
    	}

    public Object clone() {
        // Cloning goes through the copy constructor, so the TextRun is cloned as well.
        return new TextStyle(this);
    	}

    // Prüfung auf Gleichheit mit other
    public boolean isSameAs(TextStyle other)
        {
        // Compares formatting only, not text or selection; the first difference found decides.
        // Font name, vertical alignment, language, pattern and template are compared with equals
        // on this run, so they must not be null here.
        boolean equal = true;
        if (!attrs.fontName.equals(other.attrs.fontName)) equal = false;
        else if (attrs.fontSize != other.attrs.fontSize) equal = false;
        else if (attrs.bold != other.attrs.bold) equal = false;
        else if (attrs.italic != other.attrs.italic) equal = false;
        else if (!(getFontColor() == null && other.getFontColor() == null
            || getFontColor() != null && getFontColor().equals(other.getFontColor()))) equal = false;
        else if (!(getBackColor() == null && other.getBackColor() == null
            || getBackColor() != null && getBackColor().equals(other.getBackColor()))) equal = false;
        else if (getUnderline() != other.getUnderline()) equal = false;
        else if (!(attrs.underlineColor != null && attrs.underlineColor.equals(other.attrs.underlineColor) || attrs.underlineColor == other.attrs.underlineColor)) equal = false;
        else if (!attrs.verticalAlign.equals(other.attrs.verticalAlign)) equal = false;
        else if (isThroughline() != other.isThroughline()) equal = false;
        else if (isAboveline() != other.isAboveline()) equal = false;
        else if (attrs.shadow != other.attrs.shadow) equal = false;
        else if (attrs.circle != other.attrs.circle) equal = false;
        else if (attrs.rect != other.attrs.rect) equal = false;
        else if (attrs.stress != other.attrs.stress) equal = false;
        else if (attrs.outline != other.attrs.outline) equal = false;
        else if (attrs.blank != other.attrs.blank) equal = false;
        else if (!attrs.language.equals(other.attrs.language)) equal = false;
        else if (!attrs.pattern.equals(other.attrs.pattern)) equal = false;
        else if (!attrs.formatTemplate.equals(other.attrs.formatTemplate)) equal = false;
        return equal;
    }

    public void replaceAll( String find, String replWith, int flags ) {
        // Every attribute value, TEXT included, is cast to String and passed through
        // TextReplacer.replace, so all values must be Strings.
        for (String key : (Set<String>) attrs.attributes.keySet())
        	attrs.attributes.put(key, (Object)TextReplacer.replace((String)attrs.attributes.get(key), find, replWith, flags));
    	}
}
