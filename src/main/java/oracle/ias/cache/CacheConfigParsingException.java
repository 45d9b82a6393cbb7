package oracle.ias.cache;

/**
 * CacheConfigParsingException thrown when the configuration file cannot be parsed.
 */
public class CacheConfigParsingException extends CacheException
{
  /**
   * Creates a CacheConfigParsingException object.
   *
   * @param s Error message
   */
  public CacheConfigParsingException( String s )
  {
    super( s );
  }

  /**
   * Creates a CacheConfigParsingException object.
   *
   * @param s Error message
   * @param e Cause of this exception
   */
  public CacheConfigParsingException( String s, Exception e )
  {
    // The cause is also kept as the base exception.
    super( s, e );
  }
}
