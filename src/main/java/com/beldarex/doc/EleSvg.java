/*
 * Draws SVG markup from the "text" attribute, using a Batik-based renderer when no server URL is
 * configured and a simpler renderer otherwise. Each renderer is created on first use and kept in a
 * field, so paint and getPreferredSize share one instance per mode, and each call resets its text.
 */
package com.beldarex.doc;

import com.hg.util.ClsUtil;
import com.hg.util.SysMgr;
import com.hg.xdoc.ExtEle;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * 矢量图元素
 */
public class EleSvg extends ExtEle {

	private BatikSvgRenderer batikRenderer = null;
	private SimpleSvgRenderer simpleRenderer = null;

	/**
	 * 绘制
	 */
	public void paint(Graphics2D g2) {
		String sdata = this.getAttribute("text", "");
		if (sdata.length() > 0) {
			String drawType = this.getAttribute("drawType", "");
			// checkLib runs before the Batik renderer is created. Any Throwable, including missing
			// classes, is drawn as an error instead of propagating.
			if (this.isStandalone()) {
				try {
					ClsUtil.checkLib("batik");
					if (this.batikRenderer == null) {
						this.batikRenderer = new BatikSvgRenderer();
					}
					this.batikRenderer.setText(sdata);
					this.batikRenderer.draw(g2, drawType, this.getWidth(), this.getHeight());
				} catch (Throwable ex) {
					ErrorPainter.paintError(g2, ex);
				}
			} else {
				try {
					if (this.simpleRenderer == null) {
						this.simpleRenderer = new SimpleSvgRenderer();
					}
					this.simpleRenderer.setText(sdata);
					this.simpleRenderer.draw(g2, drawType, this.getWidth(), this.getHeight());
				} catch (Throwable ex) {
					ErrorPainter.paintError(g2, ex);
				}
			}
		}
	}

	/**
	 * 是否独立模式工作
	 */
	private boolean isStandalone() {
		// Standalone mode means the "serverUrl" system property is empty.
		if (SysMgr.getProperty("serverUrl").length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 返回建议控件大小
	 */
	public Dimension getPreferredSize() {
		String sdata = this.getAttribute("text", "");
		if (sdata.length() > 0) {
			if (!this.isStandalone()) {
				if (this.simpleRenderer == null) {
					this.simpleRenderer = new SimpleSvgRenderer();
				}
				this.simpleRenderer.setText(sdata);
				return this.simpleRenderer.measure();
			} else {
				// In standalone mode without the Batik library, measuring falls back to the
				// superclass size.
				if (ClsUtil.hasLib("batik")) {
					if (this.batikRenderer == null) {
						this.batikRenderer = new BatikSvgRenderer();
					}
					this.batikRenderer.setText(sdata);
					return this.batikRenderer.measure();
				}
			}
		}
		return super.getPreferredSize();
	}
}
