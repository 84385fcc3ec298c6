/*
 * Tests CompoundFileReader's entry points (main, parse, open, openPath and readStorage) on the
 * withObjectPool fixture. They also test Storage lookups and EntryStream reading with seek, skip,
 * mark and reset. StorageWriter, LongList and CompoundHeader are covered too. Trees from the
 * different entry points are compared as SampleFiles.describe lists. checkStream is shared with
 * FileSectorStreamTest, so the disk-backed reader meets the same stream checks.
 */
package com.tf.ole.compound;

import static com.tf.ole.SampleFiles.*;
import static org.junit.Assert.*;

import com.tf.ole.property.PropertySetHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompoundFileReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsEveryEntryAndEachEntryPointReadsTheSameTree() throws Exception {
		byte[] data = withObjectPool();
		File file = write(tmp.newFile("pool.doc"), data);
		// Each entry is expected on standard output as a line "stream: name" ending with the
		// platform line separator.
		String out = run(() -> CompoundFileReader.main(new String[] { file.getPath() }))[0];
		for (String name : new String[] { "ObjectPool", OBJECT, "_9", "Contents", "\001CompObj", "\003OCXNAME",
				"_2", "Data", "WordDocument", "Small" }) {
			assertTrue(name, out.contains("stream: " + name + System.lineSeparator()));
		}
		// 13 lines: 4 storages (ObjectPool, the object, _9 and _2) and 9 streams (4 in the object,
		// Contents, 2 in _2, WordDocument and Small).
		assertEquals(13, describe(CompoundFileReader.parse(data)).size());
		assertEquals(describe(CompoundFileReader.parse(data)), describe(CompoundFileReader.open(file)));
		assertEquals(describe(CompoundFileReader.parse(data)), describe(CompoundFileReader.openPath(file.getPath())));
		assertEquals(describe(CompoundFileReader.parse(data)),
				describe(CompoundFileReader.readStorage(new ByteArrayInputStream(data))));
	}

	@Test(expected = CompoundFileException.class)
	public void bytesThatAreNoCompoundFileAreRefused() throws Exception {
		// Plain text is not a compound file, so parse must throw CompoundFileException.
		CompoundFileReader.parse("not a compound file, just some text".getBytes());
	}

	@Test
	public void storagesListAndFindTheirEntries() throws Exception {
		Storage root = CompoundFileReader.parse(withObjectPool());
		Storage object = root.getStorage("ObjectPool").getStorage(OBJECT);
		assertEquals(new HashSet<Object>(Arrays.asList("\001CompObj", "\001Ole", "\001Ole10Native", "\003OCXNAME", "_9")),
				new HashSet<Object>(Collections.list(object.getChildNames())));
		// Five children: four streams and _9.
		assertEquals(5, Collections.list(object.getChildren()).size());
		assertTrue(object.hasChild("_9"));
		// Lookups go one level deep, so Contents under _9 is not found from the object.
		assertFalse(object.hasChild("Contents"));
		assertNull(object.getChild("Contents"));
		assertEquals("64818D10-4F9B-11CF-86EA-00AA00B929E8", object.getClassId().toString());
		// getStorage and getChild must return the same object for _9.
		assertSame(object.getStorage("_9"), object.getChild("_9"));
		// Property set 1 is a PropertySetHandler; set 2 gives null.
		assertTrue(root.getPropertySet(1) instanceof PropertySetHandler);
		assertNull(root.getPropertySet(2));
	}

	@Test
	public void streamsReadWholeInChunksAfterSeekSkipAndReset() throws Exception {
		Storage root = CompoundFileReader.parse(withObjectPool());
		// The 700-byte Contents and the LARGE WordDocument each go through every checkStream
		// pattern.
		checkStream(root.getStorage("ObjectPool").getStorage(OBJECT).getStorage("_9").getChild("Contents"), bytes(700, 3));
		checkStream(root.getChild("WordDocument"), bytes(LARGE, 5));
		EntryStream small = root.getChild("Small");
		small.read(new byte[60]);
		small.close();
		// After a 60-byte read, close rewinds Small, so the next byte is its first: 6, from seed 6
		// at index 0.
		assertEquals(6, small.read());
	}

	/** Reads the stream whole, in chunks, after seek, after skip and after mark and reset. */
	static void checkStream(EntryStream stream, byte[] expected) throws IOException {
		assertEquals(expected.length, stream.getSize());
		byte[] whole = new byte[expected.length];
		// Seeks to 0 first, since an earlier caller may have left the cursor elsewhere.
		stream.seek(0);
		assertEquals(expected.length, stream.read(whole));
		assertArrayEquals(expected, whole);

		stream.seek(0);
		byte[] chunks = new byte[expected.length];
		for (int off = 0; off < chunks.length; off += 100) {
			// Each chunk is 100 bytes or what is left; 700 and 5000 both divide evenly, into 7 and
			// 50 chunks.
			assertEquals(Math.min(100, chunks.length - off), stream.read(chunks, off, Math.min(100, chunks.length - off)));
		}
		assertArrayEquals(expected, chunks);

		stream.seek(600);
		// read returns 0 to 255, so the expected signed byte is masked.
		assertEquals(expected[600] & 0xFF, stream.read());
		stream.seek(10);
		// skip counts from the current position: 10 + 580 = 590.
		stream.skip(580);
		assertEquals(expected[590] & 0xFF, stream.read());
		// After byte 590 is read the cursor is at 591; reset undoes the 80 bytes read after the
		// mark, so 591 comes next.
		stream.mark(0);
		stream.read(new byte[80]);
		stream.reset();
		assertEquals(expected[591] & 0xFF, stream.read());
	}

	@Test
	public void storageWriterMainWritesSampleDoc() throws Exception {
		// main writes sample.doc in the working directory; deleting it first makes the check
		// depend on this run alone.
		new File("sample.doc").delete();
		StorageWriter.main(new String[0]);
		Storage root = CompoundFileReader.openPath("sample.doc");
		Set<Object> names = new HashSet<Object>(Collections.list(root.getChildNames()));
		assertEquals(new HashSet<Object>(Arrays.asList("\001Ole", "Data", "1Table", "\001CompObj", "WordDocument",
				"\005SummaryInformation", "\005DocumentSummaryInformation")), names);
		for (Object name : names) {
			// Each of the seven streams must hold 500 zero bytes.
			assertArrayEquals(new byte[500], readAll(root.getChild((String) name)));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void storageWriterRefusesASecondRootStreamOfTheSameName() throws Exception {
		StorageWriter writer = new StorageWriter(new ByteArrayOutputStream());
		writer.writeRootStream("Small", bytes(10, 0));
		// A second root stream named Small must throw IllegalArgumentException.
		writer.writeRootStream("Small", bytes(10, 1));
	}

	@Test
	public void longListGrowsAgainOnceEmptiedAndTheHeaderCountsSectorsAfterItself() throws Exception {
		LongList list = new LongList();
		for (int i = 0; i < 4; i++) {
			list.add(i);
		}
		// Four adds and four removeFirst calls empty the list in insertion order; a later add must
		// land at index 0 again.
		for (int i = 0; i < 4; i++) {
			assertEquals(i, list.removeFirst());
		}
		list.add(7);
		assertEquals(7, list.get(0));
		// Sector indexes count from after the header; with 512-byte sectors, (1536 - 512) / 512 =
		// 2.
		assertEquals(2, new CompoundHeader(new CompoundFileReader2(withObjectPool())).offsetToSectorIndex(1536));
	}

	@Test
	public void storageWriterKeepsNestingAndBytes() throws Exception {
		Storage root = CompoundFileReader.parse(withObjectPool());
		Storage object = root.getStorage("ObjectPool").getStorage(OBJECT);
		assertArrayEquals(bytes(300, 2), readAll(object.getChild("\001Ole10Native")));
		assertArrayEquals(compObj(PROG_ID), readAll(object.getChild("\001CompObj")));
		// Data under _2 is LARGE bytes from seed 4.
		assertArrayEquals(bytes(LARGE, 4), readAll(root.getStorage("ObjectPool").getStorage("_2").getChild("Data")));
		assertArrayEquals(bytes(100, 6), readAll(root.getChild("Small")));
		// ObjectPool holds exactly the two objects, _1163859326 and _2.
		assertEquals(2, Collections.list(root.getStorage("ObjectPool").getChildNames()).size());
	}
}
