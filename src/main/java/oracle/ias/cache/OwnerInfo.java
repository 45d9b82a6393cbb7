package oracle.ias.cache;

/**
 * Ownership (lock) record of a synchronized object or region, shared by the
 * slots it covers.
 * state: 0 = not owned by this cache, 1 = owned and held by lockHolder,
 * 2 = request pending, 3 = owned by this cache but free.
 */
class OwnerInfo
{
  Mdslot       slot;          // slot that owns this record
  CacheHandle  lockHolder;    // local handle holding or requesting the lock
  int          lockWaiters;   // local threads waiting in Bucket.getLock
  int          localCount;    // local hand-overs while remoteWaiter waits
  Task         remoteWaiter;  // request of another cache waiting for the lock
  ResponseList respList;      // responses to updates made under the lock
  boolean      retry;
  int          state;

  OwnerInfo(Mdslot slot)
  {
    this.slot = slot;
    // A new record starts as not owned by this cache (state 0).
    state = 0;
  }

  /**
   * Keeps a pending response; releasing the ownership waits for them.
   */
  synchronized void addResponse(Response r)
  {
    // The list is created on the first response, so a record with no updates under the lock
    // carries none. Being synchronized keeps two callers from each creating a list.
    if (respList == null)
    {
      respList = new ResponseList();
    }
    respList.addToReplyList(r);
  }

  public String toString()
  {
    return "state=" + state + " holder=" + lockHolder +
           " waiters=" + lockWaiters + " remoteWaiter=" + remoteWaiter;
  }
}
