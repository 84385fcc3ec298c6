package com.tf.ole.compatibility;

import java.util.Base64;

/**
 * Base64 text of the encoded object pool. decode passes over line breaks, so the
 * text may come back joined from the lines of a file (OleConversion.readFile).
 */
public class BinaryCodec {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
