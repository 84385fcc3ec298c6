/*
 * Checked exception thrown when input fails the compound-file header checks.
 */
package com.tf.ole.compound;

public class CompoundFileException extends Exception {
	public CompoundFileException() {
	}
	public CompoundFileException(String message) {
		super(message);
	}
}
