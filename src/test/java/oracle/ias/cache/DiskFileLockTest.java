/*
 * Starts four DiskFileLock child JVMs in one folder at once, each given its run number, and reads
 * the write seq line each prints. Every run must exit with 0 within 30 seconds; together the runs
 * must report four distinct sequence numbers, the highest 4, and the file ylocktest must begin
 * with 4.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program DiskFileLock run several times at once: the runs take turns.
 */
public class DiskFileLockTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void concurrentRunsCountInTurn() throws Exception
  {
    int n = 4;
    File dir = tmp.getRoot();
    Process[] p = new Process[n];
    File[] out = new File[n];
    for (int i = 0; i < n; i++)
    {
      out[i] = tmp.newFile("out" + i);
      // The argument is the run number, 1 to 4, that the run must print after the at sign.
      p[i] = DiskSupport.start(dir, out[i], "oracle.ias.cache.DiskFileLock", "" + (i + 1));
    }
    TreeSet<Integer> seqs = new TreeSet<Integer>();
    Pattern seq = Pattern.compile("write seq=(\\d+) @ " + "(\\d+)");
    for (int i = 0; i < n; i++)
    {
      assertTrue(p[i].waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, p[i].exitValue());
      Matcher m = seq.matcher(new String(Files.readAllBytes(out[i].toPath())));
      assertTrue(m.find());
      // Each run reports the number it was started with.
      assertEquals("" + (i + 1), m.group(2));
      seqs.add(Integer.valueOf(m.group(1)));
    }
    assertEquals("each sequence number once", n, seqs.size());
    assertEquals(Integer.valueOf(n), seqs.last());
    try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "ylocktest"))))
    {
      // The shared file's first int matches the four writes.
      assertEquals(n, in.readInt());
    }
  }
}
