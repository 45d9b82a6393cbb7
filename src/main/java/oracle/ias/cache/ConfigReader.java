package oracle.ias.cache;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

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
      return new ConfigReader( new XMLDocument( DocumentBuilderFactory.
        newInstance().newDocumentBuilder().parse( new File( file ) ) ) );
    }
    catch (Exception e)
    {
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
