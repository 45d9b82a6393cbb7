/*
 * Stand-in for the maker's oracle.dms.instrument.GroupRefresh, which is not
 * available: the callback a metrics reader runs before reading the states
 * it was set on.
 */
package oracle.dms.instrument;

public interface GroupRefresh
{
  /**
   * Pushes the current values into the states.
   */
  public void refresh();
}
