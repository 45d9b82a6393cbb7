/*
 * Supplies English texts for group-communication error keys as a ListResourceBundle looked up by
 * key; texts ending in a colon and space read as prefixes to further detail such as a count or
 * member.
 */
package oracle.ias.cache.groupv2.messages;

import java.util.ListResourceBundle;

/**
 * Messages of the group communication layer.
 */
  public class Translation extends ListResourceBundle
  {

    /**
     * Each row pairs a String key with its message; keys must be unique, and neither part may be
     * null.
     */
    static final Object[][] contents =
      {
//GROUP errors
	  { "INITRETRY", "Exceeded maximum initialization retry limit: "  }, 
	  { "CLIENTINITFAILURE", "Client initialization error"  },
	  { "IDGENERATION", "Unique ID generation error"  }, 
	  { "EOF", "Unexpected EOF during read"  }, 
	  { "REGISTRATION", "Unable to register new client"  },
	  { "UNKNOWNCONNECTION", "No connection is found for member: "  },
	  { "PARSEADDRESS", "Unable to parse an address"  }, 
	  { "CREATEVIEW", "Unable to create new view"   },
	  { "NOTSERIALIZABLE", "Unable to serialize object"  },
	  { "PACKETPROCESS", "Fail to process a packet"  }, 
	  { "DISTRIBUTORINITTIMEOUT", "Distributor Initialization Timeout"  }, 
	  { "LOCKINTERRUPT", "Interrupt while waiting for RWLock" }, 
	  { "REPLYTIMEOUT", "Timeout while waiting for reply" }
};

  public Object[][] getContents() { return contents; }
}
