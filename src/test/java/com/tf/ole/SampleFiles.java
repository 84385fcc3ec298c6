/*
 * Builds the compound-file bytes the tests read, from seeded byte patterns, CompObj records and
 * OCX names written through StorageWriter. It also has helpers to save bytes to a file, to list a
 * storage tree as comparable text, to read whole streams, and to capture console output.
 * withObjectPool is the shared fixture. describe and readAll are how the tests compare two trees
 * stream by stream, since describe hashes each stream's contents as readAll returns them.
 */
package com.tf.ole;

import com.tf.ole.compatibility.CompObjInfo;
import com.tf.ole.compound.ClassId;
import com.tf.ole.compound.EntryStream;
import com.tf.ole.compound.Storage;
import com.tf.ole.compound.StorageWriter;
import com.tf.ole.helper.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Compound files for the tests, written with StorageWriter: ObjectPool/_1163859326 (class id
 * OBJECT_CLSID) holds \001CompObj, \001Ole, \001Ole10Native, \003OCXNAME and _9/Contents;
 * ObjectPool/_2 holds \001CompObj and a LARGE stream; the root holds WordDocument (LARGE)
 * and Small.
 */
public class SampleFiles {

	public static final String OBJECT = "_1163859326";
	public static final String PROG_ID = "Forms.CommandButton.1";
	public static final String OCX_NAME = "CommandButton1";
	public static final ClassId OBJECT_CLSID = new ClassId(ClassId.otherClassId);
	/**
	 * Size of the Data stream under _2 and of WordDocument; the tests also use it as a read length
	 * and as the expected end position.
	 */
	public static final int LARGE = 5000;

	public static byte[] bytes(int length, int seed) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			// Each byte is i*31+seed cut to 8 bits, so different seeds give different streams;
			// e.g. seed 6 gives 6, 37, 68, 99, then 130, stored as -126.
			b[i] = (byte) (i * 31 + seed);
		}
		return b;
	}

	public static byte[] compObj(String progId) {
		CompObjInfo info = new CompObjInfo();
		// Each length is the name plus one terminating byte; Forms.CommandButton.1 has 21
		// characters, so 22.
		info.ansiLength = info.unicodeLength = info.extraLength = progId.length() + 1;
		// The same string fills the ANSI name, the Unicode name and the extra field.
		info.ansiName = info.unicodeName = info.extra = progId;
		return info.toBytes();
	}

	public static byte[] ocxName(String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The name's bytes plus a zero, so CommandButton1 gives 15 bytes.
		StreamHelper.writeString(out, name);
		return out.toByteArray();
	}

	public static byte[] withObjectPool() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StorageWriter writer = new StorageWriter(out);
		// The returned handle is the parent argument of the object and _2 calls below.
		int pool = writer.createStoragePath("Root Entry/ObjectPool");
		// Only this object is given a class id; _2 is created without one.
		int object = writer.createChildStorageWithClsid(pool, OBJECT, OBJECT_CLSID);
		writer.writeStream(object, "\001CompObj", compObj(PROG_ID));
		writer.writeStream(object, "\001Ole", bytes(20, 1));
		writer.writeStream(object, "\001Ole10Native", bytes(300, 2));
		writer.writeStream(object, "\003OCXNAME", ocxName(OCX_NAME));
		// _9 nests under the object, so Contents lies two storages down and is not one of the
		// object's own children.
		int sub = writer.createChildStorage(object, "_9");
		writer.writeStream(sub, "Contents", bytes(700, 3));
		int second = writer.createChildStorage(pool, "_2");
		writer.writeStream(second, "\001CompObj", compObj("Paint.Picture"));
		writer.writeStream(second, "Data", bytes(LARGE, 4));
		writer.writeRootStream("WordDocument", bytes(LARGE, 5));
		writer.writeRootStream("Small", bytes(100, 6));
		// toByteArray follows close, the last writer call, so the bytes include whatever the
		// writer emits when it closes.
		writer.close();
		return out.toByteArray();
	}

	public static File write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** Sorted lines "path size hash" for each stream and "path/" for each storage. */
	public static List<String> describe(Storage storage) throws IOException {
		List<String> lines = new ArrayList<String>();
		describe(storage, "", lines);
		// Sorting removes any dependence on the order getChildren yields entries, so two trees
		// compare equal with assertEquals.
		Collections.sort(lines);
		return lines;
	}

	private static void describe(Storage storage, String path, List<String> lines) throws IOException {
		for (Enumeration e = storage.getChildren(); e.hasMoreElements();) {
			EntryStream entry = (EntryStream) e.nextElement();
			// Paths start with a slash and join names with slashes, e.g. /ObjectPool/_2/Data.
			String name = path + "/" + entry.getName();
			if (entry instanceof Storage) {
				// A trailing slash marks a storage; the storage is listed before the recursion, so
				// every level appears.
				lines.add(name + "/");
				describe((Storage) entry, name, lines);
			} else {
				// Size plus Arrays.hashCode catches changed bytes without printing whole streams;
				// equal hashes make equal bytes likely but not certain.
				lines.add(name + " " + entry.getSize() + " " + Arrays.hashCode(readAll(entry)));
			}
		}
	}

	/** The whole stream, read from its start; the cursor is left at the start. */
	public static byte[] readAll(EntryStream entry) throws IOException {
		byte[] b = new byte[entry.getSize()];
		// An empty stream skips seek and read and gives a zero-length array.
		if (b.length > 0) {
			entry.seek(0);
			entry.read(b);
			// Seeking back to 0 leaves the stream ready for the next caller to read from its
			// start.
			entry.seek(0);
		}
		return b;
	}

	/** What the command prints to standard output and standard error. */
	public static String[] run(Runnable command) {
		// The real streams are saved first, so the finally block restores them even if the command
		// throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes));
		System.setErr(new PrintStream(errBytes));
		try {
			command.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Both are decoded with the platform default charset, the one the PrintStreams encoded
		// with.
		return new String[] { outBytes.toString(), errBytes.toString() };
	}
}
