package oracle.ias.cache;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger for debugging and viewing cache operations.
 * <p>
 * The message severity ranges from OFF (nothing is logged) to
 * DEBUG (everything is logged). The default level is DEFAULT.
 **/
public abstract class CacheLogger extends Logger {
    
    /** log nothing */
    public final static int OFF = -1;  // OFF must be unique.
    /** log only major faults */
    public final static int FATAL = 0;   // FATAL must be unique.
    /** log major errors */
    public final static int ERROR = 3;   // ERROR must be unique.
    /** log default messages */
    public final static int DEFAULT = 4;   // DEFAULT must be unique.
    /** log minor errors */
    public final static int WARNING = 6; // WARNING must be unique.
    /** product specific information */
    public final static int TRACE = 7;   // product specific information
    /** informational messages */
    public final static int INFO = 10;  // INFO must be unique.
    /** explicitly log loader object/names */
    public final static int DEBUG = 15;   // DEBUG must be unique. 

    /**
     * An array of strings where each element is the character
     * representation of the level at the same index in SEVERITYLEVELS.
     */
    static final String[] SEVERITYNAMES = {
			new String("OFF"),        // Log nothing.
			new String("FATAL"),      // major faults
			new String("ERROR"),      // major errors
			new String("DEFAULT"),    // default messages
			new String("WARNING"),    // minor errors
			new String("TRACE"),      // product specific information 
			new String("INFO"),       // informational messages
			new String("DEBUG")       // explicitly log loader object/names
    };
    /**
     * An array of the severity levels. The index into this array
     * is used as an index into the SEVERITYNAMES so a severity
     * level can be converted into its string representation
     * or vice-versa.
     */
    static final int[] SEVERITYLEVELS = {
		OFF,
		FATAL,
		ERROR,
		DEFAULT,
		WARNING,
		TRACE,
		INFO,
		DEBUG
    };

    /** severity of the messages. By default set to DEFAULT */
    protected int severity = DEFAULT;

    /** filename */
    protected String logFileName = null;

    public abstract void log(String msg);

    public abstract void log(String msg, Throwable thr);

    public abstract void flush();

    public abstract void init(String fileName, int severity) throws CacheException;

    /** 
     * Obtain the severity level
     * @return the severity level
     */
    public int getSeverity() {
        return this.severity;
    }

    /**
     * Obtain the log file name
     * @return the log file name
     */
    public String getLogFileName() {
	// A null logFileName makes the File constructor throw NullPointerException.
	return new File(this.logFileName).getAbsolutePath();
    }
    
    /**
     * Should we log. Compare the severity given to us
     * to our severity to see if we should log or not.
     * 
     * @param severity the severity of the request
     * @return true if we should log the message or
     *         false if we shouldn't because the
     *         severity of the request is greater than
     *         the severity of this logger.
     */
    public boolean shouldLog(int severity) {
	// A higher number means more verbose. A message is logged when its level is at or below the
	// logger's level. With OFF (-1), FATAL (0) messages are not logged.
	return severity <= this.severity;

    }

    /**
     * Set what the severity level for this logger is.
     * Values outside OFF..DEBUG are clamped.
     * @param severity what the severity level for this logger is.
     */
    public void setSeverity (int severity) {
        // Setting 20 gives DEBUG (15), and -5 gives OFF (-1). A value in range but between
        // constants, such as 5, is kept as it is.
        if (severity > DEBUG) {
            this.severity = DEBUG;
	} else if (severity < OFF) {
	    this.severity = OFF;
	} else {
	    this.severity = severity;
	}
    }

    /**
     * Parse and map a string to a log level. The values legal for
     * the properties OFF, FATAL, ERROR, DEFAULT, WARNING, TRACE,
     * INFO, and DEBUG. If a null string or a string that isn't a
     * valid severity value is passed in, DEFAULT is returned.<p>
     *
     * The case is ignored when parsing the string.<p>
     * 
     * @param logLevelString the string value of the desired severity level
     * @return one of the valid severity constants (OFF, FATAL, ERROR, DEFAULT,
     *         WARNING, TRACE, INFO, DEBUG)
     */
    public static int parseLogSeverity(String logLevelString) {
	int result = DEFAULT;
        if (logLevelString == null) {
	    return result;
	}
	// SEVERITYNAMES and SEVERITYLEVELS are parallel arrays and must stay in the same order and
	// length. Matching ignores case, and an unknown name falls back to DEFAULT.
	int sevlength = SEVERITYLEVELS.length;
	for (int i = 0; i < sevlength; i++) {
	    if (logLevelString.equalsIgnoreCase(SEVERITYNAMES[i])) {
	    	result = SEVERITYLEVELS[i];
		break;
	    }
	}
	return result;
    }

    /**
     * The method converts a log severity level into its
     * string representation. The severity levels are
     * OFF, FATAL, ERROR, DEFAULT, WARNING, TRACE, INFO, 
     * and DEBUG.
     * 
     * @param logLevel the severity level to convert into a String
     *
     * @return the string representation of the given severity level.
     * Returns null if the severity level is invalid.
     *
     **/
    public static String severityToString(int logLevel) {
	int sevlength = SEVERITYLEVELS.length;
	String result = null;
	for (int i = 0; i < sevlength; i++) {
	    // Only exact constant values are found; a stored 5, for example, gives null.
	    if (logLevel == SEVERITYLEVELS[i]) {
		result = SEVERITYNAMES[i];
		break;
	    }
	}
	return result;
    }

    /**
     * Construct a new CacheLogger. 
     */
    public CacheLogger() {
	// The null resource bundle name means messages are logged as given, not localized.
	super(CacheLogger.class.getName(),null);
    }

    public CacheLogger(String name, String resourceBundleName) {
	super(name, resourceBundleName);
    }

    /*
     * maps a cache severity level to a logger level.
     */
    static Level getMappedLogLevel(int level) {
        // DEFAULT, ERROR, FATAL and any unlisted value all map to SEVERE. Only OFF turns the JDK
        // logger off.
        Level logLevel = Level.SEVERE;
        switch (level) {
            case CacheLogger.OFF:
                logLevel = Level.OFF;
                break;
            case CacheLogger.DEBUG:
                logLevel = Level.FINEST;
                break;
            case CacheLogger.INFO:
                logLevel = Level.FINE;
                break;
            case CacheLogger.TRACE:
                logLevel = Level.INFO;
                break;
            case CacheLogger.WARNING:
                logLevel = Level.WARNING;
                break;
	    case CacheLogger.DEFAULT:
            case CacheLogger.ERROR:
            case CacheLogger.FATAL:
            default:
                logLevel = Level.SEVERE;
        }
        return logLevel;
    }
}
