package oracle.ias.cache.group;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupView;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.NetworkAddress;
import oracle.ias.cache.commx.ReplyInfo;

/**
 * The GrpChannel provide the general group communication definition to its 
 * environment. It sends and multicasts packets through the transport object
 * and gives access to the current group view.
 *
 */
public class GrpChannel implements Channel
{ 
    /**
     * The name of logger associated with this Group Channel.  
     */
    static final String LOGGER_NAME = "oracle.ias.cache.group.GrpChannel";
    
    private String grpName;
    private GrpCommunication gcomm_;
    private Transport trans_;
    
    //A lock to serialize the multicast of SYNC packets
    private byte atomic_lock[];
    
    //
    // The character used to separate the UID 
    // and TimeStamp within the globalUid.
    //
    private static final char SEPARATOR = '_';

    //
    // The logger for this channel
    //
    private Logger logger_;
  
    public GrpChannel(GrpCommunication gcomm, Transport trans) 
    { 
	logger_ = Logger.getLogger(LOGGER_NAME);
        gcomm_ = gcomm;
        trans_ = trans;
        // A zero-length array is used only as the monitor object for the SYNC multicast lock.
        atomic_lock = new byte[0];
    }

    /**
     * Closes the channel. 
     * This operation disconnects from a group, if it is connected.
     * It is therefore roughly the same as disconnect. 
     * No exception is thrown if close fails.
     */
    public void close()
    { 
        try 
        {
            // Disconnecting only clears grpName, so any exception from it is ignored.
            if( grpName != null ) disconnect();
        }
        catch(Exception ee) { }
    }

    /**
     * Connects to a group. 
     * When a channel is first created, the channel is not connected to any group. 
     * In order to join a group, this method has to be called. 
     * Since this method does not return a result, 
     * we need to use the registerReceivingQueue method 
     * to register a message queue to receive the message.
     * @param grpName The name of the group that this member wants to join. 
     */
    public void connect(String grpName) throws GroupException
    { 
        // Only the name is stored; no join message is sent, so the same channel can be pointed at
        // another group by calling this again.
        this.grpName = grpName;
    }

    /**
     * Disconnects from a connected group. 
     * Only the group name of this channel is cleared; no VIEWCHANGE 
     * is posted to the other group members.
     */
    public void disconnect() throws GroupException
    { 
        this.grpName = null;
    }
  
    /**
     * Sends a message to the desired address group member. 
     * If the group communication is not initialized, 
     * a GroupException is thrown.
     * @param addr The address of the desired member.
     * @param obj  The object to be sent.
     */
    public void send(NetworkAddress addr, Serializable obj) throws GroupException
    {
        send(addr, obj, 0, null, null, 0);
    }


    /**
     * Sends an object together with an attached file to the desired addr. 
     * This is only allowed in HTTP mode, otherwise a GroupException is thrown.
     */
    public void send(NetworkAddress addr, Serializable obj, String attachedFileName ) throws GroupException
    {
        send(addr, obj, 0, attachedFileName, null, 0);
    }
    
    /**
     * See the detail descriptions for send(NetworkAddress addr, Serializable obj) 
     * and send(NetworkAddress addr, Serializable obj, String attachedFileName).
     * The caller is responsible for closing the inputStream.
     * @param addr     the desired address.
     * @param obj      the object to be sent to desired address.
     * @param inStream the input stream to be transferred.
     * @param streamSize the size of the stream.
     */
    public void send( NetworkAddress addr, 
                      Serializable obj, 
                      InputStream inStream, 
                      long streamSize ) throws GroupException
    {
        send(addr, obj, 0, null, inStream, streamSize);
    }


    public void send(NetworkAddress addr, 
                     Serializable obj, 
                     long size ) throws GroupException
    {
        send(addr, obj, size, null, null, 0);
    }

    public void send(NetworkAddress addr, 
                     Serializable obj, 
                     long size, 
                     String attachedFileName) throws GroupException
    {
        send(addr, obj, size, attachedFileName, null, 0);
    }

    public void send(NetworkAddress addr, 
                     Serializable obj, 
                     long size, 
                     InputStream inStream, 
                     long streamSize) throws GroupException
    {
        send(addr, obj, size, null, inStream, streamSize);
    }
  
    /**
     * build the corresponded packet and ask the GMP to transmit the packet.
     * @param addr The memberID to which the message will be sent. 
     * @param obj The object to send.
     * @param size To specify the size of the object.
     * @param attachedFileName The name of the file with data to be transferred.
     * @param inStream         The stream to be sent.
     * @param streamSize       The size of the stream.
     */
    private void send( NetworkAddress addr, 
                       Serializable obj, 
                       long size, 
                       String attachedFileName,
                       InputStream inStream,
                       long streamSize ) throws GroupException
    {
        // Readiness is checked first, so a terminated group fails with NOTINITIALIZED even if
        // later arguments are also invalid.
        if( gcomm_.isReady() == false )
            throw new GroupException(GrpCommunication.EXP_GRP_NOTINITIALIZED);
        
        // Attached files are only allowed in mode 1.
        if( gcomm_.getGroupConfig().getMode() != 1 &&
            attachedFileName != null )   
            throw new GroupException(GrpCommunication.EXP_GRP_WRONG_MODE );

        // Only this package's Address type can be sent to; other NetworkAddress implementations
        // are rejected.
        if( !(addr instanceof Address) )
            throw new GroupException(GrpCommunication.EXP_GRP_INVALIDADDR);

        try 
        {
            Packet packet = new Packet( trans_.ssep.addr, addr, obj);

            // A size of 0 or less leaves the packet's default size unchanged.
            if (size > 0) packet.setSize(size);
            if (attachedFileName != null) { packet.setAttachedFileName(attachedFileName); }
            if (inStream != null ) {
                packet.setInputStream(inStream);
                packet.setStreamSize(streamSize);
            }

            trans_.send(packet);
        }
        catch(Exception ex)
        {
            // Any failure, including a runtime exception, is wrapped in a GroupException so
            // callers deal with one exception type.
            throw new GroupException(GrpCommunication.EXP_GRP_BASE + ex.toString(), ex);
        }
    }


    /**
     * Send a message to the whole group. 
     * If the group communication is not initialized, 
     * a GroupException is thrown.
     */
    public ReplyInfo multicast(Serializable obj) throws GroupException
    {
        return multicast(obj, 0);
    }

    public ReplyInfo multicast(Serializable obj, long size) throws GroupException
    {
        return multicast(obj, 0, false, size);
    }

    public ReplyInfo multicast(Serializable obj, int flag) throws GroupException
    {
        return multicast(obj, flag, false, 0);
    }
    
    /**
     * The seq argument is ignored; the serial always comes from the transport.
     */
    public ReplyInfo multicast(Serializable obj, int flag, long size, long seq) 
        throws GroupException
    {
        return multicast(obj, flag, false, size);
    }
    
    public ReplyInfo multicast(Serializable obj, int flag, boolean isNodeCast) throws GroupException
    {
        return multicast(obj, flag, isNodeCast, 0);
    }    

    /**
     * Send a message to the whole group. This method will finally call the 
     * transport's multicast method to get this job done.
     * @return The ReplyInfo contains the reply information send from all the group members.
     */
    public ReplyInfo multicast(Serializable obj, int flag, boolean isNodeCast, long size) 
        throws GroupException
    {
        ReplyInfo replyInfo = null;

        if( gcomm_.isReady() == false )
            throw new GroupException(GrpCommunication.EXP_GRP_NOTINITIALIZED);
        
        //
        // If bit 2 is set, all other flag bits are dropped.
        //
        if( (flag & 2) != 0 ) flag = 2;
        
        try
        {
            Packet packet = null;
            if( (flag & 1) != 0 )
            {
                //
                // Only one SYNC packet is built and multicast at a time.
                // 
                synchronized(atomic_lock)
                {
                    packet = new Packet( flag, trans_.ssep.addr, grpName,  
                                         obj, trans_.getPacketSerial(flag));
                    
                    if( isNodeCast ) packet.setNodeCast(true);

                    if( size > 0 ) packet.setSize(size);                                         

                    replyInfo = trans_.multicast(packet);
                }
            }
            else 
            {
                packet = new Packet( flag, trans_.ssep.addr, grpName,  
                                     obj, trans_.getPacketSerial(flag));
                
                if( isNodeCast ) packet.setNodeCast(true);

                if( size > 0 ) packet.setSize(size);                                         

                //start to send packets

                //
                // If it's a normal packet multicast.
                //
                if( (flag & 2) == 0 )
                {
                    replyInfo = trans_.multicast(packet);
                }
                else
                {
                    //
                    // Here is the totalorder case.
                    //
                    if( trans_.isMyself(trans_.getFailureDetector().getCoordinator()) )
                    {
                        //
                        // Current transport is coordinator(sequencer)
                        //
                        replyInfo = trans_.multicastTotalOrderedMsg(packet);
                    }
                    else 
                    {
                        //
                        // Current transport is not coordinator(sequencer)
                        //
                        replyInfo = trans_.sendTotalOrderedMsg(packet);
                    }
                }
            }
        }
        catch( Exception ex )
        {
            throw new GroupException((GrpCommunication.EXP_GRP_BASE + ex.toString()), ex );
        }
        return replyInfo;
    }

    public ReplyInfo nodecast(Serializable obj) throws GroupException 
    {
        return multicast(obj, 0, true);
    }

    public ReplyInfo nodecast(Serializable obj, long size) throws GroupException 
    {
        return multicast(obj, 0, true, size);
    }

    public ReplyInfo nodecast(Serializable obj, int flag) throws GroupException 
    {
        return multicast(obj, flag, true);
    }

    public ReplyInfo nodecast(Serializable obj, int flag, long size) throws GroupException 
    {
        return multicast(obj, flag, true, size);
    }

    
    /**
     * Not implemented; messages are received through a registered receiving queue.
     * @param timeout the time to wait for the object to present.
     */
    public Object receive(long timeout) throws GroupException
    {
        throw new GroupException("Not Implemented Yet.");
    }


    /**
     * Registers a thread-safe FIFO queue as a receiver for messages sent to this channel. 
     * To remove a registered queue 
     * use GrpChannel.deregisterReceivingQueue.
     */
    public void registerReceivingQueue(MessageQueue queue, Object message)
    {
        trans_.registerReceivingQueue( grpName, queue, message );
    }

    /**
     * Removes a receiving queue. To add a new receiving queue, 
     * use registerReceivingQueue.
     * @param queue The message receiving queue.
     */
    public void deregisterReceivingQueue(MessageQueue queue)
    {
        trans_.deregisterReceivingQueue( grpName, queue );
    }
    

    /**
     * Return a view object.
     * @return Return a view object.
     */
    public GroupView getView() throws GroupException
    {
        View view = null;
        boolean bInLock = false;
        try
        {
            //Get the current view read lock first.
            trans_.getGroupManager().getCurrentViewInfoRWLock(
                grpName).acquireReadLock();
            bInLock = true;
            
            view = trans_.getGroupManager().getCurrentViewInfo(grpName).getView();
            
        }
        catch( Exception ex )
        {
            throw new GroupException(GrpCommunication.EXP_GRP_BASE + ex.toString(), ex);
        }
        finally
        {
            if( bInLock == true )
                trans_.getGroupManager().releaseCurrentViewLock(grpName, true);
        }
        
        // A null view is reported as an internal error, not returned to the caller.
        if( view != null )
            return view;
        else 
            throw new GroupException( GrpCommunication.EXP_GRP_INTERNAL + 
                                      GrpCommunication.EXP_GRP_VIEWNULL);        
    }


    /**
     * Return current member address of this process.
     * @return Return current member address of this process.
     */
    public NetworkAddress getLocalAddress()
    {
        return trans_.getLocalAddress();
    }
    
    /**
     *  Get the global position of this communication entity. 
     */
    public int getGlobalPosition()
    {
        return trans_.getLocalAddress().getPosition();
    }

    /**
     * Generates a global id which is unique in the whole communication system.
     * The generated id is a combination of two values, 
     * the first one is the unique uid assigned 
     * to current NetworkAddress instance. The second one 
     * is the timestamp of this network address.
     * These two values are separated by the character _.
     * @return Return the unique system id as a string.
     */
    public String getGlobalUid()
    {
        // Example: uid 42 and timestamp 1000 give "42_1000"; isAlive parses the same form.
        StringBuffer globalUid = new StringBuffer();
        Address addr = trans_.getLocalAddress();
        globalUid.append(addr.getUid());
        globalUid.append(SEPARATOR);
        globalUid.append(addr.getTimeStamp());

        return globalUid.toString();
    }
    
    /**
     * Return the group address, which is the name of group here.
     * @return Return the group address, which is the name of group here.
     */
    public Object getGroupAddress() throws GroupException
    {
        if( grpName == null )
            throw new GroupException( GrpCommunication.EXP_GRP_INVALIDCHANNEL );
        
        return grpName;
    }


    /**
     * Return true if a member of the current view matches the given global uid.
     * The uid must match; the timestamp must match unless it is 0. 
     * Returns false if the view cannot be read.
     */ 
    public boolean isAlive(String globalUid)
    {
        boolean result = false;
        boolean bInLock = false;
 
        // With no separator, uid stays -1 and timeStamp -1. A malformed number throws
        // NumberFormatException before the try, and a null argument throws NullPointerException.
        int pos = globalUid.indexOf(SEPARATOR);
        
        long uid = -1;
        long timeStamp = -1;

        if (pos != -1)
        {
            uid = Long.parseLong(globalUid.substring(0, pos));
            timeStamp = 
              Long.parseLong(globalUid.substring(pos + 1, globalUid.length()));
        }

        try
        {
            //
            // Lock the view for reading.
            //
            trans_.getGroupManager().getCurrentViewInfoRWLock(grpName).acquireReadLock();
            bInLock = true;

            View view = trans_.getGroupManager().getCurrentViewInfo(grpName).getView();
            if (view != null)
            {
                Vector members = view.getMembers();
                for (int i = 0; i < members.size(); i++ )
                {
                    Address pAddr = (Address)members.elementAt(i);
                    if ((pAddr.getUid() == uid) &&
                        ((pAddr.getTimeStamp() == timeStamp) || (timeStamp == 0)))
                    {
                        result = true;
                        break;
                    }                    
                }
            }
        }
        catch (Exception ex)
        {
            //
            // No need to throw here.
            //
            if (logger_.isLoggable(Level.WARNING))
            {
                logger_.log(Level.WARNING, 
                    "Unable to detect uid: " + uid + ". " 
                    + "Ingored Exception: ", ex);
            }
        }
        finally
        {
            if (bInLock == true )
                trans_.getGroupManager().releaseCurrentViewLock(grpName, true);
        }
        return result;
    }
  

    /**
     * Return true if all members' messages have been received, else false.
     */
    public boolean hasReceivedAll(Object seqNoObj)
    {
        boolean result = false;
        boolean bInLock = false;
        
        try
        {
            //
            // Lock the view for reading.
            //
            trans_.getGroupManager().getCurrentViewInfoRWLock(grpName).acquireReadLock();
            bInLock = true;

            // With no message buffer the answer is false, as it is on any exception, so false can
            // also mean the state could not be read.
            MessageBuffer buffer = trans_.getGroupManager().getCurrentViewInfo(grpName).getMessageBuffer();

            if (buffer != null)
            {
                result = buffer.hasReceivedAll(seqNoObj);
            }
        }
        catch (Exception ex)
        {
            // 
            //No need to throw any exception.
            //
            if (logger_.isLoggable(Level.WARNING))
            {
                logger_.log(Level.WARNING, "Ingored Exception: ", ex);
            }
        }
        finally
        {
            if (bInLock == true)
                trans_.getGroupManager().releaseCurrentViewLock(grpName, true);
        }
        
        return result;
    }

}
