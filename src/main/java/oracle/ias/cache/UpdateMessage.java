package oracle.ias.cache;

/**
 * Message carrying an object's value between caches: updates, remote
 * replaces and search results. Before sending, Net turns updateObj into the
 * serialized bytes of the value; for disk and stream objects the receiver
 * gets the name of a temporary file instead.
 */
class UpdateMessage extends Message
{
  Groups[] groups;
  Object   updateObj;
  long     createTime;
  /**
   * ttlInterval and idleTime are not set by the constructor and stay 0 unless the sender assigns
   * them.
   */
  long     ttlInterval;
  long     idleTime;

  /**
   * True once received: updateObj then holds the value in serialized form
   * (bytes or a file name), never the object itself.
   */
  transient boolean serialized;

  UpdateMessage(Object name, String qualifier, String group, Groups[] groups,
                long type, Object obj, long createTime, boolean respond)
  {
    super(name, qualifier, group, type, respond);
    this.groups = groups;
    this.updateObj = obj;
    this.createTime = createTime;
  }

  void setSerialized()
  {
    // Set on the receiving side. From then on updateObj holds bytes or a file name, not the live
    // value.
    serialized = true;
  }

  /**
   * Sets the kind of value carried (objectType), such as memory, disk or
   * stream.
   */
  void setType(long type)
  {
    objectType = type;
  }

  public String toString()
  {
    return super.toString() + "createTime=" + createTime +
           " ttlInterval=" + ttlInterval + " idleTime=" + idleTime +
           " serialized=" + serialized;
  }
}
