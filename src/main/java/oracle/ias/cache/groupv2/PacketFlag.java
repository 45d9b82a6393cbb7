package oracle.ias.cache.groupv2;

import java.text.NumberFormat;
import java.util.Arrays;

/**
 * A bit field that used for passing information about this packet.
 */
class PacketFlag implements Cloneable {
  /**
   * Flag value n maps to byte n / 8, mask 1 << (n % 8 - 1). P_REPLY is byte 0, mask 0x01;
   * P_BLOCKRECV is byte 0, mask 0x40; P_LOOPBACK is byte 1, mask 0x08.
   */
  static final int P_REPLY = 1;
  static final int P_CLIENT_DISTRIBUTOR = 2;
  static final int P_COORDINATOR = 3;

  static final int P_ROUTER = 4;
  // This is used to flag that an error was encountered
  static final int P_ERRORSTATUS = 5;
  static final int P_REGISTER = 6;
  static final int P_BLOCKRECV = 7;
  // This is used to flag that the commited data is carried in the packet.
  static final int P_CARRYSET = 9;
  // This is used to flag that this packet would be serviced by the
  // totally ordering multicast mechanism.
  static final int P_TOTALORDER = 10;
  // This packet carries Java serialized object.
  static final int P_JAVASERIALIZABLE = 11;
  // Only sent and received within the box
  static final int P_LOOPBACK = 12;
  private static final int BIT_PER_BYTE = 8;
  private static NumberFormat binaryFormat;

  static {
    binaryFormat = NumberFormat.getInstance();
    binaryFormat.setMaximumIntegerDigits(BIT_PER_BYTE);
    binaryFormat.setMinimumIntegerDigits(BIT_PER_BYTE);
    binaryFormat.setGroupingUsed(false);
  }

  static final int FLAGSIZE = 4;

  private byte[] buffer_;
  private int size_;

  PacketFlag(int size) {
    buffer_ = new byte[size];
  }

  PacketFlag(byte[] data) {
    this(data.length);
    System.arraycopy(data, 0, buffer_, 0, data.length);
  }

  // ABSTRACTION TO THE BUFFER
  boolean contains(int flag) {
    int bit = flag / BIT_PER_BYTE;
    int pos = flag % BIT_PER_BYTE;
    int val = 1;
    // For a multiple of 8 the shift count is -1, which Java masks to 31. The byte mask is then 0
    // and this returns true, so 8, 16 and so on are not usable flags.
    byte f = (byte)(val << pos - 1);
    return ( (buffer_[bit] & f) == f) ? true : false;
  }

  void unset(int flag) {
    int bit = flag / BIT_PER_BYTE;
    int pos = flag % BIT_PER_BYTE;
    int val = 1;
    // Masks only ever reach bits 0 to 6, so XOR with 0x7f clears just the requested bit among
    // those flags use.
    byte f = (byte) ( (val << pos - 1) ^ 0x7f);
    buffer_[bit] &= f;
  }

  void set(int flag) {
    int bit = flag / BIT_PER_BYTE;
    int pos = flag % BIT_PER_BYTE;
    int val = 1;
    buffer_[bit] |= (val << pos - 1);
  }

  void setAsClient() {
    unset(P_COORDINATOR);
    unset(P_CLIENT_DISTRIBUTOR);
  }

  void setAsCoordinator() {
    set(P_COORDINATOR);
  }

  boolean containsCoordinator() {
    return contains(P_COORDINATOR);
  }

  void setAsRouter() {
    set(P_ROUTER);
  }

  boolean containsRouter() {
    return contains(P_ROUTER);
  }

  void setAsDistributor() {
    set(P_CLIENT_DISTRIBUTOR);
  }

  boolean containsDistributor() {
    return contains(P_CLIENT_DISTRIBUTOR);
  }

  void setAsLoopback() {
    set(P_LOOPBACK);
  }

  boolean isLoopBack() {
    return contains(P_LOOPBACK);
  }

  void setAsReply() {
    set(P_REPLY);
  }

  /**
   * Returns the live buffer, not a copy, so writes to it change this flag.
   */
  byte[] toBytes() {
    return buffer_;
  }

  void parseFrom(byte[] buffer) {
    // Adopts the caller's array by reference.
    buffer_ = buffer;
  }

  void clear() {
    Arrays.fill(buffer_, (byte) 0);
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    int size = buffer_.length;
    for (int i = 0; i < size; i++) {
      // Bytes print highest index first, so later flags lead, and each byte is zero-padded to 8
      // digits.
      String s = Integer.toBinaryString(buffer_[size - i - 1]);
      for (int j = 0; j < BIT_PER_BYTE - s.length(); j++)
        buffer.append("0");
      buffer.append(s);
    }
    return buffer.toString();
  }

  public int hashCode() {
    // A constant hash stays consistent with the content-based equals.
    return 0;
  }

  public boolean equals(Object obj) {
    if (obj instanceof PacketFlag) {
      PacketFlag pflag = (PacketFlag)obj;
      return Arrays.equals(buffer_, pflag.toBytes());
    }
    return super.equals(obj);
  }

  public Object clone() throws CloneNotSupportedException {
    // Built through the byte[] constructor, so the clone gets its own buffer.
    return new PacketFlag(buffer_);
  }

}
