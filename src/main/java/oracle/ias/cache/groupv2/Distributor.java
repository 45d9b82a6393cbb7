/*
 * Runs one node of a group-membership service: it binds listener sockets, finds or elects a
 * coordinator, links to peer distributors, and relays packets between its own clients and the rest
 * of the group. init fixes the start-up order: listeners, public addresses, member ID, discovery
 * list, packet processor, view manager, accepting connections, coordinator discovery or recovery,
 * and then the ViewMonitor. Every outbound packet passes through sendPacketTo, which stamps role
 * flags and appends it to queue 0. dequeue serves the queues and, for queue 1, reorders
 * view-change traffic. A lost connection arrives at disposeConnection and is routed by endpoint
 * type (2 client, 1 distributor, 0 coordinator). The client and distributor tables and the pending
 * add and remove vectors are shared by all these paths and by the view manager.
 */
package oracle.ias.cache.groupv2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * Queues, queue status, prefix, ID and termination state come from ConnectionOwner; this class
 * only fills and drains the queues and keeps the tables that map members to connections.
 */
class Distributor extends ConnectionOwner {

  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.Client";
  
  // Current role of node
  private DistributorRole role_;
  
  // Table of EndPointConnection to client
  // and contains distributor list for finding a distributor based on Address
  private Vector clientEps_, distributorEps_;
  /**
   * distributorsTable_ maps a peer's Address to its endpoint and distributorIDTable_ maps its
   * MemberID to the same endpoint. addDistributor fills both together, and removeDistributorEp
   * removes from both.
   */
  private Hashtable distributorsTable_, distributorIDTable_;  
  /**
   * One Listener per configured listener address. The local port of the first one seeds this
   * node's MemberID, so at least one listener is required.
   */
  private Listener[] listeners_;
  /**
   * Set as the last step of init. waitForInitCompleted polls it under distributorLock_.
   */
  private boolean isInitialized_;
  /**
   * Connection to the current coordinator, retyped to 0 so that its loss is handled as a
   * coordinator loss. It is null while no coordinator is connected, and recoverFrom loops until it
   * is non-null or this node holds the coordinator role.
   */
  private EndPointConnection coordinatorEp_;
  /**
   * Serialises the duplicate check and the insert in addDistributor and addClient. It is also the
   * monitor that waitForInitCompleted waits on.
   */
  private Object distributorLock_;
  private GroupMember parent_;
  /**
   * MemberID of each registered client mapped to its endpoint. Sends look clients up here, so a
   * client that is in the view but has no entry is skipped.
   */
  private Hashtable clientsTable_;
  
  // List of member to be removed from the group
  // Triggered by when one EndPointConnection is terminated.
  private Vector membersToBeRemoved_, membersToBeAdded_, distributorsToBeRemoved_;

  // ViewMonitor for periodic monitoring tasks
  private ViewMonitor vMon_;

  // Leased coordinator algorithm
  private CoordinatorBroadcaster broadcaster_;
  /**
   * Election resolver. Its confirmed nominee address is tried first on each retry round of
   * findOrBecomeCoordinator, before probing the discovery list again.
   */
  private CoordinatorResolver resolver_;
  
  /**
   * Set only at the very end of shutdown, after every connection and thread has been released.
   */
  private boolean terminated_;
  /**
   * Configured discovery addresses without this node's own public addresses, sorted and
   * de-duplicated. It is null when nothing is left.
   */
  private Address[] discoverAddresses_;
  /**
   * Distinct non-zero network ids found in discoverAddresses_. A router probes each one for a
   * coordinator.
   */
  private HashSet networkIds_;

  private Logger logger_ = Logger.getLogger(LOGGER_NAME);
    
  /**
   * "DI" goes to ConnectionOwner, and the role is applied only after every collection exists,
   * because setRole reads role_.
   */
  Distributor(GroupMember parent, Configuration cfg) throws GroupException {
      super(cfg, "DI");
      parent_ = parent;
      distributorLock_ = new Object();          
      clientEps_ = new Vector();
      distributorEps_ = new Vector();
      
      clientsTable_ = new Hashtable();
      distributorsTable_ = new Hashtable();
      distributorIDTable_ = new Hashtable();
      distributorEps_ = new Vector();
      
      membersToBeAdded_ = new Vector();
      membersToBeRemoved_ = new Vector();
      distributorsToBeRemoved_ = new Vector();
      role_ = new DistributorRole();
      
      // Set as router
      if (cfg.isRouter()) {
          // Role bit 1 is the router bit tested by isARouter. It makes findOrBecomeCoordinator
          // probe every discovery network instead of only the primary one.
          setRole(1, true);
      }
  }

  /**
   * This functions setup ports and bind listeners, elect coordinator and
   * initialize with the service.
   * @param recover if true, recovers from the given view instead of joining
   */
  void init(boolean recover,
            View   liveView,
            MemberID srcID,
            SequenceToken ackToken)
  throws GroupException {
      
    // Listeners must exist before identifyMyPublicAddresses, which matches addresses against their
    // server sockets, and before the ID is generated from the first listener's port.
    bindListeners();
    identifyMyPublicAddresses();
    setID(MemberID.generate(listeners_[0].getServerSocket().getLocalPort()));
    // Runs after identifyMyPublicAddresses because it removes the addresses just recorded, so the
    // node never probes itself.
    buildDiscoverList();
    
    // Use old ack sequence
    if (recover && ackToken != null) {
      // Only a recovering node reuses the previous acknowledgement sequence. A joining node keeps
      // whatever token it already has.
      try {
        setSequenceToken(ackToken);
      } catch (CloneNotSupportedException cne) {
        throw new GroupException("Unable to restore sequence token", cne);  
      }
    }
    
    // Start up services
    packetProcessor_ = PacketProcessorFactory.createAPacketProcessorOf(this);
    // The packet processor and view manager are created before any coordinator contact, because
    // connectToCoordinator installs the view it receives into the view manager.
    packetProcessor_.start();
    createViewManager();
    startAcceptingRequest();

    // Join, Find or become coordinators
    if (recover) {
      // Recovery rebuilds membership from liveView on behalf of srcID. A normal start searches for
      // a coordinator, or wins an election, on its first attempt.
      recoverFrom(liveView, srcID);
    } else {
      findOrBecomeCoordinator(true);
    }

    // Start up heartbeat tasks
    vMon_ = new ViewMonitor(this);
    // The monitor starts only after a coordinator is known, since its periodic checks compare
    // connections against the current view.
    vMon_.start();
    
    // A node that already won the election skips this step. Otherwise the configuration can make
    // it take over as a dedicated coordinator through setAsDedicatedCoordinator.
    if (!isACoordinator()) {
        // Set as dedicated coordinator if enabled
        if (getConfig().isDedicatedCoordinator()) {
            setAsDedicatedCoordinator();
        }
    }
    
    // From here on, waitForInitCompleted stops waiting.
    isInitialized_ = true;
  }

  /**
   * Only builds the Listener objects; startAcceptingRequest starts them later. A null address
   * array is rejected, and each listener gets the configured backlog.
   */
  private void bindListeners() throws GroupException {
      Address[] las = getConfig().getListenerAddresses();
      if (las == null) {
          throw new GroupException("No listener defined");
      }
      listeners_ = new Listener[las.length];
      for (int i = 0; i < las.length; i++) {
          listeners_[i] = new Listener(las[i], getConfig().getBacklog(), this);
      }
  }

  /**
   * Identify which network interface of this server is part of the discovery list.
   * @throws GroupException 
   */
  private void identifyMyPublicAddresses() throws GroupException
  {
      // Any discovery address served by one of this node's listener sockets is recorded as a
      // public address. buildDiscoverList later drops those addresses.
      Vector v = getConfig().getDiscoverAddresses();
      for (int i = 0; i < v.size(); i++) {
          Address a = (Address) v.elementAt(i);
          if  (amIListeningAt(a))
              addPublicAddress(a);
      }
  }

  /**
   * Phase 1 of leader election: find or become the coordinator.
   * 
   * Looks for a coordinator using the discovery list. If none is found, the
   * coordinator election is run. Gives up after getMaxSystemInitRetry() attempts.
   * @param recovering true while joining the group, false when replacing a lost coordinator.
   */
  private void findOrBecomeCoordinator(boolean recovering)
  throws GroupException {    
    // The counter is incremented inside the loop test, so with a retry limit of 3 the body runs
    // three times and count finishes at 4. With a limit of 0 the body never runs, and count is 1
    // when the limit check below throws. Any successful path returns before that check.
    int count = 0;
    Address connectAddress = null;
    
    // Keeps looking until reaching the max number of init retries
    for (count = 0; count++ < getConfig().getMaxSystemInitRetry();) {
      // A non-router first tries the resolver's confirmed nominee from an earlier round, then
      // probes the primary network. The null check on discoverAddresses_ protects
      // getPrimaryNetworkID from an empty list.
      if (!isARouter()) {
        if (resolver_ != null) {
          connectAddress = resolver_.getConfirmedNormineeAddress();
        }
        if (connectAddress == null && discoverAddresses_ != null) {
          connectAddress = discoverCoordinator(getPrimaryNetworkID());
        }
        if (connectAddress != null) {
          connectToCoordinator(connectAddress);
          return;
        }
      } else {
        // A router probes each discovery network, connects to every coordinator it finds, and
        // keeps a clone of the view that came back. If the discovery list was empty, networkIds_
        // is empty as well, no view is collected, and the node falls through to the election.
        Iterator nit = networkIds_.iterator();
        Vector views = new Vector();
        View[] vs = new View[networkIds_.size()];
        int totalViews = 0;
        while (nit.hasNext()) {
          connectAddress = discoverCoordinator(((Integer) nit.next())
                                        .intValue());
          if (connectAddress != null) {
            connectToCoordinator(connectAddress);
            try {
              views.addElement(getViewManager().getCurrentView().clone());
            } catch (CloneNotSupportedException cne) {
              // Ignore this error
            }
          }
        }
        // Exactly one collected view makes this node the dedicated coordinator of that group. Two
        // or more views are merged under this node. Zero views fall through to the election below.
        totalViews = views.size();
        vs = new View[totalViews];
        views.toArray(vs);
        if (totalViews == 1) {
          // detected a single view mode
          setAsDedicatedCoordinator();
          return;
        } else if (totalViews > 1) {
          mergeView(vs);
          return;
        }
      }
      
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.INFO, "Unable to locate the coordinator");
      }
      
      // beACoordinator returns false only after it has created a resolver, so resolver_ is never
      // null on the else branch. With no confirmed nominee the node waits a full resolution
      // timeout; otherwise it waits the resolution interval, and the next round connects to that
      // nominee.
      if (beACoordinator(recovering)) {
        return;
      } else {
        
        // Stays in election mode, waits for the resolver to complete.
        try {
          if (resolver_.getConfirmedNormineeAddress() == null) {
            Thread.sleep(getConfig().getResolutionTimeout());
          } else {
            Thread.sleep(getConfig().getResolutionInterval());          
          }
        } catch (InterruptedException ie) {
        }
      }
    }
    
    // Reached only when every round failed, because each success returns. count is one more than
    // the number of rounds, as traced at the loop.
    if (count >= getConfig().getMaxSystemInitRetry())
    {
      if (logger_.isLoggable(Level.SEVERE)){
        logger_.log(Level.SEVERE,
          new StringBuffer().append("Unable to find or become a group coordinator after reaching retry limit:")
          .append(count).toString());
      }
      throw new GcommException(GcommException.INITRETRY); 
    }
  }
  
  /**
   * Locate the coordinator using a list of known address. 
   * @return The address of another node that can be used as coordinator
   * @throws GroupException 
   */
  private Address discoverCoordinator(int networkId) throws GroupException
  {
    // Sends one type 4 probe per discovery address on the given network. Each probe runs on its
    // own Sender thread and carries this node's address on that network. The first acceptable
    // reply wins.
    Address[] ads = getDiscoverList();
    Address a = null, ca = null;
    Packet req, reply;
    
    if (ads == null || ads.length < 1) {
      return null;
    }

    // The probe is built before the address filter, so getMyAddressOn is called even when no
    // discovery address belongs to this network.
    req = new Packet(4, getID());
    req.setBlockReceiver();
    ca = getMyAddressOn(networkId);
    req.setData(ca.toBytes());
    Hashtable senders = new Hashtable(ads.length);
    Vector completed    = new Vector(ads.length);

    /* Run multiple probes in one round */
    for (int i = 0; i < ads.length; i++) {
      // Addresses on other networks are skipped, so a network with no discovery addresses starts
      // no sender and the method returns null.
      if (ads[i].getNetworkId() != networkId) {
        continue;
      }
      Sender sender = new Sender(this, ads[i], req, getConfig().getConnectTimeout(), completed, senders, i, false, 0);
      senders.put(ads[i], sender);
      sender.start();
    }

    // Loop for first Completed reply
    while (senders.size() > 0 || completed.size() > 0) {

      // Parse replies
      while (completed.size() > 0) {
        Sender s  = (Sender) completed.firstElement();
        completed.removeElement(s);
        reply = s.getReply();
        
        // A reply is accepted only if it exists, lacks flag 5 and carries data. The data is parsed
        // as the coordinator's address. Rejected replies are dropped, and waiting continues for
        // the other senders.
        if (reply != null && !reply.getFlag().contains(5) && reply.getData() != null) {
          // Found coordinator
          ca = Address.parse(reply.getData());
          if (logger_.isLoggable(Level.INFO)) {
            logger_.log(Level.INFO, new StringBuffer()
              .append("Found coordinator at ").append(ca).toString());
          }

          // Stop other senders
          synchronized (senders) {
            // The first accepted answer ends the search, so every sender still registered is told
            // to stop before returning.
            if (senders.size() > 0) {
              for (Enumeration en = senders.keys(); en.hasMoreElements(); ) {
                Sender rs = (Sender) senders.get(en.nextElement());
                if (rs != null) {
                  rs.shutdown();
                }
              }
            }
          }

          return ca;
        }
      }

      // Waiting for incoming replies, if no other reply kind
      synchronized (completed) {
        try {
          completed.wait(50);
        } catch (InterruptedException ie) {
        }
      }
    }
    // a is never assigned, so the method returns null when no sender produced an acceptable reply.
    return a;
  }

  /**
   * Build a working list of known address from the known list and the list of 
   * addresses associated with this node.
   */
  private void buildDiscoverList()
  {
    // networkIds_ is reset first, so it is an empty set rather than null even when the method
    // returns early. The configuration vector is cloned so that removing own addresses leaves the
    // configuration unchanged.
    networkIds_ = new HashSet();
    Vector v = (Vector) getConfig().getDiscoverAddresses().clone();
    if (v == null || v.size() < 1) {
      discoverAddresses_ = null;
      return;
    }
    
    Address[] ignores = getMyPublicAddresses();
    for (int i = 0; i < ignores.length; i++) {
      v.removeElement(ignores[i]);
    }
    if (v.size() == 0) {
      discoverAddresses_ = null;
      return;
    }

    // Sort it based on natural order
    TreeSet set = new TreeSet(v);
    discoverAddresses_ = new Address[set.size()];
    set.toArray(discoverAddresses_);
    // Network id 0 is excluded. For example, addresses on networks 0, 1, 1 and 2 give networkIds_
    // = {1, 2}.
    for (int i = 0; i < discoverAddresses_.length; i++) {
      int netId = discoverAddresses_[i].getNetworkId();
      if (netId != 0) {
        networkIds_.add(new Integer(netId));
      }
    }
    
    return;
  }

  private Address[] getDiscoverList()
  {
    return discoverAddresses_;
  }
  
  private int getTotalDiscoverNetwork()
  {
    return networkIds_.size();
  }
  
  /**
   * Reads the first sorted address, so callers must ensure discoverAddresses_ is non-null first,
   * as findOrBecomeCoordinator does.
   */
  private int getPrimaryNetworkID()
  {
    return discoverAddresses_[0].getNetworkId();
  }
  
  /**
   * True as soon as any listener's server socket answers to the address; every listener is
   * checked.
   */
  private boolean amIListeningAt(Address a)
  {
    boolean yes = false;

    for (int i = 0; i < listeners_.length; i++) {
      if (a.isListenedBy(listeners_[i].getServerSocket())) {
        yes = true;
        break;
      }
    }
    return yes;
  }

  /** Connect to the coordinator, send a registration request. */
  private void connectToCoordinator(Address addr) throws GroupException {
    // If connect returns null after its retries, the send below fails inside the try. The catch
    // finds no endpoint to close and throws a REGISTRATION error.
    Packet pack, reply;
    long begin = System.currentTimeMillis();
    
    // Connect to coordinator
    coordinatorEp_ = connect(addr, getConfig().getConnectTimeout(), getConfig().getConnectRetry());

    // Send registration
    pack = new Packet(12, getID());
    pack.getFlag().setAsDistributor();
    RegistrationInfo info = RegistrationInfo.wrap(null,
                                                  getID(),
                                                  getMyAddressOn(addr.getNetworkId()),
                                                  false,
                                                  getVMId(),
                                                  getConfig().getCacheName(),
                                                  null);
    pack.setData(info.toBytes());
    pack.setBlockReceiver();
    try {
      coordinatorEp_.send(pack);

      /* Receive */
      do {
        // Reads packets until one of type 1 arrives or the connect timeout has elapsed since the
        // method began. Any other packet is logged and skipped.
        reply = coordinatorEp_.read();
        if (reply.getType() == 1) {
          // The reply's origin identifies the coordinator. The endpoint is retyped to 0 and
          // registered before its reader starts, so incoming traffic already finds it in the
          // tables.
          MemberID mid = MemberID.parse(reply.getOrigin());
          coordinatorEp_.setType(0);
          addDistributor(addr, mid, coordinatorEp_);
          if (logger_.isLoggable(Level.INFO)) {
            logger_.log(Level.INFO,
                        new StringBuffer()
                        .append("Connected to coordinator ")
                        .append(mid).toString());
          }
          coordinatorEp_.start();

          // Update view ID and anchor address on the coordinator
          View nv = View.parse(reply.getData());
          getViewManager().addView(nv);
          getViewManager().updateToLatest(true);
          
          // Connect to distributors since can be at different network.
          asynclinkToOtherDistributors(nv.getDistributorAddresses(addr.getNetworkId()));
          return;
        }

        if (logger_.isLoggable(Level.FINE)){
          logger_.log(Level.FINE, new StringBuffer()
            .append("Expect reply of ").append(pack)
            .append(", got ")
            .append(reply.toString(true))
            .toString());
        }

      } while ((System.currentTimeMillis() - begin) <= getConfig().getConnectTimeout());

      // No reply 
      coordinatorEp_.close();
      coordinatorEp_ = null;
      // This throw is caught by the handler below and wrapped again. The endpoint is already null
      // there, so it is not closed twice.
      throw new GcommException(GcommException.REGISTRATION);
    } catch (Exception e) {
      if (coordinatorEp_ != null) {
        coordinatorEp_.close();
        coordinatorEp_ = null;
      }
      throw new GcommException(GcommException.REGISTRATION, e);
    }
  }

  /**
   * Connect to a remote distributor.
   */
  EndPointConnection connect(Address toAddr, int openTimeout, int connectRetry) {

    // Makes connectRetry + 1 attempts: for connectRetry 2, i takes the values 1, 2 and 3. It
    // sleeps the retry delay only after the first two failures. It returns null when every attempt
    // fails.
    String host = toAddr.getHostName();
    int port = toAddr.getPort();
    Socket s = null;
    EndPointConnection elb = null;
    InetSocketAddress isa;
    for (int i = 0; elb == null && i++ <= connectRetry;) {
      try {
        
        // Create socket to the remote address
        if (getConfig().isSSLEnabled()) {
          // SSL sockets come from the SSL manager when enabled. Both kinds use the open timeout
          // for connecting and as the read timeout.
          s = getSSLManager().createSSLSocket();
        } else {
          s = new Socket();
        }
        isa = new InetSocketAddress(host, port);
        s.connect(isa, openTimeout);
        s.setSoTimeout(openTimeout);
        
        if (logger_.isLoggable(Level.FINE)){
          logger_.log(Level.FINE, new StringBuffer()
            .append("Connected to distributor at ")
            .append(isa).toString());
        }
        
        // New connections start as type 1 (distributor) and know their remote address, which
        // removeDistributorEp later requires.
        elb = new EndPointConnection(super.getEpThreadGroup(), s, toAddr.getNetworkId(), this);
        elb.setType(1);
        elb.setRemoteAddress(toAddr);
      } catch (Exception e) {
        if (s != null) {
          try {
            s.close();
          } catch (IOException ioe) {
          }
        }
        if (logger_.isLoggable(Level.FINE)){
          logger_.log(Level.FINE, new StringBuffer()
            .append("Unable to connect to ")
            .append(toAddr).append(", retry=")
            .append(i).append(" ").append(e).toString());
        }
      }
      // No sleep follows the final attempt, so a fully failed connect returns right after the last
      // error.
      if (elb == null && i <= connectRetry) {
        try {
          Thread.sleep(getConfig().getConnectRetryDelay());
        } catch (InterruptedException ie) {
        }
      }
    }
    return elb;
  }

  /**
   * Asynchronously connects to the distributors.
   * @throws GroupException 
   */
  void asynclinkToOtherDistributors(Address[] addrs)
  throws GroupException {
    // A null or empty list is a no-op. Otherwise every address is assumed to be on the network of
    // the first one, and that network's local address is what the type 8 link request carries.
    if (addrs == null || addrs.length < 1) {
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "No other distributors to be linked"); 
      }
      return;
    }

    final int domain = addrs[0].getNetworkId();
    Packet pack, reply;
    pack = new Packet(8, getID());
    pack.setData(getMyAddressOn(domain).toBytes());
    pack.setBlockReceiver();

    Hashtable senders  = new Hashtable(addrs.length);
    Vector    completed = new Vector(addrs.length);

    /* Run multiple connections in one round */
    for (int i = 0; i < addrs.length; i++) {

      // skip self, one that already connected to
      if (addrs[i].equals(getMyAddressOn(domain)) || distributorsTable_.containsKey(addrs[i])) {
        continue;
      }
      // Unlike the discovery probe, these senders link to distributors and retry with the
      // configured count; the endpoint each one opened is read back from the sender.
      Sender sender = new Sender(this,
                                 addrs[i],
                                 pack,
                                 getConfig().getConnectTimeout(),
                                 completed,
                                 senders,
                                 i,
                                 true, // Links to Distributors
                                 getConfig().getConnectRetry());
      senders.put(addrs[i], sender);
      sender.start();
    } // End of multiple send loop

    // Loop for replies, one by one 
    while (senders.size() > 0 || completed.size() > 0) {
      while (completed.size() > 0) {

        // Parse replies
        Sender s  = (Sender) completed.firstElement();
        completed.removeElement(s);
        reply = s.getReply();
        if (reply != null) {
          EndPointConnection ps = s.getEndPoint();

          // Processed returned packets
          if (reply.getType() == 8
              || reply.isAReply()) {

            // Setup the linked connected
            if (reply.getFlag().contains(5)) {
              ps.setTightlyBound(false);
              ps.close();
            } else {
              MemberID did = MemberID.parse(reply.getOrigin());
              try {
                // A duplicate member ID leaves the endpoint unregistered and unstarted. Otherwise
                // the endpoint is registered, and it is started only after any coordinator
                // handling.
                if (!addDistributor(s.getDestination(), did, ps)) {
                  if (logger_.isLoggable(Level.SEVERE)) {
                    logger_.log(Level.SEVERE,
                                new StringBuffer()
                            .append("Unhandled duplicated EndPoint ")
                            .append(ps).toString());
                  }
                  continue;
                }
                // A reply carrying flag 3 makes this endpoint the coordinator connection, retyped
                // to 0 by setCoordinatorEp.
                if (reply.getFlag().contains(3)) {
                  setCoordinatorEp(ps);
                  if (logger_.isLoggable(Level.INFO)) {
                    logger_.log(Level.INFO,
                                new StringBuffer()
                                .append("Connected to coordinator ")
                                .append(did).toString());
                  }
                } else if (logger_.isLoggable(Level.INFO)) {
                  logger_.log(Level.INFO,
                              new StringBuffer().append("Connected to distributor ")
                              .append(did).toString());
                }
                ps.start();
              } catch (IOException ioe) {
                if (logger_.isLoggable(Level.SEVERE)) {
                  logger_.log(Level.SEVERE, "Unable to add distributor", ioe);
                }
              }
            }
          } else if (logger_.isLoggable(Level.SEVERE)) {
            logger_.log(Level.SEVERE, new StringBuffer().append("Expect reply of ")
              .append(pack).append(", got ").append(reply).toString());
          }
        }
      }

      // Waits new reply, if no other reply kind
      synchronized (completed) {
        try {
          completed.wait(50);
        } catch (InterruptedException ie) {
        }
      }
    }
    return;
  }

  /////////////////////////////////////////////////////////////////
  // Coordinator Leased Election
  /////////////////////////////////////////////////////////////////
  /**
   * Do the leader election: Phase 2 of lease coordinator
   * @param recovering true while joining the group, false when replacing a lost coordinator.
   */
  private boolean beACoordinator(boolean recovering) 
  throws GroupException 
  {
          
    // Returns true at once if this node already holds the coordinator role. With no discovery list
    // there is nobody to compete with, so the node takes the role directly. When replacing a lost
    // coordinator, the view manager is also told to replace the coordinator, with the flag false.
    boolean wonElection = false;
    Address[] distributorAddresses = getDiscoverList();
    
    // If already the coordianator.
    if (isACoordinator()) {
      return true;
    } else if (distributorAddresses == null) {
      // No other distributor addres to discover
      setRole(0, true);
      if (!recovering) {
          replaceCoordinator(false);
      }
      return true;
    }
    
    // Release previous thread
    if (broadcaster_ != null) {
        broadcaster_.shutdown();
    }
    if (resolver_ != null) {
        resolver_.shutdown();
    }

    // Start coordinator election by getting a nominee      
    if (getConfig().isUseMulticastResolution()) {
      // Resolving thread
      broadcaster_ = new CoordinatorBroadcaster(this, false, false);
      resolver_ = new CoordinatorResolver(this,
                                          broadcaster_.getMulticastSocket(),
                                          !recovering,
                                          getConfig().getResolutionTimeout(),
                                          distributorAddresses.length);
      
      
    } else {
      // Setup a broadcaster thread
      broadcaster_ = new CoordinatorBroadcaster(this,
                                                distributorAddresses,
                                                false, !recovering);
      
      // Resolving thread
      int totalDistributors = 0;
      // In unicast mode a joining node expects every discovery address to take part. A node
      // replacing a lost coordinator counts only the distributors it is linked to.
      if (recovering) {
        totalDistributors = distributorAddresses.length;
      }
      else {
        totalDistributors = distributorIDTable_.size();
      }
      resolver_ = new CoordinatorResolver(this,
                                          !recovering,
                                          getConfig().getResolutionTimeout(),
                                          totalDistributors);
    }
    broadcaster_.start();
    resolver_.start();
    long bt = System.currentTimeMillis();
    
    // Now just wait for the completion of the process.
    try {
      // Blocks until the resolver finishes. An interrupt ends the wait early, and the result is
      // read from the resolver anyway.
      resolver_.join();
    } catch (InterruptedException ie) {
    }

    // The winner updates the view first if it is replacing a coordinator, then takes role bit 0
    // and broadcasts its confirmation. It lets the broadcaster run for twice the resolution
    // timeout; the 2L keeps that product in long arithmetic, so for 3000 ms it waits 6000 ms.
    if (resolver_.canBeCoordinator()) {
      if (!recovering) {
          replaceCoordinator(true);
      }
      setRole(0, true);

      // Thread for broadcasting promotion 
      broadcaster_.confirmNominee();
      if (!recovering) {
          broadcaster_.setToConnectedMembersOnly(false);
      }
      
      // Release any other process
      resolver_.shutdown();
      broadcaster_.shutdown(getConfig().getResolutionTimeout() * 2L);
      wonElection = true;
      if (logger_.isLoggable(Level.INFO)){
        logger_.log(Level.INFO, "Won coordinator election");
      }
    } else {
      resolver_.shutdown();
      broadcaster_.shutdown();
      if (logger_.isLoggable(Level.INFO)){
        logger_.log(Level.INFO, "Lost coordinator election");
      }
    }
    
    return wonElection;
  }

  /**
   * Failures are logged and swallowed, so an election or promotion continues even if the view
   * manager refuses the change.
   */
  private void replaceCoordinator(boolean isCoordinator)
  {
      try {
          getViewManager().replaceCoordinator(getID(), isCoordinator);
      } catch (Exception e) {
          logger_.log(Level.SEVERE, "Unable to replace current coordinator", e);
      }
  }

  /**
   * Phase 3 of leader election: perform recovery if necessary.
   * 
   * @param liveView view used in recovery
   * @param sourceMemberID id of the distributor to be recovered
   */
  private void recoverFrom(View liveView, MemberID sourceMemberID)
  throws GroupException {
    // A view with a single distributor is taken over at once with a broadcast. Otherwise the node
    // reconnects to the view's coordinator, or takes part in elections, and then asks the
    // coordinator to recover it.
    if (logger_.isLoggable(Level.INFO)){
      logger_.log(Level.INFO, new StringBuffer()
        .append("Recover from view ID=").append(liveView.getViewID()).toString());
    }
    if (liveView.getDistributorAddresses().length == 1) {
      promoteToCoordinator(liveView, true, sourceMemberID);
      return;
    }

    // Try to contact coordinator, if present
    Address coordinator = liveView.getCoordinatorAddress();
    try {
      if (coordinator != null) {
        if (!getMyAddressOn(1).equals(coordinator)) {
          connectToCoordinator(coordinator);          
        }
      }
    } catch (GroupException lr) {
    
    }
    
    // Keep resolving until connected to a coordinator or being the coordinator
    while (coordinatorEp_ == null && !isACoordinator()) {
      findOrBecomeCoordinator(true);
    }

    if (isACoordinator()) {
      promoteToCoordinator(liveView, false, sourceMemberID);
      return;
    }

    /* Ask to coordinator to recovery source */
    Packet pk = new Packet(15, getID());
    pk.setData(getMyAddressOn(1).toBytes());
    pk.setBlockReceiver();
    boolean forwarded = false;
    boolean recovered = false;
    MemberID currentCoordinator = getViewManager().getCurrentView().getCoordinatorID();
    while (!recovered && !isTerminating()) {
      try {
        if (!forwarded) {
          forwardToCoordinator(pk);
          forwarded = true;
        }
        // check if it has been recovered
        View ch = getViewManager().getCurrentView();
        if (ch.contains(getID())) {
          recovered = true;
        } else {
          MemberID id = ch.getCoordinatorID();
          if (!currentCoordinator.equals(id)) {
            currentCoordinator = id;            
            forwarded = false;
          }
        }
      } catch (Exception e) {
        logger_.log(Level.SEVERE, "Unable to ask coordinator to recover the distributor", e);
      }

      // Polls once per resolution timeout. An interrupt abandons recovery without an error.
      try {
        Thread.sleep(getConfig().getResolutionTimeout());
      } catch (InterruptedException se) {
        return;
      }
    }
    return;
  }

  /**
   * Builds the new view from base, putting this node in place of srcID's distributor. It installs
   * a fresh view manager and takes role bit 0. When broadcast is true, a new broadcaster announces
   * the promotion for up to twice the resolution timeout.
   */
  private void promoteToCoordinator(View base,
                                    boolean       broadcast,
                                    MemberID      srcID)
  throws GroupException 
  {
    logger_.log(Level.INFO, "Promoting to coordinator");

    // Exclude the one which requested for recovery
    // Associates the local distributor with all remaining different clients
    View viewToAdd = View.replaceDistributorFrom(base, srcID, getID());
    viewToAdd.setCoordinator(getID());
    createViewManager(viewToAdd);
    setRole(0, true);

    if (broadcast) {
      Address[] ads = getDiscoverList();
      if (ads != null) {
        if (broadcaster_ != null) {
          broadcaster_.shutdown();
        }
        broadcaster_ = new CoordinatorBroadcaster(this, ads, true, false);
        broadcaster_.start();
        broadcaster_.shutdown(getConfig().getResolutionTimeout() * 2L);
      }
    }
  }

  /**
   * Shutdown the distributor and all threads associated with it.
   * 
   * @param cd if true, notify clients
   */
  synchronized void shutdown(boolean cd) throws GroupException {

    // Stops election threads and listeners first so that no new work arrives. It then drains
    // queues 1 and 0, each for up to the disconnect timeout, before the packet processor is
    // stopped.
    if (logger_.isLoggable(Level.INFO)){
      logger_.log(Level.INFO, new StringBuffer()
        .append("Shutting down ").append(role_)
        .toString());
    }

    if (resolver_ != null) {
      resolver_.shutdown();
    }
    if (broadcaster_ != null) {
      broadcaster_.shutdown();
    }
    
    for (int i = 0; i < listeners_.length; i++) {
      if (listeners_[i] != null) {
        listeners_[i].shutdown();
      }
    }
    super.shutdown();

    markAsClosing(clientEps_, null);
    markAsClosing(distributorEps_, null);

    // Wait till queue is empty
    waitForEmptyQueue(1, getConfig().getDisconnectTimeout());
    waitForEmptyQueue(0, getConfig().getDisconnectTimeout());

    // Informs all connected clients about any planned shutdown
    if (cd) {
      Packet pack = new Packet(2, getID());
      pack.setBlockReceiver();
      pack.setData(getID().toBytes());
      synchronized (clientEps_) {
        for (int i = 0; i < clientEps_.size(); i++) {
          EndPointConnection ep = (EndPointConnection) clientEps_.elementAt(i);
          try {
            if (ep != null) {
              sendPacketTo(ep, pack);
            }
          } catch (Exception e) {
            // Ignore if no one is listening
          }
        }
      }
    }

    // The processor is given up to the disconnect timeout to finish. An interrupt is only logged,
    // and shutdown continues.
    try {
      if (packetProcessor_ != null) {
        packetProcessor_.shutdown();
        packetProcessor_.join(getConfig().getDisconnectTimeout());
      }
    } catch (InterruptedException ie) {
      logger_.log(Level.WARNING, "PacketProcessor shutdown is interrupted:", ie);
    }
    
    if (clientEps_ != null) {
      close(clientEps_,  null);
    }
    if (clientsTable_ != null) {
      clientsTable_.clear();
    }
    
    // The coordinator endpoint is excluded from the bulk close of distributor endpoints and is
    // closed on its own just below.
    if (distributorEps_ != null) {
      close(distributorEps_, coordinatorEp_);
    }
    if (distributorsTable_ != null) {
      distributorsTable_.clear();
    }
    
    if (coordinatorEp_ != null) {
      coordinatorEp_.close();
      coordinatorEp_ = null;
    }

    // Clear membership related objects
    membersToBeAdded_.clear();
    
    if (vMon_ != null) {
      vMon_.shutdown();
    }
    super.cleanup();    
    terminated_ = true;
  }

  /* Adds an distributor while checking for duplicates */
boolean addDistributor(Address adr,
                                  MemberID id,
                                  EndPointConnection ep)
  throws GroupException, IOException {
    synchronized (distributorLock_) {
      if (distributorIDTable_.containsKey(id)) {
        if (logger_.isLoggable(Level.SEVERE)) {
          logger_.log(Level.SEVERE,
                      new StringBuffer().append("Encountered duplicated distributor ")
                      .append(id).toString());
        }
        return false;
      }
      // To be not reused
      ep.setTightlyBound(true);
      ep.setRemoteMemberID(id);
      ep.setRemoteAddress(adr);
      ep.setNetworkId(adr.getNetworkId());

      // Record the new EndPoint
      distributorEps_.addElement(ep);
      distributorsTable_.put(adr, ep);
      distributorIDTable_.put(id, ep);
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST,
                    new StringBuffer()
                    .append("Add EndPoint ").append(EndPointConnection.TYPE[ep.getType()])
                    .append(" ").append(id)
                    .toString());
      }

    } // sync
    return true;
  }

  /**
   * A duplicate client ID is logged and ignored. The contains check keeps a single entry per
   * endpoint in clientEps_ even if it was listed earlier.
   */
  void addClient(MemberID id,
                 EndPointConnection ep) throws GroupException {
    synchronized (distributorLock_) {
      if (clientsTable_.containsKey(id)) {
        if (logger_.isLoggable(Level.SEVERE)) {
          logger_.log(Level.SEVERE, new StringBuffer()
            .append("Encountered duplicated client ")
            .append(id).toString());
        }
        return;
      }

      // To be not reused
      ep.setTightlyBound(true);
      ep.setRemoteMemberID(id);

      // Record the new EndPoint
      clientsTable_.put(id, ep);
      if (!clientEps_.contains(ep)) {        
        clientEps_.addElement(ep);
      }
      if (logger_.isLoggable(Level.FINE)) {
        logger_.log(Level.FINE,
          new StringBuffer().append("Add client ").append(id).toString());
      }
    }
  }

  /** Sends a message to a client. */
  void sendToClient(byte[] to, Packet msg)
  throws IOException, GroupException {
    
    // The destination bytes are parsed as a MemberID. A client with no connection is logged at
    // SEVERE, and nothing is sent.
    EndPointConnection ep = (EndPointConnection) clientsTable_.get(MemberID.parse(to));
    if (ep != null) {
      sendPacketTo(ep, msg);
    } else if (logger_.isLoggable(Level.SEVERE)) {
      logger_.log(Level.SEVERE, new StringBuffer()
        .append("No connection to client: ")
        .append(MemberID.parse(to)).toString());
    }
  }

  /** Forward request to coordinator for distribution to the rest of the group */
  long forwardToCoordinator(Packet msg) throws GroupException, IOException {
    if (logger_.isLoggable(Level.FINEST)) {
      logger_.log(Level.FINEST,
                  new StringBuffer().append("Forward to coordinator ")
                  .append(msg).toString());
    }
    // The return value is the packet's sequence read after queuing, so callers can match a later
    // acknowledgement.
    sendPacketTo(coordinatorEp_, msg);
    return msg.getSequence();
  }

  /**
   * Clients attached to this distributor are served first, then the other distributors; each group
   * has its own exclusion set.
   */
  void sendTo(View view,
              Packet msg, HashSet localExcludes, HashSet distributorExcludes)
  throws IOException, GroupException, CloneNotSupportedException {

    if (logger_.isLoggable(Level.FINER)) {
      logger_.log(Level.FINER,
                  new StringBuffer()
                  .append("Forward ").append(msg)
                  .append(" to Vid:").append(view.getViewID())
                  .toString());
    }
    
    // To clients
    sendToClients(msg, view, localExcludes);
    sendToDistributors(msg, view, distributorExcludes);
  }

  void sendToClients(Packet msg, View view, HashSet excludes)
  throws GroupException {

    // Directly send to clients
    MemberID[] allClients = view.getAllMembersOf(getID());

    if (allClients == null) {
      if (logger_.isLoggable(Level.FINE)) {
        logger_.log(Level.FINE, new StringBuffer()
          .append("No clients for ").append(getID())
          .toString());
      }
      return;
    }
    synchronized (clientsTable_) {
      for (int i = 0; i < allClients.length; i++) {
        if (excludes != null && excludes.contains(allClients[i])) {
          continue;
        }

        EndPointConnection ep = (EndPointConnection) clientsTable_.get(allClients[i]);
        if (ep != null) {
          // A failure for one client is logged so the remaining clients still receive the packet.
          try {
            sendPacketTo(ep, msg);
          } catch (IOException ie) {
            if (logger_.isLoggable(Level.WARNING)) {
              logger_.log(Level.WARNING, new StringBuffer()
                .append("Unable to send ").append(msg)
                .toString());
            }
          }
        } // NOt connected yet.

      } // END of client send loop
    } // End of sync block
  }

  void sendToClient(MemberID clientID, Packet msg)
  throws GroupException {

    synchronized (clientsTable_) {
      EndPointConnection ep = (EndPointConnection) clientsTable_.get(clientID);
      if (ep != null) {
        try {
          sendPacketTo(ep, msg);
        } catch (IOException ie) {
          if (logger_.isLoggable(Level.WARNING)) {
            logger_.log(Level.WARNING, new StringBuffer()
              .append("Unable to send ").append(msg)
              .toString());
          }
        }
      } 
    } // End of sync block
  }

  void sendToDistributors(Packet msg,
                          View view,
                          HashSet excludes)
  throws GroupException {

    // Send to a list of other distributors which are part of the view
    // excluding the itself
    MemberID[] dids = view.getDistributorIDs();
    synchronized (distributorIDTable_) {
      for (int i = 0; i < dids.length; i++) {

        // To self
        if (getID().equals(dids[i])) {
          continue;
        }
        if (excludes != null && excludes.contains(dids[i])) {
          continue;
        }

        EndPointConnection ep = (EndPointConnection)
          distributorIDTable_.get(dids[i]);
        if (ep != null) {
          try {
            sendPacketTo(ep, msg);
          } catch (IOException ie) {
            if (logger_.isLoggable(Level.WARNING)) {
              logger_.log(Level.WARNING,
                          new StringBuffer()
                          .append("Unable to send ").append(msg)
                          .toString());
            }
          }
        }
      } // END of distributor send loop
    } // End of sync block
  }

  void sendToDistributor(MemberID distributorID, Packet msg)
  throws GroupException {

    synchronized (distributorIDTable_) {
      EndPointConnection ep
        = (EndPointConnection) distributorIDTable_.get(distributorID);
      if (ep != null) {
        try {
          sendPacketTo(ep, msg);
        } catch (IOException ie) {
          if (logger_.isLoggable(Level.WARNING)) {
            logger_.log(Level.WARNING,
                        new StringBuffer()
                        .append("Unable to send ").append(msg)
                        .toString());
          }
        }
      }
    } // End of sync block
  }

  /**
   * Sends to every linked distributor regardless of any view and returns how many packets were
   * queued. For example, three table entries with one being this node's own ID give at most 2.
   * Queued does not mean delivered, since sendPacketTo only enqueues.
   */
  int sendToDistributors(Packet msg) {
    int count = 0;
    // Send to a list of other distributors which are part of the view
    // excluding the itself
    synchronized (distributorIDTable_) {
      if (distributorIDTable_.size() <= 0) {
        return count;
      }
      for (Enumeration en = distributorIDTable_.keys();
           en.hasMoreElements(); ) {

        Object ob = en.nextElement();
        // To self
        if (getID().equals(ob)) {
          continue;
        }

        EndPointConnection ep = (EndPointConnection)
          distributorIDTable_.get(ob);
        if (ep != null) {
          try {
            sendPacketTo(ep, msg);
            count++;
          } catch (Exception ie) {
            if (logger_.isLoggable(Level.WARNING)) {
              logger_.log(Level.WARNING,
                          new StringBuffer()
                          .append("Unable to send ").append(msg)    
                          .toString());
            }
          }
        }
      } // END of distributor send loop
    } // End of sync block
    return count;
  }

  /** Reply the sender directly */
  void replyToSender(EndPointConnection sepc,
                    Packet msg) throws GroupException, IOException {

    // Rewrites msg in place: the destination becomes the old origin, the origin becomes this node,
    // and the packet is marked as a reply whose ack equals its own sequence.
    if (logger_.isLoggable(Level.FINEST)) {
      logger_.log(Level.FINEST,
                  new StringBuffer().append("Reply to sender directly ")
                  .append(msg).toString());
    }

    // Prepare and check for deliveries result
    msg.setDestination(msg.getOrigin());
    msg.setOrigin(getID());
    msg.setAsReply();
    msg.setAck(msg.getSequence());
    sendPacketTo(sepc, msg);
  }

  /**
   * Null slots are skipped, and a failure on one endpoint is logged without stopping the rest.
   */
  void sendPacketTo(EndPointConnection eps[], Packet msg, boolean displaySendingError) {
    for (int i = 0; i < eps.length; i++) {
      try {
        if (eps[i] != null) {
          sendPacketTo(eps[i], msg);
        }
      } catch (Exception sce) {
        if (logger_.isLoggable(Level.SEVERE)) {
          logger_.log(Level.SEVERE, new StringBuffer()
            .append("Unable to send ").append(msg).append(" to ")
            .append(eps[i]).toString(), sce);
        }
      }
    }
  }

  void sendPacketTo(EndPointConnection ep,
                    Packet msg)
  throws IOException, GroupException {
    // Flags reflect the role at send time: always distributor, plus coordinator or router bits
    // when held. The packet is then appended to queue 0, together with its target endpoint.
    msg.getFlag().setAsDistributor();
    // Tell the target that I am a coordinator
    if (isACoordinator()) {
      msg.getFlag().setAsCoordinator();      
    }
    // Tell the target that I am a router
    if (isARouter()) {
      msg.getFlag().setAsRouter();      
    }
    enqueue(0, PacketHolder.wrap(msg, ep));
  }

  Address getCoordinatorAddress() {
    if (coordinatorEp_ != null) {
      return coordinatorEp_.getRemoteAddress();
    }
    return null;
  }

  /**
   * Type 0 makes disposeConnection run coordinator-loss handling when this endpoint closes.
   */
  void setCoordinatorEp(EndPointConnection ep) {
    ep.setType(0);
    coordinatorEp_ = ep;
  }

  void startAcceptingRequest() {
      
    // Only listeners that are not already running are started, so init and later calls do not
    // start the same listener twice.
    for (int i = 0; i < listeners_.length; i++) {
      if (!listeners_[i].isAlive()) {
        listeners_[i].start();
      }
    }
  }

  void waitForInitCompleted(long timeout) 
  throws GroupException {
    long begin = System.currentTimeMillis();
    // Checks the flag under distributorLock_ and otherwise waits up to 500 ms at a time, so for a
    // 2000 ms timeout it checks about four times. It throws if the deadline has passed when the
    // loop ends.
    for (; (System.currentTimeMillis() - begin) < timeout;) {
      try {
        synchronized (distributorLock_) {
          if (isInitialized_) {
            break;
          }
          distributorLock_.wait(500);
        }
      } catch (InterruptedException ie) { }
    }
    
    if ((System.currentTimeMillis() - begin) >= timeout) {
        throw new GcommException(GcommException.DISTRIBUTORINITTIMEOUT);
    }
  }

  boolean isAlreadyConnectedTo(Address adr) {
    return distributorsTable_.containsKey(adr);
  }

  ///////////////////////////////////////////////////////////////////////////////  
  // Client termination handling
  //////////////////////////////////////////////////////////////////////////////
  private void doClientTermination(EndPointConnection ep)
  throws GroupException, CloneNotSupportedException, IOException {

    // An endpoint without a member ID never registered as a client, so it is handled as a
    // distributor connection. Both of those steps return early when no remote address is known.
    clientEps_.remove(ep);
    MemberID mid = ep.getRemoteMemberID();

    if (mid == null) {
      removeDistributorEp(ep);
      doDistributorTermination(ep);
    } else {
      doClientTermination(mid, ep);
    }
  }

  void doClientTermination(MemberID clientID,
                           EndPointConnection ep)
  throws GroupException, CloneNotSupportedException, IOException {

    // The connection entry goes first. The view check is done under the view manager lock, and a
    // client no longer in the view needs nothing more.
    synchronized (clientsTable_) {
      clientsTable_.remove(clientID);
      if (logger_.isLoggable(Level.FINE)) {
        logger_.log(Level.FINE,
                    new StringBuffer().append("Removed connection for member: ").append(clientID)
                    .toString());
      }
    }

    // Update the view
    getViewManager().lock(0, 0);
    try {
      if (!getViewManager().getCurrentView().contains(clientID)) {
        if (logger_.isLoggable(Level.FINEST)) {
          logger_.log(Level.FINEST,
                      new StringBuffer().append("Already removed: ").append(clientID)
                      .toString());
        }
        return;
      }
    } finally {
      getViewManager().unlock(0, 0);      
    }
    
    boolean terminated = false;
    MemberID coordinator = getViewManager().getCurrentView().getCoordinatorID();
    // A coordinator queues the client for removal and applies all pending removals itself. Any
    // other node tells the coordinator with a type 2 packet, once per coordinator, and repeats the
    // loop while the view still lists the client. If this node becomes coordinator meanwhile, the
    // next pass removes the client locally.
    while (!isTerminating()) {
      if (isACoordinator()) {
        synchronized (membersToBeRemoved_) {
          if (!membersToBeRemoved_.contains(clientID)) {
            membersToBeRemoved_.addElement(clientID);
          }
        }
        getViewManager().removeMembers(membersToBeRemoved_,
                                       distributorsToBeRemoved_,
                                       getQueue(1));
        break;
      }
    
      // try to notify coordinator for the removal
      if (!terminated) {
        Packet pack = new Packet(2, getID());
        pack.setData(clientID.toBytes());
        try {
          forwardToCoordinator(pack);
          terminated = true;
        } catch(IOException ie) {
          
          if (logger_.isLoggable(Level.INFO)) {
            logger_.log(Level.INFO,
                        new StringBuffer()
                        .append("Retry notifying coordinator for a  disconnected member: ")
                        .append(getID()).toString());
          }
        }
      }
      try {
        EndPointConnection.sleep(getConfig().getResolutionTimeout());
      } catch (InterruptedException se) {
        break;
      }
      // After each wait, a new coordinator ID in the view clears the sent marker, so the removal
      // notice is sent again to the new coordinator.
      if (getViewManager().viewContains(0, clientID)) {
        MemberID n = getViewManager().getCurrentView().getCoordinatorID();
        if (!coordinator.equals(n)) {
          coordinator = n;
          // Make sure the new coordinator recieves
          terminated = false;
        }
        continue;
      }
      break;
    }
  }

  /**
   * Returns the EndPointConnection for the node identified by the specified MemberID
   * @param mid The member ID of the node
   * @param isClient if true, looks for the a client connection. Otherwise looks
   * for a distributor
   * @return the connection, or null if none is found
   */
  EndPointConnection getEndPointConnectionOf(MemberID mid, boolean isClient)
  {
    EndPointConnection con = null;
    // A null ID yields null. Clients and distributors are kept in separate tables, so the same ID
    // can be looked up in either one.
    if (mid == null) {
      return con;
    }
    
    // Locate the endpoint
    if (isClient) {
      synchronized (clientsTable_) {
        con = (EndPointConnection) clientsTable_.get(mid);
      }
    } else {
      synchronized (distributorIDTable_) {
        con = (EndPointConnection) distributorIDTable_.get(mid);
      }
    }
    return con;
  }

  private void removeDistributorEp(EndPointConnection ep)
  throws GroupException {

    // Unhandled disconnection
    Address adr = ep.getRemoteAddress();
    MemberID mid = ep.getRemoteMemberID();
    if (adr == null) {
      return;
    }
    if (logger_.isLoggable(Level.INFO)) {
      logger_.log(Level.INFO, new StringBuffer()
        .append("Lost connection ").append(ep).toString());
    }

    // Remove from distributor list
    synchronized (distributorIDTable_) {
      Object toBeRemoved = null;
      for (Enumeration en = distributorIDTable_.keys();
           en.hasMoreElements(); ) {
        Object nxt = en.nextElement();
        if ((EndPointConnection) distributorIDTable_.get(nxt) == ep) {
          distributorIDTable_.remove(nxt);
          break;
        }
      }
    }
    // Update the list to be removed
    synchronized (distributorsToBeRemoved_) {
      distributorsToBeRemoved_.addElement(mid);
    }
  
    distributorEps_.remove(ep);
    if (adr != null) {
      distributorsTable_.remove(adr);
    }
    
    if (logger_.isLoggable(Level.FINE)) {
      logger_.log(Level.FINE, new StringBuffer()
        .append("Removed distributor connection ").append(mid).toString());
    }
    return;
  }

  void doDistributorTermination(EndPointConnection ep)
  throws GroupException, CloneNotSupportedException, IOException {

    // Unhandled disconnection
    Address adr = ep.getRemoteAddress();
    MemberID mid = ep.getRemoteMemberID();
    if (adr == null) {
      return;
    }

    boolean completed = false;

    while (!completed && !isTerminating()) {

      if (isACoordinator()) {
        removeDistributorFromView(mid);
        completed = true;
      } else {
        completed = !getViewManager().viewContains(0, mid);
      }
      try {
        synchronized (ep) {
          ep.wait(getConfig().getResolutionInterval());
        }
      } catch (InterruptedException ie) {
        return;
      }
    }
  }

  private void doCoordinatorTermination(EndPointConnection ep)
  throws GroupException, IOException, CloneNotSupportedException {
    boolean elected = false;

    // Try to locate a new one    
    coordinatorEp_ = null;
    MemberID exDistributorId = ep.getRemoteMemberID();

    // Remove from list and add, if not present, to existing view
    removeDistributorEp(ep);
    
    // Winning means this node removes the old coordinator from the view. Losing means it sleeps,
    // and the loop ends once another coordinator's view no longer contains the old one. An
    // interrupt abandons the loop.
    while (!elected && !isTerminating()) {
      if (beACoordinator(false)) {
        
        // Makes sure it is removed from the view by new coordinator
        removeDistributorFromView(exDistributorId);
        elected = true;
      } else {
        try {
          // Wait a constantly defined time for another coordinator ready,
          // otherwise keep looping
          Thread.sleep(getConfig().getResolutionTimeout());
        } catch (InterruptedException ine) {
          return;
        }
        // Make sure that the coordinator should be making the change to the view   
        elected = !getViewManager().viewContains(0, exDistributorId);
      }
    }
    return;
  }

  private void removeDistributorFromView(MemberID mid)
  throws GroupException, IOException, CloneNotSupportedException {

    // Make sure data are in sync
    View v = getViewManager().getCurrentView();
    // If the lost distributor still has members in the view, the method polls every resolution
    // interval, for at most one resolution timeout, for another update to drop it. For example, a
    // 5000 ms timeout with a 1000 ms interval allows about five polls.
    if (v.hasAnyMembersFrom(mid, false)) {
      long begin = System.currentTimeMillis();
      do {
        if ((System.currentTimeMillis() - begin) >= getConfig().getResolutionTimeout() ||
            isTerminating()) {
          break;
        }
        try {
          Thread.sleep(getConfig().getResolutionInterval());
        } catch (Exception e) {}
        v = getViewManager().getCurrentView();
      } while (v.contains(mid));
    }

    if (!v.contains(mid) || isTerminating()) {
      return;
    }

    // Notify all client; remove old and add new, but simplified
    synchronized (distributorsToBeRemoved_) {
      if (!distributorsToBeRemoved_.contains(mid)) {
        distributorsToBeRemoved_.addElement(mid);
      }
    }

    // Updates the view
    getViewManager().removeMembers(membersToBeRemoved_, distributorsToBeRemoved_, getQueue(1));
    return;
  }

  /**
   * Closes all connections of the vector except the excluded one, then clears the vector.
   */
  private void close(Vector connections, EndPointConnection exc) {
    // Closing is done while holding the vector's lock, and each endpoint may take up to the
    // disconnect timeout, so four endpoints at 3000 ms can block for about 12 seconds. The vector
    // is cleared afterwards, including the skipped endpoint.
    synchronized (connections) {
      for (int i = 0; i < connections.size(); i++) {
        EndPointConnection ep = (EndPointConnection) connections.elementAt(i);
        if (ep == exc) {
          continue;
        }
        // Each endpoint gets up to the disconnect timeout to stop; an interrupt while waiting
        // interrupts it.
        ep.close();
        try {
          ep.join(getConfig().getDisconnectTimeout());
        } catch (InterruptedException ie) {
          ep.interrupt();
          if (logger_.isLoggable(Level.WARNING)) {
            logger_.log(Level.WARNING, new StringBuffer()
              .append("Ungraceful disconnection for ")
              .append(ep).toString(), ie);
          }
        }
      }
    }
    connections.clear();
  }

  /**
   * Flags every endpoint except exc to be disconnected, without closing it. shutdown calls this
   * before draining the queues.
   */
  private void markAsClosing(Vector c, EndPointConnection exc) {
    synchronized (c) {
      for (int i = 0; i < c.size(); i++) {
        EndPointConnection ep = (EndPointConnection) c.elementAt(i);
        if (ep == exc) {
          continue;
        }
        ep.toBeDisconnected();
      }
    }
  }

  /**
   * Adds a new member to the pending list and updates the view.
   * @param ri registration info of the new member
   */
  void addPendingNewMember(RegistrationInfo ri)
  throws GroupException, IOException, CloneNotSupportedException {
    // The new member is appended under the vector's lock. All three pending vectors and queue 1
    // then go to the view manager, so one update can apply additions and queued removals together.
    synchronized (membersToBeAdded_) {
      membersToBeAdded_.addElement(ri);
    }

    getViewManager().addMembers(getMembersToBeAdded(),
                                getDistributorsToBeRemoved(),
                                getMembersToBeRemoved(),
                                getQueue(1));
  }

  // Getter for membership change attributes
  Vector getMembersToBeAdded() {
    return membersToBeAdded_;
  }

  Vector getDistributorsToBeRemoved() {
    return distributorsToBeRemoved_;
  }

  Vector getMembersToBeRemoved() {
    return membersToBeRemoved_;
  }

  
  // Getter for membership change listing
  Address[] getDistributorAddresses() {
    // Returns null rather than an empty array when no distributor is linked. Otherwise it returns
    // a snapshot of the linked addresses.
    Address[] adrs = null;
    
    synchronized (distributorsTable_) {
      if (distributorsTable_ != null && distributorsTable_.size() > 0) {
        adrs = new Address[distributorsTable_.size()];
        distributorsTable_.keySet().toArray(adrs);
      }
    }

    return adrs;
  }
  
  /**
   * Disposes an EndPointConnection when it has been closed.
   * @param ep closed EndPointConnection
   * @throws GroupException
   * @throws CloneNotSupportedException
   * @throws IOException
   */
  void disposeConnection(EndPointConnection ep)
  throws GroupException, CloneNotSupportedException, IOException {

    // Ignored while terminating, so closing connections during shutdown does not start removals or
    // elections. Endpoint types other than 0, 1 and 2 are ignored.
    if (isTerminating()) {
      return;
    }
    switch (ep.getType()) {
    case 2:
      doClientTermination(ep);
      break;
    case 1:
      removeDistributorEp(ep);
      try {
        // The view monitor is paused while the view catches up with the loss, then reset and
        // resumed in finally, even if handling throws.
        getViewMonitor().toPause(true);
        doDistributorTermination(ep);
      } finally {
        getViewMonitor().reset();
        getViewMonitor().toPause(false);
      }
      break;
    case 0:
      try {
        // pauses the vmonitor thread
        getViewMonitor().toPause(true);
        doCoordinatorTermination(ep);
      } finally {
        getViewMonitor().reset();
        getViewMonitor().toPause(false);
      }
      break;
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // HeartBeat Monitor related metods
  ////////////////////////////////////////////////////////////////////////////
  /**
   * 
   * @return a vector of client IDs
   * @throws GroupException
   */
  Vector getNonExistClients()
  throws GroupException
  {
    
    // Members the view assigns to this distributor that have no client connection here.
    View v = getViewManager().getCurrentView();
    MemberID[] ids = v.getAllMembersOf(getID());
    
    Vector vids = new Vector();
    if (ids != null) {
      for (int i = 0; i < ids.length; i++) {
        if (!clientsTable_.containsKey(ids[i])) {
          vids.addElement(ids[i]);
        }
      }
    }
    return vids;
  }
  
  Vector getNonExistDistributors()
  throws GroupException 
  {
    // Distributors named in the view, other than this node, that have no link in
    // distributorIDTable_.
    View v = getViewManager().getCurrentView();

    Vector vids = new Vector();
    // Verify all other distributors
    MemberID[] ids = v.getDistributorIDs();
    if (ids != null) {
      for (int i = 0; i < ids.length; i++) {
        if (!distributorIDTable_.containsKey(ids[i]) &&
            !ids[i].equals(getID())) {
          vids.addElement(ids[i]);
        }
      }
    }

    return vids;
  }
  
  /**
   * @return Returns all client endpoints that are not part of the current view
   * @throws GroupException
   */
  Vector getInvalidClientEps()
  throws GroupException
  {
      
      // Connected clients whose IDs are no longer in the current view. The snapshot is taken under
      // clientsTable_'s lock.
      Vector eps = new Vector();
      synchronized (clientsTable_) {
          Set entrys = clientsTable_.keySet();
          if (entrys != null) {
              View v = getViewManager().getCurrentView();
              MemberID[] ids = new MemberID[entrys.size()];
              entrys.toArray(ids);
              for (int i = 0; i < ids.length; i++) {
                if (!v.contains(ids[i])) {
                  eps.addElement(clientsTable_.get(ids[i]));
                }
              }
          }
      }
      return eps;
  }
  

  /**
   * @return Returns all distributor endpoints that are not part of the current view
   * @throws GroupException
   */
  Vector getInvalidDistributorEps()
  throws GroupException
  {
      
      // Same check as for clients, applied to linked distributors under distributorIDTable_'s
      // lock.
      Vector eps = new Vector();
      synchronized (distributorIDTable_) {
          Set entrys = distributorIDTable_.keySet();
          if (entrys != null) {
              View v = getViewManager().getCurrentView();
              MemberID[] ids = new MemberID[entrys.size()];
              entrys.toArray(ids);
              for (int i = 0; i < ids.length; i++) {
                if (!v.contains(ids[i])) {
                  eps.addElement(distributorIDTable_.get(ids[i]));
                }
              }
          }
      }
      return eps;
  }

  ViewMonitor getViewMonitor() { return vMon_; }

  boolean isTerminated() {
    return terminated_;
  }
  
  /**
   * Role bit 0 is the coordinator bit and bit 1 is the router bit.
   */
  boolean isACoordinator() { return role_.has(0); }
  boolean isARouter() { return role_.has(1); }

  /**
   * Updates the inherited prefix to the new role text. It logs only once an ID exists, so the call
   * from the constructor stays silent.
   */
  void setRole(int role, boolean state)
  {
    role_.set(role, state);
    super.setPrefix(role_.toString());
    if (getID() != null && logger_.isLoggable(Level.INFO)) {
      logger_.log(Level.INFO,
                  new StringBuffer()
                  .append("Set new role ").append(getID())
                  .toString());
    }
  }

  void setAsDedicatedCoordinator()
  throws GroupException {
    // Set role
    role_.set(0, true); 
    super.setPrefix(role_.toString());
    try {
      Packet pack = new Packet(16, getID());
      pack.setBlockReceiver();
      forwardToCoordinator(pack);
      
      // Makes self to be at the top of the view
      getViewManager().replaceCoordinator(getID(), true);      
    } catch (Exception e) {
      if (logger_.isLoggable(Level.SEVERE)) {
        logger_.log(Level.SEVERE, "Unable to run as the dedicated coordinator", e);
      }
      throw new GcommException(GcommException.REGISTRATION, e);
    }
  }

  void mergeView(View[] views)
  throws GroupException 
  {
    if (logger_.isLoggable(Level.INFO)) {
      logger_.log(Level.INFO, "Merge views");
    }
    // Set role
    role_.set(0, true); 
    super.setPrefix(role_.toString());
    try {
      Packet pack = new Packet(16, getID());
      pack.setBlockReceiver();
      
      // I am going to be the coordinator
      // Ask other to old coordinator to change its status too.
      for (int i = 0; i < views.length; i++) {
        EndPointConnection ep = getEndPointConnectionOf(views[i].getCoordinatorID(), false);
        sendPacketTo(ep, pack);
      }
      
      // Makes self to be at the top of the view
      getViewManager().merge(views, getID(), true);      
    } catch (Exception e) {
      if (logger_.isLoggable(Level.SEVERE)) {
        logger_.log(Level.SEVERE, "Unable to run as the dedicated coordinator", e);
      }
      throw new GcommException(GcommException.REGISTRATION, e);
    }
  }

  void enqueue(int type, PacketHolder h) {
    // When the queue's status is off, the packet is dropped silently. Otherwise it is appended
    // under the queue's lock, and every waiting dequeue is woken.
    Vector queue = getQueue(type);
    synchronized (queue) {
      if (!getQueueStatus(type)) {
        return;
      }

      Packet p = h.getPacket();
      queue.addElement(h);
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST,
                    new StringBuffer()
                    .append(QUEUE_TYPE_NAMES[type])                    
                    .append(" put ").append(p)
                    .toString());
      }
      queue.notifyAll();
    }
  }

  PacketHolder dequeue(int type, long interval) {
    // An empty queue makes the caller wait up to interval and return null, without rechecking
    // after it wakes.
    PacketHolder ph = null;
    Vector queue = getQueue(type);
    synchronized (queue) {
      if (queue.size() == 0) {

        try {
          queue.wait(interval);        
        } catch (InterruptedException ie) {
        }
      } else {

        // Locate the ViewChange reply
        Packet p = null;
        int priority = -1;
        // This loop body runs at most once, since every path breaks or returns. It applies only to
        // queue 1, while this node is coordinator and a view change is in progress.
        while (true) {
          if (type != 1 ||
              !isACoordinator() ||
              !getViewManager().isInProgress()) {
            break;
          }
          // Replies of type 1, 10 and 8 are served first
          for (int i = 0; i < queue.size(); i++) {
            PacketHolder h = (PacketHolder) queue.elementAt(i);
            p = h.getPacket();
            if (p.isAReply() && (p.getType() == 1 ||
                                       p.getType() == 10 ||
                                       p.getType() == 8)) {
              priority = i;
              break;
            }
          }
          if (priority >= 0) {
            ph = (PacketHolder) queue.elementAt(priority);
            queue.removeElementAt(priority);
            if (logger_.isLoggable(Level.FINEST)) {
              logger_.log(Level.FINEST,
                          new StringBuffer()
                          .append(QUEUE_TYPE_NAMES[type])                    
                          .append(" remove high priority")
                          .append(p).toString());
            }
            return ph;
          }

          // First comes first serve, a view change requests also
          ph = (PacketHolder) queue.firstElement();
          p = ph.getPacket();
          // A type 2 request at the head is held while the view change runs. The call waits and
          // returns null, leaving the request queued.
          if (p.isARequest() && p.getType() == 2) {
            if (logger_.isLoggable(Level.FINEST)) {
              logger_.log(Level.FINEST,
                          new StringBuffer()
                          .append(QUEUE_TYPE_NAMES[type])
                          .append(" Viewchange in progress. Hold ")
                          .append(p).toString());
            }
            ph = null;
            try {
              queue.wait(interval);
            } catch (InterruptedException ie) {
            }
            return ph;
          }
          queue.removeElementAt(0);
          if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST,
                        new StringBuffer()
                        .append(QUEUE_TYPE_NAMES[type])                    
                        .append(" remove ")
                        .append(p).toString());
          }
          return ph;
        }
        // Plain first-in, first-out removal, used for every other queue or when no view change is
        // running.
        ph = (PacketHolder) queue.firstElement();
        p = ph.getPacket();
        queue.removeElementAt(0);
        if (logger_.isLoggable(Level.FINEST)) {
          logger_.log(Level.FINEST,
                      new StringBuffer()
            .append(QUEUE_TYPE_NAMES[type])                    
            .append(" remove ")
            .append(p).toString());
        }
      }
      return ph;
    }
  }

  /**
   * Diagnostic dump of role, listeners, the coordinator link, the client and distributor tables
   * and the pending lists. Each collection is read under its own lock.
   */
  public String toString() {
    StringBuffer sbr = new StringBuffer();
    if (isTerminating()) {
      sbr.append("is being terminated, ");
    }
    if (isACoordinator()) {
      sbr.append("is the coordinator");
    }    
    if (listeners_ != null && listeners_.length > 0) {
      sbr.append("\r\nListeners:");
      for (int i = 0; i < listeners_.length; i++) {
        sbr.append("\r\n#").append(i + 1)
        .append(". ")
        .append(listeners_[i]);
      }
    }


    if (coordinatorEp_ != null) {
      sbr.append("\r\nCoordinator Connection=[");
      sbr.append(coordinatorEp_).append("]");
    }

    sbr.append("\r\nClient Connections:\r\n");
    if (clientsTable_ != null) {
      synchronized (clientsTable_) {
        Enumeration en = clientsTable_.keys();
        MemberID nxt = null;
        int count = 0;
        if (en != null) {
          while (en.hasMoreElements()) {
            nxt = (MemberID) en.nextElement();
            sbr.append("#");
            sbr.append(++count).append(". ")
            .append(nxt).append(", ")
            .append(clientsTable_.get(nxt));
          }
        }
      }
    }

    if (clientEps_ != null) {
      sbr.append("\r\nClient Connection Endpoints:");
      synchronized (clientEps_) {
        for (int i = 0; i < clientEps_.size(); i++) {
          sbr.append("\r\n#").append(i + 1)
          .append(". ")
          .append(clientEps_.elementAt(i));
        }
      }
    }
    if (distributorEps_ != null) {
      sbr.append("\r\nDistributor Connection Endpoints:");
      synchronized (distributorEps_) {
        for (int i = 0; i < distributorEps_.size(); i++) {
          sbr.append("\r\n#").append(i + 1)
          .append(". ")
          .append(distributorEps_.elementAt(i));
        }
      }
    }

    sbr.append("\r\nDistributor Connections:\r\n");
    if (distributorIDTable_ != null) {
      synchronized (distributorIDTable_) {
        Enumeration en = distributorIDTable_.keys();
        MemberID nxt = null;
        int count = 0;
        if (en != null) {
          while (en.hasMoreElements()) {
            nxt = (MemberID) en.nextElement();
            sbr.append("\r\n#");
            sbr.append(++count).append(". ")
            .append(distributorIDTable_.get(nxt));
          }
        }
      }
    }

    if (membersToBeRemoved_ != null) {
      sbr.append("\r\nPending members to be removed:");
      synchronized (membersToBeRemoved_) {
        for (int i = 0; i < membersToBeRemoved_.size(); i++) {
          sbr.append(membersToBeRemoved_.elementAt(i));
        }
        sbr.append(", ");
      }
    }


    if (distributorsToBeRemoved_ != null) {
      sbr.append("\r\nDistributors to be added:");
      synchronized (distributorsToBeRemoved_) {
        for (int i = 0; i < distributorsToBeRemoved_.size(); i++) {
          sbr.append(distributorsToBeRemoved_.elementAt(i));
        }
        sbr.append(", ");
      }
    }

    if (membersToBeAdded_ != null) {
      sbr.append("\r\nPending members to be added:");
      synchronized (membersToBeAdded_) {
        for (int i = 0; i < membersToBeAdded_.size(); i++) {
          sbr.append(membersToBeAdded_.elementAt(i));
        }
        sbr.append(", ");
      }
    }

    sbr.append("\r\n")
       .append(super.toString());

    return sbr.toString();
  }
}
