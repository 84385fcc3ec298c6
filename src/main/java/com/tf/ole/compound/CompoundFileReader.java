/*
 * Static entry points that load a whole compound file into memory and hand the bytes to
 * CompoundFileReader2, whose getRoot supplies the root Storage. open and openPath read a file,
 * parse takes bytes already loaded, dumpStorage prints the tree, and main times opening and
 * dumping the file named by its first argument.
 */
package com.tf.ole.compound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class CompoundFileReader {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Prints child names in insertion order and recurses depth-first into any child that is itself
	 * a Storage.
	 */
	public static void dumpStorage(Storage s) throws IOException {

		Enumeration e = s.getChildNames();
		String name = null;
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			System.out.println("stream: " + name);
			Object obj = s.getChild(name);
			if (obj instanceof Storage) {
				dumpStorage((Storage) obj);
			}
		}
	}

	public static Storage readStorage(InputStream ole) throws CompoundFileException, IOException {
		return parse(readBytes(ole));
	}

	public static Storage open(File f) throws CompoundFileException, IOException {
		InputStream stream = new FileInputStream(f);
		byte[] data = readBytes(stream);

		return new CompoundFileReader2(data).getRoot();
	}

	/**
	 * Copies the stream in 8192-byte chunks until read returns -1, and closes the input stream, also
	 * when a read fails, so callers must not reuse it.
	 */
	public static byte[] readBytes(InputStream stream) throws IOException {
		byte buffer[] = new byte[BUFFER_SIZE];
		int read;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			while ((read = stream.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}
			baos.close();
		} finally {
			stream.close();
		}

		return baos.toByteArray();
	}

	public static Storage parse(byte[] data) throws CompoundFileException, IOException {
		return new CompoundFileReader2(data).getRoot();
	}

	public static Storage openPath(String path) throws Exception {
		return CompoundFileReader.open(new File(path));
	}

	public static void main(String[] args) {

		System.out.println("opening " + args[0]);
		long t0 = System.currentTimeMillis();
		long t1 = 0;
		long t2 = 0;
		Storage root = null;
		try {

			long mem = Runtime.getRuntime().totalMemory();
			System.out.println("[1] just brfore read bytes from file " + mem);
			root = CompoundFileReader.open(new File(args[0]));

			t1 = System.currentTimeMillis() - t0;
			System.out.println("[Old compound file] OpenStorage elapse time : " + t1 + " ms");
			t0 = System.currentTimeMillis();
			CompoundFileReader.dumpStorage(root);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// t2 covers only the dump because t0 was reset after opening; if opening throws, it
		// measures from the start instead.
		t2 = System.currentTimeMillis() - t0;
		System.out.println("[Old compound file] Data process elapse time : " + t2 + " ms");
	}
}
