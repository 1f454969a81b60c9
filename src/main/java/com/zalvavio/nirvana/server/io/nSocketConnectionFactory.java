/*
 * Opens outgoing sockets for the foundation security layer, connecting to the given host and port
 * within the cluster configuration's initial connection timeout.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.security.fSocketConnectionFactory;
import com.zalvavio.nirvana.server.config.nClusterConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class nSocketConnectionFactory implements fSocketConnectionFactory {
	public void connect(Socket aSock, String aIP, int aPort) throws IOException {
	    aSock.connect(new InetSocketAddress(aIP, aPort), nClusterConfig.getInitialConnectionTimeout());
	}

}
