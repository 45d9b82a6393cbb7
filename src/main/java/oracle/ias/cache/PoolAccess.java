package oracle.ias.cache;

/** 
 * The PoolAccess class provides the objectName of the 
 * shared cache object and interface to the pre-loading of the shared cache 
 * objects, and the access to the manual management of the pool of the 
 * shared cache objects.
 */

public class PoolAccess 
{
    /**
     * Pool slot names are the pool name plus this suffix plus the slot index, as in
     * "p$$POOL_OBJECT3".
     */
    private static final String POOL_OBJECT_NAME  = "$$POOL_OBJECT";    
    private static final String POOL_LOADER_NAME  = "$$POOL_LOADER$$";
    
    private CacheHandle poolHandle = null;
    private String region = null;
    private String name = null;
    private PoolMgr poolMgr = null;
    /**
     * -1 means no slot is held. Otherwise it is the slot taken from PoolMgr and not yet returned.
     */
    private int objectIndex = -1;
    private boolean hasAffinity = false;
    private int affinityVersion = 0;
    private CacheCtx cacheCtx;
    
    /**
     * The named group must exist and carry a PoolMgr. If it does not, the handle is released
     * before NotAPoolException is thrown.
     */
    private PoolAccess(String region, String name, CacheCtx cctx) 
	throws NotAPoolException, CacheException
    {
	if (region == null || name == null)
	    throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);

	this.region = region;
	this.name  = name;
	this.cacheCtx = cctx;
	getHandle();
	if (poolMgr == null) {
	    if (poolHandle != null) {
		cacheCtx.releaseHandle(poolHandle);
		poolHandle = null;
	    }
	    throw exceptionHandler("PoolAccess.PoolAccess", 
		    new NotAPoolException(CacheInternal.EXP_NOTPOOL+": \""+name+"\""), 
		    cacheCtx);
	}
	hasAffinity = poolMgr.hasAffinity();
    }

    private void getHandle()
	throws CacheException
    {
	try {
	    poolHandle = cacheCtx.getHandle();
	    poolHandle.findGroup(name, region, null);
	    poolMgr = poolHandle.getPoolMgr();
	}
	catch (Exception e) {
	    if (poolHandle != null) {
		cacheCtx.releaseHandle(poolHandle);
		poolHandle = null;
	    }
	    throw exceptionHandler("PoolAccess.PoolAccess", e, cacheCtx);
	}
    }

    private static CacheException exceptionHandler(String methodName, Exception e, CacheCtx cacheCtx) {
	return CacheInternal.exceptionHandler(cacheCtx,
		CacheInternal.EXP_EXCEPTIONIN+" "+methodName, e);
    }

    /**
     * Get the shared cache pool object on the default region.
     * @param name  The name of the pool
     * @return The PoolAccess object.
     * @exception NotAPoolException Thrown if an object is not a pool.
     * @see PoolAccess#getPool(String region, String name)
     */
    public static PoolAccess getPool(String name)
    	throws NotAPoolException, ObjectNotFoundException, CacheException
    {
	return getPool(CacheAccess.getDefRegionName(), name);
    }

    /**
     * Get the shared cache pool object.
     * @param region The name of the region.
     * @param name The name of the pool
     * @return The PoolAccess object.
     * @exception NotAPoolException Thrown if an object is not a pool.
     * @exception ObjectNotFoundException Thrown if an object is not found.
     */
    public static PoolAccess getPool(String region, String name) 
    	throws NotAPoolException, ObjectNotFoundException, CacheException
    {
	// All public lookups use the shared default context.
	return getPool(region, name, CacheInternal.getCacheCtx("000DEFAULT_CONTEXT$$"));
    }

    static PoolAccess getPool(String region, String poolName, CacheCtx cacheCtx) 
    	throws NotAPoolException, ObjectNotFoundException, CacheException
    {
	return new PoolAccess(region, poolName, cacheCtx);
    }

    /**
     * Close the PoolAccess object.
     */
    public void close()
	throws CacheException
    {
	release();
	if (poolHandle != null)
	    cacheCtx.releaseHandle(poolHandle);
	poolHandle = null;
	objectIndex = -1;
    }

    /**
     * Create a pool.
     * @param region The name of the region.
     * @param group The name of the group where the pool is to be created.
     * @param name The name of the pool.
     * @param factory The PoolInstanceFactory that can be used to 
     * create instance object and end point object .
     * @param min The minimum size of the pool.
     * @param max The maximum size of the pool.
     * @exception InvalidArgumentException Thrown if an argument is not valid.
     */
    static void createPool(String region, String group, String name, PoolInstanceFactory factory, 
	    Attributes attr, int min, int max, CacheCtx cacheCtx) 
    	throws InvalidArgumentException, CacheException
    {
	CacheHandle handle = null;
	try {
	    // max of 0 or less means the pool has no upper bound. Otherwise min must not exceed max.
	    if (min < 0 || (max > 0 && max < min)) 
		throw new InvalidArgumentException(CacheInternal.EXP_INVALARG+": min, max");

	    if (region == null || group == null || name == null) 
		throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);

	    handle = cacheCtx.getHandle();
	    if (attr == null)
		attr = new Attributes();

	    // mark the group as a pool
	    attr.setFlags(attr.getFlags()|0x10L);

	    PoolMgr pm = new PoolMgr(factory, attr, min, max, cacheCtx);

	    PoolLoader ld = new PoolLoader(pm);
	    attr.setLoader(ld);
	    handle.createGroup(name, region, null, group, attr);
	    handle.setPoolMgr(pm);
	    
	    // The first min slots are located right away, so they are loaded before any get.
	    for (int i=0; i<min; i++) {
		handle.locateObject(name+POOL_OBJECT_NAME+i, region, name, new Integer(i));
	    }
	}
	catch (Exception e) {
	    throw exceptionHandler("PoolAccess.createPool", e, cacheCtx);
	}
	finally {
	    if (handle != null) {
		cacheCtx.releaseHandle(handle);
		handle = null;
	    }
	}
    }
    
    /**
     * Get one of the shared cache objects handled in the pool.
     * @return the shared cache object.
     * @exception NoObjectAvailableException Thrown if no shared cache objects 
     * handled in the pool are available.
     * @see PoolAccess#returnToPool
     * @see oracle.ias.cache.PoolAccess#release
     * @see oracle.ias.cache.PoolAffinityFactory#affinityRelease(Object instance)
     */
    public Object get()
    	throws NoObjectAvailableException, CacheException
    {
	// With affinity, the slot held earlier is reused when its version still matches. Otherwise a
	// new slot is taken.
	Object obj = null;
	if (objectIndex != -1) {
	    if (hasAffinity) {
		poolHandle = poolMgr.getAffinity(objectIndex, affinityVersion);
		if (poolHandle != null)
		    return poolHandle.getObject();
		objectIndex = -1;
		getHandle();
	    }
	}
	// -1 from getIndex means every slot is taken and the table cannot grow.
	if (objectIndex == -1) {
	    if (poolHandle == null)
		getHandle();
	    objectIndex = poolMgr.getIndex();
	    if (objectIndex == -1)
		throw exceptionHandler("PoolAccess.get",
			new NoObjectAvailableException(CacheInternal.EXP_POOLEMPTY+" \""+name+"\""),
			cacheCtx);
	}
	try {
	    obj = poolHandle.locateObject(name+POOL_OBJECT_NAME+objectIndex, 
		    region, name, new Integer(objectIndex));
	}
	catch (Exception e) {
	    throw exceptionHandler("PoolAccess.get", e, cacheCtx);
	}

	return obj;
    }

    /**
     * Return the shared cache object to the pool.
     * @see PoolAccess#get()
     */
    public void returnToPool()
    {
	// An affinity slot stays assigned to this caller. Only its handle is parked, and the version
	// is recorded so a later get can check it was not reclaimed.
	if (hasAffinity) {
	    affinityVersion = poolMgr.releaseAffinity(objectIndex, poolHandle);
	    poolHandle = null;
	}
	else {
	    if (objectIndex == -1) 
		return;

	    poolMgr.releaseIndex(objectIndex);
	    objectIndex = -1;
	    try {
		cacheCtx.releaseHandle(poolHandle);
		poolHandle = null;
	    } catch (CacheException e) {CacheInternal.exceptionLog("[Mem] ", e);}
	}
    }

    /**
     * Release the shared cache object and return it to the pool.
     * The user telling the service that the pool object is no
     * longer needed and that can be returned back to the pool.
     * @see PoolAccess#get()
     *  */
    public void release()
    {
	// If the affinity slot parked by returnToPool was reclaimed, there is nothing left to release.
	if (objectIndex != -1) {
	    if (hasAffinity && poolHandle == null) {
		poolHandle = poolMgr.getAffinity(objectIndex, affinityVersion);
		if (poolHandle == null) 
		    objectIndex = -1;
	    }
	}
	if (objectIndex == -1) return;

	poolMgr.releaseIndex(objectIndex);
	objectIndex = -1;
	try {
	    cacheCtx.releaseHandle(poolHandle);
	    poolHandle = null;
	} catch (CacheException e) {CacheInternal.exceptionLog("[Mem] ", e);}
    }

    /**
     * Return a simple debug string.
     */
    public String toString() 
    {
	return region+"::"
	    +name+"::"
	    +objectIndex+"::"
	    +poolMgr.toString();
    }

}
