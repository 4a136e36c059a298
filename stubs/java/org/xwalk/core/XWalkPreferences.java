// Stand-in for Crosswalk's web view preferences (org.xwalk.core.XWalkPreferences), applied by the XWalkView stand-in.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
	public static final String ENABLE_JAVASCRIPT = "enable-javascript";

	private static final Map<String, Boolean> values = new HashMap<>();

	public static synchronized void setValue(String key, boolean enabled) {
		values.put(key, enabled);
	}

	/** The value set for the key, or null when none was set. */
	static synchronized Boolean getValue(String key) {
		return values.get(key);
	}
}
