package oracle.ias.cache;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**

  CacheAccess  is the primary access class for the Oracle mid-Tier cache. To
  access the cache you must obtain a CacheAccess object and issue commands
  directly to the cache.

*/

public class CacheAccess
{

  // Vars

/**  defaults for table name  */

  final static String DEF_QUAL_ = "oracle_java_cache_service";
  /**
   * This must stay equal to the literal returned by getDefRegionName(). The destroy methods
   * compare against that name to keep the default region from being removed.
   */
  final static String DEF_GROUP_NAME_ = "oracle_java_cache_service";

/**  The subregion delimiter  */
  final static String SUBREGION_DELIM = "/";

  /**
   * Logger name
   */
  static final String LOGGER_NAME =
    "oracle.ias.cache.CacheAccess";

  // normal logger for logging.
  static Logger s_logger = Logger.getLogger(LOGGER_NAME);

 /**
   * Default cache attributes.
   */
  static CacheAttributes defcacheattr_ = null;


  /**
   * May be null. In that case the constructor binds to the default context instead of a named one.
   */
  private  String region_ = null;
  private  String owned_  = null;
  private  CacheHandle grphandle_ = null;
  /**
   * Resolved lazily. getHandle() retries the lookup when this is still null, so an instance built
   * before its region existed can attach later.
   */
  private  CacheCtx  ctx_ = null;


  //Function to return Cache Handle.
  private CacheHandle getHandle()
  throws InvalidHandleException, RegionNotFoundException
  {
    // Same as getHandle(false): a missing region raises RegionNotFoundException and never falls
    // back to the default context.
    return getHandle(false);
  }

  /**
   * Returns the handle for this region, looking up the context on first use. The default-context
   * fallback is only used when defaultOK is set. Its handle is returned without being stored, so
   * the next call looks the region up again.
   */
  private CacheHandle getHandle(boolean defaultOK)
    throws InvalidHandleException, RegionNotFoundException
  {
    // Once ctx_ is set, this lookup is skipped. After releaseHandle() the method therefore throws
    // InvalidHandleException instead of reacquiring a handle.
    if (ctx_ == null) {
      ctx_ = CacheInternal.getCacheCtx(region_);
      if (ctx_ == null) {
        if (defaultOK && CacheInternal.defaultCtx != null) {
          return CacheInternal.defaultCtx.getHandle();
        }
        else {
          throw new RegionNotFoundException(CacheInternal.EXP_NOREGION + ": \"" + region_+"\"");
        }
      }
      // The handle is cached only when the region's own context was found.
      grphandle_ = ctx_.getHandle();
    }
    if (grphandle_ == null)
      throw new InvalidHandleException(CacheInternal.EXP_INVALHDL);
    return grphandle_;
  }

  /**
   * Gives the handle back to its context and clears it, so later calls through this instance fail
   * with InvalidHandleException. Exceptions are swallowed, so close() and destroy() cannot fail at
   * this step.
   */
  private void releaseHandle() {
    try {
      if (grphandle_ != null) {
	ctx_.releaseHandle(grphandle_);
	grphandle_ = null;
      }
    } catch (Exception e) {
    }

  }

//If the Catalogue not opened, the service is not ready, making it initCacheService() returns false,
//else returns true.

  private static boolean initCacheService()
    {
     boolean ready = true;

      try {
      //If the catalogue not opened, then it is 'NotReady'.
      if (CacheInternal.isReady())
        return ready;

      if (CacheInternal.autoInit())
        {
           // After open() returns without throwing, the service is treated as ready without
           // checking isReady() again.
           CacheInternal.open("javacache.properties");
        }
     else
       {
         return false;  // NOT READY.
       }


       return ready;
     }
    catch(Exception e)
      {
      }

    return false;
 }

 //Function to check whether given region exist or NOT in the cache
 private static boolean isRegionExist(String name)
   {
     boolean ready = false;
     try {
       // The region name is passed as both arguments.
       ready = CacheHandle.regionExists(name, name);
     }  catch(Exception e) {}
       return ready;
   }

  /**
   * The region doubles as its own default group. Every no-group overload uses the region name as
   * the group name.
   */
  private String getDefGrpName()
  {
    return getRegionName();
  }


  /**
   * Prefixes the caller name with CacheInternal.EXP_EXCEPTIONIN and lets CacheInternal wrap or
   * convert the exception into a CacheException.
   */
  private static CacheException exceptionHandler(String caller, Exception e)
  {
    caller = CacheInternal.EXP_EXCEPTIONIN + " " + caller;
    return CacheInternal.exceptionHandler(caller, e);
  }


 // Function to create subregions in the cache.
 private static void createSubRegions(String name, String regionName, Attributes atr)
    throws CacheException
 {
   CacheAccess a = null;
   String  subreg = null;
   CacheCtx ctx = null;
   // Empty segments are skipped by StringTokenizer, so "a//b" behaves like "a/b". An empty or
   // all-delimiter regionName with name null makes nextToken() throw.
   StringTokenizer tokenizer = new StringTokenizer(regionName, SUBREGION_DELIM);

   try {
     if (name == null) {
       name = tokenizer.nextToken();
       if (!isRegionExist(name)) {
	 // ObjectExistsException is ignored because another caller may create the same region between
	 // the existence check and this call.
	 try {
	   defineRegion(name, atr);
	 }
	 catch(ObjectExistsException e) {}
       }
     }
     a = new CacheAccess(name);
     // Every subregion is created with the top region's context; this is not updated as the path
     // gets deeper.
     ctx = CacheInternal.getCacheCtx(name);
     CacheHandle h = a.getHandle();
     while (tokenizer.hasMoreTokens()) {
       String nameVal = tokenizer.nextToken();
       subreg = name+SUBREGION_DELIM+nameVal;
       if (!isRegionExist(subreg)) {
	 try {
	   h.createRegion(subreg, name, atr, ctx);
	 } catch(ObjectExistsException e) {}
       }
       // Advances the parent so that the next segment is created under the one just made.
       name = name+SUBREGION_DELIM+nameVal;
     }
   } catch (CacheException e) {
     // CacheExceptions pass through unchanged; anything else is wrapped. The caller label is
     // reported as defineRegion.
     throw e;
   } catch(Exception ex) {
     throw exceptionHandler("CacheAccess.defineRegion", ex);
   } finally {
     // Always releases the temporary handle, including when creation fails partway. Levels already
     // created remain in place.
     if (a != null)
       a.close();
   }

 }


//Static methods begin
//Function to define Region with given attributes.
/*
   Function to create region with given attributes.
   @param name - Name of a new Region.
   @param atr - Attributes to be set for the new Region.
   @throws NullObjectNameException if the name parameter is NULL.
   @throws ObjectExistsException if the region already exist.
   @throws CacheNotAvailableException when the catalogue isn't opened.
   @throws CacheException  in case of any other Exception.
*/
public static void defineRegion(String name, Attributes atr)
   throws CacheNotAvailableException, NullObjectNameException, ObjectExistsException, CacheException
  {
    // Each public entry point checks this first, so nothing touches the catalogue before it is
    // open.
    if (!initCacheService())
     throw new CacheNotAvailableException(CacheInternal.EXP_NA);

    // This key selects the default context. The same literal is used by the constructor when the
    // region name is null.
    CacheCtx rt = CacheInternal.getCacheCtx("000DEFAULT_CONTEXT$$");
    long s_traceid_ = 0;
    CacheHandle handle = null;

    // TRACE returns a sequence id. It is passed back on the "return" line so that the entry and
    // exit of one call can be matched in the log.
    if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger,
                           "defineRegion(\""+name+"\", "+atr+")");
    try     {
        if (name == null)
          throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM );

        //Get the cache handle
        handle = rt.getHandle();
	handle.createRegion(name, null, atr, null);
	// Runs only after createRegion succeeds. If createRegion throws, this step and the handle
	// release are both skipped.
	handle.setRegionNumber();
        rt.releaseHandle(handle);
        handle = null;
      }  catch (Exception ex)    {
          throw exceptionHandler("CacheAccess.defineRegion", ex);
      } finally {
	if (s_logger.isLoggable(Level.INFO))
	  TRACE(s_logger, "return", s_traceid_);
      }
  }

public static void defineRegion(String name)
   throws CacheNotAvailableException, NullObjectNameException, ObjectExistsException, CacheException
  {
      // Null attributes are passed on to createRegion unchanged.
      CacheAccess.defineRegion(name, null);
  }

/*
   Function to attach to the default Region
   @throws CacheNotAvailableException when the catalogue isn't opened.
   @throws CacheException  in case of any other Exception.
   @ returns CacheAccess
*/
public static CacheAccess getAccess()
   throws CacheException
   {
     CacheAccess a = null;
     long s_traceid_ = 0;
     if (!initCacheService())
      throw new CacheNotAvailableException(CacheInternal.EXP_NA);

     if (CacheInternal.logger.isLoggable(Level.INFO))
        s_traceid_ = TRACE(null, "getAccess()");

       // The region name comes from getDefRegionName(), not from DEF_QUAL_ or DEF_GROUP_NAME_.
       a =  new CacheAccess(getDefRegionName());

     if (CacheInternal.logger.isLoggable(Level.INFO))
        TRACE(null, "return:"+a, s_traceid_);
     return a;
   }

/*
   Function to attach to the given Region
   @param name - Name of the Region to attach to.
   @throws CacheNotAvailableException when the catalogue isn't opened.
   @throws CacheException  in case of any other Exception.
   @returns CacheAccess
*/
public static CacheAccess getAccess(String name)
   throws CacheNotAvailableException
   {
     CacheAccess a = null;
     long s_traceid_ = 0;

    if (!initCacheService())
     throw new CacheNotAvailableException(CacheInternal.EXP_NA);

    if (CacheInternal.logger.isLoggable(Level.INFO))
       s_traceid_ = TRACE(null, "getAccess(\""+name+"\")");

    a =  new CacheAccess(name);

    if (CacheInternal.logger.isLoggable(Level.INFO))
        TRACE(null, "return:"+a, s_traceid_);

    return a;
   }

/*
    Function to attach to the given Region.
    @param name - Name of the Region to attach to.
    @param checkExistence - A boolean variable specifying whether to check for the Region existence
    @throws CacheNotAvailableException when the catalogue isn't opened.
    @throws RegionNotFoundException when the requested region doesn't exists.
    @throws CacheException  in case of any other Exception.
    @returns CacheAccess
*/

public static CacheAccess getAccess(String name, boolean checkExistence)
   throws CacheNotAvailableException, RegionNotFoundException, CacheException
   {
   CacheAccess a = null;
   long s_traceid_ = 0;

   if (!initCacheService())
    throw new CacheNotAvailableException(CacheInternal.EXP_NA);

   if (CacheInternal.logger.isLoggable(Level.INFO))
       s_traceid_ = TRACE(null, "getAccess(\""+name+"\", "+checkExistence+")");

   if (checkExistence)
     {
       // isRegionExist reports false on any lookup error, so an error here also appears as
       // RegionNotFoundException.
       if (!isRegionExist(name))
	 throw exceptionHandler("CacheAccess.getAccess",
			      new RegionNotFoundException(CacheInternal.EXP_NOREGION + ": \"" + name+"\""));
       }

      a =  new CacheAccess(name);

    if (CacheInternal.logger.isLoggable(Level.INFO))
         TRACE(null, "return:"+a, s_traceid_);
   return a;
   }

/*
   Function to attach to the given Region with given attributes.
   @param name - Name of the Region to attach to.
   @param attributes - Attributes with which the Region should be creating when not already present.
   @param checkExistence - A boolean variable specifying whether to check for the Region existence
   @throws CacheNotAvailableException when the catalogue isn't opened.
   @throws RegionNotFoundException when the requested region doesn't exists.
   @throws CacheException  in case of any other Exception.
   @returns CacheAccess
*/

public static CacheAccess getAccess(String name, Attributes attributes, boolean checkExistence)
   throws CacheNotAvailableException, RegionNotFoundException, CacheException
   {
   CacheAccess a = null;
   long s_traceid_ = 0;

   if (!initCacheService())
    throw new CacheNotAvailableException(CacheInternal.EXP_NA);

   if (CacheInternal.logger.isLoggable(Level.INFO))
       s_traceid_ = TRACE(null, "getAccess(\""+name+"\", "+attributes+")");

   //If the Region doesn't exist on any of the node, create with the given attributes
   if (!isRegionExist(name))
     {
      if (checkExistence)
	createSubRegions(null, name, attributes);
       else
	 {
	   // ObjectExistsException is ignored so that a concurrent creator of the same region does not
	   // make this call fail.
	   try {
	     defineRegion(name, attributes);
	   } catch(ObjectExistsException e) {}
	 }
     }
    // A region that was just created is found by the constructor, which caches its handle.
    a =  new CacheAccess(name);

    if (CacheInternal.logger.isLoggable(Level.INFO))
         TRACE(null, "return:"+a, s_traceid_);
    return a;
   }

//Static methods end

//Non-Static methods begin

/*
   Function to define object with given attributes.
   @param name - Name of object
   @param atr - Attributes to be set for the new Region.
   @throws NullObjectNameException if the name parameter is NULL.
   @throws ObjectExistsException if the region already exist.
   @throws CacheNotAvailableException when the catalogue isn't opened.
   @throws CacheException  in case of any other Exception.
*/
public void defineObject(Object name, Attributes atr)
   throws CacheException
  {
    // Registers the object in the region's default group, which is the region name.
    defineObject(name, getDefGrpName(), atr);
  }

/*
   defineObject(Object objectName, String group, Attributes attr)

Define an object to the cache. This method defines an object to the cache and assigns it to a group.  After defineObject(), the object will exist in the cache, but the user value will be NULL. Note that this method only defines the object name and group to the cache.

@param    objectName -
          The name of the object in the cache. This name need not uniquely identify the object about which data is being cached.  It is the "object name" within the cache, which can  be used to later reference that object. Objects may be referenced in other cache management calls using object name.

@param    groupName -
          The name of the group, which must already exist, that defines the source and all of the attributes for the object.

@param    attr -
          The attributes for the object, which override group attributes. A value of NULL indicates that group attributes are to be used.

@throws NullObjectNameException
           Exception thrown when the Object name is NULL.

@throws ObjectExistsException
           Exception thrown when the Object exists in the cache.

@throws NotAGroupException
           Exception thrown when a Group name specified as a parameter is not defined as a group.

@throws  CacheNotAvailableException when the catalogue isn't opened.

@throws CacheException in case of any other Exception.
*/


public void defineObject(Object name, String group, Attributes attr)
  throws CacheException
 {
   // Group and name must both be non-null. The NullObjectNameException raised here is itself
   // passed through exceptionHandler like every other failure.
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "defineObject("+name+", \""+group+"\", "+attr+")");
   try     {
     if (group == null || name == null)
     throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     // The object is registered under this region and the given group; its value starts out empty.
     getHandle().register(name, getRegionName(), group, attr);
   }  catch (Exception e)  {
        throw exceptionHandler("CacheAccess.defineObject", e);
   } finally {
     if (s_logger.isLoggable(Level.INFO))
       TRACE(s_logger, "return", s_traceid_);
   }
 }


/*
    Function to reset the attributes of the Region with the given attributes.
    @param attributes - The Attributes to be set to the Region.
    @throws InvalidHandleException when the cache handle is invalid.
    @throws CacheException in case of any other Exception.
*/
public void resetAttributes(Attributes attributes)
   throws CacheException, InvalidHandleException
  {
    // With a single argument, the region's own attributes are reset, because the region name acts
    // as the object name.
    resetAttributes(getDefGrpName(), attributes);
  }


/*
   Function to reset the attributes of the given Object with the given attributes.
   @param name - Name of the Object whose attributes are to be reset.
   @param attributes - The Attributes to be set to the Region.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException in case of any other Exception.
*/
public void resetAttributes(Object name,
                            Attributes attributes)
  throws CacheException, InvalidHandleException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "resetAttributes("+name+", "+attributes+")");
   try     {
        if (name == null)
          throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
        // A null attributes argument is passed straight through to the handle.
        getHandle().resetAttributes(name, getRegionName(), attributes);
    }  catch (Exception e)  {
        throw exceptionHandler("CacheAccess.resetAttributes", e);
   } finally {
      if (s_logger.isLoggable(Level.INFO))
	TRACE(s_logger, "return", s_traceid_);
   }
 }


/*
   Function to get the Object from the cache.
   @param name - Name of the Object to get
   @throws ObjectNotFoundException when the Object isn't present in the cache
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException  in case of any other Exception.
   @returns Object.
*/

public Object get(Object name)
    throws ObjectNotFoundException, RegionNotFoundException,
    InvalidHandleException,  CacheException {

    long s_traceid_ = 0;
    if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "get("+name+")");
    Object t = null;
    try     {
      if (name == null)
        throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
      t = getHandle().locateObject(name, getRegionName(), getDefGrpName(), null);
    }
    catch (NullObjectException ne)   {
        // This conversion drops the original NullObjectException as cause. The three-argument
        // overload keeps it.
        throw exceptionHandler("CacheAccess.get", new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND + "\""+name+"\""));
    }
    catch (Exception e)  {
      throw exceptionHandler("CacheAccess.get", e);
    } finally {
      // At INFO, only the hash code and class of the value are logged, not its toString().
      if (s_logger.isLoggable(Level.INFO))
        if (t != null)
          TRACE(s_logger, "return: "+ t.hashCode() + " " +
		t.getClass().getName(), s_traceid_);
        else
          TRACE(s_logger, "return null", s_traceid_);
      else if (s_logger.isLoggable(Level.FINEST))
	TRACE(s_logger, "return:"+t, s_traceid_);
    }

    // NullObj marks a cached null value. Callers receive plain null, so a hit on a cached null
    // looks the same as a null return.
    if(t instanceof NullObj)
      return null;
    return t;
  }

/*
   Function to get the Object from the cache using additional parameters.
   @param name - Name of the Object to get
   @param param - Additional parameter to be used with the Object.
   @throws ObjectNotFoundException when the Object isn't present in the cache.
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException  in case of any other Exception.
   @returns Object.
*/
public Object get(Object name, Object param)
  throws ObjectNotFoundException, RegionNotFoundException,
  InvalidHandleException,  CacheException
 {
   Object t = null;
   long s_traceid_ = 0;

   if (s_logger.isLoggable(Level.INFO))
        s_traceid_ = TRACE(s_logger, "get("+name+", "+param+")");
   try     {
        if (name == null)
          throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
        // param is passed to the lookup and may be null.
        t = getHandle().locateObject(name, getRegionName(), getDefGrpName(), param);
    }  catch (NullObjectException ne)  {
        throw exceptionHandler("CacheAccess.get", new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND + "\""+name+"\""));
    }
    catch (Exception e)    {
        throw exceptionHandler("CacheAccess.get", e);
    } finally {
        if (s_logger.isLoggable(Level.INFO))
          if (t != null)
            TRACE(s_logger, "return: "+ t.hashCode() + " " +
		  t.getClass().getName(), s_traceid_);
          else
            TRACE(s_logger, "return null", s_traceid_);
	else if (s_logger.isLoggable(Level.FINEST))
	  TRACE(s_logger, "return:"+t, s_traceid_);
   }

   if(t instanceof NullObj)
     return null;
   return t;
 }


/*
   Function to get the Object from the cache using a Group and additional parameters.
   @param name - Name of the Object to get
   @param groupName - Name of the Group to get the data.
   @param param - Additional parameter to be used with the Object.
   @throws ObjectNotFoundException when the Object isn't present in the cache.
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException  in case of any other Exception.
   @returns Object.
*/


public Object get(Object name, String groupName,
                   Object param)
  throws ObjectNotFoundException, RegionNotFoundException,
  InvalidHandleException,  CacheException
 {
   Object t  = null;
   long s_traceid_ = 0;

   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "get("+name+", \""+groupName+"\", "+param+")");
   try     {
        // An explicit group name is required here; unlike the shorter overloads there is no
        // default group.
        if (name == null || groupName == null )
          throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
        t = getHandle().locateObject(name, getRegionName(), groupName, param);
    }
    catch (NullObjectException ne)    {
          throw exceptionHandler("CacheAccess.get", new ObjectNotFoundException(
                                 CacheInternal.EXP_OBJNFOUND + "\""+name+"\"", ne));
    }
    catch (Exception e)    {
        throw exceptionHandler("CacheAccess.get", e);
    } finally {
	if (s_logger.isLoggable(Level.INFO))
          if (t != null)
            TRACE(s_logger, "return: "+ t.hashCode() + " " +
			    t.getClass().getName(), s_traceid_);
          else
            TRACE(s_logger, "return null", s_traceid_);
        else if (s_logger.isLoggable(Level.FINEST))
                  TRACE(s_logger, "return:"+t, s_traceid_);
      }

    if(t instanceof NullObj)
      return null;
    return t;
 }

/*
   Function to load the List of objects.
   @param list - The list of objects to be loaded.
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException  in case of any other Exception.
*/
public void loadList(Object list[])
  throws RegionNotFoundException, InvalidHandleException,
  CacheException
 {
    loadList(list, getDefGrpName(), null);
 }


/*
   Function to load the List of objects with user parameter.
   @param list - The list of objects to be loaded.
   @param param - Additional parameter to be used with the Object.
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException  in case of any other Exception.
*/
public void loadList(Object list[], Object param)
  throws RegionNotFoundException, InvalidHandleException,
  CacheException
 {
    loadList(list, getDefGrpName(), param);
  }


/*
   Function to load the List of objects from the cache.
   @param list - The list of objects to be loaded.
   @param groupName - The name of the Group to get the objects.
   @param param - Additional parameter to be used with the Object.
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException  in case of any other Exception.
*/
public void loadList(Object list[], String groupName,
Object param)
   throws RegionNotFoundException, InvalidHandleException, CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "loadList("+list+", \""+groupName+"\", "+param +")");
   try     {
     // Only the array reference is checked here; null elements go through to the handle.
     if (list == null )
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     getHandle().loadList(list, getRegionName(), groupName, param);
   }  catch (Exception e)   {
     throw exceptionHandler("CacheAccess.loadList", e);
   } finally {
      if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return", s_traceid_);
   }
 }

/*
   Function to load the Object to the cache without the association of the particular Object as
   the application has not used the Object in the cache.
   @param name - The Object to be loaded.
   @throws ObjectNotFoundException if the Object is NULL.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException  in case of any other Exception.
*/
public void preLoad(Object name)
  throws ObjectNotFoundException, InvalidHandleException,
  CacheException
 {
    preLoad(name, getDefGrpName(), null);
 }

/*
   Function to load the Object to the cache without the association of the particular Object as
   the application has not used the Object in the cache.
   @param name - The Object to be loaded.
   @throws ObjectNotFoundException if the Object is NULL.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException  in case of any other Exception.
*/
public void preLoad(Object name, Object param)
  throws ObjectNotFoundException, InvalidHandleException,
  CacheException
 {
   preLoad(name, getDefGrpName(), param);
 }

/*
   Function to load the Object to the cache without the association of the particular Object as
   the application has not used the Object in the cache.
   @param name - The Object to be loaded.
   @param groupName - Name of the Group to get the data to load.
   @param param - Additional parameter to be used with the Object.
   @throws ObjectNotFoundException if the Object is NULL.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException  in case of any other Exception.
*/

public void preLoad(Object name, String groupName,
Object param)
  throws ObjectNotFoundException, InvalidHandleException,
  CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "preLoad("+name+", \""+groupName+"\", "+param+")");
   try     {
   // A null name or group raises ObjectNotFoundException here, not NullObjectNameException as in
   // the other methods.
   if (name == null || groupName == null)
     throw new ObjectNotFoundException(CacheInternal.EXP_NULLOBJNAM);
     getHandle().preLoadObject(name, getRegionName(), groupName, param);
   }  catch (Exception e)   {
     throw exceptionHandler("CacheAccess.preLoad", e);
   } finally {
       if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return", s_traceid_);
   }
 }


/*
   Function to put/add an object to the cache.
   @param name - Name of the Object to get
   @param value - user Object to be added to the cache.
   @throws CacheException  in case of any other Exception.
*/

public void put(Object name, Object value)
  throws CacheException
 {
    // Uses the region as the group and no attributes.
    put(name, getDefGrpName(), value, null);
 }

/*
   Function to put/add an object to the cache.
   @param name - Name of the Object to get
   @param groupName - Name of the Group to get the data for the Object.
   @param value - user Object to be added to the cache.
   @throws CacheException  in case of any other Exception.
*/
public void put(Object name, String groupName,
Object value)
  throws CacheException
 {
    put(name, groupName, value, null);
 }


/*
   Function to put/add an object to the cache.
   @param name - Name of the Object to get
   @param atr - Attribute to be set for the Object after put operation.
   @param value - user Object to be added to the cache.
   @throws CacheException  in case of any other Exception.
*/

public void put(Object name, Attributes atr,
Object value)
  throws CacheException
 {
    // The argument order differs from the four-argument form: here attributes come before the
    // value.
    put(name, getDefGrpName(), value, atr);
 }

/*
   Function to put/add an object to the cache.
   @param name - Name of the Object to get
   @param groupName - Name of the Group to get the data for the Object.
   @param value - user Object to be added to the cache.
   @param atr - Attribute to be set for the Object after put operation.
   @throws CacheException  in case of any other Exception.
*/

public void put(Object name, String groupName,
Object value, Attributes atr)
  throws CacheException
 {
    long s_traceid_ = 0;
    if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "put("+name+", \""+groupName+"\", "+value+", "+atr+")");
   try     {
     if (name == null || groupName == null)
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     // value is not checked and may be null.
     getHandle().putObject(name, getRegionName(), groupName, value, atr);
    }
    catch (Exception e)   {
         throw exceptionHandler("CacheAccess.put", e);
    } finally {
            if (s_logger.isLoggable(Level.INFO))
              TRACE(s_logger, "return", s_traceid_);
    }

 }

/*
   Function to replace the value of the Object in the cache.
   @param name - Name of the Object to replace.
   @param value - user Object to be replaced to the cache.
   @throws CacheException in case of any other Exception.
   @returns Object - non-null value when the Object is already in the cache and the value is replaced with the supplied value.
*/

public Object replace(Object name, Object value)
   throws CacheException
 {
   return replace(name, getDefGrpName(), value);
 }


/*
   Function to replace the value of the Object in the cache.
   @param name - Name of the Object to replace.
   @param groupName - Name of the Group to get the data for the Object.
   @param value - user Object to be replaced to the cache.
   @throws CacheException in case of any other Exception.
   @returns Object - non-null value when the Object is already in the cache and the value is replaced with the supplied value.
*/

public Object replace(Object name, String groupName, Object value)
   throws CacheException, NullObjectException
 {
   Object t = null;
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "replace("+name+", \""+groupName+"\", "+value+")");
   try     {
     if (name == null || groupName == null)
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     // The result can be a NullObj placeholder; it is converted to null below.
     t = getHandle().replaceObject(name, getRegionName(), groupName, value);
  }
  catch (Exception e)    {
        throw exceptionHandler("CacheAccess.replace", e);
  }
  finally {
    if (s_logger.isLoggable(Level.INFO))
      if (t != null)
        TRACE(s_logger, "return: " + t.hashCode() + ", " +
	      t.getClass().getName(), s_traceid_);
      else TRACE(s_logger, "return:null", s_traceid_);
    else if (s_logger.isLoggable(Level.FINEST))
      TRACE(s_logger, "return:"+t, s_traceid_);
  }

  if(t instanceof NullObj)
    return null;
  return t;
 }



/*
   Function to replace the value of the Object in the remote cache.
   @param name - Name of the Object to replace.
   @param value - user Object to be replaced to the cache.
   @param addr - Address of the Cache node.
   @throws CacheException in case of any other Exception.
*/

public void replaceRemote(Object name, Object value, CacheAddress addr)
  throws CacheException
 {
   replaceRemote(name, getDefGrpName(), value, addr);
 }

/*
   Function to replace the value of the Object in the remote cache.
   @param name - Name of the Object to replace.
   @param groupName - Name of the Group to get the data for the Object.
   @param value - user Object to be replaced to the cache.
   @param addr - Address of the Cache node.
   @throws CacheException in case of any other Exception.
*/

public void replaceRemote(Object name, String groupName, Object value,
				  CacheAddress addr)
   throws CacheException, NullObjectException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "replaceRemote("+name+", \""+groupName+"\", "+value+", "+addr+")");
   try     {
     if (name == null || groupName == null)
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     // addr is not checked and goes straight to the handle.
     getHandle().replaceRemoteObject(name, getRegionName(), groupName, value, addr);
   }
   catch (Exception e)    {
      throw exceptionHandler("CacheAccess.replaceRemote", e);
    } finally {
      if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return", s_traceid_);
    }
 }


/*
   Function to Invalidate the base group
   @throws CacheException in case of any other Exception.
*/


public void invalidate()
  throws CacheException
 {
   // Invalidates the region itself, through its name as default group, and propagates to other
   // caches.
   invalidate(getDefGrpName(), false);
 }

/*
   Function to Invalidate the base group
   @param local - Value specifying whether to invalidate locally only.
   @throws CacheException in case of any other Exception.
*/
public void invalidate(boolean local)
  throws CacheException
 {
   invalidate(getDefGrpName(), local);
 }

/*
   Function to Invalidate the Object in the cache.
   @param name - Name of the Object to Invalidate.
   @throws CacheException in case of any other Exception.
*/
public void invalidate(Object name)
  throws CacheException
 {
   invalidate(name, false);
 }


/*
   Function to Invalidate the Object in the cache.
   @param name - Name of the Object to Invalidate.
   @param local - Value specifying whether to invalidate locally only.
   @throws CacheException in case of any other Exception.
*/

public void invalidate(Object name, boolean local)
  throws CacheException
 {
    long s_traceid_ = 0;
    if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "invalidate("+name+")");
    try     {
         if (name == null)
           throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM );
         // For a non-local invalidate, a region missing here falls back to the default context's
         // handle. That lets the request still go out to other caches. A local invalidate of a
         // missing region ends in the ignored RegionNotFoundException below.
         getHandle(!local).invalidate(name, getRegionName(), local);
    }
    catch (RegionNotFoundException ne)  { }
    catch (Exception e)   {
        throw exceptionHandler("CacheAccess.invalidate", e);
    } finally {
        if (s_logger.isLoggable(Level.INFO))
          TRACE(s_logger, "return", s_traceid_);
    }
 }


/*
   Function to Invalidate the list of Objects in the cache.
   @param name - Name of the List of Objects to Invalidate.
   @throws CacheException in case of any other Exception.
*/
public void invalidate(Object name[])
  throws CacheException
 {
   invalidate(name, false);
 }


/*
   Function to Invalidate the list of Objects in the cache.
   @param name - Name of the List of Objects to Invalidate.
   @param local - Value specifying whether to invalidate locally only.
   @throws CacheException in case of any other Exception.
*/

public void invalidate(Object name[], boolean local)
  throws CacheException
 {
    long s_traceid_ = 0;
    if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "invalidate("+name+")");
    try     {
        if (name == null)
          throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM );
        // Same fallback rule as the single-name invalidate: only non-local calls may use the
        // default context.
        getHandle(!local).invalidate(name, getRegionName(), local);
    }
    catch (RegionNotFoundException ne)  {  } //Object and Region not found, then ignore the Exception.
    catch (Exception e)    {
        throw exceptionHandler("CacheAccess.invalidate", e);
    } finally {
          if (s_logger.isLoggable(Level.INFO))
             TRACE(s_logger, "return", s_traceid_);
    }
 }

/*
   Function to disable the Region in the cache.
   @throws CacheException in case of any other Exception.
*/
public void disable()
  throws CacheException
 {
  disable(getDefGrpName());
 }

/*
   Function to disable an Object in the cache.
   @param name - Name of the Object to disable
   @throws CacheException in case of any other Exception.
*/
public void disable(Object name)
   throws CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "disable(" + name+")");
   try     {
     if (name == null)
        throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     // The handle is fetched inside the try, so a missing region is wrapped by exceptionHandler
     // like any other failure.
     getHandle().disable(name, getRegionName());
   }
   catch (Exception e)   {
       throw exceptionHandler("CacheAccess.disable", e);
    } finally {
       if (s_logger.isLoggable(Level.INFO))
          TRACE(s_logger, "return", s_traceid_);
   }
 }


/*
   Function to Enable the Region in the cache.
   @throws CacheException in case of any other Exception.
*/
public void enable()
  throws CacheException
 {
  enable(getDefGrpName());
 }

/*
   Function to Enable an Object in the cache.
   @param name - Name of the Object to Enable
   @throws CacheException in case of any other Exception.
*/
public void enable(Object name)
  throws CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "enable(" + name+")");
   try     {
     if (name == null)
      throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     getHandle().enable(name, getRegionName());
    }
    catch (Exception e)     {
      throw exceptionHandler("CacheAccess.enable", e);
    } finally {
     if (s_logger.isLoggable(Level.INFO))
        TRACE(s_logger, "return", s_traceid_);
    }
 }

/*
   Function to check whether the Object in the cache is disabled or not.
   @returns boolean - true when the object is disabled.
   @throws CacheException in case of any other Exception.
*/

public boolean isDisabled()
   throws CacheException
 {
   return isDisabled(getDefGrpName());
 }

/*
  Function to check whether the Object in the cache is disabled or not.
  @param name - Name of the Object to check
  @returns boolean - true when the object is disabled.
  @throws CacheException in case of any other Exception.
*/
public boolean isDisabled(Object name)
   throws CacheException
  {
    boolean status = false;
    long s_traceid_ = 0;

    if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "isDisabled(" + name+")");
    try          {
        if (name == null)
          throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
       status = getHandle().isDisabled(name, getRegionName());
     }
     catch (Exception e)     {
       throw exceptionHandler("CacheAccess.isDisabled", e);
     } finally {
       if (s_logger.isLoggable(Level.INFO))
          TRACE(s_logger, "return:"+status, s_traceid_);
     }
     return status;
  }


/*
   Function to insert the Object to the backend database.
   @throws CacheException in case of any other Exception.
*/


public void save()
  throws CacheException, NullObjectNameException
  {
   save(getDefGrpName());
  }


/*
   Function to insert the Object to the backend database.
   @param name - Name of the Object to check
   @throws CacheException in case of any other Exception.
*/
public void save(Object name)
  throws CacheException, NullObjectNameException
 {
   long s_traceid_ = 0;

   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "save(" + name+")");

   // The handle is fetched before the try. RegionNotFoundException or InvalidHandleException
   // therefore reach the caller directly, without exceptionHandler and without the "return" trace
   // line.
   CacheHandle handle = getHandle();
   try     {
     if (name == null)
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     handle.saveObject(name, getRegionName());
    }
     catch (Exception e)
      {
           throw exceptionHandler("CacheAccess.save",e);
       }
     finally {
       if (s_logger.isLoggable(Level.INFO))
          TRACE(s_logger, "return", s_traceid_);
     }
 }

/**
 * Passes the named object to the handle's spool for this region. Handle errors propagate
 * unwrapped, the same as in save().
 */
public void spool(Object name)
  throws CacheException, NullObjectNameException
  {
   long s_traceid_ = 0;

   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "spool(" + name+")");

   // Fetched outside the try, like in save(), so handle errors bypass exceptionHandler.
   CacheHandle handle = getHandle();
   try     {
     if (name == null)
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     handle.spool(name, getRegionName());
    }
     catch (Exception e) {
           throw exceptionHandler("CacheAccess.spool",e);
       }
     finally {
       if (s_logger.isLoggable(Level.INFO))
	 TRACE(s_logger, "return", s_traceid_);
     }
  }


/*
   Function to close the Region association.
*/

public void  close()
  {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
     TRACE(s_logger, "close " + region_);

      try     {
        releaseHandle();
      } catch (Exception e)   {
	CacheInternal.exceptionLog("[Mem] ", e);
      }
    return;
  }



/*
   Function to define a Group in the cache with the given attributes.
   @param groupName - Name of the Group to create
   @param atr - Attributes to be set to the Group
   @throws CacheException in case of any other Exception.
*/


public void defineGroup(String groupName, Attributes atr)
  throws CacheException
 {
  // The region is used as the parent group.
  defineGroup(groupName, getDefGrpName(), atr);
 }

/*
   Function to define a Group in the cache with the default Attributes
   @param groupName - Name of the Group to create
   @param parentName - Name of the Parent Group
   @throws CacheException in case of any other Exception.
*/

public void defineGroup(String groupName, String parentName)
  throws CacheException
 {
   defineGroup(groupName, parentName, null);
 }

/*
   Function to define a Group in the cache
   @param groupName - Name of the Group to create
   @throws CacheException in case of any other Exception.
*/

public void defineGroup(String groupName)
  throws CacheException
 {
  defineGroup(groupName, getDefGrpName(), null);
 }


/*
   Function to define a Group in the cache with the given attributes.
   @param groupName - Name of the Group to create
   @param parentName - Name of the Parent Group
   @param atr - Attributes to be set to the Group
   @throws CacheException in case of any other Exception.
*/

public void defineGroup(String groupName, String parentName,
Attributes atr)
  throws CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "defineGroup(\""+groupName+"\", \""+parentName+"\", "+atr+")");
   try     {
     if (groupName == null || parentName == null)
      throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     // The new group is created in this region under parentName; the null argument is passed
     // unchanged to createGroup.
     getHandle().createGroup(groupName, getRegionName(), null, parentName, atr);
    }
    catch (Exception e)  {
       throw exceptionHandler("CacheAccess.defineGroup", e);
     }
    finally {
      if (s_logger.isLoggable(Level.INFO))
        TRACE(s_logger, "return", s_traceid_);
    }
 }


/*
   Function to define a Sub Region in the cache.
   @param subRegionName - Name of the Sub Region to create
   @throws CacheException in case of any other Exception.
*/

public void defineSubRegion(String subRegionName)
 throws CacheException
{
 defineSubRegion(subRegionName, null);
}



/*
   Function to define a Sub Region in the cache.
   @param subRegionName - Name of the Sub Region to create
   @param atr - Attributes to be set to the sub Region
   @throws CacheException in case of any other Exception.
*/

public void defineSubRegion(String subRegionName, Attributes atr)
 throws CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "defineSubRegion(\""+subRegionName+"\", \""+atr+")");
   try {
     if (subRegionName == null)
      throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);

     // The child's full name is built as parent + "/" + subRegionName, with this instance's
     // context. If ctx_ is still null at this point, getHandle() has just set it before this
     // argument is evaluated.
     getHandle().createRegion(getRegionName()+SUBREGION_DELIM+subRegionName,
		                  getRegionName(), atr, ctx_);
    }
    catch (Exception e)  {
       // Errors here are labelled CacheAccess.defineGroup.
       throw exceptionHandler("CacheAccess.defineGroup", e);
     }
    finally {
      if (s_logger.isLoggable(Level.INFO))
       TRACE(s_logger, "return", s_traceid_);
     }
 }


/*
   Function to get the sub Region with the given name.
   @param subRegionName - Name of the Sub Region
   @throws CacheException in case of any other Exception.
   @returns CacheAccess
*/

public CacheAccess getSubRegion(String subRegionName)
   throws CacheException
   {
     if (!initCacheService())
      throw new CacheNotAvailableException(CacheInternal.EXP_NA);

     CacheAccess a = null;
     long s_traceid_ = 0;

     if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "getSubRegion(" + subRegionName+")");

     String regionName = getRegionName()+SUBREGION_DELIM+subRegionName;
     // The two-argument constructor needs a non-null context, so ctx_ is resolved first if needed.
     if (ctx_ == null)
       getHandle();
     a = new CacheAccess(regionName, ctx_);

     if (s_logger.isLoggable(Level.INFO))
        TRACE(s_logger, "return:"+a, s_traceid_);

     return a;
   }


/*
   Function to get the sub Region with the given name.
   @param subRegionName - Name of the Sub Region
   @param atr - Attributes to be set to the sub Region
   @throws CacheException in case of any other Exception.
   @returns CacheAccess
*/


public CacheAccess getSubRegion(String subRegionName,
Attributes atr)
  throws CacheException
 {
   if (!initCacheService())
    throw new CacheNotAvailableException(CacheInternal.EXP_NA);

     CacheAccess a = null;
     long s_traceid_ = 0;


     if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "getSubRegion(" + subRegionName+")");

     String regionName = getRegionName()+SUBREGION_DELIM+subRegionName;
     // The subregion path may contain "/" levels. Each missing level is created under this region
     // before attaching.
     if (!isRegionExist(regionName))
       createSubRegions(getRegionName(), subRegionName, atr);

     if (ctx_ == null)
       getHandle();
     a = new CacheAccess(regionName, ctx_);

     if (s_logger.isLoggable(Level.INFO))
       TRACE(s_logger, "return:"+a, s_traceid_);

     return a;
   }

/*
   Function to get the parent Region of this Region .
   @throws CacheException in case of any other Exception.
   @returns String
*/
public String getParent()
   throws CacheException
   {
     String a=null;
     long s_traceid_ = 0;

     if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "getParent()");
	try {
	  // The region's own name is used as the object whose parent is returned.
	  a = getHandle().getParent(getDefGrpName());
	} catch(RegionNotFoundException e) {
	  // Only RegionNotFoundException is caught. It is reported under the caller label
	  // CacheAccess.getAccess.
	  throw exceptionHandler("CacheAccess.getAccess", e);
	}
     if (s_logger.isLoggable(Level.INFO))
        TRACE(s_logger, "return:"+a, s_traceid_);
     return a;
   }


/*
   Function to create a Pool of objects.
   @param poolName - Name of the Pool
   @param factory - Instance of the PoolInstanceFactory
   @param atr - Attributes to be set to the pool
   @param minSize - Minimum number of Objects to be stored into the Pool
   @param maxSize - Maximum number of Objects that can be stored into the Pool
   @throws InvalidArgumentException when the Factory is NULL or when maximum is less than minimum.
   @throws CacheException in case of any other Exception.
*/

public void createPool(String poolName, PoolInstanceFactory factory,
			  Attributes atr, int minSize, int maxSize)
  throws InvalidArgumentException, CacheException
{
  createPool(poolName, getDefGrpName(), factory, atr, minSize, maxSize);
}

/*
   Function to create a Pool of objects.
   @param poolName - Name of the Pool
   @param groupName - Name of the parent Group for the pool.
   @param factory - Instance of the PoolInstanceFactory
   @param atr - Attributes to be set to the pool
   @param minSize - Minimum number of Objects to be stored into the Pool
   @param maxSize - Maximum number of Objects that can be stored into the Pool
   @throws InvalidArgumentException when the Factory is NULL or when maximum is less than minimum.
   @throws CacheException in case of any other Exception.
*/


public void createPool(String poolName, String groupName,
			  PoolInstanceFactory factory,
			  Attributes atr, int minSize, int maxSize)
  throws InvalidArgumentException, CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "createPool(\""+poolName+"\", " +
                      "\""+groupName+"\", "+
		      atr+", "+minSize+", "+maxSize+")");
   try    {
       if (poolName == null || groupName == null)
         throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
       // Size and factory checks, and the InvalidArgumentException they raise, are left to
       // PoolAccess.createPool.
       PoolAccess.createPool(getRegionName(), groupName, poolName, factory, atr, minSize, maxSize, ctx_);
   } catch (Exception e)   {
      throw exceptionHandler("CacheAccess.createPool", e);
   } finally {
      if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return", s_traceid_);
     }
 }

/*
   Function to destroy the Region.
   @throws CacheException in case of any other Exception.
*/
public void destroy()
  throws CacheException
 {
  destroy(false);
 }

/**
 * Removes this region unless it is the default region, which is never destroyed through this
 * method. A region that is already gone is ignored.
 */
public void destroy(boolean local)
  throws CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "destroy() localOnly=" + local);
   try     {
     if (! getRegionName().equals(getDefRegionName()))
     {
       // A non-local destroy can fall back to the default context's handle when this region cannot
       // be found.
       getHandle(!local).destroy(getDefGrpName(), getRegionName(), local);
       // The handle is released because the region it belonged to no longer exists.
       releaseHandle();
      }
   }
   catch (RegionNotFoundException ne)  { }
   catch (Exception e)  {
    throw exceptionHandler("CacheAccess.destroy", e);
   } finally {
      if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return", s_traceid_);
   }
 }


/*
   Function to destroy a group.
   @name - Name of the object to delete from the group.
   @throws CacheException in case of any other Exception.
*/
public void destroy(Object name)
  throws CacheException
 {
   destroy(name, false);
 }

/**
 * Destroys one object, group or subregion in this region. The default region's name is silently
 * skipped, and an object that is not found is ignored.
 */
public void destroy(Object name, boolean local)
  throws CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "destroy("+name+", localOnly=)" + local);
   try     {
     if (name == null)
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM );
     // The name is compared with the default region name, not with this region's name.
     if (!name.equals(getDefRegionName()))
       {
         getHandle(!local).destroy(name, getRegionName(), local);
	 // Destroying the region's own name removes the region, so the handle is released.
	 if (name.equals(getDefGrpName()))
	    releaseHandle();
       }
   }
   catch (RegionNotFoundException ne){ }
   catch (Exception e)      {
      throw exceptionHandler("CacheAccess.destroy", e);
   } finally {
      if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return", s_traceid_);
   }
 }


/*
   Function to destroy a group.
   @name - List of Objects to delete from the group.
   @throws CacheException in case of any other Exception.
*/

public void destroy(Object name[])
  throws CacheException
 {
   destroy(name, false);
 }

/**
 * Entries equal to the default region name are set to null in the caller's own array before the
 * call. After the call, the array shows which names were skipped.
 */
public void destroy(Object name[], boolean local)
  throws CacheException
 {
    long s_traceid_ = 0;
    if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "destroy("+name+", localOnly=)"+local);
    try     {
        if (name == null )
          throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM );
        int i;
        for (i=0;i<name.length;i++)
          {
            // Null entries are left as they are and are passed to the handle.
            if (name[i] != null && name[i].equals(getDefRegionName()))
                name[i] = null;
          }
     // Unlike destroy(Object, boolean), the handle is not released here, even when the region's
     // own name is in the list.
     getHandle(!local).destroy(name, getRegionName(), local);
    }
     catch (RegionNotFoundException ne) { }
     catch (Exception e)
      {
           throw exceptionHandler("CacheAccess.destroy", e);
     } finally {
      if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return", s_traceid_);
     }
 }


/*
   Function to wait for all cache response.
   @timeout - Time out value to wait for the response
   @throws CacheException in case of any other Exception.
*/

public void waitForResponse(int timeout)
   throws CacheException
  {
     long s_traceid_ = 0;
     if (s_logger.isLoggable(Level.INFO))
       s_traceid_ = TRACE(s_logger, "waitForResponse(" + timeout+")");
     // Fetched outside the try, so handle errors reach the caller without exceptionHandler.
     CacheHandle handle = getHandle();
  try     {
    handle.waitForAllResponse(timeout);
   }
   catch (Exception e)  {
    throw exceptionHandler("CacheAccess.waitForResponse",e);
   } finally {
      if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return", s_traceid_);
     }
  }


/*
   Function to cancel all cache response.
   @throws CacheException in case of any other Exception.
*/
public void cancelResponse()
   throws CacheException
  {
     long s_traceid_ = 0;
     if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "cancelResponse()");
     // Same as waitForResponse: handle errors bypass exceptionHandler.
     CacheHandle handle = getHandle();
    try     {
     handle.cancelAllResponse();
    }
   catch (Exception e)     {
     throw exceptionHandler("CacheAccess.cancelResponse",e);
   } finally {
      if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return", s_traceid_);
   }
 }




/*
   Function to take ownership of the object for the NoRemote objects.
   @timeout - Time out value to wait for the response
   @throws TimeoutException in case the ownership is not obtained and the timeout occurs.
   @throws CacheException in case of any other Exception.
   @returns Object
*/

public Object getOwnership(int timeout)
  throws CacheException
 {
    return getOwnership(getDefGrpName(), getDefGrpName(), timeout);
 }



/*
   Function to take ownership of the object for the NoRemote objects.
   @name - Name of the object to locate in the cache
   @timeout - Time out value to wait for the response
   @throws TimeoutException in case the ownership is not obtained and the timeout occurs.
   @throws CacheException in case of any other Exception.
   @returns Object
*/

public Object getOwnership(Object name, int timeout)
    throws CacheException
 {
   return getOwnership(name, getDefGrpName(), timeout);
 }

/*
   Function to take ownership of the object for the NoRemote objects.
   @name - Name of the object to locate in the cache
   @groupName - Name of the Group to get the ownership.
   @timeout - Time out value to wait for the response
   @throws TimeoutException in case the ownership is not obtained and the timeout occurs.
   @throws CacheException in case of any other Exception.
   @returns Object
*/


public Object getOwnership(Object name, String groupName, int timeout)
    throws CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "getOwnership(" +
                       name + ", " + groupName + ", " + timeout+ ")");
   try     {
     if (name == null || groupName == null)
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
     // On success the result is returned from inside the try, and the finally block still writes
     // the "return" trace line.
     return getHandle().getOwnership(name, getRegionName(), groupName, timeout);
    }
  catch (TimeoutException ne)  {
     // TimeoutException is rethrown as it is, so callers can catch it by type instead of receiving
     // a generic wrapper.
     throw ne;
   }
   catch (Exception e)   {
       throw exceptionHandler("CacheAccess.getOwnership",e);
   } finally {
       if (s_logger.isLoggable(Level.INFO))
            TRACE(s_logger, "return", s_traceid_);
    }
 }

/*
   Function to check if the object is present in the cache
   @param name - The name/id of the object to be checked
   @returns boolean
*/

public boolean isPresent(Object name)
{
    boolean isPres_ = false;
    long s_traceid_ = 0;
    if (s_logger.isLoggable(Level.INFO))
        s_traceid_ = TRACE(s_logger, "isPresent(" + name + ")");
    try {
        if (name == null)
            throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
        isPres_ = getHandle().isPresent(name, getRegionName());
    }
    catch (Exception e) {
        // The converted exception is discarded; only the logging done inside exceptionHandler
        // remains.
        exceptionHandler("CacheAccess.isPresent",e);
    } finally {
        if (s_logger.isLoggable(Level.INFO))
            TRACE(s_logger, "return:"+isPres_, s_traceid_);
    }
    return isPres_;
}


/*
   Function to release all cache hold on the no remote objects
   @timeout - Time out value to wait for the Response from other Instances
   @throws CacheException in case of any other Exception.
*/
public void releaseOwnership(int timeout)
   throws CacheException
 {
     // This id is not used, so the wrapper's trace line has no matching "return" line.
     long s_traceid_ = 0;
     if (s_logger.isLoggable(Level.INFO))
        TRACE(s_logger, "releaseOwnership(" + timeout+")");
     // Releases ownership of the region itself through its name as default group.
     releaseOwnership(getDefGrpName(), timeout);
  }




/*
   Function to release the cache hold on the no remote object
   @name - The name of the object to release the cache.
   @timeout - Time out value to wait for the Response from other Instances
   @throws CacheException in case of any other Exception.
*/
public void releaseOwnership(Object name, int timeout)
   throws CacheException
 {
     long s_traceid_ = 0;
     if (s_logger.isLoggable(Level.INFO))
       s_traceid_ = TRACE(s_logger, "releaseOwnership(" +
                        name + ", " + timeout+")");
     try     {
       if (name == null)
        throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
       getHandle().releaseOwnership(name, getRegionName(), timeout);
       }
     catch (Exception e)    {
         throw exceptionHandler("CacheAccess.releaseOwnership", e);
     } finally  {
        if (s_logger.isLoggable(Level.INFO))
           TRACE(s_logger, "return", s_traceid_);
      }
}




/*
   Function to get the Attributes of the Region.
   @throws CacheException in case of any other Exception.
   @returns Attributes
*/

public Attributes getAttributes()
  throws CacheException
 {
  Attributes result = null;
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "getAttributes()");
   try     {
        // A missing region is reported as ObjectNotFoundException, because the region name is
        // looked up as an object.
        result = getAttributes(getDefGrpName());
   } catch (ObjectNotFoundException e) {
          // Turns that into RegionNotFoundException and keeps the original as cause.
          throw new RegionNotFoundException(CacheInternal.EXP_NOREGION + ": \"" + getDefGrpName()+"\"", e);
   }

   if (s_logger.isLoggable(Level.INFO))
     TRACE(s_logger, "return:"+result, s_traceid_);

   return result;
 }


/*
   Function to get the Attributes of the Object.
   @name - Name of the object
   @throws CacheException in case of any other Exception.
   @returns Attributes
*/


public Attributes getAttributes(Object name)
  throws CacheException
 {
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "getAttributes(" + name+")");
    Attributes t = null;
      try     {
         if (name == null)
           throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
         t = getHandle().getAttributes(name, getRegionName());
      }
      catch (Exception e)  {
         throw exceptionHandler("CacheAccess.getAttributes", e);
      } finally {
          if (s_logger.isLoggable(Level.INFO))
             TRACE(s_logger, "return:"+t, s_traceid_);
      }
      return t;
 }


/*
   Function to get the Status of the Region.
   @throws CacheException in case of any other Exception.
   @returns ObjectStatus
*/
public ObjectStatus getStatus()
  throws CacheException
 {
   long s_traceid_ = 0;
   ObjectStatus result = null;
   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "getStatus()");
   result = getStatus(getDefGrpName());

   if (s_logger.isLoggable(Level.INFO))
       TRACE(s_logger, "return:"+result, s_traceid_);
   return result;
 }

/*
   Function to get the AggregateStatus of the Region.
   @throws CacheException in case of any other Exception.
   @returns AggregateStatus
*/
public AggregateStatus getAggregateStatus()
  throws CacheException
 {
   long s_traceid_ = 0;
   AggregateStatus result = null;
   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "getAggregateStatus()");
   result = getAggregateStatus(getDefGrpName());

   if (s_logger.isLoggable(Level.INFO))
       TRACE(s_logger, "return:", s_traceid_);
   else if (s_logger.isLoggable(Level.FINEST))
   	TRACE(s_logger, "return:"+result, s_traceid_);

   return result;
 }


/*
   Function to get the Status of the Object.
   @param name - Name of the object
   @throws CacheException in case of any other Exception.
   @returns ObjectStatus
*/

public ObjectStatus getStatus(Object name)
  throws CacheException
 {
   long s_traceid_ = 0;
   ObjectStatus odat = null;

   if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "getStatus(" + name+")");
   try     {
     if (name == null)
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
      // Returns the status of the named object in this region. A null name is rejected first.
      odat = getHandle().getStatus(name, getRegionName());
  }
  catch (Exception e)  {
        throw exceptionHandler("CacheAccess.getStatus", e);
  } finally {
    if (s_logger.isLoggable(Level.INFO))
       TRACE(s_logger, "return:"+odat, s_traceid_);
  }
  return odat;
 }

/*
   Function to get the Status of the Object.
   @param name - Name of the object
   @throws CacheException in case of any other Exception.
   @returns AggregateStatus
*/

public AggregateStatus getAggregateStatus(Object name)
  throws CacheException
 {
   long s_traceid_ = 0;
   AggregateStatus odat = null;

   if (s_logger.isLoggable(Level.INFO))
     s_traceid_ = TRACE(s_logger, "getAggregateStatus(" + name+")");
   try     {
     if (name == null)
       throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
      odat = getHandle().getAggregateStatus(name, getRegionName());
  }
  catch (Exception e)  {
        // Failures are labelled CacheAccess.getStatus, the same label the getStatus overload uses.
        throw exceptionHandler("CacheAccess.getStatus", e);
  } finally {
    if (s_logger.isLoggable(Level.INFO))
       TRACE(s_logger, "return", s_traceid_);
    else if (s_logger.isLoggable(Level.FINEST))
       TRACE(s_logger, "return:"+odat, s_traceid_);
  }
  return odat;
 }


/*
   Function to get the total count of Objects in the Region
   @throws CacheException in case of any other Exception.
   @returns int
*/

public int getCount()
  throws CacheException
 {
   int count = 0;
   long s_traceid_ = 0;

   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "getCount()");
   // No exception conversion: handle and lookup errors reach the caller directly.
   count = getHandle().getRegionCount(getRegionName());

   if (s_logger.isLoggable(Level.INFO))
     TRACE(s_logger, "return:"+count, s_traceid_);

   return count;
 }


/*
   Function to get the pool Access of the Pool.
   @poolName - Name of the Pool
   @throws NotAPoolException when the name specified as a pool name is not created as a pool.
   @throws ObjectNotFoundException when the pool not exists.
   @throws CacheException in case of any other Exception.
   @returns PoolAccess
*/

public PoolAccess getPool(String poolName)
  throws NotAPoolException, ObjectNotFoundException, CacheException
 {
   long s_traceid_ = 0;

   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "getPool(\""+poolName+"\")");
   PoolAccess result = null;
   try {
     // Looks up the pool through this instance's context. If ctx_ is null at this point, null is
     // passed on.
     result = PoolAccess.getPool(getRegionName(), poolName, ctx_);
   }
   catch (Exception e)
     {
        throw exceptionHandler("CacheAccess.getPool", e);
    } finally
     {
       if (s_logger.isLoggable(Level.INFO))
         TRACE(s_logger, "return:"+result, s_traceid_);
    }

   return result;
 }


/*
   Function to get the Name of the Region.
   @returns String
*/
public String getRegionName()
 {
    return region_;
 }



/*
   Function to get the list of Names available in the Region.
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException in case of any other Exception.
   @returns Object[]
*/

public Object[] listNames()
  throws RegionNotFoundException, InvalidHandleException,
  CacheException
 {
   Object t[]  = null;
   long s_traceid_ = 0;
   if (s_logger.isLoggable(Level.INFO))
      s_traceid_ = TRACE(s_logger, "listNames()");
   // No try block: handle and lookup errors propagate without exceptionHandler.
   t = getHandle().listNames(getRegionName());

   if (s_logger.isLoggable(Level.INFO))
    if (t != null)
     TRACE(s_logger,"return: list of "+ t.length + " objects", s_traceid_);
     else TRACE(s_logger,"return:null", s_traceid_);
   else if (s_logger.isLoggable(Level.FINEST))
    TRACE(s_logger, "return:"+t, s_traceid_);

   return t;
 }


/*
   Function to get the list of sub Region available in the Region.
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException in case of any other Exception.
   @returns String[]
*/

public String[] listRegions()
  throws RegionNotFoundException, InvalidHandleException,
  CacheException
 {
  long s_traceid_ = 0;
  String t[] = null;
  if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "listRegions()");
  t  = getHandle().listRegions(getRegionName());
  if (s_logger.isLoggable(Level.INFO))
    TRACE(s_logger, "return:", s_traceid_);
  return t;
 }

/*
   Function to get the list of Objects available in the Region.
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws CacheException in case of any other Exception.
   @returns Enumeration
*/

public Enumeration listObjects()
  throws RegionNotFoundException, InvalidHandleException,
  CacheException
 {

   long s_traceid_ = 0;
   Enumeration e = null;
   if (s_logger.isLoggable(Level.INFO))
    s_traceid_ = TRACE(s_logger, "listObjects()");
   // The region name is passed to createList, and its Enumeration is returned as is.
   e = getHandle().createList(getRegionName());
   if (s_logger.isLoggable(Level.INFO))
    TRACE(s_logger, "return", s_traceid_);
  else if (s_logger.isLoggable(Level.FINEST))
   TRACE(s_logger, "return:"+e, s_traceid_);

  return e;

 }




/*
   Function to search the Objects present in all the instance. Hierarchial process is followed with the Top attempting for the cached Object first.
   @param name - Name of the Object to locate.
   @param depth - TTL (Time to Live) value to search further into the remote caches.
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws ObjectNotFoundException when no Objects found in any of the remote instances.
   @throws CacheException in case of any other Exception.
   @returns Vector
*/
public Vector getAllCached(Object name, int depth)
  throws ObjectNotFoundException, RegionNotFoundException,
  InvalidHandleException, CacheException
  {
    // Replication is on by default.
    return getAllCached(name, depth, /*replicate*/true);
  }
/*
   Function to search the Objects present in all the instance. Hierarchial process is followed with the Top attempting for the cached Object first.
   @param name - Name of the Object to locate.
   @param depth - TTL (Time to Live) value to search further into the remote caches.
   @param replicate - Boolean specifying whether to replicate or not
   @throws RegionNotFoundException when no Region exist in the cache.
   @throws InvalidHandleException when the cache handle is invalid.
   @throws ObjectNotFoundException when no Objects found in any of the remote instances.
   @throws CacheException in case of any other Exception.
   @returns Vector
*/

public Vector getAllCached(Object name, int depth, boolean replicate)
  throws ObjectNotFoundException, RegionNotFoundException,
  InvalidHandleException, CacheException
{
  long s_traceid_ = 0;
  Vector l = null;
  if (s_logger.isLoggable(Level.INFO))
   s_traceid_ =TRACE(s_logger, "getAllCached("+name+", "+depth+", "+replicate+")");
  try {
    if (name == null)
      throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);

    // This checks the cached handle but does not acquire one. An instance whose region was missing
    // when it was built, or whose handle was released, fails here without any lookup.
    if (grphandle_ == null)
      throw new InvalidHandleException(CacheInternal.EXP_INVALHDL);
    // The search uses the cached grphandle_. depth limits how far
    // the search goes into remote caches.
    l = grphandle_.netSearchList(name, getRegionName(),
                                       depth, replicate);
  } catch (Exception e) {
	throw exceptionHandler("CacheAccess.getAllCached", e);
  }
  finally {
    if (s_logger.isLoggable(Level.INFO))
      if (l != null)
        TRACE(s_logger,"return: list of "+ l.size() + " objects", s_traceid_);
      else TRACE(s_logger,"return:null", s_traceid_);
    else if (s_logger.isLoggable(Level.FINEST))
      TRACE(s_logger, "return:"+l, s_traceid_);
  }
  return l;
 }

/*
   Returns the region name.
*/
public String toString()
  {
   // The region name, which is null when the instance is bound to the default context.
   return region_;
  }

  //Constructors

  CacheAccess(String name)
  { // Attach to CacheAccess Object (REGION).
    region_ = name;
    if (region_ == null) {
      ctx_ = CacheInternal.getCacheCtx("000DEFAULT_CONTEXT$$");
    } else {
      ctx_ = CacheInternal.getCacheCtx(region_);
    }
    if (ctx_ != null) {
      grphandle_ = ctx_.getHandle();
    }
  }

  /**
   * ctx must be non-null, because a handle is taken from it immediately.
   */
  CacheAccess(String name, CacheCtx ctx) {
    region_ = name;
    ctx_ = ctx;
    grphandle_ = ctx_.getHandle();
  }
/*
   Function to get the Default Region Name .
   @returns String
*/
public static String getDefRegionName() {
 long s_traceid_ = 0;
 String t = "oracle_java_cache_service";
 if (CacheInternal.logger.isLoggable(Level.INFO))
  s_traceid_ = TRACE(null, "getDefRegionName()");

 if (CacheInternal.logger.isLoggable(Level.INFO))
   TRACE(null, "return:"+t, s_traceid_);

   return t;
 }

  /**
   * Logs an entry line under a new sequence id and returns that id.
   */
  private static final long TRACE(Logger logger, String traceFormat)
  { return TRACE(logger,traceFormat,(long)0);
   }

private static final long TRACE(Logger logger, String traceFormat,
				       long seqid)
{
    // A seqid of 0 means "start a new call", so a fresh id is allocated. A non-zero id continues
    // the trace of an earlier call.
    if (seqid == 0)
      seqid = CacheInternal.getSeqId();
      // A null logger means the shared CacheInternal logger, which the static methods use.
      if (logger == null)
         logger = CacheInternal.logger;

      // Every line has the form "[Acc] (id) text", so entry and return lines can be grouped by id.
      logger.log(Level.INFO, "[Acc] ("+seqid+") "+traceFormat);

   return seqid;
}



}
