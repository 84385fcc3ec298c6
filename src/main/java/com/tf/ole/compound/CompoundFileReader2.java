package com.tf.ole.compound;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.tf.ole.helper.BinaryReader;

/**
 * A reader for MS compound file format.
 * 
 */
public class CompoundFileReader2 implements BinaryReader {

	/** Underlying stream. */
	CompoundStream source;

	private CompoundHeader header;

	/**
	 * The sector IDs of the FAT sectors, read from the header and the DIFAT sectors.
	 */
	LongList difat;

	LongList fat;
	LongList miniFatChain;
	LongList miniFat;
	LongList directoryChain;
	LongList miniStreamChain;

	Storage rootNode;

	/** Number of entries. */
	private int entryCount;

	/** Chains of sectors. */
	private LongList sectorChain = null;

	/** Directory entries already read while building the tree. */
	private java.util.Set<Integer> loadedEntries = null;

	/**
	 * Construct a compound file reader from a given file.
	 * 
	 * @param file - the stream data.
	 * @see CompoundFileException
	 */
	public CompoundFileReader2(File file) throws com.tf.ole.compound.CompoundFileException, IOException {
		this.source = new FileSectorStream(file);
		try {
			this.parse();
		} catch (Exception e) {
			this.source.close();
			throw e;
		}
	}

	/**
	 * Construct a compound file reader from a given byte array.
	 * 
	 * @param in - the stream data.
	 * @see CompoundFileException
	 */
	public CompoundFileReader2(byte[] in) throws com.tf.ole.compound.CompoundFileException, IOException {
		this.source = new MemoryStream(in);
		this.parse();
	}

	/**
	 * Getting sector size.
	 */
	public int getSectorSize() {
		return this.header.sectorSize;
	}

	/**
	 * Getting mini sector size.
	 */
	public int getMiniSectorSize() {
		return 64;
	}

	/**
	 * Get the root storage.
	 */
	public Storage getRoot() {
		return this.rootNode;
	}

	public int getLength() throws IOException {
		return source.getLength();
	}

	/**
	 * Checks the file validation, and build the file structure.
	 */
	private void parse() throws java.io.IOException, com.tf.ole.compound.CompoundFileException {
		// read the header
		this.header = new CompoundHeader(this);

		// read FAT
		this.loadFat();

		// read mini FAT
		this.loadMiniFat();

		// read Directory
		this.loadDirectoryChains();

		// build the DirectoryEntry tree
		this.loadDirectory();
	}

	public void loadFat() throws IOException, com.tf.ole.compound.CompoundFileException {
		LongList[] m;

		// collect the sector IDs of all FAT sectors
		this.loadDifat();

		// retrieve the buffers for the FAT
		m = this.sectorRuns(3, 0, -1, 0, this.difat);

		this.fat = new LongList();
		readRuns(this.fat, m[0], m[1]);
	}

	/** Returns the sector positions and their lengths, can merge. */
	private LongList[] sectorRuns(int recordType, long offset, long count, int secID, LongList chain)
			throws IOException {

		int sectorSize = getSectorSize();

		int start, length;

		LongList offsets = new LongList();
		LongList lengths = new LongList();

		secID += (int) (offset / sectorSize);

		int lastSectorID = chain.getSize() - 1;

		for (int sector = secID; sector <= lastSectorID; sector = (int) (this.nextSector(recordType, sector))) {
			start = (int) this.sectorPosition(recordType, sector, chain);
			length = sectorSize;

			if ((int) (offsets.get(offsets.getSize() - 1) + lengths.get(lengths.getSize() - 1)) != start) {
				offsets.add(start);
				lengths.add(length);
			} else {
				int merged = (int) lengths.get(lengths.getSize() - 1) + length;
				lengths.set(lengths.getSize() - 1, merged);
			}
		}
		return new LongList[] { offsets, lengths };
	}

	public void loadDifat() throws IOException, com.tf.ole.compound.CompoundFileException {

		this.difat = new LongList();

		// the header holds the first 109 FAT sector IDs
		if (header.fatSectorCount <= 109) {
			for (int i = 0; i < header.fatSectorCount; i++) {
				this.difat.add(readUInt32(76 + 4 * i));
			}
		} else {
			for (int i = 0; i < 109; i++) {
				this.difat.add(readUInt32(76 + 4 * i));
			}

			int fatRest = (int) this.header.fatSectorCount - 109;
			int difatSector = (int) readUInt32(68);
			if (difatSector == -2) {
				throw new com.tf.ole.compound.CompoundFileException("Bad next BDepot point");
			}

			while (fatRest > 0) {
				int count = fatRest;

				if (fatRest > 127) {
					count = 127;
				}

				int secOffset = getSectorSize() + difatSector * getSectorSize();

				for (int i = 0; i < count; i++) {

					this.difat.add(readUInt32(secOffset + 4 * i));
				}

				fatRest -= count;
				// the last entry of a DIFAT sector points to the next one
				difatSector = (int) readUInt32(secOffset + 4 * count);
			}
		}
	}

	public void loadMiniFat() throws IOException {
		LongList[] m;

		// retrieve all the sectors for miniFAT
		this.loadMiniFatChain();

		m = this.sectorRuns(3, 0, -1, 0, this.miniFatChain);
		this.miniFat = new LongList();
		readRuns(this.miniFat, m[0], m[1]);
	}

	public void loadMiniFatChain() throws IOException {
		this.miniFatChain = this.readChain((int) this.header.miniFatStart, 1);
	}

	private void loadDirectoryChains() throws IOException {
		this.directoryChain = this.readChain((int) this.header.directorySector, 1);

		// the start sector of the root entry is the first sector of the mini stream
		int miniSecID = (int) readUInt32((int) ((this.header.directorySector + 1) * getSectorSize() + 116));

		this.miniStreamChain = this.readChain(miniSecID, 1);
	}

	/** Build the DirectoryEntry tree from root. */
	private void loadDirectory() throws IOException {
		// load the first entry
		this.loadedEntries = new java.util.HashSet<Integer>();
		this.loadedEntries.add(Integer.valueOf(0));
		DirectoryRecord rootRecord = this.readDirEntry(0);

		this.rootNode = new Storage(rootRecord);
		this.rootNode.endIndex = this.getMiniSectorSize();
		this.rootNode.startIndex = this.getSectorSize();
		// load all children recursively
		loadEntry(this.rootNode, (int) rootRecord.child);
	}

	private void loadEntry(EntryStream parent, int nodeID) throws IOException {
		EntryStream entry = null;
		if (nodeID != -1 /* NIL_NODE */) {

			if (nodeID < 0 || nodeID >= this.directoryChain.getSize() * 4L) {
				throw new IOException("Invalid directory entry index: " + nodeID);
			}
			if (!this.loadedEntries.add(Integer.valueOf(nodeID))) {
				throw new IOException("Invalid directory entry reference: " + nodeID);
			}

			DirectoryRecord node = this.readDirEntry(nodeID);

			if (node.name.length() > 65) {
				loadEntry(parent, (int) node.rightSibling);
				return;
			}

			switch (node.type) {
			case DirectoryRecord.TYPE_STORAGE:
				entry = new Storage(node);
				break;
			case DirectoryRecord.TYPE_STREAM:
				entry = readEntryStream(node);
				break;
			case DirectoryRecord.TYPE_ROOT:
				entry = new Storage(node);
				break;
			default:
				throw new IOException("Invalid directory entry type: " + node.type);
			}
			loadEntry(entry, (int) node.child);
			loadEntry(parent, (int) node.leftSibling);
			((Storage) parent).addChild(entry);
			loadEntry(parent, (int) node.rightSibling);
		}
	}

	/**
	 * Get the input (file) stream for directoryRecord.
	 * 
	 * @param directoryRecord the directory record.
	 */
	private EntryStream readEntryStream(DirectoryRecord directoryRecord) throws IOException {

		CompoundStream csStream = null;

		// streams of 4096 bytes and more are stored in regular sectors, smaller ones in the mini stream
		int storageType = 0;
		if (directoryRecord.size >= 4096) {
			storageType = 1;
		}
		if (directoryRecord.size <= 0) {
			return new EntryStream(directoryRecord, null);
		} else {
			LongList[] m = this.miniSectorRuns(storageType, 0, directoryRecord.size, (int) directoryRecord.startSector,
					null);

			LongList offsets = m[0];
			LongList lengths = m[1];

			if (this.source.getType() == 0) {
				RandomAccessFile input = (RandomAccessFile) this.source.getBuffer();
				csStream = new FileSectorStream(input, offsets, lengths, (int) directoryRecord.size);
			} else if (this.source.getType() == 1) {
				byte buf[] = (byte[]) this.source.getBuffer();
				csStream = new SectorChainStream(buf, offsets, lengths, (int) directoryRecord.size);
			}
			return new EntryStream(directoryRecord, csStream);
		}
	}

	/** Returns the sector positions and their lengths, can merge. */
	private LongList[] miniSectorRuns(int recordType, long offset, long count, int secID, LongList chain)
			throws IOException {
		LongList offsets = new LongList();
		LongList lengths = new LongList();

		int sectorSize = (recordType == 1) ? getSectorSize() : getMiniSectorSize();

		int rest = 0, start, length;

		for (int sector = secID; sector != -2/* ENDOFCHAIN */&& (rest == -1 || rest != count); rest += length, sector = (int) this
				.nextSector(recordType, sector)) {
			start = (int) this.sectorPosition(recordType, sector, chain);
			length = sectorSize;
			if (rest + length > count) {
				length = (int) (count - rest);
			}

			if ((int) (offsets.get(offsets.getSize() - 1) + lengths.get(lengths.getSize() - 1)) != start) {
				offsets.add(start);
				lengths.add(length);
			} else {
				int merged = (int) lengths.get(lengths.getSize() - 1) + length;
				lengths.set(lengths.getSize() - 1, merged);
			}
		}
		return new LongList[] { offsets, lengths };
	}

	/** Get DirectoryRecord[nodeIndex]. */
	private DirectoryRecord readDirEntry(int nodeIndex) throws IOException {
		int[] m = this.sectorOffsets(3, nodeIndex * 128, 128, 0, this.directoryChain);

		return new DirectoryRecord(this, m[0], m[1]);
	}

	/** Returns the file offset and the length of a record. */
	private int[] sectorOffsets(int recordType, long offset, long count, int secID, LongList chain) throws IOException {
		int sectorSize = getSectorSize();

		int out[] = new int[2];

		secID += (int) (offset / sectorSize);
		int internalOffset = (int) offset - (int) (offset / sectorSize * sectorSize);
		out[0] = (int) (this.sectorPosition(recordType, secID, chain) + internalOffset);
		out[1] = (int) count;

		return out;
	}

	/** Reads the FAT/miniFAT chain. */
	private LongList readChain(int secID, int recordType) throws java.io.IOException {

		LongList chain = new LongList();

		int before = secID;
		java.util.Set<Integer> visited = new java.util.HashSet<Integer>();
		while (secID != -2 /* ENDOFCHAIN */) {
			chain.add(secID);
			before = secID;
			if (recordType == 1 /* FAT */) {

				secID = (int) this.fat.get(secID);

			} else if (recordType == 0 /* MiniFAT */) {
				secID = (int) this.miniFat.get(secID);
			}

			// a sector met again means the chain loops
			if (before == secID || !visited.add(Integer.valueOf(before))) {
				throw new IOException("Invaild OLE File in Depot process.");
			}
		}
		return chain;
	}

	private long nextSector(int recordType, int sectorID) {
		long out;
		if (recordType == 0) {// MiniFAT

			out = this.miniFat.get(sectorID);

		} else if (recordType == 1) {// FAT
			out = this.fat.get(sectorID);
		} else // no precomputed FAT chain
		{
			out = sectorID + 1;
		}
		return out;
	}

	private long sectorPosition(int recordType, int sectorID, LongList container) {

		long fileOffset = 0;

		switch (recordType) {
		case 0: // mini sector by ID
			int pos = sectorID / 8;
			int mod = sectorID % 8;
			fileOffset = (this.miniStreamChain.get(pos) + 1 /* Header */) * 8 + mod;
			fileOffset = fileOffset * getMiniSectorSize();
			break;
		case 1: // sector by ID
			fileOffset = (sectorID + 1 /* Header */) * getSectorSize();
			break;
		case 2: // mini sector taken from the chain
			int pos2 = (int) container.get(sectorID) / 8;
			long mod2 = container.get(sectorID) % 8;
			fileOffset = (this.miniStreamChain.get(pos2) + 1 /* Header */) * 8 + mod2;
			fileOffset = fileOffset * getMiniSectorSize();
			break;
		case 3: // sector taken from the chain
			fileOffset = (container.get(sectorID) + 1 /* Header */) * getSectorSize();
			break;
		case 4:
			fileOffset = sectorChain.get(sectorID);
			break;
		case 5: // offset taken from the chain
			fileOffset = container.get(sectorID);
			break;
		default:
			fileOffset = -1;
			break;
		}
		return fileOffset;

	}

	/** Reads the FAT entries of all given runs into the target list. */
	private boolean readRuns(LongList target, LongList offsets, LongList lengths) throws IOException {

		int s = offsets.getSize();

		for (int i = 0; i < s; i++) {
			if (!this.readFatBlock(offsets.get(i), lengths.get(i), target)) {
				return false;
			}
		}
		return true;
	}

	/** Reads the FAT entries of one run from the given offset. */
	private boolean readFatBlock(long offset, long length, LongList target) throws IOException {
		int s;
		long v;
		for (s = 0; s < length / 4; s++) {

			v = this.readUInt32((int) offset);

			offset += 4;

			target.add(v);
		}
		return true;
	}

	private byte[] newBuffer(long offset, int count) {
		return new byte[count];
	}

	// BinaryReader

	public synchronized int readByte() throws IOException {
		return this.source.read();
	}

	public synchronized int read(byte[] buf, int offs, int len) throws IOException {
		return this.source.read(buf, offs, len);
	}

	public final long readUInt32(int offset) throws IOException {

		this.source.seek(offset);
		long a = readByte();
		long b = readByte();
		long c = readByte();
		long d = readByte();

		if ((a | b | c | d) < 0)
			throw new EOFException();
		return (d << 24) + (c << 16) + (b << 8) + (a << 0);

	}

	public final int readUByte(int offset) throws IOException {
		this.source.seek(offset);
		return readByte();
	}

	public final int readUShort(int offset) throws IOException {
		this.source.seek(offset);
		int a = readByte();
		int b = readByte();
		if ((a | b) < 0) {
			throw new EOFException();
		}
		
		return (b << 8) + (a << 0);
	}

	public final String readString(int offset, int len) throws IOException {

		StringBuffer sb = new StringBuffer();
		int i = 0;

		this.source.seek(offset);

		int n;

		while ((n = readByte()) != -1 && i < len) {
			if (n == 0) {
				// zero bytes are skipped
			} else {
				sb.append((char) n);
			}
			i++;
		}
		if (n == -1 && sb.length() == 0) {
			return null;
		} else {
			return sb.toString();
		}
	}

	public final void close() throws IOException {
		source.close();
	}
}
