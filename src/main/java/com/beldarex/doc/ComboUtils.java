package com.beldarex.doc;

import com.hg.util.SysMgr;

/**
 * Helpers of the designer.
 */
public class ComboUtils {

	/**
	 * The current project's folder: the setting "doc.project", relative to the home folder; ""
	 * (no project) is the home folder itself.
	 */
	public static String currentProject() {
		return SysMgr.getProperty("doc.project", "");
	}
}
