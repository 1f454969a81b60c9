package com.zalvavio.foundation.drivers.multicast.server;

import java.util.ArrayList;

/**
 * Told about connections that fell so far behind a multicast stream that the server no longer
 * holds the packets they miss; they have been dropped from the stream.
 */
public interface fClientBufferOverrun
{
	public void bufferExceeded(ArrayList<fConnectionInfo> aConnections);
}
