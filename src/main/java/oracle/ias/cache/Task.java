/*
 * A Task is a serializable unit of work: a numeric type code, an info payload whose class depends
 * on that code, an object id and a reason. Worker threads run it through execute, which dispatches
 * on the type to the cache handle, the response queue, the disk manager or the group network
 * layer. A GROUPMESSAGE task wraps a transport PlainMessage; execute unpacks the inner Task,
 * stamps it with receive-side details and passes it to the Net. The transient prev/next links let
 * TaskQ chain tasks directly, and both exits of execute call TaskQ.endDeliver to undo
 * TaskQ.startDeliver.
 */
package oracle.ias.cache;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.GroupViewChange;
import oracle.ias.cache.commx.NetworkAddress;
import oracle.ias.cache.commx.PlainMessage;

/**
 * Class for all tasks
 *
 */
class Task implements Serializable
{
  static final long serialVersionUID = 8570680506499807241L;
  
  static final String LOGGER_NAME = "oracle.ias.cache.Task";
  static Logger           s_logger    = Logger.getLogger(LOGGER_NAME);


  /**
   * Constants for task type
   */
  static final int RESPOND       =  1;
  static final int INVALIDATE    =  2;
  static final int UPDATE        =  3;
  static final int TODISK        =  5;
  static final int DISKUPDATE    =  6;
  static final int NETSEARCH     =  7;
  static final int SEARCHRESULT  =  8;
  static final int GETLOCK       =  9;
  static final int RESPLOCK      = 10;
  static final int NEWVIEW       = 11;
  static final int SEARCHRESULTLIST =12;
  static final int CACHEWATCH    = 13;
  static final int DISKSEARCH    = 14;
  static final int FLUSH         = 15;
  static final int CLEANLOCK     = 16;
  static final int DISABLE       = 17;
  static final int ENABLE        = 18;
  static final int DISKMAP       = 19;
  static final int REMOTEUPDATE  = 20;
  static final int REMOTEREQUEST  = 21;
  static final int NETSEARCHLIST = 22;

  static final int ASYNCLOAD     = 31;
  static final int INVOBJEVENT   = 32;
  static final int DESTROY       = 33;
  static final int OBJEVENT      = 34;

  static final int GROUPMESSAGE  = 41;

  static final int DEATHDETECTION = 51;
  static final int CLEANDISK      = 52;

  /**
   * TASK_NAMES has 53 slots, so codes 0 to 52 are in range and CLEANDISK is the highest; unused
   * codes such as 4 or 25 stay null in the table.
   */
  static final int TASK_MAX_INDEX = 53;

  static final String[] TASK_NAMES = new String[TASK_MAX_INDEX];
  static
  {
    TASK_NAMES[RESPOND] = "RESPOND";
    TASK_NAMES[INVALIDATE] = "INVALIDATE";
    TASK_NAMES[UPDATE] = "UPDATE";
    TASK_NAMES[TODISK] = "TODISK";
    TASK_NAMES[DISKUPDATE] = "DISKUPDATE";
    TASK_NAMES[NETSEARCH] = "NETSEARCH";
    TASK_NAMES[SEARCHRESULT] = "SEARCHRESULT";
    TASK_NAMES[GETLOCK] = "GETLOCK";
    TASK_NAMES[RESPLOCK] = "RESPLOCK";
    TASK_NAMES[NEWVIEW] = "NEWVIEW";
    TASK_NAMES[SEARCHRESULTLIST] = "SEARCHRESULTLIST";
    TASK_NAMES[CACHEWATCH] = "CACHEWATCH";
    TASK_NAMES[DISKSEARCH] = "DISKSEARCH";
    TASK_NAMES[FLUSH] = "FLUSH";
    TASK_NAMES[CLEANLOCK] = "CLEANLOCK";

    TASK_NAMES[DISABLE] =  "DISABLE";
    TASK_NAMES[ENABLE] = "ENABLE";
    TASK_NAMES[DISKMAP] =  "DISKMAP";
    TASK_NAMES[REMOTEUPDATE] = "REMOTEUPDATE";
    TASK_NAMES[REMOTEREQUEST] = "REMOTEREQUEST";
    TASK_NAMES[NETSEARCHLIST] = "NETSEARCHLIST";

    TASK_NAMES[ASYNCLOAD] = "ASYNCLOAD";
    TASK_NAMES[INVOBJEVENT] = "INVOBJEVENT";
    TASK_NAMES[DESTROY] = "DESTROY";
    TASK_NAMES[OBJEVENT] = "OBJEVENT";

    TASK_NAMES[GROUPMESSAGE] = "GROUPMESSAGE";

    TASK_NAMES[DEATHDETECTION] = "DEATHDETECTION";
    TASK_NAMES[CLEANDISK] = "CLEANDISK";

  }

  /**
   * Together with info, id and reason, these four fields are the only task state that survives
   * serialization across the group.
   */
  int          taskType;
  Object       info;
  int          reason;
  long         id;           // object id
  long         maxWaitTime;
  // For group communications
  transient NetworkAddress replyAddr;
  transient Object  receivedVector;
  transient int viewId;

  /**
   * Queue links owned by TaskQ; a task can sit in only one queue at a time because it has a single
   * pair of links.
   */
  transient Task prev;
  transient Task next;
  transient boolean  session;

  transient CacheCtx ctx;
  /**
   * True when the packet came from this node; passed to respQ.awaitOwnership for RESPLOCK.
   */
  transient boolean self;

  Task(int t, Object i, CacheCtx ctx)
  {
    taskType       = t;
    info           = i;
    id             = 0;
    session        = false;
    self = false;

    maxWaitTime    = 0;
    this.ctx = ctx;
    reason = 0;
  }

  Task(int t, Object i, CacheCtx ctx, int reason)
  {
    taskType       = t;
    info           = i;
    id             = 0;
    session        = false;
    self = false;

    maxWaitTime    = 0;
    this.ctx = ctx;
    this.reason = reason;
  }

  /**
   * Leaves ctx null, so setCacheCtx must run before execute reaches a case that calls ctx.
   */
  Task(int t, Object i, int reason)
  {
    taskType       = t;
    info           = i;
    id             = 0;
    session        = false;
    self = false;

    maxWaitTime    = 0;
    this.reason = reason;
  }

  Task(int t, Object i, boolean willCommit)
  {
    taskType       = t;
    info           = i;
    id             = 0;
    session        = willCommit;

    maxWaitTime    = 0;
    reason = 0;
  }

  /**
   * maxWaitTime and self keep their field defaults of 0 and false here.
   */
  Task(int t, Object i, long id)
  {
    taskType       = t;
    info           = i;
    this.id        = id;
    session        = false;
    reason = 0;
  }

  Task(int t, Object i, long id, int reason)
  {
    taskType       = t;
    info           = i;
    this.id        = id;
    session        = false;
    this.reason = reason;
  }

  void setCacheCtx(CacheCtx ctx)
  {
    this.ctx = ctx;
  }

  /**
   * Runs the task on the calling worker thread, dispatching on taskType; failures are logged, not
   * thrown, so one bad task never propagates out. Any handle taken is released and endDeliver is
   * called in the finally block, whatever the case.
   */
  void execute() throws CacheException
  {
    // skip all work while the cache is not activated
    if ((CacheInternal.flags & 1) == 0)
    {
      // endDeliver must still run so a GROUPMESSAGE's source address leaves dMap; without it,
      // later data messages from that source would never be deliverable.
      TaskQ.getInstance().endDeliver(this);
      return;
    }

    CacheHandle h = null;
    if (s_logger.isLoggable(Level.FINEST))
    s_logger.log(Level.FINEST, "[CMg] execute: " + this);

    try
    {
      if (taskType != GROUPMESSAGE)
      {
      switch (taskType)
      {
        case ENABLE:
          break;
        case DISABLE:
          break;
        case RESPOND:
        {
          Message m = (Message) info;
          // A false result from record puts the same task back on the async queue; RESPOND is
          // always deliverable, so it is retried on the next scan, and yield lets other threads
          // progress first.
          if (!CacheInternal.respQ.record(m.messageId, m.senderId,
                            (int)m.objectType, m.exception,
                            m.cacheName, m.qualifier))
          {
            // requeue and retry later
            CacheInternal.asyncTaskQ.putTask(this);
            Thread.yield();
          }
          break;
        }
        case RESPLOCK:
        {
          Message m = (Message) info;
          if (!CacheInternal.respQ.awaitOwnership(m.messageId, m.senderId,
                            self, (int)m.objectType))
          {
            // requeue and retry later
            CacheInternal.asyncTaskQ.putTask(this);
            Thread.yield();
          }
          break;
        }
        case NEWVIEW:
          break;
        case INVALIDATE:
          // The handle taken here is released in the finally block, since h is then non-null.
          h = ctx.getHandle();
          h.invalidate(id, false, false, false, reason);
          break;
        case UPDATE:
          // async update
          break;
        case REMOTEUPDATE:
          break;
        case DISKUPDATE:
          break;
        case TODISK:
        {
          Mdslot slot = (Mdslot)info;
          h = ctx.getHandle();
          h.spoolDisk(slot);
          break;
        }
        case SEARCHRESULTLIST:
        case SEARCHRESULT:
        {
          UpdateMessage m = (UpdateMessage) info;
          if (!CacheInternal.respQ.record(m.messageId, m.senderId, 
                            (int)m.objectType, m.exception, m.cacheName, m.qualifier))
          {
            // requeue and retry later
            CacheInternal.asyncTaskQ.putTask(this);
            Thread.yield();
          }
          break;
        }

        case CLEANLOCK:
          // With no disk manager configured, CLEANLOCK does nothing.
          if (ctx.getDiskManager() != null)
          {
            ctx.getDiskManager().cleanLock();
          }
          break;
        case DESTROY:
          h = ctx.getHandle();
          // Same call as INVALIDATE except that the second flag is true.
          h.invalidate(id, false, true, false, reason);
          break;
        case ASYNCLOAD:
          ObjectReq req = (ObjectReq)info;
          h = ctx.getHandle();
          h.asyncLoad(req);
          break;
        case OBJEVENT:
          CacheEvent ce = (CacheEvent)info;
          // The listener runs on this worker thread, so a slow listener holds a pool thread for
          // its whole duration.
          ce.listener.handleEvent(ce);
          break;

        case DEATHDETECTION:
          CacheInternal.deathDetect();
          break;

        case CLEANDISK:
          CacheInternal.freeDisk();
          break;
      } // end switch
      } // end if
      else
      {
        // Group Message
        PlainMessage pMsg = (PlainMessage)info;
        Net net = ctx.getNet();
        switch (pMsg.getType())
        {
        case 0: // data message
        {
          // The packet's payload is itself a Task sent by a group member; it is executed by the
          // Net, not by this wrapper.
          GroupPacket msg = (GroupPacket) pMsg.getMessageInfo();
          Task mTask = (Task)msg.getMessage();
          mTask.replyAddr = msg.getSourceAddress();
          mTask.self = msg.isFromMyself();
          mTask.receivedVector = msg.getReceiptTracker();
          mTask.viewId = msg.getVid();
          // The inner task arrived without a context because ctx is transient, so it borrows this
          // wrapper's.
          mTask.setCacheCtx(this.ctx);
          // File bridging, the cached object has not been fully delivered
          // at this time.
          if (mTask.info instanceof UpdateMessage)
          {
            UpdateMessage fMsg = (UpdateMessage)mTask.info;
            // When any of the masked objectType bits is set, updateObj is replaced by the name of
            // the file attached to the packet.
            if ((fMsg.objectType & 0x2001000L) != 0)
            {
              fMsg.updateObj = msg.getAttachedFileName();
            }
          }
          net.receive(mTask);
        }
        break;
        case 1: // view change
          GroupViewChange vc = (GroupViewChange)pMsg.getMessageInfo();
          // A view change hands both the old and the new membership to the Net.
          net.resetView(vc.getOldView(), vc.getNewView()); 
          break;

        default:
        {
        }
        } // end switch
      }
    } // end try
    catch (Exception e)
    {
      // Both exceptions and errors are only logged, keeping the worker thread alive for later
      // tasks.
      s_logger.log(Level.SEVERE, "[CMg] ", e);
    }
    catch (Error er)
    {
      s_logger.log(Level.SEVERE, "[CMg] ", er);
    }
    finally
    {
      if (h != null)
      {
        ctx.releaseHandle(h);
      }
      TaskQ.getInstance().endDeliver(this);
    }
  }

  void setWaitTime(long t)
  {
    maxWaitTime = t;
  }

  /**
   * Reuses the task in place: id, reason and queue links are kept, only type and payload change.
   */
  void update(int t, Object i)
  {
    taskType      = t;
    info          = i;
  }

  String getName()
  {
    // Out-of-range codes give "Unknown", e.g. 60 or -1, while an in-range code with no entry, such
    // as 4, yields null.
    return (taskType >= 0 && taskType < Task.TASK_MAX_INDEX) 
          ? TASK_NAMES[taskType] : "Unknown";
  }

  int getReason()
  {
    return reason;
  }

  public String toString()
  {
    StringBuffer out = new StringBuffer();
    out.append("taskType=");
    out.append(this.getName());
    if (this.info != null)
    {
      out.append(", info=");
      out.append(info.toString());
    }
    return out.toString();
  }
}
