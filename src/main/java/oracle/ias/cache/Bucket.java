/*
 * Keeps the cache metadata for one hash bucket: a SlotTree of elements, each holding an Mdslot
 * whose state is a bit mask, plus bitmaps indexed by element id (memory) and by disk record number
 * (disk) that track valid, zero-reference, recently active and idle slots. The synchronized
 * methods share one bucket monitor over the bitmaps, refcounts and the per-device DiskCache
 * arrays, and slot state changes are also guarded by synchronizing on the Mdslot. A lookup through
 * findSlot or getSlot adds a reference that objRelease drops; objInvalidate clears the valid bit
 * and then calls objRelease, which frees the element once it is unreferenced and has no children.
 * Periodic callers run cleanTtl, cleanIdle, clean, the disk cleaners and resetmaps, which together
 * decide what to evict or spool, while disk work goes to dGlobalList or dLocalList at the
 * context's device index. Group slots keep child lists whose aggregate statistics aggStats rolls
 * up toward the cache-wide totals.
 */
package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

final class Bucket 
{
  /**
   * Bucket number, combined with an element id by CacheHandle.makeid to form each slot's objid and
   * passed to every DiskCache this bucket creates.
   */
  int bucknum;

  SlotTree slotList;                  // object slot structures
  /**
   * Raised in findSlot, getSlot with addRef and inccounts, and lowered in objRelease with
   * removeRef and deccounts, so it should equal the sum of the slot refcounts changed through
   * those paths.
   */
  int refcount;                       // Total bucket refcount

  /**
   * Initial SlotTree allocation, initial length of both DiskCache arrays, and the step by which
   * growDiskList lengthens them.
   */
  static final int ALLOCSIZE = 10;
  /**
   * Initial length of a group's child list and the step by which addChild grows it when every
   * entry is taken.
   */
  static final int CHILDLISTSIZE = 32;

  BitMap zeroref;                    // mem zero ref counted slots
  BitMap validslots;                 // mem allocated slot bitmap
  BitMap activeslots;                // mem updated since last check
  BitMap intvl1;                     // mem updated about 1 interval ago
  BitMap diskZeroref;                // disk zero ref counted slots
  BitMap diskValidslots;             // disk allocated slot bitmap
  BitMap diskActiveslots;            // disk updated in current interval
  BitMap diskIntvl1;                 // disk updated about 1 interval ago
  /**
   * Elements that are valid, unreferenced and have an idle time; objRelease and setAttributes set
   * the bit, findSlot clears it on the first new reference, and cleanIdle scans it.
   */
  BitMap idleslots;

  int mapCapacity;                    // capacity of the memory slot bitmaps

  /**
   * Scratch fields reassigned by freeSlot, freeDiskSlot, initFromDisk, migrateFile and
   * updateDiskNotify; setOnDisk reads globalDiskCache, so its value is whatever the last of those
   * left.
   */
  DiskCache diskCache;                // local file cache
  DiskCache globalDiskCache;          // global file cache
  /**
   * Both arrays are indexed by CacheCtx.getIndex() and always have the same length, since
   * growDiskList replaces them together.
   */
  DiskCache [] dLocalList;            // local file caches
  DiskCache [] dGlobalList;           // global file caches
  /**
   * When false, growDiskMaps does nothing and resetmaps leaves the disk interval maps untouched.
   */
  boolean isDistributed;

  /**
   * Created on first use by updateDisk and keyed by region qualifier; initRegionFromDisk loads a
   * region only if its qualifier is present here.
   */
  HashMap diskList;

  static final String LOGGER_NAME    = "oracle.ias.cache.Bucket";
  Logger               logger_;

  /**
   * Every bitmap starts empty except activeslots and diskActiveslots, which start all ones:
   * findSlot clears a bit on access, so a set bit means not accessed since the last resetmaps.
   * mapCapacity is read back from a bitmap because BitMap decides its own capacity.
   */
  Bucket(int i, boolean isDistributed)
  {
    slotList = new SlotTree(ALLOCSIZE);
    zeroref = new BitMap();
    validslots = new BitMap();
    activeslots = new BitMap();
    activeslots.initMap(1);
    intvl1 = new BitMap();
    diskZeroref = new BitMap();
    diskValidslots = new BitMap();
    diskActiveslots = new BitMap();
    diskActiveslots.initMap(1);
    diskIntvl1 = new BitMap();
    idleslots = new BitMap();
    mapCapacity = intvl1.getCapacity();
    refcount = 0;
    bucknum = i;
    dLocalList = new DiskCache[ALLOCSIZE];
    dGlobalList = new DiskCache[ALLOCSIZE];
    this.isDistributed = isDistributed;
    logger_            = Logger.getLogger(LOGGER_NAME);
    diskList = null;
  }

  /**
   * A found slot counts as present unless isExpired says its TTL has passed, so a group parent
   * lacking 0x400000 stays present after its deadline.
   */
  synchronized boolean isPresent(Object name, String qualifier,
				 int region, int key)
  {
    Element elem = slotList.findElement(key, name, qualifier, region, false);
    if (elem == null) { 
      return false;
    }
    if (isExpired(elem.slot)) {
      return false;
    }
    return true;
  }

  /**
   * Returns 0 when no live slot exists, 1 only when bits 0x100 and 0x200 are both set and bit 2 is
   * clear, and -1 otherwise. Example: state 0x310 gives 1, state 0x312 gives -1 because bit 2 is
   * set, and 0x110 gives -1 because 0x200 is missing.
   */
  synchronized int canDefine(Object name, String qualifier, int region, int key)
  {
    Mdslot slot;
    Element elem;

    elem = slotList.findElement(key, name, qualifier, region, false);
    if (elem == null) {
      return 0;
    }
    slot = elem.slot; 
    if (isExpired(slot)) {
      return 0;
    }
    if ((slot.state & 2L) != 0) {
      return -1;
    }
    if ((slot.state & 0x300L) == 0x300L) {
      return 1;
    }
    return -1;
  }

  /**
   * Region slots are looked up with the qualifier as both name and qualifier and region 0; a
   * missing or expired region yields 0, the same value an unset regionNumber has.
   */
  synchronized int getRegionNumber(String qualifier, int key) 
  {
    Element elem;
    Mdslot slot;

    elem = slotList.findElement(key, qualifier, qualifier, 0, false);
    if (elem == null) {
      return 0;
    }
    slot = elem.slot;
    if (isExpired(slot)) {
      return 0;
    }
    return slot.regionNumber;
  }

  /**
   * Returns the count of the last RegionCount in the array, the one setAttributes appends most
   * recently; unlike getRegionNumber it does not test expiry, and -1 means no region slot or no
   * counts.
   */
  synchronized int getRegionCount(String qualifier, int key)
  {
    Element elem;
    Mdslot slot;
    int i;

    elem = slotList.findElement(key, qualifier, qualifier, 0, false);
    if (elem == null) {
      return -1;
    }
    slot = elem.slot;
    if (slot.regionCount == null) {
      return -1;
    }
    i = slot.regionCount.length;
    return slot.regionCount[i-1].getCount();
  }

  /**
   * Same lookup as getRegionCount but returns the disk object count of the last RegionCount entry,
   * again -1 when the region or its counts are absent.
   */
  synchronized int getRegionDiskCount(String qualifier, int key)
  {
    Element elem;
    Mdslot slot;
    int i;

    elem = slotList.findElement(key, qualifier, qualifier, 0, false);
    if (elem == null) {
      return -1;
    }
    slot = elem.slot;
    if (slot.regionCount == null) {
      return -1;
    }
    i = slot.regionCount.length;
    return slot.regionCount[i-1].diskCount;
  }
 
 /**
  * Region slots get groupInfo.parent in addChild when they carry 0x10000000, so a top-level region
  * can return null here while a missing or expired one throws.
  */
 synchronized String getParent(String qualifier, int key) 
   throws RegionNotFoundException
  {
    Element elem;
    Mdslot slot;

    elem = slotList.findElement(key, qualifier, qualifier, 0, false); 
    if (elem == null) {
      throw new RegionNotFoundException
        (CacheInternal.EXP_NOREGION + ": \"" + qualifier + "\"");
    }
    slot = elem.slot;
    if (isExpired(slot)) {
      throw new RegionNotFoundException 
	(CacheInternal.EXP_NOREGION + ": \"" + qualifier + "\"");
    }
    return slot.groupInfo.parent;
  }

  /**
   * Finds or creates the slot for a request, adds one reference to it and the bucket, and reports
   * through status.mask: 8 means this caller set the loading bit 4 and must load, 4 means bit 4
   * was already set, 2 means bit 2 is set. Every non-null return must be balanced by objRelease
   * with removeRef true.
   */
  synchronized Mdslot findSlot(ObjectReq request, int key, Flag status) 
    throws LoadConflictException, CacheFullException, 
	   ObjectExistsException, IOException, SecurityException, 
	   DiskCacheException, CacheException
  {
    // Request bit 0x1000000 is passed to findElement as its add flag.
    boolean addslot = ((request.type & 0x1000000L) != 0);
    Element elem = slotList.findElement(key, request.name, 
					request.qualifier, request.qualId,
					addslot);
    Mdslot slot;
    
    // The mask is cleared first so an early null return or a path that skips the mask switch
    // leaves 0.
    status.mask = 0;
    if (elem == null) {
      // With 0x40000 set a missing object is not created; the caller gets null and a zero mask.
      if ((request.type & 0x40000L) != 0) {
	return null;
      }
      // A reused free element may still carry its old Mdslot, so objid is assigned and the bitmaps
      // grown only when the element has never had a slot; elid reaching mapCapacity means the maps
      // must grow before setBit on it.
      elem = slotList.getFreeElement(); 
      elem.key = key;
      slotList.insertElement(elem);
      if (elem.slot == null) {
	elem.slot = new Mdslot();
	elem.slot.objid = CacheHandle.makeid(bucknum, elem.elid);
	if (elem.elid >= mapCapacity) {
	  growMaps();
	}
      }
      slot = elem.slot;
      validslots.setBit(elem.elid);
      synchronized (slot) {
	slot.qualifier = request.qualifier;
	slot.name = request.name;
	// The new state is the request type plus 0x10, the valid bit that objInvalidate clears and
	// objRelease checks before freeing.
	slot.state = request.type | 0x10L;
      }
      if ((request.type & 0x80L) != 0) {  // new slot is group parent
	if (slot.groupInfo == null) {
	  slot.groupInfo = new MdGroup();
	}
      }
      if ((request.type & 0x10000000L) != 0) {
	// For 0x10000000 requests the region number is carried in request.oldId.
	slot.regionNumber = (int) request.oldId;
      }
      // Clears bits 0x200 and 0x200000 that were copied in from the request type.
      slot.state &= ~0x200200L; 
      // For 0x1000 requests the region context's device index selects the global or local disk
      // cache, whose checkDisk result becomes the mask; a negative index leaves the mask 0, so bit
      // 4 is not set below.
      if ((request.type & 0x1000L) == 0x1000L) {
	DiskCache dcache; 
	int devNum;

	devNum = CacheInternal.getCacheCtx(request.qualifier).getIndex();
	if (devNum >= 0) {
	  if (CacheInternal.isDistributedObject(slot)) {
	    dcache = dGlobalList[devNum];
	  } else {
	    dcache = dLocalList[devNum];
	  }
	  status.mask = dcache.checkDisk(slot);
          // Makes sure the disk bitmaps cover the record number checkDisk assigned before any code
          // sets or clears that bit.
          growDiskMaps(slot.disk.mdRecNum);
	}
      } else {
	status.mask = 8L;
      }
      // Setting bit 4 under the slot lock is what makes later findSlot calls on the same name get
      // mask 4 instead of 8.
      if ((status.mask & 8L) != 0) {
	synchronized (slot) {
	  slot.state |= 4L;
	}
      }
    } else {  // slot exists
      // exception, access mode is unique and object exists
      if (((request.type & 0x800000L) != 0) && 
	  ! isExpired(elem.slot) && 
	  ! CacheInternal.NULL_OBJECT.equals(elem.slot.object)) {
	// Even though the call throws, a group parent that is loading leaves mask 4 and the slot in
	// status for the caller to inspect.
	if (((request.type & 0x80L) != 0) && 
	    ((elem.slot.state & 4L) != 0)) {
	  status.mask = 4L;
	  status.slot = elem.slot;
	}
	String objName;
	if (elem.slot.name == null) {
	  objName = " ";
	} else {
	  objName = " \"" + elem.slot.name + "\"";
	}
	throw new ObjectExistsException
	  (CacheInternal.EXP_OBJEXISTS + objName);
      }
      // for valid object or add 
      if ((request.type & 0x8000L) != 0) {
	// update may hand back a different element holding a replacement slot, so the slot is re-read
	// from elem below.
	elem = update(request, elem);
	if (elem == null) { // unable to update
	  return null;
	}
      }
      slot = elem.slot;
      // Request bit 0x200000 refuses to join a load already in progress.
      if (((request.type & 0x200000L) != 0) &&
	  ((slot.state & 4L) != 0)) {
	throw new LoadConflictException(CacheInternal.EXP_LDCONFL);
      }
      // The mask logic is skipped only when 0x40000 is set and 0x8000 clear. Example: type 0x40000
      // skips it, while 0x48000 and 0x8000 both run it.
      if ((request.type & 0x48000L) != 0x40000L) {
	synchronized (slot) {
	  if ((slot.state & 4L) == 4L) {
	    status.mask = 4L;
	  } else
	    if ((slot.state & 2L) == 2L) {
	      status.mask = 2L;
	    } else {
	      status.mask = 8L;
	      slot.state |= 4L;
	    }
	}
      }
    }
    // Clearing zeroref and activeslots removes the element from the cleanLocal and cleanGlobal
    // candidate set, which needs all of activeslots, intvl1 and zeroref set.
    slot.objStatus.lastAccess = System.currentTimeMillis();
    zeroref.clearBit(elem.elid);  // clear zerocount map
    activeslots.clearBit(elem.elid);
    // The disk bitmaps are kept only for distributed slots already on disk (bit 0x100), indexed by
    // disk record number rather than element id.
    if (((slot.state & 0x100L) != 0) && 
	CacheInternal.isDistributedObject(slot, request.qualifier)) {
      diskZeroref.clearBit(slot.disk.mdRecNum);
      diskActiveslots.clearBit(slot.disk.mdRecNum);
    }
    synchronized (slot) {
      slot.refcount++;
      slot.objStatus.accessCount++;
    }
    // On the first reference of an idle slot it leaves idleslots, and a future timeToLive, which
    // objRelease set as the idle deadline, is cleared so cleanIdle will not expire it while in
    // use.
    if ((slot.idleTime != 0) && (slot.refcount == 1)) {
	idleslots.clearBit(elem.elid);
	if (slot.timeToLive >= System.currentTimeMillis()) {
	  slot.timeToLive = 0;
	}
    }
    refcount++;
    return slot;
  }

  /**
   * Locates the element by disk identity; the object still counts as referenced while it is valid
   * (0x10) or some holder keeps a positive refcount.
   */
  synchronized boolean checkObjectRef(DiskMessage m)
    throws CacheException
  {
    Element elem = slotList.getElement
      (m.name, m.qualifier, m.instNum, m.mdId, m.fileName);
    if ((elem == null) || (((elem.slot.state & 0x10L) == 0) && (elem.slot.refcount <= 0))) {
      return false;
    }
    return true;
  }

  /**
   * The element must exist; callers reach it only once the slot is unreferenced. A local,
   * non-distributed disk copy is freed and its file size removed from local and, for distributed
   * contexts, global disk usage; a CacheException there is only logged so the memory part is still
   * freed.
   */
  synchronized void freeSlot(int elid)
  {
    Mdslot slot = slotList.getElement(elid).slot;
    int devNum;
    
    CacheCtx ctx = slot.cacheCtx;

    if (((slot.state & 0x100L) != 0) && 
	(! CacheInternal.isDistributedObject(slot))) {
      try {
        devNum = ctx.getIndex();
        diskCache = dLocalList[devNum];
	long size = 
	  diskCache.freeSlot(slot.name, slot.disk.fileName, 
			  slot.disk.mdRecNum, slot.disk.instNum);
	CacheInternal.updateLocalDisk(size, false, ctx);
	if (ctx.isDistributed()) {
	  CacheInternal.updateGlobalDisk(size, false, ctx);
	}
      } catch (CacheException e) {
	CacheInternal.exceptionLog("[Mem] ", e);
      }
    }
    if ((slot.state & 0x40L) != 0) {
      // Only slots counted as in memory (0x40) give back their share of the current count.
      CacheInternal.decCurCnt(slot);
    }
    validslots.clearBit(elid);
    if (((slot.state & 0x100L) != 0) && 
	CacheInternal.isDistributedObject(slot)) {
     diskValidslots.clearBit(slot.disk.mdRecNum);
    }
    // Returning the element to the free list comes last, after every bitmap bit for it is cleared.
    slotList.freeElement(elid);
  }

  /**
   * Frees a record in the global disk cache of the given device and returns the size
   * DiskCache.freeSlot reports; the device's global cache must already exist.
   */
  synchronized long freeDiskSlot(Object name, String fileName, int mdRecNum,
				 int instNum, int devNum)
    throws CacheException
  {
    long fileSize;

    globalDiskCache = dGlobalList[devNum];
    fileSize = globalDiskCache.freeSlot(name, fileName, mdRecNum, instNum);
    return fileSize;
  }

  // make the object invalid and release it; the slot is freed
  // once its refcount drops to 0
  synchronized void objInvalidate(int elid, long objid, boolean strict, 
				  boolean destroy, int reason)
    throws CacheException
  {
    // An objid mismatch means the element now holds another object, so a strict caller gets
    // InvalidObjectException and a lenient one returns without releasing anything.
    Mdslot slot = slotList.getElement(elid).slot;
    CacheHandle owner;
    Hashtable ownerTable;

    synchronized (slot) {
      if (slot.objid != objid) {
	if (strict) {
	  throw new InvalidObjectException(CacheInternal.EXP_BADID);
	} else {
	  return;
	}
      } else if ((slot.state & 0x10L) != 0) {
	// A group parent that is not being destroyed stays valid; if it has a TTL, a fresh deadline is
	// set and requeued. Example: ttlInterval 60 gives now plus 60000 ms.
	if (((slot.state & 0x80L) != 0) && (! destroy)) {
	  if (slot.timeToLive != 0) {
	    slot.timeToLive = System.currentTimeMillis() +
	      slot.ttlInterval * 1000;
	    TimeElement t = new TimeElement(slot);
	    CacheInternal.ttlQ.putTimeElement(t);
	  }
	} else {
	  synchronized (slot) {
	    // Clearing 0x10 and 0x4000000 and removing the element from lookup hides the object at
	    // once, while the element stays allocated until objRelease frees it.
	    slot.state &= ~0x4000010L;
	  }
	  slotList.removeElement(elid);
	  // A disk copy is invalidated in the global or local cache of the slot's device, chosen the
	  // same way as in findSlot.
	  if ((slot.state & 0x100L) != 0) {
	    int devNum = slot.cacheCtx.getIndex();
	    DiskCache dcache;
	    if (CacheInternal.isDistributedObject(slot)) {
	      dcache = dGlobalList[devNum];
	    } else {
	      dcache = dLocalList[devNum];
	    }
	    dcache.invalidate(slot);
	  }
	  // Only when destroying the slot that owns its OwnerInfo is the lock holder's table entry
	  // marked destroyed; notifyAll on the bucket wakes threads blocked in getLock, which recheck
	  // the valid bit and throw.
	  if (destroy && (slot.ownerInfo != null) && 
	      (slot == slot.ownerInfo.slot)) {
	    owner = slot.ownerInfo.lockHolder;
	    if (owner != null) {
	      ownerTable = owner.lockTable;
	      if (ownerTable != null) {
		ownerTable.put(slot.name, "000DESTROYED$$");
	      }
	      notifyAll();
	    }
	  }
	  validslots.clearBit(elid);
	  if (((slot.state & 0x100L) != 0) && 
	      CacheInternal.isDistributedObject(slot)) {
	    diskValidslots.clearBit(slot.disk.mdRecNum);
	  }
	  // In-memory region counts are lowered only for ordinary slots, since group parents (0x80)
	  // and 0x1000000 slots were not counted as objects.
	  if (((slot.state & 0x40L) != 0) && 
	      ((slot.state & 0x1000080L) == 0)) {
	    RegionCount [] counts = slot.regionCount;
	    if (counts != null) {
	      for (int i = 0; i < counts.length; i++) {
		counts[i].dec(slot.objStatus.size);
	      }
	    }
	  }
	  // Disk counts use the file size, each RegionCount in the chain sharing the decrement.
	  if ((slot.state & 0x100L) != 0) {
	    RegionCount [] counts = slot.regionCount;
	    if (counts != null) {
	      for (int i = 0; i < counts.length; i++) {
		counts[i].diskDec(slot.objStatus.fileSize);
	      }
	    }
	  }
	}
	// Reason 1 suppresses events entirely; other reasons send event 0 and then event 4, 5 or 3.
	// Example: clearBucket passes reason 2 and so queues events 0 and 3.
	if (reason != 1) {
	  setEvent(slot, 0, reason);
	  if (reason == 4) {
	    setEvent(slot, 4, reason);
	  } else if (reason == 5) {
	    setEvent(slot, 5, reason);
	  } else {
	    setEvent(slot, 3, reason);
	  }
	}
      }
    }
    // Release always runs, so the slot is freed here once unreferenced. Only a strict caller holds a
    // reference of its own (from findSlot) to drop; cascaded children and cleanups hold none.
    objRelease(elid, objid, strict);
  }

  /**
   * Drops one reference when removeRef is set and then, if the slot is unreferenced and childless,
   * marks it zero-ref and either frees it (valid bit clear) or starts its idle timer. The returned
   * GroupInfo is non-null only when a freed group slot still has a parent, so the caller can
   * detach it with objReleaseGroup.
   */
  synchronized GroupInfo objRelease(int elid, long objid, boolean removeRef)
    throws CacheException
  {
    Mdslot slot;
    GroupInfo groupInfo = null;

    slot = slotList.getElement(elid).slot;
    if (slot.objid != objid) {
      if (removeRef) {
	throw new CacheException(CacheInternal.EXP_BADID);
      } else {
	return null;
      }
    }
    if (removeRef) {
      // Both counts are lowered before the negative check, so the exception is thrown with the
      // counts already decremented.
      slot.refcount--;
      refcount--;
      if (slot.refcount < 0) {
	throw new CacheException(CacheInternal.EXP_NEGREFCNT + " " +
				 slot.name + " " + slot.refcount);
      }
    }
    if ((slot.refcount == 0) && 
	((slot.groupInfo == null) || (slot.groupInfo.kidCount == 0))) {
      // zeroref marks the element as a cleanup candidate; the disk map is marked the same way for
      // distributed slots on disk.
      zeroref.setBit(elid);
      if (((slot.state & 0x100L) != 0) && 
	  CacheInternal.isDistributedObject(slot)) {
	diskZeroref.setBit(slot.disk.mdRecNum);
      }
      if ((slot.state & 0x10L) == 0) { 
	if (((slot.state & 0x80L) != 0) && (slot.groupId > 0)) {
	  // GroupInfo is built from the slot's groupId and mygId, the parent objid and child index
	  // that objReleaseGroup matches against.
	  groupInfo = new GroupInfo(slot.groupId, slot.mygId);
	}
	freeSlot(elid);
      } else if ((slot.idleTime != 0) && ((slot.state & 0x80L) == 0)) {
	// A valid non-group slot with an idle time gets a deadline of idleTime seconds from now.
	// Example: idleTime 30 sets timeToLive to now plus 30000 ms and the idleslots bit for
	// cleanIdle.
	idleslots.setBit(elid);
	slot.timeToLive = System.currentTimeMillis() +
	  slot.idleTime * 1000;
      }
    }
    return groupInfo;
  }

  /**
   * Queues an OBJEVENT task only when a listener is registered for the type; a group parent (0x80)
   * skips listeners marked as defaults, which exist there to be inherited by children. The event
   * carries the object, or the name when no object is held.
   */
  synchronized void setEvent(Mdslot slot, int type, int reason)
  {
    if ((slot.eventHandlers != null) && (slot.eventHandlers[type] != null)) {
      if (((slot.state & 0x80L) == 0) || 
	  (! slot.eventDefault[type])) {
	if (logger_.isLoggable(Level.INFO)) {
	  logger_.log(Level.INFO, "set event=" + type + " slotname=" + 
		      slot.name + " state=" + Mdslot.getStateString(slot.state));
	}
	CacheEvent event;
	if (slot.object == null) {
	  event = new CacheEvent(type, slot.name, slot.qualifier, slot.name, 
				 slot.eventHandlers[type], reason);
	} else {
	  event = new CacheEvent(type, slot.name, slot.qualifier, slot.object, 
				 slot.eventHandlers[type], reason);
	}
	Task t = new Task(Task.OBJEVENT, event, slot.cacheCtx);
	CacheInternal.asyncTaskQ.putTask(t);
      }
    }
  }

  /**
   * Detaches a child entry from a parent only if the parent's objid still equals the id recorded
   * for the child and the entry is occupied, so a stale or repeated release changes nothing; the
   * index is returned to the free map for addChild.
   */
  synchronized void objReleaseGroup(int elid, GroupInfo childInfo, 
				    long objid)
  {
    Mdslot slot;

    slot = slotList.getElement(elid).slot;
    if ((slot.objid == childInfo.id) && 
	(slot.groupInfo.children != null) &&
	(childInfo.index != -1) &&
	(slot.groupInfo.children[childInfo.index].id != 0))	{
      slot.groupInfo.kidCount--;
      slot.groupInfo.children[childInfo.index].id = 0;
      slot.groupInfo.children[childInfo.index].slot = null;
      slot.groupInfo.childFreeMap.setBit(childInfo.index);
    }
  }

  /**
   * Throws when the element now holds a different objid; with addRef both counts rise, so the
   * caller must later call objRelease or deccounts.
   */
  synchronized Mdslot getSlot(int elid, long objid, boolean addRef)
    throws InvalidObjectException
  {
    Mdslot slot;

    slot = slotList.getElement(elid).slot;
    if (slot.objid != objid) {
      throw new InvalidObjectException(CacheInternal.EXP_BADID);
    }
    if (addRef) {
      refcount++;
      slot.refcount++;
    }
    return slot;
  }

  /**
   * Applies an update request to an existing slot and returns null when no update should happen,
   * the same element when updated in place or already loading, or a new element holding a
   * replacement slot.
   */
  private synchronized Element update(ObjectReq request, Element elem)
    throws IOException, CacheException
  {
    Mdslot slot, slot2;

    slot = elem.slot;
    if (((request.type & 0x40000L) != 0) && 
	((slot.state & 2L) == 0)) {
      return null;  // was deleted when update occurs but no load will occur
    }
    if ((slot.state & 4L) != 0) {
      return elem; // someone else is loading
    }
    // Bit 0x4000 must be set on a slot for it to accept updates.
    if ((slot.state & 0x4000L) == 0) {
      throw new InvalidOperationException(CacheInternal.EXP_INVALUPDATE + 
					  slot.name); 
    }
    // Without request bit 0x200, a slot locked through 0x20000 may be updated only by its current
    // lock holder.
    if (((request.type & 0x200L) == 0) &&
	((slot.state & 0x20000L) != 0) &&
	(slot.ownerInfo.lockHolder != request.caller)) {
      throw new NotOwnerException(CacheInternal.EXP_NOTOWNER + slot.name);
    }
    if (((request.type & 0x200L) != 0) &&
	((slot.state & 0x200L) == 0)) {
      return null;
    }
    // The request receives the old group and objid, which findSlot uses as regionNumber for
    // 0x10000000 requests.
    request.group = slot.group;
    request.oldId = slot.objid;
    // A slot that is referenced, on disk (0x100) or flagged 0x2000000000 cannot be changed in
    // place, so a fresh element with the same key gets a copy; otherwise the existing slot is
    // reused below.
    if ((slot.refcount != 0) || 
	((slot.state & 0x2000000100L) != 0)) {
      int key = elem.key;
      elem = slotList.getFreeElement();
      elem.key = key;
      if (elem.slot == null) {
	elem.slot = new Mdslot();
	elem.slot.objid = CacheHandle.makeid(bucknum, elem.elid);
        if (elem.elid >= mapCapacity) {
	  growMaps();
	}
      }   
      slot2 = elem.slot;
      validslots.setBit(elem.elid);
    } else {
      // A new objid makes handles holding the old id fail their objid checks, then the slot takes
      // the new load arguments and loses bit 2.
      slot.objid = CacheHandle.updateid(slot.objid);
      slot.object = request.loadArgs;
      slot.state |= 0x8000L;
      slot.state &= ~2L;
      if ((slot.state & 0x80000000L) != 0) {
	CacheInternal.decCurCnt(slot);
      }
      if ((slot.state & 0x40L) != 0) {
	RegionCount [] counts = slot.regionCount;
	if (counts != null) {
	  for (int i = 0; i < counts.length; i++) {
	    counts[i].dec(slot.objStatus.size);
	  }
	}
      }
      setEvent(slot, 1, 0);
      return elem;
    }
    // The replacement inherits identity, grouping, owner, timing, region and policy settings, but
    // not bits 0x2, 0x100 and 0x2000000000, so it starts without the old disk copy.
    slot2.qualifier = slot.qualifier;
    slot2.name = slot.name;
    slot2.group = slot.group;
    slot2.cacheCtx = slot.cacheCtx;
    slot2.state = slot.state;
    slot2.mygId = slot.mygId;
    slot2.groupId = slot.groupId;
    slot2.object = request.loadArgs;
    slot2.ownerInfo = slot.ownerInfo;
    slot2.idleTime = slot.idleTime;
    slot2.ttlInterval = slot.ttlInterval;
    slot2.regionNumber = slot.regionNumber;
    slot2.regionCount = slot.regionCount;
    slot2.capacityPolicy = slot.capacityPolicy;
    slot2.state |= 0x8000L;
    slot2.state &= ~0x2000000102L;
    slot.objStatus.clone(slot2.objStatus);
    
    // When the capacity check fails, both slots are invalidated, the old one with reason 5 and the
    // new one with reason 1 so it fires no events, before CacheFullException is thrown.
    if (! CacheInternal.incrCurCnt(slot2)) {
      objInvalidate(CacheHandle.findSlot(slot.objid),
		    slot.objid, false, false, 5);
      objInvalidate(CacheHandle.findSlot(slot2.objid),
		    slot2.objid, false, false, 1);
      throw new CacheFullException(CacheInternal.EXP_FULL);
    }
    // Listeners move to the replacement and are removed from the old slot, so only the replacement
    // fires later events.
    if (slot.eventHandlers != null) {
      slot2.eventHandlers = new CacheEventListener[6];
      slot2.eventDefault = new boolean[6];
      for (int i = 0; i < 6; i++) {
	slot2.eventHandlers[i] = slot.eventHandlers[i];
	slot2.eventDefault[i] = slot.eventDefault[i];
      }
    }
    slot.eventHandlers = null;
    // A distributed old slot that was on disk is queued for invalidation unless request bit 0x200
    // is set.
    if (((request.type & 0x200L) == 0) && 
        (CacheInternal.isDistributedObject(slot)) && 
	((slot.state & 0x100L) != 0)) {
      CacheInternal.addInvalidation(slot, true);
    }
    // The old slot is invalidated without dropping a reference; objRelease frees it at once only
    // if nothing still refers to it.
    objInvalidate(CacheHandle.findSlot(slot.objid), slot.objid,
		  false, false, 1);
    // The replacement is looked up under its key before insertElement, the same order findSlot and
    // loadSlot use.
    slotList.findElement(elem.key, slot2.name, slot2.qualifier,
			 slot2.regionNumber, false);
    slotList.insertElement(elem);
    // A TTL interval starts a new deadline only if the copied timeToLive is zero. Example:
    // ttlInterval 10 gives now plus 10000 ms.
    if ((slot2.ttlInterval > 0) && (slot2.timeToLive == 0)) {
      slot2.timeToLive = System.currentTimeMillis() + slot2.ttlInterval * 1000; 
    }
    setEvent(slot2, 1, 0);
    return elem;
  }

  /**
   * The parent is found through child.groupId without adding a reference. When the child's entry
   * still holds parentid and the child is valid, the entry is pointed at the child; otherwise an
   * occupied entry is freed and, for a valid child, re-added at a new index by addChild.
   */
  synchronized void setGroup(int slotid, Mdslot child, long parentid)
    throws InvalidObjectException, CacheException
  {
    Mdslot parent = getSlot(slotid, child.groupId, false);
    
    if ((parent.groupInfo.children[child.mygId].id == parentid) &&
	(parentid != 0) &&
	((child.state & 0x10L) != 0)){
      // self is valid, point the group list entry at this slot
      parent.groupInfo.children[child.mygId].id = child.objid;
      parent.groupInfo.children[child.mygId].slot = child;
      
    } else if (parent.groupInfo.children[child.mygId].id != 0) { 
      // remove the entry from the group list, re-add if self is valid
      parent.groupInfo.kidCount--;
      parent.groupInfo.children[child.mygId].id = 0;
      parent.groupInfo.children[child.mygId].slot = null;
      parent.groupInfo.childFreeMap.setBit(child.mygId);
      if ((child.state & 0x10L) != 0) {
	addChild(parent, child);
      }
    }
  }

  /**
   * Only region slots, whose name equals their qualifier, take a region number, and the first
   * non-zero value set stays; the current number is returned either way.
   */
  synchronized int setRegionNumber(Mdslot slot, int regionNumber)
    throws RegionNotFoundException
  {
    if (! slot.name.equals(slot.qualifier)) {
      throw new RegionNotFoundException(CacheInternal.EXP_NOREGION);
    } 
    if (slot.regionNumber== 0) {
      slot.regionNumber = regionNumber;
    } 
    return slot.regionNumber;
  }

  /**
   * Loads only regions that updateDisk recorded in diskList.
   */
  synchronized void initRegionFromDisk(String regionname, String glocation, 
				       String llocation, CacheCtx ctx) 
    throws DiskCacheException, NullObjectNameException
  {
    if ((diskList != null) && (diskList.containsKey(regionname))) {
      initFromDisk(regionname, glocation, llocation, ctx);
    }
  }

  /**
   * Grows the DiskCache arrays when the device index is past their end, then for distributed
   * contexts creates the global cache if needed and loads the region from it; the local cache is
   * only created, not loaded.
   */
  synchronized void initFromDisk(String regionname, String glocation, 
				 String llocation, CacheCtx ctx)
    throws DiskCacheException, NullObjectNameException
  {
    int devNum;

    devNum = ctx.getIndex();
    if (devNum >= dGlobalList.length) {
      growDiskList();
    }
    if (ctx.isDistributed()) {
      globalDiskCache = dGlobalList[devNum];
      if (globalDiskCache == null) {
	globalDiskCache = newDiskCache(CacheInternal.getInternalVersion(), 
				       glocation, false, ctx);
	dGlobalList[devNum] = globalDiskCache;
      }
      globalDiskCache.loadFromDisk(regionname, true);
    }
    if (dLocalList[devNum] == null) {
      diskCache = newDiskCache(CacheInternal.getInternalVersion(), llocation,
			       true, ctx);
      dLocalList[devNum] = diskCache;
    }
  }

  /**
   * Migrate diskcaches from old version location to new version location, 
   * target.
   */
  synchronized void migrateDiskCache(String regionName, String path, 
    String target, CacheCtx ctx, int inputVersion) 
    throws DiskCacheException, CacheException
  {
    // The input cache is opened at the old version; the finally block closes it and returns the
    // handle even when migration throws.
    CacheHandle handle = null;
    DiskCache inputDC = newDiskCache(inputVersion, path, false, ctx);
    
    try {
      handle = ctx.getHandle();
      // get all diskcaches in old location 
      while (inputDC.getNextFile(regionName)) {
	// migrate each diskcache to new location
	handle.migrateVersions(inputDC, target);
      }
    } finally {
      inputDC.close();
      if (handle != null) {
        ctx.releaseHandle(handle);
      }
    }
  }

  /**
   * Migrate a diskcache from an old version location to a new version
   * location.
   */
  synchronized void migrateFile(DiskCache inputDC, String outputPath, 
    CacheCtx ctx) 
    throws DiskCacheException
  {
    // The target global cache is created at the current internal version if the device has none,
    // then migrates the input cache's file into itself.
    int devNum;
    
    devNum = ctx.getIndex();
    if (devNum >= dGlobalList.length) {
      growDiskList();
    }

    globalDiskCache = dGlobalList[devNum];
    if (globalDiskCache == null) {
      globalDiskCache = 
        newDiskCache(CacheInternal.getInternalVersion(), outputPath, false, ctx);
      dGlobalList[devNum] = globalDiskCache;
    }

    globalDiskCache.migrateFile(inputDC);
  }

  /**
   * Builds a new element and slot for a disk entry not in memory, grows the bitmaps when the
   * element id reaches capacity, and fills it from the disk cache.
   */
  private void loadSlot (DiskCache dcache, int key)
    throws DiskCacheException
  {
    Mdslot slot;
    Element elem;

    elem = slotList.findElement(key, dcache.name, dcache.qualifier, 0, false);
    elem = slotList.getFreeElement(); 
    elem.key = key;
    slotList.insertElement(elem);
    if (elem.slot == null) {
      elem.slot = new Mdslot();
      elem.slot.objid = CacheHandle.makeid(bucknum, elem.elid);
      if (elem.elid >= mapCapacity) {
	growMaps();
      }
    }
    slot = elem.slot;
    validslots.setBit(elem.elid);
    loadSlot(dcache, slot);
  }

  /**
   * Fills a slot from disk metadata and resets its state to 0x8000000, which setAttributes and
   * addChild test to tell disk-loaded slots apart, before ORing in disk flags, loading status,
   * 0x110 and the storage type.
   */
  private void loadSlot (DiskCache dcache, Mdslot slot)
    throws DiskCacheException
  {
    slot.qualifier = new String(dcache.qualifier);
    slot.name = dcache.name;
    slot.timeToLive = dcache.timeToLive;
    slot.ttlInterval = dcache.ttlInterval;
    slot.idleTime = dcache.idleTime;
    slot.version = dcache.version;
    slot.state = 0x8000000L;
    slot.cacheCtx = dcache.getCacheCtx();
    slot.objStatus.fileSize = dcache.fileSize;

    if (slot.disk == null) {
      slot.disk = new MdDisk();
    }
    
    slot.disk.path =  new String(dcache.path);
    slot.disk.instNum = dcache.instNum;
    slot.disk.mdRecNum = dcache.mdRecNum;
    slot.disk.fileName = new String(dcache.fileName);
    slot.disk.overFlow = dcache.overFlow;
    // The disk bitmaps must cover the record number before diskValidslots marks it.
    growDiskMaps(slot.disk.mdRecNum);
    diskValidslots.setBit(slot.disk.mdRecNum);
    if (dcache.flags != 0) {
      slot.state |= dcache.flags;
    }
    if (dcache.isLoading()) {
      slot.state |= 0x4000000L;
    }
    slot.state |= (0x110L | dcache.storType);
    if (slot.timeToLive == 0) {
      // Bit 0x400 is set for slots whose disk entry has no TTL.
      slot.state |= 0x400L;
    }
    if ((slot.state & 0x1000L) != 0) {
      // For 0x1000 slots the object is the file's path. Example: path "/d" and fileName "f" give
      // "/d" plus the separator plus "f".
      slot.object = slot.disk.path+File.separator+slot.disk.fileName;
    }
  }
  /**
   * Copies disk metadata from the current globalDiskCache into the slot.
   */
  private void setOnDisk (Mdslot slot)
  {   
    DiskCache dcache = globalDiskCache;
    slot.disk.fileName = new String(dcache.fileName);
    slot.disk.path = new String(dcache.path);
    slot.disk.instNum = dcache.instNum;
    slot.disk.mdRecNum = dcache.mdRecNum;
    slot.state |= dcache.storType;
    slot.objStatus.fileSize = dcache.fileSize;
    if (dcache.flags != 0) {
      slot.state |= dcache.flags;
    }

    // Under the slot lock the slot is marked on disk; if loading has ended, the loading bit is
    // cleared and threads waiting on the slot are woken.
    synchronized (slot) {
      slot.state |= 0x100L;
      if (dcache.isLoading()) {
	slot.state |= 0x4000000L;
      } else {
	slot.state &= ~0x4000000L;
	slot.notifyAll();
      }
    }
  }
  
  /**
   * Gives back -1 without touching disk for invalid slots and for non-Serializable names or
   * objects. Otherwise asks the device's cache for the slot's disk status, marks the slot on disk
   * and adds a slot reference, without the bucket count, that updateDiskSlot later drops.
   */
  synchronized long checkDiskSlot(Mdslot slot) 
    throws DiskCacheException
  {
    long fileSize = -1;
    
    if (((slot.state & 0x10L) == 0) || 
	((slot.object != null) && !(slot.object instanceof Serializable)) || 
	(!(slot.name instanceof Serializable))) {
      return fileSize;
    }
    DiskCache dcache;
    int devNum;
    CacheCtx ctx = slot.cacheCtx;
    // A slot without a context uses device 0.
    devNum = 0;
    if (ctx != null) {
      devNum = ctx.getIndex();
    }
    if (CacheInternal.isDistributedObject(slot)) {
      dcache = dGlobalList[devNum];
    } else {
      dcache = dLocalList[devNum];
    }
    fileSize = dcache.checkDisk(slot);
    growDiskMaps(slot.disk.mdRecNum);
    // A status of 4 for a slot not yet on disk sets the loading bit 0x4000000, the bit setOnDisk
    // and updateDisk test.
    if (fileSize == 4L && ((slot.state & 0x100L) == 0)) {
      slot.state |= 0x4000000L;
    }
    slot.state |= 0x100L; 
    slot.refcount++;
    return fileSize; 
  }

  /**
   * Writes the slot through the device's cache, then adds its file size to local disk usage for a
   * local cache or marks the record valid for a shared one, and to global usage when the context
   * is distributed.
   */
  synchronized void updateDiskSlot(Mdslot slot) 
    throws DiskCacheException
  {
    DiskCache dcache;

    int devNum = 0;
    boolean isDist = false;
    boolean isLocal = false;
    
    CacheCtx ctx = slot.cacheCtx;
    devNum = ctx.getIndex();
    isDist = ctx.isDistributed();

    if (CacheInternal.isDistributedObject(slot)) {
      dcache = dGlobalList[devNum];
    } else {
      dcache = dLocalList[devNum];
    }
    dcache.updateSlot(slot);
    
    isLocal = dcache.isLocal();
    if (isLocal) {
      CacheInternal.updateLocalDisk(slot.objStatus.fileSize, true, ctx);
    } else {
      diskValidslots.setBit(slot.disk.mdRecNum);
    }
    if (isDist) {
      CacheInternal.updateGlobalDisk(slot.objStatus.fileSize, true, ctx);
    }
    // Drops the slot-only reference taken by checkDiskSlot; the bucket refcount is not changed.
    slot.refcount--;
  }

  /**
   * After writing, an unreferenced slot no longer counted in memory (0x40 clear) drops its object
   * and bit 2; bit 0x2000000000, which removeFromMem sets while the object awaits spooling, is
   * always cleared.
   */
  synchronized void updateSpooledSlot(Mdslot slot)
    throws CacheException
  {
    updateDiskSlot(slot);

    synchronized (slot) {
      if ((slot.refcount == 0) && 
	  ((slot.state & 0x40L) == 0)) {
	slot.state &= ~2L;
	slot.object = null;
      }
      slot.state &= ~0x2000000000L;
    }
  }

  /**
   * Ownership states used here: 0, 1, 2 and 3. State 3, or state 0 with acquire, takes the lock as
   * state 1 and returns true; the current holder also gets true; a different holder in state 1 or
   * 2 makes the caller wait; the remaining cases make the caller holder in state 2 and return
   * false.
   */
  synchronized boolean getLock(Mdslot slot, OwnerInfo ownerInfo, 
			    CacheHandle lockHolder, boolean acquire, 
			    int waitMilli)
    throws InvalidObjectException, TimeoutException, ResponseFailedException
  {
    if ((slot.state & 0x10L) == 0) {
      throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
    }
    if ((ownerInfo.state == 3) ||
	((ownerInfo.state == 0) && (acquire))) {
      ownerInfo.lockHolder = lockHolder;
      ownerInfo.state = 1;
      return true;
    } else if ((ownerInfo.state == 1) &&
	       (ownerInfo.lockHolder == lockHolder)) {
      return true;
    } else if (((ownerInfo.state == 1) || 
		(ownerInfo.state == 2)) && 
	       (ownerInfo.lockHolder != lockHolder)) {
      // Waiters are counted so checkOwnershipResponse and releaseLock know whether to notify;
      // every exit from the loop, normal or thrown, lowers the count again.
      ownerInfo.lockWaiters++;
      // The deadline is fixed once and the wait time is recomputed after each wake. Example:
      // waitMilli 500 and a wake after 200 ms leaves 300; at 0 or below the next pass throws
      // TimeoutException.
      long endTime = System.currentTimeMillis() + (long) waitMilli;
      while (ownerInfo.lockHolder != null) {
	if (waitMilli <= 0) {
	  ownerInfo.lockWaiters--;
	  throw new TimeoutException();
	}
	try {
	  wait(waitMilli);
	} 
	catch (InterruptedException ignore) {
	  // interruption is ignored, the remaining wait time is recomputed
	}
	finally {
	  waitMilli = (int) (endTime - System.currentTimeMillis());
	} 

	// A slot invalidated while waiting, which objInvalidate signals with notifyAll, ends the wait
	// with InvalidObjectException.
	if ((slot.state & 0x10L) == 0) {
	  ownerInfo.lockWaiters--;
	  throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
	}
      }
      ownerInfo.lockWaiters--;
      // After the holder clears, state 0 means ownership failed, state 1 grants the lock, and any
      // other state gives false with retry set.
      if (ownerInfo.state == 0) {
	throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL);
      }
      ownerInfo.lockHolder = lockHolder;
      if (ownerInfo.state == 1) {
	return true;
      } else {
        ownerInfo.retry = true;
        return false;
      }
    }
    ownerInfo.lockHolder = lockHolder;
    ownerInfo.state = 2;
    return false;
  }

  /**
   * Status 1 confirms ownership. Any other status clears the holder, and the state drops to 0
   * unless the status is 7 with local waiters, who are then woken.
   */
  synchronized void checkOwnershipResponse(OwnerInfo ownerInfo, Response resp)
  {
    ownerInfo.retry = false;
    if (resp.status == 1) {
      ownerInfo.state = 1;
    } else {
      ownerInfo.lockHolder = null; 
      if ((resp.status != 7) || 
	  ownerInfo.lockWaiters == 0) {
	ownerInfo.state = 0;
      }
      if (ownerInfo.lockWaiters > 0) {
	notifyAll();
      }
    }
  }

  /**
   * Returns 1 after releasing a lock held in state 3, 3 when a remote request is registered as
   * waiter, 7 when the request must retry, and 4 otherwise.
   */
  synchronized int giveupOwnership(OwnerInfo ownerInfo, Task task)
  {
    if (ownerInfo.state == 3) {
      ownerInfo.state = 0;
      return 1;
    } else if (ownerInfo.state == 1) {
      // Only one remote waiter is kept; a new one replaces it only after the old deadline passes.
      // maxWaitTime is turned from a duration into a deadline. Example: 5000 becomes now plus 5000
      // ms.
      if ((ownerInfo.remoteWaiter == null) || 
          (ownerInfo.remoteWaiter.maxWaitTime < System.currentTimeMillis())){
        ownerInfo.remoteWaiter = task;
        task.maxWaitTime += System.currentTimeMillis();
        return 3;
      } else {
        return 7;
      }
    } else if (ownerInfo.state == 2) {
      CacheHandle h = ownerInfo.lockHolder;
      Response r = null;
      // In state 2 a response already received means the request should retry (7); otherwise the
      // pending response is given status 7.
      if (h == null || (r = h.resp) == null) {
	return 4;
      }
      if (r.replyReceived) {
	return 7;
      }
      r.setStatus(7);
      return 4;
    }
    return 4;
  }
  
     
  /**
   * Releasing clears the holder and hands the lock to local waiters first, but at most 8 times in
   * a row while a remote waiter is pending, counted by localCount. Example: after the 8th local
   * hand-off the next release goes to the remote waiter.
   */
  synchronized void releaseLock(OwnerInfo ownerInfo, CacheHandle unLocker)
  {
    if (ownerInfo == null) {
      return;
    }

    ownerInfo.lockHolder = null;
    if ((ownerInfo.lockWaiters > 0) && (ownerInfo.localCount < 8)) {
      if (ownerInfo.remoteWaiter != null) {
	ownerInfo.localCount++;
      } 
      notifyAll();
    } else {
      if (ownerInfo.remoteWaiter != null) {
	// A remote waiter still within its deadline gets a RESPLOCK reply carrying the original
	// message id at its reply address; ownership drops to 0, or to 2 with local waiters woken.
	// Send failures are only logged.
	if (ownerInfo.remoteWaiter.maxWaitTime > System.currentTimeMillis()) {
	  Task task = ownerInfo.remoteWaiter;
	  Message msg = (Message) task.info;
	  ownerInfo.state = 0;
	  ownerInfo.localCount = 0;
	  // hand the lock over to the waiting remote instance
	  try {
	    CacheCtx ctx = unLocker.cacheCtx;
	    msg = new Message(msg.name, msg.qualifier, msg.group, 
                              msg.objectType, false);
	    msg.update(CacheInternal.cacheId, 1, false);
	    msg.messageId = ((Message) task.info).messageId;
	    task = new Task(Task.RESPLOCK,
			    msg, ctx);
	    task.replyAddr = ownerInfo.remoteWaiter.replyAddr;
	    ctx.getNet().memSend(ownerInfo.remoteWaiter.replyAddr, task, null);
	    if ((ownerInfo.lockWaiters > 0)) {
	      ownerInfo.state = 2;
	      notifyAll();
	    }
	  } 
	  catch (Exception e) {
	    CacheInternal.exceptionLog("[Mem] ", e);
          } 
	} else { // remote waiter timed out
	  // With no live remote waiter the lock is left free in state 3, which getLock grants
	  // immediately.
	  ownerInfo.state = 3;
	}
	ownerInfo.remoteWaiter = null;
      } else { // no waiting cache
	ownerInfo.state = 3;  
      }
    }
  }

  /**
   * Validates the slot, then applies attributes: region limits for group slots, TTL, version,
   * priority, policy and user attributes for non-disk-loaded slots, idle timer, flags, listeners
   * and size.
   */
  synchronized void setAttributes(int elid, long objid, Attributes attr)
    throws InvalidObjectException, 
    CantSynchronizeGroupException, IOException
  {
    Mdslot slot;
    long timeToLive = 0;
    long groupFlags = CacheInternal.setFlags(attr);
    boolean ttlExpired = false;

    // check if valid
    slot = getSlot(elid, objid, false);
    if (((slot.state & 0x10L) == 0) || 
	(slot.objid != objid)) {
      throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
    }
    // For non-group slots a negative ttl takes the default, and defaultTtl is set to -1 so the
    // groupInfo default below is never written.
    if ((slot.state & 0x80L) == 0) {
      if (attr.ttl < 0) {  // if SLOT ttl = defaultTtl
	attr.ttl = attr.defaultTtl;
      }
      attr.defaultTtl =-1;
    }
    // check ttl region size max count and region defaults
    if ((slot.state & 0x80L) != 0)  {
      int i, len;
      boolean setC;
      
      i = 0;
      len = 0;
      setC = false;
      if (slot.regionCount != null) {
	len = slot.regionCount.length;
	RegionCount [] counts = slot.regionCount;
	// Only the RegionCount whose id is this slot's objid is reset, and only for limits greater
	// than zero.
	for (i = 0; i < len; i++) {
	  if (slot.objid == counts[i].getId()) {
	    if (attr.maxCount > 0) {
	      counts[i].resetMax(attr.maxCount);
	    }
	    if (attr.maxSize > 0) {
	      counts[i].resetSize(attr.maxSize);
	    }
	    if (attr.maxDiskCount > 0) {
	      counts[i].resetDiskMax(attr.maxDiskCount);
	    }
	    if (attr.maxDiskSize > 0) {
	      counts[i].resetDiskSize(attr.maxDiskSize);
	    }
	    setC = true;
	  }
	}
      }
      // Without an own entry a new RegionCount is appended to a copied array. Example: two
      // inherited entries give a new array of three with the new entry at index 2, which
      // getRegionCount then reads.
      if (! setC) {
	RegionCount count = new RegionCount(slot.objid, attr.maxCount, 
					    attr.maxSize, attr.maxDiskCount, 
					    attr.maxDiskSize);
	RegionCount [] cnts = new RegionCount[len + 1];
	for (int j = 0; j < len; j++) {
	  cnts[j] = slot.regionCount[j];
	}
	cnts[len] = count;
	slot.regionCount = cnts;
      }
    }
    // Timing and defaults apply only to slots not loaded from disk (0x8000000 clear). A ttl in
    // seconds becomes an absolute deadline. Example: ttl 20 gives now plus 20000 ms.
    if ((slot.state & 0x8000000L) == 0) { //slot defaults
      if (attr.ttl > 0) {
	timeToLive = System.currentTimeMillis() + attr.ttl * 1000;
	slot.timeToLive = timeToLive;
      }
      if (attr.versionSet) {
	slot.version = attr.version;
      }
      slot.objStatus.priority = attr.priority;
      slot.capacityPolicy = attr.policy;
      if (attr.userAttrs != null) {
	if (slot.userAttrs == null) {
	  slot.userAttrs = (Hashtable)attr.userAttrs.clone();
	} else {
	  slot.userAttrs.putAll(attr.userAttrs);
	}
      }
      // A ttl of 0 on a slot that had a deadline clears it and marks it for removal from the TTL
      // queue below.
      if ((slot.timeToLive > 0) && (attr.ttl == 0)) {
	// attr.ttl == 0 indicates ttl was cleared, done with time queue
	ttlExpired = true;
	slot.timeToLive = 0;
      }
      // A new TTL forces idle time to 0, while without one a non-negative idleTime replaces the
      // old value.
      if (timeToLive == 0 && attr.idleTime >= 0) {
	slot.idleTime = attr.idleTime;
      } else if (timeToLive > 0) {
	slot.idleTime = 0; // if active ttl then idle must be 0
      }
      if (attr.ttl >= 0) { 
	// attr.ttl >= 0 indicates ttl was set
	slot.ttlInterval = attr.ttl;
      }
      if (attr.defaultTtl >= 0) {
	slot.groupInfo.ttlDefaultInterval = attr.defaultTtl;
      }
    }
    // check idle
    if ((timeToLive == 0) && (slot.refcount == 0) && 
	(slot.idleTime != 0) && ((slot.state & 0x80L) == 0)) {
      slot.timeToLive = System.currentTimeMillis() +
	slot.idleTime * 1000;
      idleslots.setBit(elid);
    } 
    // default flags
    if (attr.flagsSet) {
      // The flag bits in this mask are replaced by the computed flags, and 0x80000 is set so
      // addChild no longer copies parent settings into this slot.
      slot.state &= ~0x400c0532a00L;
      slot.state |= groupFlags | 0x80000L;
    }
    // check event handler
    if (attr.handlers != null) {
      if (slot.eventHandlers == null) {
	slot.eventHandlers = new CacheEventListener[6];
	slot.eventDefault = new boolean[6];
      }
      // Only listener indexes marked in handlerSet change; the arrays always hold 6 entries.
      for (int i = 0; i < 6; i++) {
	if (attr.handlerSet[i]) {
	  slot.eventHandlers[i] = attr.handlers[i];
	  slot.eventDefault[i] = attr.handlerDefault[i];
	}
      }
    }
    
    // Group slots with a deadline are queued for TTL processing; a cleared TTL removes them from
    // the queue.
    if ((slot.state & 0x80L) != 0) {
      if (slot.timeToLive > 0) {
	TimeElement telem = new TimeElement(slot);
	CacheInternal.ttlQ.putTimeElement(telem);
      } else if (ttlExpired) {
	CacheInternal.ttlQ.removeElement(slot.objid);
      }
    }
    slot.objStatus.size = attr.size;
  }

  /**
   * Keep the bucket and slot counts in step; inccounts also counts an access, deccounts performs
   * no zero-ref or free processing.
   */
  synchronized void deccounts(Mdslot slot)
  {
    refcount--;
    slot.refcount--;
  }

  synchronized void inccounts(Mdslot slot)
  {
    refcount++;
    slot.refcount++;
    slot.objStatus.accessCount++;
  }

  /**
   * Adds child to the parent's child list and copies inherited settings into it; a slot cannot be
   * its own parent.
   */
  synchronized void addChild(Mdslot parent, Mdslot child)
    throws CacheException
  {
    Child [] newList;
    int list;
    int bit;

    if (parent == child) {
      throw new GroupNameException(CacheInternal.EXP_GRPLOOP);
    }

    // The first child allocates 32 entries and a free map with every bit set.
    if (parent.groupInfo.children == null) {
      //initial group
      parent.groupInfo.kidCount = 0;
      parent.groupInfo.children = new Child[CHILDLISTSIZE];
      newList = parent.groupInfo.children;
      for (int i = 0; i<CHILDLISTSIZE; i++) {
	newList[i] = new Child();
      }
      parent.groupInfo.childFreeMap = new BitMap(CHILDLISTSIZE);
      parent.groupInfo.childFreeMap.initMap(1);
    } else {
      // add child to group
      newList = parent.groupInfo.children;
      list = newList.length;
      // A full list grows by 32 entries with the free map extended with ones. Example: 32 children
      // and a 33rd add give 64 entries, the new child at index 32.
      if (list == parent.groupInfo.kidCount) {
	// grow child list and its free map
	newList = new Child[list + CHILDLISTSIZE];
	for (int i = 0; i < list; i++) { // copy old list
	  newList[i] = parent.groupInfo.children[i];
	}
	for (int i = list; i < newList.length; i++) {
	  newList[i] = new Child();
	}
	parent.groupInfo.children = newList;
	parent.groupInfo.childFreeMap.growMap(newList.length, 1);
      }
    }
    // The lowest free index is taken, and it is stored in mygId for setGroup and objReleaseGroup.
    bit = parent.groupInfo.childFreeMap.nextBit(0);
    parent.groupInfo.childFreeMap.clearBit(bit);
    newList[bit].id = child.objid;
    newList[bit].slot = child;
    parent.groupInfo.kidCount++;
    
    // Ordinary children take the parent's region number, while region children (0x10000000) record
    // the parent's qualifier instead.
    if ((child.state & 0x10000000L) == 0) {
      child.regionNumber = parent.regionNumber;
    } else {
      child.groupInfo.parent = parent.qualifier;
    }
    child.group = new String((String) parent.name);
    child.groupId = parent.objid;
    child.mygId = bit;
    child.capacityPolicy = parent.capacityPolicy;
    // The child shares the parent's RegionCount array, so counts changed through the child also
    // change the parent's limits.
    child.regionCount = parent.regionCount;
    // Group children link their aggregates to the parent's so setParent can pass statistics
    // upward.
    if ((child.state & 0x80L) != 0) {
      child.groupInfo.aggStatus.next = parent.groupInfo.aggStatus;
      child.groupInfo.aggDiskStatus.next = parent.groupInfo.aggDiskStatus;
    }

    // Settings are inherited only when the child has not set its own (0x80000 clear); afterwards
    // 0x80000 is set, so re-adding the child through setGroup keeps its values.
    if ((child.state & 0x80000L) == 0) {
      child.loader = parent.loader;
      child.cacheCtx = parent.cacheCtx;
      child.userClassLoader = parent.userClassLoader;
      if ((child.state & 0x80L) != 0) {
	child.groupInfo.ttlDefaultInterval = 
	  parent.groupInfo.ttlDefaultInterval;
	child.groupInfo.lockTable = parent.groupInfo.lockTable;
	if (child.userClassLoader != null) {
	  CacheCtx ctx = child.cacheCtx;
	  ctx.setClassLoader(child.qualifier, child.userClassLoader);
	}
      } else {
        child.ttlInterval = parent.groupInfo.ttlDefaultInterval; 
      }
      if ((child.state & 0x8000000L) == 0) { // slot
	child.version = parent.version;
      }
      child.idleTime = parent.idleTime;
      if (parent.userAttrs != null) { 
	child.userAttrs = (Hashtable) parent.userAttrs.clone();
      }
      long now = System.currentTimeMillis();
      // Only memory slots not loaded from disk and without 0x1000000 start a TTL from the
      // inherited interval.
      if (((child.state & 0x8000000L) == 0) && 
	  (child.ttlInterval > 0) && ((child.state & 0x1000000L) == 0)) {
	child.timeToLive = now + child.ttlInterval * 1000;
      }
      long flags = (parent.state & 0x400e0532a00L);
      child.state |= (flags | 0x80000L);
      child.objStatus.priority = parent.objStatus.priority;
      child.objStatus.size = parent.objStatus.size;
      if (parent.ownerInfo != null) {
	child.ownerInfo = parent.ownerInfo;
      }
      // With a group lock table the child shares the table's OwnerInfo for its name, creating one
      // if absent; parent.ownerInfo must then be non-null.
      if (parent.groupInfo.lockTable != null) {
	if ((child.ownerInfo = (OwnerInfo) parent.groupInfo.lockTable.get(child.name)) 
						== null ) {
	  child.ownerInfo = new OwnerInfo(parent.ownerInfo.slot);
	  parent.groupInfo.lockTable.put(child.name, child.ownerInfo);
	}
      }
      // Only listeners the parent marked as defaults are copied to the child.
      if (parent.eventHandlers != null) {
	child.eventHandlers = new CacheEventListener[6];
	child.eventDefault = new boolean[6];
	for (int i = 0; i < 6; i++) {
	  if (parent.eventDefault[i]) {
	    child.eventHandlers[i] = parent.eventHandlers[i];
	    child.eventDefault[i] = true;
	  }
	}
      }
    }
  }

  /**
   * Only the entry whose id matches the slot's own objid is checked, so the result is that entry
   * when check(mem) is true and null in every other case.
   */
  synchronized RegionCount checkCapacity(Mdslot slot, boolean mem) 
  {
    if (slot.regionCount == null) {
      return null;
    }
    RegionCount [] counts = slot.regionCount;
    for (int i = 0; i < counts.length; i++) {
      if (slot.objid == counts[i].getId()) {
	if (counts[i].check(mem)) {
	  return counts[i];
	}
	return null;
      }
    }
    return null;
  }

  /**
   * Returns every entry id as it was before clearing, zeros for free slots; unless forced, group
   * children and 0x1000000 children stay attached. Requires an existing child list.
   */
  synchronized long [] clearChildList(Mdslot slot, boolean forced)
  {
    Child [] children = slot.groupInfo.children;
    long [] list = new long[children.length];

    for (int i = 0; i < list.length; i++) {
      list[i] = children[i].id;
      if ((children[i].slot != null) && 
	  (forced || 
	   ((children[i].slot.state & 0x1000080L) == 0))) {
	children[i].id = 0;
	children[i].slot = null;
	slot.groupInfo.kidCount--;
	slot.groupInfo.childFreeMap.setBit(i);
      }
    }
    return list;
  }

  /**
   * Returns all entry ids, zero where free, or an empty array when no child list exists.
   */
  synchronized long [] getChildIdList(Mdslot slot)
  {
    Child [] children = null;
    long [] list = null;

    children = slot.groupInfo.children;
    if (children == null) {
      list = new long [0];
    } else {
      list = new long [children.length];
    }
    for (int i = 0; i < list.length; i++) {
      list[i] = children[i].id;
    }
    return list;
  }

  /**
   * Returns parallel slot and id arrays over all entries, empty when no child list exists.
   */
  synchronized CleanLists getChildList(Mdslot slot)
  {
    Mdslot [] slotList = null;
    long [] idList = null;
    Child [] children = null;

    children = slot.groupInfo.children;
    if (children == null) {
      slotList = new Mdslot[0];
      idList = new long[0];
    } else {
      slotList = new Mdslot[children.length];
      idList = new long[children.length];
    }
    for (int i = 0; i < slotList.length; i++) {
      slotList[i] = children[i].slot;
      idList[i] = children[i].id;
    }
    return new CleanLists(slotList, idList);
  }

  /**
   * Checks every valid element against the current time; expired ones are queued as tasks by
   * checkTtl.
   */
  synchronized void cleanTtl()
  {
    int i = 0;
    long now = System.currentTimeMillis();

    while ((i = validslots.nextBit(i)) > 0) {
      checkTtl(i, now);
      i++;
    }
  }

  /**
   * Same as cleanTtl but scans only elements whose idle timer runs.
   */
  synchronized void cleanIdle()
  {
    int i = 0;
    long now = System.currentTimeMillis();

    while ((i = idleslots.nextBit(i)) > 0) {
      checkTtl(i, now);
      i++;
    }
  }

  /**
   * Evicts until both the count and size quotas are used up. A candidate is unreferenced, counted
   * in memory, not a group, at or below the priority and accepted by the capacity policy. Example:
   * count 2 and size 0 stop after two evictions.
   */
  synchronized void clean(long priority, AggregateStatus gstats, int count,
			  long size)
  {
    Mdslot slot;
    int i = 0;
    long now = System.currentTimeMillis();
    Logger logger;

    while (((count > 0) || (size > 0)) && 
	   ((i = validslots.nextBit(i)) > 0)) {
      slot = slotList.getElement(i).slot;
      try {
	if ((slot.refcount == 0) && 
	    ((slot.state & 0x40L) != 0) && 
	    ((slot.state & 0x80L) == 0) &&
	    (slot.objStatus.priority <= priority) && 
	    CacheInternal.capacityPolicy.policy(slot, gstats, now)) {
	  logger = getNamedCacheLogger(slot.cacheCtx);
	  if (logger.isLoggable(Level.INFO)) {
	    logger.log(Level.INFO, "cleanup memory object " + slot.name);
	  }
	  // Already on disk: only the memory copy is dropped.
	  if ((slot.state & 0x100L) != 0) {
	    removeFromMem(slot);
	    count--;
	    size -= slot.objStatus.size;
	  } else if (slot.cacheCtx.getDiskManager() != null && 
	      ((slot.state & 0x2000L) != 0) &&
	      slot.object instanceof Serializable) {
	    if ((slot.state & 0x100L) == 0) {
	      spoolToDisk(slot);
	      count--;
	      size -= slot.objStatus.size;
	    }
	  } else if ((slot.state & 0x10000L) == 0) {
	    removeFromMem(slot);
	    slotList.removeElement(i);
	    setEvent(slot, 5, 5);
	    freeSlot(i);
	    count--;
	    size -= slot.objStatus.size;
	  }
	}
      } catch (CacheException e) {
	CacheInternal.exceptionHandler(slot.cacheCtx, e);
      }
      i++;
    }
  }

  /**
   * Only an unreferenced slot is spooled; its memory accounting is removed first and a TODISK task
   * is queued for the async queue.
   */
  synchronized void spoolToDisk(Mdslot slot)
  {
    if (slot.refcount != 0) {
      return;
    }
    removeFromMem(slot);
    Task task = new Task(Task.TODISK, 
			 slot, slot.objid);
    task.setCacheCtx(slot.cacheCtx);
    CacheInternal.asyncTaskQ.putTask(task);
  }

  /**
   * Does nothing for referenced slots or those not counted in memory. Otherwise lowers region and
   * current counts and clears 0x40 and 0x2; the object is dropped only if a disk copy exists, else
   * 0x2000000000 keeps it until spooling finishes.
   */
  synchronized void removeFromMem(Mdslot slot)
  {
    if (slot.refcount != 0) {
      return;
    }
    RegionCount [] counts = slot.regionCount;
    if ((slot.state & 0x40L) != 0) {
      if (counts != null) {
	for (int i = 0; i < counts.length; i++) {
	  counts[i].dec(slot.objStatus.size);
	}
      }
      CacheInternal.decCurCnt(slot);
      synchronized (slot) {
	slot.state &= ~0x42L; 
	if ((slot.state & 0x100L) != 0) {
	  slot.object = null;
	} else {
	  slot.state |= 0x2000000000L;
	}
      }
    }
  }

  /**
   * Invalidates each valid object with reason 2; unless forced, groups and 0x1000000 slots are
   * kept. A failure on one slot is handled and the scan continues.
   */
  synchronized void clearBucket(boolean forced)
  {
    Mdslot slot;
    int i = 0;
    Logger logger;

    while ((i = validslots.nextBit(i)) > 0) {
      slot = slotList.getElement(i).slot;
      try {
      logger = getNamedCacheLogger(slot.cacheCtx);
      if (logger.isLoggable(Level.INFO)) {
	logger.log(Level.INFO, "clearing object " + slot.name);
      }
      if (forced || 
	  ((slot.state & 0x1000080L) == 0)) {
	objInvalidate(i, slot.objid, false, forced, 2);
      }
      } catch (CacheException e) {
	CacheInternal.exceptionHandler(slot.cacheCtx, e);
      }
      i++;
    }
  }

  /**
   * Not synchronized; runs cleanLocal only when the device's local cache holds files, which
   * requires a local cache at that index.
   */
  void cleanLocalDisk(CacheCtx ctx) 
  {
    int devNum = ctx.getIndex();
    if (devNum >= 0) {
      if (dLocalList[devNum].haveFiles()) {
	cleanLocal(ctx);
      }
    }
  }

  /**
   * Candidates are valid, unreferenced elements whose activeslots and intvl1 bits are both set,
   * meaning no findSlot touched them in the current or previous interval.
   */
  synchronized void cleanLocal(CacheCtx ctx)
  {
    Mdslot slot;
    int i = 0;
    Logger logger;
    BitMap bm;

    try {
      bm = (BitMap) activeslots.clone();
      bm.andMap(intvl1);
      bm.andMap(validslots);
      bm.andMap(zeroref);
      while ((i = bm.nextBit(i)) >= 0) {
	slot = slotList.getElement(i).slot;
	// Only local disk copies of this context without bit 0x10000 are invalidated, with reason 5.
	if (((slot.state & 0x100L) != 0) && 
	    (! CacheInternal.isDistributedObject(slot)) && 
	    (slot.state & 0x10000L) == 0 && 
	    slot.cacheCtx == ctx) {
	  logger = getNamedCacheLogger(slot.cacheCtx);
	  if (logger.isLoggable(Level.INFO)) {
	    logger.log(Level.INFO, "cleanLocalDisk freed " + slot.name +
		       " at region: " + slot.qualifier);
	  }

	  objInvalidate(CacheHandle.findSlot(slot.objid),
			slot.objid, false, false, 5);
	}
	i++;
      }
    }
    catch (Exception e) {
      CacheInternal.exceptionLog("[Mem] ", e);
    } 
  }

  /**
   * Not synchronized, so the bucket is not locked while waiting on the network. Broadcasts a
   * DISKMAP request for this bucket, waits up to 10000 ms and ANDs every reply, so a record
   * survives only if every responder reports it idle.
   */
  void cleanGlobalDisk(CacheCtx ctx) 
  {
    BitMap bm = null;
    int devNum = ctx.getIndex();
    try {
      DiskCache dcache;
      if (devNum >= 0) {
	dcache = dGlobalList[devNum];
      } else {
	return;
      }
      
      if ((dcache != null) && (dcache.haveFiles())) {
	// The broadcast is skipped when no local disk record is a candidate.
	if (! getGlobalDiskMap().isZero()) {
	  CacheHandle cacheHandle = ctx.getHandle();
	  try {
	    Net net = ctx.getNet();
	    Message msg = new Message("diskmap", null, null, bucknum, true);
	    net.broadcast(new Task(Task.DISKMAP, msg, ctx), 
			  cacheHandle, 1);
	    cacheHandle.resp.waitFor(10000);
	    Vector responses = (Vector)cacheHandle.resp.retObj;
	    if (responses != null) {
	      bm = new BitMap((byte[]) responses.elementAt(0));
	      for (int i = 1; i < responses.size(); i++) {
	        bm.andMap(new BitMap((byte[]) responses.elementAt(i)));
	      }
	      cleanGlobal(ctx, bm);
	    }
	  } finally {
	    ctx.releaseHandle(cacheHandle);
	  }
	}
      }
    } catch (Exception e) {
      CacheInternal.exceptionLog("[Mem] ", e);
    }
  }

  /**
   * Intersects the local memory candidates and disk candidates with the peers' map, then for each
   * distributed disk record left broadcasts an INVALIDATE and invalidates locally with reason 5.
   */
  synchronized void cleanGlobal(CacheCtx ctx, BitMap bm) 
  { 
    Mdslot slot;
    int i = 0;
    Logger logger;
    BitMap clean = (BitMap) activeslots.clone();
    clean.andMap(intvl1);
    clean.andMap(validslots);
    clean.andMap(zeroref);

    if (clean.isZero()) { 
      return;
    }
    try {
      BitMap gdMap = getGlobalDiskMap();
      gdMap.andMap(bm);
      if (gdMap.isZero()) {
	return;
      }
      while ((i = clean.nextBit(i)) >= 0) {
	slot = slotList.getElement(i).slot;
	if (((slot.state & 0x100L) != 0) && 
	    (slot.state & 0x10000L) == 0 && 
	    (CacheInternal.isDistributedObject(slot)) && 
	    gdMap.testBit(slot.disk.mdRecNum) && 
	    slot.cacheCtx == ctx) {
	  logger = getNamedCacheLogger(slot.cacheCtx);
	  if (logger.isLoggable(Level.INFO)) {
	    logger.log(Level.INFO, "cleanGlobalDisk freed " + slot.name +
		       " at region: " + slot.qualifier);
	  }        
	  CacheInternal.addInvalidation(slot, true);
	  Message invMsg = 
	    new Message(slot.name, slot.qualifier, slot.group, 0, false);
	  Task task = new Task(Task.INVALIDATE, invMsg, ctx);
	  CacheHandle handle = ctx.getHandle();
	  ctx.getNet().broadcast(task, handle, 1);

	  objInvalidate(CacheHandle.findSlot(slot.objid),
			slot.objid, false, false, 5);
	  ctx.releaseHandle(handle);
	}
	i++;
      }
    }
    catch (Exception e) {
	CacheInternal.exceptionLog("[Mem] ", e);
    }
  }

  /**
   * Drops both disk caches for the device; callers must not use that index afterwards without
   * recreating them.
   */
  synchronized void freeDiskCache(int devNum) {
    dLocalList[devNum] = null;
    dGlobalList[devNum] = null;
  }

  /**
   * Disk-record counterpart of the memory candidate set, returned as a new clone that callers may
   * AND into.
   */
  synchronized BitMap getGlobalDiskMap() 
  {
    BitMap bm = (BitMap) diskActiveslots.clone();
    bm.andMap(diskIntvl1);
    bm.andMap(diskValidslots);
    bm.andMap(diskZeroref);
    return bm;
  }

  /**
   * Rotates the activity window: intvl1 becomes the last interval's map and activeslots is set to
   * all ones again, so an element becomes a cleanup candidate after two rotations without an
   * access.
   */
  synchronized void resetmaps() 
  {
    intvl1 = (BitMap) activeslots.clone();
    activeslots.initMap(1);
    if (isDistributed) {
      diskIntvl1 = (BitMap) diskActiveslots.clone();
      diskActiveslots.initMap(1);
    }
  }

  /**
   * Asks the device's global cache, if any, to check for updates.
   */
  synchronized void updateDiskNotify(int devNum)
    throws DiskCacheException
  {
    globalDiskCache = dGlobalList[devNum];
    if (globalDiskCache != null) {
      globalDiskCache.checkForUpdates();
    }
  }
  
  /**
   * Returns false when the device has no cache of the right kind.
   */
  boolean diskLoadComplete(int devNum, Mdslot slot) 
    throws DiskCacheException
  {
    DiskCache dcache = null;
    if (CacheInternal.isDistributedObject(slot)) {
      dcache = dGlobalList[devNum];
    } else {
      dcache = dLocalList[devNum];
    }
    if (dcache != null) {
      return dcache.isLoaded(slot);
    }
    return false;
  }

  /**
   * A disk entry with a null name is a region record, stored in diskList, and returns false. For
   * an object, a missing slot is created, a loading slot gets its disk data, a slot with bit 4 is
   * refreshed, and any other slot is replaced by the disk entry.
   */
  synchronized boolean updateDisk(DiskCache dcache)
    throws DiskCacheException, NullObjectNameException, IOException,
	   CacheException
  {     
     if (dcache.name == null) {
       // region entry for the disk file 
       if (diskList == null) {
	 diskList = new HashMap();
       }
       diskList.put(dcache.qualifier, dcache.qualifier);   
       return false;
     }
     
      int key = CacheInternal.hashName(dcache.qualifier, dcache.name); 
      Element elem = slotList.findElement(key, dcache.name,
					  dcache.qualifier, 0, false); 
      Mdslot slot;
      if (elem == null) {
	if (dcache.isValid()) {
	  loadSlot(dcache, key);
	}
      } else {
	slot = elem.slot;
	if ((slot.state & 0x4000000L) != 0) {
	  setOnDisk(slot);
	} else if ((slot.state & 4L) != 0) {
	  if (dcache.isValid()) {
	    loadSlot(dcache, slot);
	  } 
	} else {
	  // Clearing 0x100 first makes objInvalidate skip the disk invalidate; reason 1 suppresses
	  // events before the entry is loaded again.
	  slot.state &= ~0x100L;
	  // for invalidated or destroyed objects or disk period expired
	  objInvalidate(CacheHandle.findSlot(slot.objid), 
			slot.objid, false, false, 1);
	  if (dcache.isValid()) {
	    loadSlot(dcache, key);
	  }
	}
      }
      return true;
  }

  /**
   * Returns the first valid slot at or after start whose qualifier matches, or any valid slot when
   * name is null; callers continue from the next index.
   */
  Mdslot getNext(int start, String name)
  {
    Mdslot slot;

    int i = start;
    while ((i = validslots.nextBit(i)) >= 0) {
      slot = slotList.getElement(i).slot;
      if ((name == null) || (name.equals(slot.qualifier))) {
	return slot;
      }
      i++;
    }
    return null;
  }

  // private methods

  private void checkTtl(int i, long now)
  {
    Mdslot slot = slotList.getElement(i).slot;
    int task = Task.INVALIDATE;

    // Bit 0x200000000 marks a slot already queued, so later scans skip it.
    if ((slot.state & 0x200000000L) != 0) {
      return;
    }

    if (slot.timeToLive != 0 && now >= slot.timeToLive) {
      // Both 0x400000 and 0x80 must be set for a DESTROY task; a slot with only one of them is
      // queued with the default INVALIDATE task.
      if ((slot.state & 0x400080L) == 0x400080L) {
	task = Task.DESTROY;
      }
      slot.state |= 0x200000000L;
      Task action = new Task(task, slot.name, slot.objid, 4);
      action.setCacheCtx(slot.cacheCtx);
      CacheInternal.asyncTaskQ.putTask(action);
    }
  }

  /**
   * Perform an aggregation pass over the group slots:
   * each group merges its children's summary data (counts, total size,
   * avg size, etc..) and passes it on to its parent.
   */
  void aggStats(int pass)
  {
    int i;
    
    i = 0;
    while ((i = validslots.nextBit(i)) > 0) {
      aggGroup(i, pass);
      i++;
    }
  }

  /**
   * Rebuilds one group's aggregates from its children. Each stat array holds minimum, sum and
   * maximum, the sum turned into an average afterwards. Child groups from the same pass are
   * merged; others are counted in groupsToDo and merged later through setParent.
   */
  private void aggGroup(int i, int pass) 
  {
    Mdslot slot = slotList.getElement(i).slot;
    Child [] child_list;
    int j;
    Child child;
    AggregateStatus gstat, gdstat;
    
    if ((slot.state & 0x80L) == 0) {
      return;
    }
    child_list = slot.groupInfo.children;
    if (child_list == null) { // no children, reset and pass on to parent
      gstat = slot.groupInfo.aggStatus;
      gstat.reset();
      gstat.pass = pass;
      setParent(gstat, pass, false);
      gdstat = slot.groupInfo.aggDiskStatus;
      gdstat.reset();
      gdstat.pass = pass;
      setParent(gdstat, pass, true);
    } else {
      gstat = ((AggregateStatus)slot.groupInfo.aggStatus.getNewStats());
      gdstat = ((AggregateStatus)slot.groupInfo.aggDiskStatus.getNewStats());
      synchronized (gstat) {
	gstat.reset();
	gstat.pass = pass;
	gdstat.reset();
	gdstat.pass = pass;
      
	for (j = 0; j < child_list.length; j++) {
	  child = child_list[j];
	  try { 
	    if ((child.id != 0) &&  // exists
		(child.id == child.slot.objid)) { // not being freed
	      if ((child.slot.state & 0x80L) != 0) {
		AggregateStatus child_gstat = child.slot.groupInfo.aggStatus;
		AggregateStatus child_gdstat = child.slot.groupInfo.aggDiskStatus;
		if (child_gstat.pass == pass) {
		  addStats(child_gstat, gstat);
		  addStats(child_gdstat, gdstat);
		} else {
		  gstat.groupsToDo++;
		  gdstat.groupsToDo++;
		}
	      } else {
		ObjectStatus ostat = child.slot.objStatus;
		if ((child.slot.state & 0x40L) != 0) {
		  gstat.objCount++;
		  setArr(ostat.priority, gstat.priority);
		  setArr(ostat.accessCount, gstat.accessCount);
		  setArr(ostat.size, gstat.size);
		  setArr(ostat.lastAccess, gstat.lastAccess);
		  setArr(ostat.loadTime, gstat.loadTime);
		  setArr(ostat.createTime, gstat.createTime);
		  }
		if ((child.slot.state & 0x100L) != 0) {
		  gdstat.objCount++;
		    setArr(ostat.priority, gdstat.priority);
		    setArr(ostat.accessCount, gdstat.accessCount);
		    setArr(ostat.fileSize, gdstat.size);
		    setArr(ostat.lastAccess, gdstat.lastAccess);
		    setArr(ostat.loadTime, gdstat.loadTime);
		    setArr(ostat.createTime, gdstat.createTime);
		}
	      }
	    }
	  }
	  catch (NullPointerException e) {} // child slot not set, skip it
	}
      
	if (gstat.objCount > 0) {
	setAvg(gstat.objCount, gstat.priority);
	setAvg(gstat.objCount, gstat.accessCount);
	setAvg(gstat.objCount, gstat.size);
	setAvg(gstat.objCount, gstat.lastAccess);
	setAvg(gstat.objCount, gstat.loadTime);
	setAvg(gstat.objCount, gstat.createTime);
	}
      
	if (gdstat.objCount > 0) {
	setAvg(gdstat.objCount, gdstat.priority);
	setAvg(gdstat.objCount, gdstat.accessCount);
        setAvg(gdstat.objCount, gdstat.size);
	setAvg(gdstat.objCount, gdstat.lastAccess);
	setAvg(gdstat.objCount, gdstat.loadTime);
	setAvg(gdstat.objCount, gdstat.createTime);
	}
      
	// Only a group with no pending child groups publishes its stats and forwards them to its
	// parent.
	if (gstat.groupsToDo == 0) {
	gstat.clone(slot.groupInfo.aggStatus);
	setParent(slot.groupInfo.aggStatus, pass, false);
	}
      
	if (gdstat.groupsToDo == 0) {
	gdstat.clone(slot.groupInfo.aggDiskStatus);
	setParent(slot.groupInfo.aggDiskStatus, pass, true);
	}
      }
    }
  }

  /**
   * Updates minimum at index 0, maximum at 2, and adds to the sum at 1. Example: {5,10,5} and
   * value 2 give {2,12,5}.
   */
  private void setArr(long val, long [] arr)
  {
    if (val < arr[0]) {
      arr[0] = val;
    }
    if (val > arr[2]) {
      arr[2] = val;
    }
    arr[1] = arr[1] + val;
  }

  /**
   * Turns the sum into an average. Example: sum 12 and count 3 give 4.
   */
  private void setAvg(long count, long [] arr)
  {
    if (count == 0) {
      arr[1] = 0;
    } else {
      arr[1] = arr[1] / count;
    }
  }

  /**
   * The child's average times its object count restores a sum to add into dst, which is still
   * collecting sums. Example: average 4 over 3 objects adds 12.
   */
  private void addStats(AggregateStatus src, AggregateStatus dst)
  {
    int objc = src.objCount;
    mergeArr(src.priority, dst.priority, objc);
    mergeArr(src.accessCount, dst.accessCount, objc);
    mergeArr(src.size, dst.size, objc);
    mergeArr(src.lastAccess, dst.lastAccess, objc);
    mergeArr(src.loadTime, dst.loadTime, objc);
    mergeArr(src.createTime, dst.createTime, objc);
    dst.objCount = dst.objCount + src.objCount;
  }

  private void mergeStats(AggregateStatus src, AggregateStatus dst)
  {
    mergeArr(src.priority, dst.priority, src.objCount, dst.objCount);
    mergeArr(src.accessCount, dst.accessCount, src.objCount, dst.objCount);
    mergeArr(src.size, dst.size, src.objCount, dst.objCount);
    mergeArr(src.lastAccess, dst.lastAccess, src.objCount, dst.objCount);
    mergeArr(src.loadTime, dst.loadTime, src.objCount, dst.objCount);
    mergeArr(src.createTime, dst.createTime, src.objCount, dst.objCount);
    dst.objCount = dst.objCount + src.objCount;
  }

  private void mergeArr(long [] src, long [] dst, int obj)
  {
    if (src[0] < dst[0]) {
      dst[0] = src[0];
    }
    if (src[2] > dst[2]) {
      dst[2] = src[2];
    }
    dst[1] = dst[1] + (src[1] * obj);
  }

  /**
   * Combines two averages weighted by object counts. Example: dst average 10 over 2 and src 4 over
   * 3 give (20 + 12) / 5 = 6, integer division.
   */
  private void mergeArr(long [] src, long [] dst, int srcSize, int dstSize)
  {
    if (src[0] < dst[0]) {
      dst[0] = src[0];
    }
    if (src[2] > dst[2]) {
      dst[2] = src[2];
    }
    if (dstSize + srcSize == 0) {
      dst[1] = 0;
    } else {
      dst[1] = (dst[1] * dstSize + src[1] * srcSize) / (dstSize + srcSize);
    }
  }

  /**
   * Without a parent, stats merge into the cache-wide totals. If the parent's new stats belong to
   * this pass, the merge lowers its groupsToDo, and at zero the parent publishes and forwards in
   * turn; otherwise nothing is merged.
   */
  private void setParent(AggregateStatus src, int pass, boolean disk)
  {
    AggregateStatus parent;
    AggregateStatus parentNew;

    parent = src.next;
    if (parent == null) {
      if (disk) {
	parentNew = (AggregateStatus)
	  CacheInternal.aggDiskStatus.getNewStats();
      } else {
	parentNew = (AggregateStatus) 
          CacheInternal.aggStatus.getNewStats();
      }
      mergeStats(src, parentNew);
      return;
    }    
    if ((parent.newStats != null) && 
	(parent.newStats.pass == pass)) {
      parentNew = parent.newStats;
      mergeStats(src, parentNew);
      parentNew.groupsToDo = parentNew.groupsToDo - 1;
      if (parentNew.groupsToDo == 0) {
	parentNew.clone(parent);
	parentNew.reset();
	setParent(parent, pass, disk);
      }
    }	else {
      return;
    }
  }

  /**
   * Asks for one more than the current capacity and re-reads the capacity BitMap chose;
   * activeslots grows with ones so new elements start as not recently accessed.
   */
  private void growMaps()
  {
    int size = mapCapacity + 1;
    activeslots.growMap(size, 1);
    zeroref.growMap(size, 0);
    validslots.growMap(size, 0);
    intvl1.growMap(size, 0);
  
    idleslots.growMap(size, 0);
    mapCapacity = intvl1.getCapacity();
  }
  
/**
 * Grows the disk maps to id plus 1 when id is at or past capacity; without distribution the disk
 * maps are not kept.
 */
void growDiskMaps(int id)
  {
    int size;

    if (! isDistributed) {
      return;
    }
    size = diskIntvl1.getCapacity();
    if (size > id) {
      return;
    }
    size = id + 1;
    diskActiveslots.growMap(size, 1);
    diskZeroref.growMap(size, 0);
    diskValidslots.growMap(size, 0);
    diskIntvl1.growMap(size, 0);
  }

  /**
   * Lengthens both arrays by one ALLOCSIZE step and copies the existing caches over.
   */
  private void growDiskList()
  {
    int i;
    DiskCache [] newGList = new DiskCache[dGlobalList.length + ALLOCSIZE];
    DiskCache [] newLList = new DiskCache[dLocalList.length + ALLOCSIZE];

    i = 0;
    while (i < dGlobalList.length) {
      newGList[i] = dGlobalList[i];
      newLList[i] = dLocalList[i];
      i++;
    }
    while (i < newGList.length) {
      newGList[i] = null;
      newLList[i] = null;
      i++;      
    }
    dGlobalList = newGList;
    dLocalList = newLList;
  }

  /**
   * Not expired when there is no TTL or the deadline is still ahead; a group parent without
   * 0x400000 never expires here. Example: state 0x80 past its deadline gives false, state 0x400080
   * gives true.
   */
  private boolean isExpired(Mdslot slot) 
  {
    if (slot.timeToLive == 0 || (System.currentTimeMillis() < slot.timeToLive)) {
      return false;
    } else if ((slot.state & 0x400080L) == 0x80L) {
      return false;
    }
    return true;
  }

  /**
   * Sets isDistributed to whether any global disk cache is present.
   */
  private void setDistributed()
  {
    int i = 0;

    while (i < dGlobalList.length) {
      if (dGlobalList[i] != null) {
	isDistributed = true;
	return;
      }
      i++;
    }
    isDistributed = false;
    return;
  }

  private Logger getNamedCacheLogger(CacheCtx ctx) 
  {
    Logger logger = logger_;
    if (ctx != null) {
      ctx.getLogger(LOGGER_NAME);
    }
    return logger_;
  }

  /**
   * New diskcaches must be added here.
   */
  private DiskCache newDiskCache(int inputVersion, String location, 
    boolean local, CacheCtx ctx)
  {
    DiskCache rc;
    // Version 101300 selects DiskCacheV1013; any other version number uses DiskCacheVBASE.
    switch (inputVersion) {
      case 101300:
	rc = new DiskCacheV1013(location, bucknum, local, ctx);
        break;
      default:
	rc = new DiskCacheVBASE(location, bucknum, local, ctx);
	break;
    }
    return rc;
  }	

  /**
   * Writes the slot tree, then each global disk cache, then each local one.
   */
  void dump(CacheCtx ctx, OutputStreamWriter w) 
    throws IOException
  {
     
    slotList.dump(bucknum, ctx, w);
    for (int i = 0; i < dGlobalList.length; i++) {
      if (dGlobalList[i] != null) {
        dGlobalList[i].dump(bucknum, w);
      } 
    }     
    for (int i = 0; i < dLocalList.length; i++) {
      if (dLocalList[i] != null) {
        dLocalList[i].dump(bucknum, w);
      } 
    }
  }
}
