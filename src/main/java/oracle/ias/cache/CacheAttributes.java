package oracle.ias.cache;

/***
 *   This class is used to set some cache attributes.
 */

public class CacheAttributes  extends NamedCacheAttributes {

    /**
     * the Joc release version
     */
    public String    version;
    /**
     * the Joc binary internal version
     */
    public int      internalVersion;
    /**
     * cache clean interval in milliseconds
     */
    public int       cleanInterval;
    /**
     * ping interval in milliseconds
     */
    public int       pingInterval;
    /**
     * cache capacity policy name
     */
    public String    capacityPolicy;
    /**
     * cache capacity buffer size in percentage
     */
    public int       capacityBuffer;
    /**
     * maximum idle time 
     */
    public int       maxIdleTime;
    /**
     * default auto initialize
     */
    public boolean   autoInit;
    /**
     * cache name
     */
    public String    cacheName;
    /**
     * cache transport information
     */
    public int       transport;

    /**
     * These flags record which values were given through the setters, so an explicit value can be
     * told apart from a default or a value read from the config file.
     */
    boolean 	     cleanIntervalSet = false;
    boolean 	     capacityBufferSet = false; 
    boolean          autoInitSet;
    boolean          nameSet = false;

    public CacheAttributes()
	throws CacheException
    {
        super();

	// Default capacity buffer is 15 percent; setCapacityBuffer only accepts 0 to 100.
	capacityBuffer = 15;

	autoInit = true; 		// default auto initialize
	// autoInit defaults to true but autoInitSet stays false, so the default differs from an
	// explicit setAutoInit(true).
	autoInitSet = false; 		// default auto initialize
    }

    /**
     * Reads the superclass settings first. Items missing from the config keep their current
     * values. A non-numeric item makes Integer.parseInt throw NumberFormatException, which
     * propagates to the caller.
     */
    void
    readConfig(String name, boolean isCache) 
	throws Exception
    {
        String item;

	super.readConfig(name, isCache);

	/*
	 *   convert internal version attribute to Integer.
	 */
	if (isCache) {
	    // Version attributes are read only for a cache, not for a named region; internalVersion
	    // falls back to 100000 when absent.
	    if ((item = getConfigItem("internalVersion")) != null) {
	        internalVersion = Integer.parseInt(item);
	    }
	    else {
	        // set a default internal version in case it can not be get
		// from the config file
		internalVersion = 100000;
	    }

	    // Get the version from the config file
	    if ((item = getConfigItem("version")) != null) {
	        version = item;
	    }
	}

	/*
	 *   get other attributes if the beans is associated with a xml 
	 *   configuration file
	 */
        if ((item = getConfigItem("cleanInterval")) != null) {
            // A config value does not set cleanIntervalSet; only setCleanInterval does.
            cleanInterval = Integer.parseInt(item);
	} 
        if ((item = getConfigItem("pingInterval")) != null) {
            pingInterval = Integer.parseInt(item);
	}

    }

    /**
     *   Set the cleaner interval in milliseconds
     */
    public void
    setCleanInterval(int v)
    {
       cleanInterval = v;
       cleanIntervalSet = true;
    }

    /**
     *   Set the ping interval in milliseconds
     */
    public void
    setPingInterval(int v)
    {
       // Unlike the clean interval, no flag records that the ping interval was set.
       pingInterval = v;
    }

    /**
     *   Set the capacity policy name
     */
    public void
    setCapacityPolicy(String v)
    {
       capacityPolicy = v;
    }

    /**
     *   Set the default auto initialize
     *
     *   @param v auto initialize
     */
    public void
    setAutoInit(boolean v)
    {
       autoInit = v;
       autoInitSet = true;
    }


    /**
     *   Set the capacity buffer size in percentage 
     */
    public void
    setCapacityBuffer(int v)
        throws InvalidArgumentException
    {
	// Bounds are inclusive. An out-of-range value throws and leaves both the old value and
	// capacityBufferSet unchanged.
	if (v<0 || v>100) 
	    throw new InvalidArgumentException();
	
        capacityBuffer = v;
	capacityBufferSet = true;
    }

    /**
     *   Set the cache name
     */
    public void
    setCacheName(String v)
    {
       cacheName = v;
       nameSet = true;
    }

    /**
     * internalVersion and transport are not included in this text.
     */
    public String 
    toString()
    {
        StringBuffer buf = new StringBuffer();
	
	buf.append("version = ");
	buf.append(version);
	buf.append(",\nclean interval = ");
	buf.append(cleanInterval);
	buf.append(",\nping interval = ");
	buf.append(pingInterval);
	buf.append(",\ncapacity policy = ");
	buf.append(capacityPolicy);
	buf.append(",\ncapacity buffer size = ");
	buf.append(capacityBuffer);
	buf.append(",\nmax idle time = ");
	buf.append(maxIdleTime);
	buf.append(",\nauto init = ");
	buf.append(autoInit);
	buf.append(",\ncache name = ");
	buf.append(cacheName);
	buf.append(",\n");
	buf.append(super.toString());

	return buf.toString();
    }

}
