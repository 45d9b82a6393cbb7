package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A distributed cache in a child JVM, as an application runs it, driven line
 * by line from its standard input by the GroupV2 tests. It opens the cache
 * from the file named by its first argument and defines a DISTRIBUTE region
 * (also REPLY when the second argument is "reply"), prints "ready", then
 * answers each command with one line starting with "> ": the result, or the
 * simple name of the exception thrown.
 */
public class GroupV2Node
{
  static final String REGION = "v2region";

  public static void main(String[] args) throws Exception
  {
    Cache.open(args[0]);
    Attributes attr = new Attributes();
    attr.setFlags(Attributes.DISTRIBUTE
                  | (args.length > 1 && args[1].equals("reply") ? Attributes.REPLY : 0));
    CacheAccess.defineRegion(REGION, attr);
    CacheAccess acc = CacheAccess.getAccess(REGION);
    System.out.println("ready");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null)
    {
      String[] w = line.trim().split(" ");
      String out = "ok";
      try
      {
        switch (w[0])
        {
          case "put": acc.put(w[1], w[2]); break;
          case "get": out = String.valueOf(acc.get(w[1])); break;
          case "replace": acc.replace(w[1], w[2]); break;
          case "invalidate": acc.invalidate(w[1]); break;
          case "destroy": acc.destroy(w[1]); break;
          case "invalidateall": Cache.invalidate(); break;
          case "wait": acc.waitForResponse(Integer.parseInt(w[1])); break;
          case "sync":
            Attributes sync = new Attributes();
            sync.setFlags(Attributes.DISTRIBUTE | Attributes.SYNCHRONIZE);
            acc.defineObject(w[1], sync);
            break;
          case "own": acc.getOwnership(w[1], Integer.parseInt(w[2])); break;
          case "release": acc.releaseOwnership(w[1], Integer.parseInt(w[2])); break;
          case "hosts": out = String.valueOf(Cache.getActiveHostInfo().length); break;
          case "id": out = Cache.isDistributed() + " " + Cache.getCacheId(); break;
          case "exit": Cache.close(); System.out.println("> closed"); return;
          default: out = "unknown " + w[0];
        }
      }
      catch (Exception e)
      {
        out = e.getClass().getSimpleName();
      }
      System.out.println("> " + out);
    }
    Cache.close();
  }
}
