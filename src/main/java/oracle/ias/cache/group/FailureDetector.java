package oracle.ias.cache.group;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;

/**
 * <b>This class will handle the process failure event: remove the failure 
 * process from the process group, inform other processes in the group about 
 * the failure process. Applications in each member of group will be informed 
 * about this event by blocking the send and receive and waiting for the new 
 * view to be delivered</b>
 * 
 *
 */
class FailureDetector {
  static final String LOGGER_NAME = "oracle.ias.cache.group.FailureDetector";  
  // 5 minutes
  static final long PROCESS_FAILURE_TIMEOUT = 300000;
  /**
   * The number of attempts to confirm the local node listener before the failed member is treated
   * as removed.
   */
  static final int MAX_RETRY = 3;
  /**
   * This monitor guards coordinator and nodelistenerHostname.
   */
  private byte[] lock = new byte[0];

  private GrpCommunication gcomm_;
  private Transport  trans_;

  private Address coordinator;
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);
  private String nodelistenerHostname = null;
  FailureDetector(GrpCommunication grpCommunication, Transport transport) {
    gcomm_ = grpCommunication;
    trans_ = transport;
  }  
  /**
   * The read lock is held only while the view is fetched; null is returned when there is no view.
   */
  public Vector getLatestView() throws GroupException, InterruptedException{
    Vector result = null;
    trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
    View  view = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
    trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
    if (view != null){
      result = view.getMembers();
    }
    return result;
  }

  void setCoordinator( Address theCoordinator ) {
    synchronized ( lock ) {
      coordinator = theCoordinator;
    }
    if (logger_.isLoggable(Level.INFO)){
      logger_.log(Level.INFO, "Set coordinator as " + theCoordinator); 
    }
  }

  public Address getCoordinator() {
    synchronized ( lock ) {
      return coordinator;
    }
  }
  
  void setNodeListenerHostname(String hostname) {
    synchronized (lock) {
      nodelistenerHostname = hostname;
    }
  }
  String getNodeListenerHostname() {
    synchronized (lock) {
      return nodelistenerHostname;
    }
  }  

  /**
   * Elect a new process to be the coordinator(lowest rank surviving member). The first member in ViewInfo
   * is the coordinator elected automatically. <p>
   *
   * This election is voted and decided at each node independently.
   *
   */
  Address electNewCoordinator() throws GroupException, InterruptedException
  {
    Address result = null;
    trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
    View  view = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
    trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
    Vector members = view.getMembers();

    // setCoordinator locks the same monitor again, which is allowed because Java monitors are
    // reentrant.
    synchronized ( lock ) {
			for (int i =0; i < members.size(); i++) {
				if (members.elementAt(i) != null) {
					result = (Address) members.elementAt(i);
					if (trans_.isMyself(result)) {
						// update local coordinator reference for this process
						setCoordinator(result);
		        // Send an election vote to each nodelistener
		        trans_.broadcastConfirmation(result);
						break;
					}
					// removeEndPoint runs before election, so a failed peer is not picked again
					// through the end point list.
					if((trans_.getEndPointList()).containsKey(result)){
						setCoordinator(result);
						break;
					}
				}
			}
		}

    if ( result == null )
		{
		  throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL);
		}
		if (logger_.isLoggable(Level.INFO)){
				logger_.log(Level.INFO, "Elected new coordinator: " + result.toString(true));
		}
    return result;
  }


  /**
   * Notifies that a process has failed and begins the recovery steps.
   *
   *
   * @param  theAddress  Address of the suspect that has failed. 
   */
  void failureDetected( Address theAddress )
    throws InterruptedException
  {
    failureDetected(theAddress, null);
  }

  /**
   * Loops until the member is removed, the transport terminates, or PROCESS_FAILURE_TIMEOUT
   * passes. The failure notification is queued afterwards in every case, including errors and
   * timeout.
   */
  void failureDetected( Address theAddress, Object  theLock)
    throws InterruptedException
  {
    MessageQueue opq = null;
    boolean memberRemoved = false;

    try {
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        View newView = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
        Vector newMem =  (Vector)newView.getMembers().clone();
        // remove the failure member from the current view object
        int index = newMem.indexOf(theAddress);
        if((index >= 0) && (index < newMem.size())){
        	newMem.setElementAt(null, index);
        }

			  // The end point must be dropped before electNewCoordinator runs; see the end point
			  // check there.
			  trans_.removeEndPoint(theAddress);
			  
			  // memberRemoved indicates if the member was actually removed from 
			  // the view.  In an ideal world the elected coordinator will remove
			  // the member, but this may be also forced locally if the elected 
			  // coordinator does not remove the member.
			  memberRemoved = false;

        long beginTime = System.currentTimeMillis();
        long timeOut = beginTime + PROCESS_FAILURE_TIMEOUT;
        
			  while (true) {
			  	if ( memberRemoved || trans_.getTerminated() ) { // While loop exit condition
					  break;
					}

			  	// Re-election runs on every pass, so a coordinator that fails during recovery is
			  	// replaced.
			  	if ( theAddress.equals(getCoordinator()) ) {
						electNewCoordinator();
					}

			    if (trans_.isMyself(getCoordinator()) ) {
							// if things go well this will return quickly; however if there is an 
							// error while contanting a nodelistener, this method call may 
							// involve a timeout.
							processFailure( theAddress );
							if ( trans_.isNLStarted() ) {
								memberRemoved = true;
							} else {
								// use a retry limit to handle the dead node listener issue
								boolean nlRetrieved = false;
								int nlRetryCount = 0;
								// nlRetryCount++ < MAX_RETRY gives at most three passes.
								while ( nlRetrieved == false && trans_.getTerminated() == false && nlRetryCount++ < MAX_RETRY ) {
									try {
							      Address voteAddress = trans_.getCoordinatorFromANodeListener(trans_.getLocalNodeListenerAddress());
										if (voteAddress != null && trans_.isMyself(voteAddress) ) {
											nlRetrieved = true; //existing NL alive
										} else {
											// the node listener at nodelisener is still alive,
											// so this node should be taken down
								      trans_.terminateNodeListenerAt( trans_.getLocalNodeListenerAddress() );
								      // this will trigger a failure and a nodelistener will be started
										}
									} catch ( Exception e ){
										// the dead node listener may be restarted by the client listener
										try {
											Thread.sleep(100);
											trans_.startNodeListener();
										}
										catch (Exception ex2){
										}
										// continue skips the restart attempt below, which already
										// happened in the catch.
										continue;
									} catch ( Throwable t ) {
										try {
											Thread.sleep(100);
											trans_.startNodeListener();
										}
										catch (Exception ex2){
										}
										throw t;
									}
			            // make sure can talk to the nodelister
			            try {
			              Thread.sleep(100);
										trans_.startNodeListener();
									}
									catch (Exception ex){
									}
								}
								// The member is treated as removed even when every retry is used
								// up, which ends the outer loop.
								memberRemoved = true;
							}
						
					} else {
					  // While waiting for the group to update the the local views
					  // there is a timeout.  If we expire with no response then
					  // we open the discussion again by falling through to the
					  // next code block.  This scenario may occur if the coordinator 
					  // has failed but no other node has detected this event.
				    if (theLock != null) {
				      synchronized (theLock) {
				        // Waiting on theLock lets the caller notify and cut the 500 ms wait short;
				        // without a lock, a fixed 500 ms sleep is used.
				        theLock.wait(500);
				      }
				    } else {
				      try { Thread.sleep(500); } catch (InterruptedException e) {/*no op*/ }
				    }
				    memberRemoved = isMemberRemoved(theAddress);
					}  
			    
			    long now = System.currentTimeMillis();
			    // The timeout is checked after each pass, so the loop can run up to about one poll
			    // interval past five minutes.
			    if (now > timeOut) {
			      if (logger_.isLoggable(Level.SEVERE)) {
			        logger_.log(Level.SEVERE, "Timeout while waiting for coordinator: " + coordinator +
			            " to remove member: " + theAddress + ". Elapsed time: " + 
			            (timeOut - beginTime) + " msec.");
			      }
			      break;
			    }
			 }
    } catch ( Exception ex ) {
    	if (logger_.isLoggable(Level.SEVERE)) {
    	  logger_.log(Level.SEVERE, "Can NOT handle the failure of " + theAddress.toString(true), ex);
    	}
    } finally {
      // Runs on every exit path: when the failed member shares this host's IP, the node listener
      // is started.
      if (trans_.getLocalAddress().getIPString().equals(theAddress.getIPString())) {
        trans_.startNodeListener();
      }
    }
		
    //put failure notification in each receiving queue, and wait for the new view to be generated.

    Enumeration e = trans_.receivingQList.elements();
    // Every receiving queue gets the notice, so each application blocked on a queue learns of the
    // failure.
    while(e.hasMoreElements()){
      opq = (MessageQueue) e.nextElement();
      opq.enqueue(new GroupMessage(2, new FailureDetected(theAddress)), trans_.ctx);
    }
  }

	/**
	 * The latest-view lock guards a read of the current view. The result is true only when that
	 * view exists and lacks the address, so a missing view reports false.
	 */
	boolean isMemberRemoved(Address address) throws InterruptedException {
		boolean result = false;
		trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
		View  view = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP).getView();
		trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
		if ( view != null && view.getMembers() != null && view.getMembers().contains(address) == false ) {
			result = true;
		}
		return result;
  }

	void processFailure( Address theAddress ) throws GroupException, IOException, InterruptedException {
		trans_.getGroupManager().leaveGroup(GroupManager.SYSTEM_GROUP, theAddress);
	}
  
}
