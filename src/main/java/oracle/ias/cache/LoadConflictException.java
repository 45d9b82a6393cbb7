package oracle.ias.cache;

/**
 * LoadConflictException thrown when two loads of one object conflict.
 */
public class LoadConflictException extends CacheException
{
  /**
   * Creates a LoadConflictException object.
   *
   * @param s Error message
   */
  public LoadConflictException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
