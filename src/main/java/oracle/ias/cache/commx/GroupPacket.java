package oracle.ias.cache.commx;

import java.io.Serializable;

/**
 * Data packet received from the group.
 */
public interface GroupPacket
{
  public Serializable getMessage() throws GroupException;

  public NetworkAddress getSourceAddress();

  public boolean isFromMyself();

  /**
   * @return the receipt tracker to hand to Channel.hasReceivedAll
   */
  public Object getReceiptTracker();

  public int getVid();

  public String getAttachedFileName();
}
