package oracle.ias.cache;

/**
 * NullObjectException thrown when a null object is given.
 */
public class NullObjectException extends CacheException
{
  /**
   * Creates a NullObjectException object.
   *
   * @param s Error message
   */
  public NullObjectException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
