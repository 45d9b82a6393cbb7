package oracle.ias.cache.group;

import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;

/*
 * GroupManager implements:
 *  - view change procedure,
 *  - membership list management,
 *  - consistency of view membership.
 */

class GroupManager {

    static final String LOGGER_NAME = "oracle.ias.cache.group.GroupManager";
   
    //Ignore group name for now
    static final String SYSTEM_GROUP = new String("SYSTEM_GROUP");

    private RWLock curview_lock;
    private RWLock latestview_lock;
    private RWLock deliver_lock;
    private byte[] flush_lock;

    private boolean initializing = true;
    private boolean flushing = false;

    private GrpCommunication gcomm_;
    private Transport trans_;

    // Keep the newest registered group view information
    private ViewInfo latestViewInfo;
    //Keep current group view information
    private ViewInfo curViewInfo;

    //A hashtable contains all undeliverable view addr list infos
    private Hashtable unDeliverableViewInfo;

    //Flush related info for each view change    
    private BitSet flushedFlags;
    private Vector flushInfoVector;
    private int flushcounter = 0;

    private final int RETRY = 3;
    private int viewCounter = 0;

    private Logger logger_;

    GroupManager(GrpCommunication gc, Transport tp) {
        gcomm_ = gc;
        trans_ = tp;

        latestViewInfo = new ViewInfo(gcomm_, trans_, -1);
        curViewInfo = new ViewInfo(gcomm_, trans_, -1);

        flush_lock = new byte[0];
        curview_lock = new RWLock();

        latestview_lock = new RWLock();

        deliver_lock = new RWLock();

        unDeliverableViewInfo = new Hashtable();

        logger_ = Logger.getLogger(LOGGER_NAME);
    }

	/**
	 * Resets counters and views so the manager starts over as on creation; pending views and the
	 * locks are kept.
	 */
	void term() {
		viewCounter = 0;
		latestViewInfo = new ViewInfo(gcomm_, trans_, -1);
		curViewInfo = new ViewInfo(gcomm_, trans_, -1);
		initializing = true;
		flushcounter = 0;
		flushing = false;
	}
	
    void dump() {
        logger_.log(Level.SEVERE, "------Begin Dumping GroupManager ------");
        logger_.log(Level.SEVERE, "Current View Info:" + curViewInfo);
        logger_.log(Level.SEVERE, "Latest View Info:" + latestViewInfo);
        logger_.log(Level.SEVERE, "current view lock: " + curview_lock);
        logger_.log(Level.SEVERE, "latest view lock: " + latestview_lock);
        logger_.log(Level.SEVERE, "deliver lock: " + deliver_lock);
        logger_.log(Level.SEVERE, "viewCounter=" + viewCounter);
        logger_.log(Level.SEVERE, "flushing=" + flushing);
        logger_.log(Level.SEVERE, "------End Dumping GroupManager ------");
    }

    void createGroup(String group) { }

    void joinGroup(String groupName, Packet pkt)
        throws GroupException, IOException, InterruptedException {

        View jview = null;
        Packet viewPacket = null;

        jview = newView(SYSTEM_GROUP, (Address)pkt.getSourceAddress(), true);
        viewPacket = new Packet(4, 0, trans_.getLocalAddress(),
                                SYSTEM_GROUP, jview, 0);

        curview_lock.acquireReadLock();
        MessageBuffer buffer = curViewInfo.getMessageBuffer();
        curview_lock.releaseReadLock();

        // The packet carries this node's receive vector, undeliverable atomic message ids and
        // total-order number so members can line up with the coordinator.
        viewPacket.setReceiveArray(buffer.getReceiveVector());
        viewPacket.setUnDeliverableMsgList(getUnDeliverableMsgInfo());
        viewPacket.setReceivedTONumber(trans_.getReceivedTONumber());
        // Marked as sent so the same receive state is not reported again until it changes.
        buffer.setUpdated(false);
        trans_.multicast(viewPacket);
    }

    synchronized void leaveGroup(String groupName, Address who)
        throws GroupException, IOException, InterruptedException {       

        Packet viewPacket = null;
        View lview = null;
        MessageBuffer buffer = null;

        latestview_lock.acquireReadLock();
        lview = latestViewInfo.getView();
        latestview_lock.releaseReadLock();

        // A leave for an address that is not in the latest view does nothing, so repeated leave
        // notices are harmless.
        if (!lview.getMembers().contains(who)) {
            return;
        }

        //If myself is coordinator, make the new view and multicast it.
        if (trans_.isMyself(trans_.getFailureDetector().getCoordinator())) {

            if (logger_.isLoggable(Level.FINE)) {
                logger_.log(Level.FINE, "Removing member:" + who + ", from view:" +
                            lview.getVid());
            }

            // The address is dropped from the transport before the new view is built.
            trans_.removeAddress(who);

            lview = newView(SYSTEM_GROUP, who, false);

            Hashtable points = trans_.getEndPointList();

            //If only this node is left in the view, there are no other group members.
            //Don't need to multicast this view.
            if ((lview.size() != 1) &&
                ((points == null) || (points.size() != 0))) {

                viewPacket = new Packet(4, 0, trans_.getLocalAddress(),
                                    SYSTEM_GROUP, lview, 0);

                curview_lock.acquireReadLock();
                buffer = curViewInfo.getMessageBuffer();
                curview_lock.releaseReadLock();

                viewPacket.setReceiveArray(buffer.getReceiveVector());
                viewPacket.setUnDeliverableMsgList(trans_.getGroupManager().getUnDeliverableMsgInfo());
                viewPacket.setReceivedTONumber(trans_.getReceivedTONumber());
                buffer.setUpdated(false);
            } else {
                updateView(SYSTEM_GROUP);
            }
        }

        if (viewPacket != null) {
            trans_.multicast(viewPacket);
        }
    }

    void destroyGroup(String groupName) { }

    RWLock getCurrentViewInfoRWLock(String groupName) {
        return curview_lock;
    }

    RWLock getLatestViewInfoRWLock(String groupName) {
        return latestview_lock;
    }

    RWLock getDeliverRWLock(String groupName) {
       return deliver_lock;
    }

    ViewInfo getCurrentViewInfo(String groupName) {
        return curViewInfo;
    }

    ViewInfo getLatestViewInfo(String groupName) {
        return latestViewInfo;
    }

    /*
     * Initialize addrList only when the group manger is just started.
     */
    void initView(View view) {
        View aview = null;
        Vector addrList = null;

        if (view == null) {
            viewCounter++;
            aview = new View(viewCounter, 0, trans_.getAddrList());
            curViewInfo = new ViewInfo(gcomm_, trans_, aview);
            latestViewInfo = curViewInfo;
            addrList = aview.getMembers();
        } else {
            curViewInfo = new ViewInfo(gcomm_, trans_, view);
            latestViewInfo = curViewInfo;
            viewCounter = view.getVid();
            addrList = view.getMembers();
        }

        if (addrList != null) {
            trans_.resetCleanInterval(addrList.size());
        }
    }

    //Always retrieve the latest information and set to the new viewInfo
    void setView(View view) throws InterruptedException {

        latestview_lock.acquireWriteLock();
        try {
            latestViewInfo = new ViewInfo(gcomm_, trans_, view);
            // Registered by vid so updateView can apply it once the flush is done.
            unDeliverableViewInfo.put(new Integer(view.getVid()), latestViewInfo);
        } catch (Exception e) {
            if (logger_.isLoggable(Level.SEVERE)) {
                logger_.log(Level.SEVERE, "Unable to set view: ", e);
            }
        } finally {
            latestview_lock.releaseWriteLock();
        }

        synchronized (flush_lock) {
            flushing = true;
        }

        // Read before the null check, so a null view throws here rather than being skipped.
        viewCounter = view.getVid();
        if (view != null) {
            Vector addrList = view.getMembers();
            if (addrList != null) {
                trans_.resetCleanInterval(addrList.size());
            }
        }

    }

    /*
     * This method is called when the final flush protocol has been completed
     * by The coordinator.
     */
    void updateView(String groupName) throws GroupException, InterruptedException {

    	ViewInfo newViewInfo = null;
        boolean deliverAtomic = false;

        //Apply new Views from First to Last
        while (unDeliverableViewInfo.size()>0) {
        	int curVid = curViewInfo.getView().getVid();
        	ViewInfo preViewInfo = curViewInfo;

        	Integer oldestVid = trans_.getGroupManager().getOldestViewIdFrom(unDeliverableViewInfo); 	
        	
        	if (oldestVid == null)
        		break;
        	
        	// Only views newer than the current one are applied; a vid at or below the current vid
        	// is dropped and the loop moves to the next oldest.
        	if ( (curVid+1) <= oldestVid.intValue()) {
        		newViewInfo = (ViewInfo) unDeliverableViewInfo.remove(oldestVid);	
        	}
        	else {
        		unDeliverableViewInfo.remove(oldestVid);
        		continue;
        	}

	    	// A placeholder made by getViewInfo carries only a vid and no view; applying stops
	    	// there, leaving later views pending.
	    	if ((newViewInfo == null) || (newViewInfo.getView() == null)) {
	    		if (logger_.isLoggable(Level.FINEST)) {
		    		logger_.log(Level.FINEST, "Got an empty newViewInfo from unDeliverableViewInfo for vid:" + curVid);
		    		logger_.log(Level.FINEST, "unDeliverableViewInfo size: " + unDeliverableViewInfo.size() + ", keys: " + unDeliverableViewInfo.keys());
	    		}
	    		break;
	    	}

            curview_lock.acquireWriteLock();

            curViewInfo = newViewInfo;
            // The new buffer starts from the previous view's delivered vector so that delivery
            // counts carry across the view change.
            curViewInfo.getMessageBuffer().
                initDeliveredVector(preViewInfo.getMessageBuffer().getDeliveredVector());

            curview_lock.releaseWriteLock();

            //Total ordered messages are saved only when the last pending view is applied.
            if (unDeliverableViewInfo.size()==0) {
                deliverAtomic = true;
            }
                
            if (curViewInfo == null) {
                throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL +
                                         GrpCommunication.EXP_GRP_VIEWINFOEMPTY);
            }

	        // Errors from the view-change delivery are logged and ignored so that pending messages
	        // for the view are still delivered.
	        try {
	            //Deliver the view change from the previous view
	            if (preViewInfo == null) {
	                viewChanged(null, curViewInfo.getView());
	            } else {
	                viewChanged(preViewInfo.getView(), curViewInfo.getView());
	            }
	        } catch (Exception e) {
	            if (logger_.isLoggable(Level.SEVERE)) {
	                logger_.log(Level.SEVERE, "viewChanged callback exception: ", e);
	            }
	        } catch (Error e) {
	             if (logger_.isLoggable(Level.SEVERE)) {
	                logger_.log(Level.SEVERE, "viewChanged callback error: ", e);
	            }
	        }

	        // The deliver write lock keeps other deliveries out while the leftover messages of the
	        // view are drained in order.
	        deliver_lock.acquireWriteLock();
	        try {
	        MessageBuffer buffer =  curViewInfo.getMessageBuffer();
	        Vector uVector = buffer.getUnDeliverableMsgs();

	        //Deliver All remaining messages for this view
	        if (uVector != null) {
	            ListIterator litr = uVector.listIterator();
	            while (litr.hasNext()) {
	                Packet pkt = (Packet)litr.next();
	                // Each packet is removed before delivery, so a packet is delivered at most
	                // once even if this view is drained again.
	                litr.remove();                      //consume this message
                        if (deliverAtomic) {
                            if (pkt.isAtomic()) {
                                buffer.save(pkt);   //if it's totally order, put in totalordered buffer.
                            }
                        }
	                oracle.ias.cache.group.Receiver.deliver(gcomm_, trans_, pkt, buffer);  //deliver to application.
	            }
	        }
	        } finally {
	            deliver_lock.releaseWriteLock();
	        }
        }//end while

        //If we have finished processing all new views,
        //Reset Flush Flags

        synchronized (flush_lock) {
            flushing = false;
            flushedFlags = null;
            flushInfoVector = null;
        }
     }

     /*
      * Get current view address list and fail flag.
      */
     View currentAddrList(String groupName) {
         View nview = null;

         nview = new View(viewCounter+1, 0, trans_.getAddrList());

         return nview;
     }

     /*
      * Make a new addrList by adding new address to the current one.
      * Then make a new view of the new addrList.
      *
      * @return a new view
      * @throws GroupException if the latest view is empty
      */
     View newView(String groupName, Address who, boolean isJoin)
         throws InterruptedException, GroupException {

         View lview = null;
         View nview = null;
         Vector addrList = null;
         ViewInfo newViewInfo = null;

         //Increase view.
         viewCounter++;

         latestview_lock.acquireReadLock();
         lview = latestViewInfo.getView();
         latestview_lock.releaseReadLock();

         //Build the new addrList from the latest view.
         if (lview != null) {
             addrList = new Vector(lview.getMembers());

             //Add the new member to the address list.
             if (isJoin) {
                 addrList.add(who);
             //Remove address from list
             } else {
                 addrList.remove(who);
             }

             nview = new View(viewCounter, 0, addrList);

             // A ViewInfo may already exist for this vid from packets that arrived ahead of the
             // view, and its buffered messages are kept by init.
             newViewInfo = (ViewInfo) unDeliverableViewInfo.get(new Integer(viewCounter));
             if (newViewInfo != null) {
                 newViewInfo.init(nview);
             } else {
                 //Now we receive a new view before flushing,
                 //we handle it here.               
                 newViewInfo = new ViewInfo(gcomm_, trans_, nview);
                 unDeliverableViewInfo.put(new Integer(viewCounter), newViewInfo);
             }

             latestview_lock.acquireWriteLock();
             latestViewInfo = newViewInfo;
             latestview_lock.releaseWriteLock();

            //Set flushing indicator when the node receives a change of view
            synchronized (flush_lock) {
                flushing = true;
                // Made fresh for every new view, so replies counted for an earlier view do not
                // carry over.
                flushedFlags = new BitSet(nview.size());
                // Bit 0 is the coordinator's own slot, counted as flushed from the start since
                // this node is making the view.
                flushedFlags.set(0); //Ignore coordinator since the node believes itself to be coordinator
                flushInfoVector = new Vector(nview.size());
            }

            return newViewInfo.getView();
        } else {
             if (logger_.isLoggable(Level.SEVERE)) {
                 logger_.log(Level.SEVERE, "Internal Error: view is null in newView.");
             }
             throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL +
                                      GrpCommunication.EXP_GRP_VIEWNULL);
        }
    }

    /*
     * Get view info for this particular view Id.
     */
    ViewInfo getViewInfo(String groupName, int vid) throws GroupException, InterruptedException {

        int viewId = 0;
        ViewInfo cviewInfo = null;
        ViewInfo vInfo = null;

        curview_lock.acquireReadLock();
        if (vid == curViewInfo.getView().getVid())   //Check Current View Id. see if the vid is the same.
            cviewInfo = curViewInfo;
        curview_lock.releaseReadLock();

        if (cviewInfo != null) {
            return cviewInfo;
        }

        //Check unDeliverableViewInfo list. This is a hashtable contains new views which haven't been applied.
        vInfo = (ViewInfo) unDeliverableViewInfo.get(new Integer(vid));
        if (vInfo != null) {
                return vInfo;
        }

        latestview_lock.acquireReadLock();
        viewId = latestViewInfo.getView().getVid();
        latestview_lock.releaseReadLock();

        //vid is greater than the number in latestViewInfo 
        if (vid > viewId) {
            // A vid newer than the latest view gets an empty placeholder so its messages can be
            // buffered until the view arrives; older unknown vids return null.
            vInfo = new ViewInfo(gcomm_, trans_, vid);
            unDeliverableViewInfo.put(new Integer(vid), vInfo);

            return vInfo;
        }

        return null;
    }

    /*viewChanged: deliver a new view to the application.
     * Invoked upon receiving a new view, any node(s) leaving or joining.
     */
    void viewChanged(View oldView, View newView) {

        if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, "Deliver view change. oldView:" + oldView + ", newView:" + newView);
        }
 
        if ((logger_.isLoggable(Level.INFO) && oldView != null) && newView != null) {
            logger_.log(Level.INFO, "Deliver view change. old:" + oldView.getVid() + ", new:" + newView.getVid());
        }
        
        // Every receiving queue gets its own ViewChange message.
        Enumeration e = trans_.receivingQList.elements();
        while (e.hasMoreElements()) {
            ((MessageQueue)e.nextElement()).enqueue(new GroupMessage(1,
                                                          new ViewChange(oldView, newView)), trans_.ctx);
        }
    }

     Vector getUnDeliverableMsgInfo() throws InterruptedException {

         ViewInfo vInfo = null;
         Vector result = new Vector();

         curview_lock.acquireReadLock();
         MessageBuffer buffer = curViewInfo.getMessageBuffer();
         curview_lock.releaseReadLock();


         // Only atomic packets are reported, as vid, sender index and serial triples, from the
         // current view and every pending view.
         Enumeration iter = buffer.getUnDeliverableMsgs().elements();
         while(iter.hasMoreElements()) {
             Packet pkt = (Packet)iter.nextElement();
             if (pkt.isAtomic()) {
                 result.add(new MsgInfo(pkt.getVid(), pkt.getSenderIndex(), pkt.getSerialNumber()));
             }
         }

         Enumeration enum2 = unDeliverableViewInfo.elements();
         while(enum2.hasMoreElements()) {
             vInfo = (ViewInfo)enum2.nextElement();
             Enumeration iter2 = vInfo.getMessageBuffer().getUnDeliverableMsgs().elements();
             while(iter2.hasMoreElements()) {
                 Packet pkt = (Packet)iter2.nextElement();
                 if (pkt.isAtomic()) {
                     result.add(new MsgInfo(pkt.getVid(), pkt.getSenderIndex(), pkt.getSerialNumber()));
                 }
             }
         }

         return result;
     }

     Vector getUnDeliverableMsgList() throws InterruptedException {

         ViewInfo vInfo = null;
         Vector result = new Vector();

         curview_lock.acquireReadLock();
         MessageBuffer buffer = curViewInfo.getMessageBuffer();
         curview_lock.releaseReadLock();

         // Whole packets from the current view and every pending view, with atomic and non-atomic
         // mixed; endFlush filters them.
         result.addAll(buffer.getUnDeliverableMsgs());

         Enumeration enum2 = unDeliverableViewInfo.elements();
         while(enum2.hasMoreElements()) {
             vInfo = (ViewInfo)enum2.nextElement();
             result.addAll(vInfo.getMessageBuffer().getUnDeliverableMsgs());
         }
         return result;
     }

    boolean isFlushing() {
        synchronized (flush_lock) {
            return flushing;
        }
    }

    BitSet getFlushedFlags() {
        synchronized (flush_lock) {
            return flushedFlags;
        }
    }

    /*
     * Flush for a specific view
     */
    void flush(Packet pkt) throws GroupException, IOException, InterruptedException {

        ViewInfo vInfo = null;
        View lview = null;
        Packet msg = null;
        Address nextCoordinator = null;
        MessageBuffer msgBuffer = null;

        long seqList[] = (long[])pkt.getReceiptTracker();
        long coordinatorSeqNo = pkt.getReceivedTONumber();

        //First time joins, do nothing.
        //The coordinator hasn't sent a new view yet.
        if (initializing) {
            initializing = false;

            //Just need to reply a dummy message.
            msg = new Packet(15, 0, trans_.getLocalAddress(),
                         trans_.getFailureDetector().getCoordinator(), null, 0); 
            trans_.send(msg);
            return;
        }

        //Send all atomic delivered messages to coordinator.
        curview_lock.acquireReadLock();
        msgBuffer = curViewInfo.getMessageBuffer();
        lview = curViewInfo.getView();
        curview_lock.releaseReadLock();

        //Send atomic delivered message which has higher sequence# than SeqNo recieved from coordinator.
        nextCoordinator = trans_.getFailureDetector().getCoordinator();

        //Resend all unstable messages to new coordinator
        ListIterator litr = msgBuffer.getUnstableMsgs();
        while (litr.hasNext()) {
            Packet pkt2Send = (Packet)litr.next();

            //Skip packets the coordinator has already received.
            if (seqList != null) {
                // seqList gives, per sender index, the highest serial the coordinator already
                // holds; a packet is skipped when its serial is at or below that.
                if (seqList.length > pkt2Send.getSenderIndex() &&
                    pkt2Send.getSerialNumber() <= seqList[pkt2Send.getSenderIndex()]) {
                    continue;
                }
            }

            //Don't send packets sent by the coordinator.
            if (!nextCoordinator.equals((Address)pkt2Send.getSourceAddress())) {
                msg = new Packet(13, 0, trans_.getLocalAddress(),
                                 nextCoordinator, pkt2Send, 0);

                trans_.send(msg);
            }
        }

        //Resend total ordered packets
       	litr = msgBuffer.getTotalOrderedMsgList().listIterator();

       	while (litr.hasNext()) {
       	    Packet pkt2Send = (Packet)litr.next();

       	    // Only total-ordered packets past the coordinator's received number are resent.
       	    if (pkt2Send.getSequenceNumber()> coordinatorSeqNo) {
                //Don't send packets sent by the coordinator.
                if (!nextCoordinator.equals((Address)pkt2Send.getSourceAddress())) {
       	            msg = new Packet(13, 0, trans_.getLocalAddress(),
                                     nextCoordinator, pkt2Send, 0);

                    trans_.send(msg);
                }
       	    }
       	}

        //Resend undeliverable atomic packets
        Vector unDeliverableMsgList = pkt.getUnDeliverableMsgList();
        Enumeration viewIter = unDeliverableViewInfo.elements();

        while (viewIter.hasMoreElements()) {
            vInfo = (ViewInfo)viewIter.nextElement();
            Enumeration msgIter = vInfo.getMessageBuffer().getUnDeliverableMsgs().elements();

            while(msgIter.hasMoreElements()) {
                Packet undeliverable = (Packet)msgIter.nextElement();

                if (undeliverable.isAtomic()) {
                    // Atomic packets whose ids the coordinator already lists as undeliverable are
                    // not resent.
                    if ((!unDeliverableMsgList.contains(
                        new MsgInfo(undeliverable.getVid(), undeliverable.getSenderIndex(), undeliverable.getSerialNumber()))) &&
                        //Don't send packets sent by the coordinator.
                        (!nextCoordinator.equals((Address)undeliverable.getSourceAddress()))) {

                        msg = new Packet(13, 0, trans_.getLocalAddress(),
                                         trans_.getFailureDetector().getCoordinator(), undeliverable, 0);
                        trans_.send(msg);
                    }
                }
            }
        }

        //Send delivered atomic message vectors to coordinator.
        //Send a flush reply back to Coordinator and request the final new view.
        msg = new Packet(15, 0, trans_.getLocalAddress(),
                     trans_.getFailureDetector().getCoordinator(), null, 0);

        msg.setReceiveArray(msgBuffer.getReceiveVector());
        msg.setUnDeliverableMsgList(getUnDeliverableMsgInfo());
        msg.setReceivedTONumber(trans_.getReceivedTONumber());
        // A failed flush reply is only logged, and only while the group reports ready.
        try {
            trans_.send(msg);
        } catch (Exception e) {
            if (logger_.isLoggable(Level.WARNING)) {
                if (gcomm_.isReady())
                    logger_.log(Level.WARNING, "Warning: Can't send a FLUSH message.", e);
            }
        }
    }

  /*
   * Coordinator can send the final view and resume current group members
   * from the final flush protocol.
   * The procedure returns early until all members of the latest view have flushed,
   * by checking the flush flags.
   */
    void endFlush(Receiver recver, Packet pkt) throws GroupException, IOException, InterruptedException {
		
        Packet msg = null;

        Vector receiveVec = null;
        Vector unDeliverableVec = null;
        Vector totalOrderedMsgList = new Vector();
        ListIterator comlitr;
        ListIterator flushInfoItr;
        List[] unStableMsgMatrix;
    
        Vector unDeliverableMsgList = null;
        long seqNo = 0;
        long totalSeqToResend = -1;
        MsgInfo info = null;
        Vector replies = new Vector();
        
        // The flag and the flush info are recorded together under flush_lock so that a reply
        // counted as flushed always has its info in flushInfoVector.
        synchronized (flush_lock) {
             if (flushedFlags != null) {
                 flushedFlags.set(pkt.getSenderIndex());

                 //Collect Flush Info from all members
                 FlushInfo finfo = new FlushInfo(
                     (Address)pkt.getSourceAddress(),
                     pkt.getReceiveVector(),
                     pkt.getUnDeliverableMsgList(),
                     pkt.getReceivedTONumber());

                 flushInfoVector.add(finfo);
             } else {
                 if (logger_.isLoggable(Level.SEVERE)) {
		     logger_.log(Level.SEVERE, "Internal Error: flushedFlags is null.");
		 }
		 return;
	     }
        }
             
        //Check if all memebers have preformed final flush
        latestview_lock.acquireReadLock();
        try {
            Vector addrList = latestViewInfo.getView().getMembers();
            
            for (int i=0; i<addrList.size(); i++) {
                // Bit i stands for the member at position i of the latest view; the method returns
                // until every position from 0 to size-1 has reported, and only the call that
                // completes the set goes on to resend and update.
                if (flushedFlags.get(i) == false) {
                    return;
                }
            }
        }
        finally {
             latestview_lock.releaseReadLock();
        }
        
        //If all members have flushed, then we need to:
        //1) Re-send all undeliverable messages
        //2) Add the update view in each node
        
        //Retrieve flush information of group members
        
        curview_lock.acquireReadLock();
        View currentView = curViewInfo.getView();
        MessageBuffer cbuffer = curViewInfo.getMessageBuffer();
        curview_lock.releaseReadLock();

        flushInfoItr = flushInfoVector.listIterator();
        unStableMsgMatrix = cbuffer.getUnStableMsgMatrix();
        unDeliverableMsgList = getUnDeliverableMsgList();
        totalOrderedMsgList = cbuffer.getTotalOrderedMsgList();
        
        //Check flush information of each node
        while (flushInfoItr.hasNext()) {
            
            FlushInfo flinfo = (FlushInfo) flushInfoItr.next();

            if (flinfo != null) {
                receiveVec = flinfo.receiveVector;
                unDeliverableVec = flinfo.unDeliverableVector;
                totalSeqToResend = flinfo.totalOrderedMsgNumber;
            }
            
            // The member's index in the current view, not the latest one; it is -1 for a member
            // that joined in the pending view, so no row is skipped for it and no 16 reply is
            // queued for it.
            int id = currentView.getMembers().indexOf(flinfo.source);

            if (receiveVec != null) {
                //Resend all unstable messages to address.
                for (int i=0; i<receiveVec.size(); i++) {

                    //Some members are added to a addrList of a view,
                    //the size of unstable message of each node can be less than the one of current node.
                    if (i>=unStableMsgMatrix.length) {    //Beyond the scope of current message matrix.
                        break;
                    }
                    
                    comlitr = unStableMsgMatrix[i].listIterator();

                    //Resend all unstable messages whose source address doesn't have
                    //if current latest serial number is beyond the one sent from source.
                    while (comlitr.hasNext() && i != id) {					
                        msg = (Packet) comlitr.next();

                        // receiveVec holds the highest serial number this member has received from
                        // each sender index; only unstable messages with a larger serial are
                        // resent to it.
                        seqNo = ((Long)receiveVec.elementAt(i)).longValue();

                        if (seqNo < msg.getSerialNumber()) {
                            msg = new Packet(14, 0, trans_.getLocalAddress(),
                                         flinfo.source, msg, 0);
                            try {
                                //Send failures are ignored here.
                                trans_.send(msg);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }

                //Resend totalordered messages to address.
                comlitr = totalOrderedMsgList.listIterator();
                while (comlitr.hasNext()) {
                    msg = (Packet) comlitr.next();
                    // totalSeqToResend is the last total-order number this member reported; for
                    // example with 40 reported, only messages numbered 41 and up are resent.
                    if (msg.getSequenceNumber()>totalSeqToResend) {

                        msg = new Packet(14, 0, trans_.getLocalAddress(),
                                     flinfo.source, msg, 0);
                        try {
                            trans_.send(msg);
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            //Resend all undeliverables that should be delivered 
            //remove inconsistency cases
            comlitr = unDeliverableMsgList.listIterator();

            while (comlitr.hasNext()) {
                msg = (Packet) comlitr.next();

                if (msg.isAtomic()) {
                    info = new MsgInfo(msg.getVid(), msg.getSenderIndex(), msg.getSerialNumber());

                    //If the receipient never received this message and isn't its sender.
                    if ((unDeliverableVec != null) && (msg != null) &&
                        !unDeliverableVec.contains(info) &&
                        (msg.getSenderIndex() != id)) {
                        msg = new Packet(14, 0, trans_.getLocalAddress(),
                                     flinfo.source, msg, 0);
                        try {
                            trans_.send(msg);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            
            // Index 0 is the coordinator itself, so no reply is queued for it.
            if (id != 0) {
                msg = new Packet(16, 0, trans_.getLocalAddress(),
                             flinfo.source, null, 0);

                msg.setReceiveArray(cbuffer.getReceiveVector());

                msg.setReceivedTONumber(trans_.getReceivedTONumber());
                replies.addElement(msg);
            }
        }
    	
        //Finally, Update views in each node
        updateView(SYSTEM_GROUP);

        for (int i = 0; i < replies.size(); i ++) {
            msg = null;
            try {
                msg = (Packet)replies.elementAt(i);
                trans_.send(msg);
            } catch (Exception ex) {
                if (logger_.isLoggable(Level.FINE)) {
                    logger_.log(Level.FINE, "Unable to send " + msg + ". " + ex.getMessage());
                }
            }
        }
     }

     //Should be always used with curLock.acquireRead(write)Lock(); finally{}
     void releaseCurrentViewLock(String groupName, boolean readLock) {
         try {
            if (readLock)
                getCurrentViewInfoRWLock(groupName).releaseReadLock();
            else
                getCurrentViewInfoRWLock(groupName).releaseWriteLock();
        }
        catch (Exception e) {
            if (logger_.isLoggable(Level.FINE)) {
                logger_.log(Level.FINE, "Unable to release view lock: ", e);
            }
        }
    }

    //Search for the oldest vid from unDeliverableViewInfo    
    Integer getOldestViewIdFrom(Hashtable unDeliverableViewInfo) {
        Integer key = null;
        TreeSet sortedViewSet = null;

        if (unDeliverableViewInfo != null) {
            // Locked on the table so the key set is not changed while being copied.
            synchronized (unDeliverableViewInfo) {
                if (unDeliverableViewInfo.size()>0) {
                    Set viewKeySet = unDeliverableViewInfo.keySet();
                    // Sorted ascending, so first() gives the lowest pending vid; null means
                    // nothing is pending.
                    sortedViewSet = new TreeSet(viewKeySet);
                    key = (Integer) sortedViewSet.first();
                }
            }
        }

        return key;
    }

}
