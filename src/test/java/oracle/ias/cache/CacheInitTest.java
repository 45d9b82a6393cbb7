/*
 * Runs one init, define, put, get and close cycle on a default cache, checking that isReady is
 * true after init and false after close.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheInitTest
{
  @Test
  public void initPutGetClose() throws Exception
  {
    Cache.init(new CacheAttributes());
    assertTrue(Cache.isReady());
    CacheAccess.defineRegion("r");
    CacheAccess acc = CacheAccess.getAccess("r");
    acc.put("k", "v");
    assertEquals("v", acc.get("k"));
    acc.close();
    Cache.close();
    assertFalse(Cache.isReady());
  }
}
