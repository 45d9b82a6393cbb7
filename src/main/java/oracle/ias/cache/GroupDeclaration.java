package oracle.ias.cache;

import java.util.Vector;

/**
 * A group declared in a configuration file: its name, attributes, groups
 * and cached objects.
 */
class GroupDeclaration
{
  String name;
  Attributes attributes;
  private Vector groups = new Vector();
  private Vector objects = new Vector();

  void setName( String name )
  {
    this.name = name;
  }

  void setAttributes( Attributes attributes )
  {
    this.attributes = attributes;
  }

  void addGroupDeclaration( GroupDeclaration group )
  {
    groups.addElement( group );
  }

  void addObjectDeclaration( ObjectDeclaration object )
  {
    objects.addElement( object );
  }

  /**
   * Defines the group under parent in the region, then its groups and
   * objects.
   *
   * @param region the region
   * @param parent the parent group name
   * @param reload true to keep a group already defined and replace the
   *               values of its objects
   * @throws ObjectExistsException if the group exists and reload is false
   */
  void declare( CacheAccess region, String parent, boolean reload )
    throws CacheException
  {
    try
    {
      // On reload an existing group keeps its old attributes. The declared ones are not applied.
      region.defineGroup( name, parent, attributes );
    }
    catch (ObjectExistsException e)
    {
      if (!reload)
      {
        throw e;
      }
    }
    // Runs whether the group is new or already existed.
    declareContents( region, name, reload );
  }

  /**
   * Defines the groups and objects of this declaration under group.
   */
  void declareContents( CacheAccess region, String group, boolean reload )
    throws CacheException
  {
    // Groups are declared before objects, each in the order added. Nested groups recurse depth
    // first.
    for (int i = 0; i < groups.size(); i++)
    {
      ((GroupDeclaration) groups.elementAt( i )).declare( region, group, reload );
    }
    for (int i = 0; i < objects.size(); i++)
    {
      ((ObjectDeclaration) objects.elementAt( i )).declare( region, group,
                                                            reload );
    }
  }

  /**
   * Appends the declaration, one line per element, nested ones indented.
   */
  void print( StringBuffer sb, String indent )
  {
    // Attributes print through their toString, so a null shows as "null".
    sb.append( indent ).append( "group " ).append( name ).append( ": " )
      .append( attributes ).append( '\n' );
    // Each nesting level adds two spaces of indent.
    printContents( sb, indent + "  " );
  }

  /**
   * Appends the groups and objects of this declaration at indent.
   */
  void printContents( StringBuffer sb, String indent )
  {
    for (int i = 0; i < groups.size(); i++)
    {
      ((GroupDeclaration) groups.elementAt( i )).print( sb, indent );
    }
    for (int i = 0; i < objects.size(); i++)
    {
      // Objects print through ObjectDeclaration.toString, one per line.
      sb.append( indent ).append( objects.elementAt( i ) ).append( '\n' );
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    print( sb, "" );
    return sb.toString();
  }
}
