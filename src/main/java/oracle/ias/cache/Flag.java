package oracle.ias.cache;

/**
 * Out-parameter of Bucket.findSlot. mask takes slot state bits: 2 = loaded,
 * 4 = being loaded by another thread (slot is the one to wait on),
 * 8 = needs a load and the caller is the loader.
 */
class Flag
{
  /**
   * Holds bit 2, 4 or 8 as described above; slot goes with 4.
   */
  long   mask;
  Mdslot slot;
}
