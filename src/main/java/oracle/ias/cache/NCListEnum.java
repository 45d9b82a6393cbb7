/*
 * Enumerates the items of a region qualifier and of every region nested below it. The constructor
 * gathers all nested qualifiers once through getList, then hasMoreElements walks them in order,
 * opening a ListEnumeration for each region when the current one runs dry.
 */
package oracle.ias.cache;

import java.util.Enumeration;

/**
 * Get all items from NCache.
 */
class NCListEnum implements Enumeration
{
  String m_qual;
  CacheCtx m_ctx;
  String[] m_rList;
  int m_curRegion;
  Enumeration m_enum;
    
  NCListEnum( CacheCtx ctx, String qual  )
  {
    m_ctx = ctx;
    m_qual = qual;

    m_rList = getList( m_qual );
    m_curRegion = 0;
    m_enum = new ListEnumeration( m_qual );
  }
    
    
  public boolean hasMoreElements()
  {
    // Skips regions that have no items. nextElement reads only the current enumeration, so moving
    // on to the next region happens only here.
    while ( !m_enum.hasMoreElements() )
    {
      if ( m_curRegion >= m_rList.length )
        return false;

      m_enum = new ListEnumeration( m_rList[ m_curRegion ] );
      m_curRegion++;
    }

    return true;
  }

  public Object nextElement()
  {
    return m_enum.nextElement();
  }

  /**
   * Get a list of region qualifiers.
   */
  private String[] getList( String prefix )
  {
    String[] list = null;

    try
    {
      CacheHandle hdl = m_ctx.getHandle();
      list = hdl.listRegions( prefix );
      m_ctx.releaseHandle( hdl );
    }
    catch( CacheException ex )
    {
      ex.printStackTrace();
      throw new RuntimeException( ex );
    }

    // If listRegions throws, the exception is rethrown above with its cause, so list is set here.
    int count = list.length;
    String[][] tlist = new String[ list.length ][];

    for ( int i = 0; i < list.length; i++ )
    {
      tlist[ i ] = getList( prefix + "/" + list[ i ] );

      if ( tlist[ i ] != null && tlist[i].length > 0 )
      {
        count += tlist[i].length;
      }
    }

    // Direct children fill the first list.length slots and nested qualifiers follow them. For
    // example, prefix "a" with children b and c, and "a/b/d" below b, gives a/b, a/c, a/b/d.
    String[] rList = new String[ count ];

    // running offset of the nested qualifiers after the direct ones
    count = 0;
    int base = list.length;

    for ( int i = 0; i < list.length; i++ )
    {
      rList[i] = prefix + "/" + list[ i ];
    }

    for ( int i = 0; i < tlist.length; i++ )
    {
      if ( tlist[ i ] != null )
      {
        for ( int j = 0; j < tlist[ i ].length; j++ )
        {
          rList[ base + count++ ] = tlist[ i ][ j ]; 
        }
      }
    }

    return rList;
  }
}
