/*
 * Prepares one Packet for HttpHandler.write. The constructor serializes the packet once into
 * m_packet_buf and records the sizes of the packet, the attached file and the input stream.
 * getHeaders then builds the ASCII header block that HttpHandler.read parses, announcing how many
 * bytes of serialized packet and of attachment follow.
 */
package oracle.ias.cache.group;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

class HttpPacket {
    private Packet m_packet;
    private File m_attachedFile;
	private java.io.InputStream m_input_stream;
    private byte[] m_packet_buf;
    private long m_packet_size = 0;
    private long m_file_size = 0;
    private long m_stream_size = 0;
    
   
    private transient GrpCommunication gcomm_;

    static final String s_crlf = new String("\r\n");
    static final String s_separator = new String(": ");
    /**
     * Must equal the length of s_separator, because HttpHandler.parseHeaders cuts each value at
     * the key length plus this count.
     */
    static final int s_separator_length = 2;
    static final String s_request_line = new String("POST /cache HTTP/1.1");
    static final String s_version_header = new String("Version");
    static final String s_content_length_header = new String("Content-Length");
    static final String s_packet_length_header = new String("Packet-Length");
    static final String s_file_length_header = new String("File-Length");

    HttpPacket(GrpCommunication gcomm, Packet packet)
        throws IOException {
        
        gcomm_ = gcomm;
        m_packet = packet;

        String s = m_packet.getAttachedFileName();
        if (s != null) {
            m_attachedFile = new File(s);
        } else {
            m_attachedFile = null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(0);
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(m_packet);

        m_packet_buf = baos.toByteArray();
		m_packet_size = m_packet_buf.length;
				
		// The file length is taken here, so the file must keep this size until it is written out,
		// or File-Length will not match the bytes sent.
		if(m_attachedFile != null)
			m_file_size = m_attachedFile.length();
		
		m_input_stream = m_packet.getInputStream();
		m_stream_size = m_packet.getStreamSize();
    }

    byte[] getPacketBuffer() {
        return m_packet_buf;
    }

    Packet getPacket() {
        return m_packet;
    }

    boolean hasAttachedFile() {
        if(m_attachedFile == null) return false;
        return true;
    }

    File getAttachedFile() {
        return m_attachedFile;
    }

    boolean hasInputStream() {
        if(m_input_stream == null) return false;
        return true;
    }

    InputStream getInputStream() {
        return m_input_stream;
    }

    long getStreamSize() {
        return m_stream_size;
    }



    /**
     * Only one attachment size is announced: the file size if it is nonzero, otherwise the stream
     * size. Example: a 500-byte packet with a 2000-byte file gives Content-Length 2500,
     * Packet-Length 500 and File-Length 2000; with neither attachment it gives 500, 500 and 0.
     * HttpHandler.read uses only Packet-Length and File-Length.
     */
    byte[] getHeaders() {
        StringBuffer b = new StringBuffer(s_request_line);
        b.append(s_crlf);

        b.append(s_version_header);
        b.append(s_separator);
        b.append(gcomm_.getGroupConfig().getVersion());
        b.append(s_crlf);

        b.append(s_content_length_header);
        b.append(s_separator);
        if(m_file_size != 0) {
        		b.append(m_packet_size + m_file_size);
        } else if(m_stream_size != 0) {
           b.append(m_packet_size + m_stream_size);
        } else {
           	b.append(m_packet_size); 
        }
        b.append(s_crlf);

        b.append(s_packet_length_header);
        b.append(s_separator);
        b.append(m_packet_size);
        b.append(s_crlf);

        b.append(s_file_length_header);
        b.append(s_separator);
        if(m_file_size != 0) {
           b.append(m_file_size);
        } else if(m_stream_size != 0) {
           b.append(m_stream_size);
        } else {
			  b.append(0);
        }
        b.append(s_crlf);

        //an empty line
        b.append(s_crlf);

        return b.toString().getBytes();
    }

}
