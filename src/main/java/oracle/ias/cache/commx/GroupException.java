package oracle.ias.cache.commx;

/**
 * Base exception of the group communication layer; thrown by both providers.
 */
public class GroupException extends Exception
{
  /**
   * Creates a GroupException object.
   *
   * @param s Error message
   */
  public GroupException( String s )
  {
    super( s );
  }

  /**
   * Creates a GroupException object.
   *
   * @param t Cause of this exception
   */
  public GroupException( Throwable t )
  {
    super( t );
  }

  /**
   * Creates a GroupException object.
   *
   * @param s Error message
   * @param t Cause of this exception
   */
  public GroupException( String s, Throwable t )
  {
    super( s, t );
  }

  /**
   * Returns the exception that caused this one.
   *
   * @return the wrapped exception, or null when the cause is not an Exception
   */
  public Exception getBaseException()
  {
    Throwable t = getCause();
    // A cause that is an Error or another non-Exception Throwable gives null here, although
    // getCause() still returns it.
    return ( t instanceof Exception ) ? (Exception) t : null;
  }
}
