/*
 * Pairs an action code, one of the four constants, with its argument. toString prints the action
 * name followed by argument.toString(), so argument must be non-null there, and any other code
 * prints as "ILLEGAL Operation".
 */
package oracle.ias.cache.group;

class Job {
    static final int SEND = 0;
    static final int TOTALSEND = 1;
    static final int MULTICAST = 2;
    static final int TOTALMULTICAST = 3;

    int action;
    Object argument;

    public Job(int a, Object b) {
       action = a;
       argument = b;
    }

    public String toString() {
        String s = null;
        switch(action) {
            case SEND:
                 s = "SEND"; break;
            case MULTICAST:
                 s = "MULTICAST"; break;
            case TOTALSEND:
                 s = "TOTALSEND"; break;
            case TOTALMULTICAST:
                 s = "TOTALMULTICAST"; break;
            default:
                 s = "ILLEGAL Operation";
        }

        return s+argument.toString();
    }
}
