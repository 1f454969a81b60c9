package com.zalvavio.foundation.security;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.InputStream;
import java.io.OutputStream;

//-----------------------------------------------------------------------------
/**
 * This interface allows the definition of a class which will respond to socket communications as part of the login process.
 * If a device outside the regular client attempts to communicate with the server, a policy request can be made.
 * Once this request is made and a response is sent back to the client, any client side policies being followed
 * by that client will now allow communications with the server.
 */
public interface fPolicyServerHandler
{
    /**
     * This method is called during the authentication process for any inbound connection to the server which is considered a policy match. Once the 
     * policy string is sent to the client, all comunication between the client and the server will cease on the socket level so use of I/O is forbidden.
     * 
     * @param driver the driver associated with the client making the request
     * @param is the input stream connected to the client
     * @param os the output stream connected to the client
     */
    public void handlePolicyRequest(fDriver driver, InputStream is, OutputStream os);
}
