package oracle.ias.cache.groupv2;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * This class is a specialization of {@link ReceiptHolder} wherein the receipt
 * does expected from the single recipient.
 */
class SingleReceiptHolder extends ReceiptHolder {

  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.SingleReceiptHolder";

  private MemberID recipient_;

  // Logger of this class
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  /**
   * Create instance of <code>SingleReceiptHolder</code>.
   * 
   * @param owner
   *            parent instance of this object.
   * @param packet
   *            the packet to be sent
   */
  SingleReceiptHolder(ConnectionOwner owner, Packet packet)
      throws GroupException {

    super(owner, packet);

    recipient_ = MemberID.parse(packet.getDestination());
    // A single slot marks whether the one recipient's receipt is still outstanding.
    bs_ = new boolean[1];
    Arrays.fill(bs_, true);
    totalExpected_ = 1;
  }

  /**
   * add a receipt from a member
   * 
   * @param reply
   *            receipt from member
   * @return 1
   */
  synchronized int addReceipt(Packet reply) {
    // Any reply counts as the recipient's receipt; its sender is not checked against the
    // recipient.
    totalArrival_++;
    bs_[0] = false;

    // collect all reply.
    replies_.addElement(reply);

    if (logger_.isLoggable(Level.FINEST)) {
      logger_.log(Level.FINEST, "Got all receipts for ack="
          + reply.getAck());
    }

    // the single receipt means all receipts have arrived.
    notifyAll();

    return 1;
  }

  /**
   * getPendingMembers
   * 
   * @return list of pending members
   */
  synchronized MemberID[] getPendingMembers() {
    // Always returns the recipient, even after its receipt has arrived.
    MemberID[] members = new MemberID[1];
    members[0] = recipient_;
    return members;
  }

  /** If the given member is the recipient, stops waiting for its receipt. */
  synchronized void removeMember(MemberID member) {
    // A member other than the recipient leaves the wait untouched.
    if (recipient_.equals(member)) {
      bs_[0] = false;

      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Got all receipts for ack="
            + tag_);
      }

      // Wakes threads waiting on this holder so they see the recipient has gone.
      super.notifyAll();
    }
  }

  /** get the recipient */
  synchronized MemberID getRecipient() {
    return recipient_;
  }

  /**
   * Notifies this receipt holder that some distributor instances have been
   * removed.
   * 
   * @param member
   *            EndPoint of the distributor
   * @return number of outstanding receipts before the removal
   */
  synchronized int removeDistributor(MemberID member) {
    // The pending count is read before removal, so the caller sees how many receipts were
    // outstanding.
    int expected = getTotalPending();
    removeMember(member);
    return expected;
  }

  synchronized void logExpiredRecipients() {
    if (logger_.isLoggable(Level.SEVERE)) {
      logger_.log(Level.SEVERE, "Expired single recipient "+recipient_+" of "+terminatorPacket_);
    }
  }
}
