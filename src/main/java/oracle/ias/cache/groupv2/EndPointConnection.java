/*
 * Runs one daemon thread per socket that reads packets through an HTTP-framed stream handler and
 * hands them to the owning ConnectionOwner. Packets marked as blocking the receiver are processed
 * on this thread, and all others are wrapped with the connection and queued for the owner. The
 * loop stops when close or toBeDisconnected sets a flag or when a read fails, and the owner is
 * then asked to dispose of the connection if it is marked for disposal. Threads waiting on the
 * connection's monitor are woken when the loop starts, when it ends and on close.
 */
package oracle.ias.cache.groupv2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

class EndPointConnection 
    extends Thread
{
    static final String LOGGER_NAME = 
        "oracle.ias.cache.groupv2.EndPointConnection"; 
    /**
     * Buffer size in bytes for both the input and the output stream wrapped around the socket.
     */
    static final int BUFFER_SIZE = 1024;

    static final int TYPE_COORDINATOR = 0;    
    static final int TYPE_DISTRIBUTOR = 1;    
    static final int TYPE_CLIENT = 2;    
    /**
     * Labels indexed by the TYPE_ constants; type_ must stay within 0 to 2 for toString and the
     * thread name.
     */
    static final String[] TYPE = 
        {"CO", "DI", "CL"}; 
    static final int WAIT_PAUSE = 500;

    private Socket socket_;
    private BufferedInputStream in_;
    private BufferedOutputStream out_;
    private ConnectionOwner parent_;
    private boolean isClosed_;
    private boolean isClosing_;
    private int type_;
    private MemberID remoteMemberID_;
    private Address remoteAddress_;
    /**
     * When true, the end of the run loop asks the owner to dispose of this connection.
     */
    private boolean needDisposed_;
    private boolean tightlyBound_;
    private int networkId_;
    private HttpHandler streamHandler_;
    private Logger logger_ =
        Logger.getLogger(LOGGER_NAME);

    EndPointConnection(ThreadGroup group, Socket s, int nId,
                       ConnectionOwner owner)
        throws GroupException
    {
        socket_ = s;
        networkId_ = nId;
        parent_ = owner;
        type_ = TYPE_CLIENT;
        isClosed_ = false;
        isClosing_ = false;
        needDisposed_ = false;
        // A daemon thread, so an open connection does not keep the JVM alive.
        setDaemon(true);
        // Needs socket_ already assigned, because the name includes the remote address and port.
        setProperThreadName();
        try
        {
            // With linger on, closing the socket waits up to one second for unsent data to be
            // delivered.
            socket_.setSoLinger(true, 1);
            in_ =
                new BufferedInputStream(socket_.getInputStream(),
                                        BUFFER_SIZE);
            out_ = 
                new BufferedOutputStream(socket_.getOutputStream(),
                                         BUFFER_SIZE);
            streamHandler_ = new HttpHandler(parent_, in_, out_);
        }
        catch (IOException ioe)
        {
            throw new GcommException(ioe);
        }
    }

    /**
     * Only checked between reads, so a read that is already blocked goes on until it returns data,
     * times out or the socket closes.
     */
    void toBeDisconnected()
    {
        isClosing_ = true;
    }

    void close()
    {
	// Set before the socket is closed, so the read failure that follows counts as expected and is
	// not logged.
	isClosed_ = true;
        try
        {
            socket_.close();
        }
	catch (Exception e)
	{
            // ignore
	}
	finally
	{
	    // Cleared even if close threw, so the run loop's GroupException check sees a null socket
	    // and skips its warning.
	    socket_ = null;
	}
	synchronized(this)
	{
	    notifyAll();
	}
    }

    MemberID getRemoteMemberID()
    {
        return remoteMemberID_;
    }

    void setRemoteMemberID(MemberID id)
    {
        remoteMemberID_ = id;
    }

    void setRemoteAddress(Address addr)
    {
        remoteAddress_ = addr;
    }

    Address getRemoteAddress()
    {
        return remoteAddress_;
    }

    int getNetworkId()
    {
        return networkId_;
    }

    void setNetworkId(int nId)
    {
        networkId_ = nId;
    }

    void setForDisposed(boolean needDisposed)
    {
        needDisposed_ = needDisposed;
    }

    /**
     * Tightly bound connections are also marked for disposal and get a timeout of zero, which
     * makes reads wait forever; others use the configured connect timeout and are not disposed.
     */
    void setTightlyBound(boolean flag)
    {
        tightlyBound_ = flag;
        needDisposed_ = flag;
        int timeout = 0;
        try
        {
            if (flag == true)
            {
                // never time out for coordinator and distributors.
                // socket timeout.
                setTimeout(timeout);
            }
            else
            {
                timeout = parent_.getConfig().getConnectTimeout();
                setTimeout(timeout);
            }
        }
        catch (IOException ioe)
        {
            if (logger_.isLoggable(Level.SEVERE) == true)
            {
                logger_.log(Level.SEVERE,
                            "Unable to set connection timeout to " +
                            timeout, ioe);
            }
        }
    }

    public void run()
    {
        try {
            if (logger_.isLoggable(Level.FINE) == true)
            {
                logger_.log(Level.FINE,
                            getName() + " is established");
            }
            // Wakes threads waiting for the connection to start.
            synchronized(this)
            {
                notifyAll();
            }
            
            Packet packet;
            while (isClosed_ == false &&
                   isClosing_ == false)
            {
                packet = read();
                // Blocking packets are handled inline, so the next read waits until processPacket
                // returns; others go to the owner's queue 1 and reading resumes at once.
                if (packet.isBlockReceiver() == false)
                {
                    parent_.enqueue(1,
                                    PacketHolder.wrap(packet, this));
                }
                else
                {
                    parent_.processPacket(packet, this);
                }
            }
        }
        catch (SocketException e)
        {
            // SocketException is caught ahead of its superclass IOException and is logged only for
            // tightly bound connections that were not being closed.
            if (isClosed_ == false &&
                isClosing_ == false &&
                tightlyBound_ == true &&
                logger_.isLoggable(Level.INFO) == 
                true)
            {
                logger_.log(Level.INFO,
                            "Detected ungraceful disconnection " + 
                            remoteMemberID_ + " " + e.getMessage());
            }
        }
	catch (IOException e)
	{
	    if (isClosed_ == false &&
                isClosing_ == false && 
                logger_.isLoggable(Level.WARNING) == 
                true)
	    {
		logger_.log(Level.WARNING,
			    "Unexpected connection error",
			    e);
	    }
	}
	catch (GroupException ge)
	{
	    // A GroupException is reported only while the socket is still open and the connection is
	    // marked for disposal.
	    if (isClosed_ == false &&
                isClosing_ == false && 
		socket_ != null && 
		socket_.isClosed() == false &&
                needDisposed_ == true)
	    {
		if (logger_.isLoggable(Level.WARNING) == true)
		{
		    logger_.log(Level.WARNING, "Read ", ge);
		}
	    }
	}
	catch (Exception e)
	{
	    if (isClosed_ == false &&
                isClosing_ == false && 
		logger_.isLoggable(Level.SEVERE) == true)
	    {
		logger_.log(Level.SEVERE, "Unhandle Exception ", e);
	    }
	}
        finally
        {
            try
            {
                // Runs however the loop ended, including after close; a failure during disposal is
                // logged and does not stop the wake-up below.
                if (needDisposed_ == true)
                {
                    parent_.disposeConnection(this);
                }
            }
	    catch (Exception e)
	    {
                if (logger_.isLoggable(Level.WARNING) == true)
                {
                    logger_.log(Level.WARNING,
                                "Fail to handle disconnection of " + 
                                this, e);
                }
	    }
            // Wakes threads waiting for this connection to terminate.
            synchronized(this)
            {
                notifyAll();
            }
        }
        if (logger_.isLoggable(Level.FINE) == true)
        {
            logger_.log(Level.FINE,
                        getName() + " is terminated");
        }
    }

    public String toString() 
    {
        StringBuffer b = new StringBuffer();
        b.append(TYPE[type_]);
        b.append(", socket=");
        b.append(socket_);
        b.append(", nId=");
        b.append(networkId_);
        if (remoteMemberID_ != null)
        {
            b.append(", id=");
            b.append(remoteMemberID_);
        }
        if (isClosed_ == true)
        {
            b.append(", is closed");
        }
        if (needDisposed_ == false)
        {
            b.append(", no need to dispose");
        }
        return b.toString();
    }

    /**
     * Renames the thread so its label matches the new type.
     */
    void setType(int type)
    {
        type_ = type;
        setProperThreadName();
    }

    int getType()
    {
        return type_;
    }

    /**
     * Probes the peer by sending a packet with code 18 carrying the owner's ID, and reports the
     * connection as closed only when that send throws.
     */
    boolean isClosedRemotely()
    {
        boolean isClosed = false;
        try
        {
            send(new Packet(18,
                            parent_.getID()));
        }
        catch (Exception e)
        {
            isClosed = true;
        }
        return isClosed;
    }

    Packet read()
        throws IOException, GroupException
    {
        return streamHandler_.read();
    }

    /**
     * Synchronized so packets from different threads are written one at a time on the shared
     * output stream.
     */
    synchronized void send(Packet p) 
        throws IOException, GroupException
    {
        streamHandler_.send(new HttpPacket(p));
    }

    /**
     * Zero means reads block without limit.
     */
    void setTimeout(int timeout)
        throws IOException
    {
        socket_.setSoTimeout(timeout);
    }

    int getTimeout()
        throws IOException
    {
        return socket_.getSoTimeout();
    }

    ConnectionOwner getOwner()
    {
        return parent_;
    }

    private void setProperThreadName()
    {
        setName("EndPointConnection to " + 
                TYPE[type_] + " at [" +
                socket_.getInetAddress().getHostAddress() + ":"+
                socket_.getPort() + "]"); 
    }
}
