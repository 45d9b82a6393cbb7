/*
 * Holds the settings for group communication: ports, timeouts, retry counts, multicast and SSL
 * options, plus two Vectors of Address entries, the discover list and the listener list. Instances
 * come from getDefaultConfiguration because the constructor is package-private, and callers adjust
 * them through setters before createGroupCommunication loads the provider class by reflection. The
 * discover list is edited by addCacheAddr, addPrimaryCacheAddr and removeCacheAddr, which match
 * entries by IP string and port, and its size drives the self-tuned resolution timeout. SSL state
 * spans useSSL_, sslConfigFile_ and sslConfig_, and enableSSL is the one place that loads
 * sslConfig_. Many GroupConfig methods here ignore their argument or return a constant.
 */
package oracle.ias.cache.groupv2;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;

public class Configuration implements GroupConfig {
	/**
	 * Class name loaded by createGroupCommunication; it must have a public no-argument constructor
	 * and implement GroupCommunication, or that method throws GroupException.
	 */
	public static final String GROUP_PROVIDER = "oracle.ias.cache.groupv2.GrpCommunication";
	
	public static final int DEFAULT_BACKLOG = 50;
	public static final Level DEFAULT_LOG_LEVEL = Level.WARNING;
	/**
	 * No method of this class changes distributorHostName_, so getDistributorHostName returns this
	 * value.
	 */
	public static final String DEFAULT_DISTTRIBUTOR_HOST = "localhost";
	public static final int DEFAULT_CLIENT_PORT = 20030;
	public static final int DEFAULT_DISTRIBUTOR_PORT = 20031;
	public static final boolean DEFAULT_SSL_ENABLE = false;

	// Constants used by group communication implementations.
	public static final boolean USE_MULTICAST_RESOLUTION = false;
	/**
	 * Copied into multicastAddress_, which only setMulticastAddress can replace and
	 * getMulticastAddress returns.
	 */
	public static final String DEFAULT_MULTICAST_ADDRESS = "228.6.8.9";
	public static final int DEFAULT_MULTICAST_PORT = 20031;
	public static final int DEFAULT_MULTICAST_TTL = 0;
	public static final int DEFAULT_CONNECT_TIMEOUT = 60000;
	public static final long DEFAULT_INIT_TIMEOUT = 240000L;
	public static final int DEFAULT_REGISTRATION_TIMEOUT = 300000;
	public static final long DEFAULT_DISCONNECT_TIMEOUT = 2000L; 
	public static final long DEFAULT_ACK_TIMEOUT = 600000L;
	public static final long DEFAULT_VIEW_CHANGE_PAUSE = 1000L;
	public static final long DEFAULT_VIEW_MONITOR_PAUSE = 60000L;
	public static final int DEFAULT_MAX_SEND_RETRY  = 3;
	public static final int SENDER_THREADS = 3;
	public static final boolean DEDICATED_COORIDNATOR = false;
	public static final boolean ROUTER = false;
	
	public static final String DEFAULT_LOG_FILE = "gcomm.log";
			
	/* Use self-tuning configuration by default. */
	public static final boolean DEFAULT_SELFTUNNING = true;
	public static final int DEFAULT_RESOLUTION_INTERVAL = 300;
	/**
	 * getResolutionTimeout returns this value only while self-tuning is off; with
	 * DEFAULT_SELFTUNNING true it is overwritten on the first call.
	 */
	public static final long DEFAULT_RESOLUTION_TIMEOUT = 2000L;
	public static final int DEFAULT_MAX_CONNECT_RETRY = 5;
	public static final int DEFAULT_CONNECT_RETRY_DELAY = 100;
	
	// The following two variables are used during initialization.
	public static final int MAX_INIT_RETRY = 10;
	public static final int MAX_INIT_RETRY_DELAY = 2000;
	
	public static final String DEFAULT_VERSION = "10.1.3.0.0";
	
	// Configuration data members
	private Logger logger_;
	/**
	 * Neither of the next fields nor maxSenderThreads_, connectTimeout_, initTimeout_ and
	 * viewChangePause_ has a setter, so their getters return the defaults.
	 */
	private int maxSystemInitRetry_ = MAX_INIT_RETRY;
	private int backlog_ = DEFAULT_BACKLOG;
	private int maxInitRetyDelay_ = MAX_INIT_RETRY_DELAY;
	/**
	 * Vector of Address for peers to discover; stays null until an add method, setDiscoverList or
	 * addressIsOriginal creates it.
	 */
	private Vector discoverAddresses_;
	/**
	 * Vector of Address to listen on; null until addAListenerAddress, addListener or
	 * setListenerList sets it.
	 */
	private Vector listenerAddresses_;
	private Address distributorAddress_;
	private String distributorHostName_ = DEFAULT_DISTTRIBUTOR_HOST;
	private int clientPort_ = DEFAULT_CLIENT_PORT;
	private int distributorPort_ = DEFAULT_DISTRIBUTOR_PORT;
	private int connectTimeout_ = DEFAULT_CONNECT_TIMEOUT;
	private long initTimeout_ = DEFAULT_INIT_TIMEOUT;
	private long disconnectTimeout_ = DEFAULT_DISCONNECT_TIMEOUT;
	private long ackTimeout_ = DEFAULT_ACK_TIMEOUT;
	private long viewChangePause_ = DEFAULT_VIEW_CHANGE_PAUSE;
	private int  maxSenderThreads_ = SENDER_THREADS;
	private int registrationTimeout_ = DEFAULT_REGISTRATION_TIMEOUT;
	private long viewMonitorPause_ = DEFAULT_VIEW_MONITOR_PAUSE;
	private boolean useMulticastResolution_ = USE_MULTICAST_RESOLUTION;
	private long resolutionInterval_ = DEFAULT_RESOLUTION_INTERVAL;
	private long resolutionTimeout_ = DEFAULT_RESOLUTION_TIMEOUT;
	private String multicastAddress_ = DEFAULT_MULTICAST_ADDRESS;
	private int multicastPort_ = DEFAULT_MULTICAST_PORT;
	private int multicastTtl_ = DEFAULT_MULTICAST_TTL;
	private int connectRetry_ = DEFAULT_MAX_CONNECT_RETRY;
	private int connectRetryDelay_ = DEFAULT_CONNECT_RETRY_DELAY;
	/**
	 * No setter changes this, so getResolutionTimeout always takes its self-tuning branch.
	 */
	private boolean selfTunning_ = DEFAULT_SELFTUNNING;
	private boolean dedicatedCoordinator_ = DEDICATED_COORIDNATOR;
	private boolean router_ = ROUTER;
	private String tmpPath_ = null;
	private boolean useSSL_ = DEFAULT_SSL_ENABLE;
	private String sslConfigFile_ = null;
	/**
	 * Non-null only after enableSSL(true, file) has built an SSLConfig; setKeyStore and
	 * getKeyStore need it.
	 */
	private SSLConfig sslConfig_ = null;
	private String version_ = null;
	private int maxSendRetry_ = DEFAULT_MAX_SEND_RETRY;
	
	public static Configuration getDefaultConfiguration() {
		// Logging off, so the returned configuration's logger is null.
		return getDefaultConfiguration(false);
	}
	
	/** Provides the default configuration, optionally logging to a file. */	
	public static Configuration getDefaultConfiguration(boolean logging) {
		FileHandler handler;
		Configuration config = new Configuration();
		
		if (logging) {
			// The logger is looked up by the log file name, so every logging call shares one named
			// logger.
			Logger logger = Logger.getLogger(DEFAULT_LOG_FILE);
			
			try {
				// Stops records from also reaching the parent's console handler while the file
				// handler is in use.
				logger.setUseParentHandlers(false);
				// The second argument opens the file in append mode, so earlier log content is
				// kept.
				handler = new FileHandler(DEFAULT_LOG_FILE, true);
				handler.setFormatter(new SimpleFormatter());
				logger.addHandler(handler);
				logger.setLevel(DEFAULT_LOG_LEVEL);
				// Only reached when the file opened; if FileHandler throws, the configuration
				// keeps a null logger and the logger falls back to its parent handlers.
				config.setLogger(logger);
			}catch(IOException ignore){
				// use default console handler
				logger.setUseParentHandlers(true);
			}
		}
		
		return config;
	}
	
	/** Set the logger. By default, logging is disabled. */
	public void setLogger(Logger logger) {
		logger_ = logger;
	}
	
	// Methods to add addresses to the lists
	public void addADiscoverAddress(Address addr) {
		if (discoverAddresses_ == null) {
			discoverAddresses_ = new Vector();
		}
		
		discoverAddresses_.addElement(addr);
	}
	
	public void addAListenerAddress(Address addr) {
		if (listenerAddresses_ == null) {
			listenerAddresses_ = new Vector();
		}
		listenerAddresses_.addElement(addr);
	}
	
	public void setDistributorAddress(Address addr) {
		distributorAddress_ = addr;
	}
	
	public void setDiscoverList(Vector list) {
		// Stores the caller's Vector itself, so later changes the caller makes to it are seen here
		// until addPrimaryCacheAddr replaces the list.
		discoverAddresses_ = list;
	}
	
	public void setListenerList(Vector list){
		listenerAddresses_ = list;
	}
	
	public void setPortForDistributors(int port) {
		distributorPort_ = port;
	}
	
	public void setPortForClients(int port) {
		clientPort_ = port;
	}
	
	public void setBacklog(int size) {
		backlog_ = size;
	}
	
	public void setDisconnectTimeout(long timeout) {
		disconnectTimeout_ = timeout;
	}
	
	public void setAckTimeout(long timeout) {
		ackTimeout_ = timeout;
	}
	
	public void setRegistrationTimeout(int timeout) {
		registrationTimeout_ = timeout;
	}
	
	public void setViewMonitorPause(int pause) {
		// The int pause is widened to the long field.
		viewMonitorPause_ = pause;
	}
	
	public void sseMulticastResolution(boolean useIt) {
		useMulticastResolution_ = useIt;
	}
	
	public void setResolutionInterval(long interval) {
		resolutionInterval_ = interval;
	}
	
	public void setResolutionTimeout(long timeout) {
		resolutionTimeout_ = timeout;
	}
	
	public void setMulticastAddress(String multicastAddress)  {
		multicastAddress_ = multicastAddress;
	}
	
	public void setMulticastPort(int numberPort) {
		multicastPort_ = numberPort;
	}
	
	public void setMulticastTtl(int ttl) {
		multicastTtl_ = ttl;
	}
	
	public void setConnectRetry(int retry) {
		connectRetry_ = retry;
	}
	
	public void setConnectRetryDelay(int delay) {
		connectRetryDelay_ = delay;
	}

	public void setDedicatedCoordinator(boolean dedicatedCoordinator) {
		dedicatedCoordinator_ = dedicatedCoordinator;
	}
	
	public void setRouter(boolean router) {
		router_ = router;
	}
	
	public void enableSSL(boolean useSSL, String sslConfigFile) throws GroupException {
		// Both fields are updated before the SSLConfig is built, so if its constructor throws
		// GroupException, SSL is marked on with the new file while sslConfig_ keeps its previous
		// value.
		useSSL_ = useSSL;
		sslConfigFile_ = sslConfigFile;
		if (useSSL_) {
			// load ssl config
			sslConfig_ = new SSLConfig(sslConfigFile_);
		}
		else {
			// Turning SSL off drops both the loaded configuration and the file name.
			sslConfig_ = null;
			sslConfigFile_ = null;
		}
	}
	
	public void setMaxSendRetry(int maxSendRetry) {
		maxSendRetry_ = maxSendRetry;
	}
	
	public int getConnectTimeout() {
		return connectTimeout_;
	}
	
	public int getPortForDistributors() {
		return distributorPort_;
	}
	
	public int getPortForClients() {
		return clientPort_;
	}
	
	public String getDistributorHostName() {
		return distributorHostName_;
	}
	
	public Vector getDiscoverAddresses() {
		// Returns a shallow copy, so callers can reorder or drop entries without touching this
		// list, though the Address objects are shared; null when no list exists.
		return discoverAddresses_ != null ? (Vector)discoverAddresses_.clone() : null;
	}
	
	public Address[] getListenerAddresses() {
		// Returns null both when no list exists and when it is empty; two entries give an array of
		// length 2 in list order.
		Address [] members = null;
		
		if (listenerAddresses_ == null) {
			return members;
		}
		
		// Holds the Vector's lock so size and toArray see the same contents.
		synchronized (listenerAddresses_) {
			int size = listenerAddresses_.size();
			
			if ((listenerAddresses_ != null) && (size > 0)) {
				members = new Address[size];
				listenerAddresses_.toArray(members);
			}
		}
		
		return members;
	}
	
	public Address getDistributorAddress() {
		return distributorAddress_;
	}
	
	public int getMaxInitRetryDelay() {
		return maxInitRetyDelay_;
	}
	
	public int getBacklog() {
		return backlog_;
	}
	
	public int getMaxSystemInitRetry() {
		return maxSystemInitRetry_;
	}
	
	public Logger getLogger() {
		return logger_;
	}
	
	public long getInitTimeout() {
		return initTimeout_;
	}
	
	public long getDisconnectTimeout() {
		return disconnectTimeout_;
	}
	
	public long getAckTimeout() {
		return ackTimeout_;
	}
	
	public int getMaxSenderThreads() {
		return maxSenderThreads_;
	}
	
	public long getViewChangePause() {
		return viewChangePause_;
	}
	
	public int getRegistrationTimeout() {
		return registrationTimeout_;
	}
	
	public long getViewMonitorPause() {
		return viewMonitorPause_;
	}
	
	public boolean isUseMulticastResolution() {
		return useMulticastResolution_;
	}
	
	public long getResolutionInterval() {
		return resolutionInterval_;
	}
	
	public long getResolutionTimeout() {
		// Self-tuning allows 900 per discover address: three entries give 2700, a null list counts
		// as one and gives 900, and an empty list gives 0.
		if (selfTunning_) {
			int addresses = 1;
			
			if (discoverAddresses_ != null) {
				addresses = discoverAddresses_.size();
			}
			// The result is written back into the field, so toString shows the last computed
			// value.
			resolutionTimeout_ = 900 * addresses;
		}
		
		return resolutionTimeout_;
	}
	
	public String getMulticastAddress() {
		return multicastAddress_;
	}
	
	public int getMulticastPort() {
		return multicastPort_;
	}
	
	public int getMulticastTtl() {
		return multicastTtl_;
	}
	
	public int getConnectRetry() {
		return connectRetry_;
	}
	
	public int getConnectRetryDelay() {
		return connectRetryDelay_;
	}
	
	public boolean isDedicatedCoordinator() {
		return dedicatedCoordinator_;
	}
	
	public boolean isRouter() {
		return router_;
	}
	
	public String getTempPath() {
		return tmpPath_;
	}
	
	public void setTempPath(String path) {
		tmpPath_ = path;
	}
	
	public boolean isSSLEnabled() {
		return useSSL_;
	}
	
	public String getSSLConfigFile() {
		return sslConfigFile_;
	}
	
	public SSLConfig getSSLConfig() {
		return sslConfig_;
	}

	public int getMaxSendRetry() {
		return maxSendRetry_;
	}

	/** print the settings in configuration */
	public String toString() {
		// Lines are joined with CRLF; the SSL line appears only while SSL is enabled.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Loggger=");
		buffer.append(logger_);
		if (useSSL_) {
			buffer.append("\r\nSSL Configuration=");
			buffer.append(sslConfig_);
		}
		buffer.append("\r\nmaxSystemInitRetry=");
		buffer.append(maxSystemInitRetry_);
		buffer.append("\r\nlocalDistributorPort=");
		buffer.append(distributorPort_);
		buffer.append("\r\nlocalDistributorBacklog=");
		buffer.append(backlog_);
		buffer.append("\r\nmaxInitRetyDelay=");
		buffer.append(maxInitRetyDelay_);
		buffer.append("\r\ndiscoverAddresses=");
		buffer.append(discoverAddresses_);
		buffer.append("\r\nlistenerAddresses=");
		buffer.append(listenerAddresses_);
		buffer.append("\r\ndistributorHostName=");
		buffer.append(distributorHostName_);
		buffer.append("\r\ndistributorPort=");
		buffer.append(distributorPort_);
		buffer.append("\r\nclientPort=");
		buffer.append(clientPort_);
		buffer.append("\r\nconnectTimeout=");
		buffer.append(connectTimeout_);
		buffer.append("\r\ndisconnectTimeout=");
		buffer.append(disconnectTimeout_);
		buffer.append("\r\nackTimeout=");
		buffer.append(ackTimeout_);
		buffer.append("\r\nmaxSenderThreads");
		buffer.append(maxSenderThreads_);
		buffer.append("\r\nviewChangePause");
		buffer.append(viewChangePause_);
		buffer.append("\r\nregistrationTimeout");
		buffer.append(registrationTimeout_);
		buffer.append("\r\nviewMonitorPause=");
		buffer.append(viewMonitorPause_);
		buffer.append("\r\nuseMulticastResolution=");
		buffer.append(useMulticastResolution_);
		buffer.append("\r\nresolutionInterval=");
		buffer.append(resolutionInterval_);
		buffer.append("\r\nresolutionTimeout=");
		buffer.append(resolutionTimeout_);
		buffer.append("\r\nmulticastAddress=");
		buffer.append(multicastAddress_);
		buffer.append("\r\nmulticastPort=");
		buffer.append(multicastPort_);
		buffer.append("\r\nmulticastTtl=");
		buffer.append(multicastTtl_);
		buffer.append("\r\ntmpPath_=");
		buffer.append(tmpPath_);
		return buffer.toString();
	}
	
	//Constructor can be called only within this package
	Configuration(){};


	public void setWorkingDir(String directory) {
		// Shares tmpPath_ with setTempPath, so either setter changes both getTempPath and
		// getWorkingDir.
		tmpPath_ = directory;
	}

	
	// May return null - no dir specified
	public String getWorkingDir() {
		return tmpPath_;
	}


	
	public void setVersion(String version) {
		version_ = version;
		
	}

	public String getVersion() {
		return version_; // will return null if no version set
	}

	// No underlying support currently for setting or getting receive buffer size.
	public void setReceiveBufferSize(int size) {}

	/**
	 * The setter above keeps nothing, so this is always 0.
	 */
	public int getReceiveBufferSize() { return 0; }

	// No underlying support currently for setting or getting send buffer size.
	public void setSendBufferSize(int size) {}
	
	/**
	 * Always 0 because setSendBufferSize keeps nothing.
	 */
	public int getSendBufferSize() { return 0; }
	
	private Serializable diskUid_;
	public void setTag(Serializable uid) {
		// Kept in diskUid_ and returned unchanged by getTag.
		diskUid_ = uid;
	}
	
	public Serializable getTag() { return diskUid_; }

	private String name_;
	public void setCacheName(String name) { 
		name_ = name;
	}
	
	public String getCacheName() { return name_; }
    
	// Re-applies the SSL config file when SSL gets enabled and a file is already set
	public void setSSLEnabled(boolean enabled) {
		// Disabling here only clears the flag, unlike enableSSL(false, ...), so sslConfig_ and the
		// file name survive and a later true reloads the file.
		useSSL_ = enabled;
		
		// Could have been set the SSl config file, then need to set again
		if (useSSL_ && sslConfigFile_ != null) {
			try {
				// Rebuilds sslConfig_ from the file remembered earlier; on failure SSL stays
				// requested with no loaded configuration.
				enableSSL(useSSL_, sslConfigFile_);
			}catch(GroupException excp) {
				sslConfig_ = null;
			}
		}
	}
	
	public void addCacheAddr(InetAddress addr, int port, boolean original, boolean clusterGroup, int order) {
		// Uses the current SSL flag and priority 1 for the new entry.
		addCacheAddr(addr, port, original, clusterGroup, order, useSSL_, 1);
	}
		
	public void addCacheAddr(InetAddress addr, int port, boolean original, boolean clusterGroup, int order, boolean useSSL, int priority) {
		Address target = null;
		Address addrToAdd = null;
		
		if (discoverAddresses_ == null) {
			discoverAddresses_ = new Vector();
		}
		
		// addr must be non-null since its host address string is read here.
		addrToAdd = new Address(addr.getHostAddress(), port, useSSL, priority);
		
		for (int i = 0, size = discoverAddresses_.size(); i < size; i++) {
			target = (Address)discoverAddresses_.elementAt(i);
			if (target == null || target.getIPString() == null) {
				continue;
			}
			
			if (target.getIPString().equals(addrToAdd.getIPString())) {
				if (original) {
					discoverAddresses_.setElementAt(addrToAdd, i);
					return;
				}
				else if (port == target.getPort()) {
					// not set the address since already exist and not the first address
					return;
				}
			}
		}
		
		// Reached when no entry caused an early return, so the address goes to the end of the
		// list.
		discoverAddresses_.addElement(addrToAdd);
	}
	
	public void addPrimaryCacheAddr(InetAddress addr, int port) {
		addPrimaryCacheAddr(addr, port, useSSL_, 1);
	}
	
	/**
	 * Builds a new list with the new address first, then copies the old entries in order, skipping
	 * nulls and any entry with the same IP and port. Example: [A:1, B:2] with primary B:2 becomes
	 * [B:2, A:1].
	 */
	public void addPrimaryCacheAddr(InetAddress addr, int port, boolean useSSL, int priority) {
		Address primary = null;
		Address target = null;
		
		if (discoverAddresses_ == null) {
			discoverAddresses_ = new Vector();
			// With no list yet, the primary becomes its only entry.
			primary = new Address(addr.getHostAddress(), port, useSSL, priority);
			discoverAddresses_.addElement(primary);
			return;
		}
		
		Vector list = new Vector();
		
		int size = discoverAddresses_.size();
		
		primary = new Address(addr.getHostAddress(), port, useSSL, priority);
		list.addElement(primary);
		
		for (int i = 0; i < size; i++) {
			target = (Address)discoverAddresses_.elementAt(i);
			if (target == null) { continue; }
			
			if (target.getIPString().equals(primary.getIPString()) &&
					(port == target.getPort())) {
				if (target.isOriginal()) {
					target.getPriorityOrder();
					primary = new Address(addr.getHostAddress(), port, useSSL, priority);
					// When the dropped duplicate was original, slot 0 is refilled with a new
					// Address built from the same arguments.
					list.setElementAt(primary, 0);
				}
			}
			else {
				list.addElement(target);
			}
		}
		
		// set group list
		discoverAddresses_ = list;
	}
	
	/**
	 * A null addr is accepted and stored with a null IP. Entries with a null IP never match, so
	 * they are always appended, while an entry with the same IP and port is not added twice.
	 */
	public void addListener(InetAddress addr, int port, boolean secure, int priority) {
		Address addrToAdd = null;
		Address target = null;
	
		if (listenerAddresses_ == null) {
			listenerAddresses_ = new Vector();
		}
		
		if (addr != null) {
			addrToAdd = new Address(addr.getHostAddress(), port, secure, priority);
		}
		else {
			addrToAdd = new Address(null, port, secure, priority);
		}
		
		for (int i = 0, size = listenerAddresses_.size(); i < size; i++) {
			target = (Address)listenerAddresses_.elementAt(i);
			if (target == null || target.getIPString() == null || addrToAdd.getIPString() == null) {
				continue;
			}
			if (target.getIPString().equals(addrToAdd.getIPString())) {
				if (port == target.getPort()) {
					return;
				}
			}
		}
		
		listenerAddresses_.addElement(addrToAdd);
	}
	
	// check whether the addres is in the list and set with original
	public boolean addressIsOriginal(InetAddress addr, int port) {
		Address addrToAdd = null;
		Address target = null;
		
		// Calling this check creates an empty discover list as a side effect when none exists.
		if (discoverAddresses_ == null) {
			discoverAddresses_ = new Vector();
		}
		
		// Probe built with the current SSL flag and priority 0; matching compares getString
		// values.
		addrToAdd = new Address(addr.getHostAddress(), port, useSSL_, 0);
		
		for (int i = 0, size = discoverAddresses_.size(); i < size; i++) {
			target = (Address)discoverAddresses_.elementAt(i);
			if (target == null) { continue; }
			// The first entry whose string matches decides the answer; no match gives false.
			if (target.getString().equals(addrToAdd.getString())) {
				if (target.isOriginal()) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		
		return false;
	}
	
	// remove the peer cluster from the list if it is in the list
	public boolean removeCacheAddr(InetAddress addr, int port) {
		
		boolean found = false;
		
		if (discoverAddresses_ == null || discoverAddresses_.isEmpty()) {
			return found; 
		}
		
		// Matching relies on Address.equals against a probe carrying the current SSL flag and
		// priority 0.
		Address target = new Address(addr.getHostAddress(), port, useSSL_, 0);
		
		for (int i = 0; i < discoverAddresses_.size(); i++) {
			Address obj = (Address)discoverAddresses_.elementAt(i);
			
			if (obj != null && obj.equals(target)) {
				// Only the first matching entry is removed; the break avoids reading past the
				// shifted index.
				discoverAddresses_.remove(i);
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	// Set keystore
	public void setKeyStore(String keystore) {
		// Needs an SSL configuration loaded by enableSSL; while sslConfig_ is null this throws
		// NullPointerException.
		sslConfig_.setKeyStore(keystore);
	}
	
	public String getKeyStore() {
		// Returns the keystore type of the loaded SSL configuration, with the same non-null
		// requirement as setKeyStore.
		return sslConfig_.getKeyStoreType();
	}
	
	/**
	 * Only reloads when SSL is already on; otherwise the file is remembered for a later
	 * setSSLEnabled(true). A load error leaves no SSL config in effect, and SSL stays requested,
	 * so the file can still be written (CacheUtil sslconfig) before the cache starts.
	 */
	public void setSSLConfigFile(String sslConfigFile) {
		sslConfigFile_ = sslConfigFile;
		// A null file name only clears the field; any SSL configuration already loaded stays in
		// effect.
		if (useSSL_ && sslConfigFile_ != null) {
			try {
				enableSSL(useSSL_, sslConfigFile_);
			}catch(GroupException excp) {
				sslConfig_ = null;
			}
		}
	}
	
	// Create the GroupCommunication provider by reflection
	public GroupCommunication createGroupCommunication() throws GroupException {
		GroupCommunication groupComm = null;
		
		try {
			// Each call creates a new provider instance; any failure, including a class that is
			// not a GroupCommunication, is wrapped in GroupException.
			groupComm = (GroupCommunication)Class.forName(Configuration.GROUP_PROVIDER).newInstance();
		}catch(Exception excp) {
			throw new GroupException(excp);
		}
	
		return groupComm;
	}
	
	// TO DO: revisit
	public Vector getListenerList() {
		// Returns the live discover Vector, not a copy and not the listener list, so changes
		// through it alter this configuration.
		return discoverAddresses_;
	}
	
	// not support
	public void setMode(int mode) {}
	
	/**
	 * setMode keeps nothing, so the mode is always 0.
	 */
	public int getMode() { return 0; }
	
	private String localBindingAddressStr_;
	public void setLocalAddress(String addressStr) { 
		// Only getLocalAddress reads this string back.
		localBindingAddressStr_ = addressStr;
	}
	
	public String getLocalAddress() { return localBindingAddressStr_; }
	
	// not support
	public void setNLDeathDetected(boolean detect) {};
	/**
	 * Always false; setNLDeathDetected keeps nothing.
	 */
	public boolean isNLDeathDetected() { return false; }
	
	// not support
	public void setOverrideNLPort(int port) {}
	
	/**
	 * Always 0; setOverrideNLPort keeps nothing.
	 */
	public int getOverrideNLPort() { return 0; }
	
	// not support multicast interval and time to live
	public int getMulticastInterval() { return 0; }

	/**
	 * Always 0 and independent of multicastTtl_, which setMulticastTtl and getMulticastTtl handle.
	 */
	public int getMulticastTTL() { return 0; }
	
	/**
	 * Always false, whatever useMulticastResolution_ holds.
	 */
	public boolean isMulticast() { return false; }

	// not support
	public void enablePriorityOrder(boolean enabled) {}

	/**
	 * Always false; enablePriorityOrder keeps nothing.
	 */
	public boolean isPriorityOrderEnabled() { return false; }

	// not support
	public void setMulticastInterval(int interval) {}

	/**
	 * Ignores its argument; use setMulticastTtl to change multicastTtl_.
	 */
	public void setMulticastTTL(int period) {}

	/**
	 * Ignores its argument, so isMulticast stays false.
	 */
	public void setMulticast(boolean isMulticast) {}

	/**
	 * Both port bounds read as 0 because their setters keep nothing.
	 */
	public int getLowerPortBoundry() { return 0; }

	public int getUpperPortBoundry() { return 0; }

	public void setLowerPortBoundry(int boundry) {}

	public void setUpperPortBoundry(int boundry) {}
}
