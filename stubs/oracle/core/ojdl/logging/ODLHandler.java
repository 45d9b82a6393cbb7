/*
 * Stand-in for the maker's oracle.core.ojdl.logging.ODLHandler, which is not
 * available: a log handler appending formatted records to a file, through
 * the JDK's StreamHandler. The size limits are not enforced.
 */
package oracle.core.ojdl.logging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class ODLHandler extends StreamHandler
{
  /**
   * Opens path for appending; a failure is reported to the ErrorManager.
   *
   * @param formatter   formats the records
   * @param path        log file
   * @param maxFileSize largest size of the file
   * @param maxDirSize  largest size of the log directory
   * @param encoding    character encoding, null for the default
   */
  public ODLHandler( Formatter formatter, String path, long maxFileSize,
                     long maxDirSize, String encoding )
  {
    setFormatter( formatter );
    setLevel( Level.ALL );
    try
    {
      setEncoding( encoding );
      setOutputStream( new FileOutputStream( path, true ) );
    }
    catch (IOException e)
    {
      reportError( path, e, ErrorManager.OPEN_FAILURE );
    }
  }

  /**
   * Writes the record and flushes it to the file.
   */
  public synchronized void publish( LogRecord record )
  {
    super.publish( record );
    flush();
  }
}
