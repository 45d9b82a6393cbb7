package oracle.ias.cache;

/**
 * Loader of a pool's slots: each slot object is a new instance from the
 * pool's factory.
 */
class PoolLoader extends CacheLoader
{
  private PoolMgr mgr;

  PoolLoader(PoolMgr mgr)
  {
    this.mgr = mgr;
  }

  /**
   * @param handle the base cache object
   * @param args the slot index (Integer)
   * @return a new pool instance
   */
  public Object load(Object handle, Object args)
    throws CacheException
  {
    // The handle and the slot index are ignored; every load asks the factory for a fresh instance.
    return mgr.factory.createInstance();
  }
}
