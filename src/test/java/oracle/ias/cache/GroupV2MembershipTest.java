package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.ias.cache.groupv2.Configuration;

/**
 * The membership rules of the groupv2 provider: members leaving, the
 * distributor going away, and a member joining a running group.
 */
public class GroupV2MembershipTest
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

  private GroupV2Support.Child node(String name, int port) throws Exception
  {
    File d = GroupV2Support.dir(tmp.getRoot(), name);
    GroupV2Support.Child c = GroupV2Support.Child.node(d, GroupV2Support.properties(d, port));
    children.add(c);
    return c;
  }

  @Test
  public void membersThatLeaveOrDieAreDropped() throws Exception
  {
    GroupV2Support.Child a = node("a", 23111);
    GroupV2Support.Child b = node("b", 23111);
    GroupV2Support.Child c = node("c", 23111);
    assertEquals("3", a.await("hosts", "3", 10000));
    b.exit();
    assertEquals("2", a.await("hosts", "2", 10000));
    assertEquals("2", c.call("hosts"));
    c.kill();
    assertEquals("1", a.await("hosts", "1", 10000));
    a.call("put k v");
    assertEquals("v", a.call("get k"));
  }

  @Test
  public void aMemberTakesOverWhenTheDistributorLeaves() throws Exception
  {
    GroupV2Support.Child b = node("b", 23112);
    GroupV2Support.Child a = node("a", 23112);
    assertEquals("2", a.await("hosts", "2", 10000));
    b.call("put kb vb");
    assertEquals("vb", a.call("get kb"));
    b.exit();
    long gone = System.currentTimeMillis();
    assertEquals("1", a.await("hosts", "1", 10000));
    assertEquals("ok", a.call("put ka va"));
    // a new member joins through the address the remaining member now serves
    GroupV2Support.Child c = node("c", 23112);
    assertEquals("2", c.await("hosts", "2", 10000));
    // the remaining member registers with the distributor it started after the init retry
    // delay; a message sent to it before then is not delivered
    Thread.sleep(Math.max(0, gone + Configuration.MAX_INIT_RETRY_DELAY + 1000
                             - System.currentTimeMillis()));
    assertEquals("va", c.call("get ka"));
    assertEquals("vb", c.call("get kb"));
    c.call("put kc vc");
    assertEquals("vc", a.call("get kc"));
    assertEquals("2", a.call("hosts"));
  }

  @Test
  public void aMemberJoinsARunningGroup() throws Exception
  {
    GroupV2Support.Child a = node("a", 23113);
    GroupV2Support.Child b = node("b", 23113);
    a.call("put ka va");
    b.call("put kb vb");
    GroupV2Support.Child c = node("c", 23113);
    assertEquals("3", c.await("hosts", "3", 10000));
    assertEquals("3", a.await("hosts", "3", 10000));
    assertEquals("3", b.call("hosts"));
    assertEquals("va", c.call("get ka"));
    assertEquals("vb", c.call("get kb"));
    c.call("put kc vc");
    assertEquals("vc", b.call("get kc"));
  }
}
