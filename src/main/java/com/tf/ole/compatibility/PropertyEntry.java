package com.tf.ole.compatibility;

public class PropertyEntry {

	String displayName;
	long stateBits;
	long flags;
	long childId;
	long nextSiblingId;
	byte[] clsidBytes = new byte[8];
	String clsidString;
	long dataSize;
	byte[] extraData;
	long creationTime;
	long modificationTime;

	public PropertyEntry() {
		super();
	}
}
