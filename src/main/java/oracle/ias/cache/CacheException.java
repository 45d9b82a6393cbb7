package oracle.ias.cache;

/**
 * Base class of the exceptions of the cache. It may wrap the exception that
 * caused it, and remembers whether it has been logged.
 */
public class CacheException extends Exception
{
  private Exception baseException;
  private boolean logged;
  private String infoMsg;

  /**
   * Creates a CacheException object.
   */
  public CacheException()
  {
  }

  /**
   * Creates a CacheException object.
   *
   * @param s Error message
   */
  public CacheException( String s )
  {
    super( s );
  }

  /**
   * Creates a CacheException object.
   *
   * @param s Error message
   * @param e Cause of this exception
   */
  public CacheException( String s, Exception e )
  {
    super( s, e );
    // Kept apart from the cause so that getBaseException returns exactly the exception given.
    baseException = e;
  }

  /**
   * @return the exception that caused this one, or null
   */
  public Exception getBaseException()
  {
    return baseException;
  }

  /**
   * @return true once the exception has been written to the log
   */
  boolean logged()
  {
    return logged;
  }

  void setLogged()
  {
    logged = true;
  }

  /**
   * Adds a message that tells where the exception was met.
   */
  void setInfoMsg( String msg )
  {
    infoMsg = msg;
  }

  public String getMessage()
  {
    String s = super.getMessage();
    if (infoMsg == null)
      return s;
    // The info message comes first. For example, info "put" and message "full" give "put: full".
    // With no message, only the info is returned.
    return ( s == null ) ? infoMsg : infoMsg + ": " + s;
  }
}
