/*
 * Saves an object in a one-node distributed cache, closes the cache and opens a new one on the
 * same folder and port, checking that get returns the object as it was saved.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A distributed cache keeps the objects saved to its global directory
 * across a close and a new start.
 */
public class DiskRestartTest
{
  private static final int PORT = 21050;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void close()
  {
    Cache.close();
  }

  @Test
  public void savedObjectSurvivesRestart() throws Exception
  {
    File dir = tmp.newFolder();
    DiskSupport.openDistributed(dir, DiskSupport.V1013, PORT);
    CacheAccess acc = DiskSupport.region(Attributes.DISTRIBUTE);
    ArrayList value = new ArrayList(Arrays.asList("saved"));
    acc.put("k", value);
    acc.save("k");
    assertTrue(Cache.getDistributedDiskCacheSize() > 0);
    // This change comes after the save and is never written to disk.
    value.add("changed in memory only");
    acc.close();
    Cache.close();

    DiskSupport.openDistributed(dir, DiskSupport.V1013, PORT);
    acc = DiskSupport.region(Attributes.DISTRIBUTE);
    // The list without the change proves the object was read from the global directory, not kept
    // from the earlier run.
    assertEquals(Arrays.asList("saved"), acc.get("k"));
    acc.close();
  }
}
