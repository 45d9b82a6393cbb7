/*
 * Opens a cache from a properties file with dms=true, with its log kept in a temporary folder,
 * then checks the monitoring nouns that CacheDms holds in its static fields m_regions (one noun
 * per region name) and m_root. The read helper refreshes a state through its private refresher
 * before it reads the private value, so the test sees the counts of that moment. Each test opens
 * the cache itself, and close() in @After shuts it down so no cache stays open into the next test.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import oracle.dms.instrument.GroupRefresh;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Monitoring: dms=true builds the CacheDms nouns. A metrics reader refreshes
 * a state and reads it; the nouns and values are read here by reflection.
 */
public class DmsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void close()
  {
    Cache.close();
  }

  /**
   * getDeclaredField searches only the class c itself, not its superclasses; pass null as o to
   * read a static field.
   */
  private static Object field(Class c, Object o, String name) throws Exception
  {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private static Noun regionNoun(String region) throws Exception
  {
    // The map is keyed by region name, so this gives null for a region without a noun; the destroy
    // test relies on that.
    return (Noun) ((Map) field(CacheDms.class, null, "m_regions")).get(region);
  }

  /** Refreshes a state as a reader would, and returns its value. */
  private static long read(Noun noun, String state) throws Exception
  {
    // The value field holds what the last refresh stored, so the refresh comes before the read.
    State st = (State) noun.getSensor(state);
    ((GroupRefresh) field(State.class, st, "refresher")).refresh();
    return ((Long) field(State.class, st, "value")).longValue();
  }

  private void open() throws Exception
  {
    File props = tmp.newFile("dms.properties");
    // logFileName puts the cache log into the temporary folder beside the properties file.
    Files.writeString(props.toPath(), "dms=true\nlogFileName="
                      + new File(tmp.getRoot(), "cache.log").getPath() + "\n");
    Cache.open(props.getPath());
  }

  @Test
  public void refreshPutsCurrentCountsIntoNouns() throws Exception
  {
    open();
    CacheAccess.defineRegion("dms region");
    CacheAccess acc = CacheAccess.getAccess("dms region");
    acc.put("a", "1");
    acc.put("b", "2");

    Noun region = regionNoun("dms region");
    assertNotNull(region);
    // The two puts above give a region count of 2.
    assertEquals(2, read(region, CacheDms.ST_COUNT));
    // no disk cache: no disk states
    assertNull(region.getSensor(CacheDms.ST_DISKCOUNT));

    Noun root = (Noun) field(CacheDms.class, null, "m_root");
    // The expected value is taken before the read, at a moment when no other put or removal is
    // running.
    assertEquals(Cache.getObjectCount(), read(root, CacheDms.ST_COUNT));
    assertTrue(read(root, CacheDms.ST_WKTHREADCOUNT) > 0);
    acc.close();
  }

  @Test
  public void nounGoesWhenItsRegionIsDestroyed() throws Exception
  {
    open();
    NamedCacheAttributes nattr = new NamedCacheAttributes();
    // Named caches get a noun only when DMS is enabled on their own attributes.
    nattr.setDms(true);
    assertTrue(Cache.createNamedCache("dmsnamed", nattr, new Attributes(), false));
    Noun noun = regionNoun("dmsnamed");
    assertNotNull(noun.getSensor(CacheDms.ST_COUNT));

    CacheAccess.defineRegion("dmsregion");
    assertNotNull(regionNoun("dmsregion"));
    CacheAccess.getAccess("dmsregion").destroy();
    assertNull(regionNoun("dmsregion"));

    Cache.getNamedCache("dmsnamed").destroy();
    assertNull(regionNoun("dmsnamed"));
    // The noun held from before still answers, but its count sensor is gone, so destroying removes
    // the sensors as well as the map entry.
    assertNull(noun.getSensor(CacheDms.ST_COUNT));
  }
}
