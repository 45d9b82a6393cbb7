package oracle.ias.cache.commx;

import oracle.ias.cache.BitMap;

/**
 * Result of a multicast: the positions expected to reply and the view id.
 */
public interface ReplyInfo
{
  public BitMap getBitMap();

  public int getViewId();
}
