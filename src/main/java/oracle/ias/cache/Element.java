package oracle.ias.cache;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * This class represents a master element table entry.
 *
 */
class Element {

    /** Associated master data slot. */
    Mdslot slot;
	
    /** Cache element id. */
    int elid;
	
    /** Hash key of the entry. */
    int key;
	
    /** Parent entry in the element tree. */
    int parent;

    /** Entry holding keys greater than or equal to this key. */
    int gte;
	
    /** Entry holding keys less than this key. */
    int lt;
	
    /**
     * Constructs an empty master element table entry.
     */
    Element() {
	slot = null;
	// elid is not set here and keeps its default 0.
	key = parent = lt = gte = 0;
    }

    void printElement() {
	System.out.println("key " + key + " parent " + parent + 
			   " gte " + gte + " lt " + lt ); 
    }

   void dump(OutputStreamWriter out) 
   throws IOException {
	// Writes the same text as printElement; the stream is not flushed here.
	out.write("key " + key + " parent " + parent + 
                  " gte " + gte + " lt " + lt + "\n"); 
    }	

    /**
     * Text representation of a master element table entry.
     * @return String Element table entry description.
     */
    public String toString() {
	// slot prints through its own toString, or as "null" when unset.
	return "key=" + key + ", parent=" + parent + ", gte=" + gte + 
	    ", lt=" + lt + ", slot=" + slot;
    }
}
