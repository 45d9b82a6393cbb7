package oracle.ias.cache;

/**
 * ObjectExistsException thrown when an object exists already.
 */
public class ObjectExistsException extends CacheException
{
  /**
   * Creates a ObjectExistsException object.
   */
  public ObjectExistsException()
  {
  }

  /**
   * Creates a ObjectExistsException object.
   *
   * @param s Error message
   */
  public ObjectExistsException( String s )
  {
    // Message only; the no-argument form leaves the message null.
    super( s );
  }
}
