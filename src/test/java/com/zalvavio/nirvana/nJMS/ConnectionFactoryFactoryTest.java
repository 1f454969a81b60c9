package com.zalvavio.nirvana.nJMS;

import static org.junit.Assert.assertFalse;

import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.nSpace.ExtendedStringRefAddr;

import javax.jms.QueueConnectionFactory;
import javax.naming.Reference;

import org.junit.Test;

/**
 * A connection factory rebuilt from its JNDI reference takes the defaults of the settings the
 * reference does not name.
 */
public class ConnectionFactoryFactoryTest
{
	@Test
	public void reconnectFailureFlagKeepsItsOwnDefaultWhenCommitsAreRetried() throws Exception
	{
		boolean saved = Constants.getRetryCommit();
		Constants.setRetryCommit(true);
		try
		{
			// a stored factory whose table does not name the flag
			nEventProperties stored = new nEventProperties(new QueueConnectionFactoryImpl("nsp://127.0.0.1:9000").getProperties());
			stored.remove("JMS_my-channels_ConxExceptionOnRetryFailure");
			Reference ref = new Reference(QueueConnectionFactory.class.getName(),
					new ExtendedStringRefAddr("QueueConnectionFactory", "nsp://127.0.0.1:9000", stored),
					QueueConnectionFactoryFactory.class.getName(), null);
			ConnectionFactoryImpl cf = (ConnectionFactoryImpl) new QueueConnectionFactoryFactory().getObjectInstance(ref, null, null, null);
			assertFalse(cf.getConxExceptionOnFailure());
		}
		finally
		{
			Constants.setRetryCommit(saved);
		}
	}
}
