/*
 * Holds a Windows clipboard format number with its data bytes, and parse splits a byte range into
 * the little-endian four-byte format and the bytes after it.
 */
package com.tf.ole.property.variant;

import com.tf.ole.helper.ByteArrayUtil;

import java.io.UnsupportedEncodingException;

/**
 * Windows clipboard data: a clipboard format and its bytes, stored as the
 * four-byte format followed by the data.
 */
public class WindowsClipData
{
	private int format;
	/**
	 * Kept as passed in; getData returns this same array.
	 */
	private byte [] data;

	public WindowsClipData(int format, byte [] data)
	{
		this.format = format;
		this.data = data;
	}

	public int getFormat()
	{
		return format;
	}

	public byte [] getData()
	{
		return data;
	}

	public int getDataLength()
	{
		// -1 stands for a null array, so it is told apart from an empty one, which gives 0.
		int result = -1;

		if(null != data)
		{
			result = data.length;
		}

		return result;
	}

	public static final WindowsClipData parse(byte [] bytes, int offset, int length) throws UnsupportedEncodingException
	{
		// The range must hold the four format bytes and lie inside the array; comparing length
		// with bytes.length - offset avoids overflow of offset + length.
		if((null == bytes) || (offset < 0) || (length < 4) || (offset > bytes.length) || (length > bytes.length - offset))
		{
			throw new UnsupportedEncodingException("[WindowsCFData] There are some problems with parameters.");
		}

		// Example: length 10 copies the 6 bytes from offset+4 to offset+9; length 4 gives an empty
		// array.
		byte [] clipData = new byte [length - 4];
		System.arraycopy(bytes, offset + 4, clipData, 0, clipData.length);

		return new WindowsClipData(ByteArrayUtil.getInt(bytes, offset), clipData);
	}
}
