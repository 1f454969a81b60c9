/*
 * Servlet that bridges the container to the Restlet API. init reads three optional settings from
 * servlet-context attributes, then wires a ServletAdapter to a new APIApplication that points back
 * at this servlet, and service hands every request to that adapter. Resources reach this servlet
 * through the application to read the namespace root and flags and to build error bodies in JSON
 * or plain text. init must succeed before any request, since service uses the adapter it creates.
 */
package com.zalvavio.nirvana.server.plugins.modules.REST;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.ext.servlet.ServletAdapter;

public class APIServlet extends HttpServlet 
{
    /**
     * Created in init; service relies on it, so it is null until init has run.
     */
    private ServletAdapter adapter;
    /**
     * Set true only once the adapter and application are both built; the finally block in init
     * reads it to choose the success log or the warning.
     */
    private boolean properInit = false;
    private boolean myRealmStatusFlag=false;
    private String myRoot;
    private boolean myTypeInfoFlag=false;
    
    public boolean getRealmStatusFlag()
    {
      return myRealmStatusFlag;	
    }
    
    public String getNamespaceRoot()
    {
      return myRoot;	
    }
    
    public boolean getIncludeTypeInfoFlag()
    {
      return myTypeInfoFlag;	
    }
    
        
    @Override
    public void init() throws ServletException {
    	try {
    	  super.init();

    	  // Attributes are read as strings; a missing attribute keeps the false default, and any
    	  // value other than a case-insensitive "true" parses to false.
    	  String realmStatusFlagEnable = (String)getServletContext().getAttribute("EnableStatus");
    	  if(realmStatusFlagEnable!=null)
    	  {
    	    myRealmStatusFlag=Boolean.parseBoolean(realmStatusFlagEnable);
    	  }

    	  String includeTypeFlagEnable = (String)getServletContext().getAttribute("IncludeTypeInfo");
    	  if(includeTypeFlagEnable!=null)
    	  {
    	    myTypeInfoFlag=Boolean.parseBoolean(includeTypeFlagEnable);
    	  }
    	  
    	  // Falls back to "/" when the attribute is absent, so the namespace root is never null
    	  // after a successful init.
    	  myRoot = (String)getServletContext().getAttribute("NamespaceRoot");
    	  if(myRoot==null)
    	  {
    	    myRoot="/";	
    	  }
    	  
		  // The adapter must exist first, because the application is built on the adapter's
		  // context and then set as its next Restlet.
		  adapter = new ServletAdapter(getServletContext());
		  APIApplication application = new APIApplication(adapter.getContext(), this);
		  adapter.setNext(application);
		  ProperLog("Initialising REST API Services");
		  properInit = true;
    	} catch (Throwable t) {
    	  properInit = false;
		  ProperLog("ERROR: An error occurred during REST API Services Initialization:"+t.getClass().getName());
   		  throw new ServletException("Error during REST API Services Initialization", t);	
    	}
   		finally {
   		  //Handle all success/fail messages here.
          if (properInit) {
       	    log("REST API Services Initialised OK");
          } else {
            ProperLog("WARNING: REST API Services incorrectly initialised. Please fix the problem before continuing to use the REST API Services.");
          }
   		}    	
    }
    
    @Override
    protected void service(HttpServletRequest request,HttpServletResponse response) 
    throws ServletException, IOException {
      adapter.service(request, response);
    }
    
    /**
     * Writes the message, a newline and the full stack trace into one string so they reach the
     * servlet log as a single entry.
     */
    protected void ProperLog(String message, Throwable t)
    {
      StringWriter w = new StringWriter();
      PrintWriter z = new PrintWriter(w);
      z.write(message);
      z.write("\n");
      t.printStackTrace(z);
      z.flush();
      log(w.toString());
    }
    
    protected void ProperLog(String message)
    {
	  log (message);
	}
    
    /**
     * Returns a JSON object with response failInput, errorcode and errormessage when the media is
     * the JSON constant, and the bare message for any other media. If building the JSON fails, it
     * recurses with text media and code 1, which returns the plain message with the exception text
     * appended, so the recursion ends after one step.
     */
    public String getErrorMessage(String errorcode, String errormessage,MediaType media)
    {
      if (media==MediaType.APPLICATION_JSON)
      {
    	try
    	{
    	  JSONObject errorMessage = new JSONObject();
    	  errorMessage.put("response","failInput");
    	  errorMessage.put("errorcode",errorcode);
    	  errorMessage.put("errormessage",errormessage);
    	  // Indent factor 5 pretty-prints the keys on separate lines.
    	  return errorMessage.toString(5);
    	}
    	catch (JSONException e) 
    	{
      	  log("An error occured while converting error message to json: "+errormessage,e);
      	  return getErrorMessage("1","An error occured while converting error message to json: "+errormessage+" : "+e.getMessage(),MediaType.TEXT_ALL);
		}
      }

      return errormessage;
    }
    
    /** 
     * The default welcome page humans see when they first access the server. Provides links to different Content Type data formats 
     */
    public String welcomePage() 
    {
      // The links are relative, so they resolve against the URL this page is served from.
      StringBuffer buff = new StringBuffer();
      buff.append("<html>");
      buff.append("<head><title>Nirvana REST API</title></head>");
      buff.append("<body>");
      buff.append("<p>Available Content Types<p>");
      buff.append("<ol>");
      buff.append("<li><a href=\"API/xml\">XML Content Type</a></li>");
      buff.append("<li><a href=\"API/json\">JSON Content Type</a></li>");
      buff.append("</ol>");
      buff.append("</body></html>");
      return buff.toString();
    }
}
