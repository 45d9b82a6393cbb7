package oracle.ias.cache.commx;

/**
 * Envelope delivered through a MessageQueue: a type code and its payload.
 * Type 0 carries a GroupPacket, type 1 a GroupViewChange, type 2 a failure.
 */
public interface PlainMessage
{
  /**
   * Indexed by getType(): 0 PACKET, 1 VIEWCHANGE, 2 FAILURE.
   */
  public static final String[] TYPENAMES = { "PACKET", "VIEWCHANGE", "FAILURE" };

  public int getType();

  public Object getMessageInfo();
}
