/*
 * Pools CacheHandle objects for one CacheContext across 16 singly linked free lists, each guarded
 * by its own lock object. Get and release each pick a list at random, using two generators seeded
 * alike, to spread lock contention. An empty list is refilled with two new handles, and the free
 * flag on each handle stops a handle from being put back twice.
 */
package oracle.ias.cache;

import java.util.Random;
import java.util.logging.Level;

class CacheHandleQ {
    private static final String LOGGER_NAME = "oracle.ias.cache.CacheHandleQ";

    private static final int ALLOC_SIZE=2;
    private static final int QCOUNT = 16;

    private CacheHandle freelist[];
    private CacheCtx cacheCtx;
    private Object lock[];
    private Random getRand, putRand;

    CacheHandleQ(CacheCtx ctx) {
	long seed;

	seed = System.currentTimeMillis();
	getRand = new Random(seed);
	putRand = new Random(seed);

	freelist = new CacheHandle [QCOUNT];
        lock = new Object [QCOUNT];
	cacheCtx = ctx;

	for (int i = 0; i<QCOUNT; i++) {
	    freelist[i] = null;
	    lock[i] = new Object();
	}
    }

    public CacheHandle
    getHandle() {
	int idx;
	CacheHandle handle;

        // Picks a list at random. If that list is empty, it is first filled with ALLOC_SIZE new
        // handles, so the head is never null when it is taken.
        idx = getQue(getRand);
        synchronized(lock[idx]) {
            if (freelist[idx]==null)
                growCacheHandleList(idx);

	    handle = freelist[idx];
	    freelist[idx] = handle.next;
        }

	handle.free = false;
	return handle;
    }

    public void 
    releaseHandle(CacheHandle handle)
	throws CacheException
    {
	int idx;

	if (handle.free)
	    return;

	// The handle's own release logic runs before it is marked free and linked back into a randomly
	// chosen list, which need not be the one it came from.
	handle.releaseHandle();
	handle.free = true;

	idx = getQue(putRand);
        synchronized(lock[idx]) {
	    handle.next = freelist[idx];
	    freelist[idx] = handle;
        }
    }

    private void 
    growCacheHandleList(int idx)
    {
	int i;
	CacheHandle handle, h;

	handle = new CacheHandle(cacheCtx);
	handle.free = true;
	freelist[idx] = handle;

	for (i = 1; i<ALLOC_SIZE; i++) {
	    h = new CacheHandle(cacheCtx);
	    h.free = true;
	    handle.next = h;
	    handle = h;
	}
    }
    
    /**
     * Unlinks every pooled handle and empties all lists, so later getHandle calls create fresh
     * handles.
     */
    public void
    reset() {
	int i;
	CacheHandle next, handle;

	for (i = 0; i<QCOUNT; i++) {
            synchronized(lock[i]) {
	        for (handle = freelist[i]; handle!=null; handle=next) {
	            next = handle.next;
	            handle.next = null;
	        }

	        freelist[i] = null;
            }
	}
    }

    private int
    getQue(Random rand) {
	int idx;

	// Masking clears the sign bit so the modulo always falls between 0 and 15. For example, 35
	// gives 35 % 16 = 3.
	idx = (rand.nextInt()& 0x7fffffff) % QCOUNT;

	return(idx);
    }

    /**
     * Counts the handles in each list and logs one INFO line per list, for example "Queue 3 size =
     * 2".
     */
    public synchronized void
    dump() 
    {
	int cnt;
        CacheHandle handle;

	for (int t = 0; t < QCOUNT; t++) {
	    cnt = 0;
	    for(handle = freelist[t]; handle!=null; handle = handle.next)
	        cnt++;
	    cacheCtx.getLogger(LOGGER_NAME).log
	    (
		Level.INFO, "Queue " + t + " size = " + cnt
	    );
	}
    }
}
