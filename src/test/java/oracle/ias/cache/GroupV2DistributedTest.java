package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

  private final List<GroupV2Support.Child> children = new ArrayList<>();

  @After
  public void tearDown() throws Exception
  {
    for (GroupV2Support.Child c : children)
      c.kill();
  }

  private GroupV2Support.Child node(String name, int port, boolean xml, String... flags)
    throws Exception
  {
    File d = GroupV2Support.dir(tmp.getRoot(), name);
    File config = xml ? GroupV2Support.xml(d, port) : GroupV2Support.properties(d, port);
    GroupV2Support.Child c = GroupV2Support.Child.node(d, config, flags);
    children.add(c);
    return c;
  }

  @Test
  public void membersSeeEachOther() throws Exception
  {
    GroupV2Support.Child a = node("a", 23101, true);
    GroupV2Support.Child b = node("b", 23101, false);
    assertEquals("2", a.await("hosts", "2", 10000));
    assertEquals("2", b.call("hosts"));
    String ida = a.call("id");
    String idb = b.call("id");
    assertTrue(ida, ida.startsWith("true "));
    assertTrue(idb, idb.startsWith("true "));
    assertNotEquals(ida, idb);
  }

  @Test
  public void netSearchFindsTheOtherMembersObject() throws Exception
  {
    GroupV2Support.Child a = node("a", 23102, false);
    GroupV2Support.Child b = node("b", 23102, false);
    assertEquals("ok", a.call("put k1 v1"));
    assertEquals("v1", b.call("get k1"));
    assertEquals("ok", b.call("put k2 v2"));
    assertEquals("v2", a.call("get k2"));
    assertEquals("ObjectNotFoundException", b.call("get none"));
  }

  @Test
  public void replaceInvalidateAndDestroyReachTheOtherMember() throws Exception
  {
    GroupV2Support.Child a = node("a", 23103, false, "reply");
    GroupV2Support.Child b = node("b", 23103, false, "reply");
    a.call("put k1 v1");
    a.call("put k2 v2");
    assertEquals("v1", b.call("get k1"));
    assertEquals("v2", b.call("get k2"));
    assertEquals("ok", a.call("replace k1 v1b"));
    assertEquals("ok", a.call("wait 10000"));
    assertEquals("v1b", b.call("get k1"));
    assertEquals("ok", a.call("invalidate k1"));
    assertEquals("ok", a.call("wait 10000"));
    assertEquals("ObjectNotFoundException", b.call("get k1"));
    assertEquals("ok", a.call("destroy k2"));
    assertEquals("ok", a.call("wait 10000"));
    assertEquals("ObjectNotFoundException", b.call("get k2"));
    b.call("put k3 v3");
    assertEquals("v3", a.call("get k3"));
    assertEquals("ok", a.call("invalidateall"));
    assertEquals("ObjectNotFoundException", b.await("get k3", "ObjectNotFoundException", 5000));
  }

  @Test
  public void ownershipOfASynchronizedObject() throws Exception
  {
    GroupV2Support.Child a = node("a", 23104, false);
    GroupV2Support.Child b = node("b", 23104, false);
    a.call("sync s");
    b.call("sync s");
    assertEquals("ok", a.call("own s 3000"));
    assertEquals("ok", a.call("put s v1"));
    assertEquals("NotOwnerException", b.call("replace s x"));
    assertEquals("TimeoutException", b.call("own s 3000"));
    // a get waits while the other member holds the object
    b.in.println("get s");
    assertNull(b.out.poll(500, TimeUnit.MILLISECONDS));
    assertEquals("ok", a.call("release s 3000"));
    assertEquals("> v1", b.expect("> ", 10000));
    assertEquals("ok", b.call("own s 3000"));
    assertEquals("ok", b.call("replace s v2"));
    assertEquals("ok", b.call("release s 3000"));
    assertEquals("v2", a.await("get s", "v2", 5000));
    assertEquals("NotOwnerException", a.call("replace s v3"));
  }

  @Test
  public void watchShellListsMembersAndObjects() throws Exception
  {
    GroupV2Support.Child a = node("a", 23105, false);
    GroupV2Support.Child b = node("b", 23105, false);
    a.call("put ka va");
    b.call("put kb vb");
    File d = GroupV2Support.dir(tmp.getRoot(), "watch");
    GroupV2Support.Child w = new GroupV2Support.Child(d, CacheWatchUtil.class.getName(),
      "-config=" + GroupV2Support.xml(d, 23105).getPath());
    children.add(w);
    w.in.println("lc");
    w.in.println("lo");
    w.in.println("quit");
    assertTrue(w.proc.waitFor(30, TimeUnit.SECONDS));
    w.reader.join(5000);
    int members = 0;
    int caches = 0;
    boolean inIndex = false;
    StringBuilder all = new StringBuilder();
    for (String l : w.out)
    {
      all.append(l).append('\n');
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
    assertEquals(all.toString(), 3, members);
    assertEquals(all.toString(), 3, caches);
    assertTrue(all.toString(), all.indexOf("[ka]") > 0 && all.indexOf("[kb]") > 0);
  }
}
