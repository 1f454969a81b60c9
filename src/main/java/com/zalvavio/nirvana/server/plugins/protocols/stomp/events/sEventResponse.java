/*
 * Contract for STOMP reply frames written to an output stream, with the newline shared as the
 * separator between frame lines.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import java.io.IOException;
import java.io.OutputStream;

public interface sEventResponse 
{
	public static byte[] EOL = "\n".getBytes();
	public static String EOLs = "\n";

	public void write(OutputStream out) throws IOException;
}
