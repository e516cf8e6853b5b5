/*
 * Reflection helpers that probe for optional libraries by loading one known class, give short
 * class names, and call a static method by name.
 */
package com.hg.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reflection helpers and checks whether an optional library is on the class path.
 */
public class ClsUtil {
	/** Library name -> a class that library holds. */
	private static final Map LIB_CLASSES = new HashMap();
	static {
		LIB_CLASSES.put("itext", "com.lowagie.text.Document");
		LIB_CLASSES.put("poi", "org.apache.poi.hssf.usermodel.HSSFWorkbook");
		LIB_CLASSES.put("fgio", "org.freehep.graphicsio.svg.SVGGraphics2D");
		LIB_CLASSES.put("filters", "com.jhlabs.image.GaussianFilter");
		LIB_CLASSES.put("batik", "org.apache.batik.bridge.GVTBuilder");
	}

	/** True when the library's class loads; an unknown name is taken as a class name. */
	public static boolean hasLib(String lib) {
		String cls = (String) LIB_CLASSES.get(lib);
		try {
			// Passing false skips static initialization, so the probe only checks that the class
			// can be found.
			Class.forName(cls == null ? lib : cls, false, ClsUtil.class.getClassLoader());
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static void checkLib(String lib) throws HgException {
		if (!hasLib(lib))
			throw new HgException(Messages.format("doc.LibraryNotFound", lib + ".jar"));
	}

	/** The class name without its package. */
	public static String getSimpleName(Object obj) {
		String name = obj.getClass().getName();
		// For "a.b.Outer$Inner" this gives "Outer$Inner".
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static Object callStatic(String className, String methodName, Class[] types, Object[] args) throws Exception {
		// getMethod finds only public methods whose parameter types match types exactly; a null
		// target in invoke works because the method is static.
		Method m = Class.forName(className).getMethod(methodName, types);
		return m.invoke(null, args);
	}
}
