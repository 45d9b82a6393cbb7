package oracle.ias.cache.commx;

import java.io.Serializable;

/**
 * Entry point of a group communication provider. The cache creates the
 * provider by its class name and drives it through this interface.
 */
public interface GroupCommunication
{
  /**
   * Joins the group and returns the channel to it.
   *
   * @param mode provider mode
   * @param config configuration of the group
   * @param queue queue into which received messages are delivered
   * @param context object handed back with every delivered message
   * @return the channel to the group
   */
  public Channel init( boolean mode, GroupConfig config, MessageQueue queue, Object context )
    throws GroupException;

  /**
   * Leaves the group and releases the provider's resources.
   */
  public void term();

  /**
   * @return true once the provider has joined the group
   */
  public boolean isReady();

  /**
   * Writes the provider's state to the log.
   */
  public void dump();

  /**
   * Creates an address of a group member.
   *
   * @param host host name or IP string
   * @param port port number
   * @param position position of the member in the view
   * @param original true for an original member
   * @param data member id or tag of the member
   * @return the address
   */
  public NetworkAddress createAddress( String host, int port, int position, boolean original,
                                       Serializable data )
    throws GroupException;

  /**
   * @return a new configuration holding the provider's defaults
   */
  public GroupConfig getDefaultConfiguration();
}
