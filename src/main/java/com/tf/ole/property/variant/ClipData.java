package com.tf.ole.property.variant;

import com.tf.ole.helper.ByteArrayUtil;

import java.io.UnsupportedEncodingException;

/**
 * <p>Typed clipboard data that can be written to and read from a
 * <code>CLIPDATA</code> byte array.</p>
 * 
 */
public class ClipData
{
    /**
     * offset for data size field; set to 0 as the first 
	 * four bytes of a <code>CLIPBOARDDATA</code> structure
	 * hold the size of the data (<code>cbSize</code>)
     */
    protected static final int SIZE_OFFSET = 0;

    /**
     * offset for data type field; set to 4 because after
	 * a four bytes long <code>cbSize</code> field the 
	 * <code>type</code> field follows
     */
    protected static final int TYPE_OFFSET = 4;

    /**
     * offset for data format field; set to 8 because after
	 * a four bytes long <code>cbSize</code> field and a four
	 * bytes long <code>type</code> field the data field follows
     */
    protected static final int DATA_OFFSET = 8;

	/**
	 * data type for Windows clipboard data
	 */
	public static final int WINDOWS_CLIPBOARD = -1;

	/**
	 * data type for Macintosh clipboard data
	 */
	public static final int MACINTOSH_CLIPBOARD = -2;

	/**
	 * data type for enhanced metafile data
	 */
	public static final int ENHANCED_METAFILE = -3;

	/**
	 * no data
	 */
	public static final int NO_FORMAT = 0;

	private int type;
    private Object data;

    public ClipData(int type, Object data)
    {
		this.type = type;
        this.data = data;
    }

	public int getType()
	{
		return type;
	}

    public Object getData()
    {
        return data;
    }

    public byte [] toByteArray()
    {
        return serialize(null);
    }

    public byte [] serialize(String charset)
    {
		byte [] result = null;
		byte [] nameBytes = null;
		byte [] clipDataBytes = null;

		int size = 0;
		int clipDataFormatNameLength = 0;
		int clipDataLength = -1;

		int breakPoint = 1;

		switch(breakPoint)
		{
			default:
			{
				if(data == null)
				{
					break;
				}

				switch(type)
				{
					case WINDOWS_CLIPBOARD:
					{
						if(data instanceof WindowsClipData)
						{
							WindowsClipData winClipData = (WindowsClipData)data;
							int format = winClipData.getFormat();
							clipDataBytes = winClipData.getData();
							clipDataLength = Math.max(winClipData.getDataLength(), 0);
							size = TYPE_OFFSET + 4 + clipDataLength;
							result = new byte [4 + size];

							ByteArrayUtil.putInt(result, SIZE_OFFSET, size);
							ByteArrayUtil.putInt(result, TYPE_OFFSET, type);
							ByteArrayUtil.putInt(result, DATA_OFFSET, format);

							System.arraycopy(clipDataBytes, 0, result, DATA_OFFSET + 4, clipDataLength);
						}

						// falls through to the Macintosh case
					}

					case MACINTOSH_CLIPBOARD:
					{
						if(data instanceof MacClipData)
						{
							MacClipData macClipData = (MacClipData)data;
							nameBytes = encode(macClipData.getFormat(), charset);
							clipDataBytes = macClipData.getData();
							clipDataLength = macClipData.getDataLength();
							clipDataFormatNameLength = (null == nameBytes) ? 0 : nameBytes.length;
							size = TYPE_OFFSET + clipDataFormatNameLength + clipDataLength;

							result = new byte [4 + size];

							ByteArrayUtil.putInt(result, SIZE_OFFSET, size);
							ByteArrayUtil.putInt(result, TYPE_OFFSET, type);
							if(null != nameBytes)
							{
								System.arraycopy(nameBytes, 0, result, DATA_OFFSET, clipDataFormatNameLength);
							}
							System.arraycopy(clipDataBytes, 0, result, DATA_OFFSET + clipDataFormatNameLength, clipDataLength);
						}

						break;
					}
				}
			}
		}

		if(null == result)
		{
			result = new byte [4 + TYPE_OFFSET];
			ByteArrayUtil.putInt(result, SIZE_OFFSET, TYPE_OFFSET);
			ByteArrayUtil.putInt(result, TYPE_OFFSET, NO_FORMAT);
		}

        return result;
    }

	public static final ClipData parse(byte [] bytes, int position, int length, String charset) throws UnsupportedEncodingException
	{
		int type = NO_FORMAT;
		Object data = null;

		String exceptionText = null;

		if((null != bytes) && (position >= 0))
		{
			int clipSize = ByteArrayUtil.getInt(bytes, position + SIZE_OFFSET);

			if((clipSize >= 4) && (clipSize <= bytes.length - position - TYPE_OFFSET))
			{
				type = ByteArrayUtil.getInt(bytes, position + TYPE_OFFSET);
				int clipDataSize = clipSize - 4;

				switch(type)
				{
					case MACINTOSH_CLIPBOARD:
					{
						data = MacClipData.parse(bytes, position + DATA_OFFSET, clipDataSize, charset);
						break;
					}

					case WINDOWS_CLIPBOARD:
					{
						data = WindowsClipData.parse(bytes, position + DATA_OFFSET, clipDataSize);
						break;
					}
				}
			}
			else
			{
				exceptionText = "[CLIPDATA] Size of byte array does not correspond to real size.";
			}
		}
		else
		{
			exceptionText = "[CLIPDATA] There are some problems with parameters.";
		}

		if(null != exceptionText)
		{
			throw new UnsupportedEncodingException(exceptionText);
		}

		return new ClipData(type, data);
	}

	private static final byte [] encode(String text, String charset)
	{
		byte [] result = null;

		if(null != text)
		{
			try
			{
				result = (null == charset) ? text.getBytes() : text.getBytes(charset);
			}
			catch(UnsupportedEncodingException uee)
			{
				result = text.getBytes();
			}
		}

		return result;
	}
}
