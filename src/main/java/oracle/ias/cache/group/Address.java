package oracle.ias.cache.group;

import java.io.Serializable;
import java.net.InetAddress;

import oracle.ias.cache.commx.NetworkAddress;

/**
 * Address of a group member or node listener: an IP address and a port.
 * Two addresses are equal when their IP addresses and ports are equal; the
 * position, uid, time stamp, original-ness and tag have no bearing on it.
 * Addresses are ordered by IP address, then port.
 */
public class Address implements NetworkAddress, Serializable, Comparable
{
  /**
   * IP address; null when the host could not be resolved.
   */
  InetAddress ip;
  int         port;

  private boolean      isOriginal;
  private int          position;
  private int          priorityOrder;
  private Serializable tag;
  private long         uid;
  private long         timeStamp;
  private String       cacheName;
  private String       userDefinedId;

  /**
   * Creates an address at position 0.
   */
  public Address(InetAddress ip, int port)
  {
    // Not original and without a tag; priorityOrder stays 0.
    this(ip, port, false, 0, (Serializable) null);
  }

  /**
   * Creates an address at the given position.
   */
  public Address(InetAddress ip, int port, int position)
  {
    this(ip, port, false, position, (Serializable) null);
  }

  /**
   * Creates an address carrying a tag (the disk uid in practice).
   */
  public Address(InetAddress ip, int port, Serializable tag)
  {
    this(ip, port, false, 0, tag);
  }

  /**
   * Creates an address.
   *
   * @param isOriginal true if the address was specified on this node
   * @param position position in the group
   * @param tag tag of the member
   */
  public Address(InetAddress ip, int port, boolean isOriginal, int position,
                 Serializable tag)
  {
    this.ip = ip;
    this.port = port;
    this.isOriginal = isOriginal;
    this.position = position;
    this.tag = tag;
  }

  /**
   * Creates an address with a priority order.
   */
  public Address(InetAddress ip, int port, boolean isOriginal, int position,
                 int priorityOrder)
  {
    // priorityOrder is set after delegating; the other constructors leave it at 0.
    this(ip, port, isOriginal, position, (Serializable) null);
    this.priorityOrder = priorityOrder;
  }

  /**
   * Compares the IP address and port only.
   */
  public boolean equals(InetAddress host, int port)
  {
    // Handles a null ip: two unresolved addresses with the same port are equal.
    return this.port == port && (ip == null ? host == null : ip.equals(host));
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof Address))
      return false;
    Address a = (Address) obj;
    return equals(a.ip, a.port);
  }

  public int hashCode()
  {
    // Uses only ip and port, so it agrees with equals(). For example, a null ip with port 4200
    // hashes to 4200.
    return (ip == null ? 0 : ip.hashCode()) * 31 + port;
  }

  /**
   * Orders by the bytes of the IP address (a null address first), then port.
   */
  public int compareTo(Object obj)
  {
    // A non-Address argument throws ClassCastException.
    Address a = (Address) obj;
    // An unresolved ip compares as zero bytes, so it sorts before any address.
    byte[] b1 = (ip == null ? new byte[0] : ip.getAddress());
    byte[] b2 = (a.ip == null ? new byte[0] : a.ip.getAddress());
    // Length is compared first, so every IPv4 address (4 bytes) sorts before every IPv6 address
    // (16 bytes).
    if (b1.length != b2.length)
      return b1.length - b2.length;
    for (int i = 0; i < b1.length; i++)
    {
      if (b1[i] != b2[i])
        return (b1[i] & 0xff) - (b2[i] & 0xff);
    }
    // Subtraction cannot overflow for ports in 0..65535.
    return port - a.port;
  }

  public String toString()
  {
    return toString(false);
  }

  /**
   * Text for logs.
   *
   * @param verbose true to add uid, time stamp, original-ness and names
   */
  public String toString(boolean verbose)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("[").append(getString()).append("] position=").append(position);
    if (verbose)
    {
      buf.append(", host=").append(ip);
      buf.append(", uid=").append(uid);
      buf.append(", timeStamp=").append(timeStamp);
      buf.append(", original=").append(isOriginal);
      buf.append(", cacheName=").append(cacheName);
      buf.append(", userDefinedId=").append(userDefinedId);
    }
    return buf.toString();
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public void setUid(long uid)
  {
    this.uid = uid;
  }

  public long getUid()
  {
    return uid;
  }

  public void setTimeStamp(long ts)
  {
    timeStamp = ts;
  }

  public long getTimeStamp()
  {
    return timeStamp;
  }

  public void setUserDefinedId(String id)
  {
    userDefinedId = id;
  }

  public String getUserDefinedId()
  {
    return userDefinedId;
  }

  public void setCacheName(String name)
  {
    cacheName = name;
  }

  public String getCacheName()
  {
    return cacheName;
  }

  public String getHostName()
  {
    // InetAddress.getHostName may do a reverse lookup and block.
    return (ip == null ? null : ip.getHostName());
  }

  public String getFullyQualifiedHostName()
  {
    // getCanonicalHostName may query the name service and block.
    return (ip == null ? null : ip.getCanonicalHostName());
  }

  public int getPort()
  {
    return port;
  }

  /**
   * @return the IP address in text form, or null for an unresolved host
   */
  public String getIPString()
  {
    return (ip == null ? null : ip.getHostAddress());
  }

  /**
   * @return the form ip:port, e.g. 203.0.113.95:4200
   */
  public String getString()
  {
    // An unresolved host gives "null:" followed by the port, e.g. "null:4200".
    return getIPString() + ":" + port;
  }

  public int getPosition()
  {
    return position;
  }

  public Serializable getTag()
  {
    return tag;
  }

  /**
   * These addresses carry no member id: identity is IP address and port, so
   * callers fall back to equals().
   */
  public Object getMemberID()
  {
    return null;
  }

  public boolean isOriginal()
  {
    return isOriginal;
  }

  public int getPriorityOrder()
  {
    return priorityOrder;
  }
}
