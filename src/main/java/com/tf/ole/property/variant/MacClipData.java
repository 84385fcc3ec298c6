/*
 * Pairs a format name with its data bytes. parse treats the first 4 bytes as the name, decoding
 * them with the given charset, or with the platform default when the charset is null or
 * unsupported. It copies the remaining length - 4 bytes as data. getDataLength reports -1 when
 * there is no data.
 */
package com.tf.ole.property.variant;

import java.io.UnsupportedEncodingException;

public class MacClipData
{
	private String format;
	private byte [] data;

	public MacClipData(String format, byte [] data)
	{
		this.format = format;
		this.data = data;
	}

	public String getFormat()
	{
		return format;
	}

	public byte [] getData()
	{
		return data;
	}

	public int getDataLength()
	{
		int result = -1;

		if(null != data)
		{
			result = data.length;
		}

		return result;
	}

	public static final MacClipData parse(byte [] bytes,
										  int offset,
										  int length,
										  String charset) throws UnsupportedEncodingException
	{
		String macClipDataFormatString = FormatNames.DEFAULT_FORMAT_NAME;
		byte [] clipData = null;
		String exceptionText = null;

		// The name needs at least 4 bytes, and offset..offset+length must lie inside the array;
		// otherwise UnsupportedEncodingException is thrown. For example, 20 bytes with offset 8
		// and length 12 give a name from bytes 8-11 and 8 data bytes from 12-19.
		if((null != bytes) && (offset >= 0) && (length >= 4) && (offset <= bytes.length) && (length <= bytes.length - offset))
		{
			macClipDataFormatString = decodeString(bytes, offset, 4, charset);
			int dataOffset = offset + 4;
			int dataLength = length - 4;
			// Exactly 4 bytes leaves clipData null rather than empty, so getDataLength returns -1.
			if(dataLength > 0)
			{
				clipData = new byte [dataLength];
				System.arraycopy(bytes, dataOffset, clipData, 0, dataLength);
			}
		}
		else
		{
			exceptionText = "[MacintoshCFData] There are some problems with parameters.";
		}

		if(null != exceptionText)
		{
			throw new UnsupportedEncodingException(exceptionText);
		}

		return new MacClipData(macClipDataFormatString, clipData);
	}

	/**
	 * A null holder gives null.
	 */
	private static final String decodeString(byte [] holder,
											 int offset,
											 int length,
											 String charset)
	{
		String result = null;
		
		if(null != holder)
		{
			
			try
			{
				result = (null == charset) ? new String(holder, offset, length) : new String(holder, offset, length, charset);
			}
			catch(UnsupportedEncodingException uee)
			{
				result = new String(holder, offset, length);
			}
		}

		return result;
	}
}
