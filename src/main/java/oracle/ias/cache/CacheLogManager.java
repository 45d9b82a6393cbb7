/*
 * Applies the logging configuration file named in the cache attributes to the logging system. Only
 * when that throws does it give the passed logger its own text handler on the attribute's log file
 * and the attribute's level.
 */
package oracle.ias.cache;

import java.util.logging.Logger;

import oracle.core.ojdl.ODLTextFormatter;
import oracle.core.ojdl.logging.LoggingConfiguration;
import oracle.core.ojdl.logging.ODLHandler;

class CacheLogManager {
    void init(Logger logger, CacheAttributes attr) {
        ODLHandler handler = null;        
        try {
            LoggingConfiguration.readConfiguration(attr.getLoggerConfigurationFileName());
        }
        catch (Exception e) {
            // no usable logging configuration: log to the configured file instead
            ODLTextFormatter formatter = new ODLTextFormatter();
            handler = new ODLHandler(formatter, attr.logFileName, Long.MAX_VALUE, Long.MAX_VALUE, null);
            logger.addHandler(handler);
            logger.setLevel(attr.getLogLevel());
        }
    }
}
