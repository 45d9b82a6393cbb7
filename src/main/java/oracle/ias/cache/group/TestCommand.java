package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * Test-only user message: an action for a target member (an Address) or for
 * every member (a String target).
 */
class TestCommand implements Serializable
{
  /**
   * Kept as Serializable so the command can be sent; the target is an Address or a String.
   */
  private Serializable target;
  private int action;

  TestCommand(Serializable target, int action)
  {
    this.target = target;
    this.action = action;
  }

  Object getTarget()
  {
    return target;
  }

  int getAction()
  {
    return action;
  }
}
