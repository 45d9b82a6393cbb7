package oracle.ias.cache;

import static org.junit.Assert.*;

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

  /**
   * Every peer opened by node is killed after each test, even if an assertion fails first, so no
   * child JVM outlives the test.
   */
  private final List<GroupPeer> peers = new ArrayList<>();

  @After
  public void tearDown() throws Exception
  {
    for (GroupPeer p : peers)
      p.kill();
  }

  /** A groupv2 cache in a child JVM with the DISTRIBUTE region r. */
  private GroupPeer node(String name, int port) throws Exception
  {
    // Every test uses its own port, so members of different tests never meet; peers of the same
    // test join through it.
    GroupPeer p = GroupPeer.open(GroupPeer.properties(tmp.getRoot(), name, port, GroupPeer.V2));
    peers.add(p);
    assertEquals("OK null", p.call("define r " + Attributes.DISTRIBUTE));
    return p;
  }

  @Test
  public void membersThatLeaveOrDieAreDropped() throws Exception
  {
    // All three share one port and so join one group.
    GroupPeer a = node("a", 23111);
    GroupPeer b = node("b", 23111);
    GroupPeer c = node("c", 23111);
    assertEquals("OK 3", a.await("hosts", "OK 3", 10000));
    // One member leaves with close and one dies with kill; both must drop out of every remaining
    // member's count.
    b.close();
    assertEquals("OK 2", a.await("hosts", "OK 2", 10000));
    assertEquals("OK 2", c.call("hosts"));
    c.kill();
    assertEquals("OK 1", a.await("hosts", "OK 1", 10000));
    a.call("put r k v");
    assertEquals("OK v", a.call("get r k"));
  }

  @Test
  public void aMemberTakesOverWhenTheDistributorLeaves() throws Exception
  {
    // b opens first and is the member that leaves later.
    GroupPeer b = node("b", 23112);
    GroupPeer a = node("a", 23112);
    assertEquals("OK 2", a.await("hosts", "OK 2", 10000));
    b.call("put r kb vb");
    assertEquals("OK vb", a.call("get r kb"));
    b.close();
    // The time the distributor left; the sleep below counts the init retry delay from here.
    long gone = System.currentTimeMillis();
    assertEquals("OK 1", a.await("hosts", "OK 1", 10000));
    // The put must still succeed with a single member left.
    assertEquals("OK null", a.call("put r ka va"));
    // a new member joins through the address the remaining member now serves
    GroupPeer c = node("c", 23112);
    assertEquals("OK 2", c.await("hosts", "OK 2", 10000));
    // the remaining member registers with the distributor it started after the init retry
    // delay; a message sent to it before then is not delivered
    Thread.sleep(Math.max(0, gone + Configuration.MAX_INIT_RETRY_DELAY + 1000
                             - System.currentTimeMillis()));
    assertEquals("OK va", c.call("get r ka"));
    assertEquals("OK vb", c.call("get r kb"));
    c.call("put r kc vc");
    // A put on the joining member must reach the remaining one too.
    assertEquals("OK vc", a.call("get r kc"));
    assertEquals("OK 2", a.call("hosts"));
  }

  @Test
  public void aMemberJoinsARunningGroup() throws Exception
  {
    GroupPeer a = node("a", 23113);
    GroupPeer b = node("b", 23113);
    // The objects are put before c joins, so c must be given them when it joins.
    a.call("put r ka va");
    b.call("put r kb vb");
    GroupPeer c = node("c", 23113);
    assertEquals("OK 3", c.await("hosts", "OK 3", 10000));
    assertEquals("OK 3", a.await("hosts", "OK 3", 10000));
    assertEquals("OK 3", b.call("hosts"));
    assertEquals("OK va", c.call("get r ka"));
    assertEquals("OK vb", c.call("get r kb"));
    c.call("put r kc vc");
    assertEquals("OK vc", b.call("get r kc"));
  }
}
