package oracle.ias.cache;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class encapsulates information passed around the Cache Service system.
 *
 */
class Message implements Serializable
{
  /**
   * Serialization number for this class
   */
  static final long serialVersionUID = -3768779706249190154L;
  
  /**
   * Logger for oracle.ias.cache.Message
   */
  private final String LOGGER_NAME = "oracle.ias.cache.Message";

  /** 
   * The id of the cache manager sending the message. 0 means client is the 
   * sender.
   */
  int senderId;

  /** 
   * Identification of a message.
   */
  long messageId;

  /**
   * qualifier This is typically the name of the region that this object 
   * belongs to.
   */
  String qualifier;

  /** 
   * The name of the object for which this Message plays the role of a 
   * carrier.
   */
  Object name; 

  /** 
   * This is typically the group with which the object is associated in the 
   * Cache.
   */
  String group;

  /** 
   * Type of this Message object
   */
  long objectType;

  /** 
   * To indicate if this message requires a reply from destination
   */
  boolean respond;

  /**
   * To carry an additional boolean value
   */  
  boolean bool1;

  /**
   * To carry a serialized Exception object
   */
  byte[] exception;

  /**
   * Cache host name
   */
  String cacheName;

  /**
   * senderId 0 marks the client as sender; the cache host name is taken from CacheInternal when
   * the message is built.
   */
  Message( Object name, String qualifier, String group, long objectType,
    boolean respond )
  {
    this.name = name;
    this.qualifier = qualifier;
    this.group = group;
    this.objectType = objectType;
    this.respond = respond;
    this.senderId = 0;      // client
    bool1 = false;
    exception = null;
    this.cacheName = CacheInternal.cacheHostName;
  }

  Message( Object name, String qualifier, String group, long objectType,
    boolean respond, boolean bool1 )
  {
    this.name = name;
    this.qualifier = qualifier;
    this.group = group;
    this.objectType = objectType;
    this.respond = respond;
    this.senderId = 0;      // client
    this.bool1 = bool1;
    exception = null;
    this.cacheName = CacheInternal.cacheHostName;
  }

  /**
   * Narrows the object type to int on the way in, unlike the long field.
   */
  void update( int senderId, int objectType, boolean respond )
  {
    this.senderId = senderId;
    this.objectType = objectType;
    this.respond = respond;
  }

  void setException( Exception ex, CacheCtx ctx )
  {
    try
    {
      // The exception is stored as bytes so the message can carry it once serialized; it must be
      // Serializable.
      ByteArrayOutputStream bos = new ByteArrayOutputStream( 0 );
      CacheObjectOutputStream ois = new CacheObjectOutputStream( bos );
      ois.writeObject( ex );
      exception = bos.toByteArray();
    }
    catch ( Exception e )
    {
      // Warning
      Logger logger = ctx.getLogger( LOGGER_NAME );
      if ( logger.isLoggable( Level.WARNING ) )
        logger.log( Level.WARNING, CacheInternal.EXP_RESPFAIL, e );
    }
  }
    
  /**
   * Prints this object.
   */
  public String toString()
  {
    // messageId, exception and cacheName are not all printed; exception and cacheName are omitted.
    return new String( " Message[" +
           " senderId=" + senderId + 
           " messageId=" + messageId + 
           " qualifier=" + qualifier + 
           " name=" + name + 
           " group=" + group + 
           " objectType=" + objectType +
           " respond=" + respond +
           " bool1=" + bool1 + " ] " );
    }
}
