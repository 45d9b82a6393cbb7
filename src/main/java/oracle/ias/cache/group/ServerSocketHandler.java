package oracle.ias.cache.group;

/**
 * Accept-loop thread attached to a ServerSocketEndPoint.
 */
interface ServerSocketHandler
{
  /**
   * Starts accepting connections.
   */
  void start();

  /**
   * Stops accepting connections.
   */
  void stopit();
}
