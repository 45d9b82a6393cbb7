package oracle.ias.cache;

/**
 * InvalidObjectException thrown when an object is used that is not valid.
 */
public class InvalidObjectException extends CacheException
{
  /**
   * Creates a InvalidObjectException object.
   *
   * @param s Error message
   */
  public InvalidObjectException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
