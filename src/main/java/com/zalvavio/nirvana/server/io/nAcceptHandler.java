package com.zalvavio.nirvana.server.io;

/**
 * The generic accept handler for a channel accept event.
 */
public abstract class nAcceptHandler {
	/**
	 * The channel this handler serves is fixed at construction and exposed through the final
	 * getName, which subclasses cannot override.
	 */
	private nRegisteredChannels myName;

	public nAcceptHandler(nRegisteredChannels name) {
		this.myName = name;
	}
	
	public final nRegisteredChannels getName() {
		return myName;
	}
	/**
	 * Process the accept from a remote realm
	 * @param name the remote realm
	 * @param id the connection ID
	 * @param c the connection to the remote end
	 */

	public abstract void accept(String name, String id, nConnection c);
	
	/**
	 * Process the connection close notification
	 * @param name the remote realm
	 * @param id the connection ID
	 * @param c the connection which has been closed
	 */
	public abstract void closed(String name, String id, com.zalvavio.nirvana.server.io.nConnection c);
}
