package oracle.ias.cache;

/**
 * ResponseFailedException thrown when a remote cache fails to respond.
 */
public class ResponseFailedException extends CacheException
{
  /**
   * Creates a ResponseFailedException object.
   *
   * @param s Error message
   */
  public ResponseFailedException( String s )
  {
    super( s );
  }

  /**
   * Creates a ResponseFailedException object.
   *
   * @param s Error message
   * @param e Cause of this exception
   */
  public ResponseFailedException( String s, Exception e )
  {
    super( s, e );
  }

  /**
   * Creates a ResponseFailedException object.
   *
   * @param s Error message
   * @param e Cause of this exception
   * @param cacheName Name of the cache that failed
   */
  public ResponseFailedException( String s, Exception e, String cacheName )
  {
    // The cache name is appended in parentheses, e.g. "no reply (cacheA)".
    super( s + " (" + cacheName + ")", e );
  }
}
