/*
 * Before each test, a local cache is started with its log and dump files in a temporary folder. It
 * is then given a fixed state: three objects of declared size 100 across regions r1 and r2, with b
 * in group g of r1. The tests check cache-wide counting, listing, dumping, invalidation and
 * destruction against that state.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalManageTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void open() throws Exception
  {
    CacheAttributes attr = new CacheAttributes();
    attr.setLogFileName(new File(tmp.getRoot(), "cache.log").getPath());
    // This is the base name of the dump file. countListAndDump reads the file built from it.
    attr.setCacheDumpFileName(new File(tmp.getRoot(), "cache").getPath());
    Cache.init(attr);
    Attributes sized = new Attributes();
    // Each object declares size 100, so three objects give a cache size of 300.
    sized.setSize(100);
    CacheAccess.defineRegion("r1");
    CacheAccess.defineRegion("r2");
    CacheAccess r1 = CacheAccess.getAccess("r1");
    r1.put("a", sized, "1");
    // The group must exist before b is put into it.
    r1.defineGroup("g");
    r1.put("b", "g", "2", sized);
    // Closing the access handle leaves the objects in the cache, and the tests count them
    // afterwards.
    r1.close();
    CacheAccess r2 = CacheAccess.getAccess("r2");
    r2.put("c", sized, "3");
    r2.close();
  }

  @After
  public void close()
  {
    Cache.close();
  }

  /** Counts, sizes, the list of objects and the dump cover every object. */
  @Test
  public void countListAndDump() throws Exception
  {
    assertEquals(3, Cache.getObjectCount());
    assertEquals(300, Cache.getCacheSize());
    CacheObjectInfo b = null;
    // If "b" is not listed, b stays null and the next assertion fails with a NullPointerException.
    for (Enumeration e = Cache.listCacheObjects(); e.hasMoreElements(); )
    {
      CacheObjectInfo info = (CacheObjectInfo) e.nextElement();
      if ("b".equals(info.name))
      {
        b = info;
      }
    }
    assertEquals("r1", b.region);
    assertEquals("g", b.group);
    assertEquals("Memory", b.type);
    assertTrue(b.valid);

    Cache.dump();
    // The dump file is named from the base above plus the cache context.
    String dump = new String(Files.readAllBytes(
      new File(tmp.getRoot(), "cache-000DEFAULT_CONTEXT$$.dump").toPath()));
    assertTrue(dump, dump.contains("Name=b") && dump.contains("Name=c"));
  }

  /** Invalidating the cache empties the regions and keeps them. */
  @Test
  public void invalidateAll() throws Exception
  {
    Cache.invalidate();
    // Both counts drop to 0, yet getAccess with true still finds r1, so the region survives the
    // invalidation.
    assertEquals(0, Cache.getObjectCount());
    assertEquals(0, Cache.getCacheSize());
    CacheAccess r1 = CacheAccess.getAccess("r1", true);
    assertFalse(r1.isPresent("a"));
    r1.put("a", "again");
    assertEquals("again", r1.get("a"));
    r1.close();
  }

  /** Destroying the cache removes the regions, their groups and objects. */
  @Test
  public void destroyAll() throws Exception
  {
    Cache.destroy(true);
    assertEquals(0, Cache.getObjectCount());
    // An empty enumeration shows that no object of any region is left after destroy(true).
    assertFalse(Cache.listCacheObjects().hasMoreElements());
    try
    {
      CacheAccess.getAccess("r1", true);
      fail("region not destroyed");
    }
    catch (RegionNotFoundException e)
    {
    }
  }
}
