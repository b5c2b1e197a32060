/*
 * One attribute of a parsed XML element: its name and its value. nodeData creates one for each
 * attribute of an element, and TreeServlet reads the values.
 */
package com.lanbetra.tree;

public class Attribute
{
  public Attribute( String name, String value )
  {
    m_name = name;
    m_value = value;
  }

  String m_name=null;
  String m_value=null;

  // *** Public interface methods

  public String getName()
  {
    return m_name;
  }

  public String getValue()
  {
    return m_value;
  }
}
