package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSL between caches: CacheUtil sslconfig writes the SSL configuration file,
 * and caches with useSSL exchange objects over SSL on both providers. The
 * caches run in child JVMs, which name an SSL provider class that exists on
 * JDK 17. Ports: 24101-24159 on 127.0.0.1.
 */
public class SslTest
{
  static final String GROUP = "oracle.ias.cache.group.GrpCommunication";
  static final String GROUPV2 = "oracle.ias.cache.groupv2.GrpCommunication";
  /**
   * Serves both as the keystore password and as the key password. Configurations written with
   * "wrongpw" therefore cannot open the keystore.
   */
  static final String PASSWORD = "secret1";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Maps each child Process to the file its output goes to, which output() reads.
   */
  private HashMap outs = new HashMap();

  @Test
  public void sslconfigWritesTheFile() throws Exception
  {
    File ks = keystore();
    File xml = xml("c", GROUP, true, "ssl.cfg", 24101);
    String out = cacheUtil("sslconfig", xml.getPath(), ks.getPath(), PASSWORD);
    // On success sslconfig prints nothing.
    assertEquals("", out);

    String file = new File(tmp.getRoot(), "ssl.cfg").getPath();
    // With true the password comes back decoded; with false it comes back in the form stored in
    // the file.
    HashMap map = SSLConfigurator.list(file, true);
    assertEquals(ks.getPath(), map.get(SSLConfigurator.KEYSTORE));
    assertEquals(PASSWORD, map.get(SSLConfigurator.PASSWORD));
    // the file keeps the password only in its encoded form
    assertFalse(PASSWORD.equals(
      SSLConfigurator.list(file, false).get(SSLConfigurator.PASSWORD)));

    // Without sslConfigFile in the XML, sslconfig only reports that no file was named.
    xml = xml("n", GROUP, true, null, 24101);
    out = cacheUtil("sslconfig", xml.getPath(), ks.getPath(), PASSWORD);
    assertTrue(out, out.contains("No SSL Configuration File Specified"));

    File bad = tmp.newFile("bad.cfg");
    // Bytes that do not form a configuration the reader accepts must give EXP_INVALID_SSLCONF.
    Files.write(bad.toPath(), new byte[] { 0, 0, 0, 6, 'k', 's', 0x7f, 0 });
    try
    {
      SSLConfigurator.list(bad.getPath(), true);
      fail();
    }
    catch (CacheException e)
    {
      assertEquals(CacheInternal.EXP_INVALID_SSLCONF, e.getMessage());
    }
  }

  @Test
  public void groupExchangesOverSsl() throws Exception
  {
    exchange(GROUP, 24101, false);
  }

  @Test
  public void groupv2ExchangesOverSsl() throws Exception
  {
    // Group uses ports 24101-24119. Groupv2 uses 24121-24139, and its node D uses up to 24149. The
    // ranges are kept apart so a child left over from one exchange cannot join the other.
    exchange(GROUPV2, 24121, true);
  }

  @Test
  public void groupRejectsBadSslConfig() throws Exception
  {
    File ks = keystore();
    File wrong = xml("w", GROUP, true, "wrong.cfg", 24141);
    cacheUtil("sslconfig", wrong.getPath(), ks.getPath(), "wrongpw");
    File missing = xml("m", GROUP, true, "missing.cfg", 24141);
    File corrupt = xml("x", GROUP, true, "corrupt.cfg", 24141);
    Files.write(new File(tmp.getRoot(), "corrupt.cfg").toPath(),
      new byte[] { 0, 0, 0, 2, 'k', 's', 0x7f, 0, 0, 0 });

    // A wrong password, a missing file and a corrupt file must each make Cache.open fail with the
    // same message.
    Process[] p = { node(wrong, "get"), node(missing, "get"),
                    node(corrupt, "get") };
    for (int i = 0; i < p.length; i++)
    {
      String out = output(p[i], 30);
      assertTrue(out, out.contains("FAIL oracle.ias.cache.NetworkException")
        && out.contains("Invalid SSL Configuration information"));
    }
  }

  /**
   * A puts an object; B, with SSL, finds it over the net; C, without SSL,
   * cannot join them; on groupv2 D, with a wrong password, cannot start.
   */
  private void exchange(String provider, int port, boolean v2)
    throws Exception
  {
    File ks = keystore();
    // a and b share the ssl.cfg written once below, while c runs without SSL.
    File a = xml("a", provider, true, "ssl.cfg", port);
    cacheUtil("sslconfig", a.getPath(), ks.getPath(), PASSWORD);
    File b = xml("b", provider, true, "ssl.cfg", port);
    File c = xml("c", provider, false, null, port);
    File stop = new File(tmp.getRoot(), "stop");

    Process pa = node(a, "put", stop.getPath());
    try
    {
      // The getters start only after A has printed PUT, so they can only find the object over the
      // network.
      String line = waitFor(new File(a.getPath() + ".out"), "PUT", 30);
      assertTrue(line, line.contains("PUT"));
      Process pc = node(c, "get");
      Process pb = node(b, "get");
      Process pd = null;
      if (v2)
      {
        // D uses discovery port port+10 and ports port+19 to port+28. Its configuration holds
        // "wrongpw", so it must give up at the retry limit.
        File d = xml("d", provider, true, "wrong.cfg", port + 10);
        cacheUtil("sslconfig", d.getPath(), ks.getPath(), "wrongpw");
        pd = node(d, "get");
      }
      String outB = output(pb, 30);
      // "hosts 2" means B sees itself and A.
      assertTrue(outB, outB.contains("GOT v") && outB.contains("hosts 2"));
      String outC = output(pc, 40);
      // C either fails to open or polls until its time runs out with MISS, but it must never get
      // the value.
      assertTrue(outC, outC.contains("FAIL") || outC.contains("MISS"));
      assertFalse(outC, outC.contains("GOT"));
      if (pd != null)
      {
        String outD = output(pd, 40);
        assertTrue(outD, outD.contains("FAIL oracle.ias.cache.NetworkException")
          && outD.contains("initialization retry limit"));
      }
    }
    finally
    {
      // The stop file is created in finally so A ends even when an assertion fails. output() then
      // waits up to 20 s and kills A after that.
      stop.createNewFile();
      output(pa, 20);
    }
  }

  /**
   * Runs a cache in a child JVM: put mode puts "k" and stays until the stop
   * file exists; get mode gets "k" through the net.
   */
  public static void main(String[] args) throws Exception
  {
    // A 15 s budget: get mode polls for that long, and put mode adds 45 s to wait up to 60 s for
    // the stop file.
    long end = System.currentTimeMillis() + 15000;
    try
    {
      Cache.open(args[0]);
    }
    catch (Exception e)
    {
      System.out.println("FAIL " + e);
      // The FAIL line is what the tests look for, and exit 1 keeps the code below from running
      // without a cache.
      System.exit(1);
    }
    Attributes attr = new Attributes();
    // DISTRIBUTE lets the region and its object be found from the other caches.
    attr.setFlags(Attributes.DISTRIBUTE);
    CacheAccess.defineRegion("r", attr);
    CacheAccess acc = CacheAccess.getAccess("r");
    if (args[1].equals("put"))
    {
      acc.put("k", "v");
      System.out.println("PUT");
      end += 45000;
      while (!new File(args[2]).exists() && System.currentTimeMillis() < end)
      {
        Thread.sleep(200);
      }
    }
    else
    {
      String got = "MISS";
      while (System.currentTimeMillis() < end)
      {
        try
        {
          got = "GOT " + acc.get("k");
          break;
        }
        catch (ObjectNotFoundException e)
        {
          Thread.sleep(500);
        }
      }
      System.out.println(got);
      System.out.println("hosts " + Cache.getActiveHostInfo().length);
    }
    acc.close();
    Cache.close();
    // Ends the child even if other threads are still running.
    System.exit(0);
  }

  /** Starts main in a child JVM, its output going to the XML's name + .out. */
  private Process node(File xml, String... args) throws Exception
  {
    List cmd = new ArrayList();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    // the provider class the code names by default is not in JDK 17
    cmd.add("--add-exports");
    cmd.add("java.base/sun.security.ssl=ALL-UNNAMED");
    // Names the JDK's own provider, which the child can reach only because of the export above.
    cmd.add("-Doracle.ias.cache.ssl.provider=sun.security.ssl.SunJSSE");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(SslTest.class.getName());
    cmd.add(xml.getPath());
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.directory(tmp.getRoot());
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File(xml.getPath() + ".out"));
    Process p = pb.start();
    // Closing the child's input makes any read from it see end of input instead of waiting.
    p.getOutputStream().close();
    outs.put(p, new File(xml.getPath() + ".out"));
    return p;
  }

  /** Waits for a child to end (killing it after seconds) and gives its output. */
  private String output(Process p, int seconds) throws Exception
  {
    if (!p.waitFor(seconds, TimeUnit.SECONDS))
    {
      p.destroyForcibly().waitFor();
    }
    // The file is read even for a killed child, so a timeout shows up as missing text in the
    // caller's assertion.
    return new String(Files.readAllBytes(((File) outs.get(p)).toPath()));
  }

  /** Waits until the file holds text, for at most seconds; gives its content. */
  private String waitFor(File f, String text, int seconds) throws Exception
  {
    // 1000L keeps the product a long.
    long end = System.currentTimeMillis() + seconds * 1000L;
    String s = "";
    // If text never appears, the last content read is returned, and the caller's assertion shows
    // it.
    while (!s.contains(text) && System.currentTimeMillis() < end)
    {
      Thread.sleep(200);
      s = new String(Files.readAllBytes(f.toPath()));
    }
    return s;
  }

  /** Runs CacheUtil in a child JVM, as java -jar cache.jar does; gives its output. */
  private String cacheUtil(String... args) throws Exception
  {
    List cmd = new ArrayList();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(CacheUtil.class.getName());
    cmd.addAll(Arrays.asList(args));
    File out = tmp.newFile();
    Process p = new ProcessBuilder(cmd).directory(tmp.getRoot())
      .redirectErrorStream(true).redirectOutput(out).start();
    outs.put(p, out);
    return output(p, 30);
  }

  /** Makes a keystore with the JDK's keytool. */
  private File keystore() throws Exception
  {
    File ks = new File(tmp.getRoot(), "ks.jks");
    // Made once per test folder and reused by later calls in the same test.
    if (!ks.exists())
    {
      Process p = new ProcessBuilder(System.getProperty("java.home")
        + "/bin/keytool", "-genkeypair", "-alias", "cache", "-keyalg", "RSA",
        "-dname", "CN=cache", "-validity", "30", "-storetype", "JKS",
        "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass",
        PASSWORD).redirectErrorStream(true)
        .redirectOutput(new File(tmp.getRoot(), "keytool.out")).start();
      assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      // A nonzero exit means keytool failed, and its messages are in keytool.out.
      assertEquals(0, p.exitValue());
    }
    return ks;
  }

  /** Writes a cache configuration on 127.0.0.1 at the discovery port. */
  private File xml(String name, String provider, boolean ssl, String sslFile,
                   int port) throws Exception
  {
    File f = new File(tmp.getRoot(), name + ".xml");
    // Discovery uses port itself, and the cache connects on port+9 to port+18. For example, 24101
    // gives 24110-24119.
    String s = "<?xml version=\"1.0\"?>\n<cache-configuration>\n"
      + "<logging><location>" + name + ".log</location></logging>\n"
      + "<communication>\n<isDistributed>true</isDistributed>\n"
      + "<provider>" + provider + "</provider>\n"
      + (ssl ? "<useSSL>true</useSSL>\n" : "")
      + (sslFile != null ? "<sslConfigFile>" + sslFile + "</sslConfigFile>\n"
         : "")
      + "<localAddress>127.0.0.1</localAddress>\n"
      + "<port lower=\"" + (port + 9) + "\" upper=\"" + (port + 18) + "\"/>\n"
      + "<discoverer ip=\"127.0.0.1\" discovery-port=\"" + port + "\"/>\n"
      + "</communication>\n</cache-configuration>\n";
    Files.write(f.toPath(), s.getBytes());
    return f;
  }
}
