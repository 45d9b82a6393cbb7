/*
 * Declares the settings a group communication provider is given when it joins: the member
 * addresses to contact, listeners, the SSL keystore and config file, multicast parameters, a port
 * range, and the member's tag and names. GroupCommunication.init takes this configuration as its
 * config argument, and createGroupCommunication() returns a provider from it.
 */
package oracle.ias.cache.commx;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Configuration of a group communication provider: addresses, election,
 * multicast, SSL and ports. Created by
 * GroupCommunication.getDefaultConfiguration().
 */
public interface GroupConfig
{
  public GroupCommunication createGroupCommunication() throws GroupException;

  /**
   * @return the addresses of the members to contact at start
   */
  public Vector getListenerList();

  /**
   * The seven-argument overload below takes the same arguments plus a trailing flag and int value.
   */
  public void addCacheAddr( InetAddress addr, int port, boolean replace, boolean original,
                            int priorityOrder );

  public void addCacheAddr( InetAddress addr, int port, boolean replace, boolean original,
                            int priorityOrder, boolean flag, int value );

  public void addPrimaryCacheAddr( InetAddress addr, int port );

  public boolean addressIsOriginal( InetAddress addr, int port );

  public boolean removeCacheAddr( InetAddress addr, int port );

  public void addListener( InetAddress addr, int port, boolean secure, int networkId );

  public void setKeyStore( String keyStore );

  public void setSSLConfigFile( String path );

  public String getSSLConfigFile();

  public void setSSLEnabled( boolean enabled );

  public boolean isSSLEnabled();

  public void setMode( int mode );

  public int getMode();

  /**
   * The local address is a String here, while cache addresses and listeners are given as an
   * InetAddress plus a port.
   */
  public void setLocalAddress( String addr );

  public String getLocalAddress();

  public boolean isNLDeathDetected();

  public void setNLDeathDetected( boolean detect );

  public void setOverrideNLPort( int port );

  public int getOverrideNLPort();

  public String getMulticastAddress();

  public void setMulticastAddress( String addr );

  public int getMulticastPort();

  public void setMulticastPort( int port );

  public int getMulticastInterval();

  public void setMulticastInterval( int interval );

  public int getMulticastTTL();

  public void setMulticastTTL( int ttl );

  public boolean isMulticast();

  public void setMulticast( boolean multicast );

  public long getResolutionInterval();

  public void setResolutionInterval( long interval );

  /**
   * The resolution interval can be set, but the resolution timeout can only be read through this
   * interface.
   */
  public long getResolutionTimeout();

  public boolean isPriorityOrderEnabled();

  public void enablePriorityOrder( boolean enabled );

  /**
   * Boundry is spelled this way in all four method names, so implementations must match it
   * exactly.
   */
  public int getLowerPortBoundry();

  public int getUpperPortBoundry();

  public void setLowerPortBoundry( int port );

  public void setUpperPortBoundry( int port );

  /**
   * The tag is Serializable, as is the tag that NetworkAddress.getTag returns and Address keeps.
   */
  public void setTag( Serializable tag );

  public Serializable getTag();

  public void setWorkingDir( String dir );

  public String getWorkingDir();

  public void setCacheName( String name );

  public String getCacheName();

  public String getVersion();
}
