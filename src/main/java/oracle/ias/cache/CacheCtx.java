/*
 * Holds the state of one cache region: its name, disk index, private and distributed flags, disk
 * manager, a pool of cache handles, the remoting link with its response queue, class loaders keyed
 * by group name, and a running total size. Callers borrow a handle with getHandle and must give it
 * back with releaseHandle so the pool can reuse it. When remoting is attached through setNet, the
 * cache id comes from the network channel if there is one. The other members read or set these
 * fields.
 */
package oracle.ias.cache;

import java.util.HashMap;
import java.util.logging.Logger;

class CacheCtx
{
    String      m_regionName;
    int		m_diskIdx = -1;
    long	m_totalSize = 0;
    boolean     m_private;
    boolean     m_distribute;
    boolean     m_useDms;
    DiskManager m_diskManager;
    CacheHandleQ	   m_handleQ;
    Net         m_net;					    // remoting
    private int			m_cacheId;		    // remoting
    ResponseQ   m_respQ;
    /**
     * Maps a group name to its ClassLoader. It stays null until the first loader is supplied,
     * either by the constructor under the region name or by setClassLoader.
     */
    HashMap     m_classLoader = null;
    String      m_cachedumpPath; // pathname to cache dump directory

    CacheCtx(String regionName, ClassLoader classLoader, int diskIdx,
	     boolean private_Region, boolean distribute, DiskManager diskMgr)
    {
	m_regionName = regionName;
	m_diskIdx = diskIdx;
	m_private = private_Region;
	m_distribute = distribute;
	m_diskManager = diskMgr;
	m_handleQ = new CacheHandleQ(this);
        m_net = null;
        // The map is created only when a loader is given. Until then getClassLoader returns null
        // for every group and removeClassLoader does nothing.
        if (classLoader != null) {
            m_classLoader = new HashMap();
            m_classLoader.put(regionName, classLoader);
        }
    }

    int
    getIndex() {
        return m_diskIdx;
    }

    String
    getName() {
        return m_regionName;
    }

    ClassLoader
    getClassLoader(String groupName) {
        ClassLoader cl;

        if (m_classLoader == null)
            cl = null;
        else
            cl = (ClassLoader) m_classLoader.get(groupName);

        return cl;
    }

    void
    setClassLoader(String groupName, ClassLoader classLoader) {
        if (m_classLoader == null) {
            m_classLoader = new HashMap();
        }
        m_classLoader.put(groupName, classLoader);
    }

    void
    removeClassLoader(String groupName) {
        if (m_classLoader == null)
            return;

        m_classLoader.remove(groupName);
    }

    void setDms(boolean val) {
        m_useDms = val;
    }

    boolean useDms() {
        return m_useDms;
    }

    DiskManager
    getDiskManager() {
        return m_diskManager;
    }

    /**
     * Borrows a handle from this region's pool. The pool creates new handles when the chosen free
     * list is empty, so this never waits for a release.
     */
    CacheHandle
    getHandle() {
	return(m_handleQ.getHandle());
    }

    /**
     * Returns a borrowed handle to the pool. Releasing a handle that is already marked free has no
     * effect, because the pool checks its free flag first.
     */
    void
    releaseHandle(CacheHandle handle)
	throws CacheException
    {
	try {
	    m_handleQ.releaseHandle(handle);
	}
	catch (CacheException ex) {
	    // ignore any exception that might happened
	}
    }

    Net
    getNet() {
        return m_net;
    }

    ResponseQ
    getResponseQ() {
        return m_respQ;
    }

    /**
     * When a network channel exists, its global position is the id. Otherwise it is the id passed
     * to setNet, which is 0 before setNet is ever called.
     */
    int
    getCacheId() {
        if (m_net != null && m_net.chan != null)
            return m_net.chan.getGlobalPosition();
        else
            return m_cacheId;
    }

    /**
     * Each call builds a new ResponseQ for this context, so calling it again replaces the earlier
     * queue.
     */
    void
    setNet(Net net, int id) {
        m_net = net;
        m_cacheId = id;
        m_respQ = new ResponseQ(this);
    }

    /**
     * Synchronized so that concurrent adds and subtracts do not lose updates. getTotalSize reads
     * the field without taking the lock.
     */
    synchronized void
    updateSize(long amt, boolean add) {
        if (add)
            m_totalSize += amt;
        else
            m_totalSize -= amt;
    }

    long
    getTotalSize() {
        return m_totalSize;
    }


    boolean
    isPrivate() {
        return m_private;
    }

    boolean
    isDistributed() {
        return m_distribute;
    }

    /**
     * The logger name is the subname plus the region name, for example
     * "oracle.ias.cache.CacheHandleQ" for region "r1" gives "oracle.ias.cache.CacheHandleQ.r1".
     */
    Logger
    getLogger(String subname) {
        return Logger.getLogger(subname + "." + getName());
    }

    public String 
    getCacheDumpPath()
    {
	return(m_cachedumpPath);
    }

    public void
    setCacheDumpPath(String cachedumpPath)
    {
	m_cachedumpPath = cachedumpPath;
    }

    public String
    toString() 
    {
	return "[name=" + m_regionName + " private=" + m_private + 
	    " distribute=" + m_distribute + " index=" + m_diskIdx +
	    " disk manager=[" + m_diskManager + "]" + "]";
    }

}
