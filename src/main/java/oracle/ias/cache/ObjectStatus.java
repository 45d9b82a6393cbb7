package oracle.ias.cache;

/**
 * Statistics of one cached object, kept in its slot. The aggregate
 * statistics of groups and regions (AggregateStatus) are built from these.
 */
public class ObjectStatus
{
  int  priority;
  int  accessCount;
  long size;        // bytes in memory
  long fileSize;    // bytes on disk
  long lastAccess;
  long loadTime;    // milliseconds the load took
  long createTime;

  /**
   * A new slot starts with every statistic at zero, the same as a freed one.
   */
  ObjectStatus()
  {
    reset();
  }

  /**
   * Clears the statistics when the slot is freed.
   */
  void reset()
  {
    priority = 0;
    accessCount = 0;
    size = 0;
    fileSize = 0;
    lastAccess = 0;
    loadTime = 0;
    createTime = 0;
  }

  /**
   * Copies these statistics into the given object.
   */
  void clone(ObjectStatus other)
  {
    // Copies into an existing object, so the caller can reuse one instance. A field added to this
    // class must be copied here too.
    other.priority = priority;
    other.accessCount = accessCount;
    other.size = size;
    other.fileSize = fileSize;
    other.lastAccess = lastAccess;
    other.loadTime = loadTime;
    other.createTime = createTime;
  }

  public String toString()
  {
    return "priority=" + priority + " accessCount=" + accessCount +
           " size=" + size + " fileSize=" + fileSize +
           " lastAccess=" + lastAccess + " loadTime=" + loadTime +
           " createTime=" + createTime;
  }
}
