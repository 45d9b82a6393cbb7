package oracle.ias.cache;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two caches on 127.0.0.1 over the group provider: this JVM (XML
 * configuration) and a child JVM (properties with discoveryAddress).
 */
public class GroupDistributedTest
{
  /**
   * Discovery port; the data ports are PORT+10..PORT+39, kept apart from the other group test
   * classes' ports.
   */
  static final int PORT = 22101;

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static GroupPeer b;

  @BeforeClass
  public static void open() throws Exception
  {
    // A uses an XML configuration and B a properties one, so both ways of joining a group are
    // exercised.
    Cache.open(GroupPeer.xml(tmp.getRoot(), "a", PORT).getPath());
    b = GroupPeer.open(GroupPeer.properties(tmp.getRoot(), "b", PORT));
  }

  @AfterClass
  public static void close() throws Exception
  {
    // b is null when starting the child JVM failed in open.
    if (b != null)
      b.close();
    Cache.close();
  }

  static CacheAccess region(String name, long flags) throws Exception
  {
    Attributes a = new Attributes();
    a.setFlags(flags);
    CacheAccess.defineRegion(name, a);
    // B defines the region with the same flags; "OK null" means the command succeeded and returned
    // no value.
    assertEquals("OK null", b.call("define " + name + " " + flags));
    return CacheAccess.getAccess(name);
  }

  /** Asks B until it gives the expected answer, for at most 10 seconds. */
  static void until(String command, String expected) throws Exception
  {
    assertEquals(command, expected, b.await(command, expected, 10000));
  }

  /** Membership: each cache sees both, with different ids. */
  @Test
  public void bothCachesSeeAGroupOfTwo() throws Exception
  {
    assertTrue(Cache.isDistributed());
    assertEquals(2, Cache.getActiveHostInfo().length);
    assertEquals("OK 2", b.call("hosts"));
    // The two caches must have different ids.
    assertNotEquals("OK " + Cache.getCacheId(), b.call("id"));
  }

  /** B's get finds A's object over the net; A's replace, invalidate and destroy reach B. */
  @Test
  public void netSearchReplaceInvalidateDestroyReachB() throws Exception
  {
    CacheAccess acc = region("net", Attributes.DISTRIBUTE);
    acc.put("k", "v1");
    // B holds no copy before its get; the get finds A's object over the net and keeps a copy, so
    // present turns true.
    assertEquals("OK false", b.call("present net k"));
    assertEquals("OK v1", b.call("get net k"));
    assertEquals("OK true", b.call("present net k"));
    acc.replace("k", "v2");
    // Without REPLY the change reaches B some time later, so B is polled for up to 10 s.
    until("get net k", "OK v2");
    acc.invalidate("k");
    until("present net k", "OK false");

    acc.put("d", "x");
    assertEquals("OK x", b.call("get net d"));
    acc.destroy("d");
    until("present net d", "OK false");
    acc.close();
  }

  /** With REPLY, waitForResponse returns once B has applied the change. */
  @Test
  public void waitForResponseReturnsAfterBAnswered() throws Exception
  {
    CacheAccess acc = region("reply", Attributes.DISTRIBUTE | Attributes.REPLY);
    acc.put("k", "v1");
    assertEquals("OK v1", b.call("get reply k"));
    acc.replace("k", "v2");
    // After waitForResponse a single call must already see the change, with no polling.
    acc.waitForResponse(10000);
    assertEquals("OK v2", b.call("get reply k"));
    acc.invalidate("k");
    acc.waitForResponse(10000);
    assertEquals("OK false", b.call("present reply k"));
    acc.close();
  }

  /** Cache.invalidate() in A invalidates B's copies too. */
  @Test
  public void globalInvalidateReachesB() throws Exception
  {
    CacheAccess acc = region("all", Attributes.DISTRIBUTE);
    acc.put("k", "v");
    assertEquals("OK v", b.call("get all k"));
    Cache.invalidate();
    assertFalse(acc.isPresent("k"));
    until("present all k", "OK false");
    acc.close();
  }

  /** Only the owner of a SYNCHRONIZE object may update it; B gets it after A releases it. */
  @Test
  public void ownershipOfASynchronizedObject() throws Exception
  {
    CacheAccess acc = region("lock", Attributes.DISTRIBUTE);
    Attributes s = new Attributes();
    s.setFlags(Attributes.DISTRIBUTE | Attributes.SYNCHRONIZE);
    acc.defineObject("o", s);
    // B defines the same SYNCHRONIZE object so that it can ask for ownership.
    assertEquals("OK null", b.call("sync lock o"));
    try
    {
      acc.put("o", "a");
      fail("update without ownership");
    }
    catch (NotOwnerException e)
    {
    }
    // getOwnership returns the object's name once A holds it.
    assertEquals("o", acc.getOwnership("o", 3000));
    acc.put("o", "a");
    // B waits at least 3 seconds, then gives up while A holds it
    assertEquals("ERR TimeoutException", b.call("own lock o 1000"));
    assertEquals("ERR NotOwnerException", b.call("put lock o b"));
    acc.releaseOwnership("o", 3000);
    // After A's release, B can take ownership.
    assertEquals("OK o", b.call("own lock o 3000"));
    assertEquals("OK null", b.call("replace lock o b"));
    try
    {
      // A gave up ownership on release, so its replace must fail.
      acc.replace("o", "c");
      fail("A no longer owns it");
    }
    catch (NotOwnerException e)
    {
    }
    assertEquals("OK null", b.call("release lock o 3000"));
    acc.close();
  }
}
