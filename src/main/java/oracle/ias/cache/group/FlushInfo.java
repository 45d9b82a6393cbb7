package oracle.ias.cache.group;

import java.io.Serializable;
import java.util.Vector;

/**
 * A class to capture data related to the message reception state of a process
 * when it is affected by a group membership change.  The data includes the
 * address of the process, determined by the source, the vector of received
 * messages from each source and the buffer of messages that have not arrived 
 * complete (and so not available for delivery to the application).
 * 
 *  
 */
class FlushInfo implements Serializable 
{
	/**
	 * Fixed so that instances serialized by one process deserialize in another; changing it breaks
	 * that exchange.
	 */
	static final long serialVersionUID = 6840226342000306414L;


  Address source;
  Vector receiveVector;
  Vector unDeliverableVector;
  /**
   * Set to -1 when no total-order message number is supplied.
   */
  long totalOrderedMsgNumber;


	FlushInfo( Address src, Vector recVector, Vector unDeliverVector ) {
		source = src;
		receiveVector = recVector;
		unDeliverableVector = unDeliverVector;
		// -1 marks "no total-order number" for the three-argument form.
		totalOrderedMsgNumber = ( -1 );
	}

	FlushInfo( Address src, Vector recVector, Vector unDeliverVector, long toMsgNum ) {
		source = src;
		receiveVector = recVector;
		unDeliverableVector = unDeliverVector;
		totalOrderedMsgNumber = toMsgNum;
	}

	public String toString(){
	  StringBuffer buf = new StringBuffer("");
	  buf.append( "source=" );
	  buf.append( source );
	  buf.append( " receiveVector=" );
	  buf.append( receiveVector );
	  buf.append( " unDeliverableVector=" );
	  buf.append( unDeliverableVector );
	  buf.append( " totalOrderedMsgNumber=" );
	  buf.append( totalOrderedMsgNumber );
	  return buf.toString();
	}
}
