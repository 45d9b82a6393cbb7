/*
 * Provides a command layer, in plain text and HTML, for inspecting and controlling the local
 * object cache and the peer caches in its group. execute reads console lines and hands each to
 * commandProcess, which turns the argument text into a parameter table with genParameters and
 * calls a method that returns a String. When the target is the local cache, or the cache is not
 * distributed, results come straight from CacheInternal or Cache. Otherwise a CACHEWATCH Task is
 * sent to one peer or broadcast through Net with a CacheHandle, the caller waits up to timeout_,
 * and deSerializeBuf turns byte[] replies into Strings. Object lists and configuration arrive as
 * newline-separated text with an "id@address" title line and '|' separated fields, which are
 * parsed into CacheObjectInfo records or table rows.
 */
package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * this class is helper for CacheWatchServlet and CacheWatchApp.
 * the constructor and execute(String[] args) method are entry for application.
 *
 */
public class CacheWatchUtil {

    /**
     * Printed by execute before every line it reads, so the user sees it again after each
     * command's output.
     */
    private static final String PROMPT = "cache> ";

    /**
     * Starting value of timeout_, in milliseconds; each instance can replace it with "set
     * timeout=n", and the new value applies to later requests only.
     */
    private final int NET_TIMEOUT = 60000; //60 sec


        // HTML tags to be always used
    private final String SERVLETFONT =
                     "<font face=\"Verdana\" size=-3>";
    /**
     * Font for header cells, whose rows use the dark background colour, so the text is drawn in
     * white.
     */
    private final String SERVLETTITLEFONT =
                     "<font face=\"Verdana\" size=-3 color=\"ffffff\">";
    /**
     * Heading for the plain text object list; the rows listObjects writes under it follow the same
     * column order, with ownerInfo printed under LOCK.
     */
    private final String OBJLISTTITLE =
                 " REGION   OBJNAME   GROUP   TYPE   REFCNT   ACCCNT   EXPIRE   VALID   LOCK\n" +
                 "-------- --------- ------- ------ -------- -------- -------- ------- ------\n";

    /**
     * Returned by genParameters for null or empty input. The shown callers only call containsKey
     * and get on it, so the one shared instance stays empty.
     */
    private final Hashtable emptyParameters = new Hashtable();

        // Parameters
    public static final String CACHEID_ = "cacheid";

    /**
     * Key for the region filter in listObjects; its value is a String[] and only the first entry
     * is used.
     */
    public static final String REGION_ = "region";

    /**
     * Key for an exact object name filter in listObjects; rows whose name differs are skipped.
     */
    public static final String OBJECT_ = "object";

    /**
     * Key for the sort code; listObjects parses its first value as an int, and makeColumnHeader
     * writes it into each column's link.
     */
    public static final String SORT_ = "sort";

    /**
     * Action value for the configuration view in generated links; netget also requires it as a
     * bare word, as in "get config 1".
     */
    public static final String CONFIG_ = "config";
    /**
     * Action value for the object list view, used in links written by listCaches, listObjects,
     * formataddrList and makeColumnHeader.
     */
    public static final String LISTOBJ_ = "listobj";

    /**
     * Query parameter name that carries LISTOBJ_, CONFIG_ or LOGSEVERITY_ in the generated links
     * and in the severity form.
     */
    public static final String ACTION_PARAM_ = "Action";

    public static final String DUMP_ = "dump";

    public static final String INVALIDATE_ = "invalidate";

    public static final String DESTROY_ = "destroy";

        // Log severity level;
    public static final String LOGSEVERITY_ = "severity";

    // Define for sorting
    public static final int SORTBY_REGION_ = 0;
    /**
     * The sort codes 0 to 8 are passed as sortby to CacheInfoComp, and getObjListHeader gives each
     * column header a link that asks for its code.
     */
    public static final int SORTBY_NAME_ = 1;
    public static final int SORTBY_GROUP_ = 2;
    public static final int SORTBY_TYPE_ = 3;
    public static final int SORTBY_VALID_ = 4;
    public static final int SORTBY_REFCOUNT_ = 5;
    public static final int SORTBY_ACCESSES_ = 6;
    public static final int SORTBY_EXPIRED_ = 7;
    public static final int SORTBY_LOCK_ = 8;

    /**
     * Read by execute; every constructor sets it to System.in, so the interactive loop always
     * reads the console.
     */
    private InputStream in_ = null;
    /**
     * Receives command results, and also the stack traces printed by deSerializeBuf, netset and
     * netget.
     */
    private PrintStream out_ = null;
    /**
     * Receives input errors, unknown commands and most other stack traces.
     */
    private PrintStream err_out_ = null;

    // address of the local cache, null when the cache is not distributed
    private NetworkAddress localCacheAddr_ = null;
    /**
     * Milliseconds passed to every handle.resp.waitFor call in the network commands.
     */
    private int timeout_ = NET_TIMEOUT;

    /**
     * Supplies the Net, the logger, the cache id and the distribution flag that all the network
     * commands use.
     */
    private CacheCtx cacheCtx_ = null;

    //public constructor
    public CacheWatchUtil() {
        // The no-argument constructor, which main uses, writes to the console streams.
        in_ = System.in;
        out_ = System.out;
        err_out_ = System.err;
        // The context must be set before getLocalAddress runs, because that method reads
        // cacheCtx_.
        this.cacheCtx_ =
            CacheInternal.getCacheCtx("000DEFAULT_CONTEXT$$");
        // This stays null when the cache is not distributed or when the address lookup throws.
        localCacheAddr_ = getLocalAddress();
    }

    /**
     * Uses the given output streams together with the same fixed default context name as the
     * no-argument constructor.
     */
    public CacheWatchUtil(PrintStream out, PrintStream  errout) {
        this(out, errout, "000DEFAULT_CONTEXT$$");
    } //end constructor

    /**
     * Lets the caller pick both the output streams and a named cache context; input still comes
     * from System.in.
     */
    public CacheWatchUtil(PrintStream out, PrintStream  errout,
                          String qualifiedDNContextName) {
        in_ = System.in;

        this.out_ = out;
        this.err_out_ = errout;

        // Looked up before getLocalAddress for the same reason as in the no-argument constructor.
        this.cacheCtx_ = CacheInternal.getCacheCtx(qualifiedDNContextName);

        this.localCacheAddr_ = getLocalAddress();
    }

    /**
     * Reads the command line options, initialises a local cache from the optional configuration,
     * runs the interactive loop until quit or end of input, and then closes the cache. Any
     * exception is printed to System.err.
     */
    public static void main(String[] args) {
        String config = null;
        try {
            for (int i=0; i<args.length; i++) {
                // The prefix "-config=" is 8 characters long, so "-config=cache.xml" yields
                // "cache.xml"; if the option is given more than once, the last one wins.
                if (args[i].startsWith("-config="))
                    config = args[i].substring(8);
                // Returns before Cache.init, so asking for help never starts a cache.
                if (args[i].startsWith("-help")) {
                    programUsage();
                    return;
                }
            }
            // create a local cache instance
            // in oder to use some cache functions
            // so the cache attributes must be configurable in same way
            // as any of the peer caches.
            // Note: the configuration file must be accessible!
            //
            boolean bLoadIASConf = false;
            CacheAttributes cAttr = new CacheAttributes();

            if (config !=null) {
                // check if this is xml config file
                int loc = config.lastIndexOf("xml");

                // This picks the XML loader only when "xml" ends the name and is not the whole
                // name. For "c.xml" lastIndexOf is 2, which equals 5-3, so Configurator is used;
                // for the name "xml" loc is 0, so readConfig is used.
                if (loc>0 && loc==config.length()-3) {
                    Configurator ctor = null;
                    ctor = new Configurator(config,bLoadIASConf);
                    cAttr = ctor.getCacheAttributes();
                }
                else {
                    // Any other name, such as one ending in ".properties", is read by
                    // CacheAttributes.readConfig.
                    cAttr.readConfig(config,bLoadIASConf);
                }
            }
            // Set after the configuration is read, so this idle time overrides whatever the file
            // gave.
            cAttr.maxIdleTime = 3600;
            // The cache must be initialised before the utility is built, because the constructor
            // fetches the context and its Net.
            Cache.init(cAttr);

            CacheWatchUtil util = new CacheWatchUtil();

            util.execute(args);

            Cache.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Writes to System.out directly, not to an instance stream, because main calls it before any
     * instance exists.
     */
    public static void programUsage() {
        System.out.println("Java Object Cache CacheWatch Utility V1.00.01\n" +
                               "---------------------------------\n" +
                               "Usage: java oracle.ias.cache.CacheWatchUtil [-config=configFileName] [-help]\n"+
                               " where \n"+
                               "  -config=configFileName: define cache configuration file\n"+
                               "  -help: Display this helpl");

    }

    //internally called in main()
    public void execute(String[] args) {
        BufferedReader reader = null;
        String inputLine = null;

        // Wraps in_ with the platform default charset and reads it line by line.
        reader = new BufferedReader(new InputStreamReader(in_));

        // The loop ends when readLine returns null at end of input, or when commandProcess returns
        // true for quit or exit. A read error prints a message and ends the loop.
        do {
            out_.print(PROMPT);

            try {
                inputLine = reader.readLine();
            } catch (IOException e) {
                err_out_.println("read input error!");
                e.printStackTrace(err_out_);
                return;
            }
        } while (inputLine != null && !commandProcess(inputLine));
    }

    //print the help for the interactive commands
    public void commandUsage() {
        // Prints the interactive command summary to out_; the "help" and "?" commands call it.
        out_.println (
            "Usage:\n" +
            " list caches : print reachable Cache(s) info including CacheId(s)\n" +
            " lc : shortcut for \"list caches\"\n" +
            " list objects [CacheId] [region=<region>] [sort=<0..7>]: print objects list\n" +
            " lo [CacheId] [region=<region>] [sort=<0..7>]: shortcut for \"list objects\"\n" +
            "   0: By region name\n"+
            "   1: By object name\n"+
            "   2: By group name\n"+
            "   3: By object type\n"+
            "   4: By valid status\n"+
            "   5: By reference count\n"+
            "   6: By access count\n"+
            "   7: By expiration\n"+
            " set severity=n [CacheId] : set logger severity to n\n" +
            " set timeout=n : set Group Communication timeout value to n\n" +
            " get config [CacheId] : get configuration info\n" +
            " dump [CacheId] : cause Cache(s) dump its contents to the logger\n" +
            " invalidate: cause Cache to invalidate all objects in the cache\n" +
            " destroy: cause Cache to destroy all objects in the cache\n" +
            " help or ? : Display this help\n" +
            " quit or exit: quit");
    } //end commandUsage()


    /**
     * Returns true only for quit and exit, which tells execute to stop. Checks run in order and
     * most use startsWith, so "list objects" must be tested before "lo". Each prefix is cut off by
     * its length ("list objects" is 12 characters, "lo" is 2, "set " and "get " are 4) and the
     * rest goes to genParameters. For example, "lo 2 sort=1" passes " 2 sort=1".
     */
    public boolean commandProcess(String cmdline) {
        cmdline = cmdline.trim();

        // An empty or all-blank line just shows the prompt again.
        if (cmdline.equals("")) return false;

        if (cmdline.equals("quit") || cmdline.equals("exit"))
            return true;

        if (cmdline.equals("help") || cmdline.equals("?")) {
            commandUsage();
            return false;
        } else if (cmdline.equals("list caches") || cmdline.equals("lc")) {
            out_.println(listCaches());
            return false;
        } else if(cmdline.startsWith("list objects")) {
            // Output goes out as plain text, with no action URL, since console output has no
            // links.
            out_.println(listObjects(genParameters(cmdline.substring(12))));
            return false;
        } else if (cmdline.startsWith("lo")) {
            out_.println(listObjects(genParameters(cmdline.substring(2))));
            return false;
        } else if (cmdline.startsWith("set ")) {
            // Plain text mode; the action is null because no form or link is built.
            out_.println(netset(genParameters(cmdline.substring(4)),false,null));
            return false;
        } else if (cmdline.startsWith("get ")) {
            out_.println(netget(genParameters(cmdline.substring(4)),false,null));
            return false;
        } else if (cmdline.startsWith("dump")) {
            out_.println(netdump(genParameters(cmdline.substring(4)),false,null));
            return false;
        } else if (cmdline.startsWith("groupdump")) {
            out_.println(groupdump(genParameters(cmdline.substring(4)),false,null));
            return false;
        } else if (cmdline.startsWith("invalidate")) {
            // Runs on the local Cache only, and any words after the command are ignored.
            out_.println(invalidate(false));
            return false;
        } else if (cmdline.startsWith("destroy")) {
            out_.println(destroy(false));
            return false;
        } else {
            // The loop keeps running after an unknown command; only the message goes to err_out_.
            err_out_.println("unknown command: "+ cmdline);
            return false;
        }
    } //end commandProcess()

    // parse the space separated parameters into a table:
    // numbers are collected as cache ids, "name=value" pairs are collected
    // as String arrays per name, other words are stored with an empty value
    private Hashtable genParameters(String params) {
        Hashtable retht = null;

        // A line with only spaces is not equal to "", so it gets a new empty table instead of the
        // shared one.
        if (params == null || params.equals(""))
            return emptyParameters;

        retht = new Hashtable();

        // Only spaces separate tokens; a tab stays inside the token around it.
        StringTokenizer paramst = new StringTokenizer(params," ");

        String param = null;

        int index;

        while (paramst.hasMoreTokens()) {
            param = paramst.nextToken();

                // if there's no '=', it is either a cache id or a parameter name
            if ((index = param.indexOf('=')) == -1) {
                // Example: "2 5 region=a region=b foo" gives cacheid {2,5}, region {"a","b"} and
                // foo mapped to "".
                try {
                    int icacheid = Integer.parseInt(param);
                    int[] cacheid = null;

                    // The array grows by one on every number, copying the old entries, so the ids
                    // keep their order and duplicates are kept. Callers decide what to do with
                    // repeats.
                    if (retht.containsKey(CACHEID_)) {
                        int[] tmpcacheid = (int[])retht.get(CACHEID_);
                        cacheid = new int[tmpcacheid.length + 1];
                        System.arraycopy(tmpcacheid,0,cacheid,0,tmpcacheid.length);
                        cacheid[tmpcacheid.length] = icacheid;
                    } else {
                        cacheid = new int[1];
                        cacheid[0] = icacheid;
                    }
                    retht.put(CACHEID_, cacheid);
                } catch (NumberFormatException e) {
                    // A non-numeric bare word is stored once, with an empty String (not an array)
                    // as its value, so callers test it with containsKey only.
                    if (!retht.containsKey(param)) {
                        retht.put(param,"");
                    }
                }
            } else {
                // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c", and
                // "sort=" gives an empty value.
                String pname = param.substring(0,index);
                String pvalue = param.substring(index+1);

                String[] allValue = null;

                // Repeated names add to a String[] in the order they appear; single-value readers
                // take index 0.
                if (retht.containsKey(pname)) {
                    String[] tmpvalue = (String[])retht.get(pname);
                    allValue = new String[tmpvalue.length + 1];
                    System.arraycopy(tmpvalue,0,allValue,0,tmpvalue.length);
                    allValue[tmpvalue.length] = pvalue;
                } else {
                    allValue = new String[1];
                    allValue[0] = pvalue;
                }
                retht.put(pname, allValue);
            }
        } //end while

        return retht;
    } //end genParameters()


    //return String type list Cache(s) info
    public String listCaches() {
        // Plain text form: no table, and the links would point to the object list.
        return listCaches(false,null,false);
    }


    /**
     * Lists the group members. In HTML mode each member becomes a table row whose link opens
     * either its configuration (isShowConfig) or its object list, jumping to that cache's anchor.
     */
    public String listCaches(boolean isHTML,String action, boolean isShowConfig) {
        String ret = "";

        try {
            if (isHTML) {
                ret += "<table BORDER=3 CELLPADDING=3 WIDTH=\"100%\">" +
                    "<tr bgcolor=\"666666\"><td>"+SERVLETTITLEFONT+"CacheId</font></td>" +
                    "<td>"+SERVLETTITLEFONT+"Cache Address</font></td></tr>\n";
            }
            // When the cache is not distributed nothing is listed; HTML mode still gets the header
            // row and the closing tag.
            if (CacheInternal.cAttr.distribute) {
                Net net = cacheCtx_.getNet();

                if (!isHTML) {
                    // view.toString() returns the formatted list of the view members
                    ret += net.chan.getView().toString();
                } else {
                    // The HTML branch walks the member list itself so that it can add per-member
                    // links.
                    Vector v = net.chan.getView().getMembers();

                    for (int i=0;i<v.size();i++) {
                        NetworkAddress nAddr = (NetworkAddress)v.elementAt(i);
                        // Each member adds a tab-separated line with a 1-based index, its
                        // position, its address, a marker if it is this watcher's cache, and its
                        // user-defined id if it has one.
                        ret += (i+1)+"\t"+nAddr.getPosition() +"\t"+nAddr.toString() +
                            (localCacheAddr_.equals(nAddr) ? "\t<-- this cache watcher":"") +
                            (nAddr.getUserDefinedId() == null ? "" : ("\t"+nAddr.getUserDefinedId())) +
                            "\n";
                        String act = "";
                        if(isShowConfig) {
                            act = CONFIG_;
                        } else {
                            act = LISTOBJ_;
                        }
                        // The fragment is CACHEID_ followed by the position, so position 3 links
                        // to "#cacheid3", the anchor that listObjects and formataddrList write for
                        // that cache.
                        ret += "<tr><td>" + SERVLETFONT +"<a href=\""+ action +"?"+ACTION_PARAM_+"="+act+"#"+CACHEID_+nAddr.getPosition()+ "\">" + nAddr.getPosition() + "</a></font></td><td>"+
                                    SERVLETFONT + nAddr.getString() + "</font></td></tr>\n";
                    }
                }
            }
        } catch (Exception e) {
            // On an exception the text built so far is returned, and finally still closes the
            // table in HTML mode.
            e.printStackTrace(err_out_);
        } finally {
            if (isHTML) {
                ret += "</table>\n";
            }
        }
        return ret;
    }

    //return String type list of object(s) info
    public String listObjects(Hashtable params) {
        return listObjects(params, false, null);
    }

    /**
     * Collects one object-info string per cache, either from the local dump or over the network.
     * It parses each into rows, sorts them when asked and renders one section per cache. The
     * sections are joined in the order the strings arrived.
     */
    public String listObjects(Hashtable params, boolean isHTML, String action) {
        String region = null, objName = null,thisAction = null;

        NetworkAddress cacheAddr = null;

        int sortby = -1; //we don't sort by default
        String ret = "";
        Vector v;

        // Only the first cache id is used. If no member has that position the address stays null,
        // and the request below is broadcast, just as when no id is given.
        if (params.containsKey(CACHEID_)) {
            int[] cacheid = (int[])params.get(CACHEID_);
            cacheAddr = getCacheAddress(cacheid[0]);
        }

        if (params.containsKey(REGION_))
            region = ((String[])params.get(REGION_))[0];

        if (params.containsKey(OBJECT_))
            objName = ((String[])params.get(OBJECT_))[0];

        // A sort value that is not a number leaves sortby at -1, so the rows keep the order they
        // were received in.
        if (params.containsKey(SORT_)) {
            try {
                sortby = Integer.parseInt(((String[])params.get(SORT_))[0]);
            } catch (NumberFormatException e) {
            }
        }

        // A cache that is not distributed has no net to ask, only its own objects.
        if (CacheInternal.cAttr.distribute == false ||
            (cacheAddr != null && cacheAddr.equals(localCacheAddr_))) {
            // The local path wraps the single local dump string in a Vector, so the rendering loop
            // below handles both paths the same way.
            v = new Vector();
            v.addElement(CacheInternal.dumpToString(region));
        } else
            v = netListObjects(region,sortby,cacheAddr);

        // Null here means the network request failed or got no answer.
        if (v == null)
            return "Cache service is unavailable.";

        for (int i=0;i<v.size();i++) {
            Object obj = v.elementAt(i);

            // Only String elements are rendered; entries that stayed byte[] after deSerializeBuf
            // are passed over.
            if (obj instanceof String) {
                // The returned Vector holds the title at index 0 and CacheObjectInfo rows after
                // it; the title is removed so that only rows are sorted.
                Vector  vt = objsInfoStringToList((String)obj);
                String listTitle  = (String)vt.firstElement();
                vt.removeElementAt(0);
                // The title has the form "id@address"; for "2@hostA:1234" the split at the first
                // '@' gives "2" and "hostA:1234".
                int in = listTitle.indexOf("@");
                String cacheIdStr = listTitle.substring(0,in);
                String cacheAddrStr = listTitle.substring(in+1);
                // Each cache's rows are sorted on their own; there is no merging across caches.
                if (sortby != -1)
                    sort(vt, new CacheInfoComp(sortby));
                    // clear listTitle
                listTitle = null;
                StringBuffer sb = new StringBuffer();
                // Without distribution the section always says cache 0, and uses the local address
                // when one is known.
                if (CacheInternal.cAttr.distribute == false) {
                    cacheAddrStr = (localCacheAddr_ != null) ? localCacheAddr_.toString() : cacheAddrStr;
                    cacheIdStr = "0";
                }
                if (!isHTML) {
                    sb.append("Cache "+cacheIdStr+ " at "+cacheAddrStr+"\n\n");
                    sb.append(OBJLISTTITLE);
                } else {
                    // Writes the anchor that the "#cacheid" fragments in other links jump to,
                    // followed by links back to the full object list and to the configuration of
                    // the same cache.
                    sb.append("<a name=\""+CACHEID_+cacheIdStr+"\"></a><b>" +
                        SERVLETFONT + "Cache "+cacheIdStr+" at "+cacheAddrStr+"</font></b> ");
                    thisAction = LISTOBJ_;
                    sb.append(SERVLETFONT+ "<a href=\""+ action +"?"+ACTION_PARAM_+"="+
                        thisAction+"#"+CACHEID_+cacheIdStr+"\">Show all regions</a> | "+"</font>\n");
                    thisAction = CONFIG_;
                    sb.append(SERVLETFONT+ "<a href=\""+ action +"?"+ACTION_PARAM_+"="+
                        thisAction+"#"+CACHEID_+cacheIdStr+"\">Cache Configuration</a> | "+"</font>\n");

                    sb.append("<br>"+"<table  BORDER=3 CELLPADDING=3 WIDTH=\"100%\">");
                    sb.append(getObjListHeader(action,cacheIdStr));
                }
                for (int j=0;j<vt.size();j++) {
                    CacheObjectInfo objInfo = (CacheObjectInfo)vt.elementAt(j);
                    // The object filter is an exact, case-sensitive match on the name.
                    if (objName != null && !objName.equals(objInfo.name))
                        continue;
                    if (!isHTML) {
                        sb.append("[")
                            .append(objInfo.region)
                            .append("]\t[");
                        sb.append(objInfo.name);
                        sb.append("]\t[")
                            .append(objInfo.group)
                            .append("]\t");
                        sb.append(objInfo.type);
                        sb.append("\t" + objInfo.refcount)
                            .append("\t");
                        sb.append(objInfo.accesses);
                        sb.append("\t")
                            .append(objInfo.expire)
                            .append("\t");
                        sb.append(objInfo.valid)
                            .append("\t");
                        sb.append(objInfo.ownerInfo)
                            .append("\n");
                    } else {
                        // The region and object values go into the link's query string as they
                        // are, so clicking a cell shows only that region or that object.
                        thisAction = LISTOBJ_;
                        sb.append("<tr><td>" + SERVLETFONT + "<a href=\""+ action +"?"+
                            REGION_+"="+objInfo.region+"&"+ACTION_PARAM_+"="+thisAction+"#"+
                            CACHEID_+cacheIdStr+"\">"+ objInfo.region + "</a></font></td>");
                        sb.append("<td>" + SERVLETFONT + "<a href=\""+ action +"?"+
                            REGION_+"="+objInfo.region+"&"+OBJECT_+"="+objInfo.name+"&"+
                            ACTION_PARAM_+"="+thisAction+"#"+
                            CACHEID_+cacheIdStr + "\">"+ objInfo.name + "</a>" +
                            "</font></td>");
                        sb.append("<td>" + SERVLETFONT + objInfo.group + "</font></td>");
                        sb.append("<td>" + SERVLETFONT + objInfo.type + "</font></td>");
                        sb.append("<td>" + SERVLETFONT + objInfo.refcount + "</font></td>");
                        sb.append("<td>" + SERVLETFONT + objInfo.accesses + "</font></td>");
                        sb.append("<td>" + SERVLETFONT + objInfo.expire + "</font></td>");
                        sb.append("<td>" + SERVLETFONT + objInfo.valid + "</font></td>");
                        sb.append("<td>" + SERVLETFONT + objInfo.ownerInfo + "</font></td></tr>\n");
                    }
                }

                if (isHTML) {
                    sb.append("</table><font face=\"Verdana\" size=-3><a href=\"#top\">Go to top</a></font><P>\n");
                }
                // Each cache's section is preceded by a newline.
                ret += "\n"+sb.toString();
            }
        }

        return ret;
    }

    /**
     * Builds the nine-column header row in the same order as the row cells; index is the cache id
     * used for the anchor fragment in each sort link.
     */
    private String getObjListHeader(String action, String index) {
        String ret = "";

        try {
            ret = "<tr bgcolor=\"666666\">";
            ret += makeColumnHeader("REGION",SORTBY_REGION_,index,action);
            ret += makeColumnHeader("OBJECTNAME",SORTBY_NAME_,index,action);
            ret += makeColumnHeader("GROUP",SORTBY_GROUP_,index,action);
            ret += makeColumnHeader("TYPE",SORTBY_TYPE_,index,action);
            ret += makeColumnHeader("REFCNT",SORTBY_REFCOUNT_,index,action);
            ret += makeColumnHeader("ACCESSCNT",SORTBY_ACCESSES_,index,action);
            ret += makeColumnHeader("EXPIRE",SORTBY_EXPIRED_,index,action);
            ret += makeColumnHeader("VALID",SORTBY_VALID_,index,action);
            ret += makeColumnHeader("LOCK",SORTBY_LOCK_,index,action);
            ret += "</tr>";
        } catch (Exception e) {
            e.printStackTrace(err_out_);
        }
        return ret;
    }

    /**
     * Example: name "GROUP", sort 2, index "1" and action "watch" give a link to
     * "watch?sort=2&Action=listobj#cacheid1" labelled GROUP.
     */
    private String makeColumnHeader(String name,int sort,String index,String action) {
        String ret = "";

        ret = "<td>";
        ret += SERVLETTITLEFONT+"<a href=\""+ action +"?"+SORT_+"="+sort+"&"+ACTION_PARAM_+
            "="+LISTOBJ_+"#"+CACHEID_+index+"\" class=\"t\" >"+name+"</a></font>";
        ret += "</td>";
        return ret;
    }

    /**
     * Sends a "listobj" request carrying the region and sort code either to one cache or, when
     * cacheAddr is null, to all caches, and waits up to timeout_ for the replies. It returns them
     * as a Vector of Strings, or null on failure.
     */
    private Vector netListObjects(String region, int sortby,NetworkAddress cacheAddr) {
        CacheHandle handle = null;
        Vector v = null;

        try {
            // The handle collects the response object(s) for this request; it is released in the
            // finally below whatever happens.
            handle = new CacheHandle(cacheCtx_);
            Message msg = new Message("listobj", region, null,
                                          sortby,true);
            Task req = new Task(Task.CACHEWATCH, msg,cacheCtx_);

            Net net = cacheCtx_.getNet();

            // send the request to the given cache, or broadcast it to all caches
            try {
                if (cacheAddr != null) {
                    net.send(cacheAddr, req, handle);
                } else {
                    net.broadcast(req, handle, 0);
                }
                // Blocks for at most timeout_ milliseconds; retObj then holds the Vector of
                // replies gathered so far, or null.
                handle.resp.waitFor(timeout_);
                v = (Vector)handle.resp.retObj;
                if (v != null)
                    v = deSerializeBuf(v);
                // On a broadcast the local dump string is appended after the peers' replies, so a
                // Vector is returned even when no peer answered.
                if (cacheAddr == null) {
                    if (v != null)
                        v.addElement(CacheInternal.dumpToString(region));
                    else {
                        v = new Vector();
                        v.addElement(CacheInternal.dumpToString(region));
                     }
                }
            } catch (Exception e) {
                // A failure cancels the pending response, and v is returned as it stood at that
                // point.
                e.printStackTrace(err_out_);
                handle.cancelResponse();
            } finally {
                try {
                    handle.release();
                } catch(CacheException e) {
                    e.printStackTrace(err_out_);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(err_out_);
        }
        return v;
    }

    /**
     * Replaces every byte[] element of the list in place with the object it deserialises to, and
     * returns the same Vector. Elements that are not byte[] are left unchanged.
     */
    public Vector deSerializeBuf(Vector list) {
        try {
            for (int i=0;i<list.size();i++) {
                Object obj = list.elementAt(i);
                 if (obj instanceof byte[]) {
                    byte[] bval = (byte[])obj;
                    ByteArrayInputStream bi = new ByteArrayInputStream(bval);
                    // resolveClass accepts only java.lang.String, so a stream naming any other
                    // class fails with InvalidClassException before that class is loaded.
                    ObjectInputStream oi = new ObjectInputStream(bi) {
                        protected Class resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                            // only String results are expected in the responses
                            if (!String.class.getName().equals(desc.getName()))
                                throw new InvalidClassException(desc.getName(), "unexpected class");
                            return super.resolveClass(desc);
                        }
                    };
                    Object o = oi.readObject();
                    // Removing and then inserting at the same index keeps the list size and
                    // positions, so the loop index stays correct.
                    list.removeElementAt(i);
                    list.insertElementAt(o,i);
                }
            }
        } catch(Exception e) {
            // Any failure stops the whole loop: earlier elements are already converted and later
            // ones stay byte[], which the callers skip with their instanceof String checks.
            e.printStackTrace(out_);
        }
        return list;
    }

    /**
     * Parses one cache's object dump. The first line is the "id@address" title, and each later
     * line holds nine '|' separated fields in the order region, name, group, type, expire, valid,
     * ownerInfo, refcount, accesses.
     */
    private Vector objsInfoStringToList(String s) {
        Vector ret = new Vector();
        StringTokenizer st = new StringTokenizer(s,"\n");
        String listTitle = st.nextToken();

        while (st.hasMoreTokens()) {
            String oneObjStr = st.nextToken();
            StringTokenizer st2 = new StringTokenizer(oneObjStr,"|");
            CacheObjectInfo oneObjInfo;

            try {
                oneObjInfo = new CacheObjectInfo();
                oneObjInfo.region = st2.nextToken();
                oneObjInfo.name = st2.nextToken();
                oneObjInfo.group = st2.nextToken();
                oneObjInfo.type = st2.nextToken();
                oneObjInfo.expire = st2.nextToken();
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // gives false.
                oneObjInfo.valid = Boolean.valueOf(st2.nextToken());
                oneObjInfo.ownerInfo = st2.nextToken();
                oneObjInfo.refcount = Integer.parseInt(st2.nextToken());
                oneObjInfo.accesses = Integer.parseInt(st2.nextToken());
                ret.addElement(oneObjInfo);
            } catch (NoSuchElementException e) {
                // just break the loop and ignore the last object
                break;
            } catch (NumberFormatException e) {
                // A bad refcount or accesses number drops only that line; a message is printed and
                // parsing goes on.
                out_.println("pass obj info error: "+oneObjStr);
            }

        }
        // The title is put back at index 0, which is where listObjects expects to find it.
        ret.insertElementAt(listTitle, 0);
        return ret;
    }

    /**
     * Renders configuration text as lines or as HTML table rows. The first line is "id@address",
     * and each later line has eleven '|' separated values in a fixed order, from distribute
     * through to the cache address list.
     */
    private String formataddrList(String addrList, boolean isHTML, String action) {
        String ret = "";
        String thisAction  = "";
        String cacheIdStr  = "";

        try {
            StringTokenizer st = new StringTokenizer(addrList,"\n");
            String listTitle = st.nextToken();
            // Splits the title on '@'; the first token is the cache id and the second is the
            // address.
            StringTokenizer stID = new StringTokenizer(listTitle,"@");
            if (!isHTML) {
                ret += "Cache " + stID.nextToken();
                ret += " at "+ stID.nextToken()+"\n";
            } else {
                cacheIdStr = stID.nextToken();
                ret += "<a name=\""+CACHEID_+cacheIdStr+"\"</a>" +
                    SERVLETFONT + "<b>Cache "+cacheIdStr+" at "+stID.nextToken()+"</b></font> ";
                thisAction = LISTOBJ_;
                ret += SERVLETFONT + "<a href=\""+ action +
                    "?"+ACTION_PARAM_+"="+thisAction+"#"+CACHEID_+cacheIdStr+"\">Object Information</a></font><br>\n";
                ret += "<table  BORDER=3 CELLPADDING=3 WIDTH=\"100%\">\n";
            }


            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                StringTokenizer stData = new StringTokenizer(s,"|");
                if (!isHTML) {
                    ret += "distribute = " + stData.nextToken() + "\n";
                    ret += "version = " + stData.nextToken() + "\n";
                    ret += "max objects = " + stData.nextToken() + "\n";
                    ret += "max cache size = " + stData.nextToken() + "\n";
                    ret += "diskSize = " + stData.nextToken() + "\n";
                    ret += "diskPath = " + stData.nextToken() + "\n";
                    ret += "clean interval = " + stData.nextToken() + "\n";
                    ret += "LogFileName = " + stData.nextToken() + "\n";
                    ret += "Logger = " + stData.nextToken() + "\n";
                    ret += "Log severity = " + stData.nextToken() + "\n";
                    ret += "cache address list = " + stData.nextToken() + "\n\n";
                } else {
                    ret += "<tr><td>"+SERVLETFONT+"distribute</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                    ret += "<tr><td>"+SERVLETFONT+"version</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                    ret += "<tr><td>"+SERVLETFONT+"max objects</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                    ret += "<tr><td>"+SERVLETFONT+"max cache size</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                    ret += "<tr><td>"+SERVLETFONT+"diskSize</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                    ret += "<tr><td>"+SERVLETFONT+"diskPath</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                    ret += "<tr><td>"+SERVLETFONT+"clean interval</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                    ret += "<tr><td>"+SERVLETFONT+"LogFileName</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                    ret += "<tr><td>"+SERVLETFONT+"Logger</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                    ret += "<tr><td>"+SERVLETFONT+"Log severity</font></td><td>";
                    // The log severity row is a form that posts the current value back under
                    // LOGSEVERITY_, with the Action and the cache id as hidden fields, so that an
                    // update targets that same cache.
                    ret += "<td>"+SERVLETFONT+
                        "<form name=\"cache_config_form\" method=\"post\" action=\""
                        + action + "\">" + SERVLETFONT +
                        "<input type=\"text\" name=\""+LOGSEVERITY_+"\" " +
                        "value=\"" + (String)stData.nextToken() + "\">"+
                        "<input type=\"hidden\" name=\""+ACTION_PARAM_+"\" value=\""+LOGSEVERITY_+"\">"+
                        "<input type=\"hidden\" name=\""+CACHEID_+"\" value=\""+cacheIdStr+"\">"+
                        "<input type=\"reset\">" + "<input " +
                        "type=\"submit\" value=\"Update\">" +"</font></form>"+
                        "</td></tr>"+
                        "\n";

                    ret += "<tr><td>"+SERVLETFONT+"cache address list</font></td><td>";
                    ret += "<td>" + SERVLETFONT + stData.nextToken() + "</font></td></tr>\n";
                }
            }
        } catch (Exception e) {
            // A parse error returns what was built so far; in HTML mode finally still adds the
            // closing tags.
            err_out_.println("parse addr list error");
            e.printStackTrace(err_out_);
        } finally {
            if (isHTML) {
                ret += "</table><font face=\"Verdana\" size=-3><a href=\"#top\">Go to top</a></font><P>\n";
            }
        }

        return ret;
    }

    /**
     * Finds the current group member whose position equals cacheid by a linear search of the view.
     * It returns null when the cache is not distributed, when no member matches, or when reading
     * the view throws GroupException.
     */
    private NetworkAddress getCacheAddress(int cacheid) {
        NetworkAddress retval = null;
        Vector v;
        try {
            if (CacheInternal.cAttr.distribute) {
                Net net = cacheCtx_.getNet();
                v = net.chan.getView().getMembers();
                for(int i=0;i<v.size();i++) {
                    NetworkAddress nAddr = (NetworkAddress)v.elementAt(i);
                    int position = nAddr.getPosition();
                    if (cacheid == position) {
                        retval = nAddr;
                        break;
                    }
                }
            }
        } catch (GroupException e) {
            e.printStackTrace(err_out_);
        }

        return retval;
    }

    /**
     * Handles two subcommands, "set severity=n [id]" and "set timeout=n". The severity key is
     * checked first, so a line that has both sets only the severity.
     */
    public String netset(Hashtable params, boolean isHTML, String action) {
        NetworkAddress cacheAddr = null;
        Vector v = null;
        int sortby = -1;
        String ret = "";
            //set cache logger severity
        if (params.containsKey(LOGSEVERITY_)) {
            int logSeverity = 0;
            try {
                // Only the first severity value is used, and it must parse as an int or the
                // command stops with a message.
                logSeverity = Integer.parseInt(((String[])params.get(LOGSEVERITY_))[0]);
            } catch (NumberFormatException e) {
                return "unknown severity level";
            }
            if (params.containsKey(CACHEID_)) {
                int[] cacheid = (int[])params.get(CACHEID_);
                cacheAddr = getCacheAddress(cacheid[0]);
            }
            // For the local cache the old level is read from the package logger before
            // Cache.setLogSeverity runs, so the message shows the level before and after the
            // change.
            if (cacheAddr != null &&
                cacheAddr.equals(localCacheAddr_)) {
                v = new Vector();
                if (!isHTML) {
                    v.addElement(new String("Cache "+CacheInternal.cacheId+" at "+
                        CacheInternal.cacheAddress+", set logger severity"+
                        ", old="+cacheCtx_.getLogger("oracle.ias.cache").getLevel()+
                        ", new="+(logSeverity)));
                } else {
                    v.addElement(new String(SERVLETFONT+"Cache "+CacheInternal.cacheId+" at "+
                        CacheInternal.cacheAddress+", set logger severity"+
                        ", old="+cacheCtx_.getLogger("oracle.ias.cache").getLevel()+
                        ", new="+(logSeverity) + "</font><br>\n"));
                }
                Cache.setLogSeverity(logSeverity);
            } else {
                // With no id, or an id that matches no member, the "severity" request is
                // broadcast; otherwise it goes to that one cache.
                CacheHandle handle = new CacheHandle(cacheCtx_);
                Message msg = new Message("severity", null,
                                                  null, logSeverity,true);
                Task req = new Task(Task.CACHEWATCH, msg,cacheCtx_);

                Net net = cacheCtx_.getNet();
                try {
                    if (cacheAddr != null) {
                        net.send(cacheAddr, req, handle);
                    } else {
                        net.broadcast(req, handle, 0);
                    }
                    handle.resp.waitFor(timeout_);
                    v = (Vector)handle.resp.retObj;
                    if (v != null) {
                        v = deSerializeBuf(v);
                    }
                } catch (Exception e) {
                    e.printStackTrace(out_);
                    handle.cancelResponse();
                } finally {
                    try {
                        handle.release();
                    } catch(CacheException e) {
                        e.printStackTrace(out_);
                    }
                }
            }
            // Only String replies are shown, one per line in text mode or as font-wrapped lines in
            // HTML mode.
            if (v != null) {
                for(int i=0; i<v.size(); i++) {
                    Object o = v.elementAt(i);
                    if (o instanceof String) {
                        if (!isHTML)
                            ret += (String)o + "\n";
                        else
                            ret += SERVLETFONT + (String)o + "</font><br>\n";
                    }
                }
            }
        } else if (params.containsKey("timeout")) {
            try {
                // The value is taken as milliseconds and applies to every later network request
                // made through this instance.
                timeout_ = Integer.parseInt(((String[])params.get("timeout"))[0]);
                ret="Set network timeout to "+timeout_+" msec.";
            } catch (NumberFormatException e) {
                return "unknown network timeout value";
            }
        } else
            return "unknown set command";
        return ret;
    }

    /**
     * Answers "get config [id]": the bare word "config" must be present, and the configuration
     * text is fetched locally, from one cache, or from all caches.
     */
    public String netget(Hashtable params, boolean isHTML, String action) {
        NetworkAddress cacheAddr = null;
        Vector v = null;
        String ret = "";

        if (!params.containsKey(CONFIG_))
            return "unknown set command";
        else {
            if (params.containsKey(CACHEID_)) {
                int[] cacheid = (int[])params.get(CACHEID_);
                cacheAddr = getCacheAddress(cacheid[0]);
            }
            if (cacheAddr != null &&
                cacheAddr.equals(localCacheAddr_)) {
                v = new Vector();
                try {
                    // If the local address lookup throws NetworkException, the Vector stays empty
                    // and the command returns an empty string.
                    v.addElement(new String("Cache "+cacheCtx_.getCacheId()+" at "+
                        cacheCtx_.getNet().getLocalAddressObject().toString()+"\n"+
                        CacheInternal.cAttr.toString()));
                } catch (NetworkException e) {}
            } else {
                CacheHandle handle = new CacheHandle(cacheCtx_);
                Message msg = new Message("getconfig", null,
                        null, 0,true);
                Task req = new Task(Task.CACHEWATCH, msg,cacheCtx_);
                Net net = cacheCtx_.getNet();
                try {
                    if (cacheAddr != null) {
                        net.send(cacheAddr, req, handle);
                    } else {
                        net.broadcast(req, handle, 0);
                    }

                    handle.resp.waitFor(timeout_);

                    v = (Vector)handle.resp.retObj;
                    if (v!=null)
                        v = deSerializeBuf(v);
                    // A broadcast also appends the local configuration after the peers' replies,
                    // as netListObjects does for object lists.
                    if (cacheAddr == null) {
                        if (v != null) {
                            v.addElement(new String("Cache "+cacheCtx_.getCacheId()+" at "+
                                cacheCtx_.getNet().getLocalAddressObject().toString()+"\n"+
                                CacheInternal.cAttr.toString()));
                        } else {
                            v = new Vector();
                            v.addElement(new String("Cache "+cacheCtx_.getCacheId()+" at "+
                                cacheCtx_.getNet().getLocalAddressObject().toString()+"\n"+
                                CacheInternal.cAttr.toString()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(out_);
                    handle.cancelResponse();
                } finally {
                    try {
                        handle.release();
                    } catch(CacheException e) {
                        e.printStackTrace(out_);
                    }
                }
            }
            // Null means the request failed; otherwise each String reply is added to the result
            // followed by a newline.
            if (v == null) {
                if (!isHTML)
                    ret = "cache unavailable";
                else
                    ret = SERVLETFONT + "Cache service is unavailable." + "</font><P>";
            } else {
                for(int i=0; i<v.size(); i++) {
                    Object o = v.elementAt(i);
                    if (o instanceof String) {
                        ret += (String)o;
                        ret += "\n";
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Sends a "groupdump" request to each target cache in turn and collects the first String of
     * each reply. The targets are the given cache ids with repeats and unknown ids removed, or the
     * whole current view when no id is given.
     */
    public String groupdump(Hashtable params, boolean isHTML, String action) {
        int sortby = -1;
        String ret = "";
        Vector v = null;
        Vector viewList = null;
        Net net = cacheCtx_.getNet();

        if (params.containsKey(CACHEID_)) {
            viewList = new Vector();
            int[] cacheids = (int[])params.get(CACHEID_);
            boolean dup = false;

            // Repeats are dropped by checking the earlier entries, so ids {2,2,3} give the targets
            // 2 and 3.
            for(int j = 0; j < cacheids.length; ++j) {
                dup=false;
                for(int k = 0; k < j; k++) {
                    if (cacheids[k] == cacheids[j]) {
                        dup = true;
                        break;
                    }
                }

                if (!dup) {
                    NetworkAddress cacheAddr = getCacheAddress(cacheids[j]);
                    if (cacheAddr != null) {
                        viewList.addElement(cacheAddr);
                    }
                }
            }

        } else {
            try {
                viewList = net.chan.getView().getMembers();
            } catch (GroupException e) {
                if (!isHTML)
                    ret = "error: unable get current cache list\n";
                else
                    ret = "Unable to get current cache list.<br>\n";
                e.printStackTrace(err_out_);
                return ret;
            }
        }

        // One handle is used for all targets, one after another; it is released only after the
        // loop.
        CacheHandle handle = new CacheHandle(cacheCtx_);

        for (int j=0;j<viewList.size();j++) {
            NetworkAddress cacheAddr = (NetworkAddress)viewList.elementAt(j);

            // The local cache is not sent a request; it only gets a completion line in the result.
            if (localCacheAddr_.equals(cacheAddr)) {
                ret += "Cache "+cacheAddr.getPosition()+" at "+cacheAddr.getString() + " group dump completed.";
                if (!isHTML)
                    ret = ret + "\n";
                else
                    ret = ret + "<br>\n";

            } else {

                Message msg = new Message("groupdump", null, null, 0,true);
                Task req = new Task(Task.CACHEWATCH, msg,cacheCtx_);
                try {
                    // send the request to this cache
                    net.send(cacheAddr, req,handle);

                    handle.resp.waitFor(timeout_);       // wait for the response

                    v = (Vector)handle.resp.retObj;
                    if (v!=null) {
                        v = deSerializeBuf(v);
                        // Only the first element of each reply is used.
                        Object o = v.elementAt(0);
                        if (o instanceof String)
                            ret += (String)o;
                    }
                } catch (Exception e) {
                    e.printStackTrace(err_out_);
                    handle.cancelResponse();
                }
            }
        }

        try {
            handle.release();
        } catch(CacheException e) {
            e.printStackTrace(err_out_);
        }

        // The dump itself goes to each cache's log, so the result ends by pointing the user there;
        // HTML mode adds a link that closes the window.
        if (!isHTML)
            ret += "\nPlease check output in the log file.\n";
        else
            ret += "<br>Please check output in the log file.<br>"+
                      "<center><a href=\"javascript:window.close()\">"+
                      "Close this window</a></center><br>\n";

        return ret;
    }

    /**
     * Same target selection and send loop as groupdump, but it sends "netdump", and the local
     * cache dumps itself through CacheInternal.dump.
     */
    public String netdump(Hashtable params, boolean isHTML, String action) {
        int sortby = -1;
        String ret = "";
        Vector v = null;
        Vector viewList = null;
        Net net = cacheCtx_.getNet();

        if (params.containsKey(CACHEID_)) {
            viewList = new Vector();
            int[] cacheids = (int[])params.get(CACHEID_);
            boolean dup = false;

            for(int j = 0; j < cacheids.length; ++j) {
                dup=false;
                for(int k = 0; k < j; k++) {
                    if (cacheids[k] == cacheids[j]) {
                        dup = true;
                        break;
                    }
                }

                if (!dup) {
                    NetworkAddress cacheAddr = getCacheAddress(cacheids[j]);
                    if (cacheAddr != null) {
                        viewList.addElement(cacheAddr);
                    }
                }
            }

        } else {
            try {
                viewList = net.chan.getView().getMembers();
            } catch (GroupException e) {
                if (!isHTML)
                    ret = "error: unable get current cache list\n";
                else
                    ret = "Unable to get current cache list.<br>\n";
                e.printStackTrace(err_out_);
                return ret;
            }
        }

        CacheHandle handle = new CacheHandle(cacheCtx_);

        for (int j=0;j<viewList.size();j++) {
            NetworkAddress cacheAddr = (NetworkAddress)viewList.elementAt(j);

            if (localCacheAddr_.equals(cacheAddr)) {
                // The null argument is passed to the local dump as it is; the completion line
                // follows it.
                CacheInternal.dump(null);
                ret += "Cache "+cacheAddr.getPosition()+" at "+cacheAddr.getString() + " dump completed.";
                if (!isHTML)
                    ret = ret + "\n";
                else
                    ret = ret + "<br>\n";

            } else {

                // A new Message and Task are built for each remote target, while the one handle is
                // shared by all of them.
                Message msg = new Message("netdump", null, null, 0,true);
                Task req = new Task(Task.CACHEWATCH, msg,cacheCtx_);
                try {
                    // send the request to this cache
                    net.send(cacheAddr, req,handle);

                    handle.resp.waitFor(timeout_);       // wait for the response

                    v = (Vector)handle.resp.retObj;
                    if (v!=null) {
                        v = deSerializeBuf(v);
                        Object o = v.elementAt(0);
                        if (o instanceof String)
                            ret += (String)o;
                    }
                } catch (Exception e) {
                    e.printStackTrace(err_out_);
                    handle.cancelResponse();
                }
            }
        }

        // The handle is released once, after every target has been tried.
        try {
            handle.release();
        } catch(CacheException e) {
            e.printStackTrace(err_out_);
        }

        if (!isHTML)
            ret += "\nPlease check output in the log file.\n";
        else
            ret += "<br>Please check output in the log file.<br>"+
                      "<center><a href=\"javascript:window.close()\">"+
                      "Close this window</a></center><br>\n";

        return ret;
    }

    /**
     * Invalidates the local Cache only; no request is sent to the peers. The result reports
     * whether Cache.invalidate returned or threw.
     */
    public String invalidate(boolean isHTML) {
        String ret = "";

        try {
            Cache.invalidate();
            ret += " invalidate finished.";
        } catch (Exception e) {
            ret += " invalidate failed.";
            e.printStackTrace(err_out_);
        }

        if (!isHTML)
            ret += "\n";
        else
            ret += "<br>\n";

        // HTML mode adds a link that closes the browser window.
        if (isHTML)
            ret += "<br><center><a href=\"javascript:window.close()\">"+
                      "Close this window</a></center><br>\n";

        return ret;
    }

    /**
     * Destroys the objects of the local Cache only, with the same reporting and HTML tail as
     * invalidate.
     */
    public String destroy(boolean isHTML) {
        String ret = "";

        try {
            Cache.destroy();
            ret += " destroy finished.";
        } catch (Exception e) {
            ret += " destroy failed.";
            e.printStackTrace(err_out_);
        }

        if (!isHTML)
            ret += "\n";
        else
            ret += "<br>\n";

        if (isHTML)
            ret += "<br><center><a href=\"javascript:window.close()\">"+
                      "Close this window</a></center><br>\n";

        return ret;
    }


    /**
     * Sorts the Vector in place with CacheSorter. A failure is only logged at FINEST and leaves
     * the Vector in whatever order the sorter left it.
     */
    public void sort(Vector v, CacheInfoComp icomp) {
        try {
            CacheSorter.sort(v,icomp);
        } catch (Exception e) {
            // The level check means the log call is skipped entirely unless FINEST is enabled.
            if (CacheInternal.logger.isLoggable(Level.FINEST)) {
            CacheInternal.logger.log(Level.FINEST, "sort error", e);
            }
        }
    }

    /* Get the local network address*/
    NetworkAddress getLocalAddress(){
        // Reads cacheCtx_, so the constructors call this only after setting the context.
        Net net = cacheCtx_.getNet();
        NetworkAddress localAddress = null;

        try {
            // set local cache address if it is distributed cache
            if (cacheCtx_.isDistributed())
                localAddress = net.chan.getLocalAddress();
        } catch (Exception e) {}
        // Null when the cache is not distributed or when the lookup threw, since the exception is
        // swallowed.
        return localAddress;
    }
} //end class CacheWatchUtil
