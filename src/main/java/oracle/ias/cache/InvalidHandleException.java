package oracle.ias.cache;

/**
 * InvalidHandleException thrown when a handle is used that is not valid.
 */
public class InvalidHandleException extends CacheException
{
  /**
   * Creates a InvalidHandleException object.
   *
   * @param s Error message
   */
  public InvalidHandleException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
