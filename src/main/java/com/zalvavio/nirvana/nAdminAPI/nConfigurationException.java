package com.zalvavio.nirvana.nAdminAPI;

/**
 * nConfigurationException is thrown when a configuration operation fails.
 * 
 *
 */
public class nConfigurationException extends nBaseAdminException
{
    static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";
    /**
     * Creates a nConfigurationException
     */
    public nConfigurationException()
    {
        super("Exception - Attempted configuration operation failed");
    }
    
    /**
     * Creates a nConfigurationException
     * @param msg
     */
    public nConfigurationException(String msg)
    {
        // Every message gets the same prefix, so callers see the prefix followed by the detail
        // text.
        super("Exception - Attempted configuration operation failed: "+msg);
    }
}
