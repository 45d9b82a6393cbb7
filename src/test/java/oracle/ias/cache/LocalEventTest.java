/*
 * Each test starts a local cache that logs to a temporary folder and uses one listener. The
 * listener records each event and the thread it arrived on in two blocking queues. The test thread
 * polls those queues with a timeout instead of expecting a synchronous call, so it can check both
 * what was heard and which thread delivered it.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalEventTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Filled by handleEvent, one entry per event, in step with threads.
   */
  final BlockingQueue<CacheEvent> events = new LinkedBlockingQueue<CacheEvent>();

  final BlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();

  final CacheEventListener listener = new CacheEventListener()
  {
    public void handleEvent(CacheEvent event)
    {
      // The thread goes in before the event, so once next() returns an event, threads.take() does
      // not block.
      threads.add(Thread.currentThread());
      events.add(event);
    }
  };

  @Before
  public void open() throws Exception
  {
    CacheAttributes attr = new CacheAttributes();
    attr.setLogFileName(new File(tmp.getRoot(), "cache.log").getPath());
    Cache.init(attr);
  }

  @After
  public void close()
  {
    Cache.close();
  }

  CacheEvent next(long millis) throws InterruptedException
  {
    // Returns null on timeout. listenerNotDefault uses that to assert that no event came.
    return events.poll(millis, TimeUnit.MILLISECONDS);
  }

  /**
   * A listener set on a region as the default of its objects hears, on a
   * worker thread, that an object was replaced and then invalidated.
   */
  @Test
  public void replaceAndInvalidate() throws Exception
  {
    Attributes attr = new Attributes();
    // Registered under both type numbers that the events below carry, 1 for the replace and 0 for
    // the invalidate, each as the default for the region's objects.
    attr.setCacheEventListener(0, listener, true);
    attr.setCacheEventListener(1, listener, true);
    CacheAccess.defineRegion("ev", attr);
    CacheAccess ev = CacheAccess.getAccess("ev");
    ev.put("a", "1");
    ev.replace("a", "2");
    // The first event polled must be the replace, so the put above queued no event ahead of it.
    CacheEvent e = next(5000);
    assertNotNull(e);
    assertEquals(1, e.getType());
    assertEquals("a", e.getName());
    assertEquals("ev", e.getRegionName());
    assertEquals("2", e.getSource());
    assertNotSame(Thread.currentThread(), threads.take());

    ev.invalidate("a");
    e = next(5000);
    assertNotNull(e);
    assertEquals(0, e.getType());
    assertEquals("a", e.getName());
    ev.close();
  }

  /** A listener that is not the default hears of its region, not of the objects in it. */
  @Test
  public void listenerNotDefault() throws Exception
  {
    Attributes attr = new Attributes();
    // Without the default flag, the listener hears about the region only.
    attr.setCacheEventListener(0, listener);
    CacheAccess.defineRegion("ev", attr);
    CacheAccess ev = CacheAccess.getAccess("ev");
    ev.put("a", "1");
    ev.invalidate("a");
    // 300 ms with nothing queued counts as hearing nothing about the object.
    assertNull(next(300));
    ev.invalidate();
    // Invalidating the whole region yields an event whose name is the region's.
    CacheEvent e = next(5000);
    assertNotNull(e);
    assertEquals("ev", e.getName());
    ev.close();
  }
}
