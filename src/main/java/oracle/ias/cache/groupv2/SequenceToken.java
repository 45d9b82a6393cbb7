package oracle.ias.cache.groupv2;

/**
 * SequenceToken hands out sequence numbers to one owner at a time; an
 * acquired token expires after its TTL.
 */
class SequenceToken implements Cloneable {

  /** This is the default TTL whenever a sequence number is acquired. */
  static final long DEFAULT_TTL = 3000000;

  /**
   * True while no member holds the token.
   */
  private boolean available_;

  private long sequence_;

  private MemberID owner_;

  private long ttl_;

  private long expiredTime_;

  /**
   * Initially, a <code>SequenceToken</code> is created in 'available' state.
   */
  SequenceToken() {
    available_ = true;
    sequence_ = 0;
    ttl_ = DEFAULT_TTL;
  }

  /**
   * Overrides Object.clone method
   * 
   * @return a <code>SequenceToken</code>
   * 
   * @exception CloneNotSupportedException
   */
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy; the owner reference is shared with the clone.
    return (SequenceToken) super.clone();
  }

  /**
   * Sets the TTL of this token.
   * 
   * @param ttl
   */
  synchronized void setTtl(long ttl) {
    ttl_ = ttl;
  }

  /** An owner of this token can force to have this method be consulted. */
  synchronized void releaseIfExpired() {
    // Leaves a token held within its TTL untouched.
    if (!available_ && isExpired()) {
      release();
    }
  }

  /**
   * <code>isExpired</code> returns true if this token is acquired and its
   * TTL has passed.
   */
  synchronized boolean isExpired() {
    if (available_) {
      return false;
    }

    // Strictly past the expiry time; an available token is never expired.
    return expiredTime_ < System.currentTimeMillis();
  }

  /**
   * Acquires this token by owner. Sequence is incremented by 1.
   * 
   * @param member
   *            owner
   */
  synchronized boolean acquiredBy(MemberID member) {

    if (!available_) {
      return false;
    }

    // Expiry example: acquired at time 1000 with the default TTL of 3000000 expires after 3001000.
    expiredTime_ = System.currentTimeMillis() + ttl_;

    available_ = false;
    owner_ = member;
    // The sequence advances only on a successful acquire, never on release, so each holder sees a
    // new number.
    sequence_++;
    return true;
  }

  /** releases this token. */
  synchronized void release() {
    available_ = true;
    owner_ = null;
    expiredTime_=0;
  }

  /**
   * Gets sequence.
   * 
   * @return sequence number
   */
  synchronized long getSequence() {
    return sequence_;
  }

  /**
   * Gets owner.
   * 
   * @return owner
   */
  synchronized MemberID getOwner() {
    return owner_;
  }

  /**
   * Sets owner and sequence and marks this token as acquired.
   * 
   * @param owner
   *            expecting owner
   * @param sequence
   *            expecting sequence number
   */
  synchronized void update(MemberID owner, long sequence) {
    // Unlike acquiredBy, this takes the token even when it is held and sets the sequence as given,
    // without incrementing.
    owner_ = owner;
    sequence_ = sequence;
    available_ = false;
    expiredTime_ = System.currentTimeMillis() + ttl_;
  }

  public String toString() {

    StringBuffer buf = new StringBuffer();
    buf.append("Available=").append(available_).append(", seq=").append(
        sequence_).append(", owner=").append(owner_).append(", isExpired=")
        .append(isExpired()).append(", ttl=").append(ttl_);
    return buf.toString();

  }

}
