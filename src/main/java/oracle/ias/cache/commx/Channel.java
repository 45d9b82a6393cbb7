package oracle.ias.cache.commx;

import java.io.Serializable;

/**
 * Connection of a member to its group.
 */
public interface Channel
{
  public void close();

  public void send( NetworkAddress addr, Serializable msg ) throws GroupException;

  public void send( NetworkAddress addr, Serializable msg, long size ) throws GroupException;

  public void send( NetworkAddress addr, Serializable msg, long size, String name )
    throws GroupException;

  /**
   * The returned positions are the members expected to reply, so the caller can wait for them.
   */
  public ReplyInfo multicast( Serializable msg, long size ) throws GroupException;

  public ReplyInfo multicast( Serializable msg, int flag, long size, long wait )
    throws GroupException;

  public GroupView getView() throws GroupException;

  public NetworkAddress getLocalAddress();

  public int getGlobalPosition();

  public String getGlobalUid();

  public boolean isAlive( String uid );

  /**
   * @param seq receipt tracker of a received packet
   * @return true when every message sent before that packet has been received
   */
  public boolean hasReceivedAll( Object seq );
}
