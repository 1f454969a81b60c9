package com.zalvavio.nirvana.nJMSApps;

import com.zalvavio.foundation.utils.fEnvironment;

import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * 
 * QueueBrowser GUI client. 
 *
 */
public class QueueBrowserApp 
{
	public static void main(String[] args)
	{
		processEnvironmentVariables();
		try 
		{	
			// A failure to set the Metal look and feel is ignored, and the default look stays.
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		} 
		catch(Exception e)
		{
			
		}
		new QueueBrowserFrame();
	}
	
	private static void processEnvironmentVariable(String name)
	{
		// A lax.nl.env.<name> system property overrides the environment variable of the same name.
		String value = System.getProperty("lax.nl.env." + name);
		if (value == null)
			value = System.getenv(name);
		// If neither is set, no property is written or cleared.
		if (value != null)
		{
			// The four SSL names are stored under the client SSL property keys and the short-named
			// property is cleared; other names are set as given.
			if ("CKEYSTORE".equals(name))
			{
				name = "com.softwareag.um.client.ssl.keystore_path";
				System.clearProperty("CKEYSTORE");
			}
			else if ("CKEYSTOREPASSWD".equals(name))
			{
				name = "com.softwareag.um.client.ssl.keystore_password";
				System.clearProperty("CKEYSTOREPASSWD");
			}
			else if ("CAKEYSTORE".equals(name))
			{
				name = "com.softwareag.um.client.ssl.truststore_path";
				System.clearProperty("CAKEYSTORE");
			}
			else if ("CAKEYSTOREPASSWD".equals(name))
			{
				name = "com.softwareag.um.client.ssl.truststore_password";
				System.clearProperty("CAKEYSTOREPASSWD");
			}
			System.setProperty(name, value);
		}
	}
	
	private static void processEnvironmentVariables()
	{
		//should be called before you try and connect to a server or after the user has entered their username / password
		processEnvironmentVariable("RNAME" );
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
	}
}
