/*
 * Runs as a daemon thread that, after each configured pause, maintains a distributor's group view.
 * Each round it lets the distributor drop expired receipts and releases the sequence token if it
 * has expired. It then fetches reports of absent clients, absent distributors and invalid client
 * and distributor endpoint connections, and keeps only the entries also reported in the previous
 * round. Those entries are removed from the view by the coordinator, forwarded to the coordinator
 * by other members, or closed as connections. toPause, reset and shutdown let other threads
 * suspend, clear or stop the loop.
 */
package oracle.ias.cache.groupv2;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * This class supervises the distributor group.
 */
class ViewMonitor extends Thread
{
    /**
     * Holds the same name that logger_ passes to Logger.getLogger, so looking the logger up by
     * this constant returns the same instance.
     */
    static final String LOGGER_NAME = 
        "oracle.ias.cache.groupv2.ViewMonitor";

    /**
     * Supplies the configuration, the sequence token and the reports, and carries out the
     * removals; every round goes through it.
     */
    private Distributor parent_;
    /**
     * Loop condition of run; shutdown clears it before interrupting, so the exception that
     * interrupt causes is not logged as a problem.
     */
    private boolean keepRunning_;

    // used to help identifying invalid members
    private Vector invalidMembers_;
    /**
     * Between rounds each of these vectors holds the previous round's report; during a round it is
     * narrowed to the entries reported again.
     */
    private Vector invalidDistributors_;
    private Vector invalidClientEps_;
    private Vector invalidDistributorEps_;

    /**
     * Set by toPause and checked once per round after the sleep; while true, run waits on this
     * object's monitor.
     */
    private boolean isPaused_;

    private Logger logger_ = 
        Logger.getLogger("oracle.ias.cache.groupv2.ViewMonitor");

    /**
     * Creates a ViewMonitor instance.
     *
     * @param parent the parent distributor.
     */
    ViewMonitor(Distributor parent)
    {
        parent_ = parent;

        keepRunning_ = true;
        isPaused_ = false;

        // The lists start empty, so the first round acts on nothing: an entry must be reported in
        // two consecutive rounds before it is handled.
        invalidMembers_ = new Vector(0);
        invalidDistributors_ = new Vector(0);
        invalidClientEps_ = new Vector(0);
        invalidDistributorEps_ = new Vector(0);

        // Daemon status keeps this thread from holding the JVM open; the name uses the parent's
        // ID, so parent must be non-null here.
        setDaemon(true);
        setName("ViewMonitor of " + parent_.getID());
    }

    /**
     * Pauses or resumes the monitor.
     *
     * @param pause <CODE>true</CODE> pauses the monitor, 
     *              <CODE>false</CODE> resumes the monitor.
     */
    synchronized void toPause(boolean pause)
    {
        // notifyAll wakes run if it is blocked in wait; setting true takes effect only at run's
        // next check, after its current sleep.
        isPaused_ = pause;
        notifyAll();
    }

    /**
     * The main loop.
     */
    public void run()
    {
        logger_.log(Level.FINE, getName() + " is started");

        // The pause is read once, so a configuration change after start does not alter the
        // interval; the same value is passed to clearExpiredReceipts each round.
        long pause = parent_.getConfig().getViewMonitorPause();

        Vector nonExistClients = null;
        Vector nonExistDistributors = null;
        Vector invalidClientEps = null;
        Vector invalidDistributorEps = null;

        while (keepRunning_)
        {
            try
            {
                // An interrupt from shutdown ends the sleep with InterruptedException, which the
                // outer catch takes without logging once keepRunning_ is false.
                Thread.sleep(pause);

                synchronized (this)
                {
                    if (isPaused_) 
                    {
                        // An interrupt while paused is swallowed here and the rest of the round
                        // still runs; the loop ends only when keepRunning_ is checked again.
                        try { wait(); }
                        catch (InterruptedException ie) {}
                    }
                }

                parent_.clearExpiredReceipts(pause);
                // Check if the sequence token is still alive
                SequenceToken token = parent_.getSequenceToken();
                // Holding the token's monitor keeps other code that locks the same token from
                // changing it between the expiry check and the release.
                synchronized (token)
                {
                    if (token.isExpired())
                    {
                        logger_.log(Level.WARNING, 
                            "Release expired SequenceToken=" + token);
                        parent_.releaseToken();
                    }
                }

                // Fresh reports for this round; they are left unchanged below and become the saved
                // lists for the next round.
                nonExistClients = parent_.getNonExistClients();
                nonExistDistributors = parent_.getNonExistDistributors();
                invalidClientEps = parent_.getInvalidClientEps();
                invalidDistributorEps = parent_.getInvalidDistributorEps();

                // Narrows each saved list to entries reported again. For example, saved [A, B] and
                // fresh [B, C] leave [B], so an entry missing in only one round is not acted on.
                updateList(invalidMembers_, nonExistClients);
                updateList(invalidDistributors_, nonExistDistributors);
                updateList(invalidClientEps_, invalidClientEps);
                updateList(invalidDistributorEps_, invalidDistributorEps);

                // Acts on the narrowed lists; if it throws, the swap below is skipped and the
                // narrowed lists stay saved for the next round.
                removeInvalidMembers();
                // Swaps under the same lock as reset and removeInvalidMembers, so neither ever
                // sees a half-replaced set of lists.
                synchronized (this)
                {
                    invalidMembers_ = nonExistClients;
                    invalidDistributors_ = nonExistDistributors;
                    invalidClientEps_ = invalidClientEps;
                    invalidDistributorEps_ = invalidDistributorEps;
                }
            }
            catch (Exception e)
            {
                // During shutdown the interrupt ends the sleep with an exception, which needs no
                // warning.
                if (keepRunning_)
                    logger_.log(Level.WARNING, "Unexpected view problem", e);
            }
        }

        logger_.log(Level.FINE, getName() + " is terminated");
    }

    /**
     * Keeps only invalid info that occurred again.
     * @param clients vector of invalid clients
     * @param distributors vector of invalid distributors
     * @param clientEps vector of invalid client endpoints
     * @param distributorEps vector of invalid distributor endpoints
     */
    private synchronized void updateInvalidMemberList(
        Vector clients, Vector distributors, Vector clientEps, 
        Vector distributorEps)
    {
        updateList(invalidMembers_, clients);
        updateList(invalidDistributors_, distributors);
        updateList(invalidClientEps_, clientEps);
        updateList(invalidDistributorEps_, distributorEps);
    }

    /**
     * Removes from the original vector every element that is not
     * contained in the invalidPoints vector.
     */
    private static void updateList(Vector original, Vector invalidPoints)
    {
        // Removal shifts later elements left, so index is stepped back to check the element that
        // moved into the current slot. For example, original [A, B, C] with invalidPoints [B]
        // removes A at 0, rechecks 0 and keeps B, then removes C, ending as [B].
        int index = 0;
        Object element = null;

        for (index = 0; index < original.size(); index++)
        {
            element = original.elementAt(index);
            if (!invalidPoints.contains(element))
            {
                original.remove(element);
                index--;
            }
        }
    }


    /**
     * Removes any member that does not have connection.
     * This method is executed by all members.
     */
    private synchronized void removeInvalidMembers()
        throws GroupException, IOException, CloneNotSupportedException
    {
        // Only the coordinator changes the view directly, and it does so if either absent members
        // or absent distributors remain after narrowing.
        if (parent_.isACoordinator() &&
            (invalidMembers_.size() > 0 || invalidDistributors_.size() > 0))
        {
            logger_.log(Level.WARNING, "Identify " + invalidMembers_.size() +
                " non-existing members, " + invalidDistributors_.size() + 
                " non-existing distributors");

            for (int index = 0; index < invalidDistributors_.size(); index++)
                logger_.log(Level.FINEST, 
                    "Invalid " + invalidDistributors_.elementAt(index));

            // remove invalid members
            parent_.getViewManager().removeMembers(invalidMembers_,
                invalidDistributors_, parent_.getQueue(1));
        }
        else if (!parent_.isACoordinator() &&
                 invalidMembers_.size() > 0)
        {
            // ask the coordinator to remove each invalid member
            logger_.log(Level.WARNING,
                "Identify " + invalidMembers_.size() + " non-existing members");

            // A non-coordinator sends one packet per absent member, carrying that member's ID
            // bytes, and leaves absent distributors alone; each element must be a MemberID or the
            // cast throws.
            for (int index = 0; index < invalidMembers_.size(); index++)
            {
                MemberID member = 
                    (MemberID) invalidMembers_.elementAt(index);
                Packet removePkt = 
                    new Packet(2, parent_.getID());
                removePkt.setBlockReceiver();
                removePkt.setData(member.toBytes());
                parent_.forwardToCoordinator(removePkt);
            }            
        }

        // Endpoint cleanup runs in every role, after any member handling above.
        if (invalidClientEps_.size() > 0 || 
            invalidDistributorEps_.size() > 0)
        {
            logger_.log(Level.WARNING,
                "Identify " + invalidClientEps_.size() + " invalid client EndPoints, " +
                     invalidDistributorEps_.size() +  ", invalid distributor EndPoints");
            // close invalid EndPointConnection elements
            EndPointConnection epc = null;
            int index = 0;
            // Elements must be EndPointConnection. If a close throws, the exception leaves the
            // method and later connections in the list stay open for this round.
            for (index = 0; index < invalidClientEps_.size(); index++)
            {
                epc = (EndPointConnection) invalidClientEps_.elementAt(index);
                epc.toBeDisconnected();
                epc.close();
            }
            for (index = 0; index < invalidDistributorEps_.size(); index++)
            {
                epc = (EndPointConnection) invalidDistributorEps_.elementAt(index);
                epc.toBeDisconnected();
                epc.close();
            }
        }
    }

    /**
     * Clears saved info about invalid members and distributors.
     */
    synchronized void reset()
    {
        // Clears only the member and distributor lists; the endpoint lists keep their entries. The
        // next round then acts on no members or distributors, and an entry needs two further
        // consecutive reports.
        invalidMembers_.clear();
        invalidDistributors_.clear();
    }

    /**
     * Stops this thread.
     */
    void shutdown()
    {
        // The flag is cleared before interrupting so run exits quietly; join then blocks until run
        // returns, and it would block forever if called from the monitor thread itself.
        keepRunning_ = false;
        interrupt();
        try { join(); }
        catch (InterruptedException ie) {}
    }

}
