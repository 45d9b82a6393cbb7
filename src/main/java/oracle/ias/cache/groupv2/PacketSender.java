/*
 * Drains outbound packets on a daemon thread and hands each one to its destination connection. run
 * takes PacketHolder entries from parent_ through dequeue(0, 1000L) and sends each packet to the
 * holder's origin connection. A send failure is logged, not propagated, so one bad connection does
 * not end the loop. shutdown clears keepRunning_, calls parent_.notify(0), then joins, so it
 * normally returns only after run has left its loop.
 */
package oracle.ias.cache.groupv2;

import java.util.logging.Level;
import java.util.logging.Logger;

class PacketSender extends Thread {
    static final String LOGGER_NAME = "oracle.ias.cache.groupv2.PacketSender";
    private static final String NAME = "Packet Sender";
    private ConnectionOwner parent_ = null;
    private boolean keepRunning_ = true;
    private Logger logger_;
    PacketSender(ConnectionOwner parent) {
        logger_ = Logger.getLogger(LOGGER_NAME);

        parent_ = parent;
        this.setName(NAME);
        // As a daemon, this thread never keeps the JVM alive on its own.
        this.setDaemon(true);
    }
    void shutdown() {
        if (logger_.isLoggable(Level.FINER)) {
            logger_.log(Level.FINER, new StringBuffer().append("Shutting down ").
                        append(this.getName()).toString());
        }
        keepRunning_ = false;
        parent_.notify(0);
        try {
            // Must not be called from the sender thread itself, because joining one's own thread
            // blocks forever. An interrupt during the wait is swallowed, and shutdown then returns
            // without the join having finished.
            this.join();
        }
        catch (InterruptedException ignored) {
        }
    }
    public void run() {
        // Wakes any thread waiting on this thread's monitor, so a caller that started the sender
        // and waits on it can go on once run has begun.
        synchronized (this){
            this.notifyAll();
        }
        if(logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, new StringBuffer().append(this.getName()).
                        append(" is started").toString());
        }
        while (keepRunning_) {
            // Get a packet to send
            PacketHolder holder = parent_.dequeue(0, 1000L);
            // dequeue may return null; the loop then re-checks keepRunning_ and asks again.
            if (holder != null) {
                Packet packet = holder.getPacket();
                EndPointConnection destination = holder.getOrigin();
                try {
                    destination.send(packet);
                }
                catch (Exception ex) {
                    if (logger_.isLoggable(Level.SEVERE)) {
                        logger_.log(Level.SEVERE,
                                    new StringBuffer().append(
                                "Unable to send ").append(packet.toString(true)).
                                    append(" to ").append(destination).toString(),
                                    ex);
                    }
                }
            }
        }
        if(logger_.isLoggable(Level.FINE)) {
            logger_.log(Level.FINE, new StringBuffer().append(this.getName()).
                        append(" is terminated").toString());
        }
    }
}
