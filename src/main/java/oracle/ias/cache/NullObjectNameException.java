package oracle.ias.cache;

/**
 * NullObjectNameException thrown when a null object name is given.
 */
public class NullObjectNameException extends CacheException
{
  /**
   * Creates a NullObjectNameException object.
   *
   * @param s Error message
   */
  public NullObjectNameException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
