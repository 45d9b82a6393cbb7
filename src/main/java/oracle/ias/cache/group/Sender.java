/*
 * Runs a daemon thread that repeatedly drains the asynchronous job queue and passes each job's
 * packet to one of the transport's synchronous send or multicast calls, chosen by the job's action
 * code. Once the queue is empty, it calls the queue's sleep with 6000 before checking its flag
 * again. stopit clears the flag and wakes the queue so the loop can end.
 */
package oracle.ias.cache.group;

import java.util.logging.Level;
import java.util.logging.Logger;

/* Thread that takes jobs off the asynchronous queue and sends them through the transport. */
class Sender extends Thread
{
  /**
   * Name of the <code>Logger</code> being used.
   */
  static final String  LOGGER_NAME =
                                     "oracle.ias.cache.group.Sender";
  private AsyncQueue asq;
  /**
   * Loop flag, cleared only by stopit; it is checked once per pass, after the queue has been
   * drained.
   */
  private boolean    work = true;
  private GrpCommunication gcomm_;
  private Transport trans_;
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  Sender(GrpCommunication gcomm, Transport trans, AsyncQueue asq)
  {
    this.asq = asq;
    this.gcomm_ = gcomm;
    this.trans_ = trans;

    setName("Sender");
    setDaemon(true);
  }


  public void run()
  {
    Job j;

    while (work)
    {
      do
      {
        // A null result means the queue is empty, which ends the inner drain loop.
        j = asq.dequeue();
        if (j != null)
          execute(j);
      } while (j != null);
      asq.sleep(6000);
    }
  }


  void execute(Job j)
  {
    try
    {
      // Action codes: 0 unicast send, 1 total-ordered send, 2 multicast, 3 total-ordered
      // multicast; any other value is only logged.
      switch (j.action)
      {
        case 0:
          trans_.syncSend((Packet) j.argument);
          break;
        case 1:
          trans_.syncSendTotalOrderedMsg((Packet) j.argument);
          break;
        case 2:
          trans_.syncMulticast((Packet) j.argument);
          break;
        case 3:
          trans_.syncMulticastTotalOrderedMsg((Packet) j.argument);
          break;
        default:
          if (logger_.isLoggable(Level.SEVERE))
            logger_.log(Level.SEVERE,
                        "Invalid Job.");
      }
    }
    catch (Exception e)
    {
      // Exceptions and Errors from one job are logged and swallowed so the sender thread keeps
      // serving later jobs.
      if (logger_.isLoggable(Level.SEVERE))
        logger_.log(Level.SEVERE,
            "Warning: Asynchronize Sender Exception.",
            e);
    }
    catch (Error e)
    {
      if (logger_.isLoggable(Level.SEVERE))
        logger_.log(Level.SEVERE,
            "Warning: Asynchronize Sender Error.",
            e);
    }
  }


  void stopit()
  {
    // The flag is cleared before the wakeup so the woken loop sees false and exits.
    work = false;
    asq.wakeup();
  }
}
