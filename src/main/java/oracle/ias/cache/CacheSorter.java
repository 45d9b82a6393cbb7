package oracle.ias.cache;

import java.util.Collections;
import java.util.Vector;

/**
 * Sorts the rows of the CacheWatchUtil object list.
 */
class CacheSorter
{
  /**
   * Sorts v in place.
   *
   * @param v    rows (CacheObjectInfo)
   * @param comp the column order
   */
  static void sort( Vector v, CacheInfoComp comp )
  {
    // Collections.sort is stable, so equal rows keep their relative order.
    Collections.sort( v, comp );
  }
}
