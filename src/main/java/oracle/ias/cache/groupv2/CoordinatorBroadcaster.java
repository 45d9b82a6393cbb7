/*
 * Repeatedly announces this member as a coordinator candidate until it is shut down or its
 * deadline passes. The constructor picks the ticket type and, when multicast resolution is
 * configured, opens and joins a multicast socket. run then loops: it builds a ticket with
 * createTicket and sends it by multicast, through the parent to its distributors, or through one
 * Sender thread for each unconnected address in dlist_. Between rounds it waits interval_ msec on
 * waiter_, which confirmNominee and shutdown wake. When the loop ends, every Sender it started is
 * shut down.
 */
package oracle.ias.cache.groupv2;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * Extends Thread class to promote self to be a coordinator and send a ticket
 * to the cluster asking for recognition as a new coordinator
 */
class CoordinatorBroadcaster extends Thread
{
  static final String LOGGER_NAME = 
    "oracle.ias.cache.groupv2.CoordinatorBroadcaster";

  /**
   * One hour in msec (60*60*1000 = 3,600,000); endtime_ starts this far from construction, so
   * without shutdown(long) the loop stops after about an hour.
   */
  static final long DEFAULT_LIFETIME = 60*60*1000L;

  private Distributor parent_;
  private boolean terminate_;
  private InetAddress multicastAddr_;
  private long interval_;
  /**
   * Monitor that the run loop sleeps on between rounds; notifying it makes the next round, or the
   * exit check, happen at once.
   */
  private Object waiter_;
  private int port_;
  private MulticastSocket ms_;
  private boolean confirmed_;
  /**
   * Wall-clock deadline in msec; it is read after each send round inside synchronized(this), and
   * shutdown(long) reassigns it under the same lock.
   */
  private long endtime_;
  private boolean useMulticast_;
  private Address dlist_[];
  /**
   * When true and multicast is off, tickets go through the parent to its distributors instead of
   * to each dlist_ entry.
   */
  private boolean onLink_;
  private int packetType_;

  private Logger logger_ = Logger.getLogger(LOGGER_NAME);


  /**
   * Constructor with an explicit ticket packet type
   */
  CoordinatorBroadcaster(Distributor parent, 
    Address dlist[], 
    boolean confirmed, 
    boolean onLink,
    int type)
    throws GroupException
  {
    this(parent, dlist, confirmed, onLink);
    // Overrides the type chosen from onLink by the delegated constructor, because this assignment
    // runs after this(...) returns.
    packetType_ = type;
  }


  /**
   * Constructor; joins the multicast group when multicast resolution
   * is configured
   */
  CoordinatorBroadcaster(Distributor parent, 
    boolean confirmed, 
    boolean onLink)
    throws GroupException
  {
    parent_ = parent;
    confirmed_ = confirmed;
    onLink_ = onLink;
    // ticket type depends on whether only connected members are addressed
    if (onLink)
    {
      packetType_ = 14;
    }
    else
    {
      packetType_ = 13;
    }
    useMulticast_ = parent.getConfig().isUseMulticastResolution();
    waiter_ = new Object();
    interval_ = parent.getConfig().getResolutionInterval();
    endtime_ = DEFAULT_LIFETIME+System.currentTimeMillis();
    setDaemon(true);

    if (useMulticast_)
    {
      try
      {
        multicastAddr_ = InetAddress.getByName(
          parent.getConfig().getMulticastAddress());
        port_ = parent.getConfig().getMulticastPort();
        // The socket is bound to the group port, so the same socket, exposed by
        // getMulticastSocket, can receive tickets as well as send them.
        ms_ = new MulticastSocket(
          parent.getConfig().getMulticastPort());
        ms_.setTimeToLive(parent.getConfig().getMulticastTtl());
        ms_.joinGroup(multicastAddr_);
      }
      catch (Exception ex)
      {
        // Any failure resolving the address, binding or joining is rethrown as a GcommException,
        // and the thread is not named.
        throw new GcommException("Unable to broadcast coordinator availability", ex);
      }
      setName("Coordinator Election Broadcaster at ["+
        multicastAddr_.getHostAddress()+
        ":"+port_+"]");
    }
  }


  /**
   * Constructor with the list of distributor addresses to send tickets to
   */
  CoordinatorBroadcaster(Distributor parent, 
    Address dlist[], 
    boolean confirmed, 
    boolean onLink)
    throws GroupException
  {
    this(parent, confirmed, onLink);
    dlist_ = dlist;
    // Replaces the multicast name set by the delegated constructor.
    setName("Coordinator Election Broadcaster");
  }


  /**
   * This method is meaninful only when useMulticast_ is true.
   * @return MulticastSocket
   */
  MulticastSocket getMulticastSocket()
  {
    return ms_;
  }


  void setToConnectedMembersOnly(boolean b)
  {
    onLink_ = b;
  }


  void shutdown()
  {
    // Set before notifying, so the woken loop sees it and exits instead of sending another round.
    terminate_ = true;
    synchronized(waiter_)
    {
      waiter_.notifyAll();
    }

    if (useMulticast_ && ms_ != null)
    {
      try
      {
        // A send on the closed socket throws, which ends run through its catch block.
        ms_.close();
      }
      catch(Exception ex)
      {}
    }

    try
    {
      // Waits at most two intervals, e.g. 2000 msec for a 1000 msec interval; an interval of zero
      // makes join wait without limit.
      join(interval_*2);
    }
    catch (InterruptedException ex)
    {}
  }


  /**
   * Only moves the deadline; the loop ends at the first round check after it, so the thread can
   * outlive timeinMills by up to one interval.
   */
  synchronized void shutdown(long timeinMills)
  {
    endtime_ = System.currentTimeMillis() + timeinMills;
    if (logger_.isLoggable(Level.FINEST))
    {
      logger_.log(Level.FINEST,
        "Schedule broadcaster shutdown in "+timeinMills+" msec");
    }
  }


  synchronized void confirmNominee()
  {
    // Later tickets carry flag 3; the notify makes the next ticket go out at once instead of after
    // the rest of the interval.
    confirmed_ = true;
    synchronized(waiter_)
    {
      waiter_.notifyAll();
    }
  }


  /**
   * Create a packet for racing
   * @return Packet racing ticket
   */
  Packet createTicket(int connId)
    throws GroupException
  {
    Packet p;

    p = new Packet(packetType_,
                    parent_.getID(),
                    parent_.getViewManager().getCurrentView().getViewID()
             );

    // When the parent has an address for connId, its bytes become the ticket payload; run replaces
    // the payload for each destination network.
    Address remoteAddr = parent_.getMyAddressOn(connId);
    if (remoteAddr != null)
    {
      // record the address of candidate
      p.setData(remoteAddr.toBytes());
    }

    // block the receiver
    p.setBlockReceiver();

    if (confirmed_)
    {
      // coordinator confirmed flag
      p.getFlag().set(3);
    }

    return p;
  }


  /**
   * Main body of coordinator broadcaster
   */
  public void run()
  {
    if (logger_.isLoggable(Level.FINE))
    {
      logger_.log(Level.FINE, getName()+" is started.");
    }

    // sessions maps a target Address to its Sender, so an address that already has a session is
    // skipped in later rounds; both collections are handed to each Sender.
    Hashtable sessions = new Hashtable(dlist_.length);
    Vector connQueue = new Vector(dlist_.length);

    try
    {
      Packet ticket;
      DatagramPacket datagram;
      Sender sender;
      int i;

      while (!terminate_)
      {
        ticket = createTicket(-1);
        // Holding this lock makes a send round and the deadline check one step with respect to
        // shutdown(long) and confirmNominee.
        synchronized(this)
        {
          if (useMulticast_)
          {
            datagram = new DatagramPacket(ticket.toBytes(),
                                          ticket.toBytes().length,
                                          multicastAddr_,
                                          port_);
            ms_.send(datagram);
            if (logger_.isLoggable(Level.FINE))
            {
              logger_.log(Level.FINE, 
                "Broadcast election vote  to multicast address:"+ms_);
            }
          }
          else if (onLink_)
          {
            parent_.sendToDistributors(ticket);
          }
          else
          {
            for (i=0; (i<dlist_.length) && (!terminate_); i++)
            {
              Address connIdentity = dlist_[i];
              // This address already got a Sender in an earlier round.
              if (sessions.containsKey(dlist_[i]))
              {
                continue;
              }

              if (!parent_.isAlreadyConnectedTo(dlist_[i]))
              {
                ticket = createTicket(-1);
                // The payload is this member's address on the target's network, so each target
                // learns an address it can reach.
                Address addr = 
                  parent_.getMyAddressOn(connIdentity.getNetworkId());
                if (addr != null)
                {
                  ticket.setData(addr.toBytes());
                }
                sender = new Sender(
                            parent_,
                            dlist_[i],
                            ticket,
                            parent_.getConfig().getConnectTimeout(),
                            connQueue, sessions, i, false, 0);
                sessions.put(dlist_[i], sender);
                sender.start();
              }
              else
              {
                if (logger_.isLoggable(Level.FINEST))
                {
                  logger_.log(Level.FINEST,
                    "Skip broadcasting to "+dlist_[i]);
                }
              }
            }
          }
          // The deadline is checked after sending, so at least one round goes out even when the
          // deadline has already passed.
          if (endtime_ <= System.currentTimeMillis())
          {
            break;
          }
        } 

        if (!terminate_)
        {
          synchronized(waiter_)
          {
            try
            {
              // notifyAll can end the wait early; an interrupt is ignored and the loop rechecks
              // terminate_.
              waiter_.wait(interval_); 
            }
            catch (InterruptedException ex)
            {}
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any exception, including a send on a closed socket, ends the loop, and the finally block
      // still runs.
      logger_.log(Level.FINE,
        "Failed to broadcast election vote", ex);
    }
    finally
    {
      //cleanup connection sessions
      synchronized(sessions)
      {
        // Shuts down every Sender still in the table, whether the loop ended by deadline, shutdown
        // or exception.
        if (sessions.size() > 0)
        {
          Enumeration enumeration = sessions.keys();
          while (enumeration.hasMoreElements())
          {
            Sender s = (Sender)sessions.get(enumeration.nextElement());
            if (s != null)
            {
              s.shutdown();
            }
          }
        }
      }
    }

    if (logger_.isLoggable(Level.FINE))
    {
      logger_.log(Level.FINE, getName()+" is terminated.");
    }
  }
}
