/*
 * Maps a value object to the Swing icon shown for it.
 */
package com.beldarex.doc;

import javax.swing.Icon;

public interface IconProvider {

	Icon getIcon(Object value);
	
}
