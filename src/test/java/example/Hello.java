package example;

import oracle.ias.cache.Cache;
import oracle.ias.cache.CacheAccess;

/**
 * The README's example: opens a cache, defines a region, puts an object,
 * gets it back and closes the cache.
 */
public class Hello
{
  public static void main(String[] args) throws Exception
  {
    Cache.open();                         // reads javacache.properties, if any
    // Defines the region that getAccess opens on the next line.
    CacheAccess.defineRegion("greetings");
    CacheAccess region = CacheAccess.getAccess("greetings");
    region.put("hello", "world");
    System.out.println("hello " + region.get("hello"));
    // The region's access is closed before the cache itself.
    region.close();
    Cache.close();
  }
}
