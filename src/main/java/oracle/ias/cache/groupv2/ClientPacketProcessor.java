/*
 * Dispatches each incoming packet by its type code. Type 1 installs a new view and drops members
 * that left it as recipients. Type 2 closes the connection. Types 5 and 6 carry data: packets that
 * run ahead of the local view or sequence token are parked in queue 1, requests go to queue 2, and
 * other packets are passed to removeRecipient. Type 19 also goes to removeRecipient, and type 21
 * releases or updates the sequence token. Any exception raised while handling a packet is rethrown
 * wrapped in a GcommException.
 */
package oracle.ias.cache.groupv2;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

class ClientPacketProcessor extends PacketProcessor {
  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.ClientPacketProcessor";
  private ConnectionOwner parent_;
  private Logger logger_;

  // -------------------------------------------------------------------
  ClientPacketProcessor(ConnectionOwner parent) {
    super(parent);
    parent_ = parent;
    logger_ = Logger.getLogger(LOGGER_NAME);
  }

  // -------------------------------------------------------------------
  void process(Packet packet, EndPointConnection conn)
    throws GroupException {

    if ( logger_.isLoggable(Level.FINER) ) {
      logger_.log(Level.FINER, "Process " + packet.toString(true));
    }

    try {
      switch (packet.getType()) {
        case 1:
          // The old view is captured before addView so that the members it lost can be worked out
          // after the switch.
          View oldView = parent_.getViewManager().getCurrentView();
          View nv = View.parse(packet.getData());

          // The connection gets type 0 when its remote member coordinates the new view, and type 1
          // otherwise.
          if ( conn.getRemoteMemberID().equals(nv.getCoordinatorID()) ) {
            conn.setType(0);
          }
          else {
           conn.setType(1);
          }

          parent_.getViewManager().addView(nv);
          nv.getCoordinatorID();
          conn.getRemoteMemberID();

          if ( parent_ instanceof Client ) {
            // For a Client owner, the switch to the latest view and the enqueue of its change
            // event happen in one block on queue 5's monitor.
            synchronized (parent_.getQueue(5)) {
              parent_.getViewManager().updateToLatest(true);
              ((Client) parent_).enqueueViewChangeEvent(oldView, nv);
            }
          }
          else {
            parent_.getViewManager().updateToLatest(true);
          }

          // Members of the old view that are absent from the new one are handed to removeRecipient
          // one by one; a null result means none left.
          MemberID[] removed = oldView.getNonExistMembersOf(nv);
          if ( removed != null ) {
            for (int i = 0; i < removed.length; i++) {
              parent_.removeRecipient(removed[i]);
            }
          }
          break;
        case 2:
          conn.close();
          break;
        case 5:
        case 6:
          View view;
          // The view lock is released in the finally block, so the early returns that park a
          // packet still unlock it.
          parent_.getViewManager().lock(0, 0);
          try {
            view = parent_.getViewManager().getCurrentView();
            // The packet belongs to a view newer than ours, so it is parked instead of handled.
            // For example, packet view 7 against local view 6 goes to queue 1.
            if ( packet.getViewId() > view.getViewID() ) {
              if ( logger_.isLoggable(Level.FINEST) ) {
                logger_.log(Level.FINEST, "View too old: " + view.getViewID());
              }
              PacketHolder ph = PacketHolder.wrap(packet, conn);
              parent_.enqueue(1, ph);
              return;
            }

            // Need to ensure no data gap in arriving data messages
            if ( packet.getFlag().contains(10) ) {
              long mySQ = parent_.getSequenceToken().getSequence();
              if ( mySQ < packet.getTotalSequence() ) {
                if ( logger_.isLoggable(Level.FINEST) ) {
                  logger_.log(Level.FINEST, "My TotalSequence=" + mySQ +
                    ", packet TotalSequence=" + packet.getTotalSequence());
                }
                PacketHolder ph = PacketHolder.wrap(packet, conn);
                parent_.enqueue(1, ph);
                return;
              }
            }
          }
          finally {
            parent_.getViewManager().unlock(0, 0);
          }

          // Only data packets that passed both checks reach here.
          if ( packet.isARequest() ) {
            parent_.enqueue(2,
              PacketHolder.wrap(packet, conn));
          }
          else {
            parent_.removeRecipient(packet);
          }
          break;
        case 19:
          parent_.removeRecipient(packet);
          break;
        case 21:
          // A present origin with total sequence 0 releases the token. Any other case updates the
          // token with the origin and sequence.
          if ( (packet.getOrigin() != null) &&
            packet.getTotalSequence() == 0 ) {
            parent_.getSequenceToken().release();
          }
          else {
            parent_.getSequenceToken().update(
              MemberID.parse(packet.getOrigin()), packet.getTotalSequence());
          }
          break;
        default:
      }
    }
    catch (Exception e) {
      throw new GcommException(e);
    }
  }

}
