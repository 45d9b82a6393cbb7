/*
 * Checks how a V1013 distributed cache handles damaged or missing metadata files when it starts
 * again, and how a local disk quota drops objects. savedRun leaves a global directory holding one
 * saved object and returns its metadata file.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the disk cache rests on: its metadata files and its quota.
 */
public class DiskRulesTest
{
  private static final int PORT = 21060;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void close()
  {
    Cache.close();
  }

  /** A distributed run that saves k and closes; returns the metadata file of its bucket. */
  private File savedRun(File dir) throws Exception
  {
    DiskSupport.openDistributed(dir, DiskSupport.V1013, PORT);
    CacheAccess acc = DiskSupport.region(Attributes.DISTRIBUTE);
    acc.put("k", "value");
    acc.save("k");
    acc.close();
    Cache.close();
    return DiskSupport.find(DiskSupport.find(dir, "global"), "\\d+_1");
  }

  @Test
  public void corruptMetadataStopsTheStart() throws Exception
  {
    File dir = tmp.newFolder();
    File md = savedRun(dir);
    // The metadata file is overwritten with zeros of the same length.
    Files.write(md.toPath(), new byte[(int) md.length()]);
    try
    {
      DiskSupport.openDistributed(dir, DiskSupport.V1013, PORT);
      fail("a cache opened on a corrupt metadata file");
    }
    catch (DiskCacheException e)
    {
      // A start that fails on corrupt metadata leaves the cache not ready.
      assertFalse(Cache.isReady());
    }
  }

  @Test
  public void missingMetadataLosesOnlyItsObjects() throws Exception
  {
    File dir = tmp.newFolder();
    // With its metadata file deleted, the cache still starts, but k is lost.
    assertTrue(savedRun(dir).delete());
    DiskSupport.openDistributed(dir, DiskSupport.V1013, PORT);
    CacheAccess acc = DiskSupport.region(Attributes.DISTRIBUTE);
    try
    {
      acc.get("k");
      fail("the object of a missing metadata file was found");
    }
    catch (ObjectNotFoundException e)
    {
    }
    // The region stays usable: a new object can be saved and read.
    acc.put("k", "again");
    acc.save("k");
    assertEquals("again", acc.get("k"));
    acc.close();
  }

  @Test
  public void fullDiskQuotaDropsTheOldest() throws Exception
  {
    CacheAttributes ca = DiskSupport.attributes(tmp.newFolder(), DiskSupport.V1013);
    ca.setMaxObjects(5);
    // The disk quota of 10 objects; maxObjects 5 sends most puts to disk.
    ca.setDiskCount(10);
    ca.setCleanInterval(1);
    Cache.init(ca);
    CacheAccess acc = DiskSupport.region(Attributes.SPOOL);
    for (int i = 10; i < 50; i++)
    {
      acc.put("k" + i, "v" + i);
    }
    // each value takes 10 bytes on disk; the cleaner brings 40 down to the quota
    assertTrue(DiskSupport.waitFor(10000, () -> Cache.getLocalDiskCacheSize() <= 10 * 10));
    try
    {
      // k10, the first object put, is the oldest and must have been dropped, while k49, the last,
      // stays.
      acc.get("k10");
      fail("the oldest object is still cached");
    }
    catch (ObjectNotFoundException e)
    {
    }
    assertEquals("v49", acc.get("k49"));
    acc.close();
  }
}
