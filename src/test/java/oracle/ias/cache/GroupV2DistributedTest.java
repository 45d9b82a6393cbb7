/*
 * Runs each cache in a child JVM through GroupPeer, with the groupv2 provider named in an XML or
 * properties configuration, and drives it with one-line commands that answer "OK value" or "ERR
 * ExceptionName". node starts a peer, defines region r with DISTRIBUTE plus any extra flags, and
 * records the peer so tearDown kills it even after a failed assertion. Each test uses its own
 * discovery port (23101 to 23105), so the members of two tests never join one group.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Distributed mode over the groupv2 provider: two caches in child JVMs on
 * 127.0.0.1, the first of them serving as distributor.
 */
public class GroupV2DistributedTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final List<GroupPeer> peers = new ArrayList<>();

  @After
  public void tearDown() throws Exception
  {
    // kill ends each JVM at once whatever state it is in, so teardown cannot hang on a peer that
    // does not answer.
    for (GroupPeer p : peers)
      p.kill();
  }

  /** A groupv2 cache in a child JVM with the DISTRIBUTE region r (and the flags given). */
  private GroupPeer node(String name, int port, boolean xml, long flags) throws Exception
  {
    File config = xml ? GroupPeer.xml(tmp.getRoot(), name, port, GroupPeer.V2)
                      : GroupPeer.properties(tmp.getRoot(), name, port, GroupPeer.V2);
    GroupPeer p = GroupPeer.open(config);
    peers.add(p);
    // define leaves the answer value unset, so success reads "OK null"; with REPLY the flags are
    // DISTRIBUTE | REPLY.
    assertEquals("OK null", p.call("define r " + (Attributes.DISTRIBUTE | flags)));
    return p;
  }

  @Test
  public void membersSeeEachOther() throws Exception
  {
    GroupPeer a = node("a", 23101, true, 0);
    GroupPeer b = node("b", 23101, false, 0);
    // Joining takes time, so a is polled for up to 10 s; once a sees two members, b is checked
    // only once.
    assertEquals("OK 2", a.await("hosts", "OK 2", 10000));
    assertEquals("OK 2", b.call("hosts"));
    assertEquals("OK true", a.call("distributed"));
    assertEquals("OK true", b.call("distributed"));
    assertNotEquals(a.call("id"), b.call("id"));
  }

  @Test
  public void netSearchFindsTheOtherMembersObject() throws Exception
  {
    GroupPeer a = node("a", 23102, false, 0);
    GroupPeer b = node("b", 23102, false, 0);
    assertEquals("OK null", a.call("put r k1 v1"));
    assertEquals("OK v1", b.call("get r k1"));
    assertEquals("OK null", b.call("put r k2 v2"));
    assertEquals("OK v2", a.call("get r k2"));
    // A key held by neither member fails the net search with ObjectNotFoundException.
    assertEquals("ERR ObjectNotFoundException", b.call("get r none"));
  }

  @Test
  public void replaceInvalidateAndDestroyReachTheOtherMember() throws Exception
  {
    GroupPeer a = node("a", 23103, false, Attributes.REPLY);
    GroupPeer b = node("b", 23103, false, Attributes.REPLY);
    a.call("put r k1 v1");
    a.call("put r k2 v2");
    assertEquals("OK v1", b.call("get r k1"));
    assertEquals("OK v2", b.call("get r k2"));
    assertEquals("OK null", a.call("replace r k1 v1b"));
    // wait needs the REPLY flag on r, and it makes sure b has applied the change before b is
    // asked.
    assertEquals("OK null", a.call("wait r 10000"));
    assertEquals("OK v1b", b.call("get r k1"));
    assertEquals("OK null", a.call("invalidate r k1"));
    assertEquals("OK null", a.call("wait r 10000"));
    assertEquals("ERR ObjectNotFoundException", b.call("get r k1"));
    assertEquals("OK null", a.call("destroy r k2"));
    assertEquals("OK null", a.call("wait r 10000"));
    assertEquals("ERR ObjectNotFoundException", b.call("get r k2"));
    b.call("put r k3 v3");
    assertEquals("OK v3", a.call("get r k3"));
    assertEquals("OK null", a.call("invalidateall"));
    // invalidateall is not followed by a wait, so b is polled for up to 5 s.
    assertEquals("ERR ObjectNotFoundException",
                 b.await("get r k3", "ERR ObjectNotFoundException", 5000));
  }

  @Test
  public void ownershipOfASynchronizedObject() throws Exception
  {
    GroupPeer a = node("a", 23104, false, 0);
    GroupPeer b = node("b", 23104, false, 0);
    // Each member must define s as SYNCHRONIZE before ownership calls on it work.
    a.call("sync r s");
    b.call("sync r s");
    assertEquals("OK s", a.call("own r s 3000"));
    assertEquals("OK null", a.call("put r s v1"));
    assertEquals("ERR NotOwnerException", b.call("replace r s x"));
    // b gives up after its 3000 ms because a still holds s.
    assertEquals("ERR TimeoutException", b.call("own r s 3000"));
    // a get waits while the other member holds the object
    b.send("get r s");
    try
    {
      // answer(1) throws IllegalStateException when nothing arrives within 1 s, which is the
      // expected outcome; any answer makes the test fail.
      fail("answered while the object is held: " + b.answer(1));
    }
    catch (IllegalStateException e)
    {
    }
    assertEquals("OK null", a.call("release r s 3000"));
    // Once a releases s, b's pending get answers with a's value.
    assertEquals("OK v1", b.answer(10));
    assertEquals("OK s", b.call("own r s 3000"));
    assertEquals("OK null", b.call("replace r s v2"));
    assertEquals("OK null", b.call("release r s 3000"));
    assertEquals("OK v2", a.await("get r s", "OK v2", 5000));
    // b took ownership and then released it, so a no longer owns s.
    assertEquals("ERR NotOwnerException", a.call("replace r s v3"));
  }

  @Test
  public void watchShellListsMembersAndObjects() throws Exception
  {
    GroupPeer a = node("a", 23105, false, 0);
    GroupPeer b = node("b", 23105, false, 0);
    a.call("put r ka va");
    b.call("put r kb vb");
    File config = GroupPeer.xml(tmp.getRoot(), "watch", 23105, GroupPeer.V2);
    // The watch utility joins the same group as a third member; run sends the commands lc, lo and
    // quit, closes its input and returns everything it printed.
    String all = new GroupPeer(CacheWatchUtil.class.getName(), "-config=" + config)
      .run("lc\nlo\nquit\n", 30);
    int members = 0;
    int caches = 0;
    boolean inIndex = false;
    for (String l : all.split("\n"))
    {
      // A line ending in "Member Index:" opens a block, each following line that starts with "#"
      // counts as one member, and any other line closes the block.
      if (l.endsWith("Member Index:"))
        inIndex = true;
      else if (inIndex && l.startsWith("#"))
        members++;
      else
        inIndex = false;
      if (l.startsWith("Cache ") && l.contains(" at "))
        caches++;
    }
    // the two caches and the watcher itself
    assertEquals(all, 3, members);
    // Each line of the form "Cache ... at ..." counts as one cache.
    assertEquals(all, 3, caches);
    // indexOf must be greater than 0, so a key printed at the very start of the output would not
    // count.
    assertTrue(all, all.indexOf("[ka]") > 0 && all.indexOf("[kb]") > 0);
  }
}
