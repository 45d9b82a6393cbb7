package oracle.ias.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import oracle.security.misc.Checksum;

/**
 * Reads and writes the SSL configuration file: the keystore location and
 * its password. The file holds one entry per name of NAMES, in that order,
 * each a 4-byte length followed by its bytes; the password is stored
 * through Checksum.MD5 and read back through Checksum.SHA.
 */
public class SSLConfigurator
{
  public static final String KEYSTORE = "KeyStore_Location";
  public static final String PASSWORD = "KeyStore_Password";

  private static final String[] NAMES = { KEYSTORE, PASSWORD };

  /**
   * Reads the entries of the file.
   *
   * @param file   the SSL configuration file
   * @param decode true to give back the usable password
   * @return KEYSTORE and PASSWORD mapped to their values
   * @throws CacheException if the file cannot be read or is not valid
   */
  public static HashMap list( String file, boolean decode )
    throws CacheException
  {
    HashMap map = new HashMap();
    try
    {
      // The file size is the upper bound for every entry length read below.
      long fileLength = new File( file ).length();
      DataInputStream in = new DataInputStream( new FileInputStream( file ) );
      try
      {
        // Entries are matched to NAMES by position. An entry beyond the last name fails the array
        // index, and the file is then reported invalid.
        for (int i = 0; in.available() > 0; i++)
        {
          int length = in.readInt();
          // a length beyond the file is a damaged entry, not an allocation
          if (length > fileLength)
          {
            throw new IOException( file );
          }
          byte[] data = new byte[length];
          in.readFully( data );
          // The password goes through Checksum.SHA only when decode is asked. Otherwise its stored
          // bytes are returned as they are.
          if (decode && NAMES[i].equals( PASSWORD ))
          {
            data = Checksum.SHA( data, null );
          }
          // Uses the platform default charset, the same one save uses through getBytes().
          map.put( NAMES[i], new String( data ) );
        }
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      throw invalid( e );
    }
    return map;
  }

  /**
   * Writes the entries of map to the file.
   *
   * @param file the SSL configuration file
   * @param map  KEYSTORE and PASSWORD mapped to their values
   * @throws CacheException if the file cannot be written
   */
  public static void save( String file, HashMap map ) throws CacheException
  {
    try
    {
      // Opening the stream truncates any existing file.
      DataOutputStream out = new DataOutputStream(
        new FileOutputStream( file ) );
      try
      {
        for (int i = 0; i < NAMES.length; i++)
        {
          // A name missing from the map makes this fail and the save is reported invalid. The file
          // then keeps only the entries written before the failure.
          byte[] data = ((String) map.get( NAMES[i] )).getBytes();
          if (NAMES[i].equals( PASSWORD ))
          {
            data = Checksum.MD5( data, null );
          }
          out.writeInt( data.length );
          out.write( data );
        }
      }
      finally
      {
        out.close();
      }
    }
    catch (Exception e)
    {
      throw invalid( e );
    }
  }

  /**
   * @return the exception telling that the SSL configuration is not valid
   */
  private static CacheException invalid( Exception e )
  {
    // the messages are loaded when a cache opens; CacheUtil runs without one
    if (CacheInternal.EXP_INVALID_SSLCONF == null)
    {
      CacheInternal.initExceptionLocale();
    }
    return new CacheException( CacheInternal.EXP_INVALID_SSLCONF, e );
  }
}
