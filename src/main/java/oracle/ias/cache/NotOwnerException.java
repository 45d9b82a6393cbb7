package oracle.ias.cache;

/**
 * NotOwnerException thrown when an object is changed by a handle that does not own it.
 */
public class NotOwnerException extends CacheException
{
  /**
   * Creates a NotOwnerException object.
   *
   * @param s Error message
   */
  public NotOwnerException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
