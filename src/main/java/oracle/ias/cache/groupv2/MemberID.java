package oracle.ias.cache.groupv2;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.rmi.server.UID;
import java.util.Arrays;

import oracle.ias.cache.commx.GroupException;

/**
 * A utility class representing a group member ID.
 */
public class MemberID extends GcommSerializable implements Comparable, Serializable  {

  /** The Field Separator */
  public static final char FIELD_SEPARATOR = ':';

  /** The identifier length as raw bytes */
  static final int RAW_ID_LENGTH = 8;

  // A flat array of ID
  private byte[] rawData_;

  // The String format of the ID, used to speed up the toString() method
  private String strData_;

  /**
   * Generates the MemberID designating a new instance, given the specified
   * configured communication port number.
   *
   * @return a new MemberID instance.
   * @exception GroupException on failure.
   */
  public static MemberID generate(int port) throws GroupException {
    return new MemberID(port);
  }

  /**
   * Generates the MemberID designating a new instance, from the the specified
   * bytes.
   *
   * @param data a byte array representation of the MemberID
   * @return a new MemberID instance.
   */
  public static MemberID parse(byte[] data) {
    return new MemberID(data);
  }

  /**
   * Generates the MemberID designating a new instance, from the the specified
   * flat String representation.
   *
   * @param data the textual representation of the MemberID.
   * @return a new MemberID instance.
   */
  public static MemberID parse(String data) {
    return new MemberID(data);
  }

  /**
   * Initializes private data to represent a new MemberID, given the specified
   * communication port number.
   *
   * @param port the communication port number.
   * @exception GroupException on failure.
   */
  private MemberID(int port) throws GroupException {
    try {
      StringBuffer buffer = new StringBuffer();

      buffer.append(port);
      buffer.append(FIELD_SEPARATOR);

      // Use the IP address of the primary host instead of the host name
      String hostIP = Address.getLocalPrimaryHostIP();

      buffer.append(hostIP);
      buffer.append(FIELD_SEPARATOR);

      // Generate a UID and append its string form
      UID uid = new java.rmi.server.UID();
      buffer.append(uid.toString());

      strData_ = buffer.toString().toUpperCase().trim();

      // Fill in raw data
      this.rawData_ = new byte[Packet.FIELD_LENGTH[8]];
      // The raw form is a fixed-length field sized from Packet.FIELD_LENGTH. Unused trailing bytes
      // stay zero, and the byte constructor relies on that to find the end of the text. A UTF-8
      // form longer than the field makes arraycopy throw IndexOutOfBoundsException.
      byte [] tmp = strData_.getBytes("UTF-8");

      // Copy the bytes into the fixed-length field
      System.arraycopy(tmp, 0, rawData_, 0, tmp.length);

    } catch (IOException ix) {
      throw new GcommException(GcommException.IDGENERATION, ix);
    }
  }

  /**
   * Initializes private data to represent a new MemberID, from the the
   * specified bytes.
   *
   * @param data a byte array representation of the MemberID
   */
  private MemberID(byte[] data) {
    // The array is kept as given, not copied, and toBytes returns this same array.
    this.rawData_ = data;
    int idx;

    // Fill in the String rep
    try {
       // The string ends at the first zero byte. An empty string (idx 0) or a field with no zero
       // byte (idx -1) leaves strData_ null.
       idx = search(rawData_, (byte)0);
       if ( idx > 0 ) {
          this.strData_ = new String(rawData_, 0, idx, "UTF-8");
       } else {
          this.strData_ = null;
       }
    } catch (UnsupportedEncodingException iue) {
      // Ignored
    }
  }

  /**
   * Initializes private data to represent a new MemberID, from the the
   * specified flat String representation.
   *
   * @param data the character data representation of the MemberID.
   */
  private MemberID(String data) {
    // The string is stored as given, without the upper-casing that generate applies. The raw field
    // is zero-padded as in the port constructor.
    this.strData_ = data;
    try {
     // Create the data array
     this.rawData_ = new byte[Packet.FIELD_LENGTH[8]];

     // Convert the string to utf8
     byte [] tmp = strData_.getBytes("UTF-8");

     // Fill up the data buffer
     System.arraycopy(tmp, 0, rawData_, 0, tmp.length);
    } catch (UnsupportedEncodingException iue) {
      // Ignored
    }
  }

  public int hashCode() {
    // A constant hash stays consistent with equals, which compares raw bytes and also accepts a
    // plain byte array.
    return 0;
  }

  /**
   * Overrides Object.equals
   */
  public boolean equals(Object obj) {
    // Objects are not equal until proven otehrwise...
    boolean retVal = false;

    // Default case: The MemberID objects are of the expected type
    if (obj instanceof MemberID) {
      try {
        // Equality is by raw bytes, so the zero padding is part of the comparison.
        retVal = Arrays.equals(rawData_ , ((MemberID)obj).toBytes());
      } catch (GroupException ignored) {
        // Dont do anything for this exception, just return that the objects
        // are not equal
        retVal = false;
      }
    } else if (obj instanceof byte[]) {
      // Compare against the raw bytes
      retVal = Arrays.equals(rawData_, (byte[])obj);
    } else {
      // Unknown case: fall back to the superclass comparison
      retVal = super.equals(obj);
    }

    return retVal;
  }

  /**
   * Returns the raw ID bytes
   *
   * @return the raw ID bytes
   * @exception GroupException on failure.
   */
  public byte[] toBytes() throws GroupException {
    return rawData_;
  }

  /**
   * Returns the String ID
   *
   * @return the String ID
   */
  public String toString() {
    return strData_;
  }

  /**
   * Compares the two MemberIDs based on String representation.
   *
   * @return the comparison between the two MemberIDs
   */
  public int compareTo(Object object) {
    MemberID that = (MemberID) object;
    // Ordering uses the string form, while equality uses the raw bytes.
    return this.toString().compareTo(that.toString());
  }

  /**
   * Searches a byte array for a specified byte value.
   *
   * @return the index of the found byte, -1 if not found
   */
  static int search(byte[] data, byte value) {
      // Returns the index of the first match. Scanning for 0 gives the end of the zero-terminated
      // text.
      int retVal = 0;

      // Quick access to the length of the data
      int length = data.length;

      for (retVal=0; retVal < length; retVal++) {
         if (data[retVal] == value)
            break;
      }

      if (retVal >= length)
         retVal = -1;

      return retVal;
  }
}
// End of file.
