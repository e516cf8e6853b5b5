package com.beldarex.doc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class StrokeFactoryTest {

	private static final Line2D PATH = new Line2D.Float(0, 0, 200, 0);

	@Test
	void shapeStrokeLaysPatternCopiesAlongThePath() {
		// The 20x10 pattern scaled to height 5 becomes 10 wide. So each sample point at x = 1, 11,
		// ... 191 falls inside one copy, and the outline spans y from -2.5 to 2.5.
		Shape outline = StrokeFactory.createShapeStroke(new Rectangle2D.Float(0, 0, 20, 10), 5)
				.createStrokedShape(PATH);
		// Each copy straddles the path, scaled to height 5 and spaced by its scaled width 10.
		for (float x = 1; x < 200; x += 10) {
			assertTrue(outline.contains(x, 0), "covers x=" + x);
		}
		Rectangle2D b = outline.getBounds2D();
		assertEquals(-2.5, b.getMinY(), 0.01);
		assertEquals(2.5, b.getMaxY(), 0.01);
	}

	@Test
	void textStrokeStopsAfterLastGlyphUnlessRepeated() {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
		// Without repeat, the two 12-point glyphs end before x=40. With repeat they run past 180
		// on the 200-unit line.
		Rectangle2D once = StrokeFactory.createTextStroke("AB", font, false, false).createStrokedShape(PATH).getBounds2D();
		Rectangle2D repeated = StrokeFactory.createTextStroke("AB", font, false, true).createStrokedShape(PATH).getBounds2D();
		assertTrue(once.getMaxX() < 40, "two glyphs only: " + once);
		assertTrue(repeated.getMaxX() > 180, "glyphs repeat to the path's end: " + repeated);
		// Stretching spreads the two glyphs over the whole path.
		Rectangle2D stretched = StrokeFactory.createTextStroke("AB", font, true, false).createStrokedShape(PATH).getBounds2D();
		assertTrue(stretched.getMaxX() > 100, "stretched: " + stretched);
	}
}
