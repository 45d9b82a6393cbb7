/*
 * Group communication exception whose static message fields start as resource keys and, once the
 * class loads, are replaced with text from a translation bundle for the JVM's user language. The
 * constructors pass a message, a cause, or both to GroupException.
 */
package oracle.ias.cache.groupv2;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.ias.cache.commx.GroupException;

public class GcommException
    extends GroupException
{
    /**
     * Each name here is both a field and a bundle key; after class initialization the fields
     * reassigned in initExceptionLocale hold translated text instead of the key.
     */
    static String INITRETRY             = "INITRETRY";
    static String CLIENTINITFAILURE     = "CLIENTINITFAILURE";
    static String IDGENERATION          = "IDGENERATION";
    static String EOF                   = "EOF";
    static String REGISTRATION          = "REGISTRATION";
    static String UNKNOWNCONNECTION     = "UNKNOWNCONNECTION";
    static String PARSEADDRESS          = "PARSEADDRESS";
    static String CREATEVIEW            = "CREATEVIEW";
    static String NOTSERIALIZABLE       = "NOTSERIALIZABLE";
    static String PACKETPROCESS         = "PACKETPROCESS";
    static String DISTRIBUTORINITTIMEOUT = "DISTRIBUTORINITTIMEOUT";
    static String LOCKINTERRUPT = "LOCKINTERRUPT";
    static String REPLYTIMEOUT = "REPLYTIMEOUT";

    static String SSLPROVIDERINSTANTIATION="SSLPROVIDERINSTANTIATION";
    static String SSLPROVIDERCLASSNOTFOUND="SSLPROVIDERCLASSNOTFOUND";
    static String SSLPROVIDERCLASSCAST="SSLPROVIDERCLASSCAST";
    static String SSLSOCKET="SSLSOCKET";
    static String SSLINIT="SSLINIT";
    static String INVALIDSSLCONF="INVALIDSSLCONF";
    static String INVALIDSSLCONFFILE="INVALIDSSLCONFFILE";
    
    final static String RESOURCES =
        "oracle.ias.cache.groupv2.messages.Translation";
    
    /**
     * Runs once when the class loads, so the translated texts are in place before any code reads
     * these fields through the class.
     */
    static 
    {
        // ignores the returned bundle
        initExceptionLocale();
    }
    
    public GcommException(String s)
    {
        super(s);
    }

    public GcommException(Throwable t)
    {
        super(t);
    }

    public GcommException(String s, Throwable nested)
    {
        super(s, nested);
    }

    /**
     * Builds a language-only locale from the user.language property, defaulting to English when
     * that property is unset, and tries the English bundle if the bundle for that language is
     * missing.
     */
    public static ResourceBundle initExceptionLocale() 
    {
        ResourceBundle rb = null;
        String lang = System.getProperty("user.language");
        if (lang == null)
        {
            lang = "en";
        }
        Locale loc = new Locale(lang,"");
        try
        {
            rb = ResourceBundle.getBundle(RESOURCES,loc);
        }
        catch (MissingResourceException e)
        {
            // No logger is available yet to report the problem,
            // so fall back to the English bundle.
            try
            {
                rb = ResourceBundle.getBundle(RESOURCES,new Locale("en",""));
            }
            catch (MissingResourceException e2)
            {
            }
        }

        // Each lookup uses the field's current value as the key, which at class load is still the
        // key name itself, and replaces the field with the text found.
        INITRETRY = rb.getString(INITRETRY);
        LOCKINTERRUPT = rb.getString(LOCKINTERRUPT);
        REPLYTIMEOUT = rb.getString(REPLYTIMEOUT);
        CLIENTINITFAILURE = rb.getString(CLIENTINITFAILURE);
        IDGENERATION = rb.getString(IDGENERATION);
        EOF = rb.getString(EOF);
        REGISTRATION = rb.getString(REGISTRATION);
        UNKNOWNCONNECTION = rb.getString(UNKNOWNCONNECTION);
        PARSEADDRESS = rb.getString(PARSEADDRESS);
        CREATEVIEW = rb.getString(CREATEVIEW);
        NOTSERIALIZABLE = rb.getString(NOTSERIALIZABLE);
        PACKETPROCESS = rb.getString(PACKETPROCESS);
        DISTRIBUTORINITTIMEOUT = rb.getString(DISTRIBUTORINITTIMEOUT);
        return rb;
    }
}
