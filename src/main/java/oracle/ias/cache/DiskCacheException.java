package oracle.ias.cache;

/**
 * DiskCacheException thrown when the disk cache fails.
 */
public class DiskCacheException extends CacheException
{
  /**
   * Creates a DiskCacheException object.
   *
   * @param s Error message
   */
  public DiskCacheException( String s )
  {
    super( s );
  }

  /**
   * Creates a DiskCacheException object.
   *
   * @param s Error message
   * @param e Cause of this exception
   */
  public DiskCacheException( String s, Exception e )
  {
    // The cause is kept and returned by getBaseException.
    super( s, e );
  }
}
