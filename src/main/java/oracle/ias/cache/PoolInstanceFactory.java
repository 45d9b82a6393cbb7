package oracle.ias.cache;

/**
 * Creates the instances of a pool (CacheAccess.createPool). The application
 * extends it; the pool calls createInstance() each time it needs a new
 * instance for one of its slots.
 */
public abstract class PoolInstanceFactory
{
  /**
   * Creates one pool instance.
   *
   * @return the new instance
   * @exception CacheException if the instance cannot be created
   */
  public abstract Object createInstance() throws CacheException;
}
