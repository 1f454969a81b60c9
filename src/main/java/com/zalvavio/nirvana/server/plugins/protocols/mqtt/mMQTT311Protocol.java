/*
 * Sets up MQTT 3.1.1 handling by passing its name and version to mMQTTProtocol and always building
 * mEventFactory311 event factories.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt;

import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory311;

public class mMQTT311Protocol extends mMQTTProtocol
{
	/**
	 * Constructor
	 */
	public mMQTT311Protocol()
	{
		super("MQTT", "3.1.1");
	}

	/**
	 * Create an event factory for MQTT Version 3.1.1
	 */
	@Override
	public ProtocolEventFactory createEventFactory(ProtocolDriver driver)
	{
		// Ignores the driver's recorded version, unlike the parent's selection.
		return new mEventFactory311(driver);
	}

}
