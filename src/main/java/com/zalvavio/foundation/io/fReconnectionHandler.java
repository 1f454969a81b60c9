package com.zalvavio.foundation.io;

/**
 * Handlers are one-shot: fLoopConnection removes each one before calling reconnect, so a handler
 * wanting further calls must be added again.
 */
public interface fReconnectionHandler
{
	/** Used in class versioning */
    static final String sClassVersion = "$Name: not supported by cvs2svn $" + " - $Revision: 1.4 $";

	/**
	 * Called to upcall the connection object as this handler is
	 * no longer expecting to keep track of objects that have come through
	 * the connection because the qos has indicated that the 
	 * data is okay again.
	 * 
	 * @param connection the connection that has become OK again
	 */
	void reconnect(fBaseConnection connection);
}
