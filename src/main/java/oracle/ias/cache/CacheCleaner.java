package oracle.ias.cache;

/**
 * Daemon thread that expires time-to-live entries and triggers cleanup. It loops while ttlQ is
 * working and clears CacheInternal.cleanerThr on exit.
 */
class CacheCleaner
    extends Thread
{
    static final String   LOGGER_NAME = "oracle.ias.cache.CacheCleaner";
    static final int      MAXWAIT = 5000;   // maximum wait in milliseconds

    public
    CacheCleaner()
    {
	setName("CacheCleaner");
	setDaemon(true);
    }

    public void
    run()
    {
        boolean  newint;
        CacheCtx list[], ctx;
	DiskManager diskmgr;
	CacheHandle handle;
        long     nextTime;
	int      d, maxwait;
	long     local = 0;
	long     defcnt = 0;
	long     detcnt = 0;
        
        // maxwait is the smaller of intvllen and MAXWAIT, so each pass waits at most that long.
        // For example, intvllen 2000 gives 2000, and 8000 gives 5000.
        maxwait = (CacheInternal.intvllen<MAXWAIT) ? CacheInternal.intvllen :
	    MAXWAIT;

	while (CacheInternal.ttlQ.isWorking()) {
	    newint = CacheInternal.newInterval();
	    
	    // A full clean runs on a new interval, when the disk check fires, or when count or size
	    // passes the highWater fraction. For example, objectMax 1000 with highWater 0.8 triggers
	    // above 800 objects.
	    if (newint ||
	        (CacheInternal.curObjCnt > (int)(CacheInternal.objectMax *
                                         CacheInternal.highWater)) ||
	        (CacheInternal.curCacheSize > (int)(CacheInternal.cacheMaxSize *
                                            CacheInternal.highWater)) ||
	        CacheInternal.checkDiskCapacity()) {
                CacheInternal.cleanCache(newint);
            }
            CacheInternal.cleanIdle();

	    // Make sure the cache exist, it could have been deleted while
            // doing above cleanup
	    if (CacheInternal.ctxTable!=null)
	        list = CacheInternal.ctxTable.getCtxList();
	    else
	        list = new CacheCtx [0];

            nextTime = CacheInternal.ttlQ.getNextTime();
            if (nextTime==0) {
		d = maxwait;
            }
	    else {
	        // The wait is clamped to 1..maxwait, so an overdue entry never gives waitForWork zero
	        // or a negative time.
	        d = (int) (nextTime - System.currentTimeMillis());
		if (d<=0) 
		    d = 1;
		if (d>maxwait)
		    d = maxwait;
	    }

            // Wait for time or signal from other thread
            CacheInternal.ttlQ.waitForWork(d);
	    local = System.currentTimeMillis();

	    // if there is a disk cache, go through each region to ping
	    // and to check for invalidation
	    if (CacheInternal.haveDiskCache > 0) {
		boolean doping = false;
		
		// check for ping
		if ((local-defcnt)>CacheInternal.pingInterval) {
		    doping = true;
		    defcnt = local;
		}

		// check for invalidation detection, once for all regions
		boolean dodetect = false;
		if ((local-detcnt)>CacheInternal.detectInterval) {
		    dodetect = true;
		    detcnt = local;
		}

		for (int i = 0; i < list.length; i++) {
		    ctx = list[i];
		    if (ctx == null) {
			continue;
		    }
		    // if disk is gone, region has been destroyed
		    diskmgr = ctx.getDiskManager();
		    if (null == diskmgr)
			continue;
		    
		    if (!ctx.isDistributed()) {
			// only a non-distributed cache writes its time stamp,
			// as a best effort
			if (doping)
			    diskmgr.writeOurTimeStamp(false);
		    }

		    // only need to check if have invalidation, please note
		    // the check for invalidation table is done as async task
		    if (dodetect) {
			CacheInternal.asyncTaskQ.putTask(new Task(Task.DEATHDETECTION, null, ctx));
			if (diskmgr.haveInvalidation()) {
			    CacheInternal.asyncTaskQ.putTask(new Task(Task.CLEANDISK, null, ctx));
			}
		    }
		    local = System.currentTimeMillis();
		}
	    }

	    // Drains every element whose expiry is at or before the current time.
	    while ((nextTime = CacheInternal.ttlQ.getNextTime())>0 &&
		   local>=nextTime) {
                TimeElement e = CacheInternal.ttlQ.getNext();

		try {
                    // A slot whose timeToLive no longer matches was given a new expiry, so this
                    // element is stale and is dropped.
                    if (e.slot.timeToLive == e.expireTime) {   // not updated
                        ctx = e.slot.cacheCtx;

			handle = ctx.getHandle();
                        handle.invalidate(e.objid, false, e.destroy, false, 4);
			ctx.releaseHandle(handle);
                    }
		}
		catch (Exception ex) {
		    // The error is logged so that one failing entry does not end the cleaner thread.
		    CacheInternal.exceptionLog("[CMg] ", ex);
		}

		local = System.currentTimeMillis();
            }
        }

        CacheInternal.cleanerThr = null;
    }
}
