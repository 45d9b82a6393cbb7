package oracle.ias.cache;

/**
 * CacheFullException thrown when the cache has no room left for an object.
 */
public class CacheFullException extends CacheException
{
  /**
   * Creates a CacheFullException object.
   *
   * @param s Error message
   */
  public CacheFullException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
