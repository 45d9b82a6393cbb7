/*
 * Runs Configurator in its own JVM with a temporary folder as its working directory. It uses a
 * cache.xml whose preload file defines region stock, with a time-to-live, and a group quotes. The
 * test then checks the printed attributes and regions, that no exception was printed, and that
 * exactly one .dump file, mentioning "Bucket", was left in that folder.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * java oracle.ias.cache.Configurator cache.xml, run in a folder of its own
 * (the cache it opens writes its log and dump to the working directory).
 */
public class ProgConfiguratorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsAttributesAndRegionsThenDumpsACache() throws Exception
  {
    File dir = tmp.getRoot();
    Files.writeString(new File(dir, "cache.xml").toPath(),
      "<?xml version=\"1.0\"?>\n<cache-configuration>\n"
      + "  <max-objects>200</max-objects>\n"
      + "  <clean-interval>30</clean-interval>\n"
      + "  <preload-file>regions.xml</preload-file>\n"
      + "</cache-configuration>\n");
    Files.writeString(new File(dir, "regions.xml").toPath(),
      "<?xml version=\"1.0\"?>\n<cache>\n"
      + "  <region name=\"stock\">\n"
      + "    <attributes><time-to-live>300</time-to-live></attributes>\n"
      + "    <group name=\"quotes\"/>\n"
      + "  </region>\n"
      + "</cache>\n");

    // A child JVM on the test's class path is used because a running JVM cannot change its own
    // working directory, where the cache writes its log and dump.
    ProcessBuilder pb = new ProcessBuilder(
      System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"),
      "oracle.ias.cache.Configurator", "cache.xml");
    pb.directory(dir);
    // stderr goes into out.txt too, so the check against "Exception" also sees stack traces.
    pb.redirectErrorStream(true);
    File log = new File(dir, "out.txt");
    pb.redirectOutput(log);
    Process p = pb.start();
    // waitFor with a timeout returns false when Configurator is still running after 30 seconds,
    // failing the test instead of hanging it.
    assertTrue("Configurator did not end", p.waitFor(30, TimeUnit.SECONDS));
    String out = Files.readString(log.toPath());

    // "maxObjects = 200" and "clean interval = 30" come from cache.xml, while "ttl=300" and "group
    // quotes" come from regions.xml, so both files were read.
    assertTrue(out, out.contains("maxObjects = 200"));
    assertTrue(out, out.contains("clean interval = 30"));
    assertTrue(out, out.contains("region stock"));
    assertTrue(out, out.contains("ttl=300"));
    assertTrue(out, out.contains("group quotes"));
    assertFalse(out, out.contains("Exception"));

    File[] dumps = dir.listFiles((d, n) -> n.endsWith(".dump"));
    assertEquals(1, dumps.length);
    assertTrue(Files.readString(dumps[0].toPath()).contains("Bucket"));
  }
}
