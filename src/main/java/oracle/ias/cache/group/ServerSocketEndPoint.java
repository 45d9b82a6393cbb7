/*
 * Holds a listening server socket, its address and the handler serving it; close stops the handler
 * before closing the socket and ignores any failure.
 */
package oracle.ias.cache.group;

import java.net.ServerSocket;

/* package */
class ServerSocketEndPoint
{
  ServerSocket  ss;
  Address addr;
  /**
   * Not set by the constructor, so it must be assigned before close or toString use it; toString
   * also casts it to Thread.
   */
  ServerSocketHandler handler;
  GrpCommunication gcomm_;

  /* package */ ServerSocketEndPoint(GrpCommunication gcomm, Address addr, ServerSocket ss)
  {
    this.gcomm_ = gcomm;
    this.ss = ss;
    this.addr = addr;
  }


  void close()
  {
    try
    {
      handler.stopit();
      ss.close();
    }
    catch (Exception e)
    {
    }
  }


  public String toString()
  {
    return (new String(new StringBuffer("addr=").append(addr).append(" serversocket=").append(ss).
                       append(" serversocketreceiver=").append(handler).append(" isAlive=").append(((Thread)                                     handler).isAlive()).
                       toString()));
  }
}
