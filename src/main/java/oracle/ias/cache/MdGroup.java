package oracle.ias.cache;

import java.util.Hashtable;

class MdGroup
{
  /**
   * parent's name
   */
  String parent;

  /**
   * array where child's IDs are stored for groups
   */
  Child[] children;

  /**
   * Bitmap to get a free child ID
   */
  BitMap childFreeMap;

  /**
   * number of kids under it
   */
  int kidCount;

  /**
   * default invalidate interval for group
   */
  long ttlDefaultInterval;

  /**
   * object lock table
   */
  Hashtable lockTable = null;

  /**
   * Aggregate status of group object
   */
  AggregateStatus aggStatus;

  /**
   * Aggregate status of objects on disk
   */
  AggregateStatus aggDiskStatus;

  /**
   * Region count object contains region information
   */
  RegionCount[] regionCount = null;

  /**
   * Both aggregate status objects are made eagerly so callers never find them null; lockTable and
   * regionCount stay null until set.
   */
  public MdGroup()
  {
    aggStatus = new AggregateStatus();
    aggDiskStatus = new AggregateStatus();
  }

  /**
   * Only parent, child count and the default ttl are shown; children, maps and status are left
   * out.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append(" Parent=");
    sb.append( parent );
    sb.append(" KidCount=");
    sb.append( kidCount );
    sb.append(" DefaultTtlInterval=");
    sb.append( ttlDefaultInterval );

    return( sb.toString() );
  }
}
