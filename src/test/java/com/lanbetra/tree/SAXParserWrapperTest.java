/*
 * Parses tree descriptions from a file, from a string with non-ASCII text and from a malformed
 * string.
 */
package com.lanbetra.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

public class SAXParserWrapperTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void parseFileBuildsTreeAndReportsErrors() throws Exception
  {
    File f = tmp.newFile("tree.xml");
    // The tree has a root, a node A and a leaf B with a url, so the later checks can follow the
    // nesting down two levels.
    Files.write(f.toPath(), "<tree><node title=\"A\"><node title=\"B\" url=\"b\"/></node></tree>".getBytes("UTF-8"));

    // System.out is swapped for a buffer because the parse is expected to print a message
    // containing "no grammar found", since the document has no DOCTYPE.
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    Vector v;
    try
    {
      v = new SAXParserWrapper().parseFile(f.getPath());
    }
    finally
    {
      // Restoring in finally keeps later tests printing to the console even if parseFile throws.
      System.setOut(old);
    }

    assertTrue(out.toString().contains("no grammar found"));
    // The vector holds one entry, the root tree element, and the nodes hang below it through
    // getSubNodes.
    assertEquals(1, v.size());
    nodeData root = (nodeData)v.get(0);
    assertEquals("tree", root.getLocalName());
    nodeData a = (nodeData)root.getSubNodes().get(0);
    assertEquals("A", a.getNamedItem("title").getValue());
    assertEquals("b", ((nodeData)a.getSubNodes().get(0)).getNamedItem("url").getValue());
  }

  @Test
  public void parseStringReadsUtf8Text() throws Exception
  {
    // The é checks that non-ASCII text in an attribute comes back unchanged.
    Vector v = new SAXParserWrapper().parseString("<tree title=\"caf\u00e9\"/>");
    assertEquals("caf\u00e9", ((nodeData)v.get(0)).getNamedItem("title").getValue());
  }

  @Test(expected = SAXParseException.class)
  public void parseStringThrowsOnMalformedDocument() throws Exception
  {
    // The document stops inside an unfinished tag, so parsing must end in a SAXParseException.
    new SAXParserWrapper().parseString("<tree title=\"T\"><node title=\"A\" url=\"a\"/><node");
  }
}
