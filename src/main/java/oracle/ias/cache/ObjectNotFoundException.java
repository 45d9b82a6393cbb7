package oracle.ias.cache;

/**
 * ObjectNotFoundException thrown when an object is not found.
 */
public class ObjectNotFoundException extends CacheException
{
  /**
   * Creates a ObjectNotFoundException object.
   */
  public ObjectNotFoundException()
  {
  }

  /**
   * Creates a ObjectNotFoundException object.
   *
   * @param s Error message
   */
  public ObjectNotFoundException( String s )
  {
    // Only the message is passed on; no cause is attached.
    super( s );
  }

  /**
   * Creates a ObjectNotFoundException object.
   *
   * @param s Error message
   * @param e Cause of this exception
   */
  public ObjectNotFoundException( String s, Exception e )
  {
    // Passes the underlying failure up together with the message.
    super( s, e );
  }
}
