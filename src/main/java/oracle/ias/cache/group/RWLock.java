package oracle.ias.cache.group;

/**
 * A RWLock class
 */

class RWLock
{

   private int waitingWriters = 0;
   private int activeWriters  = 0;
   private int waitingReaders = 0;
   private int activeReaders  = 0;
   private int id;
   /**
    * Static counter; it only numbers locks for toString.
    */
   private static int counter = 0;

   public RWLock()
   {
      id = counter ++;
   }

   /**
    * Allow readers to access the protected entity if there are no writers.
    *
    * @return true if there is no active or waiting writers; false otherwise.
    */
   private boolean allowReader()
   {
      // A waiting writer blocks new readers. A writer waiting for readers to drain is then not
      // starved by newcomers.
      return waitingWriters == 0 && activeWriters == 0;
   }

   /**
    * Allow the writer to access the protected entity if there are no active
    * writers or readers.
    *
    * @return true if there is no active reader or writers; false otherwise.
    */
   private boolean allowWriter()
   {
      return activeReaders == 0 && activeWriters == 0;
   }

   /**
    * Acquire the Read lock. This call will block if this read lock is
    * currently held by a Writer.
    *
    * @exception InterruptedException will be thrown if this method
    * is interrupted when waiting for the read lock.
    *
    */
   synchronized public void acquireReadLock()
      throws InterruptedException
   {
      waitingReaders++;

      // notifyAll wakes every waiter, so the condition is checked again after each wake-up.
      while (!allowReader())
      {
         try {wait();}
         catch (InterruptedException e)
         {
            // Undo the count on interrupt, so the toString figures stay right.
            waitingReaders--;
            throw e;
         }
      }

      waitingReaders--;
      activeReaders++;
   }

   /**
    * Release the read lock.
    */
   synchronized public void releaseReadLock()
   {
      activeReaders--;
      // Readers and writers wait on the same monitor, so all must be woken.
      notifyAll();
   }

   /**
    * Acquire the Write lock. This call will block if this write lock is
    * currently held by a Reader.
    *
    */
   synchronized public void acquireWriteLock()
      throws InterruptedException
   {
      waitingWriters++;

      while (!allowWriter())
      {
         try {wait();}
         catch (InterruptedException e)
         {
           // Undo the count on interrupt. Otherwise allowReader would stay false and readers would
           // block forever.
           waitingWriters--;
           throw e;
         }
      }

      waitingWriters--;
      activeWriters++;
   }

   /**
    * Release the write lock.
    */
   synchronized public void releaseWriteLock()
   {
      activeWriters--;
      notifyAll();
   }

   /**
    * A String representative of this RWLock.
    */
   public String toString()
   {
      return new String(new StringBuffer().append("name: RWLock-").
         append(id).append(" wr:").append(waitingReaders).append(", ar:").
           append(activeReaders).append(", ww:").append(waitingWriters).
             append(", aw:").append(activeWriters).toString());
   }

  
}
