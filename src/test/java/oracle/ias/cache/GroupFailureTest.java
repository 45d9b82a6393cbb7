package oracle.ias.cache;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Members that join a running group, die, stop answering or leave while a
 * request waits for them.
 */
public class GroupFailureTest
{
  static final int PORT = 22201;

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void open() throws Exception
  {
    Cache.open(GroupPeer.xml(tmp.getRoot(), "a", PORT).getPath());
  }

  @AfterClass
  public static void close() throws Exception
  {
    Cache.close();
  }

  static CacheAccess region(String name, long flags) throws Exception
  {
    Attributes a = new Attributes();
    a.setFlags(flags);
    CacheAccess.defineRegion(name, a);
    return CacheAccess.getAccess(name);
  }

  /** Waits at most 20 seconds for this cache to see n members. */
  static void members(int n) throws Exception
  {
    // 200 tries 100 ms apart give the 20 seconds.
    for (int i = 0; i < 200 && Cache.getActiveHostInfo().length != n; i++)
      Thread.sleep(100);
    assertEquals(n, Cache.getActiveHostInfo().length);
  }

  /** A cache joins a running group of two and finds its objects; one that dies is dropped. */
  @Test
  public void lateJoinerFindsTheGroupAndADeadMemberIsDropped() throws Exception
  {
    CacheAccess acc = region("late", Attributes.DISTRIBUTE);
    acc.put("k", "v");
    GroupPeer c1 = GroupPeer.open(GroupPeer.xml(tmp.getRoot(), "c1", PORT));
    GroupPeer c2 = null;
    try
    {
      c2 = GroupPeer.open(GroupPeer.xml(tmp.getRoot(), "c2", PORT));
      members(3);
      assertEquals("OK 3", c2.call("hosts"));
      assertEquals("OK null", c2.call("define late 1"));
      assertEquals("OK v", c2.call("get late k"));

      // kill ends the JVM without leaving the group, so A must notice that the member is gone.
      c1.kill();
      members(2);
      assertEquals("OK 2", c2.call("hosts"));
    }
    finally
    {
      // Also reached when an assertion fails before the kill above, so c1 never outlives the test.
      c1.kill();
      if (c2 != null)
        c2.close();
    }
    // With both children gone, A must be back to a group of one.
    members(1);
    acc.close();
  }

  /** A stopped member never replies, so the wait times out; its death ends the wait. */
  @Test
  public void lostReplyTimesOutAndALeavingMemberEndsTheWait() throws Exception
  {
    CacheAccess acc = region("lost", Attributes.DISTRIBUTE | Attributes.REPLY);
    acc.put("k", "v");
    GroupPeer c = GroupPeer.open(GroupPeer.xml(tmp.getRoot(), "c3", PORT));
    try
    {
      members(2);
      assertEquals("OK null", c.call("define lost 3"));
      assertEquals("OK v", c.call("get lost k"));

      // A stopped JVM stays in the group but never replies, so the wait below must time out.
      c.signal("STOP");
      acc.invalidate("k");
      long t0 = System.currentTimeMillis();
      try
      {
        acc.waitForResponse(1500);
        fail("no reply from a stopped member");
      }
      catch (TimeoutException e)
      {
        // Allows 100 ms below the 1500 ms timeout for timer granularity.
        assertTrue(System.currentTimeMillis() - t0 >= 1400);
      }

      // still waiting for it when it dies: the new view ends the wait
      final Exception[] failed = new Exception[1];
      // The exception is kept in an array so the test thread can check it after join.
      Thread waiter = new Thread(() ->
      {
        try
        {
          acc.waitForResponse(60000);
        }
        catch (Exception e)
        {
          failed[0] = e;
        }
      });
      waiter.start();
      // Gives the waiter time to block before the member is killed.
      Thread.sleep(500);
      assertTrue("waits for the stopped member", waiter.isAlive());
      c.kill();
      waiter.join(30000);
      assertFalse("still waiting", waiter.isAlive());
      // The wait must end normally, not with a timeout or any other exception.
      assertNull(failed[0]);
    }
    finally
    {
      // A stopped JVM cannot read "close", so it is killed instead.
      c.kill();
    }
    members(1);
    acc.close();
  }
}
