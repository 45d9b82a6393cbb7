/*
 * Mutable request record holding a cache operation's type, object name, qualifier, group, parent,
 * loader arguments, caller handle and attributes. Every set overload passes through the
 * nine-argument set, which fills absent values with null or 0, and reset clears all fields so an
 * instance can be reused.
 */
package oracle.ias.cache;

class ObjectReq 
{
    long                   type;
    Object                 name;
    String                 qualifier;
    String                 parent;
    String                 group;
    Object                 loadArgs;
    CacheHandle            caller;
    int                    qualId;
    long                   oldId;
    Attributes             attr;
    
    /**
     * type, caller and attr are not assigned here and keep the Java defaults of 0 and null.
     */
    ObjectReq()
    {
        name      = null;
        qualifier = null;
        parent    = null;
        group     = null;
        loadArgs  = null;
        qualId    = 0;
        oldId     = 0l;
    }
    
    ObjectReq(long type, Object name, String qualifier, 
	    String group, Object loadArgs, int qualId)
    {
	set(type, name, qualifier, group, loadArgs, qualId, null, null, 0);
    }

    void set(long type, Object name, String qualifier, 
	    String group, Object loadArgs, int qualId)
    {
	set(type, name, qualifier, group, loadArgs, qualId, null, null, 0);
    }

    /**
     * The only short overload that keeps an old id; the other overloads pass 0.
     */
    void set(long type, Object name, String qualifier, 
	    String group, Object loadArgs, int qualId, int oldId)
    {
	set(type, name, qualifier, group, loadArgs, qualId, null, null, oldId);
    }
    
    void set(long type, Object name, String qualifier, 
	    String group, Object loadArgs, int qualId, String parent)
    {
	set(type, name, qualifier, group, loadArgs, qualId, null, parent, 0);
    }
    
    void set(long type, Object name, String qualifier, 
	    String group, Object loadArgs, int qualId, CacheHandle caller, String parent)
    {
	set(type, name, qualifier, group, loadArgs, qualId, caller, parent, 0);
    }

    
    /**
     * Assigns every field and clears attr, so attributes from an earlier use are dropped; the int
     * oldId widens into the long field.
     */
    void set(long type, Object name, String qualifier, 
                     String group, Object loadArgs, int qualId, CacheHandle caller, String parent, int oldId)
    {
        this.type      = type;
        this.name      = name;
        this.qualifier = qualifier;
        this.group     = group;
        this.loadArgs  = loadArgs;
        this.qualId    = qualId;
        this.caller    = caller;
        this.parent    = parent;
        this.attr      = null;
        this.oldId     = oldId;
    }
    
    void reset()
    {
        this.type      = 0;
        this.name      = null;
        this.qualifier = null;
        this.group     = null;
        this.loadArgs  = null;
        this.qualId    = 0;
        this.caller    = null;
        this.parent    = null;
        this.attr      = null;
        this.oldId     = 0l;
    }
    
    /**
     * attr is assigned after set because set nulls it, so swapping the two steps would lose the
     * attributes.
     */
    void setPut(long type, Object name, String qualifier, 
	    String group, Object loadArgs, int qualId, Attributes attr)
    {
	set(type, name, qualifier, group, loadArgs, qualId, null, null);
	this.attr	= attr;
    }
}
