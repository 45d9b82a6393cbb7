/*
 * Command-line tool for the cache jar, which dispatches on its first argument. "watch" passes the
 * remaining arguments to CacheWatchUtil. "sslconfig" writes a keystore location and password into
 * the SSL configuration file named by a cache configuration. "addclasspath" and "removeclasspath"
 * edit the Class-Path attribute of a jar's manifest in memory, then hand it to updateManifest,
 * which rewrites the jar through a temporary file and keeps the old one as a backup.
 */
package oracle.ias.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class CacheUtil {

    public static void main(String[] args) {
        try{
            if (args.length == 0) {
                programUsage();
                return;
            }
            if(args[0].equalsIgnoreCase("watch")) {
                // Drops the command word, so "watch -config=a.xml" reaches CacheWatchUtil as just
                // "-config=a.xml".
                String[] args1 = new String[args.length - 1];
                for (int i = 0; i < args1.length; i++) args1[i] = args[i + 1];
                CacheWatchUtil.main(args1);
                return;
            }
            if(args[0].equalsIgnoreCase("sslconfig")) {
                configSSL(args);
                return;
            }
            // The classpath commands need exactly three arguments; any other count falls through
            // to the usage text.
            if(args[0].equalsIgnoreCase("addclasspath") && args.length == 3 ) {
                addClasspath(args[1], args[2]); 
                return;
            } 
            if(args[0].equalsIgnoreCase("removeclasspath") && args.length == 3) {
                removeClasspath(args[1], args[2]);
                return;
            }    
            programUsage();
        }
        catch (Exception e) {
            // Every exception is printed here rather than rethrown, so main still returns normally
            // after a failure.
            e.printStackTrace();
        }
    }

    public static void programUsage() {
        System.out.println("Java Object Cache Utility V1.0\n" +
                "---------------------------------\n" +
                "Usage: java -jar cache.jar [command]\n" +
                "where command is: \n" + 
                "  watch <-config=configFileName> \n" +
                "  addclasspath <the cache.jar> <new classpath> \n" +
                "  removeclasspath <the cache.jar> <the classpath> \n" +
                "  sslconfig <cache config file name>  <java keystore location> <java keystore password> \n");
    }

    public static void configSSL(String[] args) throws Exception {
        // No length check is made, so fewer than four arguments throws an index exception, which
        // main prints.
        String configname = args[1];
        String keyname = args[2];
        String pwd = args[3]; 
        CacheAttributes cas = new Configurator(configname, false).getCacheAttributes();
        if (cas.getGroupConfig().getSSLConfigFile() == null)
            System.out.println("No SSL Configuration File Specified");
        HashMap map = new HashMap();
        map.put(SSLConfigurator.KEYSTORE, keyname);
        map.put(SSLConfigurator.PASSWORD, pwd);
        SSLConfigurator.save(cas.getGroupConfig().getSSLConfigFile(),map);
    }

    public static void addClasspath(String jarname, String classpath) {
        System.out.println("adding classpath " + classpath + " to " +  jarname + " manifest");

        try {
            // The manifest is read into memory and the jar closed; updateManifest opens the file
            // again to copy its entries.
            JarFile jf = new JarFile(jarname);
            Manifest mf = jf.getManifest();
            jf.close();

            java.util.jar.Attributes attrs = mf.getMainAttributes();
            String curcp = (String)attrs.getValue(java.util.jar.Attributes.Name.CLASS_PATH);
            // Class-Path entries are separated by spaces, so the spaces around it stop a match
            // inside another entry. A match at the very start of the attribute, with no space
            // before it, is not found.
            String addcp = " " + classpath;
            // A manifest with no Class-Path starts from an empty value.
            if(curcp == null) curcp = "";
            // With Class-Path "a.jar b.jar", adding "b.jar" finds " b.jar " and changes nothing,
            // while adding "c.jar" gives "a.jar b.jar c.jar". From an empty value the result is "
            // c.jar", with a leading space.
            if((curcp + " ").indexOf(addcp + " ") == -1) {
                String newcp = curcp + addcp;
                attrs.putValue(java.util.jar.Attributes.Name.CLASS_PATH.toString(), newcp);
                updateManifest(jarname, mf);
            }else {
                System.out.println("classpath already exists, Nothing to add.");
            } 
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void removeClasspath(String jarname, String classpath) {
        System.out.println("removing classpath " + classpath + " from " +  jarname + " manifest");

        try {
            JarFile jf = new JarFile(jarname);
            Manifest mf = jf.getManifest();
            jf.close();

            java.util.jar.Attributes attrs = mf.getMainAttributes();
            String curcp = (String)attrs.getValue(java.util.jar.Attributes.Name.CLASS_PATH);
            String delcp = " " + classpath;
            // With no Class-Path, curcp + " " is the text "null ", which has no leading space, so
            // nothing can match.
            int idx = (curcp + " ").indexOf(delcp + " ");
            if(idx != -1) {
                // The cut takes the leading space with the name: "a.jar b.jar c.jar" minus "b.jar"
                // gives idx 5 and then "a.jar c.jar".
                String newcp = curcp.substring(0, idx) + curcp.substring(idx + delcp.length());
                attrs.putValue(java.util.jar.Attributes.Name.CLASS_PATH.toString(), newcp);
                updateManifest(jarname, mf);
            }else {
                System.out.println("classpath not exists, Nothing to remove.");
            } 
        } catch (Throwable t) {
            t.printStackTrace();
        }                                     
    }

    public static boolean updateManifest(String fileName, Manifest mani) throws Throwable{
        boolean status = true;
        String newFileName = fileName + ".tmp";
        String backupFileName = fileName + ".bak";

        File file = new File(fileName);
        JarFile jar = new JarFile(fileName);

        JarOutputStream out = null;
        File tempFile = new File(newFileName);
        try{
            // copy every entry except META-INF into a new jar with the given manifest
            out = new JarOutputStream(new FileOutputStream(tempFile), mani);
            byte[] buf = new byte[1024];
            Enumeration entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry inJar = (JarEntry) entries.nextElement();
                // The JarOutputStream has already written the given manifest, so the old META-INF
                // entries are skipped, and every other META-INF entry is dropped with them.
                if (!inJar.getName().startsWith("META-INF")) {
                    InputStream entryStream = jar.getInputStream(inJar);
                    // Clearing the compressed size lets the output stream compute it again after
                    // recompressing; the size read from the source jar need not match.
                    inJar.setCompressedSize(-1);
                    out.putNextEntry(inJar);
                    int len;
                    while ((len = entryStream.read(buf)) != -1) {
                        out.write(buf,0,len);
                    }
                } 
            }
        } catch (Throwable e) {
            System.err.println("ERROR: Not able to write new jar file to " + newFileName);
            throw e;
        } finally {
            // Both jars are closed even when copying fails, in which case the error is rethrown
            // and the original file is not renamed.
            jar.close();
            if (out != null) {
                out.close();
            }
        }
           
        // The original is moved to .bak before the temporary file takes its name. If this first
        // rename fails, the second is skipped and the original stays in place.
        if(!file.renameTo( new File(backupFileName) )) {
            System.err.println("ERROR: Can not rename the orginal to " + backupFileName);
            status = false;
	}
                                            
        // If only this rename fails, the old jar remains as .bak and nothing is left under the
        // original name.
        if(status && !tempFile.renameTo(file)) {
            System.err.println("ERROR: Can not rename from tempfile " + newFileName);
            status = false;
        }
                      
        if(status) {
            System.out.println("jarfile manifest update success! original file is renamed to .bak");
        }else {
            System.out.println("update failed. See error message above.");	
        }
                 
        return status;
    }

}
