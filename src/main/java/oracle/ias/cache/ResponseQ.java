package oracle.ias.cache;

/**
 * The <code>ResponseQ</code> is a pool of <code>Response</code> objects, 
 * used to suspend requesting threads pending requests being serviced.
 * <p>
 * This class implements a pool of response objects, and records message
 * request responses. Each message request can have a number of responses
 * pending.
 */
class ResponseQ
{
  static final int ALLOC_SIZE = 16;

  CacheCtx cacheCtx;
  // Response list 
  Response[] rList;
  // Head of free response objects
  Response freelist;
  // list size
  private int size_;

  // constructor for response manager
  ResponseQ(CacheCtx cacheCtx)
  {
    // start with ALLOC_SIZE response objects
    this.cacheCtx = cacheCtx;
    growResponseList(ALLOC_SIZE);
  }

  // Get a response object from the free pool.
  synchronized Response getRespSlot(boolean singleReply)
  {
    // if there are no resources available, grow the list
    if (freelist == null)
    {
      // Grows by 16, for example 16 -> 32. The new slots become the whole free list.
      growResponseList(rList.length + ALLOC_SIZE);
    }
    // remove response from head of the freelist
    Response resp = freelist;
    // The response stays in rList, so its index remains the id used to route replies.
    freelist = freelist.next;
    resp.singleReply = singleReply;
    // size_ counts the slots handed out and not yet freed.
    size_ += 1;
    return resp;
  }

  synchronized void freeRespSlot(int id)
  {
    // free() bumps the version before the slot rejoins the pool, so late replies for it are
    // ignored.
    Response resp = rList[id];
    resp.free();
    resp.next = freelist;
    freelist = resp;
    size_ -= 1;
  }

  // record responses to requests, returns true if from the latest transaction
  boolean record(long id, int bmid, int status, byte[] exception, 
      String cacheName, String qual)
  {
    // The high 32 bits hold the slot index and the low 32 the version; the int cast keeps the low
    // half. Slot 3 at version 7 is (3L << 32) | 7.
    return rList[(int)(id >> 32)].recordResponse(bmid, status,
        (int)(id & ~0L), exception, cacheName, qual);
  }

  boolean awaitOwnership(long id, int bmid, boolean lastResponse, int status)
  {
    return rList[(int)(id >> 32)].awaitOwnership(bmid, lastResponse, 
        (int)(id & ~0L), status);
  }

  // Save the first search response.
  void saveSearch(long id, Object retObj)
  {
    rList[(int)(id >> 32)].saveSearch((int)(id & ~0L), retObj);
  }

  // Save the subsequent search responses.
  void saveSearchList(long id, int bitid, Object retObj, int objType)
  {
    rList[(int)(id >> 32)].saveSearchList((int)(id & ~0L), bitid, retObj,
        objType);
  }

  void setParticipants(long id, BitMap pmap, int viewId)
  {
    rList[(int)(id >> 32)].setParticipants((int)(id & ~0L), pmap, viewId);
  }

  // this is called when a view change occurs
  synchronized void resetParticipants(BitMap pmap, int viewId)
  {
    // Free slots are skipped because free() sets their participants to null.
    for (int i = 0; i < rList.length; i++)
    {
      Response resp = rList[i];
      if (resp == null || resp.participants == null)
      {
        continue;
      }
      resp.resetPmap(pmap, viewId);
    }
  }

  // Grow the Response list to newLen entries; the new entries become the
  // free list.
  private synchronized void growResponseList(int newLen)
  {
    // Array of new Response Objects
    Response[] tResponses;
    int start = 0, oldLen = 0;

    tResponses = new Response[newLen];

    // if the existing array exists, make copy of existing array
    if (rList != null)
    {
      oldLen = rList.length;
      for (int i = 0; i < rList.length; i++)
      {
        tResponses[i] = rList[i];
      }
      start = rList.length;
    }
    // Create new response objects from the point where it previously
    // left off upto the new size
    tResponses[start] = new Response(start, cacheCtx);
    tResponses[start].id = start;
    start++;
    for (int i = start; i < tResponses.length; i++)
    {
      tResponses[i] = new Response(i, cacheCtx);
      tResponses[i].id = i;
      tResponses[i - 1].next = tResponses[i];
    }
    // The head is the first new slot, oldLen, and each new slot links to the next one.
    freelist = tResponses[oldLen];
    rList = tResponses;
  }

  int getSize()
  {
    return size_;
  }
}
