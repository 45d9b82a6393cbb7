package oracle.ias.cache;

/**
 * <code>RegionTable</code> is the cache of region contexts, indexed by the
 * regions full pathname.
 */
class RegionTable
{
  /**
   * There are 13 buckets. Each starts with 10 slots and grows by 10 at a time.
   */
  static final int BUCKCNT = 13;
  static final int BUCKLENGTH = 10;

  // table of cache contexts
  String[][] regionTable = new String[BUCKCNT][BUCKLENGTH];
  CacheCtx[][] ctxTable = new CacheCtx[BUCKCNT][BUCKLENGTH];

  // list of cache contexts, the default context first
  CacheCtx[] ctxList;
  CacheCtx defaultCtx;
  int[] maxSize = new int[BUCKCNT];
  int[] currSize = new int[BUCKCNT];

  RegionTable()
  {
    ctxList = new CacheCtx[0];
    for (int i = 0; i < BUCKCNT; i++)
    {
      maxSize[i] = BUCKLENGTH;
      currSize[i] = 0;
    }
  }

  // search for given name
  CacheCtx getCtx(String name)
  {
    // only the top level directory matters
    int end = name.indexOf("/");
    // With no slash, or a slash at index 0, the whole name is used. "a/b" looks up "a", while "/a"
    // looks up "/a".
    if (end <= 0)
    {
      end = name.length();
    }
    name = name.substring(0, end);

    // hashName never returns a negative value, so the bucket is always 0..12.
    int buckNum = hashName(name) % BUCKCNT;
    String[] curRegion = regionTable[buckNum];
    for (int i = 0; i < currSize[buckNum]; i++)
    {
      if (name.equals(curRegion[i]))
      {
        return ctxTable[buckNum][i];
      }
    }

    return null;
  }

  // return the list of all cache contexts
  CacheCtx[] getCtxList()
  {
    return ctxList;
  }

  // set the default context
  void setDefaultCtx(CacheCtx inCtx)
  {
    defaultCtx = inCtx;
    // Rebuilt so that entry 0 of the list is the new default.
    ctxList = buildCtxList();
  }

  // Add a new region and its cache context.
  synchronized void setCtx(String name, CacheCtx inCtx)
  {
    // Find an empty slot.
    int buckNum = hashName(name) % BUCKCNT;

    // If there is an empty slot, reuse it, else allocate a new position.
    int i = currSize[buckNum];
    // Reuses the first cleared slot below currSize; otherwise appends at currSize.
    for (int j = 0; j < currSize[buckNum]; j++)
    {
      if (regionTable[buckNum][j] == null)
      {
        i = j;
        break;
      }
    }

    if (i >= currSize[buckNum])
    {
      // The bucket grows as soon as currSize reaches capacity, so slot currSize always exists on
      // the next append.
      currSize[buckNum]++;
      // Check, if we need to grow this bucket.
      if (currSize[buckNum] == maxSize[buckNum])
      {
        growBucket(buckNum);
      }
    }

    regionTable[buckNum][i] = new String(name);
    ctxTable[buckNum][i] = inCtx;
    // A new array is built on every change rather than the old one being edited, so a list already
    // returned by getCtxList stays as it was.
    ctxList = buildCtxList(); // build context list
  }

  // Remove a region from the region table.
  synchronized CacheCtx removeCtx(String name)
  {
    boolean directoryRegion = false;

    // only the top level directory matters
    int end = name.indexOf("/") - 1;
    // Because of the -1, the slot is cleared only when the first slash is missing or at index 0 or
    // 1. Other names just return their context and stay in the table.
    if (end <= 0)
    {
      directoryRegion = true;
      end = name.length();
    }

    CacheCtx tctx = null;

    // Hash and locate bucket.
    int buckNum = hashName(name.substring(0, end)) % BUCKCNT;

    // Linear search for the regionName in bucket.
    int i=0;
    for (i = 0; i < currSize[buckNum]; i++)
    {
      if (name.equals(regionTable[buckNum][i]))
      {
        tctx = ctxTable[buckNum][i];
        if (directoryRegion)
        {
          regionTable[buckNum][i] = null;
          ctxTable[buckNum][i] = null;

          // If last position in buckets, then reduce currSize.
          if (currSize[buckNum] == (i + 1))
          {
            // Drops trailing cleared slots so currSize ends just past the last used slot. The j >=
            // 0 test stops at an empty bucket.
            int j = i;
            while (j >= 0 && regionTable[buckNum][j] == null)
            {
              j--;
              currSize[buckNum]--;
            }
          }
        }
        break;
      }
    }
    if (directoryRegion)
    {
      ctxList = buildCtxList(); // build context list
    }

    return tctx;
  }

  // grow a bucket
  private void growBucket(int buckNum)
  {
    // Capacity grows 10 -> 20 -> 30.
    int newSize = maxSize[buckNum] + BUCKLENGTH;

    String[] tmpRegionTab = (String[]) new String[newSize];
    CacheCtx[] tmpCtxTab = (CacheCtx[]) new CacheCtx[newSize];

    for (int i = 0; i < maxSize[buckNum]; i++)
    {
      tmpRegionTab[i] = regionTable[buckNum][i];
      tmpCtxTab[i] = ctxTable[buckNum][i];
    }

    regionTable[buckNum] = tmpRegionTab;
    ctxTable[buckNum] = tmpCtxTab;
    maxSize[buckNum] = newSize;
  }

  // build the list of currently active cache contexts
  private CacheCtx[] buildCtxList()
  {
    int cnt = 0;
    int idx = 1;
    for (int i = 0; i < BUCKCNT; i++)
    {
      cnt += currSize[i];
    }
    // Sized by currSize, which counts cleared slots, so the tail can hold nulls. Entry 0 is null
    // until setDefaultCtx is called.
    CacheCtx[] ctxList = new CacheCtx[cnt + 1];
    ctxList[0] = defaultCtx;
    for (int i = 0; i < BUCKCNT; i++)
    {
      for (int j = 0; j < currSize[i]; j++)
      {
        if (ctxTable[i][j] != null)
        {
          ctxList[idx++] = ctxTable[i][j];
        }
      }
    }
    return ctxList;
  }

  // returns a non-negative hash of a key
  private int hashName(Object key)
  {
    // ensuring this will be positive by masking sign bit
    return key.hashCode() & 0x7fffffff;
  }
}
