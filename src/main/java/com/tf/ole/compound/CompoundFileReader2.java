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
		sameRuns(this.fat, m[0], m[1]);
	}

	/** Returns the sector positions and their lengths, can merge. */
	private LongList[] sectorRuns(int recordType, long offset, long count, int secID, LongList chain)
			throws IOException {

		int sectorSize = 512;

		int p_s, p_e;
		int tmpOffset = 0;

		LongList p_a = new LongList();
		LongList p_b = new LongList();

		secID += (int) (offset / sectorSize);

		int lastSectorID = chain.getSize() - 1;

		int s_i = 0;

		for (s_i = secID; s_i <= lastSectorID; s_i = (int) (this.nextSector(recordType, s_i))) {
			p_s = (int) this.sectorPosition(recordType, s_i, chain);
			p_e = sectorSize;

			if ((int) (p_a.get(p_a.getSize() - 1) + p_b.get(p_b.getSize() - 1)) != p_s) {
				p_a.add(p_s);
				p_b.add(p_e);
			} else {
				int merged = (int) p_b.get(p_b.getSize() - 1) + p_e;
				p_b.set(p_b.getSize() - 1, merged);
			}
			tmpOffset += p_e;
		}
		return new LongList[] { p_a, p_b };
	}

	public void loadDifat() throws IOException, com.tf.ole.compound.CompoundFileException {

		this.difat = new LongList();

		// the header holds the first 109 FAT sector IDs
		if (header.fatSectorCount <= 109) {
			for (int i = 0; i < header.fatSectorCount; i++) {
				this.difat.add(readUInt32((int) (76 + 4 * i)));
			}
		} else {
			for (int i = 0; i < 109; i++) {
				this.difat.add(readUInt32((int) (76 + 4 * i)));
			}

			int fatRest = (int) this.header.fatSectorCount - 109;
			int nspt = 0;
			int nxt = 0;

			nxt = (int) readUInt32(68);
			if (nxt == -2) {
				throw new com.tf.ole.compound.CompoundFileException("Bad next BDepot point");
			}

			while (fatRest > 0) {
				int btr = fatRest;

				if (fatRest > 127) {
					btr = 127;
				}

				int secOffset = 512 + nxt * 512;

				for (int i = 0; i < btr; i++) {

					this.difat.add(readUInt32(secOffset + 4 * i));
				}

				fatRest -= btr;
				// the last entry of a DIFAT sector points to the next one
				nxt = (int) readUInt32(secOffset + 4 * btr);
			}
		}
	}

	public void loadMiniFat() throws IOException {
		LongList[] m;

		// retrieve all the sectors for miniFAT
		this.loadMiniFatChain();

		m = this.sectorRuns(3, 0, -1, 0, this.miniFatChain);
		this.miniFat = new LongList();
		sameRuns(this.miniFat, m[0], m[1]);
	}

	public void loadMiniFatChain() throws IOException {
		this.miniFatChain = this.readChain((int) this.header.miniFatStart, 1);
	}

	private void loadDirectoryChains() throws IOException {
		int miniSecID;

		this.directoryChain = this.readChain((int) this.header.directorySector, 1);

		// the start sector of the root entry is the first sector of the mini stream
		miniSecID = (int) readUInt32((int) ((this.header.directorySector + 1) * 512L + 116));

		this.miniStreamChain = this.readChain((int) miniSecID, 1);
	}

	/** Build the DirectoryEntry tree from root. */
	private void loadDirectory() throws IOException {
		// load the first entry
		this.loadedEntries = new java.util.HashSet<Integer>();
		this.loadedEntries.add(Integer.valueOf(0));
		DirectoryRecord rootNode = this.readDirEntry(0);

		this.rootNode = new Storage(rootNode);
		this.rootNode.endIndex = this.getMiniSectorSize();
		this.rootNode.startIndex = this.getSectorSize();
		// load all children recursively
		loadEntry(this.rootNode, (int) rootNode.child);
	}

	private void loadEntry(EntryStream parent, int nodeID) throws IOException {
		EntryStream entry = null;
		if (nodeID != -1 /* NIL_NODE */&& nodeID != -1 /* IS_NEW */) {

			if (nodeID < 0 || (long) nodeID >= (long) this.directoryChain.getSize() * 4L) {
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

			LongList p_a = m[0];
			LongList p_b = m[1];

			if (this.source.getType() == 0) {
				RandomAccessFile input = (RandomAccessFile) this.source.getBuffer();
				csStream = new FileSectorStream(input, p_a, p_b, (int) directoryRecord.size);
			} else if (this.source.getType() == 1) {
				byte buf[] = (byte[]) this.source.getBuffer();
				csStream = new com.tf.ole.compound.SectorChainStream(buf, p_a, p_b, (int) directoryRecord.size);
			}
			return new EntryStream(directoryRecord, csStream);
		}
	}

	/** Returns the sector positions and their lengths, can merge. */
	private LongList[] miniSectorRuns(int recordType, long offset, long count, int secID, LongList chain)
			throws IOException {
		LongList p_a = new LongList();
		LongList p_b = new LongList();

		int sectorSize = (recordType == 1) ? 512 : 64;

		int p, rest = 0, p_s, p_e;
		int q = 0;
		int tmpOffset = 0;
		int fsize = -1;

		for (int s_i = secID; s_i != -2/* ENDOFCHAIN */&& (rest == -1 || rest != count); rest += p_e, s_i = (int) this
				.nextSector(recordType, s_i)) {
			p_s = (int) this.sectorPosition(recordType, s_i, chain);
			p_e = sectorSize;
			if (rest + p_e > count) {
				p_e = (int) (count - rest);
			}

			if ((int) (p_a.get(p_a.getSize() - 1) + p_b.get(p_b.getSize() - 1)) != p_s) {
				p_a.add(p_s);
				p_b.add(p_e);
			} else {
				int merged = (int) p_b.get(p_b.getSize() - 1) + p_e;
				p_b.set(p_b.getSize() - 1, merged);
			}
		}
		return new LongList[] { p_a, p_b };
	}

	/** Get DirectoryRecord[nodeIndex]. */
	private DirectoryRecord readDirEntry(int nodeIndex) throws IOException {
		int[] m = this.sectorOffsets(3, nodeIndex * 128, 128, 0, this.directoryChain);

		return new DirectoryRecord(this, m[0], m[1]);
	}

	/** Returns the file offset and the length of a record. */
	private int[] sectorOffsets(int recordType, long offset, long count, int secID, LongList chain) throws IOException {
		int sectorSize = 512;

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
		int nodeIndex = secID;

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
			fileOffset = fileOffset * 64;
			break;
		case 1: // sector by ID
			fileOffset = (sectorID + 1 /* Header */) * 512;
			break;
		case 2: // mini sector taken from the chain
			int pos2 = (int) container.get(sectorID) / 8;
			long mod2 = container.get(sectorID) % 8;
			fileOffset = (this.miniStreamChain.get(pos2) + 1 /* Header */) * 8 + mod2;
			fileOffset = fileOffset * 64;
			break;
		case 3: // sector taken from the chain
			fileOffset = (container.get(sectorID) + 1 /* Header */) * 512;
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
	private boolean sameRuns(LongList target, LongList p_a, LongList p_b) throws IOException {

		int s = p_a.getSize();

		for (int i = 0; i < s; i++) {
			if (!this.readFatBlock(p_a.get(i), p_b.get(i), target)) {
				return false;
			}
		}
		return true;
	}

	/** Reads the FAT entries of one run from the given offset. */
	private boolean readFatBlock(long offset, long fat_send_metadata_field, LongList target) throws IOException {
		int s;
		long v;
		for (s = 0; s < fat_send_metadata_field / 4; s++) {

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
