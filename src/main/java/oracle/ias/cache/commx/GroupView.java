package oracle.ias.cache.commx;

import java.util.Vector;

import oracle.ias.cache.BitMap;

/**
 * Membership view of a group.
 */
public interface GroupView
{
  public int getVid();

  /**
   * @return the NetworkAddress of every member
   */
  public Vector getMembers();

  public int size();

  /**
   * @return the members' positions as set bits
   */
  public BitMap getBitMap();

  public boolean hasTag( String tag, Object memberId );
}
