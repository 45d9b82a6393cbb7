package oracle.ias.cache;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.helpers.DefaultHandler;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Reads an XML configuration file.
 */
class ConfigReader
{
  private XMLDocument document;

  private ConfigReader( XMLDocument document )
  {
    this.document = document;
  }

  /**
   * Parses the file.
   *
   * @param file the configuration file
   * @throws CacheConfigParsingException if it cannot be read or parsed
   */
  static ConfigReader getReader( String file )
    throws CacheConfigParsingException
  {
    try
    {
      // A new factory and builder are made for each file read.
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // a file that is not XML is reported by the exception alone, not also on stderr
      builder.setErrorHandler( new DefaultHandler() );
      return new ConfigReader( new XMLDocument( builder.parse( new File( file ) ) ) );
    }
    catch (Exception e)
    {
      // Any failure, whether reading, parsing or parser setup, becomes this exception. The file
      // name is the message and the original is the cause.
      throw new CacheConfigParsingException( file, e );
    }
  }

  /**
   * @return the parsed document, an XMLDocument
   */
  Object getDocument()
  {
    return document;
  }
}
