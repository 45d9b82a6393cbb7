package oracle.ias.cache.groupv2;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import oracle.ias.cache.commx.GroupException;

/**
 * SSLManager encapsulates all relevant interfaces of Java Secure Socket
 * Extension.
 */
class SSLManager {

  static final String LOGGER_NAME = "oracle.ias.cache.groupv2.SSLManager";

  private SSLConfig sslConf_;

  private SSLContext sslContext_;

  private KeyManagerFactory keyMgrFactory_;

  private TrustManagerFactory trustMgrFactory_;

  private KeyStore keyStore_;

  // Logger of this class
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  // parent instance that this instance is subordinate to.
  private ConnectionOwner parent_;

  /**
   * Creates an SSLManager instance.
   * 
   * @param parent
   *            parent subordinates
   * @exception GcommException
   *                GcommException could be thrown while initializing Java
   *                Secure Socket Extension.
   */
  private SSLManager(ConnectionOwner parent) throws GroupException {
    // Every setting below is read from the parent's SSL configuration, so the parent and its
    // config must be non-null when this is constructed.
    parent_ = parent;

    sslConf_ = parent_.getConfig().getSSLConfig();

    String protocol = sslConf_.getProtocol();
    String algorithm = sslConf_.getAlgorithm();
    String keyStoreType = sslConf_.getKeyStoreType();
    String keyStorePassword = sslConf_.getKeyStorePassword();
    String providerName = sslConf_.getProviderName();

    if (logger_.isLoggable(Level.FINEST)) {
      logger_.log(Level.FINEST, "protocol=" + protocol + " algorithm="
          + algorithm + " keyStoreType=" + keyStoreType);
    }

    InputStream is = sslConf_.getKeyStoreInputStream();

    // The provider class named in the config is loaded by reflection and registered with the JVM
    // before any SSL factory is requested, so that the getInstance calls below can find its
    // protocol and algorithms.
    try {
      Security.addProvider((Provider) Class.forName(providerName).newInstance());
    } catch (InstantiationException e) {
      throw new GcommException(GcommException.SSLPROVIDERINSTANTIATION
          + providerName, e);
    } catch (IllegalAccessException e) {
      throw new GcommException(GcommException.SSLPROVIDERINSTANTIATION
          + providerName, e);
    } catch (ClassNotFoundException e) {
      throw new GcommException(GcommException.SSLPROVIDERCLASSNOTFOUND
          + providerName, e);
    } catch (ClassCastException e) {
      throw new GcommException(GcommException.SSLPROVIDERCLASSCAST, e);
    }

    // A null key store password throws here, before the try block, so it is not wrapped as an SSL
    // init failure.
    char[] kStorePassword = keyStorePassword.toCharArray();
    try {
      sslContext_ = SSLContext.getInstance(protocol);
      keyMgrFactory_ = KeyManagerFactory.getInstance(algorithm);
      // One algorithm name is used for both the key manager and the trust manager factories.
      trustMgrFactory_ = TrustManagerFactory.getInstance(algorithm);
      keyStore_ = KeyStore.getInstance(keyStoreType);
      // The same key store supplies this member's own key and the certificates it trusts, so peers
      // must present certificates found in this store.
      keyStore_.load(is, kStorePassword);
      keyMgrFactory_.init(keyStore_, kStorePassword);
      trustMgrFactory_.init(keyStore_);
      // A null SecureRandom lets the SSL context choose its default source.
      sslContext_.init(keyMgrFactory_.getKeyManagers(), trustMgrFactory_
          .getTrustManagers(), null);
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "close keystore stream");
      }
      // The stream is closed only on success; if any step above throws, it stays open.
      is.close();
    } catch (Exception e) {
      throw new GcommException(GcommException.SSLINIT, e);
    }
  }

  /** return an instance */
  static SSLManager getInstance(ConnectionOwner parent) throws GroupException {
    return new SSLManager(parent);
  }

  /**
   * {@link SSLServerSocketFactory} used to create the {@link ServerSocket}
   * whereas this factory is extracted from the implicit {@link SSLContext}
   * constructed with the construction of this global instance.
   */
  private SSLServerSocketFactory getServerSocketFactory() {
    SSLServerSocketFactory factory = null;
    // The default JVM factory is used only when no context was set; after a successful constructor
    // the configured context is always used.
    if (sslContext_ != null) {
      factory = sslContext_.getServerSocketFactory();
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Got secure ServerSocketFactory");
      }
    } else {
      factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Got default secure ServerSocketFactory");
      }
    }
    return factory;
  }

  /**
   * Creates the secure socket using implicit {@link SSLContext}.
   * 
   * @param port
   * @param backlog
   * @return the created {@link SSLServerSocket}
   * @throws IOException
   */
  ServerSocket createSSLServerSocket(int port, int backlog) throws IOException {
    return createSSLServerSocket(port, backlog, null);
  }

  /**
   * 
   * @param port
   * @param backlog
   * @param addr
   * @return the created {@link SSLServerSocket}
   * @throws IOException
   */
  ServerSocket createSSLServerSocket(int port, int backlog, InetAddress addr)
      throws IOException {

    if (logger_.isLoggable(Level.FINEST)) {
      logger_.log(Level.FINEST, "Create Secure Server Socket");
    }

    SSLServerSocketFactory factory = getServerSocketFactory();

    ServerSocket socket = null;

    // A null address binds on all local interfaces.
    if (addr == null) {
      socket = factory.createServerSocket(port, backlog);
    } else {
      socket = factory.createServerSocket(port, backlog, addr);
    }

    if (socket == null) {
      throw new IOException(GcommException.SSLSOCKET);
    }

    // When client auth is configured, a connecting peer without a certificate the trust store
    // accepts is rejected during the handshake.
    if (sslConf_.getClientAuth() == true) {
      ((SSLServerSocket) socket).setNeedClientAuth(true);
    }
    return socket;
  }

  /**
   * {@link SSLSocketFactory} used to create the {@link Socket} whereas this
   * factory is extracted from the implicit {@link SSLContext} constructed with
   * the construction of this global {@link SSLManager} object.
   */
  private SSLSocketFactory getSocketFactory() {

    SSLSocketFactory factory = null;

    if (sslContext_ != null) {
      factory = sslContext_.getSocketFactory();
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Got secure SocketFactory");
      }
    } else {
      factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "Got default secure SocketFactory");
      }
    }
    return factory;
  }

  /**
   * Factory method of creating a secure socket using implicit
   * {@link SSLContext}.
   * 
   * @return the created secure socket
   * @throws IOException
   */
  Socket createSSLSocket() throws IOException {

    Socket sock = null;
    SSLSocketFactory factory = getSocketFactory();

    if (factory != null) {
      // The socket is created unconnected; the caller must connect it to a peer before using it.
      sock = factory.createSocket();
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "created secure Socket");
      }
    } else {
      if (logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "no SSLSocketFactory!");
      }
    }
    // Callers get either a socket or an IOException, never null.
    if (sock == null) {
      throw new IOException(GcommException.SSLSOCKET);
    }

    return sock;
  }

}
