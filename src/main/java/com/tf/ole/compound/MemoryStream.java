/*
 * Gives an in-memory byte array the CompoundStream cursor operations on top of
 * ByteArrayInputStream, reusing its inherited pos, count and mark fields, so seek, getSize,
 * getLength and getPosition all read or move those fields directly.
 */
package com.tf.ole.compound;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MemoryStream extends ByteArrayInputStream implements CompoundStream{

	byte[] buffer;

	public MemoryStream(byte[] buf) {
		super(buf);
		buffer = buf;
	}

	/**
	 * The inherited count becomes offset plus length, capped at buf.length, so getSize and the
	 * seek limit are absolute indexes into buf; for 100 bytes, offset 10 and length 20, count is
	 * 30.
	 */
	public MemoryStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);

		buffer = buf;
	}


	public void seek(long position) throws IOException {

		// Positions past the end are clamped to count, so only negative positions reach the
		// exception.
		if(position > count){
			position = count;
		}

		if(position >= 0 && position <= count){
			pos= (int)position;
		}else{
			throw new IOException("seek pointer is out of range");
		}

	}
	
	public int getSize() {
		return count;
	}

	/* (non-Javadoc)
	 * @see com.tf.ole.compound.CompoundStream#getBuffer()
	 */
	public Object getBuffer() {
		return buffer;
	}
	public int getType() {
		return 1;
	}
	public int getLength() {
		return count;
	}
	
	public synchronized int read() {
		return super.read();
	}
	public synchronized int read(byte[] b, int off, int len) {
		return super.read(b, off, len);
	}
	public synchronized long skip(long n) {
		return super.skip(n);
	}
	public synchronized int available() {
		return super.available();
	}
	public boolean markSupported(){
		return true;
	}
	public void mark(int readlimit) {
		mark = pos;
	}
	public synchronized void reset() {
		pos = mark;
	}
	
	public long getPosition() throws IOException {
		return pos;
	}
	
}
