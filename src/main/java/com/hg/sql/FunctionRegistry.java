/*
 * Resolves function calls from expressions through a public name-to-class table. A single instance
 * of each class is created on first use and cached for all later calls. A DATE call with no
 * arguments works when nothing is registered under that name.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The functions expressions can call: funcClasses maps an upper-case name to the name of a
 * SqlFunction class, loaded when first called. DATE() (today's date) is built in.
 */
public class FunctionRegistry {

	public static Map funcClasses = new HashMap();
	private static final Map instances = new HashMap();

	static Object call(String name, SqlSession session, QueryContext context, Object[] args) throws HgException {
		// The name is matched exactly against the keys, so case must already agree with the table.
		String className = (String) funcClasses.get(name);
		if (className == null) {
			// The built-in DATE applies only when no class is registered under that name and the
			// call has no arguments; a registered DATE takes over.
			if (name.equals("DATE") && args.length == 0) {
				return new Date();
			}
			throw new HgException("Unknown function: " + name);
		}
		SqlFunction f;
		// Creation happens under the lock, so each class is instantiated once; names mapped to the
		// same class share that instance.
		synchronized (instances) {
			f = (SqlFunction) instances.get(className);
			if (f == null) {
				try {
					f = (SqlFunction) Class.forName(className).getDeclaredConstructor().newInstance();
				} catch (Exception | LinkageError e) {
					// Both a failing constructor and a missing or broken class are reported as one
					// HgException, without the cause.
					throw new HgException("Function " + name + " cannot be loaded: " + className);
				}
				instances.put(className, f);
			}
		}
		// The call runs outside the lock, so one instance may serve several threads at once.
		return f.call(session, context, args);
	}
}
