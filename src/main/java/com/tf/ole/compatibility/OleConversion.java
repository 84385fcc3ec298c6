package com.tf.ole.compatibility;

import com.tf.common.debug.DebugLog;
import com.tf.common.util.CompressionUtil;
import com.tf.ole.compound.ClassId;
import com.tf.ole.compound.CompoundFileReader;
import com.tf.ole.compound.DirectoryRecord;
import com.tf.ole.compound.EntryStream;
import com.tf.ole.compound.MemoryStream;
import com.tf.ole.compound.Storage;
import com.tf.ole.compound.StorageWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

public class OleConversion
{
	public static final String OBJECT_POOL_NAME = "ObjectPool";
	
	public final static String COMPOBJ_STREAM_NAME = "\u0001CompObj";
	public final static String OCXNAME_STREAM_NAME = "\u0003OCXNAME";

	static{
		if(System.getProperty("os.name").toLowerCase(Locale.US).indexOf("windows") != -1)
		{
			WINDOWS_OS_FLAG = 0;
			
		}
		else
		{
			WINDOWS_OS_FLAG = -1;
		}
	}
	
	private static int WINDOWS_OS_FLAG;
	public static final int TYPE_STORAGE = 0;
	public static final int TYPE_STREAM = 1;
	public static final int TYPE_OTHER = 2;
	public static final int NO_STORAGE_ID = -1;

	public static boolean isWindows()
	{
		if(WINDOWS_OS_FLAG == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param encodedPoolString
	 *            encoded object pool
	 * @param oop
	 *            ObjectPool
	 */
	public static void loadPoolFromString(String encodedPoolString, ObjectPool oop)
			throws OleConversionException {
		Storage encodedObjectPool = storageFromString(encodedPoolString);
		addStorageEntries(encodedObjectPool,oop);
	}

	/**
	 * @param storage
	 *            IStorage of one Object, or IStorage of objectPool
	 * @param oop
	 *            ObjectPool
	 */
	public static void loadPoolFromStorage(Storage storage, ObjectPool oop)
			throws OleConversionException {

		if (!storage.getName().equals(OBJECT_POOL_NAME)) {
			if (storage.hasChild(OBJECT_POOL_NAME)) {
				storage = (Storage) storage.getStorage(OBJECT_POOL_NAME);
			} else {
				throw new OleConversionException("This file has no embedded ole object.");
			}
		}
		addStorageEntries(storage,oop);
	}

	static void addStorageEntries(Storage storage, ObjectPool oop){

		for (Enumeration e = storage.getChildNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Storage objStorage = (Storage) storage.getStorage(name);
			if (DebugLog.ENABLED) {
				DebugLog.log("[OleConversion].addIStoragesToOleObjectPool(,)  storage.getClsid()=" + objStorage.getClassId());
			}
			oop.putEntry(name, new PoolElement(objStorage));
		}
	}
	
	public static void loadPoolFromBytes(byte[] data, ObjectPool oop)
			throws OleConversionException {
		throw new OleConversionException("Not implemented yet.");
	}

	/**
	 * Converts an object pool into an IStorage
	 */
	public static Storage poolToStorage(ObjectPool oop)
			throws OleConversionException, OleStreamException {

		DirectoryRecord spec = new DirectoryRecord(OBJECT_POOL_NAME, 1);
		Storage objectPool = new Storage(spec);
		
		for (Enumeration e = oop.elements(); e.hasMoreElements();) {
			Storage entry = ((PoolElement) e.nextElement()).getStorageValue();
			objectPool.addChild(entry);
		}
		return objectPool;
	}

	/**
	 * Converts an object pool into a string
	 * 
	 * @param oop
	 */
	public static String poolToString(ObjectPool oop)
			throws OleConversionException, OleStreamException {
		return storageToEncodedString(poolToStorage(oop));
	}


	/**
	 * Converts an encoded full storage (ObjectPool) into a string.
	 * 
	 * @param storage
	 *            ObjectPool
	 * @return encoded String
	 */
	public static String storageToEncodedString(Storage storage) throws OleConversionException {

		if (!storage.getName().equals(OBJECT_POOL_NAME)) {
			throw new OleConversionException();
		}
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StorageWriter storageWriter = new StorageWriter(baos);
			
			String name = null;
			byte[] serializedBytes = null;
			for (Enumeration e = storage.getChildNames(); e.hasMoreElements();) {
				name = (String) e.nextElement();
				serializedBytes = serializeStorage(storage.getStorage(name));
				storageWriter.writeRootStream(name, serializedBytes);
			}
			storageWriter.close2();
			byte[] objectPoolBytes = baos.toByteArray();
			
			String encoded = BinaryCodec.encode(objectPoolBytes);
			baos.close();
			
			return encoded;
		} catch (Throwable e) {
			throw new OleConversionException();
		}
	}

	/**
	 * Converts an encoded object pool into an IStorage.
	 * 
	 * @param encodedStorage
	 *            ObjectPool
	 */
	public static Storage storageFromString(String encodedStorage)
			throws OleConversionException {
		byte[] objectPoolBytes = BinaryCodec.decode(encodedStorage);
		Storage storage = null;

		try {
			storage = (Storage) CompoundFileReader.parse(objectPoolBytes);
			
			Storage objectPool = null;
			String name = null;
			Enumeration en = null;

			en = storage.getChildNames();
			DirectoryRecord spec = new DirectoryRecord(OBJECT_POOL_NAME, 1);
			objectPool = new Storage(spec);

			while (en.hasMoreElements()) {
				name = (String) en.nextElement();
				Storage object = new Storage(new DirectoryRecord(name, 1));
				inflateStreamIntoStorage((EntryStream) storage.getChild(name), object);
				objectPool.addChild(object);
			}

			return objectPool;
		} catch (Exception ex) {
			throw new OleConversionException(ex.toString());
		}
	}

	/**
	 * Converts an encoded full storage (ObjectPool) into a hex string.
	 * 
	 * @param storage
	 *            ObjectPool
	 * @return encoded String
	 */
	public static String storageToHexString(Storage storage) throws OleConversionException
	{
		return bytesToHexString(storageToBytes(storage));
	}
	
	/**
	 * Converts a full storage (ObjectPool) into bytes.
	 * 
	 * @param storage
	 *            ObjectPool
	 * @return bytes
	 */
	public static byte[] storageToBytes(Storage storage) throws OleConversionException
	{
		byte[] oleStreamBytes = null;

		try {
			PropertyEntry os = Ole10Emulation.storageToOleStream(storage);
			oleStreamBytes = Ole10Emulation.oleStreamToBytes(os);
		} catch (IOException ioe) {
			throw new OleConversionException();
		}
		
		return oleStreamBytes;
	}

	/**
	 * Converts an encoded object pool into an IStorage.
	 * 
	 * @param encodedStorage
	 *            ObjectPool
	 */
	public static Storage storageFromHex(String encodedStorage)
			throws OleConversionException {
		
		return Ole10Emulation.decodeStorage(encodedStorage);
		
	}
	
	
	/**
	 * Reads the type name from the given bytes.
	 * @param data bytes
	 * @exception IOException
	 */
	public static String encodeBytes(byte[] data) throws IOException {
		String s = null;
		
		s = Ole10Emulation.readTypeName(data);
		
		return s;
	}
	
	
	/**
	 * This method is invoked to get string data.
	 * @exception IOException
	 */
	public static String decodeString(String s) throws IOException {

		s = Ole10Emulation.readHexString(s);
		
		return s;
	}
	
	public static String getProgId(Storage storage)
	{
		if(storage == null) {
			return null;
		}
		
		return readProgId(storage);
	}
	
	public static String getOcxName(Storage storage)
	{
		String ocxName = null;
		EntryStream nameStream = (EntryStream)storage.getChild(OCXNAME_STREAM_NAME);
		if(nameStream != null) {
			StringRecord ocxNameObj;
			try {
				ocxNameObj = new StringRecord(nameStream);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			ocxName = ocxNameObj.getName();
		}
		
		return ocxName;
	}
	
	/**
	 * This method is invoked to get prog id
	 * @return extra data of "Compobj" stream
	 */
	public static String readProgId(Storage istorage)
	{
		String extra = null;
		EntryStream compobjStream = null;

		compobjStream = (EntryStream)istorage.getChild(COMPOBJ_STREAM_NAME);

		if(compobjStream != null) {
			CompObjInfo compobj;
			try {
				compobj = new CompObjInfo(compobjStream);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			extra = compobj.getExtra();
		}
		return extra;
	}
	
	private static void inflateStreamIntoStorage(EntryStream stream, Storage storage) throws Exception {
		int size = 0;
		// skip the 4-byte size header
		byte[] data = new byte[4];
		stream.read(data);
		size = stream.getSize();

		byte[] rawData = new byte[size - 4];
		stream.read(rawData);

		byte dataArray[] = null;
		try{
			dataArray = CompressionUtil.decompress(rawData);
		}catch(Throwable e){
			e.printStackTrace();
			throw e;
		}
			
		deserializeStorage(dataArray, storage);
	}

	/**
	 * 
	 * @param storage
	 *            IStorage
	 * @return byte array of stored objects inside the IStorage, stored by its stream name.
	 * @throws Throwable
	 *             If a parsing error or no such storage exists, an exception is thrown.
	 */
	private static byte[] serializeStorage(Storage storage) throws Throwable {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] serializedStorage = serializeStorageStreams(storage);

		// size header, little endian
		int size = serializedStorage.length;
		int param3 = size >>> 24 & 0xFF;
		int param2 = size >>>  16 & 0xFF;
		int param2a = size >>>  8 & 0xFF;
		int param1a = size >>> 0 & 0xFF;
		baos.write(param1a);
		baos.write(param2a);
		baos.write(param2);
		baos.write(param3);

		byte[] dataArray = CompressionUtil.compress(serializedStorage);
		
		baos.write(dataArray);
		
		byte[] allBytes = baos.toByteArray();
		
		baos.close();
		
		return allBytes;
	}

	private static void deserializeStorage(byte[] storageData, Storage store) throws Exception {
		Storage tempStorage = (Storage)CompoundFileReader.parse(storageData);
						
		Enumeration en = tempStorage.getChildNames();
		
		
		EntryStream sourceStream = null;
		MemoryStream mstream = null;
		String name = null;
		byte[] strData = null;
		DirectoryRecord spec;
		EntryStream dis;
		while (en.hasMoreElements()) {			
			name = (String) en.nextElement();
			sourceStream = (EntryStream)tempStorage.getChild(name);

			strData = new byte[sourceStream.getSize()];
			sourceStream.read(strData);
			
			mstream = new MemoryStream(strData);
			spec = new DirectoryRecord(name, 2, strData.length);
			dis = new EntryStream(spec, mstream);
			
			store.addChild(dis);
		}
	}

	public static int[] getCompObjIndexes(Storage storage) throws OleConversionException, Exception{
		EntryStream compObjStream = (EntryStream)storage.getChild("\u0001CompObj");
		if(compObjStream == null)
		{
			throw new OleConversionException("Ole Storage has no CompObj stream!");
		}
		CompObjInfo info = new CompObjInfo(compObjStream);
		return info.getClsid();
	}
	
	private static byte[] serializeStorageStreams(Storage storage) throws OleConversionException, Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		
		int[] clsid = getCompObjIndexes(storage);
		StorageWriter storageWriter = new StorageWriter(baos, clsid);
		byte[] streamBytes = null;
		
		String name = null;
		for(Enumeration en = storage.getChildNames(); en.hasMoreElements();) {
			name = (String) en.nextElement();
			
			EntryStream stream = (EntryStream)storage.getChild(name);
			
			int streamSize = stream.getSize();
			streamBytes = null;
			if(streamSize > 0)
			{
				 streamBytes = new byte[streamSize];
				 stream.reset();
				 stream.read(streamBytes);
				 stream.close();
			}
			else
			{
				streamBytes = new byte[0];
			}
			storageWriter.writeRootStream(name, streamBytes);
		}
		
		storageWriter.close2();
		byte[] allBytes = baos.toByteArray();
		baos.close();
		
		return allBytes;
	}
	
	

	public static String bytesToHexString(byte[] b) {

		if ((b == null) || (b.length <= 0))
			return null;

		String[] hexChar = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C",
				"D", "E", "F" };
		StringBuffer buff = new StringBuffer(b.length * 2);

		byte high;
		byte low;
		byte h1 = 0xf;
		int h2 = 0xf0;

		for (int i = 0; i < b.length; i++) {
			high = (byte) ((byte) ((byte) (b[i] & h2) >>> 4) & h1);
			low = (byte) (b[i] & h1);

			buff.append(hexChar[high]);
			buff.append(hexChar[low]);
		}

		String str = new String(buff);

		return str;
	}
	
	public static byte[] hexStringToBytes(String strHText) throws IOException {
		byte[] buffer = null;

		int len = strHText.length();
		char ch;
		byte byteBuf;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < len - 1; i += 2) {
			ch = strHText.charAt(i);
			// workaround for strange data
			if ((ch == '\n') || (ch == ' ')) {
				i++;
				if (i >= len - 1) {
					break;
				}
			}
			byteBuf = (byte) Integer.parseInt(strHText.substring(i, i + 2), 16);
			baos.write(byteBuf);
		}
		
		buffer = baos.toByteArray();
		baos.close();
		
		return buffer;
	}

	public static void writeStorageEntries(StorageWriter storageWriter, Storage storage, int storageId) throws IOException {
		if (DebugLog.ENABLED) {
			DebugLog.log("[OleConversion].writeIStorageToCompoundDocument(,,) storage.getClsid()=" + storage.getClassId());
		}

		String name = null;
		Enumeration en = storage.getChildNames();
		for(; en.hasMoreElements();) {
			name = (String) en.nextElement();
			EntryStream stream = (EntryStream)storage.getChild(name);
			ClassId clsid = stream.getClassId();
			if (DebugLog.ENABLED) {
				DebugLog.log("[OleConversion].writeIStorageToCompoundDocument(,,) stream.getClsid()=" + clsid);
			}
			byte[] streamBytes = null;
			if(stream.getSize() > 0)
			{
				streamBytes = new byte[stream.getSize()];
				try {
					stream.reset();
					stream.read(streamBytes);
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			if(streamBytes == null)
			{
				streamBytes = new byte[0];
			}
			if(stream instanceof Storage) {
				int childStorageId = 0;
				if(storageId == -1) {
					childStorageId = storageWriter.createChildStorageWithClsid(0, name, clsid);
				}
				else {
					childStorageId = storageWriter.createChildStorageWithClsid(storageId, name, clsid);
				}
				writeStorageEntries(storageWriter, (Storage)stream, childStorageId);
			}
			else {
				if(storageId == -1) {
					storageWriter.writeRootStream(name, streamBytes);
				}
				else {
					if (DebugLog.ENABLED) {
						DebugLog.log("[OleConversion].writeIStorageToCompoundDocument(,,) storageId : " + storageId + " name : " + name);
					}
					storageWriter.writeStream(storageId, name, streamBytes);
				}
			}
		}
	}
	
	public static void writeStorage(StorageWriter storageWriter, Storage storage) throws IOException {
		writeStorageEntries(storageWriter, storage, -1);
	}	
	public static void writeFile(File file, String content) throws FileNotFoundException, IOException {
		BufferedWriter bufferedWriter = null;

		try { 
			bufferedWriter = new BufferedWriter(new FileWriter(file)); 				
			bufferedWriter.write(content); 
		} 
		finally { 
			if (bufferedWriter != null) {
				bufferedWriter.close(); 				
			} 
		} 
	}
	
	
	public static String readFile(File file) throws IOException
	{
		StringBuffer content = new StringBuffer();
		
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(file));
			String text = null;

			// repeat until all lines are read
			while ((text = reader.readLine()) != null) {
				content.append(text);
			}
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return content.toString();
	}
}
