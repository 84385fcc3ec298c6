package com.tf.ole.compatibility;

import static com.tf.ole.SampleFiles.*;
import static org.junit.Assert.*;

import com.tf.ole.compound.CompoundFileReader;
import com.tf.ole.compound.DirectoryRecord;
import com.tf.ole.compound.EntryStream;
import com.tf.ole.compound.Storage;
import com.tf.ole.compound.StorageWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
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
		String out = run(() -> ObjectPool.main(new String[] { file.getPath() }))[0];
		assertTrue(out, out.contains("ObjectId : " + OBJECT + "\nclsid : 64818D10-4F9B-11CF-86EA-00AA00B929E8\n"
				+ "progId : " + PROG_ID + "\nocxName : " + OCX_NAME + "\n"));
		assertTrue(out, out.contains("ObjectId : _2\nclsid : 00000000-0000-0000-0000-000000000000\nprogId : Paint.Picture\n"));
	}

	@Test
	public void mainSaysWhenTheFileHasNoObjectPool() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StorageWriter writer = new StorageWriter(bytes);
		writer.writeRootStream("WordDocument", bytes(10, 0));
		writer.close2();
		File file = write(tmp.newFile("plain.doc"), bytes.toByteArray());
		String[] printed = run(() -> ObjectPool.main(new String[] { file.getPath() }));
		assertEquals("", printed[0]);
		assertTrue(printed[1], printed[1].contains("OleConversionException: This file has no embedded ole object."));
	}
}
