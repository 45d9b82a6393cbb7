package oracle.ias.cache;

/**
 * Snapshot of a group's children: slots and the object ids they had when
 * taken, index by index.
 */
class CleanLists
{
  Mdslot[] slots;
  /**
   * ids[i] is the object id that slots[i] held when taken.
   */
  long[]   ids;

  CleanLists(Mdslot[] slots, long[] ids)
  {
    this.slots = slots;
    this.ids = ids;
  }
}
