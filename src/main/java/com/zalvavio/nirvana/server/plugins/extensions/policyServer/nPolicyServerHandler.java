package com.zalvavio.nirvana.server.plugins.extensions.policyServer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client supplied handler. It runs on the plugin thread pool, and the plugin closes both streams
 * and the connection after it returns.
 */
public interface nPolicyServerHandler
{
	
/**
 * Handles a policy file request.
 * @param driverId the id of the connection
 * @param in the request stream
 * @param out the response stream
 */
public void handlePolicyRequest(String driverId, InputStream in, OutputStream out);

}
