/*
 * Stand-in for the WMF writer's metafile (com.pietjonas.wmfwriter2d), which no package registry
 * serves. It collects the records that WMFGraphics2D adds and writes them as a plain Windows
 * metafile: the 18-byte header, the records, and the end record. Nothing else of the original
 * writer is rebuilt.
 */
package com.pietjonas.wmfwriter2d;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WMF {

	static final int META_EOF = 0x0000;
	static final int META_POLYGON = 0x0324;
	static final int META_POLYLINE = 0x0325;
	static final int META_TEXTOUT = 0x0521;

	/** Each record as 16-bit words: size (two words), function, parameters. */
	private final List<short[]> records = new ArrayList<short[]>();

	void addRecord(int function, short[] params) {
		short[] record = new short[3 + params.length];
		record[0] = (short) record.length;
		record[1] = (short) (record.length >>> 16);
		record[2] = (short) function;
		System.arraycopy(params, 0, record, 3, params.length);
		records.add(record);
	}

	public void writeWMF(OutputStream out) throws IOException {
		short[] end = { 3, 0, META_EOF };
		int size = 9 + end.length;
		int maxRecord = end.length;
		for (short[] record : records) {
			size += record.length;
			maxRecord = Math.max(maxRecord, record.length);
		}
		// header: memory metafile, 9-word header, version 3.0, size and largest record in words
		short[] header = { 1, 9, 0x0300, (short) size, (short) (size >>> 16), 0, (short) maxRecord,
				(short) (maxRecord >>> 16), 0 };
		writeWords(out, header);
		for (short[] record : records) {
			writeWords(out, record);
		}
		writeWords(out, end);
	}

	private static void writeWords(OutputStream out, short[] words) throws IOException {
		for (short word : words) {
			out.write(word & 0xFF);
			out.write((word >>> 8) & 0xFF);
		}
	}
}
