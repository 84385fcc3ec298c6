/*
 * Holds four header fields (format, width, height, flags) and serializes them in that order
 * through ByteArrayUtil, either as four 4-byte ints or as four 2-byte shorts. writeInts and
 * writeShorts push those arrays to a stream and do nothing when the stream is null. The CF_
 * constants are the format codes that ThumbnailGenerator and ThumbnailClipData compare against.
 */
package com.tf.ole.property.variant;

import com.tf.ole.helper.ByteArrayUtil;

import java.io.IOException;
import java.io.OutputStream;

public class ImageHeader
{
    public static final int CF_TEXT = 1;

    public static final int CF_BITMAP = 2;

    public static final int CF_METAFILEPICT = 3;

    public static final int CF_SYLK = 4;

    public static final int CF_DIF = 5;

    public static final int CF_TIFF = 6;

    public static final int CF_OEMTEXT = 7;

    public static final int CF_DIB = 8;

	private static final int FIELD_SIZE = 4;

	private int format;
    private int width;
    private int height;
    private int flags;

	public ImageHeader(int format, int width, int height, int flags)
	{
		this.format = format;
		this.width = width;
		this.height = height;
		this.flags = flags;
	}

	public int getFormat()
	{
		return format;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getFlags()
	{
		return flags;
	}

	public byte [] toIntArrayBytes()
	{
		// FIELD_SIZE * 4 gives 16 bytes, with the fields at offsets 0, 4, 8 and 12.
		byte [] result = new byte[FIELD_SIZE * 4];
		int offset = 0;

		ByteArrayUtil.putInt(result, offset, format);

		offset += FIELD_SIZE;
		ByteArrayUtil.putInt(result, offset, width);

		offset += FIELD_SIZE;
		ByteArrayUtil.putInt(result, offset, height);

		offset += FIELD_SIZE;
		ByteArrayUtil.putInt(result, offset, flags);

		return result;
	}

	public byte [] toShortArrayBytes()
	{
		// (FIELD_SIZE >> 1) * 4 gives 8 bytes at offsets 0, 2, 4 and 6. The casts keep only the
		// low 16 bits, so a width of 70000 is stored as 4464.
		byte [] result = new byte[(FIELD_SIZE >> 1) * 4];
		int offset = 0;

		ByteArrayUtil.putShort(result, offset, (short)format);

    offset += FIELD_SIZE >> 1;
		ByteArrayUtil.putShort(result, offset, (short)width);

    offset += FIELD_SIZE >> 1;
		ByteArrayUtil.putShort(result, offset, (short)height);

    offset += FIELD_SIZE >> 1;
		ByteArrayUtil.putShort(result, offset, (short)flags);

		return result;
	}

	public void writeInts(OutputStream output) throws IOException
	{
		if(null != output)
		{
			output.write(toIntArrayBytes());
		}
	}

	public void writeShorts(OutputStream output) throws IOException
	{
		if(null != output)
		{
			output.write(toShortArrayBytes());
		}
	}
}
