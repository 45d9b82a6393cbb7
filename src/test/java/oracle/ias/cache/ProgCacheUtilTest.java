/*
 * Runs the CacheUtil command line in-process and checks what it prints. addclasspath and
 * removeclasspath edit the Class-Path attribute of a jar's manifest, keep its entry bytes intact,
 * and leave a .bak copy of the jar as it was before each command. Bad arguments print the usage
 * line, and watch, fed commands through System.in, lists a local cache. The jar helper builds a
 * one-entry jar in the temporary folder, and classPath and entry read its manifest and entry back.
 */
package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CacheUtil, as run by java -jar cache.jar.
 */
public class ProgCacheUtilTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared entry bytes: addAndRemove fills them with i % 7 (0,1,…,6,0,…) before use, and the other
   * tests write whatever DATA holds at that moment.
   */
  private static final byte[] DATA = new byte[5000];

  /** Runs CacheUtil.main and returns what it printed on System.out. */
  private static String run(String... args)
  {
    // Both streams are swapped for buffers and restored in finally; stderr is discarded, so the
    // result holds only System.out.
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    try
    {
      CacheUtil.main(args);
    }
    finally
    {
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString();
  }

  /** Writes a jar holding one entry, stored or compressed. */
  private File jar(String name, String classPath, int method) throws Exception
  {
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (classPath != null)
    {
      mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
    }
    File f = new File(tmp.getRoot(), name);
    JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
    JarEntry e = new JarEntry("data/d.bin");
    e.setMethod(method);
    // ZipOutputStream needs the size and CRC-32 of a STORED entry before its data is written and
    // throws ZipException otherwise; for DEFLATED entries it computes them itself.
    if (method == ZipEntry.STORED)
    {
      CRC32 crc = new CRC32();
      crc.update(DATA);
      e.setSize(DATA.length);
      e.setCrc(crc.getValue());
    }
    out.putNextEntry(e);
    out.write(DATA);
    out.close();
    return f;
  }

  private static String classPath(File f) throws Exception
  {
    JarFile jf = new JarFile(f);
    try
    {
      // Gives null when the manifest has no Class-Path attribute.
      return jf.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
    }
    finally
    {
      jf.close();
    }
  }

  private static byte[] entry(File f) throws Exception
  {
    JarFile jf = new JarFile(f);
    try
    {
      // readAllBytes returns the inflated bytes of a DEFLATED entry, so both storage methods
      // compare equal to DATA.
      return jf.getInputStream(jf.getEntry("data/d.bin")).readAllBytes();
    }
    finally
    {
      jf.close();
    }
  }

  private void addAndRemove(int method) throws Exception
  {
    for (int i = 0; i < DATA.length; i++)
    {
      DATA[i] = (byte) (i % 7);
    }
    File f = jar("t.jar", "a.jar", method);
    String path = f.getPath();

    String out = run("addclasspath", path, "b.jar");
    assertTrue(out, out.contains("update success"));
    // The new entry is appended after the existing one, separated by a single space.
    assertEquals("a.jar b.jar", classPath(f));
    assertArrayEquals(DATA, entry(f));
    // The backup holds the manifest from before this command, so it still reads "a.jar".
    File bak = new File(path + ".bak");
    assertEquals("a.jar", classPath(bak));

    // Adding an entry that is already listed changes nothing and prints a notice instead.
    out = run("addclasspath", path, "b.jar");
    assertTrue(out, out.contains("classpath already exists, Nothing to add."));

    out = run("removeclasspath", path, "b.jar");
    assertTrue(out, out.contains("update success"));
    assertEquals("a.jar", classPath(f));
    assertArrayEquals(DATA, entry(f));
    // After the remove, .bak holds the state just before it, "a.jar b.jar", so each command
    // overwrites the previous backup.
    assertEquals("a.jar b.jar", classPath(bak));

    out = run("removeclasspath", path, "b.jar");
    assertTrue(out, out.contains("classpath not exists, Nothing to remove."));
  }

  @Test
  public void classpathOfJarWithStoredEntries() throws Exception
  {
    addAndRemove(ZipEntry.STORED);
  }

  @Test
  public void classpathOfJarWithCompressedEntries() throws Exception
  {
    addAndRemove(ZipEntry.DEFLATED);
  }

  @Test
  public void usageWithoutOrWithUnknownArguments()
  {
    assertTrue(run().contains("Usage: java -jar cache.jar [command]"));
    assertTrue(run("nosuchcommand").contains("Usage: java -jar cache.jar [command]"));
    // the classpath commands need two operands
    assertTrue(run("addclasspath", "t.jar").contains("Usage: java -jar cache.jar [command]"));
  }

  @Test
  public void watchListsTheObjectsOfALocalCache()
  {
    InputStream in = System.in;
    // watch reads its commands from System.in: "lo" gives the listing checked below, and "quit"
    // follows it.
    System.setIn(new ByteArrayInputStream("lo\nquit\n".getBytes()));
    try
    {
      String out = run("watch");
      assertTrue(out, out.contains("Cache 0 at") && out.contains("Region"));
    }
    finally
    {
      System.setIn(in);
    }
  }

  @Test
  public void jarWithoutClassPathGetsOne() throws Exception
  {
    File f = jar("n.jar", null, ZipEntry.DEFLATED);
    String out = run("addclasspath", f.getPath(), "b.jar");
    assertTrue(out, out.contains("update success"));
    // trim allows for spaces around the single entry written into a jar that had no Class-Path.
    assertEquals("b.jar", classPath(f).trim());
  }

  @Test
  public void entryThatStartsAnotherIsNotTakenForIt() throws Exception
  {
    // "b.jar2" starts with "b.jar", yet remove reports nothing found and add appends b.jar, so
    // entries are matched whole rather than by prefix.
    File f = jar("p.jar", "a.jar b.jar2", ZipEntry.DEFLATED);
    String out = run("removeclasspath", f.getPath(), "b.jar");
    assertTrue(out, out.contains("classpath not exists, Nothing to remove."));
    assertEquals("a.jar b.jar2", classPath(f));

    out = run("addclasspath", f.getPath(), "b.jar");
    assertTrue(out, out.contains("update success"));
    assertEquals("a.jar b.jar2 b.jar", classPath(f));
  }
}
