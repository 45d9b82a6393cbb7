package oracle.ias.cache;

/**
 * CantSynchronizeGroupException thrown when a group cannot be synchronized.
 */
public class CantSynchronizeGroupException extends CacheException
{
  /**
   * Creates a CantSynchronizeGroupException object.
   *
   * @param s Error message
   */
  public CantSynchronizeGroupException( String s )
  {
    // Message only; getBaseException returns null.
    super( s );
  }
}
