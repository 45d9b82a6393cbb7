/*
 * Gives a caller a reusable cursor into the shared cache table. Each operation loads the handle's
 * ObjectReq with a type bit mask plus name, qualifier and group. findObject then hashes qualifier
 * and name into one of 523 buckets, finds or creates the Mdslot, and fills it by loader, disk read
 * or network search. It also enforces capacity and keeps the slot referenced through slot, objid
 * and object until release drops the counts. Invalidate, destroy, enable and disable run from
 * manipulateObject through manipulate into manipulateCascade, which walks child slots and
 * broadcasts through Net. Locks taken by getOwnership are recorded in lockTable; replies to
 * broadcasts wait in resp and respList.
 */
package oracle.ias.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import oracle.ias.cache.commx.NetworkAddress;

/**
 * findObject keeps at most one slot referenced through slot, objid, object and released, and lets
 * go of a different slot it already holds before taking the new one. Methods that only peek, such
 * as isDisabled, getAttributes and getStatus, build a local ObjectReq and Flag instead, so the
 * held slot and the handle's request stay untouched.
 */
class CacheHandle {
    /**
     * Used as the ownership wait inside findObject and as the timeout of the network search that
     * fills a distributed object which has no loader.
     */
    static final int DEFAULT_NET_TIMEOUT = 300000; // milliseconds (5 minutes)
    static final int DEFAULT_LOCKSLEEP = 200; // milliseconds
    /**
     * Pause between ownership retries in getOwnership. It is static, so every handle shares the
     * value, which is read once when the class loads.
     */
    private static int s_lockSleep = DEFAULT_LOCKSLEEP;
    private static final String LOCKSLEEP_PROP =
             "oracle.ias.cache.locksleep";

    // operation flags
    static final int OP_INVALIDATE = 1;
    /**
     * The operation codes are distinct bits, so manipulateObject, manipulateCascade and
     * broadcastManipulation can test several at once with masks such as
     * oper&(OP_DESTROY|OP_INVALIDATE).
     */
    static final int OP_DISABLE = 2;
    static final int OP_ENABLE = 4;
    static final int OP_DESTROY = 8;


    /**
     * Id of the referenced slot as makeid builds it: bucket index from bit 53 up, slot number from
     * bit 20, and a 20-bit counter below that. It is 0 after clearHandle. findObject compares it
     * with slot.objid before signalling waiters.
     */
    long objid = 0;
    /**
     * Slot this handle currently references. findObject sets it; release and clearHandle set it
     * back to null.
     */
    Mdslot slot;

    /**
     * Value handed to callers: either slot.object itself or, when the slot has state bit
     * 0x2000000, a new InputStream over the slot's bytes or file. release closes such a stream
     * before dropping the reference.
     */
    Object object = null;
    /**
     * Request shared by nearly every method. Each set call overwrites it wholesale, and asyncLoad
     * replaces the object entirely, so a value read from it is only good until the next operation.
     */
    ObjectReq objReq = new ObjectReq();
    /**
     * True when no slot is referenced. findObject uses it to tell a first lookup from a repeat,
     * and checkHandle refuses setAttributes while it is true.
     */
    boolean released = true;
    boolean free;
    /**
     * The Net send and broadcast calls that receive this handle leave their pending Response here.
     * Callers wait on it, then free its ResponseQ slot and null the field so the next call starts
     * empty.
     */
    Response resp = null;

    /**
     * Replies that broadcasts asked for but nobody has waited on yet. waitForAllResponse waits on
     * all of them; cancelAllResponse drops them.
     */
    ResponseList respList = null;
    /**
     * Region number for the current qualifier, where 0 means not yet known. getRegionNumber caches
     * a positive value here. clearHandle and several remote entry points reset it so the next
     * lookup starts afresh.
     */
    int regionNumber;
    CacheHandle next;
    /**
     * Passed to every bucket.findSlot on the handle's own lookups. findObject reads the mask bits
     * 2, 4 and 8 it returns to decide whether to fill the slot, wait for another handle, or skip
     * ahead; createGroup waits on gFlag.slot.
     */
    Flag gFlag = new Flag();
    CacheOutputStream outStream;
    /**
     * Lock names held by this handle. Each maps to the slot whose OwnerInfo carries the lock, or
     * to the marker string "000DESTROYED$$". It is created on the first successful getOwnership
     * and emptied by clearLockTable.
     */
    Hashtable lockTable;
    /**
     * Reused by getNext, so each call overwrites the name and object returned by the previous one.
     */
    ListObject listObject;
    /**
     * Non-null only while loadList runs. Once its loadFromList is true, findObject skips the
     * bucket lookup and loads through the list loader.
     */
    ListLoadInfo listLoad = null;

    /**
     * Lock taken inside findObject or restored by loadList. When releaseLock is true, the finally
     * block of findObject gives the lock back and clears both fields.
     */
    Object lockName = null;
    boolean releaseLock = false;
    /**
     * True only while remoteSearch is inside findObject; isRemoteRequest reports it.
     */
    boolean remote = false;

    /**
     * Snapshot of CacheInternal.cacheInstance at construction. finalize releases the handle only
     * while the two still match.
     */
    int cacheInstance;

    CacheCtx cacheCtx;

    static {
        // lock retry sleep may be overridden by a system property
        String value = System.getProperty(LOCKSLEEP_PROP);
        // A value that fails to parse leaves the 200 ms default in place; without the property the
        // default is also kept.
        if (value != null) {
            try {
                s_lockSleep = Integer.parseInt(value);
            } catch (Exception e) {
                s_lockSleep = DEFAULT_LOCKSLEEP;
            }
        }
    }

    /**
     * Create a cache handle.
     */
    CacheHandle(CacheCtx cacheCtx) {
        // Records which cache instance created the handle, so finalize can skip cleanup once
        // CacheInternal.cacheInstance has changed.
        cacheInstance = CacheInternal.cacheInstance;
        this.cacheCtx = cacheCtx;
    }

    /**
     * Register a local object in cache.
     */
    void register(Object name, String qualifier, String group,
                  Attributes userAttr)
        throws CacheException, IOException, InterruptedException {

        // Registers a name by running the creation path of findObject, then stamps the new slot
        // with the ORIGINAL flag before releasing it. setAttributes must run before release,
        // because checkHandle rejects a released handle.
        Attributes attr;
        Attributes newAttr = new Attributes();
        Flag chgFlag = new Flag();

        // canDefine reports 0 when the name is free, 1 when it already exists locally, and
        // anything else when it exists within the group. For example, a result of 1 with bit 1
        // clear in userAttr.flags raises ObjectExistsException, while the same result with bit 1
        // set continues.
        int hnum = CacheInternal.hashName(qualifier, name);
        switch (CacheInternal.hashtab[hnum%523]
                .canDefine(name, qualifier, regionNumber, hnum)) {
        case 0: break;
        case 1: // exists locally
            // This branch reads userAttr.flags directly, so it expects a non-null userAttr
            // whenever the name already exists locally.
            if ((userAttr.flags & 1L) == 0) {
                throw
                  new ObjectExistsException(new
                          StringBuffer().append(CacheInternal.EXP_REDEFINELOCAL).append(" ").
                          append(name).toString());
            }
            break;
        default: // exists within group
            throw new ObjectExistsException(new
                    StringBuffer().append(CacheInternal.EXP_ATTRSET).append(" ").
                    append(name).toString());
        }

        // The request carries a clone rather than the caller's Attributes object.
        if (userAttr != null) attr = (Attributes)userAttr.clone();
        else attr = null;

        objReq.set(25182208L, name, qualifier, group, attr, 0);
        findObject();

        // Attribute flags 0x40 or 4 give the slot an OwnerInfo. Without one, getOwnership throws
        // ObjectNotSynchronizedException for this name.
        if (attr != null && (attr.flags & 0x44L) != 0) {
            slot.ownerInfo = new OwnerInfo(slot);
        }

        newAttr.setFlags(Attributes.ORIGINAL);

        setAttributes(newAttr); // set region attrs, if any

        release(); // release object and region slots
    }

    /**
     * Applies new attributes to an existing object, or, when the object is absent, to the stored
     * attributes entry for that name.
     */
    void resetAttributes(Object name, String qualifier, Attributes attr)
        throws CacheException, IOException {

        if (attr == null) {
            throw new InvalidArgumentException();
        }

        // The clone is stripped of flags and loader before use. As a result, setRegAttrs never
        // replaces the loader here and never reaches its OwnerInfo and lock-table block, which
        // requires flagsSet.
        Attributes newAttr = (Attributes)attr.clone();
        newAttr.flagsSet = false; // can't set flags here
        newAttr.loader = null; // can't set loader here
        try {
            objReq.set(262144L, name, qualifier,
                       null, null, regionNumber);
            findObject();
            // Attributes are applied only when state bit 0x8000000 is clear; otherwise the lookup
            // is released unchanged.
            if ((slot.state & 0x8000000L) == 0) {
                setRegAttrs(newAttr);
            }
            release();
        } catch (ObjectNotFoundException e) {
            // If neither the object nor an attributes entry exists, the inner
            // ObjectNotFoundException is swallowed. The release that follows then returns at once
            // because nothing is held.
            try { // reset group attributes if group exists
                objReq.set(17055744L, name, qualifier,
                           null, null, 0);
                findObject();
                ((Attributes)slot.object).reset(newAttr);
            } catch (ObjectNotFoundException ex) {
            }
            release();
        }
    }

    /**
     * Gives the held slot a region number the first time it is asked for, then mirrors the slot's
     * number into the handle. The assignment from bucket.setRegionNumber is overwritten by the
     * final line, so slot.regionNumber is the value that sticks.
     */
    void setRegionNumber() throws InvalidHandleException, RegionNotFoundException {
        if (slot == null) {
            throw new InvalidHandleException(CacheInternal.EXP_INVALHDL);
        }
        Bucket bucket;
        if (slot.regionNumber == 0) {
            int index = findBucket(objid);
            bucket = CacheInternal.hashtab[index];
            int newRegionNumber = CacheInternal.getRegionNumber();
            regionNumber = bucket.setRegionNumber(slot, newRegionNumber);
        }
        regionNumber = slot.regionNumber;
    }

    /**
     * Copies loader and class loader onto the held slot, and registers the class loader with the
     * context under the slot's qualifier. When attrSet is true it stores the attributes and checks
     * memory and disk capacity separately. Each RegionCount returned as over its limit starts
     * regionOverflow from this slot with the slot's own priority as the pin.
     */
    private void setRegAttrs(Attributes attr)
        throws CacheException, IOException {

        int index = findBucket(slot.objid);
        int slotNum = findSlot(slot.objid);
        Bucket bucket = CacheInternal.hashtab[index];

        if (attr.loader != null) slot.loader = attr.loader;

        if (attr.userClassLoader != null) {
            slot.userClassLoader = attr.userClassLoader;
            cacheCtx.setClassLoader(slot.qualifier, attr.userClassLoader);
        }
        if (attr.attrSet) {
            bucket.setAttributes(slotNum, slot.objid, attr);

            RegionCount rc = null;
            if (attr.maxCount > 0 || attr.maxSize > 0) {
                // checkCapacity runs only when a memory limit is positive, so an attributes object
                // with maxCount and maxSize both 0 never triggers eviction here.
                rc = bucket.checkCapacity(slot, false);
                if (rc != null) {
                    regionOverflow(slot.objid, slot.objStatus.priority,
                                   rc, null, false, slot.objid);
                }
            }
            if (attr.maxDiskCount > 0 || attr.maxDiskSize > 0) {
                rc = bucket.checkCapacity(slot, true);
                if (rc != null) {
                    regionOverflow(slot.objid, slot.objStatus.priority,
                                   rc, null, true, slot.objid);
                }
            }
        } else if ((slot.state & 0x80L) != 0) {
            setRegionCount(attr);
        }

        if (attr.flagsSet && (slot.state & 0x80L) != 0) {
            // Flag 0x40 is tested before 4, so a value with both bits builds a fresh per-name lock
            // table in groupInfo as well as the OwnerInfo.
            if ((attr.flags & 0x40L) != 0) {
                slot.groupInfo.lockTable = new Hashtable();
                slot.ownerInfo = new OwnerInfo(slot);
            } else if ((attr.flags & 4L) != 0) {
                slot.ownerInfo = new OwnerInfo(slot);
            }
        }
    }

    /**
     * Appends a RegionCount keyed by the slot's id unless one with that id is already present, so
     * repeated calls add nothing. A null attr gives all four limits 0. Growth copies into an array
     * one longer: a list of 2 becomes 3 with the new entry last, which is the entry getAttributes
     * reports.
     */
    private void setRegionCount(Attributes attr) {
        boolean found = false;
        int len = 0;
        RegionCount rc;
        RegionCount[] oldList;

        if (slot.regionCount != null) {
            len = slot.regionCount.length;
            oldList = slot.regionCount;
            for (int i = 0; i < len; i++) {
                if (slot.objid == oldList[i].getId()) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            if (attr == null) {
                rc = new RegionCount(slot.objid, 0, 0, 0, 0);
            } else {
                rc = new RegionCount(slot.objid, attr.maxCount, attr.maxSize,
                                 attr.maxDiskCount, attr.maxDiskSize);
            }
            RegionCount[] newList = new RegionCount[len+1];
            for (int i = 0; i < len; i++) {
                newList[i] = slot.regionCount[i];
            }
            newList[len] = rc;
            slot.regionCount = newList;
        }
    }

    /**
     * Replaces the held slot's value, so a slot must be held.
     */
    void setPoolMgr(PoolMgr poolMgr) {
        slot.object = poolMgr;
    }

    /**
     * Returns null when the held slot holds something other than a PoolMgr. Only a missing slot
     * raises an exception.
     */
    PoolMgr getPoolMgr() throws CacheException {
        if (slot != null) {
            if (slot.object instanceof PoolMgr) {
                return (PoolMgr)slot.object;
            }
        } else {
            throw new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND);
        }
        return null;
    }

    /**
     * Stores a value through findObject. If the slot afterwards holds null or the NULL_OBJECT
     * placeholder while the caller passed a real value, the slot is invalidated, the handle
     * cleared and the put repeated once. This way a placeholder left by an earlier null load is
     * replaced by the caller's object.
     */
    Object putObject(Object name, String qualifier, String group,
                      Object obj, Attributes attr)
        throws CacheException, IOException, InterruptedException {

        objReq.setPut(8404992L, name, qualifier, group, obj,
                      regionNumber, attr);
        findObject();

        if ((object == null || object.equals(CacheInternal.NULL_OBJECT))
                 && obj != null) {

            invalidate(objid, true, false, true, 1);
            clearHandle();
            objReq.setPut(8404992L, name, qualifier, group, obj,
                          regionNumber, attr);
            findObject();
        }
        return object;
    }

    /**
     * Update request carrying this handle. findObject takes the value from the request instead of
     * calling a loader, because the type includes bit 0x8000.
     */
    Object replaceObject(Object name, String qualifier, String group,
                          Object obj)
        throws CacheException, IOException, InterruptedException {

        objReq.set(49152L, name, qualifier, group, obj,
                   regionNumber, this, null);

        findObject();

        return object;
    }

    /**
     * Replaces an object in the cache at addr. With no Net, or when addr is this cache, the update
     * runs locally through findObject and returns without waiting. Otherwise an UpdateMessage is
     * sent to that one address and the call blocks up to 600000 ms, 10 minutes, for its reply.
     */
    void replaceRemoteObject(Object name, String qualifier, String group,
                             Object obj, CacheAddress addr)
        throws CacheException, IOException, InterruptedException {

        Groups[] groups = null;
        long type = 16384L;

        Net net = cacheCtx.getNet();
        NetworkAddress netAddr = (net == null) ? null : net.createAddress(addr);

        if (net == null || (netAddr != null && netAddr.equals(net.getLocalAddressObject()))) {
            objReq.set(49664L, name, qualifier, group, obj,
                       regionNumber, this, null);

            findObject();
            return;
        }
        // A null netAddr here means createAddress produced nothing for a non-local address, so the
        // address is rejected as an argument error.
        if (netAddr == null) {
            throw new InvalidArgumentException("CacheAddress");
        }
        if (!isDistributed(qualifier)) {
            throw new RemoteCacheNotFoundException(new
                    StringBuffer().append(CacheInternal.EXP_REMCACHENFOUND).
                    append(addr).toString());
        }

        UpdateMessage msg = new UpdateMessage(name, qualifier, group,
                            groups, type, obj, 0L, true);

        Task task = new Task(Task.REMOTEUPDATE, msg, cacheCtx);

        net.send(task, obj, netAddr, this);

        try {
            // Status 1 is the only success. A failed reply carries the remote exception and cache
            // name into ResponseFailedException when the reply has one.
            resp.waitFor(600000);
            if (resp.status == 1) {
                return;
            } else if (resp.exception == null) {
                throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL);
            } else {
                throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL,
                    resp.getException(), resp.cacheName);
            }
        } finally {
            // The ResponseQ slot is freed on every exit, including timeouts and failures, so the
            // response pool does not shrink.
            cacheCtx.getResponseQ().freeRespSlot(resp.id);
            resp = null;
        }
    }

    /**
     * Pre-load an object into the cache.
     */
    void preLoadObject(Object name, String qualifier, String group,
                       Object loadArgs)
        throws CacheException, RegionNotFoundException, IOException,
            ObjectNotFoundException, InterruptedException  {

        // Checks that a loader exists before queuing work. It looks first at the attributes entry
        // for the name, then at the group slot when a group is given; a missing loader in either
        // gives ObjectNotFoundException with the no-loader message. The load itself runs later on
        // another handle through asyncLoad, using a separate ObjectReq so this handle's request
        // can be reused immediately.
        objReq.set(17039360L,
                   name, qualifier, null, null, regionNumber);

        try {
            findObject();
            if (((Attributes)slot.object).loader == null) {
                // The slot is released before throwing so the failed check does not leave its
                // reference count raised.
                release();
                throw new
                  ObjectNotFoundException(CacheInternal.EXP_NOLOAD);
            }
        } catch (ObjectNotFoundException e) {
            // The name has no attributes entry: without a region the result is
            // RegionNotFoundException; without a group the original not-found exception is
            // rethrown.
            if (getRegionNumber(qualifier) == false) {
                throw new RegionNotFoundException();
            } else if (group != null) {
                objReq.set(262272L,
                           group, qualifier, null, null, regionNumber);

                findObject();
                if (slot.loader == null) {
                    release();
                    throw new ObjectNotFoundException(CacheInternal.EXP_NOLOAD);
                }
            } else {
                throw e; // throw original exception
            }
        }
        release();
        ObjectReq loadReq = new
            ObjectReq(2113536L,
                      name, qualifier, group, loadArgs, regionNumber);
        Task task = new Task(Task.ASYNCLOAD, loadReq, cacheCtx);
        CacheInternal.asyncTaskQ.putTask(task);
    }

    /**
     * Runs a queued load request on this handle. Nothing is done when the cache is unavailable,
     * which is flag bit 1 clear. Load conflicts and missing names are dropped silently; other
     * failures are only logged, because no caller is waiting for the result.
     */
    void asyncLoad(ObjectReq objReq) {
        if ((CacheInternal.flags&1) == 0) return;
        this.objReq = objReq;
        try {
            findObject();
            release();
        } catch (LoadConflictException e) {
        } catch (ObjectNotFoundException e) {
        } catch (Exception e) {
            CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
        }
    }

    /**
     * Load an object into the cache.
     */
    Object locateObject(Object name, String qualifier, String group,
                        Object loadArgs)
        throws CacheException, IOException, InterruptedException {

        // Type 0 lets findObject run its full path: lookup, optional ownership, loader or network
        // search, and capacity checks. The resulting value is returned while the slot stays held
        // by the handle.
        objReq.set(0L,
                   name, qualifier, group, loadArgs, regionNumber);

        try {
            findObject();
            objReq.reset();
            return object;
        } catch (ObjectNotFoundException e) {
            // On a miss, a region is still required. The group lookup then throws if the group is
            // absent. If the group slot has state bit 0x40000000, the same bit that makes
            // findObject store NULL_OBJECT for a null load, the caller gets null instead of the
            // exception.
            if (getRegionNumber(qualifier) == false) {
                throw new RegionNotFoundException();
            } else {
                objReq.set(0L,
                           group, qualifier, null, null, regionNumber);
                findObject(); // throws ONFE if group not exist

                objReq.reset();

                if ((slot.state & 0x40000000L) != 0) {
                    return null;
                } else {
                    throw e; // throw original exception
                }
            }
        } catch (ObjectExistsException e) {
            // ObjectExistsException from the first attempt is answered with one more lookup of the
            // same request.
            findObject();
            objReq.reset();
            return object;
        }
    }

    /**
     * Loads many names in two passes. The first pass looks each name up with bit 0x100000000,
     * which makes findObject stop right after ownership, leaving slots marked as in progress.
     * Those slots are collected while they all share one CacheListLoader. If every pending slot
     * agrees, callLoadList runs once; the second pass then completes each slot through findObject.
     * Failures are logged per name and the last CacheException is thrown at the end.
     */
    void loadList(Object[] objectList, String qualifier, String group,
                  Object loadArgs)
        throws CacheException, IOException, InterruptedException {

        Object[] lockNameList;
        boolean batchOK = true;
        CacheListLoader listLoader = null;
        CacheException cacheException = null;
        long loadTime = 0;
        int numOfListObjects = 0;

        listLoad = new ListLoadInfo(objectList, this);

        lockNameList = new Object[objectList.length];

        // While batchOK stays true, names are looked up with the batch bit. After the first
        // disagreeing loader, the remaining names use type 0 and load one by one in this first
        // pass.
        for (int i = 0; i < objectList.length; i++) {
            if (batchOK) {
                objReq.set(4294967296L,
                           objectList[i], qualifier, group, loadArgs,
                           regionNumber);
            } else {
                objReq.set(0L,
                           objectList[i], qualifier, group, loadArgs,
                           regionNumber);
            }
            try {
                findObject();
                // Mask bit 8 means this handle must fill the slot. Only then is the slot kept
                // pending: the handle forgets it without releasing, so its reference and
                // in-progress state survive until the second pass.
                if ((gFlag.mask & 8L) != 0 && (objReq.type & 4294967296L) != 0) {
                    if (slot.loader != null &&
                              slot.loader instanceof CacheListLoader &&
                              (listLoader == null || slot.loader == listLoader)) {
                        listLoader = (CacheListLoader)slot.loader;
                    } else {
                        batchOK = false;
                    }
                    lockNameList[numOfListObjects] = lockName;
                    listLoad.slotList[numOfListObjects++] = slot;
                    slot = null;
                    released = true;
                } else {
                    release();
                }
            } catch (TimeoutException e) {
                CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
            } catch (CacheException e) {
                CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
                cacheException = e;
            }
        }
        long startTime = 0;
        // The batch loader runs once, with the handle pointed at the first pending slot, and its
        // elapsed time becomes every pending slot's loadTime.
        if (numOfListObjects > 0 && batchOK) {
            startTime = System.currentTimeMillis();
            slot = listLoad.slotList[0];
            try {
                listLoader.callLoadList(this, loadArgs);
            } catch (CacheException e) {
                CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
                cacheException = e;
            }
            loadTime = System.currentTimeMillis() - startTime;
        }
        // Mask 8 together with loadFromList makes findObject skip its lookup and go straight to
        // the fill path for the slot restored below.
        listLoad.loadFromList = true;
        gFlag.mask = 8L;
        for (int i = 0; i < numOfListObjects; i++) {
            // The handle is rebuilt from the saved slot and lock name, so findObject sees a held
            // slot and its finally block can give the lock back.
            slot = listLoad.slotList[i];
            objid = slot.objid;
            released = false;

            lockName = lockNameList[i];
            if (lockNameList[i] != null) releaseLock = true;
            try {
                // Without a batch, each slot is loaded by its own loader, installed as
                // listLoad.listLoader. With a batch, the request carries the slot's current object
                // as loadArgs.
                if (!batchOK) {
                    listLoad.listLoader = listLoad.slotList[i].loader;
                    objReq.set(0L,
                        listLoad.slotList[i].name, qualifier, group, loadArgs,
                        regionNumber);

                    findObject();
                } else {
                    objReq.set(0L,
                        listLoad.slotList[i].name, qualifier, group,
                        listLoad.slotList[i].object,
                        regionNumber);
                    findObject();
                    slot.objStatus.loadTime = loadTime;
                }
                release();
            } catch (TimeoutException e) {
                CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
            } catch (CacheException e) {
                CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
                cacheException = e;
            }
        }
        // The request and list state are cleared before any stored failure is thrown, so the
        // handle is reusable either way.
        objReq.reset();
        listLoad = null;
        if (cacheException != null) throw cacheException;
    }

    /**
     * Core lookup-and-fill. It locates the slot named by objReq, then either returns at once for a
     * pure lookup, or fills the slot. Filling covers group linking, attribute inheritance,
     * ownership, loader, disk or network value, capacity checks and update broadcast. It can also
     * wait while another handle fills the slot. It ends by setting object and regionNumber. The
     * slot stays referenced by this handle until release.
     */
    void findObject()
        throws CacheException, IOException {
        int hnum;
        Mdslot mdslot;
        boolean callLoader = true;
        boolean errorState = false;
        long slotLocateState = 2L; // state bits set on the slot when done

        Bucket bucket;

        // Fails fast with CacheNotAvailableException when cache flag bit 1 is clear.
        cacheReady();

        hnum = CacheInternal.hashName(objReq.qualifier, objReq.name);
        // The same hash of qualifier and name, modulo 523, is used by every lookup in this file,
        // so a name always lands in the same bucket.
        bucket = CacheInternal.hashtab[hnum % 523];

        if (listLoad == null || listLoad.loadFromList == false) {
            if ((mdslot = bucket.findSlot(objReq, hnum, gFlag)) == null) {
                throw new
                  ObjectNotFoundException(new
                          StringBuffer().append(CacheInternal.EXP_OBJNFOUND).
                          append(objReq.name).toString());
            } else if (checkTtl(mdslot, false, true)) {
                if ((mdslot = bucket.findSlot(objReq, hnum, gFlag)) == null) {
                    throw new
                      ObjectNotFoundException(new
                              StringBuffer().append(CacheInternal.EXP_OBJNFOUND).
                              append(objReq.name).toString());
                }
            }

            // A repeat call that finds the same slot with a value already set gives back the extra
            // reference this findSlot took and returns without reloading. A different slot under
            // the same name makes the handle release the old one first.
            if (released) { // first lock on the slot
                slot = mdslot;
                objid = slot.objid;
                released = false;
            } else if (object != null && mdslot.objid == objid) {
                bucket.deccounts(mdslot);
                return;
            } else { // locked a different slot with the same name, release both
                release();
                slot = mdslot;
                objid = slot.objid;
                released = false;
            }
        }
        // If we're only looking for the object, just return it.
        if ((objReq.type&0x48000L) == 0x40000L) {
            if ((slot.state&0x2000000L) != 0) {
                object = getInStream(objReq);
            } else {
                object = slot.object;
            }
            if (regionNumber == 0) {
                regionNumber = slot.regionNumber;
            }
            return;
        }
        // gFlag.mask from findSlot steers the rest. Bit 2 set skips filling and goes to the
        // finishing steps. Bit 4 set means another handle is filling, so this one waits below.
        // With both clear, bit 8 must be set for this handle to fill, otherwise the slot is
        // invalidated and an internal error is raised.
        if ((gFlag.mask&2L) == 0) {
            if ((gFlag.mask&4L) == 0) {
                if ((gFlag.mask&8L) == 0) {
                    invalidate(objid, true, false, true, 1);
                    clearHandle();
                    throw
                      new CacheException(CacheInternal.EXP_INTERNAL);
                }

                try {
                    // Non-group requests with any of the bits 0x1808000 bring their own value, so
                    // no loader runs. If this handle locked the name earlier and the lock target
                    // was destroyed, the marker is consumed and SyncObjectDestroyedException is
                    // raised.
                    if ((slot.state&0x80L) == 0 &&
                        (objReq.type&0x1808000L) != 0) {
                        callLoader = false;
                        if (lockTable != null &&
                            "000DESTROYED$$".equals(lockTable.get(slot.name))) {
                            lockTable.remove(slot.name);
                            throw new SyncObjectDestroyedException(new
                                    StringBuffer().append(CacheInternal.EXP_SYNCDESTROYED).
                                    append(slot.name).toString());
                        }
                    }

                    // add group if not already added
                    if (slot.group == null && objReq.group != null) {
                        String qualifier;
                        // With a parent in the request, the group is resolved under the parent's
                        // qualifier, and the slot gets a fresh region number.
                        if (objReq.parent != null) {
                            qualifier = objReq.parent;
                            slot.regionNumber = CacheInternal.getRegionNumber();
                        } else {
                            qualifier = objReq.qualifier;
                        }
                        findGroup(new ObjectReq(262272L,
                                                objReq.group, qualifier, null, null, objReq.qualId),
                                                slot);
                    }

                    // Plain object slots (state bits 0x1000000 and 0x80 clear) inherit loader,
                    // OwnerInfo, default group and stored attributes from the attributes entry for
                    // the same name. A group taken from it is linked in the finishing steps, since
                    // the group step above has already run.
                    if ((slot.state&0x1000080L) == 0) {
                        findRegAttrs(objReq);
                    }

                    // Group-type slot: its creation time is stamped, state bit 0x40 set and
                    // 0x800000 cleared. loadArgs, when present, is treated as Attributes for
                    // setRegAttrs; otherwise a zero-limit RegionCount is added.
                    if ((slot.state&0x80L) != 0) {
                        // region: create a slot for region count
                        slot.objStatus.createTime = System.currentTimeMillis();
                        slot.state |= 0x40L;
                        slot.state &= ~0x800000L;
                        if (objReq.loadArgs != null) {
                            setRegAttrs((Attributes)objReq.loadArgs);
                        } else {
                            setRegionCount(null);
                        }
                    } else if ((slot.state&0x2000000100L) != 0) {
                        // When bit 0x1000 is clear, the value is read back from the slot's disk
                        // file. The slot then takes the handle's region number and loses bit
                        // 0x8000000.
                        if ((slot.state&0x1000L) == 0) {
                            readDiskObject(slot);
                        }
                        slot.regionNumber = regionNumber;
                        slot.state &= ~0x8000000L;
                    } else { //** object
                        // An object slot with ownership bits 0x120000, held by another handle,
                        // requires a lock unless the request has bit 0x200. Bits 0x8000 or
                        // 0x800000 in the slot mean NotOwnerException instead. Otherwise the lock
                        // is taken with the five-minute timeout, except when the request carries
                        // 0x400000000, and handed back in the finally block. slot.ownerInfo is
                        // dereferenced here, so such slots must carry one.
                        if ((slot.state&0x120000L) != 0 &&
                            (objReq.type&0x200L) == 0 &&
                            slot.ownerInfo.lockHolder != this) {
                            if ((slot.state&0x8000L) != 0 ||
                                (slot.state&0x800000L) != 0) {
                                throw new NotOwnerException(new
                                        StringBuffer().append(CacheInternal.EXP_NOTOWNER).
                                        append(slot.name).toString());
                            }
                            if ((objReq.type&0x400000000L) == 0) {
                                lockName = getOwnership(slot.name, slot.qualifier,
                                                        slot.group, DEFAULT_NET_TIMEOUT);
                                releaseLock = true;
                            }
                        }
                        // Batch pass of loadList: the finally block below also skips lock release
                        // and waiter signalling, so state bits 0x404 stay set and other handles
                        // keep waiting until the second pass.
                        if ((objReq.type&0x100000000L) != 0) {
                            return;
                        }
                        if (callLoader && slot.loader != null) {
                            // Loader time is stored in objStatus.loadTime. createStream and
                            // getDiskFile throw ObjectExistsException after filling slot.object
                            // from an existing disk file; swallowing it here keeps that value when
                            // a loader calls them.
                            try {
                                long startTime = System.currentTimeMillis();
                                if (listLoad != null && listLoad.loadFromList) {
                                    slot.object = listLoad.listLoader.load(
                                        this, objReq.loadArgs);
                                } else {
                                    slot.object = slot.loader.callLoad(this, objReq.loadArgs);
                                }
                                slot.objStatus.loadTime =
                                  System.currentTimeMillis() - startTime;
                                if ((slot.state&0x2000000L) != 0) {
                                    closeOutStream(bucket);
                                } else if ((slot.state&0x1000L) != 0) {
                                    closeDiskLoad(bucket);
                                }
                            } catch (ObjectExistsException ex) {
                            }
                        } else if (callLoader) {
                            // if distributed diskcache object, look for disk
                            if (CacheInternal.isDistributedObject(slot)) {
                                // A negative disk index means no disk cache for this context, so
                                // the value is fetched from other caches with netSearch.
                                int diskCacheIndex = cacheCtx.getIndex();
                                if (diskCacheIndex >= 0) {
                                    // check for other processes
                                    bucket.updateDiskNotify(diskCacheIndex);
                                    if ((slot.state&0x100L) != 0) {
                                        if ((slot.state&0x1000L) == 0) {
                                            readDiskObject(slot);
                                        }
                                        slot.state &= ~0x8000000L;
                                    }
                                } else {
                                    slot.object = netSearch(DEFAULT_NET_TIMEOUT);
                                }
                            } else {
                                slot.object = null;
                            }
                        } else {
                            // No loader is called: optional attributes are applied first, then the
                            // value supplied in loadArgs becomes the slot's object.
                            if (objReq.attr != null) setAttributes(objReq.attr);
                            slot.object = objReq.loadArgs;
                        }
                        if ((slot.state&0x80000000L) != 0) {
                            slot.objStatus.size =
                              ObjectExaminer.getEntireObjectSize(slot.object, true);
                        }
                        // A null value is an error unless state bit 0x40000000 is set, in which
                        // case the NULL_OBJECT placeholder is stored so waiters see a non-null
                        // object.
                        if (slot.object == null) {
                            if ((slot.state&0x40000000L) == 0) {
                                throw new NullObjectException(CacheInternal.EXP_NULLOBJ);
                            } else {
                                slot.object = CacheInternal.NULL_OBJECT;
                            }
                        }

                        // Slots whose data is left only as a file path (bit 0x1000000000) skip the
                        // 0x4040 bits set here.
                        if ((slot.state&0x1000000000L) == 0) {
                            synchronized (slot) {
                                slot.state |= 0x4040L;
                            }
                        }
                    }
                    // if this is update, set info and notify other processes
                    if ((objReq.type&0x8000L) != 0) {
                        finishUpdate(slot, objReq);
                    }

                    // Non-group slots get their creation time once and an expiry from ttlInterval
                    // in seconds. For example, createTime 1000000 ms with ttlInterval 60 gives
                    // timeToLive 1060000.
                    if ((slot.state&0x80L) == 0) {
                        if (slot.objStatus.createTime == 0) {
                            slot.objStatus.createTime = System.currentTimeMillis();
                        }
                        if (slot.ttlInterval > 0) {
                            slot.timeToLive =
                              slot.objStatus.createTime + slot.ttlInterval*1000;
                        }
                    }
                    if ((slot.state&0x1000080L) == 0) {
                        // A plain object slot carrying bit 0x20000000, which isDisabled reports as
                        // disabled, is invalidated right after being filled.
                        if ((slot.state&0x20000000L) != 0) {
                            invalidate(objid, false, false, true, 1);
                        }
                        if ((slot.state&0x40L) != 0) {
                            // checkRegionCount adds this object to every region counter and evicts
                            // where it can. If a limit is still exceeded, requests with bits
                            // 0x808000 receive RegionFullException; other requests have the new
                            // object invalidated with operation 5 and only a warning logged.
                            if (checkRegionCount(slot)) {
                                if ((objReq.type&0x808000L) != 0) {
                                    throw new RegionFullException(CacheInternal.EXP_RFULL);
                                } else {
                                    invalidate(objid, false, false, true, 5);
                                    if (CacheInternal.logger.isLoggable(Level.WARNING)) {
                                        CacheInternal.exceptionLog(cacheCtx, "[Mem] ",
                                          new RegionFullException(
                                             CacheInternal.EXP_RFULL));
                                    }
                                }
                            }
                            // incrCurCnt failing means the cache-wide count is full. The object
                            // then goes to disk when it has bit 0x2000, a disk manager exists and
                            // it is Serializable; otherwise it meets the same fail-or-invalidate
                            // choice as above.
                            if (!CacheInternal.incrCurCnt(slot)) {
                                if ((slot.state&0x2000L) != 0 &&
                                     slot.cacheCtx.getDiskManager() != null &&
                                     slot.object instanceof Serializable) {
                                    bucket.spoolToDisk(slot);
                                } else {
                                    if ((objReq.type&0x808000L) != 0) {
                                        throw new
                                          CacheFullException(CacheInternal.EXP_FULL);
                                    } else {
                                        invalidate(objid, false, false, true, 5);
                                        if (CacheInternal.logger.isLoggable(Level.WARNING)) {
                                            CacheInternal.exceptionLog(cacheCtx, "[Mem] ",
                                                new CacheFullException(
                                                    CacheInternal.EXP_FULL));
                                        }
                                    }
                                }
                            }

                        } else if ((slot.state&0x100L) != 0 &&
                                   checkDiskRegionCount(slot)) {
                            invalidate(objid, false, false, true, 5);
                            if (CacheInternal.logger.isLoggable(Level.WARNING)) {
                                CacheInternal.exceptionLog(cacheCtx, "[Mem] ",
                                  new DiskCacheException(
                                     CacheInternal.EXP_RFULL));
                            }
                        }
                    }
                } catch (Exception e) {
                    // The half-filled slot is invalidated recursively while still held.
                    // slotLocateState drops to 0 so waiters are woken without bit 2, and
                    // errorState makes the finally block clear the handle.
                    if (!released) { // release and block
                        try {
                            invalidate(objid, true, false, true, 1);
                        } catch (Exception ce) {
                        }
                    }
                    slotLocateState = 0L;
                    errorState = true;
                    throw CacheInternal.exceptionHandler(e);
                }
                finally {
                    if ((objReq.type&0x100000000L) == 0) {
                        if (releaseLock) {
                            Object lock = lockName;
                            releaseLock = false;
                            lockName = null;
                            releaseOwnership(lock, objReq.qualifier, -1);
                        }
                        if (objid == slot.objid) {
                            synchronized (slot) { // signal anyone waiting
                                slot.state |= slotLocateState;
                                slot.state &= ~0x404L;
                                slot.notifyAll();
                            }
                        }
                    }
                    if (errorState) {
                        clearHandle();
                    }
                }
            } else if ((objReq.type&0x100000000L) == 0) {
                // another handle is working on the slot, wait for it
                try {
                    synchronized(slot) {
                        // Another handle is filling the slot: sleep until its finally block clears
                        // bit 4 and calls notifyAll. An interrupt invalidates the slot and clears
                        // the handle.
                        while ((slot.state&4L) != 0) {
                            slot.wait();
                        }
                    }
                } catch(InterruptedException e) {
                    invalidate(objid, true, false, true, 1);
                    clearHandle();
                    throw CacheInternal.exceptionHandler(e);
                }
                // A null value after waiting means the other handle's fill failed.
                if (slot.object == null) {
                    Object tmpName = slot.name; // release sets slot to null
                    release(); // del ref count
                    throw
                      new ObjectNotFoundException(new
                              StringBuffer().append(CacheInternal.EXP_OBJNFOUND).
                              append(tmpName).toString());
                }
            }
        }
        // finish up the object
        if (slot.group == null && objReq.group != null) {
            findGroup(new ObjectReq(262272L,
                                    objReq.group, objReq.qualifier, null, null, objReq.qualId),
                                    slot);
        }
        if (objReq.parent == null) {
            regionNumber = slot.regionNumber;
        }
        if ((slot.state&0x2000000L) != 0) {
            object = getInStream(objReq);
        } else {
            object = slot.object;
        }
    }

    /**
     * Links slot as a child of its group. The group's own reference is released in every path. The
     * group must exist and be group-type, state bit 0x80. If another handle is still creating it,
     * this waits for bit 4 to clear, ignoring interrupts. An expired group is invalidated by
     * checkTtl and reported as not found.
     */
    private void findGroup(ObjectReq objReq, Mdslot slot)
        throws CacheException, SecurityException, IOException {
        Flag gFlag = new Flag();
        int hnum = CacheInternal.hashName(objReq.qualifier, objReq.name);
        Bucket bucket = CacheInternal.hashtab[hnum%523];
        Mdslot groupSlot = null;

        if ((groupSlot = bucket.findSlot(objReq, hnum, gFlag)) != null &&
            (groupSlot.state&0x80L) != 0) {
            if ((groupSlot.state&4L) != 0) {
                try {
                    synchronized(groupSlot) {
                        while ((groupSlot.state&4L) != 0) {
                            groupSlot.wait();
                        }
                    }
                } catch (InterruptedException e) {}
            }
            if (checkTtl(groupSlot, false, false)) {
                throw new ObjectNotFoundException();
            } else {
                try {
                    bucket.addChild(groupSlot, slot);
                } finally {
                    bucket.objRelease(findSlot(groupSlot.objid),
                                      groupSlot.objid, true);
                }
                return;
            }
        } else {
            if (groupSlot != null)
                bucket.objRelease(findSlot(groupSlot.objid),
                                  groupSlot.objid, true);
            // A region's slot is keyed by name equal to qualifier, so a missing entry of that form
            // is reported as a missing region rather than a missing group.
            if (objReq.qualifier.equals(objReq.name)) {
                throw
                  new RegionNotFoundException(new
                          StringBuffer().append(CacheInternal.EXP_NOREGION).
                          append(": ").append("\"").
                          append(objReq.qualifier).
                          append("\"").toString());
            } else {
                throw
                  new ObjectNotFoundException(new
                          StringBuffer().append(CacheInternal.EXP_NOGROUP).
                          append(": ").append("\"").
                          append(objReq.name).
                          append("\"").toString());
            }
        }
    }

    /**
     * Copies inherited settings from the attributes entry stored under the same name and qualifier
     * onto the held slot. State bit 0x800000000 is set when anything was inherited;
     * manipulateCascade later uses it to carry destroy, enable and disable over to the attributes
     * entry. The entry's own reference is released at the end.
     */
    private void findRegAttrs(ObjectReq objReq)
        throws CacheException, SecurityException, IOException {
        Flag gFlag = new Flag();
        ObjectReq attrReq =
          new ObjectReq(17039360L,
                        objReq.name, objReq.qualifier, null, null, regionNumber);
        int hnum;
        Mdslot attrQualSlot = null;
        Bucket bucket;
        int slotNum;

        hnum = CacheInternal.hashName(objReq.qualifier, objReq.name);
        bucket = CacheInternal.hashtab[hnum%523];
        slotNum = findSlot(objid);

        if ((attrQualSlot = bucket.findSlot(attrReq, hnum, gFlag)) == null) {
            return;
        }

        Attributes attr = (Attributes)attrQualSlot.object;

        if (attr.loader != null) {
            slot.loader = attr.loader;
        }

        if (attrQualSlot.ownerInfo != null) {
            slot.ownerInfo = attrQualSlot.ownerInfo;
        }

        // A group from the attributes is used only when the request named none, so an explicit
        // group always wins.
        if (attr.group != null && objReq.group == null) {
            objReq.group = attr.group;
        }

        if (attr.attrSet) {
            bucket.setAttributes(slotNum, objid, attr);
        }
        if (attr.loader != null || attr.handlers != null ||
            attr.attrSet) {
            slot.state |= 0x800000000L;
        }
        release(attrQualSlot, attrQualSlot.objid, true); // release region
    }

    /**
     * Local API call: broadcasts to other caches, is not a remote request, and uses operation code
     * 0.
     */
    void disable(Object name, String qualifier)
        throws CacheException, IOException, InterruptedException {

        manipulateObject(OP_DISABLE, name, qualifier, true, false, false, 0);
    }

    void enable(Object name, String qualifier)
        throws CacheException, IOException, InterruptedException {

        manipulateObject(OP_ENABLE, name, qualifier, true, false, false, 0);
    }

  /**
   * Reports disabled state without disturbing the handle: an object slot is disabled when state
   * bit 0x20000000 is set, and an attributes entry when its flags carry 0x100. The reference taken
   * by findSlot is released before the answer is returned.
   */
  boolean isDisabled(Object name, String qualifier)
      throws CacheException, ObjectNotFoundException, IOException {
      Mdslot slot = null;
      Flag gFlag = new Flag();
      ObjectReq objReq = new ObjectReq();
      long state = 0;

      objReq.set(262144L, name, qualifier, null,
                 null, 0);
      int hnum = CacheInternal.hashName(qualifier, name);
      Bucket bucket = CacheInternal.hashtab[hnum%523];
      if ((slot = bucket.findSlot(objReq, hnum, gFlag)) == null) {
          // look for attributes
          objReq.set(17039360L,
                     name, qualifier, null, null, 0);
          Mdslot attrQualSlot = null;
          if ((attrQualSlot = bucket.findSlot(
              objReq, hnum, gFlag)) == null) {
              throw new ObjectNotFoundException(new
                      StringBuffer().append(CacheInternal.EXP_OBJNFOUND).
                      append(" ").
                      append("\"").
                      append(name).
                      append("\"").toString());
          }
          Attributes attr = (Attributes)attrQualSlot.object;
          bucket.objRelease(findSlot(attrQualSlot.objid), attrQualSlot.objid, true);
          if ((attr.flags & 0x100L) != 0) {
              return true;
          }
          return false;
      } else {
          state = slot.state;
          bucket.objRelease(findSlot(slot.objid), slot.objid, true);
          if ((state&0x20000000L) != 0) {
              return true;
          } else {
              return false;
          }
      }
  }

    /**
     * API invalidation uses operation code 3 and broadcasts to other caches.
     */
    void invalidate(Object name, String qualifier)
        throws CacheException, IOException, InterruptedException {
        manipulateObject(OP_INVALIDATE, name, qualifier,
                         true, false, false, 3);
    }

    /**
     * localOnly true suppresses the broadcast; other caches keep their copies.
     */
    void invalidate(Object name, String qualifier, boolean localOnly)
        throws CacheException, IOException, InterruptedException {
        manipulateObject(OP_INVALIDATE, name, qualifier,
                         !localOnly, false, false, 3);
    }


    void destroy(Object name, String qualifier)
        throws CacheException, IOException, InterruptedException {
        manipulateObject(OP_DESTROY, name, qualifier,
                         true, false, false, 3);
    }

    void destroy(Object name, String qualifier, boolean localOnly)
        throws CacheException, IOException, InterruptedException {
        manipulateObject(OP_DESTROY, name, qualifier,
                         !localOnly, false, false, 3);
    }

    /**
     * Null names are skipped. An exception on one name ends the loop, so later names are left
     * untouched.
     */
    void invalidate(Object[] names, String qualifier, boolean localOnly)
        throws CacheException, IOException, InterruptedException {
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                manipulateObject(OP_INVALIDATE, names[i], qualifier,
                                 !localOnly, false, false, 3);
            }
        }
    }

    void destroy(Object[] names, String qualifier, boolean localOnly)
        throws CacheException, IOException, InterruptedException {
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                manipulateObject(OP_DESTROY, names[i], qualifier,
                                 !localOnly, false, false, 3);
            }
        }
    }

    /**
     * Applies an operation received from another cache. regionNumber is reset so the qualifier is
     * looked up afresh, and an unknown region means nothing to do here. The fromRemote flag blocks
     * a rebroadcast, and an unavailable cache is ignored.
     */
    void remoteInvalidate(Object name, String qualifier, boolean destroy,
                          boolean isAddIn, int operation)
        throws CacheException, IOException, InterruptedException {
        try {
            regionNumber = 0;
            if (getRegionNumber(qualifier) == false) {
                return;
            }
            if (destroy) {
                manipulateObject(OP_DESTROY, name, qualifier,
                                 false, true, isAddIn, operation);
            } else {
                manipulateObject(OP_INVALIDATE, name, qualifier,
                                 false, true, isAddIn, operation);
            }
        } catch (CacheNotAvailableException e) {
            // no info to store
        }
    }

    void remoteEnable(Object name, String qualifier, boolean isAddIn)
         throws CacheException, IOException, InterruptedException {
        try {
            regionNumber = 0;
            if (getRegionNumber(qualifier) == false) {
                return;
            }
            manipulateObject(OP_ENABLE, name, qualifier, false, true, isAddIn, 0);
        } catch (CacheNotAvailableException e) { // no info to store
        }
    }

    void remoteDisable(Object name, String qualifier, boolean isAddIn)
         throws CacheException, IOException, InterruptedException {
        try {
            regionNumber = 0;
            if (getRegionNumber(qualifier) == false) {
                return;
            }
            manipulateObject(OP_DISABLE, name, qualifier, false, true, isAddIn, 0);
        } catch (CacheNotAvailableException e) { // no info to store
        }
    }

    /**
     * Finds the target for an invalidate, destroy, enable or disable by name. Objects go to
     * manipulate; a missing object falls back to its attributes entry, and a missing attributes
     * entry falls back to a broadcast for the region. The local slot variable shadows the field,
     * so the handle's held slot is not touched. added=true tells manipulateCascade the broadcast
     * has already been handled.
     */
    private void manipulateObject(int oper, Object name, String qualifier,
                                  boolean broadcastIt, boolean fromRemote,
                                  boolean isAddIn, int operation)
        throws CacheException, IOException, InterruptedException {

        Mdslot slot = null;
        boolean added = false;

        int hnum = CacheInternal.hashName(qualifier, name);
        Bucket bucket = CacheInternal.hashtab[hnum%523];

        objReq.set(262144L, name, qualifier, null, null,
                   regionNumber);

        if ((slot = bucket.findSlot(objReq, hnum, gFlag)) != null) {
            // A remote request for a slot without state bit 0x200 is ignored after releasing the
            // reference findSlot took.
            if (fromRemote && (slot.state&0x200L) == 0) {
                release(slot, slot.objid, true);
                return;
            }
            if (CacheInternal.isDistributedObject(slot, qualifier)) {
                if (broadcastIt) {
                    broadcastManipulation(
                        oper, slot, false, operation);
                } else {
                    // flag object for broadcast to add-in later
                    if ((slot.state&0x100L) != 0 &&
                         (oper&(OP_DESTROY|OP_DISABLE|OP_INVALIDATE)) != 0) {
                        CacheInternal.addInvalidation(slot, isAddIn);
                    }
                }
                added = true;
            }
            if (!broadcastIt) {
                added = true;
            }
        } else { // search for region attributes
            objReq.set(17039360L,
                       name, qualifier, null, null, regionNumber);
            // Neither object nor attributes entry exists here. When the region itself is
            // distributed, the request is still broadcast, because other caches may hold the
            // object. objReq is reset to the object's name since broadcastManipulation with a null
            // slot reads it.
            if ((slot = bucket.findSlot(objReq, hnum, gFlag)) == null) {
                // The object may live in a region whose attributes are not
                // in this cache; broadcast if the region is distributed.
                int hnum2 = CacheInternal.hashName(qualifier, qualifier);
                Bucket bucket2 = CacheInternal.hashtab[hnum2%523];
                Mdslot regionSlot = null;
                objReq.set(262144L, qualifier, qualifier, null,
                               null, regionNumber);
                if ((regionSlot = bucket2.findSlot(objReq, hnum2, gFlag)) !=
                                 null) {
                    if (CacheInternal.isDistributedObject(regionSlot) && broadcastIt) {
                        objReq.set(262144L, name, qualifier, null,
                                       null, regionNumber);
                        broadcastManipulation(oper, null, false, operation);
                    }
                }

                return;
            }
            // An attributes entry is broadcast only when the cache is distributed and its flags
            // carry bit 1.
            if (broadcastIt && CacheInternal.distributed &&
                (((Attributes)slot.object).flags &
                 1L) != 0) {
                broadcastManipulation(oper, null, false, operation);
                added = true;
            }
            if (oper == OP_DISABLE) {
                ((Attributes)slot.object).setFlags(((Attributes)slot.object).flags |
                                                0x100L);
            } else if (oper == OP_ENABLE) {
                ((Attributes)slot.object).setFlags(((Attributes)slot.object).flags &
                                                ~0x100L);

            }
            // Only destroy goes on to remove the attributes entry itself. A remote destroy is
            // honoured only when flag bit 1 is set.
            if (oper != OP_DESTROY) return;
            if (fromRemote) {
                if ((((Attributes)(slot.object)).flags &
                      1L) == 0) {
                    release(slot, slot.objid, true);
                    return;
                }
            }
        }
        manipulate(oper, slot.objid, true, added, fromRemote, operation);
    }

    /**
     * Invalidate or destroy an object (from API or cleanup).
     */
    void invalidate(long objid, boolean recursive, boolean destroy,
                     boolean added, int operation)
        throws CacheException, IOException {
        // Maps the destroy flag onto OP_DESTROY or OP_INVALIDATE; fromRemote is always false on
        // this path.
        if (destroy) {
            manipulate(OP_DESTROY, objid, recursive, added,
                       false, operation);
        } else {
            manipulate(OP_INVALIDATE, objid, recursive, added,
                       false, operation);
        }
    }

    /**
     * Apply an operation to an object and release its group.
     */
    void manipulate(int oper, long objid, boolean recursive, boolean added,
                     boolean fromRemote, int operation)
        throws CacheException, IOException {
        // Runs the cascade and then detaches the top object from its group. GroupInfo returned by
        // recursive child calls is discarded, so only the starting object gets objReleaseGroup.
        GroupInfo groupInfo = null;
        groupInfo = manipulateCascade(oper, objid, recursive, added, fromRemote,
                                   operation);
        if (groupInfo != null) {
            int index = findBucket(groupInfo.id);
            int slot = findSlot(groupInfo.id);
            CacheInternal.hashtab[index].objReleaseGroup(slot, groupInfo, objid);
        }
    }

    /**
     * Applies one operation to objid and everything under it. It broadcasts once at the top and
     * walks group children without recursion. It cascades to the attributes entry and may remove
     * the region's context. The returned GroupInfo names the group the object must leave, or is
     * null.
     */
    GroupInfo manipulateCascade(int oper, long objid, boolean recursive, boolean added,
                     boolean fromRemote, int operation)
        throws CacheException, IOException {
        Bucket bucket;
        int regionNumber = 0;
        Object name = null;
        String qualifier = null;
        String removeRegion = null;
        long[] childList = null;
        Mdslot slot;
        GroupInfo groupInfo = null;

        int index = findBucket(objid);
        int slotNum = findSlot(objid);
        bucket = CacheInternal.hashtab[index];

        try {
            slot = bucket.getSlot(slotNum, objid, false);
        } catch (InvalidObjectException e) {
            // A stale id is an error only for the starting object. Children that vanished
            // meanwhile are skipped by returning null.
            if (recursive) {
                throw e;
            }
            return null;
        }

        if (!added) { // not yet sent, send to other caches
            // Expiry invalidations (operation 4, from checkTtl) are broadcast only when state bit
            // 0x40000000000 is clear. added is set to true, so the children visited below are not
            // broadcast separately.
            if (CacheInternal.isDistributedObject(slot) &&
                ((operation != 4) ||
                ((slot.state&0x40000000000L) == 0))) {
                added = true;
                broadcastManipulation(oper, slot, true, operation);
            }
        }

        // Group-type slots record disabled state in bit 0x20000000, and their child list is
        // detached now so it can be walked after the slot itself is handled.
        if ((slot.state&0x80L) != 0) {
            if (oper == OP_DISABLE) {
                slot.state |= 0x20000000L;
            } else if (oper == OP_ENABLE) {
                slot.state &= ~0x20000000L;
            }
            if (slot.groupInfo.children != null) { // if it's a region
                childList = bucket.clearChildList(slot, (oper&OP_DESTROY)!=0);
            }
        }
        // remember region attributes to cascade to
        if (((oper&(OP_DESTROY|OP_ENABLE|OP_DISABLE)) != 0)
             && (slot.state&0x800000000L) != 0) {
            name = slot.name;
            qualifier = slot.qualifier;
            regionNumber = slot.regionNumber;
        }
        // remove group structure
        if ((((oper&(OP_INVALIDATE|OP_DISABLE)) != 0 && (slot.state&0x1000080L) == 0) ||
            oper == OP_DESTROY) && slot.groupId != 0) {
            groupInfo = new GroupInfo(slot.groupId, slot.mygId);
        }
        // remove object
        if (((oper&(OP_INVALIDATE|OP_DISABLE)) != 0 && (slot.state&0x1000000L) == 0) ||
            oper == OP_DESTROY) {
            // Local invalidation of a disk-resident distributed object is recorded for other
            // caches. Destroying a region's own slot, whose name equals its qualifier, schedules
            // its context for removal.
            if (!fromRemote && ((slot.state&0x100L) != 0)
                && CacheInternal.isDistributedObject(slot, qualifier)) {
                CacheInternal.addInvalidation(slot, true);
            }
            if (oper == OP_DESTROY && (slot.state&0x80L) != 0 &&
                 slot.name.equals(slot.qualifier)) {
                removeRegion = slot.qualifier;
            }
            bucket.objInvalidate(slotNum, objid, recursive, (oper&OP_DESTROY)!=0,
                                 operation);
        }
        if (childList != null) {
            for (int i = 0; i < childList.length; i++) {
                if (childList[i] != 0) {
                    // note: don't allow recursion
                    manipulateCascade(oper, childList[i], false, added, fromRemote,
                               operation);
                }
            }
        }

        // cascade to attributes object
        if (name != null) {
            // This overwrites the handle's objReq, so callers must not rely on the request after a
            // manipulation. Destroy removes the attributes entry recursively; disable and enable
            // toggle its 0x100 flag, the same bit manipulateObject uses.
            objReq.set(17039360L,
                       name, qualifier, null, null, regionNumber);
            int hnum = CacheInternal.hashName(qualifier, name);
            Bucket bucket2 = CacheInternal.hashtab[hnum%523];
            Mdslot attrQualSlot = null;
            if ((attrQualSlot = bucket2.findSlot(objReq, hnum,
                                                 new Flag())) != null) {
                if (oper == OP_DESTROY) {
                    manipulateCascade(oper, attrQualSlot.objid, true, true, fromRemote,
                               operation);
                } else if (oper == OP_DISABLE) {
                    ((Attributes)attrQualSlot.object).setFlags(
                      ((Attributes)attrQualSlot.object).flags | 0x100L);
                } else if (oper == OP_ENABLE) {
                    ((Attributes)attrQualSlot.object).setFlags(
                      ((Attributes)attrQualSlot.object).flags & ~0x100L);
                }
            }
        }

        // The context is removed only after children and attributes are handled, since they still
        // use it.
        if (removeRegion != null) {
            CacheInternal.removeCacheCtx(removeRegion);
        }
        return groupInfo;
    }

    /**
     * Sends an operation to the other caches. A reply is awaited only for direct calls (recursive
     * false) on slots with state bit 0x800. The message takes name, qualifier and group from the
     * slot, or from objReq when slot is null. The pending reply is moved into respList so
     * waitForAllResponse can collect it later.
     */
    void broadcastManipulation(int oper, Mdslot slot, boolean recursive,
                                int operation)
        throws NetworkException {

        boolean waitForResponse = false;
        Message msg;
        int invalidationFlag = 1; // 0 once the invalidation is stored locally
        Task task;

        if (!recursive && slot != null && ((slot.state&0x800L)
                                                != 0)) {
            waitForResponse = true;
        }

        Net net = cacheCtx.getNet();

        // Disk-resident slots record the invalidation locally before the message is built, so the
        // message says it is already stored.
        if ((oper&(OP_DESTROY|OP_DISABLE|OP_INVALIDATE)) != 0 && slot != null) {
            if ((slot.state&0x100L) != 0) {
                CacheInternal.addInvalidation(slot, true);
                invalidationFlag = 0;
            }
        }

        if (slot != null) {
            msg = new Message(slot.name, slot.qualifier, slot.group,
                              invalidationFlag, waitForResponse,
                              oper == OP_DESTROY);
        } else {
            msg = new Message(objReq.name, objReq.qualifier, objReq.group,
                              invalidationFlag, waitForResponse,
                              oper == OP_DESTROY);
        }

        if ((oper&(OP_DESTROY|OP_INVALIDATE)) != 0) {
            task = new Task(Task.INVALIDATE, msg, cacheCtx, operation);
        } else if (oper == OP_DISABLE) {
            task = new Task(Task.DISABLE, msg, cacheCtx, operation);
        } else {
            task = new Task(Task.ENABLE, msg, cacheCtx, operation);
        }

        net.broadcast(task, this, 1);
        if (waitForResponse) {
            if (respList == null) {
                respList = new ResponseList();
            }
            respList.addToReplyList(resp);
            resp = null;
        }
    }

    /**
     * Broadcasts a changed value with the request's type bits 0x5080. A reply is awaited when the
     * slot has bit 0x800. If this handle holds the slot's lock, the reply is attached to the
     * OwnerInfo; releaseOwnership can then wait for every update sent under the lock before giving
     * it up.
     */
    void broadcastUpdate(Object object, Mdslot slot)
        throws IOException, InvalidObjectException, NetworkException {

        Groups[] groups = null;
        int taskType = 3;
        long type = objReq.type & 0x5080L;

        boolean waitForResponse;

        Net net = cacheCtx.getNet();

        waitForResponse = ((slot.state&0x800L) != 0);

        UpdateMessage msg = new UpdateMessage(slot.name, slot.qualifier,
                                          slot.group, groups, type,
                                          object, slot.objStatus.createTime,
                                          waitForResponse);

        Task task = new Task(taskType, msg, cacheCtx);

        net.broadcast(task, this, 1);

        if (waitForResponse) {
            if (slot.ownerInfo != null &&
                slot.ownerInfo.lockHolder == this) {
                slot.ownerInfo.addResponse(resp);
                resp = null;
            } else {
                if (respList == null) {
                    respList = new ResponseList();
                }
                respList.addToReplyList(resp);
                resp = null;
            }
        }
    }

    /**
     * Does nothing when no response is pending, so callers can call it unconditionally.
     */
    void cancelResponse() {
        if (resp == null) {
            return;
        }
        cacheCtx.getResponseQ().freeRespSlot(resp.id);
        resp = null;
    }

    /**
     * Drops the references on objid and, when the object belonged to a group, the group's hold as
     * well. For a stream slot, the InputStream previously handed out in object is closed first.
     */
    void release(Mdslot toSlot, long objid, boolean recursive)
        throws CacheException {

        int index = findBucket(objid);
        int slotNum = findSlot(objid);
        Bucket bucket = CacheInternal.hashtab[index];
        GroupInfo groupInfo = null;

        if ((toSlot.state&0x2000000L) != 0 &&
            object instanceof InputStream) {
            closeInStream();
        }

        groupInfo = bucket.objRelease(slotNum, objid, recursive);
        if (groupInfo != null) {
            int groupIndex = findBucket(groupInfo.id);
            int groupSlot = findSlot(groupInfo.id);
            CacheInternal.hashtab[groupIndex].objReleaseGroup(
                groupSlot, groupInfo, objid);
        }
    }

    /**
     * A pending response is freed even when no slot is held. clearHandle also resets regionNumber,
     * so the next operation looks the region up again.
     */
    void release() throws CacheException {
        if (resp != null) {
            cancelResponse();
        }
        if (released) {
            return;
        }
        release(slot, objid, true); // ref counts
        clearHandle();
    }

    /**
     * Releases every lock still held without waiting for replies, skipping entries marked
     * "000DESTROYED$$". A failure on one key is ignored so the remaining locks are still released.
     */
    void clearLockTable() {
        if (lockTable == null) {
            return;
        }
        if (!lockTable.isEmpty()) {
            Object obj;
            Enumeration keys = lockTable.keys();
            while (keys.hasMoreElements()) {
                try {
                    Object key = keys.nextElement();
                    if ((obj = lockTable.get(key)) != null) {
                        if (!obj.equals("000DESTROYED$$")) {
                            // clears objects & regions
                            releaseOwnership(key, ((Mdslot)obj).qualifier, -1);
                        }
                    }
                } catch (Exception e) {
                }
            }
            lockTable.clear();
        }
        lockTable = null;
    }

    /**
     * Order matters: the slot is released before the region number is reset, then responses and
     * locks are dropped and the request cleared. Failures are passed to exceptionHandler and the
     * result is discarded, so this never throws.
     */
    void releaseHandle() {
        try {
            release();
            regionNumber = 0;
            cancelAllResponse();
            clearLockTable();
            objReq.reset();
        } catch (Exception e) {
            CacheInternal.exceptionHandler(e);
        }
    }

    /**
     * An object's attributes are rebuilt from its slot state. For a name known only by its
     * attributes entry, a clone of the stored Attributes is returned rather than the stored
     * object. Both paths release the reference findSlot took.
     */
    Attributes getAttributes(Object name, String qualifier)
        throws CacheException, ObjectNotFoundException, IOException {
        Attributes attr;
        Mdslot slot = null;
        Mdslot attrQualSlot = null;
        Flag gFlag = new Flag();
        ObjectReq objReq = new ObjectReq();

        objReq.set(262144L, name, qualifier, null,
                   null, 0);
        int hnum = CacheInternal.hashName(qualifier, name);
        Bucket bucket = CacheInternal.hashtab[hnum%523];
        if ((slot = bucket.findSlot(objReq, hnum, gFlag)) != null) {
            attr = getAttributes(slot);
            bucket.objRelease(findSlot(slot.objid), slot.objid, true);
            return attr;
        } else {
            objReq.set(17039360L,
                       name, qualifier, null, null, 0);
            if ((attrQualSlot = bucket.findSlot(objReq, hnum, gFlag)) == null) {
                throw
                  new ObjectNotFoundException(new
                       StringBuffer().append(CacheInternal.EXP_OBJNFOUND).append(name).toString());
            }
            attr = (Attributes)attrQualSlot.object;
            bucket.objRelease(findSlot(attrQualSlot.objid), attrQualSlot.objid, true);
            return (Attributes)attr.clone();
        }
    }

    /**
     * Translates slot state bits into Attributes flags. For example, state with 0x200 and 0x2000
     * set gives flags 0x1|0x8 = 0x9. The unconditional ttl assignment below overrides the earlier
     * conditional one, so ttl is ttlInterval even when it is 0.
     */
    Attributes getAttributes(Mdslot slot) {
        Attributes userAttr = new Attributes();
        long flags = 0;

        if (slot.ttlInterval > 0) userAttr.ttl = slot.ttlInterval;
        if ((slot.state&0x200L)!=0) flags |= 0x1L;
        if ((slot.state&0x800L)!=0) flags |= 0x2L;
        if ((slot.state&0x20000L)!=0) flags |= 0x4L;
        if ((slot.state&0x2000L)!=0) flags |= 0x8L;
        if ((slot.state&0x400000L)!=0) flags |= 0x10L;
        if ((slot.state&0x10000L)!=0) flags |= 0x20L;
        if ((slot.state&0x40000000L)!=0) flags |= 0x200L;
        if ((slot.state&0x80000000L)!=0) flags |= 0x400L;
        if ((slot.state&0x40000000000L)!=0) flags |= 0x800L;

        userAttr.flags = flags;
        userAttr.version = slot.version;
        userAttr.ttl = slot.ttlInterval;
        userAttr.idleTime = slot.idleTime;
        userAttr.createTime = slot.objStatus.createTime;
        userAttr.size = slot.objStatus.size;
        userAttr.userAttrs = slot.userAttrs;
        userAttr.priority = slot.objStatus.priority;
        userAttr.policy = slot.capacityPolicy;
        userAttr.loader = slot.loader;
        userAttr.userClassLoader = slot.userClassLoader;
        if (slot.groupInfo != null) {
            userAttr.defaultTtl = slot.groupInfo.ttlDefaultInterval;
        }
        // Limits come from the last RegionCount entry; a slot without counters reports 0 for all
        // four.
        if (slot.regionCount == null) {
            userAttr.maxCount = 0;
        } else {
            userAttr.maxCount =
              slot.regionCount[slot.regionCount.length - 1].max;
        }
        userAttr.maxSize = slot.regionCount==null ? 0 :
          slot.regionCount[slot.regionCount.length - 1].maxSize;
        userAttr.maxDiskCount = slot.regionCount==null ? 0 :
          slot.regionCount[slot.regionCount.length - 1].diskMax;
        userAttr.maxDiskSize = slot.regionCount==null ? 0 :
          slot.regionCount[slot.regionCount.length - 1].diskMaxSize;
        if (slot.eventHandlers != null) {
            // Handler positions 0 to 5 are copied; a position the Attributes setter rejects is
            // skipped.
            for (int i = 0; i < 6; i ++) {
                if (slot.eventHandlers[i] != null) {
                    try {
                        userAttr.setCacheEventListener(
                            i, slot.eventHandlers[i],
                            slot.eventDefault[i]);
                    } catch (InvalidArgumentException e) {
                    }
                }
            }
        }
        return userAttr;
    }

    /**
     * Applies attributes to the slot this handle holds, so it needs a prior findObject;
     * checkHandle rejects a released handle.
     */
    void setAttributes(Attributes attr)
        throws InvalidHandleException, IOException, CantSynchronizeGroupException,
        InvalidObjectException {

        int index;
        int slotNum;

        checkHandle();

        index = findBucket(objid);
        slotNum = findSlot(objid);
        CacheInternal.hashtab[index].setAttributes(slotNum, objid, attr);
    }

    /**
     * Returns the slot's own ObjectStatus instance, not a snapshot, or null when the name is
     * absent.
     */
    ObjectStatus getStatus(Object name, String qualifier)
        throws CacheException, ObjectNotFoundException, IOException {

        ObjectStatus objStatus = null;
        Mdslot slot = null;
        Flag gFlag = new Flag();
        ObjectReq objReq = new ObjectReq();

        objReq.set(262144L, name, qualifier, null,
                    null, 0);
        int hnum = CacheInternal.hashName(qualifier, name);
        Bucket bucket = CacheInternal.hashtab[hnum%523];
        if ((slot = bucket.findSlot(objReq, hnum, gFlag)) != null) {
            objStatus = slot.objStatus;
            bucket.objRelease(findSlot(slot.objid), slot.objid, true);
        }
        return objStatus;
    }

    /**
     * Only group-type slots (bit 0x80) have an aggregate status. The disk status is attached to
     * that shared object on each call.
     */
    AggregateStatus getAggregateStatus(Object name, String qualifier)
        throws CacheException, ObjectNotFoundException, IOException {

        AggregateStatus aggStatus = null;
        Mdslot slot = null;
        Flag gFlag = new Flag();
        ObjectReq objReq = new ObjectReq();

        objReq.set(262144L, name, qualifier, null,
                    null, 0);
        int hnum = CacheInternal.hashName(qualifier, name);
        Bucket bucket = CacheInternal.hashtab[hnum%523];
        if ((slot = bucket.findSlot(objReq, hnum, gFlag)) != null) {
            if ((slot.state&0x80L) != 0) {
                aggStatus = slot.groupInfo.aggStatus;
                aggStatus.setDiskStatus(slot.groupInfo.aggDiskStatus);
            }
            bucket.objRelease(findSlot(slot.objid), slot.objid, true);
        }
        return aggStatus;
    }

    /**
     * Lock an object
     * Since the ownerInfo structure is built to handle the locking from the API,
     * we supply the cacheHandle of this client to signify that it is a locking
     * from the API.
     */
    Object getOwnership(Object name, String qualifier, String group, int timeout)
        throws InvalidHandleException,
               ObjectNotFoundException,
               InvalidObjectException,
               ObjectNotSynchronizedException,
               ResponseFailedException,
               TimeoutException,
               InterruptedException,
               IOException,
               CacheException,
               NetworkException {

        // Finds which lock guards a name and acquires it. Candidates are checked in order:
        // attributes entry with an OwnerInfo, a lockable group-type slot for the name, then the
        // group. If the group has bit 0x100000, each object gets its own lock under its own name;
        // with bit 0x20000 the group's lock is used. The returned name is what releaseOwnership
        // expects.
        Object lockName = null;
        Mdslot slot = null;
        Flag gFlag = new Flag();
        ObjectReq objReq = new ObjectReq();

        boolean found = false;
        lockName = name;

        // try attributes
        objReq.set(17039360L, name, qualifier, null, null, 0);
        int hnum = CacheInternal.hashName(qualifier, name);
        Bucket bucket = CacheInternal.hashtab[hnum%523];

        if ((slot = bucket.findSlot(objReq, hnum, gFlag)) != null &&
            (slot.state&0x8000000L) == 0 && slot.ownerInfo != null) {
            lockName = slot.ownerInfo.slot.name;
            found = true;
        }

        // try region
        if (found == false) {
            objReq.set(262144L, name, qualifier, null,
                       null, 0);
            int hnum2 = CacheInternal.hashName(qualifier, name);
            bucket = CacheInternal.hashtab[hnum2%523];
            if ((slot = bucket.findSlot(objReq, hnum2, gFlag)) != null) {
                if ((slot.state&0x20080L) == 0x20080L) {
                    lockName = slot.ownerInfo.slot.name;
                    found = true;
                } else {
                    bucket.objRelease(findSlot(slot.objid), slot.objid, true);
                }
            }
        }
        // try group
        if (found == false && group != null) {
            objReq.set(262144L, group, qualifier, null,
                       null, 0);
            int hnum3 = CacheInternal.hashName(qualifier, group);
            bucket = CacheInternal.hashtab[hnum3%523];
            if ((slot = bucket.findSlot(objReq, hnum3, gFlag)) != null) {
                if ((slot.state&0x80L) != 0) {
                    if ((slot.state&0x100000L) != 0) {
                        found = true; // objects are locked by group
                    } else if ((slot.state&0x20000L) != 0) {
                        found = true;
                        lockName = slot.ownerInfo.slot.name;
                    } else {
                        bucket.objRelease(findSlot(slot.objid), slot.objid, true);
                    }
                } else {
                    bucket.objRelease(findSlot(slot.objid), slot.objid, true);
                }
            }
        }
        if (found == false) {
            throw
                new ObjectNotSynchronizedException(new
                        StringBuffer().append(CacheInternal.EXP_OBJNOSYNC).append(name).toString());
        }
        // The chosen slot's reference is held while locking and released only afterwards.
        getOwnership(timeout, slot, lockName);
        bucket.objRelease(findSlot(slot.objid), slot.objid, true);
        return lockName;
    }

    /**
     * Resolves the OwnerInfo, then tries to lock it. The local lock is tried first; failing that,
     * a GETLOCK broadcast goes out and the reply decides the outcome. Status 1 grants the lock and
     * 7 means retry. Any other reply ends with ResponseFailedException when status is not 6 and
     * the slot has bit 0x10, otherwise InvalidObjectException. When the timeout runs out the
     * result is TimeoutException.
     */
    private void getOwnership(int timeout, Mdslot slot, Object lockName)
        throws ObjectNotFoundException,
               ObjectNotSynchronizedException,
               InvalidObjectException,
               CacheException,
               ResponseFailedException,
               TimeoutException,
               InterruptedException,
               NetworkException {

        OwnerInfo ownerInfo;
        Bucket bucket;
        Mdslot regionSlot;
        boolean toLocal = true;
        int respStatus;
        long type;
        int wTimeout = 3000; // minimum timeout to get ownership

        if ((slot.state&0x80L) != 0) {
            regionSlot = slot.ownerInfo.slot;
            toLocal = !CacheInternal.isDistributedObject(slot);
            // With per-object locking (bit 0x100000), a group slot gets one OwnerInfo per lock
            // name, created on first use. Otherwise only the slot's own lock name is accepted.
            if ((slot.state&0x100000L) != 0) {
                if ((ownerInfo =
                      (OwnerInfo)slot.groupInfo.lockTable.get(lockName)) == null) {
                    ownerInfo = new OwnerInfo(regionSlot);
                    slot.groupInfo.lockTable.put(lockName, ownerInfo);
                }
            } else if (!lockName.equals(regionSlot.name)) {
                throw
                    new ObjectNotSynchronizedException(new
                            StringBuffer().append(CacheInternal.EXP_OBJNOSYNC).
                            append(lockName).toString());
            } else {
                ownerInfo = slot.ownerInfo;
            }
        } else { // non-region
            Attributes attr = (Attributes)slot.object;
            ownerInfo = slot.ownerInfo;
            toLocal = !CacheInternal.isDistributedObject(slot);
            regionSlot = slot;
        }

        int index = findBucket(regionSlot.objid);
        int slotNum = findSlot(regionSlot.objid);
        bucket = CacheInternal.hashtab[index];

        if (ownerInfo == null) {
            throw
                new ObjectNotSynchronizedException(new
                           StringBuffer().append(CacheInternal.EXP_OBJNOSYNC).
                           append(regionSlot.name).toString());
        } else {

            // Short timeouts are raised to 3000 ms. For example, a request of 1000 ms with one 200
            // ms sleep and a 500 ms reply leaves 2300 ms for the next round.
            if (timeout < wTimeout) {
                timeout = wTimeout;
            }
            long startTime = System.currentTimeMillis();
            long currentTime;

            while (timeout > 0) { // may wait multiple times
                // The lock is recorded as lock name mapped to the slot owning the OwnerInfo, which
                // is what releaseOwnership and findOwner look up.
                if (bucket.getLock(slot, ownerInfo, this, toLocal, timeout)) {
                    if (lockTable == null) {
                        lockTable = new Hashtable();
                    }
                    lockTable.put(lockName, regionSlot);
                    return;
                }
                type = regionSlot.state & 0x5080L;

                LockMessage lockMessage =
                  new LockMessage(regionSlot.name, regionSlot.qualifier,
                  regionSlot.group, lockName, type, true);
                Task task = new Task(Task.GETLOCK, lockMessage, cacheCtx);

                // With retry set, the handle pauses before broadcasting and subtracts the elapsed
                // time. Once the budget is spent, the loop ends with TimeoutException.
                if (ownerInfo.retry == true) {
                    try {
                        Thread.sleep(s_lockSleep);
                    } catch (InterruptedException ex) {}
                    currentTime = System.currentTimeMillis();
                    timeout -= (currentTime - startTime);
                    startTime = currentTime;
                    if (timeout < 0) {
                        break;
                    }
                }
                task.setWaitTime(timeout);
                Net net = cacheCtx.getNet();
                Response lastResp;
                try {
                    net.broadcast(task, this, 2, timeout);
                    resp.waitFor(timeout);
                    bucket.checkOwnershipResponse(ownerInfo, resp);
                    respStatus = resp.status;
                    lastResp = resp;
                    cacheCtx.getResponseQ().freeRespSlot(resp.id);
                    resp = null;
                    if (respStatus == 1) {
                        if (lockTable == null) {
                            lockTable = new Hashtable();
                        }
                        lockTable.put(lockName, regionSlot);
                        return;
                    }
                    // Held elsewhere: sleep only when no local holder exists, deduct the elapsed
                    // time and retry.
                    if (respStatus == 7) { // locked elsewhere, try again
                        if (ownerInfo.lockHolder == null) {
                            try {
                                Thread.sleep(s_lockSleep);
                            } catch (InterruptedException ex) {}
                        }
                        currentTime = System.currentTimeMillis();
                        timeout -= currentTime - startTime;
                        startTime = currentTime;
                        continue;
                    }
                } catch (CacheException ce) {
                    // On a broadcast or wait failure, the reply is still passed to
                    // checkOwnershipResponse and its slot freed before the exception propagates.
                    bucket.checkOwnershipResponse(ownerInfo, resp);
                    cacheCtx.getResponseQ().freeRespSlot(resp.id);
                    resp = null;
                    throw ce;
                }
                if (respStatus != 6 && (slot.state&0x10L) != 0) {
                    if (lastResp.exception == null) {
                        throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL);
                    } else {
                        throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL,
                            lastResp.getException(), lastResp.cacheName);
                    }
                }
                throw new InvalidObjectException(CacheInternal.EXP_INVALOBJ);
            } // while
            throw new TimeoutException();
        }
    }

    /**
     * Gives up a lock this handle holds. The name must be in lockTable and not marked destroyed.
     * Its OwnerInfo must exist, be in a state other than 3 and name this handle as holder. With a
     * positive timeout, update replies collected under the lock are awaited first. A timeout there
     * leaves the lock held; any other failure cancels the replies and releases the lock before
     * rethrowing.
     */
    void releaseOwnership(Object lockName, String qualifier, int timeout)
        throws NotOwnerException, IOException, CacheException {
        Object obj;
        OwnerInfo ownerInfo;
        Bucket bucket;
        Mdslot slot;

        if (lockTable == null || (obj = lockTable.get(lockName)) == null) {
            throw
                new NotOwnerException(new
                        StringBuffer().append(CacheInternal.EXP_NOTOWNER).
                        append(lockName).toString());
        } else if ("000DESTROYED$$".equals(obj)) {
            throw
                new SyncObjectDestroyedException(new
                         StringBuffer().append(CacheInternal.EXP_SYNCDESTROYED).
                         append(lockName).toString());
        } else {
            slot = (Mdslot)obj;
            // The slot's own name selects its OwnerInfo; any other name is a per-object lock in
            // the group's table.
            if (lockName.equals(slot.name)) {
                ownerInfo = slot.ownerInfo;
            } else {
                ownerInfo = (OwnerInfo)slot.groupInfo.lockTable.get(lockName);
            }
        }
        if (ownerInfo == null || ownerInfo.state == 3) {
            throw
                new NotOwnerException(new
                        StringBuffer().append(CacheInternal.EXP_NOTOWNER).
                        append(lockName).toString());
        } else if (ownerInfo.lockHolder != this) {
            throw new NotOwnerException(new
                    StringBuffer().append(CacheInternal.EXP_NOTOWNER).
                    append(lockName).toString());
        }

        int index = findBucket(slot.objid);
        int slotNum = findSlot(slot.objid);
        bucket = CacheInternal.hashtab[index];

        if (timeout > 0 && ownerInfo.respList != null) {
            try {
                ownerInfo.respList.waitForAll(timeout);
            } catch (TimeoutException e) {
                throw e;
            } catch (Exception e) {
                ownerInfo.respList.cancelAll();
                bucket.releaseLock(ownerInfo, this);
                throw CacheInternal.exceptionHandler(e);
            }
        }
        bucket.releaseLock(ownerInfo, this);
        lockTable.remove(lockName);
        return;
    }

    /**
     * Applies an update sent by another cache. The payload is deserialized with the context and
     * qualifier of the target region, and a class that cannot be found is logged and the update
     * dropped. The first entry of groups, when present, overrides the message group. Operation 20
     * selects a different request type from every other operation.
     */
    void updateRemote(UpdateMessage updMessage, int operation)
        throws CacheException, IOException, NetworkException,
            InterruptedException, ClassNotFoundException {
        Object updObj = null;
        Groups[] groups;
        String group;
        groups = updMessage.groups;

        if (updMessage.updateObj != null) {
            ByteArrayInputStream bis =
              new ByteArrayInputStream((byte[])updMessage.updateObj);
            CacheObjectInputStream is =
              new CacheObjectInputStream(bis, cacheCtx, updMessage.qualifier);

            try {
                updObj = is.readObject();
            } catch (ClassNotFoundException e) {
                if (CacheInternal.logger.isLoggable(Level.WARNING)) {
                    CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
                }
                return;
            }
        }

        if (groups != null) {
            group = groups[0].name;
        } else {
            group = updMessage.group;
        }

        // Updates for a region unknown here are ignored.
        if (getRegionNumber(updMessage.qualifier) == false) {
            return;
        }
        if (operation == 20) {
            objReq.set(2146816L, updMessage.name,
                       updMessage.qualifier, group, updObj, 0);
        } else {
                objReq.set(2408960L,
                           updMessage.name, updMessage.qualifier, group, updObj, 0);
        }
        try {
            findObject(); // replaces object if found
        } catch (CacheFullException ce) {
            manipulateObject(OP_INVALIDATE, updMessage.name, updMessage.qualifier,
                             false, true, false, 5);
            release();
            throw ce;
        }
        release();
    }

    /**
     * Queues a TODISK task carrying the slot and its id, then releases this handle's reference. A
     * missing name or a load already in progress elsewhere means nothing is queued.
     */
    void spool(Object name, String qualifier)
        throws CacheException, IOException, InterruptedException {
        objReq.set(262144L, name, qualifier,
                   null, null, regionNumber);
        try {
            findObject();
        } catch (ObjectNotFoundException e) {
            return;
        } catch (LoadConflictException e) { // another process already doing
            return;
        }
        Task task = new Task(Task.TODISK, slot, slot.objid);
        task.setCacheCtx(slot.cacheCtx);
        CacheInternal.asyncTaskQ.putTask(task);
        release();
    }

    /**
     * Looks the name up, writes it and any group children to disk through saveCascade, then
     * releases it.
     */
    void saveObject(Object name, String qualifier)
        throws CacheException, IOException, InterruptedException {
        objReq.set(2359296L, name, qualifier,
                   null, null, regionNumber);
        try {
            findObject();
        } catch (ObjectNotFoundException e) {
            return;
        } catch (LoadConflictException e) { // another process already doing
            return;
        }
        saveCascade(objid);
        release();
    }

    /**
     * Writes one slot to disk, or recurses through a group's children. Slots already on disk (bit
     * 0x100), in progress (bit 4) or with bit 0x1000000 are skipped. Failures are swallowed: stale
     * ids silently, anything else through exceptionHandler, so one child cannot stop the others.
     */
    private void saveCascade(long objid) {
        Bucket bucket;
        Mdslot slot;

        int index = findBucket(objid);
        int slotNum = findSlot(objid);
        bucket = CacheInternal.hashtab[index];
        try {
            slot = bucket.getSlot(slotNum, objid, false);
            if ((slot.state&0x100L) != 0 ||
                ((slot.state&4L) != 0) ||
                ((slot.state&0x1000000L) != 0)) {
                return;
            }
            if ((slot.state&0x80L) != 0) {
                if (slot.groupInfo.children != null) {
                    long[] childList = bucket.getChildIdList(slot);
                    for (int i = 0; i < childList.length; i++) {
                        if (childList[i] != 0) {
                            saveCascade(childList[i]);
                        }
                    }
                }
            } else {
                // checkDiskSlot status -1 is an error; 8 means a fresh file is ready to write.
                // After a write, other distributed caches get a DISKUPDATE so they refresh their
                // disk view. Any other status only lowers the slot's reference count.
                long status = bucket.checkDiskSlot(slot);
                if (status == -1L) {
                    throw
                      new DiskCacheException(new
                              StringBuffer().append(CacheInternal.EXP_DISKCACHE).append(" ").
                              append(this.slot.name).toString());
                } else if (status == 8L) {
                    if (checkDiskRegionCount(slot)) {
                        throw
                          new DiskCacheException(CacheInternal.EXP_RFULL);
                    }
                    writeDiskObject(slot);
                    bucket.updateDiskSlot(slot);
                    if (CacheInternal.isDistributedObject(slot)) {
                        DiskMessage diskMessage =
                          new DiskMessage(slot.name, slot.qualifier,
                                          null, 0, 0);
                        Task task = new Task(Task.DISKUPDATE, diskMessage,
                                             cacheCtx);
                        try {
                            Net net = cacheCtx.getNet();
                            net.broadcast(task, this, 1);
                        } catch (NetworkException e) {
                            CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
                        }
                    }
                } else {
                    slot.refcount--;
                }
            }
        } catch (InvalidObjectException e) {
        } catch (Exception e) {
            CacheInternal.exceptionHandler(e);
        }
    }

    /**
     * Adds the object's size to every counter on the slot. The last counter reporting an overrun
     * is the one handled; with counters [A, B] both over, B is chosen. regionOverflow then evicts
     * under that counter's region, and true means the limit still cannot be met.
     */
    private boolean checkRegionCount(Mdslot slot) {
        RegionCount rc = null;
        RegionCount[] rcList = slot.regionCount;
        if (rcList == null) {
            return false;
        }
        for (int i = 0; i < rcList.length; i++) {
            if (rcList[i].incNcheck(slot.objStatus.size)) {
                rc = rcList[i];
            }
        }
        if (rc == null) {
            return false;
        }
        return regionOverflow(rc.getId(), slot.objStatus.priority,
                              rc, null, false, slot.objid);
    }

    /**
     * Same as checkRegionCount, but it counts objStatus.fileSize against the disk limits.
     */
    private boolean checkDiskRegionCount(Mdslot slot) {
        RegionCount rc = null;
        RegionCount[] rcList = slot.regionCount;
        if (rcList == null) {
            return false;
        }
        for (int i = 0; i < rcList.length; i++) {
            if (rcList[i].incDiskNcheck(slot.objStatus.fileSize)) {
                rc = rcList[i];
            }
        }
        if (rc == null) {
            return false;
        }
        return regionOverflow(rc.getId(), slot.objStatus.priority,
                              rc, null, true, slot.objid);
    }

    /**
     * Frees room under the region objid until rc.check(checkDisk) stops reporting an overrun.
     * Group children are handled recursively, and children with priority at or below pin become
     * candidates for foundVictim. Entries that are empty, stale (id mismatch) or the object being
     * added (startId) are skipped. Memory mode considers only children in memory (bit 0x40), disk
     * mode only those on disk (bit 0x100). For example, with pin 5 a child of priority 3 is
     * considered and one of priority 7 is kept.
     */
    private boolean regionOverflow(long objid, int pin, RegionCount rc,
                                   AggregateStatus aggStatus, boolean checkDisk,
                                   long startId) {
        Bucket bucket;
        CleanLists cl;
        Mdslot slot;

        int index = findBucket(objid);
        int slotNum = findSlot(objid);
        bucket = CacheInternal.hashtab[index];
        try {
            slot = bucket.getSlot(slotNum, objid, true);
            if (aggStatus == null) {
                aggStatus = slot.groupInfo.aggStatus;
            }
            cl = bucket.getChildList(slot);
            Mdslot[] list = cl.slots;
            long[] idList = cl.ids;
            long currTime = System.currentTimeMillis();
            for (int i = 0; i < list.length && rc.check(checkDisk); i++) {
                if (idList[i] == 0 || idList[i] != list[i].objid) {
                    continue;
                } else if (idList[i] == startId) {
                    continue;
                }
                if ((list[i].state&0x80L) != 0) {
                    regionOverflow(idList[i], pin, rc, aggStatus, checkDisk,
                                   startId);
                } else if (list[i].objStatus.priority <= pin) {
                    if (!checkDisk ||
                            (list[i].state&0x100L) != 0) {
                        if (checkDisk ||
                             (list[i].state&0x40L) != 0) {
                            foundVictim(
                                list[i], idList[i], pin, aggStatus,
                                currTime, checkDisk);
                        }
                    }
                }
            }
            // Gives back the count that getSlot took, then reports whether the counter is still
            // over.
            bucket.deccounts(slot);
            return rc.check(checkDisk);
        } catch (InvalidObjectException e) {
            return rc.check(checkDisk);
        }
    }

    /**
     * Frees one candidate. It is skipped unless it has bit 0x10, lacks bits 0x1000004 and has no
     * references, and its capacity policy may veto it. Slots with bit 0x10000 are only moved: in
     * memory mode, a serializable object on disk loses its memory copy, otherwise it is spooled.
     * They are never invalidated. Other slots lose their memory copy when on disk in memory mode,
     * and are invalidated otherwise. Failures are logged.
     */
    private void foundVictim(Mdslot slot, long objid, int pin,
                     AggregateStatus aggStatus, long currTime, boolean checkDisk) {
        try {
            if ((slot.state&0x10L) == 0 ||
                 (slot.state&0x1000004L) != 0) {
                return;
            }
            if (slot.refcount > 0) {
                return;
            }
            if (slot.capacityPolicy != null &&
                !slot.capacityPolicy.policy(slot, aggStatus, currTime, this.slot)) {
                return;
            }
            if ((slot.state&0x10000L) != 0) {
                if (!checkDisk && slot.cacheCtx.getDiskManager() != null &&
                    (slot.state&0x40L) != 0 &&
                    (slot.state&0x2000L) != 0 &&
                    slot.object instanceof Serializable) {
                    int index = findBucket(slot.groupId);
                    Bucket bucket = CacheInternal.hashtab[index];
                    if ((slot.state&0x100L) != 0) {
                        bucket.removeFromMem(slot);
                    } else {
                        bucket.spoolToDisk(slot);
                    }
                }
            } else {
                if (!checkDisk && (slot.state&0x100L) != 0) {
                    int index = findBucket(slot.groupId);
                    Bucket bucket = CacheInternal.hashtab[index];
                    bucket.removeFromMem(slot);
                } else {
                    invalidate(objid, false, false, true, 5);
                }
            }
        } catch (Exception e) {
            CacheInternal.exceptionLog("[Mem] ", e);
        }
    }

    /**
     * Collects every copy of a name: the local value first, then the replies from a NETSEARCHLIST
     * broadcast, sent only for distributed regions. NullObj stands for a stored null and becomes a
     * null entry. A local slot without a value adds nothing. Replies may be temp file names opened
     * as streams, disk paths, or serialized byte arrays; arrays that fail to deserialize are
     * skipped. Stream and disk replies keep their response slot allocated.
     */
    protected Vector netSearchList(Object name, String qualifier, int timeout,
                                   boolean hushThrow)
        throws CacheException, NetworkException, InterruptedException, IOException {
        boolean localObject = true;
        boolean releaseResponse = true;
        // The held slot is released first because the local lookup below reuses the handle.
        release();
        Message searchMsg = new Message(name, qualifier, null, 16384L,
                                        true);
        Task task = new Task(Task.NETSEARCHLIST, searchMsg, cacheCtx);
        if (isDistributed(qualifier)) {
            cacheCtx.getNet().broadcast(task, this, 0);
        }
        // check in the local cache
        objReq.set(262144L,
                   name, qualifier, null, null, 0);
        try {
            findObject();
        } catch (ObjectNotFoundException e) {
            localObject = false;
        }
        Vector objects = new Vector();
        if (localObject == true) {
            if (object == null) {
            } else if (object instanceof NullObj) {
                objects.add(null);
            } else {
               objects.add(object);
            }
        }
        // No broadcast was sent, so only the local result is returned.
        if (resp == null) {
            return objects;
        }
        try {
            try {
                resp.waitFor(timeout);
            } catch (TimeoutException e) {
                // With hushThrow set, a timeout is logged and whatever replies arrived are still
                // used.
                if (!hushThrow) {
                    throw e;
                } else if (CacheInternal.logger.isLoggable(Level.WARNING)) {
                    CacheInternal.exceptionLog("[Mem] ", e);
                }
            }
            Vector returnObj = (Vector)resp.retObj;
            Exception exception = resp.getException();

            if (!hushThrow && exception != null) {
                throw new
                  ResponseFailedException(CacheInternal.EXP_RESPFAIL,
                          exception);
            }
            if (returnObj == null) {
            } else if (resp.isStream) {
                releaseResponse = false;
                for (int i = 0; i < returnObj.size(); i++ ) {
                    String tmpFile = (String)returnObj.get(i);
                    objects.add(new FileInputStream(tmpFile));
                }
            } else if (resp.isDisk) {
                releaseResponse = false;
                for (int i = 0; i < returnObj.size(); i++ ) {
                    objects.add((String)returnObj.get(i));
                }
            } else {
                for (int i = 0; i < returnObj.size(); i++ ) {
                    byte[] retObject = (byte[])returnObj.get(i);
                    try {
                        ByteArrayInputStream bis =
                          new ByteArrayInputStream(retObject);
                        CacheObjectInputStream is =
                          new CacheObjectInputStream(bis, cacheCtx, qualifier);

                        Object object = is.readObject();

                        if (object instanceof NullObj) {
                            objects.add(null);
                        } else {
                            objects.add(object);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } finally {
            if (releaseResponse) {
                cancelResponse();
            }
        }

        return objects;
    }

    /**
     * Default form: search without copying timing attributes onto the slot.
     */
    protected Object netSearch(int timeout)
        throws CallbackException, ObjectNotFoundException,
        CacheException, CachePermissionsException, NetworkException {
        return netSearch(timeout, false);
    }

    /**
     * Fetches a value from any other cache while this handle is filling the slot; state bit 4 must
     * be set, else CallbackException. Any wait failure becomes ObjectNotFoundException carrying
     * the failure text. With returnAttrs, creation time, TTL and idle time are copied from the
     * reply onto the slot. A NullObj payload returns null.
     */
    protected Object netSearch(int timeout, boolean returnAttrs)
        throws CallbackException, ObjectNotFoundException, CacheException,
        CachePermissionsException, NetworkException {

        byte[] retObject = null;
        Object object = null;
        long type = (objReq.type & 0x5080L);
        Message searchMsg = new Message(objReq.name, objReq.qualifier, objReq.group,
                                        type, true);
        Task task = new Task(Task.NETSEARCH, searchMsg, cacheCtx);

        if ((slot.state&4L) == 0) {
            throw new CallbackException();
        }

        if (!isDistributed(objReq.qualifier)) {
             throw new ObjectNotFoundException(new
                            StringBuffer().append(CacheInternal.EXP_OBJNFOUND).
                            append(objReq.name).toString());
        }

        cacheCtx.getNet().broadcast(task, this, 0);

        try {
            resp.waitFor(timeout);
        } catch (Exception e) {
            cancelResponse();
            throw new ObjectNotFoundException(new
                    StringBuffer().append(CacheInternal.EXP_OBJNFOUND).
                    append(objReq.name).append(", ").
                    append(e.toString()).toString());
        }

        UpdateMessage returnObj = (UpdateMessage)resp.retObj;
        if (returnObj != null) {
            retObject = (byte[])returnObj.updateObj;
        }
        cancelResponse();

        if (retObject == null) {
            throw new ObjectNotFoundException(new
                       StringBuffer().append(CacheInternal.EXP_OBJNFOUND).append(objReq.name).toString());
        } else {
            if (returnAttrs == true) {
                slot.objStatus.createTime = returnObj.createTime;
                slot.ttlInterval = returnObj.ttlInterval;
                slot.idleTime = returnObj.idleTime;
            }
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(retObject);
                CacheObjectInputStream is =
                  new CacheObjectInputStream(bis, cacheCtx, returnObj.qualifier);

                object = is.readObject();
                if (object instanceof NullObj) {
                    return null;
                } else {
                    return object;
                }
            } catch (Exception e) {
                throw new ObjectNotFoundException(new
                        StringBuffer().append(CacheInternal.EXP_OBJNFOUND).append(objReq.name).
                        toString(), e);
            }
        }
    }

    /**
     * Like netSearch but sent to one address, which must be given and must not be this cache. The
     * reply decides the value. Stream data (0x2000000) arrives as a temp file that is copied in
     * 4096-byte chunks into a new output stream, then deleted. Disk data (0x1000) arrives as a
     * temp file that is renamed, or else copied, into the slot's disk file. Anything else is a
     * serialized object.
     */
    protected Object getFromRemote(CacheAddress address, int timeout, boolean returnAttrs)
        throws CallbackException, ObjectNotFoundException, CacheException,
        CachePermissionsException, NetworkException {
        byte[] retObject = null;
        Object object = null;


        Message searchMsg = new Message(objReq.name, objReq.qualifier, objReq.group,
                                        16384L, true);
        Task task = new Task(Task.REMOTEREQUEST, searchMsg, cacheCtx);

        if ((slot.state&4L) == 0) {
            throw new CallbackException();
        }

        if (address == null ||  address.equals(
            CacheInternal.getLocalAddressObject(cacheCtx))) {
            throw new InvalidArgumentException("CacheAddress");
        }

        if (!isDistributed(objReq.qualifier)) {
             throw new ObjectNotFoundException(new
                            StringBuffer().append(CacheInternal.EXP_OBJNFOUND).
                            append(objReq.name).toString());
        }

        Net net = cacheCtx.getNet();
        net.send(task, null, net.createAddress(address), this);

        try {
            resp.waitFor(timeout);
        } catch (Exception e) {
            cancelResponse();
            throw new ObjectNotFoundException(new
                    StringBuffer().append(CacheInternal.EXP_OBJNFOUND).
                    append(objReq.name).append(", ").
                    append(e.toString()).toString());
        }

        UpdateMessage returnObj = (UpdateMessage)resp.retObj;
        // The reply's payload is detached and its exception and cache name saved before the
        // response slot is freed.
        resp.retObj = null;
        Exception exception = resp.getException();
        String cacheName = resp.cacheName; // save cacheName
        cancelResponse();

        if (returnObj != null && returnObj.updateObj != null) {
            if (returnAttrs == true) {
                slot.objStatus.createTime = returnObj.createTime;
                slot.ttlInterval = returnObj.ttlInterval;
                slot.idleTime = returnObj.idleTime;
            }
            try {
                if (returnObj.objectType == 0x2000000L) {
                    FileInputStream is = null;
                    byte[] buffer = new byte[4096];

                    String filename = (String)returnObj.updateObj;
                    File file = new File(filename);

                    try {
                        OutputStream os = createStream();
                        is = new FileInputStream(file);
                        int i;
                        while ((i = is.read(buffer)) > 0) {
                            outStream.write(buffer, 0, i);
                        }
                        return os;
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        file.delete(); // delete tmp file
                    }
                } else if (returnObj.objectType == 0x1000L) {
                    String tmpPath = (String)returnObj.updateObj;
                    File tmpDiskFile = new File(tmpPath);
                    slot.state |= 0x1000L;
                    File file = getDiskFile();
                    if (!tmpDiskFile.renameTo(file)) {
                        moveFile(tmpDiskFile, file);
                    }
                    slot.object = file.getAbsolutePath();
                    return slot.object;
                } else {
                    retObject = (byte[])returnObj.updateObj;
                    ByteArrayInputStream bis = new ByteArrayInputStream(retObject);
                    CacheObjectInputStream is =
                      new CacheObjectInputStream(bis, cacheCtx, returnObj.qualifier);

                    object = is.readObject();
                    is.close();
                    if (object instanceof NullObj) {
                        return null;
                    } else {
                        return object;
                    }
                }
            } catch (ObjectExistsException e) {
                // ObjectExistsException from createStream or getDiskFile passes through unchanged,
                // since it means the data already exists on disk; other failures become
                // ObjectNotFoundException.
                throw e;
            } catch (Exception e) {
                throw new ObjectNotFoundException(new
                        StringBuffer().append(CacheInternal.EXP_OBJNFOUND).append(objReq.name).
                        toString(), e);
            }
        } else if (exception != null) {
            throw new ResponseFailedException(CacheInternal.EXP_RESPFAIL,
                                     exception, cacheName);
        } else {
            throw new ObjectNotFoundException(new
                       StringBuffer().append(CacheInternal.EXP_OBJNFOUND).
                       append(objReq.name).toString());
        }
    }

    /**
     * Byte copy from source to target in 2048-byte chunks until read returns -1. Both streams are
     * closed in the finally block.
     */
    private void moveFile(File source, File target) throws IOException {
        FileInputStream in = null;
        FileOutputStream  out = null;
        byte [] buffer = new byte[2048];
        int read = 0;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);

            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Looks a name up for another cache while remote is true. With add, bit 0x400000000 makes
     * findObject skip taking ownership; otherwise bit 0x40000 makes it a pure lookup. The caller's
     * operation code is ORed into the type. The slot stays held for the caller, and any failure
     * yields null.
     */
    Mdslot remoteSearch(Object name, String qualifier, String group,
                   int operation, boolean add) {
        if (add) {
            objReq.set(0x400000000L | operation, name, qualifier, group, null, 0);
        } else {
            objReq.set(0x40000L | operation, name, qualifier, group, null, 0);
        }
        remote = true;
        try {
            findObject();
        } catch (Exception e) {
            remote = false;
            return null;
        }
        remote = false;
        return slot;
    }

    boolean isRemoteRequest() {
        return remote;
    }

    /**
     * Answers another cache's ownership request. It returns 4 when the name or lock is unknown or
     * the cache is unavailable, 2 on other errors, and otherwise whatever bucket.giveupOwnership
     * decides. The attributes entry is tried first, since 0x1040000 is the attributes lookup type,
     * then the object or group. A non-group slot found in the second lookup is released and
     * answered with 4.
     */
    int findOwner(Object name, String qualifier, String group, Task task, Object lockName) {
        OwnerInfo ownerInfo = null;

        objReq.set(0x1040000L | task.taskType,
                   name, qualifier, group, null, 0);

        // check if an object, then if group
        try {
            findObject();
        } catch (ObjectNotFoundException e) {
            try {
                objReq.set(0x40000L | task.taskType, name,
                           qualifier, group, null, 0);
                findObject();
                if ((slot.state&0x80L) == 0) {
                    release();// release object
                    return 4;
                }
            } catch (ObjectNotFoundException ex) {
                return 4;
            } catch (Exception ex) {
                CacheInternal.exceptionLog(cacheCtx, "[Mem] ", ex);
                return 2;
            }
        } catch (CacheNotAvailableException e) {
            return 4;
        } catch (Exception e) {
            CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
            return 2;
        }
        int index = findBucket(objid);
        int slotNo = findSlot(objid);
        Bucket bucket = CacheInternal.hashtab[index];
        if (lockName.equals(slot.name)) {
            ownerInfo = slot.ownerInfo;
        } else if (slot.groupInfo.lockTable != null) {
            ownerInfo = (OwnerInfo)slot.groupInfo.lockTable.get(lockName);
        }
        if (ownerInfo == null) {
            return 4;
        }
        return bucket.giveupOwnership(ownerInfo, task);
    }

    /**
     * Completes an update: the new value is broadcast unless the request has bit 0x200, the
     * group's map is told of the object's new id, and handler 2 is called synchronously with event
     * type 2.
     */
    private void finishUpdate(Mdslot slot, ObjectReq objReq)
        throws IOException, CacheException {

        if (CacheInternal.isDistributedObject(slot) && (objReq.type&0x200L) == 0) {
            broadcastUpdate(slot.object, slot);
        }

        if (slot.group != null) { // add object to group map
            int index = findBucket(slot.groupId);
            int slotNum = findSlot(slot.groupId);
            CacheInternal.hashtab[index].setGroup(slotNum, slot, objReq.oldId);
        }
        if (slot.eventHandlers != null && slot.eventHandlers[2] != null) {
            CacheEvent cacheEvent =
              new CacheEvent(2, slot.name, slot.qualifier,
              slot.object, slot.eventHandlers[2], 0);
            cacheEvent.listener.handleEvent(cacheEvent);
        }
    }

    /**
     * Checks presence within the handle's current region number, so an unset region (0) is passed
     * as such to the bucket.
     */
    boolean isPresent(Object name, String qualifier)
        throws CacheNotAvailableException, NullObjectNameException {
        cacheReady();
        int hnum = CacheInternal.hashName(qualifier, name);
        return CacheInternal.hashtab[hnum%523].
                isPresent(name, qualifier, regionNumber, hnum);
    }

    /**
     * Returns true as soon as a positive number is cached. Otherwise it asks the bucket for the
     * region slot keyed by qualifier as both name and qualifier, and a result of 0 or less means
     * no such region.
     */
    boolean getRegionNumber(String qualifier) throws  NullObjectNameException {
        if (regionNumber > 0) {
            return true;
        }
        int hnum = CacheInternal.hashName(qualifier, qualifier);
        regionNumber = CacheInternal.hashtab[hnum%523].
                                        getRegionNumber(qualifier, hnum);
        if (regionNumber > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null qualifier makes hashName throw, which is reported as count 0.
     */
    int getRegionCount(String qualifier) {
        try {
            int hnum = CacheInternal.hashName(qualifier, qualifier);
            return CacheInternal.hashtab[hnum%523].getRegionCount(qualifier, hnum);
        } catch (NullObjectNameException e) {
            return 0;
        }
    }

    int getRegionDiskCount(String qualifier) {
        try {
            int hnum = CacheInternal.hashName(qualifier, qualifier);
            return CacheInternal.hashtab[hnum%523].getRegionDiskCount(qualifier, hnum);
        } catch (NullObjectNameException e) {
            return 0;
        }
    }

    String getParent(String qualifier) throws RegionNotFoundException, NullObjectNameException {
        int hnum = CacheInternal.hashName(qualifier, qualifier);
        return CacheInternal.hashtab[hnum%523].getParent(qualifier, hnum);
    }

    /**
     * Checks presence with region number 0, so no handle state is needed.
     */
    static boolean regionExists(Object name, String qualifier)
        throws CacheNotAvailableException, NullObjectNameException {
        cacheReady();
        int hnum = CacheInternal.hashName(qualifier, name);
        return CacheInternal.hashtab[hnum%523].
                isPresent(name, qualifier, 0, hnum);
    }

    /**
     * Treats the slot as expired when timeToLive is positive and not after now; for example,
     * timeToLive 1000 with now 1500 is expired. Operation 4 marks the invalidation as an expiry
     * for manipulateCascade. A group-type slot without bit 0x400000 is invalidated non-recursively
     * and false is returned, so findObject does not look again. With that bit it is destroyed. Any
     * other slot is invalidated with tryAgain as the recursive flag.
     */
    private boolean checkTtl(Mdslot slot, boolean sync, boolean tryAgain)
        throws CacheException, IOException {

        boolean destroy = false;
        boolean found = true;

        if (slot.timeToLive > 0 &&
            slot.timeToLive <= System.currentTimeMillis()) {
            if ((slot.state&0x80L) != 0) {
                if ((slot.state&0x400000L) == 0) {
                    tryAgain = false;
                    found = false;
                } else {
                    destroy = true;
                }
            }
            try {
                invalidate(slot.objid, tryAgain, destroy, false, 4);
            } catch (InvalidObjectException e) {
                // If it's already gone, we're good.
            }
            if (sync) {
                clearHandle();
            }
            return found;
        }
        return false;
    }

  // disk caching
    OutputStream createStream()
        throws ObjectExistsException, DiskCacheException, CacheException {

        // The stream bits are set before getDiskFile so that, if the file already exists, it is
        // read back as stream data.
        slot.state |= 0x2002000L; // signal is stream
        try {
            File file = getDiskFile();
            FileOutputStream fos = new FileOutputStream(file);
            outStream = new CacheOutputStream(file, fos);
        } catch (ObjectExistsException e) {
            throw e;
        } catch (Exception e) {
            throw CacheInternal.exceptionHandler(e);
        }
        return outStream;
    }

    /**
     * Finishes a stream written by a loader: the slot takes the stream's object and size. A
     * file-backed stream, or one the cache-wide count cannot accept, is left on disk with size 0
     * and bit 0x1000000000. The disk slot entry is then updated.
     */
    private void closeOutStream(Bucket bucket)
        throws IOException, DiskCacheException {

        slot.object = outStream.getObject();
        slot.objStatus.size = outStream.getSize();

        if (outStream.isFile()) {
            slot.state |= 0x1000000000L; // no in-mem cache capacity
        }

        if (((slot.state&0x1000000000L) == 0)
            && !CacheInternal.incrCurCnt(slot)) {
            slot.objStatus.size = 0;
            slot.state |= 0x1000000000L;
            outStream.forceToDisk();
            slot.object = outStream.getObject();
        }
        outStream.close();
        outStream = null;
        bucket.updateDiskSlot(slot);
    }

    /**
     * After a disk-backed load the slot's value becomes the path of its disk file.
     */
    private void closeDiskLoad(Bucket bucket)
        throws IOException, DiskCacheException {
        bucket.updateDiskSlot(slot);
        slot.object = slot.disk.path + File.separator + slot.disk.fileName;
        slot.state |= 0x1000000000L;
    }

    /**
     * Returns the file a new object should be written to. Status -1 is an error. Status 4 means
     * another process is storing it, so this polls every second until the load completes. Status 8
     * returns the file for writing. Any other outcome adopts the existing data: a stream slot
     * small enough to count in memory is read into bytes, e.g. a 500-byte file with streamBufSize
     * 1024, otherwise the path is stored. The reference is then dropped and ObjectExistsException
     * thrown so the caller writes nothing.
     */
    File getDiskFile()
        throws ObjectExistsException, CacheException, IOException {
        long status;
        File file;

        if (slot.cacheCtx.getIndex() < 0) {
            throw
              new DiskCacheException(CacheInternal.EXP_DISKNA);
        }

        int hnum = CacheInternal.hashName(slot.qualifier, slot.name);
        Bucket bucket = CacheInternal.hashtab[hnum%523];

        if ((status = bucket.checkDiskSlot(slot)) == -1L) {
            throw
              new DiskCacheException(new
                      StringBuffer().append(CacheInternal.EXP_DISKCACHE).append(" ").
                      append(slot.name).toString());
        } else if (status == 4L) { // stored from another process
            int diskIndex = 0;
            if (slot.cacheCtx != null) diskIndex = slot.cacheCtx.getIndex();
            while (!bucket.diskLoadComplete(diskIndex, slot)) {
                bucket.updateDiskNotify(diskIndex);
                synchronized(slot) {
                    if (!bucket.diskLoadComplete(diskIndex, slot)) {
                        try {
                            slot.wait(1000);
                        } catch (InterruptedException e) {
                            throw CacheInternal.exceptionHandler(e);
                        }
                    }
                }
            }
        }
        file = new File(slot.disk.path, slot.disk.fileName);
        if (status != 8L) {
            if ((slot.state&0x2000000L) != 0) {
                long size = file.length();
                slot.objStatus.size = size;
                try {
                    if (size <= CacheInternal.streamBufSize
                             && CacheInternal.incrCurCnt(slot)) {
                        byte[] buf = new byte[(int)size];
                        FileInputStream fis = new FileInputStream(file);
                        fis.read(buf);
                        fis.close();
                        slot.object = buf;
                        slot.state &= ~0x1000000000L;
                    } else {
                        slot.state |= 0x1000000000L;
                        slot.object = file.getAbsolutePath();
                        slot.objStatus.size = 0;
                    }
                } catch (Exception e) {
                    throw CacheInternal.exceptionHandler(e);
                }
            } else {
                slot.state |= 0x1000000000L;
                slot.object = file.getAbsolutePath();
            }
            slot.refcount--;
            throw new ObjectExistsException();
        }
        return file;
    }

    /**
     * Migrates a disk file into the cache only when no entry for its name and qualifier is
     * present; null names are ignored.
     */
    void migrateVersions(DiskCache diskCache, String dirPath)
        throws DiskCacheException, CacheNotAvailableException {
        try {
            if (!isPresent(diskCache.name, diskCache.qualifier)) {
                int hnum = CacheInternal.hashName(diskCache.qualifier,
                                                  diskCache.name);
                CacheInternal.hashtab[hnum%523].
                  migrateFile(diskCache, dirPath, cacheCtx);
            }
        } catch (NullObjectNameException e) {
        }
    }

    /**
     * Closes the InputStream handed out for a stream slot. A close failure is logged and not
     * thrown.
     */
    private void closeInStream() {
        try {
            if (object != null) {
                ((InputStream)object).close();
            }
        } catch (IOException e){
            CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
        }
        return;
    }

    /**
     * Each call returns a new stream: a FileInputStream on the stored path when bit 0x1000000000
     * is set, otherwise a ByteArrayInputStream over the stored bytes.
     */
    private Object getInStream(ObjectReq objReq)
        throws IOException, FileNotFoundException, CacheException {

        if ((slot.state&0x1000000000L) != 0) {
            return new FileInputStream((String)slot.object);
        } else {
            return new ByteArrayInputStream((byte[])slot.object);
        }
    }

    void checkHandle() throws InvalidHandleException {
        if (released) {
            throw new InvalidHandleException(CacheInternal.EXP_BADHANDLE);
        }
    }

    /**
     * Also resets regionNumber, so a handle reused after clearing looks its region up again.
     */
    protected void clearHandle() {
        objid = 0;
        object = null;
        slot = null;
        released = true;
        regionNumber = 0;
    }

    /**
     * The cache counts as available only while CacheInternal flag bit 1 is set.
     */
    static void cacheReady() throws CacheNotAvailableException {
        if ((CacheInternal.flags&1) == 0) {
            throw
              new CacheNotAvailableException(CacheInternal.EXP_NA);
        }
    }

    /**
     * Packs a bucket and slot into an id with an empty counter. For example, makeid(3, 5) gives
     * (3<<53)|(5<<20); findBucket returns 3 and findSlot returns 5.
     */
    static long makeid(int bucket, int slot) {
        return ((long)bucket << 53) |
               ((long)slot << 20);
    }

    /**
     * Increments only the low 20 bits and wraps within them. For example, a counter of 7 becomes
     * 8, and 0xfffff becomes 0 without touching the slot or bucket bits.
     */
    static long updateid(long objid) { // increment object's counter
        long counter;
        counter = objid & 0xfffffL;
        objid &= ~0xfffffL; // clear previous counter
        counter = ++counter & 0xfffffL; // mask at 20 bits
        return objid |= counter; // put back in
    }

    /**
     * Arithmetic shift right by 53 leaves the bucket index; 523 buckets fit well below the sign
     * bit.
     */
    int findBucket(long objid) {
        return (int)(objid >> 53);
    }

    /**
     * Masking with ~0L keeps every bit, so the int cast alone drops the bucket bits. With
     * makeid(3, 5), (objid>>20) is (3<<33)|5 and the low 32 bits give 5.
     */
    static int findSlot(long objid) {
        return (int)((objid >> 20) & ~0L);
    }

    long getObjid() {
        return this.objid;
    }

    Object getName() {
        return objReq.name;
    }

    /**
     * Moves a memory-resident object to disk. A slot already on disk (bit 0x100) returns at once,
     * and disk counters are checked first. With status 8 the object is written, retrying up to 5
     * times on ConcurrentModificationException with 500 ms pauses: four failures then a success
     * completes, a fifth failure is rethrown. A new write is announced to distributed caches.
     */
    void spoolDisk(Mdslot slot)
        throws DiskCacheException, IOException, CacheException {

        int index = findBucket(slot.objid);
        int slotNum = findSlot(slot.objid);
        Bucket bucket = CacheInternal.hashtab[index];
        if ((slot.state&0x100L) != 0) {
            return;
        }
        if (checkDiskRegionCount(slot)) {
            throw
              new DiskCacheException(CacheInternal.EXP_RFULL);
        }
        long status = bucket.checkDiskSlot(slot);
        if (status == 8L) {
            int loop = 5; // retry on concurrency errors
            int i = 0;
            while (i < loop) {
                try {
                    writeDiskObject(slot);
                    i = loop;
                } catch (ConcurrentModificationException e) {
                    if (++i == loop) {
                        throw e;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {}
                }
            }
        }
        // Every status except -1 updates the spooled bookkeeping, including when the file already
        // existed and nothing was written.
        if (status != -1L) {
            bucket.updateSpooledSlot(slot);
        }
        if (status == 8L && CacheInternal.isDistributedObject(slot)) {
            DiskMessage diskMessage = new DiskMessage(slot.name,
                      slot.qualifier, null, 0, 0);
            Task task =
              new Task(Task.DISKUPDATE, diskMessage, cacheCtx);
            try {
                Net net = cacheCtx.getNet();
                net.broadcast(task, this, 1);
            } catch (NetworkException e) {
                CacheInternal.exceptionLog(cacheCtx, "[Mem] ", e);
            }
        }
    }

    /**
     * Serializes slot.object into the slot's disk file, replacing any previous content.
     */
    private void writeDiskObject(Mdslot slot)
        throws IOException, CacheException {

        File file = new File(slot.disk.path, slot.disk.fileName);
        FileOutputStream fos = new FileOutputStream(file);
        CacheObjectOutputStream oos = new CacheObjectOutputStream(fos);
        oos.writeObject(slot.object);
        oos.close();
        fos.close();
    }

    /**
     * Loads a slot's disk file into memory once the disk load is complete, polling every second.
     * If bit 0x2000000000 is still set when re-checked under the monitor, only the in-memory bit
     * 0x40 is marked and nothing is read. Stream data up to streamBufSize is read as bytes; larger
     * files, or a fileSize of 0, keep the path instead. The object and bit 0x40 are set together
     * under the slot monitor.
     */
    void readDiskObject(Mdslot slot)
        throws IOException, ClassNotFoundException, CacheException, InterruptedException {

        if ((slot.state&0x2000000000L) != 0) {
            synchronized(slot) {
                if ((slot.state&0x2000000000L) != 0) {
                    slot.state |= 0x40L;
                    return;
                }
            }
        }
        int diskIndex = 0;
        if (slot.cacheCtx != null) {
            diskIndex = slot.cacheCtx.getIndex();
        }
        int index = findBucket(slot.objid);
        Bucket bucket = CacheInternal.hashtab[index];
        while (!bucket.diskLoadComplete(diskIndex, slot)) {
            bucket.updateDiskNotify(diskIndex);
            synchronized(slot) {
                if (!bucket.diskLoadComplete(diskIndex, slot)) {
                    slot.wait(1000);
                }
            }
        }
        File file = new File(slot.disk.path, slot.disk.fileName);
        FileInputStream fis = new FileInputStream(file);
        if ((slot.state&0x2000000L) != 0) {
            if (slot.objStatus.fileSize > 0 &&
                slot.objStatus.fileSize <= CacheInternal.streamBufSize) {
                byte[] buf = new byte[(int)slot.objStatus.fileSize];
                fis.read(buf);
                synchronized(slot) {
                    slot.object = buf;
                    slot.state |= 0x40L;
                }
            } else {
                slot.state |= 0x1000000000L;
                slot.object = new String(slot.disk.path + File.separator +
                                         slot.disk.fileName);
            }
        } else {
            CacheObjectInputStream ois =
              new CacheObjectInputStream(fis, cacheCtx, slot.qualifier);

            Object object = ois.readObject();
            ois.close();
            synchronized(slot) {
                slot.object = object;
                slot.state |= 0x40L;
            }
        }
        fis.close();
    }

    /**
     * Refreshes disk notifications for the region's disk index; index 0 is used when the region
     * has no context.
     */
    void updateDisk(DiskMessage diskMessage)
        throws CacheException {
        int index;
        Bucket bucket;
        int hnum = CacheInternal.hashName(diskMessage.qualifier, diskMessage.name);
        bucket = CacheInternal.hashtab[hnum%523];
        CacheCtx aCacheCtx = CacheInternal.getCacheCtx(diskMessage.qualifier);
        index = 0;
        if (aCacheCtx != null) {
            index = aCacheCtx.getIndex();
        }
        bucket.updateDiskNotify(index);
    }

    boolean checkDiskRef(DiskMessage diskMessage)
        throws CacheException {
        int hnum = CacheInternal.hashName(diskMessage.qualifier, diskMessage.name);
        return CacheInternal.hashtab[hnum%523].checkObjectRef(diskMessage);
    }

    /**
     * The message's objectType is used directly as the bucket index, so it must lie between 0 and
     * 522.
     */
    byte[] getGlobalDiskMap(Message message)
        throws CacheException {
        return CacheInternal.hashtab[(int)message.objectType].getGlobalDiskMap().toBytes();
    }

    /**
     * Type 128 has no 0x40000 bit, so findObject takes the full fill path rather than a pure
     * lookup.
     */
    Object locateGroup(Object name, String qualifier, String group)
        throws CacheException, IOException, InterruptedException {
        objReq.set(128L, name, qualifier, group, null, regionNumber);
        findObject();
        return object;
    }

    void findGroup(Object name, String qualifier, String group)
        throws CacheException, IOException, InterruptedException { // throws ONFE if group not exist
        objReq.set(262272L, name, qualifier,
                   group, null, regionNumber);
        findObject();
    }

    /**
     * Creates a region as a group that is its own qualifier, so its slot is keyed by name equal to
     * qualifier. It assigns the given context or the default one, and registers it with DMS when
     * the context uses it, noting whether a disk index exists. A distributed, disk-backed region
     * with a user class loader is then rebuilt from the disk manager's global and local paths.
     */
    void createRegion(String name, String group, Attributes attr, CacheCtx aCacheCtx)
        throws CacheException, IOException, InterruptedException {
        int diskIndex;
        createGroup(name, name, group, group, attr);

        if (aCacheCtx == null) {
            slot.cacheCtx = CacheInternal.getCacheCtx("000DEFAULT_CONTEXT$$");
        } else {
            slot.cacheCtx = aCacheCtx;
        }
        diskIndex = slot.cacheCtx.getIndex();
        if (slot.cacheCtx.useDms()) {
            CacheDms.createDmsRegion(name, slot, diskIndex < 0 ? false : true);
        }
        if (diskIndex >= 0 && slot.cacheCtx.isDistributed()) {
            if (slot.userClassLoader != null) {
                DiskManager dm;
                dm = slot.cacheCtx.getDiskManager();

                if (dm != null) {
                    CacheInternal.initRegionFromDisk(
                        name, dm.getGlobalPath(), dm.getLocalPath(), slot.cacheCtx);
                }
            }
        }
    }

    /**
     * Builds one of three requests. With no group, a region (name equals qualifier) gets a new
     * region number and a plain group is created within the current region. With a group, the
     * group's region number must exist, and group is passed as an extra request argument. A failed
     * group lookup destroys the partial entry before rethrowing. A name already being created by
     * another handle is waited for before ObjectExistsException is rethrown.
     */
    void createGroup(Object name, String qualifier, String group,
             String groupQual, Attributes attr)
        throws CacheException, IOException, InterruptedException {
        if (group == null) {
            if (name.equals(qualifier)) {
                int newRegionNumber = CacheInternal.getRegionNumber();
                objReq.set(276824192L,
                    name, qualifier, groupQual, attr, this.regionNumber,
                           newRegionNumber);
            } else {
                objReq.set(8388736L, name, qualifier,
                           groupQual, attr, this.regionNumber);
            }
        } else {
            this.regionNumber = 0;
            if (getRegionNumber(group) == false) {
                throw new RegionNotFoundException();
            }
            objReq.set(276824192L, name, qualifier,
                       groupQual, attr, 0, group);
        }
        try {
            findObject();
            if (slot.cacheCtx == null) { // if not already in a region
                slot.cacheCtx =            CacheInternal.getCacheCtx(
                "000DEFAULT_CONTEXT$$");
            }
        } catch (ObjectNotFoundException e) {
            try { // clean up if group fails
                destroy(name, qualifier);
            } catch (Exception ee) {
            }
            throw e;
        } catch (ObjectExistsException e) {
            if ((gFlag.mask&4L) != 0) {
                try {
                    synchronized(gFlag.slot) {
                        while ((gFlag.slot.state&4L) != 0) {
                            gFlag.slot.wait();
                        }
                    }
                } catch (InterruptedException ie) {}
                gFlag.slot = null;
                gFlag.mask = 0;
            }
            throw e;
        }
    }

    /**
     * Returns the region's slot with the reference findSlot took, or null on any error; the caller
     * owns that reference.
     */
    Mdslot getRegionSlot(String qualifier) {
        try {
            int hnum = CacheInternal.hashName(qualifier, qualifier);
            Bucket bucket = CacheInternal.hashtab[hnum%523];
            objReq.set(262144L, qualifier, qualifier,
                       null, null, 0);
            return bucket.findSlot(objReq, hnum, gFlag);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A timeout is rethrown with the collected replies kept; any other failure cancels all of them
     * first.
     */
    void waitForAllResponse(int timeout) throws CacheException {
        cacheReady();
        if (respList == null) {
            return;
        }
        try {
            respList.waitForAll(timeout);
        } catch (TimeoutException e) {
            throw e;
        } catch (Exception e) {
            cancelAllResponse();
            throw CacheInternal.exceptionHandler(e);
        }
    }

    void cancelAllResponse() {
        cancelResponse();
        if (respList == null) {
            return;
        }
        respList.cancelAll();
        respList = null;
    }

    /**
     * Lists the plain objects directly under a region, excluding children with bits 0x1000080.
     * Stale ids are skipped, and the region's reference is given back as soon as its child ids are
     * copied. The array is trimmed to the names found; for example, 5 ids yielding 3 names return
     * an array of length 3.
     */
    Object[] listNames(String qualifier) throws CacheException {
        Mdslot regionSlot;
        long[] idList;

        if (getRegionNumber(qualifier) == false) {
            throw new RegionNotFoundException();
        }

        int hnum = CacheInternal.hashName(qualifier, qualifier);
        Bucket bucket = CacheInternal.hashtab[hnum%523];

        objReq.set(262144L,
                   qualifier, qualifier, null, null, regionNumber);
        try {
            regionSlot = bucket.findSlot(objReq, hnum, gFlag);
        } catch (IOException e) {
            return null;
        }
        idList = bucket.getChildIdList(regionSlot);

        bucket.deccounts(regionSlot);

        Object[] nameList = new Object[idList.length];
        int index = 0;

        for (int i = 0; i < idList.length; i++) {
            if (idList[i] != 0 ) {
                int slotIndex = findBucket(idList[i]);
                int hashNum = findSlot(idList[i]);
                bucket = CacheInternal.hashtab[slotIndex];
                Mdslot slot = null;
                try {
                    slot = bucket.getSlot(hashNum, idList[i], true);
                    if (slot != null &&
                        (slot.state&0x1000080L) == 0) {
                        nameList[index++] = slot.name;
                    }
                    bucket.deccounts(slot);
                } catch (InvalidObjectException e) {
                }
            }
        }
        Object[] finalList = new Object[index];
        System.arraycopy(nameList, 0, finalList, 0, index);
        return finalList;
    }

    /**
     * Lists direct sub-regions, children with bit 0x10000000. Each name has the first
     * qualifier.length()+1 characters removed: for qualifier "top", 4 characters go, so a
     * 7-character child name keeps its last 3.
     */
    String[] listRegions(String qualifier) throws CacheException {
        Mdslot regionSlot;
        long[] idList;
        int qualLength;

        if (getRegionNumber(qualifier) == false) {
            throw new RegionNotFoundException();
        }

        int hnum = CacheInternal.hashName(qualifier, qualifier);
        Bucket bucket = CacheInternal.hashtab[hnum%523];

        objReq.set(262144L,
                   qualifier, qualifier, null, null, regionNumber);
        try {
            regionSlot = bucket.findSlot(objReq, hnum, gFlag);
            qualLength = ((String)regionSlot.name).length() + 1;
        } catch (IOException e) {
            return null;
        }
        idList = bucket.getChildIdList(regionSlot);
        bucket.deccounts(regionSlot);

        String[] regionList = new String[idList.length];
        String rName;
        int index = 0;

        for (int i = 0; i < idList.length; i++) {
            if (idList[i] != 0 ) {
                int slotIndex = findBucket(idList[i]);
                int hashNum = findSlot(idList[i]);
                bucket = CacheInternal.hashtab[slotIndex];
                Mdslot slot = null;
                try {
                    slot = bucket.getSlot(hashNum, idList[i], true);
                    if (slot != null
                        && (slot.state&0x10000000L) != 0) {
                        rName = ((String)slot.name).substring(qualLength);
                        regionList[index++] = rName;
                    }
                    bucket.deccounts(slot);
                } catch (InvalidObjectException e) {
                }
            }
        }
        String[] finalList = new String[index];
        System.arraycopy(regionList, 0, finalList, 0, index);
        return finalList;
    }

    /**
     * The enumeration works over a snapshot of the names taken now; objects added later are not
     * listed.
     */
    Enumeration createList(String name) throws CacheException {
        Object nameList[] = listNames(name);
        return new ListObjectsEnumeration(name, (CacheHandle)this, nameList);
    }

    /**
     * Fills the shared ListObject with the slot's name and value, mapping NullObj to null. Any
     * failure returns null instead of throwing.
     */
    ListObject getNext(Object name, String qualifier) {
        objReq.set(262144L, name, qualifier, null, null,
                   regionNumber);
        try {
            findObject();
            if (listObject == null) {
                listObject = new ListObject();
            }
            listObject.name = slot.name;
            if (slot.object instanceof NullObj) {
                listObject.object = null;
            } else {
                listObject.object = slot.object;
            }
            return listObject;
        } catch (ObjectNotFoundException e) {
        } catch (Exception e) {
        }
        return null;
    }

    Object getObject() {
        return object;
    }

    private boolean isDistributed(String qualifier) {
        return CacheInternal.getCacheCtx(qualifier).isDistributed();
    }

    /**
     * Runs cleanup only when the cache instance is still the one this handle was created under.
     */
    public void finalize() {
        if (cacheInstance == CacheInternal.cacheInstance) {
            releaseHandle();
        }
    }
}
