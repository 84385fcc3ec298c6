/*
 * Keeps embedded OLE objects in a Hashtable keyed by string id, each value normally a PoolElement.
 * Constructors fill the table through OleConversion from a compound-file storage or from encoded
 * text. toStorage and toHexString turn the table back into an "ObjectPool" storage or into text.
 * The Hashtable rejects null keys and values.
 */
package com.tf.ole.compatibility;

import com.tf.ole.compound.ClassId;
import com.tf.ole.compound.CompoundFileException;
import com.tf.ole.compound.CompoundFileReader;
import com.tf.ole.compound.Storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectPool {

	Hashtable entries = null;

	public static int MODE_DEPRECATED = 0;
	public static int MODE_FILE = 1;

	public ObjectPool() {
		super();
		if (entries == null) {
			entries = new Hashtable();
		}
	}

	/**
	 * Accepts a storage named "ObjectPool" or one holding a child of that name, else throws
	 * OleConversionException; each child storage becomes a KIND_STORAGE entry under its own name.
	 */
	public ObjectPool(Storage storage) throws OleConversionException {
		super();
		if (entries == null) {
			entries = new Hashtable();
		}
		OleConversion.loadPoolFromStorage(storage, this);
	}

	/**
	 * @param data
	 * @param mode
	 */
	public ObjectPool(String data, int mode) throws OleConversionException,
			OleFormatException {
		super();
		if (entries == null) {
			entries = new Hashtable();
		}

		// Any mode other than these two constants loads nothing and leaves the pool empty.
		if (mode == MODE_DEPRECATED) {
			throw new OleFormatException("Deprecated");
		} else if (mode == MODE_FILE) {
			// The text is MIME Base64 of a compound file whose root streams each hold a 4-byte
			// size header and compressed data, inflated into one storage per stream.
			OleConversion.loadPoolFromString(data, this);
		}
	}

	/**
	 * @param data
	 */
	public ObjectPool(byte[] data) throws OleConversionException {
		super();
		if (entries == null) {
			entries = new Hashtable();
		}

		OleConversion.loadPoolFromBytes(data, this);
	}

	/**
	 * @param key
	 *            String
	 * @param value
	 *            PoolElement
	 */
	public void putEntry(String key, Object value) {
		if (entries == null) {
			entries = new Hashtable();
		}
		// An existing key is overwritten.
		entries.put(key, value);
	}

	/**
	 * Returns an element that is assigned to the specified key. Returns null if no element was
	 * assigned.
	 * 
	 * @param key
	 */
	public Object getEntry(String key) {
		// We don't validate the key.
		return entries.get(key);
	}

	/**
	 * Generates a unique key that can be used to store objects.
	 */
	public String generateKey(Object object) {
		// Candidate ids are "_" plus the hash code, counting upward until unused: hash 42 gives
		// "_42", or "_43" if "_42" is taken. Past Integer.MAX_VALUE the increment wraps to
		// negative values.
		int objIdBase = object.hashCode();
		String objId = "_" + Integer.toString(objIdBase);
		while (this.containsObject(objId)) {
			objId = "_" + Integer.toString(++objIdBase);
		}

		return objId;
	}

	/**
	 * Removes an entry with a specified key.
	 * 
	 * @param key
	 */
	public void removeEntry(String key) {
		entries.remove(key);
	}

	/**
	 * Converts an ObjectPool into a String.
	 */
	public String toHexString() throws OleConversionException,
			OleStreamException {
		// The result is Base64 text: each entry's storage is serialized, compressed behind a size
		// header and written as a root stream.
		return OleConversion.poolToString(this);
	}

	public Storage toStorage() throws OleConversionException,
			OleStreamException {
		return OleConversion.poolToStorage(this);
	}

	/**
	 * @param object
	 */
	public boolean containsObject(Object object) {
		// Tests keys, not values, which is what generateKey relies on.
		return (entries.containsKey(object));
	}

	/**
	 * @return Enumeration
	 */
	public Enumeration elements() {
		return entries.elements();
	}

	/**
	 * @return Enumeration
	 */
	public Enumeration keys() {
		return entries.keys();
	}

	/**
	 * @return boolean
	 */
	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * @return int
	 */
	public int size() {
		return entries.size();
	}

	public static void main(String[] args) {
		
		// Takes a compound-file path as the first argument and prints each pooled object's id,
		// class id, ProgID and OCX name.
		File file = new File(args[0]);
		
		Storage storage = null;
		try {
			storage = CompoundFileReader.open(file);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CompoundFileException e) {
			e.printStackTrace();
		}
		
		ObjectPool pool = null;
		try {
			pool = new ObjectPool(storage);
		
			Enumeration keys = pool.keys();
			
			String key;
			while(keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				// Entries loaded from a storage are KIND_STORAGE, so getClsid and getOcxName do
				// not throw here.
				PoolElement element = (PoolElement) pool.getEntry(key);
				
				String progId = element.getStringData();
				ClassId clsid = element.getClsid();
				String ocxName = element.getOcxName();
				
				System.out.println("ObjectId : " + key);
				System.out.println("clsid : " + clsid.toString());
				if(progId != null) {
					System.out.println("progId : " + progId);
				}
				if(ocxName != null) {
					System.out.println("ocxName : " + ocxName);
				}
			}
		} catch (OleConversionException e) {
			e.printStackTrace();
		} catch (OleStreamException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
