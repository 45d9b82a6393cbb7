/*
 * Keeps the process-wide state of the in-memory cache in static fields and runs its lifecycle.
 * init() builds this state from a CacheAttributes object: the 523-bucket hash table, the object
 * and byte counters with their high- and low-water marks, the task queue and thread pool, the
 * optional disk manager and network, the default context and region, and the cleaner thread.
 * close() takes it down again in a fixed order. Objects are counted under the class lock by
 * incrCnt and decCurCnt, and the cleaner calls cleanCache to expire, evict and aggregate
 * statistics bucket by bucket. Named caches get their own CacheCtx, kept in ctxTable and
 * namedCacheList, with a disk index drawn from namedCacheMap. init, close, createNamedCache and
 * cleanDiskCache all lock bootlock, so startup and shutdown do not interleave.
 */
package oracle.ias.cache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupView;
import oracle.ias.cache.commx.NetworkAddress;

public class CacheInternal
{
    final static String DESTROYED = "000DESTROYED$$";
    /**
     * Name of the default cache context. It is passed to the default CacheCtx, names the CacheDms
     * cache, forms the dump file suffix and is the context the no-argument disk size getters look
     * up.
     */
    final static String DEFAULTCONTEXT = "000DEFAULT_CONTEXT$$";

    final static NullObj NULL_OBJECT = new NullObj();

    /**
     * Each version constant reappears in VERSIONS below, in ascending order, so a new one must be
     * added in both places.
     */
    final static int V900 = 90000;
    final static int V904 = 90400;
    final static int BASEVERSION = 100000;
    final static int V1013 = 101300;
    public final static int VERSIONS[] = {90000, 90400, 100000, 101300};

	/**
	 * Each OBJECT_ constant is one bit of a long state word such as Mdslot.state; bits are
	 * combined with | and tested with & followed by != 0L.
	 */
	final static long OBJECT_FREE            = 0x0000000000000001L; 
	final static long OBJECT_LOADED          = 0x0000000000000002L; 
	final static long OBJECT_LOADING         = 0x0000000000000004L; 
	final static long OBJECT_NEEDLOAD        = 0x0000000000000008L; 
	final static long OBJECT_VALID           = 0x0000000000000010L; 
	final static long OBJECT_UPDATEALL       = 0x0000000000000020L; 
	final static long OBJECT_INMEMORY        = 0x0000000000000040L; 
	final static long OBJECT_GROUP           = 0x0000000000000080L; 
	final static long OBJECT_ONDISK          = 0x0000000000000100L; 
	final static long OBJECT_DISTRIBUTE      = 0x0000000000000200L; 
	final static long OBJECT_NEEDVERIFY      = 0x0000000000000400L; 
	final static long OBJECT_REPLY           = 0x0000000000000800L; 
	final static long OBJECT_DISKONLY        = 0x0000000000001000L; 
	final static long OBJECT_DISKABLE        = 0x0000000000002000L; 
	final static long OBJECT_MEMORY          = 0x0000000000004000L; 
	final static long OBJECT_REPLACE         = 0x0000000000008000L; 
	final static long OBJECT_ORIGINAL        = 0x0000000000010000L; 
	final static long OBJECT_SYNCUP          = 0x0000000000020000L; 
	final static long OBJECT_FINDONLY        = 0x0000000000040000L; 
	final static long OBJECT_ATTRSET         = 0x0000000000080000L; 
	final static long OBJECT_SYNCDEF         = 0x0000000000100000L; 
	final static long OBJECT_NOWAIT          = 0x0000000000200000L; 
	final static long OBJECT_TTLDESTROY      = 0x0000000000400000L; 
	final static long OBJECT_WRITEONLY       = 0x0000000000800000L; 
	final static long OBJECT_LOADER          = 0x0000000001000000L; 
	final static long OBJECT_STREAM          = 0x0000000002000000L; 
	final static long OBJECT_REMOTELOAD      = 0x0000000004000000L; 
	final static long OBJECT_NOTDEFINED      = 0x0000000008000000L; 
	final static long OBJECT_REGION          = 0x0000000010000000L; 
	final static long OBJECT_DISABLED        = 0x0000000020000000L; 
	final static long OBJECT_ALLOWNULL       = 0x0000000040000000L; 
	final static long OBJECT_MEASURESIZE     = 0x0000000080000000L; 
	final static long OBJECT_LISTLOAD        = 0x0000000100000000L; 
	final static long OBJECT_NO_LOCK         = 0x0000000400000000L; 
    final static long OBJECT_LOADERSET       = 0x0000000800000000L;
    final static long OBJECT_ISFILE          = 0x0000001000000000L;
    final static long OBJECT_SPOOLING        = 0x0000002000000000L;
    /**
     * EVENT_INV_TIMEOUT holds the bit between OBJECT_LISTLOAD and OBJECT_NO_LOCK, and
     * OBJECT_TIMEINV_LOCALONLY sits well above the rest, so a new flag must take a bit that none
     * of these uses.
     */
    final static long EVENT_INV_TIMEOUT      = 0x0000000200000000L;
    final static long OBJECT_TIMEINV_LOCALONLY
                                             = 0x0000040000000000L;
    /*
      This is a mask for the combination of the
      OBJECT_LOADED, OBJECT_LOADING, OBJECT_NEEDLOAD in the same word
    */
    final static long LOAD_MASK = (OBJECT_LOADED | OBJECT_LOADING | OBJECT_NEEDLOAD);

    /**
     * Mask covering the three bits that give an object's storage type.
     */
    final static long OBJECT_TYPES = OBJECT_MEMORY | OBJECT_DISKONLY | OBJECT_GROUP;
    /**
     * One mask over the per-object attribute bits, several of which setFlags produces from the
     * public Attributes flags.
     */
    final static long OBJECT_ATTRIBUTES =
        OBJECT_DISTRIBUTE | OBJECT_REPLY | OBJECT_DISKABLE | OBJECT_ORIGINAL
        | OBJECT_SYNCUP | OBJECT_SYNCDEF | OBJECT_TTLDESTROY | OBJECT_ALLOWNULL
        | OBJECT_MEASURESIZE | OBJECT_TIMEINV_LOCALONLY;

    // localized exception messages

    static String EXP_LOAD;
    /**
     * Each EXP_ message is filled from the resource bundle by initExceptionLocale(), so it stays
     * null until init() or that method has run.
     */
    static String EXP_VERIFY;
    static String EXP_INTERNAL;
    static String EXP_DISKCACHE;
    static String EXP_DISKLOCK;
    static String EXP_DISKMDFILE;
    static String EXP_BADID;
    static String EXP_BADHANDLE;
    static String EXP_INVALID;
    static String EXP_NEGATIVE;
    static String EXP_NEGREFCNT;
    static String EXP_GRPLOOP;
    static String EXP_NOLOAD;
    static String EXP_CONWAIT;
    static String EXP_NOTIMPEVENT;
    static String EXP_BADADDR;
    static String EXP_INVALID_SSLCONF;
    static String EXP_FULL;
    static String EXP_RFULL;
    static String EXP_NA;
    static String EXP_NCNA;
    static String EXP_DISKNA;
    static String EXP_PRIV;
    static String EXP_GUSE;
    static String EXP_INVALARG;
    static String EXP_INVALGRP;
    static String EXP_INVALHDL;
    static String EXP_INVALOBJ;
    static String EXP_LDCONFL;
    static String EXP_NETOFF;
    static String EXP_NOTPOOL;
    static String EXP_POOLEMPTY;
    static String EXP_NORETROBJ;
    static String EXP_NOIMPL;
    static String EXP_NULLOBJ;
    static String EXP_NULLOBJNAM;
    static String EXP_OBJEXISTS;
    static String EXP_OBJNFOUND;
    static String EXP_OBJNOSYNC;
    static String EXP_NOREGION;
    static String EXP_NOGROUP;
    static String EXP_RESPFAIL;
    static String EXP_CANTCREATE;
    static String EXP_BASEEXCEPT;
    static String EXP_EXCEPTIONIN;
    static String EXP_ATTRSET;
    static String EXP_INVALUPDATE;
    static String EXP_NOTOWNER;
    static String EXP_SYNCDESTROYED;
    static String EXP_REDEFINELOCAL;
    static String EXP_REMCACHENFOUND;
    static String EXP_NAMEDCACHEDEST;
    static String EXP_BADNAME;

    // Internal Cache control Flags
    static final int CACHE_READY        = 0x00000001;
    /**
     * These are bits of the int field flags. CACHE_READY means the base cache is up;
     * CACHE_NAMEDINIT means it was started on behalf of a named cache; CACHE_NOAUTOINIT is set
     * when autoInit is off; initNet sets CACHE_ONNET.
     */
    static final int CACHE_ONNET        = 0x00000002;
    static final int CACHE_FLUSH        = 0x00000004;
    static final int CACHE_NOAUTOINIT   = 0x00000008;
    static final int CACHE_NAMEDINIT    = 0x00000010;
    
    /**
     * Every whole-table sweep below runs from 0 to HASHSIZE-1, and getNextBucket() wraps at this
     * value.
     */
    static final int HASHSIZE       = 523;	// number of hash bins

    // thread pool sizes and cleaner join timeout in milliseconds
    static final int TP_MIN         = 3;
    /**
     * init() passes the larger of TP_MAX and the group view size as the pool maximum, so a
     * 14-member group allows 14 threads.
     */
    static final int TP_MAX         = 10;
    /**
     * close() waits at most this long for the cleaner thread to end before it goes on.
     */
    static final int TJ_TIMEOUT     = 2000;

    /**
     * Used as the stream buffer size whenever the byte limit or the object limit is zero or less.
     */
    static final int STREAMBUFDEFAULT  = 10*1024;
    /**
     * Margin placed on each side of the capacity buffer when the water marks are derived; see
     * init() and resetAttributes().
     */
    static final float WATERMARGIN = .03F;

    /**
     * Short subsystem tags; MEM, for example, is the id that close() and exceptionHandler pass to
     * exceptionLog().
     */
    public static final String GROUP  = "[Grp] ";
    final static String NET    = "[Net] ";
    final static String DISK   = "[Dsk] ";   
    final static String MEM    = "[Mem] ";
    final static String LOADER = "[Ldr] ";
    final static String CACHEMGR = "[CMg] ";
    final static String DISKMGR = "[DMg] ";
    final static String CACHEACC = "[Acc] ";
    /**
     * exceptionLog() asks a context for its logger under this name.
     */
    final static String LOGGER_NAME = "oracle.ias.cache.CacheInternal";
	
    static int nextbuck;    // next bin to clean
    static long interval;    // start of the current cleaning interval
    static int intvllen;    // cleaning interval length in millisecs
    static Bucket hashtab[];    // top level hash table
    static int loadId;

    /**
     * Working directory of the default disk manager; close() deletes this whole tree recursively.
     */
    static String workingDir = null;

    /**
     * Task queue handed to ThreadPool.init(); close() rests it and wakes all waiters so pool
     * threads can end.
     */
    static TaskQ asyncTaskQ;
    /**
     * Wakeup queue for cleaning. resetAttributes() and incrCnt() call ttlQ.wakeup() when usage
     * crosses the limits, and close() rests it before waking it.
     */
    static TimeQ ttlQ;
    static ResponseQ respQ;
    /**
     * Disk manager of the default context, or null when no disk path is configured.
     */
    static DiskManager diskManager = null;
    static boolean distributed;
    static boolean session;
    /**
     * Started only on a first init() and joined by close().
     */
    static Thread cleanerThr;
    static Thread diskThr;

    static int objectMax;         // maximum number of entries allowed
    static long cacheMaxSize;     // maximum cache size in bytes
    /**
     * Changed only inside the synchronized incrCnt and decCurCnt. Objects of private contexts are
     * never added here.
     */
    static int curObjCnt;         // current number of entries allocated
    static long curCacheSize;     // current cache space usage in bytes
    /**
     * Reset to 0 on a first init(); getRegionNumber() pre-increments it, so the first number
     * handed out is 1.
     */
    static int regionNumber;    // next regionNumber available
    static int severity;

    static Vector addrList;
    /**
     * Derived in init() as twice the average byte share per object; see the worked example there.
     */
    static int streamBufSize;

    /**
     * Null until the first init(). log() and trace() write at SEVERE, so their text appears under
     * any level except OFF.
     */
    public static Logger logger;
    public static void log(String s)
    {
        logger.log(Level.SEVERE, s);
    }

    /**
     * Read and advanced only by the synchronized getSeqId(), so the first id is 1 and ids do not
     * repeat within a run.
     */
    private static long seqId;
    /**
     * Attributes in force. init() stores a clone of the caller's object, getAttributes() returns
     * clones, and resetAttributes() writes each changed field back into it.
     */
    static CacheAttributes cAttr;
    /**
     * Stays -1 unless a distributed init() copies the id from the default context's network.
     */
    static int cacheId = -1;
    static int flags = 0;
    static String cacheAddress = null;  // ip address of this cache

    /**
     * A zero-length array used purely as the monitor for init, close, cleanDiskCache and
     * createNamedCache.
     */
    static byte bootlock[] = new byte[0];

    static CapacityPolicy capacityPolicy;
    static AggregateStatus aggStatus; 
    static AggregateStatus aggDiskStatus;
    /**
     * Guarded by the aggStatus monitor; true while one thread aggregates statistics so others wait
     * or skip.
     */
    static boolean updatingStats = false;
    static String cacheHostName = null;
    static int transport = 0;
    /**
     * Raised by one on each close() that finds the cache ready.
     */
    static int cacheInstance = 0;
    /**
     * setInvalidationList() maintains this flag; addInvalidation() turns it on.
     */
    static boolean haveInvalidation = false;
    /**
     * Number of contexts holding a disk cache: incremented by init() and createNamedCache(),
     * decremented by removeCacheCtx().
     */
    static int haveDiskCache = 0;

    /**
     * Set to ten ping intervals; a 5 second ping gives 5000 ms and a detect interval of 50000 ms.
     */
    static int detectInterval;
    static int pingInterval;
    /**
     * Fraction between 0 and 1, from the percentage in the attributes; 10 becomes 0.1.
     */
    static float capacityBuffer;
    static float highWater;
    static float lowWater;

    // region mapping
    public static final String RESOURCES = "oracle.ias.cache.messages.Translation";
    /**
     * Kept apart from the named contexts; getCacheCtx(String) falls back to it for unknown names.
     */
    static CacheCtx defaultCtx;
    static RegionTable ctxTable;
    /**
     * Maps a named cache's name to its NamedCache; filled by createNamedCache() and emptied by
     * ctxCleanup().
     */
    static HashMap namedCacheList;
    /**
     * Bitmap of disk context indexes, where a set bit means free. init() clears bit 0 so index 0
     * stays with the default context.
     */
    static BitMap namedCacheMap;


/**
 * Public entry point; starts or upgrades the base cache as a normal (not named) cache.
 */
public static void init(CacheAttributes attr)
    throws CacheException, IOException, InterruptedException, NetworkException
{
    init(attr, false);
}

/**
 * On entry four cases are possible. Ready and not named-initialized returns at once. Ready and
 * called for a named cache also returns. Ready via a named cache and called for the base cache
 * with null attributes only drops CACHE_NAMEDINIT; with attributes it sets reinit. Reinit rebuilds
 * the limits, disk manager, network and default context and region, but keeps the buckets, queues,
 * pool, logger and cleaner. Not ready means a full start.
 */
private static void init(CacheAttributes attr, boolean namedCache)
    throws CacheException, IOException, InterruptedException, NetworkException
{
    // bootlock is re-entrant like any Java monitor, so createNamedCache() can call this while
    // already holding it.
    synchronized(bootlock)
    {
        boolean reinit = false;
        int defIndex = -1;
        Net net = null;
        // True only when READY is set and NAMEDINIT is clear.
        if ((flags & (CacheInternal.CACHE_READY | CacheInternal.CACHE_NAMEDINIT))
            == CacheInternal.CACHE_READY)
        {
            // already up, we use existing cache
            return;
        }
        // Reaching here while READY is set means NAMEDINIT is also set.
        if ((flags & CacheInternal.CACHE_READY) != 0 && namedCache)
        {
            // nothing to do for named caches
            return;
        }
        else if ((flags & CacheInternal.CACHE_READY) != 0 && !namedCache)
        {
            // base cache is up but was initialized as named cache
            if (attr == null)
            {
                // not being initialized as named cache anymore
                flags &= ~CacheInternal.CACHE_NAMEDINIT;
                return;
            }
            // upgrade to base cache init
            reinit = true;
        }

        // A null argument starts the cache with default attributes.
        if (attr == null)
        {
            cAttr = new CacheAttributes();
        }
        else
        {
            cAttr = (CacheAttributes) attr.clone();
        }

        // establish exception messages
        initExceptionLocale();

        // get CacheAttributes parms
        distributed = cAttr.distribute;

        // The conversions below turn user units into internal ones; maxSize 10 (megabytes) becomes
        // 10485760 bytes.
        objectMax = cAttr.maxObjects;
        cacheMaxSize = cAttr.maxSize * 1024*1024;
        // A percentage becomes a fraction; 10 becomes 0.1.
        capacityBuffer = (float) (cAttr.capacityBuffer * 0.01);
        // Seconds to milliseconds; 60 becomes 60000, the length newInterval() compares against.
        intvllen = cAttr.cleanInterval*1000;    // get # millisecs

        // Seconds to milliseconds, and the detect interval is ten pings.
        pingInterval = cAttr.pingInterval*1000;
        detectInterval = pingInterval*10;

        cacheHostName = cAttr.cacheName;
        addrList = cAttr.getAddrList();

        // CACHE_NOAUTOINIT is only set here; resetAttributes() can clear it.
        if (!cAttr.autoInit)
        {
            flags |= CACHE_NOAUTOINIT;
        }

        // A buffer of 10 (0.1) is not below 0.03, so high = 1 - 0.1 + 0.03 = 0.93 and low = 0.87.
        // A buffer of 2 (0.02) is below the margin, so high = 1.0 and low = 1 - 0.04 = 0.96.
        if (capacityBuffer < WATERMARGIN)
        {
            highWater = 1.0F;
            lowWater = 1.0F - (2 * capacityBuffer);
        }
        else
        {
            highWater = 1.0F - capacityBuffer + WATERMARGIN;
            lowWater  = 1.0F - capacityBuffer - WATERMARGIN;
        }

        // Any exception from here on closes whatever has started and is rethrown as a
        // CacheException.
        try {
            // set up logging mechanism
            if (!reinit)
            {
				// The logger is configured only on a first start, so a reinit keeps its handlers
				// and level.
				logger = Logger.getLogger("oracle.ias.cache");
                if (cAttr.isOverrideLogconfiguration())
                {
                    try
                    {
                        // If the custom log manager fails in any way, a FileHandler appending to
                        // logFileName is attached and the configured level is applied instead.
                        CacheLogManager clm = new CacheLogManager();
                        clm.init(logger, cAttr);
                    }
                    catch (Throwable t)
                    {
                        FileHandler fh = null;
                        fh = new FileHandler(cAttr.logFileName, true);
                        logger.addHandler(fh);
						logger.setLevel(cAttr.getLogLevel());
                    }
                }
                // Records go only to this logger's own handlers and are not passed up to the root
                // handlers.
                logger.setUseParentHandlers(false);
                if ( logger.isLoggable(Level.INFO) )
                    logger.log(Level.INFO, "Initializing...");
                if ( logger.isLoggable(Level.FINE) )
                    logger.log(Level.FINE,
                               "Using CacheAttributes:" + "\n" + cAttr);
            }

            // now get the capacity policy object from the
            // class named in capacity policy property
            if (cAttr.capacityPolicy == null)
            {
                // A reinit with no policy class named keeps the policy already in place.
                if (!reinit)
                {
                    // supply default policy
                    capacityPolicy = new DefaultPolicy();
                }
            }
            else
            {
                // class must have a no-arg constructor

                capacityPolicy = (CapacityPolicy) Class.forName(
                        cAttr.capacityPolicy).newInstance();
            }

            // First-start state: counters, maps, tables and queues are created afresh here and
            // never on reinit.
            if (!reinit)
            {
                aggStatus = new AggregateStatus();
                aggDiskStatus = new AggregateStatus();

                curObjCnt = 0;
                curCacheSize = 0;
                regionNumber = 0;

                // A map of capacity 1 with bit 0 cleared gives later named caches indexes from 1
                // upward.
                namedCacheMap = new BitMap();
                namedCacheMap.initMap(1);
                namedCacheMap.clearBit(0);

                // Waits for threads of an earlier pool to end after interrupting them, checking up
                // to 20 times with sleeps of 20*150 = 3000 ms, so at most about a minute.
                int retries = 20;
                int time = retries*150;
                ThreadPool.interrupt();
                for(int i=0; i < retries && ThreadPool.isAlive(); i++)
                {
                    try {
                        Thread.sleep(time);
                    }catch(Exception ignore) {}
                }

                ctxTable = new RegionTable();
                namedCacheList = new HashMap();

                // create the hash bins (buckets)
                hashtab = new Bucket[HASHSIZE];
                for (int i = 0; i < HASHSIZE; i++)
                {
                    // Each bucket owns one slice of the hash space and is told whether the cache
                    // is distributed.
                    hashtab[i] = new Bucket(i, distributed);
                }
                nextbuck = 0;

                asyncTaskQ = TaskQ.getInstance();
                ttlQ = new TimeQ();
            }

            // With 10 MB (10485760 bytes) and 1000 objects the buffer is 2 * 10485 = 20970 bytes.
            if (cacheMaxSize > 0 && objectMax > 0)
            {
                streamBufSize = 2*(int)(cacheMaxSize/objectMax);
            }
            else
            {
                streamBufSize = STREAMBUFDEFAULT;
            }

            // cache started
            CacheInternal.flags |= CACHE_READY;
            
            // prepare for cleaning
            CacheInternal.interval = System.currentTimeMillis();

            // allocate the disk cache only if a disk path is configured
            int localDisk = 0;
            // A disk cache exists only when diskPath is set.
            if (cAttr.diskPath == null)
            {
                localDisk = 0;
            }
            else
            {
                localDisk = 1;
            }

            if (localDisk != 0)
            {
                // Index 0 matches the bit reserved in namedCacheMap; without a disk cache defIndex
                // stays -1.
                defIndex = 0;
                diskManager = new DiskManager(cAttr, defIndex, highWater, lowWater);
                workingDir = diskManager.getWorkingDir();
                haveDiskCache++;
            }
            else
            {
                diskManager = null;
                workingDir = null;
            }

            // The default context has no class loader, uses index 0 or -1, is not private and
            // follows the distribute setting.
            CacheCtx ctx = new CacheCtx(DEFAULTCONTEXT, null, defIndex, false,
                    distributed, diskManager);
            defaultCtx = ctx;
            ctxTable.setDefaultCtx(ctx);

            // some caching is now available, establish default cache context
            // and the associated network connection
            ctx.setCacheDumpPath(cAttr.getCacheDumpFilePath() + "-" + DEFAULTCONTEXT + ".dump");

            // With the CacheDms option on, the default context is registered and marked to use it.
            if (cAttr.dms)
            {
                // create the DMS cache
                CacheDms.createDmsCache(DEFAULTCONTEXT);
                ctx.setDms(true);
            }

            int threadCnt = 0;
            if (distributed)
            {
                // initNet() stores the network in ctx, so the response queue, cache id and address
                // can only be read from ctx after this call.
                initNet(cAttr, ctx);
                net = ctx.getNet();

                // Marking it default lets removeCacheCtx() close only the networks of named
                // caches.
                net.isDefault = true;
                respQ = ctx.getResponseQ();
                cacheId = ctx.getCacheId();
                cacheAddress = net.getLocalAddress();
                GroupView view = net.getView();
                if (view != null)
                {
                    threadCnt = view.size();
                }
            }

            if (!reinit)
            {
                // The pool is sized after the network has started, so the maximum can follow the
                // current view size.
                ThreadPool.init(TP_MIN, Math.max(TP_MAX, threadCnt), asyncTaskQ);
            }
 
            // Disk start order: attach the context, take the disk locks, decide leadership (and
            // clean the lock when leader), load the index into the buckets, then write this
            // instance's timestamp.
            if (diskManager != null)
            {
                // init from disk with current list of members
                diskManager.setCacheCtx(ctx);
                diskManager.setDiskLocks();
                if (distributed)
                {
                    if (diskManager.setDiskLeader(null, net.getView()))
                    {
                        diskManager.cleanLock();
                    }
                }
                initFromDisk(diskManager.getGlobalPath(),
                        diskManager.getLocalPath(), defaultCtx);
                diskManager.writeOurTimeStamp(distributed);
            }

            // The cleaner thread is started only on a first start; a reinit keeps the running one.
            if (!reinit)
            {
                cleanerThr = new CacheCleaner();
                cleanerThr.start();

                if ( logger != null &&
                    logger.isLoggable(Level.INFO) )
                {
                    logger.log(Level.INFO, "Cache is initialized.");
                }
            }

            // The handle is released at the end of this block; if a step in between throws, the
            // catch below closes the whole cache instead.
            CacheHandle hdl = defaultCtx.getHandle();

            String defRegion = CacheAccess.getDefRegionName();

            // On reinit the default region is destroyed first so that content from the named-cache
            // start is not kept.
            if (reinit)
            {
                // destroy current default region in case it has previous contents
                hdl.destroy(defRegion, defRegion);
            }

            // now we need to make the default region
            hdl.locateGroup(defRegion, defRegion, null);
            // Gives the freshly located default region its number.
            hdl.setRegionNumber();

            // The default region's slot is tied to the default context.
            Mdslot slot = hdl.getRegionSlot(defRegion);
            slot.cacheCtx = defaultCtx;
            if (cAttr.dms)
            {
                // create the DMS cache region
                CacheDms.createDmsRegion(defRegion, slot, (diskManager != null));
            }

            defaultCtx.releaseHandle(hdl);
            // cache is in final state

        } catch (Exception e) {
            // Closing first takes the cache back to the not-ready state so a later init() starts
            // from scratch.
            close(); 
            throw exceptionHandler(e);
        }
        // A reinit clears NAMEDINIT; a first start on behalf of a named cache sets it so that a
        // later base init() can upgrade.
        if (reinit)
            flags &= ~CacheInternal.CACHE_NAMEDINIT;
        else if (namedCache)
            flags |= CacheInternal.CACHE_NAMEDINIT;
    }
}

static void declarativeConfig(String declConfig)
    throws CacheException
{
    if (declConfig == null)
        return;
}

/**
 * Reads attributes from a file and starts the cache; returns at once if the cache is already
 * ready. The Configurator is tried first, then CacheAttributes.readConfig(); if both fail the
 * defaults are used without error.
 */
static void open(String configFilename)
    throws CacheException
{
    // test for already started
    if ((flags & CacheInternal.CACHE_READY) != 0)
    {
        // already up, we use existing cache
        return;
    }

    try {
        CacheAttributes attr = new CacheAttributes();
        Configurator config = null;
        // get config info from the named file
        try
        {
            config = new Configurator(configFilename);
            attr = config.getCacheAttributes();
        }
        catch (Exception ee)
        {
            try
            {
                // Fallback parse; its own failure is swallowed, leaving attr with its default
                // values.
                attr.readConfig(configFilename, false);
            }
            catch (Exception e)
            {
            }
        }

        // do actual init
        init(attr);

        if (config != null)
        {
            // Declarable objects are defined only after init(), since they need a running cache.
            config.defineDeclarable();
        }
    } catch (Exception e) {
        throw exceptionHandler(e);
    }
}

/**
 * Loads the message bundle for the JVM's user.language (English if unset), retries with English if
 * that bundle is missing, then copies each message into its EXP_ field and returns the bundle.
 * getString throws MissingResourceException for any key the bundle lacks.
 */
public static ResourceBundle initExceptionLocale()
{
    // get the resource bundle for the messages
    ResourceBundle rb = null;
    String language = System.getProperty("user.language");
    if ( language==null )
        language = "en";

    // Only the language is used; the country part is left empty.
    Locale locale = new Locale(language, "");
    try
    {
        rb = ResourceBundle.getBundle(RESOURCES, locale);
    }
    catch (MissingResourceException e)
    {
        // try default
        try
        {
            rb = ResourceBundle.getBundle(RESOURCES, new Locale("en", ""));
        }
        catch (MissingResourceException m)
        {
            // give up
        }
    }

    // get exception strings
    EXP_LOAD = rb.getString("EXPLOAD");
    EXP_VERIFY = rb.getString("EXPVERIFY");
    EXP_INTERNAL = rb.getString("EXPINTERNAL");
    EXP_DISKCACHE = rb.getString("EXPDISKCACHE");
    EXP_DISKLOCK = rb.getString("EXPDISKLOCK");
    EXP_DISKMDFILE = rb.getString("EXPDISKMDFILE");
    EXP_BADID = rb.getString("EXPBADID");
    EXP_BADHANDLE = rb.getString("EXPBADHANDLE");
    EXP_INVALID = rb.getString("EXPINVALID");
    EXP_NEGATIVE = rb.getString("EXPNEGATIVE");
    EXP_NEGREFCNT = rb.getString("EXPNEGREFCNT");
    EXP_GRPLOOP = rb.getString("EXPGRPLOOP");
    EXP_NOLOAD = rb.getString("EXPNOLOAD");
    EXP_CONWAIT = rb.getString("EXPCONWAIT");
    EXP_NOTIMPEVENT = rb.getString("EXPNOTIMPEVENT");
    EXP_INVALID_SSLCONF = rb.getString("EXP_INVALID_SSLCONF");
    EXP_FULL = rb.getString("EXPFULL");
    EXP_RFULL = rb.getString("EXPRFULL");
    EXP_NA = rb.getString("EXPNA");
    EXP_NCNA = rb.getString("EXPNCNA");
    EXP_DISKNA = rb.getString("EXPDISKNA");
    EXP_PRIV = rb.getString("EXPPRIV");
    EXP_GUSE = rb.getString("EXPGUSE");
    EXP_INVALARG = rb.getString("EXPINVALARG");
    EXP_INVALGRP = rb.getString("EXPINVALGRP");
    EXP_INVALHDL = rb.getString("EXPINVALHDL");
    EXP_INVALOBJ = rb.getString("EXPINVALOBJ");
    EXP_LDCONFL = rb.getString("EXPLDCONFL");
    EXP_NETOFF = rb.getString("EXPNETOFF");
    EXP_NOTPOOL = rb.getString("EXPNOTPOOL");
    EXP_POOLEMPTY = rb.getString("EXPPOOLEMPTY");
    EXP_NORETROBJ = rb.getString("EXPNORETROBJ");
    EXP_NOIMPL = rb.getString("EXPNOIMPL");
    EXP_NULLOBJ = rb.getString("EXPNULLOBJ");
    EXP_NULLOBJNAM = rb.getString("EXPNULLOBJNAM");
    EXP_OBJEXISTS = rb.getString("EXPOBJEXISTS");
    EXP_OBJNFOUND = rb.getString("EXPOBJNFOUND");
    EXP_OBJNOSYNC = rb.getString("EXPOBJNOSYNC");
    EXP_NOREGION = rb.getString("EXPNOREGION");
    EXP_NOGROUP = rb.getString("EXPNOGROUP");
    EXP_RESPFAIL = rb.getString("EXPRESPFAIL");
    EXP_CANTCREATE = rb.getString("EXPCANTCREATE");
    EXP_BASEEXCEPT = rb.getString("EXPBASEEXCEPT");
    EXP_EXCEPTIONIN = rb.getString("EXPEXCEPTIONIN");
    EXP_ATTRSET = rb.getString("EXPATTRSET");
    EXP_INVALUPDATE = rb.getString("EXPINVALUPDATE");
    EXP_NOTOWNER = rb.getString("EXPNOTOWNER");
    EXP_SYNCDESTROYED = rb.getString("EXPSYNCDESTROYED");
    EXP_REDEFINELOCAL = rb.getString("EXPREDEFINELOCAL");
    EXP_REMCACHENFOUND = rb.getString("EXPREMCACHENFOUND");
    EXP_NAMEDCACHEDEST = rb.getString("EXPNAMEDCACHEDEST");
    EXP_BADNAME = rb.getString("EXPBADNAME");
    return rb;
}

/**
 * Returns a clone, so changes the caller makes to it do not reach the running cache; use
 * resetAttributes() for that.
 */
static CacheAttributes getAttributes()
    throws CacheNotAvailableException
{
    if ((flags & CACHE_READY) == 0)
    {
        throw new CacheNotAvailableException(EXP_NA);
    }
    return (CacheAttributes) cAttr.clone();
}

/**
 * Read without the class lock, so the value may lag behind a concurrent incrCnt.
 */
static int getObjectCount()
    throws CacheNotAvailableException
{
    if ((flags & CACHE_READY) == 0)
    {
        throw new CacheNotAvailableException(EXP_NA);
    }
    return curObjCnt;
}

/**
 * Bytes currently counted across the shared (non-private) contexts.
 */
static long getCacheSize()
    throws CacheNotAvailableException
{
    if ((flags & CACHE_READY) == 0)
    {
        throw new CacheNotAvailableException(EXP_NA);
    }
    return curCacheSize;
}

static long getLocalDiskCacheSize()
    throws CacheNotAvailableException
{
    if ((flags & CacheInternal.CACHE_READY) == 0)
    {
        throw new CacheNotAvailableException(EXP_NA);
    }
    return getLocalDiskCacheSize(DEFAULTCONTEXT);
}

/**
 * An unknown context name resolves to the default context through getCacheCtx(String).
 */
static long getLocalDiskCacheSize(String context)
    throws CacheNotAvailableException
{
    if ((flags & CacheInternal.CACHE_READY) == 0)
    {
        throw new CacheNotAvailableException(EXP_NA);
    }
    return getCacheCtx(context).getDiskManager().getLocalDiskCacheSize();
}

/**
 * Unlike the overload below, this one returns an empty string rather than throwing when the cache
 * is not ready; it also returns an empty string when there is no disk cache.
 */
static String getDiskCacheRootPath()
{
    if ((flags & CacheInternal.CACHE_READY) == 0)
    {
        return "";
    }
    DiskManager dm = getCacheCtx().getDiskManager();
    if (dm == null)
    {
        return "";
    }
    else
    {
        return dm.getRootDiskPath();
    }
}

/**
 * Throws when the cache is not ready, and returns an empty string when the context has no disk
 * manager.
 */
static String getDiskCacheRootPath(String context)
    throws CacheNotAvailableException
{
    if ((flags & CacheInternal.CACHE_READY) == 0)
    {
        throw new CacheNotAvailableException(EXP_NA);
    }
    DiskManager dm = getCacheCtx(context).getDiskManager();
    if (dm == null)
    {
        return "";
    }
    else
    {
        return dm.getRootDiskPath();
    }
}

static long getDistributedDiskCacheSize()
    throws CacheNotAvailableException
{
    if ((flags & CacheInternal.CACHE_READY) == 0)
    {
        throw new CacheNotAvailableException(EXP_NA);
    }
    return getDistributedDiskCacheSize(DEFAULTCONTEXT);
}

/**
 * The context is resolved the same way as in getLocalDiskCacheSize(String).
 */
static long getDistributedDiskCacheSize(String context)
    throws CacheNotAvailableException
{
    if ((flags & CacheInternal.CACHE_READY) == 0)
    {
        throw new CacheNotAvailableException(EXP_NA);
    }
    return getCacheCtx(context).getDiskManager().getDistributedDiskCacheSize();
}

/**
 * Applies only the fields whose matching Set flag is true, and copies each one into cAttr so
 * getAttributes() shows it. The cleaner queue is woken once at the end if a new limit already lies
 * below current use, the disk manager asks for it, or the clean interval changed. Lowering
 * maxObjects to 500 with highWater 0.93 gives a threshold of 465, so 480 objects wake it.
 */
static void resetAttributes(CacheAttributes attr)
    throws CacheNotAvailableException
{
    if ((flags & CacheInternal.CACHE_READY) == 0)
    {
        throw new CacheNotAvailableException(EXP_NA);
    }

    boolean notify = false;

    // The water marks are recomputed with the same formula init() uses.
    if (attr.capacityBufferSet)
    {
        cAttr.capacityBuffer = attr.capacityBuffer;
        capacityBuffer = (float) (attr.capacityBuffer * 0.01);
        // increase collection limit by increase in capacity buffer
        if (capacityBuffer < WATERMARGIN)
        {
            highWater = 1.0F;
            lowWater = 1.0F - (2 * capacityBuffer);
        }
        else
        {
            highWater = 1.0F - capacityBuffer + WATERMARGIN;
            lowWater  = 1.0F - capacityBuffer - WATERMARGIN;
        }
    }

    if (attr.maxObjectsSet)
    {
        objectMax = attr.maxObjects;
        cAttr.maxObjects = attr.maxObjects;
        // wake the cleaner if already above the high water mark
        if (curObjCnt > (int)(objectMax*highWater))
        {
            notify = true;
        }
    }

    if (attr.maxSizeSet)
    {
        cacheMaxSize = attr.maxSize * 1024*1024;
        cAttr.maxSize = attr.maxSize;
        // wake the cleaner if already above the high water mark
        if (curCacheSize > (int)(cacheMaxSize*highWater))
        {
            notify = true;
        }
    }

    // Disk size, disk count and capacity buffer changes go to the default context's disk manager,
    // if it has one.
    if (attr.diskSizeSet || attr.capacityBufferSet || attr.diskCountSet)
    {
        if (attr.diskSizeSet)
            cAttr.diskSize = attr.diskSize;
        if (attr.diskCountSet)
            cAttr.diskCount = attr.diskCount;
        DiskManager dm = defaultCtx.getDiskManager();
        boolean tmpnotify = (dm != null) && dm.resetAttributes(attr);
        // A true already set by the memory checks is kept.
        if (!notify)
        {
            notify = tmpnotify;
        }
    }

    if (attr.logSeveritySet)
    {
        cAttr.logSeverity = attr.logSeverity;
        logger.setLevel(attr.getLogLevel());
    }

    // Any new clean interval wakes the queue so the new timing takes effect at once.
    if (attr.cleanIntervalSet)
    {
        cAttr.cleanInterval = attr.cleanInterval;
        intvllen = attr.cleanInterval * 1000;
        notify = true;
    }

    if (attr.nameSet)
    {
        cAttr.cacheName = attr.cacheName;
        cacheHostName = attr.cacheName;
    }

    // Keeps CACHE_NOAUTOINIT in step with the new autoInit value, which autoInit() reads.
    if (attr.autoInitSet)
    {
        cAttr.autoInit = attr.autoInit;
        if (attr.autoInit)
        {
            flags &= ~CACHE_NOAUTOINIT;
        }
        else
        {
            flags |= CACHE_NOAUTOINIT;
        }
    }

    if (notify)
    {
        ttlQ.wakeup();
    }
}

/**
 * Shutdown order: clear READY so isReady() turns false at once, destroy the named caches, rest and
 * wake the cleaner queue and join the cleaner for up to TJ_TIMEOUT, stop the task queue and pool,
 * drop local disk caches, close the default network and delete the working directory. Exceptions
 * are logged, not thrown, and the method returns at once if the cache is not ready.
 */
public static void close()
{
    synchronized(bootlock)
    {
        try {
            if ((flags & CacheInternal.CACHE_READY) == 0)
            {
                return;
            }
            flags &= ~CacheInternal.CACHE_READY;

            cacheInstance++;
            closeNamedCaches();
            ttlQ.rest();
            if (ttlQ != null)
            {
                ttlQ.wakeup();
            }
            if (cleanerThr != null)
            {
                cleanerThr.join(TJ_TIMEOUT);
            }
            if (asyncTaskQ != null)
            {
                asyncTaskQ.rest();
                asyncTaskQ.wakeupAll();
            }
            ThreadPool.term();
            removeLocalCache();
            cleanDiskCache();
            if (distributed)
            {
                Net net = defaultCtx.getNet();
                if (net != null)
                {
                    net.close(); 
                }
            }
            if (workingDir != null)
            {
                removeAll(new File(workingDir));
            }
            if ( logger != null && logger.isLoggable(Level.INFO) )
                logger.log(Level.INFO, "Cache is shutdown.");
            // Dropping the table makes freeDisk() and closeNamedCaches() return early until a new
            // init() rebuilds it.
            ctxTable = null;
        } catch (Exception e) {
            exceptionLog(MEM, e);
        }
    }
}

/**
 * The Hashtable works as a set, mapping each region name to itself. It is built by walking every
 * cached object, so its cost grows with the object count.
 */
static Hashtable listCacheRegions()
{
    Hashtable rList = new Hashtable();
    Enumeration objects = listCacheObjects();

    while ( objects.hasMoreElements() )
    {
        CacheObjectInfo obj = (CacheObjectInfo)objects.nextElement();
        if ( ! rList.containsKey(obj.region) )
        {
            // add unique entry for this new region
            rList.put(obj.region, obj.region);
        }
    }
    return rList;
}

/**
 * Broadcasts an invalidate to the group only when management is true and the cache is distributed.
 * It then invalidates each local region through the handle, releases the handle, and finally
 * clears every bucket with clearBucket(false).
 */
public static void globalInvalidate(boolean management)
    throws IOException, CacheException, InterruptedException
{
    CacheHandle hdl = defaultCtx.getHandle();

    // send global message
    if (management && distributed)
    {
        Message msg = new Message("invalidate", null, null, 0L, false);
        Task t = new Task(Task.FLUSH, msg, defaultCtx);
        // A FLUSH task carries the invalidate message to every group member.
        defaultCtx.getNet().broadcast(t, hdl, 1);
    }

    // individually invalidate each region in order to have persistent
    // updates sent to network
    Enumeration regions = listCacheRegions().keys();

    while ( regions.hasMoreElements() )
    {
        String region = (String) regions.nextElement();
        hdl.invalidate(region, region, true);
    }
    defaultCtx.releaseHandle(hdl);

    // clear our side
    for ( int i = 0; i < HASHSIZE; i++ )
    {
        // false here versus true in globalDestroy() is the only difference between the two bucket
        // clears.
        hashtab[i].clearBucket(false);
    }
    System.gc();
}

/**
 * Same three steps as globalInvalidate(), but regions are destroyed and buckets are cleared with
 * true.
 */
public static void globalDestroy(boolean management)
    throws IOException, CacheException, InterruptedException
{
    CacheHandle hdl = defaultCtx.getHandle();
 
    // send global message
    if (management && distributed)
    {
        Message msg = new Message("destroy", null, null, 0L, false);
        Task t = new Task(Task.FLUSH, msg, defaultCtx);
        // A FLUSH task carries the destroy message to every group member.
        defaultCtx.getNet().broadcast(t, hdl, 1);
    }
 
    // individually destroy each region in order to have persistent
    // updates sent to network
    Enumeration regions = listCacheRegions().keys();

    while ( regions.hasMoreElements() )
    {
        String region = (String) regions.nextElement();
        hdl.destroy(region, region, true); 
    }
    defaultCtx.releaseHandle(hdl);
 
    // clear our side
    for ( int i = 0; i < HASHSIZE; i++ )
    {
        hashtab[i].clearBucket(true);
    }
    System.gc();
}

/**
 * With intvllen 60000 and interval at 1000, a call at 50000 returns false; a call at 61000 returns
 * true and moves interval to 61000.
 */
static final boolean newInterval()
{
    long now = System.currentTimeMillis();
    if (now - interval < intvllen)
	return false;

    interval = now;
    return true;
}

/**
 * Round-robin cursor shared by the cleaning passes, so each pass resumes where the last one
 * stopped; at 522 it returns 522 and wraps to 0.
 */
static final synchronized int getNextBucket()
{
    int i = nextbuck;
    nextbuck = (++ nextbuck) % HASHSIZE;
    return i;
}

static final synchronized int getRegionNumber()
{
    return ++ regionNumber;
}

/**
 * Asks the map for a set (free) bit starting at 0. If nextBit gives -1, the map is grown by one
 * entry and searched again. The chosen bit is cleared to mark it used, and ctxCleanup() sets it
 * again when the context is removed.
 */
static final synchronized int getCacheCtxIndex()
{
    // index 0 is taken by the default cache context
    int index = namedCacheMap.nextBit(0);
    if (index == -1)
    {
        namedCacheMap.growMap(namedCacheMap.getCapacity()+1, 1);
        index = namedCacheMap.nextBit(0);
    }
    namedCacheMap.clearBit(index);
    return index;
}

static int getFlags()
{
    return flags;
}

/**
 * hashName - generate a proper hash of a string and a Java oid to create bin index
*/
static int hashName(String region, Object name)
    throws NullObjectNameException
{

    // Both hash codes are masked to non-negative values and added, and the sum is masked again
    // because the addition can overflow. A name hash of -5 masks to 2147483643; adding a region
    // hash of 10 wraps to -2147483643, which masks to 5. A null name or region throws
    // NullObjectNameException.
    int hashval;

    if ((name != null) && (region != null))
    {
        hashval = name.hashCode() & 0x7FFFFFFF;
        hashval += region.hashCode() & 0x7FFFFFFF;
        return (hashval)&0x7FFFFFFF;
    }
    else
    {
        throw new NullObjectNameException(EXP_NULLOBJNAM);
    }
}

/**
 * Before init() the version comes from a fresh CacheAttributes; if building one fails, the
 * exception's localized message is returned in its place.
 */
public static String getVersion()
{
    if (cAttr == null)
    {
        try
        {
            CacheAttributes tmpAttr = new CacheAttributes();
            return tmpAttr.version;
        }
        catch (CacheException e)
        {
            // fake attributes
            return e.getLocalizedMessage();
        }
    }
    else
    {
        return cAttr.version;
    }
}

/**
 * Like getVersion(), this reads a fresh CacheAttributes when the cache has never been initialized.
 */
static int getInternalVersion()
{
    if (cAttr == null)
    {
        try
        {
            CacheAttributes tmpAttr = new CacheAttributes();
            return tmpAttr.internalVersion;
        }
        catch (CacheException e)
        {
            // do nothing if its not there
        }
    }
    return cAttr.internalVersion;
}

/**
 * Maps the public Attributes flag bits to internal OBJECT_ bits. 0x004 (sync up) wins over 0x040,
 * so at most one of OBJECT_SYNCUP and OBJECT_SYNCDEF is set. Flags 0x00D (0x1, 0x4, 0x8) give
 * OBJECT_DISTRIBUTE, OBJECT_SYNCUP and OBJECT_DISKABLE; bit 0x080 has no mapping here, and 0 gives
 * 0.
 */
static long setFlags(Attributes attr)
{
    long iattr = 0L;
    if (attr.flags != 0L)
    {
        if ((attr.flags & 0x001L) != 0)
        {
            iattr |= OBJECT_DISTRIBUTE;
        }
        if ((attr.flags & 0x002L) != 0)
        {
            iattr |= OBJECT_REPLY;
        }
        if ((attr.flags & 0x004L) != 0)
        {
            iattr |= OBJECT_SYNCUP;
        }
        else if ((attr.flags & 0x040L) != 0)
        {
            iattr |= OBJECT_SYNCDEF;
        }
        if ((attr.flags & 0x008L) != 0)
        {
            iattr |= OBJECT_DISKABLE;
        }
        if ((attr.flags & 0x010L) != 0)
        {
            iattr |= OBJECT_TTLDESTROY;
        }
        if ((attr.flags & 0x020L) != 0)
        {
            iattr |= OBJECT_ORIGINAL;
        }
        if ((attr.flags & 0x100L) != 0)
        {
            iattr |= OBJECT_DISABLED;
        }
        if ((attr.flags & 0x200L) != 0)
        {
            iattr |= OBJECT_ALLOWNULL;
        }
        if ((attr.flags & 0x400L) != 0)
        {
            iattr |= OBJECT_MEASURESIZE;
        }
        if ((attr.flags & 0x800L) != 0)
        {
            iattr |= OBJECT_TIMEINV_LOCALONLY;
        }
    }
    return iattr;
}

/**
 * tries to increment object count for this new object.
 * if this operation has to wake up disk, delay and retries.
 * if this attempt fails then return false.
*/
static final boolean incrCurCnt(Mdslot slot)
{
    // Makes up to six attempts: the first, then five more after 100 ms sleeps, so about 500 ms
    // before it gives up with false. The sleeps happen outside the class lock held by incrCnt, so
    // decCurCnt and the cleaner can free room in between. An interrupt during a sleep is ignored.
    int retries = 5;
    // Each call takes the class lock separately, so other counting threads run between attempts.
    while (!incrCnt(slot))
    {
        if (--retries < 0)
        {
            return false;
        }
        try { Thread.sleep(100); } catch (InterruptedException e) {}
    }
    return true;
}

/**
 * tries to increment object count for this new object.
 * check if it is ok to exceed the threshold value.
 * wake up disk thread for cleaning periodically
*/
private static final synchronized boolean incrCnt(Mdslot slot)
{
    // objects already counted are not counted again, unless their
    // size is being measured
    if (slot.wasCounted  && ((slot.state & OBJECT_MEASURESIZE) == 0))
    {
        // already counted
        return true;
    }

    // in the process of checking limits here, we have to
    // wake up the cleaner if there's a chance that we will
    // go over or have already gone over.
    // do private cache here
    if (slot.cacheCtx != null && slot.cacheCtx.isPrivate())
    {
        // A private context counts only its own size; it is never refused and never touches
        // curObjCnt or curCacheSize.
        slot.cacheCtx.updateSize(slot.objStatus.size, true);
        slot.wasCounted = true;
        return true;
    }
    else
    {
        // check if we are in the water region so we can't exceed
        // max or high water limits
        if (curObjCnt > (int)(objectMax*highWater)
            || curCacheSize > (int)(cacheMaxSize*highWater))
        {
            ttlQ.wakeup();
        }
        // With objectMax 1000, the insert that makes 1000 is accepted and the next one returns
        // false. The byte test is skipped when cacheMaxSize is 0 or less.
        if (curObjCnt < objectMax
                && (cacheMaxSize <= 0 || curCacheSize < cacheMaxSize))
        {
            // in water and room
            curObjCnt++;
            curCacheSize += slot.objStatus.size;
            if (slot.cacheCtx != null)
            {
                slot.cacheCtx.updateSize(slot.objStatus.size, true);
            }
            // Marking the slot keeps a later call from counting it twice, unless its size is being
            // measured.
            slot.wasCounted = true;
        }
        else
        {
            // still over water so retry after waiting.
            return false;
        }
    }
    return true;
}

/**
 * decrement object count for this object when freed
*/
static final synchronized void decCurCnt(Mdslot slot)
{
    // lost from memory so remove
    if (slot.wasCounted)
    {
        // The context size is reduced for any counted slot. Private contexts stop there, matching
        // incrCnt(), which never added them to the global totals.
        if (slot.cacheCtx != null)
        {
            slot.cacheCtx.updateSize(slot.objStatus.size, false);
            if(slot.cacheCtx.isPrivate())
            {
                // do not remove from status
                slot.wasCounted = false;
                return;
            }
        }
        curObjCnt--;
        curCacheSize -= slot.objStatus.size;
        slot.wasCounted = false;
    }
}

// use instance of Diskmanager for private, null for shared
static final synchronized void setInvalidationList(DiskManager dm,  boolean onOff)
{
    // A null dm sets the flag to onOff. A disk manager can only turn it on, from
    // dm.haveInvalidation(), and its onOff argument is not read. freeDisk() uses this pattern:
    // clear first, then let each manager turn it on.
    if (dm==null)
    {
        haveInvalidation = onOff;
    }
    else
    {
        if (!haveInvalidation)
        {
            haveInvalidation = dm.haveInvalidation();
        }
    }
    return;
}

static void cleanCache(boolean withStats)
{
    // The + 0.5 rounds to the nearest whole: 1000 * 0.93 + 0.5 = 930.5, which truncates to 930.
    int limit = (int) (objectMax * highWater + 0.5);
    int maxCache = (int) (cacheMaxSize * highWater + 0.5);
    int pass = -1;
    int index;

    // clean expired TTL entries on all buckets
    for (int i = 0; i < HASHSIZE; i++)
    {
        // Expired TTL entries are swept on every call, before any limit is checked.
        hashtab[i].cleanTtl();
    }

    // Priority eviction runs only above the high-water mark and brings usage down to the low-water
    // mark.
    if (curObjCnt > limit || curCacheSize > maxCache)
    {
        cleanMemoryCache();
    }

    cleanDiskCache();

    // Only the thread that finds updatingStats false aggregates (pass 0 or more). A thread that
    // finds an update running keeps pass at -1 and only resets the bucket maps.
    if (withStats)
    {
        synchronized (aggStatus)
        {
            if (!updatingStats)
            {
                updatingStats = true;
                pass = aggStatus.pass;
                pass++;
            }
            index = 0;
        }
        for ( ; index < HASHSIZE; index++)
        {
            Bucket bkt = hashtab[index];
            if (pass >= 0)
            {
                bkt.aggStats(pass);
            }
            bkt.resetmaps();
        }
        // The new totals are published, the pass number is advanced and the working copy is reset
        // before the flag is cleared and waiters in updateStats() are woken.
        if (pass >= 0)
        {
            aggStatus.getNewStats().clone(aggStatus);
            aggStatus.pass = pass;
            aggStatus.getNewStats().reset();
            aggDiskStatus.getNewStats().clone(aggDiskStatus);
            aggDiskStatus.pass = pass;
            aggDiskStatus.getNewStats().reset();

            synchronized (aggStatus)
            {
                updatingStats = false;
                aggStatus.notifyAll(); // in case some are waiting for this
            }
        }
    }
}


/**
 * If another thread is aggregating, waits under the aggStatus monitor until it finishes and
 * returns, relying on its result. Otherwise it claims the update, aggregates every bucket,
 * publishes, clears the flag and wakes waiters. An interrupt ends the wait early.
 */
static void updateStats()
{
    int pass = -1;
    int index;

    synchronized (aggStatus)
    {
        if (updatingStats)
        {
            // wait for update complete, then send
            // back to the requesting thread
            try {
                while (updatingStats) 
                {
                    aggStatus.wait();
                }
            }
            catch (InterruptedException e) { }
            return;
        }
        else
        {
            // starting the process, must wake up waiting threads
            updatingStats = true;
            pass = aggStatus.pass;
            pass++;
            index = 0;
        }
    }
    for (; index < HASHSIZE; index++)
    {
        hashtab[index].aggStats(pass);
    }
    // Publishing order matches cleanCache(): copy the new totals, set the pass, then reset the
    // working copy.
    aggStatus.newStats.clone(aggStatus);
    aggStatus.pass = pass;
    aggStatus.newStats.reset();
    aggDiskStatus.newStats.clone(aggDiskStatus);
    aggDiskStatus.pass = pass;
    aggDiskStatus.newStats.reset();

    synchronized (aggStatus)
    {
        updatingStats = false;
        aggStatus.notifyAll(); // in case some are waiting for this
    }
}


/**
 * Evicts in up to ten rounds, each raising the priority ceiling by a tenth of the range between
 * the two aggregate priority values. Buckets are taken round-robin through getNextBucket(), and
 * both loops stop once objects and bytes are back at the low-water mark. With low 100 and high
 * 1100 the ceilings are 200, 300 and so on up to 1100.
 */
static void cleanMemoryCache()
{
    // keep cleaning content of cache eliminating content
    // with low priority
    long high = aggStatus.getPriority(2);
    long low = aggStatus.getPriority(0);
    // Targets: objectMax 1000 with lowWater 0.87 gives 870 objects.
    int objCntLow = (int) (objectMax * lowWater + 0.5);
    int cacheLow = (int) (cacheMaxSize * lowWater + 0.5);

    // When the range is empty, both ends become Long.MAX_VALUE, so the single round that follows
    // collects regardless of priority.
    if (high < low)
    {
        // make collection in high priority range too because
        // low is more or equal and range is empty
        high = Long.MAX_VALUE;
        low = Long.MAX_VALUE;
    }
    // split the priority range into 10 steps
    long step = (long) ((high - low) / (10D));
    long limit = low;
    for (int index = 1; (index <= 10)
            && (curObjCnt > objCntLow || (cacheMaxSize > 0 && curCacheSize > cacheLow)); index++)
    {
        limit = low + (step * index);
        // collect the objects with priorities up to this limit
        for (int i = 0; i < HASHSIZE
                && (curObjCnt > objCntLow || (cacheMaxSize > 0 && curCacheSize > cacheLow)); i++)
        {
            // Current excess over the low-water targets, passed to the bucket with the ceiling;
            // diff2 stays 0 when there is no byte limit.
            int diff = curObjCnt - objCntLow;
            long diff2;
            if (cacheMaxSize == 0)
            {
                diff2 = 0;
            }
            else
            {
                diff2 = curCacheSize - cacheLow;
            }
            Bucket bkt = hashtab[getNextBucket()];
            bkt.clean(limit, aggStatus, diff, diff2);
        }
        // Once the ceiling reaches the top of the range, a further round would not widen it.
        if (limit >= high)
        {
            // done
            break;
        }
    }
}

/**
 * The context list is read before taking bootlock; the cleanup itself runs only while READY is
 * set, so it stays out of an init() or close() in progress.
 */
static void cleanDiskCache()
{
    CacheCtx[] list = ctxTable.getCtxList();
    synchronized (bootlock)
    {
        if ((flags & CacheInternal.CACHE_READY) != 0)
        {
            for (int i = 0; i < list.length; i++)
            {
                CacheCtx context = list[i];
                if (context != null)
                {
                    DiskManager dm = context.getDiskManager();
                    if (dm != null)
                    {
                        dm.cleanDiskCache();
                    }
                }
            }
        }
    }
}

/**
 * Walks every bucket once, in index order.
 */
static void cleanIdle()
{
    for (int i = 0; i < HASHSIZE; i++)
    {
        hashtab[i].cleanIdle();
    } 
}

/**
 * Each context that owns a disk manager writes its own timestamp.
 */
static void writeOurTimeStamp(boolean distributed)
{
    CacheCtx[] list = ctxTable.getCtxList();
    for (int i = 0; i < list.length; i++)
    {
        CacheCtx context = (CacheCtx) list[i];
        if (context != null)
        {
            DiskManager dm = context.getDiskManager();
            if (dm != null)
            {
                dm.writeOurTimeStamp(distributed);
            }
        }
    }
}

/**
 * Run death detection on the disk manager of every cache context
 */
static void deathDetect()
{
    // Nothing is checked while the cache is not ready.
    if (!isReady())
        return;

    CacheCtx[] list = ctxTable.getCtxList();
    for (int i = 0; i < list.length; i++)
    {
        CacheCtx context = (CacheCtx) list[i];
        if (context != null)
        {
            DiskManager dm = context.getDiskManager();
            if (dm != null)
            {
                dm.deathDetect();
            }
        }
    }
}

/**
 * The context comes from the slot's qualifier, with unknown names meaning the default context; the
 * shared invalidation flag is then turned on.
 */
static void addInvalidation(Mdslot slot, boolean removing)
{
    getCacheCtx(slot.qualifier).getDiskManager()
            .addInvalidation(slot, removing);
    setInvalidationList(null, true);
}

/**
 * Returns quietly after close() has dropped the table. The flag is cleared first, and then each
 * disk manager that is freed may turn it back on.
 */
static void freeDisk()
{
    if (ctxTable == null)
    {
        return;
    }
    CacheCtx[] list = ctxTable.getCtxList();
    setInvalidationList(null, false);
    for (int i = 0; i < list.length; i++)
    {
        CacheCtx context = list[i];
        if (context != null)
        {
            DiskManager dm = context.getDiskManager();
            if (dm != null)
            {
                dm.freeDisk();
                setInvalidationList(dm, true);
            }
        }
    }
}

/**
 * Check each context disk manager to see if this cache is the leader
 * of that directory. This may have changed since the last configuration change
 * @return true if this instance is the leader of one or more disk directories.
 */
static boolean setDiskLeader(GroupView oldview, GroupView view)
{
    // Every disk manager is asked even after one returns true, so each updates its own leadership
    // for the new view.
    boolean isLeader = false;
    CacheCtx[] list = ctxTable.getCtxList();
    for (int i = 0; i < list.length; i++)
    {
        CacheCtx context = list[i];
        if (context != null)
        {
            DiskManager dm = context.getDiskManager();
            if (dm != null)
            {
                if (dm.setDiskLeader(oldview, view))
                {
                    isLeader = true;
                }
            }
        }
    }
    return isLeader;
}

private static void removeLocalCache()
{
    CacheCtx[] list = ctxTable.getCtxList();
    for (int i = 0; i < list.length; i++)
    {
        CacheCtx context = list[i];
        if (context != null)
        {
            DiskManager dm = context.getDiskManager();
            if (dm != null)
            {
                dm.removeLocalCache();
            }
        }
    }
}

/**
 * Deletes depth first, because File.delete() fails on a directory that still has entries.
 * File.list() returns null on an I/O error, in which case only the delete of the node itself is
 * attempted.
 */
private static void removeAll(File file)
{
    if (file.isDirectory())
    {
        String[] children = file.list();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                removeAll(new File(file, children[i]));
            }
        }
    }
    // children are gone, now delete the file itself
    if (!file.delete())
    {
        // a failed delete is only traced
        if ( logger.isLoggable(Level.FINEST) )
            logger.log(Level.FINEST, "removeAll can't delete file " + file);
    }
}

/**
 * notify context manager to alter local disk count
 */
static void updateLocalDisk(long size, boolean persistent, CacheCtx context)
    throws DiskCacheException
{
    // A zero change is ignored, and a null context means the default one.
    if (size == 0)
    {
        // nothing happened
        return;
    }
    if (context == null)
    {
        context = defaultCtx;
    }
    context.getDiskManager().updateLocalDisk(size, persistent);
}

/**
 * notify context manager to alter global disk count
 */
static void updateGlobalDisk(long size, boolean persistent, CacheCtx context)
    throws DiskCacheException
{
    if (size == 0)
    {
        // nothing happened
        return;
    }
    if (context == null)
    {
        context = defaultCtx;
    }
    // The global count is changed by one entry along with the size.
    context.getDiskManager().updateGlobalDisk(size, 1, persistent);
}

/**
 * Unconditionally record a message to the log
 * @param msg
 */
public static void trace(String msg)
{
	// Writes at SEVERE whatever the message, so it shows unless the level is OFF.
	logger.log(Level.SEVERE, msg);
}

/**
 * dump current data in main memory to a file of the name as set up
 * in the CacheAttributes.
 */
public static synchronized void dump(CacheCtx ctx) 
{
    // Static synchronized, so while it writes it holds the same class lock as incrCnt, decCurCnt
    // and getSeqId. Output is appended to the context's dump file, and each bucket is flushed as
    // it is written.
    if ( ! isReady() )
        return;
    
	String dumpFile = null;
	try
	{
        // A null ctx picks the default dump path, but ctx itself, possibly null, is still what
        // each bucket receives.
        if (ctx != null)
        {
            dumpFile = ctx.getCacheDumpPath();
        }
        else
        {
    	    dumpFile = defaultCtx.getCacheDumpPath();
        }

        if ( logger.isLoggable(Level.INFO) )
        {
            logger.log(Level.ALL, "Dumping Cache contents to " + dumpFile);
        }

		Bucket bkt;
		FileWriter fw = null;
		fw = new FileWriter(dumpFile, true);

		for (int idt = 0; idt < HASHSIZE; idt++)
		{
			bkt = hashtab[idt];
			if (bkt != null)
			{
				bkt.dump(ctx, fw);
				fw.flush();
			}
		}
		fw.close();
	}
	catch (Exception e)
	{
		if ( logger.isLoggable(Level.SEVERE) )
        {
			logger.log(Level.SEVERE, "Unable to dump cache contents.", e);
		}
	}
}

/**
 * isReady - indicates the status of the basic Cache service.
 *
 * @return true if up and ready, false if has not been initialized or has been closed.
 */
public static boolean isReady()
{
    if ((CacheInternal.getFlags() & CacheInternal.CACHE_READY) != 0)
    {
        return true;
    }
    else
    {
        return false;
    }
}

/**
 * autoInit - indicates that the Cache should be auto-created on a get Region
 *
 * @return true if auto-creation is expected, false if cache is not to be auto-created
 */
public static boolean autoInit()
{
	if ((CacheInternal.getFlags() & CacheInternal.CACHE_NOAUTOINIT) == 0)
    {
        return true;
    }
    else
    {
        return false;
    }
}

/**
 * isDistributed - indicates the type of cache operating.
 *
 * @return true if the cache is distributed, false otherwise.
 */
public static boolean isDistributed()
{
	return CacheInternal.distributed;
}

/**
 * isDistributedObject - polymorphic method to indicate if the requested object is
 * distributed for either a Mdslot or an Attributes class object.
 *
 * @return true if the object is distributed
 * 
 */
static boolean isDistributedObject(Mdslot slot)
{
    // The slot's qualifier serves as the context name.
    return isDistributedObject(slot, slot.qualifier);
}

/**
 * A loader slot holds an Attributes object and is tested on its 0x1 flag, the bit setFlags() maps
 * to OBJECT_DISTRIBUTE; other slots are tested on their state bit. Either way the context must be
 * distributed too. A null slot or a slot without a context falls back to the named context's
 * setting.
 */
static boolean isDistributedObject(Mdslot slot, String context)
{
    if (slot != null && slot.cacheCtx != null)
    {
        if ((slot.state & OBJECT_LOADER) != 0L)
        {
            return slot.cacheCtx.isDistributed()
                       && (((Attributes)slot.object).flags & 1L) != 0L;
        }
        else
        {
            return slot.cacheCtx.isDistributed()
                && (slot.state & OBJECT_DISTRIBUTE) != 0L;
        }
    }
    return getCacheCtx(context).isDistributed();
}

/**
 * listCacheObjects - creates an Enumerated list of info about the objects
 * on this instance of the cache.
 *
 * @see oracle.ias.cache.CacheObjectInfo
 */
public static Enumeration listCacheObjects()
{
    return new ListEnumeration();
}

/**
 * dumpToString - renders the objects of a context as text, one line each
 *
 */
public static String dumpToString(String context)
{
    // The header is cacheId@address, which reads "-1@null" on a cache that never went onto the
    // network. Each object then adds one line of nine fields separated by |. On an error the lines
    // gathered so far are still returned.
    StringBuffer sb = null;
    StringBuffer sb2 = new StringBuffer(cacheId + "@" + cacheAddress + "\n");
    try
    {
        Enumeration objects = listCacheObjects(context);
        while ( objects.hasMoreElements() )
        {
            CacheObjectInfo obj = (CacheObjectInfo)objects.nextElement();
            sb = new StringBuffer().append(obj.region).append("|");
            sb.append(obj.name).append("|");
            sb.append(obj.group).append("|");
            sb.append(obj.type).append("|");
            sb.append(obj.expire).append("|");
            sb.append(obj.valid).append("|");
            sb.append(obj.ownerInfo).append("|");
            sb.append(obj.refcount).append("|");
            sb.append(obj.accesses).append("\n");
            sb2.append(sb.toString());
        }
    } catch (Exception e)
    {
        logger.log(Level.SEVERE, "listCacheObjects error", e);
    }
    return sb2.toString();
}

/**
 * getConfig - all the attributes sent to this distributed cache
 * from configuration
 */
public static String getConfig()
{
    // Prefixes the attribute dump with this cache's network address, which is null when the cache
    // is not distributed.
    StringBuffer sb = new StringBuffer("At " + cacheAddress + "\n");
    sb.append(cAttr.toString());

    return sb.toString();
}

/**
 * listCacheObjects - creates an Enumerated list of info about the objects
 * on this instance of the cache.
 *
 * @see oracle.ias.cache.CacheObjectInfo
 */
public static Enumeration listCacheObjects(String context)
{
    return new ListEnumeration(context);
}

static void exceptionLog(String id, Exception e)
{
    exceptionLog(null, id, e);
}

/**
 * Uses the context's logger when a context is given. Not-found, already-exists and null-object
 * exceptions are logged only when FINEST is enabled. Each CacheException is logged once, through
 * its logged mark, and a wrapped base exception is logged in place of its wrapper.
 */
static void exceptionLog(CacheCtx context, String id, Exception e)
{
    Throwable t = null;
    Logger l;

    if (context != null)
    {
        l = context.getLogger(LOGGER_NAME);
    } else {
        l = logger;
    }
    if (l == null || !l.isLoggable(Level.SEVERE))
        return;
    if (e instanceof CacheException) 
    {
        if (e instanceof oracle.ias.cache.ObjectNotFoundException ||
            e instanceof oracle.ias.cache.ObjectExistsException ||
            e instanceof oracle.ias.cache.NullObjectException)
        {
            if (!l.isLoggable(Level.FINEST))
                return;
        }
        if  (((CacheException) e).logged()) 
            return;
        ((CacheException) e).setLogged();
        t = ((CacheException) e).getBaseException();
    }
    if (t == null)
    {
        l.log(Level.SEVERE, "", e);
    }
    else
    {
        l.log(Level.SEVERE, "", t);
    }
}

static CacheException exceptionHandler(Exception e)
{
    return exceptionHandler((CacheCtx) null, e);
}

/**
 * Logs e, then returns it if it is already a CacheException, or else wraps it in a new
 * CacheException marked as logged so that a later exceptionLog() skips it. Callers throw the
 * result.
 */
static CacheException exceptionHandler(CacheCtx context, Exception e)
{
    exceptionLog(context, MEM, e);
    if (e instanceof oracle.ias.cache.CacheException)
    {
        return (oracle.ias.cache.CacheException) e;
    }
    else
    {
        CacheException ce = new oracle.ias.cache.CacheException(null, e);
        ce.setLogged();
        return ce;
    }
}

static CacheException exceptionHandler(String msg, Exception e)
{
    return exceptionHandler(null, msg, e);
}
/**
 * Same as above, but an existing CacheException gets msg as its info message, and a wrapped one
 * gets msg as its message.
 */
static CacheException exceptionHandler(CacheCtx context, String msg,
        Exception e)
{
    CacheException ce;
    exceptionLog(context, MEM, e);
    if (e instanceof oracle.ias.cache.CacheException)
    {
        ((CacheException) e).setInfoMsg(msg);
        return (CacheException) e;
    }
    else
    {
        ce = new CacheException(msg, e);
        ce.setLogged();
        return ce;
    }
}

public static synchronized long getSeqId()
{
    return ++seqId;
}

/**
 * Returns null when the context has no network or the network has no local address; a null context
 * means the default one.
 */
static CacheAddress getLocalAddressObject(CacheCtx context)
    throws CacheException
{
    CacheAddress cAddr = null;
    if (context == null)
    {
        context = defaultCtx;
    }
    Net net = context.getNet();
    if (net != null)
    {
        NetworkAddress addr = net.getLocalAddressObject(); 
        if (addr != null)
        {
            cAddr = new CacheAddress(addr);
        }
    }
    return cAddr;
}

static void saveCacheCtx(String ctxName, CacheCtx ctx)
{
    ctxTable.setCtx(ctxName, ctx);
}

/**
 * True only when the table has an entry under ctxName.
 */
static boolean checkCacheCtx(String ctxName)
{
    return ctxTable.getCtx(ctxName) != null;
}

/**
 * Return the default context
 */
static CacheCtx getCacheCtx()
{
    return defaultCtx;
}

/**
 * Return the context for this region
 */
static CacheCtx getCacheCtx(String ctxName)
{
    // An unknown name resolves to the default context, so callers always get a context while the
    // default exists.
    CacheCtx ctx = ctxTable.getCtx(ctxName);
    if (ctx == null)
    {
        return defaultCtx;
    }
    return ctx;
}

/**
 * Destroys, through its own handle, the region named after each listed context; this takes the
 * named caches down before close() goes on.
 */
static void closeNamedCaches()
    throws CacheException, IOException, InterruptedException
{
   if (ctxTable == null)
   {
       return;
   }
   CacheCtx[] list = ctxTable.getCtxList();

   for (int i = 0; i < list.length; i++)
   {
       CacheCtx context = (CacheCtx) list[i];
       if (context != null)
       {
           String name = context.getName();
           context.getHandle().destroy(name, name, true);
       }
   }
}

/**
 * Called with either a region name or a cache name. If the table has no entry, the default context
 * is used. A name that differs from the context's own name means only a region went away.
 * Otherwise the whole cache is gone: its bitmap index and list entry are freed, its disk is freed
 * and removed, bucket disk entries for its index are dropped, and a non-default network is closed.
 */
static void removeCacheCtx(String name)
{
    CacheCtx context = ctxTable.removeCtx(name);
    // A region of the default context is not in the table; it belongs to the default context.
    if (context == null && (context = ctxTable.defaultCtx) == null)
    {
        return;
    }
    if (!name.equals(context.getName()))
    {
        // region destroyed
        if (context.useDms())
        {
            CacheDms.destroyDmsRegion(name, context.getName());
        }
        return;
    }
    // cache destroyed
    if (context.useDms())
    {
        CacheDms.destroyDmsCache(name);
    }

    if (context != null && name.equals(context.getName()))
    {
        // Returns the disk index to namedCacheMap before the disk manager releases its files.
        ctxCleanup(context);
        DiskManager ddm = context.getDiskManager();
        if (ddm != null && ddm.isDiskCacheConfigured())
        {
            int index = context.getIndex();
            ddm.freeDisk();
            setInvalidationList(ddm, true);
            ddm.removeLocalCache();
            haveDiskCache--;

            // clean out mdfile live list
            for (int i = 0; i < HASHSIZE; i++)
            {
                // Each bucket drops its disk entries for this context's index.
                hashtab[i].freeDiskCache(index);
            }
        }
        Net net = context.getNet();
        if (net != null && !net.isDefault)
        {
            net.close();
        }
    }
}

// return the entry to the list of free indexes and remove 
// from NamedCacheList
static synchronized void ctxCleanup(CacheCtx ctx)
{
    // A negative index means the context never had a disk cache, so no bit is returned. Shares the
    // class lock with getCacheCtxIndex(), so bitmap changes do not interleave.
    namedCacheList.remove(ctx.getName());
    int index = ctx.getIndex();
    if (index >= 0)
    {
        namedCacheMap.setBit(index);
    }
}

static CacheHostInfo[] getActiveHostInfo(CacheCtx context)
    throws CacheException
{
    Vector list;
    try {
        // A null context means the default one; a non-distributed context gives an empty array.
        if (context == null)
        {
            context = defaultCtx;
        }
        if (!context.isDistributed())
        {
            // not distributed, no hosts
            return new CacheHostInfo[0];
        }

        GroupView view =  context.getNet().chan.getView();
        list = view.getMembers();
    } catch (GroupException ge) {
        throw exceptionHandler(ge);
    }
    // One entry per member of the current group view, in view order.
    CacheHostInfo[] info = new CacheHostInfo[list.size()];

    for (int i = 0; i < list.size(); i++)
    {
        info[i] = new CacheHostInfo((NetworkAddress) list.get(i));
    }
    return info;
}

static NamedCache[] getNamedCaches()
{

    Collection list = namedCacheList.values();
    NamedCache[] caches = new NamedCache[list.size()];

    // Returns a fresh array of the registered caches; toArray fills the array passed in when it is
    // large enough.
    return (NamedCache[]) list.toArray(caches);
}

static NamedCache getNamedCache(String ctxName)
{
    return (NamedCache) namedCacheList.get(ctxName);
}

static boolean createNamedCache(String ctxName,
                                NamedCacheAttributes namedAttr,
                                Attributes attr, 
                                boolean privatePartition) throws CacheException
{
    DiskManager dm = null;
    CacheCtx ctx = null;
    int index = -1;
    // A cache name containing "/" is rejected before any state is touched.
    if ( ctxName.indexOf("/") >= 0 )
    {
        throw new NamedCacheException(EXP_BADNAME  + "\" " + "/" + " \"");
    }

    synchronized (bootlock)
    {
        try {
            // Starts the base cache in named mode if it is not up yet; while it is already up,
            // this call returns at once.
            init(new CacheAttributes(), true);
        } catch (Exception e) {
            throw exceptionHandler(e);
        }
    
        // An existing context with this name yields false and leaves it untouched.
        if (checkCacheCtx(ctxName))
        {
            // already exists, return false
            return false;
        }

        try {

            // creating a cache, allocate disk cache
            if (namedAttr.diskPath == null)
            {
                index = -1;
            }
            else
            {
                checkDiskPath(namedAttr.diskPath);
                index = getCacheCtxIndex();
                // A named cache's disk manager gets water marks of 1 and 0 rather than the base
                // cache's values.
                dm = new DiskManager(namedAttr, index, 1F, 0F);
                haveDiskCache++;
            }

            if (namedAttr.isLogLevelSet())
            {
				// Only the level is set, on the logger named by this class's name plus the cache
				// name.
				Logger newLogger = Logger.getLogger("oracle.ias.cache.CacheInternal." + ctxName);
				newLogger.setLevel(namedAttr.getLogLevel());
            }
 
            ctx = new CacheCtx(ctxName, attr.getClassLoader(), index, privatePartition,namedAttr.distribute, dm);
 
            ctx.setCacheDumpPath(namedAttr.getCacheDumpFilePath() + "-"
                    + ctxName + ".dump");

            if (namedAttr.dms)
            {
                // create the DMS cache
                CacheDms.createDmsCache(ctxName);
                ctx.setDms(true);
            }

            if (namedAttr.distribute)
            {
                initNet(namedAttr, ctx);
            }
 
            if (dm != null)
            {
                dm.setCacheCtx(ctx);
                dm.setDiskLocks();
                if (namedAttr.distribute)
                {
                    // same context so use it for both
                    if (dm.setDiskLeader(null, ctx.getNet().getView()))
                    {
                        dm.cleanLock();
                    }
                }
                initFromDisk(dm.getGlobalPath(), dm.getLocalPath(), ctx);
                dm.writeOurTimeStamp(namedAttr.distribute);
            }
 
            CacheHandle hdl = ctx.getHandle();
            // if the cache attr has larger limits than the
            // region being created, use the cache attr limits
            Attributes customAttr = (Attributes)attr.clone();
            // Each limit is only raised, never lowered. A named limit of 500 over a region
            // maxCount of 100 gives 500; a named limit of 50 leaves 100.
            if (namedAttr.maxObjectsSet)
            {
                if (namedAttr.maxObjects > customAttr.maxCount)
               {
                    customAttr.setMaxCount(namedAttr.maxObjects);
                }
            }
            if (namedAttr.maxSizeSet)
            {
                // Megabytes to bytes: 5 becomes 5242880.
                long newval = 1024*1024*namedAttr.maxSize;
                if (newval > customAttr.maxSize)
                {
                    customAttr.setMaxSize(newval); 
                }
            }
            if (namedAttr.diskCountSet)
            {
                if (namedAttr.diskCount > customAttr.maxDiskCount)
                {
                    customAttr.setMaxDiskCount(namedAttr.diskCount);
                }
            }
            if (namedAttr.diskSizeSet)
            {
                long newval = 1024*1024*namedAttr.diskSize;
                if (newval > customAttr.maxDiskSize)
                {
                    customAttr.setMaxDiskSize(newval); 
                }
            }

            // The region takes the cache's own name, which is how removeCacheCtx() tells a cache
            // removal from a region removal.
            hdl.createRegion(ctxName, null, customAttr, ctx);
            hdl.setRegionNumber();

            ctx.releaseHandle(hdl);

            NamedCache namedCache = new NamedCache(ctx, namedAttr);
            namedCacheList.put(ctxName, namedCache);

            // The context is registered last, so checkCacheCtx() sees only contexts that finished
            // building.
            saveCacheCtx(ctxName, ctx);
            return true;
        } catch (CacheException ce) {
             throw ce;
        } catch (Exception e) {
             throw exceptionHandler(e);
        }
    }
}

static void cleanLock()
{
    CacheCtx[] list = ctxTable.getCtxList();
    for (int i = 0; i < list.length; i++)
    {
        CacheCtx context = (CacheCtx) list[i];
        if (context != null)
        {
             DiskManager dm = context.getDiskManager();
             if (dm != null)
             {
                 dm.cleanLock();
             }
        }
    }
}

/**
 * True as soon as one context's disk manager recognizes the uid.
 */
static boolean checkDiskUid(byte[] uuid)
{
    CacheCtx[] list = ctxTable.getCtxList();
    for (int i = 0; i < list.length; i++)
    {
        CacheCtx context = (CacheCtx) list[i];
        if (context != null)
        {
             DiskManager dm = context.getDiskManager();
             if (dm != null)
             {
                 if (dm.checkUid(uuid)) 
                 {
                     return true;
                 }
             }
        }
    }
    return false;
}

/**
 * True as soon as one context's disk manager reports true from checkCapacity().
 */
static boolean checkDiskCapacity()
{
    CacheCtx[] list = ctxTable.getCtxList();
    for (int i = 0; i < list.length; i++)
    {
        CacheCtx context = (CacheCtx) list[i];
        if (context != null)
        {
             DiskManager dm = context.getDiskManager();
             if (dm != null)
             {
                 if (dm.checkCapacity()) 
                 {
                     return true;
                 }
             }
        }
    }
    return false;
}

private static boolean checkDiskPath(String path)
{
    return true;
}

/**
 * Load the index file into memory that is associated with the given
 * region. The input is the object directory. The input from the
 * metadata file already exists and the object files should exist also.
 *
 * @param diskpath top level path to object directory of all objects
 * @param region the name of the region to load.
 */
static void initRegionFromDisk(String diskpath, String localPath,
                               String region, CacheCtx ctx)
    throws DiskCacheException, NullObjectNameException, CacheException
{
    // each bucket is a different portion of the hashspace.
    // each bucket has a different list of mdfiles in them.
    int index;

    // If the disk manager asks for migration, it runs before any bucket reads the region.
    DiskManager dm = ctx.getDiskManager();
    if (dm.shouldMigrate())
    {
        migrateDiskCache(diskpath, dm.getMigrationPath(), localPath, ctx, dm.getMigrationVersion());
    }

    // get region load list of disk
    for (index=0; index < HASHSIZE; index++)
    {
        // Each bucket loads only its own slice of the region's entries.
        hashtab[index].initRegionFromDisk(diskpath, localPath, region, ctx);
    }
}


/**
 * Load the index file into memory. The input is the object
 * directory. The input from the metadata file already exists and
 * the object files should exist also.
 *
 * @param diskpath top level path to object directory of all objects
 */
static void initFromDisk(String diskpath, String localPath, CacheCtx ctx)
    throws CacheException, NullObjectNameException
{
    // each bucket is a different portion of the hashspace.
    // each bucket has a different list of mdfiles in them.
    int index;

    // Migration again comes first, here with no global path and with diskpath as the target path.
    DiskManager dm = ctx.getDiskManager();
    if (dm.shouldMigrate())
    {
        migrateDiskCache(null, dm.getMigrationPath(), diskpath, ctx, dm.getMigrationVersion());
    }

    for (index=0; index < HASHSIZE; index++)
    {
        // Each bucket loads its own slice of the hash space from disk into memory.
        hashtab[index].initFromDisk(null, diskpath, localPath, ctx);
    }
}

static void migrateDiskCache(String globalPath, String oldpath, String localPath, CacheCtx ctx, int migrationVersion)
    throws CacheException
{
    // Uses throwaway Bucket objects, one per index, so migration walks all 523 slices without
    // touching the live hashtab.
    for (int i=0; i < HASHSIZE; i++)
    {
        Bucket bkt = new Bucket(i, distributed);
        bkt.migrateDiskCache(globalPath, oldpath, localPath, ctx, migrationVersion);
    }
}

// Initialize network channel for this cache.
private static void initNet(NamedCacheAttributes namedAttr, CacheCtx ctx)
    throws NetworkException
{

    // Builds the group config from the attributes, tags it with the disk uid (null when there is
    // no disk manager) and the working directory, names the cache, and starts the network. The id
    // returned by net.init() is kept in this local variable, which hides the static cacheId, and
    // is stored only in ctx; init() reads it back with ctx.getCacheId().
    Net net = new Net();

    // Only base cache attributes change the process-wide host name; named caches use the current
    // one.
    if (namedAttr instanceof CacheAttributes)
    {
        cacheHostName = ((CacheAttributes)namedAttr).cacheName;
    }

    // start network subsystem
    GroupConfig parms = namedAttr.getGroupConfig();

    // Set Unique identifier

    DiskManager dm = ctx.getDiskManager();
    if (dm != null)
    {
        parms.setTag(dm.getDiskUid());
        parms.setWorkingDir(dm.getWorkingDir());
    }
    else
    {
        parms.setTag(null);
    }

    // different way to name cache from the hostname
    String hostname;
    if (namedAttr instanceof CacheAttributes)
    {
        hostname = ((CacheAttributes)namedAttr).cacheName;
        if (hostname == null)
        {
            hostname = cacheHostName; 
        }
    }
    else
    {
        hostname = cacheHostName; 
    }
    parms.setCacheName(hostname);
    int cacheId = net.init(parms, ctx);

    // Set once any network has been started, whether for the base cache or a named one.
    flags |= CACHE_ONNET;

    ctx.setNet(net, cacheId);
}
}
