package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Expiry: time to live, idle time and a region's default time to live,
 * enforced on access, by the CacheCleaner thread and by its TimeQ.
 */
public class ExpiryTest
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

  /** Starts the cache with the given clean interval (seconds; 0 keeps the configured one). */
  private void open(int cleanInterval) throws Exception
  {
    CacheAttributes ca = attributes();
    // Only a positive value overrides the interval; open(0) keeps the configured one.
    if (cleanInterval > 0)
    {
      ca.setCleanInterval(cleanInterval);
    }
    Cache.init(ca);
  }

  @After
  public void close()
  {
    Cache.close();
  }

  /**
   * The object counts as absent only when get throws ObjectNotFoundException; any other
   * CacheException fails the test.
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

  /** Polls the region's object count until it is at most max, for up to ms. */
  private static int countWithin(CacheAccess acc, int max, long ms) throws Exception
  {
    // Returns the last count even if it is still above max when the time runs out, so the caller's
    // assertion shows the value.
    long end = System.currentTimeMillis() + ms;
    while (acc.getCount() > max && System.currentTimeMillis() < end)
    {
      Thread.sleep(100);
    }
    return acc.getCount();
  }

  @Test
  public void timeToLiveEndsAnObject() throws Exception
  {
    open(1);
    CacheAccess.defineRegion("ttl");
    CacheAccess acc = CacheAccess.getAccess("ttl");
    Attributes attr = new Attributes();
    attr.setTimeToLive(1);
    long start = System.currentTimeMillis();
    acc.put("t", attr, "tv");
    assertEquals("tv", acc.get("t"));
    // Polls every 100 ms and fails if the object is still there 3 s after the put.
    while (present(acc, "t"))
    {
      assertTrue("alive after 3 s", System.currentTimeMillis() - start < 3000);
      Thread.sleep(100);
    }
    // The object must not vanish before its 1 s time to live has passed.
    assertTrue(System.currentTimeMillis() - start >= 1000);
    acc.close();
  }

  @Test
  public void regionDefaultTimeToLiveReloads() throws Exception
  {
    open(1);
    // A one-element array lets the anonymous loader increment the counter that the test reads.
    final int[] calls = new int[1];
    Attributes attr = new Attributes();
    attr.setDefaultTimeToLive(1);
    attr.setLoader(new CacheLoader()
    {
      public Object load(Object handle, Object param)
      {
        return "v" + (++calls[0]);
      }
    });
    CacheAccess.defineRegion("dttl", attr);
    CacheAccess acc = CacheAccess.getAccess("dttl");
    assertEquals("v1", acc.get("d"));
    // The second get is served from the cache, so the loader is not called again and the value
    // stays v1.
    assertEquals("v1", acc.get("d"));
    // 1500 ms is past the region's 1 s default time to live, so the next get loads again and
    // returns v2.
    Thread.sleep(1500);
    assertEquals("v2", acc.get("d"));
    acc.close();
  }

  @Test
  public void idleTimeSparesAnObjectInUseButTimeToLiveDoesNot() throws Exception
  {
    open(1);
    CacheAccess.defineRegion("idle");
    CacheAccess acc = CacheAccess.getAccess("idle");
    Attributes idle = new Attributes();
    idle.setIdleTime(1);
    Attributes ttl = new Attributes();
    ttl.setTimeToLive(1);
    acc.put("i", idle, "iv");
    acc.put("t", ttl, "tv");
    // ttlSeen stays true only if t was present at every read; ten reads 200 ms apart span about 2
    // s, past its 1 s time to live.
    boolean ttlSeen = true;
    for (int k = 0; k < 10; k++)
    {
      Thread.sleep(200);
      // Each read comes within 200 ms of the last, well inside the 1 s idle time, so i must
      // survive all ten.
      assertTrue("read every 200 ms, idle 1 s", present(acc, "i"));
      ttlSeen = ttlSeen && present(acc, "t");
    }
    assertFalse("time to live is not renewed by reads", ttlSeen);
    // left unread (the access that read it is closed), the cleaner removes it
    acc.close();
    acc = CacheAccess.getAccess("idle");
    assertEquals(0, countWithin(acc, 0, 4000));
    acc.close();
  }

  @Test
  public void regionTimeToLiveEndsItsObjectsOnTime() throws Exception
  {
    // the configured clean interval is a minute: only the time queue acts in time
    open(0);
    Attributes attr = new Attributes();
    attr.setTimeToLive(1);
    CacheAccess.defineRegion("rttl", attr);
    CacheAccess acc = CacheAccess.getAccess("rttl");
    acc.put("a", "v");
    acc.put("b", "v");
    acc.close();
    // A new access is used only to count what is left in the region.
    acc = CacheAccess.getAccess("rttl");
    assertEquals(2, acc.getCount());
    assertEquals(0, countWithin(acc, 0, 3000));
    acc.close();
  }
}
