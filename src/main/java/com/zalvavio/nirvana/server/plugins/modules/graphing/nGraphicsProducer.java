package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.server.plugins.nURLRewriteHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * A simple servlet to process nirvana data and produce a graph.
 * </p>
 * <h2>Directives</h2>
 * <p>Directives are seperated using an ampersand, with an equals sign between the directive and its value. All directives 
 * are case sensitive</p><p><i>eg</i><code>T=Apples&amp;D=AP_LIN.Price</code></p>
 * <table border="1">
 * <tr><th> Parameter </th><th> Required </th><th> Description </th></tr>
 * <tr><td> A </td><td> Optional </td><td> If supplied the graphs will render a legend on the graph </td></tr>
 * <tr><td> D </td><td> Required </td><td> A comma seperated list of Dictionary keys, the order is important depending on the graph selected. Multple D parameters can be used to specify different series data</td></tr>
 * <tr><td> H </td><td> Optional </td><td> The height of the graph to produce, defualt is 480 </td></tr>
 * <tr><td> I </td><td> Optional </td><td> Scale factor for the plot images, default is 1</td></tr>
 * <tr><td> L </td><td> Optional </td><td> A comma seperated list of names to use instead of the -D fields </td></tr>
 * <tr><td> M </td><td> Optional </td><td> If specified produces an Image map, html page and not just the raw image</td></tr>
 * <tr><td> N </td><td> Optional </td><td> The Name to use for the graph produced </td></tr>
 * <tr><td> S </td><td> Optional </td><td> A Nirvana event selector to use to retrieve the events </td></tr>
 * <tr><td> T </td><td> Required </td><td> The name of the graph to render, see below for known types </td></tr>
 * <tr><td> W </td><td> Optional </td><td> The width of the graph to produce, default is 640 </td></tr>
 * </table>
 */
public class nGraphicsProducer extends HttpServlet
{
	 nSessionManagement mySessions;
	 boolean canDebug = false;
	 private int imageCounter = 0;
	 private boolean firstInstance = true;
	 
	  
	 public void init(ServletConfig config)
		throws ServletException
	  {
	    super.init(config);
	    
	    log("nGraphicsProducer servlet initialised");
	    mySessions = new nSessionManagement(config.getServletContext().getRealPath("/"),this);
	    
	    if ((config.getInitParameter("Debug") != null) && (config.getInitParameter("Debug").equalsIgnoreCase("true")))
	    {
	    	canDebug = true;
	    }	    
	  }
	  
	  
	  public void destroy() 
	  {
		  log("nGraphicsProducer destory called.. Closing all known sessions");
		  
		  mySessions.finish();
		  
		  
		  super.destroy();
	  }
	  
	  private void doHelp(PrintWriter writer)
	  	throws ServletException
	  {
		    StringBuilder buff = new StringBuilder();
		    
		    buff.append("<h2>Help</h2><table border=\"1\">"); 

		    buff.append("<tr><th> Parameter </th><th> Required </th><th> Description </th><tr>");
		    buff.append("<tr><td> A </td><td> Optional </td><td> If supplied the graphs will render a legend on the graph </td><tr>");
		    buff.append("<tr><td> D </td><td> Required </td><td>A comma seperated list of Dictionary keys, the order is important"); 
		    buff.append(", depending on the graph selected.").append("<br>Multple D parameters can be used to specify different series data</td><tr>");
		    buff.append("<tr><td> H </td><td> Optional </td><td> The height of the graph to produce, defualt is 480 </td><tr>"); 
		    buff.append("<tr><td> I </td><td> Optional </td><td> Scale factor for the plot images, default is 1</td><tr>");
		    buff.append("<tr><td> L </td><td> Optional </td><td> Comma seperated list of names to use instead of the -D fields </td><tr>");
		    buff.append("<tr><td> M </td><td> Optional </td><td> If specified produces an Image map, html file and not just the raw image</td><tr>");
		    buff.append("<tr><td> N </td><td> Optional </td><td> The Name to use for the graph produced </td><tr>");
		    buff.append("<tr><td> S </td><td> Optional </td><td> A Nirvana event selector to use to retrieve the events </td><tr>");
		    buff.append("<tr><td> T </td><td> Required </td><td> The name of the graph to render, see below for known types </td><tr>");
		    buff.append("<tr><td> W </td><td> Optional </td><td> The width of the graph to produce, default is 640 </td><tr>");
		    buff.append("</table>");

		    buff.append("<h2> Known Graph Renderers</h2><table border=\"1\">");
		    Vector renderers = nGraphType.getKnownRenderers();
		    for (int loop=0;loop < renderers.size();loop++)
		    {
		    	nGraphType type = (nGraphType)renderers.elementAt(loop);
		    	buff.append("<tr><td>").append(type.toString()).append("</td><td>").append(type.helpText()).append("<td><tr>");
		    }
		    
		    buff.append("</table>");
		    writeOutputError(writer, buff.toString(), null);
	  }
	  
	  /**
	   * Service the servlet request produced by the client. If the correct parameters are provided, it renders
	   * the requested graph, otherwise it returns the help page.
	   * 
	   * @throws ServletException - Indicates such an exception
	   * @throws IOException - Indicates such an exception
	   */
	  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException,	ServletException
	  {		  
		  if (req.getParameter("ImageID") != null) {
			  
			  String imageId = req.getParameter("ImageID");
			  
			  HttpSession session = mySessions.getSession(req);			  
			  
			  byte[] image = (byte[])session.getAttribute(imageId);
			  
			  if (image == null) {
				  res.sendError(HttpServletResponse.SC_NOT_FOUND);
				  return;
			  }
			  
			  res.setContentType("image/png");

			  OutputStream os = res.getOutputStream();
			  os.write(image);
			  
			  session.removeAttribute(imageId);
			  
			  return;
		  }
		  
		  String[] dictionaryFields = req.getParameterValues("D");
		  
		  String chartTypeString = nURLRewriteHelper.URLDecode(req.getParameter("T"));
		  
		  if (dictionaryFields == null) {
			  doHelp(res.getWriter());
			  return;
		  }
		  	  
		  if (chartTypeString == null)
		  {
			  doHelp(res.getWriter());
			  return;
		  }
		  
		  HttpSession session = mySessions.getSession(req);
		  
		  nSession nSession = mySessions.get_nSession(this, req, res, session, false, "nSession");
		  
		  int currentPriority = Thread.currentThread().getPriority();
		  
		  nGraphInstance graphInstance = null;
		  
		  try
		  {
			  if (nSession != null)
			  {			
				  nGraphDetails details = new nGraphDetails(nSession,req);
			       
				  if (firstInstance)
				  {
					  firstInstance = false;
					  
					  if (details.getPointCount() == 0)
					  {
						  // Retry once on the very first request
						  details = new nGraphDetails(nSession,req);
					  }
				  }
			       
				  if (details.getPointCount() > 0)
				  {
					  nGraphicsEngine engine = new nGraphicsEngine(details);
				      
					  Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				      
					  boolean mapRequested = false;
				      
					  if (req.getParameter("M") != null)
						  mapRequested = true;
				      
					  graphInstance = engine.produceGraph();
				      
					  if (engine.size() == 0) {
						  writeOutputError(res.getWriter(), "No data found matching selection" , null);
					  } 
					  else 
					  {						  
						  if (mapRequested) {
					    	  res.setContentType("text/html");	
					    	  String imageId = "ImageId" + nextImageCounter();
					    	  session.setAttribute(imageId, graphInstance.getImage());
					    	  
					    	  PrintWriter writer =  res.getWriter();					          
					    	  StringBuilder fullPage = new StringBuilder();
					    	  fullPage.append("<html>");
					    	  fullPage.append("<head><title>" + escapeHtml(details.getTitle()) + "</title></head>");
					    	  fullPage.append("<body BGCOLOR=#FFFFFF LEFTMARGIN=\"10\" TOPMARGIN=\"1\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\">");
					    	  fullPage.append("<div align=\"center\">");
					    	  fullPage.append(graphInstance.getPage(imageId, details.getWidth(), details.getHeight(),super.getServletContext().getRealPath("")));
					    	  fullPage.append("</div></body></html>");
						          
					    	  writer.println(fullPage.toString());
					    	  writer.flush();					    	  
					      } 
					      else 
					      {
						      	res.setContentType("image/png");
								
						      	OutputStream os = res.getOutputStream();
						      	os.write(graphInstance.getImage());
							}
				    	  
					      engine.close();				     				     
				     }	
				 } 
				 else
				 {
					 writeOutputString(res.getWriter(),"No Data","The requested data resulted in no data being found");
				 }
			 }
		  }
		  catch (Throwable t)
		  {
			  res.setStatus(500);
		      
			  try
			  {
				  writeOutputError(res.getWriter(), "Internal Graphics Error", t);
			  }
			  catch (IllegalStateException ise)
			  {
				  // Output stream already in use, the error page cannot be written
			  }
		      
		      super.log(t.getMessage(),t);
		  }
		  finally
		  {
			  Thread.currentThread().setPriority(currentPriority);
			  
			  if (nSession != null)
				  nSession.close();
		  }
	  }
	  
	  /**
	   * <p>Write a string to the browser</p>
	   * 
	   * @param message String message
	   * @param error Throwable 
	   * @throws ServletException - thrown if can't be done
	   */
	  private void writeOutputError(PrintWriter writer, String message, Throwable error)
	    throws ServletException
	  {
		  Throwable root = error;
		  if (error != null)
		  {
			  if (error instanceof InvocationTargetException)
				  root = ((InvocationTargetException) error).getTargetException();
			  log(root);
		  }
		  try
		  {

			  writer.write("<html><header><title>Example Graphics Engine</title></header>");
			  writer.write("<body>");
			
			  writer.println("<h2>Example Graphics Engine</h2>");
			  
			  writer.println("<hr>" + message + "<hr>");
			  
			  if (root != null && canDebug)
			  {			    
			    StringWriter trace = new StringWriter();
			    root.printStackTrace(new PrintWriter(trace));
			    writer.println("<pre>");
			    writer.println(escapeHtml(trace.toString()));
			    writer.println("</pre>");
			  }
			  
			  writer.println("</body></html>");
			  
		  }
		  catch (Exception e)
		  {
			  throw new ServletException("Can't write error message " + message);
		  }
	  }

	  private synchronized int nextImageCounter()
	  {
		  return imageCounter++;
	  }

	  private static String escapeHtml(String text)
	  {
		  if (text == null)
			  return null;
		  StringBuilder escaped = new StringBuilder(text.length());
		  for (int i = 0; i < text.length(); i++)
		  {
			  char c = text.charAt(i);
			  switch (c)
			  {
				  case '<': escaped.append("&lt;"); break;
				  case '>': escaped.append("&gt;"); break;
				  case '&': escaped.append("&amp;"); break;
				  case '"': escaped.append("&quot;"); break;
				  case '\'': escaped.append("&#39;"); break;
				  default: escaped.append(c);
			  }
		  }
		  return escaped.toString();
	  }

	  private void writeOutputString(PrintWriter writer, String title, String string)
	  	throws ServletException
	  {
		  try
		  {
			  writer.write("<html><header><title>Example Graphics Engine</title></header>");
			  writer.write("<body>");
			  writer.println("<h2>Example Graphics Engine</h2>");
			  writer.println("<hr>" + title + "<hr>");
			  
			  if (string != null)
				writer.println("<pre>" + string + "</pre>");
			  
			  writer.println("</body></html>");
		  } catch (Exception e)
		  {
			  throw new ServletException("Can't write error message " + string);
		  }
	  }
	  
	  
	  public void log(String s)
	  {
		 
		  if (canDebug)
		    super.log(s);
	  }
	  
	  
	  public void log(Throwable t)
	  {
		  t.printStackTrace();
	  }
	  
	  
}
