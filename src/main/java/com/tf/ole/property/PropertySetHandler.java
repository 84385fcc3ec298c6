/*
 * The property set of a storage, as Storage.getPropertySet(1) hands it out.
 */
package com.tf.ole.property;

import com.tf.ole.compound.Storage;

public class PropertySetHandler {

	private final Storage storage;

	public PropertySetHandler(Storage storage) {
		this.storage = storage;
	}
}
