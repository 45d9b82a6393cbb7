package oracle.ias.cache;

/**
 * Name and value of a cached object, filled by CacheHandle.getNext; the
 * handle reuses one instance.
 */
class ListObject
{
  /**
   * Read the fields before the next getNext, which may overwrite them.
   */
  Object name;
  Object object;
}
