package oracle.ias.cache;

/**
 * NetOfflineException thrown when the network of the cache is not available.
 */
public class NetOfflineException extends CacheException
{
  /**
   * Creates a NetOfflineException object.
   *
   * @param s Error message
   */
  public NetOfflineException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
