package oracle.ias.cache.commx;

/**
 * Queue into which a provider delivers the messages it receives.
 */
public interface MessageQueue
{
  /**
   * @param message the PlainMessage received
   * @param context the context object given to GroupCommunication.init
   */
  public void enqueue( Object message, Object context );
}
