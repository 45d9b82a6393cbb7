/*
 * Dispatches packets that reach a Distributor to a handler chosen by the packet's numeric type,
 * and most handlers then branch on whether this distributor is the coordinator, a router, or
 * neither. The coordinator does its work in place, while routers and plain distributors usually
 * pass requests up with forwardToCoordinator or relay them to their local clients and to peer
 * distributors. Handlers share the Distributor's view manager, its numbered queues and its
 * sequence token, and broadcast, unicast and getToken read the view between lock(0,0) and
 * unlock(0,0). Acks that cannot be delivered yet are parked on a queue, and at a non-coordinator
 * they are moved back to queue 1 when a new view arrives.
 */
package oracle.ias.cache.groupv2;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/** Package private PacketProcessor specialized for the Distributor.
  */
class DistributorPacketProcessor extends PacketProcessor
 {

/**
 * Logger name equal to the fully qualified class name, so java.util.logging settings for this
 * package and its parents also apply to this logger.
 */
static final String LOGGER_NAME="oracle.ias.cache.groupv2.DistributorPacketProcessor";

/**
 * The parent held with its concrete Distributor type, so handlers can call distributor-only
 * methods without casting each time.
 */
private Distributor distributor_;
private Logger logger_ = Logger.getLogger(LOGGER_NAME);


/** Constructs a PacketProcessor
  * @param parent the parent
  */
DistributorPacketProcessor(ConnectionOwner parent) {
        // The cast throws ClassCastException for any owner that is not a Distributor, so this
        // processor can only be built around a Distributor.
        super((Distributor) parent);
        distributor_ = (Distributor) parent;
}

/** Processes incoming packets
  * @param packet the incoming packet
  * @param epc the connection with the sender
  */
void process(Packet packet, EndPointConnection epc)
        throws GroupException
{
    // Guarded so the verbose toString(true) text is built only when FINER is enabled.
    if(logger_.isLoggable(Level.FINER))
       logger_.log(Level.FINER,"Process "+ packet.toString(true));
    // Exceptions from every handler are caught below and only logged, so a failing packet never
    // reaches the caller.
    try {
        // Types 5, 6 and 19 also split on isARequest(), with replies going to replyAck; types 13
        // and 14 share electCoordinator and differ only in whether the connection is closed first.
        switch(packet.getType()) {
                case 1:
                        newView(packet,epc);
                        break;
                case 2:
                        disconnect(epc,packet);
                        break;
                case 3:
                        registerationRequest(packet,epc);
                        break;
                case 4:
                        coordinatorLookup(packet,epc);
                        break;
                case 5:
                        if(packet.isARequest())
                           broadcast(packet,epc);
                        else
                           replyAck(packet,epc);
                        break;
                case 6:
                        if(packet.isARequest())
                           unicast(packet,epc);
                        else
                           replyAck(packet,epc);
                        break;
                case 8:
                        linkDistributor(packet,epc);
                        break;
                // Types 9 and 18 are known but have no handler; they are logged at SEVERE and
                // dropped.
                case 9:
                case 18:
                        if(logger_.isLoggable(Level.SEVERE))
                           logger_.log(Level.SEVERE,"Unsupported packet:"
                                        +packet.toString(true));
                        break;
                case 10:
                        viewChangeComplete(packet,epc);
                        break;
                case 11:
                        closeDuplicatedDistributor(packet,epc);
                        break;
                case 12:
                        getDistributorList(packet,epc);
                        break;
                case 13:
                        electCoordinator(packet,epc,true);
                        break;
                case 14:
                        electCoordinator(packet,epc,false);
                        break;
                case 15:
                        relinkDistributor(packet,epc);
                        break;
                case 16:
                        switchCoordinator(packet,epc);
                        break;
		case 17:
			terminate(packet,epc);
			break;
		case 19:
			if(packet.isARequest())
			   getToken(packet,epc);
			else
			   replyAck(packet,epc);
			break;
		case 20:
			releaseToken(packet,epc);
			break;
		case 21:
			updateTotalSequence(packet,epc);
			break;
                // Any other value, including 7, zero, negatives and anything above 21, is logged
                // with its number and dropped.
                default:
                        if(logger_.isLoggable(Level.SEVERE))
                           logger_.log(Level.SEVERE,"Unrecognized packet:"
                                        +packet.getType()+" "
                                        +packet.toString(true));
        }

    }catch(Exception e) {
        //log failures only while not terminating
        if(!parent_.isTerminating()
                &&logger_.isLoggable(Level.SEVERE))
            logger_.log(Level.SEVERE,"PacketProcessor failure ",e);
    }

}

/**
 * Answers a peer asking where to send its traffic: the origin holds the sender's MemberID, the
 * data holds its Address, and the same packet object is sent back as the reply. A coordinator
 * returns its own address on the sender's network. A non-coordinator sets flag 5 when it knows no
 * coordinator, returns its own address when it is a router and the sender's network id differs
 * from the coordinator's, and otherwise returns the coordinator's address.
 */
private void coordinatorLookup(Packet packet,EndPointConnection epc)
        throws IOException,GroupException
{
        MemberID senderID=MemberID.parse(packet.getOrigin());
        Address senderAddr=Address.parse(packet.getData());
        // The connection's type and remote identity are set before any branch, so they are
        // recorded even when the reply ends up carrying flag 5.
        epc.setType(1);
        epc.setRemoteMemberID(senderID);
        epc.setRemoteAddress(senderAddr);

        if(distributor_.isACoordinator()){
            Address router=
                distributor_.getMyAddressOn(senderAddr.getNetworkId());
            packet.setData(router.toBytes());
        }
        else
        {
           Address coordinator=distributor_.getCoordinatorAddress();
           if(coordinator==null){
              //no coordinator known, reply an error
                packet.getFlag().set(5);
           } 
           else if(distributor_.isARouter()
                   &&senderAddr.getNetworkId()
                   !=coordinator.getNetworkId()){
              // Example: a router whose coordinator is on network 1 gets a lookup from a sender on
              // network 2; the ids differ, so it replies with its own address on network 2 rather
              // than the coordinator's.
              Address router=
                distributor_.getMyAddressOn(senderAddr.getNetworkId());
              packet.setData(router.toBytes());
           }
           else{
              packet.setData(coordinator.toBytes());
           }
        }
        // With flag 5 set, the data is left as it arrived and still holds the sender's own
        // address.
        distributor_.replyToSender(epc,packet);
}

/**
 * Handles a distributor announcing itself with a RegistrationInfo in the data. The coordinator
 * records it and, if addDistributor accepts it, adds it to the view manager, otherwise closes the
 * connection. A router records it and forwards the request to its coordinator only on acceptance,
 * doing nothing more on rejection. Any other distributor returns the packet with flag 5 and no
 * data.
 */
private void getDistributorList(Packet packet,EndPointConnection epc)
        throws IOException,GroupException,CloneNotSupportedException
{
        epc.setType(1);
        RegistrationInfo regInfo=RegistrationInfo.parse(packet.getData());

        if(distributor_.isACoordinator()) {
              if(distributor_.addDistributor(regInfo.getDistributorAddress(),
                                        regInfo.getDistributorID(),epc)) 
                 distributor_.getViewManager().addDistributor(regInfo);
              else{
                 epc.close();
              }
        } else if(distributor_.isARouter()) {
                if(distributor_.addDistributor(regInfo.getDistributorAddress(),
                                        regInfo.getDistributorID(),epc)){
              distributor_.forwardToCoordinator(packet);
                }
        }
        else{
           //reply an error
           packet.getFlag().set(5);
           // Data is cleared so the refusal does not echo the registration info back to the
           // sender.
           packet.setData(null);
           if(logger_.isLoggable(Level.FINE))
             logger_.log(Level.FINE,"Ignore lookup request "+packet);
           distributor_.replyToSender(epc,packet);
       }
}

/**
 * Accepts a direct link from a peer distributor; replies are ignored. For a request, the sender's
 * Address and MemberID are registered against this connection. On acceptance the connection is
 * marked tightly bound; on rejection it is marked not tightly bound and flag 5 is set. In both
 * cases the request packet, with its data cleared, is returned as the reply.
 */
private void linkDistributor(Packet packet,EndPointConnection epc)
       throws GroupException,IOException
{
    if(!packet.isARequest()) //ignore reply
       return;
    epc.setType(1);
    Address senderAddr=Address.parse(packet.getData());
    MemberID senderID=MemberID.parse(packet.getOrigin());
    epc.setRemoteAddress(senderAddr);
    packet.setData(null);

    if(distributor_.addDistributor(senderAddr,senderID,epc)) {
        epc.setTightlyBound(true);
          if(logger_.isLoggable(Level.INFO))
            logger_.log(Level.INFO,"Connected from "+senderID);
    }
    else{
        packet.getFlag().set(5);
        epc.setTightlyBound(false);
    }
    distributor_.replyToSender(epc,packet);
}

/**
 * Only the coordinator acts on a relink, passing the sender's address and ID to replaceDistributor
 * with true. A router forwards the packet whether it is a request or a reply. Replies reaching the
 * coordinator and packets reaching any other distributor are only logged.
 */
private void relinkDistributor(Packet packet,EndPointConnection epc)
       throws GroupException,IOException,CloneNotSupportedException
{
    if(distributor_.isACoordinator()) {
        if(packet.isARequest()){
          Address senderAddr=Address.parse(packet.getData());
          MemberID senderID=MemberID.parse(packet.getOrigin());
              distributor_.getViewManager().replaceDistributor(senderAddr,senderID,true);
        } 
        else if(logger_.isLoggable(Level.SEVERE)) {
           logger_.log(Level.SEVERE,"Unexpected reply "+packet);
        }
     }
     else if(distributor_.isARouter()) {
              distributor_.forwardToCoordinator(packet);
     }
     else{
       if(logger_.isLoggable(Level.SEVERE))
        logger_.log(Level.SEVERE,"Unexpected request "+packet);
     }
}


/**
 * Election packets are not handled here; they are wrapped with their connection and put on the
 * distributor's queue 3. With quickDisconnect (type 13) the connection is set to type 1 and closed
 * first, so the queued holder carries a closed connection, while type 14 leaves it open.
 */
private void electCoordinator(Packet packet,EndPointConnection epc,
                       boolean quickDisconnect)
       throws IOException,GroupException
{
   MemberID senderID=MemberID.parse(packet.getOrigin());
   if(quickDisconnect) {
     epc.setType(1);
     epc.close();
   }
   PacketHolder ph=PacketHolder.wrap(packet,epc);
   distributor_.enqueue(3,ph);
   if(distributor_.isARouter()) {
     Address senderAddr=Address.parse(packet.getData());
     int sender_domain=senderAddr.getNetworkId();
   }
}

/**
 * At the coordinator, a packet without the distributor flag, or one whose departing member in the
 * data is the sender itself, only closes the connection; otherwise the named member is appended to
 * the removal list and the view manager removes members and pending distributors, using queue 1. A
 * router closes the connection on a request lacking the coordinator flag and forwards everything
 * else. A plain distributor closes in that same case and otherwise does nothing.
 */
void disconnect(EndPointConnection epc,Packet packet)
        throws IOException,GroupException,CloneNotSupportedException
{
     if(distributor_.isACoordinator()){
        if(!packet.getFlag().containsDistributor()){
           epc.close();
        } else{
           MemberID dep=MemberID.parse(packet.getData());
           MemberID senderID=MemberID.parse(packet.getOrigin());
           // Example: distributor A reports member B gone, so dep=B differs from origin A and B is
           // removed; if A names itself, A's connection is simply closed.
           if(!dep.equals(senderID)){
                Vector toBeRemoved=distributor_.getMembersToBeRemoved();
                Vector toBeRemovedDistributors=distributor_.getDistributorsToBeRemoved();
                Vector queue=distributor_.getQueue(1); 
                if(logger_.isLoggable(Level.FINEST))
                  logger_.log(Level.FINEST,"To be disconnected "+dep);
                // The member is added to the vector returned by getMembersToBeRemoved, and that
                // whole vector is passed to removeMembers, so entries already in it are handled in
                // the same call.
                toBeRemoved.addElement(dep);
                distributor_.getViewManager().removeMembers(toBeRemoved,
                                        toBeRemovedDistributors,queue);
           }else{
             epc.close();
           }
        }
     }
     else if(distributor_.isARouter()) {
           if(packet.isARequest()&&
              !packet.getFlag().containsCoordinator()){
              epc.close();
         }
         else{
             distributor_.forwardToCoordinator(packet);
         }
     }
     else{
         if(packet.isARequest()&&
                 !packet.getFlag().containsCoordinator()){
            epc.close();
         }
     }

}

/**
 * Registers a new member. It first waits for initialization up to the configured timeout; if the
 * wait throws GroupException the newcomer's connection is closed and nothing else happens. The
 * coordinator stamps direct client registrations with its own ID and a same-JVM flag, records the
 * client, and adds every registration, forwarded ones included, as a pending new member. Other
 * distributors stamp the data unless they are a router relaying a distributor-flagged packet, then
 * forward it to the coordinator.
 */
private void registerationRequest(Packet packet,EndPointConnection epc)
        throws IOException,GroupException,CloneNotSupportedException
{
    try{
        /* Reject the new comer if the initialization fails. */
        distributor_.waitForInitCompleted(distributor_.getConfig().getInitTimeout());
    }    
    catch(GroupException ex) {
        epc.close();
        return; 
    }
    // Checked after the wait, because the connection can close while this thread is blocked.
    if(!epc.isAlive()) return;

    RegistrationInfo regInfo=RegistrationInfo.parse(packet.getData());
    if(distributor_.isACoordinator()) {
      if(!packet.getFlag().containsDistributor()){
        regInfo.setDistributorID(distributor_.getID());
       // The same-JVM flag compares the registrant's VM id with ConnectionOwner.getVMId() for this
       // process.
       if(regInfo.getVMId().equals(ConnectionOwner.getVMId()))
            regInfo.setInSameJVMOfDistributor(true);
       else
            regInfo.setInSameJVMOfDistributor(false);

        distributor_.addClient(regInfo.getMemberID(),epc);
      }
      distributor_.addPendingNewMember(regInfo);
    } 
    else{
      if(!(distributor_.isARouter()
          &&packet.getFlag().containsDistributor())){
         regInfo.setDistributorID(distributor_.getID());
         if(regInfo.getVMId().equals(ConnectionOwner.getVMId()))
            regInfo.setInSameJVMOfDistributor(true);
         else
            regInfo.setInSameJVMOfDistributor(false);
         // The re-encoded RegistrationInfo replaces the packet data, so the coordinator receives
         // the stamped distributor ID and flag.
         packet.setData(regInfo.toBytes());
      }
      try{
         distributor_.forwardToCoordinator(packet);
         // The client is recorded only after forwardToCoordinator returns, so a failed forward
         // leaves no client entry and the catch closes the connection.
         if(!(distributor_.isARouter()
            &&packet.getFlag().containsDistributor()))
            distributor_.addClient(regInfo.getMemberID(),epc);
      }
      catch(Exception ex) {
        if(logger_.isLoggable(Level.WARNING))
           logger_.log(Level.WARNING,"Unable to forward "
                           +packet.toString(true),ex);
        epc.close();
      }
    }
}

/**
 * A packet carrying neither the distributor nor the coordinator flag counts as coming from a
 * client. Client packets go through sendTo with the current view and a one-element set holding the
 * sender's member ID. Packets from distributors go to this distributor's clients using the view
 * named by the packet's view id. The view lock is released in finally, where any attached
 * temporary file is also deleted, so both happen even when sending fails.
 */
private void broadcast(Packet packet, EndPointConnection epc)
        throws GroupException,IOException,CloneNotSupportedException
{
      boolean md=!packet.getFlag().containsDistributor();
      boolean mc=!packet.getFlag().containsCoordinator();
      // Non-short-circuit & on two plain booleans gives the same result as &&.
      boolean from_client=(md&mc);
      distributor_.getViewManager().lock(0,0);
      View v=distributor_.getViewManager().getCurrentView();
      try {
       if(from_client){
          HashSet nv=new HashSet(1);
          nv.add(epc.getRemoteMemberID());
          distributor_.sendTo(v,packet,nv,null);
       } 
       else{
          long view_id=packet.getViewId();
          View vt=distributor_.getViewManager().getView(view_id);
          distributor_.sendToClients(packet,vt,null);
       }
      }
      finally{
         removeTempFile(packet.getAttachedFilename());
         distributor_.getViewManager().unlock(0,0);
      }
}

/**
 * Routes a point-to-point packet while holding the view lock. The destination's owning distributor
 * is looked up in the current view: if it is this distributor the packet goes to the local client,
 * otherwise to that distributor, and a null owner is logged and the packet dropped.
 */
private void unicast(Packet packet, EndPointConnection epc)
        throws GroupException,IOException, CloneNotSupportedException
{
      boolean md=!packet.getFlag().containsDistributor();
      boolean mc=!packet.getFlag().containsCoordinator();
      boolean from_client=(md&mc);
      distributor_.getViewManager().lock(0,0);
      View v=distributor_.getViewManager().getCurrentView();
      try{
        MemberID dest=MemberID.parse(packet.getDestination());
        MemberID router=v.getDistributorOfMember(dest);
        if(router==null){
            if(logger_.isLoggable(Level.SEVERE))
               logger_.log(Level.SEVERE,"Can't find any distributor for "+dest
                                         +", view="+v);
        }
        else if(distributor_.getID().equals(router))
             distributor_.sendToClient(dest,packet);
        else
             distributor_.sendToDistributor(router,packet);
     }
     finally{
          distributor_.getViewManager().unlock(0,0);
     }
}

/**
 * Delivers an ack toward its destination member. Acks for members absent from the current view are
 * dropped. Acks stamped with a newer view than the current one are postponed. Otherwise the target
 * is the member's client connection when this distributor owns it, else the link to the owning
 * distributor.
 */
private void replyAck(Packet packet, EndPointConnection epc)
        throws GroupException,IOException
{
        if(logger_.isLoggable(Level.FINER))
            logger_.log(Level.FINEST,"Reply to sender "+packet);
        MemberID dest=MemberID.parse(packet.getDestination());
        EndPointConnection dst=null;
        View v=distributor_.getViewManager().getCurrentView();
        if(!v.contains(dest)){ //drop the packet
             return;
        }
        // Example: packet view 7 against current view 6 gives 7 > 6, so the ack is postponed;
        // packet view 6 against current view 6 proceeds.
        if(packet.getViewId()>v.getViewID()) {
           if(logger_.isLoggable(Level.FINEST)) {
             logger_.log(Level.FINEST,"View too old: "+ v.getViewID());
           }
           replyAckLater(packet,epc);
           return;
        }
 
        MemberID router=v.getDistributorOfMember(dest);
        //the member is attached to this distributor
        if(distributor_.getID().equals(router)){ 
             dst=distributor_.getEndPointConnectionOf(dest,true);
        }
        else{
             dst=distributor_.getEndPointConnectionOf(router,false);
        }

        // A missing connection or a send that throws IOException or GroupException both fall back
        // to replyAckLater instead of losing the ack.
        if(dst!=null) {
            try { 
                distributor_.sendPacketTo(dst,packet);
                return;
            }
            catch(IOException ex) {
            }
            catch(GroupException gx) {
            }
                replyAckLater(packet,epc);
        } 
        else
        {
            if(logger_.isLoggable(Level.WARNING))
               logger_.log(Level.WARNING,"Unable to reply ACK "
			+packet.toString(true));
            replyAckLater(packet,epc);
        }
}
                                                                                    
/**
 * Parks the packet with its connection on queue 1 at the coordinator and on queue 5 elsewhere;
 * newView later moves queue-5 holders onto queue 1.
 */
private void replyAckLater(Packet packet, EndPointConnection epc)
{
        PacketHolder ph=PacketHolder.wrap(packet,epc);
        if(logger_.isLoggable(Level.INFO))
           logger_.log(Level.INFO,"Reply ack later. Packet="
                                +packet);
        if(distributor_.isACoordinator())
            distributor_.enqueue(1,ph);
        else
           distributor_.enqueue(5,ph);
}

/**
 * Turns a packet into an ack for its origin, but only once hasAll reports all receipts for its
 * sequence, after which the receipt holder for that sequence is cleared. The connection is looked
 * up with the same client test used by broadcast. The packet is changed in place, since reply is
 * the same object, and queued on queue 0 with that connection.
 */
private void reply(Packet packet,EndPointConnection epc)
       throws GroupException,IOException
{
       boolean md=!packet.getFlag().containsDistributor();
       boolean mc=!packet.getFlag().containsCoordinator();
       Packet reply=(Packet)packet;
       boolean from_client=(md&mc);
       if(!distributor_.hasAll(packet.getSequence()))
         return;
       else
         distributor_.clearReciptHolder(packet.getSequence());
       if(logger_.isLoggable(Level.FINEST))
          logger_.log(Level.FINEST,"Reply to sender "+packet);
       MemberID dest=MemberID.parse(reply.getOrigin());
       EndPointConnection dst=distributor_.getEndPointConnectionOf(dest,from_client);
        // Destination must be copied from the origin before the origin is overwritten, or the
        // original sender would be lost.
        reply.setDestination(reply.getOrigin());
        reply.setOrigin(distributor_.getID());
        reply.setAsReply();
        reply.setAck(reply.getSequence());
        distributor_.enqueue(0,
                        PacketHolder.wrap(reply,dst));
}
                                                                                    
/**
 * A non-coordinator installs a requested view, points its coordinator link at the connection to
 * the view's coordinator when one exists, brings the view manager to the latest view, relays the
 * view to its clients and moves postponed acks from queue 5 to queue 1; replies are forwarded up.
 * The coordinator logs requests as unexpected and, for replies, clears the receipt holder once
 * hasAll confirms every receipt for the sequence.
 */
private void newView(Packet packet, EndPointConnection epc)
        throws GroupException,IOException, CloneNotSupportedException
{
        if(!distributor_.isACoordinator()) {
                if(packet.isARequest()) {
                    View view=View.parse(packet.getData());
                   distributor_.getViewManager().addView(view);
                   try {
                        MemberID coordinatorID=view.getCoordinatorID();
                        EndPointConnection dep=distributor_.
                              getEndPointConnectionOf(coordinatorID,false);
 
                        if(dep!=null) {
                              distributor_.setCoordinatorEp(dep);
                        }
                   }
                   finally{
                        // Runs in finally, so the added view becomes current even if looking up
                        // the coordinator's connection throws.
                        distributor_.getViewManager().updateToLatest(true);
                   }
                   distributor_.sendToClients(packet,view,null);
                   // Holders are moved one at a time until dequeue(5,1) returns null.
                   PacketHolder ph=null;
                   //move the postponed acks back for processing
                   while((ph=distributor_.dequeue(5,1))!=null)
                            distributor_.enqueue(1,ph);
                } else {
                   distributor_.forwardToCoordinator(packet);
                }
                return;
         }
         else {
            if(packet.isARequest()) {
                //coordinator should not ask for new view
              if(logger_.isLoggable(Level.SEVERE))
                logger_.log(Level.SEVERE,"Coordinator does not expect any new "
                                           +" view request "
                                           +packet.toString(true));
            }
            else {
              if(distributor_.hasAll(packet.getSequence())) {
                distributor_.clearReciptHolder(packet.getSequence());
              }
            }
         }
}
                                                                                    
/**
 * At the coordinator, a reply that completes the receipts for its sequence ends the view change:
 * in-progress is cleared and unlock(1,1) is called, while a request is only logged. A
 * non-coordinator brings its view manager to the latest view and relays a request to its clients,
 * and forwards replies to the coordinator.
 */
private void viewChangeComplete(Packet packet,EndPointConnection epc)
        throws IOException,GroupException, CloneNotSupportedException
{
        if(distributor_.isACoordinator()) {
             if(packet.isARequest()) {
                //coordinator does not expect the request 
                if(logger_.isLoggable(Level.SEVERE)) {
                  logger_.log(Level.SEVERE,"Coordinator does not expect any "
                                                +" view change request "
                                                +packet.toString(true));
                }
             }
             else {
                if(distributor_.hasAll(packet.getSequence())) {
                   distributor_.clearReciptHolder(packet.getSequence());
                   distributor_.getViewManager().setInProgress(false);
		   distributor_.getViewManager().unlock(1,1);
                }
             }
        }
        else{
           if(packet.isARequest()) {
                distributor_.getViewManager().updateToLatest(true);
                distributor_.sendToClients(packet,distributor_.getViewManager().getCurrentView(),
                                        null);
           } else
                distributor_.forwardToCoordinator(packet);
        }
}

/**
 * Marks the connection not tightly bound before closing it; linkDistributor sets the same mark to
 * true on accepted links.
 */
private void closeDuplicatedDistributor(Packet packet,EndPointConnection epc){
        epc.setTightlyBound(false);
        epc.close();
}

/**
 * The coordinator calls setRole(0,false) on itself, a router forwards the packet up, and any other
 * distributor does nothing.
 */
private void switchCoordinator(Packet packet,EndPointConnection epc)
        throws GroupException,IOException
{
        if(distributor_.isACoordinator())
           distributor_.setRole(0,false);
        else if(distributor_.isARouter()) {
           distributor_.forwardToCoordinator(packet);
        }
}

private void terminate(Packet packet,EndPointConnection epc)
        throws GroupException
{
        if(distributor_.isARouter()) {
        }
        // Shutdown runs for every role.
        distributor_.shutdown(true);
}

/**
 * Only the coordinator grants the sequence token; others forward the request. The view is read
 * under the view lock, which is released before any token work. If the token is not acquired for
 * the origin member, the request is parked on queue 4. On success the token's sequence goes out in
 * a type-21 packet to distributors and to the view's clients, then a type-19 reply carrying that
 * sequence and acking the request's sequence is sent on the requesting connection.
 */
private void getToken(Packet packet,EndPointConnection epc)
        throws GroupException,IOException
{
     distributor_.getViewManager().lock(0,0);
     View view=distributor_.getViewManager().getCurrentView();
     distributor_.getViewManager().unlock(0,0);
    
     if(distributor_.isACoordinator()) {
        SequenceToken token=distributor_.getSequenceToken();
        // acquiredBy runs inside synchronized(token), so two requests synchronizing on the same
        // token cannot test it at the same moment.
        synchronized(token) {
           if(!token.acquiredBy(MemberID.parse(packet.getOrigin())))
           {
                if(logger_.isLoggable(Level.FINEST))
                   logger_.log(Level.FINEST, "SequenceToken not available. "+token);
                PacketHolder ph=PacketHolder.wrap(packet,epc);
                distributor_.enqueue(4, ph);
                return;
           }
        }
        long seq=token.getSequence();
        Packet updateTotalSeq=new Packet(21,MemberID.parse(packet.getOrigin()));
        updateTotalSeq.setTotalSequence(seq);
        updateTotalSeq.setViewId(view.getViewID());
        updateTotalSeq.setBlockReceiver();
        distributor_.sendToDistributors(updateTotalSeq);
        distributor_.sendToClients(updateTotalSeq,view,null);
        Packet reply=new Packet(19,
                        distributor_.getID());
        reply.setAsReply();
        reply.setAck(packet.getSequence());
        reply.setTotalSequence(seq);
        reply.setForRegistered();
        reply.setBlockReceiver();
        reply.setDestination(packet.getOrigin());
        reply.setViewId(view.getViewID());
        try {
        distributor_.sendPacketTo(epc,reply);
        }
        catch(IOException ex) {
           if(logger_.isLoggable(Level.WARNING))
             logger_.log(Level.WARNING, "Unable to contact token holder. ",ex);
           // If the reply cannot be sent, the token is released so it is not left with a member
           // that was never told; the type-21 update has already been sent.
           token.release();
        }
     }
     else {
        distributor_.forwardToCoordinator(packet);
     }
}

/**
 * The coordinator releases the token and announces it with a type-21 packet carrying the current
 * view id but no total sequence set here; other distributors forward the release.
 */
private void releaseToken(Packet packet,EndPointConnection epc)
        throws GroupException,IOException
{
        if(distributor_.isACoordinator()) {
                distributor_.releaseToken();
                /* notify all distributors and clients */
                View view=distributor_.getViewManager().getCurrentView();
                Packet updateTokenPack=new Packet(21);
                updateTokenPack.setViewId(view.getViewID());
                updateTokenPack.setBlockReceiver();
                distributor_.sendToDistributors(updateTokenPack);
                distributor_.sendToClients(updateTokenPack,view,null);
        }
        else
                distributor_.forwardToCoordinator(packet);
}

/**
 * Non-coordinators relay a sequence update to their clients under the current view; the
 * coordinator, which builds these packets in getToken and releaseToken, ignores them.
 */
private void updateTotalSequence(Packet packet,EndPointConnection epc)
        throws GroupException
{

        if(!distributor_.isACoordinator()){
                View view=distributor_.getViewManager().getCurrentView();
                distributor_.sendToClients(packet,view,null);
        }
}

private void removeTempFile(String filename){
        // A null name means no file is attached to the packet.
        if(filename==null) return;

        File file=new File(filename);
        file.delete();
}

}
