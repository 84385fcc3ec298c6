/*
 * The platform the program runs on, from the os.name system property.
 */
package com.tf.common.util;

import java.util.Locale;

public class PlatformUtil {

	public static final int WINDOWS = 0;
	public static final int MACINTOSH = 1;
	public static final int OTHER = 2;

	public static int getPlatform() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.US);
		if (os.indexOf("windows") != -1) {
			return WINDOWS;
		}
		if (os.indexOf("mac") != -1) {
			return MACINTOSH;
		}
		return OTHER;
	}
}
