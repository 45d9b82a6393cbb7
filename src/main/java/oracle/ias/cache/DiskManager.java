package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.rmi.server.UID;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupView;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * This class is responsible for:
 * <ul>
 * <li>disk cache memory management and allocation</li>
 * <li>disk cache crash detection and clean up</li>
 * </ul>
 */
class DiskManager {
    // parameters for controlling the timing of cleanup process
    static final float WATERMARGIN = 0.03f;

    //The directory to use for global cache
    static final String GLOBAL_DISK_PATH = "global";

    //The directory to use for local local cache
    static final String DISKROOT = "diskCache";

    //Prefix to use for version directories
    static final String VERSIONPRE = "V_";

    //The working directory under the local cache directory
    static final String WORKING_PATH = "working";

    //Prefix for disk uid of local disk cache
    static final String LOCAL_DISKID_PREFIX = "-1_";
    
    //default encoding for Strings
    static final String DEFAULT_ENCODING = "UTF-8";

    //size of a long in bytes
    static final int LONGSIZE = 8;

    //File to use to store size and count for a cache
    static final String INFO_FILE = "info";

    //File to use to store cache format version
    static final String VERSION_FILE = "dver";

    //Constants for "can't create " error messages
    static final String CANTCREATE = CacheInternal.EXP_CANTCREATE;

    // maximum amount of trials when calling mkdir    
    static final int MAX_MKDIR_RETRY = 10;

    private static final String LOGGER_NAME = "oracle.ias.cache.DiskManager";

    Logger logger_;
   
    String rootDiskPath;

    String diskPath;

    String globalDiskPath;

    String workingDir = null;

    //Invalidation list cached on this disk
    Vector invalidationList;

    FileLock lock;

    //Lock on the global disk path
    FileLock diskSizeFileLock;

    byte[] diskUid;

    boolean isDiskLeader;

    long diskMaxSize;

    long diskCount;

    long localDiskSize;

    long localDiskCount;

    long globalDiskSize;

    long globalDiskCount;

    boolean distributed;

    int diskIdx;

    float highWater;

    float lowWater;

    CacheCtx cacheCtx;

    // Handle to my info file     
    RandomAccessFile pfHdl;

    String oldPath;

    int oldVersion;

    DiskManager(NamedCacheAttributes namedCacheAttrs, int diskIdx, float highWater, float lowWater) throws CacheException {
        // Forward slashes in the configured path are turned into the platform separator so that
        // every later path built with File.separator is consistent.
        rootDiskPath = namedCacheAttrs.diskPath.replace('/', File.separatorChar);
        distributed = namedCacheAttrs.distribute;
        // The configured size is in megabytes and is kept here in bytes, e.g. 5 becomes 5 * 1024 *
        // 1024 = 5242880.
        diskMaxSize = namedCacheAttrs.diskSize * 1024 * 1024;
        diskCount = namedCacheAttrs.diskCount;
        this.diskIdx = diskIdx;
        this.highWater = highWater;
        this.lowWater = lowWater;

        logger_ = Logger.getLogger(LOGGER_NAME);
        oldPath = null;
        lock = null;

        // Creating the directories also reassigns rootDiskPath, sets diskPath and workingDir and
        // opens pfHdl, so nothing that uses them may run before this call.
        makeDiskPath(rootDiskPath, distributed);

    }

    /**
     * A non-null context replaces the class-level logger with the context's logger of the same
     * name.
     */
    void setCacheCtx(CacheCtx cacheCtx) {
        this.cacheCtx = cacheCtx;
        if ( cacheCtx != null ) {
            logger_ = cacheCtx.getLogger(LOGGER_NAME);    
        }
    }

    /**
     * Must run after setCacheCtx, because both locks are built with cacheCtx. In distributed mode
     * it also creates the invalidation list, which stays null in local mode.
     */
    void setDiskLocks() {
        lock = new FileLock(rootDiskPath, !distributed, cacheCtx);
        if (distributed) {
            diskSizeFileLock = new FileLock(globalDiskPath, false, cacheCtx);
            invalidationList = new Vector(10);
            isDiskLeader = false;
        }
    }

    String getGlobalPath() {
        return globalDiskPath;
    }

    String getLocalPath() {
        return diskPath;
    }

    String getWorkingDir() {
        return workingDir;
    }

    byte[] getDiskUid() {
        return diskUid;
    }

    /**
     * Returns null only if the encoding is rejected. UTF-8 is always supported, so in practice
     * this decodes diskUid.
     */
    String getDiskUidStr() {
        String diskUidStr = null;
        try {
            diskUidStr = new String(diskUid, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {

        }
        return diskUidStr;
    }
    
    /**
     * Also false in local mode, where the list is never created.
     */
    boolean haveInvalidation() {
        if (invalidationList != null && invalidationList.size() > 0) { return true; }
        return false;
    }

    /**
     * Create directories: the root, the version directory, the global directory (when distributed) and
     * our own local directory. Global and local each get an info file; the local one also has a working directory.
     * @throws CacheException
     */
    private void makeDiskPath(String diskPath, boolean distributed) throws CacheException {
        // diskPath here is the parameter, not the field, which is set further down.
        File diskFile = new File(diskPath);
        File parentFile = null;

        int internalVersion = CacheInternal.getInternalVersion();

        String parentString = diskFile.getParent();

        if (parentString != null) parentFile = new File(parentString);

        if (!diskFile.exists()) {
            int retryAttempt = 0;
            // retry until the parent is writable and the directory exists
            while ( (parentFile != null && !parentFile.canWrite()) || (!diskFile.exists() && !diskFile.mkdir())) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {

                }
                retryAttempt++;

                if (retryAttempt >= MAX_MKDIR_RETRY) {
                    String tmpstr = CANTCREATE + diskPath;
                    throw new CacheException(tmpstr, new SecurityException(tmpstr));
                }

            }
        } else {
            if (!(diskFile.isDirectory() && diskFile.canWrite())) {
                String tmpstr = CANTCREATE + diskPath;
                throw new CacheException(tmpstr, new SecurityException(tmpstr));
            }
        }

        //To support sharing of one RootDiskPath by multiple versions of the cache
        //we need to have a sub-directory of our RootDiskPath.
        if ( internalVersion < 90400 ) {
            rootDiskPath = diskPath;
        } else {
            rootDiskPath = diskPath + File.separator + DISKROOT;
        }
        
        File rootDiskFile = new File(rootDiskPath);
        if ( !rootDiskFile.exists() ) {
            rootDiskFile.mkdir();
        }
        if ((!rootDiskFile.isDirectory()) || (!rootDiskFile.canWrite())) {
            String tmpstr = CANTCREATE + rootDiskPath;
            throw new CacheException(tmpstr, new SecurityException(tmpstr));
        }
        
        //To support upgrading of the cache we need a sub-sub-directory
        //For each cache version to live in.
        if ( internalVersion >= 101300 ) {
            rootDiskPath = diskPath + File.separator + DISKROOT + 
            File.separator + VERSIONPRE + CacheInternal.getInternalVersion();
        }
        
        File versionDiskFile = new File(rootDiskPath);
        
        // Migration is considered only when this version's directory is new. Once it exists, later
        // starts never migrate again.
        if ( !versionDiskFile.exists() ) {
            versionDiskFile.mkdir();
            //If configured for distributed cachign AND the version directory
            //did not exist we will attempt to migrate persistent objects
            //from a previously installed version.
            if ( distributed ) {
                migrateVersion(diskPath);
            }
        } else {
            if ((!versionDiskFile.isDirectory()) || (!versionDiskFile.canWrite())) {
                String tmpstr = CANTCREATE + rootDiskPath;
                throw new CacheException(tmpstr, new SecurityException(tmpstr));
            }
        }
        //Read the global info file if it already exists, otherwise create it
        if (distributed) {
            this.globalDiskPath = rootDiskPath + File.separator + GLOBAL_DISK_PATH;
            File diskFile1 = new File(globalDiskPath);
            // If mkdir fails and the info file exists, another process already set up the global
            // directory, so its size, count and disk uid are read instead of written. If mkdir
            // fails and no info file exists yet, a fresh one is written.
            if (!diskFile1.mkdir() && new File(diskFile1, INFO_FILE).exists()) {
                // The creator may still be writing the file, so a short read raises an
                // IOException. It is retried up to 10 times, 10 ms apart.
                int retry = 10;
                int i = 0;
                for (; i < retry; i++) {
                    try {
                        RandomAccessFile infoFile = new RandomAccessFile(globalDiskPath + File.separator + INFO_FILE, "r");
                        globalDiskSize = infoFile.readLong();
                        globalDiskCount = infoFile.readLong();
                        // Everything after the two longs is the disk uid, so its length is the
                        // remaining file length.
                        int length = (int) (infoFile.length() - infoFile.getFilePointer());
                        diskUid = new byte[length];
                        infoFile.read(diskUid);
                        infoFile.close();
                        break;
                    } catch (IOException e) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e1) {

                        }

                    }

                }
                if (i == retry) { throw new CacheException("[Mem] failed to read global diskcache info file"); }
            } else {
                try {
                    RandomAccessFile infoFile = new RandomAccessFile(globalDiskPath + File.separator + INFO_FILE, "rw");
                    infoFile.writeLong(0);
                    infoFile.writeLong(0);
                    // Every process sharing this global directory ends up with the same diskUid,
                    // because later starters read it back from this file.
                    diskUid = createUid();
                    infoFile.write(diskUid);
                    infoFile.close();
                } catch (IOException e) {
                    throw CacheInternal.exceptionHandler(e);
                }
            }
        }

        // create our own diskcache path
        Random rand = new Random(System.currentTimeMillis());
        int maxTrial = 2000;
        int trial = 0;
        for (; trial < maxTrial; trial++) {
            this.diskPath = rootDiskPath + File.separator + (rand.nextInt() & 0x7fffffff);
            if (new File(this.diskPath).mkdir()) {
                break;
            }
        }

        if (trial == maxTrial) { throw new CacheException("[Mem] can not create local diskcache"); }

        if ( logger_.isLoggable(Level.INFO) ) {
            logger_.log(Level.INFO, "[Mem] local diskPath= " + this.diskPath);
        }

        this.workingDir = this.diskPath + File.separator + WORKING_PATH;
        File workingFile = new File(this.workingDir);
        if (!workingFile.exists()) {
            workingFile.mkdir();
        }

        try {
            // The local info file starts as size 0 and count 0 (16 bytes). writeOurTimeStamp then
            // writes the owner id at offset 16, which deathDetect in other processes reads.
            pfHdl = new RandomAccessFile(this.diskPath + File.separator + INFO_FILE, "rw");
            pfHdl.writeLong(0);
            pfHdl.writeLong(0);
        } catch (IOException e) {
            throw CacheInternal.exceptionHandler(e);
        }
        writeOurTimeStamp(false);
    }

    // get local diskcache size
    long getLocalDiskCacheSize() throws CacheNotAvailableException {
        return localDiskSize;
    }

    // get local diskcache count
    long getLocalDiskCacheCount() throws CacheNotAvailableException {
        return localDiskCount;
    }
    
    // get global diskcache size
    long getDistributedDiskCacheSize() throws CacheNotAvailableException {
        return globalDiskSize;
    }

    // get distributed diskcache Count
    long getDistributedDiskCacheCount() throws CacheNotAvailableException {
        return globalDiskCount;
    }

    // If attribute changed, then must do capacity check since disksize limit
    // might have been changed
    boolean resetAttributes(CacheAttributes attr) {
        boolean need = false;

        long hw;
        if (attr.capacityBufferSet) {
            // The buffer is a percent, e.g. 10 gives 0.10.
            float capacity = (float) (attr.capacityBuffer * 0.01);

            // A buffer under 3% cannot hold the ±3% band. High is pinned to 1.0 and low sits at
            // twice the buffer below full, e.g. 2 gives high 1.0 and low 0.96.
            if (capacity < WATERMARGIN) {
                highWater = 1.0f;
                lowWater = 1 - 2 * capacity;
            } else {
                // Otherwise the band straddles 1 - capacity, e.g. 10 gives high 0.93 and low 0.87.
                highWater = 1 - capacity + WATERMARGIN;
                lowWater = 1 - capacity - WATERMARGIN;
            }
        }

        if (attr.diskSizeSet) {
            diskMaxSize = attr.diskSize * 1024 * 1024;
            // Rounded to the nearest byte, e.g. 100 MB at 0.93 gives 97517978.
            hw = (long) (diskMaxSize * highWater + 0.5);
            if ((localDiskSize > hw) || (globalDiskSize > hw)) {
                need = true;
            }
        }

        if (attr.diskCountSet) {
            diskCount = attr.diskCount;
            // Rounded to the nearest entry, e.g. 100 entries at 0.93 gives 93.
            hw = (long) (diskCount * highWater + 0.5);
            if ((localDiskCount > hw) || (globalDiskCount > hw)) {
                need = true;
            }
        }

        return need;
    }

    // Perform actuall disk clean-up
    void cleanDiskCache() {
        long lowMaxSize = (long) (diskMaxSize * lowWater + 0.5);
        long highMaxSize = (long) (diskMaxSize * highWater + 0.5);
        
        long lowMaxCount = (long) (diskCount * lowWater + 0.5);
        long highMaxCount = (long) (diskCount * highWater + 0.5);
        String[] list = new File(diskPath).list();

        // first clean up local disk, only for the default context
        if ( list != null && cacheCtx.equals(CacheInternal.defaultCtx)) {
            for (int j = 0; j < 523; j++) {
                if ((globalDiskSize <= lowMaxSize) && (localDiskSize <= lowMaxSize ) && (globalDiskCount <= lowMaxCount) && (localDiskCount <= lowMaxCount) ) {
                    break;
                }
                CacheInternal.hashtab[CacheInternal.getNextBucket()].cleanLocalDisk(cacheCtx);
            }
        }

        // then delete objects which are in invalidation list
        if ( invalidationList != null && invalidationList.size() != 0 ) {
            // Queued invalidations are freed before the global check because freeDisk lowers
            // globalDiskSize and may make the global sweep unnecessary.
            freeDisk();
        }
       

        // still above the high water mark, clean the global disk
        if ((globalDiskSize > highMaxSize) || (globalDiskCount > highMaxCount)) {

            String[] list1 = new File(globalDiskPath).list();
            if (list1 != null) {
                for (int j = 0; j < 523; j++) {
                    if ((globalDiskSize <= lowMaxSize) && (globalDiskCount <= lowMaxCount) ) {
                        break;
                    }
                    CacheInternal.hashtab[CacheInternal.getNextBucket()].cleanGlobalDisk(cacheCtx);
                }
            }
        }

    }

    // keep this entry so we can detect if it dead
    void writeOurTimeStamp(boolean dist) {
        String id;
        if (dist) {
            id = cacheCtx.getNet().getGlobalUid();
        } else {
            id = getLocalUid();
        }

        // Sharing pfHdl's monitor with saveInvalidation and updateLocalDisk keeps each seek and
        // the writes after it together.
        synchronized (pfHdl) {
            
            try {
                pfHdl.seek(2 * LONGSIZE);
                // write myuid
                if ( id != null ) {
                    byte[] uidBytes = id.getBytes(DEFAULT_ENCODING);
                    pfHdl.writeInt(uidBytes.length);
                    pfHdl.write(uidBytes);
                }
                else {
                    pfHdl.writeInt(0);
                }
            } catch (IOException e) {
                CacheInternal.exceptionLog("[Mem] ", e);
            }
        }
    }

    /**
     * queues an invalidation for the disk slot of the given mdslot
     * @param slot
     */
    void addInvalidation(Mdslot slot, boolean isSave) {
        DiskMessage msg = new DiskMessage(slot.name, slot.qualifier, slot.disk.fileName, slot.disk.mdRecNum, slot.disk.instNum, true);

        // save to my info file
        if ( isSave || isDiskLeader ) {
            saveInvalidation(msg);
        }

        invalidationList.addElement(msg);
    }

    /**
     * Appends one record at the end of the info file: an int byte length followed by the
     * serialized message. deathDetect reads these records back until EOF.
     */
    private void saveInvalidation(DiskMessage msg) {
        synchronized (pfHdl) {
            try {
                pfHdl.seek(pfHdl.length());
                ByteArrayOutputStream bas = new ByteArrayOutputStream(0);
                CacheObjectOutputStream os = new CacheObjectOutputStream(bas);
                os.writeObject(msg);
                byte[] data = bas.toByteArray();
                pfHdl.writeInt(data.length);
                pfHdl.write(data);
            } catch (Exception e) {
                CacheInternal.exceptionLog("[Mem] ", e);
            }
        }
    }

    /**
     * frees the disk slots of queued invalidations that no other cache member still holds
     */
    synchronized void freeDisk() {
        CacheHandle hd = null;
        if ( invalidationList == null || invalidationList.size() == 0 ) {
            return;
        }
        try {
            hd = cacheCtx.getHandle();
            long size = 0;
            long count = 0;
            DiskMessage msg;

            int i = 0;
            int len = invalidationList.size();
            while (i < len) {
                DiskMessage diskMsg = (DiskMessage) invalidationList.elementAt(i);
                // A copy is broadcast so the queued message itself is never handed to the network.
                msg = new DiskMessage(diskMsg.name, diskMsg.qualifier, diskMsg.fileName, diskMsg.mdId, diskMsg.instNum, diskMsg.respond);
                int index = CacheInternal.hashName(msg.qualifier, msg.name);
                // hashName is reduced modulo 523, the bucket table size also used by
                // cleanDiskCache.
                Bucket bkt = CacheInternal.hashtab[index % 523];

                // check if this file is in use now
                if (bkt.checkObjectRef(msg)) {
                    i++;
                    continue;
                }

                // issue invalidation to check other copies
                Task t = new Task(Task.DISKSEARCH, msg, cacheCtx);
                                                         
                Net net = cacheCtx.getNet();
                try {
                    net.broadcast(t, hd, 1);

                    // check if other site has in memory 
                    hd.resp.waitFor(8000);
                    if (hd.resp.retObj == null) {
                        // no one has this file in memory. can delete now
                        long tmpsize = bkt.freeDiskSlot(diskMsg.name, diskMsg.fileName, diskMsg.mdId, diskMsg.instNum + 1, diskIdx);

                        if (tmpsize > 0) {
                            size += tmpsize;
                            count++;
                                                                                   
                        }

                        // After removal the next entry shifts into slot i, so i is not advanced
                        // and len shrinks instead.
                        invalidationList.removeElementAt(i);
                        len--;
                    } else {
                        i++;
                    }
                    hd.cancelAllResponse();
                } catch (NetOfflineException e1) {
                    // network is down: keep the remaining entries queued for a later pass
                    break;
                }
            }
            updateGlobalDisk(size, count, false);
        } catch (TimeoutException tme) {

        } catch (Exception e) {
            CacheInternal.exceptionLog("[Mem] ", e);
        } finally {
            try {
                if (hd != null) {
                    cacheCtx.releaseHandle(hd);
                }
            } catch (Exception ee) {
            }
        }

    }

    boolean setDiskLeader(GroupView oldv, GroupView newv) {
        boolean leader = false;

        //Find the group member from this disk
        Vector mems = newv.getMembers();
        int i = 0;
        NetworkAddress memb = null;
        int size = mems.size();
        for (; i < size; i++) {
            memb = (NetworkAddress) mems.elementAt(i);
            byte[] tag = (byte[])memb.getTag();
            if (tag != null && checkUid(tag)) {
                break;
            }
        }
        
        if ( i == size || size == 0) {
            logger_.log(Level.SEVERE, "[Mem] FATAL: can't find the diskid in the view, size=" + size);
        } else {
            //Check if this is me 
            Net net = cacheCtx.getNet();            
            if ( net.isMyAddress(memb) ) {
                leader = true;
                if ( logger_.isLoggable(Level.INFO) ) {
                    logger_.log(Level.INFO, "[Mem] Became disk leader: globalUid=" + net.getGlobalUid());
                }
            }
           
            if (leader) {
                if (!isDiskLeader) {
                    isDiskLeader = true;
                } 
                else {
                    // already the leader: not reported as a new leader when the view grew by exactly one member
                    if ( size == oldv.size() + 1) {
                        leader = false;
                    }
                }
            } else {
                isDiskLeader = false;
            }
        }
        return leader;
    }

    // cleaning lock files of the root, the global directory and its entries
    void cleanLock() {
        if ( logger_.isLoggable(Level.INFO) ) {
            logger_.log(Level.INFO, "[Mem] cleaning file lock");
        }
        
        lock.cleanLock(this.rootDiskPath);
        lock.cleanLock(this.globalDiskPath);
        String[] list = new File(globalDiskPath).list();
        if (list != null)
            for (int i = 0; i < list.length; i++) {
                if (list[i].equals(INFO_FILE))
                    continue;
                if (list[i].equals("_lock_"))
                    continue;
                lock.cleanLock(globalDiskPath + File.separator + list[i]);
            }
    }

    //Handles finding cache directories that no longer have an owner due
    //to a crash and cleans them up.
    void deathDetect() {
        if (distributed) {
            if ((lock == null) || (!lock.getLock("deathDetect", 1))) return; // somebody else has the lock
        } else {
            if ((lock == null) || (lock.exists())) return;
        }

        try {
            File rf = new File(rootDiskPath);
            String[] list = rf.list();
            long now = System.currentTimeMillis();
            for (int i = 0; i < list.length; i++) {
                // Skips this process's own directory, the global directory and the lock entry.
                if ((diskPath.indexOf(list[i]) != -1) || list[i].equals(GLOBAL_DISK_PATH) || list[i].equals("_lock_")) continue;
                else {
                    File f = new File(rf, list[i]);
                    if (f.isDirectory()) {
                        // Defaults to the local prefix, so a directory without a readable uid is
                        // judged by time.
                        String uid = LOCAL_DISKID_PREFIX;
                        long timeStamp = 0;
                        long size = 0;
                        long count = 0;
                        boolean dead = false;
                        RandomAccessFile pfHandle = null;
                        int uidLen;
                        File info = new File(f, INFO_FILE);
                        if (info.exists()) {
                            try {
                                pfHandle = new RandomAccessFile(info, "r");
                                size = pfHandle.readLong();
                                count = pfHandle.readLong();
                                uidLen = pfHandle.readInt();
                                if (uidLen != 0) {
                                    byte[] uidBytes = new byte[uidLen];
                                    int offset = 0;
                                    int len = 0;
                                    // read may return fewer bytes than asked, so reading repeats
                                    // until uidLen bytes arrive or EOF.
                                    while(len != -1 && len < uidLen) {
                                        len = pfHandle.read(uidBytes, offset, uidLen - len);
                                        offset += len;
                                    }
                                    uid = new String(uidBytes, DEFAULT_ENCODING);
                                }
                                if (isLocalUid(uid)) {
                                    timeStamp = getLocalUidTimeStamp(uid);
                                }
                            } catch (Exception e) {
                                CacheInternal.exceptionLog("[Mem] ", e);
                                // An unreadable info file falls back to the file's modification
                                // time.
                                timeStamp = info.lastModified();
                            }
                        } else {
                            timeStamp = f.lastModified();
                        }

                        if (logger_.isLoggable(Level.FINEST)) {
                            logger_.log(Level.FINEST, "[Mem] detecting dir=" + f + " uid=" + uid + " size=" + size + " count=" + count + " curtime=" + now);
                        }

                        if (!isLocalUid(uid)) { //it's distributed 
                            Net net = cacheCtx.getNet();
                            // make sure there is a net, otherwise everything is dead and will delete everything
                            if (distributed && net != null && !net.isAlive(uid)) {
                                try {
                                    // read the saved invalidations until the end of the file
                                    while (true)
                                    {
                                        int len = pfHandle.readInt();
                                        byte[] data = new byte[len];
                                        pfHandle.read(data);
                                        DiskMessage msg = (DiskMessage) (new ObjectInputStream(new ByteArrayInputStream(data))).readObject();
                                        invalidationList.addElement(msg);
                                    }
                                } catch (EOFException e) {
                                    if ( logger_.isLoggable(Level.INFO) ) {
                                        logger_.log(Level.INFO, "[Mem] detected a dead distributed cache at " + uid + ", directory: " + f);        
                                    }
                                    dead = true;
                                }
                            }
                        } else { //local disk cache
                            if (now - timeStamp > CacheInternal.detectInterval) {
                                if ( logger_.isLoggable(Level.INFO) ) {
                                    logger_.log(Level.INFO, "[Mem] detected a dead local cache " + f);
                                }
                                dead = true;

                            }
                        }

                        // need to close file handle before delete
                        if (pfHandle != null) {
                            pfHandle.close();
                        }

                        if (dead) {
                            removeAll(f);
                            if (distributed) {
                                // The dead directory's recorded size and count are subtracted from
                                // the global totals.
                                updateGlobalDisk(size, count, false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            CacheInternal.exceptionLog("[Mem] ", e);
        } finally {
            if (distributed) {
                lock.releaseLock();
            }
            
        }
    }
    
    /**
     * Removes this cache's local disk cache
     */
    void removeLocalCache() {
        File f;
        f = new File(diskPath);
        if (f.exists() && f.isDirectory()) {
            try {
                pfHdl.close();
                String[] list = f.list();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        removeAll(new File(f, list[i]));
                    }
                }
                list = f.list();
                int len = 0;
                if (invalidationList != null && (len = invalidationList.size()) > 0 || list.length > 0) {
                    pfHdl = new RandomAccessFile(diskPath + File.separator + INFO_FILE, "rw");
                    pfHdl.seek(0);
                    pfHdl.writeLong(0);
                    pfHdl.writeLong(0);
                    writeOurTimeStamp(distributed);
                    if (invalidationList != null) {
                        for (int j = 0; j < len; j++) {
                            saveInvalidation((DiskMessage) invalidationList.elementAt(j));
                        }
                    }
                    pfHdl.close();
                } else if (!f.delete()) {
                    logger_.log(Level.SEVERE,"[Mem] can't delete file " + f);
                }
                if (distributed) {
                    // Subtracts this cache's local usage from the global totals.
                    updateGlobalDisk(localDiskSize, localDiskCount, false);
                }
            } catch (Exception e) {
                CacheInternal.exceptionLog("[Mem] ", e);
            }
        }
    }

    /*
     * Removes everything under the filesystem object f
     */
    private void removeAll(File f) {
        if (f.isDirectory()) {
            String[] list = f.list();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    removeAll(new File(f, list[i]));
                }
            }
        }

        if (!f.delete()) {
            if (logger_.isLoggable(Level.FINEST)) {
                logger_.log(Level.FINEST, "[Mem] removeAll can't delete file " + f);
            }
        }
    }

    /**
     * update size and count for this view's local cache
     * 
     * @param size -
     *            change this size
     * @param add -
     *            if this is add, check if reached high watermark. otherwise subtract
     * @throws DiskCacheException
     */
    void updateLocalDisk(long size, boolean add) throws DiskCacheException {

        if (size == 0) {
            return;
        }

        if (add) {
            localDiskSize += size;
            localDiskCount++;
            // Unlike cleanDiskCache, this threshold is not rounded.
            if ((localDiskSize > diskMaxSize * highWater) || (localDiskCount > diskCount * highWater)) {
                // reached high water or lower, so wake up thread
                // when cleaning is done, it will update local
                // size/count
               if ( logger_.isLoggable(Level.INFO) ) {
                   logger_.log(Level.INFO, "[Mem] local diskcache reach high water mark! size=" + localDiskSize + ", count=" + localDiskCount);
               }
                CacheInternal.ttlQ.wakeup();
            }
        } else {
            localDiskSize -= size;
            localDiskCount--;
        }

        synchronized (pfHdl) {
            // write size/count at the start of the info file
            try {
                pfHdl.seek(0L);
                pfHdl.writeLong(localDiskSize);
                pfHdl.writeLong(localDiskCount);
            } catch (Exception e) {
                throw DiskCache.diskExceptionHandler(e);
            }
        }
    }

    /*
     * update size and count for all viewss local caches
     * 
     * @param size -
     *            change this size
     * @param count -
     *            change this count
     * @param add -
     *            if this is add, check if reached high watermark. otherwise
     *            subtract
     * @throws DiskCacheException
     */
    void updateGlobalDisk(long size, long count, boolean add) throws DiskCacheException {

        if (size == 0 && count == 0) {
            return;
        }

        File f1;
        DiskFileLock lock = new DiskFileLock();
        RandomAccessFile recv = null;
        // lock file to give one thread write permission only
        synchronized (this.lock) {
            try {
                f1 = new File(globalDiskPath + File.separator + INFO_FILE);
                recv = new RandomAccessFile(f1, "rw");
                lock.getLock(recv);

                globalDiskSize = recv.readLong();
                globalDiskCount = recv.readLong();
               

                if (add) {
                    globalDiskSize += size;
                    globalDiskCount += count;
                    if ((globalDiskSize > diskMaxSize * highWater) || (globalDiskCount > diskCount * highWater)) {
                        // reached high water or lower, so wake up thread
                        // when cleaning is done, it will update local size/count
                        if ( logger_.isLoggable(Level.INFO) ) {
                            logger_.log(Level.INFO, "[Mem] global diskcache reach high water mark! size=" + globalDiskSize + ", count=" + globalDiskCount);    
                        }
                        
                        CacheInternal.ttlQ.wakeup();
                    }
                } else {
                    globalDiskSize -= size;
                    globalDiskCount -= count;
                   
                }
                
                
                recv.seek(0);
                recv.writeLong(globalDiskSize);
                recv.writeLong(globalDiskCount);
            } catch (Exception e) {
                throw DiskCache.diskExceptionHandler(e);
            } finally {
                lock.releaseLock();
                try {
                    if (recv != null) {
                        recv.close();
                    }
                } catch (Exception ee) {
                }
            }
        }
    }
    
    boolean shouldMigrate() {
        return oldPath != null;
    }
    
    String getMigrationPath() {
        return oldPath;
    }
    
    int getMigrationVersion() {
        return oldVersion;
    }
    
    boolean isDiskCacheConfigured() {
        return rootDiskPath != null;
    }
    
    String getRootDiskPath() {
        return rootDiskPath;
    }
    
    boolean checkUid(byte[] uid) {
        return arrayEquals(diskUid, uid);
    }
    
    /**
     * Truncated thresholds, so these can be one below the rounded ones used by cleanDiskCache.
     */
    boolean checkCapacity() {
        long highMaxSize = (long) (diskMaxSize * highWater);
        long highMaxCount = (long) (diskCount * highWater);
        
        return (globalDiskSize > highMaxSize) || localDiskSize > highMaxSize || (globalDiskCount > highMaxCount) || localDiskCount > highMaxCount;
    }
    
    /**
     * Host address plus an RMI UID, encoded as UTF-8.
     */
    private byte[] createUid() throws CacheException {
        try {
            UID aUid = new UID();
            String host = InetAddress.getLocalHost().getHostAddress();
            String tmp = host + aUid.toString();
            byte[] b = tmp.getBytes(DEFAULT_ENCODING);
            return b;
        } catch (Exception e) {
            throw CacheInternal.exceptionHandler(e);
        }
    }

    private boolean arrayEquals(byte a[], byte b[]) {
        if (a.length != b.length)
            return false;
        int i = 0;
        for (; i < a.length; i++) {
            if (a[i] != b[i])
                break;
        }
        if (i != a.length)
            return false;
        return true;
    }
    
    /**
     * Local ids are "-1_" followed by the current time in milliseconds, which getLocalUidTimeStamp
     * parses back.
     */
    private String getLocalUid() {
        StringBuffer sb = new StringBuffer();
        sb.append(LOCAL_DISKID_PREFIX);
        sb.append(System.currentTimeMillis());
        return sb.toString();
    }
    
    private boolean isLocalUid(String uid) {
        if ( uid == null ) {
            return false;
        }
        return uid.startsWith(LOCAL_DISKID_PREFIX);
    }
    
    private long getLocalUidTimeStamp(String uid) {
        long timeStamp = -1;
        if ( uid == null ) {
            return timeStamp;
        }
        
        if ( uid.indexOf(LOCAL_DISKID_PREFIX) != -1 ) {
            timeStamp = Long.parseLong(uid.substring(LOCAL_DISKID_PREFIX.length()));
        }
        return timeStamp;
    }
    
    /**
     * Sets oldPath and oldVersion only when an older global directory is found. shouldMigrate
     * reports this to the caller.
     */
    private void migrateVersion(String basePath) {
        int v = 0;
        final int prefixSize = VERSIONPRE.length();
        final File diskCacheBase = new File(basePath + File.separator + DISKROOT);
        final VFilter filter = new VFilter();
        final int currVersion = CacheInternal.getInternalVersion();
        
        File[] files = diskCacheBase.listFiles(filter);
        File testFile;
        
        //A directory with files starting with the V_ prefix already exists
        //We need to find the largest older version and migrate from that version
        //to the current version.
        if ( files.length > 1 ) {
            for ( int i = 0; i < files.length; i++ ) {
                String temp = files[i].getName().substring(prefixSize);
                int ver = Integer.parseInt(temp);
                if ( ver > v && ver < currVersion) {
                    v = ver;
                }
            }
            oldPath = basePath + File.separator + DISKROOT + 
                        File.separator + VERSIONPRE + v + 
                        File.separator + GLOBAL_DISK_PATH;
            oldVersion = v;
            testFile = new File(oldPath);
            if ( !testFile.exists() ) {
                return;
            }
        }
        //No version directories, look for an older global directory
        //in the disk cache root or in the base path.
        else {
            testFile = new File(diskCacheBase, GLOBAL_DISK_PATH);
            if ( testFile.exists() ) {
                oldPath = testFile.getPath();
                // A global directory directly under diskCache belongs to the 90400 layout, and one
                // directly in the base path belongs to the 90000 layout.
                oldVersion = 90400;
            } else {
                testFile = new File(basePath + File.separator + GLOBAL_DISK_PATH);
                if ( testFile.exists() ) {
                    oldPath = testFile.getPath();
                    oldVersion = 90000;
                } else {
                    return;
                }
            }
        }
    }
    
    private class VFilter implements FileFilter {
        public boolean accept(File f) {
            if ( f.getName().startsWith(VERSIONPRE) ) {
                return true;
            }
            return false;
        }
    }
}
