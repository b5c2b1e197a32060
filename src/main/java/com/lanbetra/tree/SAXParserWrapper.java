/*
 * Parses an XML tree description with the Xerces SAX parser and folds its elements into a nodeData
 * hierarchy. startElement appends each element to m_vNodes, characters collects that element's
 * escaped text, and endElement moves the last element under an earlier one, so a well-formed
 * document leaves only the root in the returned Vector. The vector lives in the instance, so a
 * second parse on the same instance adds its root to the same vector, after the first root.
 */
package com.lanbetra.tree;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SAXParserWrapper extends DefaultHandler implements EntityResolver, ErrorHandler
{  
  // *** Public interface methods
  
  public Vector parseFile(String sXmlDoc) throws SAXException, IOException
  {	
    XMLReader xmlReader = null;
    
    // *** Now create an instance of SAX parser and parse the file
    xmlReader = new SAXParser();
    	
    // set parser features
    xmlReader.setFeature("http://xml.org/sax/features/validation", true);
    xmlReader.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
    xmlReader.setFeature("http://apache.org/xml/features/validation/warn-on-undeclared-elemdef", false);

    // tell the parser which content handler to use
    xmlReader.setContentHandler(this);
    // resolveEntity below answers every external entity, the DTD included, so nothing external is
    // loaded during this validating parse.
    xmlReader.setEntityResolver(this);
    xmlReader.setErrorHandler(this);
    m_iFirst = m_vNodes.size();
    
    if( sXmlDoc.startsWith("http://") || sXmlDoc.startsWith("https://") )
    {
    	xmlReader.parse(sXmlDoc);
    }
    else
    {
      File xmlFile = new File(sXmlDoc);
      URL urlFile = xmlFile.toURL();
      xmlReader.parse(urlFile.toString());
    }
    
    return m_vNodes;
  }
  
  public Vector parseString(String sXMLDocument) throws SAXException, IOException
  {	
    XMLReader xmlReader = null;

    // *** Now create an instance of SAX parser and parse the string
    xmlReader = new SAXParser();
    
    // Unlike parseFile, this method does not turn validation on.
    xmlReader.setFeature("http://apache.org/xml/features/validation/warn-on-undeclared-elemdef", false);
    
    // tell the parser which content handler to use
    xmlReader.setContentHandler(this);
    xmlReader.setEntityResolver(this);
    xmlReader.setErrorHandler(this);
    m_iFirst = m_vNodes.size();

    try
    {
      // The string is encoded as UTF-8, the encoding the parser assumes when none is declared.
      xmlReader.parse( new InputSource(new ByteArrayInputStream(sXMLDocument.getBytes("UTF-8"))) );      
    }
    catch(Exception e)
    {
      // A failed parse is printed and then thrown on to the caller.
      e.printStackTrace(System.out);
      throw e;
    }

    return m_vNodes;
  }


  // *** Private data members
  
  private Vector m_vNodes = new Vector();
  /**
   * Index in m_vNodes of the current parse's first element, so endElement never moves it under an
   * earlier document's nodes.
   */
  private int m_iFirst = 0;
  /**
   * Element whose text is being collected. It is reset to null at every end tag, so text that
   * follows a nested child's closing tag is not stored on the parent.
   */
  private nodeData m_currentNode = null;
  private nodeData m_imageNode;
  /**
   * Null until the first element starts, which makes characters ignore any text before the root.
   */
  private String  m_sText;

  // *** Override (implement) some ContentHandler methods

  public InputSource resolveEntity(String publicID, String systemID)
  {
	  ByteArrayInputStream byteStream;
	  // The returned source holds only an XML declaration, so no external DTD or entity content
	  // ever reaches the parser.
	  String defaultDTD = "<?xml version='1.0' encoding='UTF-8'?>";

	  // *** Return some default empty document. Never try to load from web   
      byteStream = new ByteArrayInputStream( defaultDTD.getBytes() );
	  return new InputSource( byteStream );
  }  
  
  public void error (SAXParseException x) throws SAXException
  {
    System.out.println(x);
  }

  public void startElement(String nsURI, String localName, String qualifiedName, Attributes attrList)
  {
    // Elements are appended at the end, so the last entry is the innermost element still open.
    m_currentNode = new nodeData(nsURI,localName,qualifiedName,attrList);
    m_vNodes.addElement(m_currentNode);
    m_sText = "";
  } 

  public void characters(char[] ch, int start, int length)
  {
    int i;
    
    if( m_currentNode == null || m_sText==null )
      return;
    
    // The parser may deliver one element's text in several calls, so each chunk is appended. & and
    // < are escaped for markup, so "a<b" becomes "a&lt;b".
    for(i=start; i < start + length; i++)
      {
	if(ch[i] == '&')
	  m_sText += "&amp;";
	else if(ch[i] == '<')
	  m_sText += "&lt;";
	else 
	  m_sText += ch[i];
      }
  }

  public void endElement(String nsURI, String localName, String qualifiedName )
  {
    nodeData node = null;
    
    if( m_currentNode != null && m_sText!=null)
      m_currentNode.setValue(m_sText.trim());

    // Walks back from the entry just before the last one and moves the last entry under the first
    // entry that has no url attribute. For tree > node A > node B(url): at the end of B,
    // [tree,A,B] becomes [tree,A] with B under A. At the end of A it becomes [tree]. At the end of
    // tree the loop starts below m_iFirst, so the root stays. Children of a url element therefore go
    // to the nearest earlier element without a url.
    for(int i=m_vNodes.size()-2;i>=m_iFirst;i--)
    {	
      node = (nodeData)(m_vNodes.elementAt(i));
      if( node.getNamedItem("url") == null )
	{
	  node.addSubNode( (nodeData)(m_vNodes.elementAt(m_vNodes.size()-1)) );
	  m_vNodes.remove(m_vNodes.size()-1);
	  break;
	}
    }
    
    m_currentNode = null;
  }
}
