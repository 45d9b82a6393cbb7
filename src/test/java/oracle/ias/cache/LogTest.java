/*
 * Each test writes a configuration file into the temporary folder, runs main in a child JVM
 * through DiskSupport.run, and then reads the log file the child left behind. child places this
 * class's name in front of its arguments, so main gets the mode in args[0] and, for every mode
 * except logger, the configuration path in args[1]. The assertions look for fixed log texts such
 * as "Initializing..." to tell which destination and level took effect.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logging. The cache sets up its log once per JVM, and the default cache
 * logger writes to the working directory, so each case runs main below in
 * a JVM of its own, in a temporary folder.
 */
public class LogTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The child JVM: open, severity or logger, then the configuration file. */
  public static void main(String[] args) throws Exception
  {
    // The logger mode writes only through the default cache logger, never opens a cache and reads
    // no args[1].
    if (args[0].equals("logger"))
    {
      CacheLogger logger = Cache.getCacheLogger();
      logger.log("first record");
      logger.log("failed", new Exception("boom"));
      logger.flush();
      // OFF sits between two flushes, so "not written" is dropped.
      // defaultCacheLoggerWritesJavacacheLog asserts that it is absent.
      logger.setSeverity(CacheLogger.OFF);
      logger.log("not written");
      // The default severity is restored before the last flush.
      logger.setSeverity(CacheLogger.DEFAULT);
      logger.flush();
      return;
    }
    Cache.open(args[1]);
    // "quiet" is defined under the configured level. With logLevel=OFF, the severity test expects
    // nothing about it in the log.
    CacheAccess.defineRegion("quiet");
    if (args[0].equals("severity"))
    {
      // DEBUG is set after open, so only "loud" is defined under it and appears in the log.
      Cache.setLogSeverity(CacheLogger.DEBUG);
      CacheAccess.defineRegion("loud");
    }
    Cache.close();
  }

  private void child(String... args) throws Exception
  {
    // The class name goes first. For example, child("open", path) runs LogTest with the arguments
    // open and path.
    String[] cmd = new String[args.length + 1];
    cmd[0] = LogTest.class.getName();
    System.arraycopy(args, 0, cmd, 1, args.length);
    DiskSupport.run(tmp.getRoot(), cmd);
  }


  private String write(String name, String text) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    Files.writeString(f.toPath(), text);
    return f.getPath();
  }

  private String read(String name) throws Exception
  {
    return Files.readString(new File(tmp.getRoot(), name).toPath());
  }

  private String loggingXml(String inner) throws Exception
  {
    // The name is always cache.xml in the temporary folder, so a relative location such as x.log
    // resolves into that same folder.
    return write("cache.xml", "<?xml version=\"1.0\"?>\n<cache-configuration>\n"
                 + inner + "</cache-configuration>\n");
  }

  @Test
  public void propertiesLogFileAtLogLevel() throws Exception
  {
    String log = new File(tmp.getRoot(), "p.log").getPath();
    // FINE also writes the "Using CacheAttributes" record, which TRACE in xmlLoggingElement leaves
    // out.
    child("open", write("c.properties", "logFileName=" + log + "\nlogLevel=FINE\n"));
    String text = read("p.log");
    assertTrue(text, text.contains("Initializing..."));
    assertTrue(text, text.contains("Using CacheAttributes"));
  }

  @Test
  public void xmlLoggingElement() throws Exception
  {
    // a relative location is taken from the folder of the file; TRACE is INFO
    child("open", loggingXml("<logging><location>x.log</location>"
                             + "<level>TRACE</level></logging>\n"));
    String text = read("x.log");
    assertTrue(text, text.contains("Initializing..."));
    assertFalse(text, text.contains("Using CacheAttributes"));
  }

  @Test
  public void overrideLogConfigurationReadsConfigFile() throws Exception
  {
    // A java.util.logging properties file that sends the cache's records through a FileHandler to
    // jul.log.
    String jul = write("jul.properties",
      "oracle.ias.cache.handlers=java.util.logging.FileHandler\n"
      + "oracle.ias.cache.level=INFO\n"
      + "java.util.logging.FileHandler.pattern="
      + new File(tmp.getRoot(), "jul.log").getPath() + "\n"
      + "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n");
    // With the override and a readable config file, records go to jul.log and own.log is never
    // created, as the test asserts.
    child("open", loggingXml("<logging overrideLogConfiguration=\"true\">"
                             + "<location>own.log</location><level>DEBUG</level>"
                             + "<configFileLocation>" + jul + "</configFileLocation>"
                             + "</logging>\n"));
    assertTrue(read("jul.log").contains("Initializing..."));
    assertFalse(new File(tmp.getRoot(), "own.log").exists());
  }

  @Test
  public void unreadableLogConfigurationFallsBackToLogFile() throws Exception
  {
    String missing = new File(tmp.getRoot(), "missing.properties").getPath();
    // The config file does not exist, so the location own.log is used instead.
    child("open", loggingXml("<logging overrideLogConfiguration=\"true\">"
                             + "<location>own.log</location><level>TRACE</level>"
                             + "<configFileLocation>" + missing + "</configFileLocation>"
                             + "</logging>\n"));
    assertTrue(read("own.log").contains("Initializing..."));
  }

  @Test
  public void defaultCacheLoggerWritesJavacacheLog() throws Exception
  {
    child("logger");
    // The default logger writes javacache.log in the child's working directory, which is the
    // temporary folder.
    String text = read("javacache.log");
    assertTrue(text, text.contains("first record"));
    assertTrue(text, text.contains("java.lang.Exception: boom"));
    assertFalse(text, text.contains("not written"));
  }

  @Test
  public void setLogSeverityChangesWhatIsWritten() throws Exception
  {
    String log = new File(tmp.getRoot(), "s.log").getPath();
    // OFF from the start keeps the "quiet" definition out of the log until the severity is raised.
    child("severity", write("c.properties", "logFileName=" + log + "\nlogLevel=OFF\n"));
    String text = read("s.log");
    assertFalse(text, text.contains("\"quiet\""));
    assertTrue(text, text.contains("defineRegion(\"loud\""));
  }
}
