/*
 * Serialises a multiple-stop gradient into the paint command's byte stream: a type tag and its
 * geometry, then the stops, cycle method, colour space and transform, in the exact order the
 * reader expects.
 */
package com.hg.jpd;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a linear (tag 4) or radial (tag 5) multiple-stop gradient for the paint command. The
 * reader is PDFPage.readPaint.
 */
public class GradientPaintWriter {

	public static void write(DataOutputStream out, Paint paint) throws IOException {
		// A paint that is not a MultipleGradientPaint throws ClassCastException here, and any that
		// is not linear is written as radial.
		MultipleGradientPaint p = (MultipleGradientPaint) paint;
		if (p instanceof LinearGradientPaint) {
			LinearGradientPaint lp = (LinearGradientPaint) p;
			out.writeInt(4);
			out.writeFloat((float) lp.getStartPoint().getX());
			out.writeFloat((float) lp.getStartPoint().getY());
			out.writeFloat((float) lp.getEndPoint().getX());
			out.writeFloat((float) lp.getEndPoint().getY());
		} else {
			RadialGradientPaint rp = (RadialGradientPaint) p;
			out.writeInt(5);
			out.writeFloat((float) rp.getCenterPoint().getX());
			out.writeFloat((float) rp.getCenterPoint().getY());
			out.writeFloat(rp.getRadius());
			out.writeFloat((float) rp.getFocusPoint().getX());
			out.writeFloat((float) rp.getFocusPoint().getY());
		}
		float[] fractions = p.getFractions();
		Color[] colors = p.getColors();
		out.writeInt(fractions.length);
		for (int i = 0; i < fractions.length; i++) {
			out.writeFloat(fractions[i]);
			CommandRecordingGraphics.writeColor(out, colors[i]);
		}
		// Enums are stored by ordinal, so the reader maps them back through the same enum order.
		out.writeInt(p.getCycleMethod().ordinal());
		out.writeInt(p.getColorSpace().ordinal());
		CommandRecordingGraphics.writeTransform(out, p.getTransform());
	}
}
