/*
 * Reader/writer lock built on this object's monitor, with writers given preference. A reader waits
 * while any writer is active or merely waiting; a writer waits while any reader or writer holds
 * the lock. Every release calls notifyAll, and each waiter re-tests its condition in a loop.
 * disable opens the lock for good: it zeroes the counters and wakes all waiters, later acquires
 * return at once and later releases do nothing.
 */
package oracle.ias.cache.groupv2;

import oracle.ias.cache.commx.GroupException;

class RWLock {
    /**
     * Shared across instances only to number each lock for toString.
     */
    static int counter = 0;
    private int waitingWriters_ = 0;
    private int activeWriters_ = 0;
    private int waitingReaders_ = 0;
    private int activeReaders_ = 0;
    private int id_ = counter++;
    private boolean enabled_ = true;

    synchronized void acquireReadLock() throws GroupException {
        waitingReaders_++;
        // Example: with one reader active and one writer waiting, a newly arriving reader blocks
        // here until that writer has acquired and released the lock.
        while (!allowReader() && enabled_) {
            try {
                wait();
            } catch (InterruptedException ex) {
                waitingReaders_--;
                throw new GcommException(GcommException.LOCKINTERRUPT, ex);
            }
        }
        waitingReaders_--;
        activeReaders_++;
    }
    synchronized void releaseReadLock() {
        // disable has zeroed the counters, so decrementing here would drive them negative.
        if (!enabled_) return;
        activeReaders_--;
        notifyAll();
    }
    synchronized void acquireWriteLock() throws GroupException{
        waitingWriters_++;
        while (!allowWriter() && enabled_) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // The count is rolled back before throwing; an interrupted writer left counted
                // would keep allowReader false and stall every reader.
                waitingWriters_--;
                throw new GcommException(GcommException.LOCKINTERRUPT, ex);
            }
        }
        waitingWriters_--;
        activeWriters_++;
    }
    synchronized void releaseWriteLock() {
        if (!enabled_) return;
        activeWriters_--;
        notifyAll();
    }
    synchronized void disable() {
        enabled_ = false; 
        waitingWriters_ = 0;
        activeWriters_ = 0;
        waitingReaders_ = 0;
        activeReaders_ = 0;
        notifyAll();
    }
    private boolean allowReader() {
        return (waitingWriters_ == 0 && activeWriters_ == 0);
    }
    private boolean allowWriter() {
        return (activeReaders_ == 0 && activeWriters_ == 0);
    }
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("RWLock-");
        buffer.append(id_);
        buffer.append(", R=");
        buffer.append(activeReaders_);
        buffer.append(", W=");
        buffer.append(activeWriters_);
        buffer.append(", R-Waiter=");
        buffer.append(waitingReaders_);
        buffer.append(", W-Waiter=");
        buffer.append(waitingWriters_);
        return buffer.toString();
    }
}
