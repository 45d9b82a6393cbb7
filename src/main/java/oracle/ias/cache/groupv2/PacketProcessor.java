package oracle.ias.cache.groupv2;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * A thread that takes the packet off the ConnectionOwner and process
 * it.
 *
 */
abstract class PacketProcessor extends Thread {
  final static String LOGGER_NAME = "oracle.ias.cache.groupv2.PacketProcessor";

  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  /**
   * The interval to use when deQing the queue in millisecond.
   */
  private static final long RECEIVE_Q_WAIT = 500;

  private static final String THREAD_NAME = "Packet Processor";

  /**
   * Set to true by the shutdown method.
   */
  private boolean isShuttingDown_;

  protected ConnectionOwner parent_;

  /**
   * Prototype for processing the packet.
   *
   * @throws GroupException if there is some processing error.
   */
  abstract void process (Packet p, EndPointConnection ep) throws GroupException;

  PacketProcessor(ConnectionOwner parent) {
    // Daemon, so a running processor never keeps the JVM alive.
    setDaemon(true);
    isShuttingDown_ = false;
    parent_ = parent;
    setName(THREAD_NAME);
  }

  public void run() {
    if (logger_.isLoggable(Level.INFO)) {
     logger_.log(Level.FINE, getName() + " is started.");
    }
		while (!isShuttingDown_) {
			// The bounded wait lets the loop recheck isShuttingDown_ instead of blocking forever
			// on an empty queue.
			PacketHolder p = parent_.dequeue(1,
                                       RECEIVE_Q_WAIT);
			/**
			 * Null when nothing was dequeued within the wait.
			 */
			if (p != null) {
				// Any exception is logged and dropped, so one bad packet does not end the thread.
				try {
					process(p);
				}
				catch (Exception e) {
          if (logger_.isLoggable(Level.SEVERE)) {
            logger_.log(Level.SEVERE, "Unable to process " + p.getPacket(), e);
          }
        }
			} // end of if (p != null)
		} // end of while (!isShuttingDown_)
    if (logger_.isLoggable((Level.INFO))) {
      logger_.log(Level.INFO, getName() + " is terminated.");
    }
  }

  /**
   * Causes the processor to stop getting any thing off the Q and allows
   * the thread to terminate.
   */
  void shutdown() {
    if (logger_.isLoggable(Level.FINE)) {
      logger_.log(Level.FINE, "Shutting down " + getName());
    }
    // The loop only notices this once its current dequeue or process call returns.
    isShuttingDown_ = true;
  }

  void process(PacketHolder holder) throws GroupException {
    process(holder.getPacket(), holder.getOrigin());
  }
}
