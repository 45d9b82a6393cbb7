/*
 * Fills caches past their object limits and checks which objects survive eviction and when a put
 * is refused. Each test starts its own cache through open or Cache.init, with the log in a
 * temporary folder, and the @After method closes it again. Eviction shows up only after the
 * cache's cleaner has run, so the tests poll: awaitStats waits until the statistics count the
 * first objects before more are added, and settle waits for the region's count to drop. Priority,
 * use counts and capacity policies then decide which objects go.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Capacity: maxObjects with DefaultPolicy or a named CapacityPolicy,
 * CacheFullException, and a region's maxCount.
 */
public class CapacityTest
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

  /** Named by class in the cache attributes: keeps everything. */
  public static class KeepAll extends CapacityPolicy
  {
    /**
     * Static, so it counts calls from the whole run; the test only checks that it rose above zero.
     */
    static int calls;

    public boolean policy(Object entry, AggregateStatus status, long memCap, Object param)
    {
      calls++;
      // Giving up no entry means the cache can never make room, which
      // namedPolicyThatKeepsAllFillsTheCache turns into a CacheFullException.
      return false;
    }
  }

  /** A region's policy: never gives up objects named "keep*". */
  static class KeepNamed extends CapacityPolicy
  {
    public boolean policy(Object entry, AggregateStatus status, long memCap, Object param)
    {
      // True marks the entry as one that may be evicted: x1 and x2 can go, keepA and keepB never.
      return !getName(entry).toString().startsWith("keep");
    }
  }

  @After
  public void close()
  {
    Cache.close();
  }

  private CacheAccess open(int maxObjects, String policy) throws Exception
  {
    CacheAttributes ca = attributes();
    ca.setMaxObjects(maxObjects);
    ca.setCleanInterval(1);
    // The policy is null for the default-policy tests; KeepAll is passed by its class name.
    ca.setCapacityPolicy(policy);
    Cache.init(ca);
    CacheAccess.defineRegion("cap");
    return CacheAccess.getAccess("cap");
  }

  /**
   * Absence is seen only as an ObjectNotFoundException from get; any other CacheException ends the
   * test with an error.
   */
  private static boolean present(CacheAccess acc, String name) throws CacheException
  {
    try
    {
      acc.get(name);
      return true;
    }
    catch (ObjectNotFoundException e)
    {
      return false;
    }
  }

  private static void put(CacheAccess acc, String name, int priority) throws CacheException
  {
    // The priority is set on per-object Attributes, which the eviction tests weigh.
    Attributes attr = new Attributes();
    attr.setPriority(priority);
    acc.put(name, attr, "v");
  }

  /** Waits for the cleaner's statistics pass to have seen n objects. */
  private static void awaitStats(CacheAccess acc, int n) throws Exception
  {
    // Fails the test after 5 seconds; it waits for an exact count, not for at least n.
    long end = System.currentTimeMillis() + 5000;
    while (acc.getAggregateStatus().getObjectCount() != n)
    {
      assertTrue("no statistics pass", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /**
   * Never fails: after 3 seconds it returns whatever count the region has and leaves the check to
   * the caller, e.g. with max 8 it returns as soon as the count is 8 or less.
   */
  private static int settle(CacheAccess acc, int max) throws Exception
  {
    long end = System.currentTimeMillis() + 3000;
    while (acc.getCount() > max && System.currentTimeMillis() < end)
    {
      Thread.sleep(100);
    }
    return acc.getCount();
  }

  @Test
  public void fullCacheEvictsToMakeRoom() throws Exception
  {
    // Thirty puts into a cache of 10 objects: the newest, o29, must survive, and getCount must
    // match the number of objects that get still finds.
    CacheAccess acc = open(10, null);
    for (int k = 0; k < 30; k++)
    {
      acc.put("o" + k, "v");
    }
    int count = settle(acc, 8);
    int found = 0;
    for (int k = 0; k < 30; k++)
    {
      found += present(acc, "o" + k) ? 1 : 0;
    }
    assertTrue(present(acc, "o29"));
    // the region's count follows the evictions
    assertEquals(found, count);
    assertTrue(found <= 10);
    acc.close();
  }

  @Test
  public void widerCapacityBufferSetOnOpenCacheEvictsFurther() throws Exception
  {
    CacheAccess acc = open(10, null);
    CacheAttributes ca = new CacheAttributes();
    ca.setCapacityBuffer(50);
    // The buffer is changed on the already open cache; with 8 objects put, at most 5 may remain
    // once the cleaner has run.
    Cache.resetAttributes(ca);
    assertEquals(50, Cache.getAttributes().capacityBuffer);
    for (int k = 0; k < 8; k++)
    {
      acc.put("o" + k, "v");
    }
    assertTrue(settle(acc, 5) <= 5);
    assertTrue(present(acc, "o7"));
    acc.close();
  }

  @Test
  public void lowPriorityGoesFirst() throws Exception
  {
    CacheAccess acc = open(10, null);
    for (int k = 0; k < 8; k++)
    {
      // o0 to o3 get priority 100 and o4 to o7 priority 1.
      put(acc, "o" + k, k < 4 ? 100 : 1);
    }
    awaitStats(acc, 8);
    for (int k = 8; k < 12; k++)
    {
      // These four raise the total to 12, above maxObjects 10, so the cleaner must evict.
      put(acc, "o" + k, 100);
    }
    settle(acc, 8);
    for (int k = 0; k < 12; k++)
    {
      // Exactly the four priority 1 objects, o4 to o7, must be gone, and the high-priority ones
      // kept.
      assertEquals("o" + k, k < 4 || k >= 8, present(acc, "o" + k));
    }
    acc.close();
  }

  @Test
  public void leastUsedGoesFirstAmongEqualPriority() throws Exception
  {
    CacheAccess acc = open(10, null);
    for (int k = 0; k < 8; k++)
    {
      acc.put("o" + k, "v");
    }
    // o0 to o3 are each read three times, o4 to o7 never, so all eight share one priority and
    // differ only in use.
    for (int r = 0; r < 3; r++)
    {
      for (int k = 0; k < 4; k++)
      {
        acc.get("o" + k);
      }
    }
    acc.close();
    acc = CacheAccess.getAccess("cap");
    awaitStats(acc, 8);
    for (int k = 8; k < 12; k++)
    {
      acc.put("o" + k, "v");
    }
    settle(acc, 8);
    for (int k = 0; k < 8; k++)
    {
      // Only the first eight are checked: the read ones must stay and the unread ones must be
      // gone.
      assertEquals("o" + k, k < 4, present(acc, "o" + k));
    }
    acc.close();
  }

  @Test
  public void namedPolicyThatKeepsAllFillsTheCache() throws Exception
  {
    // A cache of 5 objects whose named policy never gives up an entry.
    CacheAccess acc = open(5, KeepAll.class.getName());
    for (int k = 0; k < 5; k++)
    {
      acc.put("o" + k, "v");
    }
    try
    {
      // The sixth put finds no victim and must be refused.
      acc.put("o5", "v");
      fail("the cache must be full");
    }
    catch (CacheFullException e)
    {
    }
    assertTrue(KeepAll.calls > 0);
    // The policy was asked and kept everything, so the oldest object is still there.
    assertTrue(present(acc, "o0"));
    acc.close();
  }

  @Test
  public void regionFullWhenNoLowerPriorityVictim() throws Exception
  {
    Cache.init(attributes());
    Attributes attr = new Attributes();
    // The region, not the cache, is limited here, to 3 objects.
    attr.setMaxCount(3);
    CacheAccess.defineRegion("small", attr);
    CacheAccess acc = CacheAccess.getAccess("small");
    for (int k = 0; k < 3; k++)
    {
      put(acc, "h" + k, 10);
    }
    try
    {
      // All three cached objects have priority 10, so a priority 1 object has no lower-priority
      // victim and is refused.
      put(acc, "low", 1);
      fail("the region must be full");
    }
    catch (RegionFullException e)
    {
    }
    // an equal priority object makes room by evicting one
    put(acc, "h3", 10);
    // The equal-priority put replaced one object, so the count stays at the limit of 3.
    assertEquals(3, acc.getCount());
    acc.close();
  }

  @Test
  public void regionPolicyChoosesTheVictim() throws Exception
  {
    Cache.init(attributes());
    Attributes attr = new Attributes();
    attr.setMaxCount(3);
    attr.setCapacityPolicy(new KeepNamed());
    CacheAccess.defineRegion("kept", attr);
    CacheAccess acc = CacheAccess.getAccess("kept");
    acc.put("keepA", "v");
    acc.put("x1", "v");
    acc.put("keepB", "v");
    // The fourth put exceeds maxCount 3; KeepNamed lets only x1 go among the cached objects, so x1
    // is evicted and the rest stay.
    acc.put("x2", "v");
    assertTrue(present(acc, "keepA"));
    assertTrue(present(acc, "keepB"));
    assertTrue(present(acc, "x2"));
    assertFalse(present(acc, "x1"));
    acc.close();
  }
}
