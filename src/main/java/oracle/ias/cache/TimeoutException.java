package oracle.ias.cache;

/**
 * TimeoutException thrown when a wait times out.
 */
public class TimeoutException extends CacheException
{
  /**
   * Creates a TimeoutException object.
   */
  public TimeoutException()
  {
  }
}
