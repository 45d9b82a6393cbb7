package oracle.ias.cache;

/**
 * RegionNotFoundException thrown when a region is not found.
 */
public class RegionNotFoundException extends CacheException
{
  /**
   * Creates a RegionNotFoundException object.
   */
  public RegionNotFoundException()
  {
  }

  /**
   * Creates a RegionNotFoundException object.
   *
   * @param s Error message
   */
  public RegionNotFoundException( String s )
  {
    // Only the message is passed on; no cause is attached.
    super( s );
  }

  /**
   * Creates a RegionNotFoundException object.
   *
   * @param s Error message
   * @param e Cause of this exception
   */
  public RegionNotFoundException( String s, Exception e )
  {
    // Keeps the failure behind the lookup along with the message.
    super( s, e );
  }
}
