/*
 * Checked exception for OLE stream errors, with or without a message.
 */
package com.tf.ole.compatibility;

public class OleStreamException extends Exception {

	public OleStreamException() {
		super();
	}

	public OleStreamException(String msg) {
		super(msg);
	}
}
