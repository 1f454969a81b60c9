/*
 * Command-line queue producer: main passes a fixed set of environment settings to
 * processEnvironmentVariable and reads a factory name, a queue name, an optional count and an
 * optional transacted flag; doIt then sends that many persistent BytesMessages. doIt looks up the
 * connection factory in the context from getInitialContext, keeps the session and producer in the
 * inherited fields s and p, and hands each message to doPublish or doTXPublish. Failures are
 * printed rather than thrown, and the connection and context are closed again in the finally block
 * on every path.
 */
package com.zalvavio.nirvana.nJMSApps;

import com.zalvavio.foundation.utils.fEnvironment;

import javax.jms.BytesMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

public class QBytesMessagePublisher extends Publisher 
{
	public QBytesMessagePublisher(String factory, String destName) 
	{
		super(factory, destName);	
	}

	public static void main(String[] args)
	{
		if (args.length == 1 && args[0].equals("-?"))
			UsageEnv();

		if (args.length < 2)
		{
			Usage();
			System.exit(1);
		}

		//should be called before you try and connect to a server or after the user has entered their username / password
		processEnvironmentVariable("RNAME" );
		processEnvironmentVariable("PRINCIPAL" );
		processEnvironmentVariable("PASSWORD" );
		processEnvironmentVariable("CONTEXT_FACTORY" );
		processEnvironmentVariable("PROVIDER_URL" );
		processEnvironmentVariable("LOGLEVEL");
		processEnvironmentVariable("HPROXY" );
		processEnvironmentVariable("HAUTH" );
		processEnvironmentVariable("CKEYSTORE" );
		processEnvironmentVariable("CKEYSTOREPASSWD" );
		processEnvironmentVariable("CAKEYSTORE" );
		processEnvironmentVariable("CAKEYSTOREPASSWD" );	

		//should be called after other environment variables
		//so that these can be overwritten if necessary
		fEnvironment.setProxyEnvironments();

		//if password has been clear in the SSL environment variables then call the below method
		fEnvironment.setSSLEnvironments();

		int idx = 0;
		int count = 10000;
		boolean transacted = false;

		String factory = args[idx++];
		String destName = args[idx++];

		QBytesMessagePublisher pub = new QBytesMessagePublisher (factory, destName);

		// Optional arguments are positional: with three arguments only the count is read, and with
		// four the fourth is the transacted flag. For example, "cf q 500 true" gives count 500,
		// transacted true and idx 4. A non-numeric count makes parseInt throw out of main, and
		// parseBoolean yields false for anything but "true" in any case.
		if (args.length > idx) 
			count = Integer.parseInt(args[idx++]);
		if (args.length > 3)
			transacted = Boolean.parseBoolean(args[idx++]);
		if (args.length > idx)
		{
			System.out.println("Excess arguments");
			Usage();
			System.exit(1);
		}

		System.out.println("Transacted=" + transacted + ", Count=" + count);
		pub.doIt(factory, destName, count, transacted);
	}

	
	private void doIt(String factory, String destName, int count, boolean transacted)
	{
		Context ctx = null;
		QueueConnection conn = null;
		try
		{
			System.out.println("******* This program is throttled to produce 100 events a second *******");
			System.out.println("******* remove the sleep in Publisher.doTXPublish or doPublish   *******");
			ctx = getInitialContext();

			QueueConnectionFactory qc = (QueueConnectionFactory)ctx.lookup (factory);
			conn = qc.createQueueConnection();
			conn.setExceptionListener(this);
			conn.start();

			// With transacted true, JMS ignores AUTO_ACKNOWLEDGE and sends take effect only when
			// the session commits.
			s = conn.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);
			Queue dest = (Queue)getDestination(ctx, s, destName);
			p = s.createProducer(dest);
			for (int i = 0; i < count; i++)
			{
				// The body is the bytes of "Message Number(i)" in the platform default charset,
				// and the MessageNumber int property carries the same i, which
				// QBytesMessageSubscriber prints.
				BytesMessage msg = s.createBytesMessage();
				msg.setJMSDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
				msg.writeBytes(("Message Number("+i+")").getBytes());
				msg.setIntProperty("MessageNumber", i);

				if (transacted)
					doTXPublish(msg);
				else
					doPublish (msg);
			}
			System.out.println("Closing queue session and queue connection. Published a total of " + publishCount + " messages");
			Thread.sleep(1000);
			conn.close();
			s.close();
			ctx.close();
		}
		catch (NamingException e)
		{
			// A failed JNDI lookup lands here with a hint naming the factory; any other failure,
			// such as a JMSException from connecting or sending, is only printed by the next
			// handler.
			System.out.println("\nNaming Exception : Please ensure you have created the connection factory " + factory);
			System.out.println("Naming Exception : This can be done using the Enterprise Manager JNDI panel or the jmsadmin command line application");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing the connection also closes its session and producer; repeated closes are harmless.
			try { if (conn != null) conn.close(); } catch (Exception ex) { }
			try { if (ctx != null) ctx.close(); } catch (Exception ex) { }
		}
	}

	private static void Usage()
	{
		System.out.println("Usage ...\n\n");
		// Count and transacted are optional despite this line and default to 10000 and false.
		System.out.println("jmsbytesqpub <factoryname> <queueName> <count> <transacted>\n");
		System.out.println("<Required Arguments> \n");
		JMSClient.printFactoryNameUsage();
		System.out.println("<queueName> - JMS Queue to publish on. When using AMPQ this should be in the format queue.<queueName>");
		System.out.println("<count> - Number of events to publish");
		System.out.println("<transacted> - Whether the session is transacted");
		System.out.println("\n\nNote: -? provides help on environment variables \n");
	}
}
