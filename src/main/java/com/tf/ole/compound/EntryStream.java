/*
 * Presents one directory entry as an InputStream: name, class id and size come from the
 * DirectoryRecord, while every byte and cursor operation is forwarded to an optional
 * CompoundStream. Without a delegate it behaves as an empty stream: reads return -1, skip and
 * available return 0, getPosition returns -1, and mark, reset, seek and close do nothing.
 */
package com.tf.ole.compound;

import java.io.IOException;
import java.io.InputStream;

public class EntryStream extends InputStream implements StreamKind {
	
	protected DirectoryRecord entry;
	protected CompoundStream delegate;
		
	public EntryStream(DirectoryRecord entry){
		this.entry = entry;		
	}
	
	public EntryStream(DirectoryRecord entry, CompoundStream delegate){
		this.entry = entry;		
		this.delegate = delegate;
	}

	public String getName() {
		return entry.name;
	}
	
	public ClassId getClassId(){
		return entry.clsid;		
	}
	
	public int getSize() {
		return (int)entry.size;
	}
	
	public int read() throws IOException {
		if(delegate != null)
			return delegate.read();
		else return -1;
	}
	
	/**
	 * Passes the whole array straight to the delegate instead of going through InputStream's
	 * default loop, so the delegate decides how a read that crosses sectors fills it.
	 */
	public int read(byte[] b) throws IOException {
		if(delegate != null)
			return delegate.read(b);
		else return -1;
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		if(delegate != null)
			return delegate.read(b,off,len);
		else return -1;
	}
	
	public long skip(long n) throws IOException {
		if(delegate != null)
			return delegate.skip(n);
		else return 0;
	}
	
	/**
	 * Reports the bytes left after the delegate's current position.
	 */
	public int available() throws IOException {
		if(delegate != null)
			return delegate.getLength() - (int)delegate.getPosition();
		else return 0;
	}
	
	public void close() throws IOException {
		if(delegate != null)
			delegate.close();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	public synchronized void mark(int readlimit) {
		if(delegate != null)
			delegate.mark(readlimit);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	public synchronized void reset() throws IOException {
		if(delegate != null)
			delegate.reset();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() {
		if(delegate != null)
			return delegate.markSupported();
		else
			return false;
	}
		
	public void seek(long position) throws IOException{
		if(delegate != null)
			delegate.seek(position);
	}
	
	public long getPosition() throws IOException{
		if(delegate != null)
			return delegate.getPosition();
		else  return -1;
	}
	
}
