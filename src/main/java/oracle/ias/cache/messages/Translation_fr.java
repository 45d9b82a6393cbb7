/*
 * Supplies French-language message texts for the cache's error conditions as a Java resource
 * bundle, keyed by short identifiers such as EXPFULL or EXP_GRP_NOCONNECTION.
 * ResourceBundle.getBundle finds this class by adding the locale suffix to a base name and creates
 * an instance of it. On the first lookup it calls getContents once and loads every pair into an
 * internal map, which answers later getString calls. The static contents table is the only state,
 * and nothing in this class changes it after class initialization.
 */
package oracle.ias.cache.messages;

import java.util.ListResourceBundle;

/**
 * Subclassing ListResourceBundle means only getContents has to be written; key lookup, caching and
 * falling back to a parent bundle for keys not defined here all come from the library. getBundle
 * creates the class reflectively, so it needs a public no-argument constructor, which the implicit
 * default constructor provides.
 */
public class Translation_fr extends ListResourceBundle
{
   /**
    * Each row is a two-element pair: index 0 is the String key and index 1 the localized text, so
    * a lookup of EXPFULL returns "Le cache est saturé." Keys are matched exactly and are
    * case-sensitive. A null key or value makes loading the bundle fail with a
    * NullPointerException. If a key appeared twice, the later row would replace the earlier one.
    * Texts that end with a colon or spaces, such as EXPOBJNFOUND, leave room for text placed after
    * them. All spacing inside each string is part of the message and is returned unchanged.
    */
   static final Object[][] contents =
   {
      {
         "EXPLOAD", "Une exception a été interceptée dans Load Callback}"}
      , {
         "EXPVERIFY", "Une exception a été interceptée dans Verify Callback"}
      , {
         "EXPINTERNAL", "Erreur interne dans le cache"}
      , {
         "EXPDISKCACHE", "Erreur dans le cache disque"}
      , {
         "EXPDISKLOCK", "Erreur lors du verrouillage du cache disque"}
      , {
         "EXPDISKMDFILE", "Le fichier de métadonnées du cache disque est endommagé."}
      , {
         "EXPBADID", "ID d'objet incorrect"}
      , {
         "EXPBADHANDLE", "Descripteur non valide"}
      , {
         "EXPINVALID", "Objet non valide"}
      , {
         "EXPNEGATIVE", "nombre négatif"}
      , {
         "EXPNEGREFCNT", "nombre de références négatif"}
      , {
         "EXPGRPLOOP", "Un groupe ne peut pas appartenir à lui-même"}
      , {
         "EXPNOLOAD", "L'objet du programme de chargement est introuvable."}
      , {
         "EXPCONWAIT", "Une exception s'est produite lors de l'attente d'une condition"}
      , {
         "EXPNOTIMPEVENT", "L'événement indiqué n'est pas pris en charge."}
      , {
         "EXPFULL", "Le cache est saturé."}
      , {
         "EXPRFULL", "La région est saturée."}
      , {
         "EXPNA", "Le cache n'est pas disponible."}
      , {
         "EXPNCNA", "Le cache nommé n'est pas disponible."}
      , {
         "EXPDISKNA", "Le cache disque n'est pas disponible."}
      , {
         "EXPPRIV", "L'appelant doit être propriétaire de l'objet avant de pouvoir exécuter la méthode."}
      , {
         "EXPGUSE", "Une incohérence a été détectée dans l'utilisation du groupe."}
      , {
         "EXPINVALARG", "L'un des arguments indiqués n'est pas valide"}
      , {
         "EXPINVALGRP", "Le groupe indiqué n'est pas valide"}
      , {
         "EXPINVALHDL", "Le descripteur utilisé n'est pas valide."}
      , {
         "EXPINVALOBJ", "L'objet accédé n'est pas valide."}
      , {
         "EXPLDCONFL", "Un conflit est survenu lors du chargement (par exemple en essayant de mettre à jour un objet au cours de son chargement)."}
      , {
         "EXPNETOFF", "Le système de messages de cache est hors ligne"}
      , {
         "EXPNOTPOOL", "L'objet n'est pas un pool"}
      , {
         "EXPPOOLEMPTY", "Aucun objet n'est disponible actuellement dans le pool."}
      , {
         "EXPNORETROBJ", "L'objet ne peut pas être extrait"}
      , {
         "EXPNOIMPL", "Cette fonctionnalité n'est pas implémentée."}
      , {
         "EXPNULLOBJ", "L'objet en cours est Null"}
      , {
         "EXPNULLOBJNAM", "Le nom d'objet ou le nom de groupe est Null."}
      , {
         "EXPOBJEXISTS", "Un objet du même nom existe déjà"}
      , {
         "EXPOBJNFOUND", "L'objet suivant n'a pas été trouvé : "}
      , {
         "EXPOBJNOSYNC", "L'objet ou le groupe n'est pas synchronisé : "}
      , {
         "EXPNOREGION", "région introuvable"}
      , {
         "EXPNOGROUP", "groupe introuvable"}
      , {
         "EXPRESPFAIL", "Une erreur est survenue au cours de l'opération demandée dans un cache distant."}
      , {
         "EXPCANTCREATE", " Impossible de créer l'objet ou le fichier "}
      , {
         "EXPBASEEXCEPT", "Exception de base :"}
      , {
         "EXPEXCEPTIONIN", "Une exception s'est produite dans la méthode"}
      , {
         "EXPATTRSET", "L'objet suivant a déjà été défini :"}
      ,
      {
         "EXPINVALUPDATE", "La mise à jour ne peut pas s'appliquer à l'objet de disque (DiskObject)"}
      , {
         "EXPNOTOWNER", "Cet objet est synchronisé ; getOwnership doit être appelé avant l'exécution de cette méthode sur : "}
      ,
      {
         "EXPSYNCDESTROYED", "Cet objet synchronisé a été détruit. L'opération n'est plus valide pour : "}
      ,
      {
         "EXPREDEFINELOCAL", "Cet objet existe déjà dans le cache en tant qu'objet de disque distribué. Il ne peut pas être redéfini comme objet local :"}
      , {
         "EXPREMCACHENFOUND", "Le cache distant suivant n'a pas été trouvé : "}
      , {
         "EXP_INVALID_SSLCONF", "Configuration SSL non valide ; keystore ou storepass introuvable."}
      , {
         "EXP_GRP_INTERNAL", "Erreur interne de communication de groupe.  "}
      , {
         "EXP_GRP_INVALIDADDR", "Adresse de destination non valide."}
      , {
         "EXP_GRP_BASE", "Exception de communication de groupe ; exception de base :  "}
      , {
         "EXP_GRP_INVALIDCHANNEL", "Etat de canal non valide"}
      , {
         "EXP_GRP_VIEWINFOEMPTY", "L'information de vue est vide."}
      , {
         "EXP_GRP_VIEWNULL", "La vue est Null."}
      , {
         "EXP_GRP_NOLOCALHOST", "Impossible d'obtenir l'adresse d'hôte local."}
      , {
         "EXP_GRP_PORTINUSE", "Le port réseau n'est pas en cours d'utilisation."}
      , {
         "EXP_GRP_SOCKETINITFAIL", "Impossible d'initialiser le socket."}
      , {
         "EXP_GRP_INVALIDPAR", "Paramètre non valide."}
      , {
         "EXP_GRP_NULLPOINTER", "Pointeur Null non valide."}
      , {
         "EXP_GRP_REPLYISNULL", "L'information de réponse est vide."}
      , {
         "EXP_GRP_NOCONNECTION", "Aucune connexion réseau à    "}
      , {
         "EXP_GRP_NOGROUPINFO", "Information de vue non valide."}
      , {
         "EXP_GRP_NOTINITIALIZED", "La couche de communication de groupe est interrompue ou n'est pas initialisée correctement."}
      , {
         "EXP_GRP_WRONG_MODE", "Le transfert de fichiers n'est pas pris en charge dans le mode de flux de données obj. Passez au mode de transfert HTTP et ressayez."}
      , {
         "EXP_GRP_INVALID_STREAM", "Le flux de données d'entrée (InputStream) n'est pas valide. "}
      , {
         "EXP_GRP_INVALID_HTTP", "La demande HTTP n'est pas valide."}
      , {
         "EXP_GRP_CON_TERMINATED", "Le flux de données d'entrée de socket est fermé."}
      , {
         "EXP_GRP_SSL_PROVIDER_INSTANTIATION", " Impossible d'instancier le fournisseur SSL : "}
      , {
         "EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND", " Fournisseur SSL introuvable : "}
      , {
         "EXP_GRP_SSL_PROVIDER_CLASSCAST", "   n'est pas une instance de java.security.Provider"}
      , {
         "EXP_GRP_SSL_CONFIG", " Information de configuration SSL non valide."}
      , {
         "EXP_GRP_SSL_SSOCKET", " La création de SSLServerSocket a échoué."}
      , {
         "EXP_GRP_SSL_SOCKET", " La création de SSLSocket a échoué."}
      , {
         "EXPNAMEDCACHEDEST", "Impossible de supprimer le cache nommé."}
      , {
         "EXPBADNAME", "Un nom de cache nommé ne peut pas contenir de séparateur de région. "}
};
   /**
    * The ResourceBundle machinery calls this when the bundle is first queried and reads the rows
    * into a lookup map only at that point. Editing the array afterwards therefore does not change
    * the answers of a bundle that is already loaded.
    */
   public Object[][] getContents()
   {
      // Hands back the shared static array itself rather than a new copy, so every call returns
      // the same object.
      return contents;
   }
}
