package oracle.ias.cache;

import java.util.Vector;

/**
 * Outstanding responses of asynchronous requests (of a handle, or of an
 * ownership). Each response goes back to its ResponseQ once it is complete
 * or cancelled. A response is freed only by the call that removes it from
 * the list.
 */
class ResponseList
{
  private Vector list = new Vector();

  void addToReplyList(Response r)
  {
    list.addElement(r);
  }

  /**
   * Waits for all the responses, timeout milliseconds in all (a negative
   * timeout waits as long as Response.waitFor does). Completed responses are
   * freed; on an error or timeout the others stay in the list.
   */
  void waitForAll(int timeout)
    throws ResponseFailedException, InvalidObjectException, TimeoutException,
           InterruptedException
  {
    // One deadline for the whole list, so each later response gets only the time left over.
    long endTime = System.currentTimeMillis() + timeout;

    while (!list.isEmpty())
    {
      Response r = (Response) list.firstElement();
      int wait = timeout;
      if (timeout >= 0)
      {
        // what is left; 0 still accepts a response that is already complete
        wait = (int) Math.max(0, endTime - System.currentTimeMillis());
      }
      r.waitFor(wait);
      // The response is freed only when this call removed it, so it is never freed twice.
      if (list.removeElement(r))
      {
        free(r);
      }
    }
  }

  /**
   * Gives up on all the responses.
   */
  void cancelAll()
  {
    // Works on a snapshot, so elements can be removed while iterating.
    Object[] all = list.toArray();
    for (int i = 0; i < all.length; i++)
    {
      if (list.removeElement(all[i]))
      {
        free((Response) all[i]);
      }
    }
  }

  private void free(Response r)
  {
    r.cacheCtx.getResponseQ().freeRespSlot(r.id);
  }
}
