/*
 * Each test starts a local cache with its log in a temporary folder, defines a region with a test
 * loader attached, and then checks from the loader's own counters how many calls the cache made.
 * CountingLoader tallies calls per name and can be made to fail or to stall by the name's prefix.
 * BatchLoader tallies batch calls and single calls separately, so a test can tell which path the
 * cache took. The after hook closes the cache that the before hook started.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loaders: a CacheLoader on a miss, preLoad, loadList with a
 * CacheListLoader, and a loader's exception.
 */
public class LoadTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Attributes that keep the log in a temporary folder. */
  private CacheAttributes attributes() throws Exception
  {
    CacheAttributes ca = new CacheAttributes();
    ca.setLogFileName(new File(tmp.getRoot(), "cache.log").getPath());
    return ca;
  }

  /** Counts its calls per name; "bad*" throws, "slow*" takes 300 ms. */
  static class CountingLoader extends CacheLoader
  {
    /**
     * A concurrent map, because preLoad runs the load away from the test thread while the test
     * later reads the counts.
     */
    final Map<Object, Integer> calls = new ConcurrentHashMap<Object, Integer>();

    public Object load(Object handle, Object param) throws CacheException
    {
      Object name = getName(handle);
      // The first call for a name stores 1 and each later call adds 1. The count is taken before
      // any failure, so failed loads are counted too.
      calls.merge(name, 1, Integer::sum);
      // The failure comes after counting, which lets loaderExceptionReachesTheCaller see the count
      // rise to 1 and then 2 over its two rounds.
      if (name.toString().startsWith("bad"))
      {
        throw new CacheException("no such row " + name);
      }
      if (name.toString().startsWith("slow"))
      {
        try
        {
          // 300 ms is longer than the 250 ms bound in preLoadLoadsInTheBackground, so passing that
          // bound shows preLoad returned before the load ended.
          Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
        }
      }
      return "v-" + name;
    }

    int count(Object name)
    {
      // A name that was never loaded counts as 0.
      return calls.getOrDefault(name, 0);
    }
  }

  /** Saves "L-name" for every name but "skip"; load() is for single misses. */
  static class BatchLoader extends CacheListLoader
  {
    /**
     * The batch tests expect batches to be 1 and singles to be 0 after one loadList call.
     */
    int batches;
    int singles;

    public void loadList(Object handle, Object param) throws CacheException
    {
      batches++;
      Object name;
      // Reads names until getNextObject returns null. "skip" is never saved, and
      // loadListFailsForANameTheBatchDidNotSave expects that gap to end in NullObjectException.
      while ((name = getNextObject(handle)) != null)
      {
        if (!"skip".equals(name))
        {
          // The "L-" prefix marks a value from the batch, and "S-" marks a value from a single
          // load.
          saveObject(handle, "L-" + name);
        }
      }
    }

    public Object load(Object handle, Object param) throws CacheException
    {
      singles++;
      return "S-" + getName(handle);
    }
  }

  @Before
  public void open() throws Exception
  {
    Cache.init(attributes());
  }

  @After
  public void close()
  {
    Cache.close();
  }

  /**
   * The loader travels in the region's attributes, so every miss in that region goes to it.
   */
  private static CacheAccess region(String name, CacheLoader loader) throws Exception
  {
    Attributes attr = new Attributes();
    attr.setLoader(loader);
    CacheAccess.defineRegion(name, attr);
    return CacheAccess.getAccess(name);
  }

  @Test
  public void loaderFillsAMissOnce() throws Exception
  {
    CountingLoader loader = new CountingLoader();
    CacheAccess acc = region("rows", loader);
    assertEquals("v-a", acc.get("a"));
    // The second get is a hit, so the count for "a" stays at 1.
    assertEquals("v-a", acc.get("a"));
    assertEquals(1, loader.count("a"));
    acc.close();
  }

  @Test
  public void preLoadLoadsInTheBackground() throws Exception
  {
    CountingLoader loader = new CountingLoader();
    CacheAccess acc = region("pre", loader);
    long start = System.currentTimeMillis();
    acc.preLoad("slow1");
    assertTrue(System.currentTimeMillis() - start < 250);
    // Waits up to 1000 ms for the preload started above.
    acc.waitForResponse(1000);
    // the get waits for the load in progress rather than loading again
    assertEquals("v-slow1", acc.get("slow1"));
    assertEquals(1, loader.count("slow1"));
    acc.close();
  }

  @Test
  public void loadListFillsObjectsInOneBatch() throws Exception
  {
    BatchLoader loader = new BatchLoader();
    CacheAccess acc = region("batch", loader);
    // "y" already holds a value, and the test expects "kept" to survive the batch.
    acc.put("y", "kept");
    acc.loadList(new Object[] {"x", "y", "z"});
    assertEquals(1, loader.batches);
    assertEquals(0, loader.singles);
    assertEquals("L-x", acc.get("x"));
    assertEquals("kept", acc.get("y"));
    assertEquals("L-z", acc.get("z"));
    acc.close();
  }

  @Test
  public void loadListFailsForANameTheBatchDidNotSave() throws Exception
  {
    BatchLoader loader = new BatchLoader();
    CacheAccess acc = region("partial", loader);
    try
    {
      acc.loadList(new Object[] {"x", "skip"});
      fail("an unsaved name must fail");
    }
    catch (NullObjectException e)
    {
    }
    // "x" was saved in the same batch before the failure and is still there. singles stays 0
    // because no single load filled the gap.
    assertEquals("L-x", acc.get("x"));
    assertEquals(0, loader.singles);
  }

  @Test
  public void loadListWithAPlainLoaderLoadsEachNameOnce() throws Exception
  {
    CountingLoader loader = new CountingLoader();
    CacheAccess acc = region("plain", loader);
    // A plain CacheLoader has no loadList, yet each name is loaded exactly once, and the gets that
    // follow are hits.
    acc.loadList(new Object[] {"m1", "m2", "m3"});
    for (String n : new String[] {"m1", "m2", "m3"})
    {
      assertEquals(1, loader.count(n));
      assertEquals("v-" + n, acc.get(n));
    }
    acc.close();
  }

  @Test
  public void loaderExceptionReachesTheCaller() throws Exception
  {
    CountingLoader loader = new CountingLoader();
    CacheAccess acc = region("failing", loader);
    for (int i = 1; i <= 2; i++)
    {
      try
      {
        acc.get("bad1");
        fail("the loader's exception must reach the caller");
      }
      catch (CacheException e)
      {
        // endsWith, because the cache may put its own text before the loader's message.
        assertTrue(e.getMessage(), e.getMessage().endsWith("no such row bad1"));
      }
      // nothing was cached: the next miss calls the loader again
      assertEquals(i, loader.count("bad1"));
    }
    acc.close();
  }
}
