/*
 * Implements Channel by delegating messaging and view queries to a Client and, when this process
 * manages to start one, to a local Distributor. The private constructor loops up to the configured
 * retry limit. Each pass tries to start a distributor, then builds and initializes a client. It
 * returns on the first success, and otherwise cleans up, sleeps and tries again. If the limit is
 * reached, it shuts down any local distributor and throws, so a returned instance always holds a
 * client whose init completed. The public send and multicast overloads all funnel into
 * send(MemberID, ...), and getMessage reads from the client's queue 2.
 */
package oracle.ias.cache.groupv2;

import java.io.InputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupView;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.NetworkAddress;
import oracle.ias.cache.commx.ReplyInfo;

/**
 * Channel implementation for group communication. A member runs a client
 * and, when possible, a local distributor for the group.
 */
public  class GroupMember implements Channel  {    
  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.GroupMember";      
  private Configuration config_;  
  private Logger  logger_=  Logger.getLogger(LOGGER_NAME);  
  /**
   * Set only after Client.init succeeds, since the constructor throws otherwise; methods therefore
   * dereference it without null checks.
   */
  private Client client_;                
  /**
   * Null unless startDistributor succeeded in this process; leave shuts it down and isADistributor
   * reports whether it exists.
   */
  private Distributor distributor_; 
  
  /**
   * Initialize the group member for a group.
   * @param config  configuration data describing the group communication 
   *                environment.         
   */  
  public static GroupMember create(Configuration config)  
         throws GroupException {
    return create(config, null, null);         
  }

  
  /**
   * Initialize the group member for a group with a message queue.
   * @param config  configuration data describing the group communication 
   *                environment.         
   * @param queue  the message queue for the callback interface
   * @param initArg initialization data
   */  
  public static GroupMember create(Configuration config, MessageQueue queue, Object initArg)  
         throws GroupException {
    return new GroupMember(config, queue, initArg);   
  }
  
  
  
  /**
   * Disconnects the client before shutting down the local distributor; neither field is cleared
   * afterwards.
   */
  public void leave() throws GroupException {
    if( client_ != null) 
      client_.disconnect();
    
    if( distributor_ != null)  {
      distributor_.shutdown(false);
    }
  }
  
  
  public MemberID[] getMemberList() throws GroupException {
    return client_.getMemberList(); 
  }
  
  
  /**
   * Maps type to the client's two flags: 0 sends without waiting, 1 waits without the global flag,
   * and 2 sets both. Any other value matches no case, so nothing is sent and null is returned.
   */
  public GcommReplyInfo send (MemberID dest, Serializable msg,
                   InputStream is, String tag, int type,  long timeout) 
    throws GroupException {
    GcommReplyInfo ret = null;    
    
    switch(type) {
      case 0: // no wait
        ret = client_.send(dest, msg, is, tag, false, timeout, false);
        break;
      case 1: // local wait
        ret =  client_.send(dest, msg, is, tag, true, timeout, false);
        break;
      case 2: // global wait
        ret =  client_.send(dest, msg, is, tag, true, timeout, true);
        break;
    }    
    return ret;      
  }

  
  /**
   * Read message from the read queue.
   * @param timeout the value for the internal blocking dequeue call
   */
  public Packet getMessage(int timeout) throws GroupException {
    PacketHolder p = null;
    Packet packet = null;
    EndPointConnection origin = null;
    
    // Takes the next holder from the client's queue 2, blocking up to timeout.
    p  =  client_.dequeue(2, timeout);    
     
    if( p != null ) {
      packet = p.getPacket();
      
         // A packet stamped with a view newer than the current one goes back on queue 2, so a
         // caller gets null both on timeout and on a deferred packet.
         if (packet.getViewId() > client_.getViewManager().getCurrentView().getViewID()) {                                    
           // defer the delivery to application                      
           client_.enqueue(2, p);
           
           return null;
         }
      
      origin = p.getOrigin();              
      // Acknowledge registered packets to the sender
      if( packet.isRegistered() ) {
        if (logger_.isLoggable(Level.FINEST))
        logger_.log(Level.FINEST, "Reply to sender " + packet);
        // The acknowledgement reuses the packet's type and view id, carries the packet's sequence
        // as the ack, and is addressed back to the packet's origin.
        Packet ap = new Packet(packet.getType(), getID());                                    
        ap.setAck(packet.getSequence());
        ap.setAsReply();
        ap.setViewId(packet.getViewId());
        ap.setForRegistered();
        ap.setDestination(packet.getOrigin()) ; 
        ap.setBlockReceiver();
        // The ack is wrapped with the connection the packet arrived on and handed to the client's
        // queue 0.
        client_.enqueue(0, PacketHolder.wrap(ap, origin));              
      }
      
      return packet;
    }    
    return null;
  }
   
  public  MemberID getID() {    
     return client_.getID();            
  }   
   
  public String toString() {
    StringBuffer out = new StringBuffer();        
    out.append("Member ID="+ getID());       
    out.append("\r\nConfiguration: " + config_);
    out.append("\r\nClient: " + client_);               
    if( distributor_ != null ) {
      out.append("\r\nDistributor: " + distributor_);
    }
    
    return out.toString();
  }
  
  protected boolean isADistributor() {
    return (distributor_ != null);
  }
  
  protected boolean isACoordinator() {
    return (distributor_ != null) ? distributor_.isACoordinator() : false;
  }
  
  
  private GroupMember(Configuration config) throws GroupException {    
    this(config, null, null);
  }
  
  /**
   * @param config Configuration for the group member
   * @param queue message queue for the data callback interface.
   * @param initArg initialization argument passed to the client.
   */
  private GroupMember(Configuration config, MessageQueue queue, Object initArg)  
    throws GroupException {    
    config_ = config;  
    
    if( logger_.isLoggable(Level.FINEST))        
      logger_.log(Level.FINEST, "Configuration: " + config);
    
      // i counts attempts and is incremented inside the loop test: with a limit of 3 the passes
      // run with i=1, 2 and 3. The failing test after the third pass leaves i=4, which the severe
      // log reports as 3.
      int i = 0;      
      while ( i++ < config_.getMaxSystemInitRetry())   {
        if ( (i > 1) && (logger_.isLoggable(Level.INFO)) ) {
          logger_.info("Retry (" + i + ") GroupMember initialization");
        }

        // Tried on every pass, not just the first; startDistributor does nothing if a distributor
        // already runs here, so a later pass can still start one after an earlier attempt failed.
        startDistributor(false, null,null, null);

        try {        
          client_ = new Client(this, config_, queue, initArg);
          // Only a successful init returns; a GroupException from the Client constructor or from
          // init falls through to the retry path.
          client_.init();  
          return;
        }    
        catch( GroupException ge ) {          
          // Releases a partly initialized client before the next attempt.
          if( client_ != null) {             
            client_.cleanup();
            client_ = null;
          }
          
          MemberID refId = null;            
          if( client_ != null) refId = client_.getID();
          // Retry and try to become distributor if distributor failed.          
          if( logger_.isLoggable(Level.INFO))            
            logger_.log(Level.INFO, "Cause of client (id=" + refId + ") initialization failure: ", ge.getCause());          
          
          if( logger_.isLoggable(Level.WARNING) )
            logger_.log(Level.WARNING, "Failed to register. Retry=" + i);                     
          try {             
            // An interrupt cuts the delay short and is swallowed, so the loop keeps retrying.
            Thread.sleep(config_.getMaxInitRetryDelay());
          }          
          catch( InterruptedException cmt) {            
          }          
        }
      }
    // Reached only when every attempt failed, and the check always holds here because the loop
    // exits with i one past the limit.
    if( i >= config_.getMaxSystemInitRetry()) {            
      if( logger_.isLoggable(Level.SEVERE) )
      logger_.severe("Unable to find or become a group distributor after " + 
                     "reaching retry limit:" + (i-1));
      // A distributor started by this member is shut down because the member never joined.
      if (distributor_ != null) {
        distributor_.shutdown(false);
        distributor_ = null;
      }
      throw new GcommException(GcommException.INITRETRY);       
    }    
  }
   
   
  /**
   * Returns true only when this call created and initialized a distributor; if one already exists,
   * it returns false and leaves it alone. On GroupException, a partly built distributor is shut
   * down, errors from that shutdown are ignored, and the field is reset so a later call can try
   * again. The other arguments go straight to Distributor.init; the constructor passes false and
   * nulls.
   */
  boolean startDistributor(boolean failover, View view, MemberID formerdId,  SequenceToken lastseq) {
    boolean bdist = false;                
    try {
      if( distributor_ == null ) {
        if( logger_.isLoggable(Level.INFO)) {
          logger_.log(Level.INFO, "Attempt to start distributor failover=" + failover +
             " in " + ConnectionOwner.getVMId());
        }
        distributor_ = new Distributor(this, config_);
        distributor_.init(failover, view, formerdId, lastseq);
        bdist = true;
        if( logger_.isLoggable(Level.INFO))
          logger_.log(Level.INFO, "Distributor is initialized successfully");
      }
    }
    catch(GroupException e) {    
      if( distributor_ != null )  {
        try {
          distributor_.shutdown(false);          
        } catch(Exception ignored) { }
        distributor_ = null;
      }   
      if( logger_.isLoggable(Level.INFO))
         logger_.info("Distributor exists locally or resides remotely" );     
    }   
    return bdist;
  }
  
   
  /**
   * Builds the address from this member's ID, its index in the current view, and the configured
   * cache name and tag; on GroupException it logs the error and returns null.
   */
  public NetworkAddress getLocalAddress() {    
    Address a = null;
    try {    
      a = new Address(client_.getID(), getGlobalPosition(), 
             config_.getCacheName(),  config_.getTag());
    }
    catch( GroupException e) {
      if (logger_.isLoggable(Level.SEVERE))
      logger_.log(Level.SEVERE, "Internal local address error", e);                       
    }
    return a;    
  } 
  
  /**
   * The configured tag is held as bytes and decoded as UTF-8; when there is no tag, the result is
   * null.
   */
  public  String getTag() {
     byte[] tag = (byte[]) config_.getTag();
     String s = null;
     if( tag != null) {
       s = GcommSerializable.bytesToString(tag);
     }
     return s;
  }
  
  /**
   * Position is this member's index in the client's current view.
   */
  public  int getGlobalPosition() {
    int n = 0;
    MemberID id = client_.getID();    
    View view = client_.getViewManager().getCurrentView();
    return view.indexOfMember(id);    
  }
  
  public  String getGlobalUid() {
    MemberID id = client_.getID();
    return id.toString();
  }
  
  
  /**
   * uid is parsed as a MemberID string, the form getGlobalUid returns, and checked against the
   * current view; a null uid gives false.
   */
  public boolean isAlive(String uid) {
    int n = 0;
    if( uid == null) {
      return false;
    }
    MemberID id = MemberID.parse(uid);    
    View view = client_.getViewManager().getCurrentView();
    return view.contains(id);    
  }
  
  /**
   * Any exception while reading the view is treated as an invalid tag.
   */
  public boolean isValidTag(String tag) {
    boolean valid = false;
    if( tag == null ) return false;
    try {
      View view = client_.getViewManager().getCurrentView();
      valid = view.containsTag(tag);
    }
    catch(Exception e) {      
    } 
    return valid;
  }
  
  /* (non-Javadoc)
   * @see oracle.ias.cache.commx.Channel#close()
   */
  public void close() {
    try {
      leave();
    }
    catch(GroupException e) {      
    } 
  }
  
  /* (non-Javadoc)
   * @see oracle.ias.cache.commx.Channel#hasReceivedAll(java.lang.Object)
   */
  public boolean hasReceivedAll(Object signature) {
    // The signature must be a Long sequence number; any other type throws ClassCastException.
    Long seq = (Long) signature;
    return client_.hasAll(seq);
  }
  
  /* (non-Javadoc)
   * @see oracle.ias.cache.commx.Channel#getView()
   */
  public GroupView getView () throws GroupException {
    return client_.getViewManager().getCurrentView();
  }
  
  /* (non-Javadoc)
   * @see oracle.ias.cache.commx.Channel#multicast(java.io.Serializable, long)
   */
  public ReplyInfo multicast(Serializable msg, long timeout)
                 throws GroupException {
      // Multicasts with dest null and type 0, using a fixed 600000 ms (ten-minute) send timeout.
      return send(null, msg, null, null, 0, 600000L);    

  }
  
  /* (non-Javadoc)
   * @see oracle.ias.cache.commx.Channel#multicast(java.io.Serializable, int, long, long)
   */
  public ReplyInfo multicast(Serializable msg, int wait,
                   long timeout, long blockout) throws GroupException {
    // wait selects the send type (0, 1 or 2), and blockout, not timeout, becomes the send timeout.
    return send(null, msg, null, null, wait, blockout);    
  }
  /* (non-Javadoc)
   * @see oracle.ias.cache.commx.Channel#send(oracle.ias.cache.commx.NetworkAddress, java.io.Serializable)
   */
  public void send(NetworkAddress toAddress, Serializable msg)
                 throws GroupException {
    // Only the target's MemberID is used; the message goes as a no-wait send with the fixed 600000
    // ms timeout.
    MemberID dest = (MemberID) (toAddress.getMemberID());      
    send(dest, msg, null, null, 0, 600000L);
  }
  
  /* (non-Javadoc)
   * @see oracle.ias.cache.commx.Channel#send(oracle.ias.cache.commx.NetworkAddress, java.io.Serializable, long)
   */
  public void send(NetworkAddress toAddress, Serializable msg, long timeout)
                throws GroupException {
    MemberID dest = (MemberID) (toAddress.getMemberID());      
    send(dest, msg, null, null, 0, 600000L);
}
 
  
  /* (non-Javadoc)
   * @see oracle.ias.cache.commx.Channel#send(oracle.ias.cache.commx.NetworkAddress, java.io.Serializable, long, java.lang.String)
   */
  public void send(NetworkAddress toAddress, Serializable msg, long wait,  String qname)
                 throws GroupException {    
    MemberID dest = (MemberID) (toAddress.getMemberID());  
    // qname is passed as the tag argument of the no-wait send.
    send(dest, msg, null, qname, 0, 600000L);      
  }
  
  void dump() {
    // Logs the full member description at WARNING level.
    logger_.log(Level.WARNING, toString());
  }
}
