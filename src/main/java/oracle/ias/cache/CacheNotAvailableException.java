package oracle.ias.cache;

/**
 * CacheNotAvailableException thrown when the cache is not open.
 */
public class CacheNotAvailableException extends CacheException
{
  /**
   * Creates a CacheNotAvailableException object.
   *
   * @param s Error message
   */
  public CacheNotAvailableException( String s )
  {
    // Message only; no cause is kept.
    super( s );
  }
}
