package oracle.ias.cache.groupv2;

import java.io.File;
import java.io.IOException;
import java.rmi.server.UID;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

abstract class ConnectionOwner
{

  final static String LOGGER_NAME = "oracle.ias.cache.groupv2.ConnectionOwner";

  /**
     Constants
  */
  static final int SEND_QUEUE = 0;
  static final int RECEIVE_QUEUE = 1;
  static final int DELIVERY_QUEUE = 2;
  static final int RESOLUTION_QUEUE = 3;
  static final int TOTALORDER_QUEUE = 4;
  static final int ONHOLD_QUEUE = 5;
  static final int TOTAL_QUEUE = 6;

  // An array of queue type names used for debugging.
  static final String QUEUE_TYPE_NAMES[] = {
    "Send Q",
    "Receive Q",
    "Delivery Q",
    "Resolution Q",
    "TotalOrder Q",
    "OnHold Q"
  };

  static final String ENDPOINT_THREADGROUP = "Connection EndPoints";

  private final static String JVM_ID_KEY = "oracle.ias.gcomm.vmid";

  private final static int WAIT_ACK_PAUSE = 100;
  /**
   * Number of WAIT_ACK_PAUSE slices in one minute: 60000 / 100 = 600 passes between "still
   * waiting" log lines.
   */
  private final static int WAIT_ACK_LOG_INTERVAL = (1 * 60 * 1000) / WAIT_ACK_PAUSE;

  static {
    // Generate a UID for the VM once, unless one has already been set.
    synchronized (Runtime.getRuntime()) {
      if (System.getProperty(JVM_ID_KEY) == null) {
        System.setProperty(JVM_ID_KEY, (new UID()).toString());
      }
    }
  }

  static String getVMId() {
    return System.getProperty(JVM_ID_KEY);
  } // getVMId;

  /**
   * Class constructor.
   */
  ConnectionOwner(Configuration config, String prefix) throws GroupException
  {
    logger_ = Logger.getLogger(LOGGER_NAME);

    config_ = config;
    prefix_ = prefix;

    // Get an SSLManager instance if SSL is enabled.
    if (config_.isSSLEnabled()) {
      sslMgr_ = SSLManager.getInstance(this);
    }

    // Create queues and set them enabled.
    queues_ = new Vector[TOTAL_QUEUE];
    queueStatus_ = new boolean[TOTAL_QUEUE];

    epThGroup_ = new ThreadGroup(ENDPOINT_THREADGROUP);
    // Non-daemon thread group stays usable after its last thread ends.
    epThGroup_.setDaemon(false);

    for (int n=0; n<queues_.length; n++) {
      queues_[n] = new Vector(0);
      queueStatus_[n] = true; // default is enabled
    }

    // Create and launch packet senders.
    senders_ = new PacketSender[config.getMaxSenderThreads()];
    for (int n=0; n<senders_.length; n++) {
      senders_[n] = new PacketSender(this);
      // Make sure the thread is started.
      synchronized (senders_[n]) {
        senders_[n].start();
        try {
          senders_[n].wait(config.getInitTimeout());
        } catch (InterruptedException ex) {
          // Ignore.
        }
      }
    }

    // Allocate receipt tracker.
    allReceipts_ = new HashMap();

    myPublicAddresses_ = new Hashtable(0);

    // Create an empty sequence token.
    seqToken_ = new SequenceToken();

  } // ConnectionOwner;

  /**
   * This method is used by derived classes to get a particular queue
   */
  Vector getQueue(int rid) {
    // rid must be one of the queue constants from SEND_QUEUE to ONHOLD_QUEUE; any other value
    // throws ArrayIndexOutOfBoundsException.
    return queues_[rid];
  } // getQueue;

  /**
   * This method is used by derived classes to clean up a particular queue
   */
  void cleanQueue(int rid) {
    synchronized (queues_[rid]) {
      queues_[rid].clear();
    } // sync;
  } // cleanQueue;

  /**
   * This method is used by derived classes to enable a particular queue
   */
  void setEnableQueue(int rid, boolean enable) {
    // Status is written under the queue's monitor so it changes together with the queue contents
    // seen by other holders of that lock.
    synchronized (queues_[rid]) {
      queueStatus_[rid] = enable;
    } // sync;
  } // enableQueue;

  /**
   * This method is used by derived classes to get the status of a particular queue
   */
  boolean getQueueStatus(int rid) {
    return queueStatus_[rid];
  } // getQueueStatus;

  ThreadGroup getEpThreadGroup() {
    return epThGroup_;
  } // getEpThreadGroup;

  void waitForEmptyQueue(int rid, long timeout)
  {
    Vector q = getQueue(rid);
    synchronized (q) {
      // Returns at once if the queue is already empty; otherwise waits once, up to timeout, so the
      // queue may still be non-empty on return.
      if (q.size() != 0) {
         try {
           q.wait(timeout);
         } catch(InterruptedException ex) { }
      } // if
    } // sync
  }

  void notify(int rid)
  {
    Vector q = getQueue(rid);
    synchronized (q) {
      q.notifyAll();
    } // sync
  }

  /**
   * Clean up all the queues right away.
   */
  void cleanup()
  {
    // clean up and enable all queues
    int n;
    for (n=0; n<queues_.length; n++) {
      synchronized(queues_[n]) {
        queues_[n].clear();
        // Wakes threads blocked in waitForEmptyQueue or dequeue so they see the cleared queue.
        queues_[n].notifyAll();
        queueStatus_[n] = true; // default is enabled
      }
    }
    // remove all receipts
    synchronized(allReceipts_) {
      allReceipts_.clear();
      // Wakes threads polling in waitForReply; they then find no holder for their key.
      allReceipts_.notifyAll();
    }
    // ask senders to quit
    for (n=0; n<senders_.length; n++) {
      senders_[n].shutdown();
    }
  }

  public MemberID getID() {
    return id_;
  } // getID;

  /**
   * Set this connection owner's member ID.
   */
  void setID(MemberID id) {
    id_ = id;
  } // setID

  /**
   * Set this connection owner's index.
   */
  void setIndex(int index) 
  {
    // Set index of this connection owner.
    idIndex_ = index;
    // Appending the index to the current prefix means a second call appends another index.
    setPrefix(prefix_ + " " + idIndex_);
  } // setIndex

  /**
   * Set this connection owner's prefix.
   */
  void setPrefix(String prefix) {
    prefix_ = prefix;
  } // setPrefix

  String getPrefix() {
    return prefix_;
  }

  Configuration getConfig() {
    return config_;
  }

  /**
   * Create ViewManager for this connection owner.
   */
  void createViewManager() {
    vmgr_ = new ViewManager(this, getMyPublicAddresses());
  }

  void createViewManager(View currentView) {
    vmgr_ = new ViewManager(this, currentView);
  }

  /**
   * Return ViewManager of this connection owner.
   */
  ViewManager getViewManager() {
    return vmgr_;
  } // getViewManager

  /**
   * Return this owner's public address on a specific network.
   */
  Address getMyAddressOn(int networkId) 
  {
    Address addr = (Address) myPublicAddresses_.get(new Integer(networkId));
    // Without an exact match, any address with a non-zero network id is copied and relabelled; the
    // last such address in iteration order wins, and null is returned if none qualifies.
    if (addr == null) {
      Address[] myPublicAddresses = getMyPublicAddresses();
      for (int n=0; n<myPublicAddresses.length; n++) {
        if (myPublicAddresses[n].getNetworkId() != 0) {
          try {
            addr = (Address)myPublicAddresses[n].clone();
            addr.setNetworkId(networkId);
          } catch (CloneNotSupportedException ex) {
            // ignore.
          }
        }
      }
    }
    return addr;
  } // getMyAddressOn

  /**
   * Get this connection owner's public address.
   */
  Address [] getMyPublicAddresses() {
    Address[] addrs;
    synchronized (myPublicAddresses_) {
      Collection values = myPublicAddresses_.values();
      addrs = new Address[myPublicAddresses_.size()];
      values.toArray(addrs);
    }
    return addrs;
  } // getMyPublicAddresses

  /**
   * Set this owner's public address.
   */
  void addPublicAddress(Address address) 
  {
    // Keyed by network id, so a later address on the same network replaces the earlier one.
    myPublicAddresses_.put(new Integer(address.getNetworkId()), address);
  } // addPublicAddress

  /**
   * Add a single receipt holder for a packet.
   */
  ReceiptHolder addReciptHolder(Packet packet) throws GroupException
  {
    Long key = new Long(packet.getSequence());
    ReceiptHolder rh = null;
    synchronized (allReceipts_) {
      // A sequence number already tracked keeps its existing holder; the packet passed in is then
      // not recorded.
      if (!allReceipts_.containsKey(key)) {
        // Create holder.
        rh = new SingleReceiptHolder(this, packet);
        allReceipts_.put(key, rh);
        // Wakes waitForReply callers polling for this key.
        allReceipts_.notifyAll();
      } else {
        rh = (ReceiptHolder)allReceipts_.get(key);
      }
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Create receipt holder for sq=" + key + ", size=" + rh.getTotalPending());
      }
    }
    return rh;  
  } // addReciptHolder

  /**
   * Failed members and distributors are copied into arrays before the holder is built, so later
   * changes to the passed sets do not reach it; null sets pass null through.
   */
  ReceiptHolder addReciptHolder(View view, Packet packet, HashSet removeMembers, HashSet removeDistr)
  throws GroupException
  {
    Long key = new Long(packet.getSequence());
    ReceiptHolder rh = null;
    synchronized (allReceipts_) 
    {
      if (!allReceipts_.containsKey(key)) 
      {
        // Create holder.
        MemberID [] removeMembers_ = null;
        MemberID [] removeDistr_ = null;
        // Remove failed members from receipt tracker.
        if (removeMembers != null) 
        {
          removeMembers_ = new MemberID[removeMembers.size()];
          removeMembers.toArray(removeMembers_);
          if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, "Exclude " + removeMembers_.length + " members for sq=" + key);
          }
        }
        // Remove failed distributors from receipt tracker.
        if (removeDistr != null) 
        {
          removeDistr_ = new MemberID[removeDistr.size()];
          removeDistr.toArray(removeDistr_);
          if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, "Exclude " + removeDistr_.length + " distributors for sq=" + key);
          }
        }
        rh = new ClientReceiptHolder(this, view, removeMembers_, removeDistr_, packet);
        allReceipts_.put(key, rh);
        allReceipts_.notifyAll();
      } else {
        rh = (ReceiptHolder)allReceipts_.get(key);
      }
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Create receipt holder for sq=" + key + ", size=" + rh.getTotalPending());
      }
    } // sync
    return rh;  
  } // addReciptHolder

  /**
   * Remove a packet recipient.
   */
  void removeRecipient(Packet packet) 
  {
    // Only registered, non-request packets addressed to this member count as replies; all others
    // are ignored.
    if (!packet.isRegistered()) {
      return;
    } // if

    if (packet.isARequest()) {
      return;
    } // if

    if (packet.getDestination() == null) {
      return;
    } // if

    if (!id_.equals(MemberID.parse(packet.getDestination()))) {
      return;
    }
   
    // Replies carry the original sequence number in their ack field, which is the key the holder
    // was stored under.
    Long key = new Long(packet.getAck()); 
    int status = 0;
    ReceiptHolder rh = null;
    synchronized (allReceipts_) {
      rh = (ReceiptHolder)allReceipts_.get(key);
      if (rh == null) {
        if (logger_.isLoggable(Level.WARNING)) {
          logger_.log(Level.WARNING,
              "Found no receipt for ack=" + key + ". Ignore packet=" + packet.toString(true));
        }
        return;
      }
      // Mark replied by adding the packet.
      rh.addReceipt(packet);
    }
  } // removeRecipient 

  /**
   * Remove all receipts for a specific end point connection.
   */
  void removeRecipient(EndPointConnection epc) throws GroupException
  {
    synchronized (allReceipts_) 
    {
      Set keys = allReceipts_.keySet();
      if (keys == null) {
        return;
      }
      ReceiptHolder rh;
      Iterator iter = keys.iterator();
      while (iter.hasNext()) {
        Long key = (Long) iter.next();
        rh = (ReceiptHolder)allReceipts_.get(key);
        if (rh == null) {
          continue;
        }
        // Connection type decides the kind of removal: type 2 removes a member, type 1 a
        // distributor; other types change nothing.
        MemberID id = epc.getRemoteMemberID();
        if (id == null) {
          continue;
        }
        // Type 2 is a client connection, type 1 a distributor connection.
        if (epc.getType() == 2) {
          rh.removeMember(id);
        } else if (epc.getType() == 1) {
          // Remove all receipts for this distributor.
          if (logger_.isLoggable(Level.FINE)) {
            logger_.log(Level.FINE, "Remove all receipts for distributor: " + id);
          }
          rh.removeDistributor(id);
        }
      }
    }
  } // removeRecipient 

  /**
   * Remove a specific member from all receipts.
   */
  void removeRecipient(MemberID member) throws GroupException
  {
    synchronized (allReceipts_) 
    {
      Set keys = allReceipts_.keySet();
      if (keys == null) {
        return;
      }
      Iterator iter = keys.iterator();
      synchronized (iter) {
        while (iter.hasNext()) {
          Long key = (Long) iter.next();
          ReceiptHolder rh = (ReceiptHolder)allReceipts_.get(key);
          if (rh == null) {
            continue;
          }
          rh.removeMember(member);
        } // while
      } // sync
    }
  } // removeRecipient 

  /**
   * Are all replies for a particular packet received?
   */
  boolean hasAll(long ack)
  {
    boolean result = false;
    Long key = new Long(ack);
    ReceiptHolder rh = null;
    synchronized (allReceipts_) {
      rh = (ReceiptHolder)allReceipts_.get(key);
      if (rh != null) {
        result = rh.isFilledUp();
        // A filled holder is removed here, so a second hasAll for the same ack returns false.
        if (result) {
          allReceipts_.remove(key);
        }
      } else {
        if (logger_.isLoggable(Level.FINEST)) {
          logger_.log(Level.FINEST, "Receipt has already removed ack=" + ack);
        }
      }
    }
    if (result && logger_.isLoggable(Level.FINEST)) {
      logger_.log(Level.FINEST, "Completed ack=" + ack);
    }
    return result;
  } // hasAll

  /**
   * Clear a receipt holder.
   */
  void clearReciptHolder(long ack)
  {
    Long key = new Long(ack);
    synchronized (allReceipts_) {
      allReceipts_.remove(key);
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Clear all receipts for sq=" + key);
      }
    }
  }

  void clearExpiredReceipts(long timeout)
  {
    synchronized (allReceipts_) 
    {
      Set keys = allReceipts_.keySet();
      if (keys == null) {
        if (logger_.isLoggable(Level.FINEST)) {
          logger_.log(Level.FINEST, "No receipt to check for expiration");
        }
        return;
      }
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Check expired items from " + allReceipts_.size() + " receipt holders");
      }
      Iterator iter = keys.iterator();
      while (iter.hasNext()) {
        Long key = (Long) iter.next();
        ReceiptHolder rh = (ReceiptHolder)allReceipts_.get(key);
        // Expired holders are emptied and their waiters woken but stay in the map until hasAll,
        // clearReciptHolder or waitForReply removes them.
        if (rh != null && rh.isExpired(timeout)) {
          if (logger_.isLoggable(Level.SEVERE)) {
            logger_.log(Level.SEVERE, "Clear " + rh.getTotalPending() + " expired receipts for sq=" + key);
          }
          rh.clear();
          rh.notifyWaiters();
        }
      }
    }
  }

  /**
   * Wait for all replies come back.
   */
  Packet[] waitForReply(long ack, long timeout) throws GroupException
  {
    ReceiptHolder rh = null;
    Packet result[] = null;
    Long key = new Long(ack);
    long startTime = System.currentTimeMillis();

    if (logger_.isLoggable(Level.FINEST)) {
      logger_.log(Level.FINEST, "Wait for replies of sq=" + key);
    }

    synchronized (allReceipts_) {
      rh = (ReceiptHolder)allReceipts_.get(key);
      // The loop ends as soon as a holder appears or the timeout passes; each wait is capped at
      // WAIT_ACK_PAUSE so the elapsed time is rechecked every 100 ms even when no addReciptHolder
      // call wakes this thread.
      while ((System.currentTimeMillis() - startTime) < timeout && rh == null) {
        try {
          allReceipts_.wait(WAIT_ACK_PAUSE);
          rh = (ReceiptHolder)allReceipts_.get(key);
        } catch (InterruptedException ex) {
          // Interruption during the lookup becomes a group exception; interruption while waiting
          // for replies further down is ignored.
          throw new GcommException(GcommException.LOCKINTERRUPT, ex);
        }
      }
    } // end sync

    if (rh == null) {
      if (logger_.isLoggable(Level.WARNING)) {
        logger_.log(Level.WARNING, "Timeout " + timeout
            + " while waiting for replies of sq=" + key + " ReceiptHolder=" + rh);
      }
      // No holder was registered for this sequence within the timeout.
      throw new GcommException(GcommException.REPLYTIMEOUT);
    }

    boolean timedOut = false;
    long logMessageCounter = 0;

    // Wait for replies.
    while (!timedOut) { 

      // Holder is checked and waited on under its own monitor, not allReceipts_, so replies
      // arriving through removeRecipient can proceed while this thread sleeps.
      synchronized (rh) {
        if (rh.isFilledUp()) {
          break;
        }
        try {
          rh.wait(WAIT_ACK_PAUSE);
        } catch (InterruptedException ex) { }
      }

      logMessageCounter++;
      if ((System.currentTimeMillis() - startTime) > timeout) {
        timedOut = true;
      } else {
        // With a 100 ms pause the counter reaches WAIT_ACK_LOG_INTERVAL (600) about once a minute,
        // so the progress log and the membership check below run roughly every 60 seconds, not
        // every pass.
        if ((logMessageCounter % WAIT_ACK_LOG_INTERVAL) == 0) {
          if (logger_.isLoggable(Level.INFO)) {
            logger_.log(Level.INFO, "Still waiting for replies of sq=" + key
                + " ReceiptHolder=" + rh);
          }
          if (rh instanceof ClientReceiptHolder) {
            ((ClientReceiptHolder)rh).removeNonExistMembersFrom(getViewManager().getCurrentView());
          } else if (rh instanceof SingleReceiptHolder){
            SingleReceiptHolder srh = (SingleReceiptHolder)rh;
            // A single recipient missing from the current view cannot reply; removing it fills the
            // holder, and forcing timedOut ends the loop so the isFilledUp check below decides the
            // outcome.
            if (!(getViewManager().getCurrentView()).contains(srh.getRecipient())) {
              // Recipient has left. We treat this case as if it has replied already.
              srh.removeMember(srh.getRecipient());
              timedOut = true; // force return as soon as possible.
            }
          }
        }
      }
    } // while

    // Reached either by a filled holder or by the time limit; only a filled holder counts as
    // success, so the forced exit above still succeeds because the removal filled it.
    if (!rh.isFilledUp()) {
      if (logger_.isLoggable(Level.WARNING)) {
        logger_.log(Level.WARNING, "Timeout " + timeout
            + ". Did not get replies of sq=" + key + " ReceiptHolder=" + rh);
      }
      throw new GcommException(GcommException.REPLYTIMEOUT);
    } else {
      // Clear receipt tracker ASAP so that holder can be garbage collected.
      synchronized (allReceipts_) {
        // Removal happens before reading replies so the holder is no longer reachable from the
        // map.
        allReceipts_.remove(key);
      }
    }

    result = rh.getReplies();
    // Clear receipt holder.
    rh.clear();

    return result;
  } // waitForReply

  /**
   * Process an incoming packet from a specific EndPointConnection.
   */
  void processPacket(Packet packet, EndPointConnection epc) throws GroupException {
    packetProcessor_.process(packet, epc);
  } // processPacket

  /**
   * Proactively terminate.
   */
  synchronized void shutdown() throws GroupException {
    // Set termination flag.
    terminating_ = true;

    // Shutdown ViewManager.
    if (vmgr_ != null) {
      vmgr_.shutdown();
    }
  } // shutdown

  /**
   * Is this connection owner terminating?
   */
  boolean isTerminating() {
    return terminating_;
  } // isTerminating

  /**
   * Get a unique name for temp
   */
  String getUniqueTempFilePath() {
    UID uid = new UID();
    return ((config_.getTempPath() + File.separator + uid.toString().replace(':', '_')));
  }

  /**
   * Send a packet to the target(s) of this connection owner.
   * View v is the final view.
   * HashSet removeMemberFail is the failed members.
   * HashSet removeDistrFail is the failed distributors.
   */
  abstract void sendTo(View v, Packet packet, HashSet removeMemberFail, HashSet removeDistrFail)
      throws GroupException, IOException, CloneNotSupportedException;

  /**
   * Reply to a packet back to its origin.
   */
  void replyToSender(EndPointConnection connection, Packet packet, byte[] data)
      throws GroupException, IOException
  {
    // Reset origin and destination.
    packet.setAsReply();
    // Origin is swapped to destination and ack set to the sequence so removeRecipient at the
    // sender finds the matching holder.
    packet.setDestination(packet.getOrigin());
    packet.setOrigin(getID());
    // Set ack to packet's sequence number.
    packet.setAck(packet.getSequence());
    // Reply carries the data argument as its payload.
    packet.setData(data);

    // Send reply.
    connection.send(packet);
  } // replyToSender

  abstract void disposeConnection(EndPointConnection worker) throws
      GroupException, CloneNotSupportedException, IOException;

  /**
   * add a client connection
   */
  abstract void addClient(MemberID remoteMember, EndPointConnection epc) throws GroupException;

  /**
   * Add a packet to a queue
   * rid is the int value denoting the queue.
   */
  abstract void enqueue(int rid, PacketHolder packet);

  /**
   * dequeue will return when one of the two conditions is met: (1)
   * dequeue is notified (2) timeout is expired
   * rid is the int value denoting the queue.
   */
  abstract PacketHolder dequeue(int rid, long timeout);

  PacketProcessor getPacketProcessor() {
    return packetProcessor_;
  }

  SSLManager getSSLManager() {
    return sslMgr_;
  }

  /**
   * Set a new sequence token.
   */
  void setSequenceToken(SequenceToken st) throws CloneNotSupportedException
  {
    // Deep copy of the new sequence token.
    seqToken_ = (SequenceToken)st.clone();
  } // setSequenceToken

  /**
   * Get this connection owner's sequence token.
   */
  SequenceToken getSequenceToken() {
    return seqToken_;
  } // getSequenceToken

  /**
   * Release it.
   */
  void releaseToken()
  {
    releaseToken(null);
  } // releaseToken

  /**
   * If the token is owned by a specified member, release it and
   * release any it's next in sequence.
   */
  void releaseToken(MemberID owner) 
  {
    SequenceToken st = getSequenceToken();
    synchronized (st) 
    {
      // A non-null owner releases only if it holds the token; null releases unconditionally.
      if (owner != null && !st.getOwner().equals(owner)) {
        return;
      }

      // Release sequence token.
      st.release();

      // Next in sequence.
      PacketHolder ph = dequeue(TOTALORDER_QUEUE, 1);
      if (ph != null) {
        // Deliver ASAP.
        enqueue(RECEIVE_QUEUE, ph);

      }
    }
  } // releaseToken

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (id_ != null) {
      sb.append(", ID=");
      sb.append(id_);
    }
    sb.append("Index=");
    sb.append(idIndex_);
    sb.append("\r\nSequenceToken=");
    sb.append(seqToken_);

    synchronized (allReceipts_) {
      if (allReceipts_ != null && allReceipts_.size() > 0) {
        sb.append("\r\nTotal pending recipients=");
        sb.append(allReceipts_.size());
        sb.append("\r\n");
      }
    }
    sb.append("\r\nView Manager:");
    sb.append(vmgr_);
    sb.append("\r\nTotal EndPoint connection threads:");
    sb.append(epThGroup_.activeCount());
    sb.append("\r\n");
    return sb.toString();
  } // toString;

  //
  // Member variables
  //

  // An array of queues.
  private Vector [] queues_;
  // An array denoting the activation status of the queues.
  private boolean [] queueStatus_;
  // Owner's GroupCommunication ID.
  private MemberID id_;
  // Owner's prefix
  private String prefix_ = "";
  // Owner's index within a GroupManager.
  private int idIndex_ = -1;
  // Owner's logger.
  private Logger logger_;
  // Owner's configuration.
  private Configuration config_;
  // Packet type - send thread handler.
  private PacketSender [] senders_;
  // Table of all receipt tracking.
  // Key is Long, value is a ReceiptHolder object which is a table to keep tack of who repiles.
  private HashMap allReceipts_;
  // Flag indicating it's time to go and we should shut down.
  private boolean terminating_;
  // A hashtable of public address of this connection owner
  private Hashtable myPublicAddresses_;
  // ViewManager instance.
  private ViewManager vmgr_;
  // ThreadGroup of all EndPoint threads.
  private ThreadGroup epThGroup_;
  // SSLManager instance.
  private SSLManager sslMgr_;
  // A token controlling the order of messages delivery.
  private SequenceToken seqToken_;

  // Packet processor for this connection owner.
  PacketProcessor packetProcessor_;
} // ConnectionOwner
