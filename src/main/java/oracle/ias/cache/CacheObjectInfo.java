package oracle.ias.cache;

import java.io.Serializable;

/**
 * Contains cache object information which is used by GUIs
 * or monitor tools, such as JMX program, to view cache 
 * in details.
 * 
 **/

public class CacheObjectInfo implements Serializable {
	
	/**The region name, such as com/oracle/demo1 */
	public String region;

	/**The object name such as dept/chicago*/
	public Object name;

	/**The group of cache object, such as group1*/
	public String group;

	/**The type of cache object such as memory, disk, region etc*/
	public String type;

	/**The expiration time, such as 100 seconds*/
	public String expire;

	/**The enable flag*/
	public boolean valid;

	/**The reference count*/
	public int refcount;

	/**The access count*/
	public int accesses;

	/**The processes owning the object*/
	public String ownerInfo;


    void set(Mdslot slot) {
	region = slot.qualifier;
	name = slot.name;
	group = slot.group;
	refcount = slot.refcount;
	accesses = slot.objStatus.accessCount;	
	if (slot.ownerInfo != null)
	    ownerInfo = slot.ownerInfo.toString();
	// Bit 0x10 of the state marks the object as valid.
	valid =  ((slot.state & 0x10L) != 0) ? true: false;
	type =  getType(slot);
	if (slot.timeToLive > 0) {
	   // timeToLive is an absolute time in milliseconds. The remainder is rounded to the nearest
	   // second: 1499 ms left gives "1 Seconds", 1500 gives "2 Seconds".
	   long delta =slot.timeToLive - System.currentTimeMillis();
	   if (delta < 0) expire = "Expired";
	   else expire = new String(((delta + 500)/1000) + " Seconds");
	} else
	    expire = "None";
    }
	
    private String getType(Mdslot slot) {
	// The flags are tested in this order and the first match wins, so a loader object that also
	// has the memory bit set reports as "Loader".
	if ((slot.state & 0x1000000L) != 0) {
	    return "Loader";
	} else if ((slot.state & 0x4000L) != 0) {
	    return "Memory";
	} else if ((slot.state & 0x2000000L) != 0) {
	    return "StreamAccess";
	} else if ((slot.state & 0x1000L) != 0) {
	    return "Disk";
	} else if ((slot.state & 0x80L) != 0) {
	    // A slot with bit 0x80 whose name equals its region is the region itself. Otherwise it is
	    // a pool if it holds an object, and a group if it does not.
	    if (slot.name.equals(slot.qualifier)) 
		return "Region";
	    else if (slot.object != null)
		return "Pool";
	    return "Group";
	} else if ((slot.state & 0x1000L) != 0) {
	    return "Disk";
	} 
	return "Unknown";
    }

    public String toString() {
	return new String(
			  region + "\t" + name + "\t" +  group + "\t" + type
			  + "\t" + valid + "\t" + refcount + "\t" +accesses
			  + "\t" + ownerInfo + "\t" + expire);

    }
}
