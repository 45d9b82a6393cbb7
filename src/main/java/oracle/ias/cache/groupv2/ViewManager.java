/*
 * Keeps two membership views, a "latest" view that changes are built on and a "current" view that
 * readers see, each guarded by its own read-write lock. Most mutating methods take the write lock
 * on the latest view, mark a view change as in progress and rebuild the latest view through static
 * View operations. They then either release the lock at once when equals shows no change, or hand
 * the new view to publishNewView or updateToLatest. Those methods archive the outgoing current
 * view, point current at latest and release the latest lock, so the lock taken by the mutator is
 * held across that whole sequence. Up to MAX_VIEW_ARCHIVE superseded views stay reachable by id
 * through getView. After shutdown the mutators return at once, and the locks are disabled.
 */
package oracle.ias.cache.groupv2;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * This class is thread safe.
 */
class ViewManager
{
  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.ViewManager";

  /**
   * Lock types; lock and unlock switch on them, and they index LOCK_TYPE_NAMES for logging.
   */
  static final int READ         = 0;
  static final int WRITE        = 1;

  /**
   * View types; they index views_, locks_ and VIEW_TYPE_NAMES, which all have TOTAL_VIEW_TYPE
   * entries.
   */
  static final int CURRENT      = 0;
  static final int LATEST       = 1;

  /**
   * Cap on archived views. updateToLatest evicts the oldest ids until fewer than this remain
   * before it adds one, so the archive never exceeds 30 entries.
   */
  static final int MAX_VIEW_ARCHIVE = 30;

  static final String VIEW_TYPE_NAMES[] = {
    "current",
    "latest"
  };

  static final String LOCK_TYPE_NAMES[] = {
    "READ",
    "WRITE"
  };

  /**
   * Derived from the names array, so the locks_ and views_ arrays grow with it.
   */
  static final int TOTAL_VIEW_TYPE = VIEW_TYPE_NAMES.length;

/*-----------------------------------------------------------------------------
 |
 |    OPERATION CODES
 |
 |----------------------------------------------------------------------------*/
  static final int OP_ADD_MEMBER        = 0;
  /**
   * Operation codes for execute. Only OP_ADD_DISTRIBUTOR changes the view there; any other code
   * leaves the latest view as it is.
   */
  static final int OP_REMOVE_MEMBER     = 1;
  static final int OP_ADD_DISTRIBUTOR   = 2;
  static final int OP_REMOVE_DISTRIBUTOR= 3;

  
  /**
   * Supplies this member's id and addresses, client registration, the pending request queue and
   * the send path for views.
   */
  private ConnectionOwner   parent_;

  /**
   * One lock per view type, so readers of the current view can proceed while a writer holds the
   * lock on the latest view.
   */
  private RWLock            locks_[];
  /**
   * Indexed by CURRENT and LATEST. Both slots can refer to the same object, as after
   * updateToLatest or the initialView constructor.
   */
  private View              views_[];
  /**
   * View ids in the order they were archived, oldest first. archivedViews_ maps the same ids to
   * their View objects, and updateToLatest changes both under this list's monitor.
   */
  private List              archivedViewsList_;
  private Hashtable         archivedViews_;

  /**
   * Accessed through the synchronized isInProgress and setInProgress. Mutators set it after taking
   * the latest write lock and clear it when they release that lock.
   */
  private boolean                viewChangeInProgress_;
  /**
   * Set once by shutdown and checked on entry by the mutators and updateToLatest.
   */
  private boolean                terminate_;

  private Logger            logger_;


/*-----------------------------------------------------------------------------
 |
 |    Default constructors
 |
 |----------------------------------------------------------------------------*/
  private ViewManager(ConnectionOwner parent)
  {
    logger_       = Logger.getLogger(LOGGER_NAME);
    parent_       = parent;
    locks_        = new RWLock[TOTAL_VIEW_TYPE];
    views_        = new View[TOTAL_VIEW_TYPE];
    // Single calls on this list are synchronized, but iterating it still needs its monitor, which
    // getView and updateToLatest take explicitly.
    archivedViewsList_  = Collections.synchronizedList(new LinkedList());
    archivedViews_= new Hashtable();

    for (int i=0; i<locks_.length; i++)
      locks_[i] = new RWLock();
  }

  ViewManager(ConnectionOwner parent, Address myAddresses[])
  {
    this(parent);

    for (int i=0; i<views_.length; i++)
    {
      // A null address array gives each slot an empty View. Otherwise each slot gets its own View
      // built from the addresses and this owner's id.
      if (myAddresses == null)
      {
        views_[i]   = new View();
      }
      else
      {
        views_[i]   = new View(myAddresses, parent_.getID());
      }
    }
  }

  /**
   * Both slots refer to the one initialView object, so current and latest start out identical.
   */
  ViewManager(ConnectionOwner parent, View initialView)
  {
    this(parent);

    for (int i=0; i<views_.length; i++)
    {
      views_[i] = initialView;
    }
  }
  

/*-----------------------------------------------------------------------------
 |
 |    MANAGEMENT OF THE VIEW
 |
 |----------------------------------------------------------------------------*/
  void addMembers(Vector v_new,         // RegistrationInfo
                  Vector v_dis,         // MemberID
                  Vector v_mem,         // MemberID
                  Vector pendingQ)      // pending requests
    throws GroupException, IOException, CloneNotSupportedException
  {
    // Applies queued registrations, pending queue requests, distributor removals and member
    // removals to the latest view, in that order. After shutdown it returns without touching the
    // views or the vectors.
    if (terminate_)
      return;
      
    // The write lock stays held after this method returns when a new view is published;
    // publishNewView releases it through updateToLatest(true).
    lock(LATEST, WRITE);
    setInProgress(true);

    // Snapshot compared by equals at the end to decide whether anything needs to be sent.
    View  old_ = views_[LATEST];
    // The monitors nest as v_new, then pendingQ, then v_dis, then v_mem, and each is held until
    // the new view is published or the lock is released.
    synchronized (v_new)
    {
      // Entries are taken from the front and removed only after they have been applied, so a
      // failing entry and the ones after it stay in the vector.
      while (!v_new.isEmpty())
      {
        RegistrationInfo rinfo = (RegistrationInfo)v_new.firstElement();
        try
        {
          views_[LATEST] = View.addMemeberTo(views_[LATEST], rinfo.getMemberID(),
                                             rinfo.getDistributorID(),
                                             rinfo.isInSameJVMOfDistributor(),
                                             rinfo.getUserDefinedId(),
                                             rinfo.getTag());
        }
        catch (GroupException ex)
        {
          // unlock views
          setInProgress(false);
          // Each failure path clears the in-progress flag and releases the write lock before
          // throwing; without this the latest view would stay locked. Other exceptions are wrapped
          // in GroupException.
          unlock(LATEST, WRITE);
          throw ex;
        }
        catch (Exception ex)
        {
          // unlock views
          setInProgress(false);
          unlock(LATEST, WRITE);
          throw new GroupException("Unexpected error", ex);
        }
        v_new.remove(0);
      }

      synchronized (pendingQ)
      {
        try
        {
          // Registration requests in the queue are added before removal requests are applied, and
          // both kinds are taken out of pendingQ as they are processed.
          views_[LATEST] = addPendingMembersFromQ(views_[LATEST], pendingQ);
          views_[LATEST] = removePendingMembers(views_[LATEST], pendingQ);
        }
        catch (GroupException ex)
        {
          // unlock views
          setInProgress(false);
          unlock(LATEST, WRITE);
          throw ex;
        }
        catch (Exception ex)
        {
          // unlock views
          setInProgress(false);
          unlock(LATEST, WRITE);
          throw new GroupException("Unexpected error", ex);
        }

        synchronized (v_dis)
        {
          while (!v_dis.isEmpty())
          {
            try
            {
              // Removal from v_dis sits inside the try, so an entry is dropped only after it has
              // been applied.
              views_[LATEST] = View.removeDistributorFrom(views_[LATEST], (MemberID)v_dis.firstElement());
              v_dis.remove(0);
            }
            catch (GroupException ex)
            {
              // unlock views
              setInProgress(false);
              unlock(LATEST, WRITE);
              throw ex;
            }
            catch (Exception ex)
            {
              // unlock views
              setInProgress(false);
              unlock(LATEST, WRITE);
              throw new GroupException("Unexpected error", ex);
            }
          }
          synchronized (v_mem)
          {
            while (!v_mem.isEmpty())
            {
              try
              {
                views_[LATEST] = View.removeMemeberFrom(views_[LATEST], (MemberID)v_mem.firstElement());
                v_mem.remove(0);
              }
              catch (GroupException ex)
              {
                // unlock views
                setInProgress(false);
                unlock(LATEST, WRITE);
                throw ex;
              }
              catch (Exception ex)
              {
                // unlock views
                setInProgress(false);
                unlock(LATEST, WRITE);
                throw new GroupException("Unexpected error", ex);
              }
            }

            // check
            if (old_.equals(views_[LATEST]))
            {
              // nothing changes, no need to send the new view
              setInProgress(false);
              // Nothing changed, so no publish follows; the lock and the flag are released here
              // instead.
              unlock(LATEST, WRITE);
            }
            else
            {
              // publishNewView sends the view and then calls updateToLatest(true), which releases
              // the latest write lock and clears the in-progress flag.
              publishNewView(views_[LATEST]);
            }
          } // v_mem
        } // v_dis
      }
    } // v_new
  }

  /**
   * Scans pendingQ for type 3 request packets, takes each one out of the queue and adds the member
   * it registers. The additions are chained, so each builds on the view returned by the previous
   * one.
   */
  private View addPendingMembersFromQ(View old_, Vector pendingQ)
    throws GroupException
  {
    View new_ = old_;

    for (int i=0; i<pendingQ.size(); i++)
    {
      PacketHolder holder = (PacketHolder)pendingQ.elementAt(i);
      Packet   p      = holder.getPacket();
      if (p != null &&
          p.getType() == 3 &&
          p.isARequest())
      {
        // The index steps back so the element that shifts into slot i is examined next. For
        // example, removing index 2 from a queue of 5 moves the old index 3 into slot 2.
        pendingQ.remove(i--);
        RegistrationInfo rinfo = RegistrationInfo.parse(p.getData());
        // A request without the distributor flag makes this owner the distributor. The owner's
        // address 0 and id are filled in, same-JVM is set by comparing VM ids, and the sender's
        // origin is registered as a client.
        if (!p.getFlag().containsDistributor())
        {
          rinfo.setDistributorAddress(parent_.getMyAddressOn(0));
          rinfo.setDistributorID(parent_.getID());

          if (rinfo.getVMId().equals(ConnectionOwner.getVMId()))
            rinfo.setInSameJVMOfDistributor(true);
          else
            rinfo.setInSameJVMOfDistributor(false);

          parent_.addClient(rinfo.getMemberID(), holder.getOrigin());
        }

        new_ = View.addMemeberTo(new_, rinfo.getMemberID(),
                                 rinfo.getDistributorID(),
                                 rinfo.isInSameJVMOfDistributor(),
                                 rinfo.getUserDefinedId(),
                                 rinfo.getTag());
      }
    }

    return new_;
  }

  /**
   * Removes distributors, then members, then queued removal requests from the latest view. The
   * monitors nest as v_dis, v_mem, pendingQ, and the lock and publish handling follow addMembers.
   */
  void removeMembers(Vector v_mem,         // MemberID
                     Vector v_dis,         // MemberID
                     Vector pendingQ)      // pending requests
    throws GroupException, IOException, CloneNotSupportedException
  {
    if (terminate_)
      return;

    lock(LATEST, WRITE);
    setInProgress(true);

    // Before any removal, this member is made coordinator of the latest view through a setter on
    // that view object itself rather than by replacing it.
    View  old_ = views_[LATEST];
    // make this member the coordinator of the latest view
    if (!views_[LATEST].getCoordinatorID().equals(parent_.getID()))
      views_[LATEST].setCoordinator(parent_.getID());

    synchronized (v_dis)
    {
      while (!v_dis.isEmpty())
      {
        try
        {
          // Each distributor removal replaces the latest view, and the entry leaves v_dis only
          // after it has succeeded.
          views_[LATEST] = View.removeDistributorFrom(
                              views_[LATEST],
                              (MemberID)v_dis.firstElement());
        }
        catch (GroupException ex)
        {
          // unlock view
          setInProgress(false);
          unlock(LATEST, WRITE);
          throw ex;
        }
        catch (Exception ex)
        {
          // unlock view
          setInProgress(false);
          unlock(LATEST, WRITE);
          throw new GroupException("Unexpected error", ex);
        }

        v_dis.remove(0);
      }
      synchronized (v_mem)
      {
        while (!v_mem.isEmpty())
        {
          try
          {
            views_[LATEST] = View.removeMemeberFrom(
                               views_[LATEST],
                               (MemberID)v_mem.firstElement());
          }
          catch (GroupException ex)
          {
            // unlock view
            setInProgress(false);
            unlock(LATEST, WRITE);
            throw ex;
          }
          catch (Exception ex)
          {
            // unlock view
            setInProgress(false);
            unlock(LATEST, WRITE);
            throw new GroupException("Unexpected error", ex);
          }

          v_mem.remove(0);
        }
        synchronized (pendingQ)
        {
          try
          {
            // Only removal requests are consumed here; registration requests stay in the queue.
            views_[LATEST] = removePendingMembers(views_[LATEST], pendingQ);
          }
          catch (GroupException ex)
          {
            // unlock view
            setInProgress(false);
            unlock(LATEST, WRITE);
            throw ex;
          }
          catch (Exception ex)
          {
            // unlock view
            setInProgress(false);
            unlock(LATEST, WRITE);
            throw new GroupException("Unexpected error", ex);
          }

          // check
          if (old_.equals(views_[LATEST]))
          {
            // nothing changes, no need to send the new view
            setInProgress(false);
            unlock(LATEST, WRITE);
          }
          else
          {
            publishNewView(views_[LATEST]);
          }
        } // pending Q
      } // v_mem
    } // v_dis
  }

  /**
   * Takes type 2 request packets carrying the distributor flag out of the queue. It removes the
   * member whose id is in the packet data, and the chained result is returned.
   */
  private static View removePendingMembers(View old_, Vector pendingQ)
    throws GroupException
  {
    View new_ = old_;

    for (int i=0; i<pendingQ.size(); i++)
    {
      PacketHolder holder = (PacketHolder)pendingQ.elementAt(i);
      Packet   p      = holder.getPacket();

      if (p != null &&
          p.getType() == 2 &&
          p.getFlag().containsDistributor() &&
          p.isARequest())
      {
        // Same index step-back as in addPendingMembersFromQ, so no element is skipped after a
        // removal.
        pendingQ.remove(i--);
        MemberID requestID = MemberID.parse(p.getData());
        // When the id in the data equals the packet's origin parsed as a MemberID, the request is
        // dropped from the queue without changing the view.
        if (!requestID.equals(MemberID.parse(p.getOrigin())))
          new_ = View.removeMemeberFrom(new_, requestID);
      }
    }

    return new_;
  }

  /**
   * Add an entire distributor.
   */
  void addDistributor(RegistrationInfo rinfo)
    throws GroupException, IOException, CloneNotSupportedException
  {
    if (terminate_)
      return;
      
    lock(LATEST, WRITE);
    setInProgress(true);

    View  old_ = views_[LATEST];
    try
    {
      // Only the distributor address and id from the registration info are used.
      views_[LATEST] = View.addDistributorTo(views_[LATEST], rinfo.getDistributorAddress(), rinfo.getDistributorID());
    }
    catch (GroupException ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw ex;
    }
    catch (Exception ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw new GroupException("Unexpected error", ex);
    }

    if (old_.equals(views_[LATEST]))
    {
      // nothing changes, no need to send the new view
      setInProgress(false);
      unlock(LATEST, WRITE);
    }
    else
    {
      publishNewView(views_[LATEST]);
    }
  }

  /**
   * When resend is false a changed view is not sent, but updateToLatest(true) still copies it to
   * current and releases the lock.
   */
  void replaceDistributor(MemberID oldID, MemberID newID, boolean resend)
    throws GroupException, IOException, CloneNotSupportedException
  {
    if (terminate_)
      return;
      
    lock(LATEST, WRITE);
    setInProgress(true);

    View  old_ = views_[LATEST];

    try
    {
      views_[LATEST] = View.replaceDistributorFrom(views_[LATEST], oldID, newID);
    }
    catch (GroupException ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw ex;
    }
    catch (Exception ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw new GroupException("Unexpected error", ex);
    }

    if (old_.equals(views_[LATEST]))
    {
      // nothing changes, no need to send the new view
      setInProgress(false);
      unlock(LATEST, WRITE);
    }
    else
    {
      if (resend)
      {
        publishNewView(views_[LATEST]);
      }
      else
      {
        updateToLatest(true);
      }
    }
  }

  /**
   * Finds the old distributor id by looking up this address in the latest view. A failed lookup is
   * handled like any other failure, releasing the lock and throwing.
   */
  void replaceDistributor(Address newAddr, MemberID newID, boolean resend)
    throws GroupException, IOException, CloneNotSupportedException
  {
    if (terminate_)
      return;
      
    lock(LATEST, WRITE);
    setInProgress(true);

    View  old_ = views_[LATEST];

    try
    {
      MemberID  oldID = views_[LATEST].getDistributorIDByAddress(newAddr);
      views_[LATEST] = View.replaceDistributorFrom(views_[LATEST], oldID, newID);
    }
    catch (GroupException ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw ex;
    }
    catch (Exception ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw new GroupException("Unexpected error", ex);
    }

    if (old_.equals(views_[LATEST]))
    {
      // nothing changes, no need to send the new view
      setInProgress(false);
      unlock(LATEST, WRITE);
    }
    else
    {
      if (resend)
      {
        publishNewView(views_[LATEST]);
      }
      else
      {
        updateToLatest(true);
      }
    }
  }
  
  /**
   * Replaces the coordinator of the latest view. The resend and no-change handling match
   * replaceDistributor.
   */
  void replaceCoordinator(MemberID newID, boolean resend)
    throws GroupException, IOException, CloneNotSupportedException
  {
    if (terminate_)
      return;
      
    lock(LATEST, WRITE);
    setInProgress(true);

    View  old_ = views_[LATEST];

    try
    {
      views_[LATEST] = View.replaceCoordinatorFrom(views_[LATEST], newID);
    }
    catch (GroupException ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw ex;
    }
    catch (Exception ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw new GroupException("Unexpected error", ex);
    }

    if (old_.equals(views_[LATEST]))
    {
      // nothing changes, no need to send the new view
      setInProgress(false);
      unlock(LATEST, WRITE);
    }
    else
    {
      if (resend)
      {
        publishNewView(views_[LATEST]);
      }
      else
      {
        updateToLatest(true);
      }
    }
  }
  
  /**
   * The latest view becomes View.merge of the given views with coord. The previous latest view
   * takes part only when it is among those views.
   */
  void merge(View views[], MemberID coord, boolean resend)
    throws GroupException, IOException, CloneNotSupportedException
  {
    if (terminate_)
      return;
      
    lock(LATEST, WRITE);
    setInProgress(true);

    View  old_ = views_[LATEST];

    try
    {
      views_[LATEST] = View.merge(views, coord);
    }
    catch (GroupException ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw ex;
    }
    catch (Exception ex)
    {
      // unlock views
      setInProgress(false);
      unlock(LATEST, WRITE);
      throw new GroupException("Unexpected error", ex);
    }

    if (old_.equals(views_[LATEST]))
    {
      // nothing changes, no need to send the new view
      setInProgress(false);
      unlock(LATEST, WRITE);
    }
    else
    {
      if (resend)
      {
        publishNewView(views_[LATEST]);
      }
      else
      {
        updateToLatest(true);
      }
    }
  }

  /**
   * Unlike the other mutators, a failure restores the previous latest view, is logged as SEVERE
   * and returns without throwing.
   */
  void execute(int opCode, MemberID clientID, MemberID distributorID,
               Address distributorAddr)
    throws GroupException
  {
    if (terminate_)
      return;

    lock(LATEST, WRITE);
    setInProgress(true);
    View old_ = views_[LATEST];

    try
    {
      switch (opCode)
      {
      case OP_ADD_DISTRIBUTOR:
        views_[LATEST] = View.addDistributorTo(views_[LATEST],
                                               distributorAddr,
                                               distributorID);
        break;
      default:
        break;
      }
    }
    catch (Exception ex)
    {
      // restore the previous view and release the lock
      setInProgress(false);
      views_[LATEST] = old_;
      unlock(LATEST, WRITE);

      if (logger_.isLoggable(Level.SEVERE))
      {
        logger_.log(Level.SEVERE, "Execution failure "+distributorAddr, ex);
      }

      return;
    }

    // No equals check comes first, so a view is published even when the operation left it
    // unchanged.
    publishNewView(views_[LATEST]);
  }

  /**
   * Set the latest view. The write lock on the latest view stays held.
   */
  void addView(View view)
    throws GroupException
  {
    if (terminate_)
      return;
      
    // Takes the write lock without releasing it or setting the in-progress flag. The caller must
    // release it later, for example through updateToLatest(true).
    lock(LATEST, WRITE);
    if (logger_.isLoggable(Level.FINE))
      logger_.log(Level.FINE, "Add new view, id:"+view.getViewID());
    views_[LATEST] = view;
  }

  /**
   * The caller must hold the latest write lock; this method releases it through
   * updateToLatest(true). A send failure is logged as a warning and not thrown, so current is
   * still updated.
   */
  void publishNewView(View view)
    throws GroupException
  {
    if (logger_.isLoggable(Level.FINE))
      logger_.log(Level.FINE, "Publish new view "+view);

    // Packet type 1 sent from this owner's id, carrying the serialized view.
    Packet    viewP = new Packet(1, parent_.getID());
    viewP.setBlockReceiver();

    try
    {
      viewP.setData(view.toBytes());
      // Passing null for both sets leaves the recipients to the owner's send logic for this view.
      parent_.sendTo(view, viewP, null, null);
    }
    catch (Exception ex)
    {
      if (logger_.isLoggable(Level.WARNING))
      {
        logger_.log(Level.WARNING, "Unable to publish new view "+view, ex);
      }
    }
    updateToLatest(true);
  }


  /**
   * Does nothing.
   */
  void flush()
    throws GroupException
  {
  }


  /**
   * Update "current" view to latest view.
   * The same view now exists in "current" and "latest"...
   */
  void updateToLatest(boolean allLocked)
    throws GroupException
  {
    // Tracks whether the current write lock is held, so the finally block releases it only when an
    // exception came between lock and unlock.
    boolean lockedCurrent = false;
    try
    {
      // Returning here after shutdown still runs the finally block, so with allLocked the latest
      // lock and the flag are still released.
      if (terminate_)
        return;

      lock(CURRENT, WRITE);
      lockedCurrent = true;

      synchronized (archivedViewsList_)
      {
        // Eviction runs before the add. With 30 archived ids, the oldest is removed and the new
        // one added, leaving 30.
        while (archivedViewsList_.size() >= MAX_VIEW_ARCHIVE)
        {
          Long vid = (Long)archivedViewsList_.remove(0);
          archivedViews_.remove(vid);
        }
        // The outgoing current view is archived under its own id. After this block current is set
        // to the latest view, so both slots refer to one object.
        Long vid = new Long(views_[CURRENT].getViewID());
        archivedViewsList_.add(vid);
        archivedViews_.put(vid, views_[CURRENT]);
      }
      // last step..
      views_[CURRENT]   = views_[LATEST];

      if (logger_.isLoggable(Level.FINEST))
      {
        logger_.log(Level.FINEST, "Update view to "+views_[CURRENT]);
      }

      // The view monitor is reset only when the owner is a Distributor that has a monitor.
      if (parent_ instanceof Distributor)
      {
        ViewMonitor vm = ((Distributor)parent_).getViewMonitor();
        if (vm != null)
        {
          vm.reset();
        }
      }

      unlock(CURRENT, WRITE);
      lockedCurrent = false;
    }
    finally
    {
      if (lockedCurrent)
        unlock(CURRENT, WRITE);
      // allLocked tells whether the caller holds the latest write lock and the in-progress flag;
      // when false, both are left to the caller.
      if (allLocked)
      {
        unlock(LATEST, WRITE);
        setInProgress(false);
      }
    }
  }

  /**
   * Sends a type 10 change-view packet for the latest view to registered members. It excludes the
   * given clients and includes members named in queued distributor removal requests, then updates
   * current without releasing the latest lock.
   */
  void changeEveryoneView(Vector clients)
    throws IOException, GroupException, CloneNotSupportedException
  {
    if (logger_.isLoggable(Level.FINEST))
      logger_.log(Level.FINEST, "Going to change everyone view to vid="+views_[LATEST].getViewID());
    Packet changeViewP = new Packet(10, parent_.getID());
    changeViewP.setBlockReceiver();
    changeViewP.setForRegistered();

    HashSet sendTo_  = new HashSet(0);
    HashSet notTo_   = new HashSet(0);

      synchronized (clients)
      {
        for (int i=0; i<clients.size(); i++)
        {
          // all these will be omitted when "changeEveryoneView"
          notTo_.add(clients.elementAt(i));
        }

        // The owner's queue with index 1 is the one scanned for removal requests.
        Vector pendingQ = parent_.getQueue(1);
        synchronized (pendingQ)
        {
          for (int i=0; i<pendingQ.size(); i++)
          {
            PacketHolder holder = (PacketHolder)pendingQ.elementAt(i);
            Packet p = holder.getPacket();
            // collect members named in pending requests from distributors
            if (p != null &&
                p.getType() == 2 &&
                p.isARequest() &&
                p.getFlag().containsDistributor())
            {
              // Collects ids from type 2 request packets flagged as coming from a distributor. The
              // packet is then sent while both monitors are held.
              MemberID cid     = MemberID.parse(p.getData());
              MemberID.parse(p.getOrigin());
              sendTo_.add(cid);
            }
          }

          // always the latest
          parent_.sendTo(views_[LATEST], changeViewP, sendTo_, notTo_);
        }
      }

    // False, because this method never took the latest write lock or set the in-progress flag
    // itself.
    updateToLatest(false);
  }

/*-----------------------------------------------------------------------------
 |
 |    INTERFACE TO VIEWS
 |
 |----------------------------------------------------------------------------*/
  View  getCurrentView()
  {
    return views_[CURRENT];
  }

  View  getLatestView()
  {
    return views_[LATEST];
  }

  /**
   * Returns an exact archived match first, then the first archived id at or above vid in archive
   * order, and otherwise the current view. With archived ids 5, 6 and 8, vid 7 returns view 8 and
   * vid 9 returns the current view.
   */
  View  getView(long vid)
  {
    View    view = (View)archivedViews_.get(new Long(vid));
    if (view != null)
    {
      return view;
    }

    synchronized (archivedViewsList_)
    {
      Iterator iter = archivedViewsList_.iterator();
      while (iter != null && iter.hasNext())
      {
        long v = ((Long)iter.next()).longValue();
        if (vid <= v)
        {
          return (View)archivedViews_.get(new Long(v));
        }
      }
    }

    return views_[CURRENT];
  }

  /**
   * Asks the chosen view about the member while holding that view's read lock.
   */
  boolean  viewContains(int viewType, MemberID id)
    throws GroupException
  {
    boolean  yes;

    lock(viewType, READ);
    yes = views_[viewType].contains(id);
    unlock(viewType, READ);

    return  yes;
  }

  boolean  viewContains(int viewType, Address addr)
    throws GroupException
  {
    boolean  yes;

    lock(viewType, READ);
    yes = views_[viewType].contains(addr);
    unlock(viewType, READ);

    return  yes;
  }

  /**
   * Returns whatever indexOfMember reports for the chosen view, read under its read lock.
   */
  int indexOf(int viewType, MemberID id)
    throws GroupException
  {
    int index = -1;

    lock(viewType, READ);
    index = views_[viewType].indexOfMember(id);
    unlock(viewType, READ);

    return index;
  }

/*-----------------------------------------------------------------------------
 |
 |    LOCK MANAGEMENT
 |
 |----------------------------------------------------------------------------*/
  void  lock(int viewType, int lockType)
    throws GroupException
  {
    if (logger_.isLoggable(Level.FINEST))
    {
      logger_.log(Level.FINEST, "Acquire "+locks_[viewType]);
    }

    // Values other than READ and WRITE take no lock.
    switch (lockType)
    {
    case READ:
      locks_[viewType].acquireReadLock();
      break;
    case WRITE:
      locks_[viewType].acquireWriteLock();
      break;
    }

    if (logger_.isLoggable(Level.FINEST))
    {
      logger_.log(Level.FINEST, "Locked "+VIEW_TYPE_NAMES[viewType]+
                  " view for "+LOCK_TYPE_NAMES[lockType]);
    }
  }

  void  unlock(int viewType, int lockType)
    throws  GroupException
  {
    if (logger_.isLoggable(Level.FINEST))
    {
      logger_.log(Level.FINEST, "Release "+locks_[viewType]);
    }

    switch (lockType)
    {
    case READ:
      locks_[viewType].releaseReadLock();
      break;
    case WRITE:
      locks_[viewType].releaseWriteLock();
      break;
    }
    if (logger_.isLoggable(Level.FINEST))
    {
      logger_.log(Level.FINEST, "Unlocked "+VIEW_TYPE_NAMES[viewType]+
                  " view for "+LOCK_TYPE_NAMES[lockType]);
    }

  }

  synchronized boolean isInProgress()
  {
    return viewChangeInProgress_;
  }

  /**
   * Synchronized on this object, independently of the view locks; it logs the latest view id on
   * each change.
   */
  synchronized void setInProgress(boolean newValue)
  {
    viewChangeInProgress_ = newValue;

    if (viewChangeInProgress_)
    {
      if (logger_.isLoggable(Level.FINE))
        logger_.log(Level.FINE, "Viewchange is in progress. Latest vid="+views_[LATEST].getViewID());
    }
    else
    {
      if (logger_.isLoggable(Level.FINE))
        logger_.log(Level.FINE, "Viewchange is completed. Latest vid="+views_[LATEST].getViewID());
    }
  }

  /**
   * Stop further view changes and disable the locks.
   */
  void  shutdown()
  {
    // A second call does nothing.
    if (terminate_)
      return;

    terminate_ = true;
    
    for (int i=0; i<locks_.length; i++)
      locks_[i].disable();
  }

  /**
   * For each view type, lists the view and its lock; the archive size is repeated for each type.
   */
  public String  toString()
  {
    StringBuffer  buffer = new StringBuffer();
    if (viewChangeInProgress_)
      buffer.append("In progress");
      
    for (int i=0; i<TOTAL_VIEW_TYPE; i++)
    {
      buffer.append("\r\n");
      buffer.append(VIEW_TYPE_NAMES[i]+" View=");
      buffer.append(views_[i]);
      buffer.append("\r\n");
      buffer.append(locks_[i]);
      buffer.append(", archived view size=");
      buffer.append(archivedViews_.size());
    }
    return buffer.toString();
  }
}
