package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.nirvana.server.plugins.modules.Authentication;
import com.zalvavio.nirvana.server.plugins.modules.FileProcessing;
import com.zalvavio.nirvana.server.plugins.modules.StatusPageRenderer;

import java.io.IOException;
import java.util.Hashtable;

/**
 * nFilePlugin can be used to serve up a file based structure through the server
 * 
 *
 */
public class nFilePlugin implements nPlugin {
    private String   myMount;
    FileProcessing   myFileProcessing;
    private Authentication myAuth;
    /**
     * Instantiates an nFilePlugin object
     */
    public nFilePlugin() {
    }
    /**
     * Used by the plugin framework. The nFilePlugin object has to create 
     * an instance of itself when it asks for it to do so.
     * 
     * @return An instance of itself
     */
    @Override
    public nPlugin makeInstance() {
        return new nFilePlugin();
    }
    
    /**
     * Used by the plugin home to initialise the class.
     */
    @Override
    public void init(Hashtable<String,String> theInitParams) {
        try {
            myFileProcessing = FileProcessing.createInstance(theInitParams);
            myAuth = Authentication.createInstance(theInitParams);
        } catch (Exception e) {
            nPluginManager.logPluginMessage("File plugin failed to initialise: " + e);
            throw new IllegalStateException("File plugin failed to initialise", e);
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
        myFileProcessing.setMount(myMount);
    }

    /**
     * Used to get the properties set for this plugin
     * 
     * @return A Hashtable of the properties and description of their purpose 
     */
    @Override
    public Hashtable getConfigurationNames() {
        Hashtable<String, String> properties = new Hashtable<String, String>();
        properties.put("SeparateAccessandErrorLogs", "Choose true to have separate log files");
        return Authentication.getConfigurationNames(FileProcessing.getConfigurationNames(properties));
    }
    /**
     * When a request is sent to the server for a file, this method will be invoked
     * to process it
     * 
     * @param uri The requested path
     * @param theReq Details of the request
     * @param theRes The response
     * @throws IOException Communication errors
     */
    @Override
    public void doGet(String uri, nHTTPInputStream theReq, nHTTPOutputStream theRes) throws IOException {
        processRequest(theReq, theRes, true);
    }
    
    @Override
    public void doHead(String uri, nHTTPInputStream theReq, nHTTPOutputStream theRes) throws IOException {
        processRequest(theReq, theRes, false);
    }

    @Override
    public void doPost(String uri, nHTTPInputStream theReq, nHTTPOutputStream theRes) throws IOException {
        processRequest(theReq, theRes, true);
    }

    @Override
    public void doPut(String uri, nHTTPInputStream theReq, nHTTPOutputStream theRes) throws IOException {
        processRequest(theReq, theRes, true);
    }

    @Override
    public void doDelete(String uri, nHTTPInputStream theReq, nHTTPOutputStream theRes) throws IOException {
        processRequest(theReq, theRes, true);
    }

    @Override
    public void doOptions(String uri, nHTTPInputStream theReq, nHTTPOutputStream theRes) throws IOException {
        processRequest(theReq, theRes, true);
    }

    @Override
    public String getName() {
        return "File Plugin";
    }

    @Override
    public String getDescription() {
        return "Handles web requests for files";
    }

    private void processRequest(nHTTPInputStream theReq, nHTTPOutputStream theRes, 
                                boolean theSendContent) throws IOException {
        if (myAuth != null) {
            try {
                if (!myAuth.isValid(theReq, theRes, myMount)) {
                    return;
                }
            } catch (Exception e1) {
                try {
                    StatusPageRenderer.addExceptionPage(theReq, theRes, e1);
                    nPluginManager.logPluginMessage("User not authorised for access");
                } catch (Exception e) {
                }
                return;
            }
        }
         String fname = theReq.getRelativePath().substring(myMount.length());
         if (!fname.startsWith("/")) {
             fname = "/" + fname;
         }
         myFileProcessing.processFile(fname, theRes, theReq, false, theSendContent);
    }

    public Authentication getAuthenticator() {
        return myAuth;
    }
}
