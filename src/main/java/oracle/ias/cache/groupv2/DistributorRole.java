/*
 * Keeps one flag per role index and a short text prefix built from whichever roles are set.
 */
package oracle.ias.cache.groupv2;

/**
 * Coordinator
 * or Router
 * or a dedicated distributer
 */
class DistributorRole
{
    static final int COORDINATOR = 0;
    static final int ROUTER = 1;
    static final int DEDICATED = 2;
    static final String[] PREFIXES = 
        { "CO", "RO", "DE" }; 
    static final String DEFAULT_PREFIX = "DI";

    private boolean[] buffer_ = new boolean[PREFIXES.length];
    private String prefix_;

    DistributorRole()
    {
        resetPrefix();
    }

    boolean has(int key)
    {
        return buffer_[key];
    }

    void set(int key, boolean on)
    {
        buffer_[key] = on;
        resetPrefix();
    }

    /**
     * Concatenates the codes of set roles in index order, so ROUTER and DEDICATED give "RODE";
     * with none set it uses DEFAULT_PREFIX. set calls this, which keeps toString current.
     */
    void resetPrefix()
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < buffer_.length; i++)
        {
            if (buffer_[i] == true)
            {
                b.append(PREFIXES[i]);
            }
        }
        if (b.length() == 0)
        {
            b.append(DEFAULT_PREFIX);
        }
        prefix_ = b.toString();        
    }

    public String toString()
    {
        return prefix_;
    }
}
