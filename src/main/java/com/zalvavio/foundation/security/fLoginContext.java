package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

//-----------------------------------------------------------------------------
/**
 * This is the base class for the abstract authentication classes. It provides
 * two base methods that must be implemented to provide the framework for future
 * authentication.
 */
public abstract class fLoginContext
{
    public static String sClassVersion  = "$Name: not supported by cvs2svn $ - $Revision: 1.11 $";
    protected fSubject  m_Subject       = null;
    
    // -----------------------------------------------------------------------------
    public fLoginContext()
    {
        init();
    }
    
    // -----------------------------------------------------------------------------
    public fLoginContext(fSubject aSubject)
    {
        m_Subject = aSubject;
        init();
    }
    
    // -----------------------------------------------------------------------------
    /**
     * returns the subject
     *
     * @return the subject for this login context
     */
    public fSubject getSubject()
    {
        return m_Subject;
    }
    
    // -----------------------------------------------------------------------------
    /**
     * This method performs the login and is a simple wrap for the simple socket login mechanism.
     */
    public abstract fLoginResponse login(fDriver aDriver) throws fException;
    
    // -----------------------------------------------------------------------------
    /**
     * This method performs the login
     */
    public abstract fLoginResponse login(fDriver aDriver, fEventInputStream in, fEventOutputStream out) throws Exception;
    
    // -----------------------------------------------------------------------------
    /**
     * This is one of the methods that must be overridden. It is called once the
     * connection to the server is closed.
     */
    public abstract void logout(fDriver aDriver) throws fException;
    
    // -----------------------------------------------------------------------------
    /**
     * Allows the setting of the subject onto the AbstractLoginContext after a login
     * has been performed. Its necessary in some cases to modify the subject during
     * the login process.
     */
    protected void setSubject(fSubject aSubject)
    {
        m_Subject = aSubject;
    }
    
    // -----------------------------------------------------------------------------
    /**
     * Initialisation method.
     */
    protected abstract void init();
}
