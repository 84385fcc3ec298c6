package com.tf.ole.compound;

import java.io.IOException;

import org.apache.poi.poifs.filesystem.POIFSWriterEvent;
import org.apache.poi.poifs.filesystem.POIFSWriterListener;

class StreamWriterListener implements POIFSWriterListener {
	private final StorageWriter storageWriter;
	private byte[] data;

	/**
	 * Constructs a listener that writes the given data to the stream.
	 *
	 * @param storageWriter
	 *            the owning writer
	 * @param data
	 *            the data to be written
	 */
	public StreamWriterListener(StorageWriter storageWriter, byte[] data) {

		this.storageWriter = storageWriter;
		this.data = data;
	}

	public void processPOIFSWriterEvent(final POIFSWriterEvent event) {

		try {
			event.getStream().write(this.data);
		} catch (IOException ex) {
			RuntimeException ex2 = new RuntimeException(ex.getMessage());
			ex2.initCause(ex);
			throw ex2;
		}

	}
}
