package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Disk file lock, uses a dummy file to acquire a lock. Lock and unlock methods fail 
 * silently if a lock can't be obtained or has errors.
 *
 */
class DiskFileLock {
    
    /** Lock file name variables */
    static final String LOCK_NAME = "_lck_";
    
    /** File name used for lock files */
    File m_file;
    
    /** File lock file channel, not thread-safe */
    FileChannel m_channel;
    
    /** FileChannel lock */
    java.nio.channels.FileLock m_lock;
    
    /** 
     * Disk cache is or not a local store? 
     */
    private boolean m_local = false;
    
    /**
     * Constructor
     * @param local - true if we're dealing with a local file system, in which
     *                case we don't need to obtain an FS lock 
     */
    DiskFileLock (boolean local) {
     m_local = local;   
    }
    
    /**
     * Constructor without a lock file.
     */
    DiskFileLock () {
     // null lock file name
    }
    
    /**
     * Construct File lock given a file path for creation.
     * @param path File path.
     * @param local - true if we're dealing with a local file system, in which
     *                case we don't need to obtain an FS lock  
     */
    DiskFileLock(String path, boolean local) {
	m_file = new File (path, LOCK_NAME);
     m_local = local;
    }
        
    /**
     * Acquires a lock on a file already opened for read/write, using
     * the file's channel.
     * @param opnFile open, r/w file that we want to lock
     */
    void getLock(RandomAccessFile opnFile)
        throws java.io.IOException 
    {
	// On a local store all three lock methods return at once, and no lock is ever held.
	if (m_local) { return; } // return immediately
        // get the file lock
        m_channel = opnFile.getChannel();
        // Blocks until an exclusive lock on the whole file is granted. File locks are held per
        // process, so they order separate processes, not threads of one JVM.
        m_lock = m_channel.lock();
    }
    
    /**
     * Opens the lock file and acquires a lock on it using a file
     * channel's lock structure.  The lock may be obtained via m_lock.
     * @throws IOException in the event of difficulty
     */
    void getLock() throws java.io.IOException {
	if (m_local) { return; } // return immediately

        // Locks the separate _lck_ file in the path. The constructors without a path leave m_file
        // null.
        RandomAccessFile dummyFile = 
            new RandomAccessFile(m_file, "rw");
        m_channel = dummyFile.getChannel();
        m_lock = m_channel.lock();
    }
    
    /**
     * Release the file lock given our file channel and lock.  Under various
     * error conditions, some null pointers are acceptible exceptions
     */
    void releaseLock() {
	if (m_local) { return; } // return immediately

        try { 
            if (m_lock != null) { m_lock.release(); }
            // Closing a channel taken from a RandomAccessFile also closes that file.
            if (m_channel != null) { m_channel.close(); }
        } catch (Exception ex) {
            ; // ignore under the circumstances
        }
        
    }
    
    /**
     * Simple unit test to open a RandomAccessFile, with an
     * add by 1 and keep order thing.
     * @param sysArgs
     */
    public static void main(String[] sysArgs)
        throws Exception
    {
        int id = Integer.parseInt(sysArgs[0]);
        DiskFileLock flock = new DiskFileLock(false);
        RandomAccessFile f = new RandomAccessFile("ylocktest", "rw");
        System.err.println("try to get lock " + id);
        flock.getLock(f);
        //write order with respect to sibling processes
        int troll = 0;
        // An empty file raises EOFException, so the counter starts at 0.
        try { troll = f.readInt(); } catch (Exception ex) {}
        
        // sleep a while (millis) while holding the lock
        Thread.currentThread();
        // Holding the lock for 500 ms makes concurrent runs take turns, so N runs leave N in the
        // file.
        Thread.sleep(500);
        ++troll;
        
        f.seek(0);
        f.writeInt(troll);
        System.err.println("write seq="+troll+" @ " + id);
        
        flock.releaseLock();
        f.close();
    }
}
