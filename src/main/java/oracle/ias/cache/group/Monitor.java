/*
 * Runs a daemon thread that wakes every SECONDS seconds to detect failed members. When the failure
 * detector names this member coordinator, each round multicasts a ping carrying the buffer's
 * stable vector and received TO number, and every FACTOR-th round also takes members that never
 * answered the previous such ping, through gotReply, and shows few recent reads, as dead. Other
 * members instead time the gap since the last gotPinged call. A dead member's end point is closed
 * and a packet naming it is multicast. toPause and reset share the lock monitor with run to
 * suspend and resume the loop.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * Send out periodic message in order to detect faulty
 * member. In a stable group, Coordinator sends an ping
 * message to all other members. The later send message
 * to Coordinator when there is no other activities between
 * the 2 ping messages.
 */

class Monitor extends Thread{

   static final String LOGGER_NAME = "oracle.ias.cache.group.Monitor";

   /**
    * FACTOR scales both the reply check, which runs every 10 rounds or 200 seconds, and the
    * coordinator timeout in check, 2*10*20 seconds or 400 seconds.
    */
   static final int SECONDS = 20; //seconds
   static final int FACTOR = 10;
   /**
    * A member with fewer than this many recent reads, 10, counts as silent.
    */
   static final long MIN_READ = FACTOR; // recent read packet for the remote member

	private boolean work=true;
    private byte[] long_lock = new byte[0];
    private long lastPinged;
    private byte[] lock = new byte[0];
	/**
	 * Members still owing a reply to the last checked ping; null before the first such ping and
	 * after reset.
	 */
	private HashSet pendingReply = null;
    /**
     * Round number; it starts at 0, so the first round is a reply-check round, which finds nothing
     * because pendingReply is still null.
     */
    private long counter = 0;

    private boolean isPause_ = false;

	private transient GrpCommunication gcomm_;
	private transient Transport trans_;
	private transient Logger logger_;

    Monitor(GrpCommunication gcomm, Transport t){
        logger_ = Logger.getLogger(LOGGER_NAME);
		gcomm_ = gcomm;
		trans_ = t;
        synchronized (long_lock){
            lastPinged = System.currentTimeMillis();
        }

        setName("Group Monitor");
        // Daemon, so this thread alone does not keep the JVM running.
        setDaemon(true);
    }

	public void run(){
		// stopit clears work and interrupts the sleep; the InterruptedException is swallowed and
		// the loop condition then ends the thread.
		while(work){
			try{

                synchronized (lock){
                    // A paused thread waits on lock until reset calls notifyAll; the flag is
                    // looked at once per round, before the sleep.
                    if (isPause_){
                        try{
                            lock.wait();
                        }catch(InterruptedException err){}
                    }
                }

                sleep(SECONDS*1000);

				// The role is decided again each round, so a member that becomes coordinator
				// switches from check to ping.
				if (trans_.isMyself(trans_.getFailureDetector().getCoordinator())){
					ping();
				}
				else{
					check();
				}
                // counter advances only when a round completes without an exception.
                counter++;
			}
			catch(InterruptedException err){

			}
			catch(GroupException gerr){
                if (logger_.isLoggable(Level.WARNING)) {
                    logger_.log(Level.WARNING, "Monitor Exception:", gerr);
                }
			}
			catch(Exception err){
                if (logger_.isLoggable(Level.WARNING)) {
                    logger_.log(Level.WARNING, "Monitor Exception:", err);
                }
			}
		}
	}

	public void ping() throws GroupException, IOException, InterruptedException{

        // getLatestView
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        // Membership comes from the latest view, which can be newer than the current view whose
        // buffer supplies the stable vector.
        View latestView = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

		// get currentView and buffer
        trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        MessageBuffer buffer = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP).getMessageBuffer();
        trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
        

            // if has PROP_ACK packet
        if (((counter % FACTOR) == 0) ) { 
            HashSet checkPending = null;
            synchronized (lock){
                if ((pendingReply != null) &&
                    (pendingReply.size() > 0)) {
                        // pendingReply is copied under lock so gotReply can keep removing entries
                        // while the copy is examined.
                        checkPending = new HashSet(pendingReply);
                }
            }

            if ((checkPending != null) &&
                (checkPending.size() != 0)) {
                    Iterator it = checkPending.iterator();
                    while (it.hasNext()) {
                        // A member that gave no reply is terminated only with fewer than MIN_READ
                        // recent reads, e.g. 3; with 12 it is kept and dropped from the pending
                        // set.
                        Address addr = (Address)it.next();

                        // for those have been removed by another VCMD
                        if (!latestView.getMembers().contains(addr)) {
                            // Members that are no longer in the latest view are only dropped from
                            // the pending set.
                            it.remove();
                        }
                        else if (trans_.getRecentReadOf(addr) < MIN_READ){
                            if (logger_.isLoggable(Level.SEVERE)) {
                                logger_.log(Level.SEVERE, new StringBuffer().append("No PING_ACK from ").append(addr).append(" and ").append(trans_.getRecentReadOf(addr)).append(" recent packets: declare it dead.").toString());
                            }
                            // dead member found
                            terminateRemoteMember(addr);
                        }
                        else {
                            it.remove();
                        }
                    }
            }
        }

        if (latestView.getMembers().size() > 1) {
            // The ping carries the local stable vector and received TO number.
            Packet pingMsg = new Packet(10, 0, trans_.getLocalAddress(), GroupManager.SYSTEM_GROUP, new Long(counter), 0);
            pingMsg.setReceiveArray(buffer.getStableVector());
            pingMsg.setReceivedTONumber(trans_.getReceivedTONumber());
            
            // Clears the buffer's updated flag once its stable vector has been taken for this
            // ping.
            buffer.setUpdated(false);
    
            GrpReplyInfo grpr = trans_.multicast(pingMsg);
    
            if ((counter % FACTOR) == 0) {
                synchronized (lock){
                    // Expected repliers are the members of the view the multicast reports, minus
                    // this member; the recent-read counters restart so the next check round counts
                    // only reads made after this ping.
                    pendingReply = new HashSet(grpr.getView().getMembers());
                }
                pendingReply.remove(trans_.getLocalAddress());
    
                // data collected up to now
                trans_.resetRecentCounter();
            }
        }
	}

	// a counter for each member to ensure that it
	// should be able to recevie PROP_ACK but actually
	// it has not received any.
	void gotReply(Address addr) {
		// Ignored when pendingReply is null, that is before the first checked ping and after
		// reset.
		synchronized (lock){
            if ((addr == null) ||
                (pendingReply == null)) {
				return;
			}
            if(pendingReply.size() > 0)
                pendingReply.remove(addr);
		}
	}

	void gotPinged() {
		synchronized (long_lock){
			// check measures silence from this time.
			lastPinged = System.currentTimeMillis();
		}
	}


	void check() throws InterruptedException{
     	Address coord = trans_.getFailureDetector().getCoordinator();
		// Elapsed milliseconds since the last ping; the coordinator is declared dead only past 400
		// seconds and with fewer than MIN_READ recent reads from it.
		long deadline = System.currentTimeMillis() - lastPinged;

		if ((deadline  > (2*FACTOR*SECONDS*1000)) &&
            (trans_.getRecentReadOf(coord) < MIN_READ)){ // terminate coordinator
            if (logger_.isLoggable(Level.SEVERE)) {
                logger_.log(Level.SEVERE, new StringBuffer().append("Haven't got PING message and only ").append(trans_.getRecentReadOf(coord)).append(" recent packets. Declare Coordinator Dead at ").append(coord).toString());
            }
 			terminateRemoteMember(coord);

			// prevent duplicate update to the Hashtable, which might
			// cause inconsistency
			gotPinged();
		}

        // periodically reset the coordinator's recent read counter
        if (((counter % 20) == 0 )) {
            // Every 20 rounds, about 400 seconds, the coordinator's read count restarts so
            // MIN_READ is measured against recent traffic.
            trans_.resetRecentCounter(trans_.getFailureDetector().getCoordinator());
        }
	}

    // stop this thread before join this group.
	void toPause(){
        synchronized (lock){
            // Takes effect at the start of the next round; a round that is already sleeping still
            // runs to its end.
            isPause_ = true;
        }
    }

    // resume this thread upon joined an group.
	void reset(){
        // Restarts the rounds from 0, forgets pending replies and measures silence from now, then
        // wakes a paused run.
        synchronized (lock){
			counter = 0;
			pendingReply = null;
            isPause_ = false;

            lastPinged = System.currentTimeMillis();
            lock.notifyAll();
        }
       
        trans_.resetRecentCounter();
    }

	public void stopit(){
		work = false;
		// interrupt cuts the current sleep short, and work being false then ends the loop.
		this.interrupt();
		Thread.yield();
	}

	private void terminateRemoteMember(Address dead){
        // for identical EndPoint on different nodes
        EndPoint ep = (EndPoint) trans_.getEndPointList().get(dead);
        // The end point to the dead member is closed first; if multicasting the packet that names
        // it fails, the failure is only logged.
        if (ep != null) {
            ep.close(true);
        }

		try{
            Packet voluntaryLeaving = new Packet(22, 0,
                                                    trans_.getLocalAddress(),
                                                    GroupManager.SYSTEM_GROUP,
                                                    dead, 0L);
            trans_.multicast(voluntaryLeaving);
		} catch(Exception err) {
            if (logger_.isLoggable(Level.WARNING)) {
                logger_.log(Level.WARNING, new StringBuffer().append("Warning, can't remotely terminate member at").append(dead).toString(), err);
            }
		}
	}
}
