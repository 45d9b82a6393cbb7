package oracle.ias.cache;

/**
 * One entry of the DefaultCacheLogger buffer.
 */
class LogRecord
{
  /** DefaultCacheLogger.STRING_TYPE or EXCPT_TYPE */
  int       recordType;
  /**
   * Filled field by field by the logger; the class has no methods.
   */
  String    message;
  Throwable ex;
  String    threadId;
  /** formatted time, null while the entry was never written */
  String    time;
}
