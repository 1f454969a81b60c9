package com.zalvavio.nirvana.server.io;

import com.zalvavio.nirvana.server.nConstants;

import java.io.IOException;

/**
 * This class is responsible for creating a new connection to a remote realm and
 * returning it to a connection collection for use.
 */
public class nConnectionFactory
{
    /**
     * The channel type every connection from this factory is opened on.
     */
    private final nRegisteredChannels myChannel;

    /**
     * Creates a new factory
     * 
     * @param channel
     *            the channel type that this factory will create connections
     *            for
     */
    public nConnectionFactory(nRegisteredChannels channel)
    {
        myChannel = channel;
    }

    /**
     * Creates a new connection to the specified realm
     * 
     * @param realmName
     *            the name of the remote realm to connect to
     * @param handler
     *            the event handler to set on the connection
     * @return the new connection or null if the connection could not be
     *         created
     * @throws IOException 
     */
    nConnection createAndRegister(String realmName, nEventHandler handler) throws IOException
    {
        nConnectionManager connectionManager = nConnectionManager.getInstance();
        // Null means the connect failed. An IOException from the manager propagates to the caller.
        nConnection connection = connectionManager.connect(realmName, this.myChannel);

        if (connection == null)
        {
            if (nConstants.logger.isWarningEnabled())
            {
                nConstants.logger.warn(myChannel.toString()
                        + ": failed to initialise connection to realm " + realmName + " aborting");
            }
        }
        else
        {
            // Setting the handler also drains any events that arrived before it was set.
            connection.setHandler(handler);
        }
        return connection;
    }
}
