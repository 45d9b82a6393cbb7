package oracle.ias.cache.group;

import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The NodeListener listens to connection requests from other group nodes.
 * When an incoming connection is being accepted, the NodeListener passes
 * the Socket to the NodeListenerHandler to handle the request.
 *
 * This class is used by distributed coherence service for election
 * purpose.
 *
 */
class NodeListener extends Thread implements ServerSocketHandler
{
   static final String LOGGER_NAME = "oracle.ias.cache.group.NodeListener";

   private boolean run = true;
   private ServerSocketEndPoint ssep;
   private GrpCommunication gcomm_;
   private Transport trans_;
   private Logger logger_;

   /**
    * Construct the NodeListener.
    *
    * @param gcomm the controller for this listener.
    * @param trans the Transport of a coherence server node.
    * @param ssep - ServerSocketEndPoint used to listen from connections.
    */
   NodeListener(GrpCommunication gcomm,
                Transport trans,
                ServerSocketEndPoint ssep)
   {
      logger_ = Logger.getLogger(LOGGER_NAME);
      gcomm_ = gcomm;
      trans_ = trans;
      this.ssep = ssep;
      String addr = null;

      // Without a bound server socket the address stays null and the thread is named "Node
      // Listener [null]".
      if (this.ssep != null && this.ssep.ss != null)
         addr = new StringBuffer().
           append(this.ssep.ss.getInetAddress().getHostAddress()).
             append(":").append(this.ssep.ss.getLocalPort()).
               toString();

      setName(new StringBuffer().append("Node Listener [").
        append(addr).append("]").toString());
      // Daemon, so a running listener never keeps the JVM alive.
      setDaemon(true);
   }

   /**
    * The thread listens to incoming connections from other nodes in the
    * group. When a request arrives, it passes the Socket to a
    * NodeListenerHandler for handling.
    */
   public void run()
   {
      Socket socket = null;

      if (logger_.isLoggable(Level.INFO))
        logger_.log(Level.INFO, new StringBuffer().
          append(getName()).append(" is started.").toString());

      while (run)
      {
         try
         {
            if (ssep.ss != null) {
               // Blocks until a peer connects or stopit closes the server socket.
               socket = ssep.ss.accept();

               // Create a NodeListenerHandler thread for handling socket
               // connection.
               NodeListenerHandler pg = new NodeListenerHandler(gcomm_,
                 trans_, socket);
               // Each connection gets its own handler thread, so a slow peer never holds up
               // accepting the next one.
               pg.start();
            }
         }
         catch (SocketException e)
         {
            // Closing the socket in stopit raises a SocketException here. It is logged only while
            // still running and the group is ready, so shutdown stays quiet.
            if (run && (gcomm_.isReady() == true))
            {
               if (logger_.isLoggable(Level.FINE))
                 logger_.log(Level.FINE, "Got socket exception.", e);
            }
         }
         catch (Exception e)
         {
            // Other failures are logged under the same condition, and the loop goes on accepting.
            if (run && (gcomm_.isReady() == true))
            {
               if (logger_.isLoggable(Level.SEVERE))
                 logger_.log(Level.SEVERE, "NodeListener exception.", e);
            }
         }
      }

      if (logger_.isLoggable(Level.INFO))
        logger_.log(Level.INFO, new StringBuffer().
          append(getName()).append(" is terminated.").toString());

   }

   /**
    * This method is invoked to terminate this Thread.
    */
   public void stopit()
   {
      // Clear the flag before closing: close wakes the blocked accept, and the exception it raises
      // must then be seen as shutdown.
      run = false;
      try {ssep.ss.close();} catch(Exception e){}
   }

}
