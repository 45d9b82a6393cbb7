package oracle.ias.cache;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class provides a locking mechanism using Java File mkdir.
 *
 */
class FileLock
{

  /**
   * Name of lock file 
   */
  static final String LOCK_NAME = "_lock_";

  /**
   * Time to wait between lock attempts
   */
  private static final int WAIT_TIME = 50;

  /**
   * Default retry count
   */
  private static final int DEFAULT_RETRY = 1000;

  /**
   * Retry to read lock file
   * 
   * When cleaning the lock it is possible the file
   * was just created and the contents are not written
   * because of multiple processes. 
   */
  private static final int READ_RETRY = 100;

  /**
   * Separator
   */
  private static final char SEPARATOR = '_';

  /**
   * Logger for oracle.ias.cache.FileLock
   */
  static private final String LOGGER_NAME = "oracle.ias.cache.FileLock";
  private static Logger s_logger = Logger.getLogger(LOGGER_NAME);

  /**
   * True if locked
   */
  private boolean locked = false;

  /**
   * The lock File object
   */
  private File lock;

  /**
   * Owner directory
   */
  private File owner;

  /**
   * True if local file system
   */
  private boolean local;

  /**
   * Networking object
   */
  private Net net;

  /**
   * Cache context
   */
  private CacheCtx cacheCtx;

  /**
   * Creates a FileLock object.
   *
   * @param regionPath region where the lock will be created
   */
  FileLock( String regionPath, boolean local, CacheCtx cacheCtx )
  {
    // Only the owner sub-directory name comes from the network object; getLock and releaseLock
    // skip all file work when local is true.
    this.local = local;
    this.cacheCtx = cacheCtx;
    this.net = cacheCtx.getNet();
    lock = new File( regionPath, LOCK_NAME );
  }

  /**
   * Cleans an existing lock if a dead process holds it
   *
   * @param regionPath region where the lock will be cleaned
   */
  void cleanLock( String regionPath )
  {
    long pUid = -1L;
    int retry = 0;
    String[] strs = null;
    
    // Read the dir name refer to the lock holder
    File lock = new File( regionPath, LOCK_NAME );
    if ( s_logger.isLoggable( Level.FINEST ) )
      s_logger.log( Level.FINEST, "[Dsk] FileLock cleaning " + lock );

    boolean found;

    // Retries up to READ_RETRY times while the lock directory exists but its holder sub-directory
    // is not yet listed, since another process may have made the directory without its holder
    // entry yet.
    while( ( found = lock.exists() ) == true && retry < READ_RETRY )
    {
      try
      {
        // Must be a single sub-directory
        strs = lock.list();
        if ( strs != null && strs.length != 0 )
            break;
        // Wait before retrying an empty listing
        Thread.sleep( 10 );
      }
      catch (Exception e )
      {
        // Wait before retrying
        try
        {
          // Pauses after an exception; an empty listing waits in the try block above.
          Thread.sleep( 10 ); 
        }
        catch (Exception ie ) { }
      }
      retry++;
    }

    // found is false once the lock directory disappears, meaning its holder released it meanwhile.
    if ( found == false )
      return;  // lock was deleted

    // retry below READ_RETRY means the loop broke on a non-empty listing, so strs[0] names the
    // holder.
    if ( retry != READ_RETRY )
    {
      // Only the first entry is checked; the holder directory is expected to be the single child
      // of the lock.
      boolean alive = net.isAlive( strs[0] ); 
      if ( alive == true )
      {
        // Live process
        if ( s_logger.isLoggable( Level.FINEST ) )
          s_logger.log(Level.FINEST, "[Dsk] FileLock found live process " +
          pUid + " holds " + lock );
      } 
      else
      {
        if ( s_logger.isLoggable( Level.INFO ) )
          s_logger.log(Level.INFO, "[Dsk] FileLock found dead " + lock +
          " uid=" + pUid );
        // Removes the holder sub-directory first, because File.delete cannot remove a non-empty
        // directory.
        deleteLock( lock, new File( lock, strs[0] ) );
      }
    }
    else
    {
      // Hold dir was not written 
      if ( s_logger.isLoggable( Level.INFO ) )
        s_logger.log(Level.INFO, "[Dsk] FileLock found an uncompleted dead " +
        lock );

      // No holder entry was ever seen, so only the lock directory itself is removed.
      deleteLock( lock, null );
    }
  }

  /**
   * Creates a lock.
   */
  private boolean createLockFile( String purpose )
  {
    boolean rc = true;

    try
    {
      // The holder sub-directory is named by the global uid so cleanLock can test that process for
      // liveness.
      owner = new File( lock, net.getGlobalUid() );

      // First lock the parent process
      rc = lock.mkdir();
      if ( rc == false )
        return rc;

      // Lock the process by creating a dir
      try
      {
        rc = owner.mkdir();
        if ( rc == false )
        {
          if ( s_logger.isLoggable( Level.INFO ) )
            s_logger.log(Level.INFO, "[Dsk] FileLock fail to create " + owner );
        }
      }
      catch (Exception ex )
      {
        if ( s_logger.isLoggable( Level.INFO ) )
          s_logger.log(Level.INFO, "[Dsk] FileLock creating " + owner, ex );
        rc = false;
      }

      // A lock directory without its holder entry would look unfinished to cleanLock, so it is
      // removed here.
      if ( rc == false )
      {
        // Undo lock of the parent directory
        if ( lock.delete() == false && s_logger.isLoggable( Level.INFO ) )
          s_logger.log(Level.INFO, "[Dsk] FileLock fail to delete failed " + 
          lock );
      }
    }
    catch (Exception ex )
    {
      if ( s_logger.isLoggable( Level.INFO ) )
        s_logger.log(Level.INFO, "[Dsk] FileLock creating " + lock, ex );
      rc = false;
    }

    return rc;
  }

  /**
   * Try to get the lock for a number of retries
   *
   * @param purpose purpose of the lock
   * @param millis number of attempts, each followed by a short wait
   * @return boolean true if got the lock
   */
  boolean getLock( String purpose, int millis )
  {
    // Local calls
    if ( local == true )
      return true;

    boolean got = false;
    int retry = 0;

    // Default retry
    if ( millis <= 0 )
      millis = DEFAULT_RETRY; 

    // If this object already holds the lock, the loop is skipped and true is returned without
    // another mkdir.
    while ( locked == false )
    {
      if ( s_logger.isLoggable( Level.FINEST ) )
        s_logger.log(Level.FINEST, "[Dsk] FileLock getting " + 
        purpose + " " + lock + " retry=" + retry );

      locked = createLockFile( purpose );

      if ( locked == true )
        break;

      retry++;
      // millis counts attempts, not milliseconds: millis = 3 gives three attempts and two 50 ms
      // waits.
      if ( retry == millis )  // retries exhausted
        return got;

      try
      {
        Thread.sleep( WAIT_TIME );
      }
      catch ( Exception ex ) { } 
    }

    if ( s_logger.isLoggable( Level.FINEST ) )
      s_logger.log(Level.FINEST, "[Dsk] FileLock got lock " + lock );

    return true;
  }

  /**
   * Try to release the lock
   */
  void releaseLock()
  {
    // Local calls
    if ( local == true )
      return;

    // Unlock by removing the files
    deleteLock( lock, owner );
    // Cleared even if the deletes failed, so a later getLock tries mkdir again.
    locked = false; 
    if ( s_logger.isLoggable( Level.FINEST ) )
      s_logger.log(Level.FINEST, "[Dsk] FileLock released " + lock );
  }

  /**
   * The lock is staled.
   */
  private void deleteLock( File lock, File owner )
  {
    boolean rc;

    if ( owner != null && owner.exists() )
    {
      // Owner must go first; the lock directory cannot be deleted while it still has a child.
      rc = owner.delete();
      if ( rc == false && s_logger.isLoggable( Level.INFO ) )
        s_logger.log(Level.INFO, "[Dsk] FileLock can not delete owner " + owner );
    }

    rc = lock.delete();
    if ( rc == false && s_logger.isLoggable( Level.INFO ) )
      s_logger.log(Level.INFO, "[Dsk] FileLock can not delete lock " + lock );
  }

  /**
   * Lock exists
   */
  boolean exists()
  {
    return lock.exists();
  }
}
