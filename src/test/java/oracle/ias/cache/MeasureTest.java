/*
 * Checks that ObjectExaminer reports a positive size both from its main and from
 * getEntireObjectSize, and that the cache's total size grows by that same examined size only for
 * objects put with the MEASURE flag. The static Cache is opened with Cache.init and closed in a
 * finally block around the region work.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ObjectExaminer and the MEASURE flag (the JVM runs with the --add-opens of
 * the pom).
 */
public class MeasureTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void examinerPrintsSizeOfSystemProperties()
  {
    // The real System.out is kept so the finally block restores it even if main throws, instead of
    // leaving later output going into buf.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      ObjectExaminer.main(new String[0]);
    }
    finally
    {
      System.setOut(out);
    }
    // Any "Size: N bytes" line with N above zero passes; the exact size is not checked.
    Matcher m = Pattern.compile("Size: (\\d+) bytes").matcher(buf.toString());
    assertTrue(buf.toString(), m.find());
    assertTrue(Long.parseLong(m.group(1)) > 0);
  }

  @Test
  public void measuredObjectCountsItsExaminedSize() throws Exception
  {
    ArrayList value = new ArrayList();
    value.add("one");
    value.add(new StringBuffer("two"));
    // Computed before the cache opens, this is exactly what the measured put below must add to
    // Cache.getCacheSize.
    long expected = ObjectExaminer.getEntireObjectSize(value, true);
    assertTrue(expected > 0);

    CacheAttributes ca = new CacheAttributes();
    ca.setLogFileName(tmp.newFile("cache.log").getPath());
    Cache.init(ca);
    try
    {
      CacheAccess.defineRegion("measure");
      CacheAccess acc = CacheAccess.getAccess("measure");
      long before = Cache.getCacheSize();
      acc.put("plain", "not measured");
      // A put without MEASURE must leave the cache size where it was.
      assertEquals(before, Cache.getCacheSize());

      Attributes attr = new Attributes();
      attr.setFlags(Attributes.MEASURE);
      acc.put("list", attr, value);
      assertEquals(before + expected, Cache.getCacheSize());
      acc.close();
    }
    finally
    {
      // Closing in finally keeps a failed assertion from leaving the static cache open.
      Cache.close();
    }
  }
}
