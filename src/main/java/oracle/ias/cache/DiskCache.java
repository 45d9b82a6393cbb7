package oracle.ias.cache;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Abstract client class for disk cache structures on peer nodes.
 *
 */
abstract class DiskCache {
	
    // Data members of abstract disk cache related to persistency.
    String qualifier = null;
    /**
     * These fields are package-visible, start as zero or null, and are not set anywhere in this
     * class.
     */
    Object name = null;
    long timeToLive = 0;
    long ttlInterval = 0;
    int idleTime = 0;
    long version = 0;
    long flags = 0;
    String fileName = null;
    String path = null;
    int mdRecNum = 0;
    int instNum = 0;
    long fileSize = 0;
    long oSize = 0;
    long overFlow = 0;
    long storType = 0;
       
    /**
     * Verifies at runtime a disk cache file pointed at by a slot, and returns
     * 0 if the file is valid.
     */
    abstract long checkDisk(Mdslot slot) throws DiskCacheException;
    
    /**
     * Updates a slot with the cache file just created.
     */
    abstract void updateSlot(Mdslot slot) throws DiskCacheException;
    
    /**
     * Invalidates or removes disk cache file pointed at by a slot's PK.
     */
    abstract void invalidate(Mdslot slot) throws DiskCacheException;
    
    /**
     * Returns the next free slot in a disk cache.
     */
    abstract long freeSlot(Object key, String qualifier, 
			   int mdRecNum, int instNum) throws DiskCacheException;

    /**
     * Checks if a peer disk cache has a more recently updated set
     * of disk files.
     */
    abstract void checkForUpdates() throws DiskCacheException;
	
    /**
     * Loads disk files found in a peer disk cache.
     *
     * @param path    Path name to files
     * @param isFirst Flag indicating if is first time loading
     * @throws oracle.ias.cache.DiskCacheException if there is an error
     */
    abstract void loadFromDisk(String path, boolean isFirst)
	throws DiskCacheException;

    /**
     * Moves on to the next disk file associated with a file name in a disk cache.
     */
    abstract boolean getNextFile (String newDir) throws DiskCacheException;

    /**
     * Migrate disk file from existing disk cache
     */
    abstract void migrateFile (DiskCache dCache) throws DiskCacheException;

    /**
     * Gets the cache context for a disk cache object. Do not call unless 
     * necessary.
     */
    abstract CacheCtx getCacheCtx();

    /**
     * Returns true if a peer disk cache is valid.
     */
    abstract boolean isValid();
    
    /**
     * Returns true if a peer disk cache is currently loading.
     */
    abstract boolean isLoading();

    /**
     * Returns true if disk cache file pointed at by slot is loaded.
     */
    abstract boolean isLoaded(Mdslot slot);

    /**
     * Returns true if peer disk cache has an underlying local store, i.e.
     * disk files are local to a node.
     */
    abstract boolean isLocal();
		
    /**
     * Dumps peer disk cache info into a stream. The print level indicates
     * what should be dumped.
     *
     * @param printLevel Dump level
     * @param stream Stream descriptor
     * @throws java.io.IOException if there is an I/O error
     */
    abstract void dump(int printLevel, OutputStreamWriter stream) 
	throws IOException;

    /**
     * Returns peer disk cache status as a string.
     *
     * @return String containing the disk cache status
     */
    abstract String dump();

    /**
     * Removes and releases all resources for a peer disk cache.
     */
    abstract void close();

    /**
     * Checks whether peer disk cache has files created.
     */
    abstract boolean  haveFiles();

    /**
     * Handles disk exceptions, given a generic exception.
     * 
     * @param ex Generic thrown exception.
     * @return DiskCacheException Disk cache exception.
     */
    static DiskCacheException diskExceptionHandler(Exception ex) {
	// Logs every exception that passes through here, including one that is already a
	// DiskCacheException.
	CacheInternal.exceptionLog("[Dsk] ", ex);

	// Convert to disk cache exception, unless it is.
	if (ex instanceof DiskCacheException) 
	    return (DiskCacheException) ex;
		
	// An existing DiskCacheException is returned as it is, without setLogged. Any other exception
	// is wrapped, keeping the original as the cause and its text as the message.
	DiskCacheException tmp = new DiskCacheException(ex.toString(), ex);
	// Marks the new exception as logged, which matches the log call above.
	tmp.setLogged();
	return tmp;
    }
}
