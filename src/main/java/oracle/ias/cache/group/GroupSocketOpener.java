package oracle.ias.cache.group;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A utility class to open a socket connection.  A timeout
 * can be specified to limit the time spent in creating the socket.
 */
class GroupSocketOpener implements Runnable 
{
  /*
   * Instance Variables
   */
  private String m_host;
  private int m_port;
  private int m_timeout;
  private boolean m_secure;
  private Socket m_socket = null;
  private IOException m_err = null;
  private boolean m_hasTimedOut = false;
  private Transport trans_;


  /**************************************************************
   *
   * Constructors
   * 
   *************************************************************/


  /**
   * Constructor using an InetAddress.
   * @param transport the Transport.
   * @param addr the InetAddress to which a connection is to be made.
   * @param port the port to which a connection is to be made.
   * @param timeout the timeout value for the connection creation.
   */
  GroupSocketOpener(Transport transport, 
                    InetAddress addr, 
                    int port, 
                    int timeout) 
  {
    this(transport, addr.getHostName(), port, timeout);
  }


  /**
   * Constructor using a hostname.
   * @param transport the Transport.
   * @param host the hostname to which a connection is to be made.
   * @param port the port to which a connection is to be made.
   * @param timeout the timeout value for the connection creation.
   */
  GroupSocketOpener(Transport transport, String host, int port, int timeout)
  {
    this(transport, host, port, timeout, false);    
  }


  /**
   * Constructor using an InetAddress.
   * @param trans the Transport.
   * @param addr the InetAddress to which a connection is to be made.
   * @param port the port to which a connection is to be made.
   * @param timeout the timeout value for the connection creation.
   * @param secure true if the socket is to be secure i.e. uses SSL.
   */
  GroupSocketOpener(Transport trans, 
                    InetAddress addr, 
                    int port, 
                    int timeout, 
                    boolean secure) 
  {
    // The reverse lookup result is checked by resolving it forward; if that fails, the textual IP
    // is used so the connect does not fail on an unresolvable name.
    String host = addr.getHostName();
    try {
      // Fall back to the textual IP address if the
      // host name cannot be resolved.
      InetAddress.getByName(host);
    } catch (UnknownHostException uhe) {
      host = addr.getHostAddress();
    }
    m_host = host;
    m_port = port;
    m_timeout = timeout;
    m_secure = secure;
    trans_ = trans;
  }


  /**
   * Constructor using a hostname.
   * @param trans the Transport.
   * @param host the hostname to which a connection is to be made.
   * @param port the port to which a connection is to be made.
   * @param timeout the timeout value for the connection creation.
   * @param secure true if the socket is to be secure i.e. uses SSL.
   */
  GroupSocketOpener(Transport trans, 
                    String host, 
                    int port, 
                    int timeout,
                    boolean secure)
  {
    trans_ = trans;
    m_host = host;
    m_port = port;
    m_timeout = timeout;
    m_secure = secure;    
  }


  /**
   * Attempt to create a new socket connection.
   * A timeout value may be specified to limit
   * the connection attempt.  If the timeout is
   * zero then a blocking connection attempt is
   * attempted.
   * @exception IOException thrown upon error in
   * attempting to create the connection.
   */
  Socket createSocket() throws IOException 
  {
    // The connect runs on its own daemon thread so the caller can stop waiting after the timeout,
    // and a stuck connect cannot keep the JVM alive.
    Thread thisThread = new Thread(this);
    thisThread.setDaemon(true);
    thisThread.setName("Group Socket Opener: " 
                       + m_host + ':' + m_port);
    thisThread.start();
    try {
      // A timeout of 0 makes join wait until the connect finishes, which gives a blocking attempt.
      thisThread.join(m_timeout);
    } catch (InterruptedException ie) {
      // The caller's own interrupt is passed on to the connecting thread, and the results are then
      // read as they stand, so an interrupted wait is reported as a timeout unless the worker has
      // already finished.
      thisThread.interrupt();
    }
    // A connect error takes priority; a null socket with no error means the worker has not
    // finished within the timeout.
    if (m_err != null) {
      throw m_err;
    } else if (m_socket == null) {
      // This tells the worker that nobody will take its socket, so it closes the socket if it
      // connects later.
      m_hasTimedOut = true;
      throw new IOException("Socket connection timed out: " 
                            + m_host 
                            + ':' 
                            + m_port);
    } else {
      return m_socket;
    }
  }



  /*
    * Public Instance Methods in Interface Runnable
    */

  public void run() 
  {
    try {
      if (m_secure) {
        m_socket = trans_.getSSLManager().createSSLSocket(m_host, m_port);
      } else {
        m_socket = new Socket(m_host, m_port);
      }
    } catch (IOException ioe) {
      m_err = ioe;
    }
    // The caller has given up waiting; discard the socket.
    if (m_hasTimedOut) {
      // If the connect failed, m_socket is null here, the close throws and the exception is
      // ignored.
      try {
        m_socket.close();
      } catch (Exception e) {
        // ignore
      }
      m_socket = null;
      m_err = null;
    }
  }


}
