package oracle.ias.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * This class is used to read serialized objects using Cache's
 * class loader.
 * <p>
 * A class read from a plain ObjectInputStream may be loaded by a
 * different class loader than the Cache's class loader, in which
 * case casting the object raises a class cast exception.
 * <p>
 * This class overrides the resolveClass method of ObjectInputStream
 * to resolve classes with the class loader of the region.
 **/

public class CacheObjectInputStream extends ObjectInputStream {
    CacheCtx m_ctx;
    String m_region;

    public CacheObjectInputStream(InputStream stream, 
                                  CacheCtx ctx, 
                                  String region)
        throws IOException
    {
        super(stream);
        m_ctx = ctx;
        m_region = region;
    }

    protected Class resolveClass(ObjectStreamClass osc)
        throws IOException, ClassNotFoundException
    {
        // Each region can have its own class loader, so objects read back cast to the classes the
        // region uses. Without a region loader, the default resolution applies.
        ClassLoader loader = m_ctx.getClassLoader(m_region);
        if (loader == null)
            return super.resolveClass(osc);
        // Class.forName resolves array class names, which loadClass does not.
        return Class.forName(osc.getName(), false, loader);
    }
 
}
