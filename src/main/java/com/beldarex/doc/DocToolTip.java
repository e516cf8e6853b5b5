/*
 * Builds an element view's tooltip as HTML from the view's model. Whatever text is passed to
 * setTipText is replaced by the label, the model's tip text and its binding, so the tip always
 * shows the model as it is when the text is set.
 */
package com.beldarex.doc;

import javax.swing.JToolTip;

/**
 * The tip of an element view: its kind and name, its tip text and its value expression.
 */
public class DocToolTip extends JToolTip {
	private final Shape2 shape;

	public DocToolTip(Shape2 shape) {
		this.shape = shape;
		setComponent(shape);
	}

	public void setTipText(String text) {
		super.setTipText(describe());
	}

	private String describe() {
		PropertyMap model = shape.model;
		// Every part is HTML-escaped, so markup characters in a name or expression show as text;
		// an empty tip text or binding adds no line.
		StringBuffer sb = new StringBuffer("<html><b>").append(com.hg.util.HexUtil.escapeHtml(ClipFlavors.formatLabel(model)));
		sb.append("</b>");
		if (model.tooltip.length() > 0)
			sb.append("<br>").append(com.hg.util.HexUtil.escapeHtml(model.tooltip));
		String binding = ClipFlavors.getBinding(model);
		if (binding.length() > 0)
			sb.append("<br>").append(com.hg.util.HexUtil.escapeHtml(binding));
		return sb.append("</html>").toString();
	}
}
