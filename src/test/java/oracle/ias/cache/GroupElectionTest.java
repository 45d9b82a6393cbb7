package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two caches on one IP address, each with its own node listener, that start
 * at the same moment without multicast: the election must end in one group.
 */
public class GroupElectionTest
{
  static final int PORT = 22401;

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /** A configuration naming both node listeners, the given one as this cache's own. */
  static File config(String name, int own) throws Exception
  {
    File f = new File(tmp.getRoot(), name + ".xml");
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<cache-configuration>\n"
      + "  <logging><location>" + new File(tmp.getRoot(), name + ".log") + "</location></logging>\n"
      + "  <communication>\n    <isDistributed>true</isDistributed>\n"
      + "    <localAddress>127.0.0.1</localAddress>\n");
    // Both configurations list both node listeners; only the one equal to own is marked original,
    // so each cache has its own listener.
    for (int p = PORT; p <= PORT + 1; p++)
      sb.append("    <discoverer ip=\"127.0.0.1\" discovery-port=\"" + p
                + "\" original=\"" + (p == own) + "\"/>\n");
    // Both caches share the data port range PORT+10..PORT+39.
    sb.append("    <port lower=\"" + (PORT + 10) + "\" upper=\"" + (PORT + 39) + "\"/>\n"
              + "  </communication>\n</cache-configuration>\n");
    GroupPeer.write(f, sb.toString());
    return f;
  }

  @Test
  public void simultaneousElectionOnOneAddressGivesOneGroup() throws Exception
  {
    // The array form of open starts both JVMs before waiting for either, so the two elections run
    // at the same moment.
    GroupPeer[] p = GroupPeer.open(new File[] {config("a", PORT), config("b", PORT + 1)});
    try
    {
      // Polls for up to 10 s until the group of two has formed; after that one call to the other
      // cache must agree.
      assertEquals("OK 2", p[0].await("hosts", "OK 2", 10000));
      assertEquals("OK 2", p[1].call("hosts"));
      assertNotEquals(p[0].call("id"), p[1].call("id"));
    }
    finally
    {
      p[0].close();
      p[1].close();
    }
  }
}
