package oracle.ias.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream that loads a stream object. The data is kept in memory while it
 * fits in CacheInternal.streamBufSize; past that, or when forced, it goes to
 * the object's disk file and the object is the file. The file always holds
 * the whole value once the stream is closed.
 */
class CacheOutputStream extends OutputStream
{
  private File                  file;
  private FileOutputStream      fos;
  private ByteArrayOutputStream buf;    // null once the data is in the file
  private long                  size;
  private boolean               closed;

  CacheOutputStream(File file, FileOutputStream fos)
  {
    this.file = file;
    this.fos = fos;
    buf = new ByteArrayOutputStream();
    size = 0;
    closed = false;
  }

  public void write(int b) throws IOException
  {
    // The switch to the file happens before the byte that would pass streamBufSize. The limit is
    // read again on every write.
    if (buf != null && size + 1 > CacheInternal.streamBufSize)
    {
      forceToDisk();
    }
    if (buf != null)
    {
      buf.write(b);
    }
    else
    {
      fos.write(b);
    }
    size++;
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    // A write that would cross the limit first moves everything to the file. Memory never holds
    // more than streamBufSize bytes.
    if (buf != null && size + len > CacheInternal.streamBufSize)
    {
      forceToDisk();
    }
    if (buf != null)
    {
      buf.write(b, off, len);
    }
    else
    {
      fos.write(b, off, len);
    }
    size += len;
  }

  /**
   * The value: its bytes while in memory, else the path of the file.
   */
  Object getObject()
  {
    // The path is given only once the data has left memory.
    return (buf != null) ? (Object) buf.toByteArray() : file.getAbsolutePath();
  }

  /**
   * Number of bytes written.
   */
  long getSize()
  {
    return size;
  }

  boolean isFile()
  {
    return buf == null;
  }

  /**
   * Moves the data written so far to the file; later writes go there too.
   */
  void forceToDisk() throws IOException
  {
    if (buf != null)
    {
      // after close the file has the data already
      if (!closed)
      {
        buf.writeTo(fos);
      }
      // After close, this only drops the buffer, because close has already written it.
      buf = null;
    }
  }

  public void close() throws IOException
  {
    if (closed)
    {
      return;
    }
    // Marked first, so that a second close writes nothing twice.
    closed = true;
    if (buf != null)
    {
      // Data still in memory is copied to the file too. The buffer stays, so getObject still
      // returns the bytes.
      buf.writeTo(fos);
    }
    fos.close();
  }
}
