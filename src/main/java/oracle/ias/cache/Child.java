package oracle.ias.cache;

/**
 * Entry of a group's child table: object id of the child (0 = free entry)
 * and its slot.
 */
class Child
{
  /**
   * An id of 0 marks the entry as free.
   */
  long   id;
  Mdslot slot;
}
