package oracle.ias.cache;

/**
 * The capacity policy used when none is named. The caller offers objects
 * band by band from the lowest priority up; of those, an object is chosen
 * when its priority is below the average, or when it has been used no more
 * often than the average object.
 */
class DefaultPolicy extends CapacityPolicy
{
  /**
   * @return true if the object is to be removed.
   */
  public boolean policy(Object cacheEntry, AggregateStatus status, long memCap, Object param)
    throws CacheException
  {
    // No statistics gathered yet: nothing to compare with, any object may go.
    if (status == null || status.getObjectCount() == 0)
    {
      return true;
    }

    ObjectStatus stat = getStatus(cacheEntry);
    // Priority must be strictly below average. An access count equal to the average is enough for
    // the object to be chosen.
    return stat.priority < status.getPriority(AggregateStatus.AVG)
      || stat.accessCount <= status.getAccessCount(AggregateStatus.AVG);
  }
}
