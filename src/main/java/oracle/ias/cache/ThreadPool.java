/*
 * A static pool of WorkerThreads serving one TaskQ, sized between minThreads and maxThreads. init
 * starts minThreads workers. setBusy, given a slot index and whether that slot starts or ends
 * work, keeps the busy and running counts, starting a thread when every running one is busy and
 * retiring an idle one when more than one spare runs. getAcceptPriority maps the busy count to the
 * LOW/NORM/HIGH level that TaskQ.isDeliverable uses to hold back ordinary work as the pool fills.
 * The workers, busy and time arrays are all indexed by slot number.
 */
package oracle.ias.cache;

import java.util.logging.Level;
import java.util.logging.Logger;

class ThreadPool
{
  static final String LOGGER_NAME = "oracle.ias.cache.ThreadPool";

  static final int DEFAULT_MIN   = 5;
  static final int DEFAULT_MAX   = 10;

  static final int LOW_PRIORITY  = 0;
  static final int NORM_PRIORITY = 1;
  static final int HIGH_PRIORITY = 2;

  /**
   * Milliseconds a worker must sit idle before shrinkThread may retire it.
   */
  static final int IDLE_TIME     = 5000; 
  /**
   * Milliseconds term waits for each worker to finish.
   */
  static final int JOIN_TIME     = 2000; 

  static int            minThreads   = DEFAULT_MIN;
  static int            maxThreads   = DEFAULT_MAX;
  static WorkerThread[] workers;
  static TaskQ          taskQ;
  static boolean[]      busy;
  static long[]         time;

  /**
   * runThreads counts workers with shouldRun set; busyThreads counts those inside setBusy(i, true)
   * and setBusy(i, false).
   */
  static int            busyThreads  = 0;
  static int            runThreads   = 0;

  static boolean        ready        = false;

  static Logger logger;

  /**
   * Values of min or max at or below 0 keep the current settings; a second call before term does
   * nothing. Example: min 3, max 8 gives arrays of 9 slots, with workers started in slots 0 to 2.
   */
  static void init(int min, int max, TaskQ tq)
   throws CacheException
  {
    if (ready)
    {
      return;
    }

    if (min > 0)
    {
      minThreads     = min;
    }

    if (max > 0)
    {
      maxThreads     = max;
    }

    // Checked before the increment below, so min 5 with max 4 is rejected.
    if (minThreads > maxThreads)
    {
      throw new InvalidArgumentException(CacheInternal.EXP_INVALARG + 
                                         ": min, max");
    }
    taskQ          = tq;
    // From here on maxThreads is one more than requested, and getMaxThread returns the increased
    // value.
    maxThreads++;
    busyThreads    = 0;
    runThreads     = 0;
    workers        = new WorkerThread[maxThreads];
    busy           = new boolean[maxThreads];
    time           = new long[maxThreads];

    long cTime = System.currentTimeMillis();
    logger = Logger.getLogger(LOGGER_NAME);

    for (int i = 0; i < minThreads; i++)
    {
      workers[i]  = new WorkerThread(i);
      time[i]     = cTime;

      runThreads++;
      workers[i].start();
    }

    ready = true;
  }

  /**
   * Asks every worker to stop, wakes all threads waiting on the queue, then joins each for up to
   * JOIN_TIME; an interrupted join is ignored. Clearing ready lets init run again.
   */
  static void term()
  {
    if (!ready)
    {
      return;
    }

    for (int i = 0; i < maxThreads; i++)
    {
      if (workers[i] != null)
      {
        workers[i].setShouldRun(false);
      }
    }

    taskQ.wakeupAll();

    for (int i = 0; i < maxThreads; i++)
    {
      try
      {
        if (workers[i] != null)
        {
          workers[i].join(JOIN_TIME);
        }
      }
      catch (InterruptedException ie)
      {
      }
    }
    ready = false;
  }

  /**
   * Applies the same plus-one as init; the arrays only grow, so a smaller value just limits which
   * slots the loops visit.
   */
  static synchronized void setMaxThread(int max)
  {
    max ++;
    if (max > maxThreads)
    {
      // Background worker thread may be working now
      WorkerThread[] tmpW = new WorkerThread[max];
      boolean[]      tmpB = new boolean[max];
      long[]         tmpT = new long[max];

      for(int i = 0; i < maxThreads; i++)
      {
        tmpW[i] =  workers[i];
        tmpB[i] =  busy[i];
        tmpT[i] =  time[i];
      }

      workers    = tmpW;
      busy       = tmpB;
      time       = tmpT;
    }

    maxThreads = max;
  }

  static int getMaxThread()
  {
    return maxThreads;
  }

  /**
   * Example with min 5: if 5 run and a fifth becomes busy, 5 >= 5 starts another. If 7 run and
   * busy drops to 5, then 7 > 5 and 7 > 6, so one idle thread is retired.
   */
  static synchronized void setBusy(int i, boolean tf)
  {
    if (tf)
    { // start working
      busy[i] = tf;
      busyThreads++;

      if (busyThreads >= runThreads)
      {
        startNewThread();
      }
    }
    else
    { // finished working
      busy[i] = tf;
      busyThreads--;
      time[i] = System.currentTimeMillis();

      if (runThreads > minThreads && runThreads > busyThreads+1)
      {
        shrinkThread();
      }
    }
  }

  /**
   * First revives a parked worker, one whose shouldRun is off but which has not stopped; otherwise
   * fills an empty or stopped slot with a new thread. When every slot is taken, nothing starts and
   * runThreads is unchanged.
   */
  private static void startNewThread()
  {
    for (int i = 0; i < maxThreads; i++)
    {
      if (workers[i] != null 
        && workers[i].isShouldRun() != true && workers[i].isStop() != true)
      {
        if (logger.isLoggable(Level.FINEST))
        {
          logger.log(Level.FINEST, "[Mem]  restart thread=" + i 
                                   + " busy=" + busyThreads
                                   + " run=" + runThreads);
        }
        workers[i].setShouldRun(true);
        time[i] = System.currentTimeMillis();
        runThreads++;
        return;
      }
    }

    for (int i = 0; i < maxThreads; i++)
    {
      if (workers[i] == null || workers[i].isStop())
      {
        if (logger.isLoggable(Level.FINEST))
        {
          logger.log(Level.FINEST, "[Mem]  start thread=" + i 
                                    + " busy=" + busyThreads
                                    + " run=" + runThreads);
        }
        workers[i]  = new WorkerThread(i);
        time[i]     = System.currentTimeMillis();
        runThreads++;
        workers[i].start();
        return;
      }
    }
  }

  /**
   * Retires at most one worker, the first idle longer than IDLE_TIME; it is only marked not to
   * run, so startNewThread can revive it later.
   */
  private static void shrinkThread()
  {
    long cTime = System.currentTimeMillis();
    for (int i = 0; i < maxThreads; i++)
    {
      if (workers[i] != null && !busy[i] && workers[i].isShouldRun() == true
              && cTime - time[i] > IDLE_TIME)
      {
        workers[i].setShouldRun(false);
        runThreads--;
        if (logger.isLoggable(Level.FINEST))
        {
          logger.log(Level.FINEST, "[Mem]  shrink thread=" + i 
                                   + " busy=" + busyThreads
                                   + " run=" + runThreads);
        }
        return;
      }
    }
  }

  /**
   * Example with min 5 and maxThreads 11 (10 requested): up to 5 busy gives LOW, 6 to 9 gives
   * NORM, and 10 or more gives HIGH.
   */
  static synchronized int getAcceptPriority()
  {
    int result;
    if (busyThreads <= minThreads)
    {
      result = LOW_PRIORITY;
    }
    else if (busyThreads < maxThreads - 1)
    {
      result = NORM_PRIORITY;
    }
    else
    {
      result = HIGH_PRIORITY;
    }
    return result;
  }

  /**
   * True when any slot holds a live thread, including workers that are parked.
   */
  static boolean isAlive()
  {
    if (workers == null)
    {
      return false;
    }
    for (int i = 0; i < maxThreads; i++)
    {
      if (workers[i] != null && workers[i].isAlive())
      {
        return true;
      }
    }
    return false;
  }

  static void interrupt()
  {
    if (workers == null)
    {
      return;
    }
    for (int i = 0; i < maxThreads; i++)
    {
      if (workers[i] != null && workers[i].isAlive())
      {
        workers[i].interrupt();
      }
    }
  }

}
