package oracle.ias.cache;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The stream used to write objects in java object serialized format.
 *
 **/

public class CacheObjectOutputStream extends ObjectOutputStream {
    /**
     * Adds no behaviour. It gives the cache its own type for the write side, matching
     * CacheObjectInputStream.
     */
    public CacheObjectOutputStream(OutputStream stream)
        throws IOException, SecurityException
    {
        super(stream);
    }
}
