package oracle.ias.cache;

/**
 * InvalidArgumentException thrown when method is called with wrong arguments.
 */
public class InvalidArgumentException extends CacheException
{
  /**
   * Creates an InvalidArgumentException object.
   */
  public InvalidArgumentException()
  {
  }

  /**
   * Creates an InvalidArgumentException object.
   *
   * @param s Error message
   */
  public InvalidArgumentException( String s )
  {
    // Keeps the message in the CacheException parent so callers can read it.
    super( s );
  }

  /**
   * Creates an InvalidArgumentException object.
   *
   * @param s Error message
   * @param e Cause of this exception
   */
  public InvalidArgumentException( String s, Exception e )
  {
    // Passes the cause on, so the original failure stays with the stack trace.
    super( s, e );
  }
}
