/*
 * Holds a 16-byte class identifier in its stored byte order and turns it into the usual hyphenated
 * hex text. toCanonicalBytes reverses the three leading groups, toString splits the result into
 * 4-2-2-2-6 byte groups, and toHex renders each byte as two uppercase digits. The constant tables
 * are int arrays so values above 0x7F need no casts; the int[] constructor narrows them to bytes.
 */
package com.tf.ole.compound;

public class ClassId {
	
	public final static int[] defaultClassId = {0x06, 0x09, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46}; 		
	//00020906-0000-0000-C000-000000000046
	public final static int[] alternateDefaultClassId = ClassId.defaultClassId; 
	//00020906-0000-0000-C000-000000000046
	public final static int[] alternateClassId = {0x20, 0x08, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46};
	//00020820-0000-0000-C000-000000000046
	public final static int[] otherClassId = {0x10, 0x8D, 0x81, 0x64, 0x9B, 0x4F, 0xCF, 0x11, 0x86, 0xEA, 0x00, 0xAA, 0x00, 0xB9, 0x29, 0xE8};	
	//64818D10-4f9b-11cf-86ea-00aa00b929e8
	public final static int[] nilClassId = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};	

	byte[] bytes;
	
	public ClassId(){
		
	}
	    
	public ClassId(byte[] b) {
		bytes = b;
	}
	
	/**
	 * bytes is always null at this point, so a new 16-byte array is made; the list must hold at
	 * least 16 entries.
	 */
	public ClassId(int[] bytelist) {
		if (bytes == null) {
			bytes = new byte[16];
		}
		for (int i=0; i<16; i++)
			bytes[i] = (byte)bytelist[i];
	}
	
	public void setBytes(byte[] b) {
		bytes = b;
	}

	
	public String toString() {
		byte[] b = toCanonicalBytes();
		int i = 0;
		byte[] sub = new byte[4];
		System.arraycopy(b, i, sub, 0, sub.length);
		i += sub.length;
		String s = toHex(sub);
		
		while (i < 10) {
			sub = new byte[2];
			System.arraycopy(b, i, sub, 0, sub.length);
			i += sub.length;
			String s1 = toHex(sub);
			s = new StringBuffer().append(s).append("-").append(s1).toString();
		}
		
		sub = new byte[6];
		System.arraycopy(b, i, sub, 0, sub.length);
		String s1 = toHex(sub);
		return new StringBuffer().append(s).append("-").append(s1).toString();

	}
	
	public byte[] getBytes() {
		return bytes;
	}
	
	/**
	 * Raw bytes 00 01 .. 0F come out as 03 02 01 00 05 04 07 06 08 09 .. 0F.
	 */
	public byte[] toCanonicalBytes() {
		byte b[] = new byte[16];
		
		int j = 0;
		for (int i=3; i>=0; i--) {
			b[i] = bytes[j++];
		}
		for (int i=5; i>=4; i--) {
			b[i] = bytes[j++];
		}
		for (int i=7; i>=6; i--) {
			b[i] = bytes[j++];
		}
		for (int i=8; i<=9; i++) {
			b[i] = bytes[j++];
		}
		for (int i=10; i<=15; i++) {
			b[i] = bytes[j++];
		}
		return b;	
	}

	public static String toHex(byte b[]) {
		if (b == null)
			return null;
		if (b.length <= 0)
			return null;
			
		String hexDigits[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",	"A", "B", "C", "D", "E", "F"};
		StringBuffer buf = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			byte a = b[i];
			buf.append(hexDigits[(a >>> 4) & 0x0f]);
			buf.append(hexDigits[a & 0x0f]);
		}

		return new String(buf);
	}


	/**
	 * Compares the first 16 raw bytes, so both arrays need at least 16 entries.
	 */
	public boolean isSameAs(ClassId other){
		
		byte[] otherBytes = other.getBytes();
		for(int i=0;i<16; ++i){
			if(bytes[i] != otherBytes[i]){
				return false;
			}
		}
		return true;
	}
	
}
