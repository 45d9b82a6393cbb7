package oracle.ias.cache.group;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * Thread that announces a coordinator nominee (an ElectionNotification) every
 * interval until shut down: by multicast to the election address, or by
 * unicast to each node listener, whose handler passes the vote to the
 * CoordinatorResolver. A confirmed broadcast announces the elected coordinator.
 */
class CoordinatorBroadcast extends Thread
{
  static final String LOGGER_NAME =
    "oracle.ias.cache.group.CoordinatorBroadcast";

  private GrpCommunication gcomm_;
  private Transport trans_;
  private Address nominee_;
  private long interval_;
  private boolean confirmed_;
  /**
   * Volatile, so run() sees a shutdown between rounds without taking a lock.
   */
  private volatile boolean terminate_ = false;
  /**
   * Long.MAX_VALUE means no end is scheduled.
   */
  private long endtime_ = Long.MAX_VALUE;
  /**
   * The pause between votes waits on this monitor, not on this, so shutdown() and confirmNominee()
   * can wake it while run() holds no lock.
   */
  private Object waiter_ = new Object();

  private boolean useMulticast_ = false;
  private InetAddress multicastAddr_;
  private int port_;
  private MulticastSocket ms_;

  private Address[] nodeListeners_;
  /**
   * Node listeners with a vote still on its way; each Unicaster removes its
   * listener when done, so a slow listener gets no second vote meanwhile.
   */
  private Vector pending_ = new Vector();

  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  private CoordinatorBroadcast(GrpCommunication gcomm, Transport trans,
                               Address nominee, int interval,
                               boolean confirmed)
  {
    gcomm_ = gcomm;
    trans_ = trans;
    nominee_ = nominee;
    interval_ = interval;
    confirmed_ = confirmed;
    // A daemon, so a broadcaster still running never keeps the JVM alive.
    setDaemon(true);
  }

  /**
   * Creates a broadcaster that multicasts the votes; it joins the multicast
   * group so that its socket can also be read by the CoordinatorResolver.
   *
   * @param mcastAddr multicast address
   * @param mcastPort multicast port
   * @param nominee the proposed coordinator
   * @param interval milliseconds between two votes
   * @param confirmed true if the nominee is the elected coordinator
   */
  CoordinatorBroadcast(GrpCommunication gcomm, Transport trans,
                       String mcastAddr, int mcastPort, Address nominee,
                       int interval, boolean confirmed) throws GroupException
  {
    this(gcomm, trans, nominee, interval, confirmed);
    useMulticast_ = true;
    port_ = mcastPort;
    try
    {
      multicastAddr_ = InetAddress.getByName(mcastAddr);
      ms_ = new MulticastSocket(mcastPort);
      ms_.setTimeToLive(gcomm.getGroupConfig().getMulticastTTL());
      ms_.joinGroup(multicastAddr_);
    }
    catch (Exception ex)
    {
      // The socket may be open when the TTL or joinGroup fails; it is closed before the error is
      // thrown.
      if (ms_ != null)
        ms_.close();
      throw new GroupException("Unable to broadcast coordinator election votes", ex);
    }
    setName("Coordinator Election Broadcaster at [" +
            multicastAddr_.getHostAddress() + ":" + port_ + "]");
  }

  /**
   * Creates a broadcaster that sends the votes to the node listeners.
   *
   * @param nodeListeners the node listener addresses
   * @param nominee the proposed coordinator
   * @param interval milliseconds between two votes
   * @param confirmed true if the nominee is the elected coordinator
   */
  CoordinatorBroadcast(GrpCommunication gcomm, Transport trans,
                       Address[] nodeListeners, Address nominee,
                       int interval, boolean confirmed)
  {
    this(gcomm, trans, nominee, interval, confirmed);
    nodeListeners_ = nodeListeners;
    setName("Coordinator Election Broadcaster");
  }

  /**
   * @return the multicast socket, or null when sending by unicast
   */
  MulticastSocket getMulticastSocket()
  {
    return ms_;
  }

  /**
   * Stops broadcasting now.
   */
  void shutdown()
  {
    terminate_ = true;
    synchronized (waiter_)
    {
      waiter_.notifyAll();
    }
    // Taking this lock waits for a vote being sent, so the socket is never closed in the middle of
    // a send.
    synchronized (this)
    {
      if (ms_ != null)
        ms_.close();
    }
  }

  /**
   * Stops broadcasting after the given time.
   */
  synchronized void shutdown(long timeinMillis)
  {
    // Only sets a deadline, which run() checks after each round. So the next round still sends.
    // For example, with interval 1000, shutdown(0) lets one more vote go up to 1000 ms later.
    endtime_ = System.currentTimeMillis() + timeinMillis;
    if (logger_.isLoggable(Level.FINEST))
      logger_.log(Level.FINEST,
        "Schedule broadcaster shutdown in " + timeinMillis + " msec");
  }

  /**
   * Turns the votes into confirmations that the nominee won, sending one at
   * once.
   */
  synchronized void confirmNominee()
  {
    // Needs this lock, so it waits for a round in progress; the notify then starts the next round
    // at once.
    confirmed_ = true;
    synchronized (waiter_)
    {
      waiter_.notifyAll();
    }
  }

  private byte[] toBytes(ElectionNotification vote) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(vote);
    // Closing flushes the object stream, so toByteArray() holds the whole vote.
    oos.close();
    return baos.toByteArray();
  }

  /**
   * Sends a vote every interval until shut down or the end time passes.
   */
  public void run()
  {
    if (logger_.isLoggable(Level.FINE))
      logger_.log(Level.FINE, getName() + " is started.");

    try
    {
      while (!terminate_)
      {
        synchronized (this)
        {
          // shutdown() may have set the flag while this thread waited for the lock.
          if (terminate_)
            break;
          // A new vote each round picks up a confirmNominee() made since the last round.
          ElectionNotification vote =
            new ElectionNotification(nominee_, confirmed_);
          if (useMulticast_)
          {
            byte[] buf = toBytes(vote);
            ms_.send(new DatagramPacket(buf, buf.length, multicastAddr_, port_));
            if (logger_.isLoggable(Level.FINEST))
              logger_.log(Level.FINEST, "Broadcast election vote: " + vote);
          }
          else
          {
            // A null listener list sends nothing, and a shutdown stops the round partway through.
            for (int i = 0; nodeListeners_ != null &&
                 i < nodeListeners_.length && !terminate_; i++)
            {
              Address nl = nodeListeners_[i];
              synchronized (pending_)
              {
                // A listener whose last vote is still on its way is skipped for this round.
                if (pending_.contains(nl))
                  continue;
                pending_.addElement(nl);
              }
              // One thread per listener, so a slow listener does not hold up the round.
              new Unicaster(gcomm_, trans_, nl, pending_, vote).start();
            }
          }
          // Checked after sending, so the round in which the deadline passes still sends.
          if (endtime_ <= System.currentTimeMillis())
            break;
        }

        synchronized (waiter_)
        {
          // Checked under waiter_, and shutdown() sets the flag before notifying. So either the
          // flag is seen here, or the wait has begun and gets the notify.
          if (!terminate_)
          {
            try
            {
              waiter_.wait(interval_);
            }
            catch (InterruptedException e)
            {
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure ends the broadcasting for good, and it is logged only at FINE.
      if (logger_.isLoggable(Level.FINE))
        logger_.log(Level.FINE, "Failed to broadcast election vote", ex);
    }

    if (logger_.isLoggable(Level.FINE))
      logger_.log(Level.FINE, getName() + " is terminated.");
  }
}
