/*
 * Random-access reads of little-endian values at absolute offsets of a compound file, as
 * CompoundHeader and DirectoryRecord take them from CompoundFileReader2.
 */
package com.tf.ole.helper;

import java.io.IOException;

public interface BinaryReader {
	public long readUInt32(int offset) throws IOException;
	public int readUByte(int offset) throws IOException;
	public int readUShort(int offset) throws IOException;
	public String readString(int offset, int len) throws IOException;
}
