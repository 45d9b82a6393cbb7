package oracle.ias.cache.group;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * Container class to hold a peer connection.  Used internally
 * by Transport.
 *
 */
class EndPoint {
  static final String LOGGER_NAME = "oracle.ias.cache.group.EndPoint";  

  Address addr;
  Socket s;
  Receiver handler;
  /**
   * lock is a zero-length array and holds no data, so it can only serve as a monitor.
   */
  byte[] lock;
  long counter;

  StreamHandler m_sh;
  private GrpCommunication gcomm_ = null;
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  // constructor
  EndPoint(GrpCommunication grpCommunication, Address a, Socket s)
        throws GroupException, IOException
  {
  	gcomm_ = grpCommunication;
    addr = a;
    this.s = s;
    // gcomm_ must be assigned before this line because it is handed to the stream handler; a
    // failure here propagates out of the constructor.
    m_sh = new StreamHandler(gcomm_, this.s);
    lock = new byte[0];
    counter = 0;
  }

  /**
   * Returns the stream handler of this end point.
   */
  StreamHandler getStreamHandler()
  {
    return m_sh;
  }

  void write(Packet pkt) throws IOException, GroupException
  {
    m_sh.write(pkt);
  }

  Packet read() throws IOException, GroupException
  {
    return m_sh.read();
  }
  
  /**
   * Resets the underlying stream handler.
   */
  void reset() throws IOException
  {
      m_sh.reset();
  }

  /**
   * produce a short name for an EndPoint.
   */
  String getShortName(){
    return new String(addr.getIPString()+":"+addr.getPort());
  }


  public String toString()
  {
    StringBuffer b= new StringBuffer();
    b.append(addr);
    b.append(", Socket= ");
    b.append(s);
    b.append("\n");
    return b.toString();
  }

  /**
   * close notification/data connection for this endpoint.
   */
  void close()
  {
    close(false);  
  }

  /**
   * Pass true when the receiver is already stopped, so stopit is not called. An exception at any
   * step skips the closes after it and is swallowed.
   */
  void close(boolean stopped)
  {
	  try {  
      if(!stopped) handler.stopit(); 
		  m_sh.close();
		  s.close();
		}
		catch(Exception e){}
  } 

  /**
   * Runs close(), which also stops the receiver handler.
   */
  public void finalize()
  {
    close();
  }

  void dump()
  {
    logger_.log(Level.SEVERE, "--- EndPoint Dump ---");
    logger_.log(Level.SEVERE, toString());
  }

}
