/*
 * Stand-in for the maker's oracle.xml.parser.v2 node classes, which are not
 * available: base of XMLDocument and XMLElement. It wraps a node of a JDK
 * DOM tree and hands every call to it; nodes it returns are wrapped too and
 * nodes it is given are unwrapped, so walking and editing the tree stays
 * within wrappers. Attributes, texts and other typed nodes are the JDK's.
 */
package oracle.xml.parser.v2;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * This class is package-private in this stub, unlike the parser's public XMLNode, so code outside
 * oracle.xml.parser.v2 can use its wrappers only as Node.
 */
class XMLNode implements Node
{
  final Node node;
  XMLDocument doc;

  XMLNode( Node node, XMLDocument doc )
  {
    this.node = node;
    this.doc = doc;
  }

  /**
   * @return the wrapper of n in this document
   */
  Node wrap( Node n )
  {
    return doc.wrapNode( n );
  }

  /**
   * @return the JDK node behind n
   */
  static Node unwrap( Node n )
  {
    return ( n instanceof XMLNode ) ? ((XMLNode) n).node : n;
  }

  /**
   * @return a list whose items are wrapped
   */
  NodeList wrap( final NodeList list )
  {
    return new NodeList()
    {
      public Node item( int index )
      {
        return wrap( list.item( index ) );
      }

      public int getLength()
      {
        return list.getLength();
      }
    };
  }

  public String getNodeName()
  {
    return node.getNodeName();
  }

  public String getNodeValue() throws DOMException
  {
    return node.getNodeValue();
  }

  public void setNodeValue( String value ) throws DOMException
  {
    node.setNodeValue( value );
  }

  public short getNodeType()
  {
    return node.getNodeType();
  }

  public Node getParentNode()
  {
    return wrap( node.getParentNode() );
  }

  public NodeList getChildNodes()
  {
    return wrap( node.getChildNodes() );
  }

  public Node getFirstChild()
  {
    return wrap( node.getFirstChild() );
  }

  public Node getLastChild()
  {
    return wrap( node.getLastChild() );
  }

  public Node getPreviousSibling()
  {
    return wrap( node.getPreviousSibling() );
  }

  public Node getNextSibling()
  {
    return wrap( node.getNextSibling() );
  }

  public NamedNodeMap getAttributes()
  {
    return node.getAttributes();
  }

  public Document getOwnerDocument()
  {
    return ( node.getOwnerDocument() == null ) ? null : doc;
  }

  public Node insertBefore( Node newChild, Node refChild ) throws DOMException
  {
    return wrap( node.insertBefore( unwrap( newChild ), unwrap( refChild ) ) );
  }

  public Node replaceChild( Node newChild, Node oldChild ) throws DOMException
  {
    return wrap( node.replaceChild( unwrap( newChild ), unwrap( oldChild ) ) );
  }

  public Node removeChild( Node oldChild ) throws DOMException
  {
    return wrap( node.removeChild( unwrap( oldChild ) ) );
  }

  public Node appendChild( Node newChild ) throws DOMException
  {
    return wrap( node.appendChild( unwrap( newChild ) ) );
  }

  public boolean hasChildNodes()
  {
    return node.hasChildNodes();
  }

  public Node cloneNode( boolean deep )
  {
    return wrap( node.cloneNode( deep ) );
  }

  public void normalize()
  {
    node.normalize();
  }

  public boolean isSupported( String feature, String version )
  {
    return node.isSupported( feature, version );
  }

  public String getNamespaceURI()
  {
    return node.getNamespaceURI();
  }

  public String getPrefix()
  {
    return node.getPrefix();
  }

  public void setPrefix( String prefix ) throws DOMException
  {
    node.setPrefix( prefix );
  }

  public String getLocalName()
  {
    return node.getLocalName();
  }

  public boolean hasAttributes()
  {
    return node.hasAttributes();
  }

  public String getBaseURI()
  {
    return node.getBaseURI();
  }

  public short compareDocumentPosition( Node other ) throws DOMException
  {
    return node.compareDocumentPosition( unwrap( other ) );
  }

  public String getTextContent() throws DOMException
  {
    return node.getTextContent();
  }

  public void setTextContent( String text ) throws DOMException
  {
    node.setTextContent( text );
  }

  public boolean isSameNode( Node other )
  {
    return node.isSameNode( unwrap( other ) );
  }

  public String lookupPrefix( String namespaceURI )
  {
    return node.lookupPrefix( namespaceURI );
  }

  public boolean isDefaultNamespace( String namespaceURI )
  {
    return node.isDefaultNamespace( namespaceURI );
  }

  public String lookupNamespaceURI( String prefix )
  {
    return node.lookupNamespaceURI( prefix );
  }

  public boolean isEqualNode( Node arg )
  {
    return node.isEqualNode( unwrap( arg ) );
  }

  public Object getFeature( String feature, String version )
  {
    return node.getFeature( feature, version );
  }

  public Object setUserData( String key, Object data, UserDataHandler handler )
  {
    return node.setUserData( key, data, handler );
  }

  public Object getUserData( String key )
  {
    return node.getUserData( key );
  }
}
