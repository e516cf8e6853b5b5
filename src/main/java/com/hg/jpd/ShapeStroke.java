/*
 * Builds a stroke outline by stamping copies of a pattern shape, or the glyphs of a text, along a
 * shape's path instead of widening it. The path is flattened into line segments, and a running
 * distance to the next placement carries across segments. Each copy is rotated to its segment's
 * direction. createStrokedShape uses the pattern when patternShape is set, and the text and font
 * otherwise. measureLength sums the same flattened segments and supplies the path length when text
 * is stretched to fit.
 */
package com.hg.jpd;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ShapeStroke implements Stroke {
    
    public String text;
    public Font font;
    public boolean stretchToShape = false;
    public boolean repeatGlyphs = false;
    private AffineTransform t = new AffineTransform();
    private static final float UNIT_WIDTH = 1f;
    public float strokeWidth;
    public Shape patternShape = null;
    public int mode = -1;
    
    public ShapeStroke(int mode_, float uniformWidth) {
        strokeWidth = uniformWidth;
        mode = mode_;
    }
    
    /**
     * Normalizes the pattern so its height equals strokeWidth_, its left edge is at x 0 and its
     * vertical middle on y 0; strokeWidth then becomes the scaled pattern width, the spacing
     * between copies. A 20 by 10 pattern with strokeWidth_ 5 gives scale 0.5 and spacing 10, and a
     * zero width falls back to 1.
     */
    public ShapeStroke(Shape pattern_, float strokeWidth_) {
        strokeWidth = strokeWidth_;
        if (pattern_ != null) {
            Rectangle2D patRect = pattern_.getBounds2D();
            double scale = strokeWidth_ / patRect.getHeight();
            strokeWidth = (float)(patRect.getWidth() * scale);
            if (strokeWidth <= 0) {
                strokeWidth = UNIT_WIDTH;
            }
            t.scale(scale, scale);
            // The translation is in unscaled pattern units, because it is concatenated after scale
            // and so acts on points first.
            t.translate(-patRect.getX(), -patRect.getY() - patRect.getHeight() / 2);
            patternShape = t.createTransformedShape(pattern_);
            t = new AffineTransform();
        }
    }
    
    public ShapeStroke(String text_, Font font_, boolean stretchToShape_, boolean repeat) {
        text = text_;
        font = font_;
        stretchToShape = stretchToShape_;
        repeatGlyphs = repeat;
    }
    
    public Shape createStrokedShape(Shape s) {
        GeneralPath p = new GeneralPath();

        float dash = 0f;
        // Flatness 1 turns curves into line segments within one unit of the curve, so all
        // placement happens along straight pieces.
        FlatteningPathIterator it = new FlatteningPathIterator(s.getPathIterator(null), 1);
        float points[] = new float[6];
        float moveX = 0, moveY = 0;
        float lastX = 0, lastY = 0;
        float thisX = 0, thisY = 0;
        int type = 0;
        
        // next is the distance along the current segment to the next copy; after each segment it
        // drops by that segment's length and carries the remainder on.
        float next = 0;

        if (patternShape != null) {
            while (!it.isDone()) {
                type = it.currentSegment(points);
                switch (type) {
                case PathIterator.SEG_MOVETO:
                    moveX = lastX = points[0];
                    moveY = lastY = points[1];
                    p.moveTo(moveX, moveY);
                    // Each subpath restarts with a copy at its first point.
                    dash = next = 0;
                    break;
                case PathIterator.SEG_CLOSE:
                    // A close is treated as a line back to the subpath start.
                    points[0] = moveX;
                    points[1] = moveY;
                    // falls through
                case PathIterator.SEG_LINETO:
                    thisX = points[0];
                    thisY = points[1];
                    float dx = thisX - lastX;
                    float dy = thisY - lastY;
                    float distance = (float)Math.sqrt(dx * dx + dy * dy);
                    if (distance >= next) {
                        float r = 1.0f / distance;
                        float angle = (float)Math.atan2(dy, dx);
                        // Spacing 10 over segments of 25 then 10 places copies at 0, 10 and 20 on
                        // the first, leaves next at 5, and places one at 5 on the second.
                        while (distance >= next) {
                            float x = lastX + next * dx * r;
                            float y = lastY + next * dy * r;
                            t.setToTranslation(x, y);
                            // Translating then rotating puts the pattern's origin on the path,
                            // turned to the segment direction given by atan2.
                            t.rotate(angle);
                            p.append(t.createTransformedShape(patternShape), false);
                            next += strokeWidth;
                        }
                    }
                    next -= distance;
                    lastX = thisX;
                    lastY = thisY;
                    break;
                }
                it.next();
            }
            return p;
        }

        FontRenderContext frc = new FontRenderContext(null, true, true);
        GlyphVector gv = font.createGlyphVector(frc, text);
        int i = 0;
        int length = gv.getNumGlyphs();

        // Empty text yields an empty path.
        if (length == 0) return p;

        // Stretching scales glyph steps so the text spans the path: a 300-unit path and a 100-unit
        // text width give 3; otherwise the factor is 1.
        float extraWidth = stretchToShape ? measureLength(s) / (float)gv.getLogicalBounds().getWidth() : 1;
        
        float lastAdvance = 0;
        while (i < length && !it.isDone()) {
            type = it.currentSegment(points);
            switch (type) {
            case PathIterator.SEG_MOVETO:
                moveX = lastX = points[0];
                moveY = lastY = points[1];
                p.moveTo(moveX, moveY);
                lastAdvance = 0.5f * (float)gv.getGlyphMetrics(i).getAdvance();
                // The first glyph's center sits half its advance plus a quarter of the font size,
                // times extraWidth, from the subpath start.
                dash = next = lastAdvance + extraWidth * font.getSize2D() / 4f;
                break;
            case PathIterator.SEG_CLOSE:
                points[0] = moveX;
                points[1] = moveY;
                // falls through
            case PathIterator.SEG_LINETO:
                thisX = points[0];
                thisY = points[1];
                float dx = thisX - lastX;
                float dy = thisY - lastY;
                float distance = (float)Math.sqrt(dx * dx + dy * dy);
                if (distance >= next) {
                    float r = 1.0f / distance;
                    float angle = (float)Math.atan2(dy, dx);
                    while (i < length && distance >= next) {
                        Shape glyphShape = gv.getGlyphOutline(i);
                        Point2D glyphOrigin = gv.getGlyphPosition(i);
                        float x = (float)glyphOrigin.getX();
                        float y = (float)glyphOrigin.getY();
                        float xPos = lastX + next * dx * r;
                        float yPos = lastY + next * dy * r;
                        float thisAdvance = lastAdvance;
                        // Keeps half of the next glyph's advance; the last glyph reuses its own.
                        lastAdvance = i < length - 1 ? 0.5f * (float)gv.getGlyphMetrics(i+1).getAdvance() : thisAdvance;
                        t.setToTranslation(xPos, yPos);
                        t.rotate(angle);
                        // Shifts the glyph so its horizontal middle, half an advance past its
                        // origin, lands on the path point, with the baseline half a font size
                        // below the path.
                        t.translate(-x - thisAdvance, -y + 0.5 * font.getSize());
                        p.append(t.createTransformedShape(glyphShape), false);
                        // Consecutive centers are half of each advance apart: glyphs with advances
                        // 8 and 12 and extraWidth 1 sit 10 apart.
                        next += (thisAdvance + lastAdvance) * extraWidth;
                        i++;
                        // With repeating on, the index wraps to 0 so glyphs keep coming until the
                        // path ends; otherwise placement stops after the last glyph.
                        if (repeatGlyphs) {
                            i %= length;
                        }
                    }
                }
                next -= distance;
                lastX = thisX;
                lastY = thisY;
                break;
            }
            it.next();
        }

        return p;
    }

    public float measureLength(Shape s) {
        // Uses the same flatness as createStrokedShape so the measured length matches the
        // distances used there; closing segments count, moves do not.
        FlatteningPathIterator it = new FlatteningPathIterator(s.getPathIterator(null), 1);
        float points[] = new float[6];
        float moveX = 0, moveY = 0;
        float lastX = 0, lastY = 0;
        float thisX = 0, thisY = 0;
        int type = 0;
        float result = 0;

        while (!it.isDone()) {
            type = it.currentSegment(points);
            switch (type) {
            case PathIterator.SEG_MOVETO:
                moveX = lastX = points[0];
                moveY = lastY = points[1];
                break;
            case PathIterator.SEG_CLOSE:
                points[0] = moveX;
                points[1] = moveY;
                // falls through
            case PathIterator.SEG_LINETO:
                thisX = points[0];
                thisY = points[1];
                float dx = thisX - lastX;
                float dy = thisY - lastY;
                result += (float)Math.sqrt(dx * dx + dy * dy);
                lastX = thisX;
                lastY = thisY;
                break;
            }
            it.next();
        }

        return result;
    }
}
