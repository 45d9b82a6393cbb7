package oracle.ias.cache;

/**
 * NoObjectAvailableException thrown when a pool has no object left to hand out.
 */
public class NoObjectAvailableException extends CacheException
{
  /**
   * Creates a NoObjectAvailableException object.
   *
   * @param s Error message
   */
  public NoObjectAvailableException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
