package oracle.ias.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalXmlTest
{
  /** A declared cached object: init gets the parameters declared for it. */
  public static class Price implements Declarable
  {
    /**
     * Stays null when no amount parameter is declared, as for fig.
     */
    String amount;

    public void init(Properties props)
    {
      amount = props.getProperty("amount");
    }
  }

  static final String PRICE = "<classname>" + Price.class.getName() + "</classname>";

  /**
   * shop has a time-to-live of 600, apple (42) directly in it, pear (7) in group fruit, and
   * sub-region old with fig, which has no parameter.
   */
  static final String DECL =
    "<cache><region name=\"shop\">"
    + "<attributes><time-to-live>600</time-to-live></attributes>"
    + "<cached-object><name><string-name>apple</string-name></name>"
    + "<object>" + PRICE + "<parameter name=\"amount\">42</parameter></object>"
    + "</cached-object>"
    + "<group name=\"fruit\"><cached-object><name><string-name>pear</string-name></name>"
    + "<object>" + PRICE + "<parameter name=\"amount\">7</parameter></object>"
    + "</cached-object></group>"
    + "<region name=\"old\"><cached-object><name><string-name>fig</string-name></name>"
    + "<object>" + PRICE + "</object></cached-object></region>"
    + "</region></cache>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void close()
  {
    Cache.close();
  }

  /** Writes a cache-configuration whose preload-file is the declarations. */
  String config(String maxObjects) throws Exception
  {
    // decl.xml goes into the same folder, since preload-file names it relative to cache.xml.
    LocalOpenTest.write(tmp.getRoot(), "decl.xml", DECL);
    // maxObjects is a string so that an invalid value like "many" can be written.
    return LocalOpenTest.write(tmp.getRoot(), "cache.xml",
      "<cache-configuration><logging><location>cache.log</location></logging>"
      + "<max-objects>" + maxObjects + "</max-objects>"
      + "<preload-file>decl.xml</preload-file></cache-configuration>");
  }

  /**
   * Cache.open of an XML file takes its settings and declares the regions,
   * groups and objects of its preload file.
   */
  @Test
  public void openXmlFile() throws Exception
  {
    Cache.open(config("123"));
    assertEquals(123, Cache.getAttributes().maxObjects);
    assertTrue(new File(tmp.getRoot(), "cache.log").exists());

    CacheAccess shop = CacheAccess.getAccess("shop", true);
    assertEquals(600, shop.getAttributes().getTimeToLive());
    assertEquals("42", ((Price) shop.get("apple")).amount);
    assertEquals("7", ((Price) shop.get("pear")).amount);
    CacheAccess old = shop.getSubRegion("old");
    assertNull(((Price) old.get("fig")).amount);
    String group = null;
    for (Enumeration e = Cache.listCacheObjects(); e.hasMoreElements(); )
    {
      CacheObjectInfo info = (CacheObjectInfo) e.nextElement();
      if ("pear".equals(info.name))
      {
        group = info.group;
      }
    }
    assertEquals("fruit", group);
    old.close();
    shop.close();
  }

  /** The regions of every preload file are declared. */
  @Test
  public void twoPreloadFiles() throws Exception
  {
    // Writes decl.xml; the cache.xml it also writes is not used here.
    config("100");
    LocalOpenTest.write(tmp.getRoot(), "more.xml", "<cache><region name=\"more\"/></cache>");
    Cache.open(LocalOpenTest.write(tmp.getRoot(), "two.xml",
      "<cache-configuration><preload-file>decl.xml</preload-file>"
      + "<preload-file>more.xml</preload-file></cache-configuration>"));
    CacheAccess.getAccess("shop", true).close();
    CacheAccess.getAccess("more", true).close();
  }

  /** Declaring again fails on the existing region; a reload puts new objects. */
  @Test
  public void declareAgain() throws Exception
  {
    String file = config("100");
    Cache.open(file);
    CacheAccess shop = CacheAccess.getAccess("shop");
    Object apple = shop.get("apple");
    // A second reading of the same file, while its regions already exist.
    Configurator c = new Configurator(file);
    try
    {
      // Without the flag, declaring fails on the region that exists.
      c.defineDeclarable();
      fail("region declared twice");
    }
    catch (ObjectExistsException e)
    {
    }
    // With true the objects are put again, so get returns a new instance with the same values.
    c.defineDeclarable(true);
    Object again = shop.get("apple");
    assertNotSame(apple, again);
    assertEquals("42", ((Price) again).amount);
    shop.close();
  }

  /**
   * An XML file with a bad value is read as a properties file instead: the
   * cache opens with the defaults and nothing is declared. A cache document
   * given directly is declared.
   */
  @Test
  public void badValueAndDirectDocument() throws Exception
  {
    // The default maxObjects plus the space that main prints before the amount.
    String dflt = new CacheAttributes().maxObjects + " ";
    // Each file is opened in a child JVM; "many" must leave the defaults and nothing declared,
    // hence "none".
    assertEquals(dflt + "none",
      DiskSupport.run(tmp.getRoot(), LocalXmlTest.class.getName(),
                            config("many")).trim());
    // decl.xml given directly declares apple while the defaults apply.
    assertEquals(dflt + "42",
      DiskSupport.run(tmp.getRoot(), LocalXmlTest.class.getName(),
                            new File(tmp.getRoot(), "decl.xml").getPath()).trim());
  }

  /** Opens the file, prints maxObjects and the amount of the declared apple. */
  public static void main(String[] args) throws Exception
  {
    Cache.open(args[0]);
    String apple = "none";
    try
    {
      apple = ((Price) CacheAccess.getAccess("shop", true).get("apple")).amount;
    }
    catch (RegionNotFoundException e)
    {
    }
    System.out.println(Cache.getAttributes().maxObjects + " " + apple);
    Cache.close();
  }
}
