/*
 * Supplies values to DMS states when DMS asks for a refresh. In root mode it copies cache-wide
 * figures from CacheInternal and ThreadPool: memory size, object count, worker threads, task
 * count, response and time queue sizes, and disk size. In region mode it copies the slot's first
 * RegionCount and the group's aggregated load times and access count. Sensors are looked up by
 * name on each call, using the constants defined in CacheDms.
 */
package oracle.ias.cache;

import oracle.dms.instrument.GroupRefresh;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

class CacheDmsRefresh
    implements GroupRefresh
{
    private Noun    m_noun;
    private Mdslot  m_slot;
    private boolean m_root;
    private boolean m_hasDisk;
    int cnt = 0;

    /**
     * Root-mode constructor. It marks the refresher as disk-capable, so the disk size sensor is
     * always looked up for the root.
     */
    CacheDmsRefresh(Noun noun)
    {
        m_root = true;
        m_noun = noun;
        m_slot = null;
        m_hasDisk = true;
    }

    CacheDmsRefresh(Noun noun, Mdslot slot, boolean diskReg)
    {
        m_noun = noun;
        m_slot = slot;
        m_root = false;
        m_hasDisk = diskReg;
    }

    public void
    refresh()
    {
        State diskCountSt = null;
        State diskSizeSt = null; 
        State diskLoadTimeSt = null;

        State size = (State)m_noun.getSensor(CacheDms.ST_SIZE);
        State count = (State)m_noun.getSensor(CacheDms.ST_COUNT);
        State workerThreads = (State)m_noun.getSensor(CacheDms.ST_WKTHREADCOUNT);
        State taskCountSt;
        State responseQSizeSt;
        State timeQSizeSt;

	    taskCountSt = (State)m_noun.getSensor(CacheDms.ST_TASKCOUNT);
	    responseQSizeSt = (State)m_noun.getSensor(CacheDms.ST_RESPQSIZE);
	    timeQSizeSt = (State)m_noun.getSensor(CacheDms.ST_TIMEQSIZE);

        if (m_hasDisk) 
            diskSizeSt = (State)m_noun.getSensor(CacheDms.ST_DISKSIZE);

        if (m_root) {
	    size.update(CacheInternal.curCacheSize);
	    count.update(CacheInternal.curObjCnt);
	    workerThreads.update(ThreadPool.runThreads);
	    taskCountSt.update(CacheInternal.asyncTaskQ.count);
	    // A local cache has no response queue (respQ is set only in distributed mode).
	    responseQSizeSt.update(CacheInternal.respQ == null ? 0 : CacheInternal.respQ.getSize());
	    timeQSizeSt.update(CacheInternal.ttlQ.count);
	    // Disk size is reported only when a disk manager exists. If the disk cache is not
	    // available, 0 is reported instead of failing the refresh.
	    if (CacheInternal.diskManager != null) {
		try {
                    diskSizeSt.update(CacheInternal.diskManager.getLocalDiskCacheSize());
	        }
		catch(CacheNotAvailableException e) {
                    diskSizeSt.update(0);
		}
	    }
        }
        else {
            State loadTimeSt, accessCountSt;
            if (m_hasDisk) {
                diskCountSt = (State)m_noun.getSensor(CacheDms.ST_DISKCOUNT);
                diskLoadTimeSt = (State)m_noun.getSensor(CacheDms.ST_DLOADTIME);
            }
            loadTimeSt = (State)m_noun.getSensor(CacheDms.ST_ALOADTIME);
            accessCountSt = (State)m_noun.getSensor(CacheDms.ST_ACCESSCOUNT);
            // Region figures come only from the first RegionCount entry of the slot.
            RegionCount rc = m_slot.regionCount[0];
            size.update(rc.getsize());
            count.update(rc.getCount());
            if (m_hasDisk) {		
                diskSizeSt.update(rc.getDiskSize());
                diskCountSt.update(rc.getDiskCount());
                // Disk load time comes from the group's aggregated disk status. Memory load time
                // and access count below come from its aggregated memory status.
                diskLoadTimeSt.update(m_slot.groupInfo.aggDiskStatus.getLoadTime(1));
            }
            loadTimeSt.update(m_slot.groupInfo.aggStatus.getLoadTime(1));
            accessCountSt.update(m_slot.groupInfo.aggStatus.getAccessCount(1));
        }
    }

}
