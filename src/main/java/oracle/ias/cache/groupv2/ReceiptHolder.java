/*
 * Base for tracking the replies to one sent packet, keyed by that packet's sequence number in
 * tag_. Subclasses fill bs_ with one flag per recipient still owed a receipt and update it through
 * addReceipt, removeMember and removeDistributor. isFilledUp, clear and getTotalPending read or
 * reset those flags. When waiting should end, notifyWaiters gives a prebuilt reply packet to the
 * owner's packet processor once, and isExpired lets callers time a holder out from its creation
 * time.
 */
package oracle.ias.cache.groupv2;

import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

abstract class ReceiptHolder {
    static final String LOGGER_NAME = "oracle.ias.cache.groupv2.ReceiptHolder";
    protected ConnectionOwner parent_;
    protected long tag_;
    /**
     * Assigned only by subclasses; getTotalPending and clear dereference it, so it must be set
     * before either is used.
     */
    protected boolean[] bs_;
    protected Packet terminatorPacket_;
    protected int totalArrival_;
    protected int totalExpected_;
    protected long birthtime_;
    protected Vector replies_ = new Vector(1);
    protected boolean alreadyNotifiedWaiter_;
    private Logger logger_;
    ReceiptHolder(ConnectionOwner parent, Packet packet)
            throws GroupException {
        logger_ = Logger.getLogger(LOGGER_NAME);
        parent_ = parent;
        tag_ = packet.getSequence();
        try {
            // The request is cloned so the terminator can be turned into a reply without altering
            // the packet the caller still holds.
            terminatorPacket_ = (Packet)packet.clone();
        } catch (CloneNotSupportedException ex) {
            throw new GcommException(ex);
        }
        // The terminator is addressed back to the request's origin, marked as a reply, and carries
        // the request's sequence as its ack.
        terminatorPacket_.setDestination(terminatorPacket_.getOrigin());
        terminatorPacket_.setAsReply();
        terminatorPacket_.setAck(packet.getSequence());
        totalArrival_ = 0;
        birthtime_ = System.currentTimeMillis();
    }
    abstract int addReceipt(Packet packet);
    abstract void removeMember(MemberID id);
    abstract int removeDistributor(MemberID distributor);
    abstract void logExpiredRecipients();
    abstract MemberID[] getPendingMembers();
    synchronized void notifyWaiters() {
        // Stops the terminator from being processed twice. The flag is set only after process
        // returns normally, so a call that failed can be retried later.
        if (alreadyNotifiedWaiter_) return;
        PacketHolder holder = PacketHolder.wrap(terminatorPacket_, null);
        if(logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, new StringBuffer().append(
                                "Processing replies directly sq=").
                        append(terminatorPacket_.getSequence()).toString());
        }
        try {
            parent_.getPacketProcessor().process(holder);
            alreadyNotifiedWaiter_ = true;
        }catch(Exception ex) {
            if (logger_.isLoggable(Level.SEVERE)) {                
                logger_.log(Level.SEVERE, new StringBuffer().
                            append("Unable to handle reply directly sq=").
                            append(terminatorPacket_.getSequence()).toString(), 
                            ex);
            }
        }
    }
    synchronized boolean isFilledUp() {
        return (getTotalPending()==0); 
    }
    synchronized void clear() {
        Arrays.fill(bs_, false);
    }
    synchronized boolean isExpired(long timeout) {
        boolean expired = false;
        // Age must strictly exceed the timeout: with birthtime_ 1000 and timeout 5000, now 6000
        // gives 5000 and is not expired, while now 6001 is. An expired holder also has its
        // unanswered recipients logged.
        if (System.currentTimeMillis() - birthtime_ > timeout) {
            expired = true;
            logExpiredRecipients();
        }
        return expired;
    }
    synchronized Packet[] getReplies(){
        int total = replies_.size();
        // Callers get null, not an empty array, when no replies are stored.
        if (total <= 0) return null;

        Packet[] list = new Packet[total];
        // toArray into a Packet[] requires every stored reply to be a Packet.
        replies_.toArray(list);
        return list;
    }
    /**
     * Counts the flags that are still true. isFilledUp calls it under the holder's lock; toString
     * reads it without locking.
     */
    int getTotalPending() {
        int total = 0;
        for (int i = 0; i < bs_.length; i++) {
            if (bs_[i]) {
                total++;
            }
        }
        return total;
    }
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("sq=");
        buffer.append(tag_);
        buffer.append(", total arrived=");        
        buffer.append(totalArrival_);
        buffer.append(", total expected="); 
        buffer.append(totalExpected_);
        buffer.append(", birth time="); 
        buffer.append(birthtime_);
        buffer.append(", expected=");
        buffer.append(terminatorPacket_);
        buffer.append(", totalPending=");
        buffer.append(getTotalPending());
        if (replies_ != null) {
            buffer.append(", total replies=");
            buffer.append(replies_.size());
        }
        if (alreadyNotifiedWaiter_) {
            buffer.append(", already notified waiter");
        }
        return buffer.toString();
    }
}
