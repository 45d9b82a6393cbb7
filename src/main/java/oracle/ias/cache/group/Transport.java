package oracle.ias.cache.group;

import java.io.IOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;

/**
 * Handles the data transportation between different nodes. This class does not
 * provide reliable delivery. Any reliable delivery should be provided by the
 * upper layer.
 */
class Transport {

  /**
   * Number of attempts to join the group.
   */
  static final int DEFAULT_JOINGROUP_ATTEMPTS = 5;

  /**
   * The max bytes sent between reset.
   */
  static final int CLEAN_INTERVAL = 1048576;

  /**
   * Default socket connect timeout.
   */
  static final int DEFAULT_SOCK_CONNECT_TIMEOUT = 5000;
  /**
   * The server socket back log.
   */
  static final int BACKLOG = 40;
  /**
   * Maximum time to wait for the Node Listener to start up.
   */
  static final long NODE_LISTENER_STARTUP_TIMEOUT = 2 * 60 * 1000;

  /**
   * The runtime socket connect timeout property name.
   */
  static final String CONNECT_TIMEOUT_PROPERTY =
      "oracle.ias.cache.group.connect-timeout";
  
  /**
   * Java system property set by OPMN
   */
  static final String OPMNID = "oracle.ons.indexid";

  /**
   * Java system property set by OPMN
   */
  static final String OPNNORACLE_HOME = "oracle.ons.oraclehome";

  /**
   * The bytes sent between reset.
   */
  int clean_interval_ = CLEAN_INTERVAL;
  
  /**
   * Socket connection timeout
   */
  int s_timeout;
  /**
   * The addresses of the peers in the cluster.
   */
  Vector addrList = new Vector();
  /**
   * A Hashtable, which has a peer's Address as the key and an EndPoint
   * associate with the peer.
   */
  Hashtable endPointList = new Hashtable();
  /**
   * The server socket endpoint
   */
  ServerSocketEndPoint ssep;
  /**
   * The node listener socket endpoint
   */
  ServerSocketEndPoint nlistener = null;
  /**
   * Receiving queue of GrpMsgs
   */
  Hashtable receivingQList = new Hashtable();
  /**
   * InetAddress of the local host
   */
  InetAddress localHost = null;
  /**
   * Thread group for receiver threads.
   */
  final String TGNAME = new String("ReceiverThreadGroup");
  /**
   * Membership in this thread group is what the send paths check to choose async queuing.
   */
  ThreadGroup tg = new ThreadGroup(TGNAME);
  /**
   * Flag to indicate if the group is being initialized.
   */
  boolean initializing = true;
  /**
   * Flag to indicate if the object has been terminated.
   */
  boolean terminated = false;
  /**
   * Asynchronous queue
   */
  AsyncQueue asQ = null;
  /**
   * Sender thread.
   */
  Sender sender = null;
  /**
   * Group configuration.
   */
  GroupConfig s_config;
  /**
   * Coordinator broadcast.
   */
  CoordinatorBroadcast broadcaster = null;
  /**
   * Coordinator resolver.
   */
  CoordinatorResolver resolver = null;
  /**
   * Election vote buffer.
   */
  Vector electionVotes = null;
  /**
   * To indicate if collecting the vote.
   */
  boolean enableColletingVotes = false;
  /**
   * Local node listener address
   */
  Address localNLAddress = null;
  /**
   * Lock guarding the node listener.
   */
  Object nodeListernerLock = new Object();
  /**
   * Context supplied with the receiving queue registration.
   */
  Object ctx = null;

  /**
   * Collaborators are created in the constructor; SSLManager only when SSL is enabled.
   */
  GrpCommunication gcomm_;
  GroupManager gmgr_;
  FailureDetector failDect_;
  Monitor mon_;
  SSLManager sslMgr_;
  /**
   * Group UID, obtained from coordinator upon join.
   */
  private long g_uid = 0;
  /**
   * Protection lock for g_uid.
   */
  private byte[] guid_lock = new byte[0];
  /**
   * Protection lock for sequencer.
   */
  private byte[] seq_lock = new byte[0];
  /**
   * Group sequencer
   */
  private long sequencer = -1;
  /**
   * Protection lock for counter.
   */
  private byte[] c_lock = new byte[0];
  /**
   * Packet counter
   */
  private long counter = 0;
  /**
   * Protection lock for to_counter.
   */
  private byte[] to_lock = new byte[0];
  /**
   * TO Packet counter
   */
  private long to_counter = 0;
  /**
   * Protection lock for receivedTONumber.
   */
  private byte[] ton_lock = new byte[0];
  /**
   * Last received TO number
   */
  private long receivedTONumber = -1;
  /**
   * Coordinator lock.
   */
  private byte[] coordinator_lock = new byte[0];
  /**
   * Member lock.
   */
  private byte[] member_lock  = new byte[0];
  /**
   * Total delivery lock.
   */
  private byte[] total_lock = new byte[0];
  /**
   * The logger.
   */
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);
  /**
   * Logger name
   */
  static final String LOGGER_NAME =
      "oracle.ias.cache.group.Transport";

  /**
   * Constructor.
   */
  Transport(GrpCommunication gcomm) throws GroupException {
    gcomm_ = gcomm;
    failDect_ = new FailureDetector(gcomm_, this);
    mon_ = new Monitor(gcomm_, this);
    gmgr_ = new GroupManager(gcomm_, this);
    // Failure to set up SSL is reported as a configuration error, and the original cause is
    // dropped.
    if (gcomm_.getGroupConfig().isSSLEnabled()) {
      try {
        sslMgr_ = new SSLManager(gcomm);
      }
      catch (Exception e) {
        throw new GroupException(GrpCommunication.EXP_GRP_SSL_CONFIG);
      }
    }
  }

  /**
   * Gets the Failure Detector.
   */
  FailureDetector getFailureDetector() {
     return failDect_;
  }

  /**
   * Gets the Group Manager.
   */
  GroupManager getGroupManager() {
     return gmgr_;
  }

  /**
   * Gets the Monitor.
   */
  Monitor getMonitor() {
     return mon_;
  }

  /**
   * Obtains the SSLManager.
   * 
   * @return SSLManager or null if SSL is disabled.
   */
  SSLManager getSSLManager() {
    return sslMgr_;
  }

  /**
   * Dumps the state
   */
  void dump() {
    logger_.log(Level.SEVERE, "--- Start dumping Transport Layer---");
    StringBuffer buff = new StringBuffer();
    buff.append("Current Coordinator at: ");
    buff.append(failDect_.getCoordinator());
    logger_.log(Level.SEVERE, buff.toString());
    if (asQ != null) {
      asQ.dump();
    }
    buff.append(new StringBuffer().append("NodeListener: ").append(nlistener).
                toString());
    buff.append(new StringBuffer().append("ServerSocketEndpoint: ").
                append(ssep).toString());
    if (endPointList != null) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("--- Start dumping EndPoint ---");
      Enumeration en = endPointList.elements();
      int i = 1;
      while (en.hasMoreElements()) {
        EndPoint ep = (EndPoint) en.nextElement();
        buffer.append("\n#");
        buffer.append(i++);
        buffer.append(".\t");
        buffer.append(ep);
      }
      buffer.append("\n--- End dumping EndPoint ---");
      logger_.log(Level.SEVERE, buffer.toString());
    }
    logger_.log(Level.SEVERE, "--- End dumping Transport Layer---");
    gmgr_.dump();
  }

  /**
   * Initializes this class.
   */
  void init(boolean asCoord) throws GroupException, InterruptedException {
    initializing = true;
    terminated = false;
    electionVotes = new Vector();
    s_config = gcomm_.getGroupConfig();
    String property = System.getProperty(CONNECT_TIMEOUT_PROPERTY);
    // An unset or unparsable property falls back to DEFAULT_SOCK_CONNECT_TIMEOUT (5000 ms).
    if (property == null) {
      s_timeout = DEFAULT_SOCK_CONNECT_TIMEOUT;
    }
    else {
      try {
        s_timeout = Integer.parseInt(property);
      }
      catch (Exception e) {
        if (logger_.isLoggable(Level.WARNING)) {
          logger_.log(Level.WARNING, "invalid connect timeout value", e);
        }
        s_timeout = DEFAULT_SOCK_CONNECT_TIMEOUT;
      }
    }
    // Get local address
    try {
      if (s_config.getLocalAddress() != null) {
        localHost = InetAddress.getByName(s_config.getLocalAddress());
      }
      else {
        localHost = InetAddress.getLocalHost();
      }
    }
    catch (Exception e) {
      throw new GroupException(GrpCommunication.EXP_GRP_NOLOCALHOST +
                               e.toString());
    }
    // The Sender and its queue are created once and survive re-init. term() nulls them so a later
    // init makes new ones.
    if (sender == null) {
      asQ = new AsyncQueue(gcomm_);
      sender = new Sender(gcomm_, this, asQ);
      sender.start();
    }

    // Start a ServerSocket Endpoint
    ssinit(s_config.getLowerPortBoundry(), s_config.getUpperPortBoundry(),
        s_config.getTag(), localHost,
        s_config.getListenerList());
    // Set the server socket receiver
    ssep.handler = new ServerSocketReceiver(gcomm_, this,
        ssep);
    ssep.handler.start();
    // Establish cache local node listener address
    localNLAddress = getLocalNodeListenerAddress(s_config.getListenerList());   
    
    // become a coordinator or join the group?
    if (asCoord) {
      // Start initializing a view with myself as a group.
      bootstrapGroup();
    }
    else {
      // Start a NodeListener in case this process is needed to 
      // become a coordinator due to connection problems.
      joinGroup(s_config.isMulticast(),
                s_config.getListenerList(),
                s_config.getMulticastInterval(),
                s_config.getResolutionTimeout()
                );
    }
    // isReady() reports true only from here on.
    initializing = false;
    mon_.start();
  }

  /**
   * Bootstrap this peer as the group coordinator.
   */
  void bootstrapGroup() throws GroupException {
    // The coordinator needs a running node listener. A false result from nlinit is not checked
    // here.
    nlinit();
    failDect_.setCoordinator(ssep.addr);
    ssep.addr.setPosition(0);
    ssep.addr.setUid(0);
    ssep.addr.setTimeStamp(System.currentTimeMillis());
    gmgr_.initView(null);
  }

  /**
   * Joins the cache group by either finding the coordinator or 
   * becoming the coordinaotr.
   * 
   * @param useMulticast TRUE if using multicast; FALSE ohterwise.
   * @param discoverers the nuumber of discoverers.
   * @param multicastInterval the multicast interval.
   * @param timeout the resolution timeout.
   */
  void joinGroup(boolean useMulticast,
                 Vector discoverers,
                 int multicastInterval,
                 long timeout) throws GroupException {
    boolean resolved = false;
    int attempt = 0;
    Vector nodeListeners = null;
    
    // Get an ascending sorted discoverer array.
    Address[] sortedArray = getASortedAddressList(discoverers);
    
    // Start discovering and hosting process
    while (!resolved && (attempt < DEFAULT_JOINGROUP_ATTEMPTS)) {
      
      // not listening?
      if (!isNLStarted()) {
        // Failed to start the local node listener?
        if (!startNodeListener() && 
            // and attempts haven't exceeded 60% of the allowed attempts?
            (attempt < (DEFAULT_JOINGROUP_ATTEMPTS  - 2 ))) {
          // not worth trying to connect for a coordinator
          // just listening to nodes that want to join the cluster
          // or waiting for the local node listener to be active
          nodeListeners = new Vector();
          // add the local listener to the node listeners we will attempt
          // to discover for a coordinator.  The local listener can only
          // belong to a node that is not listening.
          nodeListeners.addElement(localNLAddress);
        }
        // the local node listener has started, or this is one of the last
        // attempts: discover for a cache coordinator across the remote
        // node listeners.
        else {
          // get a clone of the discoverers to avoid altering or 
          // modifying the original discoverers.
          nodeListeners = (Vector)discoverers.clone();
          // get rid of the local listener entry
          nodeListeners.removeElement(localNLAddress);
        }
      }
      
      // first discover for the coordinator that may have been restarted
      resolved = discoverCoordinator(nodeListeners);
      
      // resolved?
      if (resolved) {
        // connected to the coordinator. we're done
      }
      // this node is not listening?
      else if (!isNLStarted()) {
        // sleep for some time before continuing again
        try {
          Thread.sleep(timeout);
        }
        catch (InterruptedException e) {}
      }
      // this node is listening
      else if (beACoordinator(useMulticast,
                              sortedArray,
                              multicastInterval,
                              timeout)) {
        
        // elected coordinator
        try {
          ssep.addr.setPosition(0);
          ssep.addr.setUid(0);
          ssep.addr.setTimeStamp(System.currentTimeMillis());
          gmgr_.initView(null);
          failDect_.setCoordinator(ssep.addr);
          failDect_.setNodeListenerHostname(ssep.addr.getHostName());
          resolver.shutdown();
          // The confirmation broadcast keeps running for twice the resolution timeout, so peers
          // still resolving pick up the new coordinator.
          broadcaster.shutdown(timeout * 2);
          resolved = true;
        }
        catch(Exception e) {
          if (logger_.isLoggable(Level.INFO)) {
            logger_.log(Level.INFO, "Unable to initialize coordinator.", e);
          }
          resolver.shutdown();
          broadcaster.shutdown();
        }
      }
      else {
        // not elected
        resolver.shutdown();
        broadcaster.shutdown();
        
        // shutdown the listener when the local peer has lost an election
        // due to local nodes reporting it have won an election.
        if (resolver.isLocalConflict()) {
          stopNodeListener();
        }
        try {
          Thread.sleep(timeout);
        }
        catch (InterruptedException e) {}
      }
      attempt++;
    }
    // Fails only when every attempt ended without resolving the coordinator.
    if (!resolved) {
      throw new GroupException("Unable to find or become the coordinator " +
                               "after " +
                               attempt + " attempt(s).");
    }
  }

  /**
   * Sends a unicast to discover the coordinator via the listening Node 
   * Listeners.
   *
   * @param nlList the remote Node Listeners to contact.
   * @return TRUE if successfully connected to the coordinator; FALSE
   * otherwise.
   */
  boolean discoverCoordinator(Vector nlList) {
    int i, count;
    boolean connected = false;
    count = 0;
    int length = nlList.size();
    Vector results = new Vector();
    // Each listener is queried on its own Unicaster thread. Each thread reports into results, and
    // the loop below consumes one result per listener.
    for (i = 0; i < length; i++) {
      Unicaster uc;
      uc = new Unicaster(gcomm_, this, (Address) nlList.elementAt(i),
                         results);
      uc.start();
    }
    
    // start checking for the reply after all the unicasters are launched.
    while (count < length) {
      while (results.size() > 0) {
        Unicaster uc = (Unicaster) results.firstElement();
        // coordinator address returned?
        if (uc.getCoordinator() != null) {
          // connected?
          connected = connect(uc.getNodeListener(),
                              uc.getCoordinator());
          if (connected) {
            return connected;
          }
        }
        results.removeElement(uc);
        count++;
      }
      synchronized (results) {
        try {
          results.wait(50);
        }
        catch (InterruptedException e) {}
      }
    }
    return connected;
  }

  Vector removeANodeFromList(String ip, Vector nodes) {
    Vector v = new Vector();
    int i, l;
    i = 0;
    l = nodes.size();
    while (i < l) {
      Address addr = (Address) nodes.elementAt(i);
      if (!addr.getIPString().equals(ip)) {
        v.addElement(addr);
      }
      i++;
    }
    return v;
  }

  boolean beACoordinator(boolean useMulticast,
                         Address[] sortedArray,
                         int multicastInterval,
                         long timeout)
      throws GroupException {
    boolean self_nominated = false;
    if (useMulticast) {
      broadcaster = new CoordinatorBroadcast(gcomm_, this,
          s_config.getMulticastAddress(),
          s_config.getMulticastPort(),
          ssep.addr,
          s_config.getMulticastInterval(),
          false);
      
      resolver = new CoordinatorResolver(gcomm_, this, sortedArray, ssep.addr,
                                       broadcaster.getMulticastSocket());
    }
    else {
      // Unicast with multiple node listeners, like joinGroup
      broadcaster = new CoordinatorBroadcast(gcomm_, this,
          sortedArray,
          ssep.addr,
          s_config.getMulticastInterval(),
          false);
      resolver = new CoordinatorResolver(gcomm_, this, sortedArray, ssep.addr);
    }

    broadcaster.start();
    resolver.start();

    long start = System.currentTimeMillis();
    try {
      resolver.join(timeout);
    }
    catch (InterruptedException e) {}
    long end = System.currentTimeMillis();
    // The node nominates itself only if the resolver still allows it and the full timeout has
    // passed. If the resolver thread ends early, the election is lost.
    if (resolver.canBeCoordinator() && (end - start) >= timeout) {
      broadcaster.confirmNominee();
      self_nominated = true;
    }
    return self_nominated;
  }

  void broadcastConfirmation(Address confirmed) throws GroupException {
    if (broadcaster != null) {
      broadcaster.shutdown();
    }
    if (s_config.isMulticast()) {
      broadcaster = new CoordinatorBroadcast(gcomm_, this,
          s_config.getMulticastAddress(),
          s_config.getMulticastPort(),
          confirmed,
          s_config.getMulticastInterval(),
          true);
    }
    else {
      Address[] nls = null;
      Vector v = s_config.getListenerList();
      if (v != null && v.size() > 0) {
        nls = new Address[v.size()];
        v.toArray(nls);
      }
      broadcaster = new CoordinatorBroadcast(gcomm_, this,
                                             nls,
                                             confirmed,
                                             s_config.getMulticastInterval(),
                                             true);
    }
    broadcaster.start();
    // The confirmation broadcast is stopped after twice the resolution timeout.
    broadcaster.shutdown(s_config.getResolutionTimeout() * 2);
  }

  /**
   * Gets the cache local Node Lisneter address from the configured node 
   * listener list.
   * 
   * @return the local Node Listener address.
   * @throws GroupException if the local address is not found.
   */
  Address getLocalNodeListenerAddress() throws GroupException {
    return getLocalNodeListenerAddress(s_config.getListenerList());
  }
  
  /**
   * Gets the cache local Node Lisneter address from the provided node 
   * listener list.
   * 
   * @param discoverers the node listener list.
   * @return the local Node Listener address.
   * @throws GroupException if the local address is not found.
   */
  Address getLocalNodeListenerAddress(Vector discoverers)
                                              throws GroupException {
    
    int length = discoverers.size();
    Address discovery = null;
    
    // find a local address from the node listener array
    for (int i=0; i < length; i++) {
      Address nodeListener = (Address)discoverers.elementAt(i);
      // found the original entry specified on this node?
      if (nodeListener.isOriginal()) {
        discovery = nodeListener;
        break;
      }
      // without an original entry specified on this node, search for a 
      // possible node listener entry local to this node.
      else if ( (discovery == null) &&
                (nodeListener.getIPString().equals(
                     getLocalAddress().getIPString()))
               ) {
        discovery = nodeListener;
      }
    }
    
    if (discovery == null) {
      throw new GroupException("Unable to find a local Address from the " +
                               "discoverer list");
    }
    return discovery;
  }

  /**
   * Initializes the ServerSocketEndPoint.
   */
  void ssinit(int low_port, int high_port, Serializable tag,
              InetAddress localHost, 
              Vector discoverers) throws GroupException {
    try {
      ServerSocket ss = createServerSocket(low_port, high_port, localHost, 
          s_config.isSSLEnabled(),
          getAllPortsFrom(discoverers, localHost));
      Address mine = null;
      if (localHost != null) {
        mine = new Address(localHost, ss.getLocalPort(), tag);
      }
      else {
        // No explicitly configured local address to use
        mine = new Address(InetAddress.getLocalHost(),
                           ss.getLocalPort(), tag);
      }
      // stamp the cache name
      mine.setCacheName(s_config.getCacheName());
      
      // stamp the OPMN ID and oracle home
      String userIdentity = System.getProperty(OPMNID);
      String oracleHome = System.getProperty(OPNNORACLE_HOME);
      StringBuffer buffer = new StringBuffer();
      if (oracleHome != null) {
        buffer.append(oracleHome);
      }
      if (userIdentity != null) {
        buffer.append(' ');
        buffer.append(userIdentity);
      }
      // toString() never returns null, so the id is always set, possibly to an empty string.
      if (buffer.toString() != null) {
        mine.setUserDefinedId(buffer.toString());
      }
      
      ssep = new ServerSocketEndPoint(gcomm_, mine, ss);
      addrList.addElement(mine);
    }
    catch (BindException be) {
      // 'port in use' exception.
      throw new GroupException(GrpCommunication.EXP_GRP_PORTINUSE);
    }
    catch (Exception e) {
      if (logger_.isLoggable(Level.SEVERE)) {
        logger_.log(Level.SEVERE, "Transport initialization failed.", e);
      }
      throw new GroupException(GrpCommunication.EXP_GRP_SOCKETINITFAIL, e);
    }
  }

  /**
   * Starts the NodeListener for other peers to connect to.
   *
   */
  boolean nlinit() {
    boolean rc = false;
    ServerSocket ss = null;
    try {
      ss = createServerSocket(localNLAddress.port,
                              localNLAddress.getIPString());
      nlistener = new ServerSocketEndPoint(gcomm_,
                                           localNLAddress, ss);
      // Set the node listener
      nlistener.handler = new NodeListener(gcomm_, this, nlistener);
      // Start the node listener
      nlistener.handler.start();
      
      // Returns only once the listener answers a coordinator request on its own port. Otherwise
      // the call fails after NODE_LISTENER_STARTUP_TIMEOUT (2 minutes) and nlinit reports false.
      waitUtilNodeListenIsUp(localNLAddress, NODE_LISTENER_STARTUP_TIMEOUT);
      
      // Save NodeListener address in failure detector.
      failDect_.setNodeListenerHostname(localNLAddress.getHostName());
      rc = true;
    }
    catch (Exception e) {
      try {
        if (ss != null) {
          ss.close();
        }
      }
      catch (Exception e2) {}
      nlistener = null;
      if (logger_.isLoggable(Level.INFO)) {
        String err = "Unable to start Node Listener at port:" +
                     localNLAddress.getPort() + ". " + e.getMessage();
        logger_.log(Level.INFO, err);
      }
    }
    return rc;
  }
  
  /**
   * Waits until the Node Listener at the specified address is fully 
   * active for connections.
   * 
   * @param address the Node Listener address.
   * @param timeout the maximum time to wait for the Node Listener to respond.
   * @throws GroupException if timed out waiting for the Node Listener to
   * respond.
   */
  void waitUtilNodeListenIsUp(Address address, long timeout) 
    throws GroupException {
    boolean connected = false;
    long currentTimeMillis = System.currentTimeMillis();
    
    // Retries every 200 ms. The deadline is checked after each failed attempt and sleep.
    while(!connected) {
      
      try {
        getCoordinatorFromANodeListener(address);
        connected = true;
      }
      catch (Exception e) {
      }
      
      if (!connected) {
        try {
          Thread.sleep(200);
        }
        catch (InterruptedException e) {}
      }
      
      if (System.currentTimeMillis() - currentTimeMillis > timeout) {
        throw new GroupException("Timeout while waiting for Node Listener" +
            " to be available.");
      }
      
    }
  }

  /**
   * Find an empty slot (position) in a view.
   */
  int findEmptySlot(Vector v) throws GroupException {
    int idx = 0;
    if (v == null) {
      throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL +
                               GrpCommunication.EXP_GRP_INVALIDPAR);
    }
    BitSet bs = new BitSet();

    idx = 0;
    while (idx < v.size()) {
      Address addr = (Address) v.elementAt(idx);
      // Positions already taken are marked. The lowest unmarked position below the member count is
      // returned, or the count itself if all are taken. For positions {0,1,3} the result is 2.
      bs.set(addr.getPosition());
      idx++;
    }

    idx = 0;
    while (idx < v.size()) {
      if (!bs.get(idx)) {
        return idx;
      }
      idx++;
    }
    return v.size();
  }

  boolean isNLStarted() {
    synchronized (nodeListernerLock) {
      if (nlistener != null) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  void stopNodeListener() {
    synchronized (nodeListernerLock) {
      if (nlistener != null) {
        try {
          nlistener.close();
        }
        catch (Exception e) {
          if (logger_.isLoggable(Level.SEVERE)) {
            logger_.log(Level.SEVERE,
                new StringBuffer().
                append("Node Listener termination error. ").
                append(e).toString());
          }
        }
        nlistener = null;
      }
      clearElectionVoteBuffer();
    }
  }

  Socket createSocket(InetAddress inetaddr, int port)
      throws IOException {
    return createSocket(inetaddr, port, s_timeout);
  }

  /**
   * Creates a socket connection.
   *
   * @param inetaddr where to create the new socket.
   * @param port the remote port.
   * @param timeout the connect timeout.
   */
  Socket createSocket(InetAddress inetaddr, int port, int timeout)
      throws IOException {
    GroupSocketOpener opener;
    Socket ret;
    if (s_config.isSSLEnabled()) {
      opener = new GroupSocketOpener(this, inetaddr, port, timeout,true);
    }
    else {
      opener = new GroupSocketOpener(this, inetaddr, port, timeout,false);
    }
    ret = opener.createSocket();
    return ret;
  }
  
  /**
   * Creates a <code>ServerSocket</code>.
   * 
   * @param port local port to listen on.
   * @param bindAddr local address to bind on.
   */
  ServerSocket createServerSocket(int port, String bindAddr)
      throws IOException {
    ServerSocket ret = null;

    InetAddress localHost;
    if (bindAddr != null) {
      localHost = InetAddress.getByName(bindAddr);
    }
    else {
      localHost = InetAddress.getLocalHost();
    }
    
    if (s_config.isSSLEnabled()) {
      ret = sslMgr_.createSSLServerSocket(port, BACKLOG, localHost);
    }
    else {
      ret = new ServerSocket(port, BACKLOG, localHost);
    }
    return ret;
  }
  /**
   * Creates a server socket by first randomizing the port within the specified
   * range and then performing the bind and listen operations.  This allows
   * multiple cache members to be ensured to be listening at different ports
   * at the same time across shared hosts so that they can discover each other.
   * A non-random port assignment across shared hosts can causes cache
   * members to listen on the same port, and when continuously launched and
   * killed, allows members to rediscover their own identity wrongly and result
   * in long group join times.
   * 
   * @param lowerPort   the lower port number.
   * @param upperPort   the upper port number.
   * @param bindAddr    the IP address to bind on locally.
   * @param isSSLEnabled TRUE if SSL is enabled; FALSE otherwise.
   * @param ports       ports to exclude when randomizing the ports; can be
   *                    NULL.
   * @return the ServerSocket
   * @throws IOException thrown if networking errors occur.
   * @throws GroupException thrown if the server socket creation fails.
   */
  ServerSocket createServerSocket(int lowerPort, int upperPort, 
                                  InetAddress bindAddr,
                                  boolean isSSLEnabled,
                                  int[] ports) 
    throws IOException, GroupException {
    ServerSocket ret = null;
    ServerSocket socket = null;
    // For example, the range 7000-7009 gives 10 candidates, and bit i stands for port 7000 + i. A
    // range with the upper bound below the lower one is rejected.
    int portRanges = (upperPort - lowerPort) + 1;
    BitSet availablePorts = null;
    int port = 0;
    
    // create a randomizer to controll how to pick a random port number 
    // within the port range
    Random randomizer = new Random(System.currentTimeMillis());
    
    if (portRanges <= 0) {
      throw new GroupException("Invalid port range: " + 
                                lowerPort + "-" + upperPort);
    }
    
    // the bit set containing the available ports which are not contained
    // within the exclude ports
    availablePorts = new BitSet(portRanges);
    for (int i=0; i < portRanges; i++) {
      availablePorts.set(i);
    }
    
    // update the bitset to exclude the exclude ports
    if (ports != null) {
      for (int i=0; i < ports.length; i++) {
        int portToExclude = ports[i];
        // is the port within range?
        if ( (lowerPort <= portToExclude) &&
             (portToExclude <= upperPort) ) {
          // Excluded ports are the configured node listener ports on this host, so the server
          // socket never takes a listener port.
          availablePorts.clear(portToExclude - lowerPort);
        }
      }
    }
    
    InetAddress bindableAddress = null;
    if (bindAddr != null) {
      bindableAddress = bindAddr;
    }
    else {
      bindableAddress = InetAddress.getLocalHost();
    }
    
    // The random pick is repeated until it lands on a set bit. A port that fails to bind is
    // cleared, so the outer loop ends once every candidate has been tried.
    int randomPort = randomizer.nextInt(portRanges);
    while(!isBitSetEmpty(availablePorts)) {
    
      // get random port 
      while(!availablePorts.get(randomPort)) {
        randomPort = randomizer.nextInt(portRanges);
      }

      // attempt to bind the random port
      port = lowerPort + randomPort;
      
      try {
        // bind
        if (isSSLEnabled) {
          socket = sslMgr_.createSSLServerSocket(port, BACKLOG, bindableAddress);
        }
        else {
          socket = new ServerSocket(port, BACKLOG, bindableAddress);
        }
        // zero is un-reserved and will let the host to auto bind
        if ( (port == 0) && arrayContains(ports, socket.getLocalPort())) {
          // continue to search for a new port
          continue;
        }
        
        ret = socket;
        break;
      }
      catch (IOException ioe) {
      }
      
      availablePorts.clear(randomPort);
    }
    
    if (ret == null) {
      throw new GroupException("Unable to create server socket within " +
                               "port range:" + lowerPort + "-" + upperPort);
    }
    else {
      return ret;
    }
  }
  
  /**
   * Tests if all the bits of the set have been drained.
   * 
   * @param set the set to test.
   * @return TRUE if the set is empty; FALSE otherwise.
   */
  private boolean isBitSetEmpty(BitSet set) {
    boolean empty  = true;
    // BitSet.length() is one past the highest set bit, so a set with no bits set has length 0 and
    // counts as empty.
    for (int i=0; i < set.length(); i++) {
      if (set.get(i)) {
        empty = false;
        break;
      }
    }
    return empty;
  }
  /**
   * Tests if the port exists within the array of ports to exclude.
   * 
   * @param ports the array of ports to exclude; can be NULL.
   * @param port the port to test.
   * @return TRUE if the port exists within the array of ports; FALSE otherwise.
   */
  private boolean arrayContains(int[] ports, int port) {
    boolean value = false;

    if (ports == null) {
      return value;
    }
    
    for (int i=0; i < ports.length; i++) {
      if (ports[i] == port) {
        value = true;
        break;
      }
    }
    return value;
  }
  
  /**
   * Gets all the port numbers for the specified local host from the addresses.
   * 
   * @param addresses the addresses.
   * @param localHost the local host.
   * @return all the port numbers for the specified host.
   */
  private int[] getAllPortsFrom(Vector addresses, InetAddress localHost) {
    int[] ports = null;
    
    if (addresses != null) {
      Vector portsv = new Vector();
      
      for (int i=0; i < addresses.size(); i++) {
        Object objAddress = addresses.elementAt(i);
        if (objAddress != null) {
          if (objAddress instanceof Address) {
            Address address = (Address)objAddress;
            // is the address specified or is the host the same?
            if ( (address.getIPString() == null) ||
                 address.getIPString().equals(localHost.getHostAddress()) ) {
              portsv.addElement(new Integer(address.getPort()));
            }
          }
        }
      }
      
      if ( (portsv.size() > 0) ) {
        ports = new int[portsv.size()];
        for (int j=0; j < ports.length; j++) {
          ports[j] = ((Integer)portsv.elementAt(j)).intValue();
        }
      }
    }
    return ports;
  }

  boolean connect(Address coordNL, Address coordinator) {
    Socket s;
    EndPoint ep = null;
    Packet pkt;
    boolean rc = false;
    try {
      // The coordinator is recorded before connecting, so the failure path can log it. On any
      // failure it is reset to null.
      failDect_.setCoordinator(coordinator);
      failDect_.setNodeListenerHostname(coordNL.getHostName());
      // Contact the coordinator and get the group information.
      s = createSocket(coordinator.ip, coordinator.port);
      int old_timeout = s.getSoTimeout();
      s.setSoTimeout(s_timeout);
      ep = new EndPoint(gcomm_, coordinator, s);
      endPointList.put(coordinator, ep);
      // Packet type 3 registers this node with the coordinator. The reply must be a View whose
      // last member is this node, carrying its assigned position, uid and timestamp.
      pkt = new Packet(3, 0, ssep.addr, null, null, 0L);
      if (logger_.isLoggable(Level.FINE)) {
          logger_.log(Level.FINE, new StringBuffer().
                      append("Register myself to the coordinator at ").
                      append(coordinator).toString());
      }
      ep.write(pkt);
      Packet reply = (Packet) ep.read();
      s.setSoTimeout(old_timeout);
      if (reply == null) {
        throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL +
                                 GrpCommunication.EXP_GRP_REPLYISNULL);
      }
      addrList.clear();
      // Make sure the replied message is a valid view.
      addrList.addAll(((View) reply.message).
                      getMembers());

      Address addr = (Address) addrList.lastElement();
      if (!addr.equals(ssep.addr)) {
        throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL +
                                 GrpCommunication.EXP_GRP_INVALIDPAR);
      }
      // Find my spot in the vector and get the group uid.
      ssep.addr.setPosition(addr.getPosition());
      ssep.addr.setUid(addr.getUid());
      ssep.addr.setTimeStamp(addr.getTimeStamp());

      // Save the group uid obtained from the coordinator
      if (addr.getUid() > getGUid()) {
          setGUid(addr.getUid());
      }

      // Make sure every member in the list is connected.
      if (addrList == null) {
        throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL +
                                 GrpCommunication.EXP_GRP_INVALIDPAR);
      }
      addr = ssep.addr;
      Packet p = new Packet(3, 0, addr,
          gmgr_.SYSTEM_GROUP, null, 0L);
      Enumeration en = addrList.elements();
      Address a = null;
      while (en.hasMoreElements()) {
        a = (Address) en.nextElement();
        // This node and the coordinator are skipped. The coordinator's endpoint already exists and
        // gets its receiver only after the type 5 exchange.
        if (isMyself(a) ||
            a.equals(failDect_.getCoordinator())) {
          // Don't send to the coordinator.
          continue;
        }
        try {
          s = createSocket(a.ip, a.port);
          old_timeout = s.getSoTimeout();
          s.setSoTimeout(s_timeout);

          ep = new EndPoint(gcomm_, a, s);
          ep.write(p);
          ep.read();
          s.setSoTimeout(old_timeout);

          ep.handler = new Receiver(gcomm_, this, ep);
          ep.handler.start();
          endPointList.put(a, ep);
        }
        catch (Exception e) {
          if (logger_.isLoggable(Level.FINE)) {
            logger_.log(Level.FINE,
                        new StringBuffer().
                        append("Can't establish connection to a cache member ").
                        append("at ").append(a).append(". ").
                        append(e.getMessage()).toString());
          }
        }
      }

      // Inform the receiver only after the receiver has been setup.
      Packet nlupc = new Packet(5, 0, ssep.addr,
                                coordNL, null, 0L);
      ep =
          (EndPoint) endPointList.get(failDect_.getCoordinator());
      old_timeout = ep.s.getSoTimeout();
      ep.s.setSoTimeout(s_timeout);
      ep.write(nlupc);

      reply = (Packet) ep.read();
      if (reply == null) {
        throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL +
                                 GrpCommunication.EXP_GRP_REPLYISNULL);
      }
      
      // Expecting a valid view object.
      Serializable o = reply.message;
      // Packets arriving before the view are discarded while waiting. A null reply inside this
      // loop throws and takes the failure path.
      while(!(o instanceof View)) {
          // Ignore packets until a view arrives.
          if (logger_.isLoggable(Level.FINEST)) {
              logger_.log(Level.FINEST,
                          new StringBuffer().
                          append("Expected a view object from ").
                          append(failDect_.getCoordinator().toString(true)).
                          append(". Got: ").
                          append(o.getClass().getName()).
                          append(". Ignores packet: ").
                          append(reply).toString());
          }
          reply = (Packet) ep.read();
          o = reply.message;
      }
      ep.s.setSoTimeout(old_timeout);

      addrList.clear();
      addrList.addAll(((View) o).getMembers());

      gmgr_.initView((View) o);

      ep.handler = new Receiver(gcomm_, this, ep);
      ep.handler.start();

      // Invoke to flush all messages stashed
      // from preview views.
      gmgr_.flush(reply);

      rc = true;
    }
    catch (Exception e) {
      if (logger_.isLoggable(Level.FINE)) {
        logger_.log(Level.FINE,
                    new StringBuffer().append("Failed to connect to coordinator at ").append(failDect_.getCoordinator().toString(false)).toString(), e);
      }
      // On failure every endpoint is closed and the lists are cleared. The server socket stays open.
      closeEndPoints();
      failDect_.setCoordinator(null);
      failDect_.setNodeListenerHostname(null);
    }
    return rc;
  }

  /**
   * Obtains the group coordinator from a Node Listener.  A temporary 
   * socket is used to connect to the specified Node Listener and request the 
   * coordinator information.
   * 
   * @param endPoint the address of the Node Listener to receive the 
   * coordinator from.
   * @return the coordinator's address, or NULL if not found.
   * @throws GroupException if errors occur when attempting to connect to the
   * Node Listener.
   */
  Address getCoordinatorFromANodeListener(Address endPoint) 
    throws GroupException {
    Address coordinatorAddress = null;
    Socket socket = null;
    StreamHandler streamHandler = null;
    Packet replyPacket = null;
    Serializable reply = null;

    try {
      socket = createSocket(endPoint.ip, endPoint.port);
      socket.setSoTimeout(s_timeout);
      streamHandler = new StreamHandler(gcomm_, socket);
      
      // request for the coordinator identity
      Packet request = new Packet(1, 0, ssep.addr, null, null, 0L);
      streamHandler.write(request);
      
      // read the reply
      replyPacket = streamHandler.read();
      reply = replyPacket.message;
      if ( (reply != null) && (reply instanceof Address)) {
        coordinatorAddress = (Address)reply;
      }

    }
    catch (Exception e) {
      throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL +
          GrpCommunication.EXP_GRP_REPLYISNULL);
      
    }
    finally {
      try {
        if (socket != null) {
          socket.close();
        }
      }
      catch (Exception e) {}
    }
    return coordinatorAddress;
  }
  
  /**
   * Send a vote for a cache view coordinator.
   */
  void sendElectionVoteTo(Address lodger, ElectionNotification note) {
    StreamHandler sh = null;
    Socket s = null;
    try {
      s = createSocket(lodger.ip, lodger.port);
      // setSoLinger(false, 1) turns linger off; the 1 is ignored.
      s.setSoLinger(false, 1);
      s.setSoTimeout(s_timeout);
      sh = new StreamHandler(gcomm_, s);
      Packet p = new Packet(18, 0, getLocalAddress(), null,
                            note, 0L);
      sh.write(p);
      sh.read();
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, new StringBuffer().
                    append("Sent vote: ").
                    append(note).
                    append(" to ").append(lodger.toString(true)).toString());
      }
    }
    catch (Exception e) {
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, new StringBuffer().
                    append("Unable to send vote: ").
                    append(note).append(" to ").
                    append(lodger.toString(true)).toString());
      }
      try {
        if (sh != null) {
          sh.close();
        }
      }
      catch (Exception e1) {}
    }
    finally {
      try {
        if (s != null) {
          s.close();
        }
      }
      catch (Exception e1) {}
    }
  }

  /**
   * Gets an ascending sorted array from an unsorted vector.
   * 
   * @param addresses the addresses to sort.
   * @return the sorted addresses; NULL if the addresses vector is NULL or
   * empty.
   */
  Address[] getASortedAddressList(Vector addresses) {
    Address[] sortedArray = null;
    
    if ( (addresses != null) && (addresses.size() >0)) {
      // Sorting relies on Address being Comparable. Equal addresses collapse into one entry.
      TreeSet treeSet = new TreeSet(addresses);
        sortedArray = new Address[treeSet.size()];
        treeSet.toArray(sortedArray);
    }
    return sortedArray;
  }
  
  /**
   * Sends a request to the Node Listener to terminate its local group(s).
   */
  void terminateNodeListenerAt(Address lodger) throws GroupException {
    StreamHandler sh = null;
    Socket s = null;
    Packet p = null;

    try {
      s = createSocket(lodger.ip, lodger.port);
      s.setSoTimeout(s_timeout);
      sh = new StreamHandler(gcomm_, s);
      p = new Packet(23, 0, ssep.addr, null, null, 0L);
      sh.write(p);
      sh.read();
    }
    catch (Exception e) {
      throw new GroupException(
          new StringBuffer().
                           append("Unable to terminate Node Listener at ").
                           append(lodger.toString(true)).toString(), e);
    }
    finally {
      try {
        if (s != null) {
          s.close();
        }
      }
      catch (Exception e1) {}
    }
  }

  /**
   * Terminates the Transport. This peer will leave any group(s) it has joined.
   * A group will be re-established by electing a different coordinator if any.
   */
  void term() {
    // The flag is set first, so new sends are refused while the leave notice is still allowed
    // through.
    terminated = true;
    if (sender != null) {
      sender.stopit();
      sender = null;
      asQ = null;
    }
    // Release all blocked calls.
    receivingQList.clear();
    stopNodeListener();
    // Notifying all the group members.
    try {
      Address addr = ssep.addr;
      Packet t = new Packet(20, 0, addr, gmgr_.SYSTEM_GROUP, null, 0L);
      // The leave notice is broadcast. The 600 ms pause gives it time to reach peers before the
      // connections are closed.
      multicast(t, true);
      Thread.sleep(600);
      
    }
    catch (Exception e) {}
    cleanupConnections();

    if (broadcaster != null) {
      broadcaster.shutdown();
      try {
        broadcaster.join(s_timeout);
      }
      catch (Exception e) {}
    }

    receivingQList.clear();
    mon_.stopit();
    gmgr_.term();
  }

  /**
   * Clean up all the connections to other connected peers.
   */
  private void cleanupConnections() {
    // Clean up everything.
    closeEndPoints();
    try {
      if (ssep != null) {
        ssep.close();
      }
    }
    catch (Exception e) {}
  }

  /**
   * Closes the connections to other peers, leaving the server socket open.
   */
  private void closeEndPoints() {
    Enumeration en = endPointList.elements();
    while (en.hasMoreElements()) {
      try {
        EndPoint ep = (EndPoint) en.nextElement();
        ep.close();
        ep.handler.join(2000);
      }
      catch (Exception e) {}
    }
    endPointList.clear();
    addrList.clear();
  }

  /**
   * Sends a packet to another peer.
   */
  void send(Packet pkt) throws GroupException, IOException, InterruptedException {
    if (terminated) {
      throw new GroupException(GrpCommunication.EXP_GRP_NOTINITIALIZED);
    }
    // Only threads in the receiver thread group hand packet types 17 and 11 to the async queue, so
    // a receiver thread never blocks on a peer's socket. Every other packet, and every other
    // thread, writes synchronously on the caller's thread.
    if (tg.equals(Thread.currentThread().getThreadGroup())
        && (pkt.type == 17 ||
            pkt.type == 11)) {
      // Job kind 0 marks a point-to-point send for the Sender thread. asQ is set only while a
      // Sender exists, and term() nulls both together.
      Job job = new Job(0, pkt);
      // Asynchronous send
      asQ.enqueue(job);
    }
    else {
      // Synchronous send
      syncSend(pkt);
    }
  }

  void syncSend(Packet pkt) throws GroupException, IOException, InterruptedException {
    EndPoint ep = null;

    // Let it fail first and then detect the failure.
    ep = (EndPoint) endPointList.get((Address) pkt.destination);
    if (ep == null) {
      throw new GroupException(GrpCommunication.EXP_GRP_NOCONNECTION +
                               pkt.destination);
    }
   
    int andRelease = 0;
    // The current view's message buffer is read under a short read lock. The packet is then
    // stamped from the latest view under a separate lock, because the two can differ during a view
    // change.
    gmgr_.getCurrentViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
    MessageBuffer receive_buffer = gmgr_.getCurrentViewInfo(gmgr_.SYSTEM_GROUP).getMessageBuffer();
    gmgr_.getCurrentViewInfoRWLock(gmgr_.SYSTEM_GROUP).releaseReadLock();        
    try {
      gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
      andRelease = 1;
      View version = gmgr_.getLatestViewInfo(gmgr_.SYSTEM_GROUP).getView();
      // Set the latest view id
      pkt.vid = version.getVid();
      // Set the position of the receiver
      pkt.receiverIndex = version.getMembers().indexOf((Address)pkt.destination);
      pkt.receiverPosition = ((Address)pkt.destination).getPosition();
      // Set the position of the sender
      pkt.senderIndex = version.getMembers().indexOf(getLocalAddress());
      
      // The receive vector and TO number are piggybacked only when the buffer reports an update.
      // syncSend does not clear the updated flag, so later sends keep carrying them until another
      // path clears it.
      if (receive_buffer.updated()) {
        pkt.setReceiveArray(receive_buffer.getReceiveVector());
        /* set receivedTO number for d sender */
        pkt.setReceivedTONumber(getReceivedTONumber());
      }
      // Writes to one endpoint are serialized on ep.lock, so the byte counter and the reset stay
      // consistent with the stream.
      synchronized (ep.lock) {
        ep.write(pkt);
        ep.counter += pkt.getSize();
        // The stream is reset after CLEAN_INTERVAL (1048576) bytes. The comparison uses the
        // constant, not clean_interval_, so resetCleanInterval has no effect on this path.
        if (ep.counter >= CLEAN_INTERVAL) {
          ep.reset();
          ep.counter = 0;
        }
      }
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST,
                    new StringBuffer().append("syncSend: ").append(pkt).toString());
      }
      else if (logger_.isLoggable(Level.FINE) && pkt != null) {
        logger_.log(Level.FINE,
                    new StringBuffer().append("syncSend: ").append(pkt.getType()).append(" to ").append(ep.addr.toString(true)).toString());
      }
    }
    catch (IOException ioe) {
      // Group server, may detect a failure
      if (logger_.isLoggable(Level.WARNING)) {
        logger_.log(Level.WARNING,
            new StringBuffer().
            append("syncSend Warning: ").
            append(ioe.getMessage()).
            append(". ep:").
            append(ep).
            toString());
      }
      throw ioe;
    }
    finally {
      // andRelease records whether the latest-view read lock was acquired, so the finally block
      // releases only a lock that is actually held.
      if (andRelease == 1) {
       gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).releaseReadLock();  
      }
    }
  }

/**
   * Sends a total ordered message through the coordinator.
   * @param pkt Packet
   * @return GrpReplyInfo, NULL for async sends.
   * @throws GroupException
   * @throws IOException
   * @throws InterruptedException
   */
  GrpReplyInfo sendTotalOrderedMsg(Packet pkt) throws GroupException, IOException, InterruptedException {
     if (terminated)
          throw new GroupException(GrpCommunication.EXP_GRP_NOTINITIALIZED);
     // Receiver-group threads queue every total-ordered send, whatever its type, and get null back
     // instead of reply info.
     if (tg.equals(Thread.currentThread().getThreadGroup())) {
         Job job = new Job(1, pkt);
         // Asynchronous send
         asQ.enqueue(job);
         return null;
     }
     // else
     // Synchronous send
     return syncSendTotalOrderedMsg(pkt);
  }

  GrpReplyInfo syncSendTotalOrderedMsg(Packet pkt) throws GroupException, IOException,
  InterruptedException {
   EndPoint ep = null;
   
   // Let it fail first and then detect the failure.
   ep = (EndPoint)endPointList.get(failDect_.getCoordinator());
   if (ep == null) {
     if (isMyself(failDect_.getCoordinator())) {
       return multicastTotalOrderedMsg(pkt);
     }
     else {
       throw new GroupException(GrpCommunication.
         EXP_GRP_NOCONNECTION+
         failDect_.getCoordinator());
     }
   }
   int andRelease = 0;
   View version;
   // Synchronous send
   gmgr_.getCurrentViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
   MessageBuffer receive_buffer = gmgr_.getCurrentViewInfo(gmgr_.SYSTEM_GROUP).getMessageBuffer();
   gmgr_.getCurrentViewInfoRWLock(gmgr_.SYSTEM_GROUP).releaseReadLock();        
   try {
     gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
     andRelease = 1;
	 version = gmgr_.getLatestViewInfo(gmgr_.SYSTEM_GROUP).getView();
     // Set the latest view-id
     pkt.vid = version.getVid();
     // Set the position of the receiver
     pkt.receiverIndex = version.getMembers().indexOf(
       failDect_.getCoordinator());
     pkt.receiverPosition = failDect_.getCoordinator().getPosition();
     // Set the position of the sender
     pkt.senderIndex = version.getMembers().indexOf(
     getLocalAddress());
	 
     // The packet is saved in the current view's buffer before the piggyback check. Any update
     // from this save can therefore ride on the same packet.
     receive_buffer.save(pkt);
	 
     if (receive_buffer.updated()) {
       pkt.setReceiveArray(receive_buffer.getReceiveVector());
       /* set received TO number for d sender */
       pkt.setReceivedTONumber(getReceivedTONumber());
     }

     synchronized (ep.lock) {
         ep.write(pkt);
         ep.counter += pkt.getSize();
         if (ep.counter >= CLEAN_INTERVAL) {
           ep.reset();
           ep.counter = 0;
         }
     }
   
     if (logger_.isLoggable(Level.FINEST)) {
         logger_.log(Level.FINEST,
             new StringBuffer().append("syncSendTotalOrderedMsg packet: ").append(pkt).toString());
     }
     // rcvVec is not used. The reply info is built from the latest view's membership.
     Vector rcvVec = version.getMembers();
	 GrpReplyInfo gr;
     gr = new GrpReplyInfo(this, version);
     if (logger_.isLoggable(Level.FINEST)) {
         logger_.log(Level.FINEST,
                     new StringBuffer().
                     append("syncSendTotalOrderedMsg: ").
                     append(pkt).toString());
     }
     else if (logger_.isLoggable(Level.FINE) && pkt != null) {
         logger_.log(Level.FINE,
                     new StringBuffer().
                     append("syncSendTotalOrderedMsg: ").
                     append(pkt.getType()).
                     append(" to ").
                     append(ep.addr.toString(true)).
                     toString());
     }
     
     return gr;
   }
   catch (IOException ioe) {
	  // Group server, may detect a failure
	  if (logger_.isLoggable(Level.WARNING)) {
		logger_.log(Level.WARNING,
		new StringBuffer().
		append("syncSendTotalOrderedMsg Warning: ").
		append(ioe.getMessage()).
		append(". ep:").
		append(ep).
		append(", msg:").
		append(pkt).
		toString());
	  }
	  throw ioe;
	}
	finally {
	if (andRelease == 1) {
		gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).releaseReadLock();  
	}
  }
  }

  /**
   * Multicasts a packet to a group.
   * @return the flushed and valid GrpReplyInfo for the current caller, NULL for async multicasts.
   */
  public GrpReplyInfo multicast(Packet pkt)
                                throws GroupException, IOException, InterruptedException {
    return multicast(pkt, false);
  }

  private GrpReplyInfo multicast(Packet pkt, boolean leavingReq)
                                 throws GroupException, IOException, InterruptedException {
    // Not allowed sending packets when terminated, except
    // this is a leaving req.
    if (terminated && !leavingReq) {
      throw new GroupException(GrpCommunication.EXP_GRP_NOTINITIALIZED);
    }
    // Packet types 17, 10 and 20 sent from receiver threads are queued. Type 20 is the leave
    // notice that term() sends with leavingReq set, which lets it through after terminated is
    // true.
    if (tg.equals(Thread.currentThread().getThreadGroup())
        && (pkt.type == 17
            || pkt.type == 10
            || pkt.type == 20)) {
      Job job = new Job(2, pkt);
      // Asynchronous send
      asQ.enqueue(job);
      return null;
    }
    else {
      // Synchronous multicast
      return syncMulticast(pkt);
    }
  }

  GrpReplyInfo syncMulticast(Packet pkt) throws GroupException, IOException,
                 InterruptedException {
    EndPoint ep = null;
    GrpReplyInfo gr = null;
    int andRelease = 0;
    
    try {
      gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
      andRelease = 1;
      // The read lock taken is on the system group's latest view, but the view info comes from the
      // destination group name in the packet.
      ViewInfo info = gmgr_.getLatestViewInfo((String)pkt.destination);
      View version = info.getView();
      pkt.vid = version.getVid();
      // Set the position of the sender
      pkt.senderIndex = version.getMembers().indexOf(
        getLocalAddress());
      MessageBuffer receive_buffer = info.getMessageBuffer();
      if (receive_buffer.updated()) {
        pkt.setReceiveArray(receive_buffer.getReceiveVector());
        pkt.setReceivedTONumber(getReceivedTONumber());
        // Unlike syncSend, a multicast clears the updated flag after piggybacking, so the receive
        // vector goes out once per update.
        receive_buffer.setUpdated(false);
      }
      
      Vector rcvVec = version.getMembers();
      Vector epList = info.getEPList();
      Hashtable epTable = getEndPointList();
      if (rcvVec == null || epList == null)
          throw new GroupException(GrpCommunication.EXP_GRP_NOGROUPINFO);
      
      // receiverIndex and receiverPosition are changed on the same Packet before each write, so
      // each copy written carries its own receiver's index.
      for (int ii = 0; ii < rcvVec.size(); ii++) {
        pkt.receiverIndex = ii;
        Address epAddr = (Address)rcvVec.elementAt(ii);
        pkt.receiverPosition = epAddr.getPosition();
        
        // A member with no endpoint, or a failed write, is only logged, and the loop goes on.
        // Failure detection is left to other components.
        if (!isMyself(epAddr)) {
          ep = (EndPoint) epTable.get(epAddr);
          if (ep == null)  {
            if (logger_.isLoggable(Level.WARNING)){
              logger_.log(Level.WARNING,
                          new StringBuffer().
                          append("Warning, no connection to ").
                          append(epAddr).
                          toString());
            }
            if (logger_.isLoggable(Level.FINEST)){
              logger_.log(Level.FINEST, new StringBuffer().
                          append("Unable to send [").
                          append(pkt).
                          append("] to [").
                          append(epAddr).
                          append("]").toString());
            }
          }
          else {
            synchronized (ep.lock) {
              try {
                ep.write(pkt);
                ep.counter += pkt.getSize();
                if (ep.counter >= CLEAN_INTERVAL) {
                  ep.reset();
                  ep.counter = 0;
                }
              }
              catch (Exception e) {
                // Group server, may detect a failure
	              if (logger_.isLoggable(Level.WARNING)){
	                logger_.log(Level.WARNING, new StringBuffer().
                            append("Warning: Can't send msg from ").
                            append(ssep.addr).
                            append(" to ").
                            append(ep.addr).
                            append(" :").
                            append(e).toString());
	              }

              }
            }
          }
        }
        else {
            // calculate local reply
            gr = new GrpReplyInfo(this, version);    
        }

       
      } // end of for loop
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST,
            new StringBuffer().
                    append("syncMulticast: ").
                    append(pkt).
                    append(" in view:").
                    append(version.getVid()).
                    toString());
      }
      else if (logger_.isLoggable(Level.FINE) && pkt != null) {
        logger_.log(Level.FINE,
                    new StringBuffer().
                    append("syncMulticast: ").
                    append(pkt.getType()).
                    append(" in view: ").
                    append(version.getVid()).
                    toString());
      }
    }
    finally {
      if (andRelease == 1) {
        gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).
        releaseReadLock();
      }
    }
    return gr;
  }

/**
 * Multicasts a total ordered message to a group.
 * @param pkt Packet
 * @throws GroupException
 * @throws IOException
 * @throws InterruptedException
 * @return the flushed and valid GrpReplyInfo for the current caller, NULL for async multicasts.
 */
  synchronized GrpReplyInfo multicastTotalOrderedMsg(Packet pkt) throws GroupException, IOException,
     InterruptedException {
    if (terminated)
      throw new GroupException(GrpCommunication.EXP_GRP_NOTINITIALIZED);
    // Give the sequence number associate with currrent msg.
    pkt.setSequenceNumber(incSequencer());
    if (tg.equals(Thread.currentThread().getThreadGroup())) {
      Job job = new Job(3, pkt);
      // Asynchronous multicast
      asQ.enqueue(job);
      return null;
    }
    else {
        // Synchronous multicast
        return syncMulticastTotalOrderedMsg(pkt);
    }
  }

  synchronized GrpReplyInfo syncMulticastTotalOrderedMsg(Packet pkt) throws
      GroupException, IOException,
      InterruptedException {
      EndPoint ep = null;
      GrpReplyInfo gr = null;
      View version;
      int andRelease = 0;
      ViewInfo info;
      MessageBuffer receive_buffer;
      Vector rcvVec;
      Vector epList;

      try {
          // A vid of -1 means the packet originates here. It is stamped with the destination
          // group's latest view, saved, and delivered locally first. Any other vid is a relayed
          // packet that keeps its view id and is saved into that older view's buffer when the
          // buffer still exists.
          if (pkt.getVid() == -1) {
              gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
              andRelease = 1;
              info = gmgr_.getLatestViewInfo((String)pkt.destination);            
              version = info.getView();              
              pkt.vid = version.getVid();
              // Set the position of the sender
              pkt.senderIndex = version.getMembers().indexOf(
                               getLocalAddress());
              pkt.fromMyself = true;
              receive_buffer = info.getMessageBuffer();
              receive_buffer.save(pkt);
              // in order delivery
              Receiver.deliver(gcomm_, this,
                               pkt, receive_buffer);
              if (receive_buffer.updated()) {
                  pkt.setReceiveArray(receive_buffer.getReceiveVector());
                  pkt.setReceivedTONumber(getReceivedTONumber());
                  receive_buffer.setUpdated(false);
              }
              
              rcvVec = version.getMembers();
              epList = info.getEPList();

              if (rcvVec == null || epList == null)
                  throw new GroupException(GrpCommunication.
                                             EXP_GRP_NOGROUPINFO);
          }
          else {
              gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
              andRelease = 1;
              info = gmgr_.getLatestViewInfo(gmgr_.SYSTEM_GROUP);
              version = info.getView();          
              receive_buffer = info.getMessageBuffer();
              
              rcvVec = version.getMembers();
              epList = info.getEPList(); 
              ViewInfo old = gmgr_.getViewInfo(gmgr_.SYSTEM_GROUP, pkt.getVid());
              if (old != null) { 
                  old.getMessageBuffer().save(pkt);
              }
              if (rcvVec == null || epList == null)
                  throw new GroupException(GrpCommunication.EXP_GRP_NOGROUPINFO);
          }
          
          // ii walks epList only for members other than this node. This assumes epList holds one
          // endpoint per remote member, in member order with this node skipped. A shorter list
          // leaves the trailing members unsent and only logs them at FINEST.
          int ii = 0;
          for (int tt = 0; tt < rcvVec.size(); tt++) {
              pkt.receiverIndex = tt;
              pkt.receiverPosition = ((Address) rcvVec.elementAt(tt)).
                                     getPosition();
              if (!isMyself((Address) rcvVec.elementAt(tt))) {
                  if (ii < epList.size()) {
                      ep = (EndPoint) epList.elementAt(ii);
                      if (ep != null) {
                          synchronized (ep.lock) {
                              try {
                                  ep.write(pkt);
                                  ep.counter += pkt.getSize();

                                  if (ep.counter >= CLEAN_INTERVAL) {
                                      ep.reset();
                                      ep.counter = 0;
                                  }

                              }
                              catch (Exception exc) {
                                  // Group server, may detect a failure
                                  if (logger_.isLoggable(Level.WARNING)){
                                    logger_.log(Level.WARNING, new
                                        StringBuffer().
                                        append("Warning: Can't send msg from ").
                                        append(ssep.addr).
                                        append(" to ").
                                        append(ep.addr).
                                        append(" :").
                                        append(exc).toString());
                                  }

                              }
                          }
                      }
                      ii++;
                  }

                  else if (logger_.isLoggable(Level.FINEST)){
                      logger_.log(Level.FINEST,
                                  new StringBuffer().
                                  append("Warning, no connection to ").
                                  append(rcvVec.elementAt(tt)).toString());
                  }
              }
              else {
                  gr = new GrpReplyInfo(this, version);                  
              }
          }// end of for loop

          if (logger_.isLoggable(Level.FINEST)) {
              logger_.log(Level.FINEST,
                          new StringBuffer().
                          append("syncMulticastTotalOrderedMsg: ").
                          append(pkt).
                          append(" in view:").
                          append(version.getVid()).
                          toString());
          }
          else if (logger_.isLoggable(Level.FINE) && pkt != null){
                  logger_.log(Level.FINE,
                              new StringBuffer().
                              append("syncMulticastTotalOrderedMsg: ").
                              append(pkt.getType()).
                              append(" to view: ").
                              append(version.getVid()).
                              toString());
          }
      }
      finally {
          if (andRelease == 1) {

              gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).
                  releaseReadLock();
          }
      }
      
      return gr;
  }

  /**
   * Registers a queue of GrpMsgs with a Group.
   *
   * @param grp      Group name
   * @param q        the queue to register.
   * @param context  the context to keep.
   */
  void registerReceivingQueue(
      String grp, MessageQueue q, Object context) {
    receivingQList.put(grp, q);
    ctx = context;
  }

  /**
   * Deregisters a queue of GrpMsgs with a group.
   *
   * @param grp      Group name
   * @param q        the queue to deregister.
   */
  void deregisterReceivingQueue(String grp, MessageQueue q) {
    // Remove the queue
    receivingQList.remove(grp);
  }

  /**
   * Method to remove a dead peer from view.
   * @param addr Address
   */
  void removeAddress(Address addr) {
      if (addr != null) {
          addrList.removeElement(addr);
          endPointList.remove(addr);
      }
  }

  void removeEndPoint(Address addr) {
      if (addr != null) {
          endPointList.remove(addr);
      }
  }

  /**
   * Checks if the address is myself.
   * @return TRUE if the address is myself; FALSE otherwise.
   */
  boolean isMyself(Address addr) {
    // Compares against the server socket address, so it requires ssinit to have run.
    return ssep.addr.equals(addr);
  }

  synchronized void setAddrList(Vector l) {
    addrList = new Vector(l);
  }

  /**
   * Returns the list of peers in the current view.
   */
  synchronized Vector getAddrList() {
    // Returns a copy, so callers can iterate while the list changes.
    return new Vector(addrList);
  }

  /**
   * Returns the table of endpoints keyed by peer address.
   */
  Hashtable getEndPointList() {
    return endPointList;
  }

  Address getLocalAddress() {
    return ssep.addr;
  }
  
  /**
   * Gets the cache local node listener address.
   * 
   * @return the local node listener address.
   */
  Address getCachedLocalNLAddress() {
    return localNLAddress;
  }
  
  /**
   * Starts the local node listener if it has not been started.
   * 
   * @return TRUE if the Node Listener has been started; FALSE otherwise
   */
  boolean startNodeListener() {
    boolean started = false;
    
    synchronized (nodeListernerLock) {
      
      // not listening?
      if (nlistener == null) {
        
        // terminated?
        if (!terminated) {
          started = nlinit();
        }
      }
      // already listening?
      else {
        started = true;
      }
    }
    
    return started;
  }

  boolean isReady() {
    return !initializing;
  }

  boolean isNLDeathDetectable() {
      return s_config.isNLDeathDetected();
  }

  /**
   * Adds an election vote into the buffer.
   */
  void addElectionVote(ElectionNotification note) {
    synchronized (electionVotes) {
      // Votes are buffered only while collecting is on. Notify wakes a caller blocked in
      // getACoordinatorVote.
      if (enableColletingVotes) {
        electionVotes.addElement(note);
        electionVotes.notifyAll();
      }
    }
  }

  void clearElectionVoteBuffer() {
    synchronized (electionVotes) {
      electionVotes.clear();
    }
  }

  void toEnableCollectingVotes(boolean toEnable) {
    enableColletingVotes = toEnable;
  }

  ElectionNotification getACoordinatorVote() {
    ElectionNotification note = null;
    // Get a view coordinator from the votes received
    synchronized (electionVotes) {
      try {
        // Waits at most one multicast interval and then takes the oldest vote, if any. The result
        // can be null.
        electionVotes.wait(s_config.getMulticastInterval());
      }
      catch (InterruptedException e) {}
      if (electionVotes.size() > 0) {
        Object vote = (Object) electionVotes.firstElement();
        if (vote != null && vote instanceof ElectionNotification) {
          note = (ElectionNotification) vote;
        }
        electionVotes.removeElementAt(0);
      }
    }
    return note;
  }

  /********************** Some get and set methods ******************************/

  ThreadGroup getRTG() {
    return tg;
  }

  /*
   * Reset the clean interval according to the group size.
   */
  void resetCleanInterval(int size) {
    // Groups of 0 or 1 members keep the current interval, which also avoids dividing by zero.
    if (size <= 1)
      return;
    // Set the clean_interval
    clean_interval_ = Math.round(4096 / (size - 1)) * 1024;
  }

  boolean getTerminated() {
    return terminated;
  }

  void setGUid(long guid) {
    synchronized (guid_lock) {
      g_uid = guid;
    }
  }

  long getGUid() {
    long uid = 0;
    synchronized (guid_lock) {
      uid = g_uid;
    }
    return uid;
  }
  
  void incGUid() {
      synchronized (guid_lock) {
          g_uid++;
      }
  }

  long getSequencer() {
    long seq = 0;
    synchronized (seq_lock) {
      seq = sequencer;
    }
    return seq;
  }

  void setSequencer(long seq) {
    synchronized (seq_lock) {
      sequencer = seq;
    }
  }

  /**
   * The first call returns 0, because the sequencer starts at -1.
   */
  long incSequencer() {
    long seq = 0;
    synchronized (seq_lock) {
      sequencer = sequencer + 1;
      seq = sequencer;
    }
    return seq;
  }

  /**
   * Bit 1 selects the ordinary counter, counting up from 1. Bit 2 selects the TO counter, counting
   * down from -1. If both bits are set, bit 1 wins. With neither bit set the result is 0 and no
   * counter changes.
   */
  long getPacketSerial(int f) {
    long cnt = 0;
    if ((f & 1) != 0) {
      synchronized (c_lock) {
        counter = counter + 1;
        cnt = counter;
      }
    }
    else if ((f & 2) != 0) {
       synchronized (to_lock) {
          to_counter = to_counter - 1;
          cnt = to_counter;
       }
    }
    return cnt;
  }

  long getReceivedTONumber() {
    long rtn = 0;
    synchronized (ton_lock) {
      rtn = receivedTONumber;
    }
    return rtn;
  }

  void setReceivedTONumber(long rn) {
    synchronized (ton_lock) {
      receivedTONumber = rn;
    }
  }
   
  Object getCoordinatorLock() {
      return coordinator_lock;
  }
  
  Object getMemberLock() {
      return member_lock;
  }
  
  /**
   * Return the lock obj for total delivery
   */
   Object getTotalLock() {
      return total_lock;
  }
  
  /**
   * Get the number of bytes received since last read from the designated peer.
   * 
   * @param addr the peer to check for.
   * @return the number of bytes received since last read
   */
  long getRecentReadOf(Address addr) {
    long value = 0;
    
    if (endPointList != null) {
      EndPoint endPoint = (EndPoint)endPointList.get(addr);
      if ( (endPoint != null) && (endPoint.handler != null) ) {
        value = endPoint.handler.getRecentReadCounter();
      }
    }
    
    return value;
  }
  
  /**
   * Resets the recent counters for all peers.
   */
  void resetRecentCounter() {
    if (endPointList == null) {
      return;
    }
    synchronized (endPointList) {
      
      // Values are copied under the table lock, so handlers are reset without holding an
      // enumeration.
      Vector list = new Vector(endPointList.values());
      for (int i=0; i < list.size(); i++) {
        EndPoint endPoint = (EndPoint)list.elementAt(i);
        if ( (endPoint != null) && (endPoint.handler != null) ) {
          endPoint.handler.resetRecentReadCounter();
        }
      }
    }
  }
  
  /**
   * Resets the recent counter for the designated peer.
   * @param addr the peer to reset the recent counter.
   */
  void resetRecentCounter(Address addr) {
    
    if (endPointList != null) {
      EndPoint endPoint = (EndPoint)endPointList.get(addr);
      if ( (endPoint != null) && (endPoint.handler != null) ) {
        endPoint.handler.resetRecentReadCounter();
      }
    }
  }

}
