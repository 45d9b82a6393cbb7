package oracle.ias.cache;

public class AggregateStatus
{
  // These slots are used in the priority, accessCount, size, 
  // lastAccess, loadTime and createTime arrays.  
  public static final int LOW = 0;
  public static final int AVG = 1;
  public static final int HIGH = 2;

  // size of the arrays
  private static final int ARRSIZE = 3;

  // these fields hold the pass in which we are gathering data
  // and the number of groups that need to report data in the current pass.
  int pass;
  int groupsToDo;

  // We track the count of objects in the totals.
  int objCount;

  // the data fields.
  // priority[]    - The priority of the objects
  // accessCount[] - the number of accesses to the objects
  // size[]        - the size of the objects
  // lastAccess[]  - the last time the cache obj was accessed
  // loadTime[]    - the load time of the cache obj
  // createTime[]  - the time the cache obj was created
  long priority[];
  long accessCount[];
  long size[];
  long lastAccess[];
  long loadTime[];
  long createTime[];

  AggregateStatus newStats;
  AggregateStatus next;
  AggregateStatus diskStatus;

  /**
   * All six arrays must exist before clear() runs, because reset() writes into every slot.
   */
  AggregateStatus()
  {
    priority = new long[ARRSIZE];
    accessCount = new long[ARRSIZE];
    size = new long[ARRSIZE];
    lastAccess = new long[ARRSIZE];
    loadTime = new long[ARRSIZE];
    createTime = new long[ARRSIZE];

    clear();
  }

  /**
   * Each getter takes LOW, AVG or HIGH. Any other type returns -1 instead of throwing.
   */
  public long getPriority(int type)
  {
    if (type >= ARRSIZE || type < 0)
      return -1;
    else 
      return priority[type];
  }

  public long getAccessCount(int type)
  {
    if (type >= ARRSIZE || type < 0)
      return -1;
    else 
      return accessCount[type];
  }

  public long getSize(int type)
  {
    if (type >= ARRSIZE || type < 0)
      return -1;
    else 
      return size[type];
  }

  public long getLastAccessTime(int type)
  {
    if (type >= ARRSIZE || type < 0)
      return -1;
    else 
      return lastAccess[type];
  }

  public long getLoadTime(int type)
  {
    if (type >= ARRSIZE || type < 0)
      return -1;
    else 
      return loadTime[type];
  }

  public long getCreateTime(int type)
  {
    if (type >= ARRSIZE || type < 0)
      return -1;
    else 
      return createTime[type];
  }

  public int getObjectCount()
  {
    return objCount;
  }

  public AggregateStatus getDiskStatus()
  {
    return diskStatus;
  }

  void setDiskStatus(AggregateStatus diskStatus)
  {
    this.diskStatus = diskStatus;
  }

  /**
   * Created on first use and then reused, so repeated calls return the same instance until
   * newStats is cleared.
   */
  AggregateStatus getNewStats()
  {
    if (newStats == null)
      newStats = new AggregateStatus();
    return newStats;
  }

  /**
   * clear() is reset() plus unlinking next. reset() on its own keeps the next link.
   */
  void clear()
  {
    reset();
    next = null;
  }

  void reset()
  {
    objCount = 0;
    pass = 0;
    groupsToDo = 0;
    
    // Every LOW slot starts at Long.MAX_VALUE, so any real value is at or below it. Only
    // priority's HIGH slot starts at Long.MIN_VALUE, which allows negative priorities. The other
    // HIGH slots and all AVG slots start at 0.
    priority[0] = Long.MAX_VALUE;
    priority[1] = 0;
    priority[2] = Long.MIN_VALUE;

    accessCount[0] = Long.MAX_VALUE;
    accessCount[1] = 0;
    accessCount[2] = 0;

    size[0] = Long.MAX_VALUE;
    size[1] = 0;
    size[2] = 0;

    lastAccess[0] = Long.MAX_VALUE;
    lastAccess[1] = 0;
    lastAccess[2] = 0;

    loadTime[0] = Long.MAX_VALUE;
    loadTime[1] = 0;
    loadTime[2] = 0;

    createTime[0] = Long.MAX_VALUE;
    createTime[1] = 0;
    createTime[2] = 0;

    // reset() also drops the disk status, so it has to be set again after every reset.
    diskStatus = null;
  }

  /**
   * Copies into the given object, whose arrays must already hold ARRSIZE slots. groupsToDo, next,
   * newStats and diskStatus are not copied.
   */
  void clone(AggregateStatus stats)
  {
    stats.objCount = objCount;
    stats.pass = pass;

    System.arraycopy(priority, 0, stats.priority, 0, ARRSIZE);
    System.arraycopy(accessCount, 0, stats.accessCount, 0, ARRSIZE);
    System.arraycopy(size, 0, stats.size, 0, ARRSIZE);
    System.arraycopy(lastAccess, 0, stats.lastAccess, 0, ARRSIZE);
    System.arraycopy(loadTime, 0, stats.loadTime, 0, ARRSIZE);
    System.arraycopy(createTime, 0, stats.createTime, 0, ARRSIZE);
  }

  public String toString()
  {
    return "Pass " + pass + " count " + objCount +
           "\nPriority " + priority[0] + " " + priority[1] + " " + priority[2] +
           "\nAccessCount " + accessCount[0] + " " + accessCount[1] + " " + accessCount[2] +
           "\nSize " + size[0] + " " + size[1] + " " + size[2] +
           "\nLastAccess " + lastAccess[0] + " " + lastAccess[1] + " " + lastAccess[2] +
           "\nLoadTime " + loadTime[0] + " " + loadTime[1] + " " + loadTime[2] + 
           "\nCreateTime " + createTime[0] + " " + createTime[1] + " " + createTime[2];
  }
}
