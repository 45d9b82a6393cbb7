package oracle.ias.cache;

/**
 * NetworkException thrown when the network layer fails.
 */
public class NetworkException extends CacheException
{
  /**
   * Creates a NetworkException object.
   *
   * @param s Error message
   */
  public NetworkException( String s )
  {
    super( s );
  }

  /**
   * Creates a NetworkException object.
   *
   * @param s Error message
   * @param e Cause of this exception
   */
  public NetworkException( String s, Exception e )
  {
    // The cause is kept and returned by getBaseException.
    super( s, e );
  }
}
