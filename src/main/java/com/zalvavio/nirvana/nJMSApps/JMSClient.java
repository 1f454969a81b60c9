package com.zalvavio.nirvana.nJMSApps;

import com.zalvavio.nirvana.apps.nSampleApp;

import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Base of the JMS samples: reads the settings from environment variables, opens the JNDI context
 * and looks the connection factory and destination up in it, and prints connection exceptions.
 */
public abstract class JMSClient implements ExceptionListener
{
	/** The JNDI context factory used unless CONTEXT_FACTORY names another */
	public static final String DEFAULT_CONTEXT_FACTORY = "com.zalvavio.nirvana.nSpace.NirvanaContextFactory";
	/** The realm used unless PROVIDER_URL or RNAME names another */
	public static final String DEFAULT_PROVIDER_URL = "nsp://localhost:9000/";

	protected final String myFactoryName;
	protected final String myDestinationName;

	protected JMSClient(String factory, String destName)
	{
		myFactoryName = factory;
		myDestinationName = destName;
	}

	/**
	 * Copies an environment variable into the system property of the same name. A system
	 * property lax.nl.env.NAME overrides the environment variable; when neither is set nothing
	 * changes.
	 */
	protected static void processEnvironmentVariable(String name)
	{
		nSampleApp.processEnvironmentVariable(name);
	}

	/**
	 * @return a JNDI context from CONTEXT_FACTORY and PROVIDER_URL (or RNAME), with PRINCIPAL and
	 *         PASSWORD as credentials when they are set
	 */
	protected Context getInitialContext() throws NamingException
	{
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, System.getProperty("CONTEXT_FACTORY", DEFAULT_CONTEXT_FACTORY));
		String url = System.getProperty("PROVIDER_URL");
		if (url == null)
		{
			url = System.getProperty("RNAME", DEFAULT_PROVIDER_URL);
		}
		env.put(Context.PROVIDER_URL, url);
		String principal = System.getProperty("PRINCIPAL");
		if (principal != null)
		{
			env.put(Context.SECURITY_PRINCIPAL, principal);
		}
		String password = System.getProperty("PASSWORD");
		if (password != null)
		{
			env.put(Context.SECURITY_CREDENTIALS, password);
		}
		return new InitialContext(env);
	}

	/**
	 * Looks the destination up in the context.
	 *
	 * @throws NamingException when the name is not bound to a destination
	 */
	protected Destination getDestination(Context ctx, Session session, String name) throws NamingException
	{
		Object found = ctx.lookup(name);
		if (!(found instanceof Destination))
		{
			throw new NamingException("Name " + name + " is not bound to a JMS destination");
		}
		return (Destination) found;
	}

	/**
	 * Prints the exceptions the connection reports.
	 */
	public void onException(JMSException exception)
	{
		System.out.println("Connection exception : " + exception.getMessage());
	}

	protected static void UsageEnv()
	{
		System.out.println("\n\n(Environment Variables) \n");
		System.out.println("(RNAME) - The realm to connect to, used when PROVIDER_URL is not set. Default " + DEFAULT_PROVIDER_URL);
		System.out.println("(PROVIDER_URL) - The JNDI provider URL (the realm holding the JNDI entries)");
		System.out.println("(CONTEXT_FACTORY) - The JNDI initial context factory. Default " + DEFAULT_CONTEXT_FACTORY);
		System.out.println("(PRINCIPAL) - The user name for the JNDI context");
		System.out.println("(PASSWORD) - The password for the JNDI context");
		System.out.println("(LOGLEVEL) - The client log level");
		System.out.println("(HPROXY) - HTTP proxy as host:port");
		System.out.println("(HAUTH) - HTTP proxy credentials as user:password");
		System.out.println("(CKEYSTORE) - Client key store for SSL");
		System.out.println("(CKEYSTOREPASSWD) - Client key store password");
		System.out.println("(CAKEYSTORE) - CA (trust) key store for SSL");
		System.out.println("(CAKEYSTOREPASSWD) - CA key store password");
		System.out.println("\n");
	}

	public static void printFactoryNameUsage()
	{
		System.out.println("<factoryname> - JNDI name of the JMS connection factory to use");
	}

	public static void printDestinationNameUsage()
	{
		System.out.println("<destinationName> - JNDI name of the JMS destination to use");
	}
}
