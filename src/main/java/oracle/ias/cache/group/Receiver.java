/*
 * Runs one daemon thread per peer connection that reads packets from an endpoint in a loop and
 * dispatches on the packet's numeric type. The types cover membership steps (register, new view,
 * ready, flush, kill), liveness pings and their acks, and user messages, which pass through
 * deliver and then process into every receiving MessageQueue. The socket constructor defers
 * building the EndPoint to init, which run calls on the receiver thread before it waits for the
 * transport to become ready. Handlers share the transport's coordinator, member and total locks
 * and the group manager's read/write locks with other threads. The recentReads_ counter is bumped
 * on each read and can be read or cleared by other code.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;

/**
 * The {@link Receiver} class reads incoming messages on an endpoint and
 * appropriately handles them. Part of the handling is implemented inline
 * within this class for performance reasons, the rest is delegated to
 * {@link Transport} and {@link GroupManager}.
 */
class Receiver extends Thread
{
    /**
     * The string matches this class's package plus class name, so the logger below sits under the
     * package's logger hierarchy.
     */
    static final String LOGGER_NAME =
            "oracle.ias.cache.group.Receiver";

    private int counter = 0;
    /**
     * Zero-length array used only as a monitor; within this class every increment and reset of
     * recentReads_ takes it.
     */
    private byte[] readCounter_lock = new byte[0];
    /**
     * Loop flag for run, cleared by stopit; it is also checked after a read failure to decide
     * whether the lost connection is reported.
     */
    private boolean work = true;
    private EndPoint ep;
    /**
     * True only when built from an accepted socket, in which case run calls init before reading
     * anything.
     */
    private boolean lazyInit_;
    private Socket acceptedSocket_;
    /**
     * Set when a TERM packet arrives, so the read failure that follows the close is logged at INFO
     * rather than WARNING.
     */
    private boolean gracefulClosed_;

    private transient GrpCommunication gcomm_;
    private transient Transport  trans_;
    /**
     * Incremented once per successfully read packet, before dispatch, so packets of unknown type
     * also count.
     */
    private long recentReads_;      /* # of recent reads on endpoints */

    private static Logger logger_ = Logger.getLogger(LOGGER_NAME);

    /**
     * Constructor for the Receiver class. The constructor initializes all the
     * object-wide variables.
     */
    public Receiver(GrpCommunication gcomm, Transport trans, EndPoint ep)
    {
        // The thread is placed in the transport's thread group; the generic name is replaced once
        // an endpoint address is known.
        super( trans.getRTG(), "receiver");

        this.ep = ep;

        this.gcomm_ = gcomm;
        this.trans_ = trans;

        // With a null endpoint or address the thread keeps the generic name.
        if ((ep != null) && (ep.addr != null) )
        {
            setName( "EndPoint Receiver [" + ep.getShortName() + "]");
        }

        // Daemon threads do not keep the JVM running once non-daemon threads finish.
        setDaemon(true);
        lazyInit_ = false;
    }

    /**
     * Constructor for the Receiver class. The constructor initializes all the
     * object-wide variables.
     */
    public Receiver(GrpCommunication gcomm, Transport trans, Socket aSocket)
        throws GroupException, java.io.IOException
    {
        // Only the socket is stored here; building the Address and EndPoint is left to init, which
        // runs on the receiver thread itself.
        super( trans.getRTG(), "receiver");

        this.gcomm_ = gcomm;
        this.trans_ = trans;
        this.acceptedSocket_ = aSocket;

        setDaemon(true);
        lazyInit_ = true;
    }

    /**
     * Accomplishes a lazy initialization.
     */
    public void init()
        throws java.io.IOException, GroupException {

        // Requires acceptedSocket_, so it is only meaningful after the socket constructor; the
        // address is the remote IP and port of the accepted connection.
        Address addr = new Address(acceptedSocket_.getInetAddress(), acceptedSocket_.getPort());
        ep = new EndPoint(gcomm_, addr, acceptedSocket_);
        // Links the new endpoint back to this receiver as its handler.
        ep.handler = this;

        // ep was just assigned, so in practice only the address check decides whether the thread
        // is renamed.
        if ((ep != null) && (ep.addr != null)) {
            setName( "EndPoint Receiver [" + ep.getShortName() + "]");
        }
    }

    /**
     * The <i>run</i> method continuously reads <i>Packet</i> objects
     * on the connection. This is the main processing loop for Receiver threads.
     * For the purpose of performance optimization, the Receiver performs most
     * of the message handling here.
     */
    @Override
    public void run() {
        Packet packet = null;
        View view;
        int vid; // for exception handling

        long[] reVect = null;

        // A failed lazy init logs and ends the thread before any read, so no failure is reported
        // to the failure detector.
        try {
            if (lazyInit_) {
                init();
            }
        }
        catch (Exception ex) {
            if (logger_.isLoggable(Level.SEVERE)) {
                logger_.log(Level.SEVERE, "Unable to establish incoming connection.", ex);
            }
            return;
        }

        /**
         * Wait for transport layer to become ready, report error if timed out.
         */
        int counter = 0;
        // Polls every 10 ms; after 10001 polls, roughly 100 seconds, the thread logs and quits
        // without reading.
        while ( !trans_.isReady() )
        {
            counter++;
            try { Thread.sleep(10); } catch (Exception e) {}
            if (counter > 10000)
            {
                if (logger_.isLoggable(Level.SEVERE))
                {
                    logger_.log(Level.SEVERE, "Error: Initialization TimeOut, " +
                            "receiver thread quit." );
                }
                return;
            }
        }

        while (work)
        {
            try
            {
                // A null packet is turned into an exception so that end of stream follows the same
                // path as an I/O error.
                packet = ep.read();
                if (packet == null) {
                    throw new GroupException( GrpCommunication.EXP_GRP_CON_TERMINATED);
                }

                // Marks packets whose source equals this node's local address.
                packet.fromMyself = trans_.getLocalAddress().equals(packet.source);

                // FINEST logs the whole packet; FINE logs only its type and source.
                if (logger_.isLoggable(Level.FINEST)) {
                    logger_.log(Level.FINEST, "Received: " + packet);
                }
                else if (logger_.isLoggable(Level.FINE)) {
                    logger_.log(Level.FINE, "Received: " + packet.getType() + " from " + packet.source.toString(true));
                }
            }
            catch (Throwable ex)
            {
                // Any read failure ends this thread. The loss is reported only if group
                // communication is ready and stopit has not been called. In every case the
                // endpoint is closed, and anything thrown on this path is swallowed.
                try {
                    if (gcomm_.isReady() && work) {
                        Address addr = null;
                        if ( ep != null) {
                            addr = ep.addr;
                        }
                        if (gracefulClosed_ && logger_.isLoggable(Level.INFO)) {
                            logger_.log(Level.INFO, "Gracefully disconnected from " + addr + ". ");
                        } else if (!gracefulClosed_ && logger_.isLoggable(Level.WARNING)) {
                            logger_.log(Level.WARNING, "Warning: Lost connection to " + addr + ". " + ex.getMessage());
                        }

                        // The monitor is paused during failure detection and reset in finally, so
                        // it resumes even if detection throws.
                        synchronized( trans_.getCoordinatorLock() ) {
                            try {
                                trans_.getMonitor().toPause();
                                if ( trans_.isReady() ) {
                                    // The endpoint's address goes to the failure detector only
                                    // while the transport is ready.
                                    trans_.getFailureDetector().failureDetected( ep.addr, trans_.getCoordinatorLock() );
                                }
                            }
                            finally {
                                trans_.getMonitor().reset();
                            }
                        }
                    }

                    /* Proactively close the connection to the remote. */
                    ep.close();
                }
                catch (Throwable ioe2) {
                    // do nothing, already quit.
                }

                return;
            }

            // Counted under the lock shared with resetRecentReadCounter so a reset and an
            // increment cannot interleave.
            synchronized ( readCounter_lock ) {
                recentReads_++;
            }

            switch (packet.type)
            {
                case 3: // REGISTER
                    // The endpoint takes the sender's address and is listed under it, so later
                    // lookups by address, such as KILL handling, find this connection.
                    ep.addr = packet.source; // set endpoint address

                    trans_.endPointList.put( ep.addr, ep);

                    try {
                        // A null destination takes the static-configuration path. Under the
                        // coordinator lock the new member gets the first empty slot of the address
                        // list, a uid read after incGUid and a timestamp, and is appended to
                        // addrList. It is then sent a type 4 (NEW_VIEW) reply holding the system
                        // group's current address list.
                        if (packet.destination == null) {

                            /* I am the ootb member using static configuration. */
                            Packet reply;
                            synchronized( trans_.getCoordinatorLock() ) {

                                int rtn = trans_.findEmptySlot( trans_.getAddrList() );

                                // now we have the first empty slot of the addrList,
                                // put the new member there.
                                ep.addr.setPosition(rtn);
                                trans_.incGUid();
                                ep.addr.setUid(trans_.getGUid());
                                ep.addr.setTimeStamp(System.currentTimeMillis());

                                trans_.addrList.addElement(ep.addr);
                                view = trans_.getGroupManager().currentAddrList(GroupManager.SYSTEM_GROUP);
                                reply = new Packet(4, 0, trans_.ssep.addr, packet.source, view, 0);
                            }
                            // Writes to this endpoint are done under ep.lock, so they cannot
                            // interleave with other writers that hold the same lock.
                            synchronized(ep.lock) {
                                ep.write(reply); // return the NEW_VIEW to the new member.
                            }
                            if (logger_.isLoggable(Level.FINEST)) {
                                logger_.log(Level.FINEST, "Reply REGISTER message to " + packet.source.toString(true) + ". View: " + view);
                            }
                        }
                        else {

                            /* The member is using network discovery */
                            Packet reply = new Packet(21, 0, trans_.ssep.addr, packet.source, null, 0);

                            synchronized(ep.lock) {
                                ep.write(reply); // ask the new member to connect the coordinator.
                            }
                        }
                    }
                    catch (Exception ex) {
                        // A failed reply is only logged; the endpoint stays registered in
                        // endPointList.
                        if (logger_.isLoggable(Level.SEVERE)) {
                            logger_.log(Level.SEVERE, "Can't reply REGISTER message to " + ep.addr, ex);
                        }
                    }
                    break;

                case 4: // NEW_VIEW
                    // NEW_VIEW runs under the member lock with the monitor paused. It sets the
                    // coordinator from the view's index, replaces the address list, raises the uid
                    // counter, records the view and then flushes, so flush sees the new view
                    // already recorded.
                    synchronized (trans_.getMemberLock()) {

                        try {
                            trans_.getMonitor().toPause();

                            // update the coordinator from the coordinator index of the new view
                            vid = ((View)packet.getMessage()).getCid();

                            // Accepts indexes 0 to size-1; for a 3-member view only 0, 1 and 2
                            // select a coordinator. An out-of-range index is logged, the
                            // coordinator is left as it was, and the rest of the view still
                            // applies.
                            if(vid >= 0 && vid < ((View)packet.getMessage()).size()) {
                                 trans_.getFailureDetector().setCoordinator((Address) ((View)packet.getMessage()).getMembers().elementAt(vid));
                            }
                            else {
                                if (logger_.isLoggable(Level.SEVERE))
                                {
                                    logger_.log(Level.SEVERE, "Invalid coordinator index:"+
                                            vid + ". Expected range: 0-" + ((View)packet.getMessage()).size());
                                }
                            }

                            Vector addrList = ((View)packet.getMessage()).getMembers();

                            trans_.setAddrList( addrList);
                            // An empty member list makes lastElement throw after setAddrList has
                            // already run; the catch below logs it and the view is not recorded or
                            // flushed.
                            Address maxAddr = (Address)addrList.lastElement();
                            // The uid counter is only raised here, never lowered, e.g. local 7 and
                            // last member 9 gives 9, while local 9 and last 7 stays 9.
                            if ( maxAddr.getUid() > trans_.getGUid() ) {
                                trans_.setGUid( maxAddr.getUid() );
                            }

                            // record this new view in its ViewInfo
                            trans_.getGroupManager().setView( (View)packet.getMessage());

                            // now that, basically, all data structures have been set, we are
                            // going to reset the flags and clean up the message buffers

                            trans_.getGroupManager().flush( packet );
                        }

                        catch (Exception ex) {
                            // Errors are not logged once the transport has terminated.
                            if( ! trans_.terminated && logger_.isLoggable(Level.SEVERE)) {
                                logger_.log(Level.SEVERE, "Can't handle a NEW_VIEW message. Got packet: " + packet, ex);
                            }
                        }
                        finally {
                            // Resets the monitor even when handling fails, so liveness checking is
                            // not left paused.
                            trans_.getMonitor().reset();
                        }
                    }
                    break;

                case 5: // READY
                    synchronized( trans_.getCoordinatorLock() ) {
                        try {
                            // READY is passed whole to joinGroup for the system group while the
                            // coordinator lock is held.
                            trans_.getGroupManager().joinGroup(GroupManager.SYSTEM_GROUP, packet);
                        }
                        catch (Exception ex) {
                            if (logger_.isLoggable(Level.SEVERE)) {
                                logger_.log(Level.SEVERE, "Can't reply READY message to " + ep.addr, ex);
                            }
                        }
                    }
                    break;

                case 20: // TERM
                    // Set before closing so the read failure caused by the close is logged as
                    // graceful.
                    gracefulClosed_ = true;
                    synchronized( trans_.getCoordinatorLock() ) {
                        try {
                            // close immediately
                            ep.close( true );
                        }
                        catch ( Exception ex ) {
                            if (logger_.isLoggable(Level.SEVERE)) {
                                logger_.log(Level.SEVERE, "Can't handle TERM system message.", ex);
                            }
                        }
                    }
                    break;

                case 10: // PING, confirm liveness

                    // PING: the monitor is told it was pinged. If this node knows the packet's
                    // view, that buffer is cleaned with the sender's receipt tracker and updated
                    // from the packet. A type 11 ack then goes back to the sender with this node's
                    // receive vector and received TO number.
                    try {
                        // Wake-up a Monitor thread to go on working on gather statistics
                        // for the state of the world.

                        trans_.getMonitor().gotPinged();

                        ViewInfo vi = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP, packet.getVid());

                        if (vi != null) {
                            MessageBuffer mb = vi.getMessageBuffer();

                            if (mb != null) {
                                mb.cleanup((long[]) packet.getReceiptTracker());
                                mb.update(packet);
                            }
                        }

                        Packet ack = new Packet(11, 0, trans_.getLocalAddress(), (Address)packet.getSourceAddress(), null, 0);

                        // Send the session receipt tracking information.
                        trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
                        // The read lock covers only fetching the current view info; the message
                        // buffer is used after the lock is released.
                        ViewInfo llpvi = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
                        trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

                        // The ack reports the current view's receive vector, which may belong to a
                        // different view than the one the ping named.
                        reVect = llpvi.getMessageBuffer().getReceiveVector();

                        ack.setReceiveArray( reVect );
                        ack.setReceivedTONumber( trans_.getReceivedTONumber() );

                        trans_.send(ack);
                    }
                    catch (Exception e) {
                        if(!trans_.terminated && logger_.isLoggable(Level.SEVERE)) {
                            logger_.log(Level.SEVERE, "Unable to handle PING request. Got packet: " + packet, e);
                        }
                    }
                    catch (Error e){
                        // Errors are caught too, so a failing ping does not propagate out of run
                        // and end this receiver.
                        if (logger_.isLoggable(Level.SEVERE))
                        {
                           logger_.log(Level.SEVERE, "Ping error",e);
                        }
                    }

                    break;

                // PING_ACK: the monitor records that the source replied, then the buffer of the
                // packet's view takes the receipt tracker at the sender's index and the packet's
                // ordering data.
                case 11: // PING_ACK, confirm liveness
                    try {
                        // the other node is alive at this time
                        trans_.getMonitor().gotReply((Address) packet.getSourceAddress());

                        ViewInfo vi = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP, packet.getVid());

                        if (vi != null) {
                            MessageBuffer mb = vi.getMessageBuffer();
                            if (mb != null) {
                                mb.update((long[]) packet.getReceiptTracker(), packet.getSenderIndex());
                                mb.update(packet);
                            }
                        }
                    }
                    catch (Exception ex) {
                        if (logger_.isLoggable(Level.SEVERE)) {
                            logger_.log(Level.SEVERE, "Ping_ACK exception", ex);
                        }
                    }
                    break;

                // FORWARD carries a wrapped packet. If its view id matches the current view it is
                // delivered now; if it is newer it is held in that view's buffer; if it is older
                // it is dropped without a log.
                case 13: // FORWARD, a user multicast packet forwarded from a non-coordinator to the coordinator
                    try {
                        trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
                        ViewInfo tcvi = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
                        trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

                        view = tcvi.getView();
                        MessageBuffer mb = tcvi.getMessageBuffer();
                        Packet msg = (Packet) packet.getMessage();

                        if (msg.getVid() == view.getVid()) {
                            deliver(gcomm_, trans_, msg, mb);
                        }
                        else if (msg.getVid() > view.getVid()) {
                            // The newer view's buffer holds the packet until that view becomes
                            // current; a missing buffer raises an internal error that the catch
                            // below logs.
                            mb = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP, msg.getVid()).getMessageBuffer();
                            if (mb != null) {
                                mb.hold(msg);
                            }
                            else {
                                // this should never happen
                                throw new GroupException( GrpCommunication.EXP_GRP_INTERNAL +  GrpCommunication.EXP_GRP_VIEWINFOEMPTY );
                            }
                        }
                    }
                    catch (Exception e) {
                        if (logger_.isLoggable(Level.SEVERE)) {
                            logger_.log(Level.SEVERE, "Unable to forward packet: " + packet, e);
                        }
                    }
                    break;

                // DELIVER unwraps the inner packet; only a current-view packet is delivered, and
                // any other view id, older or newer, is held in that view's buffer.
                case 14: // DELIVER, a total ordered multicast packet
                    try {
                        Packet pckt = (Packet) packet.getMessage();

                        // enter read lock
                        trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
                        ViewInfo dvi = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
                        trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
                        // exit read lock

                        view = dvi.getView();
                        MessageBuffer mb = dvi.getMessageBuffer();

                        if (pckt.getVid() == view.getVid()) {
                            deliver(gcomm_, trans_, pckt, mb);
                        }
                        else {
                            trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP, pckt.getVid()).getMessageBuffer().hold(pckt);
                        }
                    }
                    catch (Exception ex) {
                        if(logger_.isLoggable(Level.SEVERE)) {
                            logger_.log(Level.SEVERE, "Unable to handle DELIVER request. Got packet: " + packet, ex);
                        }
                    }
                    break;

                case 15: // FLUSHOVER

                    // Initialized so the error log has values even if the failure happens before
                    // they are read.
                    int fromVid = 0, toVid = 0;
                    // FLUSHOVER runs under the coordinator lock and ends the flush only when the
                    // packet's view id equals the latest view id; for example packet 5 against
                    // latest 6 is ignored.
                    synchronized( trans_.getCoordinatorLock() ) {
                        try {
                            trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
                            toVid = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView().getVid();
                            trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

                            fromVid = packet.getVid();
                            // if the two vids do not match, ignore this request.
                            if ( fromVid == toVid ) {
                                 // This receiver is passed along with the packet.
                                 trans_.getGroupManager().endFlush(this, packet);
                            }
                        }
                        catch (Exception e) {
                            if (logger_.isLoggable(Level.SEVERE)) {
                                logger_.log(Level.SEVERE, "Unable to flush view from: " + fromVid + " to " + toVid, e);
                            }
                        }
                    }
                    break;

                case 16: // FLUSHACK, confirm system messages delivered

                    // FLUSHACK makes the group manager update the system group view while the
                    // member lock is held.
                    synchronized( trans_.getMemberLock() )
                    {
                        try {
                            trans_.getGroupManager().updateView(GroupManager.SYSTEM_GROUP);
                        }
                        catch (Exception e) {
                            if(logger_.isLoggable(Level.SEVERE)) {
                                logger_.log(Level.SEVERE, "Unable to handle FLUSHOVER request: " + packet, e);
                            }
                        }
                    }
                    break;

                case 22: // KILL
                    // KILL carries a target address: this node shuts down all group communication
                    // if it is the target, otherwise it closes its own connection to the target. A
                    // null target is only logged.
                    Address target = (Address) packet.getMessage();
                    if ( target != null ) {
                        if (  trans_.isMyself(target) ) {

                            // shut down the group communication layer
                            if ( logger_.isLoggable( Level.SEVERE ) ) {
                                logger_.log(Level.SEVERE, "Got KILL Message from "+packet.source + ", shutting down group communication layer." );
                            }
                            gcomm_.term();
                        }
                        else {

                            // close the connection to the target immediately
                            EndPoint ep = (EndPoint) trans_.getEndPointList().get( target );
                            if ( ep != null ) {
                                // Closing with true closes immediately, as in the TERM case.
                                ep.close( true );
                            }
                        }
                    }
                    else {
                        if ( logger_.isLoggable( Level.SEVERE ) ) {
                            logger_.log(Level.SEVERE, "Invalid KILL message "+packet );
                        }
                    }
                    break;

                case 17: // USER

                    // only for testing
                    if (packet.getMessage() instanceof TestCommand) {
                        TestCommand tc = ( TestCommand ) packet.getMessage();
                        Object targetObj = tc.getTarget();
                        if (targetObj instanceof String || trans_.isMyself((Address) tc.getTarget())) {
                            switch (tc.getAction()) {
                            }
                            break;
                        }
                    }

                    // A destination that is not an Address is handled as a multicast. The two
                    // flags record which read locks are held, so finally releases exactly those.
                    boolean holdLocked = false, emptyLocked = false;
                    if (!(packet.destination instanceof Address)) {
                        try {
                            // The deliver read lock is held for the whole multicast handling, so a
                            // writer of that lock waits until this packet is held, processed or
                            // delivered.
                            trans_.getGroupManager().getDeliverRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
                            holdLocked = true;

                            trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
                            emptyLocked = true;

                            ViewInfo vi = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
                            view = vi.getView();
                            MessageBuffer mb = vi.getMessageBuffer();

                            // release the current view lock as soon as the view has been read
                            if (emptyLocked) {
                                // The current-view lock is dropped once the view and buffer are
                                // read; clearing the flag stops finally from releasing it a second
                                // time.
                                trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
                                emptyLocked = false;
                            }

                            // The sequencer only moves up to the highest sequence number seen,
                            // e.g. 12 then 10 leaves 12.
                            if (packet.getSequenceNumber() > trans_.getSequencer())
                            {
                                trans_.setSequencer(packet.getSequenceNumber());
                            }
                            // A packet for a newer view is held in that view's buffer; if the view
                            // info or buffer is unknown it is dropped.
                            if (packet.getVid() > view.getVid()) {
                                vi = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP, packet.getVid());
                                if (vi != null) {
                                    mb = vi.getMessageBuffer();
                                    if (logger_.isLoggable(Level.FINEST)) {
                                        logger_.log(Level.FINEST, "Holding message: " + packet + ", for current view: " + view.getVid());
                                    }
                                    if (mb != null) {
                                        mb.hold(packet);
                                    }
                                }
                            }
                            else if (packet.getVid() < view.getVid()) {
                                // From an older view only serial number 0 is processed, bypassing
                                // the buffer and its duplicate check; others are dropped.
                                if (packet.getSerialNumber() == 0) {
                                    process(gcomm_, trans_, packet);
                                }
                            }
                            else { // is local delivery
                                try {
                                    // Current view: the receipt tracker, if present, updates the
                                    // buffer at the sender's index, the TO state is updated unless
                                    // the received TO number is -1, and then the packet is
                                    // delivered.
                                    reVect = (long[])packet.getReceiptTracker();
                                    if (reVect != null) {
                                        mb.update(reVect, packet.getSenderIndex());
                                    }

                                    if (packet.getReceivedTONumber() != -1) {
                                        mb.update(packet); // check the TO sequencer
                                    }

                                    deliver( gcomm_, trans_, packet, mb );
                                } catch (Exception e_p) {
                                    if(logger_.isLoggable(Level.SEVERE)) {
                                        logger_.log(Level.SEVERE, "User Message Exception:", e_p);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if(logger_.isLoggable(Level.SEVERE)) {
                                logger_.log(Level.SEVERE, "Internal Error: Can't process USER MSG.", ex);
                            }
                        } finally {
                            // Runs on every exit path so a failure between acquire and release
                            // does not leave either read lock held.
                            if(emptyLocked) {
                                trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
                            }
                            if (holdLocked) {
                                trans_.getGroupManager().getDeliverRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
                            }
                        }
                    }
                    else {
                        // unicast message
                        process(gcomm_, trans_, packet);
                        // Unicast packets are processed above at once, with no duplicate check or
                        // ordering. Afterwards only the TO state of the packet's view buffer is
                        // updated, and only if that view is known and the TO number is not -1.
                        try {
                            ViewInfo vi = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP, packet.getVid());
                            if((vi != null) && (vi.getView() != null) ) {
                                MessageBuffer mb = vi.getMessageBuffer();
                                reVect = (long[])packet.getReceiptTracker();
                                if (packet.getReceivedTONumber() != -1) {
                                    mb.update(packet);
                                }
                            }
                        }
                        catch (Exception ex) {
                            if( logger_.isLoggable(Level.SEVERE) ) {
                                logger_.log(Level.SEVERE, "Internal Error: Can't process USER MSG from "+packet.source.toString(true), ex);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown types are logged and skipped; the loop goes on reading.
                    if (logger_.isLoggable(Level.SEVERE)) {
                        logger_.log(Level.SEVERE, "Unknown PACKET. Got packet: " +  packet );
                    }
                    break;
            }
        }
    }

    /**
     * Terminate the Receiver object.
     */
    void stopit() {
        // Only clears the flag: a thread blocked in ep.read keeps blocking until the read returns.
        // If that read then fails, the cleared flag skips failure reporting.
        work = false;
        return;
    }

    /**
     * Reset the recent read counter. The scope of this counter is very
     * limited, for the heuristic purpose of FailureDetector.
     */
    void resetRecentReadCounter() {
        synchronized ( readCounter_lock ) {
            // Taken under the same lock as the increment in run so that a reset is not lost to a
            // concurrent increment.
            recentReads_ = 0;
        }
    }

    /**
     * Get the value of the recent read counter.
     */
    long getRecentReadCounter() {
        // Count of packets read since the last reset.
        return recentReads_;
    }

    /**
     * Delivers the packet to the appropriate MessageQueue base on total ordering
     * or no total ordering.
     *
     * @param gcomm The Group Communication manager.
     * @param trans The Transport layer.
     * @param packet The Packet to process.
     * @param messageBuffer The message buffer.
     */
    static void deliver(GrpCommunication gcomm, Transport trans, Packet packet, MessageBuffer messageBuffer)
    {
        // Drops packets the buffer says were already delivered, then picks one of three cases. An
        // own, already-sequenced total packet is processed, marked and replaced in the buffer, and
        // returns early without a save. An unsequenced total packet is multicast with total
        // ordering and processed under the total lock. Anything else is just processed and marked.
        // Exceptions are logged, not rethrown.
        try {
            /**
             * Check for duplicates if there is a message buffer.
             */
            if (messageBuffer != null && messageBuffer.hasDelivered(packet))
            {
                return;
            }

            // A sequence number of -1 means not yet sequenced; this case covers a node's own
            // total-ordered message coming back with a number.
            if (packet.isTotal() && packet.isFromMyself() && packet.getSequenceNumber() != -1) {
                process(gcomm, trans, packet);

                if (messageBuffer != null) {
                    messageBuffer.delivered(packet);
                    messageBuffer.replace(packet);
                }
                return;
            }
            else
            {
                // Holding the total lock serializes this multicast-then-process step among threads
                // on this node that lock the same object.
                if ( packet.isTotal() && packet.getSequenceNumber() == -1 )
                {
                   /* Starting or redoing total order processing. */
                    synchronized(trans.getTotalLock())
                    {

                        // the coordinator could have been switched in the meantime
                        if ( !trans.isMyself(trans.getFailureDetector().getCoordinator()) && logger_.isLoggable(Level.WARNING) ) {
                            logger_.log(Level.WARNING, "come back.");
                            if ( packet != null ) { logger_.log(Level.WARNING, packet.toString());  }
                        }
                        trans.multicastTotalOrderedMsg( packet );

                        process(gcomm, trans, packet);
                        if (messageBuffer != null)
                        {
                            messageBuffer.delivered(packet);
                        }
                    }
                }
                else
                {
                    process(gcomm, trans, packet);
                    if (messageBuffer != null) {
                        messageBuffer.delivered(packet);
                    }
                }
            }
            /* Save the packet in case it needs to be retransmitted. */
            if ( packet.isAtomic() ||
                 (!trans.isMyself(trans.getFailureDetector().getCoordinator()) && packet.isTotal() ) ) {
                messageBuffer.save(packet);
            }

            if (logger_.isLoggable(Level.FINEST)) {
                logger_.log(Level.FINEST, "Delivered packet: " + packet + ", to " + messageBuffer);
            }
        }
        catch (Exception e) {
            if (logger_.isLoggable(Level.SEVERE)) {
                logger_.log(Level.SEVERE, "Deliver Error.", e);
            }
        }
    }

    /**
     * Process the packet delivered to the group based on service preferences. If
     * NODECAST then only deliver to the local node.
     *
     * @param gcomm The Group Communication manager.
     * @param trans The Transport layer.
     * @param packet The Packet to process.
     */
    static void process(GrpCommunication gcomm, Transport trans, Packet packet)
    {

        /**
         * If this is a NODECAST, only process if this node is the source node
         */
        if (packet.getNodeCast())
        {
            // Only the IP fields are compared, so a sender at the same IP on a different port
            // still counts as the local node.
            Address a = (Address) packet.getSourceAddress();
            Address l = trans.getLocalAddress();

            if (!a.ip.equals(l.ip))
            {
                return;
            }
        }

        /**
         * Process queue for all services.
         */
        Enumeration e = trans.receivingQList.elements();
        // Each receiving queue gets its own GroupMessage wrapping the same packet; with no queues
        // the packet is dropped but still logged as processed.
        while (e.hasMoreElements()) {
            ((MessageQueue)e.nextElement()).enqueue( new GroupMessage(0, packet ), trans.ctx);
        }

        if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, "Processed packet: " + packet);
        }
    }

}
