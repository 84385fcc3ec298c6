/*
 * Holds one string read from an entry stream. The constructor rewinds the stream, reads its full
 * size as a string through StreamHelper, and closes it even if reading fails.
 */
package com.tf.ole.compatibility;

import com.tf.ole.compound.EntryStream;
import com.tf.ole.helper.StreamHelper;

import java.io.IOException;

public class StringRecord {
	String name = null;

	public StringRecord(EntryStream stream) throws Exception {
		stream.reset();
		try {
			read(stream);
		} finally {
			stream.close();
		}
	}

	public void read(EntryStream stream) throws IOException {
		name = StreamHelper.readString(stream, stream.getSize());
	}

	public String getName() {
		return name;
	}

}
