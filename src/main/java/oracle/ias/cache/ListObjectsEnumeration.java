package oracle.ias.cache;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeration of the objects (values) of a region, from the names listed
 * when it was made. Each object is looked up through the handle as it is
 * reached; names whose object is gone by then are skipped.
 */
class ListObjectsEnumeration implements Enumeration
{
  private String      region;
  private CacheHandle handle;
  private Object[]    names;
  private int         index;
  private boolean     found;   // next is fetched and not yet returned
  private Object      next;

  ListObjectsEnumeration(String region, CacheHandle handle, Object[] names)
  {
    this.region = region;
    this.handle = handle;
    // A null names array gives an empty enumeration.
    this.names = (names == null) ? new Object[0] : names;
    index = 0;
    found = false;
  }

  public boolean hasMoreElements()
  {
    while (!found && index < names.length)
    {
      // Each name is looked up only when reached. A null result skips to the next name.
      ListObject lo = handle.getNext(names[index++], region);
      if (lo != null)
      {
        next = lo.object;
        // Repeated hasMoreElements calls keep the fetched value rather than skipping past it.
        found = true;
      }
    }
    return found;
  }

  public Object nextElement()
  {
    if (!hasMoreElements())
    {
      throw new NoSuchElementException();
    }
    found = false;
    Object o = next;
    // The enumeration drops its reference once the value is returned.
    next = null;
    return o;
  }
}
