/*
 * Tracks which numbered pool slots are free and, for affinity factories, which idle handle is
 * parked on each slot. getIndex first tries the free stack, then grows both tables by step up to
 * max, and last reclaims an idle affinity slot that the factory agrees to release. Slots come back
 * through releaseIndex, or are parked by releaseAffinity and reclaimed by getAffinity when the
 * version still matches. Nested synchronized blocks on this are reentrant.
 */
package oracle.ias.cache;

/**
 * Slot allocator for a pool. Slots below min are handed out from the front of indexStack (hot);
 * slots from growth are handed out from top up to boundary. Every change is made under a lock on
 * this PoolMgr.
 */
class PoolMgr
{
    PoolInstanceFactory       factory;
    int                       max;
    int                       min;
    int                       step;
    int                       boundary;
    Attributes                attr;
    private int[]             indexStack;
    private int               hot;
    private int               top;
    private AffinityObject[]  affinityList;
    private boolean           affinityOn      = false;
    private PoolAffinityFactory affinity          = null;
    private int               nextAffinity    = -1;
    private CacheCtx          cacheCtx;
    
    
    PoolMgr(PoolInstanceFactory factory,
    	    Attributes attr, int min, int max, CacheCtx cacheCtx)
    {
	this.min   = min;
	this.max   = max;
	this.factory = factory;
	this.attr = attr;
	this.indexStack = new int[min];
	this.affinityList = new AffinityObject[min];
	this.cacheCtx = cacheCtx;
	
	this.boundary = min;
	// Growth step is a tenth of the range, at least 10: min 5 and max 50 give 4, raised to 10,
	// while min 0 and max 500 give 50. A max of 0 or less means unbounded, with steps of 100.
	this.step  = (max - min) / 10;
	if (this.step < 10)
	     this.step = 10;
	if (max <= 0) {
	    this.max = Integer.MAX_VALUE;
	    this.step = 100;
	}

	for (int i=0; i < boundary; i++) 
	     this.indexStack[i] = i;
	this.hot = 0;
	this.top = this.min;
	
	if (factory instanceof PoolAffinityFactory) {
	    affinityOn = true;
	    affinity = (PoolAffinityFactory)factory;
	    for (int i = 0; i < boundary; i++) 
		this.affinityList[i] = new AffinityObject();
	}
    }
    
    int getIndex()
    	throws CacheException
    {
	int index = -1;
	
	synchronized (this) {
	    index = _getIndex();
	    if (index == -1 && boundary < max &&
		growTable()) 
		index = _getIndex();
	    if (index == -1)
		index = _getAffinityObject();
	}
	return index;
    }
 
    private int _getIndex()
    	throws CacheException
    {
	int index = -1;
	
	synchronized (this) {
	    // With min 2, two calls leave hot at 2 and top at boundary 2, so the next call gives -1;
	    // after growTable sets boundary to 12, it returns indexStack[2], which is 2.
	    if (hot < min) 
	    	index = indexStack[hot++];
	    else if (top != boundary) 
	    	index = indexStack[top++];
	}

	return index;
    }
 
    private int _getAffinityObject()
    	throws CacheException
    {
	int index = -1;
	synchronized (this) {
	    if (affinityOn) {
		AffinityObject obj = null;
		// Checks at most boundary entries round-robin, starting after the last slot chosen.
		for (int i = 0; i < boundary; ++i) {
		    ++nextAffinity;
		    nextAffinity %= boundary;
		    obj = affinityList[nextAffinity];
		    if (!obj.isInUse()) {
			CacheHandle tempHandle = obj.handle;
			if (tempHandle != null && affinity.affinityRelease(tempHandle.getObject())) {
			    cacheCtx.releaseHandle(tempHandle);
			    obj.reset();
			    return nextAffinity;
			}
		    }
		}
	    }
	    return index;
	}
    }

     void releaseIndex(int index)
    {
	 synchronized (this) {
	    // A base slot returns to the hot region while there is room; otherwise it is written just
	    // below top, so it is the next growth slot handed out.
	    if (index < min && hot > 0)
		indexStack[--hot] = index;
	    else if (top > 0) 
	    	indexStack[--top] = index;

	    if (affinityOn && index < boundary) 
		affinityList[index].reset();
	}
     }

     boolean hasAffinity()
     {
	 return affinityOn;
     }

     CacheHandle getAffinity(int index, int version)
     {	 
	 AffinityObject obj = null;
 	 CacheHandle handle = null;
	 boolean done = true;

	 if (index > max)
	     return null;

	 synchronized (this) {

	     do {
		 // An index at or above the current boundary makes the table grow until the index fits or max
		 // is reached.
		 if (index < boundary) {
		     obj = affinityList[index];
		     // A version mismatch yields null, so an outdated version gets no handle.
		     if (obj.version == version) {
			 handle = obj.getHandle();
			 if (handle != null) 
			     obj.setInUse(true);
		     }
		     return handle;
		 }
	     } while (growTable());
	 }
	 return handle;
     }
 
      int releaseAffinity(int index, CacheHandle handle)
    {
	int version = 0;
	
	synchronized (this) {
	    // An out-of-range index, including -1, parks nothing and returns version 0.
	    if (index < boundary && index >= 0) {
		affinityList[index].handle = handle;
		affinityList[index].setInUse(false);
		version = affinityList[index].version;
	    }
	}
	
	return version;
    }

    public String toString() 
    {
	String val = "stack:{";
	for (int i=0; i<indexStack.length; i++) {
	    if (i == indexStack.length -1) 
		val += indexStack[i]+"}";
	    else 
		val += indexStack[i]+",";
	}
	val += "::hot:"+hot;
	val += "::top:"+top;
	return val;
    }
    
    private boolean growTable() {
	
	boolean grown = false;
	synchronized (this) {
        if (max <= boundary)
            return grown;	
	    
        // With boundary 12, step 10 and max 15, the new boundary is 15, adding slots 12 to 14 at
        // matching stack positions.
        int new_boundry = boundary + step;
        if (max < new_boundry)
            new_boundry = max;
        int[] new_stack             = new int[new_boundry];
        AffinityObject[] new_affinity_list = new AffinityObject[new_boundry];
	

        System.arraycopy(indexStack, 0, new_stack, 0, boundary);
        System.arraycopy(affinityList, 0, new_affinity_list, 0, boundary);
        
        for (int i = boundary; i < new_boundry; i++) {
            new_stack[i] = i;
            new_affinity_list[i] = new AffinityObject();
        }
        affinityList = new_affinity_list;
        indexStack = new_stack;
        boundary = new_boundry;
        grown = true;

	}

        return grown;
	
    }
	
}
