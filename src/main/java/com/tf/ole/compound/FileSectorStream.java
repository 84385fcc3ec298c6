/*
 * Walks a sector chain the same way SectorChainStream does but reads from a RandomAccessFile, with
 * dataOffset as the file offset of the cursor. Streams share the file, so every read first seeks
 * it to this stream's dataOffset. One constructor treats a whole
 * file as a single sector starting at 0; the other takes a chain and sizes prepared by the caller.
 */
package com.tf.ole.compound;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSectorStream implements CompoundStream {
	
	protected RandomAccessFile file;
	/** True when the File constructor opened the file, which close then releases. */
	boolean ownsFile;
	
	int markSector = -1;
	int markPosition = 0;
	int markOffset = -1;
	int markDataOffset = -1;	
	
	int length;
	int sectorIndex = 0;
	
	int position;
	int offsetInSector;
	int dataOffset;
	
	protected LongList sectorChain;
	protected LongList sectorSizes;
	
	/**
	 * A freshly opened file's pointer is 0, equal to the single sector's start, so no seek is
	 * needed; the file length is narrowed to int for length.
	 */
	protected FileSectorStream(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		long length = raf.length();
		LongList chain = new LongList(1);
		chain.add(0);
		LongList size = new LongList(1);
		size.add(length);
		
		this.sectorIndex = 0;
		this.file = raf;
		this.ownsFile = true;
		this.sectorChain = chain;
		this.sectorSizes = size;
		this.length = (int)length;
		
		this.position = 0;
		this.offsetInSector = 0;
		this.dataOffset = (int)this.sectorChain.get(sectorIndex);
	}
	
	/**
	 * Does not seek; the first read seeks to the first sector's offset.
	 */
	protected FileSectorStream(RandomAccessFile file, LongList sectorChain, LongList sectorSizes, int length) {
		
		this.file = file;
		this.sectorChain = sectorChain;
		this.sectorSizes = sectorSizes;
		this.length = length;
		
		position = 0;
		offsetInSector = 0;
		dataOffset = (int)this.sectorChain.get(sectorIndex);
	}
	
	public Object getBuffer() {
		return file;
	}

	public int getType() {
		return 0;
	}
	
	/**
	 * Also moves the file pointer to the new sector's start, which the read loops rely on. At the
	 * end of the chain the cursor stays at the end of the last sector.
	 */
	private boolean advanceSector() throws IOException {
		++sectorIndex;

		if(sectorIndex >= sectorChain.getSize()){
			--sectorIndex;
			offsetInSector = (int)sectorSizes.get(sectorIndex);
			return false;
		} else {
			offsetInSector = 0;
			dataOffset = (int)sectorChain.get(sectorIndex);
			file.seek(dataOffset);
			return true;
		}
	}
	
	public int getLength() {
		return length;
	}
	
	/**
	 * With sizes 512, 512, 100, seek(600) lands in sector 1 at offset 88 and moves the file
	 * pointer to that sector's start plus 88.
	 */
	public void seek(long pos) throws IOException {
		position = (int)pos;		
		int previousSum = 0;
		int sum = 0;
		int i=0;
		
		sum = (int)sectorSizes.get(i);
		
		while(position > sum){
			i++;
			if(i >= sectorSizes.getSize()){
				throw new EOFException();
			}
			previousSum = sum;
			sum += (int)sectorSizes.get(i);			
		}
		sectorIndex = i;
		offsetInSector = position - previousSum;
		dataOffset = (int)sectorChain.get(sectorIndex) + offsetInSector;
		file.seek(dataOffset);
	}
	
	/**
	 * Returns what RandomAccessFile.read gives, including -1 at the physical end of the file.
	 */
	public int read() throws IOException {
		
		if((int)sectorSizes.get(sectorIndex)-offsetInSector<=0){
			if(!advanceSector()){
				throw new EOFException();
			}
		}
		
		file.seek(dataOffset);
		int ret = file.read();
		offsetInSector++;
		dataOffset++;
		position++;
		
		return ret;
	}
	
	public int read(byte[] b) throws IOException {
		int total = b.length;
		int remaining = (int)sectorSizes.get(sectorIndex)-offsetInSector;
		
		if(remaining <=0){
			if(advanceSector()){
				remaining = (int)sectorSizes.get(sectorIndex);
			}else{
				throw new EOFException();
			}
		}
		file.seek(dataOffset);
		
		// n counts bytes still wanted; each pass reads remaining bytes into index total - n, and
		// advanceSector seeks to the next sector. Reading 600 bytes from the start of sectors 512,
		// 512 reads 512 then 88, leaving offsetInSector at 88.
		int n = 0;
		if(remaining<total){
			n = total;
			while(true){
				file.read(b, total-n, remaining);
				n-=remaining;
				if(n>0&&advanceSector()){
					if(n<sectorSizes.get(sectorIndex)){
						remaining = n;
						offsetInSector = n;
					}else{
						remaining = (int)sectorSizes.get(sectorIndex);
						offsetInSector = remaining;
					}
					continue;
				}else{
					break;
				}
			}
		}else{
			file.read(b);
			offsetInSector += total;
		}
		
		int readSize = total-n;
		dataOffset = (int)sectorChain.get(sectorIndex)+offsetInSector;
		position+= readSize;
		// Re-syncs the file pointer with the recomputed dataOffset after the loop.
		file.seek(dataOffset);
		return readSize;
	}
	
	public int read(byte[] b, int start, int len) throws IOException {
		if(len<=0){
			return 0;
		}
		int remaining = (int)sectorSizes.get(sectorIndex)-offsetInSector;
		if(remaining<=0){
			if(advanceSector()){
				remaining = (int)sectorSizes.get(sectorIndex);
			}else{
				throw new EOFException();
			}
		}
		file.seek(dataOffset);
		
		int n = 0;
		if(remaining<len){
			n = len;
			while(true){
				file.read(b, len-n+start, remaining);
				n-=remaining;
				if(n>0&&advanceSector()){
					if(n<sectorSizes.get(sectorIndex)){
						remaining = n;
						offsetInSector = n;
					}else{
						remaining = (int)sectorSizes.get(sectorIndex);
						offsetInSector = remaining;
					}
				}else{
					break;
				}
			}
		}else{
			file.read(b, start, len);
			offsetInSector += len;
		}
		
		int readSize = len-n;
		dataOffset = (int)sectorChain.get(sectorIndex)+offsetInSector;
		position+= readSize;
		file.seek(dataOffset);
		return readSize;
	}
	
	/**
	 * Only moves the offsets and finally seeks the file; nothing is read, and the count skipped is
	 * returned, short of n at the end of the stream.
	 */
	public long skip(long n) throws IOException {
		
		int remaining = (int)sectorSizes.get(sectorIndex) - offsetInSector;
		
		if(remaining <=0){
			if(advanceSector()){
				remaining = (int)sectorSizes.get(sectorIndex);
			}else{
				throw new EOFException();
			}
		}
		
		int left = 0;
		if(remaining<n){
			left = (int)n;
			while(true){
				left-=remaining;
				if(left>0&&advanceSector()){
					if(left<sectorSizes.get(sectorIndex)){
						remaining = left;
						offsetInSector = left;
					}else{
						remaining = (int)sectorSizes.get(sectorIndex);
						offsetInSector = remaining;
					}
				}else{
					break;
				}
			}
		}else{
			offsetInSector += (int)n;
		}
		dataOffset = (int)sectorChain.get(sectorIndex)+offsetInSector;
		position += (int)n - left;
		file.seek(dataOffset);
		
		return n - left;
	}
	
	/**
	 * Closes the RandomAccessFile only if this stream opened it; never rewinds the cursor.
	 */
	public void close() throws IOException {
		if(ownsFile){
			file.close();
		}
	}

	public void mark(int readlimit) {
		markSector = sectorIndex;
		markPosition = position;
		markOffset = offsetInSector;
		markDataOffset = dataOffset;
	}
	
	public synchronized void reset() throws IOException {
		sectorIndex = markSector;
		position = markPosition;
		offsetInSector = markOffset;
		dataOffset = markDataOffset;
	}
	
	public boolean markSupported() {
		return true;
	}

	public long getPosition() throws IOException {
		return position;
	}
}
