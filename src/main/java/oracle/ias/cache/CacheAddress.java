package oracle.ias.cache;

import java.io.Serializable;
import java.net.InetAddress;

import oracle.ias.cache.commx.NetworkAddress;
import oracle.ias.cache.group.Address;

/**
 * This class wraps the address for a cache.
 * <UL>
 * <LI>It has methods for comparing CacheAddresses.</LI>
 * <LI>It provides a String form of the address.</LI>
 * <LI>Its instances can be used as parameters to other methods.</LI>
 * </UL>
 * Instances of this class will be returned when an Iterator is set up on the List of members of a group
 * such as a NamedCache cluster or the whole Cache cluster.
 * The position and the original-ness of the address has no bearing on the comparison of two CacheAddresses.
 */
public class CacheAddress implements Serializable 
{
  /**
   * Fixed so that serialized addresses stay readable as long as this value is unchanged.
   */
  static final long serialVersionUID = 6964399405782999165L; 
  
  Address addr;
  /**
   * When set, getMemberID returns this in place of the address tag.
   */
  Serializable rawMemberId_ = null;

  /**
   * Creates a CacheAddress.<br>
   * Utility method to create a CacheAddress based on the IP address and port nummber.
   * The position and isOriginal information is not used in the comparison process.
   * 
   * @param host IP address
   * @param port Port number on which the cache is listening
   * @param pos position number to be associated with this address
   */
  public CacheAddress(InetAddress host, int port, int pos)
  {
    addr = new Address(host, port, pos);
  }

  /**
   * Creates a CacheAddress.<br>
   * Utility method to create a CacheAddress based on the IP address and port nummber.
   * The position and isOriginal information is not used in the comparison process.
   * 
   * @param host IP address in String form
   * @param port Port number on which the cache is listening
   * @param pos position number to be associated with this address
   */
  public CacheAddress(String host, int port, int pos)
  {
    InetAddress inaHost = null;
    try
    {
      // A host that cannot be resolved is ignored, and the Address is built with a null
      // InetAddress.
      inaHost = InetAddress.getByName(host);
    } catch (Exception e)
    {
    }
    
    addr = new Address(inaHost, port, pos);
  }

  /**
   * Creates a CacheAddress.<br>
   * This is a utility method to create a CacheAddress based on the IP address and port nummber.
   * The position and isOriginal information is not used in the comparison process.
   * 
   * @param host IP address
   * @param port Port number on which the cache is listening
   */
  public CacheAddress(InetAddress host, int port)
  {
    addr = new Address(host, port);
  }

  /**
   * Creates a CacheAddress based on an instance of the internal Address class.<br>
   * This method should only be used by the Cache class to create CacheAddress instances
   * that it returns.
   * @param addr internal instance of Adress that is not useful to general users of the cache.
   */
  CacheAddress(Address addr)
  {
    this.addr = addr;
  }

  /**
   * Creates a CacheAddress based on an instance of the internal NetworkAddress class.<br>
   * This method should only be used by the Cache class to create CacheAddress instances
   * that it returns.
   * @param netAddr NetworkAddress that is not useful to general users of the cache.
   */
  CacheAddress(NetworkAddress netAddr)
  {
    try 
    {
      // If the lookup or the cast throws, addr stays null and rawMemberId_ may stay null. Methods
      // that delegate to addr would then throw NullPointerException.
      addr = new Address(InetAddress.getByName(netAddr.getIPString()),
                         netAddr.getPort(), netAddr.isOriginal(),
                         netAddr.getPosition(), netAddr.getTag());
      rawMemberId_ = (Serializable)netAddr.getMemberID();
    }
    catch (Exception e)
    {
      
    }
  }

  Address getAddress()
  {
    return addr;
  }

  /**
   * This returns a unique String identification of a CacheAddress.<br>
   * This string can be stored for later use. For example the Node's configuration information
   * using a Port number of 4200 can be stored as 203.0.113.95:4200.<br>
   * This format can be used to create other instances of CacheAddress.
   */
  public String getString()
  {
    return addr.getString();
  }

  /**
   * Performs the address identity comparison and compares ports.
   * The position and the original-ness of the address has no bearing in the comparison
   * process.
   * @param obj the Object to be compared with
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof CacheAddress == false)
      return false;

    Address addr2 = ((CacheAddress)obj).getAddress();

    boolean isEqual;

    // If the MemberID field in address is set use it for comparison,
    // else fall back to the address compare logic.
    if (addr.getMemberID() != null)
    {
      isEqual = addr.getMemberID().equals(addr2.getMemberID());
    }
    else
    {
      isEqual = addr.equals(addr2);
    }
    return isEqual;
  }

  public int hashCode()
  {
    if (addr.getMemberID() != null)
      return addr.getMemberID().hashCode();
    return addr.hashCode();
  }

  /**
   * This is a shortcut method for comparing the IP and port combination for a CacheAddress
   * @param host the IP address
   * @param port the port on the host
   */
  public boolean equals(InetAddress host, int port)
  {
    // Compares host and port only. Position and original-ness are ignored.
    return addr.equals(host, port);
  }

  public boolean isOriginal()
  {
    return addr.isOriginal();
  }

  public String toString()
  {
    return addr.toString();
  }

  public String getIPString()
  {
    return addr.getIPString();
  }

  public int getPort()
  {
    return addr.getPort();
  }

  public int getPosition()
  {
    return addr.getPosition();
  }

  /**
   * @return member id
   */
  public Serializable getMemberID()
  {
    Serializable memberID = null;
    // rawMemberId_ from a NetworkAddress takes precedence. Otherwise the address tag serves as the
    // member id.
    if ( rawMemberId_ == null )
      memberID = addr.getTag();
    else 
      memberID = rawMemberId_;
    return memberID;
  }

}
