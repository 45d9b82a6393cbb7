/*
 * Builds and reads the fixed binary frame that group members exchange: a 184-byte header of
 * fixed-width fields laid out in the order of the F_ indices, followed by the payload. Outgoing
 * packets come from the typed constructors, which stamp a sequence number from a counter shared by
 * every packet in the JVM; setters fill them in and toBytes flattens them. Incoming bytes go
 * through parse, which runs parseHeader over the header and copies the rest as the payload. Both
 * directions walk FIELD_LENGTH in index order, so their offsets agree. Flag bits live in a
 * PacketFlag, and the GroupPacket methods expose the view, the source and the deserialized
 * message.
 */
package oracle.ias.cache.groupv2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * This class is responsible for parsing and generating packets that can be
 * sent over the network.
 */
class Packet extends GcommSerializable implements GroupPacket, Cloneable {
  // A packet consists of a header followed by the data.
  static final byte[] SIGNATURE = new byte[] { '9', '5', 'E', 'E'};
  static final byte[] VERSION = new byte[] {'3', '4'};

  /**
   * Each F_ constant is both an index into FIELD_LENGTH and the position of its field in the
   * frame; parseHeader and toBytes visit them from 0 upward, so renumbering an index moves that
   * field on the wire.
   */
  static final int F_SIGNATURE = 0;
  static final int F_ENDIAN = 1;
  //Version of the protocol, not currently used
  static final int F_VERSION = 2;
  //Type of packet.
  static final int F_TYPE = 3;
  //Packet sequence within the session
  static final int F_SEQUENCE = 4;
  //Total order sequence
  static final int F_TOTALSEQUENCE = 5;
  //The view this packet was sent
  static final int F_VID = 6;
  //Acknowledgement
  static final int F_ACK = 7;
  //The origin of this packet.
  static final int F_ORIGIN = 8;
  //The destination of this packet.
  static final int F_DESTINATION = 9;
  //Packet flags, see PacketFlag.
  static final int F_FLAGS = 10;
  //dummy bytes for 4 bytes boundary mapping
  static final int F_PADDING = 11;
  //The offset in the content to find the data.
  //Usually set to zero since data is right next to the checksum.
  static final int F_DATA_OFFSET = 12;
  //Data length
  static final int F_DATA_LENGTH = 13;
  //Checksum of the data
  static final int F_CHECKSUM = 14;
  //The data
  static final int F_DATA = 15;
  static final int TOTAL_FIELDS = 16;
  static final int[] FIELD_LENGTH;

  private static int HEADER_LENGTH = 0;
  /**
   * Read and incremented only through the synchronized getNextSequenceNumber, so the first number
   * handed out is 1.
   */
  private static long SEQUENCE_ = 0L;

  static {
    // F_PADDING and F_DATA stay 0 here, so the sum below covers only the fixed fields and the
    // payload adds nothing to the header length.
    FIELD_LENGTH = new int[TOTAL_FIELDS];
    FIELD_LENGTH[F_SIGNATURE] = SIGNATURE.length;
    // Two bytes are reserved, but parseHeader reads and toBytes writes only the first of them.
    FIELD_LENGTH[F_ENDIAN] = 2;
    FIELD_LENGTH[F_VERSION] = VERSION.length;
    FIELD_LENGTH[F_TYPE] = 2;
    FIELD_LENGTH[F_SEQUENCE] = 8; // Unsigned long
    FIELD_LENGTH[F_TOTALSEQUENCE] = 8; // Unsigned long
    FIELD_LENGTH[F_VID] = 8; // Unsigned long
    FIELD_LENGTH[F_ACK] = 8; // Unsigned long
    FIELD_LENGTH[F_ORIGIN] = 64;
    FIELD_LENGTH[F_DESTINATION] = 64;
    FIELD_LENGTH[F_FLAGS] = 4;
    FIELD_LENGTH[F_DATA_OFFSET] = 2; // Unsigned int
    FIELD_LENGTH[F_DATA_LENGTH] = 4; // Unsigned int
    FIELD_LENGTH[F_CHECKSUM] = 2; // Unsigned int
      HEADER_LENGTH = 0;
      for (int i = 0; i < FIELD_LENGTH.length; i++) {
        HEADER_LENGTH += FIELD_LENGTH[i];
      }
      // The fixed fields add up to 182 bytes, and 182 % 4 gives 2 padding bytes at offset 174,
      // between the flags and the data offset, making HEADER_LENGTH 184.
      FIELD_LENGTH[F_PADDING] = HEADER_LENGTH % 4;
      HEADER_LENGTH += FIELD_LENGTH[F_PADDING];
  }

  static final int T_NEWVIEW = 1; // View change
  static final int T_DISCONNECT = 2; // Sent to notify death
  static final int T_REGISTER = 3;
  static final int T_COORDINATOR_LOOKUP = 4; // Search for coordinators
  static final int T_BROADCAST = 5; // for broadcasts
  static final int T_UNICAST = 6; // for unicasts
  static final int T_LINKDISTRIBUTOR = 8;
  static final int T_UNLINKDISTRIBUTOR = 9;
  static final int T_CHANGEVIEW = 10;
  static final int T_CLOSEDUPLICATEEP = 11;
  static final int T_GETDISTRIBUTORLIST = 12;
  static final int T_COORDINATORELECTION = 13;
  static final int T_COORSHIFTELECTION = 14;
  static final int T_RELINKDISTRIBUTOR = 15;
  static final int T_SWITCHCOORDINATOR = 16;
  static final int T_TERMINATE = 17;
  static final int T_PING = 18;
  static final int T_GETTOKEN = 19;
  static final int T_RELEASETOKEN = 20;
  static final int T_UPDATETOTALSEQUENCE = 21;
  /**
   * One past the highest type code; it sizes TYPE_NAMES and bounds both setType and toString. Code
   * 7 lies in that range but has no constant, so its name entry stays null.
   */
  static final int TOTAL_OF_TYPE = 22;

  static final String[] TYPE_NAMES;

  static {
    TYPE_NAMES = new String[TOTAL_OF_TYPE];
    // Code 0 has no T_ constant; it is the default value of type_.
    TYPE_NAMES[0] = "UNKNOWN";
    TYPE_NAMES[T_NEWVIEW] = "NEWVIEW";
    TYPE_NAMES[T_DISCONNECT] = "DISCONNECT";
    TYPE_NAMES[T_REGISTER] = "REGISTER";
    TYPE_NAMES[T_COORDINATOR_LOOKUP] = "COORDINATOR_LOOKUP";
    TYPE_NAMES[T_BROADCAST] = "BROADCAST";
    TYPE_NAMES[T_UNICAST] = "UNICAST";
    TYPE_NAMES[T_LINKDISTRIBUTOR] = "LINKDISTRIBUTOR";
    TYPE_NAMES[T_UNLINKDISTRIBUTOR] = "UNLINKDISTRIBUTOR";
    TYPE_NAMES[T_CHANGEVIEW] = "CHANGEVIEW";
    TYPE_NAMES[T_CLOSEDUPLICATEEP] = "CLOSEDUPLICATEEP";
    TYPE_NAMES[T_GETDISTRIBUTORLIST] = "GETDISTRIBUTORLIST";
    TYPE_NAMES[T_COORDINATORELECTION] = "COORDINATORELECTION";
    TYPE_NAMES[T_COORSHIFTELECTION] = "COORSHIFTELECTION";
    TYPE_NAMES[T_RELINKDISTRIBUTOR] = "RELINKDISTRIBUTOR";
    TYPE_NAMES[T_SWITCHCOORDINATOR] = "SWITCHCOORDINATOR";
    TYPE_NAMES[T_TERMINATE] = "TERMINATE";
    TYPE_NAMES[T_PING] = "PING";
    TYPE_NAMES[T_GETTOKEN] = "GETTOKEN";
    TYPE_NAMES[T_RELEASETOKEN] = "RELEASETOKEN";
    TYPE_NAMES[T_UPDATETOTALSEQUENCE] = "UPDATETOTALSEQUENCE";
  }


  /**
   * Filled only by parseHeader; toBytes always writes the SIGNATURE and VERSION constants instead
   * of these.
   */
  private byte[] signature_;
  private byte[] version_;
  private int type_;

  private byte[] data_;
  /**
   * Must stay four bytes wide to match FIELD_LENGTH[F_FLAGS], because toBytes copies the whole
   * flag buffer into that slot.
   */
  private PacketFlag flag_ = new PacketFlag(FIELD_LENGTH[F_FLAGS]);
  private byte endian_;
  private long sequence_;
  private long totalSequence_;
  private long ack_;
  private long vid_;
  /**
   * Must be at most 64 bytes for toBytes; a shorter array leaves the rest of its slot zero.
   */
  private byte[] origin_;
  private byte[] destination_;
  private int dataOffset_;
  private int dataLength_;
  private int checksum_;

  /**
   * This field and the two stream fields exist only in memory: toBytes does not write them, and
   * clone copies only the filename.
   */
  private String attachedFilename_;
  private InputStream inStream_;
  private int inStreamSize_;

  /**
   * Create a packet by parsing the header from the given bytes.
   */
   Packet(byte[] data) throws GroupException {
     // Reads only the header; unlike parse, it does not copy the payload after byte 184.
     this();
     parseHeader(data);
   }

   /**
    * Create a sendable packet with no content.
    */
   Packet(int pType) throws GroupException {
     this(pType, null);
   }

   /**
    * Create a sendable packet with no content.
    */
   Packet(int pType, MemberID origin) throws GroupException {
     // Unlike setType, this does not range-check the type. A null origin leaves origin_ null,
     // which toBytes sends as zeros.
     this();
     this.type_ = pType;
     if (origin != null) {
       origin_ = origin.toBytes();
     }
     // Each packet built this way takes the next value of the shared counter; for example, after
     // two earlier draws this returns 3.
     sequence_ = getNextSequenceNumber();
   }

   Packet (int pType, MemberID origin, long view) throws GroupException {
     this(pType, origin);
     vid_ = view;
   }

   private Packet() {}

   static final int getHeaderLength() {
     return HEADER_LENGTH;
   }

   static final synchronized long getNextSequenceNumber() {
     SEQUENCE_++;
     return SEQUENCE_;
   }

   static Packet parse(byte[] packet) throws GroupException {
     // Type 0 is only a placeholder. This constructor still draws a sequence number from the
     // shared counter, and parseHeader then overwrites it with the received one.
     Packet p = new Packet(F_SIGNATURE);
     p.parseHeader(packet);
     int start = getHeaderLength();
     // The payload is everything after the 184-byte header, whatever the header's length field
     // says. For example, a 200-byte frame yields 16 data bytes, and setData then resets
     // dataLength_ to 16. A frame shorter than the header fails with an index exception in
     // parseHeader.
     int length = packet.length - getHeaderLength();
     byte[] data = new byte[length];
     System.arraycopy(packet, start, data, 0, length);
     p.setData(data);
     return p;
   }

   /**
    * Matches only a 4-byte array equal to SIGNATURE; null gives false.
    */
   private static boolean isSignatureValid(byte[] signature) {
     if (signature != null && signature.length == SIGNATURE.length &&
         Arrays.equals(signature, SIGNATURE)) {
       return true;
     }
     return false;
   }

   int getType() {
     return type_;
   }

   PacketFlag getFlag() {
     return flag_;
   }

   byte[] getOrigin() {
     return origin_;
   }

   byte[] getDestination() {
     return destination_;
   }

   void setOrigin(MemberID origin) throws GroupException {
     origin_ = origin.toBytes();
   }

   void setDestination(MemberID destination) throws GroupException {
     destination_ = destination.toBytes();
   }

   void setDestination(byte[] destination) throws GroupException {
     this.destination_ = destination;
   }

   void setType(int type) throws GroupException {
     // Accepts 0 through 21 inclusive.
     if (type >= 0 && type < TOTAL_OF_TYPE) {
       this.type_ = type;
     }
     else {
       throw new GcommException("Invalid packet type: " + type);
     }
   }

   byte[] getData() {
     return data_;
   }

   /**
    * Also sets the length of the array.
    */
   void setData(byte[] data) {
     // The array is kept by reference. dataLength_ follows it so that toBytes sizes its buffer to
     // match, and null means length 0.
     this.data_ = data;
     if (data_ != null) {
       dataLength_ = data_.length;
     }
     else {
       dataLength_ = 0;
     }
   }

   void setViewId(long vid) {
     this.vid_ = vid;
   }

int getDataLength() {
  return dataLength_;
}

/**
 * Changes only the length written to the header and used to size the toBytes buffer; data_ is left
 * as it is.
 */
void setDataLength(int dataLength) {
  this.dataLength_ = dataLength;
}

void setAsReply() {
  flag_.setAsReply();
}

boolean isAReply() {
  return flag_.contains(PacketFlag.P_REPLY);
}

boolean isARequest() {
  // The exact complement of isAReply: any packet without the reply bit counts as a request.
  return !flag_.contains(PacketFlag.P_REPLY);
}

void setAck(long ack) {
  this.ack_ = ack;
}

void setTotalSequence(long totalSequence) {
  totalSequence_ = totalSequence;
}

void setForRegistered() {
  flag_.set(PacketFlag.P_REGISTER);
}

boolean isRegistered() {
  return flag_.contains(PacketFlag.P_REGISTER);
}

void setBlockReceiver() {
  flag_.set(PacketFlag.P_BLOCKRECV);
}

boolean isBlockReceiver() {
  return flag_.contains(PacketFlag.P_BLOCKRECV);
}

void setFlag(PacketFlag flag) {
  flag_ = flag;
}

boolean hasErrorStatus() {
  return flag_.contains(PacketFlag.P_ERRORSTATUS);
}

long getAck() {
  return ack_;
}

long getSequence() {
  return sequence_;
}

long getTotalSequence() {
  return totalSequence_;
}

long getViewId() {
  return vid_;
}

/**
 * Decodes each field from its FIELD_LENGTH bytes at a running offset; for example, the sequence
 * comes from bytes 10 to 17 and the origin from bytes 42 to 105. The array must hold at least 184
 * bytes, and any payload after them is ignored.
 */
void parseHeader(byte[] header) throws GroupException {
  int offset = 0;

  for (int i = 0; i < TOTAL_FIELDS; i++) {
    Object buffer = null;
    switch (i) {
      case F_SIGNATURE:
        buffer = new byte[FIELD_LENGTH[i]];
        System.arraycopy(header, offset, buffer, 0, FIELD_LENGTH[i]);
        signature_ = (byte[]) buffer;
        break;
      case F_ENDIAN:
        endian_ = header[offset];
        break;
      case F_VERSION:
        buffer = new byte[FIELD_LENGTH[i]];
        System.arraycopy(header, offset, buffer, 0, FIELD_LENGTH[i]);
        version_ = (byte[]) buffer;
        break;
      case F_TYPE:
        type_ = (int) bytesToUnsignedInt(header, offset, FIELD_LENGTH[i]);
        break;
      case F_SEQUENCE:
        sequence_ = bytesToUnsignedLong(header, offset, FIELD_LENGTH[i]);
        break;
      case F_TOTALSEQUENCE:
        totalSequence_ = bytesToUnsignedLong(header, offset, FIELD_LENGTH[i]);
        break;
      case F_VID:
        vid_ = bytesToUnsignedLong(header, offset, FIELD_LENGTH[i]);
        break;
      case F_ACK:
        ack_ = bytesToUnsignedLong(header, offset, FIELD_LENGTH[i]);
        break;
      case F_ORIGIN:
        origin_ = new byte[FIELD_LENGTH[i]];
        System.arraycopy(header, offset, origin_, 0, FIELD_LENGTH[i]);
        break;
      case F_DESTINATION:
        destination_ = new byte[FIELD_LENGTH[i]];
        System.arraycopy(header, offset, destination_, 0, FIELD_LENGTH[i]);
        break;
      case F_FLAGS:
        buffer = new byte[FIELD_LENGTH[i]];
        System.arraycopy(header, offset, buffer, 0, FIELD_LENGTH[i]);
        // The flags take a fresh 4-byte copy, so the PacketFlag does not share the caller's array.
        flag_.parseFrom((byte[]) buffer);
        break;
      case F_DATA_OFFSET:
        dataOffset_ = bytesToUnsignedInt(header, offset, FIELD_LENGTH[i]);
        break;
      case F_DATA_LENGTH:
        dataLength_ = bytesToUnsignedInt(header, offset, FIELD_LENGTH[i]);
        break;
      case F_CHECKSUM:
        checksum_ = bytesToUnsignedInt(header, offset, FIELD_LENGTH[i]);
        break;
      case F_PADDING:
        // No need to do anything
        break;
    }
    // F_DATA has width 0, so the final pass leaves offset at 184.
    offset += FIELD_LENGTH[i];
  }
}

byte[] toBytes() {
  int offset = 0;
  // Sized as the header plus dataLength_; any byte not written below stays zero from allocation.
  byte[] buffer = new byte[HEADER_LENGTH + getDataLength()];

  for (int i = 0; i < TOTAL_FIELDS; i++) {
    switch (i) {
      case F_SIGNATURE:
        System.arraycopy(SIGNATURE, 0, buffer, offset, FIELD_LENGTH[i]);
        break;
      case F_ENDIAN:
        buffer[offset] = endian_;
        break;
      case F_VERSION:
        System.arraycopy(VERSION, 0, buffer, offset, VERSION.length);
        break;
      case F_TYPE:
        writeUnsignedIntTo(buffer, offset, type_, FIELD_LENGTH[i]);
        break;
      case F_SEQUENCE:
        writeUnsignedLongTo(buffer, offset, sequence_, FIELD_LENGTH[i]);
        break;
      case F_TOTALSEQUENCE:
        writeUnsignedLongTo(buffer, offset, totalSequence_, FIELD_LENGTH[i]);
        break;
      case F_VID:
        writeUnsignedLongTo(buffer, offset, vid_, FIELD_LENGTH[i]);
        break;
      case F_ACK:
        writeUnsignedLongTo(buffer, offset, ack_, FIELD_LENGTH[i]);
        break;
      case F_ORIGIN:
        if (origin_ != null) {
          // Copies origin_.length bytes, so an origin shorter than 64 bytes leaves the tail of the
          // slot zero.
          System.arraycopy(origin_, 0, buffer, offset, origin_.length);
        }
        else {
          Arrays.fill(buffer, offset, offset + FIELD_LENGTH[i] - 1, (byte) 0);
        }
        break;
      case F_DESTINATION:
        if (destination_ != null) {
          System.arraycopy(destination_, 0, buffer, offset, destination_.length);
        }
        else {
          Arrays.fill(buffer, offset, offset + FIELD_LENGTH[i] - 1, (byte) 0);
        }
        break;
      case F_FLAGS:
        // Copies the whole flag buffer, which must be no longer than its 4-byte slot.
        System.arraycopy(flag_.toBytes(), 0, buffer, offset, flag_.toBytes().length);
        break;
      case F_DATA_OFFSET:
        writeUnsignedIntTo(buffer, offset, dataOffset_, FIELD_LENGTH[i]);
        break;
      case F_DATA_LENGTH:
        writeUnsignedIntTo(buffer, offset, dataLength_, FIELD_LENGTH[i]);
        break;
      case F_CHECKSUM:
        writeUnsignedIntTo(buffer, offset, checksum_, FIELD_LENGTH[i]);
        break;
      case F_DATA:
        if (data_ != null) {
          // Copies data_.length bytes at offset 184, so data_ must fit in the dataLength_ bytes
          // reserved when the buffer was sized.
          System.arraycopy(data_, 0, buffer, offset, data_.length);
        }
        break;
      case F_PADDING:
        // Do nothing
        break;
    }
    offset += FIELD_LENGTH[i];
  }
  return buffer;
}

String getAttachedFilename() {
  return attachedFilename_;
}

void setAttachedFilename(String filename) {
  attachedFilename_ = filename;
}

InputStream getInputStream() {
  return inStream_;
}

void setInputStream(InputStream stream) {
  inStream_ = stream;
}

int getInputStreamSize() {
  return inStreamSize_;
}

void setInputStreamSize(int size) {
  inStreamSize_ = size;
}

void setFromMyself() {
  flag_.set(PacketFlag.P_LOOPBACK);
}

// Overridden method from Object.
public String toString() {
  return toString(false);
}

/**
 * For example, a broadcast packet with 10 data bytes and sequence 5 gives BROADCAST, fg= followed
 * by 32 flag bits, ln=10, sq=5. Verbose mode adds origin, destination, ack, total sequence, view
 * id and the attachment details.
 */
public String toString(boolean verbose) {
  StringBuffer buffer = new StringBuffer();
  if (type_ >= 0 && type_ < TOTAL_OF_TYPE) {
    buffer.append(TYPE_NAMES[type_]);
  }
  else {
    buffer.append("Unknown");
  }
  buffer.append(", fg=");
  buffer.append(flag_.toString());
  if (data_ != null) {
    buffer.append(", ln=");
    buffer.append(data_.length);
  }
  buffer.append(", sq=");
  buffer.append(sequence_);
  if (verbose) {
    if (origin_ != null) {
      buffer.append(", or=");
      buffer.append(MemberID.parse(origin_));
    }
    if (destination_ != null) {
      buffer.append(", de=");
      buffer.append(MemberID.parse(destination_));
    }
    buffer.append(", ac=");
    buffer.append(ack_);
    buffer.append(", total_sq=");
    buffer.append(totalSequence_);
    buffer.append(", vid=");
    buffer.append(vid_);
    if (attachedFilename_ != null) {
      buffer.append(", filename=");
      buffer.append(attachedFilename_);
    }
    if (inStream_ != null) {
      buffer.append(", inStream=");
      buffer.append(inStream_);
    }
  }
  return buffer.toString();
}

public Object clone() throws CloneNotSupportedException {
  // Uses the private constructor, so the copy keeps this sequence number instead of drawing a new
  // one. Byte arrays and flags are copied, while endian_, dataOffset_, checksum_, dataLength_ and
  // inStreamSize_ keep their zero defaults.
  Packet newPacket = new Packet();
  newPacket.type_ = type_;
  newPacket.flag_ = (PacketFlag)flag_.clone();
  newPacket.sequence_ = sequence_;
  newPacket.totalSequence_ = totalSequence_;
  newPacket.ack_ = ack_;
  newPacket.vid_ = vid_;
  if (attachedFilename_ != null) {
    newPacket.attachedFilename_ = new String(attachedFilename_);
  }
  if (origin_ != null) {
    newPacket.origin_ = new byte[origin_.length];
    System.arraycopy(origin_, 0, newPacket.origin_, 0, origin_.length);
  }
  if (destination_ != null) {
    newPacket.destination_ = new byte[destination_.length];
    System.arraycopy(destination_, 0, newPacket.destination_, 0, destination_.length);
  }

  // The input stream and data array are not copied.
  return newPacket;
}


// Implementation of the GroupPacket interface
public int getVid() {
  // Keeps only the low 32 bits of the view id; for example, 4294967301 (2^32 + 5) becomes 5.
  return (int)vid_;
}

public String getAttachedFileName() {
  return attachedFilename_;
}

public NetworkAddress getSourceAddress() {
  // Returns null when the Address cannot be built, because the GroupException is swallowed.
  Address addr = null;
  try {
    addr = new Address(MemberID.parse(origin_), 0, null, null);
  }
  catch (GroupException e) {}
  return addr;
}

public Serializable getMessage() throws GroupException {
  ObjectInputStream ois;
  Object message = null;
  try {
    // The payload must hold one Java-serialized object; both class lookup and stream errors
    // surface as GroupException.
    ois = new ObjectInputStream(new ByteArrayInputStream(getData()));
    message = ois.readObject();
    ois.close();
  }
  catch (ClassNotFoundException e) {
    throw new GroupException(e);
  }
  catch (IOException e) {
    throw new GroupException(e);
  }
  return (Serializable)message;
}

public boolean isFromMyself() {
  return flag_.contains(PacketFlag.P_LOOPBACK);
}

public Object getReceiptTracker() {
  // The boxed sequence number identifies this receipt.
  return new Long(getSequence());
}

}
