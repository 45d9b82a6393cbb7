/*
 * Reads an XML cache configuration file into a CacheAttributes object and a tree of region, group
 * and object declarations, and can write updated discovery addresses back to that file.
 * Construction fetches the document through ConfigReader and walks its top-level children. Each
 * cache-configuration element fills a fresh CacheAttributes, while cache elements become
 * RegionDeclarations only when the declare flag is set. A preload-file entry loads a second
 * document and runs the same top-level parse on it, so its regions are appended to the same array.
 * Callers then read getCacheAttributes, call defineDeclarable to declare the regions, or call
 * updateFile to rewrite the communication section and reformat the file.
 */
package oracle.ias.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.NetworkAddress;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Configurator class for System Level Configuration
 */
public class Configurator {

   /**
    * Element and attribute names below are compared with String.equals against DOM node names, so
    * matching is case-sensitive.
    */
   static final String  CACHE_CONFIGURATION = "cache-configuration";
   static final String  CACHE          = "cache";
   static final String  ROOT_REGION    = "root-region";
   static final String  REGION         = "region";
   static final String  GROUP          = "group";
   static final String  CACHED_OBJECT  = "cached-object";
   static final String  LOGGING        = "logging";
   static final String  LOCATION       = "location";
   static final String  DISKSIZE       = "disksize";
   static final String  LEVEL          = "level";
   static final String  TOPLOGLEVEL    = "topLogLevel";
   static final String  OVERRIDELOG    = "overrideLogConfiguration";
   static final String  LOGCONFIGFILE  = "configFileLocation";
   static final String  ISDISTRIBUTED  = "isDistributed";
   static final String  PERSISTENCE    = "persistence";
   static final String  COMMUNICATION  = "communication";
   static final String  PRELOAD_FILE   = "preload-file";
   static final String  MAX_OBJECTS    = "max-objects";
   static final String  MAX_SIZE       = "max-size";
   static final String  CLEAN_INTERVAL = "clean-interval";
   static final String  PING_INTERVAL  = "ping-interval";
   static final String  DMS            = "dms";

   // GroupConfig fields
   static final String  COORDINATOR	   = "coordinator";
   static final String  DISCOVERER	   = "discoverer";
   static final String  LISTENER	   = "listener";
   static final String  NETWORKID      = "networkId";
   static final String  IP_ADDRESS	   = "ip";
   static final String  DISCOVERYPORT  = "discovery-port";
   static final String  TRANSPORT      = "transport";
   static final String  LOGGERCLASSNAME= "logger";
   static final String  USESSL         = "useSSL";
   static final String  KEYSTORE       = "keyStore";
   static final String  SSLCONFIGFILE  = "sslConfigFile";
   static final String  LOCALADDRESS   = "localAddress";
   static final String  CACHENAME      = "cacheName";
   static final String  ELECTION      = "coordinatorElection";
   static final String  MULTICAST   ="useMulticast";
   static final String  UPDATE_INTERVAL ="updateInterval";
 
	static final String RESOLUTION_INTERVAL = "resolutionInterval";
	static final String  MULTICAST_ADDR ="multicastAddress";
   static final String PORT="port";
   static final String  MULTICAST_TTL ="TTL";
   static final String PRIORITYORDER="usePriorityOrder";
   static final String PRIORITY_INDEX="order";


   /**
    * Attribute names of the port element that give the lower and upper port bounds.
    */
   static final String LOWER="lower";
   static final String UPPER="upper";

   static final String  CAPACITYBUFFER 	= "capacity-buffer";

   static final String  PROVIDER        = "provider";
   static final String  NAME            = "name";
   static final String  CLASSNAME       = "classname";

   /**
    * Children and attributes of an object description read by parseObjectNode; init is the method
    * name looked up on Declarable instances.
    */
   static final String  PARAMETER       = "parameter";
   static final String  STRING_NAME     = "string-name";
   static final String  OBJECT_NAME     = "object-name";
   static final String  OBJECT          = "object";
   static final String  INIT_METHOD     = "init";

   // Attributes element fields
   static final String  ATTRIBUTES      = "attributes";
   static final String  TIME_TO_LIVE    = "time-to-live";
   static final String  DEFAULT_TTL     = "default-ttl";
   static final String  IDLE_TIME       = "idle-time";
   static final String  CACHE_LOADER    = "cache-loader";
   static final String  CACHE_EVENT_LISTENER="event-listener";
   static final String  VERSION         = "version";
   static final String  MAXCOUNT        = "max-count";
   static final String  PRIORITY        = "priority";
   static final String  SIZE            = "size";
   static final String  FLAGS           = "flag";
   static final String  CAPACITYPOLICY  = "capacity-policy";
   static final String  USERDEFINED     = "user-defined";


   // String representation of flags used in the XML configuration file
   static final String  DISTRIBUTE      = "distribute";
   static final String  REPLY           = "reply";
   static final String  SYNCHRONIZE     = "synchronize";
   static final String  SPOOL           = "spool";
   static final String  GROUP_TTL_DESTROY = "group_ttl_destroy";
   static final String  ORIGINAL        = "original";
   static final String  SYNCHRONIZE_DEFAULT     = "synchronize-default";
   static final String  ALLOWNULL       = "allownull";
   static final String  MEASURE       = "measure";
   static final String  TIMEINV_LOCALONLY       = "timebase-inv-localonly";

   /**
    * Attribute name and values of an event-listener element; the handle-event values are matched
    * ignoring case.
    */
   static final String HANDLE_EVENT     = "handle-event";
   static final String OBJECT_INVALIDATED = "object-invalidated";
   static final String OBJECT_UPDATED = "object-updated";
   static final String DEFAULT = "default";

   // Keys for user defined attributes
   static final String  KEY             = "key";
   static final String  VALUE           = "value";

   /**
    * Suffix added to the configuration file path for the unformatted copy that updateFile writes
    * before reformatting.
    */
   static final String  TMP             = ".tmp";

   // Line format parameters
   static final int TAB = 3;

   /**
    * IO buffer size for input/output to configuration file (& temp file)
    */
   private static final int IO_BUFFER_SIZE = 8192;

   /**
    * Top-level region declarations in parse order; stays null until a cache element with at least
    * one region child is parsed while declarations are enabled.
    */
   private RegionDeclaration[]   regionDeclarations_;

   /**
    * Settings from the latest cache-configuration element; null if the document has none.
    */
   private CacheAttributes       cattr_;

   /**
    * Resolved path of the last preload-file entry seen.
    */
   private String                preload_file_;

   /**
    * Path given to the constructor; its directory is the base for relative log, disk, key store,
    * SSL and preload paths, and updateFile rewrites this file.
    */
   private String                configFile_;

   // parsed configuration document
   private XMLDocument           doc_;
   
   // map of preload file name to XMLDocument objects
   private Hashtable			 preLoadDocs; 

   /**
    * When false, cache elements are skipped in both the main and the preloaded documents, so no
    * region declarations are built.
    */
   private boolean               loadDeclare_;
   
   /**
    * Parses the file and builds region declarations, the same as passing true to the two-argument
    * constructor.
    */
   public Configurator(String configFile) 
		throws CacheConfigParsingException, InvalidArgumentException, 
		CacheException
   {
	  init (configFile,true);
   }
   
   public Configurator(String configFile, boolean declare)
		throws CacheConfigParsingException, InvalidArgumentException, 
		CacheException 
   {
	  init(configFile, declare);   	 		
   }

   /**
    * The fields are set before parsing because parseConfig reads configFile_, preLoadDocs and
    * loadDeclare_ while it runs.
    */
   private void init(String configFile, boolean declare)
		throws CacheConfigParsingException, InvalidArgumentException, 
		CacheException 
   {
   	  configFile_ = configFile;   	 
   	  preLoadDocs = new Hashtable();
   	  loadDeclare_ = declare;
      ConfigReader cr = ConfigReader.getReader(configFile);
      parseConfig(cr);
   }

   /**
    * Return an array of RegionDeclarations parsed from the configuration file.
    */
   RegionDeclaration[] getRegionDeclarations() {
      return regionDeclarations_;
   }

   /**
    * Parse the configuration XMLDocument from the configuration file and create
    * an array of RegionDeclarations.
    */
   private void parseConfig(ConfigReader configReader) 
      throws CacheConfigParsingException, InvalidArgumentException, 
      CacheException {
      // The document is kept in doc_ so that updateFile can later edit and print it.
      doc_ = (XMLDocument)configReader.getDocument();
      parseConfig(doc_);
   }
   
   /**
    * Only direct children of the document are examined. This is called for the main document and
    * again for each preload document, which is how preloaded regions end up in the same array.
    */
   private void parseConfig(XMLDocument document) 
		throws CacheConfigParsingException, InvalidArgumentException, 
		CacheException 
   {
      // Top-level nodes are "cache" (region declarations) and
      // "cache-configuration".
      for (Node n = document.getFirstChild(); n != null; 
           n = n.getNextSibling()) {
         String nodeName = n.getNodeName();
         if (nodeName.equals(CACHE) && loadDeclare_) {
            parseCacheNode(n);
         } else if (nodeName.equals(CACHE_CONFIGURATION)){
         	// A new CacheAttributes is created for each cache-configuration element, so a later
         	// such element replaces the object built for an earlier one.
         	cattr_ = new CacheAttributes();
            parseConfigurationNode(n);
         }
      }

   }

   /**
    * Parse the children of the "cache-configuration" node and populate a cache
    * attribute. configuration file.
    */
   private void parseConfigurationNode(Node n) 
      throws CacheConfigParsingException, InvalidArgumentException, 
      CacheException {

      // Children are handled in document order and unknown names are ignored; a repeated element
      // overwrites the earlier value through its setter.
      for (Node config = n.getFirstChild(); config != null; 
           config = config.getNextSibling()) {

         String nodeName = config.getNodeName();

         if (nodeName.equals(LOGGING)) {
            parseConfigLoggingNode(config);
            
         } else if (nodeName.equals(COMMUNICATION)) {
            
            parseConfigCommunicationNode(config);
         } else if (nodeName.equals(PERSISTENCE)) {
            parseConfigPersistenceNode(config);
            
         } else if (nodeName.equals(PRELOAD_FILE)) {

			preload_file_ = getNodeTextValue(config);
			if ( preload_file_ != null ) {
				File prefile = new File(preload_file_);
				// If the path does not exist as given, it is taken relative to the configuration
				// file's directory. For example, with a configuration file conf/cache.xml and the
				// entry regions.xml, the result is the absolute form of conf followed by
				// regions.xml. The loaded document is stored in preLoadDocs under that resolved
				// path.
				if (!prefile.exists())
					preload_file_ = getAbsoluteParent(configFile_)+File.separator+preload_file_;
        		ConfigReader cr = ConfigReader.getReader(preload_file_);
        		XMLDocument pd = (XMLDocument) cr.getDocument();
        		preLoadDocs.put(preload_file_, pd);
         		// parse only if the user decides to load all
         		// declared elements.
         		
        		parseConfig(pd);
        	 }
            
         } else if (nodeName.equals(MAX_OBJECTS)) {
	     // Numeric entries use Integer.parseInt on the trimmed text, so a non-numeric value throws
	     // NumberFormatException out of the constructor.
	     cattr_.setMaxObjects(Integer.parseInt(getNodeTextValue(config)));
            
         } else if (nodeName.equals(MAX_SIZE)) {
	     cattr_.setMaxSize(Integer.parseInt(getNodeTextValue(config)));
            
         } else if (nodeName.equals(CLEAN_INTERVAL)) {
	     cattr_.setCleanInterval(Integer.parseInt(getNodeTextValue(config)));
            
         } else if (nodeName.equals(PING_INTERVAL)) {
	     cattr_.setPingInterval(Integer.parseInt(getNodeTextValue(config)));
            
         } else if (nodeName.equals(CACHENAME)){
	     cattr_.setCacheName(getNodeTextValue(config));
         } else if(nodeName.equals(CAPACITYPOLICY)){
         	cattr_.setCapacityPolicy(getNodeTextValue(config));
         } else if(nodeName.equals(CAPACITYBUFFER)){
         	cattr_.setCapacityBuffer(Integer.parseInt(getNodeTextValue(config)));
         } else if (nodeName.equals(DMS)){
         	// Boolean.valueOf yields true only for the text true, ignoring case; any other text
         	// gives false.
         	cattr_.setDms(Boolean.valueOf(getNodeTextValue(config)));
         }
      }
      
   }
   
   /**
    * Makes the path absolute against the working directory and returns its directory; a bare root
    * path has no parent and gives null.
    */
   private static String getAbsoluteParent(String path)
   {
   	return new File(path).getAbsoluteFile().getParent();
   }

   /**
    * The overrideLogConfiguration attribute is optional. The child elements set the log file,
    * severity, java.util.logging level, logger class and logging configuration file.
    */
   private void parseConfigLoggingNode(Node n){
   	
   	HashMap hm = getNodeAttributes(n);
   	String value =(String)hm.get(OVERRIDELOG);
   	if (value!=null)
   		cattr_.setOverrideLogconfiguration(Boolean.valueOf(value));
   	for (Node logging = n.getFirstChild(); logging != null;
           logging = logging.getNextSibling()) {
         if (logging.getNodeName().equals(LOCATION)) {
         	String logFileName = getNodeTextValue(logging);
         	File f = new File(logFileName);
         	// A relative log file name is placed in the configuration file's directory; an
         	// absolute name is used unchanged.
         	if (!f.isAbsolute())
         		logFileName = getAbsoluteParent(configFile_) + 
         							File.separator + logFileName;
         	cattr_.setLogFileName(logFileName);
         } else if (logging.getNodeName().equals(LEVEL)){
         	cattr_.setLogSeverity(CacheLogger.parseLogSeverity(getNodeTextValue(logging)));
         } else if (logging.getNodeName().equals(TOPLOGLEVEL)){
         	// Level.parse accepts level names or integer values and throws
         	// IllegalArgumentException for anything else.
         	cattr_.setLogLevel(Level.parse(getNodeTextValue(logging)));
         }else if (logging.getNodeName().equals(LOGGERCLASSNAME)){
        	cattr_.setLogger(getNodeTextValue(logging));
         } else if (logging.getNodeName().equals(LOGCONFIGFILE)){
         	// Unlike location, this path is stored as written, without resolving it against the
         	// configuration file's directory.
         	cattr_.setLoggerConfigurationFileName(getNodeTextValue(logging));
         }
      }
   }
   
   /**
    * Reads the disk location and the integer disk size. A relative location is resolved against
    * the configuration file's directory, in the same way as the log location.
    */
   private void parseConfigPersistenceNode(Node pn){
   	for (Node persistence = pn.getFirstChild(); persistence != null;
           persistence = persistence.getNextSibling()) {
         
         if (persistence.getNodeName().equals(LOCATION)) {
         	String diskFileName = getNodeTextValue(persistence);
         	File f = new File(diskFileName);
         	if (!f.isAbsolute()) {
         		diskFileName = getAbsoluteParent(configFile_) +
         						File.separator + diskFileName;
         	}
         	cattr_.setDiskPath(diskFileName);
         } else if (persistence.getNodeName().equals(DISKSIZE)){
         	 cattr_.setDiskSize(Integer.parseInt(getNodeTextValue(persistence)));
         } 
      }
   
   }

   /**
    * Children are handled in document order, and that order matters: the SSL-dependent entries
    * check the group configuration at the moment they are reached.
    */
   private void parseConfigCommunicationNode(Node cn)
      throws CacheConfigParsingException {

      // Now parse the communication system configuration
      for (Node prov = cn.getFirstChild(); prov != null;
           prov = prov.getNextSibling()) {

         if (prov.getNodeName().equals(PROVIDER)) {

            // Get the name of the class that will be supplying an instance
            // of GroupConfig
            String gcfgClassName = getNodeTextValue(prov);

			try {
				// The provider class must have a public no-argument constructor and implement
				// GroupCommunication. Its default group configuration becomes cattr_.gconfig,
				// which later coordinator, listener and election entries add to. Any failure,
				// including a class of the wrong type, is wrapped in CacheConfigParsingException
				// naming the class.
				GroupCommunication gc = (GroupCommunication)
					Class.forName(gcfgClassName).newInstance();
				cattr_.gconfig = gc.getDefaultConfiguration();
			}
            catch (Exception e) {
	            throw new CacheConfigParsingException(gcfgClassName, e);
            }
         } else if (prov.getNodeName().equals(ISDISTRIBUTED)){
         	cattr_.setDistribute(Boolean.valueOf(getNodeTextValue(prov)));
         } else if (prov.getNodeName().equals(TRANSPORT)){
            cattr_.setTransport(CacheAttributes.parseTransportInt(getNodeTextValue(prov)));
         } else if (prov.getNodeName().equals(USESSL)){
         	String ssl = getNodeTextValue(prov);
         	cattr_.setEnableSSL(Boolean.valueOf(ssl));
         	// After setEnableSSL, this copies back whatever the group configuration reports,
         	// rather than the parsed text.
         	cattr_.isSSLEnabled = cattr_.getGroupConfig().isSSLEnabled();
         } else if (prov.getNodeName().equals(KEYSTORE) && 
         			cattr_.getGroupConfig().isSSLEnabled()){
         	// This branch is only taken when SSL is already enabled, so useSSL must appear before
         	// keyStore; otherwise the key store element matches no branch and is ignored. The same
         	// holds for sslConfigFile.
         	String ksloc = getNodeTextValue(prov);
         	File f = new File(ksloc);
         	if (!f.isAbsolute())
         		ksloc = getAbsoluteParent(configFile_)+File.separator+ksloc;
         	cattr_.setKeyStore(ksloc);
            
         }else if (prov.getNodeName().equals(SSLCONFIGFILE) && 
         			cattr_.getGroupConfig().isSSLEnabled()){
         	String ssloc = getNodeTextValue(prov);
         	File f = new File(ssloc);
         	if (!f.isAbsolute())
         		ssloc = getAbsoluteParent(configFile_)+File.separator+ssloc;
         	cattr_.setSSLConfigFile(ssloc);
         	// The resolved path is stored both through the setter and in the sslConfigFilePath
         	// field.
         	cattr_.sslConfigFilePath = ssloc;
         }else if (prov.getNodeName().equals(LOCALADDRESS)){
            String la = getNodeTextValue(prov);         
         	cattr_.setLocalAddress(la);
            
         } 
	else if (prov.getNodeName().equals(COORDINATOR) || prov.getNodeName().equals(DISCOVERER)){
	    // The attributes read are ip, discovery-port, original, order (held in port), useSSL and
	    // networkId. Without discovery-port the element is skipped. networkId defaults to 1, and
	    // original and useSSL are false when absent because Boolean.valueOf(null) is false.
	    HashMap hm = getNodeAttributes(prov);
	    String ipAddrStr = (String)hm.get(IP_ADDRESS);
	    String permdPort = (String)hm.get(DISCOVERYPORT);
	    String originalStr = (String)hm.get(ORIGINAL);
	    String port = (String)hm.get(PRIORITY_INDEX);
	    String secVal = (String)hm.get(USESSL);
	    String netIdStr = (String)hm.get(NETWORKID);
	    boolean secEnabled;
	    int networkId = 1;
	    secEnabled = Boolean.valueOf(secVal);
	    if (netIdStr!=null)
		networkId = Integer.parseInt(netIdStr);
	    boolean original=false;
	    if(originalStr!=null)
		original=Boolean.valueOf(originalStr).booleanValue();
	    if (permdPort != null) {
		InetAddress addr = null;
		try {
		    // The host is the ip attribute if given, else the localAddress set by an earlier
		    // element, else the local host. A host that cannot be resolved drops this entry
		    // without error, but a non-numeric port, order or networkId throws
		    // NumberFormatException.
		    if (ipAddrStr == null) {
			if (cattr_.getLocalAddress() != null) {
			    addr = InetAddress.getByName(cattr_.getLocalAddress());
			} else {
			    addr = InetAddress.getLocalHost();
			}
		    } else {
			addr = InetAddress.getByName(ipAddrStr);
		    }
		    int ord = 0;
		    if (port != null ) {
			ord = Integer.parseInt(port);
		    }
		    cattr_.getGroupConfig().addCacheAddr(addr, Integer.parseInt(permdPort), false, original, ord, secEnabled, networkId);
		} catch (UnknownHostException e) {
		    // dont add the address
		}
		
	    }
         } else if (prov.getNodeName().equals(LISTENER)){
            // Same attribute handling as for coordinators, except there is no order or original. A
            // missing ip passes a null address to addListener instead of looking one up.
            HashMap hm = getNodeAttributes(prov);
            String ipAddrStr = (String)hm.get(IP_ADDRESS);
            String permdPort = (String)hm.get(DISCOVERYPORT);
            String val = (String)hm.get(USESSL);
            String netIdStr = (String)hm.get(NETWORKID);
            boolean secEnabled;
            int networkId = 1;
            secEnabled = Boolean.valueOf(val).booleanValue();
            if (netIdStr!=null)
               networkId = Integer.parseInt(netIdStr);
            if(permdPort!=null){
               InetAddress addr =null;
               try {

                  if(ipAddrStr!=null)
                     addr = InetAddress.getByName(ipAddrStr);
                  
                  cattr_.getGroupConfig().addListener(addr,Integer.parseInt(permdPort), secEnabled, networkId);
               } catch (UnknownHostException e) {
                  // dont add the address
               }
            }
         } else if(prov.getNodeName().equals(ELECTION)){
         	parseElectionNode(prov);
         } else if (prov.getNodeName().equals(PORT)){
	    // Either bound may be given alone; a missing one leaves the existing value unchanged.
	    HashMap hm = getNodeAttributes(prov);
	    String nv = (String)hm.get(LOWER);
	    String xv = (String)hm.get(UPPER);
	    if(nv!=null)
		cattr_.setLowerPortBoundry(Integer.parseInt(nv));
	    if(xv!=null)
		cattr_.setUpperPortBoundry(Integer.parseInt(xv));
	} 
      }
   }
       
   /**
    * Writes each election setting into cattr_.gconfig as it stands when the election element is
    * reached. The multicastAddress child carries ip and port attributes, and each is applied only
    * when present.
    */
   private void parseElectionNode(Node elec){
   	 for (Node p = elec.getFirstChild(); p!=null;
           p = p.getNextSibling()) {
           if (p.getNodeName().equals(
        			MULTICAST)){
              cattr_.gconfig.setMulticast(Boolean.valueOf(getNodeTextValue(p)));
           } else if ( p.getNodeName().equals(UPDATE_INTERVAL)){	 
              cattr_.gconfig.setMulticastInterval(Integer.parseInt(getNodeTextValue(p)));
			} else if (p.getNodeName().equals(RESOLUTION_INTERVAL)) {
				cattr_.gconfig.setResolutionInterval(Long.parseLong(getNodeTextValue(p)));
           } else if (p.getNodeName().equals(MULTICAST_ADDR)) {
              HashMap hm = getNodeAttributes(p);
              String ip = (String)hm.get(IP_ADDRESS);
              String port = (String)hm.get(PORT);
              if (ip != null )
                  cattr_.gconfig.setMulticastAddress(ip);   
              if (port != null )
                  cattr_.gconfig.setMulticastPort(Integer.parseInt(port));
           } else if (p.getNodeName().equals(MULTICAST_TTL)) {
	      cattr_.gconfig.setMulticastTTL(Integer.parseInt(getNodeTextValue(p)));
           } else if (p.getNodeName().equals(PRIORITYORDER)) {
	       cattr_.gconfig.enablePriorityOrder(Boolean.valueOf(getNodeTextValue(p)));
           } 
        }
   }

   /**
    * Collects the region children of one cache element; other child tags are ignored.
    */
   private void parseCacheNode(Node cache) 
      throws CacheConfigParsingException, InvalidArgumentException {

      // Tags other than region are ignored by not parsing them.

      // Cache region declarations in a vector until
      // necessary space is known.
      Vector declareVec = new Vector(1);

      for (Node region = cache.getFirstChild(); region != null;
           region = region.getNextSibling()) {
         if (region.getNodeName().equals(REGION)) {
            declareVec.addElement(parseRegionNode(region));
         }
      }

      // Now copy the contents of declareVec into the regionDeclarations_
      // array.
      if (declareVec.size() > 0) {
         // Regions from earlier cache elements or documents are placed first. For example, two
         // regions already held plus three new ones give an array of five, with the old two at
         // indexes 0 and 1. A cache element with no regions leaves the array untouched.
         if (regionDeclarations_ != null)
            declareVec.addAll(0, Arrays.asList(regionDeclarations_));
         regionDeclarations_ = new RegionDeclaration[declareVec.size()];
         declareVec.toArray(regionDeclarations_);
      }
   }
   /**
    * Builds one declaration from the name attribute and its children, recursing so that regions
    * can nest regions, groups and cached objects. A missing name attribute passes null to setName,
    * and a repeated attributes child replaces the earlier one.
    */
   private RegionDeclaration parseRegionNode(Node n) 
      throws CacheConfigParsingException, InvalidArgumentException {

      RegionDeclaration regionDecl = new RegionDeclaration();
      HashMap hm = getNodeAttributes(n);

      String name = (String)hm.get(NAME);

      regionDecl.setName(name);

      for (Node region = n.getFirstChild(); region != null;
           region = region.getNextSibling()) {
         String nodeName = region.getNodeName();
         if (nodeName.equals(ATTRIBUTES)) {
            regionDecl.setAttributes(parseAttributesNode(region));
         } else if (nodeName.equals(REGION)) {
            regionDecl.addRegionDeclaration(parseRegionNode(region));
         } else if (nodeName.equals(GROUP)) {
            regionDecl.addGroupDeclaration(parseGroupNode(region));
         } else if (nodeName.equals(CACHED_OBJECT)) {
            regionDecl.addObjectDeclaration(parseCachedObjectNode(region));
         }
      }
      return regionDecl;
   }

   /**
    * Works like parseRegionNode, but a group holds only attributes, groups and cached objects;
    * nested region elements are ignored.
    */
   private GroupDeclaration parseGroupNode(Node n) 
      throws CacheConfigParsingException, InvalidArgumentException {

      GroupDeclaration groupDecl = new GroupDeclaration();
      HashMap hm = getNodeAttributes(n);

      String name = (String)hm.get(NAME);

      groupDecl.setName(name);

      for (Node group = n.getFirstChild(); group != null;
           group = group.getNextSibling()) {
         String nodeName = group.getNodeName();
         if (nodeName.equals(ATTRIBUTES)) {
            groupDecl.setAttributes(parseAttributesNode(group));
         } else if (nodeName.equals(GROUP)) {
            groupDecl.addGroupDeclaration(parseGroupNode(group));
         } else if (nodeName.equals(CACHED_OBJECT)) {
            groupDecl.addObjectDeclaration(parseCachedObjectNode(group));
        }
      }
      return groupDecl;
   }


   /**
    * The name comes from a name child that wraps either string-name or object-name, so an object's
    * name can be a plain string or a constructed object.
    */
   private ObjectDeclaration parseCachedObjectNode(Node n) 
      throws CacheConfigParsingException, InvalidArgumentException {

      ObjectDeclaration objDecl = new ObjectDeclaration();

      for (Node group = n.getFirstChild(); group != null;
           group = group.getNextSibling()) {
         String nodeName = group.getNodeName();
         if (nodeName.equals(NAME) ) {
            objDecl.setName(parseObjectNameNode(group));
         } else if (nodeName.equals(ATTRIBUTES)) {
            objDecl.setAttributes(parseAttributesNode(group));
         } else if (nodeName.equals(OBJECT)) {
            objDecl.setObject(parseObjectNode(group));
         }
      }
      return objDecl;
   }

   /**
    * Takes the key and value children of a user-defined element. If either appears twice the last
    * one wins, and a missing one stays null when passed to setUserAttribute.
    */
   private void setUserDefined(Attributes attributes, Node n) 
      throws CacheConfigParsingException, InvalidArgumentException {
     String key = null;
     String value = null;
     for (Node parm = n.getFirstChild(); parm != null;
          parm = parm.getNextSibling()) {
       String nodeName = parm.getNodeName(); 
       if (nodeName.equals(KEY)) {
         key = getNodeTextValue(parm);
       }
       else if (nodeName.equals(VALUE)) {
         value = getNodeTextValue(parm);
       }
     }
     attributes.setUserAttribute(key, value);
   }

   /**
    * Get a table of attributes for this node and then put them into
    * a HashMap for easy lookup.
    */
   private HashMap getNodeAttributes(Node n) {

      // Non-element nodes such as text return null attributes, which yields an empty map.
      HashMap hm = new HashMap();
      NamedNodeMap m = n.getAttributes();

      if (m != null) {
         int l = m.getLength();

         for (int i=0; i<l; i++) {
            Attr a = (Attr)m.item(i);
            hm.put(a.getNodeName(), a.getNodeValue());
         }
      }

      return hm;
   }

   /**
    * Return the text of a node as a string. The value of
    * a node is actually the first child node's value.
    */
   private String getNodeTextValue(Node n) {
      // Reads only the first child, so the element must start with its text; an empty element
      // throws NullPointerException because it has no child.
      return n.getFirstChild().getNodeValue().trim();
   }


   /**
    * Applies one child of an attributes element; unknown names and unknown flag words are ignored.
    */
   private void setAttributes(Attributes attributes, Node n) 
      throws CacheConfigParsingException, InvalidArgumentException {

      String nodeName = n.getNodeName();

      if (nodeName.equals(TIME_TO_LIVE)) {
         attributes.setTimeToLive(Integer.parseInt(getNodeTextValue(n)));
      } else if (nodeName.equals(DEFAULT_TTL)) {
	attributes.setDefaultTimeToLive(Integer.parseInt(getNodeTextValue(n)));
      } else if (nodeName.equals(IDLE_TIME)) {
         attributes.setIdleTime(Integer.parseInt(getNodeTextValue(n)));
      } else if (nodeName.equals(VERSION)) {
         attributes.setVersion(Integer.parseInt(getNodeTextValue(n)));
      } else if (nodeName.equals(MAXCOUNT)){
	 attributes.setMaxCount(Integer.parseInt(getNodeTextValue(n)));
      } else if (nodeName.equals(PRIORITY)){
	 attributes.setPriority(Integer.parseInt(getNodeTextValue(n)));
      } else if (nodeName.equals(SIZE)) {
	 attributes.setSize(Integer.parseInt(getNodeTextValue(n)));
      } else if (nodeName.equals(FLAGS)) {
	 // Each flag element ORs one bit into the existing flags, so repeated flag elements add up.
	 // For example, distribute followed by spool gives 1 | 8 = 9. Flag words are matched ignoring
	 // case.
	 String flagStr = getNodeTextValue(n);
	 if (flagStr.equalsIgnoreCase(DISTRIBUTE))
	     attributes.setFlags(attributes.getFlags() | 1L);
	 else if (flagStr.equalsIgnoreCase(REPLY))
	     attributes.setFlags(attributes.getFlags() | 2L);
	 else if (flagStr.equalsIgnoreCase(SYNCHRONIZE))
	     attributes.setFlags(attributes.getFlags() | 4L);
	 else if (flagStr.equalsIgnoreCase(SPOOL))
	     attributes.setFlags(attributes.getFlags() | 8L);
	 else if (flagStr.equalsIgnoreCase(GROUP_TTL_DESTROY))
	     attributes.setFlags(attributes.getFlags() | 0x10L);
	 else if (flagStr.equalsIgnoreCase(ORIGINAL))
		 attributes.setFlags(attributes.getFlags() | 0x20L);
	 else if (flagStr.equalsIgnoreCase(SYNCHRONIZE_DEFAULT))
	     attributes.setFlags(attributes.getFlags() | 0x40L);
	 else if (flagStr.equalsIgnoreCase(ALLOWNULL))
	     attributes.setFlags(attributes.getFlags() | 0x200L);
	 else if (flagStr.equalsIgnoreCase(MEASURE))
	     attributes.setFlags(attributes.getFlags() | 0x400L);
	 else if (flagStr.equalsIgnoreCase(TIMEINV_LOCALONLY))
		 attributes.setFlags(attributes.getFlags() | 0x800L);
      } else if (nodeName.equals(CACHE_LOADER)) {
	 // The loader and the capacity policy are built by parseObjectNode and then cast, so a class
	 // of the wrong type throws ClassCastException.
	 attributes.setLoader((CacheLoader)parseObjectNode(n));
      } else if (nodeName.equals(CAPACITYPOLICY)) {
	 attributes.setCapacityPolicy((CapacityPolicy) parseObjectNode(n));
      } else if (nodeName.equals(USERDEFINED)) {
     	  setUserDefined(attributes, n);
      } else if (nodeName.equals(CACHE_EVENT_LISTENER)) {
     	  // handle-event must be object-invalidated (type 0) or object-updated (type 1), ignoring
     	  // case. Any other or missing value leaves the type at -1, and no listener object is
     	  // created. The default attribute marks the listener as the default one.
     	  CacheEventListener cel = null;
     	  int eventType = -1;
      	  boolean isDefault = false;
     	  
     	  HashMap hm = getNodeAttributes(n);
          String attr_eventType = (String)hm.get(HANDLE_EVENT);
          String attr_isDefault = (String) hm.get(DEFAULT);
          
          if (attr_eventType !=null) {
        	if (attr_eventType.equalsIgnoreCase(OBJECT_INVALIDATED)) {
        		eventType = 0;  	
        	}
        	else if (attr_eventType.equalsIgnoreCase(OBJECT_UPDATED)) {
        		eventType = 1;  
        	}
          }
          
          if (attr_isDefault != null) {
        	  isDefault = Boolean.valueOf(attr_isDefault);
          }
          
          if (eventType != -1) {
             attributes.setCacheEventListener(eventType,(CacheEventListener)parseObjectNode(n),isDefault);		
          }   
      }
   }

   /**
    * Returns the name attribute and the trimmed text of a parameter element as a two-element
    * array; a missing name leaves index 0 null.
    */
   private String[] parseNameValuePairNode(Node n) {
      String []s = new String[2];

      // The name is the value of the "name" attribute
      HashMap hm = getNodeAttributes(n);
      s[0] = (String)hm.get(NAME);

      // The value is the next node
      s[1] = getNodeTextValue(n);

      return s;
   }

   /**
    * Returns the value of the first string-name or object-name child found; if neither exists the
    * parse fails with the element's name.
    */
   private Object parseObjectNameNode(Node n) 
      throws CacheConfigParsingException {
      for (Node c = n.getFirstChild(); c != null;
           c = c.getNextSibling()) {
         if (c.getNodeName().equals(STRING_NAME)) {
            return getNodeTextValue(c);
         } else if (c.getNodeName().equals(OBJECT_NAME)) {
            return parseObjectNode(c);
         } 
      }
      throw new CacheConfigParsingException(n.getNodeName());
   }

   /**
    * Builds an object from a classname child and parameter children. Parameters are collected into
    * Properties, where a repeated name keeps the last value. The class is loaded with
    * Class.forName and created through its no-argument constructor.
    */
   private Object parseObjectNode(Node n) 
      throws CacheConfigParsingException {

      String className = null;
      Properties props = new Properties();

      for (Node c = n.getFirstChild(); c != null;
           c = c.getNextSibling()) {
         if (c.getNodeName().equals(CLASSNAME)) {
            className = getNodeTextValue(c);
         } else if (c.getNodeName().equals(PARAMETER)) {
            String []s = parseNameValuePairNode(c);
            // Properties is a Hashtable, so a parameter without a name attribute throws
            // NullPointerException here, outside the try block below.
            props.put(s[0], s[1]);
         } 
      }

      if (className != null) {
         try {
            Class cls = Class.forName(className);
            Object inst = cls.newInstance();

            // Check whether this instance is a Declarable
            // If so, run the init method
            if (inst instanceof Declarable) {
              // Calling forName through the null Class variable is a static call, so it resolves
              // java.util.Properties without dereferencing cls2. The instance's public
              // init(Properties) then receives the collected parameters.
              Class cls2 = (Class) null;
               Method m = cls.getMethod(INIT_METHOD, 
                                        new Class[] {cls2.forName("java.util.Properties")});
               m.invoke(inst, new Object [] {props});
            }

            return inst;
         } catch (Exception e) {
            // Failures in loading, construction, the init lookup or the init call itself all
            // surface as CacheConfigParsingException naming the element.
            throw new CacheConfigParsingException(n.getNodeName(), e);
         }
      } else {
         // A missing classname child is also reported as a parse failure.
         throw new CacheConfigParsingException("Class not found: " + n.getNodeName());
      }
   }

   /**
    * Every child goes through setAttributes, including whitespace text nodes, which match no name
    * and are skipped.
    */
   private Attributes parseAttributesNode(Node n) 
      throws CacheConfigParsingException, InvalidArgumentException {
      Attributes attributes = new Attributes();

      for (Node c = n.getFirstChild(); c != null;
           c = c.getNextSibling()) {
         setAttributes(attributes, c);
      }

      return attributes;
   }
   
   /**
    * Edits doc_ in place. Inside each communication element of a cache-configuration, it replaces
    * localAddress with the given one and replaces the coordinator and discoverer entries with one
    * discoverer element per address in the list. Preloaded documents are not touched.
    */
   private void updateDocument(CacheAttributes attributes) 
      throws CacheConfigParsingException {
   	
	XMLElement e;
		
   	for (Node prev = doc_.getFirstChild(); prev != null;
           prev = prev.getNextSibling()) {
           
        
        if (prev.getNodeName().equals(CACHE_CONFIGURATION)) {
        	for (Node prevConfig = prev.getFirstChild(); prevConfig != null;
           		 prevConfig = prevConfig.getNextSibling()) {
           		 
           	  if (prevConfig.getNodeName().equals(COMMUNICATION)) {  
	  	   		// Remove all addresses so that new ones can be replaced...
		   	    for (Node p = prevConfig.getFirstChild(); p!=null;
           			p = p.getNextSibling()) {
           			if (p.getNodeName().equals(LOCALADDRESS)) {
		   				// A removed node is detached and has no next sibling, so the walk
		   				// continues from the first child of the communication element instead.
		   				prevConfig.removeChild(p);
		   				p = prevConfig.getFirstChild();	
        	   		}
        		}  
        		// No localAddress element is written when the attributes have none.
        		String la = attributes.getLocalAddress();
        		if (la!=null){
        			e = (XMLElement)doc_.createElement(LOCALADDRESS);
					e.addText(la);
					prevConfig.appendChild(e);
        		}
        		for (Node p = prevConfig.getFirstChild(); p!=null;
           			p = p.getNextSibling()) {
           			if (p.getNodeName().equals(COORDINATOR) ||p.getNodeName().equals(DISCOVERER)) {
		   				prevConfig.removeChild(p);
		   				p = prevConfig.getFirstChild();	
        	   		}
        		}
	   			Vector addrs = attributes.getAddrList();
	   			if (addrs != null && addrs.size() > 0) {
	   				for (int i=0; i<addrs.size();i++) {
	   					NetworkAddress na =(NetworkAddress) addrs.elementAt(i);
	   					String ipaddrS =  na.getFullyQualifiedHostName();
	   					int pt = na.getPort();
	   					boolean original = na.isOriginal();
	   					
	   						// Every address is written as a discoverer, even one that was read as
	   						// a coordinator. For an original address the ip attribute is left out,
	   						// so on the next parse it resolves to localAddress or the local host.
	   						// The discovery-port and original attributes are always written.
	   						e = (XMLElement)doc_.createElement(DISCOVERER);
	   						if (!original)
			   					e.setAttribute(IP_ADDRESS,ipaddrS);
		   					e.setAttribute(DISCOVERYPORT,String.valueOf(pt));
							e.setAttribute(ORIGINAL,String.valueOf(original));
							prevConfig.appendChild(e);
	   				}
	   			}
           	  }
        	}
      	}
   	}		
	
   }

   /**
    * Null if no cache-configuration element was parsed.
    */
   public CacheAttributes getCacheAttributes() {
      return cattr_;
   }

   /**
    * Declare the region declarations from the configuration file.
    */
   public void defineDeclarable(boolean reload) throws CacheException{
	  // Declares each top-level region in the order it was parsed; a null array means there is
	  // nothing to declare.
	  if(regionDeclarations_ != null) {
         for (int i=0; i<regionDeclarations_.length; i++) {
            regionDeclarations_[i].declare(null, reload);
         }
      }
   }
   
   /**
    * Declare the region declarations from the configuration file.
    * By default reload is not allowed
    */
   public void defineDeclarable() throws CacheException {
        defineDeclarable (false);
   }

  /**
  *  updateXMLFile
  *  Write the document to a temporary file, reformat it into the
  *  configuration file and delete the temporary file.
  **/
   
  public void updateFile(CacheAttributes ca) throws CacheConfigParsingException{
  		// The document is updated first so that the printed copy contains the new addresses. It is
  		// printed to the .tmp file, which is then reformatted into the configuration file itself
  		// and deleted. An IOException is wrapped in CacheConfigParsingException.
  		updateDocument(ca);
  		
  		FileOutputStream out = null;
  		BufferedOutputStream bufout = null;
  		try {
	  		File tmpfile = new File(configFile_+TMP);
	  		out = new FileOutputStream(tmpfile);
	  		bufout = new BufferedOutputStream(out);
	  		doc_.print(bufout);
	   		bufout.flush();
	   		bufout.close();
	   		out.close();
	   		bufout = null;
	   		out = null;
  
	   		outputFormatedFile(tmpfile);
	   		tmpfile.delete();
	   		
	   	} catch(IOException ioe) {
	   		throw new CacheConfigParsingException("Unable to update configuration file",ioe);
	   	}
   }
   
   /**
    * Reformats the XML one byte at a time. It drops carriage returns and any tabs or spaces that
    * follow a newline, puts a newline after every '>', and indents each line by three spaces per
    * nesting level through indent. level starts at -1 so that the root element sits at level 0.
    */
   private void outputFormatedFile(File in) throws IOException {
   	
   	FileInputStream fis = null;
   	FileOutputStream fos = null;
   	final byte NEWLINE = '\n';
	// This local TAB is the tab byte and hides the class constant only inside this method; indent
	// and bufferFull still use the class TAB of 3.
	final byte TAB= '\t';
	final byte SPACE= ' ';	
	final byte CR = '\015';	
	final byte LT = '<';
	final byte GT = '>';
	final byte SLASH='/';
	
   	int b = 0;
   	int last=0;
   	int level=-1;
   	boolean realValue = false;
   	boolean newLine = false;
   	byte [] buff = new byte[IO_BUFFER_SIZE];
   	
   	try {
   		fis = new FileInputStream(in);
   		fos = new FileOutputStream(configFile_);
   		
   		
   		// Each pass of the outer loop fills buff until bufferFull reports it nearly full or the
   		// input ends, and then writes that chunk.
   		while (b != -1) {
   			int buffCount = 0;
   			while (!bufferFull(buffCount, level) ) {
   				last = b;	
   				b = fis.read();
   				// At '<' one extra byte is read to tell a closing tag from an opening one, and
   				// both bytes are written together.
   				if ( (char) b == LT) {
   					last = b;
   					b = fis.read();
   					if ( (byte) b == SLASH) {
   						level--;
   						// For a closing tag that follows straight after another tag, buffCount is
   						// moved back by 3. This takes back one indent step (TAB spaces) already
   						// written after the previous '>', so the closing tag lines up with its
   						// opening tag. Spaces already written out with the previous chunk stay.
   						if ( realValue== false && buffCount >= 3) 
   							buffCount -=3;
   					}
   					else
   						level++;
   				    // Text was written since the last tag, so this tag starts on a new indented
   				    // line; at level 2, for example, that is a newline and six spaces.
   				    if (realValue) {
   						buff[buffCount++]=NEWLINE; 
   						realValue = false;
   						buffCount += indent(level,buff,buffCount);	
  			 		}
   					buff[buffCount++]=(byte) last;
   					buff[buffCount++]=(byte) b;
   					newLine = false;	   			
   				} else if ( (char) b == GT) {
   					// A '/>' closes an empty element, so the level that rose at its '<' falls
   					// again here.
   					if (last == SLASH)
   						level--;
   					buff[buffCount++]=(byte) b;
   					buff[buffCount++]=NEWLINE;
   					buffCount += indent(level,buff,buffCount);
   					realValue = false;
   					newLine = true;	
   				} else {
   					if (b == -1)
   						break;
   					// After a newline, tabs and spaces are dropped until other text appears, so
   					// the source indentation does not stack on top of the added indentation.
   					if ( (char) b == NEWLINE)
			   			newLine=true;
   					else if ( (char) b == CR || (newLine  && ( (char)b == TAB || (char)b == SPACE )) ) {
   							// Do nothing,just eat up CR and Tabs
   					}
   					else {	   				
			   				buff[buffCount++]=(byte) b;
			   				newLine=false;
			   				// realValue marks text content, which decides whether the next tag
			   				// needs its own line.
			   				realValue=true;
		   			}
   				}   				
   			}
   			fos.write(buff,0,buffCount);   			   		
   		}
   		fos.close();
   		fis.close();
   		fos=null;
   		fis=null;
   			
   	} finally {
   		if (fos!=null)  
   			fos.close();
   		if (fis!=null)
   			fis.close();
   	}
   	
   	
   }
   
   // Writes the indentation spaces for the level and returns their count
   private int indent(int level, byte[] buff, int count) {
	// Writes TAB (3) spaces per level, starting at count; a negative level writes none. For level
	// 2 it writes six spaces and returns 6.
	int level2Len = TAB*level;
	if (level2Len < 0)
		level2Len = 0;
	for (int i=count; i< count+level2Len; i++)
			buff[i] = ' ';
	
	return level2Len;
}

	
	// Buffer Full if <5 chars left
	private boolean bufferFull(int count, int level) {
	
		// Reports full when TAB times count, plus level, plus 5 reaches IO_BUFFER_SIZE. With level
		// 1, count 2728 gives 8184 + 1 + 5 = 8190, which is not full, while count 2729 gives 8187
		// + 1 + 5 = 8193, which is full.
		final int BOUNDARY = 5;
		int level2Len = TAB*count;
		if (level2Len < 0)
			level2Len = 0;
		if (((level2Len +level) + BOUNDARY)  >= IO_BUFFER_SIZE)
			return true;	
		return false;
	}
   	
   

   public String toString() {
      // Prints the cache attributes on their own line, then each top-level region declaration with
      // no separator.
      StringBuffer str = new StringBuffer ("");
      if (cattr_ != null) {
         str.append(cattr_.toString());
         str.append("\n");
      }
      if(regionDeclarations_ != null) {
         for (int i=0; i<regionDeclarations_.length; i++) {
            str.append(regionDeclarations_[i].toString());
         }
      }
      return str.toString();
   }

   /** some test stuff */
   public static void main (String args[]) {
      try {

         // Takes the configuration file path as the first argument and prints the parsed result,
         // then opens the cache, calls CacheInternal.dump with null and closes the cache.
         Configurator ic = new Configurator(args[0]);
         CacheAttributes ca = ic.getCacheAttributes();
         System.out.println(ca);
         System.out.println("");
         System.out.println(ic);

         Cache.open();
	 oracle.ias.cache.CacheInternal.dump(null);
         Cache.close();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }
}
