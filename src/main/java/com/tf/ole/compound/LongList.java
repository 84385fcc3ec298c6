/*
 * Growable array of longs that signals misses with -2 instead of throwing: get on a bad index and
 * pop or removeFirst on an empty list return -2, and set on a bad index does nothing.
 */
package com.tf.ole.compound;

public class LongList {
	
	long[] values;
	int size = 0;
	
	public LongList(){
		this(4);
	}
	
	public LongList(int size) {
	    values = new long[size];
	}
	
	public void add(long value) {
	
	    // Doubles capacity when full, for example from 4 to 8, and makes room for one from 0.
	    if (size == values.length){
	        long[] data = new long[Math.max(1, size*2)];
	        System.arraycopy(values, 0, data, 0, size);
	        
	        values = data;
	    }
	    values[size]=value;
	    ++size;
	}
	
	public long pop() {
		if (size < 1){
			return -2;
		}
		long l = values[size - 1];
		--size;
		return l;
	}
	
	public int getSize() {
		return size;
	}
	
	public long get(int n) {
	    if (n < 0 || n >= size){
	    	return -2;
	    }
	    return values[n];
	}
	
	public void set(int n, long l) {
		if (n < 0 || n >= size){
			return;
		}
		values[n] = l;
	}
	
	public long removeFirst() {
		if (size < 1){
			return -2;
		}
		
		long l = values[0];
		
		// Shrinks capacity by one and copies every slot on each call.
		long[] data = new long[values.length - 1];
		System.arraycopy(values, 1, data, 0, values.length - 1);
		--size;
		values = data;
		
		return l;
	}
}
