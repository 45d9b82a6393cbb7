package oracle.ias.cache;

/**
 * <code>CacheListLoader</code> is the base class for cache list
 * object loaders. User need to extend this class and 
 * define its loadList() method.
 * <p>
 * User can read multiple objects in one load request using this class.
 * It also provides methods to get and save objects of the load list.
 * 
 **/

public abstract class CacheListLoader extends CacheLoader {
    /**
     * @st.ignore
     **/
    protected void callLoadList(CacheHandle h, Object param)
        throws CacheException
    {
        // The context is stored before the user's loadList() runs, so log() in the subclass can
        // find the context's logger.
        m_ctx = h.cacheCtx;
        loadList(h, param);
    }
    
    /**
     * The user loader class needs to implement this loadList() method.
     * <p>
     * In this loadList() method, user can retrieve several objects in
     * one call. 
     * <p>
     * The <code>CacheHandle</code> parameter passed in the loadList call
     * contains the slots that should be filled in the loadList() call.
     *
     * @param cacheEntry the base cache object.
     * @param param additional user parameters.
     **/
    abstract public void loadList(Object cacheEntry, Object param)
        throws CacheException;

    /**
     * This method can be used to get the next slot to be loaded. 
     * By looping through calls to getNextObject(), the user gets
     * the list of objects they want to perform a load for.
     * 
     * @param cacheEntry the base cache object.
     * @return next slot information.
     **/
    protected final Object getNextObject(Object cacheEntry)
        throws CacheException
    {
        // Each call moves the list load forward by one slot; the loader loops on this to walk the
        // requested objects.
        return ((CacheHandle)cacheEntry).listLoad.getNext();
    }

    /**
     * This method returns the list of objects requested for a load.
     * 
     * @param cacheEntry the base cache object.
     * @return list requested to be loaded as array of slots.
     **/
    protected final Object[] getList(Object cacheEntry) throws CacheException {
        // Returns the load list array itself, not a copy.
        return ((CacheHandle)cacheEntry).listLoad.loadList;
    }

    /**
     * Look up a slot of the load list by name and make it the current one.
     *
     * @param base the base cache object.
     * @param name the name of the object.
     * @return the name of the matching slot, or null if no list load is
     * in progress or the name is not in the load list.
     * @st.ignore
     **/
    protected final Object getNamedObject(Object base, Object name)
        throws CacheException 
    {
        CacheHandle h = (CacheHandle)base;
        if (h.listLoad == null) {
            return null;
        }
        // The slot list is filled from the front; a null entry marks its end, so the search stops
        // there and the name counts as absent.
        Mdslot[] l = h.listLoad.slotList;
        for (int i = 0; i < l.length; i++) {
            if (l[i] == null) return null;
            // Comparison uses the caller's name.equals(), so a null name throws
            // NullPointerException before any slot is checked.
            if (name.equals(l[i].name)) {
                // Making the found slot current means a later saveObject(cacheEntry, object)
                // writes into this slot.
                h.listLoad.setCurrent(i);
                return l[i].name;
            }
        }
        return null;
    }

    /**
     * This method is used to save objects as part of a list load.
     * The object is saved in the slot of the load list with the given
     * name, and that slot becomes the current one.
     * 
     * @param cacheEntry the base cache object
     * @param saveKey the name of the slot to be saved. This name should
     * be part of the load list.
     * @param p the object to be saved.
     * @return true if the save succeeds, false if the name is not in 
     * the load list.
     * @exception InvalidOperationException if no list load is in progress.
     */
    protected final boolean saveObject(Object cacheEntry, Object saveKey, Object p)
        throws CacheException
    {
        CacheHandle h = (CacheHandle)cacheEntry;
        if (h.listLoad == null) throw new InvalidOperationException();
        Mdslot[] l = h.listLoad.slotList;
        // Same scan as getNamedObject: the first null entry ends the list, and only the first slot
        // with an equal name is written.
        for (int i = 0; i < l.length; i++) {
            if (l[i] == null) return false;
            if (saveKey.equals(l[i].name)) {
                l[i].object = p;
                h.listLoad.setCurrent(i);
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to save objects as part of a list load.
     * The object will be saved in the current slot
     * (the object obtained by last call getNextObject() ).
     * 
     * @param cacheEntry the cache object
     * @param object the object to be saved in currently in process slot.
     * @exception InvalidOperationException if no list load is in progress.
     */
    protected final void saveObject(Object cacheEntry, Object object)
        throws CacheException
    {
        CacheHandle h = (CacheHandle)cacheEntry;
        if (h.listLoad == null) throw new InvalidOperationException();
        // Writes to whatever slot is current: the last one returned by getNextObject() or matched
        // by name. No name check is made here.
        h.listLoad.slotList[h.listLoad.current].object = object;
    }
}
