/*
 * Package-visible fields of an OLE stream that Ole10Emulation builds from a storage and writes out
 * as bytes.
 */
package com.tf.ole.compatibility;

public class PropertyEntry {

	String className;
	long dataSize;
	long oleVersion;
	long topicNameLength;
	long height;
	byte[] reserved = new byte[8];
	String topicName;
	long width;
	byte[] data;
	long formatId;
	long classNameLength;

	public PropertyEntry() {
		super();
	}
}
