package oracle.ias.cache.groupv2;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * This class is a thread that represents a relay of a packet to a destination.
 */
class Sender extends Thread {

  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.Sender";

  private final static String THREAD_NAME = "Connector";

  // distributor of this thread.
  private Distributor owner_;

  // packet that is to be sent to a destination.
  private Packet p_;

  // destination that to receive the packet.
  private Address destination_;

  /** All terminated senders */
  private Vector doneSenders_;

  /** receipt from a destination member */
  private Packet reply_;

  /** timeout */
  private int timeout_;

  /**
   * Set by run and cleared by shutdown, so it may be null at any time.
   */
  private EndPointConnection ep_;

  /** Flag is provided to suppress all ugly utterance thrown by the thread itself whenever is terminating naturally or unnaturally. */
  private boolean terminateExternally_;
  
  private int id_;
  
  /** Once this sender is initialized then any EndPointConnection that it created should not be disposed of automatically by this thread's run() */
  private boolean persistEp_;
  
  private Hashtable holder_;

  /** Count of re-trying if the first attempt is failed due to unknown connection error */
  private int retry_;
  
  // Logger of this class
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  /**
   * Create an instance of <code>Connector</code>.
   * 
   * @param owner
   *            Distributor which has a list of endpoins that are available
   * @param destination
   *            destination that receives the packet
   * @param p
   *            reliable packet
   * @param timeout
   *            timeout
   * @param doneSenders
   *            
   * Loosely bound persistentEp=false
   * Tightly bound persistentEp=true
   */
  Sender(Distributor owner, Address destination, Packet p, int timeout,
      Vector doneSenders, Hashtable holder, int id, boolean persistentEp, int retry) {

    owner_ = owner;
    destination_ = destination;
    p_ = p;
    timeout_ = timeout;
    doneSenders_ = doneSenders;
    holder_ = holder;
    id_ = id;
    persistEp_ = persistentEp;
    // Daemon so that pending sends never keep the JVM alive.
    setDaemon(true);
    StringBuffer buf = new StringBuffer();
    // Name example: id 7 to address A with persistent endpoint gives "Tightly-bound  Connector-7
    // to A".
    buf.append(" ").append(THREAD_NAME).append("-").append(id_);
    buf.append(" to ").append(destination_);
    if (persistEp_) {
      setName("Tightly-bound " + buf.toString());
    } else {
      setName("Loosely-bound " + buf.toString());
    }
    terminateExternally_=false;
    retry_=retry;
  }

  /**
   * Implementation of the <code>run</code> method of <code>Thread</code>. In
   * this case, this thread will try to sent a packet to a distributor and
   * remove the distributor from the reserved end point list.
   */
  public void run() {

    if (logger_.isLoggable(Level.FINE)) {
      logger_.log(Level.FINE, this.getName() + " is started");
    }

      try {
        /*
         * find end point and send the packet otherwise, exception will be
         * thrown and be handled.
         */
      ep_=owner_.connect(destination_, timeout_, retry_);

        if (ep_ != null) {
          // Passes the persistence flag so the connection knows whether it may be disposed by its
          // owner.
          ep_.setForDisposed(persistEp_);

          ep_.send(p_);
          // Blocks until the destination answers; reply_ stays null if connecting, sending or
          // reading fails.
          reply_ = ep_.read();
        }
      } catch (GroupException e) {
        // Group errors are logged only for tightly bound senders; loosely bound ones fail
        // silently.
        if (!terminateExternally_ && persistEp_ && logger_.isLoggable(Level.SEVERE)) {
          logger_.log(Level.SEVERE, "Unexpected error", e);
        }
      } catch (Exception e) {
        if (!terminateExternally_ && logger_.isLoggable(Level.SEVERE)) {
          logger_.log(Level.SEVERE, "Unexpected error", e);
        }
      } finally {
        
        // Loosely bound connections are closed after one exchange; tightly bound ones are kept for
        // reuse by the caller.
        if (!persistEp_){

          if (ep_!= null) {
          ep_.close();
          }
          }
      }
            
      if (logger_.isLoggable(Level.FINE)) {
        logger_.log(Level.FINE, this.getName() + " is terminated");
      }
      
      // Added to doneSenders and waiters woken even when the send failed, so a waiter never hangs
      // on a dead sender.
      synchronized(doneSenders_){
        doneSenders_.addElement(this);
        doneSenders_.notifyAll();
      }
      // Removed from the holder keyed by destination only after it is recorded as done.
      holder_.remove(destination_);
  }

  /**
   * Gets destination.
   * 
   * @return destination of this packet
   */
  Address getDestination() {
    return destination_;
  }

  /**
   * Gets reply
   * 
   * @return the packet which destination has sent back
   */
  Packet getReply() {
    return reply_;
  }

  /**
   * Returns the endPoint connection associated this sender
   * 
   * @return EndPointConnection
   */
  EndPointConnection getEndPoint() {
    return ep_;
  }

  /** When this sender is terminated externally, its resource should be freed up */
  void shutdown() {
    terminateExternally_ = true;
    // Closing the connection unblocks a pending read; the interrupt below covers a sleeping or
    // waiting thread.
    if (ep_!=null) {
      try {
        ep_.close();
      } catch (Exception e) {
      }
      ep_ = null;
    }
    interrupt();
  }
}
