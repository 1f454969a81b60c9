package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

/**
 * 
 * Client Context for default permission model. The context need to be extended
 * to provide 
 * {@link fClientLoginContext#getSubject(Object[])}
 * and 
 * {@link fClientLoginContext#setResource(String, Object[])}.
 * <br>
 * The mechanism works : 
 * <ul>
 * 		<li>The {@link fSubject} will be created for the user.</li>
 *      <li>Send the {@link fSubject} to the server</li>
 *		<li>Wait for a response from the server that will be an instance of {@link fLoginResponse}</li>
 *		<li>Determine authentication based on the response.</li>
 * </ul>
 * The setResource method accepts the following parameters:
 * "SERVERIP", address  .<br>
 * @see		fClientLoginContext
 * @see		fServerLoginContext
 * @see		fDefaultServerLoginContext
 * @see 	fPrincipal
 */
public class fDefaultLoginContext extends fClientLoginContext
{
    /**
     * Version Number
     */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.24 $";

    public static fSocketConnectionFactory myFactory = null;

    /*
     * Initialise the username to the local user
     */
    private static String myDefaultUsername = null;
    private String myUsername = null;
    private String myIPAddress = null;
    private int IPUpdateCount = 0;
    
	static {
        if (!fEnvironment.isAnApplet())
        {
            myDefaultUsername = System.getProperty("user.name");           
            if (myDefaultUsername == null)
                myDefaultUsername = "anonymous"; 
            else if (myDefaultUsername.trim().length() == 0) 
                myDefaultUsername = "anonymous";
        }
        else
            myDefaultUsername = "anonymous";
    }

    /**
     * Default Constructor
     */
    public fDefaultLoginContext()
    {
        super();
    }

    /**
     * Constructor
     * 
     * @param theUsername the user is creating the subject
     */
    public fDefaultLoginContext(String theUsername)
    {
        super();
        if (theUsername != null)
            this.myUsername = theUsername;
        else
            this.myUsername = fDefaultLoginContext.myDefaultUsername;
    }

    /**
     * Constructor
     * 
     * @param theSubject User has provided a subject
     */
    public fDefaultLoginContext(fSubject theSubject)
    {
        super(theSubject);
    }

    /**
     * @return the subject
     * @see fClientLoginContext#getSubject(java.lang.Object[])
     */
    public fSubject getSubject(Object[] args)
    {
        return null;
    }

    /**
     * Set the values of a resource. "SERVERIP" replaces the host part of every
     * principal with the given address; this may only be done once.
     * 
     * @param theProperty the property
     * @param theArgs the arguments for the property
     * @throws fException
     * @see fClientLoginContext#setResource(java.lang.String,
     *      java.lang.Object[])
     */

    public void setResource(String theProperty, Object[] theArgs) throws fException
    {
        if (theProperty.equalsIgnoreCase("SERVERIP"))
        {
            if (IPUpdateCount > 0) throw new fException("IP address already changed!");
            Vector principals = getSubject().getPrincipals();
            Vector newSet = new Vector();
            for (int i=0; i<principals.size(); i++)
            {
                fPrincipal p = (fPrincipal) principals.elementAt(i);
                String principalName = p.getName();
                int atPos = principalName.indexOf("@");
                myIPAddress = (String) theArgs[0];
                newSet.add(new fPrincipal((atPos < 0 ? principalName : principalName.substring(0,atPos)) + "@" + myIPAddress));
            }
            setSubject(new fSubject(newSet, getSubject().getPublicCredentials(), getSubject().getPrivateCredentials()));
            IPUpdateCount++;
        }
    }

    /**
     * Logout
     * @param theDriver the connection
     * @throws fException
     * @see fClientLoginContext#logout(com.zalvavio.foundation.drivers.fDriver)
     */

    @Override
    public void logout(fDriver theDriver) throws fException
    {
    }

    /**
     * Login
     * @param theDriver the connection
     * @param theIn the inputstream for the connection
     * @param theOut the outputstream for the connection
     * @return the response back from the server
     * @throws Exception
     */
     @Override
     public fLoginResponse login(fDriver theDriver, fEventInputStream theIn, fEventOutputStream theOut) throws Exception
    {
        /*
         * No client callback for the default model
         * so create a subject ourselves
         */

        createSubject(this.myIPAddress,this.myUsername);

        if (fLogger.canLog(fLogger.sSuccess))
            fLogger.log.report(fLogger.sSuccess,"Security: " +  this.getClass().getSimpleName() + " Sending subject request to the server - " + getSubject());
        getSubject().writeExternal(theOut);
        theOut.flush();

        fDefaultResponse resp = new fDefaultResponse();
        resp.readExternal(theIn);

        if (fLogger.canLog(fLogger.sSuccess))
            fLogger.log.report(fLogger.sSuccess,"Security: Server response : Authenticated = " + resp.authenticated());

        return resp;
    }

    /**
     * Login
     * 
     * @param theDriver the connection
     * @return the response back from the server
     * @throws fException
     * @see fClientLoginContext#login(com.zalvavio.foundation.drivers.fDriver)
     */
    @Override
    public fLoginResponse login(fDriver theDriver) throws fException
    {
    	try
    	{
	        fEventOutputStream out = new fEventOutputStream(theDriver.getOutputStream());
	        fEventInputStream in = new fEventInputStream(theDriver.getInputStream());	        
	        return login(theDriver, in, out);
    	}
    	catch (Exception ex)
    	{
    		if (ex instanceof fException) 
    			throw (fException) ex;
    		else
    			throw new fException("Authentication failed with driver=" + theDriver.getClass().getName(), ex);
    	}    	
    }

    /**
     * @see fClientLoginContext#init()
     */
    @Override
    protected void init()
    {
    }
}
