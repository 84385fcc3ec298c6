/*
 * Checked exception for OLE format errors, with or without a message.
 */
package com.tf.ole.compatibility;

public class OleFormatException extends Exception {

	public OleFormatException() {
		super();
	}

	public OleFormatException(String msg) {
		super(msg);
	}
}
