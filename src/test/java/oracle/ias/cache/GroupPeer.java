package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second cache for the Group and GroupV2 tests, in a child JVM: its main opens the
 * cache from the file in args[0] and answers each command read from standard
 * input with one line, "OK value" or "ERR ExceptionName". The instance side
 * starts such a JVM (or any other main) and talks to it.
 */
public class GroupPeer
{
  /**
   * Provider class name passed to the groupv2 configurations.
   */
  static final String V2 = "oracle.ias.cache.groupv2.GrpCommunication";

  private final Process proc;
  private final PrintWriter in;
  /**
   * Every line the child prints, filled by the reader thread and consumed by answer.
   */
  private final BlockingQueue<String> out = new LinkedBlockingQueue<String>();
  private final Thread reader;

  /** Starts a JVM on the test class path running the given main class and arguments. */
  GroupPeer(String... mainAndArgs) throws Exception
  {
    // Three slots for java, -cp and the class path, then the main class and its arguments.
    String[] cmd = new String[mainAndArgs.length + 3];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    System.arraycopy(mainAndArgs, 0, cmd, 3, mainAndArgs.length);
    // Merging standard error into the output lets one reader drain both, so the child never blocks
    // on a full pipe.
    proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    in = new PrintWriter(proc.getOutputStream(), true);
    reader = new Thread(() ->
    {
      try
      {
        BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line;
        while ((line = r.readLine()) != null)
          out.add(line);
      }
      catch (Exception e)
      {
        // The line starts with ERR, so a waiting answer returns it instead of timing out.
        out.add("ERR output closed: " + e);
      }
    });
    // A daemon reader never keeps the test JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  /** Starts a peer cache on the configuration file and waits until it has joined. */
  static GroupPeer open(File config) throws Exception
  {
    return open(new File[] {config})[0];
  }

  /** Starts peer caches at the same moment and waits until all have joined. */
  static GroupPeer[] open(File[] configs) throws Exception
  {
    GroupPeer[] p = new GroupPeer[configs.length];
    for (int i = 0; i < p.length; i++)
      p[i] = new GroupPeer(GroupPeer.class.getName(), configs[i].getPath());
    for (int i = 0; i < p.length; i++)
    {
      // main prints "OK id" once Cache.open returns; 60 s covers JVM start and joining the group.
      String id = p[i].answer(60);
      if (!id.startsWith("OK "))
        throw new IllegalStateException("peer did not open: " + id);
    }
    return p;
  }

  /** Sends one command and returns its answer line. */
  String call(String command) throws Exception
  {
    send(command);
    return answer(30);
  }

  /** Sends one command without waiting for its answer. */
  void send(String command)
  {
    in.println(command);
  }

  /** Calls until the answer is the expected one, for at most ms; returns the last answer. */
  String await(String command, String expected, long ms) throws Exception
  {
    long end = System.currentTimeMillis() + ms;
    String answer;
    // Calls at least once and returns the last answer even if wrong, so the caller's assertion
    // shows it; each call may itself wait up to 30 s past ms.
    while (!(answer = call(command)).equals(expected) && System.currentTimeMillis() < end)
      Thread.sleep(100);
    return answer;
  }

  /** The next "OK"/"ERR" line, skipping anything else the JVM prints. */
  String answer(int seconds) throws Exception
  {
    // The long literal keeps seconds * 1000 from overflowing int.
    long end = System.currentTimeMillis() + seconds * 1000L;
    String line;
    // Past the deadline each poll waits only 1 ms, so lines already queued are still checked.
    while ((line = out.poll(Math.max(1, end - System.currentTimeMillis()),
                            TimeUnit.MILLISECONDS)) != null)
    {
      // Log output and stack traces from the merged streams are skipped.
      if (line.startsWith("OK") || line.startsWith("ERR"))
        return line;
    }
    // Tests rely on this IllegalStateException to detect that no answer came.
    throw new IllegalStateException("no answer from the peer in " + seconds + "s");
  }

  /** Writes lines to the JVM's input, closes it, and returns all it printed until it ends. */
  String run(String input, int seconds) throws Exception
  {
    in.print(input);
    // Closing the input makes main's readLine return null, so the child closes its cache and
    // exits.
    in.close();
    if (!proc.waitFor(seconds, TimeUnit.SECONDS))
    {
      proc.destroyForcibly();
      throw new IllegalStateException("the JVM did not end in " + seconds + "s");
    }
    // Waits for the reader so every printed line is in the queue before it is collected.
    reader.join(5000);
    StringBuilder sb = new StringBuilder();
    // Iterating does not empty the queue; the result includes lines that earlier answers skipped.
    for (String l : out)
      sb.append(l).append('\n');
    return sb.toString();
  }

  /** Sends a signal (STOP, CONT) to the JVM. */
  void signal(String name) throws Exception
  {
    // Uses the system kill command with a signal name, such as STOP to freeze the JVM and CONT to
    // resume it.
    new ProcessBuilder("kill", "-" + name, String.valueOf(proc.pid()))
      .start().waitFor(5, TimeUnit.SECONDS);
  }

  /** Ends the JVM at once, as a crash would. */
  void kill() throws Exception
  {
    // No "close" is sent, so the cache never leaves the group properly.
    proc.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
  }

  /** Closes the peer's cache and waits for its JVM to end. */
  void close() throws Exception
  {
    // A JVM that has already ended is left alone.
    if (proc.isAlive())
    {
      in.println("close");
      in.close();
      if (!proc.waitFor(10, TimeUnit.SECONDS))
        kill();
    }
  }

  static void write(File f, String text) throws Exception
  {
    try (FileWriter w = new FileWriter(f))
    {
      w.write(text);
    }
  }

  /** An XML configuration: discovery at 127.0.0.1:port, data ports port+10..port+39. */
  static File xml(File dir, String name, int port) throws Exception
  {
    return xml(dir, name, port, null);
  }

  /** The same, naming the provider class unless it is null. */
  static File xml(File dir, String name, int port, String provider) throws Exception
  {
    File f = new File(dir, name + ".xml");
    write(f, "<?xml version=\"1.0\"?>\n<cache-configuration>\n"
          + "  <logging><location>" + new File(dir, name + ".log") + "</location></logging>\n"
          + "  <communication>\n"
          + (provider == null ? "" : "    <provider>" + provider + "</provider>\n")
          + "    <isDistributed>true</isDistributed>\n"
          + "    <localAddress>127.0.0.1</localAddress>\n"
          + "    <discoverer ip=\"127.0.0.1\" discovery-port=\"" + port + "\"/>\n"
          + "    <port lower=\"" + (port + 10) + "\" upper=\"" + (port + 39) + "\"/>\n"
          + "  </communication>\n</cache-configuration>\n");
    return f;
  }

  /** A properties configuration with discoveryAddress=127.0.0.1:port. */
  static File properties(File dir, String name, int port) throws Exception
  {
    return properties(dir, name, port, null);
  }

  /** The same, naming the provider class unless it is null. */
  static File properties(File dir, String name, int port, String provider) throws Exception
  {
    File f = new File(dir, name + ".properties");
    write(f, "distribute=true\ndiscoveryAddress=127.0.0.1:" + port + "\n"
          + (provider == null ? "" : "communicationProvider=" + provider + "\n")
          + "logFileName=" + new File(dir, name + ".log") + "\n");
    return f;
  }

  public static void main(String[] args) throws Exception
  {
    Cache.open(args[0]);
    System.out.println("OK " + Cache.getCacheId());
    HashMap<String, CacheAccess> regions = new HashMap<String, CacheAccess>();
    BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = r.readLine()) != null && !line.equals("close"))
    {
      // Words are split on single spaces, so names and values cannot contain spaces.
      String[] w = line.trim().split(" ");
      CacheAccess acc = null;
      // Every command with a region word except define opens an access to that region once and
      // reuses it; commands without one run with acc null.
      if (w.length > 1 && !w[0].equals("define"))
      {
        if ((acc = regions.get(w[1])) == null)
          regions.put(w[1], acc = CacheAccess.getAccess(w[1]));
      }
      // Stays null for commands that return nothing, which answer "OK null".
      Object v = null;
      try
      {
        switch (w[0])
        {
          case "define":
            Attributes a = new Attributes();
            a.setFlags(Long.parseLong(w[2]));
            CacheAccess.defineRegion(w[1], a);
            break;
          case "sync":
            Attributes s = new Attributes();
            s.setFlags(Attributes.DISTRIBUTE | Attributes.SYNCHRONIZE);
            acc.defineObject(w[2], s);
            break;
          case "put": acc.put(w[2], w[3]); break;
          case "get": v = acc.get(w[2]); break;
          case "present": v = acc.isPresent(w[2]); break;
          case "replace": acc.replace(w[2], w[3]); break;
          case "invalidate": acc.invalidate(w[2]); break;
          case "destroy": acc.destroy(w[2]); break;
          case "wait": acc.waitForResponse(Integer.parseInt(w[2])); break;
          case "invalidateall": Cache.invalidate(); break;
          case "own": v = acc.getOwnership(w[2], Integer.parseInt(w[3])); break;
          case "release": acc.releaseOwnership(w[2], Integer.parseInt(w[3])); break;
          case "id": v = Cache.getCacheId(); break;
          case "distributed": v = Cache.isDistributed(); break;
          case "hosts": v = Cache.getActiveHostInfo().length; break;
          default: throw new IllegalArgumentException(w[0]);
        }
        System.out.println("OK " + v);
      }
      catch (Exception e)
      {
        // Only the simple class name is printed, so tests can match answers such as "ERR
        // NotOwnerException".
        System.out.println("ERR " + e.getClass().getSimpleName());
      }
    }
    Cache.close();
    // Exits even if threads started by the cache are still running.
    System.exit(0);
  }
}
