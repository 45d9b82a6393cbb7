package oracle.ias.cache;

/**
 * Request for the ownership (lock) of a synchronized object, sent to the
 * other caches. lockName is the name the lock is kept under.
 */
class LockMessage extends Message
{
  Object lockName;

  LockMessage(Object name, String qualifier, String group, Object lockName,
              long type, boolean respond)
  {
    super(name, qualifier, group, type, respond);
    // Name, qualifier, group, type and respond are kept by Message.
    this.lockName = lockName;
  }
}
