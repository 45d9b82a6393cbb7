package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CacheWatchUtil shell ("cache.jar watch") in a child JVM, joined to a
 * group of this cache and a second one in another child JVM.
 */
public class GroupWatchTest
{
  /**
   * The same port for this cache, B and every watcher, so all of them join one group.
   */
  static final int PORT = 22301;

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static GroupPeer b;

  @BeforeClass
  public static void open() throws Exception
  {
    // This JVM's cache is member "a" of the group.
    Cache.open(GroupPeer.xml(tmp.getRoot(), "a", PORT).getPath());
    b = GroupPeer.open(GroupPeer.xml(tmp.getRoot(), "b", PORT));
  }

  @AfterClass
  public static void close() throws Exception
  {
    // b stays null if opening it failed, and close must still shut this JVM's cache.
    if (b != null)
      b.close();
    Cache.close();
  }

  /** Defines the region here and in B, with an object in each. */
  static CacheAccess region(String name) throws Exception
  {
    Attributes attr = new Attributes();
    attr.setFlags(Attributes.DISTRIBUTE);
    CacheAccess.defineRegion(name, attr);
    CacheAccess acc = CacheAccess.getAccess(name);
    acc.put("k1", "v1");
    acc.put("k2", "v2");
    assertEquals("OK null", b.call("define " + name + " 1"));
    assertEquals("OK null", b.call("put " + name + " j1 x"));
    return acc;
  }

  /** Runs the shell with the typed lines and returns all it printed. */
  static String watch(String lines) throws Exception
  {
    File config = GroupPeer.xml(tmp.getRoot(), "watch", PORT);
    return new GroupPeer("oracle.ias.cache.CacheUtil", "watch", "-config=" + config)
      .run(lines, 60);
  }

  /**
   * Overlapping matches count because the search resumes one past the last match: "aa" in "aaa"
   * gives 2.
   */
  static int count(String s, String part)
  {
    int n = 0;
    for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1))
      n++;
    return n;
  }

  /** lc, lo region= sort=, get config, set, dump, groupdump, help and an unknown command. */
  @Test
  public void shellListsMembersObjectsAndConfig() throws Exception
  {
    region("w");
    String out = watch("lc\nlo region=w sort=1\nget config\nset severity=3\n"
                       + "set timeout=5000\ndump\ngroupdump\nhelp\nfoo\nquit\n");
    // lc: this cache, B and the watcher
    assertEquals(out, 3, count(out, "\t[127.0.0.1:"));
    // lo: the objects of each member; this cache's sorted by name
    assertEquals(out, 3, count(out, " REGION   OBJNAME"));
    // The cache's internal region is not listed among the objects.
    assertFalse(out, out.contains("oracle_java_cache_service"));
    assertTrue(out, out.contains("[w]\t[j1]"));
    // Cut out this cache's part of the listing, from its header to the first blank line after its
    // dashes.
    String mine = out.substring(out.indexOf("Cache " + Cache.getCacheId() + " at 127.0.0.1"));
    mine = mine.substring(0, mine.indexOf("\n\n", mine.indexOf("-----")));
    int k1 = mine.indexOf("[w]\t[k1]"), k2 = mine.indexOf("[w]\t[k2]");
    // With sort=1 the names come in order: k1, k2, then the region's own entry w. k1 > 0 also
    // proves k1 was found.
    assertTrue(out, k1 > 0 && k1 < k2 && k2 < mine.indexOf("[w]\t[w]"));
    // get config: each member's attributes
    assertEquals(out, 3, count(out, "distribute = true"));
    assertTrue(out, out.contains("a.log") && out.contains("b.log")
               && out.contains("watch.log"));
    assertEquals(out, 2, count(out, "set logger severity, old="));
    assertTrue(out, out.contains("new=3"));
    assertTrue(out, out.contains("Set network timeout to 5000 msec."));
    assertEquals(out, 2, count(out, ", dump finished."));
    assertEquals(out, 2, count(out, "group dump finished."));
    assertTrue(out, out.contains(" quit or exit: quit"));
    assertTrue(out, out.contains("unknown command: foo"));
  }

  /** invalidate and destroy reach every member. */
  @Test
  public void shellInvalidatesThenDestroysTheGroup() throws Exception
  {
    CacheAccess acc = region("gone");
    String out = watch("invalidate\nquit\n");
    assertTrue(out, out.contains(" invalidate finished."));
    // The shell's invalidate reached this cache before quit; B is polled because it may hear of it
    // later.
    assertFalse(acc.isPresent("k1"));
    assertEquals("OK false", b.await("present gone j1", "OK false", 10000));

    out = watch("destroy\nquit\n");
    assertTrue(out, out.contains(" destroy finished."));
    try
    {
      CacheAccess.getAccess("gone", true);
      fail("region destroyed");
    }
    catch (RegionNotFoundException e)
    {
    }
    // B can define the region again once it is gone there too
    assertEquals("OK null", b.await("define gone 1", "OK null", 10000));
  }
}
