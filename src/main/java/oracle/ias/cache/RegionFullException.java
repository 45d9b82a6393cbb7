package oracle.ias.cache;

/**
 * RegionFullException thrown when a region has no room left for an object.
 */
public class RegionFullException extends CacheException
{
  /**
   * Creates a RegionFullException object.
   *
   * @param s Error message
   */
  public RegionFullException( String s )
  {
    // This exception takes a message only, with no cause.
    super( s );
  }
}
