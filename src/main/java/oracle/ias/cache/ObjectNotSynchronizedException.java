package oracle.ias.cache;

/**
 * ObjectNotSynchronizedException thrown when an object is not synchronized.
 */
public class ObjectNotSynchronizedException extends CacheException
{
  /**
   * Creates a ObjectNotSynchronizedException object.
   *
   * @param s Error message
   */
  public ObjectNotSynchronizedException( String s )
  {
    // The message is the only detail this exception carries.
    super( s );
  }
}
