package com.zalvavio.foundation.security;

//-----------------------------------------------------------------------------
/**
 * This is a very simple interface used for determining if a connection was
 * validated or not. And if this is a special kind of connection. At present the only supported
 * special type of connection is a policy request connection.
 * @See fDriver
 */
public interface fLoginResponse
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.5 $";
    
    /**
     * Is this login context validated on the server side ?
     * 
     * @return true if login validated
     */
    public boolean authenticated();
    
    /**
     * Is this a policy request connection
     * 
     * @return true if policy request
     */
    public boolean isPolicyRequest();
}
