package oracle.ias.cache;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumeration of CacheObjectInfo for every slot of the cache, or for the
 * slots of one region. Buckets are read one at a time, each under its lock.
 */
class ListEnumeration implements Enumeration
{
  private String context;   // region qualifier, null for the whole cache
  private int    bucket;    // next bucket to read
  private Vector infos;     // read but not yet returned

  ListEnumeration()
  {
    this(null);
  }

  ListEnumeration(String context)
  {
    this.context = context;
    bucket = 0;
    infos = new Vector();
  }

  public boolean hasMoreElements()
  {
    // A null table gives no elements.
    Bucket[] tab = CacheInternal.hashtab;

    // Empty buckets are skipped until one yields rows or every bucket has been read.
    while (infos.isEmpty() && tab != null && bucket < tab.length)
    {
      Bucket b = tab[bucket++];
      // The lock keeps the bucket's slots steady while they are copied.
      synchronized (b)
      {
        Mdslot slot;
        int i = 0;
        while ((slot = b.getNext(i, context)) != null)
        {
          CacheObjectInfo info = new CacheObjectInfo();
          info.set(slot);
          infos.addElement(info);
          // The search resumes after the slot just copied.
          i = CacheHandle.findSlot(slot.objid) + 1;
        }
      }
    }
    return !infos.isEmpty();
  }

  public Object nextElement()
  {
    if (!hasMoreElements())
    {
      throw new NoSuchElementException();
    }
    // Rows come out in the order they were read.
    Object info = infos.firstElement();
    infos.removeElementAt(0);
    return info;
  }
}
