/*
 * Text for a variant type in messages: the type in hex.
 */
package com.tf.ole.helper;

import org.apache.poi.util.HexDump;

public class VariantHelper {

	public static String describe(long type) {
		return HexDump.toHex(type);
	}
}
