/*
 * Serves web.xml and TreeServlet through an embedded Jetty on a free loopback port, with a
 * temporary web root that holds the sample tree.xml and the test's own tree files.
 */
package com.lanbetra.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeServletTest
{
  /**
   * As a class rule the folder exists before start runs and lives as long as the static server.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static Server server;
  private static String base;

  @BeforeClass
  public static void start() throws Exception
  {
    File root = tmp.newFolder("web");
    // The sample tree.xml is copied in because the /tree mapping in web.xml falls back to it when
    // the query is empty.
    Files.copy(new File("src/main/webapp/tree.xml").toPath(), new File(root, "tree.xml").toPath());
    // The title uses &quot;, a backslash and é to exercise escaping, and style and treeStyle to
    // check where each lands in the page.
    write(new File(root, "test.xml"),
          "<tree title=\"Test tree\" style=\"color: red\" treeStyle=\"border: none\">"
        + "<node title=\"Home\" url=\"index.html\" target=\"main\"/>"
        + "<node title=\"Docs\"><node title=\"The &quot;guide&quot; \\ caf\u00e9\" url=\"guide.html\"/></node></tree>");
    // outside.xml sits one level above the web root, so ../outside.xml must still be refused with
    // the same message as a missing file.
    write(new File(root.getParentFile(), "outside.xml"), "<tree title=\"Outside\"/>");
    write(new File(root, "empty.xml"), "");
    write(new File(root, "noelement.xml"), "no element here");

    // Port 0 lets the system pick a free port, and the real one is read back when base is built.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext context = new WebAppContext();
    context.setContextPath("/");
    context.setResourceBase(root.getPath());
    context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    // Parent-first loading makes the webapp use the TreeServlet class from the test classpath, the
    // same class that addServlet registers.
    context.setParentLoaderPriority(true);
    // The same servlet without a config init parameter.
    context.addServlet(TreeServlet.class, "/bare");
    server.setHandler(context);
    server.start();
    base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
  }

  @Test
  public void pageForQueryFile() throws Exception
  {
    String page = request("GET", "/tree?test.xml");
    assertTrue(page.contains("<title>Test tree</title>"));
    // Leaves carry title, url and target, while a node with children gets isFolder and expand.
    // Quotes and the backslash are escaped with a backslash, and é is left as is.
    assertTrue(page.contains("children: [{title:\"Home\",url:\"index.html\",target:\"main\"},"
        + "{title:\"Docs\", isFolder: true, expand: true,children: [{title:\"The \\\"guide\\\" \\\\ caf\u00e9\",url:\"guide.html\"} ] }]"));
    assertTrue(page.contains("$.fn.dynatree = function"));
    assertTrue(page.contains("$.cookie = function"));
    assertTrue(page.contains("<body style=\"color: red\">"));
    // treeStyle ends up inside a CSS rule for the tree container, while style goes on the body.
    assertTrue(page.contains("<style>div.ui-dynatree-container{border: none}</style>"));
  }

  @Test
  public void pageForConfiguredFile() throws Exception
  {
    String page = request("GET", "/tree");
    assertTrue(page.contains("<title>Sample tree</title>"));
    // An equal page shows that /tree with no query serves the configured tree.xml.
    assertEquals(request("GET", "/tree?tree.xml"), page);
  }

  @Test
  public void postGivesSamePage() throws Exception
  {
    assertEquals(request("GET", "/tree?test.xml"), request("POST", "/tree?test.xml"));
  }

  @Test
  public void errorMessages() throws Exception
  {
    // Every error page still arrives with status 200, because request asserts it. /bare has no
    // file name to report, so the message ends right after "file".
    assertTrue(request("GET", "/bare").contains("Tree servlet: could not get configuration file\n"));
    assertTrue(request("GET", "/tree?../outside.xml").contains("could not get configuration file ../outside.xml"));
    assertTrue(request("GET", "/tree?missing.xml").contains("could not get configuration file missing.xml"));
    // The echoed file name is HTML-escaped.
    assertTrue(request("GET", "/tree?<b>missing.xml").contains("could not get configuration file &lt;b&gt;missing.xml"));
    assertTrue(request("GET", "/tree?empty.xml").contains("could not read configuration file empty.xml"));
    assertTrue(request("GET", "/tree?noelement.xml").contains("could not get tree from noelement.xml"));
  }

  private static void write(File f, String s) throws Exception
  {
    Files.write(f.toPath(), s.getBytes("UTF-8"));
  }

  private static String request(String method, String path) throws Exception
  {
    HttpURLConnection con = (HttpURLConnection)new URL(base + path).openConnection();
    con.setRequestMethod(method);
    if( method.equals("POST") )
    {
      // Output must be enabled before getOutputStream. Closing the empty stream sends a POST with
      // no body.
      con.setDoOutput(true);
      OutputStream out = con.getOutputStream();
      out.close();
    }
    assertEquals(200, con.getResponseCode());
    InputStream in = con.getInputStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    in.transferTo(bytes);
    in.close();
    // Decoding as UTF-8 lets the é in the expected text match.
    return bytes.toString("UTF-8");
  }
}
