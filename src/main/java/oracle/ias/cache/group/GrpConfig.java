/*
 * Holds the settings a cache group member is built from (transport mode, buffer sizes, version,
 * SSL and key store paths, multicast discovery and resolution timings, and port boundaries) and
 * keeps m_listener_list, a Vector of Address entries for peer cache instances. Most members are
 * plain accessors, and the list methods hold the logic. addPrimaryCacheAddr rebuilds the list with
 * one address first and folds its duplicates into it. addCacheAddr appends an entry or replaces
 * one with the same IP, removeCacheAddr drops the first equal entry, and addressIsOriginal reports
 * the original flag of a match. createGroupCommunication turns the config into a
 * GroupCommunication by loading a fixed provider class through reflection.
 */
package oracle.ias.cache.group;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Vector;

import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;

public class GrpConfig implements GroupConfig {

	/**
	 * Fully qualified class name loaded by reflection in createGroupCommunication; the class it
	 * names needs a no-argument constructor reachable from here and must implement
	 * GroupCommunication.
	 */
	private final static String GROUP_PROVIDER = 
		"oracle.ias.cache.group.GrpCommunication";
	
	private String m_working_dir = ".";
	private int m_transport_mode = 1;
	/**
	 * The list methods cast every non-null element to Address and skip null elements, so only
	 * Address instances or null may be stored here, including through setListenerList.
	 */
	private Vector m_listener_list;
	private String m_version = "10.1.4";
	private int m_receive_buf_size = 4096;
	private int m_send_buf_size = 4096;
	private Serializable m_tag;
	private boolean m_ssl_enabled = false;
	private String m_cache_name = "";
	private String m_localAddress = null;
    private boolean m_nlDeathDetected = false;
    private int m_overrideNLPort = -1;
    private String multicastAddr = "228.6.8.9";
    private int multicastPort = 11111;
    private int multicastInterval = 300;
    private boolean useMulticast = false;
    private int multicastTTL = 0;
    private long resolutionTimeout = 3000;
    private long resolutionInterval = 3000;
    /**
     * Package-private unlike its neighbours, so classes in this package can read it directly as
     * well as through isPriorityOrderEnabled.
     */
    boolean usePriorityOrder = false;
    private int lowerPortBoundry=0;
    private int upperPortBoundry=0;
    private String m_keyStoreLocation;
    private String m_sslConfigFilePath;
    
    public GrpConfig() {
        // The list starts empty, but setListenerList can put null back; each list method handles
        // null. removeCacheAddr returns false, addressIsOriginal and addCacheAddr create an empty
        // Vector, and addPrimaryCacheAddr creates one holding just the new address.
        m_listener_list = new Vector();
    }

    public void setWorkingDir(String newValue) {
        m_working_dir = newValue;
    }

    public void setMode(int newValue) {
        m_transport_mode = newValue;
    }

    public void setListenerList(Vector newValue) {
        // Stores the caller's Vector itself, so edits made in place by addCacheAddr or
        // removeCacheAddr are visible to the caller. addPrimaryCacheAddr is different, because it
        // swaps in a new Vector.
        m_listener_list = newValue;
    }

    public void setVersion(String newValue) {
        m_version = newValue;
    }

    public void setReceiveBufferSize(int newValue) {
        m_receive_buf_size = newValue;
    }

    public void setSendBufferSize(int newValue) {
        m_send_buf_size = newValue;
    }

    public void setTag(Serializable newValue) {
        m_tag = newValue;
    }

    public void setCacheName(String newValue) {
        m_cache_name = newValue;
    }
    
    public void setLocalAddress(String newValue) {
    	m_localAddress = newValue;
    }

    public String getWorkingDir() {
        return m_working_dir;
    }

    public int getMode() {
        return m_transport_mode;
    }

    public Vector getListenerList() {
        // Returns the live internal Vector, not a copy.
        return m_listener_list;
    }

    public String getVersion() {
        return m_version;
    }

    public int getReceiveBufferSize() {
        return m_receive_buf_size;
    }

    public int getSendBufferSize() {
        return m_send_buf_size;
    }

    public Serializable getTag() {
        return m_tag;
    }
    
    /**
     * @param sSLEnabled The sSLEnabled to set.
     */
    public void setSSLEnabled(boolean sSLEnabled) {
	    m_ssl_enabled = sSLEnabled;
	}
	
    /**
     * @return Returns the m_ssl_enabled.
     */
    public boolean getSSLEnabled() {
	    return m_ssl_enabled;
	}
	
	/**
	 * @return Returns the cacheName.
	 */
	public String getCacheName() {
		return m_cache_name;
	}
	
    public String getLocalAddress() {
    	return m_localAddress;
    }
	
	/**
	 * @param nlDeathDetected The nlDeathDetected to set.
	 */
	public void setNLDeathDetected(boolean nlDeathDetected) {
		m_nlDeathDetected = nlDeathDetected;
	}
	
	/**
	 * @return Returns the nlDeathDetected.
	 */
	public boolean isNLDeathDetected() {
		return m_nlDeathDetected;
	}
	
    /**
     * @param overrideNLPort The overrideNLPort to set.
     */
    public void setOverrideNLPort(int overrideNLPort) {
        this.m_overrideNLPort = overrideNLPort;
    }
    /**
     * @return Returns the overrideNLPort.
     */
    public int getOverrideNLPort() {
        return m_overrideNLPort;
    }
    
    public String getMulticastAddress(){
    	return multicastAddr;
    }
    public int getMulticastPort(){
    	return multicastPort;
    }

    public int getMulticastInterval(){
    	return multicastInterval;
    }

    public int getMulticastTTL(){
    	return multicastTTL;
    }

    public long getResolutionTimeout() {
    	return resolutionTimeout; 
    }
    
    /**
     * @return the interval used to resolve multicast requests.
     */
    public long getResolutionInterval() {
    	return resolutionInterval;
    }
    
    /**
     * set the interval to resolve multicast request.
     * @param interval
     */
    public void setResolutionInterval(long interval) {
    	this.resolutionInterval = interval;
    }
    
    public boolean isMulticast() {
    	return useMulticast;
    }
    
    public void enablePriorityOrder(boolean priorityOrder) {
    	this.usePriorityOrder=priorityOrder;
    }
    
    public boolean isPriorityOrderEnabled() {
    	return usePriorityOrder;
    }

    public void setMulticastAddress(String mcastAddr){
    	multicastAddr=mcastAddr;
    }

    public void setMulticastPort(int port){
    	multicastPort=port;
    }

    public void setMulticastInterval(int interval){
    	multicastInterval=interval;
    }

    public void setMulticastTTL(int ttl){
    	multicastTTL=ttl;
    }

    public void setResolutionTimeout(long timeout) {
   	 	this.resolutionTimeout = timeout;
   }
    
    public void setMulticast(boolean multicast) {
    	this.useMulticast=multicast;
    }
    
    public int getLowerPortBoundry() {
    	return lowerPortBoundry;
    }
    public int getUpperPortBoundry() {
    	return upperPortBoundry;
    }
    public void setLowerPortBoundry(int portLower) {
    	lowerPortBoundry=portLower;
    }
    
    public void setUpperPortBoundry(int portUpper) {
    	upperPortBoundry=portUpper;
    }

    
    public boolean removeCacheAddr(InetAddress cacheAddr, int port) {
        // Returns false at once for a null or empty list. Otherwise it builds a probe Address from
        // the IP and port, removes only the first element that Address.equals accepts, and reports
        // whether one was removed.
        if ((m_listener_list == null) || m_listener_list.isEmpty())
              return false;

        boolean deleted = false;
        Address addr = new Address(cacheAddr, port, false, 0, null);
        for(int i=0; i<m_listener_list.size(); i++) {
        	Address addr2 = (Address)m_listener_list.elementAt(i);
        	if(addr2 != null) {
        		if(addr2.equals(addr)) {
        			// Breaking right after the removal keeps the loop from reading the shifted
        			// index i and limits removal to one entry, so later duplicates stay.
        			m_listener_list.remove(i);
        			deleted = true;
        			break;
        		}
        	}
        }
        
       return deleted;
    }
    
    public boolean addressIsOriginal(InetAddress ipaddr, int port) {
    	// Matching uses Address.getString rather than equals, and only the first matching entry
    	// decides. The result is true if that entry is original and false if it is not or nothing
    	// matches. A null list is first replaced by an empty Vector, so this call can also
    	// initialise the list.
    	Address match = null;
        Address newAddress = null;
       	if(m_listener_list == null) m_listener_list = new Vector();
        newAddress = new Address(ipaddr, port);
        int len = m_listener_list.size();
       	for(int i=0; i<len; i++) {
       		Address addr = (Address)m_listener_list.elementAt(i);
            if(addr != null) {
            	if(addr.getString().equals(newAddress.getString())) {
            		if(addr.isOriginal()) return true;
            		break;
            	}
            }
       	}
    	return false;
    }

    public void addPrimaryCacheAddr(InetAddress ipaddr, int port) {
    	// Delegates with multicast off and a ttl of 1.
    	addPrimaryCacheAddr(ipaddr, port, false, 1);
    }

    /**
     * Adds a primary address as the first entry of the list. All other
     * addresses for the same cache instance (same IP address and port) are
     * discarded; if one of them was original, the new entry keeps that
     * state and its priority order.
     * 
     * @param ipaddr
     * @param port
     */
    public synchronized void addPrimaryCacheAddr(InetAddress ipaddr, int port, boolean useMulticast, int ttl) {
    	Address match = null;
        Address newAddress = null;

    	/**
    	 * In case the address list was not initialized, initialize it here.
    	 */
    	if(m_listener_list == null) {
    		// With no list, it becomes a one-element list holding a non-original address, and the
    		// merge of original state below is skipped.
    		m_listener_list = new Vector();
            Address maddr = new Address(ipaddr, port, false, 0, null);
    		m_listener_list.addElement(maddr);
    		return;
    	}
    	
    	/**
    	 * This is a primary address, make sure this is the first address. In
    	 * case there is an equal address in the list, it should be removed.
    	 */
		int len = m_listener_list.size();
        // The new entry is built before the scan and placed first in a fresh Vector. Old entries
        // are copied over in their old order, except those with the same IP string and the same
        // port, which are dropped.
        newAddress = new Address(ipaddr, port, false, len-1, null);
		Vector newlist = new Vector();
		newlist.addElement(newAddress);
    	for(int i=0; i<len; i++) {
    		Address addr = (Address)m_listener_list.elementAt(i);
            if(addr != null) {
            	if(!(addr.getIPString().equals(newAddress.getIPString())
            		 && (port == addr.getPort()))) {
            		newlist.addElement(addr);
            	}else if(addr.isOriginal()) {
            		// A dropped duplicate that was original turns slot 0 into an original Address
            		// carrying its priority order; if several such duplicates exist, the last one
            		// wins. Example: list [A:80, B:90 original priority 2, C:70] and a call for
            		// B:90 gives [B:90 original priority 2, A:80, C:70]. If B:90 had not been
            		// original, the result would be [new B:90, A:80, C:70].
            		int priority = addr.getPriorityOrder();
            		newAddress = new Address(ipaddr, port, true, -1, priority);
            		newlist.setElementAt(newAddress, 0);
            	}
            }
    	}
    	// The old Vector is replaced rather than edited, so a Vector obtained earlier from
    	// getListenerList or passed to setListenerList no longer reflects the list.
    	m_listener_list = newlist;
    }

    public void addListener(InetAddress ipaddr, int port, boolean b, int i) {
        
    }

    public void addCacheAddr(InetAddress ipaddr, int recvBufSize, boolean replace, boolean isOriginal, int priorityOrder) {
        // Delegates with multicast off and a ttl of 1.
        addCacheAddr(ipaddr, recvBufSize, replace, isOriginal, priorityOrder, false, 1);
    }
    
    public void addCacheAddr(InetAddress ipaddr, int recvBufSize, boolean replace, boolean isOriginal, int priorityOrder, boolean useMulticast, int ttl) {
        Address match = null;
        Address newAddress = null;

    	if(m_listener_list == null) m_listener_list = new Vector();
        newAddress = new Address(ipaddr, recvBufSize, isOriginal, -1, priorityOrder);
        int len = m_listener_list.size();
    	for(int i=0; i<len; i++) {
    		Address addr = (Address)m_listener_list.elementAt(i);
            if(addr != null) {
            	if(addr.getIPString().equals(newAddress.getIPString())) {
            		if(replace) {
            			m_listener_list.setElementAt(newAddress, i);
            			return;
            		}else {
                    	// For the same IP with a different port the scan goes on, so a later entry
                    	// whose port matches still counts as a duplicate.
                    	if(recvBufSize == addr.getPort()) {
                			return;
            			}
            		}
            	}
            }
    	}

        m_listener_list.addElement(newAddress);
    }
    
    /**
     * Each call creates a new instance. Any failure to load or instantiate the class, including a
     * ClassCastException when it does not implement GroupCommunication, is wrapped in a
     * GroupException with code EXP_GRP_BASE.
     */
    public GroupCommunication createGroupCommunication() throws GroupException{

    	GroupCommunication grp = null;
    	
    	try {
              grp = (GroupCommunication)Class.forName(GROUP_PROVIDER).newInstance();
        } catch(Exception e) {
              throw new GroupException(GrpCommunication.EXP_GRP_BASE, e);
        }
        return grp;
    }

    public void setKeyStore(String keyStoreLocation) {
        m_keyStoreLocation = keyStoreLocation;
    }

     public void setSSLConfigFile(String sslConfigFilePath) {
        m_sslConfigFilePath = sslConfigFilePath;
    }


    public String getKeyStore() {
        return m_keyStoreLocation;
    }

    public String getSSLConfigFile() {
        return m_sslConfigFilePath;
    }

    public boolean isSSLEnabled() {
        // Reads the same flag as getSSLEnabled.
        return m_ssl_enabled;
    }


	/**
	 * Renders one name and value per line, joined by ", \n", for diagnostics. Working dir,
	 * version, buffer sizes, tag, cache name, resolution timings and the listener list are left
	 * out.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("mode = ").append(this.getMode()).append(", \n");
		buf.append("localAddress = ").append(m_localAddress).append(", \n");
		buf.append("isSSLEnabled = ").append(m_ssl_enabled).append(", \n");
        buf.append("m_sslConfigFilePath = ").append(m_sslConfigFilePath).append(", \n");
        buf.append("keyStore = ").append(m_keyStoreLocation).append(", \n");
		buf.append("lDeathDetectable = ").append(m_nlDeathDetected).append(", \n");
		
		buf.append("overrideNLPort = ").append(m_overrideNLPort).append(", \n");
		buf.append("useMulticast = ").append(useMulticast).append(", \n");
		buf.append("multicastAddr = ").append(multicastAddr).append(", \n");
		buf.append("multicastPort = ").append(multicastPort).append(", \n");
		buf.append("multicastInterval = ").append(multicastInterval).append(", \n");
		buf.append("multicastTTL = ").append(multicastTTL).append(", \n");
		buf.append("usePriorityOrder ").append(usePriorityOrder).append(", \n");
		buf.append("lowerPortBoundry ").append(lowerPortBoundry).append(", \n");
		buf.append("upperPortBoundry ").append(upperPortBoundry);
		
		return buf.toString();
	}

}
