/*
 * Stand-in for the maker's oracle.core.ojdl.ODLTextFormatter, which is not
 * available: a plain text log formatter; the JDK's SimpleFormatter does the
 * work.
 */
package oracle.core.ojdl;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class ODLTextFormatter extends Formatter
{
  private final SimpleFormatter text = new SimpleFormatter();

  /**
   * Formats one record as text.
   */
  public String format( LogRecord record )
  {
    return text.format( record );
  }
}
