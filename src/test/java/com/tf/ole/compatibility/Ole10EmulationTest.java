/*
 * Tests Ole10Emulation and OleConversion on the fixture's _1163859326 object. The tests convert
 * the storage to an OLE 1.0 stream and to hex text and back, wrap native data that is not a
 * compound file, and read the type name. They also check hex conversions, file round trips, and
 * the writing of storages with nested sub-storages. Most checks compare SampleFiles.describe of
 * the source storage with that of the rebuilt one.
 */
package com.tf.ole.compatibility;

import static com.tf.ole.SampleFiles.*;
import static org.junit.Assert.*;

import com.tf.ole.compound.CompoundFileReader;
import com.tf.ole.compound.DirectoryRecord;
import com.tf.ole.compound.Storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Ole10EmulationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Storage object() throws Exception {
		// Parses a fresh fixture on each call and returns the object storage.
		return CompoundFileReader.parse(withObjectPool()).getStorage("ObjectPool").getStorage(OBJECT);
	}

	@Test
	public void mainWritesHexTextThatGivesTheObjectBack() throws Exception {
		File file = write(tmp.newFile("object.doc"), withObjectPool());
		// main is expected to write object.doc.txt in the working directory, not beside the input;
		// deleting it first keeps a file left by an earlier run from passing the check.
		File text = new File("object.doc.txt");
		text.delete();
		Ole10Emulation.main(new String[] { file.getPath() });
		Storage back = OleConversion.storageFromHex(OleConversion.readFile(text));
		assertEquals(describe(object()), describe(back));
		// Contents must stay inside _9 rather than move up to the object.
		assertTrue(back.getStorage("_9").hasChild("Contents"));
	}

	@Test
	public void objectStorageRoundTripsThroughOleStreamAndHexText() throws Exception {
		Storage object = object();
		String hex = OleConversion.storageToHexString(object);
		assertEquals(describe(object), describe(OleConversion.storageFromHex(hex)));
		// Storage to OLE stream record to bytes, then back through bytesToStorage.
		byte[] ole = Ole10Emulation.oleStreamToBytes(Ole10Emulation.storageToOleStream(object));
		assertEquals(describe(object), describe(Ole10Emulation.bytesToStorage(ole)));
		// decodeStorage takes the hex text of those OLE stream bytes.
		assertEquals(describe(object), describe(Ole10Emulation.decodeStorage(OleConversion.bytesToHexString(ole))));
		// The type name read from the OLE stream bytes, and from the hex text below, is the
		// CompObj prog id.
		assertEquals(PROG_ID, Ole10Emulation.readTypeName(ole));
		assertEquals(PROG_ID, Ole10Emulation.readHexString(hex));
	}

	@Test
	public void nativeDataThatIsNoCompoundFileIsWrappedWithCompObjAndOle() throws Exception {
		PropertyEntry entry = new PropertyEntry();
		entry.oleVersion = Ole10Emulation.STREAM_VERSION;
		entry.formatId = 2;
		entry.className = "Package";
		// "Package" has 7 characters, so the length counting its terminating byte is 8.
		entry.classNameLength = 8;
		// The 50 data bytes are a plain pattern that is not a compound file, so they must be
		// wrapped.
		entry.data = bytes(50, 7);
		entry.dataSize = 50;
		Storage storage = Ole10Emulation.bytesToStorage(Ole10Emulation.oleStreamToBytes(entry));
		assertEquals(new HashSet<Object>(Arrays.asList("\001Ole10Native", "\001CompObj", "\001Ole")),
				new HashSet<Object>(Collections.list(storage.getChildNames())));
		// The first byte read back is 50, the data size, not 7, the first data byte, so
		// \001Ole10Native begins with the size.
		assertEquals(50, readAll(storage.getChild("\001Ole10Native"))[0]);
		// The class name of the record becomes the prog id of the wrapped storage.
		assertEquals("Package", OleConversion.getProgId(storage));
	}

	@Test
	public void poolElementConvertsBetweenStorageAndHexText() throws Exception {
		Storage object = object();
		PoolElement element = new PoolElement(object);
		String hex = element.getTextValue(PoolElement.KIND_HTEXT);
		PoolElement text = new PoolElement(hex, PoolElement.KIND_HTEXT);
		assertEquals(describe(object), describe(text.getStorageValue()));
		assertEquals(PROG_ID, text.getStringData());
		try {
			// Asking a storage-built element for KIND_OBJECT text must throw OleStreamException.
			element.getTextValue(PoolElement.KIND_OBJECT);
			fail();
		} catch (OleStreamException expected) {
		}
		try {
			// An element built with FORMAT_OBJECT must not give a storage back.
			new PoolElement(object, PoolElement.FORMAT_OBJECT).getStorageValue();
			fail();
		} catch (OleStreamException expected) {
		}
	}

	@Test
	public void hexTextSurvivesFilesAndConversions() throws Exception {
		String hex = OleConversion.storageToHexString(object());
		File file = tmp.newFile("object.txt");
		OleConversion.writeFile(file, hex);
		assertEquals(hex, OleConversion.readFile(file));
		byte[] all = bytes(256, 0);
		// i*31 with odd 31 runs through all 256 byte values once, so every value is tested.
		assertArrayEquals(all, OleConversion.hexStringToBytes(OleConversion.bytesToHexString(all)));
		// Two upper-case hex digits per byte, with negatives taken unsigned: -1 gives FF and -128
		// gives 80.
		assertEquals("00FF7F80", OleConversion.bytesToHexString(new byte[] { 0, -1, 127, -128 }));
	}

	@Test
	public void secondRecordStopsAfterFormatIdZero() throws Exception {
		byte[] ole = Ole10Emulation.oleStreamToBytes(Ole10Emulation.storageToOleStream(object()));
		// The stream and its byte count go in; the records come back in stream order.
		PropertyEntry[] records = Ole10Emulation.readOleStreams(new ByteArrayInputStream(ole), ole.length);
		assertEquals(Ole10Emulation.STREAM_VERSION, records[1].oleVersion);
		// The second record has the same version and format id 0; the test name ties reading's
		// stop to it.
		assertEquals(0, records[1].formatId);
	}

	@Test
	public void compoundFileSignatureIsRecognised() throws Exception {
		// The fixture's first 8 bytes, read as a string, must equal signature.
		assertEquals(Ole10Emulation.signature, Ole10Emulation.readAnsiString(withObjectPool(), 8));
	}

	@Test
	public void addCompoundEntriesHandsTheEmbeddedEntriesToTheParent() throws Exception {
		byte[] data = withObjectPool();
		Storage parent = new Storage(new DirectoryRecord("TEMP", 1));
		// The fixture's root entries become parent's children, so parent describes like the whole
		// parsed file.
		Ole10Emulation.addCompoundEntries(parent, data, data.length);
		assertEquals(describe(CompoundFileReader.parse(data)), describe(parent));
	}

	@Test
	public void writeStorageKeepsSubStoragesNested() throws Exception {
		// storageToBytes with a null second argument gives bytes that CompoundFileReader can
		// parse.
		Storage back = CompoundFileReader.parse(Ole10Emulation.storageToBytes(object(), null));
		assertArrayEquals(bytes(700, 3), readAll(back.getStorage("_9").getChild("Contents")));
		// Contents must stay under _9 and not appear at the top level.
		assertFalse(back.hasChild("Contents"));
	}
}
