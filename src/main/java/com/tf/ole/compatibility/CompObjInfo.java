/*
 * Parses and rebuilds the byte layout of a CompObj stream. read skips a 12-byte header, takes 16
 * CLSID bytes and then three length-prefixed strings through StreamHelper. toBytes writes a fixed
 * 12-byte header, the same CLSID and strings, and a fixed 4-byte tail. The version, byte order and
 * reserved fields are never set by read, and toBytes does not use them.
 */
package com.tf.ole.compatibility;

import com.tf.ole.compound.EntryStream;
import com.tf.ole.helper.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompObjInfo {
	public int majorVersion = 0x01;
	public int byteOrder = 0xfffe;
	public int formatVersion = 0x0a03;
	public long reserved = 0xffffffff;

	public int[] clsid = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public int ansiLength = 0;
	public String ansiName = null;

	public int unicodeLength = 0;
	public String unicodeName = null;

	public int extraLength = 0;
	public String extra = null;

	byte[] cachedBytes = null;

	public CompObjInfo() {
	}

	/**
	 * Rewinds the stream first so an earlier read position does not matter, and closes it even
	 * when read throws.
	 */
	public CompObjInfo(EntryStream stream) throws Exception {
		stream.reset();
		try {
			read(stream);
		} finally {
			stream.close();
		}
	}

	public void read(EntryStream stream) throws IOException {
		stream.skip(12);

		for (int i = 0; i < 16; ++i) {
			clsid[i] = stream.read();
		}

		ansiLength = StreamHelper.readNumber(stream);
		ansiName = StreamHelper.readString(stream, ansiLength);

		unicodeLength = StreamHelper.readNumber(stream);
		// A negative length is replaced by 4, so four bytes are still consumed for the name.
		if (unicodeLength < 0) {
			unicodeLength = 4;
		}
		unicodeName = StreamHelper.readString(stream, unicodeLength);

		extraLength = StreamHelper.readNumber(stream);
		extra = StreamHelper.readString(stream, extraLength);
	}

	/**
	 * Returns true as soon as any of the 16 entries is nonzero; an all-zero CLSID gives false.
	 */
	public boolean hasClsid() {
		for (int i = 0; i < 16; i++) {
			if (clsid[i] != 0) {
				return true;
			}
		}
		return false;
	}

	public int[] getClsid() {
		return clsid;
	}

	public String getAnsiName() {
		return ansiName;
	}

	public String getUnicodeName() {
		return unicodeName;
	}

	public String getExtra() {
		return extra;
	}

	public byte[] toBytes() {
		if (cachedBytes == null) {
			cachedBytes = new byte[77];
		}

		int[] header = { 0x01, 0x00, 0xfe, 0xff, 0x03, 0x0a, 0x00, 0x00, 0xff,
				0xff, 0xff, 0xff };
		int[] tail = { 0xf4, 0x39, 0xb2, 0x71 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < header.length; ++i) {
			out.write(header[i]);
		}
		for (int i = 0; i < 16; ++i) {
			out.write(clsid[i]);
		}
		// A failing write is only printed, so the returned bytes may stop partway and still get
		// the tail.
		try {
			StreamHelper.writeNumber(out, ansiLength);
			StreamHelper.writeString(out, ansiName);
			StreamHelper.writeNumber(out, unicodeLength);
			StreamHelper.writeString(out, unicodeName);
			StreamHelper.writeNumber(out, extraLength);
			StreamHelper.writeString(out, extra);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < tail.length; ++i) {
			out.write(tail[i]);
		}

		return out.toByteArray();
	}

}
