package oracle.ias.cache;

import java.util.Vector;

/**
 * A region declared in a configuration file: a group declaration with
 * sub-regions of its own.
 */
class RegionDeclaration extends GroupDeclaration
{
  private Vector regions = new Vector();

  void addRegionDeclaration( RegionDeclaration region )
  {
    regions.addElement( region );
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
      // On reload an existing region is kept and filled again; otherwise a duplicate name is an
      // error.
      if (!reload)
      {
        throw e;
      }
    }
    // Looked up after the define step, so on reload this also finds a region that already existed.
    CacheAccess region = ( parent == null ) ? CacheAccess.getAccess( name )
                                            : parent.getSubRegion( name );
    try
    {
      // the region is the default group of its groups and objects
      String group = region.getRegionName();
      // Sub-regions are declared before this region's own groups and objects.
      for (int i = 0; i < regions.size(); i++)
      {
        ((RegionDeclaration) regions.elementAt( i )).declare( region, reload );
      }
      declareContents( region, group, reload );
    }
    finally
    {
      // The access opened here is closed even when a nested declaration fails. Whatever was
      // declared before the failure stays defined.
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
    printContents( sb, indent + "  " );
  }
}
