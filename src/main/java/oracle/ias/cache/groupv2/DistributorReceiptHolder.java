/*
 * Tracks which distributors still owe a receipt for one packet. The distributor table's keys
 * become a fixed array of member IDs, and a parallel flag array marks each of them as pending.
 * Replies arriving through addReceipt and departures reported through removeDistributor clear
 * flags, and when no flag is left the holder wakes every thread waiting on its monitor. All
 * mutating and reading methods synchronize on the holder, so flag updates, counts and notifyAll
 * share one lock.
 */
package oracle.ias.cache.groupv2;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

class DistributorReceiptHolder 
    extends ReceiptHolder
{
    static final String LOGGER_NAME = 
        "oracle.ias.cache.groupv2.DistributorReceiptHolder"; 

    /**
     * Returned by indexOf when an ID is not among the distributors captured at construction.
     */
    private static int UNKNOWN_ID_INDEX = -1;
    /**
     * Fixed at construction in the table's key iteration order; position i here matches flag i in
     * bs_, so the order must not change afterward.
     */
    private MemberID[] ids_;
    private Hashtable distributorIDTable_ = null;
    private Logger logger_ =
        Logger.getLogger(LOGGER_NAME);

    DistributorReceiptHolder(ConnectionOwner owner, Packet p, 
                             Hashtable distributorIDTable) 
        throws GroupException, CloneNotSupportedException
    {
        super(owner, p);
        distributorIDTable_ =
            distributorIDTable;
        // Sized from the table so toArray fills this array instead of allocating a new one.
        ids_ = 
            new MemberID[distributorIDTable.size()];
        distributorIDTable.keySet().toArray(ids_);
        bs_ = new boolean[ids_.length];
        // Every distributor starts as pending; in this class flags only ever go from true to
        // false.
        Arrays.fill(bs_, true);
        // Read after the flags are set so the expected total reflects them; removeDistributor
        // compares arrivals against it.
        totalExpected_ =
            super.getTotalPending();
    }

    synchronized int addReceipt(Packet reply)
    {
        MemberID memberID = 
            MemberID.parse(reply.getOrigin());
        // Unknown origins are logged and return the current pending count without counting an
        // arrival.
        int index = 
            indexOf(memberID);
        if (index < 0 || index >= bs_.length)
        {
            if (logger_.isLoggable(Level.SEVERE) == true)
            {
                logger_.log(Level.SEVERE,
                            "Unknown recipient " + 
                            reply.toString(true));
            }
            return getTotalPending();
        }
        // Counted before the duplicate check, so a second reply from the same member still raises
        // the arrival total.
        totalArrival_++;
        // Turn off member bit
        if (bs_[index] == false)
        {
            if (logger_.isLoggable(Level.SEVERE) == true)
            {
                logger_.log(Level.SEVERE,
                            "Receipt already clear " + 
                            reply.toString(true));
            }
        }
        bs_[index] = false;
        int count = getTotalPending();
        if (count == 0)
        {
            if (logger_.isLoggable(Level.FINEST) == true)
            {
                logger_.log(Level.FINEST,
                            "Got all receipts for ack=" + reply.getAck());
            }
            // Allowed here because the method holds the holder's monitor; wakes threads blocked in
            // wait on this holder.
            notifyAll();
        }
        else
        {
            if (logger_.isLoggable(Level.FINEST) == true)
            {
                logger_.log(Level.FINEST,
                            "Clear receipt for " + memberID +
                            ", ack=" + reply.getAck() + ", total=" + count);
            }
        }
        return count;
    }

    /**
     * Drops the pending count that removeDistributor returns.
     */
    synchronized void removeMember(MemberID id)
    {
        removeDistributor(id);
    }

    synchronized int removeDistributor(MemberID id)
    {
        int count = getTotalPending();
        int index = indexOf(id);
        if (index == UNKNOWN_ID_INDEX)
        {
            if (logger_.isLoggable(Level.SEVERE) == true)
            {
                logger_.log(Level.SEVERE,
                            "Unknown distributor " + id);
            }
            return count;
        }
        // Turn off member bit
        bs_[index] = false;
        count = 
            getTotalPending();
        if (count == 0)
        {
            if (logger_.isLoggable(Level.FINEST) == true)
            {
                logger_.log(Level.FINEST,
                            "Got all receipts for ack=" + tag_);
            }
            super.notifyAll();
            // notifyWaiters runs only when arrivals have not exceeded the expected total, and only
            // on this path, not from addReceipt.
            if (totalArrival_ <=
                totalExpected_)
            {
                notifyWaiters();
            }
        }
        else
        {
            if (logger_.isLoggable(Level.FINEST) == true)
            {
                logger_.log(Level.FINEST,
                            "Remove receipts of distributor for sq=" + 
                            tag_ + ", pending=" + count);
            }
        }
        return count;
    }

    /**
     * Returns the IDs whose flags are still set, in array order, or null rather than an empty
     * array when none remain; for example flags false, true, true over A, B, C give B, C.
     */
    synchronized MemberID[] getPendingMembers()
    {
        MemberID[] g = null;
        Vector v = new Vector();
        for (int i = 0; i < bs_.length; i++)
        {
            if (bs_[i] == true)
            {
                v.addElement(ids_[i]);
            }
        }
        if (v.size() > 0)
        {
            g = new MemberID[v.size()];
            v.toArray(g);
        }
        return g;
    }
    
    synchronized void logExpiredRecipients()
    {
        for (int i = 0; i < bs_.length; i++)
        {
            if (bs_[i] == true)
            {
                if (logger_.isLoggable(Level.SEVERE) == true)
                {
                    logger_.log(Level.SEVERE,
                                "Expired recipient " + ids_[i] + 
                                " of " + terminatorPacket_);
                }
            }
        }
    }

    /**
     * Linear scan with equals, so the cost grows with the number of distributors.
     */
    private int indexOf(MemberID id)
    {
        for (int i = 0; i < ids_.length; i++)
        {
            if (ids_[i].equals(id))
            {
                return i;
            }
        }
        return UNKNOWN_ID_INDEX;
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append("Distributor ReceiptHolder ");
        b.append(super.toString());
        return b.toString();
    }
}
