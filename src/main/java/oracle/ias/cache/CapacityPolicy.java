package oracle.ias.cache;

/**
 * <code>CapacityPolicy</code> enables users to plug in their own
 * LRU sweeper by extending this class and implementing the
 * policy() method.
 **/

public abstract class CapacityPolicy {
    /** 
     * Unknown type
     **/
    public final static int UNKNOWN = 0;
    /**
     * Memory type 
     **/
    public final static int MEMORY  = 1;
    /**
     * Disk type 
     **/
    public final static int DISK    = 2;

    /**
     * This method is the place to implement the victim object selection 
     * algorithm.
     * @param cacheEntry Mdslot to use.
     * @param status the status entry for the keeper thread.
     * @param memCap the target size for the memory.
     * @param param the additional user parameters.
     * @return 'true' if more objects need to be purged.
     * @throws CacheException on error.
     **/

    abstract public boolean policy(Object cacheEntry, AggregateStatus status, long memCap, Object param)
        throws CacheException;

    /**
     * @st.ignore
     **/
    public boolean policy(Object cacheEntry, AggregateStatus status, long memCap)
        throws CacheException
    {
        // Shorthand that passes no user parameter.
        return policy(cacheEntry, status, memCap, null);
    }

    /**
     * Get slot name.
     * @param cacheEntry from user.
     * @return the object name.
     **/
    protected final Object getName(Object cacheEntry) {
        return ((Mdslot)cacheEntry).name;
    }

    /**
     * Get slot region.
     * @param cacheEntry from user.
     * @return the object region.
     **/
    protected final String getRegion(Object cacheEntry) {
        return ((Mdslot)cacheEntry).qualifier;
    }

    /**
     * Get slot attributes.
     * @param cacheEntry from callback.
     * @return the object attributes.
     * @throws CacheException on error.
     **/
    protected final Attributes getAttributes(Object cacheEntry) 
        throws CacheException
    {
        Mdslot slot = (Mdslot)cacheEntry;
        // The handle is borrowed only to read attributes, and is handed back right after.
        CacheHandle h = slot.cacheCtx.getHandle();
        Attributes at = h.getAttributes(slot);
        // Not reached if getAttributes throws, so on an exception the handle is not released.
        slot.cacheCtx.releaseHandle(h);
        return at;
    }
    /**
     * Get slot status.
     * @param cacheEntry from callback.
     * @return the object status.
     **/
    protected final ObjectStatus getStatus(Object cacheEntry) {
        Mdslot slot = (Mdslot)cacheEntry;
        return slot.objStatus;
    }

    /**
     * Get area type.
     * @param cacheEntry from callback.
     * @return the type of object.
     **/
    protected final int getType(Object cacheEntry) {
        Mdslot slot = (Mdslot)cacheEntry;
        // check the memory state bit first, then the disk bit
        if ((slot.state&0x4000L) !=0) {
            return MEMORY;
        }

        if ((slot.state&0x100L) !=0) {
            return DISK;
        }
        return UNKNOWN;
    }
}
