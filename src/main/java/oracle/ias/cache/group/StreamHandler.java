/*
 * Wraps a socket's streams to read and write Packets in one of two modes taken from the group
 * configuration. Mode 0 uses Java object serialization. Mode 1 buffers the raw streams and hands
 * framing to an HttpHandler, wrapping each outgoing packet in an HttpPacket. Any other mode value
 * opens no streams.
 */
package oracle.ias.cache.group;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import oracle.ias.cache.commx.GroupException;

/* A simple wrapper to hide the actual reader and writer
 * used to transport messages.
 */
class StreamHandler
{
  private Socket               m_s;
  private int                  m_mode;
  private ObjectInputStream    m_ois;
  private ObjectOutputStream   m_oos;
  private BufferedOutputStream m_bos;
  private BufferedInputStream  m_bis;
  private HttpHandler          m_http_handler;
  private transient GrpCommunication gcomm_;

  StreamHandler(GrpCommunication gcomm, Socket s)
    throws GroupException, IOException
  {
    this.gcomm_ = gcomm;
    m_mode = this.gcomm_.getGroupConfig().getMode();

    if (s == null)
      throw new GroupException(GrpCommunication.EXP_GRP_SOCKETINITFAIL);;
    m_s = s;
    if (m_mode == 0)
    // java stream
    {
      // The output stream is created first because the ObjectInputStream constructor blocks until
      // it reads the peer's stream header; if both ends opened input first, each would wait
      // forever.
      m_oos = new ObjectOutputStream(m_s.getOutputStream());
      m_ois = new ObjectInputStream(m_s.getInputStream());
    }
    else if (m_mode == 1)
    {
      // cache this info.
      int receiveBufferSize = m_s.getReceiveBufferSize(); // in bytes
      int sendBufferSize = m_s.getSendBufferSize();       // in bytes

      // Buffer sizes are matched to the socket's own receive and send buffers, and the same sizes
      // are passed to the HttpHandler.
      m_bis = new BufferedInputStream(m_s.getInputStream(), receiveBufferSize);
      m_bos = new BufferedOutputStream(m_s.getOutputStream(), sendBufferSize);
      m_http_handler = new HttpHandler(this.gcomm_, m_bis, m_bos, receiveBufferSize, sendBufferSize);
    }
  }


  void write(Packet p)
    throws IOException, GroupException
  {
    if (m_mode == 0)
    // java stream
    {
      m_oos.writeObject(p);
      // Without the flush the serialized packet could sit in the stream buffer and never reach the
      // peer.
      m_oos.flush();
    }
    else if (m_mode == 1)
    {
      HttpPacket hp = new HttpPacket(this.gcomm_, p);

      m_http_handler.write(hp);
    }
  }


  Packet read()
    throws IOException, GroupException
  {
    Packet r = null;

    try
    {
    if (m_mode == 0)
    // java stream
    {
      r = (Packet)m_ois.readObject();
    }
    else if (m_mode == 1)
    {
      r = m_http_handler.read();
    }
    return r;
    }
    catch (Exception e)
    {
        // Every failure, including ClassNotFoundException or a failed cast to Packet, reaches the
        // caller as a GroupException that wraps the cause.
        throw new GroupException(e.getMessage(), e);
    }
  }


  void reset()
    throws IOException
  {
    if (m_mode == 0)
    {
      // Clears the serialization back-reference table, so a packet object written again is sent
      // with its current state rather than as a reference.
      m_oos.reset();
    }
    else if (m_mode == 1)
    {
      // nothing to reset for the http stream
    }
  }


  void close()
    throws IOException
  {
    if (m_mode == 0)
    // java stream
    {
      m_oos.close();
      m_ois.close();
    }
    else
    {
      m_bos.close();
      m_bis.close();
    }
  }
}
