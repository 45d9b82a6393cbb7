/*
 * Tests named caches against a cache that @Before opens with its log in a temporary folder and
 * @After closes, so each test works on a cache it opened itself. The tests check that a name can
 * be created only once and must not hold a slash. They also check that objects put through one
 * named cache stay apart from another's and from a plain region. Finally they check that
 * invalidate, destroy and close each act on one named cache alone.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NamedCacheTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void open() throws Exception
  {
    CacheAttributes ca = new CacheAttributes();
    ca.setLogFileName(new File(tmp.getRoot(), "cache.log").getPath());
    Cache.init(ca);
  }

  @After
  public void close() throws Exception
  {
    Cache.close();
  }

  /**
   * Returns what createNamedCache gives: true when it made the cache, false when the name is
   * already taken, as namedCacheKeepsItsOwnObjects checks.
   */
  private static boolean create(String name) throws Exception
  {
    return Cache.createNamedCache(name, new NamedCacheAttributes(), new Attributes(), false);
  }

  /** The names of the objects listed, without the named cache's region itself. */
  private static String names(Enumeration e)
  {
    StringBuilder sb = new StringBuilder();
    while (e.hasMoreElements()) {
      // The listing also holds an entry of type "Region" for the named cache itself; skipping it
      // leaves only object names, space-separated, so objects a and b give "a b" or "b a".
      CacheObjectInfo info = (CacheObjectInfo)e.nextElement();
      if (!"Region".equals(info.type))
        sb.append(info.name).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void namedCacheKeepsItsOwnObjects() throws Exception
  {
    assertTrue(create("books"));
    // A second create of an existing name gives false rather than throwing.
    assertFalse(create("books"));
    assertTrue(create("films"));
    NamedCache books = Cache.getNamedCache("books");
    CacheAccess acc = books.getAccess();
    acc.put("a", "1");
    acc.put("b", "2");
    Cache.getNamedCache("films").getAccess().put("c", "3");
    assertEquals("2", acc.get("b"));
    // The count covers only books' own objects; "c", put through films, is not in it.
    assertEquals(2, books.getObjectCount());
    String listed = names(books.listCacheObjects());
    // The listing order is not fixed, so both orders are accepted.
    assertTrue(listed, listed.equals("a b") || listed.equals("b a"));
  }

  @Test(expected = NamedCacheException.class)
  public void nameWithSlashIsRejected() throws Exception
  {
    create("a/b");
  }

  @Test
  public void invalidateDestroyAndCloseTouchOneCacheAlone() throws Exception
  {
    create("books");
    create("films");
    NamedCache books = Cache.getNamedCache("books"), films = Cache.getNamedCache("films");
    CacheAccess b = books.getAccess(), f = films.getAccess();
    b.put("a", "1");
    f.put("c", "3");
    CacheAccess.defineRegion("plain");
    CacheAccess plain = CacheAccess.getAccess("plain");
    plain.put("d", "4");

    // After invalidate, books still exists but is empty, films keeps its one object, and a get of
    // "a" throws ObjectNotFoundException.
    books.invalidate();
    assertEquals(0, books.getObjectCount());
    assertEquals(1, films.getObjectCount());
    assertEquals("", names(books.listCacheObjects()));
    try {
      b.get("a");
      fail("invalidated");
    } catch (ObjectNotFoundException e) {
    }

    // destroy removes the name, so getNamedCache gives null and the old handle throws
    // CacheNotAvailableException on use.
    books.destroy();
    assertNull(Cache.getNamedCache("books"));
    try {
      books.getObjectCount();
      fail("destroyed");
    } catch (CacheNotAvailableException e) {
    }
    assertEquals("3", f.get("c"));

    // close also drops films from the named caches, while the plain region keeps "d"; the final
    // create shows the name "books" is free again after destroy.
    films.close();
    assertNull(Cache.getNamedCache("films"));
    assertEquals("4", plain.get("d"));
    assertTrue(create("books"));
  }
}
