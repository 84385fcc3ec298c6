package com.tf.ole.compatibility;

import com.tf.common.debug.DebugLog;
import com.tf.ole.compound.CompoundFileException;
import com.tf.ole.compound.CompoundFileReader;
import com.tf.ole.compound.DirectoryRecord;
import com.tf.ole.compound.EntryStream;
import com.tf.ole.compound.MemoryStream;
import com.tf.ole.compound.Storage;
import com.tf.ole.compound.StorageWriter;
import com.tf.ole.helper.ByteArrayUtil;
import com.tf.ole.helper.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class Ole10Emulation {
	final static char[] signatureChars = { 0xd0, 0xcf, 0x11, 0xe0, 0xa1, 0xb1,
			0x1a, 0xe1 };
	final static String signature = new String(signatureChars);

	public static final String COMP_OBJ_STREAM = "\u0001CompObj";
	public static final String OLE10_NATIVE_STREAM = "\u0001Ole10Native";
	public static final String OLE_PRES_STREAM = "\u0002OlePres000";
	public static final String OLE_STREAM = "\u0001Ole";
	public static final String TEMP_STORAGE = "TEMP";
	public static final int UNDEFINED_INDEX = -1;

	static final int MODE_READ = 0;
	static final int MODE_WRITE = 1;

	public static final int STREAM_VERSION = 0x0501;
	public static final int DEFAULT_SIZE_SHIFT = 5;
	public static final int STREAM_TYPE = DirectoryRecord.TYPE_STREAM;

	public static void addCompoundEntries(Storage parent, byte[] buffer, long size)
			throws IOException, CompoundFileException {
		Storage root = CompoundFileReader.parse(buffer);
		for (Enumeration e = root.getChildren(); e.hasMoreElements();) {
			parent.addChild((EntryStream) e.nextElement());
		}
	}

	public static void init() {
	}

	public static void writeOle10Native(Storage parent, byte[] buffer, long size)
			throws IOException {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// little-endian size prefix
		StreamHelper.writeNumber(bytes, size);

		bytes.write(buffer);
		byte[] newBuffer = bytes.toByteArray();
		bytes.close();

		MemoryStream ole10Native = new MemoryStream(newBuffer);
		DirectoryRecord childInfo = new DirectoryRecord(OLE10_NATIVE_STREAM,
				STREAM_TYPE, newBuffer.length);
		parent.addChild(new EntryStream(childInfo, ole10Native));
	}

	private static boolean hasOleSignature(byte[] data) {
		boolean result = false;
		try {
			String value = readAnsiString(data, signature.length());
			if (value.equals(signature)) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	public static final String readAnsiString(byte[] bytes, int length)
			throws IOException {
		byte buff;
		int count = 0;

		StringBuffer name = new StringBuffer();
		while (true) {
			buff = bytes[count];
			if (buff == -1 || count >= length)
				break;
			if (buff != 0) {
				name.append((char) (buff & 0xFF));
			}
			count++;
		}

		if (buff == -1) {
			// an empty name terminated by 0xff counts as missing
			if (name.length() == 0) {
				return null;
			}
		}
		return name.toString();
	}

	private static void writeCompObj(Storage parent, String className)
			throws Exception {
		CompObjInfo info = new CompObjInfo();

		info.extraLength = className.length() + 1;
		info.extra = className;
		info.ansiLength = className.length() + 1;
		info.ansiName = className;
		info.unicodeLength = className.length() + 1;
		info.unicodeName = className;
		byte[] data = info.toBytes();

		MemoryStream compObj = new MemoryStream(data);
		DirectoryRecord childInfo = new DirectoryRecord(COMP_OBJ_STREAM,
				STREAM_TYPE, data.length);
		parent.addChild(new EntryStream(childInfo, compObj));
	}

	public static void writeOleStream(Storage parent) {
		byte[] data = { 0x01, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00 };

		DirectoryRecord childInfo = new DirectoryRecord(OLE_STREAM,
				STREAM_TYPE, data.length);
		MemoryStream ole = new MemoryStream(data);
		parent.addChild(new EntryStream(childInfo, ole));
	}

	static long getRecordSize(PropertyEntry prop) {
		long size = 6 + prop.classNameLength;
		size += 2;
		if (prop.topicNameLength <= 0) {
			size += 4;
		} else {
			size += prop.topicNameLength;
		}
		size += 2 + prop.dataSize;
		return size;
	}

	private static void checkLength(long length, long limit)
			throws IOException {
		if (length < 0 || length > limit) {
			throw new IOException("Invalid length: " + length);
		}
	}

	public static PropertyEntry[] readOleStreams(InputStream oleStream, int size)
			throws IOException {
		PropertyEntry[] properties = new PropertyEntry[2];

		properties[0] = new PropertyEntry();
		properties[1] = new PropertyEntry();

		// first record
		properties[0].oleVersion = StreamHelper.readNumber(oleStream);
		properties[0].formatId = StreamHelper.readNumber(oleStream);
		properties[0].classNameLength = StreamHelper.readNumber(oleStream);
		if (properties[0].classNameLength > 0) {
			checkLength(properties[0].classNameLength, size);
		}
		properties[0].className = StreamHelper.readString(oleStream,
				properties[0].classNameLength);

		properties[0].topicNameLength = StreamHelper.readNumber(oleStream);
		if (properties[0].topicNameLength <= 0) {
			StreamHelper.readNumber(oleStream);
		} else {
			checkLength(properties[0].topicNameLength, size);
			properties[0].topicName = StreamHelper.readString(oleStream,
					properties[0].topicNameLength);
		}

		// native data size
		properties[0].dataSize = StreamHelper.readNumber(oleStream);
		checkLength(properties[0].dataSize, size);

		properties[0].data = StreamHelper.readBytes(oleStream,
				properties[0].dataSize);

		// second record, only if data remains after the first one
		if (size <= (int) getRecordSize(properties[0])) {
			properties[1] = null;
			return properties;
		}

		properties[1].oleVersion = StreamHelper.readNumber(oleStream);
		properties[1].formatId = StreamHelper.readNumber(oleStream);
		// format id 0: no presentation data follows
		if (properties[1].formatId == 0) {
			return properties;
		}
		properties[1].classNameLength = StreamHelper.readNumber(oleStream);
		if (properties[1].classNameLength > 0) {
			checkLength(properties[1].classNameLength, size);
			properties[1].className = StreamHelper.readString(oleStream,
					properties[1].classNameLength);
		}
		properties[1].width = StreamHelper.readNumber(oleStream);

		properties[1].height = StreamHelper.readNumber(oleStream);
		properties[1].dataSize = StreamHelper.readNumber(oleStream);

		properties[1].reserved = StreamHelper.readBytes(oleStream, 8L);

		checkLength(properties[1].dataSize - 8L, size);
		properties[1].data = StreamHelper.readBytes(oleStream,
				(properties[1].dataSize - 8L));

		return properties;
	}

	public static byte[] storageToBytes(Storage storage, int[] clsid)
			throws OleConversionException {
		byte[] result = null;
		StorageWriter storageWriter = null;
		ByteArrayOutputStream oleStream = new ByteArrayOutputStream();
		try {
			storageWriter = new StorageWriter(oleStream, clsid);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new OleConversionException();
		}
		try {
			OleConversion.writeStorage(storageWriter, storage);
			storageWriter.close();
			result = oleStream.toByteArray();
			oleStream.close();
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new OleConversionException();
		}
		return result;
	}

	public static Storage decodeStorage(String hexValue)
			throws OleConversionException {
		Storage storage = null;

		try {
			byte[] objectBytes = OleConversion.hexStringToBytes(hexValue);
			storage = bytesToStorage(objectBytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw new OleConversionException();
		}

		return storage;
	}

	public static Storage bytesToStorage(byte[] objectBytes)
			throws OleConversionException {
		Storage storage = null;

		ByteArrayInputStream in = new ByteArrayInputStream(objectBytes);
		PropertyEntry[] ole = null;

		try {
			ole = readOleStreams(in, objectBytes.length);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new OleConversionException();
		}

		storage = olestreamToStorage(ole);

		return storage;
	}

	public static Storage olestreamToStorage(PropertyEntry[] ole)
			throws OleConversionException {
		Storage storage = null;

		DirectoryRecord entry = new DirectoryRecord(TEMP_STORAGE, DirectoryRecord.TYPE_STORAGE);
		storage = new Storage(entry);

		try {
			if (ole[0].dataSize <= signature.length()) {
				writeOle10Native(storage, ole[0].data, ole[0].dataSize);
			}

			else if (hasOleSignature(ole[0].data)) {
				addCompoundEntries(storage, ole[0].data, ole[0].dataSize);
				if (ole[1] != null) {
					return storage;
				}
			} else {
				writeOle10Native(storage, ole[0].data, ole[0].dataSize);
			}
		} catch (CompoundFileException e) {
			e.printStackTrace();
			throw new OleConversionException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new OleConversionException();
		}

		boolean error = false;
		try {
			writeCompObj(storage, ole[0].className);
		} catch (Exception e) {
			error = true;
		}

		if (!error) {
			writeOleStream(storage);
		}

		return storage;
	}

	public static PropertyEntry storageToOleStream(Storage storage)
			throws OleConversionException {
		PropertyEntry ole = new PropertyEntry();
		ole.oleVersion = STREAM_VERSION;
		ole.formatId = 2;

		EntryStream compObjStream = storage.getChild(COMP_OBJ_STREAM);
		CompObjInfo compObjInfo = null;
		String name = null;
		int[] clsid = null;
		if (compObjStream != null) {
			try {
				compObjInfo = new CompObjInfo(compObjStream);
			} catch (Exception e) {
				e.printStackTrace();
				throw new OleConversionException();
			}
			name = compObjInfo.getExtra();
			clsid = compObjInfo.getClsid();

			if (DebugLog.enabled) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < clsid.length; ++i) {
					sb.append(" ");
					sb.append(Integer.toHexString(clsid[i]));
				}

				DebugLog.print("[Ole10Emulation].convertIStorageToOLESTREAM() clsid=" + sb.toString());
			}
		}

		ole.classNameLength = (name != null) ? (name.length() + 1) : 0;

		ole.className = name;
		ole.topicNameLength = 0;
		ole.topicName = null;

		byte[] extraData = storageToBytes(storage, clsid);
		ole.dataSize = extraData.length;
		ole.data = extraData;

		return ole;
	}

	public static byte[] oleStreamToBytes(PropertyEntry ole) throws IOException {

		byte[] result = null;
		ByteArrayOutputStream oleStream = new ByteArrayOutputStream();

		StreamHelper.writeNumber(oleStream, ole.oleVersion);
		StreamHelper.writeNumber(oleStream, ole.formatId);

		StreamHelper.writeNumber(oleStream, ole.classNameLength);

		if (ole.classNameLength > 0) {

			if (ole.className != null) {
				StreamHelper.writeString(oleStream, ole.className);
			} else {
				DebugLog.print("[Ole10Emulation].getRawBytesFromOLESTREAM() ole_type_name_lenth="
						+ ole.classNameLength
						+ ",ole_type_name="
						+ ole.className);
			}
		}

		StreamHelper.writeNumber(oleStream, ole.topicNameLength);

		if (ole.topicNameLength <= 0) {
			StreamHelper.writeNumber(oleStream, 0L);
		} else {
			StreamHelper.writeString(oleStream, ole.topicName);
		}

		StreamHelper.writeNumber(oleStream, ole.dataSize);

		oleStream.write(ole.data);

		oleStream.write(emptyHeaderBytes());

		result = oleStream.toByteArray();

		return result;
	}

	public static byte[] emptyHeaderBytes() throws IOException {
		byte[] result = null;
		ByteArrayOutputStream oleStream = new ByteArrayOutputStream();
		StreamHelper.writeNumber(oleStream, STREAM_VERSION);
		StreamHelper.writeNumber(oleStream, 0L);
		result = oleStream.toByteArray();

		return result;
	}

	public static String readTypeName(byte[] objectBytes) throws IOException {
		String result = null;
		int header = 8;

		ByteArrayInputStream in = new ByteArrayInputStream(objectBytes);
		in.skip(header);
		int sizeOfTypeName = StreamHelper.readNumber(in);
		if (sizeOfTypeName > 0) {
			checkLength(sizeOfTypeName, objectBytes.length);
		}
		result = StreamHelper.readString(in, sizeOfTypeName);
		in.close();

		return result;
	}

	public static String readHexString(String hexValue) throws IOException {
		String result = null;
		int index = 16;
		byte[] hexBytes = OleConversion.hexStringToBytes(hexValue.substring(
				index, index + 8));
		long count = ByteArrayUtil.getInt(hexBytes, 0) & 0xFFFFFFFFL;

		hexBytes = OleConversion.hexStringToBytes(hexValue.substring(index + 8,
				(int) (index + 8 + count * 2)));
		ByteArrayInputStream in = new ByteArrayInputStream(hexBytes);
		result = StreamHelper.readString(in, count);
		in.close();

		return result;
	}

	public static void main(String[] args) {
		// converts an embedded object of the given compound file and writes it as hex text
		File inputFile = new File(args[0]);
		try {
			Storage storage = CompoundFileReader.open(inputFile).getStorage(OleConversion.OBJECT_POOL_NAME).getStorage("_1163859326");

			PropertyEntry oleData = Ole10Emulation.storageToOleStream(storage);
			byte[] objectBytes = Ole10Emulation.oleStreamToBytes(oleData);
			Storage origStorage = Ole10Emulation.bytesToStorage(objectBytes);
			String objectData = OleConversion.storageToHexString(origStorage);
			OleConversion.writeFile(new File(inputFile.getName() + ".txt"),
					objectData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
