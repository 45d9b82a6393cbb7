/*
 * Stand-in for the maker's oracle.xml.parser.v2.XMLDocument, which is not
 * available: a document wrapping a JDK DOM document (see XMLNode). Its
 * elements are XMLElements; print writes it out through javax.xml.transform.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XMLDocument extends XMLNode implements Document
{
  /** User data key under which a JDK node keeps its wrapper. */
  private static final String WRAPPER = "oracle.xml.parser.v2.XMLNode";

  private final Document document;

  /**
   * Wraps a parsed JDK document.
   */
  public XMLDocument( Document document )
  {
    super( document, null );
    this.doc = this;
    this.document = document;
  }

  /**
   * @return the one wrapper of n, made on first use
   */
  Node wrapNode( Node n )
  {
    if (n == null || n instanceof XMLNode)
    {
      return n;
    }
    if (n == document)
    {
      return this;
    }
    XMLNode w = (XMLNode) n.getUserData( WRAPPER );
    if (w == null)
    {
      w = ( n instanceof Element ) ? new XMLElement( (Element) n, this )
                                   : new XMLNode( n, this );
      n.setUserData( WRAPPER, w, null );
    }
    return w;
  }

  /**
   * Writes the document as XML to out.
   */
  public void print( OutputStream out ) throws IOException
  {
    try
    {
      TransformerFactory.newInstance().newTransformer().transform(
        new DOMSource( document ), new StreamResult( out ) );
    }
    catch (TransformerException e)
    {
      throw new IOException( e );
    }
  }

  public DocumentType getDoctype()
  {
    return document.getDoctype();
  }

  public DOMImplementation getImplementation()
  {
    return document.getImplementation();
  }

  public Element getDocumentElement()
  {
    return (Element) wrap( document.getDocumentElement() );
  }

  public Element createElement( String tagName ) throws DOMException
  {
    return (Element) wrap( document.createElement( tagName ) );
  }

  public DocumentFragment createDocumentFragment()
  {
    return document.createDocumentFragment();
  }

  /**
   * Text, comment, CDATA, attribute, fragment and similar nodes come back here as unwrapped JDK
   * nodes, unlike the Oracle XML parser, whose node classes all extend XMLNode.
   */
  public Text createTextNode( String data )
  {
    return document.createTextNode( data );
  }

  public Comment createComment( String data )
  {
    return document.createComment( data );
  }

  public CDATASection createCDATASection( String data ) throws DOMException
  {
    return document.createCDATASection( data );
  }

  public ProcessingInstruction createProcessingInstruction( String target,
                                                            String data )
    throws DOMException
  {
    return document.createProcessingInstruction( target, data );
  }

  public Attr createAttribute( String name ) throws DOMException
  {
    return document.createAttribute( name );
  }

  public EntityReference createEntityReference( String name )
    throws DOMException
  {
    return document.createEntityReference( name );
  }

  public NodeList getElementsByTagName( String tagname )
  {
    return wrap( document.getElementsByTagName( tagname ) );
  }

  public Node importNode( Node importedNode, boolean deep ) throws DOMException
  {
    return wrap( document.importNode( unwrap( importedNode ), deep ) );
  }

  public Element createElementNS( String namespaceURI, String qualifiedName )
    throws DOMException
  {
    return (Element) wrap( document.createElementNS( namespaceURI,
                                                     qualifiedName ) );
  }

  public Attr createAttributeNS( String namespaceURI, String qualifiedName )
    throws DOMException
  {
    return document.createAttributeNS( namespaceURI, qualifiedName );
  }

  public NodeList getElementsByTagNameNS( String namespaceURI,
                                          String localName )
  {
    return wrap( document.getElementsByTagNameNS( namespaceURI, localName ) );
  }

  public Element getElementById( String elementId )
  {
    return (Element) wrap( document.getElementById( elementId ) );
  }

  public String getInputEncoding()
  {
    return document.getInputEncoding();
  }

  public String getXmlEncoding()
  {
    return document.getXmlEncoding();
  }

  public boolean getXmlStandalone()
  {
    return document.getXmlStandalone();
  }

  public void setXmlStandalone( boolean xmlStandalone ) throws DOMException
  {
    document.setXmlStandalone( xmlStandalone );
  }

  public String getXmlVersion()
  {
    return document.getXmlVersion();
  }

  public void setXmlVersion( String xmlVersion ) throws DOMException
  {
    document.setXmlVersion( xmlVersion );
  }

  public boolean getStrictErrorChecking()
  {
    return document.getStrictErrorChecking();
  }

  public void setStrictErrorChecking( boolean strictErrorChecking )
  {
    document.setStrictErrorChecking( strictErrorChecking );
  }

  public String getDocumentURI()
  {
    return document.getDocumentURI();
  }

  public void setDocumentURI( String documentURI )
  {
    document.setDocumentURI( documentURI );
  }

  public Node adoptNode( Node source ) throws DOMException
  {
    return wrap( document.adoptNode( unwrap( source ) ) );
  }

  public DOMConfiguration getDomConfig()
  {
    return document.getDomConfig();
  }

  public void normalizeDocument()
  {
    document.normalizeDocument();
  }

  public Node renameNode( Node n, String namespaceURI, String qualifiedName )
    throws DOMException
  {
    return wrap( document.renameNode( unwrap( n ), namespaceURI,
                                      qualifiedName ) );
  }
}
