/*
 * Reads one logical stream whose bytes lie in scattered sectors of a shared in-memory image.
 * sectorChain holds each sector's start index in data and sectorSizes the usable bytes in it; the
 * cursor is position, sectorIndex, offsetInSector and dataIndex, kept so that dataIndex equals the
 * sector start plus offsetInSector. Reads, skips and seeks move all four together, advancing a
 * sector only when the current one is used up.
 */
package com.tf.ole.compound;

import java.io.EOFException;
import java.io.IOException;

public class SectorChainStream implements CompoundStream {
	
	public static final int NO_SECTOR = -1;
	
	protected byte[] data;
	
	int markSector = -1;
	int markPosition = 0;
	int markOffset = -1;
	int markDataIndex = -1;	
	
	int length;
	int sectorIndex = 0;
	
	int position;
	int offsetInSector;
	int dataIndex;
	
	protected LongList sectorChain;
	protected LongList sectorSizes;
	
	protected SectorChainStream(byte[] data, LongList sectorChain, LongList sectorSizes, int length) {
		
		this.data = data;
		this.sectorChain = sectorChain;
		this.sectorSizes = sectorSizes;
		this.length = length;
		
		position = 0;
		offsetInSector = 0;
		dataIndex = (int)this.sectorChain.get(sectorIndex);
	}
	
	/**
	 * sectorIndex is incremented even when it runs past the chain; callers then stop or throw
	 * EOFException.
	 */
	private boolean advanceSector() throws IOException {
		++sectorIndex;

		if(sectorIndex >= sectorChain.getSize()){
			return false;
		} else {
			offsetInSector = 0;
			dataIndex = (int)sectorChain.get(sectorIndex);
			return true;
		}
	}
	/**
	 * Written as index > data.length - count so a large count cannot overflow the sum.
	 */
	private void checkRange(int index, int count) throws EOFException {
		if(index < 0 || count < 0 || index > data.length - count){
			throw new EOFException();
		}
	}

	public Object getBuffer() {
		return data;
	}

	public int getType() {
		return 1;
	}
	
	public int getLength() {
		return length;
	}
	
	/**
	 * Walks the running total of sector sizes: with sizes 512, 512, 100, seek(600) stops at sector
	 * 1, offset 88. A boundary position such as 512 stays at the end of sector 0 and the next read
	 * advances; past the total it throws EOFException.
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
		dataIndex = (int)sectorChain.get(sectorIndex) + offsetInSector;
	}
	
	public int read() throws IOException {
		
		if((int)sectorSizes.get(sectorIndex)-offsetInSector<=0){
			if(!advanceSector()){
				throw new EOFException();
			}
		}
		
		checkRange(dataIndex, 1);
		int ret = data[dataIndex] & 0xFF;
		offsetInSector++;
		dataIndex++;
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
		
		// n counts bytes still to copy and total - n is the next destination index. With sizes
		// 512, 512, reading 600 bytes from the start copies 512, advances, sets remaining and
		// offsetInSector to 88, copies 88 and returns 600; if the chain ends first, the shorter
		// count is returned.
		int n = 0;
		if(remaining<total){
			n = total;
			while(true){
				checkRange(dataIndex, remaining);
				System.arraycopy(data, dataIndex, b, total-n, remaining);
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
			checkRange(dataIndex, total);
			System.arraycopy(data, dataIndex, b, 0, total);
			offsetInSector += total;
		}
		
		int readSize = total-n;
		// Recomputed here because the loop sets offsetInSector but never moves dataIndex.
		dataIndex = (int)sectorChain.get(sectorIndex)+offsetInSector;
		position+= readSize;
		return readSize;
	}
	
	/**
	 * Same walk as read(byte[]) with copies placed from start onward; a non-positive len returns 0
	 * without touching the cursor.
	 */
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
		
		int n = 0;
		if(remaining<len){
			n = len;
			while(true){
				checkRange(dataIndex, remaining);
				System.arraycopy(data, dataIndex, b, len-n+start, remaining);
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
			checkRange(dataIndex, len);
			System.arraycopy(data, dataIndex, b, start, len);
			offsetInSector += len;
		}
		
		int readSize = len-n;
		dataIndex = (int)sectorChain.get(sectorIndex)+offsetInSector;
		position+= readSize;
		return readSize;
	}
	
	/**
	 * Moves the cursor the way read(byte[]) does but copies nothing, and returns the count skipped,
	 * short of n at the end of the stream.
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
		dataIndex = (int)sectorChain.get(sectorIndex)+offsetInSector;
		position += (int)n - left;
		
		return n - left;
	}
	
	/**
	 * Rewinds to the first sector rather than releasing anything, so the stream can be read again.
	 */
	public void close() throws IOException {
		sectorIndex = 0;
		position = 0;
		offsetInSector = 0;
		dataIndex = (int)sectorChain.get(sectorIndex);
	}

	public void mark(int readlimit) {
		markSector = sectorIndex;
		markPosition = position;
		markOffset = offsetInSector;
		markDataIndex = dataIndex;
	}
	
	public synchronized void reset() throws IOException {
		sectorIndex = markSector;
		position = markPosition;
		offsetInSector = markOffset;
		dataIndex = markDataIndex;
	}
	
	public boolean markSupported() {
		return true;
	}

	public long getPosition() throws IOException {
		return position;
	}
}
