package oracle.ias.cache;

/**
 * CachePermissionsException thrown when an operation is not permitted.
 */
public class CachePermissionsException extends CacheException
{
  /**
   * Creates a CachePermissionsException object.
   *
   * @param s Error message
   */
  public CachePermissionsException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
