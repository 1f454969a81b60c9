/*
 * Maps each MQTT version to the four-character protocol name text that mMQTTProtocol compares
 * against the CONNECT header.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt;

/**
 * Enum for MQTT values
 */
public enum mMQTTVersion
{
	MQTT_3_1("MQIs"), MQTT_3_1_1("MQTT");

	private final String versionText;

	private mMQTTVersion(String versionText)
	{
		this.versionText = versionText;
	}

	@Override
	public String toString()
	{
		return this.versionText;
	}
}
