/*
 * Buffers received group messages so they can be resent during a flush, and drops them once every
 * member is known to have them. Non-total packets go into per-sender lists; receipt trackers
 * carried on packets fill stableMatrix (row is the sender, column the receiver) through
 * update(long[],int), and each row's minimum becomes stableVector and prunes that sender's list.
 * Total-ordered packets go into totalOrderedMsgList; each member's reported received TO number
 * lands in stableTOVector, whose minimum drives cleanup(long). Three byte-array monitors guard the
 * undeliverable, atomic and total-order state separately, and init, run by the view constructor or
 * setView, sizes the per-member arrays.
 */
package oracle.ias.cache.group;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hold all received messages for future delivery. The
 * complexity come from handling ViewChange message.
 * It can be separated into four functions - handling both
 * total ordered and atomic messages during normal operations,
 * Undeliverable message list takes care of the asymmetric total
 * ordered candidate message on the coordinator. Flush stage
 * privides the fourth group of operations.
 */
class MessageBuffer {

    static final String LOGGER_NAME = "oracle.ias.cache.group.MessageBuffer";

    /*
     * current View associated with this buffer.
     */
    private View curView;

    /*
     * size of the view associated with
     */
    private int size;

    /*
     * index of the local member in the view
     */
    private int index;

    /*
     * lock for unDeliverableMsgList
     */
    private byte[] und_lock; // lock for unDeliverableMsgList

    /*
     * keep TO ordered messages during view change
     *   to unblock receiving of following messages.
     */
    private Vector unDeliverableMsgList;

    /*
     * lock for the following atomic related data
     */
    private byte[] atomic_lock;

    /*
     * keep all received but not stabled messages.
     */
    private List[] unStableMsgMatrix;

    /*
     * local matrix of what all members havn't seen.
     */
    private long[][] stableMatrix;

    /*
     * what messages we know all have seen, stabled and
     * removed from unStableMsgMatrix.
     */
    private long[] stableVector;

    /*
     *  messages received up to now.
     */
    private long[] receiveVector;

    /*
     * delivered messages through reliable multicast.
     * "delivered messages" mean messages already passed
     * to upper layer for handling by the member itself.
     */
    private Hashtable deliveredVector;

    /*
     * total-order related messages.
     * lock for the following total-order data.
     */
    private byte[] total_lock;

    /*
     * order messages received from coordinator and
     * passed to upper layer for local processing.
     */
    private Vector totalOrderedMsgList;

    /*
     * memembers up to which all members have received
     * the head of totalOrderedMsgList.
     */
    private long head;

    /*
     * tracking what has been received from
     * all members of the group.
     */
    private long[] stableTOVector;

    /*
     * delivered messages from each member toward the member itself.
     */
    private Hashtable to_deliveredVector;

    /*
     * if the message buffer has been updated after a getXXX.
     */
    private boolean updated;

    /**
     * The transport supplies the local address, the received TO number shared with it, and the
     * group manager used to look up the system group's current view.
     */
    private transient GrpCommunication gcomm_;
    private transient Transport trans_;

    private transient Logger logger_;

    /**
    * For reconnection.
    */
    MessageBuffer(GrpCommunication comm, Transport t) {
        logger_ = Logger.getLogger(LOGGER_NAME);
        gcomm_ = comm;
        trans_ = t;
        // Zero-length byte arrays serve only as monitors, one for each group of fields, so
        // total-order work and atomic work do not block each other.
        und_lock = new byte[0];
        atomic_lock = new byte[0];
        total_lock = new byte[0];

        // With no view, size stays 0 and curView null, so save returns at its size check and
        // update(Packet) returns at once until setView runs init.
        curView = null;
        size = 0;
        index = -1;
        updated = false;
        unDeliverableMsgList = new Vector();
        deliveredVector = new Hashtable();
        totalOrderedMsgList = new Vector();
        to_deliveredVector = new Hashtable();
        head = -1;
        // Resets the transport's received TO number to -1, which hasDelivered treats as the
        // recovery state in which no total-ordered packet counts as delivered.
        trans_.setReceivedTONumber(-1);
    }

    /**
     * Constructor, initial view must be passed in to determine
     * length of various data structures.
     *
     * @param	curView		current view when object created
     */
    MessageBuffer(GrpCommunication comm, Transport t, View curView) {
        logger_ = Logger.getLogger(LOGGER_NAME);
        gcomm_ = comm;
        trans_ = t;

        und_lock = new byte[0];
        atomic_lock = new byte[0];
        total_lock = new byte[0];

        this.curView = curView;
        size = curView.size();
        // index is the local member's position in the view, or -1 if the local address is not
        // among its members.
        index = curView.getMembers().indexOf(trans_.getLocalAddress());
        updated = false;

        unDeliverableMsgList = new Vector();
        deliveredVector = new Hashtable();
        totalOrderedMsgList = new Vector();
        to_deliveredVector = new Hashtable();
        head = -1;
        // init rebuilds all per-member arrays and seeds both delivered tables; it repeats the
        // view, size and index assignments made above.
        init(curView);
    }

    /**
     * Initiazations called by constructor.
     */
    void init(View curView) {
        int i, j;
        Address addr;

        this.curView = curView;
        size = curView.size();
        index = curView.getMembers().indexOf(trans_.getLocalAddress());

        // The arrays are recreated on every call, so a new view discards all unstable messages and
        // stability data held for the old one; totalOrderedMsgList and head are left as they were.
        unStableMsgMatrix = new List[size];
        stableMatrix = new long [size][size];
        stableVector = new long[size];
        receiveVector = new long[size];
        stableTOVector = new long[size];
        for (i=0; i<size; i++){
            // Each per-sender list is a synchronized list, so single calls on it are atomic;
            // getUnstableMsgs copies these lists without holding atomic_lock.
            unStableMsgMatrix[i] = Collections.synchronizedList(new LinkedList());
            for  (j=0; j<size; j++) {
                if (i != j) {
                    stableMatrix[i][j] = 0;
                }
                else {    // for unreachable node
                    // A member's own diagonal cell holds Long.MAX_VALUE so it never lowers the row
                    // minimum taken in update; with three members a row [MAX, 5, 7] gives 5.
                    stableMatrix[i][j] = Long.MAX_VALUE;
                }
            }
            stableVector[0] = 0;
            receiveVector[i] = 0;
            // unlimited TO buffer, tracking head only
            stableTOVector[i] = 0;
        }

        java.util.Enumeration addrs = curView.getMembers().elements();
        while (addrs.hasMoreElements()) {
            addr = (Address) addrs.nextElement();
            // Both delivered tables start at -1 for each member, which hasDelivered reads as
            // nothing delivered yet for atomic packets; entries are put rather than cleared, so
            // addresses from earlier views stay in the tables.
            deliveredVector.put(addr, new Long(-1));
            to_deliveredVector.put(addr, new Long(-1));
        }
    }

    /**
     * Set a new view associated with the buffer.
     */
    void setView(View view) {
        init(view);
    }

    /*
     * Even though this function is not be access from multiple threads,
     *  but this request should be synchronized.
     */
    void initDeliveredVector(Hashtable del_vector) {
        // If no view has been set yet, the incoming table is ignored.
        if (curView == null) {
            return;
        }

        java.util.Enumeration addrs = curView.getMembers().elements();
        Address addr;
        while (addrs.hasMoreElements()) {
            addr = (Address) addrs.nextElement();
            // Only members of the current view are copied; entries for other addresses are
            // skipped, and members absent from del_vector keep their current value.
            if (del_vector.containsKey(addr)) {
                deliveredVector.put(addr, del_vector.get(addr));
            }
        }
    }

    /**
     * Records that a packet has been handed upward. A total-ordered packet changes state only if
     * its sequence number is beyond the transport's received TO number, so a replay leaves
     * everything as it was; the new number also becomes the local entry of stableTOVector. Atomic
     * packets record their serial per source, and any other packet is not recorded.
     */
    void delivered(Packet p) {
        if (p.isTotal()) {
            if (p.getSequenceNumber() > trans_.getReceivedTONumber()) {
                trans_.setReceivedTONumber(p.getSequenceNumber());
                synchronized (total_lock){
                    stableTOVector[index] = trans_.getReceivedTONumber();
                }
                deliveredVector.put(p.getSourceAddress(), new Long(p.getSerialNumber()));
            }
        }
        else if (p.isAtomic()){
            synchronized (atomic_lock){
                deliveredVector.put(p.getSourceAddress(), new Long(p.getSerialNumber()));
            }
        }
    }

    /**
     * Decides whether a packet was already delivered. Own non-total packets always count as
     * delivered. A total-ordered packet is not delivered while either the received TO number or
     * its own sequence number is -1; otherwise a sequence number at or below the received TO
     * number, e.g. 7 against 9, counts as delivered. An atomic packet is delivered if its serial
     * is at or below the recorded one for its source.
     */
    boolean hasDelivered(Packet p) {
        boolean delivered = false;

        if (trans_.isMyself((Address)p.getSourceAddress()) &&
                           !p.isTotal()) {
            delivered = true;
        }
        else if (p.isTotal()) {
            // for recovery
            if ((trans_.getReceivedTONumber() == -1) || 
                (p.getSequenceNumber() == -1)) {
                delivered = false;
            }
            else if (p.getSequenceNumber() <= trans_.getReceivedTONumber()) {
                delivered = true;
            }
            // regular case
            else {
                Long lastSn;
                synchronized (total_lock){
                    lastSn = (Long)to_deliveredVector.get(p.getSourceAddress());
                }

                if ((lastSn != null) && (p.getSerialNumber() > lastSn.longValue())) {
                    delivered = true;
                }
            }
        }
        else if (p.isAtomic()){
            synchronized (atomic_lock){
                // lastSn is unboxed with no null check, so the source must have an entry, which
                // init gives every member of the view.
                Long lastSn = (Long)deliveredVector.get(p.getSourceAddress());
                if ((lastSn.longValue() != -1) &&
                                    (p.getSerialNumber() <= lastSn.longValue())) {
                    delivered = true;
                }
            }
        }

        return delivered;
    }

    /**
     * Returns the live table, not a copy; the lock covers only reading the reference.
     */
    Hashtable getDeliveredVector() {
        synchronized (atomic_lock){
            return deliveredVector;
        }
    }

    /**
     * Takes out the stored total-ordered packet with the same serial number and source, if there
     * is one, and appends the new packet at the end; head is then recomputed from whatever is now
     * first in the list.
     */
    void replace(Packet packet) {
        synchronized (total_lock) {
            ListIterator lit = totalOrderedMsgList.listIterator();
            while (lit.hasNext()) {
                Packet tmpp = (Packet) lit.next();
                if ((tmpp.getSerialNumber() == packet.getSerialNumber()) &&
                    (tmpp.source.equals(packet.source))){

                    lit.remove();
                    break;
                }
            }
            totalOrderedMsgList.add(packet);
            head = ((Packet)totalOrderedMsgList.firstElement()).getSequenceNumber();
        }
    }

    /**
     * Buffers a received packet for later retransmission and folds in the stability data it
     * carries. Groups of fewer than three members keep nothing: with size 2 the method returns
     * before touching any list.
     */
    void save(Packet p) throws InterruptedException {

        if (size < 3) {
            return; // not save message for groups of fewer than three members
        }

        if (p.isTotal()) {
            synchronized (total_lock) {
                totalOrderedMsgList.add(p);
            }
            // head takes the first saved packet's sequence number only while it still holds the -1
            // set by the constructors; this check runs outside total_lock.
            if (head == -1) {
                head = p.getSequenceNumber();
            }
            // The sender's reported received TO number is then used to prune the total-ordered
            // list.
            update(p);
        }
        else { // regular packet, i.e. is a message sent from other member

            synchronized (atomic_lock) {
                // The list is chosen by the sender's position, so getSenderIndex must lie in
                // 0..size-1 for this buffer's view.
                unStableMsgMatrix[p.getSenderIndex()].add(p);
            }

            if (!p.isTotal() || !trans_.isMyself((Address)p.getSourceAddress())) {

               // The read lock is held only while fetching the view info; myIndex comes from the
               // system group's current view rather than from this buffer's index field.
               trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
               ViewInfo view = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
               trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
               int myIndex = view.getMyIndex();

                // Using for the receiving tracker in that remote member
                synchronized (atomic_lock){
                    // Row sender, column local member: the serial here records how far the local
                    // member has seen that sender's messages, and receiveVector keeps the same
                    // per-sender mark for hasReceivedAll.
                    stableMatrix[p.getSenderIndex()][myIndex] = p.getSerialNumber();
                    receiveVector[p.getSenderIndex()] = p.getSerialNumber();
                }

                // The packet's receipt tracker fills the sender's column in stableMatrix and may
                // make buffered messages stable.
                update((long[])p.getReceiptTracker(), p.getSenderIndex());
            }
        }

        // updated is set without a lock; the monitor's ping clears it through setUpdated.
        updated = true;
    }

    /**
     * Packets are kept at most once, with duplicates detected through contains and thus
     * Packet.equals.
     */
    void hold(Packet p) {
        synchronized (und_lock) {
            if (!unDeliverableMsgList.contains(p)) {
                unDeliverableMsgList.add(p);
            }
        }
    }

    // for flush
    ListIterator getUnstableMsgs() {
        // Builds a new list holding every sender's packets in sender order, so later removals from
        // the matrix do not change what the returned iterator walks.
        List temp = new LinkedList();

        int i=0;
        for (i=0; i<size; i++) {
            temp.addAll(unStableMsgMatrix[i]);
        }
        return temp.listIterator();
    }

    Vector getUnDeliverableMsgs() {
        // Unlike getUnDeliverableMsgList, this returns the live Vector without taking und_lock.
        return unDeliverableMsgList;
    }

    // for flush
    Vector getUnDeliverableMsgList() {
        // Returns a new Vector of MsgInfo summaries (view id, sender index, serial number) rather
        // than the packets, built under und_lock so hold cannot add entries during the walk.
        Vector result = null;

        synchronized (und_lock) {
            if (unDeliverableMsgList != null) {
                result = new Vector();
                java.util.Enumeration msgs = unDeliverableMsgList.elements();
                Packet p = null;
                MsgInfo minfo = null;
                while (msgs.hasMoreElements()) {
                    p = (Packet) msgs.nextElement();
                    minfo = new MsgInfo(p.getVid(),
                                        p.getSenderIndex(),
                                        p.getSerialNumber());
                    result.add(minfo);
                }
            }
        }
        return result;
    }

    /**
     * Applies a stable vector received from elsewhere; one of the wrong length, as from a view of
     * another size, is ignored. For each sender whose incoming entry is ahead of the local one,
     * the local entry advances, each cell of that sender's row is raised to at least the new
     * value, and buffered packets with serial at or below it are removed. Equal or lower entries
     * change nothing.
     */
    void cleanup(long[] stableVector) {

        if (stableVector == null || stableVector.length != size) {
            return;
        }
        int i, k;

        synchronized (atomic_lock){
            Packet p;
            for (i=0; i<size; i++) {
                // The sign of the difference decides: local 4 against incoming 6 gives -2, so the
                // row for that sender moves up to 6.
                if ((this.stableVector[i]-stableVector[i]) < 0) {
                    this.stableVector[i] = stableVector[i];

                    for (k=0; k<size; k++) {
                        if (stableMatrix[i][k] < stableVector[i]){
                            // Cells are only ever raised, so the diagonal keeps Long.MAX_VALUE and
                            // no receiver's reported value is lowered.
                            stableMatrix[i][k] =  stableVector[i];
                        }
                    }

                    ListIterator lit = unStableMsgMatrix[i].listIterator();
                    while (lit.hasNext()){
                        p = (Packet) lit.next();
                        if (stableVector[i] >= p.getSerialNumber()){
                            // remove p  from unStableMsgMatrix[i]
                            lit.remove();
                        }
                    }
                    updated = true;
                }
            }
        }
    }

    // TO cleanup
    void cleanup(long sn) {
        // Removes total-ordered packets with sequence number at or below sn, but only once sn has
        // reached head; head ends at the sequence number of the last packet removed, so with list
        // [3,4,5], head 3 and sn 4, packets 3 and 4 go and head becomes 4.
        synchronized (total_lock) {
            if (sn >= head) {
                ListIterator lit = totalOrderedMsgList.listIterator();
                Packet p;
                while (lit.hasNext()) {
                    p = (Packet) lit.next();
                    if (p.getSequenceNumber() <= sn) {
                        lit.remove();    // remove p
                        head = p.getSequenceNumber();
                    }
                }
            }
        }
    }

    /**
     * Merges one member's receipt tracker into stableMatrix: column receiverIndex takes the
     * tracker's values while its own diagonal cell stays Long.MAX_VALUE, and each row's minimum is
     * then the serial every member has received from that sender. When that minimum rises past
     * stableVector, packets from that sender at or below it leave unStableMsgMatrix and
     * stableVector moves up.
     */
    void update(long[] stableCandidate, int receiverIndex) {

        synchronized (atomic_lock) {
            // A missing tracker, or one sized for a different view, is ignored.
            if ((stableCandidate == null) ||
                                (stableCandidate.length != size)) {
                return;
            }

            if (receiverIndex < 0 || receiverIndex >= size) {
                if (logger_.isLoggable(Level.WARNING)) {
                   logger_.log(Level.WARNING,
                      new StringBuffer().append("Internal: receiverIndex out of bound, receiverIndex=").append(receiverIndex).toString());
                }
            }

            long minSN = Long.MAX_VALUE;
            for (int i=0; i<size; i++){
                if (i != receiverIndex) {
                    stableMatrix[i][receiverIndex] = stableCandidate[i];
                }
                else {
                    stableMatrix[i][i] = Long.MAX_VALUE;
                }

                minSN = Long.MAX_VALUE;
                for (int k=0; k<size; k++){
                    if (stableMatrix[i][k] < minSN) {
                        minSN =  stableMatrix[i][k];
                    }
                }

                // Example with three members: row [MAX, 5, 8] gives minSN 5; if stableVector for
                // that sender was 3, its buffered packets 4 and 5 are removed and the entry
                // becomes 5.
                if (minSN > stableVector[i]){
                    ListIterator lit = unStableMsgMatrix[i].listIterator();
                    while (lit.hasNext()){
                        Packet p = (Packet) lit.next();
                        if (minSN >= p.getSerialNumber()){
                            // remove p from unStableMsgMatrix[i]
                            lit.remove();
                        }
                    }
                    stableVector[i] = minSN;
                }
            }
        }

        updated = true;
    }

    /**
     * Advances total-order stability from a packet's reported received TO number. Packets from
     * another view id and reports of -1 are ignored. The sender's entry in stableTOVector is
     * replaced, and once the minimum over all members reaches head it goes to cleanup(long);
     * entries [6, 9, 7] with head 5 remove packets up to sequence 6.
     */
    void update(Packet p) {

        if (curView == null) {
            return;
        }

        synchronized (total_lock) {
            if (p.getVid() != curView.getVid()) {
                return;
            }
    
            if (p.getReceivedTONumber() != -1) {
                stableTOVector[p.getSenderIndex()] = p.getReceivedTONumber();
                long minSN = Long.MAX_VALUE;
                for (int i=0; i<size; i++){
                    if (minSN > stableTOVector[i]){
                        minSN = stableTOVector[i];
                    }
                }
                if (minSN >= head) {
                    cleanup(minSN);
                }
            }
        }

        updated = true;
    }

    /**
     * Like the other getters below, this hands out the live structure; atomic_lock covers only
     * fetching the reference.
     */
    List[] getUnStableMsgMatrix() {
        synchronized (atomic_lock){
            return unStableMsgMatrix;
        }
    }

    long[] getStableVector() {
        synchronized (atomic_lock){
            return stableVector;
        }
    }

    long[] getReceiveVector() {
        synchronized (atomic_lock){
            return receiveVector;
        }
    }

    /**
     * Returned without total_lock; only Vector's own per-call synchronization applies.
     */
    Vector getTotalOrderedMsgList() {
        return totalOrderedMsgList;
    }

    /**
     * Logs every buffer structure at SEVERE for diagnosis. It synchronizes on the buffer object
     * itself, not on the three field locks, so values can change while they are printed; any
     * exception ends the dump early and the finally block still logs the end marker.
     */
    public synchronized void dump() {
        try {
            StringBuffer str = new StringBuffer();
            int i, j;
            str.append("\n");
            str.append("=== Message Buffer Dump: "+ this + " ===");
            str.append("\n");
            str.append("Dump Stable Matrix:\n");
            for (i=0; i<size; i++) {
                for (j=0; j<size; j++) {
                    str.append(" ");
                    str.append(String.valueOf(stableMatrix[i][j]));
                }
                str.append("\n");
            }
            str.append("\n");
            logger_.log(Level.SEVERE, str.toString());
    
            Packet p;
    
            StringBuffer tmp = new StringBuffer();
            for (i=0; i<size; i++){
                tmp.append(" ");
                tmp.append(String.valueOf(stableVector[i]));
            }
            logger_.log(Level.SEVERE, "\n");
            logger_.log(Level.SEVERE, new StringBuffer().append("stableVector:\n").append(tmp.toString()).toString());
    
            tmp = new StringBuffer();
            for (i=0; i<size; i++){
                tmp.append(" ");
                tmp.append(String.valueOf(receiveVector[i]));
            }
            logger_.log(Level.SEVERE, "\n");
            logger_.log(Level.SEVERE, new StringBuffer().append("receiveVector:\n").append(tmp.toString()).toString());
    
            tmp = new StringBuffer();
            p = null;
            java.util.Enumeration msgs = unDeliverableMsgList.elements();
            while (msgs.hasMoreElements()){
                p = (Packet) msgs.nextElement();
                tmp.append(" ");
                tmp.append(String.valueOf(p.getSerialNumber()));
            }
            logger_.log(Level.SEVERE, "\n");
            logger_.log(Level.SEVERE, new StringBuffer().append("unDeliverableMsgList:").append(tmp.toString()).toString());
    
            logger_.log(Level.SEVERE, "\n");
            logger_.log(Level.SEVERE, "unStableMsgMatrix:");
            p = null;
            ListIterator lit = null;
    
            for (i=0; i<size; i++){
                lit = unStableMsgMatrix[i].listIterator();
                logger_.log(Level.SEVERE, new StringBuffer().append("       Sender=").append(i).toString());
                tmp = new StringBuffer();
                while (lit.hasNext()){
                    p = (Packet)lit.next();
                    tmp.append(" ");
                    tmp.append(String.valueOf(p.getSerialNumber()));
                }
                logger_.log(Level.SEVERE, new StringBuffer().append(tmp.toString()).append("\n").toString());
            }
            logger_.log(Level.SEVERE, new StringBuffer().append(" receivedTONumber=").append(trans_.getReceivedTONumber()).toString());
    
            logger_.log(Level.SEVERE, "\n");
            logger_.log(Level.SEVERE, "totalOrderedMsgList:");
            tmp = new StringBuffer();
            for (i=0; i<totalOrderedMsgList.size();i++){
                tmp.append(" ");
                tmp.append(String.valueOf(((Packet)totalOrderedMsgList.elementAt(i)).getSequenceNumber()));
            }
            logger_.log(Level.SEVERE, tmp.toString());
            logger_.log(Level.SEVERE, new StringBuffer().append("head=").append(head).toString());
    
            tmp = new StringBuffer();
            for (i=0; i<size; i++){
                tmp.append(" ");
                tmp.append(String.valueOf(stableTOVector[i]));
            }
            logger_.log(Level.SEVERE, new StringBuffer().append("stableTOVector:").append(tmp.toString()).toString());

        }
        catch (Exception ex) {
            // exception occurs, force end
        }
        finally {
            logger_.log(Level.SEVERE, "\n");
            logger_.log(Level.SEVERE, new StringBuffer().append("=== End Message Buffer Dump: ").append(this).append(" ===").toString());
        }
    }

    /**
     * Tells whether save, cleanup or update changed state since the flag was last cleared through
     * setUpdated.
     */
    boolean updated() {
        return updated;
    }

    void setUpdated(boolean bool) {
        updated = bool;
    }

    /**
     * Checks a sender's receipt tracker against receiveVector: false if the sender reports more
     * from some member other than this one than has been received here. A null tracker or one of
     * another length counts as all received. With index 0, tracker [5, 3, 8] against receiveVector
     * [5, 4, 6] fails at position 2, since 8 > 6.
     */
    boolean hasReceivedAll(Object receipt) {
        long[] senderTracker = (long[]) receipt;
        int i;

        if (senderTracker == null) {
            return true;
        }
        synchronized (atomic_lock){
            if (senderTracker.length != receiveVector.length) {
                return true;
            }
    
            boolean fgot = true;
            for ( i=0; i<senderTracker.length; i++){
                if ((senderTracker[i] > receiveVector[i])
                    && (i != index)){
                    fgot = false;
                    break;
                }
            }
    
            return fgot;
        }
    }
}
