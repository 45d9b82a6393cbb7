/*
 * Accepts connections on an endpoint's server socket in a daemon thread and starts a new Receiver
 * thread for each accepted socket. A SocketException, such as the one accept throws once the
 * socket is closed, closes the socket and ends the loop. Other failures are logged when the group
 * is ready, and the loop goes on accepting.
 */
package oracle.ias.cache.group;

import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

 /*
  ServerSocketReceiver

 Thread that accepts connections on the server socket and starts
 a Receiver for each accepted socket.
 */

/* package */
class ServerSocketReceiver extends Thread implements ServerSocketHandler
{
  /**
   * Name of the <code>Logger</code> being used.
   */
  static final String  LOGGER_NAME =
                                     "oracle.ias.cache.group.ServerSocketReceiver";
  /**
   * stopit clears this, but a thread blocked in accept leaves only when the socket is closed;
   * ServerSocketEndPoint.close does both, in that order.
   */
  boolean              run         = true;
  ServerSocketEndPoint ssep;
  private GrpCommunication gcomm_;
  private Transport trans_;
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);


  /* package */ ServerSocketReceiver(GrpCommunication gcomm, Transport trans, ServerSocketEndPoint ssep)
  {
    this.gcomm_ = gcomm;
    this.trans_ = trans;
    this.ssep = ssep;

    // Stays null when the endpoint or its socket is missing, so the thread name then reads "Server
    // Socket Receiver [null]".
    String saddr = null;

    if (this.ssep != null)
    {
      if (this.ssep.ss != null)
      {
        saddr = new StringBuffer().append(ssep.ss.getInetAddress().getHostAddress()).append(":").
                append(ssep.ss.getLocalPort()).toString();
      }
    }
    setName(new StringBuffer().append("Server Socket Receiver [").append(saddr).append("]").toString());
    setDaemon(true);
  }


  public void run()
  {
    if (logger_.isLoggable(Level.INFO))
    {
      logger_.log(Level.INFO,
                  new StringBuffer().append(this.
                                            getName()).append(
                                                " is started.").toString());
    }

    while (run)
    {
      try
      {
        // With no server socket this loop spins without blocking until run is cleared.
        if (ssep.ss != null)
        {
          Socket s = ssep.ss.accept();
          Receiver r = new Receiver(gcomm_, trans_ , s);

          r.start();
        }
      }
      catch (SocketException ex)
      {
        try
        {
          ssep.ss.close();
        }
        catch (Exception exx)
        {
        }

        // The closure is logged only at FINE, and only while the group reports ready.
        if (gcomm_.isReady())
        {
          if (logger_.isLoggable(Level.FINE))
            logger_.log(Level.FINE,
                        "ServerSocketReceiver is closed.",
                        ex);
        }
        break;
      }
      catch (Exception e)
      {
        if (gcomm_.isReady())
        {
          if (logger_.isLoggable(Level.SEVERE))
            logger_.log(Level.SEVERE,
                        "accept failure.",
                        e);
        }
      }
    }
  }


  public void stopit()
  {
    run = false;
  }
}
