package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalRegionTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One region per test, closed before the cache itself.
   */
  CacheAccess stock;

  @Before
  public void open() throws Exception
  {
    CacheAttributes attr = new CacheAttributes();
    attr.setLogFileName(new File(tmp.getRoot(), "cache.log").getPath());
    Cache.init(attr);
    CacheAccess.defineRegion("stock");
    stock = CacheAccess.getAccess("stock");
  }

  @After
  public void close()
  {
    stock.close();
    Cache.close();
  }

  /**
   * Objects, a group and a sub-region of a region are put, read, listed,
   * invalidated and destroyed with the region.
   */
  @Test
  public void regionsGroupsAndObjects() throws Exception
  {
    stock.put("a", "1");
    stock.replace("a", "2");
    assertEquals("2", stock.get("a"));
    // on a local cache the search for every copy finds this one alone
    assertEquals(Arrays.asList("2"), stock.getAllCached("a", 1000));
    stock.defineGroup("g");
    stock.put("b", "g", "3");
    assertEquals("3", stock.get("b"));
    stock.defineSubRegion("sub");
    CacheAccess sub = stock.getSubRegion("sub");
    sub.put("c", "4");
    assertEquals("stock/sub", sub.getRegionName());
    // Only the region's own name a is listed; b in group g and c in the sub-region are not.
    assertEquals(Arrays.asList("a"), Arrays.asList(stock.listNames()));
    assertTrue(Collections.list(stock.listObjects()).contains("2"));

    // every look-up counts, the one of getStatus too
    int seen = stock.getStatus("a").accessCount;
    stock.get("a");
    assertEquals(seen + 2, stock.getStatus("a").accessCount);

    assertTrue(stock.isPresent("a"));
    stock.invalidate("a");
    assertFalse(stock.isPresent("a"));

    // The sub-region's access is closed before its parent is destroyed.
    sub.close();
    stock.destroy();
    // Destroying the region also takes its sub-region.
    for (String region : new String[] { "stock", "stock/sub" })
    {
      try
      {
        CacheAccess.getAccess(region, true);
        fail(region + " not destroyed");
      }
      catch (RegionNotFoundException e)
      {
      }
    }
    // The object in the group goes with the region as well.
    assertFalse(hasObject("b"));
  }

  /** True if an object of that name is listed in the cache. */
  static boolean hasObject(Object name)
  {
    for (Enumeration e = Cache.listCacheObjects(); e.hasMoreElements(); )
    {
      if (name.equals(((CacheObjectInfo) e.nextElement()).name))
      {
        return true;
      }
    }
    return false;
  }

  /** A live name cannot be put twice; once invalidated it can. */
  @Test
  public void secondPutOfLiveName() throws Exception
  {
    stock.put("a", "1");
    try
    {
      stock.put("a", "2");
      fail("put of a live name");
    }
    catch (ObjectExistsException e)
    {
    }
    stock.invalidate("a");
    stock.put("a", "3");
    assertEquals("3", stock.get("a"));
  }

  /** An invalidated object gives its place back: more rounds than maxObjects fit. */
  @Test
  public void invalidateFreesThePlace() throws Exception
  {
    int max = Cache.getAttributes().maxObjects;
    // i <= max makes max + 1 puts, one more than fit if invalidated objects kept their place.
    for (int i = 0; i <= max; i++)
    {
      stock.put("o" + i, "v");
      stock.invalidate("o" + i);
    }
    stock.put("z", "v");
    // Only z remains counted.
    assertEquals(1, Cache.getObjectCount());
  }

  @Test(expected = ObjectNotFoundException.class)
  public void getOfMissingName() throws Exception
  {
    // With no loader, a miss throws.
    stock.get("nothing");
  }

  @Test
  public void nullName() throws Exception
  {
    try
    {
      stock.put(null, "1");
      fail("put of a null name");
    }
    catch (NullObjectNameException e)
    {
    }
    try
    {
      stock.get(null);
      fail("get of a null name");
    }
    catch (NullObjectNameException e)
    {
    }
  }
}
