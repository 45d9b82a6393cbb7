package oracle.ias.cache;

import java.util.logging.Level;

/**
 * Worker of the ThreadPool. It takes tasks from ThreadPool.taskQ and runs
 * them, marking its slot busy while a task runs. A worker told not to run
 * ends after its current wait or task; until then ThreadPool may revive it
 * with setShouldRun(true).
 */
class WorkerThread extends Thread
{
  private int              index;
  /**
   * volatile so that a change made by ThreadPool is seen by this loop without locking.
   */
  private volatile boolean shouldRun;
  private volatile boolean stop;

  WorkerThread(int index)
  {
    this.index = index;
    shouldRun  = true;
    stop       = false;
    setName("CacheWorker-" + index);
    setDaemon(true);
  }

  public void run()
  {
    try
    {
      while (shouldRun)
      {
        // null once the queue has been told to rest
        Task task = ThreadPool.taskQ.getTask();
        if (task == null)
        {
          break;
        }

        ThreadPool.setBusy(index, true);
        try
        {
          task.execute();
        }
        catch (CacheException e)
        {
          // Only CacheException is logged here; the worker then goes on to its next task.
          ThreadPool.logger.log(Level.SEVERE, "[Mem] " + getName(), e);
        }
        finally
        {
          // Cleared in finally so a failing task never leaves the slot marked busy.
          ThreadPool.setBusy(index, false);
        }
      }
    }
    finally
    {
      // Set however run ends, including on an unchecked exception from a task.
      stop = true;
    }
  }

  void setShouldRun(boolean b)
  {
    shouldRun = b;
  }

  boolean isShouldRun()
  {
    return shouldRun;
  }

  /**
   * True once the run loop has ended.
   */
  boolean isStop()
  {
    return stop;
  }
}
