package oracle.ias.cache;

import java.io.IOException;
import java.io.OutputStreamWriter;

class MdDisk
{
  /**
   * Disk path
   */
  String path;

  /**
   * Disk file name
   */
  String fileName = null;

  /**
   * Allocated record number
   */
  int mdRecNum;

  /**
   * Last used instance number
   */
  int instNum;

  /**
   * Recno of Disk overflow
   */
  long overFlow;

  /**
   * Creates MdDisk object.
   */
  public MdDisk()
  {
    // fileName also starts null, so dump and toString print "null" until set.
    path = null;
  }

  /**
   * Print Metadata information.
   */
  void dump( OutputStreamWriter outStream )
    throws IOException
  {
    // Unlike toString, the dump line ends with a newline so entries write one per line.
    String rawImage = " File name=" + fileName + " instNum=" + instNum +
         " mdRecNum=" + mdRecNum + "\n";
    outStream.write( rawImage );
  }

  /**
   * Prints the state of this object.
   *
   * @return string representation of this object.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append(" File name=");
    sb.append( fileName );
    sb.append(" instNum=");
    sb.append( instNum );
    sb.append( " mdRecNum=" );
    sb.append( mdRecNum );

    return( sb.toString() );
  }
}
