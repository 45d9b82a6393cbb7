/*
 * Holds SSL settings: provider class name, protocol, algorithm, keystore type, keystore path and
 * password, and a client-authentication flag. The file constructor takes the first four from
 * system properties, with inline defaults, and takes the keystore path and password from a binary
 * file read by list. The other constructor takes all six directly, and both set client
 * authentication to true. The file holds length-prefixed entries in NAMES order; list reads them
 * and save writes them, and each side passes the password through a Checksum digest.
 */
package oracle.ias.cache.groupv2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import oracle.ias.cache.commx.GroupException;
import oracle.security.misc.Checksum;

class SSLConfig {
/**
 * Name of the password entry, which list and save handle differently from the keystore path.
 */
static final String PASSWORD = "KeyStore_Password";
    static final String KEYSTORE = "KeyStore_Location";
    /**
     * Fixes the entry order in the file: the first entry is the keystore path and the second is
     * the password.
     */
    static final String[] NAMES = new String[]{
                                  KEYSTORE,
                                  PASSWORD};
    /**
     * Upper bound on one entry's byte length, checked in list before an array of that size is
     * allocated.
     */
    static final int    MAX_SIZE = 10000;
    private String protocol_;
    private String algorithm_;
    private String keystoreType_;
    private String keystore_;
    private String keystorePassword_;
    private String providerName_;
    private boolean clientAuth_;
    SSLConfig(String filename) throws GroupException {
        if (filename == null) {
            throw new GcommException(GcommException.INVALIDSSLCONF); 
        }
        // Only the four system properties below are read; the keystore path and password never
        // come from them.
        Properties properties = System.getProperties();
        String providerName = properties.getProperty(
                    "oracle.ias.cache.ssl.provider",
                    "com.sun.net.ssl.internal.ssl.Provider");
        String protocol = properties.getProperty(
                    "oracle.ias.cache.ssl.protocol",
                    "TLS");
        String algorithm = properties.getProperty(
                    "oracle.ias.cache.ssl.algorithm",
                    "SunX509");
        String keystoreType = properties.getProperty(
                    "oracle.ias.cache.ssl.keyStore.type",
                    "JKS");
        // With checksum set to true, the password placed in the map is the result of Checksum.SHA
        // over the stored bytes, not the bytes as stored.
        HashMap map = list(filename, true);
        String keyStore = (String)map.get(KEYSTORE);
        String keystorePassword = (String)map.get(PASSWORD); 
        // Both entries must be present; a file that holds only the keystore entry is rejected
        // here.
        if (keyStore == null || keystorePassword == null) {
            throw new GcommException(GcommException.INVALIDSSLCONF);
        }
        // Passing true fixes client authentication on; setClientAuth is the only way to change it.
        init(providerName, protocol, algorithm, keystoreType,
             keyStore, keystorePassword, true);
    }
    SSLConfig(String providerName, String protocol, String algorithm,
              String keystoreType, String keystore, String keystorePassword) {
        init(providerName, protocol, algorithm, keystoreType,
             keystore, keystorePassword, true);
    }
    private void init(String providerName, String protocol, String algorithm,
                      String keystoreType, String keystore,
                      String keystorePassword, boolean clientAuth) {
        providerName_ = providerName;
        protocol_ = protocol;
        algorithm_ = algorithm;
        keystoreType_ = keystoreType;
        keystore_ = keystore;
        keystorePassword_ = keystorePassword;
        clientAuth_ = clientAuth;
    }
    String getProtocol() {
        return protocol_;
    }
    String getAlgorithm() {
        return algorithm_;
    }
    String getKeyStoreType() {
        return keystoreType_;
    }
    String getKeyStorePassword() {
        return keystorePassword_;
    }
    InputStream getKeyStoreInputStream() throws GroupException {
        try {
            // Each call opens a new stream on the keystore path, which the caller owns and must
            // close. A missing file is reported as an invalid configuration.
            return new FileInputStream(keystore_);
        } catch (FileNotFoundException ex) {
            throw new GcommException(GcommException.INVALIDSSLCONF, ex);
        }
    }
    boolean getClientAuth() {
        return clientAuth_; 
    }
    String getProviderName() {
        return providerName_;
    }
    void setProtocol(String protocol){
        protocol_ = protocol;
    }
    void setAlgorithm(String algorithm) {
        algorithm_ = algorithm;
    }
    void setKeyStoreType(String keystoreType) {
        keystoreType_ = keystoreType;
    }
    void setKeyStorePassword(String keystorePassword) {
        keystorePassword_ = keystorePassword;
    }
    void setKeyStore(String keystore) {
        keystore_ = keystore;
    }
    void setClientAuth(boolean clientAuth) {
        clientAuth_ = clientAuth;
    }
    void setProviderName(String providerName) {
        providerName_ = providerName;
    }
    HashMap list(String filename, boolean checksum) throws GroupException {
        HashMap map = new HashMap();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
        } catch(FileNotFoundException ex) {
            throw new GcommException(GcommException.INVALIDSSLCONFFILE, ex);
        }
        // The file length bounds any single entry: a 30-byte file whose next length prefix reads
        // 50 is rejected even though 50 is below MAX_SIZE.
        int fileLength = (int)new File(filename).length();
        DataInputStream dis = new DataInputStream(fis);
        int index = 0;
        try {
            // Entries are length-prefixed values stored in the order of NAMES
            while(dis.available() > 0) {
                // readInt consumes four bytes as a big-endian int, matching the writeInt calls in
                // save.
                int length = dis.readInt();
                if (length > fileLength ||
                    length > MAX_SIZE) {
                    throw new
                        GcommException(GcommException.INVALIDSSLCONFFILE); 
                }
                byte[] array = new byte[length];
                // A single read may return fewer bytes than asked for; a short read is treated as
                // a bad file, not retried.
                int readLength = dis.read(array);
                if (readLength < length) {
                    throw new
                        GcommException(GcommException.INVALIDSSLCONFFILE);
                }
                // An entry's role comes from its position through index, not from anything stored
                // in the file.
                if (NAMES[index].equals(PASSWORD) && checksum) {
                    try {
                        array = Checksum.SHA(array, null);
                    } catch(Exception ex) {
                        throw new GcommException(
                            GcommException.INVALIDSSLCONFFILE, ex);
                    }
                    // new String decodes with the platform default charset, for both entries.
                    map.put(NAMES[index], new String(array));
                } else {
                    map.put(NAMES[index], new String(array));
                }
                index++;
            }
            fis.close();
        } catch(IOException ex) {
            // Any I/O failure, including a length prefix cut short at end of file, is reported as
            // INVALIDSSLCONFFILE.
            throw new GcommException(GcommException.INVALIDSSLCONFFILE);
        }
        return map;
    }
    /**
     * Writes the map in NAMES order, each entry as a four-byte length followed by its bytes; every
     * NAMES key must be present in the map.
     */
    private void save(String filename, HashMap map)
        throws GroupException {
        FileOutputStream fos=null;
        DataOutputStream dos=null;
        try {
            fos = new FileOutputStream(filename);
            dos = new DataOutputStream(fos);
        }catch(FileNotFoundException ex) {
            throw new GcommException(GcommException.INVALIDSSLCONFFILE, ex);
        }
        try {
            for (int index = 0; index < NAMES.length; index++) {
                String value = (String)map.get(NAMES[index]);
                byte[] array;
                if (NAMES[index].equals(PASSWORD)) {
                    try {
                        // The password is stored as the Checksum.MD5 result of its
                        // platform-default bytes, never as given.
                        array = Checksum.MD5(value.getBytes(), null);
                    } catch(Exception ex) {
                        throw new GcommException(
                            GcommException.INVALIDSSLCONFFILE, ex);
                    }
                } else {
                    array = value.getBytes();
                }
                int length = array.length;
                dos.writeInt(length);
                dos.write(array, 0, length);
            }
            // DataOutputStream adds no buffering of its own, so closing fos is enough to complete
            // the file.
            fos.close(); 
        } catch(IOException ex) {
            throw new GcommException(GcommException.INVALIDSSLCONFFILE, ex);
        }
    }
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("protocol=");
        buffer.append(protocol_);
        buffer.append(", algorithm=");
        buffer.append(algorithm_);
        buffer.append(", keystoreType=");
        buffer.append(keystoreType_);
        buffer.append(", keystorePassword=");
        // Masks the password so a printed configuration does not show it; null is printed only
        // when no password is set.
        buffer.append(keystorePassword_ == null ? null : "****");
        buffer.append(", providerName=");
        buffer.append(providerName_);
        buffer.append(", clientAuth=");
        buffer.append(clientAuth_);
        return buffer.toString();
    }
}
