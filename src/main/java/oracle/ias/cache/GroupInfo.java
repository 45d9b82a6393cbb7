package oracle.ias.cache;

/**
 * Pairs an object identifier with the index of its group name in a name table.
 */
class GroupInfo
{
  /**
   * Group object unique identifier
   */
  long id;

  /**
   * Group name table index
   */
  int index;

  /**
   * Creates a GroupInfo object.
   */
  GroupInfo( long objId, int groupIndex )
  {
    // No check is made on either value; callers supply them as they stand.
    this.id = objId;
    this.index = groupIndex;
  }
}
