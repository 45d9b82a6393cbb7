/*
 * Tests an object pool kept in a cache region. Each test starts the cache with its log in a
 * temporary folder, defines the region and closes both afterwards. The factories share one counter
 * of created instances, so tests can check that a pool builds its minimum up front and reuses
 * returned instances rather than creating new ones. An affinity factory decides, through a shared
 * flag, whether an idle instance kept for one handle may go to another.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PoolTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private CacheAccess acc;
  /**
   * Shared by both factories and post-incremented, so the first instance is "instance0" and the
   * value equals the number created so far.
   */
  private int created;
  /**
   * Read by affinityRelease; it stays false until the affinity test sets it.
   */
  private boolean mayRelease;

  /** Counts the instances it creates. */
  private class Factory extends PoolInstanceFactory
  {
    public Object createInstance()
    {
      return new StringBuilder("instance" + created++);
    }
  }

  /** Gives an idle instance back only when the test allows it. */
  private class AffinityFactory extends PoolAffinityFactory
  {
    public Object createInstance()
    {
      return new StringBuilder("instance" + created++);
    }

    public boolean affinityRelease(Object instance)
    {
      return mayRelease;
    }
  }

  @Before
  public void open() throws Exception
  {
    CacheAttributes ca = new CacheAttributes();
    ca.setLogFileName(new File(tmp.getRoot(), "cache.log").getPath());
    // The cache must be initialised before a region can be defined or accessed.
    Cache.init(ca);
    CacheAccess.defineRegion("pools");
    acc = CacheAccess.getAccess("pools");
  }

  @After
  public void close() throws Exception
  {
    acc.close();
    Cache.close();
  }

  @Test
  public void poolHandsOutUpToMaxAndTakesThemBack() throws Exception
  {
    // Minimum 2, maximum 3: two instances are built at once, before any get.
    acc.createPool("p", new Factory(), null, 2, 3);
    assertEquals(2, created);
    PoolAccess a = acc.getPool("p"), b = acc.getPool("p"), c = acc.getPool("p");
    PoolAccess d = acc.getPool("p");
    Object first = a.get();
    assertNotSame(first, b.get());
    c.get();
    // The third get had to build one more, reaching the maximum of 3.
    assertEquals(3, created);
    try {
      d.get();
      fail("a fourth instance from a pool of at most 3");
    } catch (NoObjectAvailableException e) {
    }
    a.returnToPool();
    // The only free instance is the one a returned, so d receives that same object.
    assertSame(first, d.get());
    b.release();
    c.release();
    d.release();
    assertEquals(3, created);

    // closing a PoolAccess that holds an instance gives it back too
    a.get();
    b.get();
    c.get();
    // Closing c frees its instance, so d's get succeeds without a fourth being created.
    c.close();
    d.get();
    assertEquals(3, created);
  }

  @Test(expected = InvalidArgumentException.class)
  public void minAboveMaxIsRejected() throws Exception
  {
    acc.createPool("p", new Factory(), null, 3, 2);
  }

  @Test(expected = NotAPoolException.class)
  public void objectThatIsNotAPool() throws Exception
  {
    acc.put("plain", "value");
    acc.getPool("plain");
  }

  @Test
  public void affinityInstanceStaysUntilTheFactoryLetsItGo() throws Exception
  {
    // Minimum and maximum of 1 mean a single instance, so each handle competes for it.
    acc.createPool("p", new AffinityFactory(), null, 1, 1);
    PoolAccess a = acc.getPool("p"), b = acc.getPool("p");
    Object kept = a.get();
    a.returnToPool();
    assertSame(kept, a.get());
    a.returnToPool();
    try {
      // The instance is idle but kept for a, and affinityRelease returns false, so b gets nothing.
      b.get();
      fail("the factory refused to take the idle instance back");
    } catch (NoObjectAvailableException e) {
    }
    mayRelease = true;
    assertSame(kept, b.get());
    try {
      a.get();
      fail("the instance went to another caller");
    } catch (NoObjectAvailableException e) {
    }
    b.release();
    assertSame(kept, a.get());
    a.release();
    assertEquals(1, created);

    // a slot number at the end of a full table finds nothing
    assertNull(new PoolMgr(new AffinityFactory(), null, 1, 1, null).getAffinity(1, 0));
  }
}
