package oracle.ias.cache.groupv2;

/**
 * Creates the packet processor matching the kind of connection owner.
 */
class PacketProcessorFactory {
  /**
   * Distributor is tested first; an owner of any other kind gets null.
   */
  static final PacketProcessor createAPacketProcessorOf(ConnectionOwner owner) {
    PacketProcessor pp = null;
    if (owner instanceof Distributor) {
      pp = new DistributorPacketProcessor(owner);
    }
    else if (owner instanceof Client) {
      pp = new ClientPacketProcessor(owner);
    }
    return pp;
  }
}
