package com.zalvavio.nirvana.server.plugins.modules;

import com.zalvavio.nirvana.server.plugins.nHTTPInputStream;
import com.zalvavio.nirvana.server.plugins.nHTTPOutputStream;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Used by the http module to render pages based on status code
 */
public class StatusPageRenderer
{
  /**
   * Writes a status page for error status codes
   * @param in the incoming http request
   * @param out the outgoing http response
   * @throws Exception if there is trouble handling the request
   */
  public static void addStatusPage(nHTTPInputStream in, nHTTPOutputStream out) throws Exception
  {
    // A page is added only when no header or body has gone out, so handler output is never
    // overwritten.
    if (out.hasSentHeader() == true)
      return;
    
    if (out.hasBody()==true)
      return;
    
    int rc = out.getStatusCode();
    // Only 400 to 415 inclusive get a page. Other codes, including 5xx, are left unchanged.
    if (rc < 400 || rc > 415)
      return;
    
    String resp = nHTTPOutputStream.getStringValue(rc);
    
    out.println("<HTML><HEAD><TITLE>Nirvana Realm Server : "+rc+"</TITLE></HEAD>");
    out.println("<BODY><H1>"+resp+"</H1>");
    out.println("</BODY></HTML>");
  }
  
  /**
   * Writes an internal server error page describing the exception
   * @param in the incoming http request
   * @param out the outgoing http response
   * @param e the exception to report
   * @throws Exception if there is trouble handling the request
   */
  public static void addExceptionPage(nHTTPInputStream in, nHTTPOutputStream out, Throwable e) throws Exception
  {
    // Before headers are sent, the buffer is cleared and the full stack trace is shown. After
    // that, only the message is appended to what was already sent.
    if (out.hasSentHeader()==false)
    {
      out.clear();
      PrintWriter pw = new PrintWriter(out);
      pw.println("<HTML><HEAD><TITLE>Nirvana Realm Server</TITLE></HEAD>");
      pw.println("<BODY><H1>Internal Server Error</H1>");
      pw.println("<P><PRE>");
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      pw.print(escapeHtml(trace.toString()));
      pw.println("</PRE>");
      pw.println("</BODY></HTML>");
      pw.flush();
    }
    else
    {
      PrintWriter pw = new PrintWriter(out);
      pw.println("<HTML><HEAD><TITLE>Nirvana Realm Server</TITLE></HEAD>");
      pw.println("<BODY><H1>Internal Server Error</H1>");
      pw.println("<P><PRE>");
      // getMessage may be null. escapeHtml then returns null, which println writes as "null".
      pw.println(escapeHtml(e.getMessage()));
      pw.println("</PRE>");
      pw.println("</BODY></HTML>");
      pw.flush();
    }
  }

  // Escapes markup characters so exception text is shown as plain text
  private static String escapeHtml(String s)
  {
    if (s == null)
      return null;
    // & is replaced first, otherwise the entities added afterwards would be escaped again, for
    // example &lt; into &amp;lt;.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

}
