package oracle.ias.cache;

/**
 * State of a list load (CacheAccess.loadList): the names asked for, the
 * slots that need loading (filled from index 0, null after the last one)
 * and the slot the CacheListLoader is working on.
 */
class ListLoadInfo
{
  /**
   * Loader of the pass that finishes a batch: the value is the one the
   * CacheListLoader saved in the slot, passed in as the load argument.
   */
  private static final CacheLoader SAVED = new CacheLoader()
  {
    public Object load(Object cacheEntry, Object param)
    {
      // Returns its argument unchanged as the loaded value.
      return param;
    }
  };

  Object[]    loadList;
  Mdslot[]    slotList;
  boolean     loadFromList;   // slots are now finished one by one
  CacheLoader listLoader;     // loader used when a slot is finished
  int         current;
  private int nextSlot;       // slot getNext returns next

  ListLoadInfo(Object[] list, CacheHandle handle)
  {
    loadList = list;
    // One slot entry per name asked for.
    slotList = new Mdslot[list.length];
    loadFromList = false;
    listLoader = SAVED;         // replaced by each slot's loader if not batched
    current = 0;
    nextSlot = 0;
  }

  /**
   * Makes the next slot of the list the current one and returns its name;
   * null when no slot is left.
   */
  Object getNext()
  {
    // Stops at the end of the array or at the first null, since slots are filled from index 0.
    if (nextSlot >= slotList.length || slotList[nextSlot] == null)
    {
      return null;
    }
    // current becomes the slot returned, and nextSlot moves past it.
    current = nextSlot++;
    return slotList[current].name;
  }

  void setCurrent(int i)
  {
    current = i;
  }
}
