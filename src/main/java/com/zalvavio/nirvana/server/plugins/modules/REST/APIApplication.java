/*
 * Restlet application that serves the REST API with auto-describing enabled, so its WADL
 * description is generated and then given fixed documentation text. It routes requests under /json
 * to JSONResource and keeps a reference to the servlet that built it, through which resources read
 * configuration and format errors. The main method hosts it standalone instead, on an HTTP
 * connector at port 8111, using the no-argument constructor, so getServer then returns null.
 */
package com.zalvavio.nirvana.server.plugins.modules.REST;

import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Protocol;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.DocumentationInfo;
import org.restlet.ext.wadl.WadlApplication;
import org.restlet.routing.Router;

public class APIApplication extends WadlApplication {

  private APIServlet myServer;
  
  @Override
	public ApplicationInfo getApplicationInfo(Request request,
			                                 Response response) {		
	 // Starts from the description the WADL base class builds and only adds the documentation
	 // element, so the generated resource information stays intact.
	 ApplicationInfo info = super.getApplicationInfo(request, response);
	 DocumentationInfo doc = new DocumentationInfo("" +
		"The Nirvana REST API is offered by the Nirvana REST Plugin.");
	
	 doc.setTextContent("" +
	"The Nirvana REST API is offered by the Nirvana REST Plugin and can be " +
	"enabled on any NHP or NHPS interface and mounted at any URL path. If no " +
	"authenticator is configured then requests to the server are handled as " +
	"plugin@{request address}." +
	"If however an authenticator is configured then requests need to use Basic " +
	"HTTP Authentication for the configured authenticator. Failing to do so will " +
	"result to a 401 response on any request.");
	 info.setDocumentation(doc);
	 return info;
  }
   
  
  @Override
  public String toString() {
	return "Nirvana REST API";
  }
  
  public APIApplication(Context context, APIServlet parentServlet) {
	super(context);
	// Auto-describing lets the application answer OPTIONS requests with its WADL description.
	setAutoDescribing(true);
    myServer = parentServlet;
  }
  
  public APIApplication() {
	setAutoDescribing(true);
  }
  
  public APIServlet getServer() {
	return myServer;
  }
  
  @Override
  public Restlet createInboundRoot() {
	Router router = new Router(getContext());
	
	// This is the only route, so requests outside /json find no resource; the matching mode is
	// changed on the template of the route that attach returns.
	router.attach("/json", JSONResource.class).getTemplate().setMatchingMode(1);
	return router;
  }  
  
  public static void main(String[] args) throws Exception {
	// Create a new Restlet component and add a HTTP server connector to it  
	Component component = new Component();  
	component.getServers().add(Protocol.HTTP, 8111);  
	
	// Then attach it to the local host  
	component.getDefaultHost().attach("", new APIApplication());

	// Now, let's start the component!  
	// Note that the HTTP server connector is also automatically started.
	component.start(); 
  }
}
