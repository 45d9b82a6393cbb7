package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/******************************************************************************\
 * DiskCacheVBASE - Implements the default disk persistence strategy. For each
 * cache bucket persisted objects are stored in a separate directory contained
 * within the metadata pathname. The objects themselves are stored in uniquely
 * named files within the cache bucket data directory. Two disk files are used
 * to hold the metadata. The first file is the index which holds an instance
 * number per metadata record. The instance number is increased during each
 * metadata update and is used by other JVMs to determine the need for
 * updates within the cached objects.
 * A zero instance number in the index is interpreted as a deleted slot that
 * is available for immediate reuse.
 * The second metadata file holds fixed size records containing an instance
 * value and the qualifier, name and attribute information associated with the
 * file. Qualifier and name that do not fit into a record are kept in an
 * overflow file.
\******************************************************************************/

class DiskCacheVBASE extends DiskCache {

  private static final String LOGGER_NAME = "oracle.ias.cache.DiskCache";

  // Constants associated with disk caching functions

  private static final String METADATA = "1";        // Metadata file name
  private static final String DATA = "2";            // Data directory name
  private static final String IDX = "3";             // Index file name
  private static final String OVERFLOW = "4";        // Overflow file name
  private static final char MD_DISKONLY = 'D';       // No in memory version
  private static final char MD_MEMORY = 'M';         // Storage = memory only
  private static final char MD_STREAM = 'S';         // Storage = mem+stream
  private static final char MD_INVALID = 'I';        // Invalidated slot
  private static final char MD_FREE  = 'F';          // Free slot
  private static final char MD_LOADING = 'A';        // Object being loaded
  private static final char MD_USEOV = 'O';          // Overflow file will be used
  private static final char MD_LOCALNAME = 'N';      // Use local instance
  private static final char SP = (char) 0x7f;        // Field terminator
  /**
   * Six bits per byte keep every encoded digit below 0x40, so the SP terminator 0x7f can never
   * appear inside a number.
   */
  private static final int BASE = 6;                 // # bits per byte
  private static final int MASK = (1 << BASE) - 1;   // Mask for "BASE" bits
  private static final int RECORDSIZE = 256;         // Size of metadata record
  private static final int REC_PER_BUF = 8;          // # of big recs per buf
  private static final int LOCK_RETRY = 1000;        // # times to try lock

  // Instance variables defined for each disk instance

  private FileLock lock;                           // Disk Instance lock
  private String mdFile;                           // Meta data file name
  private RandomAccessFile mdFileHdl;              // RandomAccess file handle
  private String ovFile;                           // Overflow file name
  private RandomAccessFile ovFileHdl;              // Overflow file handle
  private DiskCacheIdx idx;                        // Index management cls
  private String bucketPath;                       // Path to bucket dir
  private File objectDir;                          // Dir where objects reside
  // The following variables are used to simplify manual parsing of the 
  // metadata records
  private byte[] buffer;                           // Current buffer
  private byte[] bigBuf;                           // "REC_PER_BUF" records
  private byte[] smallBuf;                         // One record
  private byte[] ovBuf;                            // Overflow buffer
  private int bufPtr;                              // Pointer into buffer
  private long seekPtr;                            // .mdfile seek pointer
  private int recCount;                            // # Records in buffer
  private int currRec;                             // Current record number
  private int ovPtr;                               // Overflow buffer pointer
  private char status;                             // Metadata status
  private int buckNum;                             // Cache bucket number
  private Bucket bucket;                           // Current bucket
  private CacheCtx cacheCtx;                       // Cache context
  private Logger logger;                           // Logging stream
  private boolean isLocal;                       // Is local only Disk Instance?
  
  // Masks for each group of "BASE" bits in a long
  static final long[] l2bMask = {MASK,
                                 (long) MASK<<BASE,
                                 (long) MASK<<(BASE*2),
                                 (long) MASK<<(BASE*3),
                                 (long) MASK<<(BASE*4),
                                 (long) MASK<<(BASE*5),
                                 (long) MASK<<(BASE*6),
                                 (long) MASK<<(BASE*7),
                                 (long) MASK<<(BASE*8),
                                 (long) MASK<<(BASE*9),
                                 (long) MASK<<(BASE*10)};

  // Constructor for the package scope of the DiskCacheVBASE class.
  // There is one of these per Cache instance holding the bucket
  // information for that bucket in the Cache instance
  
  DiskCacheVBASE(String basePath, int buckNum, 
                 boolean isLocal, CacheCtx cacheCtx)
  {
      this(basePath,buckNum,isLocal,false,cacheCtx);
  }
  
  DiskCacheVBASE (String basePath,int buckNum, 
                  boolean isLocal, boolean forceInitOfMapsOfFiles, 
                  CacheCtx cacheCtx)
  {
    super();
    this.isLocal = isLocal;
    this.buckNum = buckNum;
    // when set, no bucket of the shared hash table is bound
    if (!forceInitOfMapsOfFiles)
    	bucket = CacheInternal.hashtab[buckNum];
    bucketPath= basePath + File.separator + buckNum;
    path = bucketPath + File.separator + DATA;
    mdFile = bucketPath + File.separator + METADATA;
    objectDir = new File(path);
    lock = new FileLock(bucketPath, isLocal, cacheCtx);
    this.cacheCtx = cacheCtx;

    if (cacheCtx != null)
      logger = cacheCtx.getLogger(LOGGER_NAME);
    else
      logger = Logger.getLogger(LOGGER_NAME);
  }

  // Returns 2 if the object is on disk, 4 if it is being loaded and 8 if
  // a new slot has been created for it.

  long checkDisk(Mdslot mdslot)
    throws DiskCacheException 
  {
    long returnVal = 8L;
    boolean found = false;

    if (!objectDir.exists())
      objectDir.mkdirs();

    // Every method that touches the metadata holds the file lock from opening the files until
    // mdClose, so other JVMs see consistent records.
    if (!lock.getLock("checkDisk", LOCK_RETRY))
      throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try {

      // if this is the first read from disk, open the index file
      if (idx == null)
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);

      mdFileHdl = new RandomAccessFile (mdFile, "rw");

      // State bit 0x100 means this slot already has a disk record. In that case the record is
      // checked directly instead of scanning for updates.
      if (((mdslot.state & 0x100L) !=0) &&
          getRecord(mdslot.disk.mdRecNum)) {
        if (status == MD_LOADING)
          returnVal = 4L;
        else
          returnVal = 2L;

        if(logger.isLoggable(Level.INFO)) 
            logger.log(Level.INFO, "[Dsk] checkDisk: slot on disk, ret="
                       + returnVal);

        return returnVal;       
      } 

      // If the index has changed since we last looked at it, update the
      // in-memory tables

      if (idx.updateNeeded()) {
        int rec = 0;

        while (( rec = idx.findNextUpdate(rec)) >= 0) {
          if (getRecord(rec)) {
            // Only the first matching record fills in mdslot. Every other changed record is pushed
            // into the bucket tables as in checkForUpdates.
            if ((!found && qualifier.equals(mdslot.qualifier))
                && name.equals(mdslot.name)) {
              returnVal = (status == MD_LOADING)? 4L : 2L;
              found = true;

              // A name and qualifier attribute in the metadata record, that
              // matches the same attributes in the slot, was found. Update
              // mdslot with new attribute values and clear all control flags.

              mdslot.timeToLive = timeToLive;
              mdslot.ttlInterval = ttlInterval;
              mdslot.idleTime = idleTime;
              mdslot.version = version;
              mdslot.state = 0;
              mdslot.objStatus.size = oSize;
              mdslot.objStatus.fileSize = fileSize;

              if (mdslot.disk == null) mdslot.disk = new MdDisk();
              mdslot.disk.fileName = new String(fileName);
              mdslot.disk.path = path;
              mdslot.disk.instNum = instNum;
              mdslot.disk.mdRecNum = mdRecNum;
              mdslot.disk.overFlow = overFlow;

              // Bit 0x80000 is set whenever any persisted flag was restored from disk.
              if (flags != 0x0) mdslot.state |= flags | 0x80000L;

              mdslot.state |= 0x110L | storType;
              
              // For disk-only objects the slot's object is the file path itself, not a
              // deserialized value.
              if((mdslot.state & 0x1000L) != 0) 
              {
                  mdslot.object = path + File.separator + fileName;  
                  mdslot.state |= 2L;
              }

            } else if (status != MD_LOADING) {
              // update the bucket and the index table
              bucket.updateDisk(this);
              idx.updateTable(currRec, instNum); 
            }
          }
          rec++;
        }
      }

      if (!found) {
        // The requested object was not found so we need to generate a new
        // file name and write a metadata slot record for it in a free slot.
        // User attributes are copied from the slot user attribute area.

        generateName();

        // tracking a free slot to re-use

        int freeRec = idx.findFree(0);
        while (readStatus(freeRec) != MD_FREE)
          freeRec = idx.findFree(freeRec + 1);

        // The bucket's disk maps must cover every index slot before the new record number is used.
        if (!isLocal)
           bucket.growDiskMaps(idx.length());
        instNum = idx.incrInst(instNum);
        if (mdslot.disk == null) mdslot.disk = new MdDisk();
        mdslot.disk.mdRecNum = freeRec;
        mdslot.disk.instNum = instNum;
        mdslot.disk.fileName = new String(fileName);
        mdslot.disk.path = path;

        // The record is written as loading so that other JVMs skip it until updateSlot stores its
        // final status.
        writeMetadata(freeRec, MD_LOADING, mdslot);
        idx.writeHeader(freeRec, instNum);
        returnVal = 8L;
      }

    } catch (Exception e) {
      throw diskExceptionHandler(e);
    }
    finally {
      // Closing the handles before releasing the lock keeps another JVM from seeing partly flushed
      // data.
      mdClose();
      lock.releaseLock();
    }
    return returnVal;
  }

  // Update the on-disk version of an existing cache entry with the cache
  // slot's metadata, which was modified in the memory cache

  void updateSlot(Mdslot mdslot)
    throws DiskCacheException {

    if (!objectDir.exists())
      objectDir.mkdirs();
    
    if (!lock.getLock("updateSlot", LOCK_RETRY))
      throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try {
      if (idx == null)
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);


      mdFileHdl = new RandomAccessFile (mdFile, "rw");
      
      checkForUpdates(false);

      readStatus(mdslot.disk.mdRecNum);

      instNum = idx.incrInst(instNum);
      mdslot.disk.instNum = instNum;
      // The file size is measured after the object was written to disk, so the metadata records
      // the real length.
      mdslot.objStatus.fileSize = (new File(mdslot.disk.path, mdslot.disk.fileName)).length();

      // make sure the disk object will be read in the same way the memory
      // object was observed to be persisted to the disk file
      if ( (mdslot.state & 0x10L) == 0)
        writeMetadata(mdslot.disk.mdRecNum, MD_INVALID, mdslot);
      else if ((mdslot.state & 0x1000L) != 0)
        writeMetadata(mdslot.disk.mdRecNum, MD_DISKONLY, mdslot);
      else if ((mdslot.state & 0x2000000L) != 0)
        writeMetadata(mdslot.disk.mdRecNum, MD_STREAM, mdslot);
      else
        writeMetadata(mdslot.disk.mdRecNum, MD_MEMORY, mdslot);

      idx.writeHeader(mdslot.disk.mdRecNum, instNum);

    } catch (Exception e) {
      throw diskExceptionHandler(e);
    }
    finally {
      mdClose();
      lock.releaseLock();
    }
  }

  // Invalidate the disk slot
  void invalidate(Mdslot mdslot)
    throws DiskCacheException {

    if (!objectDir.exists())
      objectDir.mkdirs();

    if (!lock.getLock("invalidate", LOCK_RETRY))
      throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try {
      if (idx == null)
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);

      mdFileHdl = new RandomAccessFile (mdFile, "rw");
      checkForUpdates(false);
      readStatus(mdslot.disk.mdRecNum);

      // invalidate only if the slot is not being loaded and another 
      // instance had not been previously set

      if ((status != MD_LOADING) &&
          (mdslot.disk.instNum == instNum)) {
        instNum = idx.incrInst(instNum);
        mdslot.disk.instNum = instNum;
        // The 18 bytes are: status (1), overflow indicator (1), instance number in three groups
        // plus SP (4), and 0 plus SP (2). That totals 8 bytes written, and the rest of the 18 stay
        // zero. This overwrites only the head of the 256-byte record and leaves later bytes as
        // they were.
        byte[] md = new byte[18];
        int recPtr = 0;
        recPtr = charToByte(md, recPtr, MD_INVALID);
        recPtr = charToByte(md, recPtr, MD_LOCALNAME);
        recPtr = longToByte(md, recPtr, instNum, 3);
        recPtr = longToByte(md, recPtr, 0x0);
        mdFileHdl.seek(mdslot.disk.mdRecNum * RECORDSIZE);
        mdFileHdl.write(md);
        idx.writeHeader(mdslot.disk.mdRecNum, instNum); 
      }
     
    } catch (Exception e) {
      throw diskExceptionHandler(e);
    }
    finally {
      mdClose();
      lock.releaseLock();
    }
  }

 
  long freeSlot(Object objName, String fileName, int mdRecNum, 
                int inst)
    throws DiskCacheException {

    File file;
    long fileSize = 0;

    if (!objectDir.exists())
      objectDir.mkdirs();

    if (!lock.getLock("freeSlot", LOCK_RETRY))
      throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try {
      if (idx == null)
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);

      mdFileHdl = new RandomAccessFile (mdFile, "rw");
      
      checkForUpdates(false);
      readStatus(mdRecNum);

      // free slot only if another instance has not been previously set
      if ((status == MD_INVALID) && (inst == instNum)) {

        instNum = idx.incrInst(instNum);
        byte[] md = new byte[18];
        int recPtr = 0;
        recPtr = charToByte(md, recPtr, MD_FREE);
        recPtr = charToByte(md, recPtr, MD_LOCALNAME);
        recPtr = longToByte(md, recPtr, instNum, 3);
        recPtr = longToByte(md, recPtr, 0x0);
        mdFileHdl.seek(mdRecNum * RECORDSIZE);
        mdFileHdl.write(md);
        // A zero instance in the index marks the slot as deleted and immediately reusable.
        instNum = 0;
        idx.writeHeader(mdRecNum, instNum); 
      
        file = new File(path + File.separator + fileName);
        fileSize = file.length();
        if (!file.delete()) {
          logger.log(Level.INFO, "[Dsk] freeSlot failed to delete " + file);
        }
      }
      else if(logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, "[Dsk] freeSlot: invalid state, status="
                     + status + " inst=" + inst + " instNum=" + instNum);
      }

    } catch (Exception e) {
      throw diskExceptionHandler(e);
    }
    finally {
      mdClose();
      lock.releaseLock();
    }
    return fileSize;
  }
  
  // if there are changes to the names table, make them in memory.
  
  void checkForUpdates()
    throws DiskCacheException {

    checkForUpdates(true);
  }

  /**
   * With needLock false the caller must already hold the lock and have opened mdFileHdl and idx.
   * This method then neither opens nor closes them.
   */
  void checkForUpdates(boolean needLock)
    throws DiskCacheException {

    if (needLock) {

      if (!objectDir.exists())
        objectDir.mkdirs();

      if (!lock.getLock("checkForUpdates", LOCK_RETRY))
        throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);
    }
    int rec = 0;

    try {
       if (needLock) {

        if (idx == null)
          idx = new DiskCacheIdx(bucketPath, IDX, buckNum);

        mdFileHdl = new RandomAccessFile (mdFile, "rw");
       }

      // If the index has changed since we last looked at it, update the
      // in-memory tables
      if (idx != null && idx.updateNeeded()) {
        while ((rec = idx.findNextUpdate(rec)) >= 0) {
          // Records still being loaded are skipped, so the bucket never sees half-written entries.
          // They will be picked up on a later update.
          if (getRecord(rec) && status != MD_LOADING) {
            bucket.updateDisk(this);
            idx.updateTable(currRec, instNum);
          }
          rec++;
        }
      }
    } catch (Exception e) {
      throw diskExceptionHandler(e);
    }
    finally {
       if (needLock){
         mdClose();
         lock.releaseLock();
       }
    }
  }


  // Read all the metadata from the metadata file and load the names table
  // in memory.

  void loadFromDisk(String qual, boolean useLock)
    throws DiskCacheException {

    // An empty or missing data directory means nothing was ever persisted, so no lock or file is
    // opened.
    if (!objectDir.exists() || objectDir.list().length == 0) 
      return;

     // Need to obtain the lock on the DiskCache to do this.
    if (useLock && !lock.getLock("loadFromDisk", LOCK_RETRY))
      throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

    try {
      if (idx == null)
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);

      mdFileHdl = new RandomAccessFile (mdFile, "rw");      

      seekPtr = 0;

      // Look at the metadata file and load the minimum information from the
      // file into a memory slot.

      while (getNextRec()) {
        if (!readRecord() || status == MD_LOADING)
          continue;
        if ((qual == null) || (qual.equals(qualifier))) {
          bucket.updateDisk(this);
          idx.updateTable(currRec, instNum);
        }
      }
    } catch (Exception e) {
      throw diskExceptionHandler(e);
    }
    finally {
      mdClose();
      if (useLock)
          lock.releaseLock();
    }
    return;
  }

  // Get next object from disk. If "qual" is null, get all entries.
  // Otherwise get next qualifier matching "qual".

  boolean getNextFile(String qual)
   throws DiskCacheException {

    if (!objectDir.exists() || objectDir.list().length == 0)
      return false;
    try { 
      if (idx == null)
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);

        // Need to open for reading the first time.
        if (mdFileHdl == null) {
          mdFileHdl = new RandomAccessFile (mdFile, "rw");
          seekPtr = 0;
        }

        while (true) {
          if (!getNextRec())
            return false;
          if (!readRecord() || status == MD_LOADING)
            continue;
          if ((qual == null) || (qual.equals(qualifier))) {
            return true;
          }
        }
    } catch (Exception e) {
        throw diskExceptionHandler(e);
      }
  }   // getNextFile

  void close() {
    mdClose();
  }

  // Copy the object file of another disk cache into this bucket under a
  // new name and write its metadata into a free slot.

  void migrateFile(DiskCache another)
  throws DiskCacheException{
      int recNo = 0;
      
      FileInputStream is = null;
      FileOutputStream os = null;
      byte buf[] = new byte[8192];

      Mdslot mdslot = new Mdslot();
      
      mdslot.qualifier = another.qualifier;
      mdslot.name = another.name;
      mdslot.timeToLive = another.timeToLive;
      mdslot.ttlInterval = another.ttlInterval;
      mdslot.idleTime = another.idleTime;
      mdslot.version = another.version;
      
      mdslot.state = another.flags | another.storType;
      mdslot.cacheCtx = this.cacheCtx;

      mdslot.objStatus.fileSize = another.fileSize;    

      generateName();

      if (!lock.getLock("migrateFile", LOCK_RETRY))
        throw new DiskCacheException(CacheInternal.EXP_DISKLOCK);

      try {
          if (!objectDir.exists())
            objectDir.mkdirs();

          if (idx == null)
            idx = new DiskCacheIdx(bucketPath, IDX, buckNum);

          mdFileHdl = new RandomAccessFile (mdFile, "rw");
          // tracking a free slot to re-use

          recNo = idx.findFree(0);
          while (readStatus(recNo) != MD_FREE)
            recNo = idx.findFree(recNo + 1);

          instNum = idx.incrInst(instNum);

          mdslot.disk = new MdDisk();
          mdslot.disk.mdRecNum = recNo;
          mdslot.disk.instNum = instNum;
          mdslot.disk.fileName = new String(fileName);
          mdslot.disk.path = path;

          File src = new File(another.path,another.fileName);
          File dest = new File(path, fileName);

          is = new FileInputStream(src);
          os = new FileOutputStream(dest);
          
          int c=0;
          while((c=is.read(buf)) > 0){
              os.write(buf,0,c);
          }
          // The storage type is chosen from the copied state flags, in the same way as in
          // updateSlot.
          if ( (mdslot.state & 0x1000L) != 0 )
              writeMetadata(recNo, MD_DISKONLY, mdslot);
          else if ( (mdslot.state & 0x2000000L) != 0 )
              writeMetadata(recNo, MD_STREAM, mdslot);
          else writeMetadata(recNo, MD_MEMORY, mdslot);
          idx.writeHeader(recNo, instNum);
    

      }
      catch (Exception e) {
          throw diskExceptionHandler(e);
      }
      finally {
          try {
          if (is !=null) is.close();
          if (os !=null) os.close();
          }
          catch (Exception e) {}
          mdClose();  
          lock.releaseLock();
      }
    
  }
      
  CacheCtx getCacheCtx() { return cacheCtx; }

  boolean haveFiles() { return (new File(mdFile)).exists(); }

  // Private Methods

  // Get the record corresponding to "recNo"

  private boolean getRecord (int recNo) throws DiskCacheException{
    try {
    getRec(recNo);
    return readRecord();
    } catch (Exception e) {
        throw diskExceptionHandler(e);
    }
  }
  // Read the current metadata record into the instance fields. Returns
  // false for invalid and free records.

  private boolean readRecord()
    throws IOException, ClassNotFoundException {

    // Only status, the overflow indicator, the instance and the version are read before returning
    // false for invalid or free records. The parse pointer is then left mid-record, which
    // getNextRec ignores because it recomputes bufPtr.
    status = getNextChar();
    char indOverFlow = getNextChar();

    instNum = (int) getNextNum();
    version = getNextNum();

    switch(status) {
      case MD_DISKONLY:
        storType = 4096L;
        break;
      case MD_MEMORY:
        storType = 16384L;
        break;
      case MD_STREAM:
        storType = 33554432L;
        break;
      case MD_LOADING:
        storType = 67108864L;
        break;
      case MD_INVALID:
      case MD_FREE:
        return false;
    }
    int qLen = (int) getNextNum();
    int oLen = (int) getNextNum();
    int fLen = (int) getNextNum();

    // Read back the disk specific metadata fields
    timeToLive = getNextNum();
    ttlInterval = getNextNum();
    idleTime = (int) getNextNum();

    flags = getNextNum();
    oSize = getNextNum();
    mdRecNum = (int) getNextNum();

    fileName = getNextString(fLen);
    // The file size is taken from the object file itself, not from the record, so it shows the
    // current size on disk.
    fileSize = (new File(path, fileName)).length();

    if (indOverFlow == MD_USEOV) {
      int len = qLen + oLen;
      long ovLoc = getNextNum();
      overFlow = ovLoc;
      ovBuf = new byte[len];
      ovPtr = 0;
      if (ovFileHdl == null) {
        if (ovFile == null)
          ovFile = bucketPath + File.separator + OVERFLOW; 
        ovFileHdl = new RandomAccessFile (ovFile, "rw"); 
      }
      ovFileHdl.seek(ovLoc);
      // The number of bytes read is not checked, so a short overflow file leaves trailing zeros in
      // ovBuf.
      ovFileHdl.read(ovBuf, 0, len);

      qualifier = getNextOString(qLen);
      name = getNextOObject(oLen, qualifier);
    } else {

      qualifier = getNextString(qLen);   
      name = getNextObject(oLen, qualifier); 
      overFlow = -1;
    }
    return true;
  }

  private String getNextOString(int len) {
    String instring = new String(ovBuf, ovPtr, len);
    ovPtr += len;
    return instring;
  }
 
  private String getNextString(int len) {
    String instring = new String(buffer, bufPtr, len);
    bufPtr += len;
    return instring;
  }    
    
  private Object getNextOObject(int len, String qual)
      throws IOException {
    
    Object inobject = null;
    try {
      ByteArrayInputStream bs = new ByteArrayInputStream(ovBuf, ovPtr, len);
      inobject = new CacheObjectInputStream(bs, cacheCtx, qual).readObject();
      ovPtr += len;
    } catch (ClassNotFoundException c) {
      CacheInternal.exceptionLog("[Dsk] ", c);
    }
    return inobject;
  }

  private Object getNextObject(int len, String qual)
      throws IOException {

    Object inobject=null;

    try {
      ByteArrayInputStream bs = new ByteArrayInputStream(buffer, bufPtr, len);
      inobject = new CacheObjectInputStream(bs, cacheCtx, qual).readObject();
      bufPtr += len;
    } catch (ClassNotFoundException c) {
      CacheInternal.exceptionLog("[Dsk] ", c); }

    return inobject;
  }

  private char getNextChar() {
    char ret = (char) buffer[bufPtr];
    ++bufPtr;
    return ret;
  }

  /**
   * Decodes a variable-length number: each byte holds BASE (6) bits, most significant group first,
   * ended by SP. Example: bytes 1, 2, SP give (1 << 6) + 2 = 66. Because every group is at most
   * 63, a data byte never equals SP (0x7f).
   */
  private long getNextNum() {
    byte a;
    long ret = buffer[bufPtr++];
    while ((a = buffer[bufPtr++]) != SP) {
      ret <<= BASE;
      ret += a;
    }
    return ret;
  }

  private void mdClose () {
    try {
      if (mdFileHdl != null) {
        mdFileHdl.close();
        mdFileHdl = null;
        bufPtr = 0;
      }
      if (ovFileHdl != null) {
        ovFileHdl.close();
        ovFileHdl = null;
        ovPtr = 0;
      }
      // idx is assumed to be set by the time any handle is closed. Any exception here, including a
      // null idx, is swallowed.
      idx.close();
    } catch (Exception e) { }   
  }
          
  /**
   * Reads records sequentially through an eight-record buffer. currRec and recCount carry the
   * position across calls. When the file is exhausted the buffer is dropped, but currRec and
   * recCount stay as they are, so dump() resets them afterwards.
   */
  private boolean getNextRec()
    throws IOException {

    if (bigBuf == null)
      bigBuf = new byte[(REC_PER_BUF * RECORDSIZE)];
    buffer = bigBuf;
    currRec++;
    if (currRec < recCount) {
      bufPtr = currRec * RECORDSIZE;
    } else {
      if (seekPtr >= mdFileHdl.length()) {
        bigBuf = null;
        return false;
      }
      mdFileHdl.seek(seekPtr);
      int read = mdFileHdl.read(bigBuf, 0, (REC_PER_BUF * RECORDSIZE));
      // A partial trailing record is ignored, and seekPtr still moves past it.
      recCount = read / RECORDSIZE;
      seekPtr += read;
      bufPtr = 0;
      currRec = 0;
    }
    return true;
  }

  private void getRec(int recNo)
    throws IOException {

    if (smallBuf == null)
      smallBuf = new byte[RECORDSIZE];

    buffer = smallBuf;
    // recNo * RECORDSIZE is an int product, so record numbers above about 8.3 million would
    // overflow.
    mdFileHdl.seek(recNo * RECORDSIZE);
    int bytes = mdFileHdl.read(buffer, 0, RECORDSIZE);
    // Reading past end of file yields a synthetic free record, so new slots can be appended.
    if (bytes == -1) 
      initRec(buffer);
    bufPtr = 0;
  }

  private void initRec(byte md[]) {
    int recPtr = 0;
    recPtr = charToByte(md, recPtr, MD_FREE);
    recPtr = charToByte(md, recPtr, MD_LOCALNAME);
   	recPtr = longToByte(md, recPtr, 0x0, 3);
    longToByte(md, recPtr, 0x0);
  }

  // Format the data and write it to the metadata file

  private void writeMetadata (int recNo, char status, Mdslot mdslot)
    throws IOException {

    int recPtr = 0;
    byte[] md = new byte[RECORDSIZE];
    
    byte q[] = mdslot.qualifier.getBytes();
    int qLen = q.length;
    byte f[] = mdslot.disk.fileName.getBytes();
    int fLen = f.length;
    byte o[] = objectToByte(mdslot.name);
    int oLen = o.length;
    
    // Seek to the correct place in case there was an overflow leaving
    // the file pointer elsewhere
    long seekPtr = recNo * RECORDSIZE;

    // Record layout: status, overflow indicator, instance number, version, lengths of qualifier,
    // name and file name, time to live, ttl interval, idle time, flags, size, record number, file
    // name, then either qualifier and name inline or an overflow offset. readRecord must read the
    // fields in exactly this order.
    recPtr = charToByte(md, recPtr, status);
    int indPtr = recPtr;
    recPtr = charToByte(md, recPtr, MD_LOCALNAME);
    // The instance number is padded to three groups so that invalidate and freeSlot can overwrite
    // just the record head in place with an 18-byte buffer.
    recPtr = longToByte(md, recPtr, mdslot.disk.instNum, 3);
    recPtr = longToByte(md, recPtr, mdslot.version);
    recPtr = longToByte(md, recPtr, qLen);
    recPtr = longToByte(md, recPtr, oLen);
    recPtr = longToByte(md, recPtr, fLen);

    // now copy the disk specific fields to the buffer

    recPtr = longToByte(md, recPtr, mdslot.timeToLive);
    recPtr = longToByte(md, recPtr, mdslot.ttlInterval);
    recPtr = longToByte(md, recPtr, mdslot.idleTime);
    // only the persisted state flags are kept
    recPtr = longToByte(md, recPtr, (mdslot.state & 0x400c2532a00L));
    recPtr = longToByte(md, recPtr, mdslot.objStatus.size);
    recPtr = longToByte(md, recPtr, recNo);

    recPtr = byteToByte(md, recPtr, f);
    mdFileHdl.seek(seekPtr);

    int totalLen = qLen + oLen;
    // If qualifier plus serialized name do not fit in the rest of the 256-byte record, they go to
    // the overflow file. The record then keeps only their offset in that file.
    if ((totalLen) > (RECORDSIZE - recPtr)) {
      indPtr = charToByte(md, indPtr, MD_USEOV);
      // New overflow data is appended only for a loading slot or a slot with no overflow yet. In
      // every other case the record reuses the earlier offset, which assumes the qualifier and
      // name bytes are unchanged.
      if (status == MD_LOADING || mdslot.disk.overFlow == -1) {
        byte[] ov = new byte[totalLen];
        int ovPtr = 0;
        ovPtr = byteToByte(ov, ovPtr, q);
        byteToByte(ov, ovPtr, o);
        if (ovFile == null)
          ovFile = bucketPath + File.separator + OVERFLOW;
        ovFileHdl = new RandomAccessFile (ovFile, "rw"); 
        // Appending at the current end of the overflow file means old overflow entries are never
        // reclaimed.
        mdslot.disk.overFlow = ovFileHdl.length(); 
        ovFileHdl.seek(mdslot.disk.overFlow);
        ovFileHdl.write(ov);
      }
      // The returned pointer is not kept, so the record stays with the fixed length RECORDSIZE
      // even when this writes the offset.
      longToByte(md, recPtr, mdslot.disk.overFlow);     
    } else {    
      recPtr = byteToByte(md, recPtr, q);
      recPtr = byteToByte(md, recPtr, o);

      // A value of -1 marks "inline, no overflow", and readRecord sets the same marker.
      mdslot.disk.overFlow = -1;
    }
    mdFileHdl.write(md);
  }

  // Generate a new file with a random name so that the file does not
  // already exist.

  private void generateName() {

    long nowMillis = System.currentTimeMillis();
    Random random = new Random(nowMillis);
    String hashCodeStr = null;
    File filep = null;
    // Random names are tried until one does not yet exist. The empty file created below reserves
    // the name before the metadata is written.
    do  {
      hashCodeStr = Integer.toString(random.nextInt() & 0x7fffffff);
      filep = new File(objectDir, hashCodeStr);
    } while(filep.exists());
    try {
      // A failure to create the file is ignored, and the name is used anyway.
      new FileWriter(filep.getAbsolutePath()).close();
    }
    catch(IOException t) { }
    fileName = hashCodeStr;
  }  

  // Write "ii" as a fixed number of "BASE" bit groups followed by SP
  static int longToByte ( byte b[], int rec, long ii, int size) {
    long i = ii;
    int ret = rec + size,rPtr = ret-1;
    for (int l=size;l>0; --l) {      
      if (i > 0) {
       	b[rPtr] = (byte) (i & MASK);
       	i = i >> BASE;
      } else {
        b[rPtr] = 0x00;
      } 
      --rPtr;
    }
   	b[ret++] = SP; 
    return ret;
  }

  // Write "ii" in as few "BASE" bit groups as needed followed by SP
  private int longToByte ( byte b[], int rec, long ii ) {
    long i = ii;
      int ret = rec;
      // Scans l2bMask from the highest group down to find the highest non-zero group. For a value
      // of zero, j ends at 0, so one group is written.
      int j=l2bMask.length;
      while (j>0)
        if (( i & l2bMask[--j])==0);
        else  break;
      ret += (j+1);  // calculate offset for header
      int dPtr = ret - 1;
      b[ret++] = SP;  // Emit the Trailer 
      for (;;) {      // Emit valid data
        b[dPtr--] = (byte) (i & MASK);
        i = i >> BASE;
        if (i > 0);
        else   break;
      }
    return ret;
  }
  
  private byte []  objectToByte(Object obj) throws IOException{
      ByteArrayOutputStream bs = new ByteArrayOutputStream(0);
      new CacheObjectOutputStream(bs).writeObject(obj);
      return bs.toByteArray();
  }
  
  private int charToByte ( byte b[], int rec, char c) {
    b[rec++] = (byte) c;
    return rec;
  }
  private int byteToByte ( byte b[], int rec, byte bb[]) {
    System.arraycopy(bb, 0, b, rec, bb.length);      
    rec += bb.length; 
    return rec;
  }
  
  private char readStatus(int recNo) throws IOException {
    getRec(recNo);
    status = getNextChar();
    getNextChar();      // skip the overflow indicator
    instNum = (int) getNextNum();
    return status;
  }

  boolean isValid() { return (status != MD_INVALID && status != MD_FREE); }

  boolean isLoading() { return (status == MD_LOADING); }
  
  boolean isLoaded(Mdslot mdslot) {
    return ((mdslot.state & 0x4000000L) == 0x0);
  }
  
  boolean isLocal() { return isLocal; }

  void dump(int b, OutputStreamWriter ostr)
    throws IOException {

    String file = null;
    if (idx != null) {
      String s = "<<< Bucket " + b + " Disk Index >>>";
      ostr.write(s);
      idx.dumpIndex();
    }

    if (!(file = dump()).equals("")) {
      ostr.write("<<< Bucket " + b + " Disk metadata >>>" + file);
    }
  }

  String dump() {

    StringBuffer buf = new StringBuffer();

    try {
      if (!objectDir.exists())
        return "";

      if (idx == null)
        idx = new DiskCacheIdx(bucketPath, IDX, buckNum);

      mdFileHdl = new RandomAccessFile (mdFile, "rw");

      while (getNextRec()) {
        if ( !readRecord())
          continue;
        // Records that are invalid, free or not fully parsed are skipped, and a parse error ends
        // the dump with what was gathered so far.
        buf.append(toString());
      }
    } catch (Exception e) {
      // return what has been read so far
    }
    finally {
      mdClose();
      currRec = 0;
      recCount = 0;
      seekPtr = 0;
    }

    return buf.toString();
  }

  public String toString() {

    return
     "\n Qualifier=" + qualifier +
     " Name=" + name +
     " FileName="  + fileName  +
     " Path=" + path +
     " Record Number=" + mdRecNum +  
     " Instance Number=" + instNum +
     " TimeToLive=" + timeToLive +
     " FileSize=" + fileSize + 
     " Size=" + oSize +
     " Status=" + status +
     " Storage Type=" + storType;
  }

  /**
   * Usage: a base path and a bucket number. The bucket is opened as local, bound to no bucket of
   * a cache and with a bare context (its lock needs one), and its metadata and index are printed.
   */
  public static void main(String[] args)
    throws Exception {

    String path = args[0];
    int bucket = Integer.parseInt(args[1]);

    DiskCacheVBASE dc = new DiskCacheVBASE(path, bucket, true, true,
        new CacheCtx(null, null, -1, false, false, null));

    System.err.println("dumping diskcache: " + dc.dump());
    if (dc.idx != null)
      dc.idx.printIndex();
  }
}
