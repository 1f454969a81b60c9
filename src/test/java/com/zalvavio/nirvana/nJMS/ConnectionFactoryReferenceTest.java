/*
 * Checks that the settings of a queue connection factory survive the way a JNDI context keeps and
 * returns it. The first test copies a configured factory's properties into an nEventProperties,
 * wraps them in an ExtendedStringRefAddr inside a Reference that names
 * QueueConnectionFactoryFactory, and checks that the built object has the same class, realm name,
 * counts, retry flag and dynamic property. The second test sets SSL fields directly, applies a
 * table holding only an auto-ack count, and checks that the count is taken while the SSL fields
 * keep their values.
 */
package com.zalvavio.nirvana.nJMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.nSpace.ExtendedStringRefAddr;

import javax.jms.QueueConnectionFactory;
import javax.naming.Reference;

import org.junit.Test;

/**
 * A connection factory bound in the JNDI context is stored as its properties; looking it up
 * rebuilds it from a reference whose address carries them.
 */
public class ConnectionFactoryReferenceTest
{
	@Test
	public void boundFactoryIsRebuiltWithItsSettings() throws Exception
	{
		QueueConnectionFactoryImpl bound = new QueueConnectionFactoryImpl("nsp://127.0.0.1:9000");
		// Values that differ from the ones a new factory would carry, so a rebuilt factory can
		// only match them by reading the reference.
		bound.setAutoAckCount(7);
		bound.setQueueWindowSize(33);
		bound.setRetryCommit(true);
		bound.getDynamicProperties().put("custom", "value");

		// What the context stores for the binding, and the reference it builds on lookup.
		nEventProperties stored = new nEventProperties(bound.getProperties());
		Reference ref = new Reference(QueueConnectionFactory.class.getName(),
				new ExtendedStringRefAddr("QueueConnectionFactory", bound.getRNAME(), stored),
				QueueConnectionFactoryFactory.class.getName(), null);
		// Only the reference is passed; name, context and environment are null, so everything must
		// come from the address.
		Object found = new QueueConnectionFactoryFactory().getObjectInstance(ref, null, null, null);

		assertTrue(found instanceof QueueConnectionFactoryImpl);
		QueueConnectionFactoryImpl cf = (QueueConnectionFactoryImpl) found;
		assertEquals("nsp://127.0.0.1:9000", cf.getRNAME());
		assertEquals(7, cf.getAutoAckCount());
		assertEquals(33, cf.getQueueWindowSize());
		assertTrue(cf.getRetryCommit());
		assertEquals("value", cf.getDynamicProperties().get("custom"));
	}

	@Test
	public void settingsWithoutSslKeysKeepTheSslConfiguration() throws Exception
	{
		QueueConnectionFactoryImpl cf = new QueueConnectionFactoryImpl("nsp://127.0.0.1:9000");
		cf.keyStorePath = "client.jks";
		cf.trustStorePass = "secret";
		cf.protocol = "TLSv1.2";
		java.util.Hashtable<String, Object> props = new java.util.Hashtable<String, Object>();
		// The count is given as the string "9"; the assertion below expects setProperties to turn
		// it into the int 9.
		props.put("nirvana.autoAckCount", "9");

		// The table holds no SSL key, and the keystore path, truststore password and protocol set
		// above must come through unchanged.
		cf.setProperties(props);

		assertEquals(9, cf.getAutoAckCount());
		assertEquals("client.jks", cf.keyStorePath);
		assertEquals("secret", cf.trustStorePass);
		assertEquals("TLSv1.2", cf.protocol);
	}
}
