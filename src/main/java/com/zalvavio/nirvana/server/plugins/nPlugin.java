package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.nirvana.server.plugins.modules.Authentication;

import java.io.IOException;
import java.util.Hashtable;

/**
 * HTTP plugin contract. Each handler method receives a base directory plus the request and
 * response streams.
 */
public interface nPlugin {

    /**
     * Returns an nPlugin to be used as a separate plugin object; whether it is a fresh object is
     * up to the implementation.
     */
    nPlugin makeInstance();
	
	/**
	 * Initialise the plugin.
	 * @param pConfig configuration hashtable for the plugin
	 */
	void init(Hashtable<String,String> pConfig);
	
	/**
	 * Perform a generic HTTP GET
	 * @param pRequest HTTP Input stream
	 * @param pResponse HTTP Output stream
	 * @throws IOException If there is an error during the HTTP GET process
	 */
	void doGet(String pBaseDir, nHTTPInputStream pRequest, nHTTPOutputStream pResponse) throws IOException;
	
	/**
     * Perform a generic HTTP POST
     * @param pRequest HTTP Input stream
     * @param pResponse HTTP Output stream
     * @throws IOException If there is an error during the HTTP POST process
     */
	void doPost(String pBaseDir, nHTTPInputStream pRequest, nHTTPOutputStream pResponse) throws IOException;
	
	/**
     * Perform a generic HTTP PUT
     * @param pRequest HTTP Input stream
     * @param pResponse HTTP Output stream
     * @throws IOException If there is an error during the HTTP PUT process
     */
    void doPut(String pBaseDir, nHTTPInputStream pRequest, nHTTPOutputStream pResponse) throws IOException;
    
    /**
     * Perform a generic HTTP DELETE
     * @param pRequest HTTP Input stream
     * @param pResponse HTTP Output stream
     * @throws IOException If there is an error during the HTTP DELETE process
     */
    void doDelete(String pBaseDir, nHTTPInputStream pRequest, nHTTPOutputStream pResponse) throws IOException;    
    
    /**
     * Perform a generic HTTP HEAD
     * @param pRequest HTTP Input stream
     * @param pResponse HTTP Output stream
     * @throws IOException If there is an error during the HTTP HEAD process
     */
    void doHead(String pBaseDir, nHTTPInputStream pRequest, nHTTPOutputStream pResponse) throws IOException;
    
    /**
     * Perform a generic HTTP OPTIONS
     * @param pRequest HTTP Input stream
     * @param pResponse HTTP Output stream
     * @throws IOException If there is an error during the HTTP OPTIONS process
     */    
    void doOptions(String pBaseDir, nHTTPInputStream pRequest, nHTTPOutputStream pResponse) throws IOException;    
    
    /**
     * Destroy this plug in
     */
    void destroy();
    
    /**
     * Get the name of this plugin
     * @return The plugin's name
     */
    String getName();
    
    /**
     * The mount string is stored with setMount and read back with getMount; this interface sets no
     * format for it.
     */
    String getMount();
    
    void setMount(String pMount);
    
    String getDescription();
    
    /**
     * Raw Hashtable; entry types are up to the implementation.
     */
    Hashtable getConfigurationNames();
    
    Authentication getAuthenticator();
    
    

}
