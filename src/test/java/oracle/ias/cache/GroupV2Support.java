package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the GroupV2 tests: configuration files naming the groupv2
 * provider on 127.0.0.1, and child JVMs. Every cache runs in a child JVM
 * working in a folder of its own, because groupv2 opens its gcomm.log in the
 * working directory.
 */
class GroupV2Support
{
  static final String PROVIDER = "oracle.ias.cache.groupv2.GrpCommunication";

  /** The folder of one member under the test's temporary folder. */
  static File dir(File base, String name) throws Exception
  {
    File d = new File(base, name);
    d.mkdirs();
    return d;
  }

  /** A properties file naming the groupv2 provider with discovery on 127.0.0.1:port. */
  static File properties(File dir, int port) throws Exception
  {
    return write(new File(dir, "v2.properties"), "distribute=true\n"
                 + "communicationProvider=" + PROVIDER + "\n"
                 + "discoveryAddress=127.0.0.1:" + port + "\n"
                 + "logFileName=" + new File(dir, "cache.log").getPath() + "\n");
  }

  /** The same in XML: provider, local address and discoverer in communication. */
  static File xml(File dir, int port) throws Exception
  {
    return write(new File(dir, "v2.xml"), "<?xml version=\"1.0\"?>\n<cache-configuration>\n"
                 + "  <logging><location>" + new File(dir, "cache.log").getPath()
                 + "</location></logging>\n"
                 + "  <communication>\n"
                 + "    <provider>" + PROVIDER + "</provider>\n"
                 + "    <isDistributed>true</isDistributed>\n"
                 + "    <localAddress>127.0.0.1</localAddress>\n"
                 + "    <discoverer ip=\"127.0.0.1\" discovery-port=\"" + port + "\"/>\n"
                 + "  </communication>\n</cache-configuration>\n");
  }

  static File write(File f, String text) throws Exception
  {
    try (FileWriter w = new FileWriter(f))
    {
      w.write(text);
    }
    return f;
  }

  /** A child JVM running a main class in dir; its output lines are queued. */
  static class Child
  {
    final Process proc;
    final PrintWriter in;
    final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
    final Thread reader;

    Child(File dir, String main, String... args) throws Exception
    {
      String[] cmd = new String[4 + args.length];
      cmd[0] = System.getProperty("java.home") + "/bin/java";
      cmd[1] = "-cp";
      cmd[2] = System.getProperty("java.class.path");
      cmd[3] = main;
      System.arraycopy(args, 0, cmd, 4, args.length);
      proc = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
      in = new PrintWriter(proc.getOutputStream(), true);
      reader = new Thread(() -> {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream())))
        {
          String l;
          while ((l = r.readLine()) != null)
            out.add(l);
        }
        catch (Exception e)
        {
          // the child is gone
        }
      });
      reader.setDaemon(true);
      reader.start();
    }

    /** A GroupV2Node working in dir on the configuration file, once it is ready. */
    static Child node(File dir, File config, String... flags) throws Exception
    {
      String[] args = new String[1 + flags.length];
      args[0] = config.getPath();
      System.arraycopy(flags, 0, args, 1, flags.length);
      Child c = new Child(dir, GroupV2Node.class.getName(), args);
      c.expect("ready", 30000);
      return c;
    }

    /** Waits for a line starting with the prefix, skipping the others. */
    String expect(String prefix, long ms) throws Exception
    {
      long end = System.currentTimeMillis() + ms;
      String l;
      while ((l = out.poll(Math.max(1, end - System.currentTimeMillis()),
                           TimeUnit.MILLISECONDS)) != null)
      {
        if (l.startsWith(prefix))
          return l;
      }
      throw new AssertionError("no '" + prefix + "' within " + ms + " ms");
    }

    /** Sends a command to a GroupV2Node and returns its answer. */
    String call(String command) throws Exception
    {
      in.println(command);
      return expect("> ", 30000).substring(2);
    }

    /** Calls until the answer is the expected one, for at most ms; returns the last answer. */
    String await(String command, String expected, long ms) throws Exception
    {
      long end = System.currentTimeMillis() + ms;
      String answer;
      while (!(answer = call(command)).equals(expected) && System.currentTimeMillis() < end)
        Thread.sleep(100);
      return answer;
    }

    /** Closes a GroupV2Node's cache and waits for its JVM to end. */
    void exit() throws Exception
    {
      if (proc.isAlive())
      {
        in.println("exit");
        proc.waitFor(15, TimeUnit.SECONDS);
      }
      kill();
    }

    void kill() throws Exception
    {
      if (proc.isAlive())
        proc.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }
  }
}
