package oracle.ias.cache;

/**
 * RemoteCacheNotFoundException thrown when a remote cache is not found.
 */
public class RemoteCacheNotFoundException extends CacheException
{
  /**
   * Creates a RemoteCacheNotFoundException object.
   *
   * @param s Error message
   */
  public RemoteCacheNotFoundException( String s )
  {
    // The message is the only detail this exception carries.
    super( s );
  }
}
