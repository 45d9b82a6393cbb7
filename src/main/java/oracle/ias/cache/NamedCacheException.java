package oracle.ias.cache;

/**
 * NamedCacheException thrown when a named cache cannot be created.
 */
public class NamedCacheException extends CacheException
{
  /**
   * Creates a NamedCacheException object.
   *
   * @param s Error message
   */
  public NamedCacheException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
