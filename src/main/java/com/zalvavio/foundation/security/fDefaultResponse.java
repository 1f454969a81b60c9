package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fDefaultResponse extends fBaseTransportObject implements fLoginResponse
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";
    private static final byte[] sSuccess = {1};
    private static final byte[] sFailed = {0};

    private boolean myResponse = false;
    private boolean isPolicy = false;
    
    public fDefaultResponse(boolean theResponse)
    {
        myResponse = theResponse;
    }

    public fDefaultResponse()
    {
        this(false);
    }

    /**
     * @param theIn
     * @throws ClassNotFoundException 
     */
    public void readExternal(fEventInputStream theIn) throws IOException, ClassNotFoundException
    {
        myResponse = theIn.readBoolean();
    }

    public void writeExternal(fEventOutputStream theOut) throws IOException
    {
        theOut.write(myResponse ? sSuccess : sFailed);
    }

    /**
     * Returns the size of <code>fDefaultResponse</code>.
     * 
     * @return the size of <code>fDefaultResponse</code>
     * @see fBaseTransportObject#getSize()
     */
    public int getSize()
    {
        return 1;
    }

    /** 
     * Has the authentication been granted
     * @see fLoginResponse#authenticated()
     */
    public boolean authenticated()
    {
        return myResponse;
    }

	/**
	 * Reflect whether the response is a security policy request
	 * @return true or false
	 */
	public boolean isPolicyRequest() 
	{
		return isPolicy;
	}

	/**
	 * @param isPolicy The isPolicy to set.
	 */
	public void setPolicyRequest(boolean isPolicy) 
	{
		this.isPolicy = isPolicy;
	}	
}
