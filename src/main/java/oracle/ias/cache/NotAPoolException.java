package oracle.ias.cache;

/**
 * NotAPoolException thrown when an object is not a pool.
 */
public class NotAPoolException extends CacheException
{
  /**
   * Creates a NotAPoolException object.
   *
   * @param s Error message
   */
  public NotAPoolException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
