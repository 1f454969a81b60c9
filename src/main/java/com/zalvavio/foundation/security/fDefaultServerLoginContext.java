package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Default implementation of the {@link fServerLoginContext}.
 * The client supplied {@link fSubject} has the host part of its principals replaced
 * with the remote address of the connection and is then checked by the
 * {@link fSubjectValidatitor}.
 * 
 * @see		fDefaultLoginContext
 *
 */
public class fDefaultServerLoginContext extends fServerLoginContext
{
   
    /**
     * Version Number 
     */
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.36 $";

    /**
     * Create a context instance using the default subject validator
     */
    public fDefaultServerLoginContext()
	{
		super();
		mySubjectValidator = new fSubjectValidatitor();
	}
    
    public fDefaultServerLoginContext(fSubject  s) throws fException
    {
        throw new fException ("Subject needs to be a result of authentication on the server side - " + s);
    }


    /**
     * Create a new instance of this context type. Used where the context
     * instance has to persist against a connection
     * 
     * @return a new instance of this context
     */
    @Override
    public fServerLoginContext newInstance()
    {
        return new fDefaultServerLoginContext();
    }

    public fSubject getSubject(Object[] theData)
    {
        return null;

    }

    public Object getResource(String theProperty, Object[] theArgs) throws IOException
    {
        return null;
    }

   

    /**
     * Login
     * 
     * @param theDriver
     *            the connection
     * @return the response of the login
     * @throws fException
     */
    @Override
    public fLoginResponse login(fDriver theDriver) throws fException
    {
    	try
    	{
    		fLoginResponse resp = login(theDriver, new fEventInputStream(theDriver.getInputStream()), new fEventOutputStream(theDriver.getOutputStream()));
    		theDriver.setTimeout(0);
    		return resp;    		
    	}
    	catch (Exception ex)
    	{
    		if (ex instanceof fException) 
    			throw (fException) ex;
    		else
    			throw new fException("Authentication failed with driver=" + theDriver.getClass().getName(), ex);
    	}
    }

    @Override
    public fLoginResponse login(fDriver theDriver, fEventInputStream theIn, fEventOutputStream theOut) throws Exception
	{
		
		fSubject subject = loadSubject(theDriver, theIn, theOut);
		if (subject == null)
		{
			//request to send policy file
			fDefaultResponse defaultResponse = new fDefaultResponse(false);
			defaultResponse.setPolicyRequest(true);
			return defaultResponse;
		}
		String remoteAddress = getRemoteAddress(theDriver);
		Vector originalPrincipals = subject.getPrincipals();
		Vector newPrincipals = new Vector();
		for (int i=0; i<originalPrincipals.size(); i++)
		{
			fPrincipal p = (fPrincipal) originalPrincipals.elementAt(i);
			String principalName = p.getName();
			int atPos = principalName.indexOf("@");
			String host = remoteAddress;
			if (fConnectionDetails.sEnableReverseDNSLookups)
			{			
			    try
			    {
			        host = InetAddress.getByName(remoteAddress).getHostName();
			    }
			    catch (Throwable t)
			    {
			        fLogger.println(fLogger.sFailure, "Security: Unable to resolve host name for remote address " + remoteAddress + " : Exception : " + t);
			        host = remoteAddress;
			    }
			}

            if (p.isForwarded())
			{
				newPrincipals.add(p);
			}
			else
			{
				newPrincipals.add(new fPrincipal((atPos < 0 ? principalName : principalName.substring(0,atPos)) + "@" + host));
			}
		}
		subject = new fSubject(newPrincipals, subject.getPublicCredentials(), null);
		fDefaultResponse resp = checkSubject(theDriver, subject, theIn, theOut);
		setSubject(theDriver.getSubject());
		return resp;
	}

	/**
	 * Passes the subject to the subject validator
	 * 
	 * @param theDriver
	 * @param theSubject
	 * @param theIn
	 * @param theOut
	 * @return the validator's response
	 * @throws Exception
	 */
	public fDefaultResponse checkSubject(fDriver theDriver, fSubject theSubject, fEventInputStream theIn, fEventOutputStream theOut) throws Exception
	{
		return mySubjectValidator.checkSubject(theDriver, theSubject, theIn, theOut);
	}

	/**
	 * Logout
	 * 
	 * @param theDriver
	 *            the connection
	 */
	@Override
	public void logout(fDriver theDriver)
	{
	}

	@Override
    protected void init()
    {

    }
}
