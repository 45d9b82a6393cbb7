package oracle.ias.cache;

import java.util.Hashtable;

/**
 * A container of attributes.
 */
public class Attributes
{
  /**
   * Flags are single bits that can be ORed together. flagsToString relies on these bit positions.
   */
  public final static long DISTRIBUTE = 0x1;
  public final static long REPLY = 0x2;
  public final static long SYNCHRONIZE = 0x4;
  public final static long SPOOL = 0x8;
  public final static long GROUP_TTL_DESTROY = 0x10;
  public final static long ORIGINAL = 0x20;
  public final static long SYNCHRONIZE_DEFAULT = 0x40;
  public final static long ALLOWNULL = 0x200;
  public final static long MEASURE = 0x400;
  // Indicates that the Time Invalidation should be performed only on
  // the local cache instance
  public final static long TIMEINV_LOCALONLY = 0x800;
  final static long SESSION = 0x80;
  final static long DISABLED = 0x100;
  /**
   * VALID is the OR of every flag, including the package-private SESSION and DISABLED.
   */
  final static long VALID = DISTRIBUTE | REPLY | SYNCHRONIZE | SPOOL | GROUP_TTL_DESTROY
        | ORIGINAL | SYNCHRONIZE_DEFAULT | SESSION | DISABLED | ALLOWNULL | MEASURE | TIMEINV_LOCALONLY;

  // default estimated object size
  final static long ESTOBJSIZE = 256;

  long flags;
  long ttl;
  long defaultTtl;
  long idleTime;
  long version;
  long createTime;
  long size;
  int priority;
  int maxCount;
  long maxSize;
  int maxDiskCount;
  long maxDiskSize;

  String group;
  Hashtable userAttrs;

  boolean attrSet;
  boolean flagsSet;
  boolean versionSet;
  boolean prioritySet;
  boolean policySet;

  CacheLoader loader;
  CapacityPolicy policy;
  CacheEventListener[] handlers; 
  boolean[] handlerSet;
  boolean[] handlerDefault; 
  ClassLoader userClassLoader;

  /**
   * Creates an instance of Attributes.
   */ 
  public Attributes()
  {
    flags = 0;
    version = 0;
    // Integer.MAX_VALUE is the priority until setPriority runs, and prioritySet records that it
    // did.
    priority = Integer.MAX_VALUE;
    maxCount = 0;
    maxSize = 0;
    maxDiskCount = 0;
    maxDiskSize = 0;
    // -1 means "no expiry" and also "not given". reset(Attributes) copies ttl, defaultTtl and
    // idleTime only when they are >= 0.
    ttl = -1;
    defaultTtl = -1;
    idleTime = -1;
    
    size = ESTOBJSIZE;

    flagsSet = false;
    attrSet = false;
    versionSet = false;
    policySet = false;
    prioritySet = false;

    policy = null;
    userClassLoader = null;
    group = null;
  }

  /**
   * Sets the flags.
   * @param flags 
   */  
  public void setFlags(long flags)
  {
    this.flags = flags;
    flagsSet = true;
    attrSet = true;
  }
  
  /**
   * Returns this object's flags.
   * @return this object's flag
   */  
  public long getFlags()
  {
    return flags;
  }
  
  /**
   * Sets the flags to default values.
   */  
  public void setFlagsToDefault()
  {
    flags = 0;
    flagsSet = true;
    attrSet = true;
  }
  
  /**
   * Sets the objects version.
   * @param version objects version
   */  
  public void setVersion(long version)
  {
    this.version = version;
    attrSet = true;
    versionSet = true;
  }

  /**
   * Sets this object's TTL.
   * A -1 value implies that the entry does not expire.
   * @param ttl time to live in seconds
   * @exception InvalidArgumentException            if the TTL is negative
   */  
  public void setTimeToLive(long ttl) 
    throws InvalidArgumentException
  {
    if (ttl < 0)
      throw new InvalidArgumentException();
    this.ttl = ttl;
    attrSet = true;
  }
  
  /**
   * Sets the default TTL for objects in a NamedCache.
   * This will not have any effect on individual objects in a cache.
   * The default is -1, which indicates that objects do not expire.
   * @param ttl time to live in seconds
   * @exception InvalidArgumentException the TTL specified is negative
   */  
  public void setDefaultTimeToLive(long ttl) 
    throws InvalidArgumentException
  {
    if (ttl < 0)
      throw new InvalidArgumentException();
    
    this.defaultTtl = ttl;
    attrSet = true;
  }
  
  /**
   * Returns the default TTL for objects in this cache.
   * @return the default TTL
   */  
  public long getDefaultTimeToLive()
  {
    return defaultTtl;
  }
  
  /**
   * Sets the amount of time an object can be idle.
   * After the idle time elapses for an object,
   * the object is considered invalid and can no longer be retrieved.
   * @param seconds idle time in seconds
   * @exception InvalidArgumentException the idle time is negative
   */  
  public void setIdleTime(int seconds)
    throws InvalidArgumentException
  {
    if (seconds < 0)
      throw new InvalidArgumentException();

    // Unlike most setters, this does not set attrSet. reset(Attributes) skips an Attributes whose
    // only change is the idle time.
    idleTime = seconds;
  }
  
  /**
   * Sets this object's priority.
   * @param priority the priority of an object
   */  
  public void setPriority(int priority)
  {
    this.priority = priority;
    prioritySet = true;
    attrSet = true;
  }

  /**
   * Sets the maximum number of objects that can exist in a cache.
   * @param count count of objects in a cache
   * @exception InvalidArgumentException if the cache count is negative
   */  
  public void setMaxCount(int count) 
    throws InvalidArgumentException
  {
    if (count < 0)
      throw new InvalidArgumentException();
      
    maxCount = count;
	attrSet = true;
  }
  
  /**
   * Sets the maximum size for a cache.
   * @param size the cache size
   * @exception InvalidArgumentException the cache size is negative
   */  
  public void setMaxSize(long size) 
    throws InvalidArgumentException
  {
    if (size < 0)
      throw new InvalidArgumentException();
      
    maxSize = size;
	attrSet = true;
  }
  
  /**
   * Sets the maximum number of objects that can exist
   * in the disk cache.
   * @param count number of objects in a disk cache
   * @exception InvalidArgumentException if the disk count is negative
   */  
  public void setMaxDiskCount(int count) 
    throws InvalidArgumentException
  {
    if (count < 0)
      throw new InvalidArgumentException();
      
    maxDiskCount = count;
    attrSet = true;
  }
  
  /**
   * Sets the maximum size for the disk cache.
   * @param size the disk cache size
   * @exception InvalidArgumentException the disk size is negative
   */  
  public void setMaxDiskSize(long size) 
    throws InvalidArgumentException
  {
    if (size < 0)
      throw new InvalidArgumentException();
      
    maxDiskSize = size;
    attrSet = true;
  }
  
  /**
   * Sets the cache event listener for a cache.
   * @param eventType the event type of the listener
   * @param handler  an notification handler object
   * @exception InvalidArgumentException event type is invalid
   */  
  public void setCacheEventListener(int eventType, CacheEventListener handler) 
    throws InvalidArgumentException
  {
    setCacheEventListener(eventType, handler, false);
  }

  public void setCacheEventListener(int eventType, CacheEventListener handler, boolean dlm)
    throws InvalidArgumentException
  {
    // Event types 0 to 5 are accepted. All three handler arrays are created together, once, with 6
    // slots.
    if (eventType >= 6 || eventType < 0)
      throw new InvalidArgumentException(CacheInternal.EXP_NOTIMPEVENT);

    if (handlers == null)
    {
      handlers = new CacheEventListener[6];
      handlerSet = new boolean[6];
      handlerDefault = new boolean[6];
    }

    handlers[eventType] = handler;
    handlerSet[eventType] = true;
    // dlm is stored per event type in handlerDefault.
    handlerDefault[eventType] = dlm;
    attrSet = true;
  }
  
  /**
   * Sets the class loader to be used to load classes embedded in the value object of a cache entry.
   */
  public void setClassLoader(ClassLoader loader)
  {
    // Like setLoader and setSize, this leaves attrSet unchanged.
    userClassLoader = loader;
  }

  /**
   * Gets the class loader to be used to load user classes from
   */
  public ClassLoader getClassLoader()
  {
    return userClassLoader;
  }

  /**
   * Returns the cache event listener given the event type.
   * @param eventType the type of events to listen for
   * @return the CacheEventListener
   */  
  public CacheEventListener getEventListener(int eventType)
  {
    CacheEventListener listener = null;

    // Returns null when no listener was set for the type. Once the arrays exist, an eventType
    // outside 0 to 5 throws ArrayIndexOutOfBoundsException.
    if (handlerSet != null && handlerSet[eventType])
      listener = handlers[eventType];

    return listener;
  }
  
  /**
   * Sets a cache loader.
   * @param loader a CacheLoader
   */  
  public void setLoader(CacheLoader loader)
  {
    this.loader = loader;
  }

  /**
   * Specifies the <b>CapacityPolicy</b>.
   * @param policy the CapacityPolicy class.
   */

  public void setCapacityPolicy(CapacityPolicy policy)
  {
    this.policy= policy;
    policySet = true;
    attrSet = true;
  }
  
  /**
   * Sets the size of an object.
   * @param size object size
   */  
  public void setSize(long size)
  {
    this.size = size;
  }
  
  /**
   * Sets a user-specified attribute.
   * @param key          key object
   * @param value        object value
   * @exception InvalidArgumentException the key is null
   */  
  public void setUserAttribute(Object key, Object value) 
    throws InvalidArgumentException
  {
    // Only the key is checked here. Hashtable.put throws NullPointerException on a null value.
    if (key == null)
      throw new InvalidArgumentException();
      
    if (userAttrs == null)
      userAttrs = new Hashtable();

    userAttrs.put(key, value);
	attrSet = true;
  }
  
  /**
   * Returns the cache loader of an object.
   * @return the cache loader
   */  
  public CacheLoader getLoader()
  {
    return loader;
  }
  
  /**
   * Returns the capacity policy of an object.
   * @return the CapacityPolicy
   */  
  public CapacityPolicy getCapacityPolicy()
  {
    return policy;
  }
  
  /**
   * True only when every bit of option is set in flags. An option of 0 is always true.
   */
  public boolean isSet(long option)
  {
    boolean result = false;
    if ((flags & option) == option)
      result = true;
      
    return result;
  }
  
  /**
   * Returns this object's version.
   * @return the object's version
   */  
  public long getVersion()
  {
    return version;
  }

  /**
   * Returns the object's creation time.
   * @return the time when the object was created
   */  
  public long getCreateTime()
  {
    return createTime;
  }
  
  /**
   * Returns the time an object should live after putting it into
   * the cache.
   * @return the time to live in seconds
   */  
  public long getTimeToLive()
  {
    return ttl;
  }
  
  /**
   * Returns the amount of time an object can be idle.
   * @return the amount of time an object can be idle in seconds
   */  
  public long getIdleTime()
  {
    return idleTime;
  }
  
  /**
   * Returns this object's priority.
   * @return the objects priority
   */  
  public long getPriority()
  {
    return priority;
  }
  
  /**
   * Returns max object count allowed in a cache.
   * @return the maximum number of objects allowed in a cache
   */  
  public long getMaxCount()
  {
    return maxCount;
  }
  
  /**
   * Returns the max object size mandated in a cache.
   * @return the maximum object size mandated in a cache.
   */  
  public long getMaxSize()
  {
    return maxSize;
  }
  
  /**
   * Returns the max counts of objects allowed on disk.
   * @return the max count of objects allowed on disk.
   */  
  public long getMaxDiskCount()
  {
    return maxDiskCount;
  }
  
  /**
   * Returns the max disk size for an object.
   * @return the max disk size.
   */  
  public long getMaxDiskSize()
  {
    return maxDiskSize;
  }
  
  /**
   * Returns the object's size.
   * @return the size of the object.
   */  
  public long getObjectSize()
  {
    return size;
  }
  
  /**
   * Returns a user defined attribute.
   * @return a user defined attribute.
   */  
  public Object getUserAttribute(Object userKey)
  {
    if (userAttrs == null)
      return null;
    else
      return userAttrs.get(userKey);
  }
  
  /**
   * Clones an instance of Attributes.
   * Users can use this method to provide an Attributes value for every put/change.
   * @return cloned Attributes object
   */  
  public Object clone()
  {
    // The loader, policy, class loader and listener objects are shared with the copy, not
    // duplicated. The user attribute Hashtable is cloned, so its keys and values are shared while
    // later puts stay separate.
    Attributes other = new Attributes();
    other.flags = flags;
    other.version = version;
    other.ttl = ttl;
    other.defaultTtl = defaultTtl;
    other.idleTime = idleTime;
    other.createTime = createTime;
    other.attrSet = attrSet;
    other.flagsSet = flagsSet;
    other.versionSet = versionSet;
    other.prioritySet = prioritySet;
    other.loader = loader;
    other.policy = policy;
    other.size = size;
    other.maxCount = maxCount;
    other.maxSize = maxSize;
    other.maxDiskCount = maxDiskCount;
    other.maxDiskSize = maxDiskSize;
    other.priority = priority;
    other.userClassLoader = userClassLoader;

    if (userAttrs != null)
      other.userAttrs = (Hashtable) userAttrs.clone();
      
    if (group != null)
      other.group = new String(group);

    if (handlers != null)
    {
      // Fresh handler arrays let the copy register listeners without changing this object's
      // arrays.
      other.handlers = new CacheEventListener[6];
      other.handlerSet = new boolean[6];
      other.handlerDefault = new boolean[6];

      for (int i = 0; i < 6; i++)
      {
        other.handlers[i] = handlers[i];
        other.handlerSet[i] = handlerSet[i];
        other.handlerDefault[i] = handlerDefault[i];
      }
    }

    return other;
  }

  /**
   * Returns the number of seconds represented by a combination of days, hours, minutes and seconds.
   * @return  the number of seconds
   * @exception InvalidArgumentException if any negative value is passed to it.
   */
  static public long timeToSeconds(int Days, int Hours, int Minutes, int Seconds)
    throws InvalidArgumentException                                           
  {
    // Example: 1 day, 2 hours, 3 minutes, 4 seconds gives (2 + 24) = 26 hours, 26 * 60 + 3 = 1563
    // minutes, and 1563 * 60 + 4 = 93784 seconds.
    long retVal = 0;

    if (Days < 0 || Hours < 0 || Minutes < 0 || Seconds < 0)
      throw new InvalidArgumentException(CacheInternal.EXP_NEGATIVE);

    // Days * 24 is an int product. It is widened to long only when added to Hours.
    retVal = (long) Hours + Days * 24;
    retVal = retVal * 60 + Minutes;
    retVal = retVal * 60 + Seconds;

    return retVal;
  }
  
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer("");
    sb.append("version=");
    sb.append(version);

    if (flags != 0) {
      sb.append(", flags=");
      sb.append(flagsToString(flags));
    }

    sb.append(", ttl=");
    sb.append(ttl);

    sb.append(", idleTime=");
    sb.append(idleTime);

    sb.append(", defaultTtl=");
    sb.append(defaultTtl);

    sb.append(", size=");
    sb.append(size);

    sb.append(", priority=");
    sb.append(priority);

    sb.append(", maxCount=");
    sb.append(maxCount);

    sb.append(", maxSize=");
    sb.append(maxSize);

    sb.append(", size=");
    sb.append(size);

    sb.append(", ClassLoader=");
    sb.append(userClassLoader);

    if (policy != null) {
      sb.append(", policy=");
      sb.append(policy.toString());
    }

    if (userAttrs != null) {
      sb.append(", userAttributes=");
      sb.append(userAttrs.toString());
    }

    if (loader != null) {
      sb.append(", loader=");
      // Loaders and listeners are printed as class name plus hash code, so their own toString is
      // never called.
      sb.append(loader.getClass().getName()); // this is the name of the class. don't want toString()
      sb.append(" at 0x");
      sb.append(Integer.toHexString(loader.hashCode()).toUpperCase());
    }

    if (handlers != null) {
      sb.append(", event listener=");
      for (int i=0; i<handlers.length; i++) {
        if (handlers[i] != null) {
          sb.append(handlers[i].getClass().getName()); // this is the name of the class. don't want toString()
          sb.append(" at 0x");
          sb.append(Integer.toHexString(handlers[i].hashCode()).toUpperCase());
          sb.append(" ");
        } 
      }
    }

    return sb.toString();
  }


  /**
   * Merges only the values marked as set on a. If a.attrSet is false, nothing changes.
   */
  void reset(Attributes a)
  {
    if (a.attrSet == false)
      return;

    if (a.flagsSet)
      flags = a.flags;

    if (a.versionSet)
      version = a.version;

    if (a.ttl >= 0)
      ttl = a.ttl;

    if (a.defaultTtl >= 0)
      defaultTtl = a.defaultTtl;

    if (a.idleTime >= 0)
      idleTime = a.idleTime;

    if (a.prioritySet)
      priority = a.priority;

    if (a.policySet)
      policy = a.policy;

    if (a.userAttrs != null)
    {
      if (userAttrs == null)
        userAttrs = new Hashtable();

      // Existing user attributes are kept. Keys present in a overwrite them.
      userAttrs.putAll(a.userAttrs);
    }

    // Handlers that were set on the given attributes are
    // assigned directly; the listener objects are not copied.
    if (a.handlers != null)
    {
      if (handlers == null)
      {
        handlers = new CacheEventListener[6];
        handlerSet = new boolean[6];
        handlerDefault = new boolean[6];
      }

      for (int i = 0; i < 6; i++)
      {
        // Only event types explicitly set on a replace the entries here. Other types keep their
        // current listener.
        if (a.handlerSet[i] == true)
        {
          handlerSet[i] = true;
          handlerDefault[i] = a.handlerDefault[i];
          handlers[i] = a.handlers[i];
        }
      }
    }

    // Drop the local references to the loader and class loader.
    if (loader != null)
      loader = null;

    if (userClassLoader != null)
      userClassLoader = null;
  }

  /**
   * Walks the bits from lowest to highest. strFlags[i] names bit 1 << i, so the array must follow
   * the bit order, with SESSION and DISABLED between SYNCHRONIZE_DEFAULT and ALLOWNULL. Example:
   * flags 0x5 gives "101 DISTRIBUTE|SYNCHRONIZE".
   */
  private String flagsToString(long f)
  {
	  long flags = f;
	  StringBuffer sb = new StringBuffer(Long.toBinaryString(f) + " ");
	  String[] strFlags = new String[] {"DISTRIBUTE", "REPLY", "SYNCHRONIZE", "SPOOL", 
	  	    			                 "GROUP_TTL_DESTROY", "ORIGINAL", "SYNCHRONIZE_DEFAULT",
                                           "SESSION", "DISABLED",
	  	    			                 "ALLOWNULL", "MEASURE",
                                           "TIMEINV_LOCALONLY"};
	  boolean first = true;

	  for (int i=0; i<strFlags.length; i++) {
		if ((flags & 1L) == 1L) {
		  if (first)
		    first = false;
		  else
		    sb.append("|");
		  sb.append(strFlags[i]);
		}
		flags>>=1;
	  }

	  return sb.toString();
  }
} // end of class
