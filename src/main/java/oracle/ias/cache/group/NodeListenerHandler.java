/*
 * Serves one accepted connection on its own daemon thread: it reads a single packet through a
 * StreamHandler, answers according to the packet type, then closes the socket. A REQ_COORDINATOR
 * request is answered with a COORDINATOR packet carrying the coordinator taken from the
 * transport's failure detector. ELECT_COORDINATOR records any ElectionNotification vote with the
 * transport and then acknowledges. STOP_NODELISTENER replies first and then asks the transport to
 * stop its node listener; any other type is only logged.
 */
package oracle.ias.cache.group;

import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A NodeListenerHandler is responsible for handling a connection request.
 *
 */
class NodeListenerHandler extends Thread
{
  static final String LOGGER_NAME = "oracle.ias.cache.group.NodeListenerHandler";

  private Socket s_;

  private GrpCommunication gcomm_;
  private Transport trans_;
  private Logger logger_;

  /**
   * Construct a NodeListenerHandler.
   * @param gcomm The GrpCommunication associated with this Handler.
   * @param trans the Transport of a coherence server node.
   * @param s Socket connection for this connection.
   */

  NodeListenerHandler(GrpCommunication gcomm, Transport trans, Socket s)
  {
    logger_ = Logger.getLogger(LOGGER_NAME);

    s_     = s;
    gcomm_ = gcomm;
    trans_ = trans;
    // Daemon, so a handler still blocked on a slow peer does not keep the JVM alive.
    setDaemon(true);
  }

  /**
   * The thread responds to a connection request with a coordinator info.
   */
  public void run()
  {
    StreamHandler handler = null;
    Packet pkt = null;

    try
    {
      // The name is set here rather than in the constructor, so it is applied on the handler
      // thread and includes the socket.
      setName(new StringBuffer().append("Node Listener Handler for socket: ").
              append(s_).toString());
      handler = new StreamHandler(gcomm_, s_);
      // Only one packet is read, so each connection carries exactly one request and reply.
      pkt = handler.read();

      if (pkt.type == Packet.REQ_COORDINATOR)
      {
        handler.write(new Packet(Packet.COORDINATOR,
                                   0,
                                   trans_.getLocalAddress(),
                                   pkt.source,
                                   trans_.getFailureDetector().getCoordinator(),
                                   0));
      }
      else if (pkt.type == Packet.ELECT_COORDINATOR)
      {
        Serializable obj = pkt.getMessage();
        // A packet with no vote attached is still acknowledged below.
        if (obj != null && obj instanceof ElectionNotification)
        {
          ElectionNotification en = (ElectionNotification) obj;
          trans_.addElectionVote(en);
        }
        handler.write(new Packet(Packet.ELECT_COORDINATOR,
                                   0,
                                   trans_.getLocalAddress(),
                                   pkt.source,
                                   null,
                                   0));
      }
      else if (pkt.type == Packet.STOP_NODELISTENER)
      {
        // The reply is written before the listener is stopped, so the requester receives its
        // answer.
        handler.write(new Packet(Packet.STOP_NODELISTENER,
                                   0,
                                   trans_.getLocalAddress(),
                                   pkt.source,
                                   trans_.getLocalAddress(),
                                   0));
        trans_.stopNodeListener();
      }
      else
      {
        if (logger_.isLoggable(Level.SEVERE))
          logger_.log(Level.SEVERE, new StringBuffer().
            append("Invalid Packet Type: ").append(pkt.type).toString());
      }
    }
    catch (SocketException e)
    {
      // Socket failures are logged at WARNING, while any other exception only at FINE.
      if (logger_.isLoggable(Level.WARNING))
        logger_.log(Level.WARNING, "Got socket exception.", e);
    }
    catch (Exception e)
    {
        if (logger_.isLoggable(Level.FINE))
          logger_.log(Level.FINE, "NodeListenerHandler exception.", e);
    }
    finally
    {
      // Close this socket to free up the resources
      if (s_ != null)
      {
        try
        {
          // Runs on every path, including invalid packet types and exceptions, so no accepted
          // socket is left open.
          s_.close();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

}
