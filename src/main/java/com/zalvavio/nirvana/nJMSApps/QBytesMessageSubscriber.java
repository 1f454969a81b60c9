/*
 * Command-line queue consumer that receives messages either asynchronously through onMessage or
 * synchronously on a chosen number of receiver threads, printing each message's ID, correlation ID
 * and MessageNumber property. main reads the factory, queue, thread count, transacted flag,
 * receive limit and selector. doIt builds the connection and the session stored in the inherited
 * field s, then picks a mode. Async mode uses that shared session, while each SyncReceiver gets
 * its own session, and messageReceived commits on whichever session it is handed when transacted.
 */
package com.zalvavio.nirvana.nJMSApps;

import com.zalvavio.foundation.utils.fEnvironment;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.naming.Context;

public class QBytesMessageSubscriber extends Subscriber
{
	public QBytesMessageSubscriber(String factory, String destName){ super(factory, destName); }

	static public void main(String[] args)
	{
		System.out.println("START: QBytesMessageSubscriber");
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
		int threads = 0;
		int maxmsg = 0;
		String factory = args[idx++];
		String destName = args[idx++];
		String selector = null;

		QBytesMessageSubscriber sub = new QBytesMessageSubscriber (factory, destName);

		// Each argument after the queue name is optional and positional: threads (default 0,
		// async), transacted (stored on the instance before doIt reads it), maxmsg (default 0,
		// unbounded) and selector (default null). For example, "cf q 4 true 100" runs four
		// synchronous receivers that each take up to 100 messages, with no selector.
		if (args.length > idx)
			threads = Integer.parseInt(args[idx++]);
		if (args.length > idx)
			sub.transacted = Boolean.parseBoolean(args[idx++]);
		if (args.length > idx)
			maxmsg = Integer.parseInt(args[idx++]);
		if (args.length > idx)
			selector = args[idx++];
		if (args.length > idx)
		{
			System.out.println("Excess arguments");
			Usage();
			System.exit(1);
		}

		System.out.println("Mode=" + (threads == 0 ? "Async" : ("Sync-" + threads)) + ", Transacted=" + sub.transacted + ", Selector=" + selector);
		try
		{
			sub.doIt(factory, destName, threads, selector, maxmsg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void doIt(String factory, String destName, int threads, String selector, int maxmsg) throws Exception
	{
		Context ctx = getInitialContext();
		QueueConnectionFactory qc = (QueueConnectionFactory)ctx.lookup (factory);
		System.out.println("Sub: Context=" + ctx.getClass().getName() + ", ConnectionFactory=" + factory + "=>" + qc.getClass().getName());

		QueueConnection conn = qc.createQueueConnection();
		try
		{
		conn.setExceptionListener(this);
		s = conn.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);
		Queue qdest = (Queue)getDestination(ctx, s, destName);
		// The context is closed once the destination is resolved; after this only the connection
		// and session are used.
		ctx.close();
		System.out.println("Sub: Connection=" + conn.getClass().getName() + ", Session=" + s.getClass().getName() + ", Dest=" + qdest.getClass().getName());


		// Zero selects the listener path; any other value is the number of receiver threads, each
		// given maxmsg as its own limit.
		if (threads == 0)
		{
			// Asynchronous mode
			doItAsync(conn, qdest, selector);
		}
		else
		{
			// Synchronous mode
			doItSync(conn, qdest, selector, threads, maxmsg);
		}

		}
		finally
		{
			// The connection is closed whether the chosen mode returns or throws, and closing it
			// also closes every session and consumer created on it.
			System.out.println("Sub: Closing connection");
			conn.close();
		}
		s.close();
	}

	private void doItAsync(QueueConnection conn, Queue qdest, String selector) throws Exception
	{
		// Asynchronous approach

		MessageConsumer mc = s.createConsumer(qdest, selector);
		System.out.println("Sub: Consumer=" + mc.getClass().getName());
		// The listener is registered before the connection starts, so delivery begins only once
		// onMessage is in place. The method then blocks until a byte is read from standard input.
		mc.setMessageListener(this);
		conn.start();
		System.out.println("Ready - hit any key to exit");
		System.in.read();
		mc.close();
	}

	/*
	  Synchronous receive using one receiver thread per consumer
	 */
	private void doItSync(QueueConnection conn, Queue qdest, String selector, 
			int threads, int maxrcv) throws Exception
	{
		// A negative thread count fails here with NegativeArraySizeException. Every receiver
		// gets its own session.
		Thread[] group = new Thread[threads];
		for (int i=0; i!=threads; i++)
		{
			// Each receiver creates its consumer in its constructor, on a fresh session from conn
			// and on this thread. receive() in the started threads waits until conn.start below,
			// so every consumer exists before delivery begins. Tag numbers start at 1.
			SyncReceiver r = new SyncReceiver(i+1, conn.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE), qdest, selector, transacted, maxrcv);
			group[i] = new Thread(r);
			group[i].start();
		}
		// Sync mode ends only when every receiver thread finishes, which never happens when maxrcv
		// is 0.
		System.out.println("Sub: Created " + threads + " SyncReceivers with max-receive=" + maxrcv);

		// start the connection AFTER creating the consumers ...
		conn.start();

		// Wait for all threads ...
		for (int i=0; i!=threads; i++)
			group[i].join();
	}

	// Normal asynchronous invocation - real work in messageReceived
	public void onMessage(Message msg) 
	{
		// count is incremented on the JMS delivery thread, and the commit inside messageReceived
		// uses s, the session the async consumer was created on.
		count++;
		messageReceived("onMessage: Received msg #" + count, msg, s, transacted);
	}

	// Utility or Listener methods
	private static void messageReceived(String tag, Message msg, Session s, boolean transacted)
	{
		String m = "";
		try
		{
			// If any getter throws, m holds only the exception text; JMS reports a missing
			// MessageNumber property from getIntProperty as a NumberFormatException.
			m = "ID=" + msg.getJMSMessageID() + ", Corr=" + msg.getJMSCorrelationID() +", prop=" + msg.getIntProperty("MessageNumber");
		}
		catch (Exception e)
		{
			m = e.toString();
		}
		// This line sits outside the try, so a null msg throws a NullPointerException to the
		// caller.
		System.out.println("Sub-" + tag + " - " + msg.getClass().getName() + " - " + m);
		try
		{
			// Commits after every message, covering all work on the given session; a failed
			// commit is only printed.
			if (transacted)
				s.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	// The synchronous receiver
	private static class SyncReceiver implements Runnable 
	{
		/**
		 * "Receiver-" plus the 1-based number given by doItSync.
		 */
		private final String tag;
		private final Session sess;
		private final MessageConsumer mc;
		private final boolean transacted;
		/**
		 * Zero means no limit on receives.
		 */
		private final int maxrcv;

		public SyncReceiver(int tagno, Session s, Queue q, String selector, boolean transacted, int maxrcv) 
		throws JMSException
		{
			tag = "Receiver-" + tagno;
			sess = s;
			// The consumer is created before the thread starts, on this receiver's own session, so
			// receives and commits never share a session with other receivers.
			mc = sess.createConsumer(q, selector);
			this.transacted = transacted;
			this.maxrcv = maxrcv;
		}

		public void run() 
		{ 
			// The loop runs while maxrcv is 0 or i ≤ maxrcv, so maxrcv 3 gives exactly three
			// attempts (i = 1, 2, 3). A failed attempt is printed and still counts toward the
			// limit.
			for (int i=1; (maxrcv == 0 || i <= maxrcv); i++)
			{
				try
				{
					// receive() has no timeout and waits until a message arrives or the consumer
					// is closed.
					Message msg = mc.receive();
					messageReceived(tag + ": Received msg #" + i, msg, sess, transacted);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				// Only the consumer is closed here; the session stays open until the connection is
				// closed.
				mc.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	protected static void Usage()
	{
		System.out.println("Usage ...\n\n");
		System.out.println("jmsbytesqsub <factoryname> <destinationName> <transacted> <selector>\n");
		System.out.println("<Required Arguments> \n");
		JMSClient.printFactoryNameUsage();
		JMSClient.printDestinationNameUsage();
		// main reads these in order: threads, transacted, maxMessages, selector.
		System.out.println("<threads> - Zero for async mode, else the number of synchronous receiver threads");
		System.out.println("<transacted> - Whether the session is transacted");
		System.out.println("<maxMessages> - Max messages to receive in synchronous mode");
		System.out.println("<selector> - An optional message selector");
		System.out.println("\n\nNote: -? provides help on environment variables \n");
	}
}
