/*
 * Holds one parsed XML element: its namespace, names, trimmed text, attributes and child elements.
 * SAXParserWrapper builds it, and TreeServlet reads it. Attributes are copied into Attribute
 * objects in the constructor, children are added later through addSubNode, and lookups by name
 * return the first match.
 */
package com.lanbetra.tree;

import java.util.Vector;

import org.xml.sax.Attributes;

public class nodeData
{
  public nodeData( String nsURI, String localName, String qualifiedName, Attributes attrList )
  {
    m_nsURI = nsURI;
    m_localName = localName;
    m_qualifiedName = qualifiedName;
    
    // A null or empty list keeps the empty default array, so getNamedItem simply returns null.
    if( attrList != null )
    {
      int nLen = attrList.getLength();
      if( nLen > 0 )
      {
        m_attributes = new Attribute[ nLen ];
        String sLocalName = "";
        for(int i=0; i < m_attributes.length; i++)
        {
          // The name falls back to the qName when the local name is null or empty, then to "", so
          // every Attribute gets a non-null name.
          sLocalName = attrList.getLocalName(i);
          if( sLocalName == null )
            sLocalName = attrList.getQName(i);
	  else if( sLocalName.length() == 0 )
            sLocalName = attrList.getQName(i);
          if( sLocalName == null )
            sLocalName = "";
          m_attributes[i] = new Attribute( sLocalName, attrList.getValue(i) );
        }
      }
    }
	  // Every instance has a non-null child vector, so callers can add or iterate without
	  // checking.
	  m_subNodes = new Vector();
  }
  
  String      m_nsURI=null;
  String      m_localName=null;
  String      m_qualifiedName=null;
  String      m_value=null;
  Attribute[] m_attributes = new Attribute[0];
  Vector   m_subNodes;
  
  // *** Public interface methods

  public void setValue( String v )
  {
    m_value = v;
  }

  public String getValue()
  {
    return m_value;
  }

  public String getNameSpace()
  {
    return m_nsURI;
  }

  public String getLocalName()
  {
    return m_localName;
  }

  public String getQualifiedName()
  {
    return m_qualifiedName;
  }
  
  public Attribute[] getAttributes()
  {
    return m_attributes;
  }

  /**
   * Linear, case-sensitive search that returns the first attribute with that exact name, or null.
   * attName must not be null.
   */
  public Attribute getNamedItem( String attName )
  {
    Attribute att;
    for(int i=0;i< m_attributes.length;i++)
    {
      att = m_attributes[i];
      if( attName.equals(att.getName()) )
        return att;
    }
    return null;
  }  

  public void addSubNode(nodeData subNode)
  {
    m_subNodes.addElement(subNode);
  }

  public Vector getSubNodes()
  {
    // Returns the node's own vector, so a caller's changes alter this node's children.
    return m_subNodes;
  }

  /**
   * Searches only direct children and returns the first whose local name equals sName, or null.
   */
  public nodeData getNamedNode(String sName)
  {
    for(int i=0; i<m_subNodes.size(); i++)
    {
      nodeData node = (nodeData)(m_subNodes.elementAt(i));
      if( sName.equals(node.getLocalName()) )      
        return node;
    }
    
    return null;
  }
}
