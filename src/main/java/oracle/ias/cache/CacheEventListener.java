package oracle.ias.cache;

import java.util.EventListener;

/**
 * Implemented by the application to be told of events on cached objects.
 * A listener is set per event type with Attributes.setCacheEventListener.
 */
public interface CacheEventListener extends EventListener
{
  /**
   * Called with the event, on a cache worker thread.
   *
   * @param event what happened
   */
  void handleEvent(CacheEvent event);
}
