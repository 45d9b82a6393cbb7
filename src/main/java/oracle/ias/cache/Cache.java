package oracle.ias.cache;

import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * The main static class for starting up the Cache on a JVM.
 */
public class Cache 
{
  // Logger.
  // Use the logger name corresponding to the java package.
  static final String LOGGER_NAME = "oracle.ias.cache";
  /**
   * Logger for the whole package. Its level is inherited by child loggers in java.util.logging
   * that have no level of their own.
   */
  static Logger s_logger = null;

  static
  {
    s_logger = Logger.getLogger(LOGGER_NAME);
  }
  
  /**
   * Opens a cache with cache properties read from a cache properties file.
   * The default file name is javacache.properties.
   * @exception CacheException          if there is some error in the cache
   */  
  public static void open() 
    throws CacheException
  {
    // With no file name given, cache properties are read from javacache.properties.
    CacheInternal.open("javacache.properties");
  }
  
  /**
   * Opens a cache with attributes read from a specific properties file.
   * @param fileName the name of the file in which cache properties are located
   * @exception CacheException          if there is some error in the cache
   */  
  public static void open(String fileName) 
    throws CacheException
  {
    CacheInternal.open(fileName);
  }
  
  /**
   * Opens a cache with cache attributes specified by an instance of CacheAttributes.
   * @param attributes cache attributes 
   * @exception CacheException          if there is some error in the cache
   */  
  public static void init(CacheAttributes attributes) 
    throws CacheException
  {
    try
    {
      // Any exception from initialization reaches the caller as a CacheException built by
      // exceptionHandler.
      CacheInternal.init(attributes);
    }
    catch (Exception e)
    {
      throw exceptionHandler("Cache.init", e);
    }
  }
  
  /**
   * Shuts down the cache (frees up resources) for a VM.
   */  
  public static void close()
  {
    CacheInternal.close();
  }
  
  /**
   * Returns the current cache attributes.
   * @return the cache attributes
   * @exception CacheNotAvailableException the cache is not open
   */  
  public static CacheAttributes getAttributes() 
    throws CacheNotAvailableException
  {
    return CacheInternal.getAttributes();
  }
  
  /**
   * Returns the number of objects in the cache.
   * @return the number of objects in the cache
   * @exception CacheNotAvailableException the cache is not open
   */  
  public static int getObjectCount()
    throws CacheNotAvailableException
  {
    return CacheInternal.getObjectCount();
  }
  
  /**
   * Returns the size of the cache.
   * @return the size of the cache
   * @exception CacheNotAvailableException  the cache is not open
   */  
  public static long getCacheSize() 
    throws CacheNotAvailableException
  {
    return CacheInternal.getCacheSize();
  }
  
  /**
   * Returns the size of the local cache stored on disk.
   * @return the size of the local cache stored on disk
   * @exception CacheNotAvailableException  the cache is not open
   */  
  public static long getLocalDiskCacheSize()
    throws CacheNotAvailableException
  {
    return CacheInternal.getLocalDiskCacheSize();
  }
  
  /**
   * Returns the size of the distributed cache copies stored on disk.
   * @return the size of the distributed cache stored on disk
   * @exception CacheNotAvailableException  the cache is not open
   */  
  public static long getDistributedDiskCacheSize()
    throws CacheNotAvailableException 
  {
    return CacheInternal.getDistributedDiskCacheSize();
  }
  
  /**
   * Sets the specified cache attributes.
   * @param attributes 
   * @exception CacheNotAvailableException  the cache is not open
   */  
  public static void resetAttributes(CacheAttributes attributes)
    throws CacheNotAvailableException 
  {
    CacheInternal.resetAttributes(attributes);
  }
  
  /**
   * Invalidates cache objects globally.
   * The cache holds a distributed lock to synchronously invalidate
   * all copies in other VM's and then local.
   * The handle becomes invalid after this operation.
   * The cache entries are retained.  
   
   * @exception CacheException  the cache is invalid
   */  
  public static void invalidate() 
    throws CacheException
  {
    try
    {
      // true requests the global invalidate, covering copies in other VMs as well as the local
      // one.
      CacheInternal.globalInvalidate(true);
    }
    catch (Exception e)
    {
      throw exceptionHandler("Cache.invalidate", e);
    }
  }
  
  /**
   * Invalidates cache objects.
   * The cache holds a distributed lock to synchronously invalidate
   * all copies in other VM's and then local.
   * The handle becomes invalid after this operation.
   * The cache entries are retained.  
   * @exception CacheException          if there is some error in the cache
   */  
  public static void invalidate(boolean local) 
    throws CacheException
  {
    try
    {
      // The flag is inverted: local = true passes false, so only this VM's copy is invalidated.
      CacheInternal.globalInvalidate(!local);
    }
    catch (Exception e)
    {
      throw exceptionHandler("Cache.invalidate", e);
    }
  }
  
  /**
   * Destroys the entire cache.
   * <br><br>
   * This will clear all keys and objects in a current cache. 
   * The cache holds a distributed lock to synchronously destroy
   * all copies in other VM's and then local.
   * The handle becomes invalid after this operation.

   * @exception CacheException          if there is some error in the cache
   */  
  public static void destroy() 
    throws CacheException
  {
    try
    {
      // true requests the global destroy.
      CacheInternal.globalDestroy(true);
    }
    catch (Exception e)
    {
      throw exceptionHandler("Cache.destroy", e);
    }
  }
  
  /**
   * Destroys the entire cache.
   * <br><br>
   * This will clear all keys and objects in a current cache.
   * The cache holds a distributed lock to synchronously destroy
   * all copies of the distributed copies in other VM's and then local.
   * The handle becomes invalid after this operation.
   * A -local- invalidate causes it to invalidate only the copy local 
   * to this VM.
   * @exception CacheException          if there is some error in the cache
   */  
  public static void destroy(boolean local) 
    throws CacheException
  {
    try
    {
      // Inverted in the same way as invalidate(boolean): local = true destroys only this VM's
      // copy.
      CacheInternal.globalDestroy(!local);
    }
    catch (Exception e)
    {
      throw exceptionHandler("Cache.destroy", e);
    }
  }
  
  /**
   * Returns the version number of the current cache.
   * @return the version number of the cache
   */  
  public static String getVersion() 
  {
    return CacheInternal.getVersion();
  }
  
  /**
   * Dumps the cache.
   */  
  public static void dump()
  {
    // null is passed as the dump target.
    CacheInternal.dump(null);
  }
  
  /**
   * Returns true if the cache is initialized and ready to use.
   * @return true if the cache is ready, false otherwise
   */  
  public static boolean isReady()
  {
    return CacheInternal.isReady();
  }
  
  /**
   * Returns true if caches are distributed a cluster.
   * @return true if distribution is set, false otherwise
   */  
  public static boolean isDistributed()
  {
    return CacheInternal.isDistributed();
  }
  
  /**
   * Returns an interator object that iterates over the main cache's hash table.
   * @return an interator over the cache's hash table
   */  
  public static Enumeration listCacheObjects()
  {
    return CacheInternal.listCacheObjects();
  }
  
  /**
   * Returns an interator object that iterates over a named cache's hash table.
   * @return an interator over the named cache's hash table
   */  
  public static Enumeration listCacheObjects(String cacheName)
  {
    return CacheInternal.listCacheObjects(cacheName);
  }
  
  /**
   * Sets the severity level of the logger.
   * <br><br>
   * The severity levels are (from highest to lowest severity):
   *                  <BR>SEVERE
   *                  <BR>WARNING
   *                  <BR>INFO 
   *                  <BR>CONFIG
   *                  <BR>FINE  
   *                  <BR>FINER 
   *                  <BR>FINEST
   */  
  public static void setLogSeverity(int level)
  { 
    // The int level is mapped to a java.util.logging Level, and that level is set on the package
    // logger.
    s_logger.setLevel(CacheLogger.getMappedLogLevel(level));
  }
  
  /**
   * Returns the unique ID of the cache for a JVM.
   * @return the unique cache ID
   */  
  public static int getCacheId() 
  {
    return CacheInternal.cacheId;
  }
  
  /**
   * Updates the cache statistics.
   */  
  public static void updateStats()
  {
    CacheInternal.updateStats();
  }

  /**
   * Gets the Cache Address of this cache for a JVM.
   *
   * @return this cache's address.
   */
  public static String getCacheAddress()
  {
    return CacheInternal.cacheAddress;
  }

  /**
   * Returns a CacheAddress for this cache on a JVM
   * @return the CacheAddress object for this cache
   */
  public static CacheAddress getCacheAddressObject()
      throws CacheException
  {
    try
    {
      // null is passed as the argument. Any failure is rethrown as a CacheException.
      return CacheInternal.getLocalAddressObject(null);
    } catch (Exception e)
    {
      throw exceptionHandler("Cache.getCacheAddressObject", e);
    }
  }

  /**
   * Gets information about Hosts this cache is connected to
   *
   * @return CacheHostInfo[] describing the active hosts.
   */
  public static CacheHostInfo[] getActiveHostInfo()
      throws CacheException
  {
    // Not wrapped, so exceptions reach the caller as CacheInternal throws them.
    return CacheInternal.getActiveHostInfo(null);
  }

  /**
   * Returns the NamedCaches for this JVM
   * @return NamedCache[] an array of local NamedCache objects
   */
  public static NamedCache[] getNamedCaches()
      throws CacheException
  {
    return CacheInternal.getNamedCaches();
  }

  /**
   * Gets the namedCache for the specified name. This method tries to use the properties
   * in the property file. Applications will typically use this method.
   *
   * @param name cache name
   * @return instance of the named cache
   */
  public static NamedCache getNamedCache(String name)
      throws CacheException
  {
    return CacheInternal.getNamedCache(name);
  }

  /**
   * Creates a namedCache without using any property files. This method can be used
   * by an Administrator who has knowledge of the PropertyFile and wishes to create additional namedCaches
   *
   * @return boolean true if the cache was intialized.
   */
  public static boolean createNamedCache(String name,
                                         NamedCacheAttributes named,
                                         Attributes attr, boolean overwrite)
      throws CacheException
  {
    return CacheInternal.createNamedCache(name, named, attr, overwrite);
  }

  /**
   * Gets the root path for the local disk cache owned
   * by this process. Access to the disk cache
   * should be done via the configured CacheLoader.
   *
   * @return path to the disk cache data root
   */
  public static String getDiskCacheRootPath() throws CacheException
  {
    return CacheInternal.getDiskCacheRootPath();
  }

  public static String getDiskCacheRootPath(String cacheName) throws CacheException
  {
    return CacheInternal.getDiskCacheRootPath(cacheName);
  }


  /**
   * Gets the instance of the CacheLogger. This gets the logger
   * for the oracle.ias.cache servcie.
   * For example
   * <pre>
   * <code>
   * CacheLogger logger = Cache.getCacheLogger();
   * if (logger.isLoggingENabled(CacheLogger.LEVEL_INFO)) {
   *   logger.log(CacheLogger.LEVEL_INFO, "This is a string");
   * }
   * <code>
   * </pre>
   *
   * Tracing can be switched on in the java.util.logging configuration
   */
  public static CacheLogger getCacheLogger()
  {
    // Returns null when DefaultCacheLogger cannot be created, so callers must check the result
    // before logging.
    DefaultCacheLogger defLogger = null;
    try
    {
      defLogger = new DefaultCacheLogger(4);
    } catch (CacheException e)
    {}
    return defLogger;
  }

  /**
   * Returns the exception instead of throwing it, so callers write "throw exceptionHandler(...)".
   * The message is prefixed with EXP_EXCEPTIONIN and the calling method's name.
   */
  private static CacheException exceptionHandler(String msg, Exception e)
  {
    return CacheInternal.exceptionHandler(CacheInternal.EXP_EXCEPTIONIN + " " + msg, e);
  }
}
