/*
 * Little-endian numbers and single-byte strings read from and written to the streams of OLE
 * records (\001CompObj, \003OCXNAME, OLE 1.0 streams). A stream that ends early gives
 * EOFException.
 */
package com.tf.ole.helper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {

	public static int readNumber(InputStream in) throws IOException {
		return ByteArrayUtil.getInt(readBytes(in, 4), 0);
	}

	/**
	 * Reads len bytes, each as one character; zero bytes are skipped, as in
	 * CompoundFileReader2.readString.
	 */
	public static String readString(InputStream in, long len) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (long i = 0; i < len; i++) {
			int n = in.read();
			if (n == -1) {
				throw new EOFException();
			}
			if (n != 0) {
				sb.append((char) n);
			}
		}
		return sb.toString();
	}

	public static byte[] readBytes(InputStream in, long len) throws IOException {
		byte[] b = new byte[(int) len];
		int read = 0;
		while (read < b.length) {
			int n = in.read(b, read, b.length - read);
			if (n <= 0) {
				throw new EOFException();
			}
			read += n;
		}
		return b;
	}

	public static void writeNumber(OutputStream out, long value) throws IOException {
		byte[] b = new byte[4];
		ByteArrayUtil.putInt(b, 0, (int) value);
		out.write(b);
	}

	/**
	 * Writes each character as one byte and a terminating zero, so length() + 1 bytes.
	 */
	public static void writeString(OutputStream out, String value) throws IOException {
		for (int i = 0; i < value.length(); i++) {
			out.write(value.charAt(i));
		}
		out.write(0);
	}
}
