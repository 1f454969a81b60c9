/*
 * Server login context with no state. Both login overloads ignore the driver and any streams and
 * return a new fDefaultResponse(true). logout and init do nothing, so newInstance can simply build
 * a fresh copy.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

//-----------------------------------------------------------------------------
/**
 * This class doesn't perform any authentication, every login is accepted.
 */
public class fRawLoginContext extends fServerLoginContext
{
    public fRawLoginContext()
    {
    }
    
    @Override
    public fServerLoginContext newInstance()
    {
        // The class has no fields, so every instance made here behaves the same as the one it came
        // from.
        return new fRawLoginContext();
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see fLoginContext#login(fDriver)
     */
    @Override
    public fLoginResponse login(fDriver aDriver) throws fException
    {
        // The response is built with true, the same value the other accepting contexts in this
        // package pass, and no bytes are read from or written to the driver.
        return new fDefaultResponse(true);
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see com.zalvavio.foundation.security.fLoginContext#login(fDriver, fEventInputStream, fEventOutputStream)
     */
    @Override
    public fLoginResponse login(fDriver aDriver, fEventInputStream in, fEventOutputStream out) throws Exception
    {
        // Gives the same result as the single-argument overload; neither stream is touched.
        return new fDefaultResponse(true);
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see fLoginContext#logout(fDriver)
     */
    @Override
    public void logout(fDriver aDriver) throws fException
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
}
