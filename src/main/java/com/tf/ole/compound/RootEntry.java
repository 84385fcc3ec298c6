package com.tf.ole.compound;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.Entry;

class RootEntry implements Entry {
	private final StorageWriter storageWriter;

	/**
	 * Creates an instance of this class.
	 *
	 * @param storageWriter
	 *            The writer owning this root entry.
	 */
	RootEntry(StorageWriter storageWriter) {

		this.storageWriter = storageWriter;

	}

	/**
	 * Returns the name of the root entry.
	 *
	 * @return The name of the root entry.
	 * @see Entry#getName()
	 */
	public String getName() {

		return "Root Entry";
	}

	/**
	 * @return <code>true</code>, the root entry is a <code>DirectoryEntry</code>
	 */
	public boolean isDirectoryEntry() {

		return true;
	}

	/**
	 * @return <code>false</code>, the root entry is not a <code>DocumentEntry</code>
	 */
	public boolean isDocumentEntry() {

		return false;
	}

	public org.apache.poi.poifs.filesystem.DirectoryEntry getParent() {

		return null;
	}

	/**
	 * @return <code>false</code>, the root entry cannot be deleted
	 */
	public boolean delete() {

		return false;
	}

	/**
	 * @param newName
	 *            the new name to be assigned
	 *
	 * @return <code>false</code>, the root entry cannot be renamed
	 */
	public boolean renameTo(String newName) {

		return false;
	}

}
