/*
 * Wraps an underlying fDriver as the MQTT protocol driver, recording the MQTT version found in the
 * CONNECT header and capping the input buffer size. getConnection builds an mConnection, registers
 * it with the shared mEventFactory, and replaces the stored output stream with the connection's
 * stream. After that call, getEventOutputStream returns the stream the latest connection writes
 * to.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;

public class mMQTTDriver extends ProtocolDriver
{
	private static final String sProtocol = "mqtt";
	private final mMQTTVersion protocolVersion;
	private fEventOutputStream outputStream;

	public mMQTTDriver(mMQTTVersion protocolVersion, fDriver driver, fEventInputStream eventInputStream,
			fEventOutputStream eventOutputStream)
	{
		super((byte)11, sProtocol, driver, eventInputStream, eventOutputStream);
		// Applies the server-wide maximum buffer size to the input stream before any further MQTT
		// packet is read.
		eventInputStream.setMaxBufferSize(cConstants.getMaxBufferSize());
		this.protocolVersion = protocolVersion;
		this.outputStream = eventOutputStream;
	}
	
	public mMQTTVersion getProtocolVersion()
	{
		return this.protocolVersion;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.api.protocol.ProtocolDriver#getEventOutputStream()
	 */
	public fEventOutputStream getEventOutputStream() {
		return outputStream;
	}
	
	public fConnection getConnection(fEventOutputStream anOut, fEventInputStream anIn, boolean supportsPageDelete,
			boolean supportsSubResyncs)
	{
		// Create a new plugin connection
		mConnection aConnection = new mConnection(this, anOut, anIn, getFactory(), supportsPageDelete,
				supportsSubResyncs);

		((mEventFactory) getFactory()).setConnection(aConnection);
		// Overwrites the constructor's stream so later getEventOutputStream callers use the new
		// connection's output.
		this.outputStream = anOut;
		
		// return the plugin connection
		return (aConnection);
	}
	
	/**
	 * Closes the driver and the underlying driver.
	 * 
	 */
	@Override
	public void close() throws IOException, fException
	{
		// Skips the base close when the driver is already flagged closed, so repeated close calls
		// are harmless.
		if (isClosed)
		{
			return;
		}
		super.close();
	}
	
	

}
