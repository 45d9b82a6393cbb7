package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * <CODE>NamedCacheAttributes</CODE> has basic configuration attributes
 * for a cache namespace.<P>
 *
 * An example usage:
 * <BR>
 * <PRE>
 * <CODE>
 * NamedCacheAttributes ccattrs = new NamedCacheAttributes();<BR>
 * ccattrs.setDistribute(true);<BR>
 * ccattrs.setMaxSize(1024000);<BR>
 * ccattrs.setMaxObjects(10000);<BR>
 * ccattrs.setDiskSize(1024000);<BR>
 * ccattrs.setDiskCount(10000);<BR>
 * ccattrs.setDiskPath("/tmp");<BR>
 * // Take a reference to the CacheManager and create the cache.<BR>
 * CacheManager manager = CacheManager.getCacheManager();<BR>
 * manager.getCache("MyRegion", ccattrs);<BR>
 * // Use the cache to put and get objects.<BR>
 * ...
 * </CODE>
 * </PRE><P>
 *
 * Note that this class does not keep track of the current state of a cache
 * region. It is only a holder for configuration data.
 * @see CacheAttributes
 */
public class NamedCacheAttributes implements Cloneable {

    /**
     * TCP transport type.
     */
    public static final int TCP = 0;

    /**
     * String used for separating hierarchial regions.
     */
    public static final String REGIONSEPARATOR = "/";

    /**
     * HTTP transport type.
     */
    public static final int HTTP = 1;

    static final String DEFAULT_CONFIG = "CacheDefaultConfig.properties";

    static final String CACHE_CONFIG = "javacache.properties";

    static final String DEFAULT_COMM_PROVIDER =
             "oracle.ias.cache.group.GrpCommunication";

    public boolean distribute;

    public int maxObjects;

    public int maxSize;

    public int diskSize;

    public int diskCount;

    public String diskPath;

    public String logger;

    public String logFileName;

    public int logSeverity;

    public Level logLevel;

    public String dumpFileName;

    /**
     * Defaults to true until setOverrideLogconfiguration changes it.
     */
    boolean overrideLogConfig = true;
    GroupConfig gconfig;
    /**
     * These flags record that a value came from a setter rather than a configuration file.
     */
    boolean diskSizeSet;
    boolean diskCountSet;
    boolean logSeveritySet;
    boolean maxObjectsSet;
    boolean maxSizeSet;

    /**
     * Holds the key/value pairs of the last file read, with keys in lower case.
     */
    Hashtable configTable;

    public boolean isSSLEnabled; // told to use ssl protocols

    /**
     * Taken from the first listener entry at construction; used whenever the listener list is
     * empty.
     */
    NetworkAddress defaultDiscovery;

    String comm_provider_name = DEFAULT_COMM_PROVIDER;

    public String sslConfigFilePath;   // ssl handler config file

    String loggerConfigFileName;    // logger config file path
    /** DMS flag */
    public boolean dms;

    static Class cacheAttributesClass;

    /**
     * Create a NamedCacheAttributes object with the default values
     * read from the default configuration (CacheDefaultConfig.properties)
     * file.
     *
     * @param communication_provider_class The class of the communication
     * provider. A means to obtain the cache region defaults.
     * @exception CacheException if there is a problem with the configuration
     * file.
     */
    public NamedCacheAttributes(String communication_provider_class)
                throws CacheException {
        try {
            // create a communication provider to get its default configuration
            GroupCommunication comm = (GroupCommunication)
                    Class.forName(communication_provider_class).newInstance();
            gconfig = comm.getDefaultConfiguration();
            diskSizeSet = false;
            diskCountSet = false;
            logSeveritySet = false;
            maxObjectsSet = false;
            maxSizeSet = false;
            /* Set logLevel to default value OFF. */
            logLevel = Level.OFF;
            // Must run before the listener list is read below, because a communicationProvider
            // entry can replace gconfig and discoveryAddress entries add to its listener list.
            readConfig(DEFAULT_CONFIG, true);
            // The first listener entry left by readConfig, which includes any discoveryAddress
            // entries, is taken out as the fallback discovery address. With this removed, the
            // listener list holds only further addresses, and the address getters fall back to
            // defaultDiscovery whenever it is empty. If the list is empty here, get(0) throws and
            // the constructor fails with a CacheException.
            defaultDiscovery = (NetworkAddress) gconfig.getListenerList().get(0);
            gconfig.getListenerList().remove(0);
        } catch (CacheException ce) {
            // Rethrown as is so that a CacheException from readConfig is not wrapped a second
            // time.
            throw ce;
        } catch (Exception ex) {
            // Anything else is wrapped: a missing or wrong provider class, a bad number or level
            // in the file, or an empty listener list.
            throw new CacheException(null, ex);
        }
    }

    /**
     * Create a NamedCacheAttributes object with the default values
     * read from the default native cache configuration file.
     * @exception CacheException if there is a problem with the configuration
     * file.
     * */
    public NamedCacheAttributes() throws CacheException {
        this(DEFAULT_COMM_PROVIDER);
    }

    /**
     *  Read configuration data from a file.
     * @param filename filename.
     * @param bfirst boolean
     * @exception Exception error.
     */
    void readConfig( String filename, boolean bfirst )
            throws Exception {

        getConfigInfo( filename );

        String tmp;
        if ( (tmp = getConfigItem("logFileName")) != null ) {
            logFileName = tmp;
        }

        if ( (tmp = getConfigItem("logSeverity")) != null ) {
            // readConfig never sets the *Set flags; those flags mark only values set through the
            // setters.
            logSeverity = CacheLogger.parseLogSeverity(tmp);
        }
        /* read log level */
        if ( (tmp = getConfigItem("logLevel")) != null ) {
            // Level.parse throws IllegalArgumentException for an unknown name, which aborts the
            // whole read.
            logLevel = Level.parse(tmp);
        }

        if ( (tmp = getConfigItem("logger")) != null ) {
            logger = tmp;
        }

        if ( (tmp = getConfigItem("dumpFileName")) != null ) {
            dumpFileName = tmp;
        }

        // Integer.parseInt throws NumberFormatException on a non-integer value; the same holds for
        // maxObjects, diskSize and diskCount.
        if ( (tmp = getConfigItem("maxSize")) != null )
            maxSize = Integer.parseInt(tmp);

        if ( (tmp = getConfigItem("maxObjects")) != null )
            maxObjects = Integer.parseInt(tmp);

        // The literal "null", in any case, leaves diskPath unchanged. Forward slashes are turned
        // into the platform separator, so a file may always use '/'.
        if ( (tmp = getConfigItem("diskPath")) != null && !tmp.equalsIgnoreCase("null")) {
            diskPath = tmp.replace('/', File.separatorChar);
        }

        if ( (tmp = getConfigItem("diskSize")) != null )
            diskSize = Integer.parseInt(tmp);

        if ( (tmp = getConfigItem("diskCount")) != null )
            diskCount = Integer.parseInt(tmp);

        if ( (tmp = getConfigItem("distribute")) != null ) {
            // Any value other than "true", in any case, gives false.
            if (tmp.equalsIgnoreCase("true"))
                distribute = true;
            else
                distribute = false;
        }
        if ( (tmp = getConfigItem("dms")) != null ) {
            if (tmp.equalsIgnoreCase("true"))
                dms = true;
            else
                dms = false;
        }
        // The comparison is against comm_provider_name, not the class passed to the constructor. A
        // different provider replaces gconfig with a fresh default config, and settings made on
        // the old one are lost.
        if ( (tmp = getConfigItem("communicationProvider")) != null ) {
            // get the class type, and init the config with default settings
            if (!tmp.equals(comm_provider_name)) {
                // create a new GroupConfg w/ this setting. (changes config type)
                try {
                    GroupCommunication comm = (GroupCommunication)
                        Class.forName(tmp).newInstance();
                        gconfig = comm.getDefaultConfiguration();
                }
                catch (Exception cnfe) {
                    throw new CacheException(null, cnfe);
                }
            }
        }

        // Kept after the provider switch so the parsed addresses land in the final gconfig rather
        // than one that is about to be discarded.
        if ((tmp = getConfigItem("discoveryAddress")) != null) {
            buildAddrList(tmp);
        }
    }

    void getConfigInfo(String filename )
            throws Exception {

        // The table is replaced on every call, so lookups see only the most recently read file,
        // with all keys in lower case.
        configTable = new Hashtable();
        // The leading slash makes the classpath lookup resolve from the root rather than from the
        // package of CacheAttributes.
        String propfile = new StringBuffer().append("/").append(filename).toString();
        InputStream is = null;

        // The file system, relative to the working directory, is tried first; the classpath is
        // tried only if opening the file fails.
        try {
            is = new FileInputStream(filename);
        } catch (IOException ioe) {
            /* fall back to classloader */
            if (cacheAttributesClass == null)
                cacheAttributesClass =
                    loadClass("oracle.ias.cache.CacheAttributes");
            is = cacheAttributesClass.getResourceAsStream(propfile);
            if (is == null) {
                File file = new File(filename);
                // Only the exact name javacache.properties may be absent. Returning leaves the
                // table empty, so every lookup returns null and readConfig changes no field.
                if (CACHE_CONFIG.equals(filename) && !file.exists()) {
                    /* javacache.properties is optional */
                    return;
                }
                // Any other missing file reports the original IOException from the file system
                // attempt.
                throw ioe;
            }
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String tmpline = null;

        // BgnLoop for [parse Configfile]
        while ( (tmpline = br.readLine()) != null ) {
            char[] line = tmpline.toCharArray();
            // Only a '#' in the first column marks a whole-line comment. Blank lines and lines
            // without '=' are ignored.
            if (line.length == 0 || line[0] == '#')
                continue;

            // locate '='
            int equal = 0;
            // The first '=' splits key from value, so a value may itself contain '='.
            while (equal < line.length && line[equal] != '=')
                equal++;

            if (equal == line.length) // no "="
                continue;

            // locate '#'
            int comment = equal;
            // A '#' after the '=' ends the value. For "maxSize = 100 # MB", the key is "maxSize"
            // and the value is "100". A value therefore cannot contain '#'.
            while (comment < line.length && line[comment] != '#')
                comment++;

            String key = new String(line, 0, equal).trim();
            // For "a=", equal is 1 and comment is 2, giving length 0 and an empty value. Empty
            // values are not stored, so they leave the field defaults alone. A repeated key keeps
            // its last value.
            String value = new String(line, equal+1, comment-equal-1).trim();
            // BgnIF [not empty]
            if (!value.equals("")) {
                /* let keys be case insensitive */
                configTable.put(key.toLowerCase(), value);
            } // EndIF [not empty]
        } // EndLoop for [parse Configfile]

        br.close();
        return;
    }

    String getConfigItem(String key) {
        // case insensitive: can't use cfg.getProperty()
        return (String)configTable.get(key.toLowerCase());
    }

    /*
     * Parses a comma separated list of host:port entries and adds each one
     * as a cache address. An empty host stands for the local host.
     */
    void buildAddrList(String addrList) throws UnknownHostException {
        InetAddress localAddr = null;
        // Delimiters are returned as tokens so ':' and ',' can be told apart. localAddr holds the
        // host still waiting for its port. For "h1:7000,:7001", h1 is added with 7000, and the
        // local host is added with 7001. Every entry is added as a coordinator.
        StringTokenizer tokenizer = new StringTokenizer(addrList, ":,", true);

        while (tokenizer.hasMoreTokens()) {
            String currentToken = tokenizer.nextToken();

            if (currentToken.equals(","))
                continue;
            if (currentToken.equals(":")) {
                if (localAddr == null)
                    localAddr = InetAddress.getLocalHost();
                continue;
            }
            // A token that arrives while a host is pending is taken as its port. In "h1,h2:7000",
            // "h2" reaches parseInt and throws NumberFormatException. A trailing host with no port
            // is resolved but never added. Tokens are not trimmed, so spaces after commas reach
            // the name lookup or parseInt unchanged.
            if (localAddr != null) {
                addCacheAddr(localAddr, Integer.parseInt(currentToken), true);
                localAddr = null;
            }
            else
                localAddr = InetAddress.getByName(currentToken);
        }
    }

    /**
     * Sets the distribution mode. If it is set to true, it will
     * enable distribute of content to peers.
     *
     * @param distribute boolean
     */
    public void setDistribute(boolean distribute) {
        this.distribute = distribute;
    }

    /** Sets the DMS flag. */
    public void setDms(boolean enable) {
        dms = enable;
    }

    /**
     * Sets the maximum number of objects that will be
     * allowed in cache.
     *
     * @param max int
     */
    public void setMaxObjects(int max) {
        maxObjects = max;
        maxObjectsSet = true;
    }

    /**
     * Sets the memory size in MB of the cache.
     *
     * @param max int
     */
    public void setMaxSize(int max) {
        maxSize = max;
        maxSizeSet = true;
    }

    /**
     * Sets disk size in MB.  Sets diskSize.
     *
     * @param size DiskSize (in MB).
     */
    public void setDiskSize(int size) {
        diskSize = size;
        diskSizeSet = true;
    }

    /**
     * Sets disk count.  Sets diskCount.
     *
     * @param count Disk Count.
     */
    public void setDiskCount(int count) {
        diskCount = count;
        diskCountSet = true;
    }

    /**
     * Sets disk path.  Sets path.
     * @param path The file path of the disk cache.
     */
    public void setDiskPath( String path ) {
        diskPath = path;
    }

    /**
     * Sets the logger class name.
     *
     * @param logger String
     */
    public void setLogger(String logger) {
        this.logger = logger;
    }

    /**
     * Sets the severity to log. This API is deprecated . Use
     * setLogLevel instead.
     *
     * @param logSeverity int
     * @deprecated
     */
    public void setLogSeverity(int logSeverity) {
        this.logSeverity = logSeverity;
        // Keeps logLevel in step with the severity. It sets the same flag as setLogLevel, so
        // isLogLevelSet covers both.
        logLevel = CacheLogger.getMappedLogLevel(logSeverity);
        logSeveritySet = true;
    }

    /**
     * Sets the log level which decides logging verbosity.
     *
     * @param logLevel Level
     * @see Level
     */
    public void setLogLevel(Level logLevel) {
        // logSeverity is left as it was, so toString can show a severity that no longer matches
        // the level.
        this.logLevel = logLevel;
        logSeveritySet = true;
    }

    /**
     * Returns the log level for CacheManager.
     *
     */
    public Level getLogLevel() {
        return logLevel;
    }

    /**
     * Returns true if the LogLevel has been set.
     *
     */
    boolean isLogLevelSet() {
        // True only after setLogLevel or setLogSeverity; a level read from a file does not count.
        return logSeveritySet;
    }

    /**
     * Sets the file to write logs to.
     *
     * @param logFileName String
     */
    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    /**
     * Sets logger config file path.
     *
     * @param loggerConfigFileName String
     */
    public void setLoggerConfigurationFileName(String loggerConfigFileName) {
        this.loggerConfigFileName = loggerConfigFileName;
    }

    /**
     * Returns the logger config file path.
     *
     */
    public String getLoggerConfigurationFileName() {
        return loggerConfigFileName;
    }
    /**
     * Returns whether the logger configuration is overridden.
     */
    public boolean isOverrideLogconfiguration() {
        return overrideLogConfig;
    }

    /**
     * Sets whether the logger configuration is overridden.
     * @param overrideLogConfig Override LogConfiguration
     */
    public void setOverrideLogconfiguration(boolean overrideLogConfig) {
        this.overrideLogConfig = overrideLogConfig;
    }

    /**
     * Sets the name of the file to dump the cache state to.
     *
     * @param dumpFileName The file name for the state file.
     */
    public void setCacheDumpFileName( String dumpFileName ) {
        this.dumpFileName = dumpFileName;
    }

    /**
     * Returns the path of the file for dumping the state of
     * the cache.
     */
    public String getCacheDumpFilePath() {
        return dumpFileName;
    }

    /**
     * Sets the keystore path name (ssl parameter)
     * @param path pathname
     */
    public void setKeyStore(String path) {
        gconfig.setKeyStore(path);
    }

    /**
     * Sets config path name (ssl parameter)
     * @param path pathname
     */
    public void setSSLConfigFile(String path) {
        gconfig.setSSLConfigFile(path);
    }

    /**
     * If set true, then configure ssl
     */
    public void setEnableSSL(boolean flag) {
        // This changes only the group config; the public isSSLEnabled field stays as it was.
        gconfig.setSSLEnabled(flag);
    }

    /**
     * sets wire protocol scheme to use for cache events
     * @see #TCP
     * @see #HTTP
     */
    public void setTransport(int scheme) {
        gconfig.setMode(scheme);
    }
    /**
     * sets the local network interface address
     * @param addr The local network interface IP address.
     */
    public void setLocalAddress(String addr) {
        gconfig.setLocalAddress(addr);
    }
    /**
     * add a cache address consisting of IP address and port number
     * to the list of available addresses.
     * @param addr The IP address of the cache address listener..
     * @param port The port number the cache address listener is using.
     */
    public void addCacheAddr(InetAddress addr, int port) {
        // Adds a non-coordinator, non-original address with weight 0.
        addCacheAddr(addr, port, false);
    }

    /**
     * add a cache address consisting of IP address and port number
     * to the list of available addresses.
     * @param addr The IP address of the cache address listener.
     * @param port The port number the cache address listener is using.
     * @param coordinator Does this cache address preform as the primary
     * coordinator for a cache group.
     */
    public void addCacheAddr(InetAddress addr, int port,
				     boolean coordinator) {

	// Defaults weight to 0.
	addCacheAddr(addr, port, coordinator, false, 0);
    }

    /**
     * add a cache address consisting of IP address and port number
     * to the list of available addresses.
     * @param addr The IP address of the cache address listener.
     * @param port The port number the cache address listener is using.
     * @param coordinator Does this cache address preform as the primary
     * coordinator for a cache group.
     * @param original Whether this is an originally specified address.
     */
    public void addCacheAddr(InetAddress addr, int port,
				     boolean coordinator, boolean original) {

	// Defaults weight to 0.
	addCacheAddr(addr, port, coordinator, original, 0);
    }

    /**
     * add a cache address consisting of IP address and port number
     * to the list of available addresses.
     * @param addr The IP address of the cache address listener.
     * @param port The port number the cache address listener is using.
     * @param coordinator Does this cache address preform as the primary
     * coordinator for a cache group.
     * @param original Whether this is an originally specified address.
     * @param weight The weight of this cache address.
     */
    public void addCacheAddr(InetAddress addr, int port,
				     boolean coordinator, boolean original, int weight) {
	gconfig.addCacheAddr(addr, port, coordinator, original, weight);
    }

    /**
     * add a cache address as the primary address
     */
    public synchronized void addPrimaryCacheAddr(InetAddress addr, int port) {
        gconfig.addPrimaryCacheAddr(addr, port);
    }

    /**
     * Returns true if the address was the original specified, as
     * opposed to one generated by the coordinator.
     */
    public boolean addressIsOriginal(InetAddress addr, int port)
    {
        return gconfig.addressIsOriginal(addr, port);
    }

    /**
     * remove a listening cache address from the list of available
     * addresses.
     * @param addr The IP address of the cache address listener.
     * @param port The port number the cache address listener is using.
     */
    public boolean removeCacheAddr(InetAddress addr, int port) {
        return gconfig.removeCacheAddr(addr, port);
    }

    /**
     * Retrieves all registered cache addresses.
     * @return An enumeration of all cache addresses
     */
    public Enumeration getCacheAddrs() {
	return new AddrEnumerator();
    }

    /**
     * Only used internally, gets a list of cache addresses that can be
     * used as a discovery mechanism for coordinators.
     * @return A list of cache addresses.
     */
    public CacheAddress[] getCoordinatorList() {
        int listsize = gconfig.getListenerList().size();
        // With no listeners, the fallback discovery address is the only coordinator candidate.
        if (listsize == 0) {
            CacheAddress[] addrs = new CacheAddress[1];
            addrs[0] = new CacheAddress(defaultDiscovery);
            return addrs;
        }
        else {
            CacheAddress[] addrs = new CacheAddress[listsize];
            for (int i = 0; i < addrs.length; i++) {
                addrs[i] = new CacheAddress((NetworkAddress) gconfig.getListenerList().get(i));
            }
            return addrs;
        }
    }

    /**
     * internal
     * @return discovery address list
     */
    public Vector getAddrList()
    {
        // The fallback vector is new on each call, so changing it does not change the
        // configuration.
        if (gconfig.getListenerList() == null || gconfig.getListenerList().size() == 0) {
            Vector vec = new Vector();
            vec.add(defaultDiscovery);
            return vec;
        }
	return gconfig.getListenerList();
    }

    /**
     * Internal
     * @return All known cache addresses.
     */
    public String getAddrListString()
    {
        NetworkAddress addr;
        String disco = null;
        if (gconfig.getListenerList() == null || gconfig.getListenerList().isEmpty()) {
            disco = defaultDiscovery.toString();
        }
        else {
            disco = ((NetworkAddress) gconfig.getListenerList().elementAt(0)).toString();
            for (int i = 1; i < gconfig.getListenerList().size(); i++) {
                addr = (NetworkAddress) gconfig.getListenerList().elementAt(i);
                disco = new StringBuffer().append(disco).append(",").append(addr.toString()).toString();
            }
        }
        return disco;
    }

    /**
     * Internal
     * @return All known cache addresses.
     */
    public String getAddrString() {
        NetworkAddress addr;
        String disco = null;
        if (gconfig.getListenerList() == null || gconfig.getListenerList().isEmpty()) {
            disco = defaultDiscovery.getString();
        }
        else {
            disco = ((NetworkAddress) gconfig.getListenerList().elementAt(0)).getString();
            for (int i = 1; i < gconfig.getListenerList().size(); i++) {
                addr = (NetworkAddress) gconfig.getListenerList().elementAt(i);
                disco = new StringBuffer().append(disco).append(",").append(addr.getString()).toString();
            }
        }
        return disco;
    }

    /**
     * get the local network interface address
     */
    public String getLocalAddress() {

        return gconfig.getLocalAddress();
    }

    /**
     * get the underlying group config
     */
    public GroupConfig getGroupConfig()
    {
        return gconfig;
    }

    /**
     * gets the node listener death detection status.
     * @see #setNodeListenerDeathDetectable
     * @return boolean nl death detect enabled
     */
    public boolean isNodeListenerDeathDetectable()
    {
        return gconfig.isNLDeathDetected();
    }

    /**
     * Sets the node listener death detection status.
     *
     * @param nldeath boolean
     */
    public void setNodeListenerDeathDetectable(boolean nldeath)
    {
        gconfig.setNLDeathDetected(nldeath);
    }

    /**
     * Sets the node listener death port.
     *
     * @param port int
     */
    public void setOverrideNodeListenerPort(int port) {
        gconfig.setOverrideNLPort(port);
    }

    /**
     * Gets the node listener death port.
     *
     * @return int
     */
    public int getOverrideNodeListenerPort() {
        return gconfig.getOverrideNLPort();
    }

    /**
     * multicast address
     */
    public String getMulticastAddress()
    {
        return gconfig.getMulticastAddress();
    }

    /**
     * multicast port
     */
    public int getMulticastPort()
    {
        return gconfig.getMulticastPort();
    }

    /**
     * multicast interval
     */
    public int getMulticastInterval()
    {
        return gconfig.getMulticastInterval();
    }

    /**
     * get ttl setting
     */
    public int getMulticastTTL()
    {
        return gconfig.getMulticastTTL();
    }

    /**
     * Is multicast enabled?
     * @return true if multicast enabled
     */
    public boolean isMulticast()
    {
        return gconfig.isMulticast();
    }

    /**
     * resolution interval
     */
    public long getResolutionInterval()
    {
        return gconfig.getResolutionInterval();
    }

    /**
     * priority order enabled ?
     */
    public boolean isPriorityOrderEnabled()
    {
        return gconfig.isPriorityOrderEnabled();
    }

    // Access and Modify the port boundaries
    /**
     * Gets lower port boundary
     * @return lowportboundry
     */
    public int getLowerPortBoundry()
    {
        return gconfig.getLowerPortBoundry();
    }

    /**
     * Gets upper port boundary.
     * @return upperport boundry
     */
    public int getUpperPortBoundry()
    {
        return gconfig.getUpperPortBoundry();
    }

    /**
     * Sets the lower port boundry
     *
     * @param lowerPortBoundry int
     */
    public void setLowerPortBoundry(int lowerPortBoundry)
    {
        gconfig.setLowerPortBoundry(lowerPortBoundry);
    }

    /**
     * Sets the upper port boundry
     *
     * @param upperPortBoundry int
     */
    public void setUpperPortBoundry(int upperPortBoundry)
    {
        gconfig.setUpperPortBoundry(upperPortBoundry);
    }

    /**
     * Clone.
     * @return Object
     */
    public Object clone() {
        // Object.clone copies fields shallowly, so the clone shares gconfig and configTable with
        // this object. Address or SSL changes made through a clone also show in the original.
        // Since the class implements Cloneable, the null branch is not reached.
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * @return String representation of the object
     */
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        String logs = CacheLogger.severityToString(logSeverity);
        str.append("distribute = ");
        str.append(distribute);
        str.append(",\nmaxSize = ");
        str.append(maxSize);
        str.append(" mb");
        str.append(",\nmaxObjects = ");
        str.append(maxObjects);
        str.append(",\ndiskSize = ");
        str.append(diskSize);
        str.append(" mb");
        str.append(", \ndiskCount = ");
        str.append(diskCount);
        str.append(",\ndiskCount = ");
        str.append(diskCount);
        str.append(",\ndiskPath = ");
        str.append(diskPath);
        str.append(",\noverrideLogConfiguration = ");
        str.append(overrideLogConfig);
        str.append(",\nLogFileName = ");
        str.append(logFileName);
        str.append(",\nloggerConfigFileName = ");
        str.append(loggerConfigFileName);
        str.append(",\nLog severity = ");
        str.append(logs);
        str.append(",\nLog Level = ");
        str.append(logLevel);
        str.append(",\nLogger = ");
        str.append(logger);
        str.append(",\ncache address list = ");
        str.append(getAddrListString());
        if (gconfig != null) {
            str.append(",\nCommunication Provider = ");
            str.append(gconfig.getClass().getName());
        }
        str.append(",\nGroupConfig = ");
        str.append(gconfig);
        str.append(",\nisSSLEnabled = ");
        str.append(isSSLEnabled);
        str.append(",\nsslConfigFilePath = ");
        str.append(sslConfigFilePath);
        str.append(",\ndms = ");
        str.append(dms);
        return str.toString();
    }

    private class AddrEnumerator
            implements Enumeration
    {
        int next;

        AddrEnumerator()
        {
            next = 0;
        }

        /**
         * Checks if there are more addresses .
         * @return boolean
         */
        public boolean hasMoreElements()
        {
            // The listener list is read live on each call, so adding or removing addresses during
            // enumeration shifts what is returned. An empty list yields nothing; there is no
            // fallback to defaultDiscovery.
            if (gconfig.getListenerList() == null) {
                if (next > 0)
                    return false;
            }
            else if (next >= gconfig.getListenerList().size()) {
                return false;
            }

            return true;
        }

        /**
         * Returns next addr element
         * @return Object The next address element
         */
        public Object nextElement()
        {
            if (gconfig.getListenerList() == null)
                throw new NoSuchElementException();

            NetworkAddress addr = (NetworkAddress) gconfig.getListenerList().elementAt(next);
            next++;
            // Returns the string form of each address, not the NetworkAddress object.
            return addr.getString();
        }
    }

    /**
     * Matching is case sensitive. null, "http" and any unknown scheme all give TCP.
     */
    static int parseTransportInt(String scheme) {
        int tint = TCP;

        if (scheme == null) {
            return tint;
        }
        if (scheme.equals("TCP")) {
            tint = TCP;
        }
        else if (scheme.equals("HTTP")) {
            tint = HTTP;
        }
        return tint;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so callers need not declare it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
