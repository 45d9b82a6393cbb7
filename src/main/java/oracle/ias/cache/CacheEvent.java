package oracle.ias.cache;

import java.util.EventObject;

/**
 * An event on a cached object, passed to a CacheEventListener. The source
 * is the object's value, or its name when there is no value.
 * Types: 0 invalidated (with one of 3, 4 or 5), 1 updated, 2 replaced,
 * 3 invalidated on request, 4 expired, 5 removed for capacity.
 */
public class CacheEvent extends EventObject
{
  /**
   * Indexed by event type, so the order must match the type numbers 0 to 5.
   */
  private static final String[] EVENT_NAMES = {
    "object-invalidated", "object-updated", "object-replaced",
    "object-removed", "object-expired", "object-evicted" };

  /** The listener the event is delivered to. */
  public CacheEventListener listener;

  private int    type;
  private Object name;
  private String region;
  private int    reason;

  CacheEvent(int type, Object name, String region, Object source,
             CacheEventListener listener, int reason)
  {
    // EventObject rejects a null source, so a value or a name must always be given.
    super(source);
    this.type = type;
    this.name = name;
    this.region = region;
    this.listener = listener;
    this.reason = reason;
  }

  /**
   * Name of an event type, "unknown" for a type out of range.
   */
  static String getEventName(int type)
  {
    // Out-of-range types, including negative ones, give "unknown" rather than an exception.
    return (type >= 0 && type < EVENT_NAMES.length) ? EVENT_NAMES[type] : "unknown";
  }

  /**
   * @return the event type, 0 to 5
   */
  public int getType()
  {
    return type;
  }

  /**
   * @return the name of the object
   */
  public Object getName()
  {
    return name;
  }

  /**
   * @return the region of the object
   */
  public String getRegionName()
  {
    return region;
  }

  /**
   * @return the cause: 4 time to live ran out, 5 capacity, other values a
   * request (0 for updates)
   */
  public int getReason()
  {
    return reason;
  }
}
