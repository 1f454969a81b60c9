package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers;

import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Sender;

/**
 * Handles detaching and closing sender or receiver links
 */
public class aLinkControl
{
	/**
	 * Detach/Free link
	 * @param aToClose Link to free that has previously been opened
	 */
    public static void detachLink(Link aToClose)
    {
        aToClose.setContext(null);
        aToClose.detach();
        aToClose.free();
    }
    
    /**
     * Closes the local side of a link and frees that side.
     * @param aToClose link to begin closing handshake process on
     * @return True if we set the local state to closed, false if it was already closed
     */
    public static boolean closeLink(Link aToClose)
    {
        if (aToClose.getLocalState() != EndpointState.CLOSED)
        {           
            aToClose.setContext(null);
            aToClose.close();
            aToClose.free();
            aToClose.advance();
            return true;
        } 
        return false;
    }

    /**
     * Closes a link with an error condition
     * @param aToClose Link to close
     * @param anError Error condition to send to client
     */
    public static void closeLink(Link aToClose, ErrorCondition anError)
    {
    	if (aToClose instanceof Sender)
    	{
    		aToClose.setSource(null);
    	}
    	else
    	{
    		aToClose.setTarget(null);
    	}
    	
    	aToClose.setCondition(anError);
		closeLink(aToClose);
    }
}
