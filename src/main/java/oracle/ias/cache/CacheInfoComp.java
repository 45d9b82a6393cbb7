package oracle.ias.cache;

import java.util.Comparator;

/**
 * Orders CacheObjectInfo rows by one column of the CacheWatchUtil object
 * list (a CacheWatchUtil.SORTBY_* value).
 */
class CacheInfoComp implements Comparator
{
  private int sortBy;

  /**
   * @param sortBy the column to sort by
   */
  CacheInfoComp( int sortBy )
  {
    this.sortBy = sortBy;
  }

  public int compare( Object o1, Object o2 )
  {
    CacheObjectInfo a = (CacheObjectInfo) o1;
    CacheObjectInfo b = (CacheObjectInfo) o2;
    switch (sortBy)
    {
      case CacheWatchUtil.SORTBY_REGION_:
        return compareText( a.region, b.region );
      case CacheWatchUtil.SORTBY_NAME_:
        return compareText( a.name, b.name );
      case CacheWatchUtil.SORTBY_GROUP_:
        return compareText( a.group, b.group );
      case CacheWatchUtil.SORTBY_TYPE_:
        return compareText( a.type, b.type );
      case CacheWatchUtil.SORTBY_VALID_:
        // Boolean.compare puts false before true, so invalid rows come first.
        return Boolean.compare( a.valid, b.valid );
      case CacheWatchUtil.SORTBY_REFCOUNT_:
        return Integer.compare( a.refcount, b.refcount );
      case CacheWatchUtil.SORTBY_ACCESSES_:
        return Integer.compare( a.accesses, b.accesses );
      case CacheWatchUtil.SORTBY_EXPIRED_:
        // The expiry is compared by its text, character by character.
        return compareText( a.expire, b.expire );
      case CacheWatchUtil.SORTBY_LOCK_:
        return compareText( a.ownerInfo, b.ownerInfo );
      default:
        // an unknown column keeps the order
        return 0;
    }
  }

  /**
   * Compares the text of two values; null reads as "null".
   */
  private static int compareText( Object a, Object b )
  {
    // Null compares as the text "null", so it sorts among other text rather than first.
    return String.valueOf( a ).compareTo( String.valueOf( b ) );
  }
}
