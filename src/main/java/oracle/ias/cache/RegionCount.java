/*
 * Tracks, for one region id, how many objects and bytes sit in memory and on disk against set
 * limits. Callers add entries with incNcheck or incDiskNcheck, which raise the totals and report
 * whether a limit is now exceeded, and remove them with dec or diskDec; check re-tests without
 * changing anything. A limit of zero or less turns that test off. Methods that change or test
 * state lock the instance; getters do not.
 */
package oracle.ias.cache;

/**
 * <code>RegionCount</code> used to keep track the obj count and size for
 * respective regions.
 */
class RegionCount
{
  long objid;
  int count, max;
  long maxSize, size;
  int diskCount, diskMax;
  long diskMaxSize, diskSize;

  RegionCount(long objid, int inMemNcnt, long inMemNsize,
      int onDiskNcnt, long onDiskNsize)
  {
    this.objid = objid;
    this.count = 0;
    this.size = 0;

    this.max = inMemNcnt;
    this.maxSize = inMemNsize;

    this.diskCount = 0;
    this.diskSize = 0;

    this.diskMax = onDiskNcnt;
    this.diskMaxSize = onDiskNsize;
  }

  /**
   * Counts first, then tests, so the totals stay raised even when true is returned; with max 10
   * and count 10, count becomes 11 and the result is true.
   */
  synchronized boolean incNcheck(long inc)
  {
    count++;
    size += inc;
    if ((max > 0 && count > max) || (maxSize > 0 && size > maxSize))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * The flag picks the disk totals or the memory totals; the private helpers run under this lock.
   */
  synchronized boolean check(boolean ondiskcheck)
  {
    if (ondiskcheck)
    {
      return diskCheck();
    }
    else
    {
      return check();
    }
  }

  private boolean check()
  {
    if ((max > 0 && count > max) || (maxSize > 0 && size > maxSize))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Nothing stops the totals at zero, so unmatched calls make them negative.
   */
  synchronized void dec(long dec)
  {
    count--;
    size -= dec;
  }

  long getId()
  {
    return objid;
  }

  int getCount()
  {
    return count;
  }

  int getMax()
  {
    return max;
  }

  long getMaxSize()
  {
    return maxSize;
  }

  long getsize()
  {
    return size;
  }

  /**
   * Only the limit changes; lowering it below the current count makes check return true at once.
   */
  synchronized void resetMax(int max)
  {
    this.max = max;
  }

  synchronized void resetSize(long size)
  {
    this.maxSize = size;
  }

  synchronized boolean incDiskNcheck(long diskinc)
  {
    diskCount++;
    diskSize += diskinc;
    if ((diskMax > 0 && diskCount > diskMax) || (diskMaxSize > 0 && diskSize > diskMaxSize))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private boolean diskCheck()
  {
    if ((diskMax > 0 && diskCount > diskMax) || (diskMaxSize > 0 && diskSize > diskMaxSize))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  synchronized void diskDec(long dec)
  {
    diskCount--;
    diskSize -= dec;
  }

  int getDiskCount()
  {
    return diskCount;
  }

  int getDiskMax()
  {
    return diskMax;
  }

  long getDiskMaxSize()
  {
    return diskMaxSize;
  }

  long getDiskSize()
  {
    return diskSize;
  }

  synchronized void resetDiskMax(int max)
  {
    this.diskMax = max;
  }

  synchronized void resetDiskSize(long size)
  {
    this.diskMaxSize = size;
  }
}
