package oracle.ias.cache.group;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.CacheInternal;
import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * <b>GrpCommunication</b> is the group communication entry point. It loads the
 * localized exception messages, creates the transport and hands out the channel
 * connected to the "Cache" group.
 *
 */
public class GrpCommunication implements GroupCommunication
{
    static String EXP_GRP_INTERNAL;
    static String EXP_GRP_INVALIDADDR;
    static String EXP_GRP_BASE;
    static String EXP_GRP_INVALIDCHANNEL;
    static String EXP_GRP_VIEWINFOEMPTY;
    static String EXP_GRP_VIEWNULL;
    static String EXP_GRP_NOLOCALHOST;
    static String EXP_GRP_PORTINUSE;
    static String EXP_GRP_SOCKETINITFAIL;
    static String EXP_GRP_INVALIDPAR;
    static String EXP_GRP_NULLPOINTER;
    static String EXP_GRP_REPLYISNULL;
    static String EXP_GRP_NOCONNECTION;
    static String EXP_GRP_NOGROUPINFO;
    static String EXP_GRP_NOTINITIALIZED;
    static String EXP_GRP_WRONG_MODE;
    static String EXP_GRP_INVALID_STREAM;
    static String EXP_GRP_INVALID_HTTP;
    static String EXP_GRP_CON_TERMINATED;
    static String EXP_GRP_SSL_PROVIDER_INSTANTIATION;
    static String EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND; 
    static String EXP_GRP_SSL_PROVIDER_CLASSCAST;
    static String EXP_GRP_SSL_CONFIG;
    static String EXP_GRP_SSL_SSOCKET;
    static String EXP_GRP_SSL_SOCKET;
    
    /**
     * A system property which indicates whether or not logging is enabled
     * for the Group Communication.
     */
    public static final String LOGGING = "oracle.ias.cache.group.logging";


    /**
     * A system property which can be used to set the level at which
     * logging is performed for the Group Communication.
     */
    public static final String LOG_LEVEL = "oracle.ias.cache.group.loglevel";


    //
    // The name of the logger associated with the Group Communication.
    //
    static final String LOGGER_NAME = "oracle.ias.cache.group.GrpCommunication";
    
    //
    // Configuration for current Group Communication and its transport.
    //
    private GroupConfig config_;
    
    //
    // A flag which indicates whether the group is ready or not,
    // It will be set true, once it is initialized correctly.
    private boolean ready = false;
    
    //
    // The string attached before every system log.
    //
    private String logId = null;
    
    //
    // The Channel instance which communicates with this Group.
    //
    private GrpChannel channel_;
    
    //
    // The transport layer on where the messge between members travels through.
    //
    private Transport trans_;
    
    //
    // The logger for this Group Communication.
    //
    private Logger logger_;
    
    public GrpCommunication()
    { 
	logger_ = Logger.getLogger(LOGGER_NAME);
    }
  
    /**
     * Creates the Transport and joins the group; returns the existing channel 
     * if already initialized.
     * @param ugid The unique id of the group entity defined by the application.
     * @param config The client configuration for the group.
     * @param receivingQueue The receiving queues for the group.
     * @param context The receiveing queue's context for the group.
     */
    public Channel init(boolean ugid,
                        GroupConfig config,
                        MessageQueue receivingQueue, 
                        Object context) throws GroupException
    { 
        // A second init returns the first channel and ignores the new config, queue and context.
        if( ready == true ) return (Channel)channel_;

        config_ = config;
        try
        {
	    //
	    // Initialize the exception locale.
	    //
	    ResourceBundle exceptionBundle =CacheInternal.initExceptionLocale();
	    // If the bundle is missing, the message strings stay null and exception texts start with
	    // "null", but startup continues.
	    if (exceptionBundle == null)
	    {
	        logger_.log(Level.SEVERE, "Can't read exception locale.");       
	    }
	    else
	    {
	        EXP_GRP_INTERNAL = exceptionBundle.getString("EXP_GRP_INTERNAL");
	        EXP_GRP_INVALIDADDR = exceptionBundle.getString("EXP_GRP_INVALIDADDR");
	        EXP_GRP_BASE = exceptionBundle.getString("EXP_GRP_BASE");
	        EXP_GRP_INVALIDCHANNEL = exceptionBundle.getString("EXP_GRP_INVALIDCHANNEL");
	        EXP_GRP_VIEWINFOEMPTY = exceptionBundle.getString("EXP_GRP_VIEWINFOEMPTY");
	        EXP_GRP_VIEWNULL = exceptionBundle.getString("EXP_GRP_VIEWNULL");
	        EXP_GRP_NOLOCALHOST = exceptionBundle.getString("EXP_GRP_NOLOCALHOST");
	        EXP_GRP_PORTINUSE = exceptionBundle.getString("EXP_GRP_PORTINUSE");
	        EXP_GRP_SOCKETINITFAIL = exceptionBundle.getString("EXP_GRP_SOCKETINITFAIL");
	        EXP_GRP_INVALIDPAR = exceptionBundle.getString("EXP_GRP_INVALIDPAR");
	        EXP_GRP_NULLPOINTER = exceptionBundle.getString("EXP_GRP_NULLPOINTER");
	        EXP_GRP_REPLYISNULL = exceptionBundle.getString("EXP_GRP_REPLYISNULL");
	        EXP_GRP_NOCONNECTION = exceptionBundle.getString("EXP_GRP_NOCONNECTION");
	        EXP_GRP_NOGROUPINFO = exceptionBundle.getString("EXP_GRP_NOGROUPINFO");
	        EXP_GRP_NOTINITIALIZED = exceptionBundle.getString("EXP_GRP_NOTINITIALIZED");
	        EXP_GRP_WRONG_MODE = exceptionBundle.getString("EXP_GRP_WRONG_MODE");
	        EXP_GRP_INVALID_STREAM = exceptionBundle.getString("EXP_GRP_INVALID_STREAM");
	        EXP_GRP_INVALID_HTTP = exceptionBundle.getString("EXP_GRP_INVALID_HTTP");
	        EXP_GRP_CON_TERMINATED = exceptionBundle.getString("EXP_GRP_CON_TERMINATED");
	        EXP_GRP_SSL_PROVIDER_INSTANTIATION = 
	          exceptionBundle.getString("EXP_GRP_SSL_PROVIDER_INSTANTIATION");
	        EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND = 
	          exceptionBundle.getString("EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND");
	        EXP_GRP_SSL_PROVIDER_CLASSCAST = 
	          exceptionBundle.getString("EXP_GRP_SSL_PROVIDER_CLASSCAST");
	        EXP_GRP_SSL_CONFIG = exceptionBundle.getString("EXP_GRP_SSL_CONFIG");
	        EXP_GRP_SSL_SSOCKET = exceptionBundle.getString("EXP_GRP_SSL_SSOCKET");
                EXP_GRP_SSL_SOCKET = exceptionBundle.getString("EXP_GRP_SSL_SOCKET");
	    }

	    // ready is set only after the transport initializes, so a failed init leaves the object
	    // uninitialized and lets init be tried again.
	    trans_ = new Transport(this);
            trans_.init(ugid);
            ready = true;

            //
            // Initialize the Id string
            //
            logId = "[" + trans_.getLocalAddress().getPosition() + "] ";     
	}
	catch( GroupException grpEx )
	{
	    throw grpEx;
	}
        catch( Exception ex )
        {
            throw new GroupException( GrpCommunication.EXP_GRP_BASE + ex.toString()
                                      , ex);
        }
        channel_ = new GrpChannel(this, trans_);
 
        // The channel always joins the "Cache" group.
        channel_.connect("Cache"); 

        channel_.registerReceivingQueue(receivingQueue, context);

        if (logger_.isLoggable(Level.FINE))
        {
            logger_.log(Level.FINE, "GrpCommunication is initialized.");
        }
        
        return (Channel)channel_;
    }

    boolean isTerminated(){
    
    	// Before init there is no transport, and that state counts as terminated.
    	if(trans_ == null) return true;
    	
    	return trans_.getTerminated();
    }

    /** 
     * Called when this group is terminated.
     * Terminates the transport.
     */
    public void term()
    {
        if( ready == false ) return;

        // ready is cleared before the transport stops, so new sends are rejected while shutdown
        // runs.
        ready = false;
        trans_.term();

        // The channel and transport stay referenced, so term leaves channel_ unchanged and a later
        // init builds new ones.
        logId = null;
        if (logger_.isLoggable(Level.FINE))
        {
            logger_.log(Level.FINE, "GrpCommunication is terminated.");
        }
    }

    public boolean isReady()
    {
        return ready;
    }    

    /**
     * This method is called in order to obtain log trace of the Transport internal state.
     */
    public synchronized void dump()
    {
        logger_.log(Level.INFO, "<<< Begin Group Communication " +
                    "Internal Data Structure Dump >>>");                

        // Errors are caught too, so a failing dump still logs its end marker.
        try
        {
            //We use a global lock to protect this method.
            trans_.dump();
        }
        catch (Exception ex)
        {
            logger_.log(Level.INFO, "dump exception", ex);
        }
        catch (Error err)
        {
            logger_.log(Level.INFO, "dump error", err);
        }
        
        logger_.log(Level.INFO, "<<< End Group Communication " +
                    "Internal Data Structure Dump >>>");                
    } 
    
    public String getTempFilePath()
    {
        return getWorkingDir() + File.separator + getUniqFileName();
    }
    
    public String getUniqFileName()
    {
        // UID strings contain colons, which are not valid in file names on some systems, so they
        // are replaced with '_'.
        return new UID().toString().replace(':', '_');
    }
    
    public int getMode()
    {
        // This fails with NullPointerException if init has not stored a config yet.
        return config_.getMode();
    }
    
    public String getWorkingDir()
    {
        return config_.getWorkingDir();
    }

    public GroupConfig getGroupConfig()
    {
        return config_;
    }
  
    /**
     * Create an address based on the input parameters.
     * @param hostName The name of the remote peer.
     * @param portNumber The port number of the remote peer.
     * @param sslMode The SSL mode of the address.
     * @param isServer Whether the address is a server address.
     * @param position The position information required by GMP.
     * return Return the created address. 
     */
    public NetworkAddress createAddress(String hostName, 
                                        int portNumber,
                                        int sslMode,
                                        boolean isServer, 
                                        Serializable position) throws GroupException
    {
        InetAddress inet = null;
        try
        {
            // A host that cannot be resolved is reported as an invalid parameter.
            inet = InetAddress.getByName(hostName);
        }
        catch( UnknownHostException uhe )
        {
            throw new GroupException( GrpCommunication.EXP_GRP_INVALIDPAR, uhe );
        }
        return new Address(inet, portNumber, 
                           isServer, sslMode, position);
    }
    
    public GroupConfig getDefaultConfiguration()
    {
        return new GrpConfig();
    }
}
