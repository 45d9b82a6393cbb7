package oracle.ias.cache;

import java.io.Serializable;

/**
 * This class defines cache disk message data representation.
 *
 */
class DiskMessage 
    extends Message
    implements Serializable {

    /** Serial Version UID for implementing the java.io.Serializable interface. */
    static final long serialVersionUID = 5264354328216095455L;
	
    /**
     * instNum holds the instId constructor argument.
     */
    int mdId, instNum;
    String fileName; // full name with embedded path

    /**
     * Creates a message to put a file loaded by the global disk
     * cache into a cache object handled by another node.
     *
     * @param keyName Name of the cache object
     * @param qualifier  Optional qualifier
     * @param fileName   Name of file associated with cache object
     * @param mdId       Message id
     * @param instId     Instance id
     * @param ack        Acknowledgement flag
     */
    DiskMessage(Object keyName, String qualifier, String fileName, int mdId, int instId,
		boolean ack) {
	// Passes null and 0 for the other Message arguments; the data travels in fileName.
	super (keyName, qualifier, null, 0, ack);

	this.mdId     = mdId;
	this.instNum  = instId;
	this.fileName = fileName; // maybe qualified with path
    }

    /**
     * Creates a message to put a file loaded by the global disk
     * cache into a cache object handled by another node if acknowledgement
     * flag was set off.
     *
     * @param keyName Name of the cache object
     * @param qualifier  Optional qualifier
     * @param fileName   Name of file associated with cache object
     * @param mdId       Message id
     * @param instId     Instance id
     */
    DiskMessage(Object keyName, String qualifier, String fileName, int mdId, int instId) {
	// Same as the constructor above, with ack false.
	super (keyName, qualifier, null, 0, false);

	this.mdId     = mdId;
	this.instNum  = instId;
        this.fileName = fileName;
    }
	
    /**
     * Obtains a text description of a disk cache message.
     * 
     * @return String Disk cache message description.
     */
    public String toString() {
	// name, qualifier and respond are inherited from Message.
	return "name=" + name + " qualifier=" + qualifier +
	    " filename=" + fileName + " mdId=" + mdId +
	    " instNum=" + instNum + " respond=" + respond;
    }        
}
