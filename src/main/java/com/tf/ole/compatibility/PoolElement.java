/*
 * Wraps one pooled OLE object as a value tagged with a kind and a format. The value can be a
 * Storage (KIND_STORAGE, "object"), hex text or raw bytes (KIND_HTEXT, "htext" or "bin"), or an
 * arbitrary object (KIND_OBJECT). The accessors branch on kind first and format second. They
 * convert text or bytes into a Storage or a name through OleConversion and Ole10Emulation. Each
 * conversion refuses KIND_OBJECT values with OleStreamException.
 */
package com.tf.ole.compatibility;

import com.tf.ole.compound.ClassId;
import com.tf.ole.compound.Storage;

import java.io.IOException;

public class PoolElement
{
	public static final int KIND_NONE = -1;
	public static final int KIND_STORAGE = 0;
	public static final int KIND_HTEXT = 1;
	/**
	 * Shares the value 1 with KIND_HTEXT, so a test against either constant matches both.
	 */
	public static final int KIND_STRING = 1;
	public static final int KIND_OBJECT = 2;

	public static final String FORMAT_BINARY = "bin";
	public static final String FORMAT_HTEXT = "htext";
	public static final String FORMAT_OBJECT = "object";

	private int kind;
	private String format;
	public Object value;
	
	/**
	 * Empty PoolElement constructor
	 */
	private PoolElement()
	{}

	/**
	 * @param stringRepresentation
	 * @param kind
	 */
	public PoolElement(String stringRepresentation, int kind)
	{
		super();
		this.value = stringRepresentation;
		this.kind = kind;
		this.format = FORMAT_HTEXT;
	}

	/**
	 * Encoded
	 * 
	 * @param value
	 * @param format
	 */
	public PoolElement(Object value, String format)
	{
		this(value, KIND_OBJECT, format);
	}

	/**
	 * 
	 * @param value
	 * @param kind
	 * @param format
	 */
	public PoolElement(Object value, int kind, String format)
	{
		super();
		this.value = value;
		this.kind = kind;
		this.format = format;
	}

	/**
	 * Binary
	 * 
	 * @param iStreamBinary
	 * @param kind
	 */
	public PoolElement(byte[] iStreamBinary, int kind)
	{
		super();
		this.value = iStreamBinary;
		this.kind = kind;
		this.format = FORMAT_BINARY;
	}

	/**
	 * IStorage
	 * 
	 * @param storageValue
	 */
	public PoolElement(Storage storageValue)
	{
		super();
		this.value = storageValue;
		this.kind = KIND_STORAGE;
		this.format = FORMAT_OBJECT;
	}

	public String getFormat()
	{
		return format;
	}

	public int getKind()
	{
		return kind;
	}

	public String getTextValue(int kind) throws OleStreamException, OleFormatException,
			OleConversionException
	{

		String strElement = null;

		// Only a KIND_HTEXT request is served. A storage is converted to hex through its OLE 1.0
		// stream form. An element whose kind is neither storage, hex text nor object falls through
		// and returns null.
		if (kind == KIND_HTEXT)
		{
			if (this.kind == KIND_HTEXT)
			{
				if (this.format.equals(FORMAT_HTEXT))
				{
					strElement = (String) this.value;
				}
				
				else
				{
					throw new OleStreamException();
				}
			}
			else
			{
				if (this.kind == KIND_STORAGE)
				{
					strElement = OleConversion.storageToHexString((Storage) this.value);
				}
				else if (this.kind == KIND_OBJECT)
				{
					throw new OleStreamException();
				}
			}
		}
		else
		{
			throw new OleStreamException();
		}
		return strElement;
	}

	/**
	 * @param kind
	 * @return byte[]
	 */
	public byte[] getBytesValue(int kind) throws OleStreamException
	{
		throw new OleStreamException("Not implemented yet.");
	}

	public Storage getStorageValue() throws OleStreamException, OleConversionException
	{
		if (this.kind == KIND_STORAGE)
		{
			return (Storage) this.value;
		}
		else if (this.kind == KIND_HTEXT)
		{
			if (this.format.equals(FORMAT_HTEXT))
			{
				return OleConversion.storageFromHex((String) this.value);
			}
			// Any format other than "htext" is cast to byte[] and rebuilt as a storage.
			return Ole10Emulation.bytesToStorage((byte[]) this.value);
		}
		else if (this.kind == KIND_OBJECT)
		{
			throw new OleStreamException();
		}
		else
		{
			throw new OleStreamException();
		}
	}

	/**
	 * @param kind
	 */
	public boolean isKindValid(int kind)
	{
		// Accepts 0 and 1 only, which also covers KIND_STRING.
		if ((kind != KIND_STORAGE) && (kind != KIND_HTEXT))
			return false;

		return true;
	}

	public ClassId getClsid() throws OleStreamException
	{
		if (this.kind == KIND_STORAGE)
			return ((Storage) this.value).getClassId();
		else
			throw new OleStreamException();
	}

	/**
	 * Shallow copy: the clone shares the same value object, so changes made to a wrapped Storage
	 * show in both.
	 */
	public Object clone()
	{
		PoolElement clone = new PoolElement();
		clone.kind = this.kind;
		clone.format = this.format;
		clone.value = this.value;
		return clone;
	}

	public String getStringData() throws OleStreamException, IOException
	{

		String strData = null;

		switch (kind)
		{
			case KIND_STORAGE:
				// The ProgID is the extra data of the CompObj stream, or null if that stream is
				// absent or cannot be parsed.
				strData = OleConversion.getProgId((Storage) value);
				break;
			case KIND_HTEXT:
				// Hex text is decoded directly; any other format is treated as bytes and read for
				// its type name.
				if (format.equals("htext"))
				{
					strData = OleConversion.decodeString((String) value);
				}
				else
				{
					strData = OleConversion.readTypeName((byte[]) value);
				}
				break;
			case KIND_OBJECT:
				throw new OleStreamException();
			default:
				throw new OleStreamException();
		}
		return strData;
	}

	public String getOcxName() throws OleStreamException
	{
		String ocxName = null;

		if (kind == KIND_STORAGE)
		{
			ocxName = OleConversion.getOcxName((Storage) value);
		}
		else
		{
			throw new OleStreamException();
		}

		return ocxName;
	}

}
