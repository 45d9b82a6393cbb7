package oracle.ias.cache;

/**
 * A cached object declared in a configuration file: its name, attributes
 * and value.
 */
class ObjectDeclaration
{
  private Object name;
  private Attributes attributes;
  private Object object;

  void setName( Object name )
  {
    this.name = name;
  }

  void setAttributes( Attributes attributes )
  {
    this.attributes = attributes;
  }

  void setObject( Object object )
  {
    this.object = object;
  }

  /**
   * Puts the object into a group of the region.
   *
   * @param region the region
   * @param group  the group name
   * @param reload true to replace the value of an object already cached
   * @throws ObjectExistsException if the object is cached and reload is false
   */
  void declare( CacheAccess region, String group, boolean reload )
    throws CacheException
  {
    try
    {
      region.put( name, group, object, attributes );
    }
    catch (ObjectExistsException e)
    {
      // Without reload, an object that is already cached is an error.
      if (!reload)
      {
        throw e;
      }
      // Only the value is replaced; the declared attributes are not applied.
      region.replace( name, group, object );
    }
  }

  public String toString()
  {
    return "cached-object " + name + ": " + attributes + ", object=" + object;
  }
}
