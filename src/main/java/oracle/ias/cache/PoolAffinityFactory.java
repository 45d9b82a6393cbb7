package oracle.ias.cache;

/**
 * Pool factory with affinity: an instance stays with the PoolAccess that
 * returned it, until the pool runs out of free instances and this factory
 * agrees to take an idle one back.
 *
 * @see PoolAccess#returnToPool()
 */
public abstract class PoolAffinityFactory extends PoolInstanceFactory
{
  /**
   * Asked when the pool needs an instance that is idle but kept for affinity.
   *
   * @param instance the idle instance
   * @return true if the instance may be given to another caller
   */
  public abstract boolean affinityRelease(Object instance);
}
