/*
 * Stand-in for the maker's oracle.dms.instrument.Noun, which is not
 * available: a node of an in-memory metrics tree holding child nouns and
 * named sensors (State).
 */
package oracle.dms.instrument;

import java.util.Hashtable;
import java.util.Vector;

public class Noun
{
  private Noun parent;
  private Vector children = new Vector();
  private Hashtable sensors = new Hashtable();

  private Noun( Noun parent )
  {
    this.parent = parent;
  }

  /**
   * Creates a top-level noun.
   */
  public static Noun create( String name, String type )
  {
    return create( null, name, type );
  }

  /**
   * Creates a noun under parent.
   */
  public static Noun create( Noun parent, String name, String type )
  {
    Noun noun = new Noun( parent );
    if (parent != null)
    {
      parent.children.addElement( noun );
    }
    return noun;
  }

  /**
   * Removes this noun, its children and their sensors from the tree.
   */
  public void destroy()
  {
    while (!children.isEmpty())
    {
      ((Noun) children.lastElement()).destroy();
    }
    sensors.clear();
    if (parent != null)
    {
      parent.children.removeElement( this );
      parent = null;
    }
  }

  /**
   * @return the sensor of that name under this noun, or null
   */
  public Object getSensor( String name )
  {
    return sensors.get( name );
  }

  void addSensor( String name, Object sensor )
  {
    sensors.put( name, sensor );
  }
}
