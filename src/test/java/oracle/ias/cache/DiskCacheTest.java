/*
 * Exercises the local disk cache in the V1013 and VBASE formats through DiskSupport, which keeps
 * disk files and log in a temporary folder. spoolRegion checks save, spool, eviction to disk and
 * read-back, then which metadata files the format leaves. The loader test checks that a
 * CacheLoader's stream and disk-file results come back as an InputStream and a path.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Library job 7: the local disk cache in both formats.
 */
public class DiskCacheTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void close()
  {
    Cache.close();
  }

  @Test
  public void saveSpoolAndEvictionInBothFormats() throws Exception
  {
    spoolRegion(DiskSupport.V1013);
    // The first format's cache is closed so the second run can init a new one; @After closes the
    // second.
    Cache.close();
    spoolRegion(DiskSupport.VBASE);
  }

  /**
   * save and spool write an object of a SPOOL region to disk, eviction
   * sends the rest there, and every value comes back.
   */
  private void spoolRegion(int version) throws Exception
  {
    File dir = tmp.newFolder();
    CacheAttributes ca = DiskSupport.attributes(dir, version);
    ca.setMaxObjects(5);
    Cache.init(ca);
    CacheAccess acc = DiskSupport.region(Attributes.SPOOL);

    acc.put("a", "saved");
    acc.save("a");
    // The size after save is kept so that spool's later write shows as growth beyond it.
    long saved = Cache.getLocalDiskCacheSize();
    assertTrue(saved > 0);
    acc.put("b", "spooled");
    acc.spool("b");
    // The spooled size is polled for up to 5 seconds rather than read at once.
    assertTrue(DiskSupport.waitFor(5000, () -> Cache.getLocalDiskCacheSize() > saved));

    ArrayList[] values = new ArrayList[20];
    for (int i = 0; i < values.length; i++)
    {
      // Each value is its own list, so identity tells whether get returned the object in memory or
      // one read back from disk.
      values[i] = new ArrayList(Arrays.asList("v", i));
      acc.put("k" + i, values[i]);
    }
    // Twenty-two objects against maxObjects 5: waits until eviction has sent the rest to disk.
    assertTrue(DiskSupport.waitFor(5000, () -> Cache.getObjectCount() <= 5));
    int readBack = 0;
    for (int i = 0; i < values.length; i++)
    {
      Object o = acc.get("k" + i);
      assertEquals(values[i], o);
      // An equal but different instance can only have been read back from disk.
      if (o != values[i])
      {
        readBack++;
      }
    }
    assertTrue("evicted objects are read from disk", readBack > 0);
    assertEquals("saved", acc.get("a"));
    assertEquals("spooled", acc.get("b"));

    // the format: V1013 keeps <bucket>_1 metadata files, VBASE an index file 3
    assertEquals(version == DiskSupport.V1013, DiskSupport.find(dir, "\\d+_1") != null);
    assertEquals(version != DiskSupport.V1013, DiskSupport.find(dir, "3") != null);
    acc.close();
  }

  /** Writes the bytes asked for through createStream or createDiskObject. */
  static class StreamLoader extends CacheLoader
  {
    public Object load(Object handle, Object param) throws CacheException
    {
      byte[] data = bytes((Integer) param);
      try
      {
        // Names starting with stream are written through createStream and the stream is returned;
        // any other name gets a disk file filled with the bytes.
        if (getName(handle).toString().startsWith("stream"))
        {
          OutputStream os = createStream(handle);
          os.write(data);
          os.close();
          return os;
        }
        File f = createDiskObject(handle);
        Files.write(f.toPath(), data);
        return f;
      }
      catch (IOException e)
      {
        // An IOException is turned into the exception that exceptionHandler builds.
        throw exceptionHandler("load", e);
      }
    }
  }

  static byte[] bytes(int n)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
    {
      // Letters a to z repeated, e.g. n = 28 gives a through z, then a and b.
      b[i] = (byte) ('a' + i % 26);
    }
    return b;
  }

  @Test
  public void loaderMakesStreamAndDiskObjects() throws Exception
  {
    Cache.init(DiskSupport.attributes(tmp.newFolder(), DiskSupport.V1013));
    Attributes attr = new Attributes();
    attr.setLoader(new StreamLoader());
    CacheAccess.defineRegion("r", attr);

    // a small stream stays in memory, a large one is read from its file
    for (int n : new int[] {100, 100000})
    {
      CacheAccess acc = CacheAccess.getAccess("r");
      // The Integer is passed to load as its param, the number of bytes to write.
      try (InputStream in = (InputStream) acc.get("stream" + n, Integer.valueOf(n)))
      {
        assertArrayEquals(bytes(n), in.readAllBytes());
      }
      acc.close();
    }
    CacheAccess acc = CacheAccess.getAccess("r");
    // A disk object is returned by get as the String path of its file.
    String path = (String) acc.get("file", Integer.valueOf(50));
    assertArrayEquals(bytes(50), Files.readAllBytes(new File(path).toPath()));
    acc.close();

    // All loaded bytes are counted on the local disk: 100 + 100000 + 50 = 100150.
    assertEquals(100 + 100000 + 50, Cache.getLocalDiskCacheSize());
  }
}
