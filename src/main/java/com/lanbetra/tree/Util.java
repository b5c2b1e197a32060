/*
 * Supplies the script text that TreeServlet inlines in the page: the dynatree plugin (the stand-in
 * from stubs/) and the jQuery cookie plugin (from the jquery-cookie webjar). Both are read from the
 * classpath as UTF-8, once. A missing or unreadable resource is printed and gives "".
 */
package com.lanbetra.tree;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Util
{
  // Read once, when the class loads, rather than on every request.
  private static final String DYNATREE = readResource("jquery.dynatree.js");
  private static final String COOKIE = readResource("META-INF/resources/webjars/jquery-cookie/1.4.1-1/jquery.cookie.js");

  // *** Public interface methods

  public static String getDynatree()
  {
    return DYNATREE;
  }

  public static String getCookie()
  {
    return COOKIE;
  }

  // *** Private implementation

  private static String readResource(String sName)
  {
    String sLine;
    StringBuffer sb = new StringBuffer("");

    try (InputStream in = Util.class.getClassLoader().getResourceAsStream(sName);
         BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8")))
    {
      while((sLine = br.readLine()) != null)
      {
        sb.append(sLine);
        sb.append("\n");
      }
    }
    catch(Exception e)
    {
      System.out.println("Could not read resource "+sName+" "+e);
    }

    return sb.toString();
  }
}
