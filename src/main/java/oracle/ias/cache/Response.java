package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>Response</code> class implements an object tracking the responses
 * to particular message requests. This class contains methods to track
 * responses, and to suspend and unsuspend a requesting thread during the
 * servicing of the request.
 */
class Response
{
  private static final String LOGGER_NAME = "oracle.ias.cache.Response";

  static final int UNKNOWN = 0; // request response status values
  static final int OK = 1;
  static final int FAILED = 2;
  static final int WAITING = 3;
  static final int NOTOWNER = 4;
  static final int REJECTED = 5;
  static final int INVALID = 6;
  static final int LOCKWAITER = 7;
  /**
   * Replies carry the version they were sent with. Bumping it in free() makes replies to an
   * earlier use of this slot fail the version tests.
   */
  int version = 0; // incremented each time this response is freed
  int id; // also index of this response in rList
  int viewId = 0;
  BitMap participants; // nodes servicing message request
  /** Object found by a search, or list of found objects. */
  Object retObj;
  int status; // status of request
  boolean singleReply;
  boolean replyReceived;
  boolean searchComplete;
  Response next; // link to next available response object
  byte[] exception;
  String cacheName, qual;
  boolean isList, isDisk, isStream;
  CacheCtx cacheCtx;


  // constructor for a response
  public Response(int id, CacheCtx cacheCtx)
  {
    this.id = id;
    next = null;
    retObj = null;
    singleReply = false;
    replyReceived = false;
    searchComplete = false;
    status = 0;
    participants = null;
    exception = null;
    this.cacheName = "";
    qual = null;
    isList = false;
    isDisk = false;
    isStream = false;
    this.cacheCtx = cacheCtx;
  }

  // Record the response from a participant. Upon last response, the thread is
  // restarted if it is waiting. If the response is tagged with an older version
  // (from the same id) then record response ignores the attempt.
  synchronized boolean recordResponse(int id, int status, int incomingVersion,
      byte[] except, String cacheName, String qual)
  {
    // A stale reply reports true, as handled, and changes nothing.
    if (incomingVersion != version)
    {
      return true;
    }

    replyReceived = true;
    // The first status is kept unless a later reply fails or carries an exception. In that case
    // the failure replaces it.
    if (this.status == UNKNOWN || status == FAILED || except != null)
    {
      this.status = status;
      this.exception = except;
      this.cacheName = cacheName;
      this.qual = qual;
    }
    // A single-reply request or any failure wakes the waiter without waiting for the other
    // participants.
    if (singleReply || status == FAILED)
    {
      wakeup();
      return true;
    }
    // Participants not yet set: the status above is already stored, but false tells the caller the
    // reply was not counted.
    if (participants == null)
    {
      return false;
    }
    // When the last outstanding bit clears, the request completes as OK.
    participants.clearBit(id);
    if (participants.isZero())
    {
      this.status = OK;
      wakeup();
    }
    return true;
  }

  // confirm ownership of requested range from cluster
  synchronized boolean awaitOwnership(int id, boolean lastResponse, 
      int incomingVersion, int status)
  {
    if (version != incomingVersion)
    {
      return true;
    }
    // The final response only marks a reply as received and does not wake the waiter.
    if (lastResponse)
    {
      replyReceived = true;
      return true;
    }
    // FAILED and INVALID are sticky. A later OK or LOCKWAITER never replaces them.
    if (status == FAILED || status == INVALID)
    {
      this.status = status;
    }
    else
    {
      if (status == OK || status == LOCKWAITER)
      {
        if (this.status != FAILED && this.status != INVALID)
        {
          this.status = status;
        }
      }
    }

    if (this.status == OK || this.status == FAILED || this.status == INVALID ||
      this.status == LOCKWAITER)
    {
      searchComplete = true;
      wakeup();
      return true;
    }
    if (participants == null)
    {
      return false;
    }
    participants.clearBit(id);
    if (participants.isZero())
    {
      this.status = OK;
      wakeup();
    }
    return true;
  }

  // save pointer to found object
  synchronized void saveSearch(long incomingVersion, Object retObj)
  {
    // The cast comes before the version test, so even a stale retObj must be an UpdateMessage.
    UpdateMessage msg = (UpdateMessage) retObj;
    if (incomingVersion != version)
    {
      // For these two object types updateObj is a file path. A stale reply's file is deleted
      // because nothing will read it.
      if (msg.objectType == 33554432L ||
          msg.objectType == 4096L)
      {
        File f = new File((String)msg.updateObj);
        f.delete();
      }
      return;
    }
    if (msg.objectType == 33554432L)
    {
      isStream = true;
    }
    if (msg.objectType == 4096L)
    {
      isDisk = true;
    }
    this.retObj = retObj;
    searchComplete = true;
    wakeup();
  }

  // save list of pointers to found objects
  synchronized void saveSearchList(long incomingVersion, int bitid, 
      Object retObj, int objType)
  {
    if (incomingVersion != version)
    {
      // The int is compared with long literals; both values fit in an int.
      if (objType == 33554432L || objType == 4096L)
      {
        File f = new File((String)retObj);
        f.delete();
      }
      return;
    }
    if (objType == 33554432L)
    {
      isStream = true;
    }
    if (objType == 4096L)
    {
      isDisk = true;
    }
    isList = true;
    // The first list reply creates the Vector. Adding to the list never wakes the waiter;
    // completion comes through the other calls.
    Vector v = (Vector) this.retObj;
    if (null == v)
    {
      v = new Vector();
      this.retObj = v;
    }
    v.addElement(retObj);
  }

  synchronized void setParticipants(long incomingVersion, BitMap pmap,
      int viewId)
  {
    if (incomingVersion != version)
    {
      return;
    }
    this.participants = pmap;
    this.viewId = viewId;
  }

  synchronized void resetPmap(BitMap pmap, int viewId)
  {
    // Applies only a newer view, and only while the request has not failed. Participants must be
    // non-null, and ResponseQ checks this before calling. Nodes missing from pmap are dropped, and
    // if none remain the request completes as OK.
    if (viewId > this.viewId && status != FAILED && status != INVALID)
    {
      participants.andMap(pmap);
      if (participants.isZero())
      {
        status = OK;
        wakeup();
      }
    }
  }

  synchronized void setStatus(int status)
  {
    this.status = status;
    // These statuses end the wait at once. OK and the others wake nobody.
    if (this.status == FAILED || this.status == REJECTED || this.status == INVALID
        || this.status == LOCKWAITER)
    {
      wakeup();
    }
  }

  // suspend the requesting thread, until the call is complete.
  // rl indicates the maximum time the request is to be outstanding.
  // A negative rl waits once for a very long time
  synchronized void waitFor(int rl) 
      throws ResponseFailedException, InvalidObjectException, TimeoutException,
             InterruptedException
  {
    // For a negative rl, endTime lies in the past. The first wait lasts 999999999 ms, about 11.6
    // days, and the recomputed remaining time then ends the loop.
    long endTime = System.currentTimeMillis() + rl;
    long remainingTime = rl < 0 ? 999999999L : (long)rl;
    while (true)
    {
      if (status == FAILED)
      {
        Exception e;
        if ((e = getException()) == null)
        {
          throw new ResponseFailedException(
              CacheInternal.EXP_RESPFAIL);
        }
        throw new ResponseFailedException(
            CacheInternal.EXP_RESPFAIL, e, cacheName);
      }
      else if (status == INVALID)
      {
        throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
      }

      // Participants must be set before waiting, because this test dereferences it.
      if (participants.isZero() || (singleReply && replyReceived) 
          || searchComplete)
      {
        return;
      }
      if (remainingTime <= 0L)
      {
        break;
      }
      // wait can return early, so the loop re-tests and recomputes the time left.
      wait(remainingTime);
      remainingTime = endTime - System.currentTimeMillis();
    }
    Logger logger = cacheCtx.getLogger(LOGGER_NAME);
    if (logger.isLoggable(Level.FINEST))
    {
      logger.log(Level.FINEST, toString());
    }
    throw new TimeoutException();
  }

  synchronized void wakeup()
  {
    // notify wakes only one thread, so one waiter per response is expected.
    notify();
  }

  // Return the exception object or null if there are none or if there is a
  // problem deserializing the exception
  Exception getException()
  {
    Exception e = null;
    if (exception == null)
    {
      return null;
    }

    try
    {
      ByteArrayInputStream bis = new ByteArrayInputStream(exception);
      CacheObjectInputStream ois = new CacheObjectInputStream(bis, cacheCtx, qual);
      // Failures are logged and null is returned. waitFor then throws the failure without a cause.
      e = (Exception) ois.readObject();
    }
    catch (Exception ex)
    {
      Logger logger = cacheCtx.getLogger(LOGGER_NAME);
      if (logger.isLoggable(Level.WARNING))
      {
        logger.log(Level.WARNING, CacheInternal.EXP_RESPFAIL, ex);
      }
    }

    return e;
  }

  // return this response to the free list
  synchronized void free()
  {
    // The version is bumped before anything else, so replies still in flight for the old request
    // are ignored.
    version++;

    // File-backed results are deleted. For a list, each element is a path; otherwise updateObj
    // holds the path.
    if (isDisk || isStream)
    {
      if (isList)
      {
        Object[] list = ((Vector) retObj).toArray();
        for (int i = 0; i < list.length; i++)
        {
          File f = new File((String) list[i]);
          f.delete();
        }
      }
      else
      {
        UpdateMessage msg = (UpdateMessage) retObj;
        if (msg != null)
        {
          File f = new File((String) msg.updateObj);
          f.delete();
        }
      }
    }
    participants = null;
    retObj = null;
    singleReply = false;
    replyReceived = false;
    searchComplete = false;
    status = UNKNOWN;
    exception = null;
    // Unlike the constructor, which sets "", cacheName is reset to null.
    cacheName = null;
    qual = null;
    isList = false;
    isDisk = false;
    isStream = false;
  }

  public String toString()
  {
    return toString(true);
  }

  public String toString(boolean brief)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("version=").append(version);
    buf.append(", id=").append(id);
    buf.append(", viewId=").append(viewId);
    buf.append(", participants=").append(participants);
    buf.append(", status=").append(status);
    buf.append(", singleReply=").append(singleReply);
    buf.append(", replyReceived=").append(replyReceived);
    buf.append(" searchComplete=").append(searchComplete);
    if (!brief)
    {
      buf.append(", exception=").append(exception);
      buf.append(", cacheName=").append(cacheName);
      buf.append(", qual=").append(qual);
      buf.append(", isList=").append(isList);
      buf.append(", isDisk=").append(isDisk);
      buf.append(", isStream=").append(isStream);
      buf.append(", retObj=").append(retObj);
      buf.append('\n');
      buf.append("next=").append(next);
    }
    return buf.toString();
  }
}
