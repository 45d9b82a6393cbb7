/*
 * Builds one SSLContext for the group and hands out server and client SSL socket factories from
 * it. The constructor does the setup in a fixed order: it reads the provider class, protocol,
 * algorithm and keystore type from system properties with defaults, then reads the keystore path
 * and password through SSLConfigurator from the group's SSL config file. After that it registers
 * the provider, loads the keystore, and initialises the key managers, the trust managers and
 * finally the context. The factory getters fall back to the JVM default SSL factories when no
 * context is present, and the create methods turn a null socket into an IOException.
 */
package oracle.ias.cache.group;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import oracle.ias.cache.SSLConfigurator;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;

/**
 *
 * The SSLManager class is responsible to set SSL environment for the whole group.
 *
 */
class SSLManager 
{
   static final String LOGGER_NAME = "oracle.ias.cache.group.SSLManager";

   private SSLContext m_ctx;
   private KeyManagerFactory m_kmf;
   private TrustManagerFactory m_tmf;
   private KeyStore m_ks;

   private GrpCommunication gcomm_;
   private Logger logger_;

   SSLManager(GrpCommunication gcomm) throws Exception
   {
      logger_ = Logger.getLogger(LOGGER_NAME);
      gcomm_ = gcomm;

      GroupConfig config = gcomm_.getGroupConfig();

      String provider = null;
      String protocol = null;
      String algorithm = null;
      String keyStoreType = null;
      String keyStorePassword = null;
      String keyStoreFile = null;
      
      Properties props = System.getProperties();
      provider = props.getProperty("oracle.ias.cache.ssl.provider",
                                   "com.sun.net.ssl.internal.ssl.Provider");
      protocol = props.getProperty("oracle.ias.cache.ssl.protocol", "TLS");
      algorithm = props.getProperty("oracle.ias.cache.ssl.algorithm", "SunX509");
      keyStoreType = props.getProperty("oracle.ias.cache.ssl.keyStore.type", "JKS");

      // Both values must be present; if either is missing a GroupException is thrown before the
      // keystore file is opened.
      HashMap input = SSLConfigurator.list(config.getSSLConfigFile(), true);
      keyStoreFile = (String) input.get(SSLConfigurator.KEYSTORE);
      keyStorePassword =(String) input.get(SSLConfigurator.PASSWORD);

      if (keyStoreFile == null || keyStorePassword == null)
         throw new GroupException(GrpCommunication.EXP_GRP_SSL_CONFIG);

      if (logger_.isLoggable(Level.FINEST))
      {
         logger_.log(Level.FINEST, new StringBuffer().
            append("protocol=").append(protocol).
	    append(" algorithm=").append(algorithm).
            append(" keyStoreType=").append(keyStoreType).toString());
      }
      
      FileInputStream ks = new FileInputStream(keyStoreFile);
      try
      {
	// Security.addProvider appends the provider to the end of the JVM list and leaves the list
	// unchanged if a provider of that name is already installed.
	Security.addProvider((Provider) Class.forName(provider).newInstance());
      }
      catch (java.lang.InstantiationException e)
      {
         // Instantiation and access failures share one message, which carries the provider class
         // name and the cause.
         throw new GroupException(new StringBuffer().
	   append(GrpCommunication.EXP_GRP_SSL_PROVIDER_INSTANTIATION).
	   append(provider).toString(), e);
      }
      catch (java.lang.IllegalAccessException e)
      {
         throw new GroupException(new StringBuffer().
	   append(GrpCommunication.EXP_GRP_SSL_PROVIDER_INSTANTIATION).
	   append(provider).toString(), e);
      }
      catch (java.lang.ClassNotFoundException e)
      {
         throw new GroupException(new StringBuffer().
	   append(GrpCommunication.EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND).
	   append(provider).toString(), e);
      }
      catch (java.lang.ClassCastException e)
      {
         throw new GroupException(new StringBuffer().
	   append(provider).
	   append(GrpCommunication.EXP_GRP_SSL_PROVIDER_CLASSCAST).toString());
      }

      // The same password both checks the keystore and recovers the private keys in the key
      // manager factory.
      char[] kspwd = keyStorePassword.toCharArray();
      m_ctx = SSLContext.getInstance(protocol);
      m_kmf = KeyManagerFactory.getInstance(algorithm);
      m_tmf = TrustManagerFactory.getInstance(algorithm);
      m_ks = KeyStore.getInstance(keyStoreType);
      m_ks.load(ks, kspwd);
      m_kmf.init(m_ks, kspwd);
      // The keystore also serves as the trust store, so a peer is trusted only if its certificate
      // chain leads to an entry in this same keystore.
      m_tmf.init(m_ks);
      // A null SecureRandom makes the context use its default source of randomness.
      m_ctx.init(m_kmf.getKeyManagers(),m_tmf.getTrustManagers(), null);
   }
   
   SSLServerSocketFactory getServerSocketFactory()
   {
      SSLServerSocketFactory f = null;

      if (m_ctx != null)
      {
        f = m_ctx.getServerSocketFactory();
	if (logger_.isLoggable(Level.FINEST))
	{
	   logger_.log(Level.FINEST, "Got secure ServerSocketFactory");
	}
      }
      else
      {
	f = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
	if (logger_.isLoggable(Level.FINEST))
	{
	   logger_.log(Level.FINEST, "Got default secure ServerSocketFactory");
	}
      }

      return f;
   }

   ServerSocket createSSLServerSocket(int port, 
                                      int backlog, 
				      InetAddress address)
     throws IOException
   {
      if (logger_.isLoggable(Level.FINEST))
      {
         logger_.log(Level.FINEST, "Create Secure Server Socket");
      }
	 
      // The factory binds immediately; with a null address the socket accepts on all local
      // addresses, and a backlog of zero or less means the implementation default.
      ServerSocket s = getServerSocketFactory().createServerSocket(port, 
                                                                 backlog, 
                                                                 address);
      if (s == null)
      {
         throw new IOException(GrpCommunication.EXP_GRP_SSL_SSOCKET);
      }
	 
      return s;
   }

   SSLSocketFactory getSocketFactory()
   {
      SSLSocketFactory f = null;

      if (m_ctx != null)
      {
        f = m_ctx.getSocketFactory();
	if (logger_.isLoggable(Level.FINEST))
	{
	   logger_.log(Level.FINEST, "Got secure SocketFactory");
	}
      }
      else
      {
	f = (SSLSocketFactory) SSLSocketFactory.getDefault();
	if (logger_.isLoggable(Level.FINEST))
	{
	   logger_.log(Level.FINEST, "Got default secure SocketFactory");
	}
      }

      return f;
   }

   Socket createSSLSocket(String host, int port)
     throws IOException
   {
      Socket s = null;
      SSLSocketFactory f = getSocketFactory();
	
      if (f != null)
      {
         // createSocket connects to host and port before returning, so connection errors surface
         // here as IOException.
         s = f.createSocket(host, port);
	 if (logger_.isLoggable(Level.FINEST))
	 {
	    logger_.log(Level.FINEST, "created secure Socket");
	 }
      }
      else if (logger_.isLoggable(Level.FINEST))
      {
         logger_.log(Level.FINEST, "no SSLSocketFactory!");
      }
         
      // This covers the case where no factory was available, so callers always get either a socket
      // or an IOException.
      if (s == null)
      {
         throw new IOException(GrpCommunication.EXP_GRP_SSL_SOCKET);
      }

      return s;
   }
}
