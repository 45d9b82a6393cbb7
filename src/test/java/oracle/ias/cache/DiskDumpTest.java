package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dump programs DiskCacheV1013 and DiskCacheVBASE print the records of a
 * bucket that a distributed run left in its global directory.
 */
public class DiskDumpTest
{
  /**
   * Listeners take the next four ports, 21056 to 21059, so this stays apart from 21050 and 21060
   * used by the other disk tests.
   */
  private static final int PORT = 21055;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void close()
  {
    Cache.close();
  }

  @Test
  public void dumpPrintsRecordsOfBothFormats() throws Exception
  {
    // V1013 names its metadata <bucket>_1, VBASE keeps it in directory <bucket>
    String out = dump(DiskSupport.V1013, "oracle.ias.cache.DiskCacheV1013", "(\\d+)_1");
    assertTrue(out, out.contains("Qualifier=r Name=k FileName="));
    out = dump(DiskSupport.VBASE, "oracle.ias.cache.DiskCacheVBASE", "(\\d+)");
    assertTrue(out, out.contains("Qualifier=r Name=k FileName="));
  }

  private String dump(int version, String program, String metadata) throws Exception
  {
    File dir = tmp.newFolder();
    DiskSupport.openDistributed(dir, version, PORT);
    CacheAccess acc = DiskSupport.region(Attributes.DISTRIBUTE);
    acc.put("k", "value");
    acc.save("k");
    acc.close();
    // Closed before the child JVM reads its files.
    Cache.close();

    File global = DiskSupport.find(dir, "global");
    File md = DiskSupport.find(global, metadata);
    // The bucket number from the metadata name, e.g. "12_1" with "(\d+)_1" gives "12".
    String bucket = md.getName().replaceAll(metadata, "$1");
    // The dump program runs in a child JVM, given the global directory and the bucket.
    return DiskSupport.run(dir, program, global.getPath(), bucket);
  }
}
