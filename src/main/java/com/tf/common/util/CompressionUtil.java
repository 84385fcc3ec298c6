/*
 * zlib (deflate) compression of the serialized objects in an encoded object pool.
 */
package com.tf.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Every method is static and builds its streams anew for each call, so calls share no state.
 */
public class CompressionUtil {

	/**
	 * Deflates the whole array into a zlib stream held in memory, header and checksum included.
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(baos);
		out.write(data);
		// Closing finishes the deflater and flushes its last block into baos, so baos is read only
		// after it.
		out.close();
		return baos.toByteArray();
	}

	/**
	 * Reverses compress; input that is not zlib data makes read throw ZipException, an
	 * IOException.
	 */
	public static byte[] decompress(byte[] data) throws IOException {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// Copies in 8192-byte chunks until end of stream, so the inflated size need not be known
		// ahead.
		while ((read = in.read(buffer)) != -1) {
			baos.write(buffer, 0, read);
		}
		in.close();
		return baos.toByteArray();
	}
}
