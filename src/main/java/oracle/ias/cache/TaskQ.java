/*
 * A single process-wide doubly linked FIFO of Tasks, guarded by the instance monitor, that also
 * acts as the group transport's MessageQueue, wrapping each PlainMessage in a GROUPMESSAGE task.
 * Worker threads block in getTask, which scans from the head for the first task isDeliverable
 * allows under the pool's current accept priority, marks it started and unlinks it. Shared state
 * orders group delivery: dMap lists source addresses with a data message in progress, and
 * dViewChange marks a view change in progress. Task.execute calls endDeliver to clear these and
 * wake another waiter.
 */
package oracle.ias.cache;

import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.PlainMessage;

/**
 * Task queue data structure definition. 
 * All tasks are linked to the queue after they are submitted 
 * and before they are scheduled by
 * worker threads.
 *
 */
class TaskQ implements MessageQueue
{
  static final String LOGGER_NAME = "oracle.ias.cache.TaskQ";
  static Logger           s_logger    = Logger.getLogger(LOGGER_NAME);

  /**
   * Created lazily by getInstance; rest clears it so a later getInstance builds a fresh queue.
   */
  private static TaskQ tq = null;

  /**
   * Only advanced when FINEST logging is on, to number deliveries in the log.
   */
  private static long seqId = 0; // debug

  Task     head;
  Task     tail;
  int      count;

  /**
   * One entry per data message currently executing; removeElement drops a single occurrence, so
   * two in-flight messages from one source leave one entry after the first ends.
   */
  Vector   dMap;
  boolean  dViewChange;

  /**
   * Cleared by rest, which makes getTask return null instead of waiting again.
   */
  boolean iamworking;

  private TaskQ()
  {
    head           = null;
    tail           = null;
    count          = 0;

    dMap           = new Vector();
    dViewChange    = false;
    iamworking     = true;
  }

  static TaskQ getInstance()
  {
    if (tq == null)
    {
      tq = new TaskQ();
    }

    return tq;
  }

  /** Removes a task from a queue and return it. 
  * Worker thread gets task I/O jobs from such a queue.
  */
  synchronized Task getTask()
  {
    Task task = null;
    while (iamworking)
    {
      // Read again on each pass, because the pool's busy count changes while this thread waits.
      int accPriority = ThreadPool.getAcceptPriority();
      task = null;
      do
      {
        if (task == null)
        {
          task = head;
        }
        else
        {
          task = task.next;
        }

        if (task != null && isDeliverable(task, accPriority))
        {
          // startDeliver must run before unlinking, so the source is in dMap before the next scan
          // by another thread.
          startDeliver(task);
          dequeue(task);
          break;
        }
        else if (task != null && s_logger.isLoggable(Level.FINEST))
        {
          s_logger.log(Level.FINEST, 
                       "[Mem]  Task ID: " + task.id + " is not deliverable. Priority=" + accPriority);
        }
      } while (task != null);

      if (task != null)
      {
        return task;
      }

      // A timeout of 0 means no timeout; wait releases the monitor so enqueue and endDeliver can
      // run, and their notify restarts the scan from the head.
      this.waitForWork(0);
      if (head != null && s_logger.isLoggable(Level.FINEST))
      {
        long tmpCurID = 0;
        long id = head.id;
        s_logger.log(Level.FINEST,
          "[CMg] " + Thread.currentThread().getName() 
        + " is notified by task ID: " + id);
      }

    } // endof while
    return null;
  }

  /**
   * Removes the head; the removed task keeps its next link until enqueue resets it.
   */
  synchronized Task dequeue()
  {
    if (this.head == null)
    {
      return null;
    }

    Task task = this.head;

    this.head = this.head.next;
    if (this.head != null)
    {
      this.head.prev = null;
    }
    else
    {
      this.tail = null;
    }
    this.count--;

    return task;
  }

  /**
   * The task must be in this queue: a null prev is taken to mean it is the head.
   */
  synchronized void dequeue(Task task)
  {
    if (task == null)
    {
      return;
    }

    if (task.prev == null)
    { // head
      dequeue();
    }
    else if (task.next == null)
    { // tail
      this.tail = task.prev;
      this.tail.next = null;
      this.count--;
    }
    else
    { // middle
      task.prev.next = task.next;
      task.next.prev = task.prev;
      this.count--;
    }
  }

  synchronized void putTask(Task task)
  {
    this.enqueue((Object)task, null);
  }

  /** 
  * Place a task to a queue. Use linked list to implement FIFO.
  *
  */
  public synchronized void enqueue(Object o, Object secondInfo)
  {
    Task task = null;
    if (o instanceof PlainMessage)
    {
      task = new Task(Task.GROUPMESSAGE, o, (CacheCtx)secondInfo);
    }
    else if (o instanceof Task)
    {
      task = (Task)o;
    }

    if (head == null)
    {
      head = task;
      head.prev = null;
    }
    else
    {
      tail.next = task;
      task.prev = tail;
    }

    // Clearing next matters for tasks re-queued after a dequeue that left a stale link.
    task.next  = null;
    tail  = task;
    count++;

    if (s_logger.isLoggable(Level.FINEST))
    {
      s_logger.log(Level.FINEST, "[CMg] Enqueued: " + task);
    }

    wakeup();
  }

  /**
   * An interrupt just ends the wait; callers loop and recheck the queue.
   */
  synchronized void waitForWork(int timeout)
  {
    try
    {
      this.wait(timeout);
    }
    catch (InterruptedException ie)
    {
    }
  }

  synchronized void wakeup()
  {
    this.notify();
  }

  synchronized void wakeupAll()
  {
    this.notifyAll();
  }

  /**
   * Drops every queued task but leaves dMap and dViewChange untouched.
   */
  synchronized void flush()
  {
    head  = null;
    tail  = null;
    count = 0;
  }

  /**
   * Records that a group task has begun: a view change sets dViewChange, a data message adds its
   * source to dMap; other task types leave the state alone.
   */
  synchronized void startDeliver(Task task)
  {
    if (task.taskType != Task.GROUPMESSAGE)
    {
      return;
    }
    PlainMessage pMsg = (PlainMessage)task.info;
    if (pMsg.getType() == 1) // view change
    {
      dViewChange = true;
    }
    else if (pMsg.getType() == 0) // data message
    {
      GroupPacket msg = (GroupPacket) pMsg.getMessageInfo();
      dMap.addElement(msg.getSourceAddress());
    }

    if (s_logger.isLoggable(Level.FINEST))
    {
      seqId++;
      s_logger.log(Level.FINEST,
      "[CMg] " + Thread.currentThread().getName() 
      + " DeliverId=" + seqId
      + " start delivery "
      + " task: " + task+", dMap: "+dMap);
    }
  }

  synchronized void endDeliver(Task task)
  {
    if (task.taskType != Task.GROUPMESSAGE)
    {
      return;
    }
    PlainMessage pMsg = (PlainMessage)task.info;
    if (pMsg.getType() == 1) // view change
    {
      dViewChange = false;
    }
    else if (pMsg.getType() == 0) // data message
    {
      GroupPacket msg = (GroupPacket) pMsg.getMessageInfo();
      dMap.removeElement(msg.getSourceAddress());
    }

    // Finishing may have freed the source or view slot that a queued task was waiting on, so one
    // waiter rescans.
    if (count>0)
    {
      wakeup();
    }
    if (s_logger.isLoggable(Level.FINEST))
    {
      s_logger.log(Level.FINEST,
      "[CMg] " + Thread.currentThread().getName() 
      + " DeliverId=" + seqId
      + " End delivery "
      + " task: " + task+", dMap:"+dMap);
    }
  }

  /**
   * Non-group tasks pass if they are lock cleanup or a reply type, otherwise only at LOW priority.
   * For group tasks, type 2 and responses always pass, a view change passes when none is running,
   * and a data message passes when its source has none in flight and priority is at most NORM.
   * E.g. at HIGH (2), a data message from an idle source still waits.
   */
  synchronized boolean isDeliverable(Task task, int priority)
  {
    if (task.taskType != Task.GROUPMESSAGE)
    {
      if (task.taskType == Task.CLEANLOCK || task.taskType == Task.RESPOND
        || task.taskType == Task.SEARCHRESULT
        || task.taskType == Task.SEARCHRESULTLIST
        || task.taskType == Task.RESPLOCK )
      {
        return true;
      }
      else if (priority == ThreadPool.LOW_PRIORITY)
      {
        /* Threads are not busy */
        return true;
      }
      else
      {
        return false;
      }
    }
    PlainMessage pMsg = (PlainMessage)task.info;
    if (pMsg.getType() == 2)
    {
      return true;       // urgent message, process immediately
    }

    if (pMsg.getType() == 1) // view change
    {
      if (dViewChange)
      {
        return false;
      }

      return true;
    }

    GroupPacket msg = (GroupPacket) pMsg.getMessageInfo();
    if (isResponse(task, msg))
    {
      return true; // response message, process immediately
    }

    if (!dMap.contains(msg.getSourceAddress())
      && priority <= ThreadPool.NORM_PRIORITY)
    {
      return true;
    }
    else
    {
      if (s_logger.isLoggable(Level.FINEST))
      {
        s_logger.log(Level.FINEST,
          "[CMg] " + Thread.currentThread().getName() 
          + " not deliverable, priority=" + priority
          + ", task: " + task+", dMap="+dMap);
      }
      return false;
    }
  }

  /*
   * Check if a filtered task is a remote call response
   */
  private boolean isResponse(Task MT, GroupPacket msg)
  {
    Object  o = null;
    Task t = null;
    try
    {
      o = msg.getMessage();
    }
    catch (GroupException ex)
    {
      if (s_logger.isLoggable(Level.WARNING))
      {
        s_logger.log(Level.WARNING, 
          "[CMg] "+Thread.currentThread().getName() 
        + " Discard unknown packet "+msg);
      }
      return false;
    }
    if (o instanceof Task)
    {
      t = (Task) o;
      if (t.taskType == Task.SEARCHRESULT 
          || t.taskType == Task.RESPOND
          || t.taskType == Task.RESPLOCK 
          || t.taskType == Task.NETSEARCH
          || t.taskType == Task.NETSEARCHLIST 
          || t.taskType == Task.REMOTEREQUEST
          || t.taskType == Task.SEARCHRESULTLIST 
          )
      {
          return true;
      }
   }
     return false;
  }

  synchronized void rest()
  {
    // Also drops the singleton, so workers returning from getTask and later callers of getInstance
    // no longer share this queue.
    iamworking = false;
    tq = null;
  }
}
