/*
 * Gives text measuring one shared FontRenderContext, so sizes measured without a screen graphics
 * all agree.
 */
package com.beldarex.doc;

import java.awt.font.FontRenderContext;

/**
 * The font render context for measuring text without a graphics: no transform, antialiased,
 * fractional metrics.
 */
public class FontRenderHints {

	public static final FontRenderContext DEFAULT = new FontRenderContext(null, true, true);
}
