package com.tf.ole.compound;

import java.io.IOException;

import com.tf.ole.helper.BinaryReader;

/**
 * A directory record.
 */
public class DirectoryRecord {

	/**
	 * A ClassID consisting of all zeroes.
	 */
	static final byte[] EMPTY_CLSID = new byte[16];

	/** The <code>BinaryReader</code> instance for this entry. */
	BinaryReader reader;

	public byte[] data;

	public String name;
	public int type;
	public long size;
	public long leftSibling;
	public long rightSibling;
	public long child;
	public ClassId clsid = new ClassId(EMPTY_CLSID);
	public long createTime;
	public long modifyTime;
	public long createTimeHigh;
	public long modifyTimeHigh;

	/** The <code>TYPE</code> value for a storage directory. */
	public final static int TYPE_STORAGE = 1;
	/** The <code>TYPE</code> value for a stream directory. */
	public final static int TYPE_STREAM = 2;
	/** The <code>TYPE</code> value for a root directory. */
	public final static int TYPE_ROOT = 5;

	long startSector;

	int nameLength;
	int color;

	public int nodeIndex;

	/**
	 * Constructs the directory record information from the supplied reader at
	 * the given offset.
	 * 
	 * @param reader The stream reader to read the directory record information from.
	 * @param offset The offset of the directory record data in the source.
	 * @param length The length of the directory record data.
	 */
	public DirectoryRecord(BinaryReader reader, int offset, int length) throws IOException {
		this.reader = reader;
		readEntry(offset, length);
	}

	/**
	 * Constructs the directory record information from the given data.
	 * 
	 * @param name The name of the directory record.
	 * @param type The type of the directory record.
	 */
	public DirectoryRecord(String name, int type) {
		this(name, type, null);
	}

	public DirectoryRecord(String name, int type, ClassId clsid) {
		this(name, type, 0, clsid);
	}

	public DirectoryRecord(String name, int type, int size) {
		this(name, type, size, new ClassId(EMPTY_CLSID));
	}

	public DirectoryRecord(String name, int type, int size, ClassId clsid) {
		this.name = name;
		this.type = type;
		this.nodeIndex = -1;
		if (clsid != null) {
			this.clsid = clsid;
		}
		this.size = size;

		// -1 marks a missing sibling or child, -2 the end of a sector chain
		this.leftSibling = -1;
		this.rightSibling = -1;
		this.child = -1;

		this.startSector = -2;
	}

	public DirectoryRecord(String name, int type, int size, byte[] stream) {
		this(name, type, -1, stream, null);
		this.size = size;
	}

	/**
	 * Constructs the directory record information from the given data.
	 * 
	 * @param name The name of the directory record.
	 * @param type The type of the directory record.
	 * @param stream The stream of data.
	 */
	public DirectoryRecord(String name, int type, int index, byte[] stream, ClassId clsid) {
		this.name = name;
		this.type = type;
		this.nodeIndex = index;
		this.data = stream;
		if (stream == null) {
			this.size = 0;
		} else {
			this.size = stream.length;
		}

		if (clsid != null) {
			this.clsid = clsid;
		}

		// -1 marks a missing sibling or child, -2 the end of a sector chain
		this.leftSibling = -1;
		this.rightSibling = -1;
		this.child = -1;

		this.startSector = -2;
	}

	/**
	 * Reads directory record information from the given offset in the source.
	 * 
	 * @param offset The offset to read directory record information from the
	 *            source.
	 */
	public void readEntry(int offset, int length) throws IOException {
		nameLength = reader.readUShort(offset + 64);
		name = reader.readString(offset, nameLength);
		type = reader.readUByte(offset + 66);
		leftSibling = reader.readUInt32(offset + 68);
		rightSibling = reader.readUInt32(offset + 72);
		child = reader.readUInt32(offset + 76);
		clsid = readClsid(offset + 80);

		startSector = reader.readUInt32(offset + 116);
		size = reader.readUInt32(offset + 120);
	}

	public ClassId readClsid(int offset) throws IOException {
		byte[] stream = new byte[16];

		for (int i = 0; i < stream.length; i++) {
			stream[i] = (byte) reader.readUByte(offset + i);
		}

		return new ClassId(stream);
	}
}
