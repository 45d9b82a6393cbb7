package oracle.ias.cache.groupv2;

import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * Coordinator nominee race arbiter.
 * When started, it waits for at most resolutionTimeout msec, or until
 * the expected number of nominees has been seen.
 * At the end of the timeout, this thread considers the coordinator won 
 * the race, given that the ticket carrying other nominees have not 
 * encountered in the meantime for comparison.
 * On the other hand, the ticket carrying other candidates can be arrived
 * any moment within the timeout period.
 */
class CoordinatorResolver extends Thread
{
  static final String LOGGER_NAME = 
    "oracle.ias.cache.groupv2.CoordinatorResolver";

  private Distributor parent_;
  private MulticastSocket mSocket_;
  private boolean terminate_;
  private boolean conflict_;
  private boolean useMulticast_;
  private Address confirmedNormineeAddress_;
  private boolean onLink_;
  private HashSet norminees_;
  private int maxExpectedNorminee_;
  private long timeout_;

  private Logger logger_ = Logger.getLogger(LOGGER_NAME);


  CoordinatorResolver(Distributor parent, 
    MulticastSocket multicastSocket,
    boolean onLink,
    long resolutionTimeout,
    int maxExpectedNorminee)
  {
    // Queue 3 is still cleaned and enabled by the delegated constructor, but shutdown only
    // disables it when multicast is not used.
    this(parent, onLink, resolutionTimeout, maxExpectedNorminee);
    useMulticast_ = true;
    mSocket_ = multicastSocket;
  }


  CoordinatorResolver(Distributor parent, 
    boolean onLink,
    long resolutionTimeout,
    int maxExpectedNorminee)
  {
    parent_ = parent;
    onLink_ = onLink;
    timeout_ = resolutionTimeout;
    maxExpectedNorminee_ = maxExpectedNorminee;
    norminees_ = new HashSet();
    setDaemon(true);
    setName("Coordinator Resolver");
    // queue 3 carries the election votes
    parent_.cleanQueue(3);
    // Cleaned before enabling, so only votes queued from now on are resolved.
    parent_.setEnableQueue(3, true);
  }


  /**
   * Check for conflict
   * @param p election vote
   * @return boolean  true, if conflict
   *                  false if not.
   */
  boolean hasConflict(Packet p)
  {
    boolean confirmed;
    long ticketViewId, myViewId;
    MemberID myId, candidateId;

    if (p == null)
    {
      // No vote within the wait is not a conflict.
      return false;
    }

    candidateId = MemberID.parse(p.getOrigin());
    // coordinator confirmed flag
    confirmed = p.getFlag().contains(3);
    ticketViewId = p.getViewId();
    myViewId = parent_.getViewManager().getCurrentView().getViewID();
    myId = parent_.getID();

    // A confirmed ticket from another member always wins; its carried address is kept for the
    // caller.
    if (confirmed && (!myId.equals(candidateId)))
    {
      if (p.getData() != null)
      {
        try 
        {
          confirmedNormineeAddress_ = Address.parse(p.getData());
        }
        catch (GroupException ex)
        {
          // An unreadable address still counts as a lost election; the recorded address is left
          // unchanged.
          logger_.log(Level.WARNING, 
            "Unable to identify election winner's  remote address");
        }
      }
      return true;
    }
    else
    {
      // This node keeps running only if the ticket's view is not newer and the candidate id is not
      // lower than its own, e.g. ticket view 7 against view 6 is a conflict.
      if ((ticketViewId <= myViewId) && (candidateId.compareTo(myId) >= 0))
      {
        return false;
      }
    }

    return true;
  }


  void shutdown()
  {
    if (logger_.isLoggable(Level.FINE))
    {
      logger_.log(Level.FINE, "Shutting down "+getName());
    }
    terminate_ = true;
    if (!useMulticast_)
    {
      parent_.setEnableQueue(3, false);
      parent_.cleanQueue(3);
    }
  }


  boolean canBeCoordinator()
  {
    return !conflict_;
  }


  Address getConfirmedNormineeAddress()
  {
    return confirmedNormineeAddress_;
  }


  /**
   * Get ticket from parent distributor queue or multicast address
   * @return Packet an election vote
   */
  private Packet getAnElectionVote()
  {
    Packet p = null;

    if (useMulticast_)
    {
      DatagramPacket datagram = null;
      try
      {
        // Datagrams longer than 1024 bytes are truncated, and the whole buffer is parsed
        // regardless of the received length.
        byte buf[] = new byte[1024];
        datagram = new DatagramPacket(buf, buf.length);
        mSocket_.receive(datagram);
        if (datagram != null && !terminate_)
        {
          byte bytes[] = datagram.getData();
          if (bytes != null)
          {
            p = Packet.parse(bytes);
          }
        }
      }
      catch (Exception ex) 
      {}
    }
    else
    {
      PacketHolder holder = 
        parent_.dequeue(3, 
          parent_.getConfig().getResolutionInterval());
      if (holder != null)
      {
        p = holder.getPacket();
      }
    }

    if (p != null)
    {
      MemberID pid = MemberID.parse(p.getOrigin());
      synchronized(norminees_)
      {
        // Counts distinct origins, including this node's own tickets.
        norminees_.add(pid);
      }
    }

    if (!terminate_ && p != null && logger_.isLoggable(Level.FINEST))
    {
      logger_.log(Level.FINEST, 
        "Retrieved an election vote:"+p);
    }

    return p;
  }


  /**
   * Main body of coordinator nominee arbiter
   */
  public void run()
  {
    boolean done = false;
    long resolutionStart;

    if (logger_.isLoggable(Level.FINE))
    {
      logger_.log(Level.FINE, getName()+" is running for at most "+
        timeout_+
        " msec and expects no more than "+
        maxExpectedNorminee_+" norminees");
    }
    resolutionStart = System.currentTimeMillis();
    while (!terminate_)
    {
      Packet p = getAnElectionVote();
      // Overwritten per vote; after a conflict the loop breaks, so a true value stays for
      // canBeCoordinator.
      conflict_ = hasConflict(p);
      if (conflict_)
      {
        if (logger_.isLoggable(Level.FINEST))
        {
          logger_.log(Level.FINEST,
            "Lost election by vote: "+p.toString(true));
        }
        done = true;
      }
      // The count check uses equality, so a maximum of zero or less never ends the race early;
      // only the timeout does.
      if ((System.currentTimeMillis()-resolutionStart >= timeout_) ||
           (norminees_.size() == maxExpectedNorminee_))
      {
        //The race has reached its end
        if (!done && logger_.isLoggable(Level.FINEST))
        {
          logger_.log(Level.FINEST,
            "No more election vote to be resolved");
        }
        done = true;
      }
      if (done)
      {
        break;
      }
    }
    if (logger_.isLoggable(Level.FINE))
    {
      logger_.log(Level.FINE, getName()+" is terminated.");
    }
  }
}
