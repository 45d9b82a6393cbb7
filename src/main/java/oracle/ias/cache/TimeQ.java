package oracle.ias.cache;

/**
 * Time-to-live queue. TimeElements are kept doubly linked in order of
 * expireTime, earliest at the head; the CacheCleaner thread waits on this
 * queue and takes the elements whose time has come.
 */
class TimeQ
{
  TimeElement head;
  TimeElement tail;
  int         count;

  /**
   * Cleared by rest(); the cleaner loop ends when it sees false.
   */
  boolean iamworking;

  TimeQ()
  {
    head       = null;
    tail       = null;
    count      = 0;
    iamworking = true;
  }

  /**
   * Links an element in expireTime order, after any element with the same
   * time. The cleaner is woken when the element becomes the new head, so it
   * does not sleep past the new earliest expiry.
   */
  synchronized void putTimeElement(TimeElement e)
  {
    TimeElement t = tail;

    // Scan from the tail: new deadlines are usually the latest ones.
    while (t != null && t.expireTime > e.expireTime)
    {
      t = t.prev;
    }

    e.prev = t;
    if (t == null)
    {
      e.next = head;
      head = e;
    }
    else
    {
      e.next = t.next;
      t.next = e;
    }

    if (e.next == null)
    {
      tail = e;
    }
    else
    {
      e.next.prev = e;
    }
    count++;

    if (head == e)
    {
      wakeup();
    }
  }

  /**
   * Unlinks every element queued for the object id.
   */
  synchronized void removeElement(long objid)
  {
    TimeElement e = head;

    while (e != null)
    {
      TimeElement next = e.next;
      // Several elements may share one id, and all of them are unlinked. next is read first
      // because unlink clears e.next.
      if (e.objid == objid)
      {
        unlink(e);
      }
      e = next;
    }
  }

  /**
   * Removes and returns the earliest element, or null when the queue is
   * empty.
   */
  synchronized TimeElement getNext()
  {
    TimeElement e = head;

    if (e != null)
    {
      unlink(e);
    }
    return e;
  }

  /**
   * Expiry time of the earliest element; 0 when the queue is empty.
   */
  synchronized long getNextTime()
  {
    // 0 means empty, so a caller cannot tell an empty queue from a head expiring at time 0.
    return (head == null) ? 0 : head.expireTime;
  }

  private void unlink(TimeElement e)
  {
    if (e.prev == null)
    {
      head = e.next;
    }
    else
    {
      e.prev.next = e.next;
    }

    if (e.next == null)
    {
      tail = e.prev;
    }
    else
    {
      e.next.prev = e.prev;
    }

    // Cleared so an unlinked element holds no stale links and can be queued again.
    e.next = null;
    e.prev = null;
    count--;
  }

  synchronized void waitForWork(int timeout)
  {
    try
    {
      // An interrupt ends the wait the same way a wakeup does; the caller checks the queue again.
      this.wait(timeout);
    }
    catch (InterruptedException ie)
    {
    }
  }

  synchronized void wakeup()
  {
    // notify wakes only one waiter: the single cleaner thread.
    this.notify();
  }

  synchronized boolean isWorking()
  {
    return iamworking;
  }

  /**
   * Ends the cleaner loop at its next check; the caller wakes it with
   * wakeup().
   */
  synchronized void rest()
  {
    iamworking = false;
  }
}
