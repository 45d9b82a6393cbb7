package oracle.ias.cache.group;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps track of the START_COORDINATOR_VOTE that are broadcasted from possibly multiple
 * members that believe they are the coordinator. If a group member determines that it
 * may not be the coordinator, it sets the conflict detected flag.
 * <p>
 *
 */
class CoordinatorResolver extends Thread {
  /**
   * The resolver runs as a daemon thread named "Coordinator Resolver", so it never keeps the JVM
   * alive; it stops on shutdown or on the first conflicting vote.
   */
  static final String LOGGER_NAME = "oracle.ias.cache.group.CoordinatorResolver";  

  private MulticastSocket mSocket_ = null;
  private Address myAddress_ = null;
  private int myPort_ = 0;
  private boolean terminate_ = false;
  private int myAddressPosition_ = 0; // initialize it to 0
  private Address[] nlAddresses_ = null;
  private boolean conflict_ = false;
  private boolean useMulticast_ = false;
  private boolean localConflict_ = false;

  private GrpCommunication gcomm_ = null;
  private Transport  trans_ = null;
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  /**
   * Construct a vote resolver.
   *
   * @param nlAddresses the node listener addresses
   * @param myAddress this vote resolver's process address
   * @param mSocket MulticastSocket object
   */
  CoordinatorResolver(GrpCommunication grpCommunication, Transport transport, Address[] nlAddresses, Address myAddress, MulticastSocket mSocket ) {
    this(grpCommunication, transport, nlAddresses, myAddress);
    useMulticast_ = true;
    mSocket_ = mSocket;
  }
	  
  /**
   * Construct a vote resolver.
   *
   * @param grpCommunication A reference to the GrpCommunication object for administrative closing of a transport instance.
   * @param transport A reference to the Transport object that represents the local view of a group.
   * @param nlAddresses the node listener addresses, sorted by their address ordering
   * @param myAddress this vote resolver's process address
   */
  CoordinatorResolver( GrpCommunication grpCommunication, Transport transport, Address[] nlAddresses, Address myAddress) {
    gcomm_ = grpCommunication;
    trans_ = transport;
    myAddress_ = myAddress;
    myPort_ = myAddress.getPort();
    nlAddresses_ = nlAddresses;
    // The position is the index of the first node listener entry with the same IP; it equals
    // nlAddresses_.length when the IP is not listed.
    myAddressPosition_ = getAddressPosition(myAddress_);
    setDaemon(true);
    setName("Coordinator Resolver");
    // Vote collection on the transport is switched on for as long as this resolver exists; see
    // shutdown.
    trans_.toEnableCollectingVotes(true);
  }

  /**
   * This class checks to see if there is a higher priority coordinator election vote. 
   *
   * @param theAddress this vote resolver's process address
   * @param vote  the vote being processed
   */
  boolean hasConflict(Address theAddress, ElectionNotification vote){
    // A winning vote for any other address is always a conflict. Otherwise a lower host position
    // wins, and on the same position the lower port wins. For example, with nlAddresses_ = [A, B]
    // and this process on B, a vote from A (position 0) beats B (position 1); on one host, port
    // 7000 beats 7001. Any exception, such as a null nominee, yields false.
    boolean result = false;
    try{
		Address voteAddress = vote.getNominee();
		if(vote.istheWinner() && !theAddress.equals(voteAddress)){
			result = true;
			// A competing winner on this same host is remembered in localConflict_, which is never
			// reset.
			if(theAddress.getIPString().equals(voteAddress.getIPString())){
				localConflict_ = true;
			}
		}
		else{
			voteAddress.ip.getHostAddress();
			int port = voteAddress.getPort();
			int voteAddressPosition = getAddressPosition(voteAddress);
			if ( voteAddressPosition < myAddressPosition_ ) {
				result = true;
			}
			else if ( voteAddressPosition == myAddressPosition_ && port < myPort_ ) {
				result = true;
			}
		}
    }
    catch ( Exception ex ){
    }
    return result;
  }


	  boolean isLocalConflict() {
			return localConflict_;
		}  
  
	  /**
	   * Matching is by IP only, so all processes on one host share a position. A host not in the
	   * list gets nlAddresses_.length and ranks after every listed host; -1 is never returned.
	   */
	  private int getAddressPosition(Address theAddress) {
		  int position = ( -1 );
		  int arrayIndex;
		  for ( arrayIndex = 0; arrayIndex < nlAddresses_.length; arrayIndex++ ) {
		    if ( nlAddresses_[arrayIndex].getIPString().equals(theAddress.getIPString())) {
		      break;
		    }
		  }
		  position = arrayIndex;

		  return position;
		}

	  
  private Object byteToObject(byte[] buf) throws IOException, ClassNotFoundException {
       ByteArrayInputStream byteIn = new ByteArrayInputStream(buf);
       // resolveClass is checked before each class in the stream is loaded, so a vote naming an
       // unaccepted class fails with InvalidClassException instead of being instantiated.
       ObjectInputStream objIn = new ObjectInputStream(byteIn) {
         protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
           if (!isAcceptedVoteClass(desc.getName())) {
             throw new InvalidClassException(desc.getName(), "class not accepted in an election vote");
           }
           return super.resolveClass(desc);
         }
       };
       try {
         return objIn.readObject();
       } finally {
         objIn.close();
       }
     }

  /**
   * Array names are unwrapped to their element class. For example, "[[Ljava.lang.String;" is
   * checked as "java.lang.String". Non-array names are checked as they stand against the two
   * package prefixes.
   */
  private static boolean isAcceptedVoteClass(String name) {
       int i = 0;
       while (i < name.length() && name.charAt(i) == '[') {
         i++;
       }
       if (i > 0) {
         if (i < name.length() && name.charAt(i) == 'L' && name.endsWith(";")) {
           name = name.substring(i + 1, name.length() - 1);
         } else {
           // A primitive array such as "[I" has no element class to load, so it is accepted.
           return true;
         }
       }
       return name.startsWith("java.") || name.startsWith("oracle.ias.cache.");
     }


  /**
   * run sees terminate_ only after the current read returns, so the thread may stay blocked in
   * receive after this call.
   */
  void shutdown() {
    terminate_ = true;
    if (useMulticast_)  {
      trans_.toEnableCollectingVotes(false);
      trans_.clearElectionVoteBuffer();
    }
  }
   
  /**
   * Returns true if this coordinator resolver has determined that no conflict exists.
   * @return true if the coordinator can establish ordering, false otherwise
   */
  boolean canBeCoordinator()
  {
    return (!conflict_);
  }
  
  /**
   * Returns null on any error, after shutdown, or when no vote is available; callers must treat
   * null as "no vote this time".
   */
  private ElectionNotification getAnElectionVote(){
	  ElectionNotification vote = null;
	  if (useMulticast_) {
		  // only the UDP mode is supported at this time.
		  DatagramPacket dp;
        Object  n = null;
        try {
		        // A datagram longer than 1024 bytes is truncated. The read error that follows is
		        // swallowed and null is returned.
		        byte    buf[]      = new byte[1024];    //1K
		        dp = new DatagramPacket(buf, buf.length);
		        mSocket_.receive(dp);
		       	if ( dp != null ) {
		       		// A packet that arrives after shutdown is dropped without being deserialized.
		       		if ( !terminate_ ) {
		       			buf = dp.getData();
		       			if ( buf != null ) {
				       		// The whole buffer is passed in, not only dp.getLength() bytes;
				       		// readObject stops at the end of the first object, so trailing bytes
				       		// are ignored.
				       		vote = (ElectionNotification)byteToObject(buf);
		       			} else {
		    		        // a null object is received, ignore it
		       			}
		       		} else {
		       			// skip all processing
		       		}
		       	}
        }
        catch (Exception e)
        {
               // ignore this unexpected exception.
        }
	  } else {
		  vote = trans_.getACoordinatorVote();
	  }
      if (!terminate_ && vote != null && logger_.isLoggable(Level.FINEST)) {
    	  logger_.log(Level.FINEST,  "Retrieved an election vote:" + vote);
      }
	  return vote;
  }
  /**
   * Reads election votes until this resolver is shut down or a higher
   * priority vote is encountered.
   */
  public void run() {
    if ( logger_.isLoggable(Level.INFO)) {
      logger_.log(Level.INFO, getName() + " is started.");
    }
    ElectionNotification vote = null;
    // A null vote leaves conflict_ unchanged. Once a conflict is found the loop breaks, so
    // conflict_ stays true and canBeCoordinator returns false from then on.
    while(!terminate_){
      vote=getAnElectionVote();
      if (vote != null) {
        conflict_ = hasConflict(myAddress_, vote);
      }
      if (!conflict_) {
        continue;
      }
      else {
        break;
      }
    }
    if ( logger_.isLoggable(Level.INFO)) {
      if(conflict_) {
        logger_.log(Level.INFO, "Coordinator conflict is detected during election. Encountered a higher priority vote:" + vote);
      }
      logger_.log(Level.INFO, getName() + " is terminated.");
    }
  }
}
