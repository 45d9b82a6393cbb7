/*
 * Stand-in for the maker's oracle.xml.parser.v2.XMLElement, which is not
 * available: an element of an XMLDocument, wrapping a JDK DOM element (see
 * XMLNode).
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class XMLElement extends XMLNode implements Element
{
  private final Element element;

  XMLElement( Element element, XMLDocument doc )
  {
    super( element, doc );
    this.element = element;
  }

  /**
   * Appends a text node holding text.
   */
  public void addText( String text )
  {
    element.appendChild( element.getOwnerDocument().createTextNode( text ) );
  }

  public String getTagName()
  {
    return element.getTagName();
  }

  public String getAttribute( String name )
  {
    return element.getAttribute( name );
  }

  public void setAttribute( String name, String value ) throws DOMException
  {
    element.setAttribute( name, value );
  }

  public void removeAttribute( String name ) throws DOMException
  {
    element.removeAttribute( name );
  }

  public Attr getAttributeNode( String name )
  {
    return element.getAttributeNode( name );
  }

  public Attr setAttributeNode( Attr attr ) throws DOMException
  {
    return element.setAttributeNode( attr );
  }

  public Attr removeAttributeNode( Attr attr ) throws DOMException
  {
    return element.removeAttributeNode( attr );
  }

  public NodeList getElementsByTagName( String name )
  {
    return wrap( element.getElementsByTagName( name ) );
  }

  public String getAttributeNS( String namespaceURI, String localName )
    throws DOMException
  {
    return element.getAttributeNS( namespaceURI, localName );
  }

  public void setAttributeNS( String namespaceURI, String qualifiedName,
                              String value ) throws DOMException
  {
    element.setAttributeNS( namespaceURI, qualifiedName, value );
  }

  public void removeAttributeNS( String namespaceURI, String localName )
    throws DOMException
  {
    element.removeAttributeNS( namespaceURI, localName );
  }

  public Attr getAttributeNodeNS( String namespaceURI, String localName )
    throws DOMException
  {
    return element.getAttributeNodeNS( namespaceURI, localName );
  }

  public Attr setAttributeNodeNS( Attr attr ) throws DOMException
  {
    return element.setAttributeNodeNS( attr );
  }

  public NodeList getElementsByTagNameNS( String namespaceURI,
                                          String localName )
    throws DOMException
  {
    return wrap( element.getElementsByTagNameNS( namespaceURI, localName ) );
  }

  public boolean hasAttribute( String name )
  {
    return element.hasAttribute( name );
  }

  public boolean hasAttributeNS( String namespaceURI, String localName )
    throws DOMException
  {
    return element.hasAttributeNS( namespaceURI, localName );
  }

  public TypeInfo getSchemaTypeInfo()
  {
    return element.getSchemaTypeInfo();
  }

  public void setIdAttribute( String name, boolean isId ) throws DOMException
  {
    element.setIdAttribute( name, isId );
  }

  public void setIdAttributeNS( String namespaceURI, String localName,
                                boolean isId ) throws DOMException
  {
    element.setIdAttributeNS( namespaceURI, localName, isId );
  }

  public void setIdAttributeNode( Attr idAttr, boolean isId )
    throws DOMException
  {
    element.setIdAttributeNode( idAttr, isId );
  }
}
