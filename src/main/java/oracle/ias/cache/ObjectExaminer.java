/*
 * Estimates the memory footprint of an object graph. It walks every object reachable through array
 * elements and reference instance fields and charges each one with a fixed cost model: an 8-byte
 * shell, the listed byte sizes for primitive fields, and 4 bytes per reference. Per-class costs
 * and field lists are computed once per getSize call, through privileged reflection that also
 * makes reference fields accessible. An identity map of every object reached is kept in the
 * instance until resetShareObjectRefs, so later calls skip objects already reached, and getRefMap
 * and isOverlapped use that map to compare graphs.
 */
package oracle.ias.cache;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

public class ObjectExaminer
{
    /**
     * Receives stack traces from the static helpers; while it is null, failures there are dropped
     * without output.
     */
    private static PrintStream out_    = null;

    private static int INC_INDENT   = 3;

    
    /**
     * The shell is charged once per object or array, and a reference costs 4 bytes wherever it
     * appears; primitives use the public sizes below.
     */
    private static final int OBJSHELL_SIZE = 8;
    private static final int OBJREF_SIZE   = 4;
    
    public static final int LONG_FIELD_SIZE    = 8;
    public static final int INT_FIELD_SIZE     = 4;
    public static final int SHORT_FIELD_SIZE   = 2;
    public static final int CHAR_FIELD_SIZE    = 2;
    public static final int BYTE_FIELD_SIZE    = 1;
    public static final int BOOLEAN_FIELD_SIZE = 1;
    public static final int DOUBLE_FIELD_SIZE  = 8;
    public static final int FLOAT_FIELD_SIZE   = 4;
    
    private long           size_;
    /**
     * Identity-keyed record of every object reached so far, with each key mapped to itself;
     * identity keeps equal but distinct objects counted separately, and the map is not cleared
     * between getSize calls.
     */
    private IdentityHashMap objRefMap_;

    public ObjectExaminer()
    {
        resetShareObjectRefs();
    }

    public Map getShareObjectRefs()
    {
	return objRefMap_;
    }
    
    public void resetShareObjectRefs()
    {
	objRefMap_ = new IdentityHashMap();
    }
    
    public long getSize(Object root, boolean instSizeOnly, boolean skipTransient) 
	throws IllegalAccessException
    {
        return getSize(root, instSizeOnly, skipTransient, null);
    }
    
    /**
     * Returns 0 for a null root without touching the shared map. The metadata cache is new on each
     * call, so class layouts are recomputed per call while objRefMap_ carries over.
     */
    long getSize(Object root, boolean instSizeOnly, boolean skipTransient, String skipClassName) 
	throws IllegalAccessException
    {
        long          size        = 0;
    
        if (root == null) {
            return 0;
        }
                
        Map metadataMap = new WeakHashMap();
        
        size = calculateSize(root, objRefMap_, metadataMap, instSizeOnly, skipTransient, skipClassName);
        return size;
    }

    public static long getEntireObjectSize(Object root, boolean staticOnly) 
    {
        return getEntireObjectSize(root, staticOnly, null);
    }


    /**
     * Uses a fresh examiner, so its shared map starts empty; staticOnly is passed as instSizeOnly.
     * Any failure, such as an unreadable field, makes this return 0, with the trace printed only
     * when verbose output is set.
     */
    static long getEntireObjectSize(Object root, boolean staticOnly, String skipClassName) 
    {
        long         size        = 0;
    
        if (root == null)
            return size;
        
        try {
            ObjectExaminer oExaminer = new ObjectExaminer();
            size = oExaminer.getSize(root, staticOnly, false, skipClassName);
    	} catch (Exception e) { if (out_ != null) e.printStackTrace(out_); }
        
        return size;
    }

    /**
     * Walks the graph only to fill the examiner's identity map and returns that map; gives null
     * for a null root or when the walk throws, since map is assigned only after getSize completes.
     */
    public static Map getRefMap(Object root, boolean staticOnly, boolean transientReference) 
    {
        Map          map         = null;
    
        if (root == null)
            return map;
        
        try {
            ObjectExaminer oExaminer = new ObjectExaminer();
            oExaminer.getSize(root, staticOnly, transientReference);
            map = oExaminer.getShareObjectRefs();
        } catch (Exception e) { if (out_ != null) e.printStackTrace(out_); }
        
        return map;
    }

    /**
     * Returns true once any key of base is also a key of check; IdentityHashMap key sets test by
     * reference, so equal but distinct objects do not match. Null or empty maps give false.
     */
    public static boolean isOverlapped(IdentityHashMap check, IdentityHashMap base)
    {
        boolean      matched = false;
        
        if (check == null || base == null || check.size() == 0 || base.size() == 0)
            return matched;
        
        Iterator iter = base.keySet().iterator();
        Set set = check.keySet();
        while (iter.hasNext()) {
            if (set.contains(iter.next())) {
        	matched = true;
        	break;
            }
        }

        return matched;
    }
    
    public static void setVerboseOutput(PrintStream out)
    {
        out_ = out;
    }

    /**
     * Estimates the system properties with static fields excluded and prints the size and elapsed
     * milliseconds.
     */
    public static void main(String[] args) 
    {
        System.out.println("Usage: java ObjectExaminer");
        try {
            Properties  root     = System.getProperties();
            long        start, end;
            long        result_1;
            
            start = System.currentTimeMillis();
            result_1 = getEntireObjectSize(root, true);
            end   = System.currentTimeMillis();
            System.out.println("Size: " + result_1 + " bytes. Elasped: " + (end-start) + " msec.");
    
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static String indent(int n)
    {
        char[] ca = new char[n];
        Arrays.fill(ca, ' ');
        
        return new String(ca);
    }
    /**
     * The list is used as a stack through addFirst and removeFirst, giving a depth-first walk
     * without recursion. Objects are marked when queued, not when popped, so each is queued at
     * most once. The root is marked without a check, so it is charged again even if an earlier
     * call on this examiner reached it, while its already-seen children are not.
     */
    private static int calculateSize(Object root, IdentityHashMap objRefMap, Map metadataMap,
    	boolean instSizeOnly, boolean skipTransient, String skipClassName)
    {
        int           size        = 0;

        if (root == null) {
            return 0;
        }
        
        LinkedList objects = new LinkedList();

        objRefMap.put(root, root); 
        objects.add(root);

        // Both actions hold mutable context and are reused for the whole walk, so each
        // doPrivileged must come right after setContext for its class or field.
        ClassAccessPrivilegedAction cap = new ClassAccessPrivilegedAction();
        FieldAccessPrivilegedAction fap = new FieldAccessPrivilegedAction();
        
        while (!objects.isEmpty()) {
            Object obj = objects.removeFirst();
                    
            Class clazz = obj.getClass();
            if (clazz.isArray()) {
                int   numElements  = Array.getLength(obj);
                Class elementClass = clazz.getComponentType();
                // An array whose component class name equals skipClassName is neither charged nor
                // scanned.
                if (skipClassName != null && skipClassName.equals(elementClass.getName())) {
                    continue;
                }
                size += getArrayOverhead(numElements, elementClass);
                if (! elementClass.isPrimitive()) {
                    for (int i=0; i<numElements; i++) {
                        Object e = Array.get(obj, i);
                        if ((e!=null) && (!objRefMap.containsKey(e))) {
                            objRefMap.put(e, e);
                            objects.addFirst(e);
                        }
                    }
                }
            } else {
                // A skipped object stays in objRefMap, so later references to it are not charged
                // either.
                if (skipClassName != null && skipClassName.equals(clazz.getName())) {
                    continue;
                }
                // m.fields_ lists only reference fields; primitive fields, own and inherited, are
                // already folded into m.overhead_.
                Metadata m = getMetadata(clazz, cap, fap, metadataMap, instSizeOnly, skipTransient);
                Field[] fields = m.fields_;

                size += m.overhead_;

                for (Field field : fields) {
                    Object fieldValue = null;
                    try {
                        // These fields were made accessible in getMetadata; a failed read here
                        // ends the whole estimate with a RuntimeException that names the field and
                        // its class.
                        fieldValue = field.get(obj);
                    } catch (Exception e) {
                        throw new RuntimeException("cannot get field[" + field.getName() + "] of class[" + 
                            field.getDeclaringClass().getName() + "]: " + e.toString());
                    }
                    boolean staticField = false;
                    if ((Modifier.STATIC & field.getModifiers()) != 0) {
                        staticField = true;
                    }
                    // Static reference fields, which are listed only when instSizeOnly is false,
                    // are read but their targets are never queued.
                    if (staticField == false) {
                        if (fieldValue!=null && !objRefMap.containsKey(fieldValue)) {
                            try {
                                objRefMap.put(fieldValue, fieldValue);
                                objects.addFirst(fieldValue);
                            } catch (java.lang.ArrayStoreException ase) { }
                        }
                    }
                }
            }
        }
        
        return size;
    }

    private static int getArrayOverhead(int numElements, Class elementClass) 
    {
        int size;
        int elementSize = 0;
        if (elementClass.isPrimitive())
            elementSize = getPrimitiveSize(elementClass);
        else 
            elementSize = OBJREF_SIZE;

        // Charges the shell, a 4-byte length and one more reference-sized slot, plus the elements:
        // int[3] gives 8 + 4 + 4 + 3*4 = 28 and Object[2] gives 8 + 4 + 4 + 2*4 = 24. Referenced
        // elements are charged separately when the walk reaches them.
        size = OBJSHELL_SIZE + INT_FIELD_SIZE + OBJREF_SIZE + numElements * elementSize;
        return size;
    }
    
    private static int getPrimitiveSize(Class primitiveClass)
    {
        // Any primitive class other than these eight, such as void.class, raises
        // IllegalArgumentException.
        int primitiveSize = 0;
        if (primitiveClass==byte.class)
            primitiveSize = BYTE_FIELD_SIZE;
        else if (primitiveClass==boolean.class)
            primitiveSize = BOOLEAN_FIELD_SIZE;
        else if (primitiveClass==int.class)
            primitiveSize = INT_FIELD_SIZE;
        else if (primitiveClass==long.class)
            primitiveSize = LONG_FIELD_SIZE;
        else if (primitiveClass==short.class)
            primitiveSize = SHORT_FIELD_SIZE;
        else if (primitiveClass==char.class)
            primitiveSize = CHAR_FIELD_SIZE;
        else if (primitiveClass==float.class)
            primitiveSize = FLOAT_FIELD_SIZE;
        else if (primitiveClass==double.class)
            primitiveSize = DOUBLE_FIELD_SIZE;
        else
            throw new IllegalArgumentException("Unknown primitive type: " + primitiveClass);
        return primitiveSize;
    }
    
    /**
     * Returns null for a null class, which ends the superclass recursion above Object. Lookups and
     * stores in metadataMap are made under its lock.
     */
    private static Metadata getMetadata(Class clazz, ClassAccessPrivilegedAction cap, 
	    FieldAccessPrivilegedAction fap, Map metadataMap, boolean instSizeOnly, boolean skipTransient)
    {
        if (clazz == null) return null;
	
	Metadata m = null;
	synchronized(metadataMap) {
	    m = (Metadata)metadataMap.get(clazz);
	}
	if (m != null) return m;

	int nPrimitive = 0;
	int overhead = OBJSHELL_SIZE;
	Field[] declaredFields = null;
	List fieldList = new LinkedList();

	try {
	    cap.setContext(clazz);
	    declaredFields = (Field[]) AccessController.doPrivileged(cap);
	}
	catch (java.security.PrivilegedActionException pae) {
	    throw new RuntimeException("Field Access Error:"+clazz.getName()+": "+pae.getException());
	}
	for (int i=0; i<declaredFields.length; i++) {
	    Field field = declaredFields[i];
	    // The flags are built into the cached entry, so an entry is valid only for one flag pair;
	    // getSize therefore builds a new map on each call.
	    if ((Modifier.STATIC & field.getModifiers()) !=0 && instSizeOnly) continue;
	    if ((Modifier.TRANSIENT & field.getModifiers()) !=0 && skipTransient) continue;
	    Class fieldClass = field.getType();
	    if (fieldClass.isPrimitive()) {
		nPrimitive = nPrimitive + 1;
		overhead = overhead + getPrimitiveSize(fieldClass);
	    }
	    else {
		// XXX: a potential security breach to enable ALL fields accessible.
		if (!field.isAccessible()) {
		    try {
			fap.setContext(field);
			AccessController.doPrivileged(fap);
		    }
		    catch (java.security.PrivilegedActionException pae) {
			throw new RuntimeException("Field Access Error: "+field+": "+pae.getException());
		    }
		}
		// A reference field costs 4 bytes whatever it points to; its target is charged on its own
		// when the walk reaches it.
		overhead = overhead+OBJREF_SIZE;
		fieldList.add(field);
	    }
	}
	Metadata superMeta = getMetadata(clazz.getSuperclass(), cap, fap, metadataMap, 
		instSizeOnly, skipTransient);

	if (superMeta != null) {
	    nPrimitive = nPrimitive+superMeta.nPrimitive_;
	    // Subtracting OBJSHELL_SIZE keeps one shell per object. Example: Object gives 8; class A
	    // with an int and an Object field gives 8 + 4 + 4 + (8 - 8) = 16; its subclass adding a
	    // long gives 8 + 8 + (16 - 8) = 24.
	    overhead = overhead+superMeta.overhead_-OBJSHELL_SIZE;
	    fieldList.addAll(Arrays.asList(superMeta.fields_));
	}

	Field[] fields = new Field[fieldList.size()];;
	fieldList.toArray(fields);
	m = new Metadata(fields, nPrimitive, overhead);
	
	synchronized(metadataMap) {
	    metadataMap.put(clazz, m);
	}

	return m;
    }

    private static final class FieldAccessPrivilegedAction implements PrivilegedExceptionAction {
	private Field field_;
	public Object run() throws Exception {
	    field_.setAccessible(true);
	    return null;
	}
	void setContext(Field field) { field_ = field; }
    };

    private static final class ClassAccessPrivilegedAction implements PrivilegedExceptionAction {
	private Class jclass_;
	public Object run() throws Exception
	{
	    return jclass_.getDeclaredFields();
	}
	void setContext(Class jclass)
	{
	    jclass_ = jclass;
	 }
    };

    /**
     * Cached layout of one class: fields_ holds its own and inherited reference fields, and
     * overhead_ is the per-instance charge including the shell.
     */
    private static final class Metadata {
	final Field[] fields_;
	final int nPrimitive_;
	final int overhead_;

	Metadata(Field[] fields, int nPrimtiive, int overhead) {
	    fields_ = fields;
	    nPrimitive_ = nPrimtiive;
	    overhead_ = overhead;
	}
    }
}
