/*
 * Tests the clip data of an OLE property: Windows and Macintosh clips and the empty clip are
 * serialized and parsed back, image headers are written as little-endian ints and shorts, and
 * painted thumbnails are wrapped into clips. The thumbnail test paints the same source twice, once
 * through ThumbnailGenerator and once straight into a metafile, and compares the bytes.
 */
package com.tf.ole.property;

import static com.tf.ole.SampleFiles.bytes;
import static org.junit.Assert.*;

import com.pietjonas.wmfwriter2d.WMF;
import com.pietjonas.wmfwriter2d.WMFGraphics2D;
import com.tf.ole.property.thumbnail.ThumbnailClipData;
import com.tf.ole.property.thumbnail.ThumbnailGenerator;
import com.tf.ole.property.thumbnail.ThumbnailSource;
import com.tf.ole.property.variant.ClipData;
import com.tf.ole.property.variant.IllegalVariantException;
import com.tf.ole.property.variant.ImageHeader;
import com.tf.ole.property.variant.MacClipData;
import com.tf.ole.property.variant.WindowsClipData;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.junit.Test;

public class ClipDataTest {

	@Test
	public void clipDataSerializesAndParsesBack() throws Exception {
		byte[] data = bytes(20, 1);
		byte[] win = new ClipData(ClipData.WINDOWS_CLIPBOARD, new WindowsClipData(3, data)).toByteArray();
		// The twenty data bytes gain twelve bytes of framing, so 20 + 12 = 32.
		assertEquals(32, win.length);
		WindowsClipData parsedWin = (WindowsClipData) ClipData.parse(win, 0, win.length, null).getData();
		assertEquals(3, parsedWin.getFormat());
		assertArrayEquals(data, parsedWin.getData());

		// A null charset and US-ASCII must both carry the four-letter format name through
		// serialize and parse.
		for (String charset : new String[] { null, "US-ASCII" }) {
			byte[] mac = new ClipData(ClipData.MACINTOSH_CLIPBOARD, new MacClipData("PICT", data)).serialize(charset);
			ClipData parsed = ClipData.parse(mac, 0, mac.length, charset);
			assertEquals(ClipData.MACINTOSH_CLIPBOARD, parsed.getType());
			assertEquals("PICT", ((MacClipData) parsed.getData()).getFormat());
			assertArrayEquals(data, ((MacClipData) parsed.getData()).getData());
		}

		byte[] empty = new ClipData(ClipData.NO_FORMAT, null).toByteArray();
		// With no format there is no payload: the first little-endian int is 4 and the next four
		// bytes are zero.
		assertArrayEquals(new byte[] { 4, 0, 0, 0, 0, 0, 0, 0 }, empty);
		assertNull(ClipData.parse(empty, 0, empty.length, null).getData());

		// A first byte of 100 corrupts the parsed clip, and null input must also fail; both are
		// expected as UnsupportedEncodingException.
		win[0] = 100;
		for (byte[] bad : new byte[][] { win, null }) {
			try {
				ClipData.parse(bad, 0, 32, null);
				fail();
			} catch (UnsupportedEncodingException expected) {
			}
		}
	}

	@Test
	public void imageHeaderWritesLittleEndianFields() throws Exception {
		ImageHeader header = new ImageHeader(ImageHeader.CF_DIB, 300, 200, 1);
		// CF_DIB is written as 8, and 300 = 1 * 256 + 44 gives the bytes 44, 1; 200 fits in the
		// low byte.
		byte[] ints = { 8, 0, 0, 0, 44, 1, 0, 0, (byte) 200, 0, 0, 0, 1, 0, 0, 0 };
		byte[] shorts = { 8, 0, 44, 1, (byte) 200, 0, 1, 0 };
		assertArrayEquals(ints, header.toIntArrayBytes());
		assertArrayEquals(shorts, header.toShortArrayBytes());
		// Both writers append to one stream, so the sixteen int bytes come first and the eight
		// short bytes follow.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		header.writeInts(out);
		header.writeShorts(out);
		assertArrayEquals(ints, Arrays.copyOf(out.toByteArray(), 16));
		assertArrayEquals(shorts, Arrays.copyOfRange(out.toByteArray(), 16, 24));
	}

	/**
	 * Paints a line, a filled square and a string at a fixed thumbnail size of 120 by 100, while
	 * the preferred size is chosen per instance.
	 */
	static class Source implements ThumbnailSource {
		Dimension preferred;

		Source(Dimension preferred) {
			this.preferred = preferred;
		}

		public void paint(Graphics2D g2d) {
			g2d.drawLine(10, 20, 30, 40);
			g2d.fillRect(0, 0, 5, 5);
			g2d.drawString("Hi", 2, 50);
		}

		public Dimension getThumbnailSize() {
			return new Dimension(120, 100);
		}

		public Dimension getPreferredSize() {
			return preferred;
		}
	}

	@Test
	public void thumbnailIsAShortImageHeaderAndTheMetafileOfThePainting() throws Exception {
		ClipData thumbnail = ThumbnailGenerator.generate(new Source(new Dimension(240, 200)));
		assertEquals(5, ThumbnailClipData.getFormatId(thumbnail));
		byte[] clip = ThumbnailClipData.getClipBytes(thumbnail);
		// The short header carries the preferred size 240 by 200, not the thumbnail size 120 by
		// 100.
		assertArrayEquals(new byte[] { 8, 0, (byte) 240, 0, (byte) 200, 0, 0, 0 }, Arrays.copyOf(clip, 8));

		WMF wmf = new WMF();
		// Painting the same source into a 120 by 100 metafile must give exactly the clip bytes
		// after the eight-byte header.
		new Source(null).paint(new WMFGraphics2D(wmf, 120, 100));
		ByteArrayOutputStream metafile = new ByteArrayOutputStream();
		wmf.writeWMF(metafile);
		assertArrayEquals(metafile.toByteArray(), Arrays.copyOfRange(clip, 8, clip.length));

		// Without a preferred size no thumbnail is generated.
		assertNull(ThumbnailGenerator.generate(new Source(null)));
		// A Macintosh PICT clip reports format 10; any other Macintosh format or a Windows format
		// 8 clip reports -1.
		assertEquals(10, ThumbnailClipData.getFormatId(new ClipData(ClipData.MACINTOSH_CLIPBOARD, new MacClipData("PICT", clip))));
		assertEquals(-1, ThumbnailClipData.getFormatId(new ClipData(ClipData.MACINTOSH_CLIPBOARD, new MacClipData("TEXT", clip))));
		assertEquals(-1, ThumbnailClipData.getFormatId(new ClipData(ClipData.WINDOWS_CLIPBOARD, new WindowsClipData(8, clip))));
	}

	@Test
	public void illegalVariantNamesTheType() {
		// The message names the type number, its name and the number in sixteen hex digits; the
		// second argument does not appear.
		assertEquals("The variant type 30 (VT_LPSTR, 000000000000001E) is illegal in this context.",
				new IllegalVariantException(30, "text").getMessage());
	}
}
