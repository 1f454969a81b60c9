package com.zalvavio.nirvana.server.plugins.protocols.stomp;

import com.zalvavio.foundation.utils.fEnvironment;

/**
 * Constants of the STOMP protocol plug-in.
 */
public class sConstants
{
	/**
	 * Debug output is on when STOMP or all protocols are debugged, as for the other protocols.
	 */
	public static final boolean sDebug = fEnvironment.isDebugEnabled("STOMP") || fEnvironment.isDebugEnabled("PROTOCOLS");

	public static final String sProtocolName = "STOMP";
	public static final String sProtocolVersion = "1.2";

	/**
	 * Id of the STOMP scheme in fConnectionDetails.
	 */
	public static final byte sProtocolId = 15;
}
