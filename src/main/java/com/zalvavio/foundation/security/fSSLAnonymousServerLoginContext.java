package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;

//-----------------------------------------------------------------------------
/**
 * This class does no authentication but used by an anonymous user. It
 * should not be used on Private Channels
 */
public class fSSLAnonymousServerLoginContext extends fSSLServerLoginContext
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";
    
    // -----------------------------------------------------------------------------
    /**
     * Default constructor used to implement a anonymous login with anonymous principals.
     */
    public fSSLAnonymousServerLoginContext()
    {
        super();
    }
    
    //---------------------------------------------------------------------------
    /**
     * Always fails, subjects must be created server side by authentication.
     */
    public fSSLAnonymousServerLoginContext(fSubject aSubject) throws fException
    {
        throw new fException("Subject needs to be a result of authentication on the server side");
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see com.zalvavio.foundation.security.fLoginContext#login(fDriver)
     */
    @Override
    public fLoginResponse login(fDriver aDriver) throws fException
    {
        return new fDefaultResponse(true);
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see com.zalvavio.foundation.security.fLoginContext#logout(fDriver)
     */
    @Override
    public void logout(fDriver aDriver)
    {
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see com.zalvavio.foundation.security.fLoginContext#init()
     */
    @Override
    protected void init()
    {
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see com.zalvavio.foundation.security.fServerLoginContext#newInstance()
     */
    @Override
    public fServerLoginContext newInstance()
    {
        return new fSSLAnonymousServerLoginContext();
    }
}
