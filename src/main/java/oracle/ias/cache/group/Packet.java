package oracle.ias.cache.group;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * Packet is an abstraction of data transmitted between nodes in a group.
 *
 */
public class Packet implements Serializable, GroupPacket
{
   /**
    * Fixed so that packets serialized by other nodes stay compatible when this class is
    * recompiled.
    */
   static final long serialVersionUID = -6576684917038865132L;

   /**
    * Packet type represented by integers
    */
   public static final int PACKET_TOTAL = 24;
   public static final int REQ_COORDINATOR = 1;
   public static final int COORDINATOR = 2;
   public static final int REGISTER  = 3;
   public static final int NEW_VIEW = 4;
   public static final int READY = 5;
   public static final int OPEN_CONNECTION = 6;
   public static final int FAILURE_DETECTED = 7;
   public static final int NEW_COORDINATOR = 8;
   public static final int BECOME_NODELISTENER = 9;
   public static final int PING         = 10;
   public static final int PING_ACK     = 11;
   public static final int FORWARD      = 13;
   public static final int DELIVER      = 14;
   public static final int FLUSH        = 15;
   public static final int FLUSHOVER    = 16;
   public static final int USER_MSG     = 17;
   public static final int ELECT_COORDINATOR = 18;
   public static final int TERM         = 20;
   public static final int ACK          = 21;
   public static final int KILL         = 22;
   public static final int STOP_NODELISTENER = 23;

   /**
    * Indexed by type code. Codes 12 and 19 have no constant here. PACKET_TOTAL must stay above the
    * highest code, or that code prints as a plain number.
    */
   public static final String[] PACKET_NAMES = new String[PACKET_TOTAL];

   static
   {
     PACKET_NAMES[0] = "UNKNOWN";
     PACKET_NAMES[1] = "REQ_COORDINATOR";
     PACKET_NAMES[2] = "COORDINATOR";
     PACKET_NAMES[3] = "REGISTER";
     PACKET_NAMES[4] = "NEW_VIEW";
     PACKET_NAMES[5] = "READY";
     PACKET_NAMES[6] = "OPEN_CONNECTION";
     PACKET_NAMES[7] = "FAILURE_DETECTED";
     PACKET_NAMES[8] = "NEW_COORDINATOR";
     PACKET_NAMES[9] = "BECOME_NODELISTENER";
     PACKET_NAMES[10] = "PING";
     PACKET_NAMES[11] = "PING_ACK";
     PACKET_NAMES[12] = "TOTAL_ACK";
     PACKET_NAMES[13] = "FORWARD";
     PACKET_NAMES[14] = "DELIVER";
     PACKET_NAMES[15] = "FLUSH";
     PACKET_NAMES[16] = "FLUSHOVER";
     PACKET_NAMES[17] = "USER_MSG";
     PACKET_NAMES[18] = "ELECT_COORDINATOR";
     PACKET_NAMES[19] = "UNKNOWN";
     PACKET_NAMES[20] = "TERM";
     PACKET_NAMES[21] = "ACK";
     PACKET_NAMES[22] = "KILL";
     PACKET_NAMES[23] = "STOP_NODELISTENER";
   }

   /**
    * Fixed overhead counted into every packet size.
    */
   public final static long HEADER_SIZE         = 128; // bytes

   int type;
   private int attribute;
   int vid;
   int receiverIndex;
   int receiverPosition;
   int senderIndex;
   long serialNumber;

   boolean fromMyself;
   long gSequenceNumber;
   
   private Vector receiveVector;
   private Vector unDeliverableMsgList;
   long receivedTONumber;
   Address source;

   Serializable destination;
   Serializable message;
   private boolean nodecast;
   private long size;

   /**
    * Transient: a deserialized packet has no file name, a null stream and a stream size of 0.
    */
   private transient String attached_file_name = null;
   private transient InputStream m_input_stream = null;
   private transient long m_stream_size = 0;

   /**
    * Construct an unreliable non-FIFO Packet.
    *
    * @param source      Logical address of the message source.
    * @param destination Logical address of the message destination.
    * @param message     The message.
    * @throws GroupException if an underlying group exception occurs.
    */
   public Packet(Address source, Object destination, Serializable message)
     throws GroupException
   {
     // Attribute 0 means neither atomic nor total; serial number 0.
     this(0, source, destination, message, 0);
   }

   /**
    * Construct a Packet.
    *
    * @param attribute   Bit vector that defines protocol.
    * @param source      Logical address of the message source.
    * @param destination Logical address of the message destination.
    * @param message     The message.
    * @param serialNumber The unique packet number.
    * @throws GroupException if an underlying group exception occurs.
    */
   public Packet(int attribute,
                 Address source,
                 Object destination,
                 Serializable message,
                 long serialNumber)
     throws GroupException
   {
     // The public constructors always build USER_MSG packets.
     this(USER_MSG, attribute, source, (Serializable)destination, message, 
       serialNumber);
   }

   /**
    * Construct a Packet with a given packet type.
    *
    * @param type        The type of packet.
    * @param attribute   Bit vector that defines protocol.
    * @param source      Logical address of the message source.
    * @param destination Logical address of the message destination.
    * @param message     The message.
    * @param serialNumber The unique packet number.
    * @throws GroupException if an underlying group exception occurs.
    */
   Packet(int type,
          int attribute,
          Address source,
          Serializable destination,
          Serializable message,
          long serialNumber)
     throws GroupException
   {
     // Verify first USER_MSG packet
     if ((type == USER_MSG) &&
         !(destination instanceof Address) &&
         !(destination instanceof String))
        throw new GroupException(GrpCommunication.EXP_GRP_INVALIDADDR);
         
     // A USER_MSG that got here has an Address or String destination. A null destination is
     // rejected as well, since it is an instance of neither.
     this.destination = destination;
     this.type = type;
     this.attribute = attribute;
     this.serialNumber = serialNumber;
     this.source = source;
     this.message = message;
     // -1 marks view, indexes and sequence numbers not yet assigned by the protocol.
     vid         = -1;
     senderIndex = -1;
     receiverIndex = -1;
     fromMyself     = false;
     gSequenceNumber = -1L;
     receiveVector     = null;
     receivedTONumber    = -1L;
     unDeliverableMsgList = null;
     nodecast = false;
     // A new packet counts the header only, until setSize adds the payload.
     size = HEADER_SIZE;
   }

   /**
    * Get the attribute of this Packet. This attribute is used to
    * specify a variety of protocols.
    *
    * @return the attribute of this Packet.
    */
   public int getAttributes()
   {
      return attribute;
   }

   /**
    * Get the source address of this Packet.
    *
    * @return the source address of this Packet.
    */
   public NetworkAddress getSourceAddress()
   {
      return source;
   }

   /**
    * Get the destination address of this Packet.
    *
    * @return the destination address of this Packet.
    */
   public Object getDestinationAddress()
   {
      return destination;
   }

   /**
    * Get the message embedded in this Packet.
    *
    * @return the message.
    */
   public Serializable getMessage()
   {
      return message;
   }

   /**
    * This method returns the from_myself flag. If the flag is true,
    * the message must have originated from this member; otherwise it
    * originated from a different member. This information is used to
    * release blocking send requests.
    *
    * @return boolean
    */
   public boolean isFromMyself()
   {
      return fromMyself;
   }

   /**
    * Return the view id assigned by the coordinator.
    */
   public int getVid()
   {
      return vid;
   }

   public int getReceiverIndex()
   {
      return receiverIndex;
   }

   public void setSenderIndex(int index)
   {
     senderIndex = index;
   }

   public int getSenderIndex()
   {
      return senderIndex;
   }
   public int getSenderPosition()
   {
      return source.getPosition();
   }

   public int getReceiverPosition()
   {
      return receiverPosition;
   }

   // bit 1 of the attribute marks atomic delivery
   public boolean isAtomic()
   {
     // Attribute is a bit vector: 1 is atomic, 2 is total, so 3 is both.
     return ( (attribute & 1) != 0 );
   }

   // bit 2 of the attribute marks total ordering
   public boolean isTotal()
   {
      return ( (attribute & 2) != 0 );
   }

   long getSerialNumber()
   {
     return serialNumber;
   }

   void setSequenceNumber(long gSequenceNumber)
   {
     this.gSequenceNumber = gSequenceNumber;
   }

   long getSequenceNumber()
   {
      return gSequenceNumber;
   }

   void setUnDeliverableMsgList(Vector msgList)
   {
     // A null list is ignored and any earlier list is kept.
     if (msgList != null)
        unDeliverableMsgList = msgList;
   }

   Vector getUnDeliverableMsgList()
   {
     return unDeliverableMsgList;
   }

   /**
    * All receive-vector access holds this packet's monitor, so readers and writers see a
    * consistent vector.
    */
   synchronized void setReceiveVector(Vector receiveVector)
   {
     this.receiveVector= receiveVector;
   }

   synchronized void setReceiveArray(long[] arr)
   {
     // A null array clears the tracker. Otherwise each value is boxed, e.g. {4, 7} becomes a
     // Vector of Long 4 and 7.
     if (arr == null)
     {
        receiveVector = null;
        return;
     }
     receiveVector = new Vector();
     if (arr != null)
     {
        for (int i = 0; i < arr.length; i++)
           receiveVector.add(new Long(arr[i]));
     }
   }

   synchronized Vector getReceiveVector()
   {
     return receiveVector;
   }

   /**
    * Returns a new long[] on each call, so changing it never alters the vector.
    */
   public synchronized Object  getReceiptTracker()
   {
     if (receiveVector == null)
       return null;

     long[] arr = new long[receiveVector.size()];
     for (int i = 0;i < receiveVector.size(); i++)
        arr[i] = ((Long) receiveVector.elementAt(i)).longValue();

     return arr;
   }

   long getReceivedTONumber()
   {
     return receivedTONumber;
   }

   void setReceivedTONumber(long number)
   {
     receivedTONumber = number;
   }

   String getType()
   {
     // Codes outside the table print as the number, e.g. 30 gives "30".
     if ( (type < 0) || (type >= PACKET_TOTAL) )
       return Integer.toString(type);

     return PACKET_NAMES[type];
   }

   public String toString()
   {
     StringBuffer sb = new StringBuffer();
     sb.append("type=");
     if ( (type < 0) || (type >= PACKET_TOTAL) )
       sb.append(type);
     else sb.append(PACKET_NAMES[type]);

     sb.append(" attr=");
     sb.append(attribute);
     sb.append(", source=");
     sb.append(source);
     sb.append(", destination=");
     sb.append(destination);
     sb.append(", message=");
     sb.append(message);
     sb.append(", vid=");
     sb.append(vid);
     sb.append(", receiver-index=");
     sb.append(receiverIndex);
     sb.append(", sender-index=");
     sb.append(senderIndex);
     sb.append(", fromMyself=");
     sb.append(fromMyself);
     sb.append(", serialNumber=");
     sb.append(serialNumber);
     sb.append(", gSequenceNumber=");
     sb.append(gSequenceNumber);
     sb.append(", receiveVector=");
     sb.append(receiveVector);
     sb.append(", unDeliverableMsgList=");
     sb.append(unDeliverableMsgList);
     sb.append(", receivedTONumber=");
     sb.append(receivedTONumber);
     return sb.toString();
   }

    void setNodeCast(boolean flag)
    {
      nodecast = flag;
    }

    boolean getNodeCast()
    {
      return nodecast;
    }

    void setSize(long s)
    {
      // s is the payload size; e.g. setSize(100) stores 228.
      size = s + HEADER_SIZE;
    }

    long getSize()
    {
      // A packet with no payload counted reports twice the header, e.g. 256 after setSize(0), and
      // keeps that value.
      if (size <= HEADER_SIZE)
         size = 2 * HEADER_SIZE;
      return size;
    }

  /**
   * Override the equals method so that the comparison will be based on
   * the values instead of the references.
   *
   * @param obj the reference object with which to compare.
   * @return true if this object is the same as the obj argument;
   * false otherwise.
   */
  public boolean equals(Object obj)
  {
    if (obj == null)
       return false;

    Packet ph = (Packet) obj;
    // Identity is serial number, global sequence number and source; every other field is ignored.
    if ( (serialNumber == ph.serialNumber) &&
         (gSequenceNumber == ph.gSequenceNumber) &&
         (source.equals(ph.source)) )
      return true;
    else
      return false;
  }

  public int compareTo(Object obj)
  {
    int result = 0;
    Packet ph = (Packet) obj;
    // Same identity as equals gives 0. Otherwise packets are ordered by global sequence number
    // alone.
    if ( (serialNumber == ph.serialNumber) &&
         (gSequenceNumber == ph.gSequenceNumber) &&
         (source.equals(ph.source)) )
      result = 0;
    else if (gSequenceNumber > ph.gSequenceNumber)
     result = 1;
    else result = -1;
    return result;
  }

    public void setAttachedFileName(String name)
    {
        attached_file_name = name;
    }

    public String getAttachedFileName()
    {
        return attached_file_name;
    }

    public void setInputStream(InputStream in)
    {
        m_input_stream = in;
    }

    public void setStreamSize(long size)
    {
        m_stream_size = size;
    }

    public InputStream getInputStream()
    {
        return m_input_stream;
    }

    public long getStreamSize()
    {
        return m_stream_size;
    }

    public void clear()
    {
      // Drops payload and tracking references. Methods that read source, such as equals and
      // getSenderPosition, are not usable afterwards.
      receiveVector = null;
      unDeliverableMsgList = null;
      source = null;
      destination = null;
      message = null;
    }
}
