package oracle.ias.cache;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A NamedCache is a location to store objects using
  * hierarchical names.<p>
  *
  * Object names in a NamedCache can be listed and some attributes
  * of the NamedCache can be configured at runtime.<p>
  */

public class NamedCache {

	static final String LOGGER_NAME = "oracle.ias.cache.NamedCache";

/** Context for this NamedCache. */
    private CacheCtx m_ctx;

/** Name of NamedCache. */
    private String m_name;

/** Attributes for this NamedCache . */
    private NamedCacheAttributes m_attr;

/** NamedCache constructor.  Not for general use.
  *
  * @param ctx	A Cache context
  * @param attributes attributes to set in the context.
  */

    public NamedCache ( CacheCtx ctx, NamedCacheAttributes attributes) {
	m_ctx = ctx;
	m_name = ctx.getName();
        // The constructor keeps the result of clone() rather than the caller's instance.
        // resetAttributes later updates this stored object.
        m_attr = (NamedCacheAttributes)attributes.clone();
    }

/** return the name of this NamedCache.
  *
  * @return name
  */

    public String getName() {
	return m_name;
    }

/** close this NamedCache. This destroys the NamedCache
  * if it is still registered.
  */ 

    public void close() {
	// Calling close on a cache that is no longer registered does nothing.
	if (CacheInternal.getNamedCache(m_name) == null) {
	    return;
	}

	try {
	    // Unlike destroy(), close passes true, so closing also asks for deallocation.
	    destroy(true);
	} catch (Exception exc) {
            // Errors are logged at SEVERE and not rethrown, so close never reports a failure to
            // its caller.
            CacheInternal.logger.log(Level.SEVERE, " ", exc);
	}
    }

/** Get a CacheAccess object which is used to allow 
  * more access to the NamedCache.
  * 
  * @return CacheAccess object
  */

    public CacheAccess getAccess() throws CacheException {

	return CacheAccess.getAccess(m_name);
    }

/** Get the attributes of this NamedCache. 
  * 
  * @return NamedCacheAttributes
  */

    public NamedCacheAttributes getAttributes() throws CacheNotAvailableException{

	// This returns the stored instance itself, so a caller's changes to it act on this cache's
	// attributes.
	return m_attr;
    }

/** Get the number of objects in this NamedCache.
  * This number is only a snapshot since objects may be added 
  * or deleted during the method execution. <p>
  *
  * @return number of objects in the cache
  */

    public int getObjectCount() throws CacheNotAvailableException {

	int	ret = -1;
	CacheHandle	handle = null;
	Object	ext = null;

	// Both checks are needed: the name must still be registered, and m_ctx becomes null after
	// destroy.
	if (CacheInternal.getNamedCache(m_name) == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	if (m_ctx == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	handle = m_ctx.getHandle();
	ret = handle.getRegionCount(m_name);
	try {
	    // A failure to release the handle is logged, and the count already read is still returned.
	    m_ctx.releaseHandle(handle);
	} catch (CacheException exc2) {
            Logger  logger = Logger.getLogger(LOGGER_NAME + "." + getName());
	    logger.log(Level.SEVERE, "NamedCache.getObjectCount", exc2);
	}
	return ret;
    }

/** Get the number of objects in this NamedCache that are on disk.
  * This number is only a snapshot since objects may be added 
  * or deleted during the method execution. <p>
  *
  * @return number of objects in the cache on disk
  * @exception CacheNotAvailableException when cache is not available
  */

    public int getDiskObjectCount() throws CacheNotAvailableException {

	int	ret = -1;
	CacheHandle	handle = null;
	Object	ext = null;

	if (CacheInternal.getNamedCache(m_name) == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	if (m_ctx == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	handle = m_ctx.getHandle();
	ret = handle.getRegionDiskCount(m_name);
	try {
	    m_ctx.releaseHandle(handle);
	} catch (CacheException exc2) {
            Logger logger = Logger.getLogger(LOGGER_NAME + "." + getName());
	    logger.log(Level.SEVERE, "NamedCache.getObjectCount", exc2);
	}
	return ret;
    }


/** Get the total size of this NamedCache.
  * This  method is NOT synchronised, so values may be inconsistent.
  *
  * @return NamedCache size.
  * @exception CacheNotAvailableException when cache is not available
  */

    public long getCacheSize() throws CacheNotAvailableException {

	if (CacheInternal.getNamedCache(m_name) == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	if (m_ctx == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	return m_ctx.getTotalSize();
    }

/** Get the size of the data in this  NamedCache as stored on the local disk cache.
  * If there is no disk cache then the size returned is zero.<p>
  * Use getAttributes() to test whether the cache is using a disk cache.
  * @return Local disk cache size.
  * @exception CacheNotAvailableException when cache is not available
  */

    public long getLocalDiskCacheSize() throws CacheNotAvailableException {

	DiskManager diskManager;

	if (CacheInternal.getNamedCache(m_name) == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	if (m_ctx == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	diskManager = m_ctx.getDiskManager();
	// Without a disk manager the size is reported as 0 rather than as an error.
	if (diskManager != null) {
	    return diskManager.getLocalDiskCacheSize();
	} else {
	    return 0;
	}
    }

/** Get the size of the data in this  NamedCache as stored on the distributed
  * disk cache. If there is no disk cache then the size returned is zero.<p>
  *
  * @return Distributed disk cache size.
  * @exception CacheNotAvailableException when cache is not available
  */

    public long getDistributedDiskCacheSize() throws CacheNotAvailableException{

	DiskManager diskManager;

	if (CacheInternal.getNamedCache(m_name) == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	if (m_ctx == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	diskManager = m_ctx.getDiskManager();
	if (diskManager != null) {
	    return diskManager.getDistributedDiskCacheSize();
	} else {
	    return 0;
	}
    }


/** Reset some of the NamedCache attributes.  If an attribute
  * isn't set then that attribute will not be changed.<p>
  *
  *
  * @param attributes	   NamedCacheAttributes to set within the NamedCache.
  * @exception CacheNotAvailableException	cache not available
  * @exception CacheException	if internal cache exception occurs
  * @exception IOException	if IOException occurs
  */

    public void resetAttributes(NamedCacheAttributes attributes)
		throws CacheNotAvailableException, CacheException, IOException {

	boolean		must_reset = false;
	Attributes	attr = new Attributes();
	CacheHandle	handle;

	if (CacheInternal.getNamedCache(m_name) == null) {
	    throw new CacheNotAvailableException(
			CacheInternal.EXP_NCNA + " m_name");
	}

	if (m_ctx == null) {
	    throw new CacheNotAvailableException(
			CacheInternal.EXP_NCNA + " m_name");
	}

	// Log severity is written only into the local attribute copy and does not set must_reset. A
	// call that sets only logSeverity never takes a handle.
	if (attributes.logSeveritySet) {
            m_attr.logSeverity = attributes.logSeverity;

	}

	if (attributes.diskSizeSet) {
            // diskSize is given in megabytes and stored in bytes, e.g. 5 becomes 5 * 1024 * 1024 =
            // 5242880.
            attr.setMaxDiskSize(attributes.diskSize * 1024 * 1024);
	    must_reset = true;
	}
	if (attributes.diskCountSet) {
            attr.setMaxDiskCount(attributes.diskCount);
	    must_reset = true;
	}
	if (attributes.maxObjectsSet) {
            attr.setMaxCount(attributes.maxObjects);
	    must_reset = true;
	}
	if (attributes.maxSizeSet) {
            attr.setMaxSize(attributes.maxSize);
	    must_reset = true;
	}
	// The handle is taken only when a disk or memory limit was actually set.
	if (! must_reset) {
	    return;
	}

	handle = m_ctx.getHandle();
	handle.resetAttributes(m_name, m_name, attr);
	m_ctx.releaseHandle(handle);
	return;
    }

/** Invalidate this NamedCache.
  *
  * @exception CacheNotAvailableException if cache not available
  * @exception CacheException if actual error
  */

    public void invalidate() throws CacheException {

	// By default, invalidation does not deallocate.
	invalidate(false);
    }

    public void invalidate(boolean deallocate) throws CacheException {

	CacheHandle	handle = null;

	// The availability checks sit inside the try, so their CacheNotAvailableException is also
	// passed through exceptionHandler. Callers receive that result instead of the original
	// exception.
	try {
	    if (CacheInternal.getNamedCache(m_name) == null) {
		throw new CacheNotAvailableException(
			CacheInternal.EXP_NCNA + " m_name");
	    }

	    if (m_ctx == null) {
		throw new CacheNotAvailableException(
			CacheInternal.EXP_NCNA + " m_name");
	    }
	    handle = m_ctx.getHandle();
	    handle.invalidate(m_name, m_name, deallocate);
	} catch (Exception exc) {
	    throw exceptionHandler("NamedCache.invalidate", exc);
	} finally {
	    // The handle is released only if getHandle succeeded, and it is released whether or not
	    // invalidate threw.
	    if (handle != null) {
		m_ctx.releaseHandle(handle);
	    }
	}
    }

/** Destroy this NamedCache.<p>
  *
  * @exception CacheNotAvailableException cache is no longer available
  * @exception CacheException	if actual error
  */

    public void destroy() throws CacheException {

	// By default, destroy does not deallocate; close passes true.
	destroy(false);
    }

    public void destroy(boolean deallocate) throws CacheException {

	Object	ext = null;

	if (CacheInternal.getNamedCache(m_name) == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	if (m_ctx == null) {
	    throw new CacheNotAvailableException(
				CacheInternal.EXP_NCNA + " m_name");
	}

	try {
	    m_ctx.getHandle().destroy(m_name, m_name, deallocate);
	    // The context and name are cleared only after the destroy call returns without error. From
	    // then on the m_ctx == null checks make the other methods treat this instance as
	    // unavailable.
	    m_ctx = null;
	    m_name = null;
	} catch (Exception exc) {
	    throw exceptionHandler(CacheInternal.EXP_NAMEDCACHEDEST
							+ " m_name", exc);
	}
    }

/** Dump information about the internal structure of the NamedCache.
  * This is used only for debugging the NamedCache internals.
  */

    public void dump() {

	Object	ext = null;

	if (CacheInternal.getNamedCache(m_name) == null) {
	    return;
	}

	if (m_ctx == null) {
	    return;
	}

	CacheInternal.dump(m_ctx);
    }

/** Return a flag indicating whether this NamedCache is distributed.
  *
  * @return whether NamedCache is distributed
  */

    public boolean isDistributed() {

	if (CacheInternal.getNamedCache(m_name) == null) {
	    return false;
	}

	if (m_ctx == null) {
	    return false;
	}

	return m_ctx.isDistributed();
    }

/** List the CacheObjects in this NamedCache.  The CacheObjects
  * are returned via the list enumeration.
  *
  * @return	enumeration of objects in NamedCache, or null
  *		if the cache is not available.
  */ 
    
    public Enumeration listCacheObjects() {

	if (CacheInternal.getNamedCache(m_name) == null) {
	    return null;
	}

	if (m_ctx == null) {
	    return null;
	}

	// Listing the whole cache walks the context directly, while a prefixed listing goes through
	// CacheInternal by path.
	return new NCListEnum(m_ctx, m_name);
    }

/** List the cacheObjects in the part of this NamedCache
  * with the supplied object prefix.
  *
  * @param  prefix	Prefix for objects to list.
  * @return	enumeration of objects in NamedCache, or null
  *		if the cache is not available.
  */ 
    
    public Enumeration listCacheObjects(String prefix) {

	if (CacheInternal.getNamedCache(m_name) == null) {
	    return null;
	}

	if (m_ctx == null) {
	    return null;
	}

	// The cache name and prefix are joined with "/". For example, cache "images" with prefix
	// "thumbs" lists "images/thumbs".
	return CacheInternal.listCacheObjects(m_name + "/" + prefix);
    }

/** Set the log severity for this cache.
  * This currently has no effect.
  *
  * @param	severity	Log severity to use.
  */

    public void setLogSeverity(int severity) {

	// The severity argument is never stored; only resetAttributes changes m_attr.logSeverity.
	if (CacheInternal.getNamedCache(m_name) == null) {
	    return;
	}

	if (m_ctx == null) {
	    return;
	}
    }

/** Get the identifier of this cache.<p>
  *
  * @return Cache identifier, or -1 if the cache is not available.
  */

    public int getCacheId() {

	if (CacheInternal.getNamedCache(m_name) == null) {
	    return -1;
	}

	if (m_ctx == null) {
	    return -1;
	}

	return m_ctx.getCacheId();
    }

/** Get the address of the local access which is represented by
  * this NamedCache.<p>
  *
  * @return		address of local cache, or null if there is none
  * @exception CacheException	for any cache errors
  */

    public String getCacheAddress() throws CacheException {

	Net		net;


	if (CacheInternal.getNamedCache(m_name) == null) {
	    return null;
	}

	if (m_ctx == null) {
	    return null;
	}

	// No network for this cache
	net = m_ctx.getNet();
	// A cache with no network has no local address, and null is returned.
	if (net == null) {
	    return null;
	}
	return net.getLocalAddress();
    }

/** Get the address of the local access which is represented by
  * this NamedCache (in a CacheAddress object).<p>
  *
  * @return		CacheAddress object for local cache
  * @exception CacheException	for  any cache errors
  */

    public CacheAddress getCacheAddressObject() throws CacheException {


	if (CacheInternal.getNamedCache(m_name) == null) {
	    return null;
	}

	if (m_ctx == null) {
	    return null;
	}

	return CacheInternal.getLocalAddressObject(m_ctx);
    }

/** Return the CacheHostInfo structures for this NamedCache.<p>
  *
  * @return			CacheHostInfo array; empty if the cache
  *				is not available.
  * @exception CacheException	on errors.
  */

    public CacheHostInfo[] getActiveHostInfo() throws CacheException {

	if (CacheInternal.getNamedCache(m_name) == null) {
	    // This method returns an empty array where other getters return null, so callers can
	    // iterate without a null check.
	    return new CacheHostInfo[0];
	}

	if (m_ctx == null) {
	    return new CacheHostInfo[0];
	}

	return CacheInternal.getActiveHostInfo(m_ctx);
    }

/** Turn an exception into a CacheException, prefixing
  * the message with the place it occurred.
  */
	
    private CacheException exceptionHandler(String msg, Exception exc) {

	// When called from destroy, m_ctx is still set, because destroy clears it only after success.
	return CacheInternal.exceptionHandler(m_ctx, 
			CacheInternal.EXP_EXCEPTIONIN + " " + msg, exc);
    }
}
