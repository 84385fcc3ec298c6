/*
 * Debug output: callers test enabled or ENABLED (both off) before logging; log and print write
 * the line to standard error.
 */
package com.tf.common.debug;

public class DebugLog {

	public static boolean enabled = false;
	public static boolean ENABLED = false;

	public static void log(String message) {
		System.err.println(message);
	}

	public static void print(String message) {
		System.err.println(message);
	}
}
