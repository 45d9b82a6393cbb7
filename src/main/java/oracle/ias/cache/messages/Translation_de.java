/*
 * Supplies German texts for the cache's error keys, under the same keys as the base Translation
 * class in this package. ResourceBundle.getBundle picks this class when the requested locale's
 * language is German, for example de or de_DE, and sets the base class as its parent, so a key
 * missing here falls back to the English text. Texts ending in a colon and space are prefixes that
 * read correctly only when the caller appends a name or detail. Non-ASCII letters are written
 * directly into the strings, so the source must be compiled with the encoding it was saved in.
 */
package oracle.ias.cache.messages;

import java.util.ListResourceBundle;

/**
 * German messages of the cache.
 */
  public class Translation_de extends ListResourceBundle
  {

    /**
     * Each row is {key, message}, and a row replaces the English text only when its key matches
     * the base table's key character for character. An extra key here is visible only through
     * German lookups. ListResourceBundle reads these rows into its table on the first lookup and
     * rejects a null key or message. The values are plain strings, so getString returns them
     * unchanged with no placeholder substitution.
     */
    static final Object[][] contents =
      {
//Cache Externalize Exceptions
	{ "EXPLOAD", "Bei Load Callback} wurde eine Exception abgefangen"},
	{ "EXPVERIFY", "Bei Verify Callback wurde eine Exception abgefangen"},
	{ "EXPINTERNAL", "Interner Fehler im Cache"},
	{ "EXPDISKCACHE", "Fehler im Festplatten-Cache"},
	{ "EXPDISKLOCK", "Fehler beim Sperren vom Festplatten-Cache"},
	{ "EXPDISKMDFILE", "Die Metadatendatei für den Festplatten-Cache ist beschädigt."},
	{ "EXPBADID", "Falsche Objekt-ID"},
	{ "EXPBADHANDLE", "Ungültiges Handle"},
	{ "EXPINVALID", "Ungültiges Objekt"},
	{ "EXPNEGATIVE", "Negative Zahl"},
	{ "EXPNEGREFCNT", "Negative Referenzanzahl"},
	{ "EXPGRPLOOP", "Eine Gruppe kann nicht sich selbst angehören"},
	{ "EXPNOLOAD", "Das Loader-Objekt wurde nicht gefunden."},
	{ "EXPCONWAIT", "Exception beim Warten auf Bedingung"},
	{ "EXPNOTIMPEVENT", "Das angegebene Ereignis wird nicht unterstützt."},
	{ "EXPFULL", "Der Cache ist voll."},
	{ "EXPRFULL", "Die Region ist voll."},
	{ "EXPNA", "Der Cache ist nicht verfügbar."},
	{ "EXPNCNA", "Der benannte Cache ist nicht verfügbar."},
	{ "EXPDISKNA", "Der Festplatten-Cache ist nicht verfügbar."},
	{ "EXPPRIV", "Der Caller muss Eigentümer des Objekts sein, bevor diese Methode ausgeführt werden kann."},
	{ "EXPGUSE", "Bei der Verwendung der Gruppe ist eine Inkonsistenz aufgetreten."},
	{ "EXPINVALARG", "Eines der angegeben Argumente ist nicht gültig"},
	{ "EXPINVALGRP", "Die angegebene Gruppe ist nicht gültig"},
	{ "EXPINVALHDL", "Das verwendete Handle ist nicht gültig."},
	{ "EXPINVALOBJ", "Das Objekt, auf das zugegriffen wird, ist nicht gültig."},
	{ "EXPLDCONFL", 
	"Beim Laden ist ein Konflikt aufgetreten, weil beispielsweise versucht wurde, ein Objekt während des Ladevorgangs zu aktualisieren."},
	{ "EXPNETOFF", "Das Cache-Nachrichtensystem ist offline"},
	{ "EXPNOTPOOL", "Das Objekt ist kein Pool"},
	{ "EXPPOOLEMPTY", "Im Pool sind derzeit keine Objekte verfügbar."},
	{ "EXPNORETROBJ", "Das Objekt kann nicht abgerufen werden"},
	{ "EXPNOIMPL", "Diese Funktion ist nicht implementiert."},
	{ "EXPNULLOBJ", "Das aktuelle Objekt ist Null"},
	{ "EXPNULLOBJNAM", "Der Objektname oder Gruppenname ist Null."},
	{ "EXPOBJEXISTS", "Ein Objekt mit diesem Namen ist bereits vorhanden"},
	{ "EXPOBJNFOUND", "Das folgende Objekt wurde nicht gefunden:"},
	{ "EXPOBJNOSYNC", "Das Objekt oder die Gruppe ist nicht synchronisiert: "},
	{ "EXPNOREGION", "Region nicht gefunden"},
	{ "EXPNOGROUP", "Gruppe nicht gefunden"},
	{ "EXPRESPFAIL", 
	"Während der Ausführung des angeforderten Vorgangs am Remote-Cache ist ein Fehler aufgetreten."},
	{ "EXPCANTCREATE", "Erstellen von Objekt oder Datei nicht möglich "},
	{ "EXPBASEEXCEPT", "Die Basis-Exception lautet:"},
	{ "EXPEXCEPTIONIN", "Exception in Methode"},
	{ "EXPATTRSET", "Das folgende Objekt wurde bereits definiert:"},
	{ "EXPINVALUPDATE", "Aktualisierung kann nicht auf DiskObject angewendet werden"},
	{ "EXPNOTOWNER", 
	"Dieses Objekt ist synchronisiert. Es muss getOwnership aufgerufen werden, bevor diese Methode ausgeführt werden kann bei: "},
	{ "EXPSYNCDESTROYED", 
	"Dieses synchronisierte Objekt wurde zerstört. Dieser Vorgang ist nicht mehr gültig für: "},
	{ "EXPREDEFINELOCAL", 
	"Dieses Objekt ist im Cache bereits als verteiltes Festplattenobjekt vorhanden. Es kann nicht als lokales Objekt neu definiert werden:"},
	{ "EXPREMCACHENFOUND", "Folgender Remote-Cache wurde nicht gefunden:"},
	{ "EXP_INVALID_SSLCONF", "Ungültige SSL-Konfiguration, es wurde entweder keystore oder storepass nicht gefunden."},
	{ "EXP_GRP_INTERNAL", "Interner Fehler bei Gruppenkommunikation.  "},
	{ "EXP_GRP_INVALIDADDR", "Ungültige Zieladresse."},
	{ "EXP_GRP_BASE", "Gruppenkommunikation-Exception, Basis-Exception:  "},
	{ "EXP_GRP_INVALIDCHANNEL", "Ungültiger Kanalstatus"},
	{ "EXP_GRP_VIEWINFOEMPTY", "View-Informationen sind leer."},
	{ "EXP_GRP_VIEWNULL", "View ist Null."},
	{ "EXP_GRP_NOLOCALHOST", "Abrufen von lokaler Host-Adresse nicht möglich."},
	{ "EXP_GRP_PORTINUSE", "Der Netzwerk-Port wird verwendet."},
	{ "EXP_GRP_SOCKETINITFAIL", "Initialisieren von Socket nicht möglich."},
	{ "EXP_GRP_INVALIDPAR", "Ungültiger Parameter."},
	{ "EXP_GRP_NULLPOINTER", "Ungültiger Nullzeiger."},
	{ "EXP_GRP_REPLYISNULL", "Leere Antwortinformationen."},
	{ "EXP_GRP_NOCONNECTION", "Keine Netzwerkverbindung zu    "},
	{ "EXP_GRP_NOGROUPINFO", "Ungültige View-Informationen."},
	{ "EXP_GRP_NOTINITIALIZED", "Gruppenkommunikationsschicht ist beendet oder nicht richtig initialisiert."},
	{ "EXP_GRP_WRONG_MODE", "Dateiübertragung wird im OBJ-Stream-Modus nicht unterstützt. Wechseln Sie in den HTTP-Übertragungsmodus, und führen Sie den Vorgang erneut aus."},
	{ "EXP_GRP_INVALID_STREAM", "Der InputStream ist nicht gültig."},
	{ "EXP_GRP_INVALID_HTTP", "Die HTTP-Anforderung ist nicht gültig."},
	{ "EXP_GRP_CON_TERMINATED", "Der Socket-Eingabe-Stream ist geschlossen."},
	{ "EXP_GRP_SSL_PROVIDER_INSTANTIATION", "Instanziieren von SSL-Provider nicht möglich: "},
	{ "EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND", "SSL-Provider nicht gefunden: "},
	{ "EXP_GRP_SSL_PROVIDER_CLASSCAST", "ist keine Instance von java.security.Provider"},
	{ "EXP_GRP_SSL_CONFIG", "Ungültige SSL-Konfigurationsinformationen."},
	{ "EXP_GRP_SSL_SSOCKET", "Erstellen von SSLServerSocket nicht erfolgreich."},
	{ "EXP_GRP_SSL_SOCKET", "Erstellen von SSLSocket nicht erfolgreich."},
	{ "EXPNAMEDCACHEDEST", "Löschen des benannten Cache nicht möglich"},
	{ "EXPBADNAME", "Ein benannter Cache-Name kann kein Regionstrennzeichen enthalten"}
};

  /**
   * Hands ListResourceBundle the static array itself; the rows are copied into the bundle's own
   * table once, so editing this array after the first lookup has no effect on that bundle.
   */
  public Object[][] getContents() { return contents; }
}
