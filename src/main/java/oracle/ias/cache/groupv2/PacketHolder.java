/*
 * Couples a packet with the endpoint connection it arrived on, so the pair travels together until
 * a PacketProcessor dequeues it; instances come only from wrap.
 */
package oracle.ias.cache.groupv2;

/**
 * Pairs a packet with the connection it came from.
 */

class PacketHolder {
  private Packet packet_;
  private EndPointConnection fromEp_;

  static PacketHolder wrap(Packet packet, EndPointConnection fromEp) {
    return new PacketHolder(packet, fromEp);
  }

  Packet getPacket() {return packet_;}

  EndPointConnection getOrigin() {return fromEp_;}

  private PacketHolder(Packet packet, EndPointConnection fromEp) {
    packet_ = packet;
    fromEp_ = fromEp;
  }

  /**
   * Joins the packet's summary and the connection's string with a comma; either one shows as null
   * when it is absent.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(packet_);
    buffer.append(", ");
    buffer.append(fromEp_);
    return buffer.toString();
  }

}
