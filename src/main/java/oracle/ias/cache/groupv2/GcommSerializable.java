/*
 * Encodes and decodes the group protocol's wire format: fixed-width big-endian unsigned integers,
 * one-byte booleans, and length- or count-prefixed strings, nested serializable objects, arrays
 * and tables. Values are written to a ByteArrayOutputStream and read back from a
 * ByteArrayInputStream. Subclasses supply toBytes, and the writeTo overloads embed that result
 * behind a 4-byte length. No type tags are written, so the read*From methods must be called in the
 * same order, and with the same types, that the writer used. A null value and an empty one both
 * encode as a zero count, and the readers return null for a zero count.
 */
package oracle.ias.cache.groupv2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.ias.cache.commx.GroupException;

abstract class GcommSerializable {
  public static final String DEFAULT_ENCODING = "UTF-8";    
  public final static int BOOLEAN_LEN = 1;
  public final static int UNSIGNEDINT_LEN = 4;
  public final static int UNSIGNEDLONG_LEN = 8;
  /**
   * Returns the subclass's own encoding; writeTo wraps it in a 4-byte length prefix so a reader
   * can tell where it ends.
   */
  abstract byte[] toBytes() throws GroupException;
  static byte[] unsignedIntToBytes(int i) {
    return unsignedIntToBytes(i,4);
  }
  /**
   * Writes the low n bytes of i, most significant first; for example 258 with n=4 gives {0,0,1,2}.
   * Bits above 8*n are dropped, so 65538 with n=2 gives {0,2}.
   */
  static byte[] unsignedIntToBytes(int i,int n) {
    byte[] b = new byte[n];
    for(int j = 0 ; j< n; j++) {
      // The cast to byte keeps only the low 8 bits, and a remainder by 256 has the same low 8 bits
      // as its operand, so a negative remainder for negative i still stores the right byte.
      b[(n-1) - j] = (byte)((i>>(8*j))%256);
    }    
    return b;
  }

  /**
   * Inverse of unsignedIntToBytes: reads n bytes from offset, most significant first, so {0,0,1,2}
   * yields 258. For n=4 a leading byte of 0x80 or more sets the sign bit and the int comes out
   * negative.
   */
  static int bytesToUnsignedInt(byte[] b, int offset,int n) {
    int i = 0;     
    for(int j = 0; j<n; j++) {
      int v  = (int) b[offset+(n-1) - j];
      // Java bytes are signed; adding 256 maps -128..-1 back to 128..255 before shifting.
      if( v< 0) v += 256;
      i = i + (v<<(8*j));           
    }
    return i;
  }

  /**
   * A nonzero first byte of b reads as true, matching booleanToByte's 1/0 encoding.
   */
  static boolean bytesToBoolean(byte[] b, int offset,int n) {
    return ( ((int)b[0]==0)?false:true);
  }
  
  static byte[] booleanToByte(boolean v) {
    byte[] b = new byte[1];
    if( v ) b[0]=(byte)1;
    return b;
  }
  
  static void writeUnsignedIntTo(byte[] d, int offset, int v, int len) { 
      System.arraycopy(unsignedIntToBytes(v,len),0,d,offset,len);    
    }
  
  static byte[] unsignedLongToBytes(long i) {
    return unsignedLongToBytes(i,8);
  }
  /**
   * Long counterpart of unsignedIntToBytes; the shift is done on a long, so all eight bytes of a
   * 64-bit value are reachable.
   */
  static byte[] unsignedLongToBytes(long i,int n) {
    byte[] b = new byte[n];
    for(int j = 0 ; j< n; j++) {
      b[(n-1) - j] = (byte)((i>>(8*j))%256);
    }    
    return b;
  }
    
  static long bytesToUnsignedLong(byte[] b, int offset,int n) {
    long i = 0;    
    for(int j = 0; j<n; j++) {
      int v  = (int)b[offset+(n-1) - j];
      if( v< 0) v += 256;
      // v is widened to long before shifting; an int shift by 32 or more would use only the low
      // five bits of the shift count and wrap around.
      i = i + ((long) v<<(8*j));           
    }
    return i;
  } 
  /**
   * Decodes b as UTF-8. Every Java platform supports UTF-8, so the catch is not expected to run; s
   * stays null only in that case.
   */
  static String bytesToString(byte[] b) {
    String s = null;
    try {
      s = new String(b, DEFAULT_ENCODING);    
    }
    catch (UnsupportedEncodingException ex) { }
    return s;
  }

  static void writeUnsignedLongTo(byte[] d, int offset, long v, int len) { 
      System.arraycopy(unsignedLongToBytes(v,len),0,d,offset,len);    
  }  
  
  /**
   * simple object serializer for String, Integer, GcommSerializable and
   * GcommSerializable arrays; null is written as 0.
   */  
  
  static void writeTo(ByteArrayOutputStream s,  Object obj) throws GroupException {    
    // Null writes a bare 4-byte zero, the same bytes as an empty string, an empty array or an
    // Integer 0, so the reader must already know which type to expect.
    if( obj == null) {
      writeTo(s, 0);
    }
    else if( obj instanceof String) {
      writeTo(s, (String) obj);      
    }
    else if( obj instanceof Integer) {
      // An Integer is written as its raw 4 bytes with no length prefix.
      writeTo(s, ((Integer) obj).intValue());      
    }
    else if( obj instanceof GcommSerializable) {
      writeTo(s, (GcommSerializable) obj);      
    }
    else if( obj instanceof GcommSerializable[]) {
      writeTo(s, (GcommSerializable[]) obj);
    }
    else {
      // Any other type, Long and Boolean included, is rejected with its class in the message.
      throw new GcommException(GcommException.NOTSERIALIZABLE + ": " + obj.getClass());       
    }    
  }
  
  
  
  /**
   * Fixed 4-byte big-endian form used for every count and length prefix. The IOException is the
   * one declared by OutputStream.write(byte[]) and is converted to a GcommException.
   */
  static void writeTo(ByteArrayOutputStream s, int n) throws GroupException { 
    try { 
      s.write(unsignedIntToBytes(n));
    }
    catch(IOException e) {
      throw new GcommException(GcommException.NOTSERIALIZABLE, e);       
    }
  }
  
  
  /**
   * Always writes all 8 bytes; readLongFrom reads them back.
   */
  static void writeTo(ByteArrayOutputStream s, long n) throws GroupException { 
    try { 
      s.write(unsignedLongToBytes(n));
    }
    catch(IOException e) {
      throw new GcommException(GcommException.NOTSERIALIZABLE, e);       
    }
  }
  
  
  
  static void writeTo(ByteArrayOutputStream s, boolean n) throws GroupException { 
    try { 
      s.write(booleanToByte(n));      
    }
    catch(IOException e) {
      throw new GcommException(GcommException.NOTSERIALIZABLE, e);       
    }    
  }
  
  /**
   * Writes the element count, then one byte per element. Null and an empty array both write count
   * 0, which readBooleanArrayFrom returns as null.
   */
  static void writeTo(ByteArrayOutputStream s, boolean[] a) 
    throws GroupException {     
    if( a == null) {
      writeTo(s, 0);      
    }
    else {
      int n = a.length;
      writeTo(s, n);
      for(int i = 0 ; i < n; i++) writeTo(s,a[i]);
    }
  }
  
  static void writeTo(ByteArrayOutputStream s, String x) 
    throws GroupException { 
    try { 
      if( x == null) {
        s.write(unsignedIntToBytes(0));        
      }
      else {
        // The prefix counts encoded bytes, not characters: "é" is 1 char but 2 UTF-8 bytes, so it
        // is written as {0,0,0,2} followed by the two bytes.
        byte[] b = x.getBytes(DEFAULT_ENCODING);        
        s.write(unsignedIntToBytes(b.length));        
        s.write(b);          
      }
    }
    catch(IOException e) {
      throw new GcommException(GcommException.NOTSERIALIZABLE, e);       
    }        
  }  

  
  static void writeTo(ByteArrayOutputStream s, GcommSerializable x) 
    throws GroupException { 
    try { 
      if( x == null ) {
        s.write(unsignedIntToBytes(0));        
      }
      else {
        // toBytes runs before anything is written, so if it throws, no bytes for this value reach
        // the stream.
        byte[] b  = x.toBytes();
        s.write(unsignedIntToBytes(b.length));
        s.write(b);          
      }
    }
    catch(IOException e) {
      throw new GcommException(GcommException.NOTSERIALIZABLE, e);       
    }    
  }
  
  static void writeTo(ByteArrayOutputStream s, GcommSerializable[] a) 
    throws GroupException {    
    // Each element gets its own length prefix through the single-object overload, so a null
    // element writes 0 and the element count still equals the array length.
    if( a == null) {
      writeTo(s, 0);      
    }
    else {
      int n = a.length;
      writeTo(s,n);
      for(int i = 0 ; i < n; i++) writeTo(s,a[i]);      
    }    
  }
  

  
  /**
   * t must be non-null, because its size is read without a check. Writes the entry count, then
   * each key and its value through the Object dispatcher, so keys and values must be String,
   * Integer, GcommSerializable or GcommSerializable[]. Pairs come out in Hashtable enumeration
   * order.
   */
  static void writeTo(ByteArrayOutputStream s, Hashtable t) 
    throws GroupException {    
    Enumeration e = t.keys();    
    writeTo(s, t.size());
    if( t.size() > 0 ) {      
      while(e != null && e.hasMoreElements()) {
        Object key = e.nextElement();      
        writeTo(s, key);
        writeTo(s, t.get(key));
      }    
    }
  }

  

  /**
   * Same layout as the Hashtable overload: size, then key/value pairs in key-set iteration order.
   * readHashMapFrom reads this back when the keys are Integers and the values are Strings.
   */
  static void writeTo(ByteArrayOutputStream s, HashMap t) 
    throws GroupException {    
    writeTo(s, t.size());
    if( t.size() > 0 ) {      
      Iterator e = t.keySet().iterator();
      while(e != null && e.hasNext()) {
        Object key = e.next();      
        writeTo(s, key);
        writeTo(s, t.get(key));
      }    
    }
  }
  
  
  
  /**
   * Writes the size, then each element through the Object dispatcher in HashSet iteration order.
   */
  static void writeTo(ByteArrayOutputStream s, HashSet t) 
    throws GroupException {    
    
    Iterator it = t.iterator();
    if( it == null ) {
      writeTo(s, 0);
      return;
    }
    writeTo(s,t.size()); 
    if( t.size() > 0 )
      while(it.hasNext()) {               
          writeTo(s, it.next());         
      }
  }  
  
  /**
   * Reads one byte; at end of stream read copies nothing, b stays zero and the result is false.
   */
  static boolean readBooleanFrom(ByteArrayInputStream s) {    
    byte[] b = new byte[1];
    s.read(b,0,1);
    return bytesToBoolean(b,0,1);       
  }
  
  
  /**
   * Guards every count read from the stream: each of n elements takes at least unit bytes, so n
   * may not exceed available()/unit. With 10 bytes left and unit 4, 10/4 is 2, so n=3 throws. This
   * stops a corrupt count from allocating a huge array.
   */
  private static int checkLength(ByteArrayInputStream s, int n, int unit)
    throws GroupException {
    if( n > s.available() / unit ) {
      throw new GcommException(GcommException.NOTSERIALIZABLE);
    }
    return n;
  }

  static boolean[] readBooleanArrayFrom(ByteArrayInputStream s) 
    throws GroupException{
    boolean[] a = null;    
    int n = checkLength(s, readIntFrom(s), BOOLEAN_LEN);    
    if( n > 0 ) {
      a = new boolean[n];
      for(int i = 0; i < n; ++i) a[i] = readBooleanFrom(s);
    }
    return a;
  }


  /**
   * On a short stream, the missing trailing bytes of b stay zero instead of causing a failure.
   */
  static int readIntFrom(ByteArrayInputStream s) {  
    byte[] b = new byte[UNSIGNEDINT_LEN];
    s.read(b,0,UNSIGNEDINT_LEN);   
    return bytesToUnsignedInt(b,0,UNSIGNEDINT_LEN);
  }  
  
  
  static long readLongFrom(ByteArrayInputStream s) {  
    byte[] b = new byte[UNSIGNEDLONG_LEN];
    s.read(b,0,UNSIGNEDLONG_LEN);   
    return bytesToUnsignedLong(b,0,UNSIGNEDLONG_LEN);
  }  
  
  /**
   * Reads a length, then that many bytes for Address.parse; length 0 gives null, matching how
   * writeTo encodes a null object.
   */
  static Address readAddressFrom(ByteArrayInputStream s) 
    throws GroupException{    
    Address a = null;
    byte[] b;    
    int n = checkLength(s, readIntFrom(s), 1);
    if (n > 0) {
      b = new byte[n];
      s.read(b, 0, n);           
      a = Address.parse(b);       
    }
    return a;
  }
  
  static MemberID readMemberIDFrom(ByteArrayInputStream s) 
    throws GroupException{        
    byte[] b;    
    int n = checkLength(s, readIntFrom(s), 1);
    MemberID id = null;    
    if (n > 0) {
      b = new byte[n];
      s.read(b, 0, n);
       id = MemberID.parse(b);       
    }
    return id;
  }
  
  
  static String  readStringFrom(ByteArrayInputStream s) 
    throws GroupException{   
    String n = null;    
    byte[] b;    
    // A zero length returns null, so an empty string written by writeTo(String) comes back as
    // null.
    int l = checkLength(s, readIntFrom(s), 1);
    if (l > 0) {
      b = new byte[l];
      s.read(b, 0, l);
      try {
        n = new String(b, 0, l, DEFAULT_ENCODING);
      }        
      catch(Exception e) {
        throw new GcommException(GcommException.NOTSERIALIZABLE,e);        
      }
    }
    return n;
  }
  
  static int[]  readIntsFrom(ByteArrayInputStream s) 
    throws GroupException{   
    int[] n = null;    
    int l = checkLength(s, readIntFrom(s), UNSIGNEDINT_LEN);
    if (l > 0) {
      n = new int[l];
      for(int i=0; i < l; ++i) {
        n[i] = readIntFrom(s);          
      }        
    }
    return n;
  }
  
  /**
   * The unit is 4 because each address takes at least its own 4-byte length prefix, even when
   * empty.
   */
  static Address[] readAddressesFrom(ByteArrayInputStream s) 
    throws GroupException{   
    Address[] a = null;    
    int n = checkLength(s, readIntFrom(s), UNSIGNEDINT_LEN);    
    if( n > 0 ) {
      a = new Address[n];
      for(int i = 0; i < n; ++i) a[i] = readAddressFrom(s);
    }
    return a;
  }    
  
  /**
   * Reads a count of MemberID-to-int entries. The unit is 2*4 because each entry holds at least a
   * 4-byte key length and a 4-byte int.
   */
  static Hashtable readIDIndexTableFrom(ByteArrayInputStream s) 
    throws GroupException {
    int n = checkLength(s, readIntFrom(s), 2 * UNSIGNEDINT_LEN);    
    Hashtable h = new Hashtable(n);    
    for(int i =0; i < n; ++i) {
      MemberID k = readMemberIDFrom(s);      
      int v1 = readIntFrom(s);      
      h.put(k, new Integer(v1));
    }
    return h;    
  }
  
  
  /**
   * Each entry is two raw ints, exactly 8 bytes, stored as Integer key and Integer value.
   */
  static Hashtable readIndexMapFrom(ByteArrayInputStream s) 
    throws GroupException {    
    int n = checkLength(s, readIntFrom(s), 2 * UNSIGNEDINT_LEN);    
    Hashtable h = new Hashtable(n);    
    for(int i =0; i < n; ++i) {
      int k = readIntFrom(s);      
      int v1 = readIntFrom(s);      
      h.put(new Integer(k), new Integer(v1));
    }
    return h;    
  }
  
  /**
   * Keys are length-prefixed Address encodings, each followed by a 4-byte int.
   */
  static Hashtable readDistributorTableFrom(ByteArrayInputStream s) 
    throws GroupException {    
    int n = checkLength(s, readIntFrom(s), 2 * UNSIGNEDINT_LEN);    
    Hashtable h = new Hashtable(n);    
    for(int i =0; i < n; ++i) {
      Address k = readAddressFrom(s);      
      int v1 = readIntFrom(s);      
      h.put(k, new Integer(v1));
    }
    return h;    
  }

  
  /**
   * Keys are length-prefixed UTF-8 strings, so a zero-length key reads as null.
   */
  static Hashtable readTagTableFrom(ByteArrayInputStream s) 
    throws GroupException {    
    int n = checkLength(s, readIntFrom(s), 2 * UNSIGNEDINT_LEN);    
    Hashtable h = new Hashtable(n);    
    for(int i =0; i < n; ++i) {
      String key = readStringFrom(s);      
      int v1 = readIntFrom(s);      
      h.put(key, new Integer(v1));
    }
    return h;    
  }  
  
  /**
   * Counterpart of writeTo(HashMap) for Integer keys and String values: each entry is a 4-byte key
   * followed by a length-prefixed UTF-8 string, and a zero-length value becomes null.
   */
  static HashMap readHashMapFrom(ByteArrayInputStream s) 
    throws GroupException {    
    int n = checkLength(s, readIntFrom(s), 2 * UNSIGNEDINT_LEN);    
    HashMap h = new HashMap();        
    for(int i =0; i < n; ++i) {
      int k = readIntFrom(s);      
      String v = readStringFrom(s);      
      h.put(new Integer(k), v);
    }    
    return h;    
  }
  
  
  /**
   * Same entry layout as readIndexMapFrom, collected into a HashMap instead of a Hashtable.
   */
  static HashMap readMemberTagsFrom(ByteArrayInputStream s) 
    throws GroupException {    
    int n = checkLength(s, readIntFrom(s), 2 * UNSIGNEDINT_LEN);    
    HashMap h = new HashMap();        
    for(int i =0; i < n; ++i) {
      int k = readIntFrom(s);      
      int v = readIntFrom(s);      
      h.put(new Integer(k), new Integer(v));
    }    
    return h;    
  }
  
}
