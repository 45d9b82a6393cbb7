/*
 * Read-only address of a group member, returned by providers and built by
 * GroupCommunication.createAddress.
 */
package oracle.ias.cache.commx;

import java.io.Serializable;

/**
 * Address of a group member.
 */
public interface NetworkAddress
{
  public String getHostName();

  public int getPort();

  public String getIPString();

  public String getString();

  public String getFullyQualifiedHostName();

  public String getCacheName();

  public String getUserDefinedId();

  public int getPosition();

  public Serializable getTag();

  /**
   * Address returns null here, so its callers compare addresses by IP and port through equals.
   */
  public Object getMemberID();

  public boolean isOriginal();

  public int getPriorityOrder();

  public long getUid();
}
