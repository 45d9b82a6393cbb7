package oracle.ias.cache;

import java.io.Serializable;

/**
 * Stands for a cached null value. All instances are equal, so a NullObj
 * received from another cache matches CacheInternal.NULL_OBJECT.
 */
class NullObj implements Serializable
{
  public boolean equals(Object o)
  {
    return o instanceof NullObj;
  }

  public int hashCode()
  {
    // A constant hash agrees with equals, since all instances are equal.
    return 0;
  }
}
