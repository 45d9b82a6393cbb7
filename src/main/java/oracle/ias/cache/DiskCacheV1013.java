package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>DiskCacheV1013</code> class implements the cache replication
 * at the disk level.
 * <p>
 *
 */
class DiskCacheV1013 extends DiskCache
{
	private static final String LOGGER_NAME =
			"oracle.ias.cache.DiskCache";
 	  
	private static final String METADATA = "1";
	private static final String DATA     = "2";
	private static final String OVERFLOW = "4";
	private static final String TMP      = ".tmp"; 
	private static final char MD_DISKONLY = 'D';
	private static final char MD_MEMORY = 'M';
	private static final char MD_STREAM = 'S';
	private static final char MD_INVALID = 'I';
	private static final char MD_FREE = 'F';
	private static final char MD_USEOV = 'O';
	private static final char MD_LOCALNAME = 'N';

	private static final char SP = 0x7f;
	private static final int BASE = 6;
	private static final int MASK = (int)(Math.pow(2, BASE) - 1);
	private static final int RECORDSIZE = 256;
	private static final int LOCK_RETRY = 1000;
	private static final int GROW_IDX = 100;
	private static final String SEP = "_";
	private static final int buckCnt = 50;	
	private DiskFileLock lock;	
	// Metadata file vars
	private String mdFile;
	private RandomAccessFile mdFileHdl;
	private String ovFile;
	private RandomAccessFile ovFileHdl;
	private IdxEntry[] idx;
	private String bucketPath;

	// current directory file
	private File objectDir;
	private byte[] buffer;
	private byte[] ovBuf;
	
	// current reading pointer
	private int bufPtr;
	private long seekPtr;
	private int currRec;
	private int ovPtr;

	// record status
	private char status;
	// unique bucket
	private int buckNum;

	// Cache reference
	private Bucket bucket;
	private CacheCtx cacheCtx;
	private Logger logger_;
	private boolean isLocal;

	// current gInst
	private int gInst;
	// is gInst loaded
	private boolean gInstSet;

	/**
	 * Overflow condition
	 */
	private char useov;
	/**
	 * Unique tag for files start
	 */
	private long fileTag;
	/**
	 * tag relative to cache 
	 */
	private int localTag;

	private int tag = 0;

	// Long to byte map mask
	static final long[] l2bMask = {
		( (1L<<6)-1),
		(((1L<<6)-1)<<6),
		(((1L<<6)-1)<<12),
		(((1L<<6)-1)<<18),
		(((1L<<6)-1)<<24),
		(((1L<<6)-1)<<30),
		(((1L<<6)-1)<<36),
		(((1L<<6)-1)<<42),
		(((1L<<6)-1)<<48),
		(((1L<<6)-1)<<54),
		 (0x1FL<<60)
		};
	
/**
 * DiskCacheV1013 constructor.
 * <p>
 * @param baseDir  base-disk file directory
 * @param buckNum  bucket
 * @param isLocal  whether the disk location is local
 */
DiskCacheV1013(String baseDir, int buckNum, boolean isLocal, CacheCtx cacheCtx)
{
	this(baseDir, buckNum, isLocal, false, cacheCtx);
}

DiskCacheV1013(String baseDir, int buckNum, boolean isLocal, boolean isDetached, CacheCtx cacheCtx)
{
	// local cache or distributed
	this.isLocal = isLocal;
	this.buckNum = buckNum;
	// get bucket reference only on regular cache
	if (!isDetached)
		bucket = CacheInternal.hashtab[buckNum];
	// Buckets share buckCnt directories; bucket 57 lives in directory 7 with files named 57_1 and
	// 57_4.
	int dirNum = buckNum%buckCnt;
	bucketPath = new StringBuffer()
			.append(baseDir).append(File.separator)
			.append(dirNum)
			.toString();
	path = new StringBuffer()
			.append(bucketPath).append(File.separator)
			.append(DATA)
			.toString();
	mdFile = new  StringBuffer()
			.append(bucketPath).append(File.separator)
			.append(buckNum).append(SEP)
			.append(METADATA)			
			.toString();
	ovFile = new StringBuffer()
			.append(bucketPath).append(File.separator)
			.append(buckNum).append(SEP)
			.append(OVERFLOW)			
			.toString();
	gInstSet = false;
	fileTag = -1;
	// pointer to object file directory
	objectDir = new File(path);
	lock = new DiskFileLock(this.isLocal);
	this.cacheCtx = cacheCtx;
	// Get logger from cacheCtx
	if (cacheCtx != null)
		logger_ = cacheCtx.getLogger(LOGGER_NAME);
	else
		logger_ = Logger.getLogger(LOGGER_NAME);
}

/**
 * checks base-disk to see if object should be loaded to buckets. 
 * @param mdslot slot
 * @return STG_TYPE
 */
long checkDisk(Mdslot mdslot) throws DiskCacheException
{
	// get handle to metadata file
	// walk through all records
	// if the object is on disk, create mdslot
	File fl = null;
	int ins = 0; 
	int freeRec = 0;
	int rec = 0;
	long ret = 8L;

	// P1 - have dir if not create dir structure.
	if (!objectDir.exists())
		objectDir.mkdirs();
	try
	{
		mdFileHdl = new RandomAccessFile(mdFile, "rw");
		// system lock file
		lock.getLock(mdFileHdl);	
		// P2 - see if mdslot state has disk enabled
		if (((mdslot.state&0x100L)!=0) &&
			// P3 - read metadata record mdRecNum of mdslot
			getRecord(mdslot.disk.mdRecNum))
		{
			// File is on disk.  Grab filename.
			// if no tmp object is not loaded yet
			fl = new File(mdslot.disk.path, 
					mdslot.disk.fileName+TMP);
			if (fl.exists())
				// still in progress
				ret = 4L;
			else
				ret = 2L;
			if (logger_.isLoggable(Level.INFO))
			{				
				logger_.log(Level.INFO,
				"[Dsk] checkDisk: slot on disk, ret=" + 
				ret);
			}

		}
		else
		{
			// no object with mdslot qualifier and name on this base
			// but it is possible that object with same name and 
			// qualifier is on another base.
			// update disk maps on all 
			if (updateNeeded())
				//  update bucket map
			{
				// init the index
				startScan();
				while ((rec=findNextUpdate())>=0)
				{
					// if this rec has the match for qualifier and name
					if (ins == 0 && 
							qualifier.equals(mdslot.qualifier) && 
							name.equals(mdslot.name))
	 				{
						// object is on disk another base
						fl = new File(path, fileName+TMP);
						if (fl.exists())
							// still in progress
							ret = 4L;
						else
							ret = 2L;
						ins++;
						// read the attribs
						mdslot.timeToLive   = timeToLive;
						mdslot.ttlInterval   = ttlInterval;
						mdslot.idleTime   = idleTime;
						mdslot.version    = version;
						// clear the old state
						mdslot.state      = 0;
						mdslot.objStatus.size       = oSize;
						mdslot.objStatus.fileSize       = fileSize;
						if (mdslot.disk==null)
							mdslot.disk=new MdDisk();
						mdslot.disk.fileName = new String(fileName);
						mdslot.disk.path     = path;
						mdslot.disk.instNum = instNum;	
						mdslot.disk.mdRecNum = mdRecNum;					
						mdslot.disk.overFlow = overFlow;					
						if (flags!=0)
						{
							mdslot.state  |= flags;
						mdslot.state  |= 0x80000L;
						}
						// set status and storage at mdslot
						mdslot.state |= (0x110L|storType);	
						if ((mdslot.state&0x1000L)!=0)
						{
							mdslot.object = 
								new StringBuffer()
								.append(path)
								.append(File.separator)
								.append(fileName)
								.toString();
							mdslot.state |= 2L;
						}
					}
					else
					{
						// update disk maps on all
						// re-read metadata record
						bucket.updateDisk(this);
						// grow the index if needed
						if (idx == null || idx.length <= rec)
							growIdx();
						// update index array with instNum and status
						idx[rec].instNum = instNum;
						// The status is taken from the mdslot being checked, not from the record
						// just read.
						if ((mdslot.state&0x1000L)!=0)
							idx[rec].status = MD_DISKONLY;
						else 
						if ((mdslot.state&0x2000000L)!=0)
							idx[rec].status = MD_STREAM;
						else						
							idx[rec].status = MD_MEMORY;
					}
				}
			}
			// if not found
			if (ins == 0)
			{
				fl = null;
				generateName();
				// obtain slot
				// Scan md file find a free slot
				freeRec = findFree(0);
				// findFree relies only on the in-memory index, so each candidate is re-checked
				// against the file, which another process may have filled.
				while (getStatus(freeRec) != MD_FREE)
					freeRec = findFree(freeRec+1);
				// base growth factor for each disk
				if (!isLocal)
					bucket.growDiskMaps(idx.length);
				// instNum was left by the last header or record read; incrementing it gives the
				// new record a generation that differs from any cached index entry.
				instNum++;
				if (mdslot.disk==null)
					mdslot.disk=new MdDisk();
				mdslot.disk.mdRecNum = freeRec;
				mdslot.disk.instNum = instNum;
				mdslot.disk.fileName = new String(fileName);
				mdslot.disk.path = path;
				// create tmp file
				fl = new File(mdslot.disk.path, 
						mdslot.disk.fileName+TMP);
				// The empty .tmp file marks the object as still loading until updateSlot removes
				// it.
				fl.createNewFile();
				if ((mdslot.state&0x1000L)!=0)
				{
					writeHeader(freeRec, MD_DISKONLY);
					writeMetadata(freeRec, MD_DISKONLY, mdslot);
				}
				else 
				if ((mdslot.state&0x2000000L)!=0)
				{
						writeHeader(freeRec, MD_STREAM);
					writeMetadata(freeRec, MD_STREAM, mdslot);	
				}
				else
				{
					writeHeader(freeRec, MD_MEMORY);
					writeMetadata(freeRec, MD_MEMORY, mdslot);						
				}
				ret = 8L;
			}
		}
	}
	catch (Exception e)
	{
		// Only a .tmp created by this call is removed; a .tmp found for an existing object is left
		// in place.
		if (ins == 0 && fl != null)
			fl.delete();
		throw diskExceptionHandler(e);
	}
	finally
	{
		lock.releaseLock();
		mdClose();
	}
	return ret;
}

/**
 * Update the passed in mdslot.
 * @param  mdslot managed data slot 
 */
void updateSlot(Mdslot mdslot) throws DiskCacheException
{
	if (!objectDir.exists())
		objectDir.mkdirs();
	// set the actual file size
	mdslot.objStatus.fileSize = 
		new File(mdslot.disk.path, mdslot.disk.fileName).length();
 	// remove tmp, object loaded
	File  f = new File(mdslot.disk.path, mdslot.disk.fileName+TMP);
	if (f.exists())
		f.delete();
}

/**
 * Sets the metadata at index to MD_FREE. 
 * @param  mdslot rcc's cache slot object
 */
void invalidate(Mdslot mdslot) throws DiskCacheException
{
	if (!objectDir.exists())
		objectDir.mkdirs();	
	try
	{
		mdFileHdl = new RandomAccessFile(mdFile, "rw");
		// system lock file
		lock.getLock(mdFileHdl);	

		checkForUpdates(false, mdslot.name, mdslot.qualifier);
		// if entry was less a generation advanced no need to reset
		// status no longer to disk.
		getStatus(mdslot.disk.mdRecNum);
		// The record is freed only if its generation still matches the slot's, so a record already
		// reused by a newer object is not cleared.
		if (mdslot.disk.instNum == instNum)
		{
			instNum++;
			mdslot.disk.instNum = instNum;
			writeStatus(mdslot.disk.mdRecNum, MD_FREE);
			// reflect update in header
			writeHeader(mdslot.disk.mdRecNum, MD_FREE);
		}
	}
	catch (Exception e)
	{
		throw diskExceptionHandler(e);
	}	
	finally
	{
		lock.releaseLock();
		mdClose();
	}
}

/**
 * By pass metadata, free object on disk.
 */
long freeSlot(Object key, String objName, int hash, int slot) throws DiskCacheException
{
	long sz = 0;
	if (!objectDir.exists())
		objectDir.mkdirs();	
	try
	{
		File fl = new File(new StringBuffer()
				.append(path).append(File.separator)
				.append(objName)
				.toString());	
		// The length is read before deletion and returned even when the delete fails.
		sz = fl.length();
		// Object and if partially loaded is removed.		
		if (!fl.delete())
		{
			logger_.log(Level.INFO, new StringBuffer()
					.append("[Dsk] freeSlot failed to delete ")
					.append(fl)
					.toString());
		}
		fl = new File(new StringBuffer()
				.append(path).append(File.separator)
				.append(objName).append(TMP)
				.toString());	
		fl.delete();		
	}
	catch (Exception e)
	{
		throw diskExceptionHandler(e);
	}	
	return sz;
}

/**
 * Lock and check all changes in disk maps
 */
void checkForUpdates() throws DiskCacheException
{
	checkForUpdates(true, null, null);
}

/**
 * Scan the maps load the ones which are on disk and not maped to mdslot yet
 */
private void checkForUpdates(boolean isLocked, Object exceptName, String exceptQualifier) throws DiskCacheException
{
	if (isLocked && !objectDir.exists())
		objectDir.mkdirs();
	int rec = 0;
	try
	{
		if (isLocked)
		{
			mdFileHdl = new RandomAccessFile(mdFile, "rw");
    		lock.getLock(mdFileHdl);
		}
		if (updateNeeded())
		{
			if (idx == null)
				growIdx();
			startScan();
			while ((rec=findNextUpdate())>=0)
			{
				if (exceptName != null &&
						exceptName.equals(name) &&
						exceptQualifier.equals(qualifier))
					continue;
				// update disk map
				bucket.updateDisk(this);
				// grow the index if needed
				while (idx.length <= rec)
					growIdx();
				// update index array with instNum and status
				idx[rec].instNum = instNum;
				idx[rec].status = status;
			}
			// sync global instance number
			setGinst();
		}
	}
	catch (Exception e)
	{
		throw diskExceptionHandler(e);
	}
	finally
	{
		if (isLocked)
		{
			lock.releaseLock();
			mdClose();
		}
	}
}

/**
 * Scan maps load all objects 
 */
void loadFromDisk(String qualifier, boolean isLocked) throws DiskCacheException
{
	if (!objectDir.exists())
		return;
	String[] objList = objectDir.list();
	if (objList.length == 0)
		return;	
	try
	{
		if (idx == null)
			growIdx();
		mdFileHdl = new RandomAccessFile(mdFile, "rw");
		// Without isLocked the caller is expected to already hold the lock.
		if (isLocked)
		// system lock file
    		lock.getLock(mdFileHdl);
		setGinst();
		// init the index
		startScan();
		while (getNextRec())
			if (readRecord())
			{
				if (qualifier == null || qualifier.equals(this.qualifier))
				{
					// re-read metadata record
					bucket.updateDisk(this);
					// grow the index if needed
					while (idx.length <= currRec)
						growIdx();
					// update index array with instNum and status
					idx[currRec].instNum = instNum;
					idx[currRec].status = status;
				}
			}
	}
	catch (Exception e)
	{
		throw diskExceptionHandler(e);
	}
	finally
	{
		mdClose();
		if (isLocked)
			lock.releaseLock();
	}
}

/**
 * Advance to the next fully loaded object on disk 
 */
boolean getNextFile(String qualifier) throws DiskCacheException
{
	if (!objectDir.exists())
		return false;
	String[] objList = objectDir.list();
	if (objList.length == 0)
		return false;	
	File f;
	try
	{
		// The handle stays open between calls so successive calls continue the scan; close() must
		// release it when the caller stops early.
		if (mdFileHdl == null)
		{
			mdFileHdl = new RandomAccessFile(mdFile, "rw");
			seekPtr = 0;
		}
		while (getNextRec())
			if (readRecord())
				if ((qualifier == null||qualifier.equals(this.qualifier))&&
						!((f = new File(path, fileName+TMP))).exists())
					return true;
	}
	catch (Exception e)
	{
		// Objects with a .tmp marker are skipped because they are not fully written.
		throw diskExceptionHandler(e);
	}
	return false;
}

/**
 * Close the file in case it was abandoned at get next file.
 */
void close()
{
	mdClose();
}

/**
 * Migrate the file from the location pointed to by disk 
 * base disk cache.
 */
void migrateFile(DiskCache from) throws DiskCacheException
{
	File fl = null;
	int freeRec = 0;
	FileInputStream in = null;
	FileOutputStream out = null;
	byte[] buf = new byte[8192];
	Mdslot mdslot = new Mdslot();
	// A new record and file name are allocated here and the object's data file is copied over. The
	// source record is left untouched.
	mdslot.qualifier = from.qualifier;
	mdslot.name = from.name;
	mdslot.timeToLive   = from.timeToLive;
	mdslot.ttlInterval   = from.ttlInterval;
	mdslot.idleTime   = from.idleTime;
	mdslot.version    = from.version;
	mdslot.state = from.flags;
	mdslot.state |= from.storType;
	mdslot.cacheCtx = cacheCtx;
	mdslot.objStatus.fileSize = from.fileSize;
	try
	{
		// P1 - have dir if not create dir structure.
		if (!objectDir.exists())
			objectDir.mkdirs();
		mdFileHdl = new RandomAccessFile(mdFile, "rw");
		// system lock file
		lock.getLock(mdFileHdl);
		generateName();
		freeRec = findFree(0);
		while (getStatus(freeRec) != MD_FREE)
			freeRec = findFree(freeRec+1);
		instNum++;
		mdslot.disk = new MdDisk();
		mdslot.disk.mdRecNum = freeRec;
		mdslot.disk.instNum = instNum;
		mdslot.disk.fileName = new String(fileName);
		mdslot.disk.path = path;
		fl = new File(from.path,from.fileName);
		File fl2 = new File(path,fileName);		
		in = new FileInputStream(fl);
		out = new FileOutputStream(fl2);
		int len = 0;
		while ((len =in.read(buf))>0)
		{
			out.write(buf, 0, len);
		}
		// write metadata here to store the timeout values
		// at destination
		if ((mdslot.state&0x1000L)!=0)
		{
			writeHeader(freeRec, MD_DISKONLY);
			writeMetadata(freeRec, MD_DISKONLY, mdslot);
		}
		else 
		if ((mdslot.state&0x2000000L)!=0)
		{
			writeHeader(freeRec, MD_STREAM);
			writeMetadata(freeRec, MD_STREAM, mdslot);	
		}
		else
		{
			writeHeader(freeRec, MD_MEMORY);
			writeMetadata(freeRec, MD_MEMORY, mdslot);										
		}
	}
	catch (Exception e)
	{
		throw diskExceptionHandler(e);
	}
	finally
	{
		try
		{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		catch (Exception ignore) {}
		lock.releaseLock();
		mdClose();
	}
}

/**
 * Get instance of CacheCtx
 */
CacheCtx getCacheCtx()
{
	return cacheCtx;
}

/** Set metadata variables for the slot
 * @param recNum - record #
 */
private boolean getRecord(int recNum) throws DiskCacheException
{
	try
	{
		getRec(recNum);
		return readRecord();
	}
	catch (Exception e)
	{
		throw diskExceptionHandler(e);
	}
}
	
/** index metadata variables for the slot. Retrieve recently
 * indexed objects
 * @return boolean true on success
 */
private boolean getHeader() throws IOException
{
	// get metadata record #0
	getRec(0);
	return readStatus();
}

/**
 * A record is usable only if its status is not free or invalid. An object whose .tmp file still
 * exists is reported with storage type 67108864 rather than its stored type.
 */
private boolean readRecord() 
		throws IOException, ClassNotFoundException
{
	if (readStatus())
	{
		readBase();
		if (isLoading())
			storType = 67108864L;
		return true;
	}
	return false;
}

/**
 * Record layout starts with status char, overflow char, instNum and version; record 0 uses the
 * same layout as the global header that holds the shared instNum and file-tag counter.
 */
private boolean readStatus() throws IOException
{
	// get status
	status = getNextChar();
	// get overflow
	useov = getNextChar();
	// get instance number
	instNum = (int)getNextNum();
	// get version
	version = getNextNum();
	switch (status)
	{
		case MD_MEMORY:
			storType = 16384L;
			break;
		case MD_STREAM:
			storType = 33554432L;
			break;								
		case MD_FREE:
		case MD_INVALID:
			return false;
		case MD_DISKONLY:
			storType = 4096L;
			break;
		default:
			break;
	} 
	return true;
}

/**
 * Must run right after readStatus on the same buffer, since it continues from bufPtr. The field
 * order matches writeMetadata; changing one requires changing the other.
 */
private void readBase() throws IOException, ClassNotFoundException
{
	int qualLen     = (int)getNextNum();
	int nameLen     = (int)getNextNum();
	int fileNameLen = (int)getNextNum();
	timeToLive   = getNextNum();
	ttlInterval   = getNextNum();
	idleTime   = (int)getNextNum();
	flags  = getNextNum();
	oSize       = getNextNum();
	mdRecNum = (int)getNextNum();
	fileName = getNextString(fileNameLen);
	// fileSize comes from the file currently on disk, not from the record.
	fileSize = (new File(path, fileName)).length();
	// When the overflow flag is set, the qualifier and the serialized name sit in the overflow
	// file at the stored offset instead of inside the 256-byte record.
	if (useov == MD_USEOV)
	{
		int ovLen = qualLen+nameLen;
		long nextOV = getNextNum();
		overFlow = nextOV;
		ovBuf = new byte[ovLen];
		ovPtr = 0;
		if (ovFileHdl==null)
			ovFileHdl = new RandomAccessFile(ovFile, "rw");
		ovFileHdl.seek(nextOV);
		ovFileHdl.read(ovBuf, 0, ovLen);
		qualifier = getNextOString(qualLen);
		name = getNextOObject(nameLen, qualifier);
	}
	else
	{
		qualifier = getNextString(qualLen);
		name = getNextObject(nameLen, qualifier);
		overFlow = -1;
	}
}

private String getNextOString(int len)
{
	String st = new String(ovBuf,ovPtr,len);
	ovPtr+=len;
	return st;
}

private String getNextString(int len)
{
	String st = new String(buffer,bufPtr,len);
	bufPtr+=len;
	return st;
}

private Object getNextOObject(int len, String qual) throws IOException
{
	Object obj = null;
	try
	{
		ByteArrayInputStream bs = 
			new ByteArrayInputStream(ovBuf,ovPtr,len);
		obj = new CacheObjectInputStream(bs, cacheCtx, qual).readObject();
		ovPtr+=len;
	}
	catch (ClassNotFoundException ce)
	{
		CacheInternal.exceptionLog("[Dsk] ",ce);
	}
	return obj;
}

private Object getNextObject(int len, String qual) throws IOException
{
	Object obj = null;
	try
	{
		ByteArrayInputStream bs = 
			new ByteArrayInputStream(buffer,bufPtr,len);
		obj = new CacheObjectInputStream(bs, cacheCtx, qual).readObject();
		bufPtr+=len;
	}
	catch (ClassNotFoundException ce)
	{
		CacheInternal.exceptionLog("[Dsk] ",ce);
	}
	return obj;
}

private char getNextChar()
{
	char ch = (char)buffer[bufPtr];
	bufPtr++;
	return ch;
}

/**
 * Decodes a base-64 style number: each byte adds 6 bits (BASE), most significant first, ended by
 * the SP byte (0x7f). Bytes "1","2",SP give (1<<6)+2 = 66. Values at or below MASK (63) never
 * equal SP, so the terminator is unambiguous.
 */
private long getNextNum()
{
	long intgr = buffer[bufPtr++];
	long nx;
	while ((nx=buffer[bufPtr++]) !=SP)
		intgr = (intgr<<BASE)+nx;
	return intgr;
}

private void mdClose()
{
	try
	{
		// Resetting the pointers makes the next read start from the buffer and overflow data
		// freshly.
		if (mdFileHdl!=null)
		{
			mdFileHdl.close();
			mdFileHdl = null;
			bufPtr = 0;
		}
		if (ovFileHdl!=null)
		{
			ovFileHdl.close();
			ovFileHdl = null;
			ovPtr = 0;
		}
	}
	catch (Exception e){}
}

/**
 * Returns false at end of file. currRec counts records read, so it equals the record number only
 * when the scan began after startScan.
 */
private boolean getNextRec() throws IOException
{
	if (buffer == null)
		buffer = new byte[RECORDSIZE];
	if (mdFileHdl.read(buffer, 0, RECORDSIZE)<0)
		return false;
	seekPtr += RECORDSIZE;
	bufPtr = 0;	
	++currRec;
	return true;
}

/**
 * Reading past end of file yields a free record with zero instNum and version, so unwritten
 * records count as free.
 */
private void getRec(int recNum) throws IOException
{
	// Create buffer on demand
	if (buffer == null)
		buffer = new byte[RECORDSIZE];
	mdFileHdl.seek(recNum*RECORDSIZE);
	if (mdFileHdl.read(buffer, 0, RECORDSIZE) == -1)
		// go past end-of-file
		initRec(buffer);
	bufPtr = 0;
}

private void initRec(byte[] buf)
{
	// instNum 0 = free
	// first char 
	int i = charToByte(buf,0, MD_FREE);
	i = charToByte(buf, i, MD_LOCALNAME);
	i = longToByte(buf, i, 0);	
	i = longToByte(buf, i, 0);
}

/**
 * Builds one 256-byte record and writes it at rec*RECORDSIZE. The qualifier and name go in the
 * record only if they fit after the fixed fields; otherwise they are appended to the overflow file
 * and only their offset is stored.
 */
private void writeMetadata(int rec, 
	char type, Mdslot mdslot) throws IOException
{
	int i;
	byte[] buf = new byte[RECORDSIZE];
	int qLen = 0;
	int nLen = 0;
	int fLen = 0;
	// get the bytes of qualifier, name and filename
	byte[] qullen = mdslot.qualifier.getBytes();
	qLen = qullen.length;
	byte[] fNamLen = mdslot.disk.fileName.getBytes();
	fLen = fNamLen.length;
	byte[] namlen  = objectToByte(mdslot.name);
	nLen = namlen.length;	
	if (!gInstSet)
		// get global instans counter
		setGinst();
	long i1 = rec*RECORDSIZE;
	// status byte
	i = charToByte(buf, 0, type);
	int j = i;
	i = charToByte(buf, i, MD_LOCALNAME);	
	i = longToByte(buf, i, mdslot.disk.instNum);
	i = longToByte(buf, i, mdslot.version);
	i = longToByte(buf, i, qLen);
	i = longToByte(buf, i, nLen);
	i = longToByte(buf, i, fLen);
	i = longToByte(buf, i, mdslot.timeToLive);
	i = longToByte(buf, i, mdslot.ttlInterval);
	i = longToByte(buf, i, mdslot.idleTime);
	// Only the state bits in this mask are persisted; checkDisk ORs them back as flags when
	// reading.
	i = longToByte(buf, i, (mdslot.state&0x400c2532a00L));
	i = longToByte(buf, i, mdslot.objStatus.size);
	i = longToByte(buf, i, rec);
	// stream file name ID
	i = byteToByte(buf, i, fNamLen);	
	mdFileHdl.seek(i1);
	// qualifier and name do not fit, use overflow file
	if ((qLen+nLen)>RECORDSIZE-i)
	{
		// Offset j is the overflow char written just after the status byte; MD_LOCALNAME is
		// replaced with MD_USEOV.
		charToByte(buf, j, MD_USEOV);
		byte[] buf2 = new byte[qLen+nLen];
		j = byteToByte(buf2, 0, qullen);
		j = byteToByte(buf2, j, namlen);
		ovFileHdl = new RandomAccessFile(ovFile, "rw");
		// Overflow data is always appended at the current end of the overflow file, so earlier
		// entries are never reused.
		mdslot.disk.overFlow = ovFileHdl.length();
		ovFileHdl.seek(mdslot.disk.overFlow);
		ovFileHdl.write(buf2);
		longToByte(buf, i, mdslot.disk.overFlow);
	}
	else
	{
		i = byteToByte(buf, i, qullen);
		i = byteToByte(buf, i, namlen);
		mdslot.disk.overFlow = -1;
	}
	mdFileHdl.write(buf);
}

/**
 * Names follow bucket_fileTag_localTag, for example 7_3_0 then 7_3_1; localTag makes them unique
 * within one tag.
 */
private void generateName() throws IOException
{
	// to give each record a name
	if (fileTag<0)
		getTag();
	// file name = bucket_fileTag_localTag
	fileName = new StringBuffer()
			.append(buckNum)
			.append(SEP)
			.append(fileTag)
			.append(SEP)
			.append(localTag)
			.toString();
	localTag++;
}

/**
 * Fixed-width variant: always writes llen digits, zero-padded on the left, then SP, and returns
 * i+llen+1. Digits beyond llen are dropped silently.
 */
static int longToByte(byte[] result, int i, long intgr, int llen)
{
	int j = i + llen;
	for (int k=llen; k>0; k--)
	{
		if (intgr>0)
		{
			result[--j] = (byte)(intgr&MASK);		
			intgr >>= BASE;
		} 
		else
		result[--j] = 0;				
	}
	result[j+llen]=SP;
	return j+llen+1;
}

/**
 * Encodes intgr into 6-bit digits at i, most significant first, then writes SP; returns the index
 * after SP. Example: 66 writes 1, 2, SP and returns i+3. Zero writes a single 0 digit followed by
 * SP.
 */
private int longToByte(byte[] result, int i, long intgr)
{
	// Finds the highest non-zero 6-bit group; the loop leaves j as that group's index, so j+1
	// digits are written. The last mask covers bits 60 to 64, so a negative value uses all 11
	// groups.
	int j = l2bMask.length;
	while (j>0 && (intgr&l2bMask[--j])==0){};
	i += j+1;
	int j2 = i;
	result[i] = SP;
	do
	{
		// A negative intgr would stop after one digit because the shift keeps it negative, so
		// callers rely on non-negative numbers here.
		result[--i]   = (byte)(intgr&MASK);
		intgr >>= BASE;
	}
	while (intgr > 0);
	return j2+1;
}
	
private byte[] objectToByte(Object obj) throws IOException		
{
	ByteArrayOutputStream bs = new ByteArrayOutputStream(0);
	CacheObjectOutputStream os = new CacheObjectOutputStream(bs);
	os.writeObject(obj);
	return bs.toByteArray();
}	

/**
 * charToByte
 */
private int charToByte(byte[] current, int i, char chr)
{
	current[i++]=(byte)chr;
	return i;
}

private int byteToByte(byte[] result, int i, byte[] chrArray)
{
	System.arraycopy(chrArray, 0, result, i, chrArray.length);
	i+=chrArray.length;
	return i;
}

/** get status at index
 * @throws IOException
 */
private char getStatus(int recNum) throws IOException
{	
	getRec(recNum);
	readStatus();
	return status;
}

/**
 * Check whether disk only object is valid.
 * @return boolean  true on success.
 */
boolean isValid()
{
	return status!=MD_INVALID 
		&& status!=MD_FREE;
}

/**
 * Check whether disk object is currently being migrated
 * @return  boolean  true on success.
 */
boolean isLoading()
{
	return new File(path,
			fileName+TMP).exists();
}

/**
 * Check whether disk object is currently streamed to disk
 * @param slot Mdslot instance
 * @return  boolean  true on success.
 */
boolean isLoaded(Mdslot slot)
{
	return !new File(slot.disk.path, 
			slot.disk.fileName+TMP).exists();
}

/**
 * Check whether disk location is local
 * @return  boolean  true on success.
 */
boolean isLocal()
{
	return isLocal;
}

/**
 * Writes the disk metadata of the bucket to the writer.
 * @param  hash  bucket number
 * @param  os    output writer
 */
void dump(int hash, OutputStreamWriter os)  throws IOException
{
	String dump;
	// get string of metadata rec		
	if (!(dump=dump()).equals("")) 
	{
		os.write(new StringBuffer()
			.append("<<< Bucket ").append(hash)
			.append(" Disk metadata >>>")
			.append(dump)
			.toString());
	}
}

/**
 *  Check whether we have any files in metadata 
 *  @return boolean return whether there are any files
 */
boolean haveFiles()
{
	return ((new File(mdFile)).exists());
}

/**
 * Returns String representation of the disk metadata 
 */
String dump()
{
	StringBuffer buf = new StringBuffer();
	try
	{
		if (objectDir.exists())
		{
			// get handle to metadata file
			mdFileHdl = new RandomAccessFile(mdFile, "rw");
			// walk through all records
			startScan();
			while (getNextRec())
				if (readRecord()) 
					buf.append(this.toString());
		}
	}
	catch(Exception ioe){}
	finally
	{
		mdClose();
		// Reset so later scans do not continue from the dump position.
		currRec = 0;
		seekPtr = 0;
	}
	return buf.toString();
}

/**
 * Returns String representation of the disk metadata 
 */
public String toString()
{
	return new StringBuffer().
			append("\n Qualifier=").append(qualifier).
			append(" Name=").append(name).
			append(" FileName=").append(fileName).
			append(" Path=").append(path).
			append(" Record Number=").append(mdRecNum).
			append(" Instance Number=").append(instNum).
			append(" TimeToLive=").append(timeToLive).
			append(" FileSize=").append(fileSize).
			append(" Size=").append(oSize).
			append(" Status=").append(status).
			append(" Storage Type=").append(storType).			
			toString();
}

public static void main(String[] args) throws Exception
{
	// args[0] is the base directory and args[1] the bucket number. The instance is detached,
	// so no cache needs to be open.
	int buckNum = Integer.parseInt(args[1]);
	DiskCache dCache = new DiskCacheV1013(args[0], 
			buckNum, true, true, null);
	System.err.println(new StringBuffer().
			append("dumping diskcache: ").append(dCache.dump()).
			toString());
}

/** get and set global instNum 
 * @throws IOException
 */
private void setGinst() throws IOException
{
	// read status
	// header is at rec 0
	if (mdFileHdl.length() < RECORDSIZE)
		initHeader();
	else
		getHeader();
	gInst = instNum;
	gInstSet = true;
}

/** get tag used in file naming
 * @throws IOException
 */
private void getTag() throws IOException
{
	// if not formatted
	if (mdFileHdl.length() < RECORDSIZE)
		initHeader();
	getHeader();
	fileTag = version;
	// increment version
	version++;
	// save global header
	writeStatus(0, MD_INVALID);
	 // set local instNum and gobal instNum to this, so we load the map
	gInst = instNum;
	gInstSet = true;
} 

/** check if any other thread updated the map
 * @throws IOException
 */
private boolean updateNeeded() throws IOException
{
	if (mdFileHdl == null)
		mdFileHdl = new RandomAccessFile(mdFile, "rw");			
	// check global instNum against local instNum
	// if not equal scan the maps and update
	getHeader();
	return gInst != instNum;
}

/** scan index starting from most recently scanned. 
 * @throws IOException
 */
private int findNextUpdate() throws IOException, ClassNotFoundException
{
	// keep going past end of file if file is os-extended
	if (buffer == null)
		buffer = new byte[RECORDSIZE];
	while (getNextRec())
	{
		if (readStatus() &&
			// if not there yet can't tell if there no instNum
			// if not in sync 
			(idx==null || 
			currRec>=idx.length ||
			instNum !=idx[currRec].instNum))
		{
			// read the rest
			readBase();
		 	return currRec;
		}
	}
	return -1;
}

/** write disk header. Assyncs with instNum and version 
 * @param rec - record (index of metadata
 * @param status - status char MD_DISKONLY or MD_FREE
 * @throws IOException
 */
private void writeHeader(int rec, char status) throws IOException
{
	idx[rec].instNum = instNum;
	idx[rec].status = status;
	getHeader();
	instNum++;
	gInst = instNum;
	// lock the global header
	writeStatus(0, MD_INVALID);
}

/** init disk header. 
 * @throws IOException
 */
private void initHeader() throws IOException
{
	// The header is written with status MD_INVALID, which readStatus treats as not a usable
	// record, so scans skip it.
	instNum = 0;
	version = 0;
	// lock the header
	writeStatus(0, MD_INVALID);
	if (idx == null)
		growIdx();
}

/** write global disk header.
 * @param rec - record (index of metadata
 * @param status - status char MD_DISKONLY or MD_FREE
 * @throws IOException
 */
private void writeStatus(int rec, char status) throws IOException
{
	// 18 bytes hold status, the name flag, and two encoded numbers of at most 8 digits plus SP
	// each; a longer instNum or version would overrun this buffer.
	byte[] buf = new byte[18];
	int j = 0;
	j = charToByte(buf, j, status);
	j = charToByte(buf, j, MD_LOCALNAME);			
	j = longToByte(buf,j, instNum);
	j = longToByte(buf,j, version);
	// Only the leading bytes of the record are rewritten, so the rest of the record keeps its
	// previous contents.
	mdFileHdl.seek(rec*RECORDSIZE);
	mdFileHdl.write(buf, 0, j);
}
	
/**
 * Find a free metadata record starting at the given record,
 * growing the index if none is found.
 * @param rec  record to start the search at
 * @return  free record number
 */
private int findFree(int rec)
{
	int len = 0;
	if (idx!=null)
	len = idx.length; 
	// Find free entry
	for (int i=rec; i < len; i++)
	{
	// 0 entry is a home
	if (i != 0 &&
		// not allocated
		idx[i].status == MD_FREE)
		return i;
	}
	growIdx();
	// make sure we don't write into the header
	if (len == 0)
		return 1;
	// return first new slot
	return len;
}

/**
 * New entries start with instNum -1 so they never match a real record and are treated as free.
 */
private void growIdx()
{
	int newLen, oldLen = 0;
	if (idx != null)
		oldLen = idx.length;
	newLen = oldLen+GROW_IDX;
	IdxEntry[] newIdx= new IdxEntry[newLen];
	// copy old array into new array
	if (idx != null)
		System.arraycopy( idx, 0, newIdx, 0, oldLen );
	idx = newIdx;
	for (int i=oldLen; i<newLen; i++)
	{
		idx[i] = new IdxEntry();
		idx[i].instNum = -1; // invalid
		idx[i].status = MD_FREE; // free
	}
}

/**
 * Start scan after the header record.
 */
private void startScan()
{
	currRec = 0;
	seekPtr = RECORDSIZE; 
}

private class IdxEntry
{
	int instNum;
	char status;
}
}
