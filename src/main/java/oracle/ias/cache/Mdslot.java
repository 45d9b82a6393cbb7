package oracle.ias.cache;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

/**
 *
 * This class describes the metadata for the item.
 * An object of this type represents a metadata entry.
 */
class Mdslot
{
  /**
   * The slot is counted toward item count
   */
  boolean wasCounted;

  /**
   * Reference count
   */
  int refcount;

  /**
   * slot status
   */
 long state;

  /**
   * current Object identifier
   */
  long objid;

  /**
   * name of this object
   */
  Object name;

  /**
   * part of name qualifier
   */
  String qualifier;

  /**
   * Group this item may be associated with
   */
  String group;

  /**
   * Group identifier this item may be associated with
   */
  int mygId;

  /**
   * Group id this item may be associated with 
   */
  long groupId;

  /**
   * Group this item may be associated with
   */
  MdGroup groupInfo;

  /**
   * the object itself
   */
  Object object;

  /**
   * time to live for this object
   */
  long timeToLive;

  /**
   * Idle time for this object
   */
  long idleTime;

  /**
   * time to invalidate this object
   */
  long ttlInterval;

  /**
   * object version
   */
  long version;

  /**
   * current object owner
   */
  OwnerInfo ownerInfo;

  /**
   * Region Id that object belongs to
   */
  int regionNumber;

  /**
   * Event handlers for object
   */
  CacheEventListener[] eventHandlers;

  /**
   * CacheLoader associated with this object
   */
  CacheLoader loader;

  /**
   * dedicated class loader associated with this object
   */
  ClassLoader userClassLoader;

  /**
   * Default event handler settings at class level 
   */
  boolean[] eventDefault;

  /**
   * Location of object on disk, if on disk
   */
  MdDisk disk;

  /**
   * Status of object
   */
  ObjectStatus objStatus;

  /**
   * Region count object contains region information
   */
  RegionCount[] regionCount;
 
  /**
   * CapacityPolicy for the region
   */
  CapacityPolicy capacityPolicy;

  /**
   * user attributes
   */
  Hashtable userAttrs;

  /**
   * Cache context associated with cache
   */
  CacheCtx cacheCtx;

  /**
   * objid 0 marks an empty slot, and mygId -1 means no group; free() restores the same values.
   */
  public Mdslot() 
  {
    refcount = 0;   // default to no users for this slot
    objid = 0;      // object identifier - 0 means nobody home
    group = null;   // group name
    groupInfo = null;
    mygId = -1;   // group Id 
    groupId = 0;
    ownerInfo = null;
    version = 0;    // current version
    timeToLive = 0; // time to invalidate
    ttlInterval = 0;// default time set by group - default none
    idleTime = 0;   // default idle time
    objStatus = new ObjectStatus();
    regionNumber = 0;  // default region
    object = null;
    disk = null;
    eventHandlers = null; // default no handler associated 
    regionCount = null;
    capacityPolicy = null;
    userAttrs = null;
    cacheCtx = null;
  }

  /**
   * Frees a cache slot by clearing
   * all the fields of this instance of the
   * <code>Mdslot</code> class.
   */
  synchronized void free()
  {
    wasCounted = false;
    name = null;
    qualifier = null;
    object = null;
    group =  null;
    groupInfo = null;
    ownerInfo = null;
    // 1 sets only bit 0, which getStateString names FREE.
    state = 1;  // FREE
    // Changes the identifier instead of zeroing it, so a handle still holding the old id no longer
    // matches this slot.
    objid = CacheHandle.updateid( objid );
    groupId = 0;
    mygId = -1;
    version = 0;
    timeToLive = 0;
    ttlInterval = 0;
    idleTime = 0;
    regionNumber = 0;
    eventHandlers = null;
    disk = null;
    regionCount = null;
    capacityPolicy = null;
    userAttrs = null;
    cacheCtx = null;

    // The status object is reset rather than replaced, so its instance outlives the free.
    objStatus.reset();
  }

  /**
   *  Prints the state of this cache slot.
   */
  public void printSlot()
  {
    // Slots without a name are treated as unused and print nothing.
    if ( name != null )
    {
      System.out.println(" Qualifier=" + qualifier +
	 " Name=" + name + 
	 " ObjId=" + objid +
	 " Group=" + group +
         " GroupInfo=(" + groupInfo + ")" +
	 " Version=" + version +
         " TimeToLive=" + timeToLive +
         " IdleTime=" + idleTime +
         " TtlInterval=" + ttlInterval +
         " CacheLoader=" + loader +
         " CacheEventHandlers=" + getEventHandlers() +
	 " State=" + getStateString( state ) +
         " Region id=" + regionNumber +
         " Object =" + object +
         " Disk =(" + disk + ")" +
         " status=[" + objStatus.toString() + "]" +
         " ownerinfo=" + ownerInfo + 
         " cacheCtx=" + cacheCtx +
         " userAttributes=" + userAttrs ); 
    } 
  }

  /**
   * Prints Metadata information.
   */
  void dump( OutputStreamWriter outStream )
    throws IOException
  {
    String rawImage = " Qualifier=" + qualifier +
         " Name=" + name +
         " ObjId=" + objid +
         " Group=" + group +
         " GroupInfo=(" + groupInfo + ")" +
         " RefCount=" + refcount +
         " Version=" + version +
         " TimeToLive=" + timeToLive +
         " IdleTime=" + idleTime +
         " TtlInterval=" + ttlInterval +
         " CacheLoader=" + loader + 
         " CapacityPolicy=" + capacityPolicy +
         " CacheEventHandlers=" + getEventHandlers() +
         " State=" + getStateString( state ) +
         " Region id=" + regionNumber +
         " Object =(" + object + ")" +
         " Disk =(" + disk + ")" +
         " status=" + objStatus + 
         " ownerinfo=" + ownerInfo + 
         " cacheCtx=" + cacheCtx + 
         " userAttributes=" + userAttrs + "\n";

    outStream.write( rawImage );
  }

  /*
   * Converts a long state to a hex string followed by the set state names
   *
   * @return string string representation of long state
   */
  static String getStateString( long l )
  {
    // Index i names bit i of the state word; the table has 39 names, bits 0 to 38.
    String st[] = { "FREE", "LOADED", "LOADING", "NEEDLOAD", "VALID",
  		    "UPDATEALL", "INMEMORY", "GROUP", "ONDISK", 
  		    "DISTRIBUTE", "NEEDVERIFY", "REPLY", "DISKONLY",
  		    "DISKABLE", "MEMORY", "REPLACED", "ORIGINAL", "SYNCUP",
		    "FINDONLY", "ATTRSET", "SYNCDEF", "NOWAIT",
                    "TTLDESTROY", "WRITEONLY", "LOADER", "STREAM",
                     "REMOTELOAD", "NOTDEFINED", "REGION", "DISABLED",
                     "ALLOWNULL", "MEASURESIZE", "LISTLOAD", "INV_TIMEOUT",
                     "NO_LOCK", "LOADERSET", "ISFILE", "SPOOLING", 
                     "TIMEINV_LOCALONLY" };

    long mask = 0x01;
    long t = l;
    StringBuffer sb = new StringBuffer( Long.toHexString( l ) + " " );

    // Scans all 64 bits, so a set bit at 39 or above would index past the name table and throw.
    for ( int i = 0; i < 64; i++ )
    {
      // Comparing with 1 works only because mask is 1 and t is shifted right each round; 0x5 gives
      // "5 FREE,LOADING,".
      if ( ( t & mask ) == 1 )
      {
        sb.append( st[ i ] + "," );
      }

      // Arithmetic shift keeps the sign bit, but with mask 1 only the current low bit is tested.
      t >>= 1;
    }

    return ( sb.toString() );

  }

  /**
   * Returns the string representation of all the event handlers
   */
  private String getEventHandlers()
  {
    String ehndlrs = "" ;

    if( eventHandlers == null )
      return "None";

    // Assumes eventHandlers holds at least 6 entries, one per event name index 0 to 5.
    for( int i = 0; i < 6; i++ )
    {
      ehndlrs = ehndlrs + CacheEvent.getEventName( i ) + ":" +
        eventHandlers[ i ] ;
    }

    return ehndlrs;
  }

  /**
   * Returns a string representation of this object.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append(" Qualifier=");
    sb.append( qualifier );
    sb.append(" Name=");
    sb.append( name );
    sb.append(" ObjId=");
    sb.append( objid );
    sb.append(" Group=");
    sb.append( group );
    sb.append(" GroupInfo=(");
    sb.append( groupInfo );
    sb.append(")");
    sb.append(" RefCount=");
    sb.append( refcount );
    sb.append(" Version=");
    sb.append( version );
    sb.append(" TimeToLive=");
    sb.append( timeToLive );
    sb.append(" IdleTime=");
    sb.append( idleTime );
    sb.append(" TtlInterval=");
    sb.append( ttlInterval );
    sb.append(" CacheLoader=");
    sb.append( loader );
    sb.append( " CapacityPolicy=" );
    sb.append( capacityPolicy );
    sb.append(" CacheEventHandlers=");
    sb.append( getEventHandlers() );
    sb.append(" State=");
    sb.append( getStateString( state ) );
    sb.append(" Region id=");
    sb.append( regionNumber );
    sb.append(" Object =(");
    sb.append( object );
    sb.append(")");
    sb.append(" Disk =(");
    sb.append( disk );
    sb.append(")");
    sb.append(" status=");
    sb.append( objStatus );
    sb.append(" ownerinfo=" );
    sb.append( ownerInfo );
    sb.append(" userAttributes=" );
    sb.append( userAttrs );

    return sb.toString();
  }
}
