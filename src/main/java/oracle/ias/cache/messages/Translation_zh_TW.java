/*
 * Supplies the Traditional Chinese (Taiwan) texts for the cache's error and status messages,
 * looked up by key such as EXPFULL. ResourceBundle.getBundle selects this class for the zh_TW
 * locale from its name suffix, and ListResourceBundle turns the array returned by getContents into
 * its key lookup. Several texts end in a colon or trailing spaces, so any detail joined after them
 * follows directly.
 */
package oracle.ias.cache.messages;

import java.util.ListResourceBundle;

/**
 * Keys not found here fall through to whatever parent bundle ResourceBundle links for a broader
 * locale, if one exists.
 */
public class Translation_zh_TW extends ListResourceBundle {
  /**
   * Each row is a key and its text; ListResourceBundle rejects a null key or value with
   * NullPointerException, and a repeated key keeps only its later row. The comma after the last
   * row is legal Java array syntax.
   */
  static final Object[][] contents = {
    {"EXPLOAD", "「載入回呼」發生異常狀況"},
    {"EXPVERIFY", "「驗證回呼」發生異常狀況"},
    {"EXPINTERNAL", "「快取」發生內部錯誤"},
    {"EXPDISKCACHE", "「磁碟快取」發生錯誤"},
    {"EXPDISKLOCK", "鎖定「磁碟快取」時發生錯誤"},
    {"EXPDISKMDFILE", "「磁碟快取」的描述資料檔案損毀."},
    {"EXPBADID", "不正確的物件 ID"},
    {"EXPBADHANDLE", "無效的處理"},
    {"EXPINVALID", "無效的物件"},
    {"EXPNEGATIVE", "負數"},
    {"EXPNEGREFCNT", "負參照計數"},
    {"EXPGRPLOOP", "群組不能屬於本身"},
    {"EXPNOLOAD", "找不到載入器物件."},
    {"EXPCONWAIT", "等待條件時發生異常狀況"},
    {"EXPNOTIMPEVENT", "不支援指定的事件."},
    {"EXPFULL", "快取已滿."},
    {"EXPRFULL", "區域已滿."},
    {"EXPNA", "無法使用快取."},
    {"EXPNCNA", "無法使用指定的快取."},
    {"EXPDISKNA", "無法使用磁碟快取."},
    {"EXPPRIV", "呼叫者必須擁有物件, 才能執行方法."},
    {"EXPGUSE", "偵測到群組的使用不一致."},
    {"EXPINVALARG", "其中一個指定的引數無效"},
    {"EXPINVALGRP", "指定的群組無效"},
    {"EXPINVALHDL", "正在使用的處理無效."},
    {"EXPINVALOBJ", "存取的物件無效."},
    {"EXPLDCONFL", "載入時發生衝突, 因為嘗試在物件載入時更新物件."},
    {"EXPNETOFF", "快取訊息系統已離線"},
    {"EXPNOTPOOL", "此物件不是集區"},
    {"EXPPOOLEMPTY", "集區中目前沒有可用的物件."},
    {"EXPNORETROBJ", "無法擷取此物件"},
    {"EXPNOIMPL", "此功能尚未實行."},
    {"EXPNULLOBJ", "目前的物件為空值"},
    {"EXPNULLOBJNAM", "物件名稱或群組名稱為空值."},
    {"EXPOBJEXISTS", "已經有相同名稱的物件存在"},
    {"EXPOBJNFOUND", "找不到下列物件: "},
    {"EXPOBJNOSYNC", "物件或群組未同步: "},
    {"EXPNOREGION", "找不到區域"},
    {"EXPNOGROUP", "找不到群組"},
    {"EXPRESPFAIL", "在遠端快取執行要求的作業時發生錯誤."},
    {"EXPCANTCREATE", " 無法建立物件或檔案"},
    {"EXPBASEEXCEPT", "基本異常狀況:"},
    {"EXPEXCEPTIONIN", "方法發生異常狀況"},
    {"EXPATTRSET", "下列物件已經定義:"},
    {"EXPINVALUPDATE", "無法將更新套用至 DiskObject"},
    {"EXPNOTOWNER",
     "此物件已經同步, 在以下項目執行此方法之前必須先呼叫 getOwnership: "},
    {"EXPSYNCDESTROYED",
     "此同步的物件已經毀棄. 這項作業對以下項目已經無效: "},
    {"EXPREDEFINELOCAL", "此物件在快取中已經是分散式磁碟物件. 無法將它重新定義成本機物件:"},
    {"EXPREMCACHENFOUND", "找不到下列遠端快取: "},
    {"EXP_INVALID_SSLCONF", "無效的 SSL 組態, 找不到金鑰儲存庫或金鑰儲存庫密碼."},
    {"EXP_GRP_INTERNAL", "群組通訊內部錯誤. "},
    {"EXP_GRP_INVALIDADDR", "無效的目的地位址."},
    {"EXP_GRP_BASE", "群組通訊異常狀況, 基本異常狀況:  "},
    {"EXP_GRP_INVALIDCHANNEL", "無效的通道狀態"},
    {"EXP_GRP_VIEWINFOEMPTY", "視觀表資訊是空的."},
    {"EXP_GRP_VIEWNULL", "視觀表為空值."},
    {"EXP_GRP_NOLOCALHOST", "無法取得本機主機位址."},
    {"EXP_GRP_PORTINUSE", "網路連接埠已在使用中."},
    {"EXP_GRP_SOCKETINITFAIL", "無法起始通訊埠."},
    {"EXP_GRP_INVALIDPAR", "無效的參數."},
    {"EXP_GRP_NULLPOINTER", "無效的空值指標."},
    {"EXP_GRP_REPLYISNULL", "空的回覆資訊."},
    {"EXP_GRP_NOCONNECTION", "沒有網路連線到   "},
    {"EXP_GRP_NOGROUPINFO", "無效的視觀表資訊."},
    {"EXP_GRP_NOTINITIALIZED", "群組通訊層已經終止或未正確起始."},
    {"EXP_GRP_WRONG_MODE",
     "不支援在 obj 串流模式傳輸檔案, 請切換至 HTTP 傳輸模式, 然後再試一次."},
    {"EXP_GRP_INVALID_STREAM", "InputStream 無效. "},
    {"EXP_GRP_INVALID_HTTP", "HTTP 要求無效."},
    {"EXP_GRP_CON_TERMINATED", "通訊埠輸入串流已經關閉."},
    {"EXP_GRP_SSL_PROVIDER_INSTANTIATION", " 無法建立 SSL 提供者: "},
    {"EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND", " 找不到「SSL 提供者」: "},
    {"EXP_GRP_SSL_PROVIDER_CLASSCAST",
     "   不是一個 java.security.Provider 的執行處理"},
    {"EXP_GRP_SSL_CONFIG", " 無效的「SSL 組態」資訊."},
    {"EXP_GRP_SSL_SSOCKET", " SSLServerSocket 建立失敗."},
    {"EXP_GRP_SSL_SOCKET", " SSLSocket 建立失敗."},
    {"EXPNAMEDCACHEDEST", "無法毀棄指定的快取"},
    {"EXPBADNAME","指定的快取名稱不能包含區域區隔號"},};

  /**
   * Returns the shared static array itself; ListResourceBundle reads it once, on the first lookup,
   * to build its map, so edits made to the array after that are not seen by that bundle.
   */
  public Object[][] getContents() {
    return contents;
  }
}
