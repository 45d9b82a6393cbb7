package oracle.ias.cache;

/**
 * Pairs a handle with a version number. A holder can keep the version it saw and compare it with
 * getVersion() later to find out whether reset() ran in between.
 */
class AffinityObject
{

  CacheHandle       handle;
  int               version;
  boolean           inUse;

  public AffinityObject()
  {
    handle = null;
    version = 0;
    inUse = false;
  }

  void reset()
  {
    // Drop the handle and bump the version so that an
    // earlier holder of this object no longer matches it.
    handle = null;
    version++;
    inUse = false;
  }

  public String toString()
  {
    return "[AffinityObject] handle:" + 
             handle + ", version:" + version + ", inUse" + inUse;
  }

  int getVersion()
  {
    return version;
  }

  CacheHandle getHandle()
  {
    return handle;
  }

  void setInUse(boolean inUse)
  {
    this.inUse = inUse;
  }

  boolean isInUse()
  {
    return inUse;
  }

}
