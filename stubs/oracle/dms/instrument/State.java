/*
 * Stand-in for the maker's oracle.dms.instrument.State, which is not
 * available: a numeric sensor under a Noun, holding the last value given
 * to update() and the GroupRefresh that refreshes it.
 */
package oracle.dms.instrument;

public class State
{
  private long value;
  private GroupRefresh refresher;

  private State()
  {
  }

  /**
   * Creates a state and hangs it under parent by name.
   */
  public static State create( Noun parent, String name, byte valueType,
                              String unit, String description )
  {
    State state = new State();
    parent.addSensor( name, state );
    return state;
  }

  /**
   * Sets the value.
   */
  public synchronized void update( long value )
  {
    this.value = value;
  }

  /**
   * Sets the callback that refreshes this state before it is read.
   */
  public void setRefresh( GroupRefresh refresher )
  {
    this.refresher = refresher;
  }
}
