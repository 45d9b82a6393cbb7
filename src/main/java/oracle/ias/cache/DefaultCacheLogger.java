package oracle.ias.cache;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Default implementation of the <code>CacheLogger</code> class.
 * The <code>CacheLogger</code> logs information according to the
 * specified logging <i>severity level</i>.
 *
 */
public class DefaultCacheLogger extends CacheLogger {
    
    /** Type of a string log message. */
    private static final int STRING_TYPE = 0;
    
    /** Type of an exception log message. */
    private static final int EXCPT_TYPE = 1;
    
    /** Frequency (ms) of background flush. */
    private static final int BGFLUSH_DELPAY = 5*1000;
    
    /** Data separator used by the log method. */
    private static final String TAB = " ";
    
    /** Logger name assigned to default cache logger. */
    static final String LOGGER_NAME =
	"oracle.ias.cache.DefaultCacheLogger";
	
    /** Date and time string format. */
    private static final String DATE_TIME_FORMAT =
	"yyyy-MM-dd E hh:mm:ss.SSS a z";
	
    /** Default size of log buffer. */
    private final int DEFAULT_SIZE = 1000;
	
    /** Log file descriptor. */
    private FileOutputStream fd = null;
	
    /** Log record buffer. */
    private LogRecord[] buffer = null;
	
    /** Default log file name */
    private String defaultLogFile = "javacache.log";		

    /** Next insertion slot in the log buffer. */
    private int nextInsert, startFlush, recordCount, recordPerFlush;
    
    /** 
     * Flag used to indicate whether or not to show the timestamp 
     * in the logs
     */
    private boolean showTimeStamp = true;
    
    /** 
     * Flag used to indicate whether or not to show the thread id
     * in the logs
     */
    private boolean showThreadId = false;    

    /** Date used to mark the log messages. */
    private Date timeOfDate;
    
    /** Date and time format. */
    private SimpleDateFormat dateFormat;
    /**
     * Formats the cache id with no grouping, no fraction and at least three digits, e.g. 7 prints
     * "007" and 1234 prints "1234".
     */
    private NumberFormat numFormat;    
	
    /**
     * Creates a default cache event logger with the specified logging
     * <i>severity level</i> and with a default log file name 
     * <i>javacache.log</i>.
     * 
     * @param severity Logging severity level 
     * @throws oracle.ias.cache.CacheException if there is an error creating the
     *                                     logger
     */ 
    public DefaultCacheLogger(int severity) throws CacheException {
	super(LOGGER_NAME, null);
    // Called before init, so a severity of 15 or higher turns on thread ids and timestamps before
    // the first record is taken.
    setSeverity(severity);
	// Null means using the default log file.
	logFileName = null;
	// Allocates the 1000-slot ring buffer and opens the log file for appending.
	init(DEFAULT_SIZE);
    }
	
    /**
     * Creates a default cache event logger with the specified logging
     * <i>severity level</i> and log file name.
     *
     * @param severity    Logging severity level
     * @param logFileName Name of log file to save logging information
     * @throws oracle.ias.cache.CacheException if there is an error creating the
     *                                     logger
     */
    public DefaultCacheLogger(int severity, 
                              String logFileName)
    throws CacheException {
	super(LOGGER_NAME, null);
    setSeverity(severity);
	this.logFileName = logFileName;
	init(DEFAULT_SIZE);
    }
	
    /**
     * Creates a default cache event logger.
     * 
     * @throws oracle.ias.cache.CacheException if there is an error creating the
     *                                     logger
     */
    public DefaultCacheLogger() throws CacheException {
	// Leaves the buffer null, so log and flush do nothing until init(String, int) is called.
	super(LOGGER_NAME, null);
    }
	
    /**
     * Initialize the default cache event logger with the specified logging
     * <i>severity level</i> and log file name.
     * 
     * @param logFileName Name of log file to save logging information
     * @param severity    Logging severity level
     * @throws oracle.ias.cache.CacheException if there is an error creating the
     *                                     logger
     */
    public void init(String logFileName, int severity) 
    throws CacheException {
	// Assigns severity directly, so the rule in setSeverity that turns on thread ids and
	// timestamps does not apply here.
	this.severity    = severity;
	this.logFileName = logFileName;
	// If the buffer already exists, init returns at once and the file already open stays in use.
	init(DEFAULT_SIZE);
    }
    
    /**
     * Initializes the cache event logger with a pre-allocated buffer to
     * store logging data and open the log file.
     *
     * @param cacheSize Size of the logging buffer
     * @throws oracle.ias.cache.CacheException if there is an error creating the
     *                                     logger
     */
    private synchronized void init(int cacheSize)
    throws CacheException {
	if (buffer != null) // Logger already initialized.
	    return;
		
	buffer = new LogRecord[cacheSize];
		
	for (int i = 0; i < cacheSize; i++) {
	    // Slots are allocated once and reused. A null time marks a slot that was never written,
	    // and dumpBuffer relies on this.
	    buffer[i]      = new LogRecord();
	    buffer[i].time = null;
	}
		
	nextInsert       = startFlush = 0;
	// Both counts equal the buffer size, so an automatic flush happens only when the insertion
	// index wraps back to 0.
	recordCount  = cacheSize;
	recordPerFlush = cacheSize;
		
	// Date and time formats.
	timeOfDate = new Date();
	dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
	numFormat = NumberFormat.getNumberInstance();
	numFormat.setGroupingUsed(false);
	numFormat.setMinimumIntegerDigits(3);
	numFormat.setMaximumFractionDigits(0);
		
        // Open log file.
	try {		
	    if (logFileName != null) {
		// The file is opened in append mode, so earlier log content is kept.
		fd = new FileOutputStream(logFileName, true);               
	    } else {
		logFileName = defaultLogFile;
		fd = new FileOutputStream(defaultLogFile, true);
	    }		
	} catch (IOException e) {
	    // An IOException aborts construction. Any other failure leaves fd null, and flushes then
	    // write nothing.
	    throw new CacheException(e.toString());
	} catch (Exception ee) {
	    // Use default.
	    fd = null;
	}
    }
	
    /**
     * Finalize by closing the log file.
     */
    public void finalize() {
	try {
	    // Throws NullPointerException when no file was opened; the catch absorbs it.
	    fd.close();
	} catch (Exception e) {
            fd = null;
	}
    }

    /**
     * Flushes the pending contents of the log buffer to the log file.
     */
    synchronized void flushBuffer() {
        if (buffer == null)
	    return;
        // Writes records from startFlush up to, not including, nextInsert. startFlush never passes
        // nextInsert, because insert flushes the tail and resets it to 0 on wrap.
        flushRecords(startFlush, false);
        startFlush = nextInsert;
    }
    
    /**
     * Used to flush the log buffer to the standard output.
     */
    void dumpBuffer() {
        if (buffer == null)
	    return;
        BufferedOutputStream bufferedStream = 
            new BufferedOutputStream(System.out, 1024*4);
        // The writer is only flushed, never closed, so System.out stays open.
        PrintWriter out = new PrintWriter(bufferedStream, false);
        // A slot gets a time only when timestamps are on. A non-null time in the next slot means
        // the buffer has wrapped, so the older tail is written first to keep order.
        if (buffer[nextInsert].time != null)
            writeRecords(nextInsert, recordCount, out);
        writeRecords(0, nextInsert, out);
        try {out.flush();} catch(Exception e) {}
    }
	
    /**
     * Used to flush the internal cache of log records to the log file.
     *
     * @param first        Starting (first) log record to be flushed
     * @param initialFLush If true, flush up to the per-flush record count,
     *                     otherwise up to the next insertion slot
     */
    private void flushRecords(int first, boolean initialFLush) {
	// Log file already closed.
        if (fd == null) {
	    return;
        }
        BufferedOutputStream bufferedStream = 
            new BufferedOutputStream(fd, 1024*4);
        // Not closed after use, because closing it would close fd as well.
        PrintWriter out = new PrintWriter(bufferedStream, false);
        int last = nextInsert;
        // At wrap nextInsert is already 0, so the last index comes from recordPerFlush, the end of
        // the buffer.
        if (initialFLush) last = recordPerFlush;
        writeRecords(first, last, out);
        // Write errors are ignored, so logging never throws to the caller.
        try {out.flush();} catch(Exception e) {}
    }
	
    /**
     * Inserts a new log entry on the internal cache buffer.
     *
     * @param recType Log record type 
     * @param msg     Cache message
     * @param ex      Exception entry
     */
    private synchronized void insert(int recType, 
                                     String msg, 
                                     Throwable ex) {
	// Cache slot to be used.  
        if (buffer == null)
	    return;
        // The slot is overwritten in place. After a wrap it holds the oldest record, which was
        // flushed when the index last reached 0.
        LogRecord record = buffer[nextInsert];
        record.recordType = recType;
        record.message = msg;
        record.ex = ex;
        // Thread and time are captured now because the record may be written later, from another
        // thread.
        record.threadId = Thread.currentThread().toString();
        if (showTimeStamp && timeOfDate != null) {
            timeOfDate.setTime(System.currentTimeMillis());
            record.time = dateFormat.format(timeOfDate);
        }
	
	// E.g. with 1000 slots, the index becomes 0 after slot 999.
	nextInsert = (nextInsert + 1) % recordCount;
	if ((nextInsert % recordPerFlush) == 0) {
            flushRecords(startFlush, true);
            startFlush = nextInsert;
	}
    }
	
    /**
     * Writes the log records to the cache log file.
     *
     * @param first    Starting log record to be flushed
     * @param last  Last log record to be flushed
     */
    private synchronized void writeRecords(int first, int last, 
    PrintWriter out) {
	// First buffer to be dumped.
	LogRecord record = buffer[nextInsert];
	
	// first is inclusive and last exclusive; when first >= last nothing is written.
	for (int loop = first; loop < last; loop++) {
	    // Next record to be flushed.
	    record = buffer[loop];
		
	    switch (record.recordType) {
	    case STRING_TYPE :
		dumpString(record, out);
		break;    
	    case EXCPT_TYPE :
		dumpException(record, out);
		break;
	    // Records of an unknown type are skipped.
	    default :
		break;
	    }
	}
    }

    /**
     * Puts a plain log entry to the log file.
     *
     * @param record  Record being dumped
     * @param out     Print stream 
     */
    private void dumpString(LogRecord record, PrintWriter out)
    {
        // Line format is "[time] [thread] 007 message". Time and thread are optional; the id and
        // the message always appear.
        if (showTimeStamp) {
            out.print("[" + record.time + "]");
            out.print(TAB);
        }
        if (showThreadId) {
            out.print("[" + record.threadId + "]");
            out.print(TAB);
        }
        out.print(numFormat.format(CacheInternal.cacheId));
        out.print(TAB);
	out.println(record.message);
    }
	
    /**
     * Puts an exception log entry to the log file.
     *
     * @param record  Record being dumped
     * @param out     Print stream 
     */
    private void dumpException (LogRecord record, PrintWriter out)
    {
        if (showTimeStamp) {
            out.print("[" + record.time + "]");
            out.print(TAB);
        }
        if (showThreadId) {
            out.print("[" + record.threadId + "]");
            out.print(TAB);           
        }
        out.print(numFormat.format(CacheInternal.cacheId));        
        out.print(TAB);
	if (record.message != null)
	    out.println(record.message);
	// ex must not be null for an exception record. The message above is optional, while a plain
	// record prints "null" for a missing message.
	record.ex.printStackTrace(out);
    }
	
    /**
     * Logs a plain message.
     *
     * @param message The message to be logged
     */
    public void log(String message) {
	// Check for logging severity level.
	if (severity == -1)
	    return;
	// Only severity -1 suppresses logging; every other value records all messages regardless of
	// level.
	insert(STRING_TYPE, message, null);
    }
	
    /**
     * Logs a plain message along with an exception.
     *
     * @param message The message to be logged
     * @param ex      The thown exception to be logged
     */
    public void log(String message, Throwable ex) {
	// Check for logging severity level.
	if (severity == -1)
	    return;
	insert(EXCPT_TYPE, message, ex);
    }
    
    /**
     * Sets whether or not to show time stamp in the log messages.
     * @param value boolean value inidcating whether time stamps should be
     *              shown in the logs
     */
    public void setShowTimeStamp(boolean value) {
        showTimeStamp = value;
    }

    /**
     * Sets whether or not to show the thread identifier in the log messages.
     * @param value boolean inidcating whether thread identifier should be
     *              shown in the logs
     */
    public void setShowThreadId(boolean value) {
        showThreadId = value; 
    }
    
    /**
     * Flushes the internal log cache to the log file.
     */
    public void flush() {
	// Check for logging severity level.
	if (severity == -1)
	    return;
	flushBuffer();
    }
    
    /**
     * Set the severity level for this logger
     *  @param severity the new severity level.
     */
    public void setSeverity (int severity) {
        // Severity 15 or higher forces thread ids and timestamps on. Lower values leave both flags
        // as they were.
        if (severity >= 15) {
            setShowThreadId(true);
            setShowTimeStamp(true);               
        } 
        super.setSeverity(severity);
    }
}
