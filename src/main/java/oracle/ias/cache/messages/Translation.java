/*
 * Holds the default English texts for the cache's error keys and is the base bundle of its family.
 * ResourceBundle.getBundle loads it under its class name, or loads a locale variant such as
 * Translation_de and chains this class as that variant's parent, so a key the variant lacks is
 * still found here. getString on a key returns its text, and an unknown key raises
 * MissingResourceException. Several texts end in a colon or trailing spaces and read correctly
 * only when the caller appends a name or further detail.
 */
package oracle.ias.cache.messages;

import java.util.ListResourceBundle;

/**
 * Messages of the cache.
 */
  public class Translation extends ListResourceBundle
  {

    /**
     * Rows are {key, message} pairs that ListResourceBundle reads into its lookup table on the
     * first lookup, so changes to this array after that do not reach an already loaded bundle.
     * Keys must be Strings and neither part may be null, or loading throws. Variant bundles must
     * reuse these keys exactly for their texts to replace these.
     */
    static final Object[][] contents =
      {
//Cache Externalize Exceptions
	{ "EXPLOAD", "An exception was caught in the Load Callback}"},
	{ "EXPVERIFY", "An exception was caught in the Verify Callback"},
	{ "EXPINTERNAL", "Internal error in the Cache"},
	{ "EXPDISKCACHE", "Error in the Disk Cache"},
	{ "EXPDISKLOCK", "Error locking the Disk Cache"},
	{ "EXPDISKMDFILE", "The meta data file for the Disk Cache is corrupted."},
	{ "EXPBADID", "Incorrect Object id"},
	{ "EXPBADHANDLE", "Invalid handle"},
	{ "EXPINVALID", "Invalid object"},
	{ "EXPNEGATIVE", "negative number"},
	{ "EXPNEGREFCNT", "negative reference count"},
	{ "EXPGRPLOOP", "A group can't belong to itself"},
	{ "EXPNOLOAD", "The loader object was not found."},
	{ "EXPCONWAIT", "Exception occurred waiting for a condition"},
	{ "EXPNOTIMPEVENT", "The event specified is not supported."},
	{ "EXPFULL", "The cache is full."},
	{ "EXPRFULL", "The region is full."},
	{ "EXPNA", "The cache is not available."},
	{ "EXPNCNA", "The named cache is not available."},
	{ "EXPDISKNA", "The disk cache is not available."},
	{ "EXPPRIV", "Caller must have ownership of the object before executing the method."},
	{ "EXPGUSE", "An inconsistency in the use of a group was detected."},
	{ "EXPINVALARG", "One of the arguments specified is not valid"},
	{ "EXPINVALGRP", "The group specified is not valid"},
	{ "EXPINVALHDL", "The handle being used is not valid."},
	{ "EXPINVALOBJ", "The object accessed is not valid."},
	{ "EXPLDCONFL", 
	"A conflict has occurred while loading such as trying to update an object while it is being loaded."},
	{ "EXPNETOFF", "The cache message system is offline"},
	{ "EXPNOTPOOL", "The object is not a pool"},
	{ "EXPPOOLEMPTY", "There are currently no objects available from the pool."},
	{ "EXPNORETROBJ", "The object cannot be retrieved"},
	{ "EXPNOIMPL", "This functionality is not implemented."},
	{ "EXPNULLOBJ", "The current object is null"},
	{ "EXPNULLOBJNAM", "The object name or group name is null."},
	{ "EXPOBJEXISTS", "An object already exists with the same name"},
	{ "EXPOBJNFOUND", "The following object was not found: "},
	{ "EXPOBJNOSYNC", "The object or group is not synchronized: "},
	{ "EXPNOREGION", "region not found"},
	{ "EXPNOGROUP", "group not found"},
	{ "EXPRESPFAIL", 
	"A failure has occurred during the requested operation at a remote cache."},
	{ "EXPCANTCREATE", " Can't create the object or file "},
	{ "EXPBASEEXCEPT", "The base exception is:"},
	{ "EXPEXCEPTIONIN", "An exception occurred in the method"},
	{ "EXPATTRSET", "The following object has already been defined:"},
	{ "EXPINVALUPDATE", "Update can not apply to DiskObject"},
	{ "EXPNOTOWNER", 
	"This object is sychronized, getOwnership must be called before executing this method on: "},
	{ "EXPSYNCDESTROYED", 
	"This synchronized object has been destroyed. This operation is no longer valid for: "},
	{ "EXPREDEFINELOCAL", 
	"This object already exists in the cache as a distributed disk object. It can't be redefined as a local object:"},
	{ "EXPREMCACHENFOUND", "The following remote cache was not found: "},
	{ "EXP_INVALID_SSLCONF", "Invaid SSL configuration, either keystore or storepass not found."},
	{ "EXP_GRP_INTERNAL", "Group communication internal error.  "},
	{ "EXP_GRP_INVALIDADDR", "Invalid destination address."},
	{ "EXP_GRP_BASE", "Group communication exception, base exception:  "},
	{ "EXP_GRP_INVALIDCHANNEL", "Invalid channel state"},
	{ "EXP_GRP_VIEWINFOEMPTY", "View information is empty."},
	{ "EXP_GRP_VIEWNULL", "View is null."},
	{ "EXP_GRP_NOLOCALHOST", "Can't get local host address."},
	{ "EXP_GRP_PORTINUSE", "Network port is in use."},
	{ "EXP_GRP_SOCKETINITFAIL", "Can't initialize the socket."},
	{ "EXP_GRP_INVALIDPAR", "Invalid parameter."},
	{ "EXP_GRP_NULLPOINTER", "Invalid null pointer."},
	{ "EXP_GRP_REPLYISNULL", "Empty reply information."},
	{ "EXP_GRP_NOCONNECTION", "No network connection to    "},
	{ "EXP_GRP_NOGROUPINFO", "Invalid view information."},
	{ "EXP_GRP_NOTINITIALIZED", "Group communication layer is terminated or not initialized properly."},
	{ "EXP_GRP_WRONG_MODE", "Transfering files is not supported in obj stream mode, switch to HTTP transfer mode and try again."},
	{ "EXP_GRP_INVALID_STREAM", "The InputStream is not valid. "},
	{ "EXP_GRP_INVALID_HTTP", "The http request is not valid."},
	{ "EXP_GRP_CON_TERMINATED", "The socket input stream is closed."},
	{ "EXP_GRP_SSL_PROVIDER_INSTANTIATION", " Unable to instantiate SSL provider: "},
	{ "EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND", " SSL Provider not found: "},
	{ "EXP_GRP_SSL_PROVIDER_CLASSCAST", "   is not an instance of java.security.Provider"},
	{ "EXP_GRP_SSL_CONFIG", " Invalid SSL Configuration information."},
	{ "EXP_GRP_SSL_SSOCKET", " SSLServerSocket creation failed."},
	{ "EXP_GRP_SSL_SOCKET", " SSLSocket creation failed."},
	{ "EXPNAMEDCACHEDEST", "Unable to destroy named cache"},
	{ "EXPBADNAME", "A named cache name cannot contain a region separator "}
};

  /**
   * Returns the shared static array itself, not a copy; ListResourceBundle calls this once per
   * bundle instance when it builds its table, and classes in this package can also read contents
   * directly.
   */
  public Object[][] getContents() { return contents; }
}
