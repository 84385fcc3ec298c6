/*
 * Checked exception for a failed OLE conversion, with or without a message.
 */
package com.tf.ole.compatibility;

public class OleConversionException extends Exception {

	public OleConversionException() {
		super();
	}

	public OleConversionException(String msg) {
		super(msg);
	}
}
