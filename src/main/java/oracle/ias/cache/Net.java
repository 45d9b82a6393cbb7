/*
 * Connects the cache to its cluster through a group-communication channel, sending and receiving
 * the cache's tasks. init builds the group communication from a config, starts the channel and
 * returns this member's global position. The outbound methods turn keys (and values, for updates)
 * into bytes when the qualifier has its own class loader, and reserve a response slot when a reply
 * is expected. They also record in the ResponseQ which members must answer. receive handles
 * inbound tasks: it restores the key, acts on the task type through a cache handle and usually
 * answers with memSend. broadcast and resetView share responseLock_ so that participant sets are
 * not reset while a broadcast is recording them.
 */
package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupView;
import oracle.ias.cache.commx.NetworkAddress;
import oracle.ias.cache.commx.ReplyInfo;

class Net
{ 
  private static final String  LOGGER_NAME = "oracle.ias.cache.Net";

  private static final String   cbName             = "Cache callback"; 
  /**
   * Set by init and cleared by close; sending paths throw NetOfflineException while it is null,
   * and the lookup methods return null or false.
   */
  Channel chan;

  /**
   * -1 means the view id is not known yet; getVid fills it from the channel on demand, and
   * resetView overwrites it on every membership change.
   */
  private int viewId = -1;
  private CacheCtx ctx;
  GroupCommunication gcomm;
  boolean isDefault = false;

  /**
   * A one-byte array used only as a monitor; it is created in init, so broadcast and resetView
   * need init to have run before they synchronize on it.
   */
  private byte[] responseLock_;
  /**
   * Default ack wait handed to multicast by the three-argument broadcast.
   */
  private final static long MAX_ATOMIC_MESSAGE_ACK_WAIT = 120000;

  private Logger logger_; 

  int init(GroupConfig config, CacheCtx ctx) throws NetworkException
  {
    this.ctx = ctx;
    // With no context, the plain JDK logger of the same name is used instead of one supplied by
    // the context.
    if (ctx != null)
      logger_ = ctx.getLogger(LOGGER_NAME);
    else
      logger_ = Logger.getLogger(LOGGER_NAME);
    try  
    {
      try
      {
        gcomm = config.createGroupCommunication();
      }
      catch (Exception e)
      {
        // Any failure creating the group communication is turned into a NetworkException here; the
        // outer catch below only sees GroupException.
        throw exceptionHandler(e);
      }

      // set up address to listen to

      Vector listen = config.getListenerList(); // list of CacheAddr
      // With no listener configured, one is added for the local host on port 12345 so the channel
      // has an address; if that fails, the error is ignored and the list stays empty.
      if (listen == null || listen.size() == 0)
      {
        // force one
        try
        {
          config.addCacheAddr(InetAddress.getLocalHost(),
                              12345, true, true, 0, false, 1);
        }
        catch(Exception e)
        {
          // ignore
        }
      }

      // Created before the channel starts, since broadcast and resetView lock on it.
      responseLock_ = new byte[1]; 
      chan = gcomm.init(false, config, CacheInternal.asyncTaskQ, ctx);

      // The caller receives the position this member holds in the group, as reported by the new
      // channel.
      return chan.getGlobalPosition();
    }
    catch (GroupException e)
    {
      throw exceptionHandler(e);
    }
   }  // init

  // gets network address

  String getLocalAddress() throws NetworkException
  { 
    // Stays null when the channel is closed or has no local address yet.
    String s = null;
    if (chan != null)
    {
      NetworkAddress addr = chan.getLocalAddress();
      if (addr !=null) s = addr.getString();
    }
    return s;
  }

  NetworkAddress getLocalAddressObject() throws NetworkException
  { 
    NetworkAddress addr = null;
    if (chan != null)
    { 
      addr = chan.getLocalAddress();
    }
    return addr;
  }

  // terminates network

  void close()
  {
    // Any error, including a null gcomm when init failed early, is logged and not thrown.
    try
    {
      if (chan != null) 
      {
        chan.close();
        // Nulling the channel makes later sends fail with NetOfflineException rather than use a
        // closed channel.
        chan = null;
      }
      // Runs even when the channel was already closed, so repeated close calls still reach term.
      gcomm.term();
    }
    catch(Exception e)
    {
      CacheInternal.exceptionLog("[Net] ", e);
    }
  }

  /**
   * Serializes the message in place, reserves a reply slot if one is needed, multicasts the task,
   * then records which members must answer. _serialized is only used in the log line.
   */
  private void broadcast(Task t, CacheHandle h, int mode, boolean _serialized, long ackWait) 
    throws NetworkException
  {
    long len = 0;
    Object param = null;
    Object param2 = null;
    Response resp = null;
    Message info = (Message)t.info;
    if (logger_.isLoggable(Level.INFO))
      logger_.log(Level.INFO,"broadcast "+t.getName()+ ", nodeOnly="+_serialized);
    try
    {
      // When the qualifier has its own class loader, the key is replaced in the message by its
      // serialized bytes; receive turns them back into an object with that loader.
      if (ctx.getClassLoader(info.qualifier) != null)
      {
        // we need to serialized key
        ByteArrayOutputStream bstream = new ByteArrayOutputStream((int)0);
        CacheObjectOutputStream ostream =  new CacheObjectOutputStream(bstream);
        ostream.writeObject(info.name);
        info.name = bstream.toByteArray();
      }
      // Only an UpdateMessage carries a value; len becomes its serialized byte count and stays 0
      // when there is no value.
      if (info instanceof UpdateMessage)
        param = ((UpdateMessage)info).updateObj;
      if (param != null)
      {
        // we need to serialized value
        ByteArrayOutputStream ostream = new ByteArrayOutputStream((int)0);
        CacheObjectOutputStream out = new CacheObjectOutputStream(ostream);
        out.writeObject(param);
        param  = ostream.toByteArray();
        len = ((byte[])param).length;
        ((UpdateMessage) info).updateObj = param;
      }
      if ( info.respond )
      {
        // The task's session flag picks which kind of response slot is reserved.
        boolean esque = t.session;
        // we need a return slot
        resp = ctx.getResponseQ().getRespSlot(esque);
        // The message id packs the slot id into the upper 32 bits and its version into the lower
        // ones; slot 5, version 3 gives 5*4294967296+3 = 21474836483.
        resp.status = 0;
        h.resp = resp;
        // set messageId now
        info.messageId = ((long)resp.id << 32) + resp.version;
      }
      else 
        info.messageId = 0;
      if (chan == null) throw new NetOfflineException(CacheInternal.EXP_NETOFF);
      // The reply info supplies the bitmap of members and the view id used below for the
      // participant set.
      ReplyInfo r = chan.multicast(t, mode, len, ackWait);
      if ( info.respond )
      {
        BitMap map = r.getBitMap();

        // remove this cache from the participants

        map.clearBit(ctx.getCacheId());
        if (map.isZero())
          resp.status = 1;

        // this block forces to update from group view
        synchronized(responseLock_)
        {
          // Narrowing to the current view and storing the result under the lock keeps resetView
          // from running between the two steps and leaving participants from an older membership.
          map.andMap(getView().getBitMap());
          ctx.getResponseQ().setParticipants(info.messageId, map, r.getViewId());
        }
      }
    }
    catch(Exception e)
    {
      throw exceptionHandler(e);
    }
  }

  void broadcast(Task t, CacheHandle h, int mode) throws NetworkException
  {
    broadcast(t, h, mode, false, MAX_ATOMIC_MESSAGE_ACK_WAIT);
  }
  
  void broadcast(Task t, CacheHandle h, int mode, long ackWait) throws NetworkException
  {
    broadcast(t, h, mode, false, ackWait);
  }

  /**
   * Point-to-point send to one address; when a reply is expected, that address alone is recorded
   * as the participant before the message goes out.
   */
  void send(Task t, Object param,NetworkAddress addr,CacheHandle h) throws NetworkException
  {
    Response resp = null;
    Message info = (Message)t.info;
    Object param2  = null;
    long len = 0;
    try
    {
      if (addr != null)
      {
        if (info.respond)
        {
          // Unlike broadcast, this path always asks for the same kind of response slot.
          boolean esque = true;
          resp = ctx.getResponseQ().getRespSlot(esque);
          resp.status = 0;
          h.resp = resp;
          // set messageId now
          info.messageId = ((long)resp.id << 32) + resp.version;
          // now we need to setup participant, get from fresh group
          if (chan == null) throw new NetOfflineException(CacheInternal.EXP_NETOFF);
          GroupView view = chan.getView();
          BitMap map = view.getBitMap();
          // Every bit is cleared and only the target's position is set, so the reply is awaited
          // from exactly one member.
          for (int i=0; i<map.getCapacity(); i++) map.clearBit(i);
          map.setBit(addr.getPosition());
          if (map.isZero())
            resp.status = 1;
          // Participants are stored before memSend, so a fast reply finds its slot ready.
          ctx.getResponseQ().setParticipants(info.messageId, map, view.getVid());
        }
        else info.messageId = 0;
      }
      // memSend does the serialization and the actual send; with a null address no reply slot is
      // set up and the message id is left as it was.
      memSend(addr, t, param); 
    } 

    catch(Exception e)
    {
      throw exceptionHandler(e);
    }
  }

  /**
   * Sends one task to one address, serializing the key and an optional value first.
   */
  void memSend(NetworkAddress addr, Task t, Object param) throws NetworkException
  { 
    long len = 0;
    // When the group is not ready, the message is dropped without an exception, so the caller is
    // not told.
    if (!gcomm.isReady())
      return ;
    if (logger_.isLoggable(Level.FINEST)) 
      logger_.log(Level.FINEST, "memSend "+t+", "+param+", to "+addr);
    else if (logger_.isLoggable(Level.INFO)) 
        logger_.log(Level.INFO, "memSend "+t.getName()+", to "+addr);
    try
    {
      Message info = (Message)t.info;
      if (ctx.getClassLoader(info.qualifier) != null)
      {
        // we need to serialized key
        ByteArrayOutputStream bstream = new ByteArrayOutputStream((int)0);
        CacheObjectOutputStream ostream = new CacheObjectOutputStream(bstream);
        ostream.writeObject(info.name);
        info.name = bstream.toByteArray();
      }
      // A non-null value is assumed to go with an UpdateMessage; any other message type makes the
      // cast fail, and the failure is wrapped into NetworkException.
      if (param != null) 
      {
        // we need to serialized value
        ByteArrayOutputStream ostream = new ByteArrayOutputStream((int)0);
        CacheObjectOutputStream out = new CacheObjectOutputStream(ostream);
        out.writeObject(param);
        param  = ostream.toByteArray();
        len = ((byte[])param).length;
        ((UpdateMessage) info).updateObj = param;
      }
      if (chan == null) throw new NetOfflineException(CacheInternal.EXP_NETOFF);
      // The serialized value length goes to the channel along with the task.
      chan.send(addr, t, len);
    }
    catch(Exception e)
    { 
      throw exceptionHandler(e);
    }
  } 

  /**
   * Sends a reply whose value is read from a file rather than from memory; only the key is
   * serialized here, and any failure is logged, not thrown.
   */
  void diskSend(Task t, long length, String fileName)
  {
    if (!gcomm.isReady())
      return ;
    if (logger_.isLoggable(Level.INFO)) 
        logger_.log(Level.INFO,"diskSend "+t + " fileName= "+fileName); 
    try
    { 
      Message info = (Message)t.info;
      if (ctx.getClassLoader(info.qualifier) != null)
     {
        // we need to serialized key
        ByteArrayOutputStream bstream = new ByteArrayOutputStream((int)0);
        CacheObjectOutputStream ostream = new CacheObjectOutputStream(bstream);
        ostream.writeObject(info.name);
        info.name = bstream.toByteArray();
      }
      if (chan == null) throw new NetOfflineException(CacheInternal.EXP_NETOFF);
      // The target is always the task's reply address, with the file's length and name passed to
      // the channel.
      chan.send(t.replyAddr, t,length,fileName);
    }
    catch(Exception e)
    {
      CacheInternal.exceptionLog(ctx, "[Net] ", e);
    }
  }

  void receive(Task t)
  {
    Boolean existsInGlobal = null;
    Mdslot mdslot = null;
    Message info = (Message)t.info;
    UpdateMessage um = null;
    CacheHandle h = null;

    boolean globalSearch = false;
    Exception e = null;
    // Reply status: 1 means handled, 2 means failed; it goes into each reply through
    // Message.update.
    int retStatus = 1;

    // A missing channel is only logged; handling goes on, so replies will fail inside memSend.
    if (chan == null)
      logger_.log(Level.SEVERE, "network offline");

    if (logger_.isLoggable(Level.FINEST))
      logger_.log(Level.FINEST, "receive: "+t);
    else if (logger_.isLoggable(Level.INFO))
      logger_.log(Level.INFO, "receive: "+t.getName());
    try
    {
      if(info instanceof UpdateMessage)
      {
        um = (UpdateMessage) info;
        um.setSerialized();
      }
      
      // deserialize the key with the qualifier's class loader
      if (ctx.getClassLoader(info.qualifier) != null &&
          info.name instanceof byte[])
      {
        // Reverses the key serialization done by the sending side, using the class loader
        // registered for the qualifier.
        ByteArrayInputStream bstream = new ByteArrayInputStream((byte[])info.name);
        CacheObjectInputStream istream = 
          new CacheObjectInputStream(bstream, ctx, info.qualifier);
        try
        {
          info.name = istream.readObject();
        }
        catch(ClassNotFoundException exp)
        {
          // If the key's class cannot be loaded, a waiting sender gets a status-2 reply carrying
          // the exception; the key stays as bytes and the switch below still runs.
          if (info.respond)
          {
           Message m = new Message(info.name, // key
                       info.qualifier, // qualifier
                       info.group, info.objectType, false);
           boolean e_ = false;
           m.update(ctx.getCacheId(), 2, e_);
           m.messageId = info.messageId;
           m.setException(exp, ctx);
           Task task = new Task(Task.RESPOND, m, ctx);
           task.replyAddr = t.replyAddr;
           memSend(t.replyAddr, task, null); 
         }
          if (logger_.isLoggable(Level.WARNING))
            logger_.log(Level.WARNING, "[Net] ", exp);
        }
      }
      switch(t.taskType)
      {

       case Task.RESPOND :
         // When record returns false, the reply is put back on the async task queue to be handled
         // again later.
         if (!ctx.getResponseQ().record(info.messageId, info.senderId,
             (int)info.objectType, info.exception, info.cacheName, info.qualifier))
           CacheInternal.asyncTaskQ.putTask(t);
         break;

       case Task.INVALIDATE :

         // remote invalidate
         try
         {
           h = ctx.getHandle();
           // objectType 1 is passed as the boolean flag of the remote invalidate.
           h.remoteInvalidate(info.name, info.qualifier, info.bool1, (info.objectType==1), t.getReason());
         }
         catch (Exception exp)
         {
           CacheInternal.exceptionLog("[Net] ", exp);
           retStatus = 2;
           e = exp;
         }

         // if task is wait for response reply
         if ( info.respond)
         {
           // The reply echoes the message id so the sender's ResponseQ can match it; e is null
           // when the invalidate succeeded.
           Message m = new Message(info.name, // key
                       info.qualifier, // qualifier
                       info.group, info.objectType, false);
           boolean e_ = false;
           m.update(ctx.getCacheId(), retStatus, e_);
           m.messageId = info.messageId;
           m.setException(e, ctx);
           Task task = new Task(Task.RESPOND, m, ctx);
           task.replyAddr = t.replyAddr;
           memSend(t.replyAddr, task, null);
         }
         break;
        case Task.UPDATE :
        case Task.REMOTEUPDATE : 
          // remote update
          try
          {
            UpdateMessage mm = um;
            h = ctx.getHandle();
            h.updateRemote(mm, t.taskType);
          }
          catch (Exception exp)
          { 
            // For UPDATE, object-not-found, cache-not-available, load-conflict and cache-full
            // leave the status at 1 and are not logged; for REMOTEUPDATE every failure is reported
            // as status 2.
            if (t.taskType == Task.REMOTEUPDATE ||
          ( (t.taskType == Task.UPDATE) &&
            !(exp instanceof ObjectNotFoundException) &&
            !(exp instanceof CacheNotAvailableException) &&
            !(exp instanceof LoadConflictException) &&
            !(exp instanceof CacheFullException) ))
            {
              CacheInternal.exceptionLog("[Net] ", exp);
              retStatus = 2;
              e = exp;
            }
          }

          // if task is wait for response reply
          if ( um.respond)
          {
           Message m = new Message(info.name, // key
                       info.qualifier, // qualifier
                       info.group, info.objectType, false);
           boolean e_ = false;
           m.update(ctx.getCacheId(), retStatus, e_);
           m.setException(e, ctx);
           m.messageId = um.messageId;
           Task task = new Task(Task.RESPOND, m, ctx);
           task.replyAddr = t.replyAddr;
           memSend(t.replyAddr, task, null);
          }
          break;
       // REMOTEREQUEST only sets the global-search flag and then falls through to the NETSEARCH
       // handling.
       case Task.REMOTEREQUEST : globalSearch = true;
       case Task.NETSEARCH : 
       case Task.NETSEARCHLIST : 

         // if task viewId > this.viewId, wait until the messages sent
         // before the task have been received
         info = (Message) t.info;
         // The wait is capped at 100 rounds of 50 ms, 5 seconds in all. It ends early once the
         // task's view is not newer than ours or the channel has received everything in the task's
         // received vector.
         int c = 100; // 5 seconds
         while (c > 0 && t.viewId > getVid() && !chan.hasReceivedAll(t.receivedVector))
         {
           Thread.sleep(50); // 50 milliseconds
           c--;
         } 
         // c reaches 0 only after all 100 sleeps; then the search is skipped and mdslot stays
         // null, so a not-found reply is sent.
         if (c == 0)
         {
           if (logger_.isLoggable(Level.INFO))
            logger_.log(Level.INFO, 
              "[Net] Have not received latest update yet,ignore the net search task="+t);
         }
          else
          {
            h = ctx.getHandle();
            mdslot = h.remoteSearch(info.name,info.qualifier,info.group,
                       t.taskType, globalSearch);
          }

          // A not-found reply carries zero create time, ttl and idle time and no value.
          if (mdslot == null)
          {

           // didn't find

            Task task = buildResponse(t, false, 0, 0, 0, null);
            memSend(t.replyAddr, task, null); 
          }
          else 
          {

           // respond with proper meta data

           Task task = buildResponse(t, t.taskType == Task.NETSEARCHLIST,
                                     mdslot.objStatus.createTime, 
                                     mdslot.ttlInterval, mdslot.idleTime,
                                     null); 
           // buildResponse always builds an UpdateMessage, so this cast holds. Three cases follow.
           // State bit 0x1000 means the value is a local file named by mdslot.object, sent with
           // type 4096. Bit 0x2000000 means a file under the disk path, sent with type 33554432.
           // Otherwise the in-memory value goes out through memSend with type 16384 (0x4000).
           UpdateMessage um2 = (UpdateMessage)task.info; 

           // check disk first

           if ((mdslot.state & 0x1000L) != 0)
           {

             // means object is on disk, dump to network directly

             um2.setType(4096L);
             diskSend(task, mdslot.objStatus.size, (String) mdslot.object);
           }
          else if ( (mdslot.state & 0x2000000L) != 0)
          { 
           // value in remote disk;
           um2.setType(33554432L);
           diskSend(task, mdslot.objStatus.fileSize,
             mdslot.disk.path+File.separator+mdslot.disk.fileName);
          }
          else {                           
                try
                {
                  um2.setType(16384L);
                  memSend(t.replyAddr, task, mdslot.object); 
                }
                catch (Exception e1)
                {
                  // If sending the value fails, for example because it cannot be serialized, a
                  // second reply carries the exception in place of the value.
                  task = buildResponse(t, false, 0, 0, 0, e1);
                  memSend(t.replyAddr, task, null); 
                  if (logger_.isLoggable(Level.WARNING))
                    logger_.log(Level.WARNING, "[Net] ", e1);
                }
              } 
          }
          break;
        case Task.CACHEWATCH : 
         info = (Message) t.info;
          // management command, execute it
         String s = null;
         // Management commands are selected by the key string; the text result is returned as the
         // value of a SEARCHRESULTLIST reply.
         if (info.name.equals("listobj")) 
         {
           s = CacheInternal.dumpToString(info.qualifier);
         }
         else if (info.name.equals("severity"))
         {
           s = new String("Cache "+
             ctx.getCacheId() + " at "+
             ctx.getNet().getLocalAddressObject().toString()+
             ", set logger severity" +
             ", old="+logger_.getLevel() + ", new="+(int)info.objectType);
           // The new severity is taken from the message's objectType.
           Cache.setLogSeverity((int)info.objectType);
         }
         else if (info.name.equals("netdump"))
         {
           CacheInternal.dump(null);
           s = new String("Cache "+
             ctx.getCacheId() + " at "+
             ctx.getNet().getLocalAddressObject().toString()+ 
             ", dump finished. ");
         }
         else if (info.name.equals("groupdump"))
         {
           gcomm.dump();
           s = new String("Cache "+
             ctx.getCacheId() + " at "+
             ctx.getNet().getLocalAddressObject().toString()+ 
             ", group dump finished. ");
         }
         else if (info.name.equals("getconfig"))
         {
           s = new String("Cache "+
             ctx.getCacheId() + " at "+
             ctx.getNet().getLocalAddressObject().toString()+"\n"+
             CacheInternal.cAttr.toString());
         }
         else
         { 
           // Unknown commands still get a reply naming the command, so the requester is not left
           // waiting.
           s = new String(ctx.getCacheId() + " at "+
             CacheInternal.cacheAddress+", unknown command: "+info.name); 
         }
         Task task = buildResponse(t, true, 0, 0, 0, null);
         memSend(t.replyAddr, task, s);
         break;
       case Task.SEARCHRESULT :

         // search response, without value it is recorded, otherwise saved
         if (um.updateObj == null)
         {
           // A search reply without a value counts only as an answer; one with a value is stored
           // for the waiting request through saveSearch.
           if (!ctx.getResponseQ().record(um.messageId, um.senderId, (int)um.objectType,
                                          um.exception, um.cacheName, um.qualifier))
             CacheInternal.asyncTaskQ.putTask(t);
         }
         else
           ctx.getResponseQ().saveSearch(um.messageId, um);
         break;
       case Task.GETLOCK :

         // lock ownership request

         LockMessage lm = (LockMessage)info;

         // request from this cache

         if (t.self)
         {
           // A lock request that came from this cache only registers the wait for ownership;
           // nothing is sent.
           ctx.getResponseQ().awaitOwnership(lm.messageId, lm.senderId,
                                              t.self, (int)lm.objectType);
         }
         else
         {
           h = ctx.getHandle();
           // A result of 3 means no answer is sent here; any other value is sent back as the
           // status of a RESPLOCK reply.
           int delta = h.findOwner(lm.name, lm.qualifier, lm.group, t, lm.lockName);
           if (delta != 3)
           { 
            // ownership could be decided now, reply it

              Message m = new Message(info.name, // key
                       info.qualifier, // qualifier
                       info.group, info.objectType, false);
              m.update(ctx.getCacheId(), delta, false);
              m.messageId = info.messageId;
              task = new Task(Task.RESPLOCK, m, ctx);
              task.replyAddr = t.replyAddr;
              memSend(t.replyAddr, task, null);
           } 
         }
         break;
       case Task.RESPLOCK :

         // ownership reply

         info = (Message)t.info;
         // Same retry rule as RESPOND: an ownership reply that cannot be applied yet is requeued.
         if (!ctx.getResponseQ().awaitOwnership(info.messageId, info.senderId,
                                          t.self, (int)info.objectType))
           CacheInternal.asyncTaskQ.putTask(t);
         break;
       case Task.SEARCHRESULTLIST :

         // exchange exists value's meta data across the cluster
         if (um.updateObj != null)
           ctx.getResponseQ().saveSearchList(um.messageId,
             um.senderId, um.updateObj, (int)um.objectType);
         // The metadata list, if any, is saved first, so it is in place when the answer is
         // recorded.
         if (!ctx.getResponseQ().record(um.messageId, um.senderId, (int)um.objectType,
                                        um.exception, um.cacheName, um.qualifier))
           CacheInternal.asyncTaskQ.putTask(t);
         break; 
       case Task.DISKUPDATE :
        
         // disk update from a node sharing the same disk path
         DiskMessage diskUpdate = (DiskMessage)t.info;
         // Disk updates are applied only when the sender uses the same disk path as this cache.
         boolean gg = isUsingSameDiskPath(t.replyAddr);
         if (gg)
         {
           h = ctx.getHandle();
           h.updateDisk(diskUpdate);
         }
         break;
       case Task.DISKSEARCH :

         // check whether a disk reference exists
         DiskMessage diskMessage = (DiskMessage)t.info;
         gg = isUsingSameDiskPath(t.replyAddr);
         if (gg)
         {
           h = ctx.getHandle();
           if (h.checkDiskRef(diskMessage))
             existsInGlobal = new Boolean(true);
         }
         task = buildResponse(t, false, 0, 0, 0, null);
         // The reply value is Boolean true when the reference exists, and null otherwise or when
         // the disk path differs.
         memSend(t.replyAddr, task, existsInGlobal);
         break;
       case Task.FLUSH :

         // global invalidate or destroy
         info = (Message)t.info;
         // Both names are checked separately, and both calls pass false.
         if (info.name.equals("invalidate"))
           CacheInternal.globalInvalidate(false);
         if (info.name.equals("destroy"))
           CacheInternal.globalDestroy(false);
         break;
        case Task.DISKMAP :

         // return the global disk map
         info = (Message)t.info;
         h = ctx.getHandle();
         byte[] content = h.getGlobalDiskMap(info);
         task = buildResponse(t, true, 0, 0, 0, null);
         memSend(t.replyAddr, task, content);
         break;
       case Task.ENABLE :
         try
         {
           h = ctx.getHandle();
           // Failures of enable and disable are only logged; no reply is sent for either task.
           h.remoteEnable(info.name, info.qualifier, (info.objectType==1));
         }
         catch (Exception exp)
         {
           CacheInternal.exceptionLog("[Net] ", exp);
           retStatus = 2;
         }
         break;
       case Task.DISABLE :
         try
         {
           h = ctx.getHandle();
           h.remoteDisable(info.name, info.qualifier, (info.objectType== 1));
         }
         catch (Exception exp)
         {
           CacheInternal.exceptionLog("[Net] ", exp);
           retStatus = 2;
         }
         break;

       default:

          // if task is wait for response reply

          if ( info.respond)
          {
            // An unknown task type gets a status-2 reply if the sender waits, and is logged at
            // INFO as an internal exception.
            Message m = new Message(info.name, // key
                        info.qualifier, // qualifier
                        info.group, info.objectType, false);
            m.update(ctx.getCacheId(), 2, false);
            m.messageId = info.messageId;
            task = new Task(Task.RESPOND, m, ctx);
            task.replyAddr = t.replyAddr;
            memSend(t.replyAddr, task, null);
          }
          if (logger_.isLoggable(Level.INFO))
            logger_.log(Level.INFO, "[Net] ", new CacheException(
              CacheInternal.EXP_INTERNAL));
      }
    }
    catch (Exception ex1)
    {
      // Any error not handled in a branch is logged here, so receive itself never throws.
      CacheInternal.exceptionLog("[Net] ", ex1);
    }
    finally
    {
      try
      {
        // h is non-null only when a branch took a handle, so each handle taken from the context is
        // released exactly once.
        if (ctx != null && h != null)
          ctx.releaseHandle(h); 
      }
      catch(Exception e1)
      {
      CacheInternal.exceptionLog(ctx, "[Net] ", e1);
      }
    } 
  } // receive

  /**
   * Builds a search reply whose value is left empty for the caller to fill through memSend or
   * diskSend; wd picks SEARCHRESULTLIST over SEARCHRESULT, and the status is always 1.
   */
  private Task buildResponse(Task t, boolean wd, long cTime,
    long ttlInterval, long idleTime, Exception exp)
  { 
    Message info = (Message)t.info;
    boolean e = false;
    UpdateMessage m = new UpdateMessage(info.name, // key
             info.qualifier, // qualifier
             info.group, null, 0, null,
             cTime, e);
    // Copying the message id lets the requester's ResponseQ match the reply to its slot.
    m.messageId = info.messageId;
    m.ttlInterval = ttlInterval;
    m.idleTime = idleTime;
    if (exp != null)
      m.setException(exp, ctx);
    boolean doNothing = false;
    m.update(ctx.getCacheId(), 1, doNothing);
    Task task = new Task(wd ? Task.SEARCHRESULTLIST : Task.SEARCHRESULT, m, ctx);
    task.replyAddr = t.replyAddr;
    return task;
  }

  // re-calculate participants of pending requests for the new view

  void resetView(GroupView oldView, GroupView newView)
  {
    // Participants of pending requests are narrowed to members in both views. Afterwards, when
    // members outnumber the pool's max threads, the pool is set to three per member; 10 members
    // against a max of 8 gives 30.
    BitMap map = (BitMap)oldView.getBitMap().clone();
    map.andMap(newView.getBitMap());
    if ( logger_.isLoggable(Level.INFO) && newView != null)
      logger_.log(Level.INFO, "resetGroupView to "+newView.getVid() + ", new map:" + map);
    ResponseQ respq = ctx.getResponseQ();
    synchronized(responseLock_)
    {
      // Locked against broadcast, so a participant set being recorded is not overwritten halfway.
      respq.resetParticipants(map, newView.getVid());
    }
    DiskManager dm = null;
    // From here on getVid returns this id without asking the channel.
    viewId = newView.getVid(); 
    // When setDiskLeader returns true, a CLEANLOCK task is queued for the async task queue to
    // process.
    if ((dm = ctx.getDiskManager()) != null &&
      dm.setDiskLeader(oldView, newView))
    {
      // build a task, do a exchange processing
      Task vtask = new Task(Task.CLEANLOCK, null, ctx);
      CacheInternal.asyncTaskQ.putTask(vtask);
    }
    // set proper max thread
    if (newView.size() > ThreadPool.getMaxThread())
      ThreadPool.setMaxThread(newView.size()*3);
  }

  /**
   * NetworkExceptions pass through unchanged; anything else is wrapped and marked as logged, and
   * callers throw the result.
   */
  private NetworkException exceptionHandler(Exception e)
  {
    if (e instanceof NetworkException)
      return (NetworkException) e;

    // wrap anything else
    NetworkException netEx = new NetworkException(e.toString(), e);
    netEx.setLogged();
    return netEx;
  }

  /**
   * Sends a task to one address using the handle's own context for the response slot. Unlike the
   * other send, the key is not serialized, and participants are recorded after the send.
   */
  void send(NetworkAddress orienter, Task t, CacheHandle h) throws NetworkException
  { 
    Object param = null;
    Response resp = null;
    Message info = (Message)t.info;
    Object param2 = null;
    long len = 0;
    CacheCtx c = h.cacheCtx;
    if (logger_.isLoggable(Level.FINEST)) 
      logger_.log(Level.FINEST, "send "+t+", to "+orienter);
    try
    {
      if (info.respond)
      {
        boolean esque = true;
        resp = c.getResponseQ().getRespSlot(esque);
        resp.status = 0;
        h.resp = resp;
        // set messageId now
        info.messageId = ((long)resp.id << 32) + resp.version;
      }
      else info.messageId = 0;
      if (chan == null) throw new NetOfflineException(CacheInternal.EXP_NETOFF);
      chan.send(orienter, t);
      if (info.respond)
      {
        GroupView view = chan.getView();
        BitMap map = view.getBitMap();
        // Every bit is cleared and only the target's bit is set, so one answer, from the target,
        // is awaited.
        for (int i=0; i<map.getCapacity(); i++)
          map.clearBit(i);
        map.setBit(orienter.getPosition());
        // check to see it is the original cache and no need to wait
        if (map.isZero())
          resp.status = 1;

        // this block forces to update from group view

        c.getResponseQ().setParticipants(info.messageId, map, view.getVid());
      }
    }
    catch(Exception e)
    {
      throw exceptionHandler(e);
    }
  } // send

  int getVid() 
  { 
    // Stays -1 while the channel or its view is missing, so each call tries again until a view is
    // found.
    if (viewId == -1) // means not set before
    { 
      try
      {
        if (chan != null)
        {
          GroupView view = chan.getView();
          if (view != null) viewId = view.getVid();
        }
      }
      catch(GroupException e)
      { 
         CacheInternal.exceptionLog("[Net] ", e);
      } 
    }
    return viewId;
  }

  GroupView getView() throws GroupException
  {
    if (chan == null) return null;
    return chan.getView();
  } 

  String getGlobalUid()
  {
    if (chan == null) return null;
    return chan.getGlobalUid();
  }

  boolean isAlive(String uid)
  {
    if (chan == null) return false;
    return chan.isAlive(uid);
  }

  boolean isMyAddress(NetworkAddress address)
  {
    boolean found = false;
    try
    {
      // Any error, including a missing local address, yields false.
      found = this.getLocalAddressObject().equals(address);
    }
    catch(Exception e) { }
    return found;
  }

  NetworkAddress createAddress(CacheAddress address) throws CacheException
  {
    GroupException e2 = null;
    String ip = null;
    try 
    {
      // GroupException is rewrapped as CacheException with the same message.
      return gcomm.createAddress(address.getIPString(),address.getPort(),
        address.getPosition(),address.isOriginal(),address.getMemberID());
    } 
    catch(GroupException e)
    {
      throw new CacheException(e.getMessage(), e);
    }
  } 

  /**
   * Decides whether the sender shares this cache's disk path; without a disk manager the answer is
   * false.
   */
  private boolean isUsingSameDiskPath(NetworkAddress addr) throws GroupException
  {
    boolean found = false;
    int idx = 0;
    String file = null;
    String uid;
    DiskManager dm = ctx.getDiskManager();
    // if addr doesn't have diskUid, check the tag in the group view
    if (addr.getTag() == null && dm != null)
    {
      // When the address carries no tag, the group view is asked whether that member carries this
      // disk uid as a tag.
      uid = dm.getDiskUidStr();
      found = this.getView().hasTag(uid, addr.getMemberID());
    }
    else if (dm != null)
      found = dm.checkUid((byte [])addr.getTag());
    return found;
  }

}
