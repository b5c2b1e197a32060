/*
 * Serves a page that renders a dynatree tree from an XML configuration file. doGet takes the file
 * path from the whole query string, or from the "config" init parameter when there is none, and
 * resolves it against the web root. It reads the file as text and hands it to SAXParserWrapper.
 * OutputNodes then turns the root element into a full HTML page whose script lists the nodes as
 * JavaScript object literals. Each failed step instead writes a short HTML message followed by the
 * footer and version.
 */
package com.lanbetra.tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TreeServlet extends HttpServlet
{
    // *** Public statics for synchronized blocks ***
	public static Object SessionIdLock = new Object();
	public static Object forLock = new Object();

    // *** Private data section ***

    private ServletContext context;
    
    // *** Static data section ***

    private static final String VERSION = "ver. 2.0";
    /**
     * Footer markup printed after every error message.
     */
    private static final String CPR = "&copy;&nbsp;<a href=\"" + 
                                      "mailto:info@vendor.example" + 
                                      "\">Example Software</a>";
    private static final String CONFIG = "config";
    
    // *** Initialization ***

    public void init(ServletConfig config) throws ServletException 
    {
    	super.init(config);
        // Kept for the getRealPath calls in the two lookup methods.
        context = config.getServletContext();
    }
    
    // *** HTTP protocol POST method ***
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        doGet(request, response);
    }
    
    // *** HTTP protocol GET method ***
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {

        // The whole query string, not a named parameter, is the file path, so "?trees/menu.xml"
        // gives "trees/menu.xml".
        String sQuery =   request.getQueryString();
        if( sQuery == null ) sQuery = "";
        String sTreeFile = "";
        // Recorded before the fallback so that only paths supplied by the request get the web-root
        // containment check.
        boolean bFromRequest = sQuery.length() != 0;

        if( sQuery.length() == 0 )
          sQuery = getInitParameter(CONFIG);
        if( sQuery == null )
          sQuery = "";

        if( sQuery.length() == 0 )
        {
          response.setContentType("text/html");
          
          PrintWriter out = response.getWriter();
          out.println("<br>Tree servlet: could not get configuration file");
          out.println("<br><br>"+CPR+"&nbsp;"+VERSION);
          out.close();
          return;
        }

        sTreeFile = sQuery;

        // lookupFile never returns null, so this branch is reached only when lookupRequestFile
        // rejects the path or fails to canonicalize it.
        File configFile = bFromRequest ? lookupRequestFile(sTreeFile) : lookupFile(sTreeFile);
        if( configFile == null )
        {
          response.setContentType("text/html");
          
          PrintWriter out = response.getWriter();
          out.println("<br>Tree servlet: could not get configuration file "+escapeHtml(sTreeFile));
          out.println("<br><br>"+CPR+"&nbsp;"+VERSION);
          out.close();
          return;
        }

        // Missing files, directories and unreadable files all stop here.
        if( !configFile.isFile() || !configFile.canRead() )
        {
          response.setContentType("text/html");
          
          PrintWriter out = response.getWriter();
          out.println("<br>Tree servlet: could not get configuration file "+escapeHtml(sTreeFile));
          out.println("<br><br>"+CPR+"&nbsp;"+VERSION);
          out.close();
          return;
        }

        sQuery = readTextFile(configFile);
        // readTextFile also returns "" when reading throws, so an empty file and a failed read
        // produce the same message.
        if( sQuery.length() == 0 )
        {
          response.setContentType("text/html");
          
          PrintWriter out = response.getWriter();
          out.println("<br>Tree servlet: could not read configuration file "+escapeHtml(sTreeFile));
          out.println("<br><br>"+CPR+"&nbsp;"+VERSION);
          out.close();
          return;
        }

        // An empty result means the parse threw or no element produced any output.
        sQuery = getTreeHtml( sQuery );

      	// The charset is set before getWriter is called, so the writer encodes UTF-8 to match the
      	// meta tag in the generated page.
      	response.setContentType("text/html;charset=UTF-8");

        PrintWriter out = response.getWriter();

        if( sQuery.length() == 0 )
        {
          out.println("<br>Tree servlet: could not get tree from "+escapeHtml(sTreeFile));
          out.println("<br><br>"+CPR+"&nbsp;"+VERSION);
        }
        else
        {
          out.println(sQuery);
        }

        out.close();
    }


    
    // *** Servlet info ***
    
    public String getServletInfo()  
    {
        return "Tree servlet "+VERSION+" (c) Example Software "+" "+
               " mailto: info@vendor.example";
    }
    
    // *** Private implementation ***
    
    private String getTreeHtml( String sConfig )
    {
      Collection v  = null;
      
      try
      {
        // A new wrapper is created for each request because the wrapper keeps its node vector
        // between parses.
        SAXParserWrapper parser = new SAXParserWrapper();
        v = parser.parseString(sConfig);
      }
      catch(Exception e)
      {
        System.out.println("Could not parse with SAXParserWrapper "+e);
        return "";
      }

      // After a well-formed parse the collection holds just the root, and every other element sits
      // in the root's subtree.
      return  OutputNodes( v.iterator() );
    }

    /**
     * Recursive. At the top level the iterator yields the root. In nested calls it yields "node"
     * children, returned as comma-separated object literals. Any element not named "node" appends
     * a complete HTML page built from its attributes and children and returns at once.
     */
    private String OutputNodes( Iterator iter )
    {
      String sHtml    = "";
      String sElementName = "";
      String sTitle   = "";
      String sUrl     = "";
      Attribute  att  = null;
      nodeData node   = null;
      String sStyle   = "";
      String sPlugin  = "";
      String sTreeStyle = "";
      
      while( iter.hasNext() )
      {
        node = (nodeData)( iter.next() );
        sElementName = node.getLocalName();
        // Falls back to the qualified name when the parser supplies no local name.
        if(sElementName==null) sElementName = node.getQualifiedName();
        else if(sElementName.length()==0) sElementName = node.getQualifiedName();
        if( !sElementName.equals("node") )
        {
          att = node.getNamedItem("treeStyle");
          sTreeStyle = "";
          if( att != null )
            sTreeStyle = att.getValue();
          
          att = node.getNamedItem("title");
          sTitle = "";
          if( att != null )
            sTitle = att.getValue();
          att = node.getNamedItem("style");
          sStyle = "";
          if( att != null )
            sStyle = att.getValue();
          att = node.getNamedItem("plugin");
          sPlugin = "";
          if( att != null )
            sPlugin = att.getValue();
          
          // plugin is the base path of the dynatree files. A trailing separator is added, so "lib"
          // yields "lib/src/skin/ui.dynatree.css".
          if( sPlugin.length()!=0 )
          {
            if( !sPlugin.endsWith("\\")  && !sPlugin.endsWith("/") )
              sPlugin = sPlugin+"/";
          }

          sHtml += "<html><head>";
          sHtml += "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">";
          sHtml += "<title>"+sTitle+"</title>";
          sHtml += "<script src='http://ajax.googleapis.com/ajax/libs/jquery/1.3.2/jquery.min.js' type='text/javascript'></script>";
          sHtml += "<script src='http://ajax.googleapis.com/ajax/libs/jqueryui/1.7.2/jquery-ui.min.js' type='text/javascript'></script>";
          sHtml += "<link rel='stylesheet' type='text/css' href='"+sPlugin+"src/skin/ui.dynatree.css'>";
          // treeStyle becomes the body of a CSS rule for the tree container.
          if( sTreeStyle.length() > 0 )
          {
            sHtml += "<style>";
            sHtml += "div.ui-dynatree-container{";
            sHtml += sTreeStyle;
            sHtml += "}";
            sHtml += "</style>";
          }
          sHtml += "<script type='text/javascript'>";
          // Script text supplied by Util is inlined ahead of the tree setup.
          sHtml += Util.getDynatree();
          sHtml += "\n";
          sHtml += Util.getCookie();
          sHtml += "\n";
          sHtml += "$(function(){";
          sHtml += "$(\"#tree\").dynatree({";
          sHtml += "rootVisible: false,";
          sHtml += "persist: true,";
          sHtml += "onPostInit: function(isReloading, isError) {";
          sHtml += "this.reactivate();";
          sHtml += "},";
          // Clicking a node that has a url loads it into the element whose name equals the node's
          // target when a target is set, and otherwise navigates the whole page.
          sHtml += "onClick: function(dtnode,evt) {";
          sHtml += "if( dtnode.data.url )";
          sHtml += "{";
          sHtml += "if (dtnode.data.target)";
          sHtml += "$(\"[name=\"+dtnode.data.target+\"]\").attr(\"src\", dtnode.data.url); ";
          sHtml += "else ";
          sHtml += "location.href=dtnode.data.url;";
          sHtml += "}";
          sHtml += "},";

          // *** Extract all child nodes
          Vector v = node.getSubNodes();
          sHtml += "children: [";
          // The recursive call returns only the children's object literals, which fill this array.
          if( v != null )
            if( v.size() > 0 )
              sHtml += OutputNodes( v.iterator() );
          sHtml += "]";

          sHtml += " }); });";

          sHtml += "</script>";
          sHtml += "</head><body";
          // The root's style attribute is placed on the body tag.
          if( sStyle.length() > 0 )
            sHtml += " style=\""+sStyle+"\"";
          
          // *** Open tree page
          sHtml += ">";
          sHtml += "<div id=\"tree\"> </div>";
          
          // *** Close tree page
          sHtml += "</body></html>";
          
          return sHtml;
        }

        att = node.getNamedItem("title");
        if( att != null )
          sTitle = att.getValue();
        else
          sTitle = "";

        att = node.getNamedItem("url");
        if( att != null )
          sUrl = att.getValue();
        else
          sUrl = "";
        
        // A title with a url gives a leaf such as {title:"Home",url:"index.html"}, with
        // ,target:"main" added when the node has a target attribute. A title without a url gives
        // an expanded folder whose children come from recursion. A node without a title emits
        // nothing. Title, url and target are escaped for a JavaScript string.
        if( sUrl.length() > 0 && sTitle.length() > 0 )
        {
            sHtml += "{title:\"" + escapeJs(sTitle) + "\",url:\"" + escapeJs(sUrl) + "\"";
            att = node.getNamedItem("target");
            if( att != null )
              sHtml += ",target:\"" + escapeJs(att.getValue()) + "\"";
            sHtml += "}";
        }
        else if( sUrl.length() == 0 && sTitle.length() > 0 )
        {
            // *** Folder node with its children
            sHtml += "{title:\"" + escapeJs(sTitle) + "\", isFolder: true, expand: true,";
            sHtml += "children: [";
            Vector v = node.getSubNodes();
            if( v != null )
              if( v.size() > 0 )
                sHtml += OutputNodes( v.iterator() );
            sHtml += " ] }";
        }

        // A comma is added when more siblings follow, but not after a node that emitted nothing.
        if( iter.hasNext() && sTitle.length() > 0 )
          sHtml +=",";
      }
      
      return sHtml;
    }
    
    /**
     * Returns the text after the first occurrence of key, up to the next '&'. For "a=1&b=2" with
     * key "b=" it returns "2". It returns "" for a null query or a missing key.
     */
    private String getFromQuery(String sQuery, String key)
    {
      int i;
      if(sQuery==null)
        return "";
      
      if((i=sQuery.indexOf(key)) < 0)
        return "";
      
      sQuery = sQuery.substring(i+key.length());
      if((i=sQuery.indexOf("&")) < 0)
        return sQuery;
      
      return sQuery.substring(0,i);
    }

    /**
     * Every line is ended with "\n" and decoded as UTF-8. On any exception it returns whatever was
     * read so far, which may be "".
     */
    private String readTextFile(File f)
    {  
      String sLine; 
      StringBuffer sb = new StringBuffer("");

      try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8")))
      {            
        while((sLine = br.readLine()) != null)
        {
          sb.append(sLine);
          sb.append("\n");
	    }
	  }
      catch (Exception e) {}
      
      return sb.toString();
    }

    /**
     * Escapes text shown in the page's markup, so "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String s)
    {
      return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }

    /**
     * Escapes text for a double-quoted JavaScript string, so a"b becomes a\"b.
     */
    private static String escapeJs(String s)
    {
      return s.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r");
    }

    /**
     * Relative paths are resolved against the web root's real path. Absolute paths are kept as
     * given.
     */
    private File lookupFile(String sXMLFile)
    {
        File f = new File(sXMLFile);
		
        if(!f.isAbsolute())
        {
	      f = new File(this.context.getRealPath("/"),sXMLFile);
        }

        return f;
    }

    /**
     * Returns the canonical file only if it lies under the canonical web root, else null. With
     * root /srv/app, "../etc/x.xml" becomes /srv/etc/x.xml and is rejected. Appending the
     * separator stops /srv/app2 from matching /srv/app. A null real path yields "", which
     * canonicalizes to the working directory.
     */
    private File lookupRequestFile(String sXMLFile)
    {
        String sRoot = this.context.getRealPath("/");
        try
        {
          File base = new File(sRoot == null ? "" : sRoot).getCanonicalFile();
          File f = lookupFile(sXMLFile).getCanonicalFile();
          String sBase = base.getPath();
          if( !sBase.endsWith(File.separator) )
            sBase += File.separator;
          if( !f.getPath().startsWith(sBase) )
            return null;
          return f;
        }
        catch(IOException e)
        {
          return null;
        }
    }
    
}
