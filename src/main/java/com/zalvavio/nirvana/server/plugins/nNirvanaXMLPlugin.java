package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.modules.Authentication;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;
import com.zalvavio.nirvana.server.plugins.modules.xml.xChannelList;
import com.zalvavio.nirvana.server.plugins.modules.xml.xEvent;
import com.zalvavio.nirvana.server.plugins.modules.xml.xEventData;
import com.zalvavio.nirvana.server.plugins.modules.xml.xEventDictionary;
import com.zalvavio.nirvana.server.plugins.modules.xml.xEventList;
import com.zalvavio.nirvana.server.plugins.modules.xml.xEventXml;
import com.zalvavio.nirvana.server.plugins.modules.xml.xGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Document;

/**
 * This plugin provides an XML interface to the Nirvana server. With the aid of an XSL it is then able 
 * to provide different views on the structure and provide the ability to look at data.
 * 
 *
 */
public class nNirvanaXMLPlugin implements nPlugin {
    private String          myMount;
    private Authentication myAuth;
    private Transformer     mySerializer;        // Used to tansform the DOM document to the requested output format
    private RealmAccess     myAccess;
    private String          myRoot = "/";
    private boolean         myAuthFailed;
    /**
     * Instantiates an nNirvanaXMLPlugin object
     */
    public nNirvanaXMLPlugin() {
    }
    /**
     * Used by the plugin framework. The nNirvanaXMLPlugin object has to create 
     * an instance of itself when it asks for it to do so.
     * 
     * @return An instance of itself
     */
    @Override
    public nPlugin makeInstance() {
        return new nNirvanaXMLPlugin();
    }
    /**
     * Used by the plugin home to initialise the class.
     */
    @Override
    public void init(Hashtable<String,String> theInitParams) {
        try {
            if (theInitParams.containsKey("StyleSheet")) {
                String loadClassName = theInitParams.get("StyleSheet").toString();
                if (loadClassName.trim().length() > 0) {
                    try {
                        TransformerFactory factory = TransformerFactory.newInstance();
                        mySerializer = factory.newTransformer(new StreamSource(loadClassName));
                    } catch (Throwable exception) {
                        nPluginManager.logPluginException(exception);
                    }
                }
            }
            if (theInitParams.containsKey("ChannelRoot")) {
                String rtemp = theInitParams.get("ChannelRoot").toString();
                if (rtemp.trim().length() > 1) {
                    myRoot = rtemp;
                } else {
                    myRoot = "/";
                    theInitParams.put("ChannelRoot", "/");
                }
            }
            myAuth = Authentication.createInstance(theInitParams);
            myAuthFailed = false;
        } catch (Exception e) {
            myAuthFailed = true;
            nPluginManager.logPluginException(e);
        }
    }
    /**
     * Used by the plugin framework, will close down the plugin so it can then be removed
     */
    @Override
    public void destroy() {
        if ( myAuth != null ) {
            myAuth.close();
        }
    }
    /**
     * Used to get the properties set for this plugin
     * 
     * @return A Hashtable of the properties and description of their purpose 
     */
    @Override
    public Hashtable getConfigurationNames() {
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("StyleSheet", "Name of the style sheet file");
        props.put("ChannelRoot", "Name of the channel or folder to render");
        return Authentication.getConfigurationNames(props);
    }
    /**
     * Getter method, returns the mount point for the plugin
     * 
     * @return The mount point for the plugin
     */
    @Override
    public String getMount() {
        return myMount;
    }
    /**
     * Setter method, sets the mount point for the plugin
     * 
     * @param mount The exact look for relative path that should be used to determine if this call should be used
     */
    @Override
    public void setMount(final String mount) {
        myMount = mount;
    }
    /**
     * When a request is sent to the server, this method will be invoked
     * to process it
     * 
     * @param mount The exact look for relative path that should be used to determine if this call should be used
     * @param request Details of the request
     * @param response The response
     * @throws IOException Communication errors
     */
    @Override
    public void doGet(final String mount, nHTTPInputStream request, nHTTPOutputStream response) throws IOException {
    	if (myAuthFailed || myAuth != null) {
    		try {
    			if (myAuthFailed || !myAuth.isValid(request, response, this.getMount())) {
    				response.setContentLength();
    				response.setStatusCode(403);
    				response.flush();
    				return;
    			}
    		} catch (Exception e) {
			nPluginManager.logPluginException(e);			
    			response.setContentLength();
    			response.setStatusCode(403);
    			response.flush();
    			return;
    		}
    	}
        Hashtable params = request.getParameters();
        String prefix = mount;
        if (prefix.indexOf("?") != -1) {
            prefix = prefix.substring(0, prefix.indexOf("?"));
        }
        myAccess = new RealmAccess(myRoot, request);
        Vector data = myAccess.locateChannel(prefix);
        try {
            processRequest(data, params, request, response);
        } catch (Throwable e) {
            nPluginManager.logPluginMessage("XML Process failed with exception "+e.getMessage());
            throw new IOException(e.getMessage());
        }
    }
    /**
     * When a request is sent to the server, this method will be invoked
     * to process it
     * 
     * @param mount The exact look for relative path that should be used to determine if this call should be used
     * @param request Details of the request
     * @param response The response
     * @throws IOException Communication errors
     */
    @Override
    public void doHead(final String mount, nHTTPInputStream request, nHTTPOutputStream response) throws IOException {
        doGet(mount, request, response);
    }
    /**
     * Whenever anything is called on the plugin this method gets invoked to process it
     * 
     * @param theData The data
     * @param theParams The parameters from the request
     * @param theRequest The details of the call
     * @param theResponse The response
     */
    protected void processRequest(Vector theData, Hashtable theParams, nHTTPInputStream theRequest, nHTTPOutputStream theResponse) throws IOException {
        xGenerator root = null;
        String fullpath = (theRequest.getProtocol().trim()+"://"+theRequest.getHeaderField("Host").trim() + getMount().trim()).toLowerCase();
        if (root == null) {
            switch (theData.size()) {
                case 0:
                    // No channel found: an empty 204 is sent and no document is built.
                    theResponse.setStatusCode(204);
                    theResponse.setContentLength();
                    theResponse.flush();
                    return;
                case 1:
                    if (theParams != null) {
                        if (theParams.containsKey("Data")) {
                            String dtype = theParams.get("Data").toString();
                            if (dtype.equalsIgnoreCase("byte")) {
                                xEventData event = new xEventData((nChannelList) theData.elementAt(0), myAccess, theParams, fullpath);
                                if (event.hasMimeType()) {
                                    String mimeType = event.getMimeType();
                                    if (mimeType.equalsIgnoreCase("html")) {
                                        mimeType = "text/html";
                                    } else if (mimeType.equalsIgnoreCase("wml")) {
                                        mimeType = "text/vnd.wap.wml";
                                    }
                                    theResponse.setHeader("Content-Type", mimeType);
                                    theResponse.setContentLength();
                                    theResponse.write(event.getData());
                                    theResponse.flush();
                                    return;
                                } else {
                                    root = event;
                                }
                            } else if (dtype.equalsIgnoreCase("xml")) {
                                root = new xEventXml((nChannelList) theData.elementAt(0), myAccess, theParams, fullpath);
                            } else if (dtype.equalsIgnoreCase("dictionary")) {
                                root = new xEventDictionary((nChannelList) theData.elementAt(0), myAccess, theParams, fullpath);
                            }
                        } else {
                            root = new xEventList((nChannelList) theData.elementAt(0), myAccess, theParams, fullpath);
                        }
                    } else {
                        root = new xEventList((nChannelList) theData.elementAt(0), myAccess, theParams, fullpath);
                    }
                    break;
                default:
                    root = new xChannelList(theData, myAccess, fullpath);
                    break;
            }
        }
        if (root == null) {
            root = new xEvent(xEvent.getNoData());
        }
        Document doc = root.generate();
        if (doc == null) {
            doc = new xEvent(xEvent.getNoData()).generate();
        }
        try {
            if (mySerializer != null) {
                String contentType = mySerializer.getOutputProperty(javax.xml.transform.OutputKeys.METHOD);
                if (contentType == null || contentType.equalsIgnoreCase("xml")) {
                    contentType = "text/xml";
                } else if (contentType.equalsIgnoreCase("html")) {
                    contentType = "text/html";
                } else if (contentType.equalsIgnoreCase("wml")) {
                    contentType = "text/vnd.wap.wml";
                } else if (contentType.equalsIgnoreCase("text")) {
                    contentType = "text/plain";
                }
                theResponse.setHeader("Content-Type", contentType);
                theResponse.setContentLength();
                DOMSource source = new DOMSource(doc);
                StreamResult output = new StreamResult(new java.io.OutputStreamWriter(theResponse));
                mySerializer.transform(source, output);
            } else {
                theResponse.setHeader("Content-Type", "text/XML");
                theResponse.setContentLength();
                theResponse.write(encode(doc));
            }
        } catch (Exception e) {
        	nPluginManager.logPluginException(e);			
        	throw new IOException(e.getMessage());
        }
        theResponse.flush();
    }
    /**
     * When a request is sent to the server, this method will be invoked
     * to process it
     * 
     * @param mount The exact look for relative path that should be used to determine if this call should be used
     * @param request Details of the request
     * @param response The response
     * @throws IOException Communication errors
     */
    @Override
    public void doPost(final String mount, nHTTPInputStream request, nHTTPOutputStream response) throws IOException {
        doGet(mount, request, response);
    }
    /**
     * When a request is sent to the server, this method will be invoked
     * to process it
     * 
     * @param mount The exact look for relative path that should be used to determine if this call should be used
     * @param request Details of the request
     * @param response The response
     * @throws IOException Communication errors
     */
    @Override
    public void doPut(final String mount, nHTTPInputStream request, nHTTPOutputStream response) throws IOException {
        doGet(mount, request, response);
    }
    /**
     * When a request is sent to the server, this method will be invoked
     * to process it
     * 
     * @param mount The exact look for relative path that should be used to determine if this call should be used
     * @param request Details of the request
     * @param response The response
     * @throws IOException Communication errors
     */
    @Override
    public void doDelete(final String mount, nHTTPInputStream request, nHTTPOutputStream response) throws IOException {
        doGet(mount, request, response);
    }
    /**
     * When a request is sent to the server, this method will be invoked
     * to process it
     * 
     * @param mount The exact look for relative path that should be used to determine if this call should be used
     * @param request Details of the request
     * @param response The response
     * @throws IOException Communication errors
     */
    @Override
    public void doOptions(final String mount, nHTTPInputStream request, nHTTPOutputStream response) throws IOException {
        doGet(mount, request, response);
    }
    /**
     * Gets the name of the plugin
     * 
     * @return The name for the plugin
     */
    @Override
    public String getName() {
        return "Nirvana XML Plugin";
    }
    /**
     * Gets a description of the plugin
     * 
     * @return Description for the plugin
     */
    @Override
    public String getDescription() {
        return "Allows the Nirvana servers namespace to be walked and data returned in XML";
    }
    private byte[] encode(Document doc) {
        ByteArrayOutputStream aos = new ByteArrayOutputStream(5000);
        if (doc != null) {
            org.apache.xml.serialize.XMLSerializer serializer = new org.apache.xml.serialize.XMLSerializer();
            serializer.setOutputFormat(getOutputFormat(doc));
            try {
                serializer.setOutputByteStream(aos);
                serializer.serialize(doc);
            } catch (Exception e) {
            	nPluginManager.logPluginException(e);			
            }
        }
        return aos.toByteArray();
    }
    
    protected OutputFormat getOutputFormat(Document doc) {
        org.apache.xml.serialize.OutputFormat oFormat = null;
        if (doc != null) {
            String encoding = null;
           if ( doc instanceof org.apache.xerces.dom.CoreDocumentImpl ) {
                encoding = ((org.apache.xerces.dom.CoreDocumentImpl) doc).getXmlEncoding();
            }
            oFormat = new org.apache.xml.serialize.OutputFormat(doc);
            if (encoding != null) {
                oFormat.setEncoding(encoding);
            }
            oFormat.setIndenting(false);
        }
        return oFormat;
    }
    public Authentication getAuthenticator() {
    	return myAuth;
    }
}
