package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>CacheLoader</code> is the base class defining a loader which performs
 * user-defined cache loads.
 * <p>
 * Loads are defined by creating a class that extends the base CacheLoader 
 * class, and declaring and defining a load() method that returns an object.
 * <p>
 * @see CacheListLoader 
 **/

public abstract class CacheLoader {
    private static final String LOGGER_NAME = "oracle.ias.cache.CacheLoader";
    protected CacheCtx m_ctx = null;
    protected Logger logger_;

    /*
     * @st.ignore
     */
    protected Object callLoad(CacheHandle h, Object param)
        throws CacheException
    {
        // The context is saved first so log() can take its logger from it during load().
        this.m_ctx = h.cacheCtx;
        return load(h, param);
    }

    /**
     * The user loader class needs to implement this load() method. In this
     * load() method, user can retrieve the object and return it to be
     * saved into cache. Attributes of the object can be defined in this
     * method using the interface methods provided by the CacheLoader.
     *
     * @param cacheEntry the base cache object.
     * @param param additional user parameters.
     * @return the loaded object.
     **/
    public abstract Object load(Object cacheEntry, Object param)
        throws CacheException;

    /**
     * Get a network object.
     *
     * @param cacheEntry the base cache object.
     * @param index the index to be queried.
     **/
    protected final Object netSearch(Object cacheEntry, int index)
        throws CacheException 
    {
        return  ((CacheHandle)cacheEntry).netSearch(index);
    }

    /**
     * Get a remote object.
     *
     * @param cacheEntry the base cache object.
     * @param index the index to be queried.
     * @param wait wait if it is currently being accessed.
     **/
    protected final Object netSearch(Object cacheEntry,
                                     int index, boolean wait)
        throws CacheException 
    {
        return  ((CacheHandle)cacheEntry).netSearch(index, wait);
    }

    /**
     * To check if the request is currently being satisfied from a remote node.
     *
     * @param cacheEntry user cache entry.
     **/
    protected final boolean isRemoteRequest(Object cacheEntry) {
        return ((CacheHandle)cacheEntry).isRemoteRequest();
    }

    /**
     * Get a object from remote node.
     *
     * @param handle the base cache object.
     * @param addr the address of the remote node.
     * @param index the index to be queried.
     * @param first passed on to the handle.
     * @return the object obtained from the remote node.
     **/
    protected final Object getFromRemote (Object handle,
                                          CacheAddress addr, int index,
                                          boolean first)
        throws CacheException
    {
        return ((CacheHandle)handle).getFromRemote(addr, index, first);
    }


    /**
     * Interface to set attributes for an object.
     *
     * @param cacheEntry the base cache object.
     * @param attr the attributes to be set.
     **/
    protected final void setAttributes(Object cacheEntry, Attributes attr)
        throws CacheException
    {
        CacheHandle h = (CacheHandle)cacheEntry;
        Mdslot slot1 = h.slot;
        try {
            h.setAttributes(attr);
        }
        catch (InvalidObjectException e) {
            // the object is already created; only the first event handler is copied
            if(attr.handlers != null) {
                // Both arrays are created together with 6 entries, so eventDefault is never null
                // while eventHandlers is set.
                if (slot1.eventHandlers == null) {
                    slot1.eventHandlers = new CacheEventListener[6];
                    slot1.eventDefault = new boolean[6];
                }
                if (attr.handlerSet[0])
                    slot1.eventHandlers[0] =
                        attr.handlers[0];
            }
        }
        catch (IOException e1) {
           // IOException is not part of this method's throws clause, so it is wrapped as an
           // internal CacheException.
           throw new CacheException(CacheInternal.EXP_INTERNAL, e1);
        }
    }

    /**
     * Interface to get name of an object.
     *
     * @param cacheEntry the base cache object.
     **/
    protected final Object getName(Object cacheEntry) {
        return ((CacheHandle)cacheEntry).slot.name;
    }

    /**
     * Interface to get Region  of an object.
     *
     * @param cacheEntry the base cache object.
     **/
    protected final String getRegion(Object cacheEntry) {
        return ((CacheHandle)cacheEntry).slot.qualifier;
    }

    /**
     * Create a output stream object. Attributes are set if given.
     *
     * @param cacheEntry the base cache object.
     * @param attr the attributes to be set.
     * @return the output stream to load data into cache.
     * @exception ObjectExistsException if object already exists.
     **/
    protected final OutputStream createStream(Object cacheEntry, Attributes attr)
        throws ObjectExistsException, DiskCacheException, CacheException
    {
        CacheHandle h = (CacheHandle)cacheEntry;
        // Attributes have to be applied before the stream is created. A null attr keeps whatever
        // attributes the slot already has.
        if (attr != null) {
            setAttributes(cacheEntry, attr);
        }
        return h.createStream(); 
    }

    /**
     * Create a output stream object.
     *
     * @param cacheEntry the base cache object.
     * @return the output stream to load data into cache.
     * @exception ObjectExistsException if object already exists.
     * @st.ignore
     **/
    protected final OutputStream createStream(Object cacheEntry)
        throws ObjectExistsException, DiskCacheException, CacheException, IOException
    {
        return createStream(cacheEntry, null); 
    }

    /**
     * Create the file to store object to disk. The data itself need to be saved
     * by using file operations.
     *
     * @param cacheEntry the base cache object.
     * @param attr the attributes to be set.
     * @return the file for the object.
     * @exception ObjectExistsException if object already exists.
     **/
    protected final File createDiskObject(Object cacheEntry, Attributes attr)
        throws ObjectExistsException, DiskCacheException, CacheException, IOException
    {
        CacheHandle h = (CacheHandle)cacheEntry;
        if (attr != null) {
            setAttributes(cacheEntry, attr);
        }
        // mark the slot as a disk object
        h.slot.state |= 0x1000L;
        File f = h.getDiskFile();
        h.slot.object = f.getAbsolutePath();
        return f;
    }

    /**
     * Create the file to store object to disk. The data itself need to be saved
     * by using file operations.
     *
     * @param cacheEntry the base cache object.
     * @return the file for the object.
     * @exception ObjectExistsException if object already exists.
     * @st.ignore
     **/
    protected final File createDiskObject(Object cacheEntry)
        throws ObjectExistsException, DiskCacheException, CacheException, IOException
    {
        return createDiskObject(cacheEntry, null); 
    }

    /**
     * CacheException with error description. 
     *
     * @param what a description. 
     * @param e exception caught.
     * @return CacheException exception
     **/
    protected final CacheException exceptionHandler(String what, Exception e)
    {
        // The message is prefixed with EXP_LOAD so errors raised in loaders can be told apart from
        // other cache errors.
        return CacheInternal.exceptionHandler(CacheInternal.EXP_LOAD + " " 
                                              + what, e);
    }

    /**
     * Log an entry
     * @param what a description
     **/
    protected final void log(String what) {
        // The logger is resolved once, on first use. If no load has set m_ctx yet, the plain
        // java.util.logging logger of the same name is used, and that choice then sticks.
        if (this.logger_ == null) {
            if (this.m_ctx != null) {
                this.logger_ = this.m_ctx.getLogger(LOGGER_NAME);
            } else {
                this.logger_ = Logger.getLogger(LOGGER_NAME);
            }
        }
        // Every loader message is logged at INFO with a "[Ldr] " prefix, whatever its content.
        this.logger_.log(Level.INFO, (new StringBuffer((String) "[Ldr] ")).append((String) what).toString());
    }
    
}
