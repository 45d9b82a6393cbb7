/*
 * Runs one request to a node listener in its own daemon thread. Depending on which constructor
 * built it, the request either asks the listener for the current coordinator or sends it an
 * election vote. However the request ends, the finally block updates the shared parent vector
 * under that vector's monitor and calls notifyAll, so a waiting thread can count completions. A
 * coordinator lookup adds this Unicaster to the vector; a vote removes the listener's address from
 * it. getCoordinator is therefore meant to be read after that notification.
 */
package oracle.ias.cache.group;

import java.net.ConnectException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/* package */
class Unicaster extends Thread
{
  /**
   * Name of the <code>Logger</code> being used.
   */
  static final String  LOGGER_NAME =
                                     "oracle.ias.cache.group.Unicaster";
  final static String  THREAD_NAME     = "Unicast";
  final static int     GET_COORDINATOR = 1;
  final static int     SEND_VOTE       = 2;
  private Address      nlAddr_         = null;
  /**
   * Stays null when the lookup throws, so callers that collect finished Unicasters must check for
   * null.
   */
  private Address      coordinator_    = null;
  /**
   * Shared with the thread that started this one; it serves both as the result or pending list and
   * as the lock that is notified on completion.
   */
  private Vector       parent_         = null;
  private ElectionNotification vote_   = null;
  private int          command_        = 0;

  private GrpCommunication gcomm_;
  private Transport        trans_;
  private Logger           logger_;

  Unicaster(GrpCommunication gcomm, Transport trans, Address nlAddr, Vector parent)
  {
    this.gcomm_ = gcomm;
    this.trans_ = trans;
    nlAddr_ = nlAddr;
    parent_ = parent;
    command_ = Unicaster.GET_COORDINATOR;
    setDaemon(true);
    setName(new StringBuffer().append(THREAD_NAME).append(" to ").append(nlAddr_.toString(true)).toString());
    this.logger_ = Logger.getLogger(LOGGER_NAME);
  }


  Unicaster(GrpCommunication gcomm, Transport trans, Address nlAddr, Vector parent, ElectionNotification vote)
  {
    this.gcomm_ = gcomm;
    this.trans_ = trans;
    nlAddr_ = nlAddr;
    parent_ = parent;
    command_ = Unicaster.SEND_VOTE;
    vote_ = vote;
    setDaemon(true);
    setName(new StringBuffer().append(THREAD_NAME).append(" to ").append(nlAddr_.toString(true)).toString());
    this.logger_ = Logger.getLogger(LOGGER_NAME);
  }


  public void run()
  {
    try
    {
      switch (command_)
      {
        case GET_COORDINATOR :
          coordinator_ = trans_.getCoordinatorFromANodeListener(nlAddr_);
          if (logger_.isLoggable(Level.INFO))
            logger_.log(Level.INFO,
                      new StringBuffer().append("Found coordinator: ").append(coordinator_).append(" from ").append("Node Listener at ").append(nlAddr_.toString(true)).
                      toString());
          break;
        case SEND_VOTE :
          trans_.sendElectionVoteTo(nlAddr_,
                                vote_);
          break;
      }
    }
    catch (GroupException e)
    {
      // Lookup failures log "not reachable" at INFO when INFO is enabled. Otherwise, at SEVERE,
      // they log only a base exception that is not a ConnectException, worded as a possible port
      // conflict.
      if (command_ == GET_COORDINATOR)
      {
        if (logger_.isLoggable(Level.INFO))
          logger_.log(Level.INFO,
                      new StringBuffer().append("Node Listener at ").append(nlAddr_.toString(true)).append(" is not reachable.").toString());
        else
        {
          if (logger_.isLoggable(Level.SEVERE))
          {
            Exception exp = e.getBaseException();
            if ( exp != null && !(exp instanceof ConnectException))
            {
              logger_.log(Level.SEVERE,
                          new StringBuffer().append("No response from Node Listener at ").append(nlAddr_.toString(true)).append(". ").append("Possible port conflict with non-Javacache").append(" processes.").toString(),
                          exp);
            }
          }
        }
      }
      else
      {
        // A failed vote is logged only at FINEST.
        if (logger_.isLoggable(Level.FINEST))
          logger_.log(Level.FINEST,
                      new StringBuffer().append("Node Listener at ").append(nlAddr_.toString(true)).append(" is not reachable.").toString());
      }
    }
    finally
    {
      // Runs on success, on GroupException and on any other throwable, so a waiter on parent_ is
      // notified in every case.
      synchronized (parent_)
      {
        switch (command_)
        {
          case GET_COORDINATOR :
            // Added even when the lookup failed; a waiter sees one entry per completed lookup.
            parent_.addElement(this);
            break;
          case SEND_VOTE :
            // For votes the vector holds pending listener addresses, so removal marks this vote as
            // finished.
            parent_.removeElement(nlAddr_);
            break;
        }
        parent_.notifyAll();
      }
    }
  }


  Address getCoordinator()
  {
    return (coordinator_);
  }


  Address getNodeListener()
  {
    return (nlAddr_);
  }
}
