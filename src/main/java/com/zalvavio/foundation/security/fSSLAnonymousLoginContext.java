package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;

//-----------------------------------------------------------------------------
/**
 * This class does no authentication but used by an anonymous user. It
 * should not be used on Private Channels
 */
public class fSSLAnonymousLoginContext extends fSSLLoginContext
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.7 $";
    
    // -----------------------------------------------------------------------------
    /**
     * Default constructor used to implement a anonymous login with anonymous principals.
     */
    public fSSLAnonymousLoginContext()
    {
        super();
    }
    
    //---------------------------------------------------------------------------
    /**
     * Constructor using an existing subject.
     */
    public fSSLAnonymousLoginContext(fSubject aSubject)
    {
        super(aSubject);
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
}
