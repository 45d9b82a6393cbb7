package oracle.ias.cache;

/**
 * CallbackException thrown when a net search is asked for outside a load callback.
 */
public class CallbackException extends CacheException
{
  /**
   * Creates a CallbackException object.
   */
  public CallbackException()
  {
  }

  /**
   * Creates a CallbackException object.
   *
   * @param s Error message
   */
  public CallbackException( String s )
  {
    // Message only; getBaseException returns null for this exception.
    super( s );
  }
}
