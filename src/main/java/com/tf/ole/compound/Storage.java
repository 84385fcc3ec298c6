/*
 * Models a storage entry: a directory node that holds child entries and carries no byte content of
 * its own. Children are indexed by name in a Hashtable and kept in insertion order in a Vector,
 * and both the name listing and the child enumeration follow that order. Every stream operation
 * throws IOException, mark does nothing and markSupported is false.
 */
package com.tf.ole.compound;

import com.tf.ole.property.PropertySetHandler;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Storage extends EntryStream {
	
	protected Hashtable children = new Hashtable();
    protected Vector childList = new Vector();
    /**
     * Both indexes start at -1 and nothing in this class assigns them.
     */
    public int startIndex = -1;
    public int endIndex = -1;
	
	public int getStartIndex() {
			return startIndex;
	}

	public int getEndIndex() {
			return endIndex;
	}
	
	public int getSize() {
			return 0;
	}

	/**
	 * No delegate is passed, so the inherited getPosition returns -1.
	 */
	public Storage(DirectoryRecord entry) {
		super(entry);
	}
	
	public EntryStream getChild(String name) {
		return (EntryStream)children.get(name);
	}
		
	public Storage getStorage(String name) {
		return (Storage)children.get(name);
	}
	
	public boolean hasChild(String name) {
		return children.containsKey(name);
	}
		
	public Enumeration getChildNames() {
		Vector names = new Vector();
		for (int i=0; i<childList.size(); i++) {
			names.addElement(((EntryStream)childList.elementAt(i)).getName());
		}
		return names.elements();
	}

	/**
	 * A duplicate name replaces the map entry but is appended to the list again, so getChildNames
	 * then lists it twice while getChild returns the newer entry.
	 */
	public void addChild(EntryStream stream) {
		children.put(stream.getName(), stream);
		childList.addElement(stream);
	}
	
	/**
	 * Copies the list into a new Vector, so children added after the call do not appear in the
	 * returned enumeration.
	 */
	public Enumeration getChildren() {
		Vector v = new Vector();
		for (int i=0; i<childList.size(); i++) {
			v.addElement(childList.elementAt(i));
		}
		return v.elements();
	}
	
	public Object getPropertySet(int id){
		if(id==1){
			return new PropertySetHandler(this);
		}
		return null;
	}
	
	public int read() throws IOException {
		throw new IOException("IStorage not support IO operation");
	}
	
	public int read(byte[] b) throws IOException {
		throw new IOException("IStorage not support IO operation");
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		throw new IOException("IStorage not support IO operation");
	}
	
	public long skip(long n) throws IOException {
		throw new IOException("IStorage not support IO operation");
	}
	
	public int available() throws IOException {
		throw new IOException("IStorage not support IO operation");
	}
	
	public void close() throws IOException {
		throw new IOException("IStorage not support IO operation");
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	public synchronized void mark(int readlimit) {
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	public synchronized void reset() throws IOException {
		throw new IOException("IStorage not support IO operation");
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() {
		return false;
	}
		
	public void seek(long position) throws IOException{
		throw new IOException("IStorage not support IO operation");
	}
}
