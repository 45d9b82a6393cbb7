package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the Disk tests: caches with a disk path in a temp folder,
 * distributed ones on 127.0.0.1 at ports of the disk range; and child JVMs,
 * for the Local and Log tests too.
 */
class DiskSupport
{
  /** Internal versions selecting DiskCacheV1013 and DiskCacheVBASE. */
  static final int V1013 = 101300;
  static final int VBASE = 100000;

  /** Attributes of a local cache keeping its disk files and log under dir. */
  static CacheAttributes attributes(File dir, int internalVersion) throws Exception
  {
    CacheAttributes ca = new CacheAttributes();
    ca.setDiskPath(dir.getPath());
    ca.setLogFileName(new File(dir, "cache.log").getPath());
    // Set directly; this selects the disk format.
    ca.internalVersion = internalVersion;
    return ca;
  }

  /**
   * Opens a one-node distributed cache: discovery on 127.0.0.1:port, its
   * own listener on the next four ports.
   */
  static void openDistributed(File dir, int internalVersion, int port) throws Exception
  {
    CacheAttributes ca = attributes(dir, internalVersion);
    ca.setDistribute(true);
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    // Leaves the test's own port as the only discovery address.
    ca.removeCacheAddr(lo, 12345); // the default discovery address
    ca.addCacheAddr(lo, port, true, true);
    ca.setLocalAddress("127.0.0.1");
    // Listener ports run from port+1 to port+4. For example, 21050 gives 21051 to 21054, so tests
    // 5 ports apart don't overlap.
    ca.setLowerPortBoundry(port + 1);
    ca.setUpperPortBoundry(port + 4);
    Cache.init(ca);
  }

  /** Defines region r with the flags and returns its access. */
  static CacheAccess region(long flags) throws Exception
  {
    Attributes attr = new Attributes();
    attr.setFlags(flags);
    CacheAccess.defineRegion("r", attr);
    return CacheAccess.getAccess("r");
  }

  /** The first file or directory under root whose name matches regex, or null. */
  static File find(File root, String regex)
  {
    // Null for a plain file or an unreadable directory, which ends the recursion there.
    File[] list = root.listFiles();
    if (list == null)
    {
      return null;
    }
    // Depth first, in the order listFiles() returns, which is not sorted; the first match wins.
    for (File f : list)
    {
      // The whole name must match the regex.
      if (f.getName().matches(regex))
      {
        return f;
      }
      File found = find(f, regex);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  /** A condition on the open cache. */
  interface Check
  {
    boolean ok() throws Exception;
  }

  /** Waits up to ms for the condition. */
  static boolean waitFor(long ms, Check cond) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    while (!cond.ok())
    {
      // False only after the condition has failed past the deadline; it polls every 50 ms.
      if (System.currentTimeMillis() > end)
      {
        return false;
      }
      Thread.sleep(50);
    }
    return true;
  }

  /** Starts a main of this class path in a child JVM working in dir, output to out. */
  static Process start(File dir, File out, String... args) throws Exception
  {
    String[] cmd = new String[args.length + 3];
    // The same Java and class path as the tests, so the child can run any test-side main.
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    System.arraycopy(args, 0, cmd, 3, args.length);
    // Standard error goes into the same output file.
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
      .redirectOutput(out).start();
  }

  /** Runs a main in a child JVM and returns its output; it must end well. */
  static String run(File dir, String... args) throws Exception
  {
    File out = File.createTempFile("run", ".out", dir);
    Process p = start(dir, out, args);
    assertTrue("child JVM ended", p.waitFor(30, TimeUnit.SECONDS));
    String text = new String(Files.readAllBytes(out.toPath()));
    // On a nonzero exit the child's output is the failure message.
    assertEquals(text, 0, p.exitValue());
    return text;
  }
}
