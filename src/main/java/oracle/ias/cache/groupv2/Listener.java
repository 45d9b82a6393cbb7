package oracle.ias.cache.groupv2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
  * Runs as a separate thread and listens to requests.
  * Spawns a new EndPointConnection for each new client, and returns
  * to listen for new requests.
  */
/* package */
class Listener extends Thread {
  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.Listener";

  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  private ServerSocket listener_;
  boolean terminate_;
  private Distributor parent_;

  private int networkId_;

  /**
   * This is a daemon thread, so it does not keep the JVM alive.
   */
  Listener (Address address, int backlog, Distributor p)
       throws GroupException {
    // Set this thread to be a daemon thread
    setDaemon(true);

    parent_ = p;
    terminate_ = false;

    InetAddress addr = null;
    networkId_ = address.getNetworkId();

    // When the address itself is marked as using SSL, no socket is created and listener_ stays
    // null. Otherwise the configuration decides between an SSL socket from the SSL manager and a
    // plain one.
    try {
      // A null host name leaves addr null, and the socket is then bound to all local interfaces.
      if (address.getHostName() != null) {
        addr = InetAddress.getByName(address.getHostName());
      }

      // Only create the server socket if the address is not using SSL
      if (!address.isUsingSSL()) {

        if (addr == null) {
          if (parent_.getConfig().isSSLEnabled()) {
            listener_ = parent_.getSSLManager().createSSLServerSocket( address.getPort()
                                                                    , backlog);
          } else {
            listener_ = new ServerSocket (address.getPort(), backlog);
          }
        } else {
          if (parent_.getConfig().isSSLEnabled()) {
            listener_ = parent_.getSSLManager().createSSLServerSocket( address.getPort()
                                                                    , backlog
                                                                    , addr);
          } else {
            listener_ = new ServerSocket (address.getPort(), backlog, addr);
          }
        }
      }

      // No accept timeout
      if (listener_ != null) {
        // A zero timeout makes accept() block indefinitely; shutdown() unblocks it by closing the
        // socket.
        listener_.setSoTimeout(0);
      }

      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Create ServerSocket " + listener_);
      }
    } catch (UnknownHostException ux) {
      throw new GcommException(ux);
    } catch (IOException ix) {
      throw new GcommException(ix);
    }
  }

  void shutdown () {
    // This is set before closing, so the IOException thrown from the blocked accept() is not
    // logged as a warning and the loop exits.
    terminate_ = true;

    try {
      listener_.close();
    } catch (Exception ex) {
      // ignore all exception during close
    }
    try {
      // Waits for run() to finish. An interrupt ends the wait early without error.
      join();
    } catch (InterruptedException tx) {
      // ignore
    }
  }

  public void run() {
    Socket server = null;
    EndPointConnection endPoint = null;

    // Sets the name of the thread
    setThreadName();

    // Signal that the thread is started
    if (logger_.isLoggable(Level.INFO)) {
      logger_.log(Level.INFO,getName() + " is started");
    }

    // A failure on one connection is logged and the loop keeps accepting; only terminate_ ends it.
    // Each accepted socket gets its own EndPointConnection thread.
    while (true && !terminate_) {
      try {
        server = listener_.accept();

        // Create a new endpoint and start it
        endPoint = new EndPointConnection( parent_.getEpThreadGroup()
                                         , server
                                         , networkId_
                                         , parent_);

        endPoint.start();

      } catch (GroupException gx) {
        // Log the failure and keep listening
        if (logger_.isLoggable(Level.WARNING))
          logger_.log(Level.WARNING, "Failure during accepting new connection", gx);

      } catch (IOException ax) {
        if (!terminate_) {
          if (logger_.isLoggable(Level.WARNING))
            logger_.log(Level.WARNING, "Listener Accept error", ax);
        }
        // Don't stop the loop if there is an error.
      }
    }

    // Signal that the thread is terminated
    if (logger_.isLoggable(Level.INFO))
      logger_.log(Level.INFO, getName() + " is terminated");
  }

  public String toString () {
    StringBuffer retVal = new StringBuffer();
    if (listener_ != null) {
      retVal.append(listener_.toString());
    }
    retVal.append(", nId=");
    retVal.append(networkId_);

    if (terminate_) {
      retVal.append(", is terminated");
    }
    return retVal.toString();
  }

  ServerSocket getServerSocket ()
  {
    return listener_;
  }

  /**
    * Name the thread after the address and port of the ServerSocket.
    */
  private void setThreadName()
  {
    // This requires listener_, so naming the thread works only when a server socket was created.
    setName(parent_.getPrefix() + " Listener at [" + listener_.getInetAddress().getHostAddress() +
            ":" + listener_.getLocalPort() + "]");
  }
}
