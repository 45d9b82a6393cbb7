/*
 * Builds and tears down a DMS metric tree for the cache. A root noun "/JOC" carries cache-wide
 * states, and each region gets a noun under its parent region's noun, or under the root, with
 * per-region states. Every state gets a CacheDmsRefresh so its values are pulled on demand. m_ctx
 * records which region names belong to each cache, so destroying a cache can destroy all of its
 * region nouns. All methods are static and synchronized on the class, and the root is created
 * lazily by the first createDmsCache call.
 */
package oracle.ias.cache;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

class CacheDms {
    static private Noun m_root = null;
    /**
     * Maps each region name, as given and not whitespace-stripped, to its DMS noun. Parent lookups
     * in createDmsRegion use this map.
     */
    static private HashMap m_regions;
    /**
     * Maps a cache name to the ArrayList of region names registered under it.
     */
    static private HashMap m_ctx;

    static final String ROOTNAME = "/JOC";
    static final String ROOTTYPE = "joc";
    static final String REGIONTYPE = "java_cache_region";
    static final String ST_SIZE = "memory_size";
    static final String ST_COUNT = "memory_object_count";
    static final String ST_DISKSIZE = "disk_Size";
    static final String ST_DISKCOUNT = "disk_Count";
    static final String ST_ALOADTIME = "memory_average_load_time";
    static final String ST_DLOADTIME = "disk_average_load_time";
    static final String ST_WKTHREADCOUNT = "worker_thread_count";
    static final String ST_TASKCOUNT = "task_count";
    static final String ST_RESPQSIZE = "response_q_size";
    static final String ST_TIMEQSIZE = "time_q_size";
    static final String ST_ACCESSCOUNT = "memory_object_access_count";


    static synchronized void
    createRoot() {
        m_root = Noun.create(ROOTNAME, ROOTTYPE);
        m_regions = new HashMap();
	m_ctx = new HashMap();
        ArrayList tmp = new ArrayList();
        // Registers an empty region list under a fixed default context name, so regions of that
        // context can be recorded before any createDmsCache call for it.
        m_ctx.put("000DEFAULT_CONTEXT$$", tmp);

        // One refresher is shared by all root states. It is built in root mode, so it reads the
        // cache-wide counters.
        CacheDmsRefresh refresher = new CacheDmsRefresh(m_root);

        // Each state is created with the same (byte) 2 argument, then seeded with 0 before the
        // refresher is attached.
        State sizeSt = State.create(m_root, ST_SIZE, (byte) 2, "bytes",
                "total number of bytes of memory consumed by objects " + 
                "in the cache");
        State countSt = State.create(m_root, ST_COUNT, (byte) 2, "bytes",
                "total number of objects in the cache");
        State diskSizeSt = State.create(m_root, ST_DISKSIZE, (byte) 2, "bytes",
                "total number of bytes of disk consumed by objects in " + 
		"the cache");
        State threadSt = State.create(m_root, ST_WKTHREADCOUNT, (byte) 2, "threads",
                "total number of worker threads");
        State taskSt = State.create(m_root, ST_TASKCOUNT, (byte) 2, "",
                "total number of async tasks");
        State respQSt = State.create(m_root, ST_RESPQSIZE, (byte) 2, "",
                "Response Queue size");
        State timeQSt = State.create(m_root, ST_TIMEQSIZE, (byte) 2, "",
                "Time Queue size");
        sizeSt.update(0);
        countSt.update(0);
        diskSizeSt.update(0);
        threadSt.update(0);
        taskSt.update(0);
        respQSt.update(0);
        timeQSt.update(0);

        sizeSt.setRefresh(refresher);
        countSt.setRefresh(refresher);
        diskSizeSt.setRefresh(refresher);
        threadSt.setRefresh(refresher);
        taskSt.setRefresh(refresher);
        respQSt.setRefresh(refresher);
        timeQSt.setRefresh(refresher);
    }

    static synchronized void
    createDmsCache(String name) {
	if (m_root == null)
	    createRoot();

	// prepare a list for the regions
	ArrayList tmp = new ArrayList();
	m_ctx.put(name, tmp);
    }

    /**
     * Does nothing until the root exists. The slot's cache name must already have a list in m_ctx,
     * because the list is used without a null check. A region with a parent is nested under the
     * noun already stored for that parent.
     */
    static synchronized void
    createDmsRegion(String name, Mdslot slot, boolean hasDisk) {
	Noun parent;
	if (m_root == null)
	    return;

	ArrayList tmp = (ArrayList)m_ctx.get(slot.cacheCtx.getName());
	tmp.add(name);

	if (slot.groupInfo.parent == null)
            parent = m_root;
        else {
	    // the parent has already been created
            parent = (Noun)m_regions.get(slot.groupInfo.parent);
	}

        // The noun name has spaces, tabs and newlines turned into underscores, but m_regions is
        // keyed by the original name.
        Noun reg = Noun.create(parent, removeWhiteSpace(name), REGIONTYPE);
        m_regions.put(name, reg);

        CacheDmsRefresh refresher = new CacheDmsRefresh(reg, slot, hasDisk);

        State sizeSt = State.create(reg, ST_SIZE, (byte) 2, "bytes",
                "total number of bytes of memory consumed by objects " + 
                "in the region");
        State countSt = State.create(reg, ST_COUNT, (byte) 2, "bytes",
                "total number of objects in the region");
        State loadTimeSt = State.create(reg, ST_ALOADTIME, (byte) 2, "milliseconds",
               "the average load time for objects in the region");
        State accessCountSt = State.create(reg, ST_ACCESSCOUNT, (byte) 2, "",
               "total number of access of objects in the region");

        // Disk states exist only for disk-backed regions. The refresher is given the same hasDisk
        // flag, so it looks up exactly these sensors.
        if (hasDisk) {
            State diskSizeSt = State.create(reg, ST_DISKSIZE, (byte) 2, "bytes",
                "total number of bytes of disk consumed by objects in " + 
		"the region");
            State diskCountSt = State.create(reg, ST_DISKCOUNT, (byte) 2, "bytes",
                "total number of objects in the region on disk");
            State diskLoadTimeSt = State.create(reg, ST_DLOADTIME, (byte) 2, "milliseconds",
                "the average load time for objects in the region");
            diskSizeSt.update(0);
            diskCountSt.update(0);
            diskLoadTimeSt.update(0);
            diskSizeSt.setRefresh(refresher);
            diskCountSt.setRefresh(refresher);
            diskLoadTimeSt.setRefresh(refresher);
	}


        sizeSt.update(0);
        countSt.update(0);
        loadTimeSt.update(0);
        accessCountSt.update(0);
		
        sizeSt.setRefresh(refresher);
        countSt.setRefresh(refresher);
        loadTimeSt.setRefresh(refresher);
        accessCountSt.setRefresh(refresher);
    }

    /**
     * Destroys the root noun, which DMS uses as the top of the tree, and drops both maps. A later
     * createDmsCache rebuilds everything from scratch.
     */
    static synchronized void
    destroy() {
        if (m_root == null)
            return;


        m_root.destroy();
        m_root = null;
        m_regions = null;
        m_ctx = null;
    }

    /**
     * Destroys the region's noun if it is registered, then drops its name from the owning cache's
     * list.
     */
    static synchronized void
    destroyDmsRegion(String name, String ctxname) {
        if (m_root == null || m_ctx == null)
            return;

        Noun t = (Noun)m_regions.remove(name);
        if (t != null) {
            t.destroy();
        }

        ArrayList tmp = (ArrayList)m_ctx.get(ctxname);
        if (tmp == null)
            return;

        for (int i = 0; i < tmp.size(); i++) {
            if (name.equals(tmp.get(i)))
                tmp.remove(i);
        }
        
    }

    /**
     * Removes the cache's entry and destroys the noun of every region listed under it. A cache
     * that is not registered is ignored.
     */
    static synchronized void
    destroyDmsCache(String name) {
        if (m_root == null || m_ctx == null)
            return;

        ArrayList tmp = (ArrayList)m_ctx.remove(name);
        if (tmp == null)
            return;

        for (int i = 0; i < tmp.size(); i++) {
            Noun t = (Noun)m_regions.remove(tmp.get(i));
            if (t != null) {
                t.destroy();
            }
        }
        
    }

    /**
     * For example, "my region\tA" becomes "my_region_A".
     */
    private static String
    removeWhiteSpace(String str) {
	return(str.replace(' ','_').replaceAll("\t", "_").replaceAll("\n", "_"));
    }
}
