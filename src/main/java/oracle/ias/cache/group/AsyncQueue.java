package oracle.ias.cache.group;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * First-in first-out queue of Jobs between the Transport, which enqueues
 * asynchronous sends, and the Sender thread, which takes them off.
 */
class AsyncQueue
{
  static final String LOGGER_NAME = "oracle.ias.cache.group.AsyncQueue";

  private LinkedList       jobs = new LinkedList();
  private GrpCommunication gcomm_;
  private Logger           logger_ = Logger.getLogger(LOGGER_NAME);

  AsyncQueue(GrpCommunication gcomm)
  {
    gcomm_ = gcomm;
  }

  /**
   * Appends a job and wakes up the waiting consumer.
   */
  synchronized void enqueue(Job job)
  {
    jobs.addLast(job);
    // Wakes a consumer blocked in sleep(), so a new job goes out without waiting for the timeout.
    notifyAll();
  }

  /**
   * Removes the oldest job.
   *
   * @return the job, or null if the queue is empty
   */
  synchronized Job dequeue()
  {
    // Never blocks; the consumer polls here and waits in sleep() between polls.
    return (jobs.isEmpty() ? null : (Job) jobs.removeFirst());
  }

  /**
   * Waits up to ms milliseconds for a job or a wakeup; returns at once if
   * jobs are waiting.
   */
  synchronized void sleep(int ms)
  {
    // Checked under the same lock as enqueue(), so a job added before the wait is always seen, and
    // one added during the wait calls notifyAll().
    if (jobs.isEmpty())
    {
      try
      {
        // An interrupt just ends the wait early, like a timeout.
        wait(ms);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * Wakes up the consumer waiting in sleep().
   */
  synchronized void wakeup()
  {
    notifyAll();
  }

  /**
   * Logs the queued jobs.
   */
  synchronized void dump()
  {
    StringBuffer buf = new StringBuffer("--- Start dumping AsyncQueue: ");
    buf.append(jobs.size()).append(" job(s) ---");
    for (int i = 0; i < jobs.size(); i++)
    {
      buf.append("\n#").append(i + 1).append(".\t").append(jobs.get(i));
    }
    buf.append("\n--- End dumping AsyncQueue ---");
    // SEVERE, so the dump shows at the default logging level.
    logger_.log(Level.SEVERE, buf.toString());
  }
}
