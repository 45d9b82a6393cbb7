/*
 * Stand-in for the maker's oracle.core.ojdl.logging.LoggingConfiguration,
 * which is not available: reads a logging configuration file into the
 * JDK's LogManager, which also sets the handlers of loggers that exist.
 */
package oracle.core.ojdl.logging;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.LogManager;

public class LoggingConfiguration
{
  /**
   * Reads the logging configuration from file.
   */
  public static void readConfiguration( String file ) throws Exception
  {
    InputStream in = new FileInputStream( file );
    try
    {
      LogManager.getLogManager().updateConfiguration( in, null );
    }
    finally
    {
      in.close();
    }
  }
}
