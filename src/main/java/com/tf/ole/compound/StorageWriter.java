/*
 * Builds an OLE compound file in memory with Apache POI's POIFSFileSystem and writes it to the
 * output stream only when close() is called. Storages are addressed by int handles that index the
 * storages array: slot 0 holds a RootEntry placeholder, and each created directory is appended and
 * gets the next index. Stream bytes are handed to POI as StreamWriterListener callbacks, so they
 * are copied out during close(). Callers therefore create storages, then write streams into them
 * by handle, then call close() exactly once.
 */
package com.tf.ole.compound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.tf.common.debug.DebugLog;

public class StorageWriter {

	OutputStream output = null;
	int[] storageClsid = null;

	/**
	 * Handle table: index 0 stands for the root, later indexes are directories in creation order,
	 * and a slot may hold null when no directory could be made.
	 */
	private Entry[] storages = null;
	private POIFSFileSystem fileSystem = null;

	private static final Entry[] EMPTY_STORAGES = new Entry[0];

	public StorageWriter(OutputStream out) throws IOException {
		this(out, ClassId.alternateDefaultClassId);
	}

	public StorageWriter(String outfile) throws IOException {
		this(outfile, ClassId.alternateDefaultClassId);
	}

	public StorageWriter(OutputStream os, int[] storageClsid) throws IOException {
		if (DebugLog.enabled) { DebugLog.log("[StorageWriter]<init> out=" + os); }
		this.output = os;
		this.storageClsid = storageClsid;
		initFileSystem();
	}

	/**
	 * FileOutputStream opens the file at once, so an existing file is truncated even if close() is
	 * never reached.
	 */
	private StorageWriter(String outfile, int[] storageClsid) throws IOException {
		this.output = new FileOutputStream(outfile);
		if (DebugLog.enabled) { DebugLog.log("[StorageWriter]<init> out=" + output); }
		this.storageClsid = storageClsid;
		initFileSystem();
	}

	/**
	 * A non-null storageClsid is converted through ClassId to 16 bytes and set on POI's root; with
	 * null the root keeps POI's default class ID.
	 */
	private final void initFileSystem() throws IOException {
		fileSystem = new POIFSFileSystem();
		if (storageClsid != null) {
			DirectoryEntry root = fileSystem.getRoot();
			ClassId clsid = new ClassId(storageClsid);
			ClassID id = new ClassID(clsid.getBytes(), 0);
			root.setStorageClsid(id);
		}
		storages = new Entry[1];
		storages[0] = new RootEntry(this);
	}

	/**
	 * Creates the storage path.
	 * 
	 * @param path such as "Root Entry/Object Pool/1"
	 * @return the index of storage
	 */
	public int createStoragePath(String path) {
		return createStoragePathWithClsid(path, (ClassId) null);
	}

	/**
	 * Creates the storage path.
	 * 
	 * @param path such as "Root Entry/Object Pool/1"
	 * @return the index of storage
	 */
	public int createStoragePathWithClsid(String path, ClassId clsid) {
		if (DebugLog.enabled) { DebugLog.log("[StorageWriter].createStorage(" + path + "," + clsid + ")"); }

		// Example "Root Entry/Object Pool/1" on a fresh writer: the first segment is skipped as
		// the root, "Object Pool" is created under node 0 and gets handle 1, and "1" is created
		// under handle 1 and gets handle 2, which is returned.
		int from = 0;
		int node = 0;
		int to = path.indexOf('/', from);
		if (to < 0) {
			return 0;
		}
		from = to + 1;
		while (true) {
			to = path.indexOf('/', from);
			if (to < 0) {
				to = path.length();
			}
			// An empty segment, as from a trailing or doubled slash, stops the walk and returns
			// the last handle created.
			if (from >= to) {
				break;
			}
			node = createChildStorageWithClsid(node, path.substring(from, to), clsid);
			from = to + 1;
		}
		return node;
	}

	public int createChildStorage(int storage, String name) {
		return createChildStorageWithClsid(storage, name, (ClassId) null);
	}

	public int createChildStorageWithClsid(int storage, String name, ClassId clsid) {
		if (DebugLog.enabled) { DebugLog.log("[StorageWriter].createStorage(" + storage + "," + name + "," + clsid + ")"); }

		DirectoryEntry directory = null;
		// Any handle of zero or below creates the directory directly under the POI root.
		if (storage <= 0) {
			try {
				directory = fileSystem.createDirectory(name);
			} catch (IOException ex) {
				throw new IllegalArgumentException("IOException name=" + name + " :: " + ex.getMessage());
			}
		} else {
			try {
				// An out-of-range handle throws inside this try and is reported as
				// IllegalArgumentException; a null or non-directory parent leaves directory null
				// without an error.
				Entry parent = storages[storage];
				if (parent != null && parent.isDirectoryEntry()) {
					directory = ((DirectoryEntry) parent).createDirectory(name);
				}
			} catch (Exception ex) {
				throw new IllegalArgumentException("Storage ID illegal or IOException storageArray.length=" + storages.length
						+ ", storage=" + storage + ", name=" + name
						+ " :: " + ex.getMessage());
			}
		}
		// setStorageClsid
		if (clsid != null && directory != null) {
			ClassID id = new ClassID(clsid.getBytes(), 0);
			directory.setStorageClsid(id);
			if (DebugLog.enabled) { DebugLog.log("[StorageWriter].createStorage() ClassID=" + id); }
		}

		// The result, possibly null, is still appended, so every call consumes a new handle.
		storages = appendEntry(storages, directory);
		return storages.length - 1;
	}

	public void writeRootStream(String name, byte[] stream) {
		writeStream(-1, name, stream);
	}

	public void writeStream(int storage, String name, byte[] stream) {

		// large streams whose length is not a multiple of the sector size (512 bytes)
		// are padded with zero bytes beyond the last full sector
		if (stream.length > 4500000) {
			int div = 512 ;
			int len = stream.length ;
			len /= div ;
			len *= div ;

			// Example length 4,500,100: rounding down gives 8,789 × 512 = 4,499,968, which
			// differs, so a 4,502,016-byte buffer (len + 2048) is allocated and the 4,500,100
			// bytes are copied to its start.
			if (len != stream.length) {
				int remain = 0 ;
				if (len > stream.length) {
					remain = len + 1536 ;
				} else {
					remain = len + 2048 ;
				}

				byte[] buf ;
				buf = new byte[remain];
				System .arraycopy(stream, 0, buf, 0, stream.length);
				stream = buf ;
			}
		}

		if (DebugLog.enabled) { DebugLog.log("[StorageWriter].createStream(," + name + "," + (stream != null ? stream.length : -1) + ")"); }

		// writeRootStream passes -1, which lands here; a positive handle must name a directory
		// entry or an IllegalArgumentException is thrown.
		if (storage <= 0) {
			try {
				// Only the size is fixed now; the listener keeps the array and writes it when the
				// file system is written in close().
				fileSystem.createDocument(name, stream.length, new StreamWriterListener(this, stream));
			} catch (IOException ex) {
				throw new IllegalArgumentException("IOException name=" + name + " :: " + ex.getMessage());
			}
		} else {
			try {
				Entry parent = storages[storage];
				if (parent != null && parent.isDirectoryEntry()) {
					((DirectoryEntry) parent).createDocument(name, stream.length, new StreamWriterListener(this, stream));
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			throw new IllegalArgumentException("Storage ID illegal!! storageArray.length=" + storages.length
					+ ", storage=" + storage + ", name=" + name);
		}
	}

	public void close() throws Exception {
		if (DebugLog.enabled) { DebugLog.log("[StorageWriter]close() fs=" + fileSystem); }
		if (fileSystem != null) {
			try {
				fileSystem.writeFilesystem(output);
				output.flush();
				if (DebugLog.enabled) { DebugLog.log("[StorageWriter]close() output_file=" + output); }
			} catch (RuntimeException runEx) {
				// StreamWriterListener wraps IOExceptions in RuntimeException, so the cause is
				// rethrown to give callers the original exception.
				Throwable t = runEx.getCause();
				if (t != null && t instanceof Exception) {
					throw (Exception) t;
				}
				throw runEx;
			} finally {
				// The output is closed even when writing fails, so the writer cannot be reused
				// after close().
				output.close();
			}
		}
	}

	/**
	 * A null array counts as empty; the copy is one slot longer with its last slot left null for
	 * appendEntry to fill.
	 */
	public static final Entry[] growEntries(Entry[] entries) {
		if (entries == null) {
			entries = EMPTY_STORAGES;
		}
		Entry[] grown = new Entry[entries.length + 1];
		if (entries.length > 0) {
			System.arraycopy(entries, 0, grown, 0, entries.length);
		}
		return grown;
	}

	public static final Entry[] appendEntry(Entry[] entries, Entry entry) {
		Entry[] grown = growEntries(entries);
		grown[grown.length - 1] = entry;
		return grown;
	}

	public static void main(String[] args) {
		byte[] buf = new byte[500];
		try {
			StorageWriter writer = new StorageWriter("sample.doc");
			// The path has no slash, so handle 0 is returned and all streams below are created in
			// the root.
			int num = writer.createStoragePath("MBD0098C641");
			writer.writeStream(num, "\001Ole", buf);
			writer.writeStream(num, "Data", buf);
			writer.writeStream(num, "1Table", buf);
			writer.writeStream(num, "\001CompObj", buf);
			writer.writeStream(num, "WordDocument", buf);
			writer.writeStream(num, "\005SummaryInformation", buf);
			writer.writeStream(num, "\005DocumentSummaryInformation", buf);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
