/*
 * Validates a compound file's header through a BinaryReader and copies out fields stored at fixed
 * byte offsets. The constructor checks the 8-byte signature at offset 0 before reading the
 * versions, FAT sector count, directory start sector and mini-FAT start; any failure in either
 * step surfaces as a CompoundFileException.
 */
package com.tf.ole.compound;

import com.tf.ole.helper.BinaryReader;

public class CompoundHeader {

	final int sectorSize = 512;				
	final char[] signatureChars = {0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1 };
    final String signature = new String(signatureChars);
	
	final long signatureHigh = -518344287L;
	final long signatureLow = -535703600L;
	
	BinaryReader reader;
	
	public long dirSectorCount;
    public int minorVersion;
    public int majorVersion;
	public long fatSectorCount;
    public long directorySector;
	public long miniFatStart;
	public long[] fatSectorIds;
	
	
	long dirEntryCount;
	final long endOfChain = -1L;

	public CompoundHeader(BinaryReader reader) throws CompoundFileException {
		this.reader = reader;
		
		validateSignature();
		if (!isValid()) {
			throw new CompoundFileException();
		}
	}

	public boolean isValid() {
		if(!readHeader())
			return false;
		return true;
	}
	
	private void validateSignature() throws CompoundFileException {
		try {
			String s = reader.readString(0,8);
			if (!s.equals(signature)) {
				throw new CompoundFileException("Not a compound file");
			}
		}catch (Exception ex) {
			throw new CompoundFileException("Not a compound file");
		}
			
	}
	private boolean readHeader() {
		// Sector N is taken to start at 512 + 512*N; dirEntryCount reads the unsigned int at byte
		// 120 of the directory sector, so with directorySector 1 and a stored value of 4096 it
		// becomes 4096/64 - 1 = 63.
		try {
			minorVersion = reader.readUShort(24);
            majorVersion = reader.readUShort(26);
			fatSectorCount = reader.readUInt32(44);
			directorySector = reader.readUInt32(48);
			miniFatStart = reader.readUInt32(60);

			// 64 bytes per directory entry
			dirEntryCount = (reader.readUInt32((int)(sectorSize + sectorSize * directorySector + 120L)) / 64L) - 1L;
				
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	private int getDefaultValue() {
		return 0;
	}

	public boolean isValidSector(int sector) {
		return true;
	}	
			
	/**
	 * Sector N starts at 512 + 512*N: offset 1536 gives 3 - 1 = 2; offsets below 512 give negative
	 * indexes.
	 */
	public int offsetToSectorIndex(int offset) {
			return offset/sectorSize - 1;
	}
}
