/*
 * Tracks which members of a view still owe a receipt for one request packet, using the boolean
 * array bs_ indexed by member position in the view v_. The constructor fills bs_ from the view's
 * member map, optionally adjusted by members to add or delete. Receipts, member removals, view
 * changes and distributor removal then clear entries. Whenever a clearing step leaves nothing
 * pending, notifyAll wakes threads waiting on this holder's monitor. getPendingMembers,
 * logExpiredRecipients and toString report the entries still set.
 */
package oracle.ias.cache.groupv2;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

class ClientReceiptHolder extends ReceiptHolder {
  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.ClientReceiptHolder";
  private Logger logger_;

  // view which determines the membership of this holder
  private View v_;

  ClientReceiptHolder(ConnectionOwner parent, View v, Packet req)
    throws GroupException {
    this(parent, v, null, null, req);
  }

  ClientReceiptHolder(ConnectionOwner parent, View v,
    MemberID[] addMember, MemberID[] delMember, Packet req)
    throws GroupException {
    super(parent, req);
    logger_ = Logger.getLogger(LOGGER_NAME);

    try {
      v_ = v;

      boolean[] mem = v_.getMemberMap(addMember, delMember);
      if ( (mem != null) && (mem.length > 0) ) {
        // Cloning keeps later clearing of bs_ away from the array the view returned; a null or
        // empty map yields an empty array.
        bs_ = (boolean[]) mem.clone();
      }
      else {
        bs_ = new boolean[0];
      }
      totalExpected_ = getTotalPending();
    }
    catch (Throwable ex) {
      // Rethrows the original throwable without wrapping it or declaring it.
      throw rethrow(ex);
    }
  }

  // ------------------------------------------------------------------
  synchronized int addReceipt(Packet receipt) {
    int total = 0;

    MemberID mid = MemberID.parse(receipt.getOrigin());

    // Should get index within current view membership
    int index = v_.indexOfMember(mid);
    // A receipt from a member outside v_, or beyond the map, is logged and ignored without
    // counting an arrival.
    if ( (index < 0) || (index >= bs_.length) ) {
      if ( logger_.isLoggable(Level.SEVERE) ) {
        logger_.log(Level.SEVERE, "Unknown recipient " + receipt.toString(true));
      }
      return getTotalPending();
    }

    // Counts every receipt from a known member, duplicates included.
    totalArrival_++;
    // A repeat receipt only logs, and stays silent when the slot belongs to this member itself.
    if ( bs_[index] == false ) {
      if ( parent_.getID().equals(v_.getMemberByIndex(index)) ) {
        // Do not complain it is self
      }
      else {
        if ( logger_.isLoggable(Level.SEVERE) ) {
          logger_.log(Level.SEVERE, "Receipt already clear " +
            receipt.toString(true));
        }
      }
    }
    bs_[index] = false;
    total = getTotalPending();
    // For example, with three pending, the first two receipts leave 1 and the third reaches 0 and
    // notifies. A later duplicate would notify again.
    if ( total == 0 ) {
      if ( logger_.isLoggable(Level.FINEST) ) {
        logger_.log(Level.FINEST, "Got all receipts for ack=" +
          receipt.getAck());
      }
      notifyAll();
    }
    else {
      if ( logger_.isLoggable(Level.FINEST) ) {
        logger_.log(Level.FINEST, "Clear receipt for " + mid +
          ", ack=" + receipt.getAck() + ", total=" + total);
      }
    }
    return total;
  }

  // ------------------------------------------------------------------
  // for discarding receipts
  synchronized void removeMember(MemberID mid) {
    if ( logger_.isLoggable(Level.FINEST) ) {
      logger_.log(Level.FINEST,
        "removing receipt for " + mid + " sq=" + tag_);
    }
    // Should get index within current view membership
    int index = v_.indexOfMember(mid);
    if ( (index < 0) || (index >= bs_.length) ) {
      if ( logger_.isLoggable(Level.SEVERE) ) {
        logger_.log(Level.SEVERE, "Unknown recipient " + mid);
      }
      return;
    }

    // An already cleared member returns early, so removal never repeats the notifyAll.
    if ( bs_[index] == false ) {
      return;
    }

    bs_[index] = false;
    int total = getTotalPending();
    if ( total == 0 ) {
      if ( logger_.isLoggable(Level.FINEST) ) {
        logger_.log(Level.FINEST, "Got all receipts for ack=" + tag_);
      }
      notifyAll();
    }
    else {
      if ( logger_.isLoggable(Level.FINEST) ) {
        logger_.log(Level.FINEST, "Remove receipt for " + mid +
        ", sq=" + tag_ + ", total=" + total);
      }
    }
  }

  // ----------------------------------------------------------
  // Members missing from the given view are removed from this
  // receipt holder.
  synchronized void removeNonExistMembersFrom(View newView) {
    // Matching view IDs mean identical membership, so nothing is removed. If v_ held A, B and C
    // and newView holds A and B, then only C is cleared.
    if ( v_.getViewID() == newView.getViewID() ) {
      // Same view
      return;
    }

    MemberID[] removed = v_.getNonExistMembersOf(newView);
    if ( (removed == null) || (removed.length <= 0) ) {
      return;
    }

    for (int j = 0; j < removed.length; j++) {
      removeMember(removed[j]);
    }
  }

  // ----------------------------------------------------------
  // Clears the receipts of all members belonging to the given
  // distributor.
  synchronized int removeDistributor(MemberID distributor) {
    int total = getTotalPending();

    // Should get index within current view membership
    int index = v_.indexOfDistributor(distributor);
    if ( index < 0 ) {
      if ( logger_.isLoggable(Level.SEVERE) ) {
        logger_.log(Level.SEVERE, "Unknown distributor " + distributor);
      }
      return total;
    }

    // Every slot listed for the distributor is cleared, and the pending count is returned
    // afterwards.
    int[] indexes = v_.getAllMemberIndexOf(distributor);
    if (indexes == null) return total;

    for (int i = 0; i < indexes.length; i++) {
      bs_[indexes[i]] = false;
    }

    total = getTotalPending();
    if ( total == 0 ) {
      if ( logger_.isLoggable(Level.FINEST) ) {
        logger_.log(Level.FINEST, "Got all receipts for ack=" + tag_);
      }
      notifyAll();
    }
    else {
      if ( logger_.isLoggable(Level.FINEST) ) {
        logger_.log(Level.FINEST, "Remove receipts of distributor for sq=" +
          tag_ + ", pending=" + total);
      }
    }
    return total;
  }

  // ----------------------------------------------------------
  synchronized MemberID[] getPendingMembers() {
    MemberID[] ids = null;
    MemberID mid;
    Vector pending = new Vector();

    // Only set entries whose index still maps to a member are collected; the method returns null
    // rather than an empty array when none are pending.
    for (int i = 0; i < bs_.length; i++) {
      if ( bs_[i] ) { // pending
        mid = v_.getMemberByIndex(i);
        if ( mid != null ) {
          pending.addElement(mid);
        }
      }
    }

    if ( pending.size() > 0 ) {
      ids = new MemberID[pending.size()];
      pending.toArray(ids);
    }
    return ids;
  }

  // ----------------------------------------------------------
  void logExpiredRecipients() {
    MemberID mid;

    for (int i = 0; i < bs_.length; i++) {
      // The member lookup runs only when SEVERE logging is enabled.
      if ( bs_[i] ) { // pending ack
        if ( logger_.isLoggable(Level.SEVERE) ) {
          mid = v_.getMemberByIndex(i);
          logger_.log(Level.SEVERE, "Expired recipient " + mid + " of " +
            terminatorPacket_);
        }
      }
    }
  }

  // ----------------------------------------------------------
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("ReceiptHolder based on VID=");
    sb.append(v_.getViewID());
    sb.append(", pending=[");

    for (int i = 0; i < bs_.length; i++) {
      if ( bs_[i] ) {
        sb.append(v_.getMemberByIndex(i));
        sb.append(" ");
      }
    }

    sb.append("], ");
    sb.append(super.toString());
    return sb.toString();
  }

  // ----------------------------------------------------------
  // Rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
