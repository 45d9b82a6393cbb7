package oracle.ias.cache.groupv2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
  * Each TCP connection is handled by a HttpHandler object.
  */
/* package */
class HttpHandler {
  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.HttpHandler";

  static final int COPY_BUFFER_SIZE = 65536;
  static final int RCV_BUFFER_SIZE = 65536;

  private ConnectionOwner owner_;

  private byte[] recvBuffer_;     // Message receiving buffer
  private byte[] headerBuffer_;     // Message header receiving buffer

  private int position_;
  private int headerPosition_;

  // Count of the bytes we've read
  private int bytesRead_;

  private HashMap header_;

  private OutputStream outStream_;
  private InputStream inStream_;

  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  /**
    * The constructor initializes the streams. The caller of the constructor
    * must throw away the object if the contructor throws an exception
    * The caller can re-create a new object to fix the problem.
    */
  HttpHandler( ConnectionOwner owner, InputStream in, OutputStream out)
       throws IOException, GroupException {
    if (out == null || in == null) {
      throw new GcommException("Invalid stream");
    }

    owner_ = owner;

    outStream_ = out;
    inStream_ = in;

    position_ = 0;
    headerPosition_ = 0;

    recvBuffer_ = new byte[RCV_BUFFER_SIZE];
    headerBuffer_ = new byte[RCV_BUFFER_SIZE];

    bytesRead_ = 0;
    header_ = new HashMap();
  }

  /**
    * send the packet...
    */
  void send(HttpPacket packet)
       throws IOException, GroupException {

    InputStream fileIn = null;

    // On the wire the header block comes first, then the packet bytes, then the attached file or
    // stream content. read() expects exactly this order. The header text is encoded with the
    // platform default charset.
    byte [] headerByte = packet.getHeaders().getBytes();
    outStream_.write(headerByte, 0, headerByte.length);

    // Write the packet as a flat byte string
    byte [] bytes = packet.getPacketBuffer();

    if (logger_.isLoggable(Level.FINEST)) {
      logger_.log(Level.FINEST, "Send " + packet.getSubPacket().toString(true));
    }

    outStream_.write(bytes, 0, bytes.length);

    // Write the context of the file
    if (packet.hasAttachedFile() || packet.hasInputStream()) {

      // The stream supplied by the packet is closed after copying, so it cannot be reused once
      // sent.
      if (packet.hasAttachedFile()) {
        fileIn = new FileInputStream (packet.getAttachedFile());
      } else if (packet.hasInputStream()) {
        fileIn = packet.getInputStream();
      }

      // Buffer to read the file with
      byte [] buffer = new byte [COPY_BUFFER_SIZE];

      // If the owner is terminating, the copy stops early and the peer gets fewer bytes than the
      // announced File-Length.
      while (true && !owner_.isTerminating()) {
        if (fileIn == null) {
          // This is an internal error
          if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, "Internal error: InputStream is null");
          }

          break;
        }

        // Read bytes from the file.
        int bytesRead = fileIn.read(buffer);

        // No more bytes - mark done
        if (bytesRead == -1)
          break;


        // Write the bytes read to the output stream
        outStream_.write(buffer, 0, bytesRead);
      }

      // Close the file input stream
      fileIn.close();
    }

    outStream_.flush();
  }

  /**
    * Read, parse and return the next packet.
    */
  Packet read()
       throws IOException, GroupException {
    // Attempt to read the entire message into a buffer
    Packet p = null;

    // Clear the header map
    header_.clear();

    // Read until we fill up the buffer or find the CR LF CR LF pattern
    headerPosition_ = 0;
    // Bytes are read one at a time and the terminator is tested before each read. No byte past the
    // blank line is consumed, so the packet body stays in the stream.
    while (headerPosition_ < headerBuffer_.length) {

      if (   headerPosition_ >= 4
          && headerBuffer_[headerPosition_ - 4] == 0x0D
          && headerBuffer_[headerPosition_ - 3] == 0x0A
          && headerBuffer_[headerPosition_ - 2] == 0x0D
          && headerBuffer_[headerPosition_ - 1] == 0x0A)
        break;

      int c = inStream_.read();

      // EOF?
      if (c == -1) {
        throw new GcommException (GcommException.EOF);
      }

      headerBuffer_[headerPosition_++] = (byte)c;
    }

    // Did we fill up the buffer? This is an error
    if (headerPosition_ == RCV_BUFFER_SIZE) {
      // A header block that fills all 65536 bytes is rejected. This includes one whose terminator
      // lands on the very last byte.
      throw new GcommException("Invalid stream");
    }

    // Parse the headers that we received from the client
    parseHeaders();

    // Did the client send a packet length?? It is required to do
    // so.
    String packetLen = (String)header_.get("Packet-Length");
    // Only Packet-Length and File-Length drive framing; Content-Length is parsed but not
    // consulted. A non-numeric value throws NumberFormatException rather than GcommException.
    if (packetLen != null)
    {
      // Convert the packet length to an integer
      int len = new Integer(packetLen).intValue();
      if (len < 0)
      {
        throw new GcommException("Invalid Stream");
      }

      // Collect the packet data as it arrives, so memory grows with the
      // bytes actually received rather than the announced length
      ByteArrayOutputStream packetStream =
          new ByteArrayOutputStream(Math.min(len, RCV_BUFFER_SIZE));

      // Read in all the bytes - loop till we are done
      bytesRead_ = 0;
      while (bytesRead_ != len)
      {
        // Each read asks for no more than the remaining packet bytes, so the first bytes of an
        // attached file are not consumed here. Example: len 70000 asks for at most 65536, then at
        // most the remaining 4464.
        int bytesRead = inStream_.read(recvBuffer_, 0,
                                       Math.min(recvBuffer_.length, len - bytesRead_));

        // Stream ended before the packet was complete
        if (bytesRead == -1)
        {
          throw new GcommException("Invalid Stream");
        }

        packetStream.write(recvBuffer_, 0, bytesRead);
        bytesRead_ += bytesRead;
      }
      byte [] bytes = packetStream.toByteArray();

      // Create a new packet using the packet data
      p = Packet.parse(bytes);

      // Read the file length.
      String fileLen = (String)header_.get("File-Length");

      // A missing File-Length header means no attachment follows.
      int fLen = 0;

      // If there was no File-Length feild in the header, then assume it to be zero
      if (fileLen != null)
      {
        fLen = new Integer(fileLen).intValue();
      }

      // Handle the scenario where we read a file with the packet
      if (fLen != 0)
      {
        // Get a unique temporary file name to write the attached file with
        String filePath = owner_.getUniqueTempFilePath();

        // Open the output stream for file
        FileOutputStream fileStream = new FileOutputStream(filePath);
        boolean fileComplete = false;

        try {
          // Copy the attached file contents into the temporary file
          while (fLen > 0) {
            // Reads are capped at fLen so the header of the next message stays in the stream.
            if (fLen >= recvBuffer_.length) {
              bytesRead_ = inStream_.read(recvBuffer_);

            } else {
              bytesRead_ = inStream_.read(recvBuffer_, 0, fLen);
            }

            // Stream ended before the file was complete
            if (bytesRead_ == -1) {
              throw new GcommException("Invalid Stream");
            }

            fLen -= bytesRead_;

            // Write the bytes to the file
            fileStream.write(recvBuffer_, 0, bytesRead_);
          }
          // This is set only after the whole file has arrived. Any exception leaves it false, and
          // the finally block then deletes the partial temporary file.
          fileComplete = true;
        } finally {
          // Close the file output stream
          fileStream.close();

          // Remove the partial temporary file
          if (!fileComplete) {
            new File(filePath).delete();
          }
        }

        // If the file-length indicates that we finished reading
        // the file, then all is good
        if (fLen > 0) {
          throw new GcommException("Invalid Stream");
        } else {
          p.setAttachedFilename(filePath);
        }
      }

      // Log and return the message received
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Receive " + p.toString(true));
      }

      return p;
    } else {
      // No Packet Length header found!
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Packet length header not found.");
      }

      throw new GcommException ("Invalid Stream");
    }
  }

  /**
    * Parse the headers sent to us by the peer in order to determine the
    * size of the packet
    */
  private void parseHeaders()
       throws IOException, GroupException {
    int beginPos = position_;

    // Grab the characters.
    byte [] bytes = new byte[headerPosition_];
    System.arraycopy(headerBuffer_, 0, bytes, 0, headerPosition_);
    String allText = new String(bytes);

    // CR and LF each act as a delimiter on their own, so the blank terminator line produces no
    // token.
    StringTokenizer t1 = new StringTokenizer(allText, "\r\n");

    // The first token is the request-line, which will not contain
    // "\r\n".
    // We make sure it's "POST /cache HTTP/1.1"
    String reqLine = t1.nextToken();
    // The request line must match HttpPacket.REQUEST_LN_ exactly, including case and spacing.
    if (!reqLine.equals(HttpPacket.REQUEST_LN_)) {

      if (logger_.isLoggable(Level.SEVERE)) {
        logger_.log( Level.SEVERE
                   , "Invalid HTTP request information: " + reqLine);
      }

      throw new GcommException("Invalid HTTP");
    }

    // Process the rest of the header
    while (t1.hasMoreTokens()) {
      String token = t1.nextToken();

      StringTokenizer t2 = new StringTokenizer(token, ": ");
      if (t2.hasMoreTokens()) {
        String tmpKey = t2.nextToken();
        // The key runs up to the first colon or space, and the value starts two characters later,
        // matching the ": " separator. Example: "File-Length: 1024" gives key "File-Length" and
        // value "1024". A repeated header keeps its last value.
        String tmpVal = token.substring(tmpKey.length()+2);

        // Insert the key value pair into the header
        header_.put(tmpKey, tmpVal);
      }
    }
  }
}
