/*
 * Chart shape on the editor canvas, backed by a ChartBox model. A quick edit rebuilds its data and
 * type from the box's data range. Toolbar style changes are mapped onto the chart's font
 * properties.
 */
package com.beldarex.doc;

import com.hg.util.IndexUtil;
import com.hg.util.TextFormat;

import java.awt.Color;

/**
 * 图表图元
 * 
 */
public class FilledPolygon extends Shape2 {
	
	public FilledPolygon(Editor doc, ChartBox box) {
		super(doc, box);
		this.fastEditable = true;
	}
	
	public FilledPolygon(Editor doc, Document2 flashBuilder) {
		this(doc, new ChartBox(flashBuilder));
	}
	
	protected Shape2 copyModel() {
		// The copy wraps a clone of the ChartBox instead of sharing this shape's model instance.
		return new FilledPolygon(this.context, (ChartBox)model.clone());
	}
	
	protected String getIconName() {
		return "chart";
	}

	protected void onFastEdit() {
		// The data and type are rebuilt from the box's dataRange and chartType. When the builder
		// reports invalid, the shape is left unchanged and the selection is not refreshed.
		ChartDataBuilder dataBuilder = new ChartDataBuilder(context);
		dataBuilder.build(((ChartBox)model).dataRange, ((ChartBox)model).chartType);
		if (dataBuilder.valid) {
			setProperty("data", dataBuilder.getData());
			setProperty("type", dataBuilder.getType());
			context.refreshSelection(this, true);
		}
	}
	
	@Override
	public void applyStyle(String what, Object newValue) {
		// While the text is being edited, style changes go to the text. Any style name not handled
		// below is ignored.
		if (isTextEditing()) {
			super.applyStyle(what, newValue);
		}
		else if (what.equals("fontColor")) {
			setProperty(what, TextFormat.format((Color)newValue));
			this.repaint();
		}
		else if (what.equals("fontName")) {
			setProperty(what, newValue);
			this.repaint();
		}
		else if (what.equals("fontSize")) {
			setProperty(what, newValue);
			this.repaint();
		}
		else if (what.equals("zoom")) {
			// Zoom adds its delta to the current font size, falling back to XFont.defaultFontSize.
			// The result is kept at 6 or more: size 12 with a zoom of -8 gives 4, which is raised
			// to 6.
			int v = IndexUtil.toInt(model.getProperty("fontSize"), XFont.defaultFontSize) 
					+ IndexUtil.toInt(newValue, 0);
			if (v < 6) {
				v = 6;
			}
			setProperty("fontSize", String.valueOf(v));
			this.repaint();
		}
	}
	
}
