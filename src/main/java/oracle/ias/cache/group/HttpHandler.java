/*
 * Moves Packet objects over one input and output stream pair using HTTP-style framing. write sends
 * the header block and the serialized packet from an HttpPacket, then streams any attached file or
 * input stream behind them. read collects header bytes up to a blank line, parses them into
 * m_headers, reads exactly Packet-Length bytes and deserializes a Packet. It then copies
 * File-Length more bytes into a temp file named by GrpCommunication and sets that path on the
 * packet. The header buffer, header map and receive buffer are reused and reset by each read call.
 */
package oracle.ias.cache.group;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

class HttpHandler {

    static final String LOGGER_NAME = "oracle.ias.cache.group.HttpHandler"; 

    /**
     * Upper bound on the header block that read collects; the header scan stops when this many
     * bytes have been read even if no blank line was seen.
     */
    public static int HEADER_BUFFER_SIZE = 4096;

    private byte[] m_rcv_buf;
    private byte[] m_header_buf;
    private int m_position;
    private int m_header_position;
    private int m_bytes_read;
    private int m_sendBufferSize;
    private int m_recvBufferSize;

    private HashMap m_headers;
    private OutputStream m_os;
    private InputStream m_is;

    private transient GrpCommunication gcomm_;
    private transient Logger logger_ = Logger.getLogger(LOGGER_NAME);



    HttpHandler(GrpCommunication gcomm, InputStream is, OutputStream os, 
        int recvBufferSize, int sendBufferSize)
        throws IOException, GroupException {    
        gcomm_ = gcomm;

        if(os == null || is == null)
            throw new GroupException(GrpCommunication.EXP_GRP_SOCKETINITFAIL);

        m_os = os;
        m_is = is;
        m_position = 0;
        m_header_position = 0;
        // Sized by recvBufferSize and used only in read to copy attachment bytes, which bounds
        // each chunk.
        m_rcv_buf = new byte[recvBufferSize];
        m_header_buf = new byte[HEADER_BUFFER_SIZE];
        m_bytes_read = 0;
        m_headers = new HashMap();
        m_sendBufferSize = sendBufferSize;
        m_recvBufferSize = recvBufferSize;
    }

    void write(HttpPacket hp) throws IOException, GroupException {
        InputStream cis = null;
        byte[] buf = hp.getHeaders();
        m_os.write(buf, 0, buf.length);

        buf = hp.getPacketBuffer();
        m_os.write(buf, 0, buf.length);

        if(hp.hasAttachedFile() || hp.hasInputStream()) {
            if(hp.hasAttachedFile()) {
                cis = new FileInputStream(hp.getAttachedFile());
            } else if(hp.hasInputStream()) {
                cis = hp.getInputStream();
            }

            int n;
            // Attachment bytes are copied in chunks of sendBufferSize.
            byte[] rbuf = new byte[m_sendBufferSize];
            
            try {
                // Copying stops at the end of the source or as soon as GrpCommunication reports
                // termination; in the second case fewer bytes go out than the File-Length header
                // announced.
                while(!gcomm_.isTerminated()) {
                    if(cis == null) {
                    	if(logger_.isLoggable(Level.FINEST))
                        logger_.log(Level.FINEST, "Internal error: InputStream is null");
                    }
                    n = cis.read(rbuf);
                    if(n == -1) break;
                    m_os.write(rbuf, 0, n);
                }
            } finally {
                // only the stream opened here for the attached file is closed
                if(hp.hasAttachedFile()) cis.close();
            }
        }

        m_os.flush();
    }



    /**
     * Returns null when the stream ends before the header block is complete. A stream that ends
     * inside the body, or a header block without Packet-Length, raises GroupException instead.
     */
    Packet read() throws IOException, GroupException {
        Packet p = null;
        m_headers.clear();

        m_header_position = 0;

        // Bytes are read one at a time so that nothing past the blank line is consumed, and the
        // packet body stays in the stream for the reads below. Example: once "\r\n\r\n" has
        // arrived, the position points just past the last LF and the loop exits before reading
        // again.
        while(m_header_position<m_header_buf.length) {
            if((m_header_position >= 4) 
               && (m_header_buf[m_header_position-4] == '\r')
               && (m_header_buf[m_header_position-3] == '\n')
               && (m_header_buf[m_header_position-2] == '\r')
               && (m_header_buf[m_header_position-1] == '\n')) {
                    break;
            }

            int c = m_is.read();
            if(c == -1) {
                return null;
            }

            m_header_buf[m_header_position] = (byte)c;
            m_header_position++;
        }

        if(m_header_position == m_recvBufferSize) {
            throw new GroupException(GrpCommunication.EXP_GRP_INVALID_STREAM);
        } 

        parseHeaders();
        String s = (String)m_headers.get(HttpPacket.s_packet_length_header);
        if(s != null) {
            // Header values are parsed with Integer, so a non-numeric value raises
            // NumberFormatException rather than GroupException.
            int packetLen = (new Integer(s)).intValue();
            byte[] buf = new byte[packetLen];
            m_bytes_read = 0;
            // InputStream.read may return fewer bytes than asked, so the loop repeats until
            // exactly packetLen bytes are in buf.
            while(m_bytes_read != packetLen) {
                int n = m_is.read(buf, m_bytes_read, packetLen-m_bytes_read);
                if(n == -1) {
                    //broken connection
                    throw new GroupException(GrpCommunication.EXP_GRP_INVALID_STREAM);
                }
                m_bytes_read += n;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            ObjectInputStream ois = new ObjectInputStream(bais);
            try {
                p = (Packet)ois.readObject();
            } catch(Exception e) {
                throw new GroupException("Can't deserialize the Packet.", e);
            }

            int fileLen = 0;
            s = (String)m_headers.get(HttpPacket.s_file_length_header);
            // A missing File-Length header is treated as no attachment.
            if(s != null) fileLen = (new Integer(s)).intValue();

            if (fileLen != 0) {
                String f = gcomm_.getTempFilePath();
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    while (fileLen > 0) {
                        // Each read asks for at most the remaining file length, so bytes of the
                        // next message are never taken. Example: with a 4096-byte buffer and
                        // fileLen 10000, reads request 4096 until fewer than 4096 remain, then
                        // exactly the remainder, such as 1808.
                        if (fileLen >= m_rcv_buf.length) {
                            m_bytes_read = m_is.read(m_rcv_buf);
                        } else {
                            m_bytes_read = m_is.read(m_rcv_buf, 0, fileLen);
                        }

                        if(m_bytes_read == -1) {
                            throw new GroupException(GrpCommunication.EXP_GRP_INVALID_STREAM);
                        }

                        fileLen -= m_bytes_read;
                        fos.write(m_rcv_buf, 0, m_bytes_read);
                    }
                } finally {
                    // The temp file is closed even when the stream breaks mid-copy, and in that
                    // case it stays on disk.
                    fos.close();
                }

                if (fileLen > 0) {
                    throw new GroupException(GrpCommunication.EXP_GRP_INVALID_STREAM);
                }

                // The receiver learns of the attachment only through this path set on the
                // deserialized packet.
                p.setAttachedFileName(f);
            }
        } else {
        	if(logger_.isLoggable(Level.FINEST))
            logger_.log(Level.FINEST, "Packet length header not found.");
            
            throw new GroupException(GrpCommunication.EXP_GRP_INVALID_STREAM);
        }

        return p;

    }

    //parse the header lines read up to the empty line ("\r\n\r\n")
    private void parseHeaders()
        throws IOException, GroupException {
        StringTokenizer st; 

        int packetOffset = m_position;

        // Decodes the header bytes with the platform default charset and splits them on CR and LF
        // characters, so the blank line that ends the block yields no token.
        byte[] buf = new byte[m_header_position];
        System.arraycopy(m_header_buf, 0, buf, 0, m_header_position);
        String httpRequest = new String(buf);

        st = new StringTokenizer(httpRequest, "\r\n" );
        String line = st.nextToken();
        // The first line must equal the request line exactly; otherwise the call throws
        // GroupException with EXP_GRP_INVALID_HTTP.
        if(!line.equals(HttpPacket.s_request_line)) {
        	if(logger_.isLoggable(Level.SEVERE))
            logger_.log(Level.SEVERE,
                "Invalid HTTP request information: " + line);
            throw new GroupException(GrpCommunication.EXP_GRP_INVALID_HTTP);
        }
        while(st.hasMoreTokens()) {
            line = st.nextToken();
            // StringTokenizer treats ": " as the character set of colon and space, so the key is
            // the text before the first colon or space. The value is everything after the key plus
            // s_separator_length characters. Example: "Packet-Length: 512" gives key
            // "Packet-Length" and value "512". A repeated key keeps its last value.
            StringTokenizer lt = new StringTokenizer(line, HttpPacket.s_separator );

            if(lt.hasMoreTokens()) {
            	   String key = lt.nextToken();
            	   String value = line.substring(key.length()+HttpPacket.s_separator_length);
            	   m_headers.put(key, value);
            }
        }

    }

}
