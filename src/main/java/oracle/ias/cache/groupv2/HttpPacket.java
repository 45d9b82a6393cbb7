package oracle.ias.cache.groupv2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
  * Enclose a Packet within an HTTP POST header.
  */
class HttpPacket {

  static final String CRLF_ = "\r\n";     // CRLF
  /**
   * HttpHandler.parseHeaders skips exactly two characters after each key, so this separator must
   * stay two characters long.
   */
  static final String SEPARATOR_ = ": ";          // Seperator between name and value
  static final int SEPARATOR_length_ = SEPARATOR_.length();
  /**
   * HttpHandler.parseHeaders compares this line verbatim with the first header line received.
   */
  static final String REQUEST_LN_ = "POST /cache HTTP/1.1";

  static final String VERSION_HEADER_ = "Version";
  static final String CONTENT_LEN_HEADER_ = "Content-Length";
  static final String PACKET_LEN_HEADER_ = "Packet-Length";
  static final String FILE_LEN_HEADER_ = "File-Length";

  // POST <uri> HTTP/1.1
  // Version: <version>
  // Content-Length: <size>
  // Packet-Length: <size>
  // File-Length: <size>
  // <CRLF>

  private Packet p_;

  // Attached file
  private File attachedFile_;

  // Input stream from which the data is send
  private InputStream inStream_;

  private byte[] buffer_;

  private long size_ = 0;

  // File size
  private long fileSize_ = 0;

  // Size of the stream data, as reported by the packet
  private long streamSize_ = 0;

  /**
    * Create a new packet object
    */
  HttpPacket(Packet p) throws IOException {
    // Sizes are taken once, here. A file that changes length after construction no longer matches
    // File-Length, while send still copies the whole file.
    p_ = p;

    String fName = p_.getAttachedFilename();

    // Ensure to precache the length and data of the packet
    if (fName != null) {
      attachedFile_ = new File(fName);
      fileSize_ = attachedFile_.length();
    } else {
      attachedFile_ = null;
    }

    buffer_ = p_.toBytes();
    size_ = buffer_.length;

    inStream_ = p_.getInputStream();
    streamSize_ = p_.getInputStreamSize();
  }

  /**
    * Return the buffer of the packet
    */
  byte[] getPacketBuffer() {
    return buffer_;
  }

  /**
    * Return the enclosed packet
    */
  Packet getSubPacket() {
    return p_;
  }

  /**
    * Return true/false if the packet has an attached file
    */
  boolean hasAttachedFile() {
    return (attachedFile_ != null);
  }

  /**
    * Return the attached file
    */
  File getAttachedFile() {
    return attachedFile_;
  }

  /**
    * Return true/false if the packet has an attached stream
    */
  boolean hasInputStream() {
    return (inStream_ != null);
  }

  /**
    * Return the attached input stream
    */
  InputStream getInputStream() {
    return inStream_;
  }

  /**
    * Return the stream size of the InputStream data packet.
    */
  long getStreamSize() {
    return streamSize_;
  }

  /**
    * Compute ans return the headers
    */
  String getHeaders() {
    StringBuffer b = new StringBuffer(REQUEST_LN_);

    b.append(CRLF_);

    // Version
    b.append(VERSION_HEADER_);
    b.append(SEPARATOR_);
    b.append(Packet.VERSION);
    b.append(CRLF_);

    // Content-Length (ie - total size of the byte stream and
    // the attached file (if there is one!))
    b.append(CONTENT_LEN_HEADER_);
    b.append(SEPARATOR_);

    // An attached file takes precedence over a stream, the same rule send uses. An empty file
    // (length 0) falls through to the stream size. Example: 200 packet bytes and a 1000-byte file
    // give Content-Length 1200, Packet-Length 200, File-Length 1000.
    if (fileSize_ != 0) {
      b.append(size_ + fileSize_);
    } else if (streamSize_ != 0) {
      b.append(size_ + streamSize_);
    } else {
      b.append(size_);
    }

    b.append(CRLF_);

    b.append(PACKET_LEN_HEADER_);
    b.append(SEPARATOR_);
    b.append(size_);
    b.append(CRLF_);

    // File size
    b.append(FILE_LEN_HEADER_);
    b.append(SEPARATOR_);

    if (fileSize_ != 0) {
      b.append(fileSize_);
    } else if (streamSize_ != 0) {
      b.append(streamSize_);
    } else {
      b.append(0);
    }

    b.append(CRLF_);

    // Final CRLF
    b.append(CRLF_);

    // The header ends with an empty line, which yields the CR LF CR LF sequence that
    // HttpHandler.read scans for.
    return b.toString();
  }
}
