package oracle.ias.cache;

import java.util.Vector;

/**
 * A region declared in a configuration file: its name, attributes,
 * sub-regions, groups and cached objects.
 */
class RegionDeclaration
{
  private String name;
  private Attributes attributes;
  private Vector regions = new Vector();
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

  void addRegionDeclaration( RegionDeclaration region )
  {
    regions.addElement( region );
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
   * Defines the region in the open cache, then its sub-regions, groups and
   * objects.
   *
   * @param parent the parent region, null for a top-level region
   * @param reload true to keep a region or group already defined and
   *               replace the values of objects already cached
   * @throws ObjectExistsException if one of them exists and reload is false
   */
  void declare( CacheAccess parent, boolean reload ) throws CacheException
  {
    try
    {
      if (parent == null)
      {
        CacheAccess.defineRegion( name, attributes );
      }
      else
      {
        parent.defineSubRegion( name, attributes );
      }
    }
    catch (ObjectExistsException e)
    {
      if (!reload)
      {
        throw e;
      }
    }
    CacheAccess region = ( parent == null ) ? CacheAccess.getAccess( name )
                                            : parent.getSubRegion( name );
    try
    {
      // the region is the default group of its groups and objects
      String group = region.getRegionName();
      for (int i = 0; i < regions.size(); i++)
      {
        ((RegionDeclaration) regions.elementAt( i )).declare( region, reload );
      }
      for (int i = 0; i < groups.size(); i++)
      {
        ((GroupDeclaration) groups.elementAt( i )).declare( region, group,
                                                            reload );
      }
      for (int i = 0; i < objects.size(); i++)
      {
        ((ObjectDeclaration) objects.elementAt( i )).declare( region, group,
                                                              reload );
      }
    }
    finally
    {
      region.close();
    }
  }

  /**
   * Appends the declaration, one line per element, nested ones indented.
   */
  void print( StringBuffer sb, String indent )
  {
    sb.append( indent ).append( "region " ).append( name ).append( ": " )
      .append( attributes ).append( '\n' );
    for (int i = 0; i < regions.size(); i++)
    {
      ((RegionDeclaration) regions.elementAt( i )).print( sb, indent + "  " );
    }
    for (int i = 0; i < groups.size(); i++)
    {
      ((GroupDeclaration) groups.elementAt( i )).print( sb, indent + "  " );
    }
    for (int i = 0; i < objects.size(); i++)
    {
      sb.append( indent ).append( "  " ).append( objects.elementAt( i ) )
        .append( '\n' );
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    print( sb, "" );
    return sb.toString();
  }
}
