package com.zalvavio.foundation.security;

import java.io.IOException;
import java.net.Socket;

/**
 * Connects an unconnected socket to a remote host, allowing the server to apply its own
 * connection settings (such as a connect timeout) to outgoing connections.
 */
public interface fSocketConnectionFactory
{
    /**
     * @param aSock the unconnected socket
     * @param aIP the host to connect to
     * @param aPort the port to connect to
     * @throws IOException if the connection cannot be made
     */
    public void connect(Socket aSock, String aIP, int aPort) throws IOException;
}
