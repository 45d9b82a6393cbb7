package oracle.ias.cache.groupv2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;

/**
 * The library interface for messaging service.
*/

class Client extends ConnectionOwner
{
    static final String   LOGGER_NAME = "oracle.ias.cache.groupv2.Client";

   /** Prefix passed to the super class.*/
   private static String PREFIX = "CL";

   /** Socket connected to the distributor.*/
   private Socket               socket_;
   
   /** Connection on the socket.*/
   private EndPointConnection   connection_;

   /** Flag indicating whether this client is registered with distributor.*/
   private boolean              isRegistered_;
   
   /** Enable/Disable failover support.*/
   private boolean      enableFailover_;
   
   /** Context to be associated with all messages to be delivered.*/
   private Object               userContext_;
   
   /** Queue used to put message for application to retrieve.*/
   private   MessageQueue      userMsgQueue_;
   
   /** Wrapper to GroupMember.*/
   private GroupMember      member_;
   
   /** Logger */
   private Logger          logger_;

   /**
    * Constructor.
    * @param config 
    *                Group configuration.
    * @param queue
    *                Queue used to place message for retrieval by application.
    * @param userContext
    *                Context to be associate with messages to be deliver in the
    *                queue.
    * @exception GroupException
    */
   Client (    GroupMember member,
               Configuration config )
   throws GroupException
   {
       this(member, config, null, null);
   }   
   
   Client (    GroupMember member,
               Configuration config,
               MessageQueue queue,
               Object userContext )
   throws GroupException
   {
       super(config, PREFIX);
       
       member_ = member;

       isRegistered_ = false;
       enableFailover_ = true;
       
       userMsgQueue_ = queue;
       userContext_ = userContext;
       
       logger_ = Logger.getLogger(LOGGER_NAME);
   }

   /**
    * Initialise this client by connecting to the distributor and perform
    * registration.
    *
    * @exception GroupException
    *             Unable to perform registration with the distributor.
    */
   void init() throws GroupException
   {
      try
      {
         if ( super.getConfig().isSSLEnabled() )
         {
            socket_ = super.getSSLManager().createSSLSocket();
         }
         else
         {
            socket_ = new Socket();
         }
         socket_.setSoLinger( false, 0 );
         
         Address distributorAddress = getConfig().getDistributorAddress();
         InetSocketAddress inetSockAddr = new InetSocketAddress(distributorAddress.getHostName(), 
                                                                distributorAddress.getPort());
         if (logger_.isLoggable(Level.INFO))
         {
             logger_.log(Level.INFO, new StringBuffer().append("Connecting to ").append(inetSockAddr).toString());
         }
         // The member ID comes from the local port, so it is generated only after connect() has
         // bound the socket.
         socket_.connect(inetSockAddr, super.getConfig().getConnectTimeout());
         super.setID( MemberID.generate( socket_.getLocalPort() ) );
         
         super.createViewManager();
         
         connection_ =  new EndPointConnection( super.getEpThreadGroup(),
                                                socket_,
                                                distributorAddress.getNetworkId(), 
                                                this );
         connection_.setRemoteAddress( new Address(getConfig().getDistributorHostName(), 
                                                   getConfig().getPortForClients(), false, 0 ));
         // First registration.
         register( false );
      }
      catch ( IOException exc )
      {
         // Distributor not reachable. Besides cleanup, just throw the exception.
          if (connection_ != null)
          {
              connection_.close();
          }
         // The IOException is wrapped as CLIENTINITFAILURE. Nothing after this point runs, so the
         // packet processor is never started for a failed init.
         throw new GcommException(GcommException.CLIENTINITFAILURE, exc);
      }
      
      // Start the packet processor.
      packetProcessor_ = PacketProcessorFactory.createAPacketProcessorOf( this );
      packetProcessor_.start();
      
      // Finally we can start the connection thread.
      synchronized ( connection_ )
      {
         connection_.start();
         
         try
         {
            connection_.wait();
         }
         catch ( InterruptedException exc )
         {
            // do nothing.
         }
      }
      // The registered flag is set only after the connection thread has been started.
      isRegistered_ = true;
   }
   
   private void connect(boolean reinit) 
   throws SocketException, IOException, GroupException
   {
       if ( super.getConfig().isSSLEnabled() )
       {
          socket_ = super.getSSLManager().createSSLSocket();
       }
       else
       {
          socket_ = new Socket();
       }
       socket_.setSoLinger( false, 0 );
       
       Address distributorAddress = getConfig().getDistributorAddress();
       InetSocketAddress inetSockAddr = new InetSocketAddress(distributorAddress.getHostName(),
                                                              distributorAddress.getPort());
       if (logger_.isLoggable(Level.INFO))
       {
           logger_.log(Level.INFO, new StringBuffer().append("Connecting to ").append(inetSockAddr).toString());
       }
       socket_.connect(inetSockAddr, getConfig().getConnectTimeout());
       
       // On a reconnect the existing member ID is kept, so peers still see the same member even
       // though the local port has changed.
       if (!reinit)
       {
           setID( MemberID.generate( socket_.getLocalPort() ) );
       }
       
       createViewManager();
       
       connection_ = new EndPointConnection(super.getEpThreadGroup(), socket_, distributorAddress.getNetworkId(), this);
       connection_.setRemoteAddress(new Address(getConfig().getDistributorHostName(),
               getConfig().getPortForClients(), false, 0));
   }

   /**
    * Register this client with the distributor. Packets other than the
    * registration response that arrive meanwhile are queued as incoming.
    *
    * @exception GroupException
    */
   private void register(boolean reconnecting) 
   throws GroupException, IOException
   {
      // The registration window in ms is resolution timeout × max system init retry × 2. For
      // example, 1000 × 3 × 2 = 6000. The long is cast to int before multiplying, so large values
      // can overflow.
      int waitInterval = 
          (int) getConfig().getResolutionTimeout() * getConfig().getMaxSystemInitRetry() * 2;

      long startTime = System.currentTimeMillis();

      /*
       * First, set the timeout for the client connection.
       */
      connection_.setTimeout(waitInterval);
      
      if ( logger_.isLoggable(Level.FINEST) )
      {
          logger_.log( Level.FINEST, new StringBuffer().append("Set registration timeout=").append(waitInterval)
                  .append(" for ").append(getID()).toString() );
      }

      Packet registrationReply = null;
      
      // - Now, send the registration message to the distributor.
      // - Then wait for the response within the waiting period.
      
      // Registration packet
      Packet regPacket = new Packet(3, getID());
      
      boolean isDistributorOrCoordinator = member_.isACoordinator() |
                                           member_.isADistributor();
      
      // TAG
      String tag = null;
      if (getConfig().getTag() != null)
      {
          tag = GcommSerializable.bytesToString((byte[])getConfig().getTag());
      }
      byte[] buffer = RegistrationInfo.wrap(getID(), null /* registration token */,
              null /* session identifier */, isDistributorOrCoordinator, 
              ConnectionOwner.getVMId(), getConfig().getCacheName(), tag).toBytes();        
      regPacket.setData(buffer);
      
      connection_.send(regPacket);
      
      // Any packet that arrives before the type-1 registration reply is passed to the incoming
      // queue (1), not dropped. The loop runs until the reply arrives or the window ends. If
      // read() returns null it throws instead.
      do
      {
         // (Repeatedly) wait for a respnse for the registration message.
         registrationReply = connection_.read();

         // registration response
         if (registrationReply.getType() == 1)
         {
            break;
         }
         else
         {
            // incoming queue
            enqueue(1, PacketHolder.wrap(registrationReply, connection_));
            registrationReply = null;
            continue;
         }

      } while (System.currentTimeMillis() - startTime <= waitInterval);

      /*
       * We will be here either when we break out of the wait-loop or we have
       * got a response. If we did not get a registration response, then we are
       * here because we timed out.
       */
      if (registrationReply == null)
      {
          throw new GroupException(GcommException.REGISTRATION);
      }

      // If we are here, then we have got a registration-response packet.
      // ( presumably from the distributor ).

      connection_.setTightlyBound(true);

      MemberID remoteMemID = MemberID.parse(registrationReply.getOrigin());
      connection_.setRemoteMemberID(remoteMemID);

      byte[] viewBytes = registrationReply.getData();
      View initialView = View.parse(viewBytes);
      try
      {
          // The connection type is 0 when the remote member is the view's coordinator. Otherwise
          // it is 1. A view that cannot be compared is logged and turned into a GcommException.
          if (connection_.getRemoteMemberID().equals(initialView.getCoordinatorID())) 
          {
              // The member is acting as a distributor.
              connection_.setType(0);
          }
          else
          {
              connection_.setType(1);
          }
      }
      catch (Exception e)
      {
          logger_.log(Level.SEVERE, new StringBuffer().append("Invalid view: ").append(initialView).toString(), e);
          throw new GcommException(e);
      }

      getViewManager().addView(initialView);
      // On a reconnect the client keeps its index. Only the first registration takes its index
      // from the position of its ID in the initial view.
      if (!reconnecting)
      {
          // update ID
          setIndex(initialView.indexOfMember(getID()));
      }
      getViewManager().updateToLatest(true);
      
      if (logger_.isLoggable(Level.INFO))
      {
          logger_.log(Level.INFO, new StringBuffer().append("Completed registeration for ").append(getID()).toString());
      }

      return;
   }

   // not used in the Client class.
   void sendTo(View view, Packet packet, HashSet excludeList, HashSet includeList)
   throws GroupException, CloneNotSupportedException
   {
       return ;
   }

   // Takes in the message payload, and puts it into a Packet object. Then, it returns an
   // object of type GcommReplyInfo, which will hold the GroupMember's current-view and the rank of the
   // sending-member.
   GcommReplyInfo send( MemberID destinationID,
                        Serializable message,
                        InputStream is,
                        String filename,
                        boolean needWaitForReturn,
                        long timeout,
                        boolean isTotalOrder )
   throws GroupException
   {
      Packet packetToSend = null;
      View viewWhenPacketWasSent = null;
      ReceiptHolder receiptHolder = null;
      
      // If seeking total-order, then grab a token for total-sequence first.
      long totalSequence = ((isTotalOrder == true) ? (acquireTotalOrderToken(super.getConfig().
              getMaxSendRetry(), timeout)) : (-1));
      
      // Note that you need to tell the view manager you are sending.
      getViewManager().lock(0, 0);
      
      try
      {
         viewWhenPacketWasSent = getViewManager().getCurrentView();
         
         packetToSend = preparePacketToSend(destinationID,
                                            viewWhenPacketWasSent,
                                            message,
                                            is,
                                            filename,
                                            isTotalOrder, totalSequence);

         // If the View size is <= 1, then there is no need to constract a
         // ReceiptHolder. The method simply returns.
         if (viewWhenPacketWasSent.getSize() <= 1)
         {
            if ( isTotalOrder == true )
            {
               sendTotalOrderPacketToMyself( packetToSend );
            }
            return new GcommReplyInfo(viewWhenPacketWasSent, viewWhenPacketWasSent.indexOfMember(getID()));
         }
         
         // A point-to-point packet (type 6) waits on its single destination. A broadcast waits on
         // the whole view, with only this client added to the client list.
         if (packetToSend.getType() == 6)
         {
            receiptHolder = super.addReciptHolder( packetToSend );
         }
         else
         {
            HashSet clientList = new HashSet( 0 );
            clientList.add( getID() );
            receiptHolder = super.addReciptHolder( viewWhenPacketWasSent, packetToSend, clientList, null );
         }
      }
      finally
      {
         getViewManager().unlock(0, 0);

         // The token is released here only when nothing will be sent to the group; otherwise it
         // is released after sending. Both releases swallow every exception.
         if ( isTotalOrder == true && receiptHolder == null )
         {
            releaseTotalOrderToken();
         }
      }
      
      try
      {
         // Sending and waiting happen outside the view lock, so view changes can go on while this
         // member waits for acknowledgements.
         sendToDistributor(packetToSend, super.getConfig().getMaxSendRetry());
         
         waitForConfirmation(packetToSend, 
                             viewWhenPacketWasSent, 
                             super.getConfig().getMaxSendRetry(), 
                             timeout, receiptHolder);

         if ( isTotalOrder == true )
         {
             sendTotalOrderPacketToMyself(packetToSend);
         }
      }
      finally
      {
         if ( isTotalOrder == true )
         {
            releaseTotalOrderToken();
         }
      }
      
      return new GcommReplyInfo(viewWhenPacketWasSent, viewWhenPacketWasSent.indexOfMember(getID()));
   }

   private void sendTotalOrderPacketToMyself( Packet packet )
   throws GroupException
   {
       // broadcast packet
       if (packet.getType() == 5 && userMsgQueue_ != null)
       {
           packet.setFromMyself();           
           enqueueUserMessage( PacketHolder.wrap(packet, null));
           return;
       }
   }
   
   private Packet preparePacketToSend( MemberID destinationID,
                                       View viewWhenPacketWasSent,
                                       Serializable message,
                                       InputStream is,
                                       String filename,
                                       boolean isTotalOrder, long totalSequence )
   throws GroupException
   {
      Packet packetToSend = null;
      byte[] payloadBytes = null;

      if ( destinationID != null )
      {
          // packet to a single member
          packetToSend = new Packet( 6, getID() );
          packetToSend.setDestination( destinationID );
          // A packet addressed to this member is marked from-myself, which keeps the receiving
          // side from sending an ACK.
          if (destinationID.equals(getID()))
          {
              packetToSend.setFromMyself();
          }
      }
      else
      {
          // broadcast packet
          packetToSend = new Packet( 5, getID() );
      }
      
      // A byte[] payload is sent as it is. Anything else is Java-serialized, and flag 11 is set so
      // the receiver knows to deserialize it.
      if ( message instanceof byte[] )
      {
          payloadBytes = (byte[]) message;
      }
      else
      {
          try
          {
              ObjectOutputStream oos = null;
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              
              oos = new ObjectOutputStream(baos);
              oos.writeObject(message);
              
              payloadBytes = baos.toByteArray();
              // mark the payload as java-serialized
              packetToSend.getFlag().set(11);
          }
          catch ( IOException exc )
          {
              throw new GcommException ("Unable to serialize message", exc);
          }
      }
      
      packetToSend.setData(payloadBytes);
      packetToSend.setViewId(viewWhenPacketWasSent.getViewID());
      packetToSend.setForRegistered();
      
      if ( isTotalOrder == true )
      {
          // mark the packet as totally sequenced
          packetToSend.getFlag().set(10);
          packetToSend.setTotalSequence( totalSequence );
      }
      
      // An input stream takes priority over a file name. Only one attachment is set.
      if ( is != null )
      {
          packetToSend.setInputStream(is);
      }
      else if ( filename != null )
      {
          packetToSend.setAttachedFilename( filename );
      }
      
      return packetToSend;
   }
   
   /**
    * This method sends the packet to the distributor. Retries by trying to
    * recover and re-send.
    *
    * @param packetToSend
    *               Packet to send to the distributor.
    * @param maxSendRetry
    *               Max retries for sending the packet.
    * @throws GroupException
    *                Group error.
    */
   private void sendToDistributor(Packet packetToSend, int maxSendRetry) 
   throws GroupException
   {
       int retry = 0;

       do
       {
           try
           {
               // The client communicates only with the distributor.
               connection_.send(packetToSend);
               // The loop leaves only after a successful send, or by throwing once retries go
               // beyond maxSendRetry. With maxSendRetry 1 there are at most 2 attempts.
               break;

           }
           catch ( Exception exc )
           {
               retry++;

               if ( retry > maxSendRetry )
               {
                   if (logger_.isLoggable(Level.WARNING))
                   {
                       logger_.log(Level.WARNING, new StringBuffer().append("Reached max send retry ").append(maxSendRetry).toString());
                   }
                   throw new GroupException("Unable to send packet to distributor");
               }

               // Give some time for the distributor to recover.
               try{ connection_.join( getConfig().getMaxInitRetryDelay() ); }
               catch ( InterruptedException e ) {}

               if (logger_.isLoggable(Level.WARNING))
               {
                   logger_.log(Level.WARNING, new StringBuffer().append("Send retry ").append(retry).append(" of ")
                           .append(maxSendRetry).append(" Packet=").append(packetToSend).toString());
               }
           }
       } while ( 1 == 1 );
   }
   
   private Packet[] waitForConfirmation( Packet           packetToSend,
                                         View             view,
                                         int              maxSendRetry,
                                         long             timeout,
                                         ReceiptHolder    receiptHolder )
   throws GroupException
   {
      Packet[] returnedPackets = null;
      int retry = 0;
      
      do
      {
         try
         {
            returnedPackets = super.waitForReply( packetToSend.getSequence(), timeout );
            break;
         }
         catch ( GroupException exc )
         {
               retry++;
               
               // After more than maxSendRetry timed-out waits, the receipt holder is cleared and
               // removed so no later reply can touch it. The last GroupException is then rethrown
               // to the caller.
               if ( retry > maxSendRetry )
               {
                   // cleanup the ReceiptHolder
                   receiptHolder.clear();
                   super.clearReciptHolder( packetToSend.getSequence() );
                   
                   if (logger_.isLoggable(Level.WARNING))
                   {
                       logger_.log(Level.WARNING, new StringBuffer().append("Reached max wait ACK retry ").append(maxSendRetry).toString());
                   }
                   
                   throw exc;
               }
               
               // What is the reason?
               // what are the pending packets
               receiptHolder.logExpiredRecipients();
               
               // The packet must be sent to the expired-list instead of to the to-list.
               if ( packetToSend.getType() == 5 )
               {
                   // A broadcast that timed out is turned into a point-to-point packet (type 6).
                   // It is then resent only to each member still pending. This change stays on the
                   // packet for the rest of its retries.
                   packetToSend.setType( 6 );
               }
               
               // Resend the packet to the pending list instead of the iterating
               // over view.
               MemberID[] pendingIDList = receiptHolder.getPendingMembers();
               if ( pendingIDList != null )
               {
                   MemberID eachID;
                   for ( int i = 0; i < pendingIDList.length; i++ )
                   {
                       eachID = pendingIDList[i];
                       
                       packetToSend.setDestination( eachID );
                       
                       if (logger_.isLoggable(Level.WARNING))
                       {
                           logger_.log(Level.WARNING, new StringBuffer().append("Resend ").append(retry).append(" of ")
                                   .append(maxSendRetry).append(" Packet=").append(packetToSend).toString());
                       }
                       
                       // Each resend to a pending member allows only one retry, so one retry round
                       // cannot stretch to maxSendRetry squared attempts.
                       sendToDistributor(packetToSend, 1); // Retry once only so it won't take too long
                   }
               }
         }
      } while ( 1 == 1 );      
      
      return ( returnedPackets );
   }
   
   /**
    * This method attempts to seek a total-order-token from the coordinator.
    *
    * @return totalSequence
    *                Total sequence numner.
    * @param maxRetry
    *                Max number of retry in case of failure.
    * @param timeout
    *                Timeout value for waiting for reply.
    * @exception GroupException
    *                Group error.
    */
   private long acquireTotalOrderToken( int maxRetry, long timeout )
   throws GroupException
   {
       Packet  totalOrderTokenRequest = null;
       Packet[] ret = null;
       long   totalSequence = -1;
       ReceiptHolder receiptHolder = null;
       
       // token request
       totalOrderTokenRequest =  new Packet( 19, getID() );
       totalOrderTokenRequest.setForRegistered();
       
       getViewManager().lock(0, 0);
       View viewWhenPacketWasSent;
       try
       {
           viewWhenPacketWasSent = getViewManager().getCurrentView();
           totalOrderTokenRequest.setDestination( viewWhenPacketWasSent.getCoordinatorID() );
           receiptHolder = super.addReciptHolder( totalOrderTokenRequest );
       }
       finally
       {
           getViewManager().unlock(0, 0);
       }
       sendToDistributor(totalOrderTokenRequest, maxRetry);
       try
       {
           ret = waitForConfirmation( totalOrderTokenRequest,
                                      viewWhenPacketWasSent,
                                      maxRetry,
                                      timeout,
                                      receiptHolder );
           
           if ( ret != null )
           {
               // The total sequence is read only from the first reply packet. With no replies the
               // method returns -1.
               totalSequence = ret[0].getTotalSequence();
           }
           return ( totalSequence );                        
       }
       catch ( Exception exc )
       {
           // On failure the token is released in case the coordinator granted it. The cause is
           // then wrapped in a GcommException.
           releaseTotalOrderToken();
           throw new GcommException(exc);
       }
   }
   
   /**
    * This method attempts to release the total-order-token, so that others
    * can seek the use of the token.
    */
   private void releaseTotalOrderToken()
   {             
       try
       {
           // token release
           Packet packet = new Packet( 20, getID() );
           packet.setBlockReceiver();
           
           connection_.send( packet );
       }
       catch ( Exception ignore )
       {
          ;
       }
   }

   /**
    * Disconnect from the distributor. Before getting to this state, the caller
    * MUST HAVE ENSURED THAT NO MORE INCOMING AND OUTGOING MESSAGES ARE TAKING
    * PLACE as they may be lost.
    *
    * <p> Disconnect cleans up by triggering inner threads of the Client to
    * quit.
    *
    * @exception GroupException
    *             Group error.
    */
   void disconnect()
   throws GroupException
   {
      // Shutdown is requested before the disconnect packet is sent, so disposeConnection returns
      // at once if the lost connection is noticed after this point.
      super.shutdown();

      // disconnection packet
      Packet disconnectionPacket =
        new Packet( 2, getID() );

      // nb: block receiver from replying
      disconnectionPacket.setBlockReceiver();

      MemberID destinationID = getID();
      // The disconnect packet carries this member's own ID as its data. It is marked
      // block-receiver so the distributor does not reply.
      disconnectionPacket.setData(destinationID.toBytes());

      try
      {
         connection_.send(disconnectionPacket);
      }
      catch ( IOException exc )
      {
         connection_.close();
         if (logger_.isLoggable(Level.WARNING))
         {
             logger_.log(Level.WARNING, "Ungraceful disconnection", exc);
         }
      }

      // Queue the end point for disconnection.
      connection_.toBeDisconnected();
      
      // wait for the incoming and then the outgoing queue to empty
      waitForEmptyQueue(1, getConfig().getDisconnectTimeout());
      waitForEmptyQueue(0, getConfig().getDisconnectTimeout());
      
      try
      {
         connection_.join( getConfig().getDisconnectTimeout() );
      }
      catch ( InterruptedException exc )
      {
          if (logger_.isLoggable(Level.FINE))
          {
              logger_.log(Level.FINE, "Close connection: ", exc);
          }
      }
      
      // Packet Prcoessor
      try
      {
         if ( packetProcessor_ != null )
         {
            packetProcessor_.shutdown();
            packetProcessor_.join( getConfig().getDisconnectTimeout() );
         }
      }
      catch ( InterruptedException exc )
      {
         if (logger_.isLoggable(Level.WARNING))
         {
             logger_.log(Level.WARNING, "Packet Processor shutdown failure: ", exc);
         }
      }

      cleanup();

      // Notify any one waiting for the disconnect to happen.
      synchronized( this )
      {
         notifyAll();
      }

      return;
   }

   /**
    * Get membership list
    *
    * @return This method returns the list of MemberID's of the current view.
    * @exception GroupException
    *                Group error.
    */
   MemberID[] getMemberList()
   throws GroupException
   {
      return getViewManager().getCurrentView().getMemberIDs();
   }

   /**
    * To initial state
    */
   void cleanup()
   {
      // Cleanup the sateful fields in the super class
      super.cleanup() ;

      // Clear the impact of registering.
      isRegistered_ = false;
   }

   synchronized void disposeConnection(EndPointConnection deadConn) 
   {
       if (isTerminating())
       {
           return;
       }

       MemberID problemsMemberID = deadConn.getRemoteMemberID();
       if (logger_.isLoggable(Level.SEVERE))
        {
            logger_.log(Level.SEVERE, new StringBuffer().append("Lost connection to ").append(problemsMemberID)
                    .append(" ").append(deadConn).toString());
        }

       int retries = 0;  // for re-init
       View problemsView = null;

       // Each retry first tries to start a distributor locally, if failover is on, using the view
       // as it was when the connection was lost. It then waits up to the init retry delay and
       // tries to reconnect and register again. The method stops on the first success, after max
       // system init retry attempts, or once termination begins.
       while (retries++ < getConfig().getMaxSystemInitRetry() && !isTerminating())
       {
           if (logger_.isLoggable(Level.INFO) && (retries > 1))
           {
               logger_.log(Level.INFO, new StringBuffer().append("Retry (").append(retries).append(") GroupMember initialization").toString());
           }

           // connect to distributor
           if (enableFailover_)
           {
               try
               {
                   // The view is captured only once, on the first retry. Later attempts pass the
                   // same pre-failure view even if this member's view has changed meanwhile.
                   if (problemsView == null)
                   {
                       problemsView = getViewManager().getCurrentView();
                   }

                   if (logger_.isLoggable(Level.INFO))
                   {
                       logger_.log(Level.INFO, "Launch Distributor");
                   }
                   
                   // Failing to start a distributor is not fatal. Another member may have become
                   // the distributor, so a reconnect is still tried.
                   member_.startDistributor(true, problemsView, problemsMemberID, getSequenceToken());
               }
               catch (Exception e)
               {
                   if (logger_.isLoggable(Level.INFO))
                   {
                       logger_.log(Level.INFO, "Unable to launch Distributor", e);
                   }
               }           
           }

           // wait until it is ready            
           try
           {
                // wait() releases this monitor while it waits, so disconnect's notifyAll can end
                // the wait early.
                this.wait(getConfig().getMaxInitRetryDelay());
           }
           catch (InterruptedException exc) { /* ignore */}

           if (!isTerminating())
           {
               /*
                * We need to reconnect
                */
               try
               {                                    
                   View lastView = getViewManager().getCurrentView();
                   connect(true /* reinit */);
                   
                   register(true /* reinit */);
                   // the view installed by the registration reaches the application too
                   enqueueViewChangeEvent(lastView, getViewManager().getCurrentView());
                                      
                   // After a reconnect the connection thread is started without waiting for it,
                   // unlike in init.
                   connection_.start();
                   return;
               }                                            
               catch (Exception e)
               {
                   if (logger_.isLoggable(Level.SEVERE))
                   {
                       logger_.log(Level.SEVERE, "Unable to re-register to distributor ", e);
                   }
               }               
           }

           // The retry counter has already been incremented by the loop test. The logged count
           // subtracts one to report the number of attempts.
           if (retries >= getConfig().getMaxSystemInitRetry() && !isTerminating())
           {
               if (logger_.isLoggable(Level.SEVERE))
               {
                   logger_.log(Level.SEVERE, new StringBuffer().append("Unable to find or become a distributor after reaching retry limit:")
                           .append((retries - 1)).toString());
               }

               break;
           }
       } // loop               
   }

   private void replyToSender(Packet packetReceived, byte[] data)
   throws IOException,GroupException
   {
      packetReceived.setAsReply();
      packetReceived.setDestination(packetReceived.getOrigin());
      packetReceived.setOrigin( getID() );
      packetReceived.setAck( packetReceived.getSequence() );
      packetReceived.setData(data);

      connection_.send(packetReceived);
   }
   
   void addClient(MemberID clientID, EndPointConnection conn) throws GroupException
   {
       // this method does not apply to client
   }
   
   /**
    * Enable or disable failover.
    * 
    * @param flag
    */
   void setEnableFailover(boolean flag)
   {
       enableFailover_ = flag;
   }
   
   void enqueue(int type, PacketHolder pHolder)
   {
       // special processing for the user queue
       if (type == 2 && userMsgQueue_ != null)
       {
           try
           {
               enqueueUserMessage(pHolder);
           }
           catch (GroupException ee)
           {
               if (logger_.isLoggable(Level.SEVERE))
                {
                    logger_.log(Level.SEVERE, new StringBuffer().append("Unable to enqueue user message ")
                            .append(pHolder.getPacket()).toString());
                }
           }
           
           return;
       }
       
       Vector queue = getQueue(type);
       synchronized (queue)   
       {
           // Packets for a queue that is closed are dropped without notice.
           if (!getQueueStatus(type))
           {
               return;
           }
           
           Packet pp = pHolder.getPacket();
           queue.addElement(pHolder);
           if ( logger_.isLoggable(Level.FINEST) )
           {
               logger_.log( Level.FINEST, new StringBuffer().append(QUEUE_TYPE_NAMES[type]).append(" put ").append(pp).toString() );
           }
           queue.notifyAll();
       }
   }
   
   /*
    * Removes the first element of the queue and returns it.
    */   
   PacketHolder dequeue(int type, long timeWait)
   {
       PacketHolder entry = null;
       Vector queue = getQueue(type);
       synchronized (queue)
       {
           // An empty queue is waited on once and null is returned even if a packet arrives during
           // the wait. The caller must poll again.
           if ( queue.size() == 0 )
           {
               try
               {
                   queue.wait(timeWait);
               }
               catch (InterruptedException exc)
               {
                   /* ignore */
               }
           }
           else
           {
               Packet packet = null;
               entry = (PacketHolder) queue.firstElement();
               packet = entry.getPacket();
               queue.removeElementAt(0);               
               if (logger_.isLoggable(Level.FINEST))
               {
                   logger_.log(Level.FINEST, new StringBuffer().append(QUEUE_TYPE_NAMES[type]).append(" remove ")
                           .append(packet).toString());
               }  
           }
       }
       
       return entry;
   }

   private void enqueueUserMessage(PacketHolder pHolder) throws GroupException
   {
       Packet packet = pHolder.getPacket();
       EndPointConnection origin = pHolder.getOrigin();
       
       // via user
       getViewManager().lock(0, 0);

       try
       {
           // A packet stamped with a view id at or below the current view goes to the application
           // now. A packet from a later view is parked on queue 5 until enqueueViewChangeEvent
           // catches up. This keeps messages from being delivered before the view they were sent
           // in.
           if (packet.getViewId() <= (getViewManager().getCurrentView()).getViewID())
           {
               // We can deliver it right away (below).
           }
           else
           {
               // We cannot deliver it until we get past the view-event.
               enqueue(5, pHolder);
               // The return inside try still runs the finally block, so the view lock is always
               // released.
               return;
           }
       }
       finally
       {
           getViewManager().unlock(0, 0);            
       }

       // We can deliver it right away
       userMsgQueue_.enqueue(new GroupMessage(0, pHolder.getPacket()), userContext_);

       if ( logger_.isLoggable( Level.FINEST ) )
       {
           logger_.log( Level.FINEST, new StringBuffer().append("Deliver ").append(packet).toString() );
       }
       
       // sending back ack to the packet sender
       if ( packet.isARequest() && packet.isRegistered() &&
            packet.isFromMyself() == false )
       {
           if (logger_.isLoggable( Level.FINEST ) )
           {
               logger_.log( Level.FINEST, new StringBuffer().append("Reply to sender ").append(packet).toString() );
           }
           
           try
           {
               // The ACK is built as a new packet with the same type. Its ack field holds the
               // original sequence, and it carries the original view id so the sender can match
               // it. It is marked block-receiver so the receiver does not answer the ACK.
               Packet replyPacket = new Packet(packet.getType(), getID());               
               replyPacket.setDestination( packet.getOrigin() );
               replyPacket.setAck( packet.getSequence() );
               replyPacket.setAsReply();
               replyPacket.setViewId( packet.getViewId() );
               replyPacket.setForRegistered();
               replyPacket.setBlockReceiver();
               
               // outgoing queue
               enqueue(0, PacketHolder.wrap(replyPacket, origin));
           }
           catch (GroupException ee)
           {
               if (logger_.isLoggable(Level.SEVERE))
                {
                    logger_.log(Level.SEVERE, new StringBuffer().append("Unable to reply ACK to sender ")
                            .append(packet).toString());
                }
           }
       }
   }
   
   void enqueueViewChangeEvent(View oldView, View newView) 
   {
       // no queue
       if (userMsgQueue_ == null)
       {
           return;
       }
       
       ViewChange vc = new ViewChange(oldView, newView);               
       userMsgQueue_.enqueue(new GroupMessage(1, vc), userContext_);

       // flush onhold messages
       PacketHolder pHolder = null;
       // Each view change drains the packets held on queue 5, waiting at most 1 ms per poll. A
       // packet whose view is still ahead of the current one goes back onto queue 5. Only the
       // packets held when the drain starts are read, so a re-held packet waits for a later view.
       int held = getQueue(5).size();
       while (held-- > 0 && (pHolder = dequeue(5, 1L)) != null)
       {
           try
           {
               enqueueUserMessage(pHolder);
           }
           catch (GroupException ee)
           {
               if (logger_.isLoggable(Level.SEVERE))
                {
                    logger_.log(Level.SEVERE, new StringBuffer().append("Unable to flush onhold message ")
                            .append(pHolder.getPacket()).toString());
                }
           }
       }
       
       if ( logger_.isLoggable( Level.FINEST ) )
       {
           logger_.log( Level.FINEST, new StringBuffer().append("Deliver ").append(vc).toString() );
       }
   }

   public String toString()
   {
       StringBuffer buf = new StringBuffer();
       if (!isRegistered_)
       {
           buf.append("Not registered yet, ");
       }
       buf.append(super.toString());
       if (connection_ !=  null)
       {
           buf.append(", connection=[");
           buf.append(connection_);
           buf.append("]");
       }
       
       return buf.toString();
   }
}
