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
import com.tf.ole.helper.StreamHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Base64;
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
				storage = storage.getStorage(OBJECT_POOL_NAME);
			} else {
				throw new OleConversionException("This file has no embedded ole object.");
			}
		}
		addStorageEntries(storage,oop);
	}

	static void addStorageEntries(Storage storage, ObjectPool oop){

		for (Enumeration e = storage.getChildNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Storage objStorage = storage.getStorage(name);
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

		DirectoryRecord spec = new DirectoryRecord(OBJECT_POOL_NAME, DirectoryRecord.TYPE_STORAGE);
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
			storageWriter.close();
			byte[] objectPoolBytes = baos.toByteArray();
			
			String encoded = Base64.getEncoder().encodeToString(objectPoolBytes);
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
		// the MIME decoder passes over line breaks, so the text may come joined from a file's lines
		byte[] objectPoolBytes = Base64.getMimeDecoder().decode(encodedStorage);
		Storage storage = null;

		try {
			storage = CompoundFileReader.parse(objectPoolBytes);
			
			String name = null;
			Enumeration en = storage.getChildNames();
			DirectoryRecord spec = new DirectoryRecord(OBJECT_POOL_NAME, DirectoryRecord.TYPE_STORAGE);
			Storage objectPool = new Storage(spec);

			while (en.hasMoreElements()) {
				name = (String) en.nextElement();
				Storage object = new Storage(new DirectoryRecord(name, DirectoryRecord.TYPE_STORAGE));
				inflateStreamIntoStorage(storage.getChild(name), object);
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
			PropertyEntry ole = Ole10Emulation.storageToOleStream(storage);
			oleStreamBytes = Ole10Emulation.oleStreamToBytes(ole);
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
	public static String readTypeName(byte[] data) throws IOException {
		return Ole10Emulation.readTypeName(data);
	}
	
	
	/**
	 * This method is invoked to get string data.
	 * @exception IOException
	 */
	public static String decodeString(String s) throws IOException {
		return Ole10Emulation.readHexString(s);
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
		EntryStream nameStream = storage.getChild(OCXNAME_STREAM_NAME);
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
		EntryStream compobjStream = istorage.getChild(COMPOBJ_STREAM_NAME);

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
		StreamHelper.writeNumber(baos, serializedStorage.length);

		byte[] dataArray = CompressionUtil.compress(serializedStorage);
		
		baos.write(dataArray);
		
		byte[] allBytes = baos.toByteArray();
		
		baos.close();
		
		return allBytes;
	}

	private static void deserializeStorage(byte[] storageData, Storage store) throws Exception {
		Storage tempStorage = CompoundFileReader.parse(storageData);
						
		Enumeration en = tempStorage.getChildNames();
		
		
		EntryStream sourceStream = null;
		MemoryStream mstream = null;
		String name = null;
		byte[] strData = null;
		DirectoryRecord spec;
		EntryStream dis;
		while (en.hasMoreElements()) {			
			name = (String) en.nextElement();
			sourceStream = tempStorage.getChild(name);

			strData = new byte[sourceStream.getSize()];
			sourceStream.read(strData);
			
			mstream = new MemoryStream(strData);
			spec = new DirectoryRecord(name, DirectoryRecord.TYPE_STREAM, strData.length);
			dis = new EntryStream(spec, mstream);
			
			store.addChild(dis);
		}
	}

	public static int[] getCompObjClsid(Storage storage) throws OleConversionException, Exception{
		EntryStream compObjStream = storage.getChild(COMPOBJ_STREAM_NAME);
		if(compObjStream == null)
		{
			throw new OleConversionException("Ole Storage has no CompObj stream!");
		}
		CompObjInfo info = new CompObjInfo(compObjStream);
		return info.getClsid();
	}
	
	private static byte[] serializeStorageStreams(Storage storage) throws OleConversionException, Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		
		int[] clsid = getCompObjClsid(storage);
		StorageWriter storageWriter = new StorageWriter(baos, clsid);
		byte[] streamBytes = null;
		
		String name = null;
		for(Enumeration en = storage.getChildNames(); en.hasMoreElements();) {
			name = (String) en.nextElement();
			
			EntryStream stream = storage.getChild(name);
			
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
		
		storageWriter.close();
		byte[] allBytes = baos.toByteArray();
		baos.close();
		
		return allBytes;
	}
	
	

	public static String bytesToHexString(byte[] b) {

		return ClassId.toHex(b);
	}
	
	public static byte[] hexStringToBytes(String hexText) throws IOException {
		int len = hexText.length();
		char ch;
		byte byteBuf;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < len - 1; i += 2) {
			ch = hexText.charAt(i);
			// workaround for strange data
			if ((ch == '\n') || (ch == ' ')) {
				i++;
				if (i >= len - 1) {
					break;
				}
			}
			byteBuf = (byte) Integer.parseInt(hexText.substring(i, i + 2), 16);
			baos.write(byteBuf);
		}
		
		byte[] buffer = baos.toByteArray();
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
			EntryStream stream = storage.getChild(name);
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
				if(storageId == NO_STORAGE_ID) {
					childStorageId = storageWriter.createChildStorageWithClsid(0, name, clsid);
				}
				else {
					childStorageId = storageWriter.createChildStorageWithClsid(storageId, name, clsid);
				}
				writeStorageEntries(storageWriter, (Storage)stream, childStorageId);
			}
			else {
				if(storageId == NO_STORAGE_ID) {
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
		writeStorageEntries(storageWriter, storage, NO_STORAGE_ID);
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
