package oracle.ias.cache;

import java.io.Serializable;

/**
 * Group of an object as carried in an UpdateMessage to other caches.
 */
class Groups implements Serializable
{
  /**
   * Only the name is carried; it is serialized with the message.
   */
  String name;
}
