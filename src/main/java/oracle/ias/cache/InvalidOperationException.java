package oracle.ias.cache;

/**
 * InvalidOperationException thrown when an operation is not valid in its context.
 */
public class InvalidOperationException extends CacheException
{
  /**
   * Creates a InvalidOperationException object.
   */
  public InvalidOperationException()
  {
  }

  /**
   * Creates a InvalidOperationException object.
   *
   * @param s Error message
   */
  public InvalidOperationException( String s )
  {
    // Message only; the no-argument form leaves the message null.
    super( s );
  }
}
