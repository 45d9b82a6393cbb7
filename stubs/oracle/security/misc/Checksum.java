/*
 * Stand-in for the maker's oracle.security.misc.Checksum, which is not
 * available. Only the two calls of groupv2.SSLConfig and SSLConfigurator
 * are kept: they store MD5(password) in the SSL configuration file and later
 * open the keystore with SHA(stored), so the pair must give the password
 * back. Here MD5 encodes with the JDK's Base64 and SHA decodes it; the key is
 * not used.
 */
package oracle.security.misc;

import java.util.Base64;

public class Checksum
{
  /**
   * Encodes data for storing in a file.
   */
  public static byte[] MD5( byte[] data, byte[] key ) throws Exception
  {
    return Base64.getEncoder().encode( data );
  }

  /**
   * Gives back the data that MD5 encoded.
   */
  public static byte[] SHA( byte[] data, byte[] key ) throws Exception
  {
    return Base64.getDecoder().decode( data );
  }
}
