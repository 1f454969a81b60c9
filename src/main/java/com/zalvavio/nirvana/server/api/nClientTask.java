package com.zalvavio.nirvana.server.api;

import com.zalvavio.nirvana.client.nSession;

import java.io.PrintWriter;

/**
 * The interface to implement when creating a custom client task.
 */
public interface nClientTask
{
	/**
	 * The method executed when a request is issued by the client
	 *
	 * @param mySession The session that the request has come in on
	 * @param sOut The out stream to write any responses to
	 * @param params Any parameters used in the execution of this request
	 */
    public void run(nSession mySession, PrintWriter sOut, String[] params);
}
