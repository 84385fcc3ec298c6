/*
 * Common cursor contract for the stream backings in this package: a plain in-memory array, a chain
 * of sectors inside an array, and sectors of a RandomAccessFile. getType returns 1 for the array
 * backings and 0 for the file, matching the kind of object getBuffer returns.
 */
package com.tf.ole.compound;

import java.io.IOException;

public interface CompoundStream {
	
	public static final int KIND_UNKNOWN = 0;
	public static final int KIND_STREAM = 1;
	public static final int KIND_STORAGE = 2;
	
	public abstract void seek(long pos) throws IOException;
	public abstract int read() throws IOException;
	public abstract int read(byte[] buf) throws IOException;
	public abstract int read(byte[] buf, int start, int len) throws IOException;
	public abstract int getLength();
	public abstract long skip(long n) throws IOException;
	public abstract void close() throws IOException;
	public abstract void mark(int readlimit);
	public abstract void reset() throws IOException;
	public boolean markSupported();
	public long getPosition() throws IOException;
	public abstract int getType();
	public abstract Object getBuffer();
}
