/*
 * Tests ObjectPool and PoolElement on the withObjectPool fixture. They cover the main listing, hex
 * text written to a file and loaded back, key handling, and the hex text of an object read through
 * each reader. Round trips are checked by comparing keys, string data, child names and stream
 * bytes, or SampleFiles.describe output, of the source and of the rebuilt pool.
 */
package com.tf.ole.compatibility;

import static com.tf.ole.SampleFiles.*;
import static org.junit.Assert.*;

import com.tf.ole.compound.CompoundFileReader;
import com.tf.ole.compound.CompoundFileReader2;
import com.tf.ole.compound.DirectoryRecord;
import com.tf.ole.compound.EntryStream;
import com.tf.ole.compound.Storage;
import com.tf.ole.compound.StorageWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjectPoolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainListsEachObjectWithClassIdProgIdAndOcxName() throws Exception {
		File file = write(tmp.newFile("pool.doc"), withObjectPool());
		// run captures the console; index 0 is standard output.
		String out = run(() -> ObjectPool.main(new String[] { file.getPath() }))[0];
		// Expects ObjectId, clsid, progId and ocxName in that order, one per line, with the class
		// id in dashed hex groups.
		assertTrue(out, out.contains("ObjectId : " + OBJECT + "\nclsid : 64818D10-4F9B-11CF-86EA-00AA00B929E8\n"
				+ "progId : " + PROG_ID + "\nocxName : " + OCX_NAME + "\n"));
		// _2 was written without a class id or a \003OCXNAME stream, so its expected block stops
		// after progId.
		assertTrue(out, out.contains("ObjectId : _2\nclsid : 00000000-0000-0000-0000-000000000000\nprogId : Paint.Picture\n"));
	}

	@Test
	public void mainSaysWhenTheFileHasNoObjectPool() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StorageWriter writer = new StorageWriter(bytes);
		writer.writeRootStream("WordDocument", bytes(10, 0));
		writer.close();
		File file = write(tmp.newFile("plain.doc"), bytes.toByteArray());
		String[] printed = run(() -> ObjectPool.main(new String[] { file.getPath() }));
		// Nothing goes to standard output; the exception text is expected on standard error.
		assertEquals("", printed[0]);
		assertTrue(printed[1], printed[1].contains("OleConversionException: This file has no embedded ole object."));
	}

	private static ObjectPool filePool() throws Exception {
		// Each call parses a fresh fixture, so one test's changes to a pool never reach another.
		return new ObjectPool(CompoundFileReader.parse(withObjectPool()));
	}

	@Test
	public void encodedTextLoadsBackIntoAnObjectPool() throws Exception {
		ObjectPool pool = filePool();
		File file = tmp.newFile("pool.txt");
		// The hex text goes through a file before it is loaded, which covers writeFile and
		// readFile as well.
		OleConversion.writeFile(file, pool.toHexString());
		ObjectPool back = new ObjectPool(OleConversion.readFile(file), ObjectPool.MODE_FILE);
		// Encodes the pool that was loaded from text and loads it again, so pools built from text
		// must encode too.
		ObjectPool again = new ObjectPool(back.toHexString(), ObjectPool.MODE_FILE);
		// Keys are compared as sets because the order of the enumeration is not asserted.
		assertEquals(new HashSet<Object>(Collections.list(pool.keys())), new HashSet<Object>(Collections.list(back.keys())));
		for (Enumeration e = pool.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			PoolElement expected = (PoolElement) pool.getEntry(key), actual = (PoolElement) back.getEntry(key);
			assertEquals(expected.getStringData(), actual.getStringData());
			// For the class id, the test checks only that it is present after loading.
			assertNotNull(actual.getClsid());
			assertEquals(expected.getStringData(), ((PoolElement) again.getEntry(key)).getStringData());
			Storage object = expected.getStorageValue();
			assertEquals(new HashSet<Object>(Collections.list(object.getChildNames())),
					new HashSet<Object>(Collections.list(actual.getStorageValue().getChildNames())));
			for (Enumeration s = object.getChildren(); s.hasMoreElements();) {
				EntryStream stream = (EntryStream) s.nextElement();
				// Sub-storages such as _9 are skipped here; the child-name comparison already
				// covers them.
				if (!(stream instanceof Storage)) {
					assertArrayEquals(stream.getName(), readAll(stream), readAll(actual.getStorageValue().getChild(stream.getName())));
				}
			}
		}
		// toStorage must give a storage named ObjectPool with one child per key.
		Storage storage = back.toStorage();
		assertEquals(OleConversion.OBJECT_POOL_NAME, storage.getName());
		assertEquals(new HashSet<Object>(Collections.list(back.keys())), new HashSet<Object>(Collections.list(storage.getChildNames())));
	}

	@Test
	public void poolKeepsItsEntriesByKey() throws Exception {
		ObjectPool pool = new ObjectPool();
		assertTrue(pool.isEmpty());
		PoolElement element = new PoolElement("0102", PoolElement.KIND_HTEXT);
		String key = pool.generateKey(element);
		pool.putEntry(key, element);
		// A second call for the same element must give a new key, so one element can be stored
		// under two keys.
		String other = pool.generateKey(element);
		assertNotEquals(key, other);
		pool.putEntry(other, element);
		assertSame(element, pool.getEntry(key));
		// An unknown key gives null rather than an exception.
		assertNull(pool.getEntry("_unknown"));
		assertEquals(2, pool.size());
		assertEquals(2, Collections.list(pool.elements()).size());
		pool.removeEntry(key);
		assertFalse(pool.containsObject(key));
		assertTrue(pool.containsObject(other));
		assertEquals(Collections.singletonList(other), Collections.list(pool.keys()));
		try {
			// Empty text in deprecated mode must throw OleFormatException.
			new ObjectPool("", ObjectPool.MODE_DEPRECATED);
			fail();
		} catch (OleFormatException expected) {
		}
		try {
			// A storage named Other with no children is refused with OleConversionException.
			OleConversion.storageToEncodedString(new Storage(new DirectoryRecord("Other", 1)));
			fail();
		} catch (OleConversionException expected) {
		}
	}

	@Test
	public void elementsStillConvertToHexTextAfterToHexString() throws Exception {
		ObjectPool pool = filePool();
		// Encoding the whole pool first must still leave each element able to produce its own hex
		// text.
		pool.toHexString();
		PoolElement element = (PoolElement) pool.getEntry("_2");
		Storage back = OleConversion.storageFromHex(element.getTextValue(PoolElement.KIND_HTEXT));
		// _2's Data stream, LARGE bytes from seed 4, must survive the element's conversion.
		assertArrayEquals(bytes(LARGE, 4), readAll(back.getChild("Data")));
	}

	@Test
	public void hexTextOfAnObjectFromEachSourceKeepsEveryStream() throws Exception {
		File file = write(tmp.newFile("pool.doc"), withObjectPool());
		Storage expected = CompoundFileReader.parse(withObjectPool()).getStorage("ObjectPool").getStorage("_2");
		// Three sources: the in-memory reader opening the file, the disk-backed
		// CompoundFileReader2, and a pool loaded from hex text.
		for (PoolElement element : new PoolElement[] {
				new PoolElement(CompoundFileReader.open(file).getStorage("ObjectPool").getStorage("_2")),
				new PoolElement(new CompoundFileReader2(file).getRoot().getStorage("ObjectPool").getStorage("_2")),
				(PoolElement) new ObjectPool(filePool().toHexString(), ObjectPool.MODE_FILE).getEntry("_2") }) {
			String hex = element.getTextValue(PoolElement.KIND_HTEXT);
			assertEquals(describe(expected), describe(OleConversion.storageFromHex(hex)));
			// Asking twice must give the same text, so the first conversion changes nothing that
			// the second depends on.
			assertEquals(hex, element.getTextValue(PoolElement.KIND_HTEXT));
		}
	}
}
