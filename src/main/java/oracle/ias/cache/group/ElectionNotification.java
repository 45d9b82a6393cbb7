package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * A coordinator election vote: the nominee and whether it is the confirmed
 * winner. Sent by CoordinatorBroadcast in a UDP datagram or to the node
 * listeners, read by CoordinatorResolver.
 */
class ElectionNotification implements Serializable
{
  /**
   * Written with ObjectOutputStream, so the nominee's class must be serializable as well.
   */
  private Address nominee;
  private boolean winner;

  /**
   * @param nominee the address proposed as coordinator
   * @param winner true if the nominee has been elected
   */
  ElectionNotification(Address nominee, boolean winner)
  {
    this.nominee = nominee;
    this.winner = winner;
  }

  Address getNominee()
  {
    return nominee;
  }

  /**
   * True marks a confirmation of the elected coordinator rather than a vote.
   */
  boolean istheWinner()
  {
    return winner;
  }

  public String toString()
  {
    return "nominee=" + nominee + ", winner=" + winner;
  }
}
