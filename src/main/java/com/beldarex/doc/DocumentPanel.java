/*
 * Swing panel that places the ruler, the header, footer and body views of an EditorPane, and an
 * optional Shape2 editor for one element. It paints them itself in paintComponent, since
 * paintChildren is left empty. The value 28 is the ruler strip and page offset used by the layout,
 * bounds and preferred-size code. showElement, updateBounds and mergeChildren work on the editor
 * field, and refresh and layoutChildren re-place every view.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.util.HgException;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class DocumentPanel extends JComponent {
	private EditorPane model;
	public Shape2 editor;

	public EditorPane getModel() {
		return model;
	}

	public DocumentPanel(EditorPane model) {
		this.model = model;
		// The ruler keeps its preferred width but is fixed to 28 pixels high.
		model.ruler.setSize(model.ruler.getPreferredSize().width, 28);

		setLayout(null);
	}

	public Dimension getPreferredSize() {
		Dimension dim = model.headerView.getSize();
		// Adds 28 on each side of the header view, matching the ruler offset.
		dim.setSize(dim.width + 56, dim.height + 56);
		return dim;
	}

	/**
	 * Replaces any earlier editor; bounds are set before add so it appears in place, and it is not
	 * resizable.
	 */
	public void showElement(PropertyMap element) {
		if (editor != null) {
			remove(editor);
		}
		editor = Shape2.create(model.docEditor, element);
		editor.resizable = false;
		updateBounds();
		add(editor);
		editor.requestFocus();
	}

	public void updateBounds() {
		int margin = model.docEditor.getPad();
		PageLayout ps = model.pageSetup.getPageSize();
		// Places the editor at the page's left and top margins, shifted by the 28 offset and out
		// by the pad, and makes it the content size plus the pad on both sides.
		editor.setBounds(28 - margin + model.docEditor.toPixels((double) ps.getLeftMargin()), 28 - margin + model.docEditor.toPixels((double) ps.getTopMargin()), model.docEditor.toPixels((double) ps.getContentWidth()) + margin * 2, model.docEditor.toPixels((double) ps.getContentHeight()) + margin * 2);
	}

	/**
	 * 重新布局
	 */
	public void refresh() {
		// The editor is relaid out only when one exists; the views are always relaid out and
		// re-placed.
		if (editor != null) {
			editor.relayout();
			updateBounds();
		}
		model.headerView.relayout();
		model.footerView.relayout();
		model.bodyView.relayout();
		model.placeView(model.headerView);
		model.placeView(model.footerView);
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		/* 绘制标尺 */
		paintChild(g, model.ruler);

		if (model.docEditor.isAntialiasing()) {
			ImageLoader.setRenderHints(g2);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		Rectangle bounds = model.headerView.getBounds();
		int margin = model.docEditor.getPad();
		// Insets the header bounds by the pad; that corner is the origin for the layer painter's
		// background, foreground and marks.
		bounds.setBounds(bounds.x + margin, bounds.y + margin, bounds.width - 2 * margin, bounds.height - 2 * margin);

		model.layerPainter.paintBackground(g2, bounds.x, bounds.y);

		// A visible footer or header view is painted alone; with neither visible, the header, the
		// editor and the footer are painted in that order.
		if (model.footerView.isVisible()) {
			paintChild(g, model.footerView);
		} else if (model.headerView.isVisible()) {
			paintChild(g, model.headerView);
		} else {
			paintChild(g, model.headerView);
			if (editor != null) {
				// The pressed flag is cleared only for this paint and then restored, so the editor
				// is always drawn unpressed.
				boolean pressed = editor.pressed;
				editor.pressed = false;
				paintChild(g, editor);
				editor.pressed = pressed;
			}
			paintChild(g, model.footerView);
		}

		model.layerPainter.paintForeground(g2, bounds.x, bounds.y);
		model.layerPainter.paintMarks(g2, bounds.x, bounds.y);

		if (model.footerView.isVisible() || model.headerView.isVisible()) {
			/* 如果有页眉或页脚时预览则显示页眉、页脚 */
			model.pageDecorator.drawOn(g2);
		}

	}

	private void paintChild(Graphics g, JComponent com) {
		// Each child is painted into a graphics clipped and translated to its own bounds.
		com.paint(g.create(com.getX(), com.getY(), com.getWidth(), com.getHeight()));
	}

	/**
	 * Left empty so Swing does not paint the added children a second time over paintComponent.
	 */
	protected void paintChildren(Graphics g) {

	}

	/**
	 * 将custom中新增的子元素合并到当前元素中
	 * 
	 * @param custom
	 */
	public void mergeChildren(PropertyMap custom) {
		// Only PropertyMap children whose name is not already present are copied. A copy that throws
		// is skipped, and table children are wrapped in a TableCell.
		PropertyMap current = (PropertyMap) editor.syncModel();

		/* 只合并新增元素 */
		boolean isChanged = false;
		for (int i = 0; i < custom.children.size(); i++) {
			if (custom.children.get(i) instanceof PropertyMap) {
				PropertyMap sb = (PropertyMap) custom.children.get(i);
				boolean contains = false;
				for (int j = 0; j < current.children.size(); j++) {
					// Children are matched by name only.
					if (current.children.get(j) instanceof PropertyMap && ((PropertyMap) current.children.get(j)).name.equals(sb.name)) {
						contains = true;
						break;
					}
				}
				if (!contains) {
					try {
						if (current instanceof TableBox) {
							current.children.add(new TableCell((PropertyMap) ContentNode.copyNode(current.document, sb)));
						} else {
							current.children.add(ContentNode.copyNode(current.document, sb));
						}
						isChanged = true;
					} catch (HgException e) {
					}
				}
			}
		}

		if (isChanged) {
			// Rebuilds the editor only when something was added, but the document view is
			// refreshed either way.
			showElement(current);
		}
		model.docEditor.refreshView();
	}

	/**
	 * 获得当前选中的元素
	 */
	public PropertyMap copyElement() {
		// The synced model is returned with its parent link cleared.
		PropertyMap cell = (PropertyMap) editor.syncModel();
		cell.parent = null;
		return cell;
	}

	/**
	 * 初始化组件显示
	 * 
	 */
	public void layoutChildren() {
		// Clears the panel first, so the views are added back once and the editor is re-added only
		// if one exists.
		removeAll();
		add(model.ruler);
		model.ruler.setLocation(28, 0);
		add(model.headerView);
		add(model.footerView);
		model.placeView(model.headerView);
		model.placeView(model.footerView);
		model.placeView(model.bodyView);

		if (editor != null) {
			add(editor);
			updateBounds();
		}
	}

	public Editor getDocument() {
		return model.docEditor;
	}
}
