/*
 * Base of the property values that are thrown as exceptions, such as VariantValue.
 */
package com.tf.ole.property;

public class PropertyBase extends Exception {

	public PropertyBase(String message) {
		super(message);
	}
}
