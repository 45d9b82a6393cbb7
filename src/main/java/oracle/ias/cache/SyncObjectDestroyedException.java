package oracle.ias.cache;

/**
 * SyncObjectDestroyedException thrown when a synchronized object is destroyed while it is waited for.
 */
public class SyncObjectDestroyedException extends CacheException
{
  /**
   * Creates a SyncObjectDestroyedException object.
   *
   * @param s Error message
   */
  public SyncObjectDestroyedException( String s )
  {
    // The message is the only detail this exception carries.
    super( s );
  }
}
