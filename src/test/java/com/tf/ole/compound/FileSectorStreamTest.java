/*
 * Runs the tree, stream and object checks against CompoundFileReader2, which reads the fixture
 * from a file on disk, and compares the results with the in-memory parse. It also checks that two
 * streams of one file keep their own positions when reads alternate, and that reads and skips past
 * the end stop at the stream size. A last test checks that reset without a mark goes back to the
 * start.
 */
package com.tf.ole.compound;

import static com.tf.ole.SampleFiles.*;
import static org.junit.Assert.*;

import com.tf.ole.compatibility.ObjectPool;
import com.tf.ole.compatibility.OleConversion;
import com.tf.ole.compatibility.PoolElement;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSectorStreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Storage openOnDisk() throws Exception {
		File file = write(tmp.newFile("pool.doc"), withObjectPool());
		// getRoot gives the root storage, read from the file.
		return new CompoundFileReader2(file).getRoot();
	}

	@Test
	public void diskReaderGivesTheTreeStreamsAndObjectsOfTheFile() throws Exception {
		Storage root = openOnDisk();
		assertEquals(describe(CompoundFileReader.parse(withObjectPool())), describe(root));
		CompoundFileReaderTest.checkStream(root.getStorage("ObjectPool").getStorage(OBJECT).getStorage("_9").getChild("Contents"),
				bytes(700, 3));
		CompoundFileReaderTest.checkStream(root.getChild("WordDocument"), bytes(LARGE, 5));

		Storage object = root.getStorage("ObjectPool").getStorage(OBJECT);
		assertEquals(PROG_ID, OleConversion.getProgId(object));
		assertEquals(OCX_NAME, OleConversion.getOcxName(object));
		// An ObjectPool built from the disk root must find both objects.
		ObjectPool pool = new ObjectPool(root);
		assertEquals(2, pool.size());
		assertEquals("Paint.Picture", ((PoolElement) pool.getEntry("_2")).getStringData());
	}

	@Test
	public void eachStreamReadsItsOwnBytesFromItsOwnCursor() throws Exception {
		Storage root = openOnDisk();
		EntryStream large = root.getChild("WordDocument");
		EntryStream small = root.getChild("Small");
		byte[] a = new byte[LARGE], b = new byte[100];
		// Alternates 50-byte reads of WordDocument with a 1-byte and a 9-byte read of Small; ten
		// rounds fill 500 and 100 bytes.
		for (int i = 0; i < 10; i++) {
			large.read(a, i * 50, 50);
			b[i * 10] = (byte) small.read();
			small.read(b, i * 10 + 1, 9);
		}
		// One call reads the remaining 4500 bytes.
		large.read(a, 500, LARGE - 500);
		assertArrayEquals(bytes(LARGE, 5), a);
		assertArrayEquals(bytes(100, 6), b);
	}

	@Test
	public void readsAndSkipsPastTheEndStopThereAtALogicalPosition() throws Exception {
		for (Storage root : new Storage[] { openOnDisk(), CompoundFileReader.parse(withObjectPool()) }) {
			// Asking for 200 bytes of the 100-byte stream gives 100.
			assertEquals(100, root.getChild("Small").read(new byte[200]));
			EntryStream large = root.getChild("WordDocument");
			large.read(new byte[10]);
			long position = large.getPosition();
			// After the first 10 bytes, a read of LARGE returns 4990 and leaves the position at
			// 5000, not beyond it.
			assertEquals(LARGE - 10, large.read(new byte[LARGE], 0, LARGE));
			assertEquals(LARGE, large.getPosition());
			large.seek(position);
			// skip stops at the end in the same way and reports 4990.
			assertEquals(LARGE - 10, large.skip(LARGE));
			assertEquals(LARGE, large.getPosition());
			large.seek(position);
			// Seeking back to 10 must still give byte 10.
			assertEquals(bytes(LARGE, 5)[10] & 0xFF, large.read());
		}
	}

	@Test
	public void resetWithoutMarkGoesBackToTheStart() throws Exception {
		EntryStream small = openOnDisk().getChild("Small");
		small.skip(30);
		// With no mark, reset returns to 0 after the 30-byte skip, so all 100 bytes read back.
		small.reset();
		byte[] b = new byte[100];
		assertEquals(100, small.read(b));
		assertArrayEquals(bytes(100, 6), b);
	}
}
