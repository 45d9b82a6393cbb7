package oracle.ias.cache;

/**
 * GroupNameException thrown when a group name is not valid.
 */
public class GroupNameException extends CacheException
{
  /**
   * Creates a GroupNameException object.
   *
   * @param s Error message
   */
  public GroupNameException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
