package oracle.ias.cache.groupv2;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * The actual interface to the Group Communication package.
 */
public class GrpCommunication implements GroupCommunication {

  // Configuration and connection
  private GroupMember member_ = null;

  public GrpCommunication() {}

  /**
   * Create a network address. Only the network identifier and the
   * associated data are used; host, port and the internal flag are ignored.
   * @param host       string representation of hostname
   * @param port       port number
   * @param netId      network identifier
   * @param isInternal special address
   * @param data       arbitrary data associated with this address
   * @return           An instance of address
   * @exception        GroupException request cannot be satisfied
   */
  public NetworkAddress createAddress(String host, int port, int netId, boolean isInternal, Serializable data)
                                       throws GroupException {
    return new Address (data, netId, null, null);
  }

  /**
   * Initializes this Gcomm layer by assigning the addresses and creating
   * the group member.
   * @param mode     operational mode
   * @param config   system configuration to be used for the operation
   * @param msgQ     queue to be used to store incoming messages
   * @param cbkArg   optional argument to be used as call-back argument
   * @return         Channel to the Gcomm layer
   * @exception      GroupException request cannot be satisfied
   */
  public Channel init(boolean mode, GroupConfig config, MessageQueue msgQ, Object cbkArg)
                                                        throws GroupException {

    // Addresses are assigned first, so the configuration passed to GroupMember.create already
    // carries a distributor address. config must be a Configuration, or the cast throws
    // ClassCastException.
    assignAddresses((Configuration)config);
    member_ = GroupMember.create((Configuration)config, msgQ, cbkArg);

    return (Channel) member_;
  }

  /**
   * Auxiliary method for init. This method picks the listener and
   * distributor address of this member. If listen addresses are configured,
   * the one with network id 0 (or else the first one) is used as the
   * distributor address.
   */
  private void assignAddresses(Configuration config) throws GroupException {

    // Addresses are chosen in this order: configured listener addresses, then discovery addresses,
    // then a localhost default. The first step that finds an address sets the distributor and
    // returns.
    Address[] listenAddresses = config.getListenerAddresses();
    if (listenAddresses != null) {
      for (int i=0; i<listenAddresses.length; i++) {
        if (listenAddresses[i].getNetworkId() == 0) {
          config.setDistributorAddress(listenAddresses[i]);
          return;
        }
      }
      config.setDistributorAddress(listenAddresses[0]);
      return;
    }

    Vector addrList = config.getDiscoverAddresses();
    try {

      if (addrList == null) {
        // With no discovery list, the member listens on localhost port 20030 and also uses that
        // address as its distributor address.
        Address a1 = new Address("localhost", 20030, false, 0);
        config.addAListenerAddress(a1);
        config.setDistributorAddress(a1);
        return;
      } else {
        Address addr = null;

        // Use the first original address, if there is one
        for (int ii=0; ii<addrList.size (); ii++) {
          addr = (Address)addrList.elementAt(ii);
          if (addr != null && addr.isOriginal() ) {
            config.addAListenerAddress(addr);
            config.setDistributorAddress(addr);
            return;
          }
        }

        // An extended address, find which one to use as network address in
        // this computer
        String primaryLocalName = Address.getLocalPrimaryHostname();
        InetAddress inetAddr;
        InetAddress primaryInetAddr = InetAddress.getLocalHost();
        inetAddr = null;
        // A discovery address is kept when its host resolves to a loopback address or to any
        // address of the primary local host name. If no entry matches, neither a listener nor a
        // distributor address is added.
        InetAddress allInetAddr[] = InetAddress.getAllByName(primaryLocalName);

        // Pick the first address that is loopback or one of this host's addresses
        for (int ii=0; ii<addrList.size (); ii++) {
          addr = (Address)addrList.elementAt(ii);
          inetAddr = InetAddress.getByName(addr.getHostName());
          for ( int kk=0; kk< allInetAddr.length; kk++) {
            if ((inetAddr.isLoopbackAddress()) ||
                (allInetAddr[kk].equals(inetAddr))) {
              config.addAListenerAddress(addr);
              config.setDistributorAddress(addr);
              return;
            }
          }
        }
      }
    } catch (UnknownHostException lx) {
      // Failures to resolve the local or listed host names surface as GroupException.
      throw new GroupException (lx);
    }
  }

  /**
   * Terminate the gcomm layer by leaving the group.
   */
  public void term() {
    // Failures from leave() are swallowed. The finally block still clears member_, so isReady()
    // reports false after any call to term().
    try {
      member_.leave();
    } catch (GroupException ge) {
      return;
    } finally {
      member_ = null;
    }
  }

  public boolean isReady() {
    if (member_ == null) {
      return false;
    } else {
      return true;
    }
  }

  public void dump() {
    member_.dump();
  }

  public GroupConfig getDefaultConfiguration() {
    return Configuration.getDefaultConfiguration(true);
  }
}
// End of file.
