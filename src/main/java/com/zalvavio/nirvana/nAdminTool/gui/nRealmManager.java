package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.gui.myChannelsLookAndFeel;
import com.zalvavio.foundation.gui.myChannelsTheme;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;

import java.awt.Toolkit;

import javax.swing.UIManager;

/**
 * The nRealmManager app instantiates the GUI 
 */
public class nRealmManager 
{

	// Private constructor
	private nRealmManager() 
	{
		// Create the frame and register it: the enterprise frame is the one whose tree menus,
		// panels and dialogs the manager's actions are built on.
		nEnterpriseMainFrame frame = new nEnterpriseMainFrame();
		nDialogHelper.registerFrame(frame);

		// Validate the frame
		frame.validate();

		// Center the window
		int newScreenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		int newScreenWidth  = Toolkit.getDefaultToolkit().getScreenSize().width;
		int frameHeight = frame.getSize().height;
		int frameWidth = frame.getSize().width;
		if (frameHeight > newScreenHeight)
		{
			frameHeight = newScreenHeight;
		}

		if (frameWidth > newScreenWidth)
		{
			frameWidth = newScreenWidth;
		}
		// Centres the frame, with its size clamped so the offsets are never negative. A 1920x1080
		// screen and an 800x600 frame give (560, 240).
		frame.setLocation((newScreenWidth - frameWidth) / 2, (newScreenHeight - frameHeight) / 2);
		frame.setVisible(true);

	}

	/**
	 * Main method
	 * @param args
	 */
	public static void main(String[] args) 
	{
		try
		{
			// Copies environment settings into system properties before RNAME and the SSL settings
			// are read.
			processEnvironmentVariable("RNAME");
			processEnvironmentVariable("LOGLEVEL");
			processEnvironmentVariable("HPROXY");
			processEnvironmentVariable("HAUTH");
	
			//SSL Specific environments
			processEnvironmentVariable("CKEYSTORE");
			processEnvironmentVariable("CKEYSTOREPASSWD");
			processEnvironmentVariable("CAKEYSTORE");
			processEnvironmentVariable("CAKEYSTOREPASSWD");
	
			fEnvironment.setProxyEnvironments();
			fEnvironment.setSSLEnvironments();
		}
		catch (Throwable t)
		{
			// Ignored so that the manager still starts
		}

		// Set the Look and Feel
		try
		{
			myChannelsLookAndFeel.setCurrentTheme(new myChannelsTheme());
			UIManager.setLookAndFeel(new myChannelsLookAndFeel());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Instantiate the GUI
		new nRealmManager();
	}

	/**
	 * A "lax.nl.env." property takes precedence over the OS environment variable. Nothing is set
	 * when neither exists.
	 */
	private static void processEnvironmentVariable(String envVar)
	{
		String value = fSystemConfiguration.getProperty("lax.nl.env."+ envVar);
		if (value == null)
		{
			value = System.getenv(envVar);
		}
		if (value != null)
		{
			// SSL values are stored under the client SSL property names, and the short-named
			// property is cleared.
			if ("CKEYSTORE".equals(envVar))
			{
				envVar = "com.softwareag.um.client.ssl.keystore_path";
				System.clearProperty("CKEYSTORE");
			}
			else if ("CKEYSTOREPASSWD".equals(envVar))
			{
				envVar = "com.softwareag.um.client.ssl.keystore_password";
				System.clearProperty("CKEYSTOREPASSWD");
			}
			else if ("CAKEYSTORE".equals(envVar))
			{
				envVar = "com.softwareag.um.client.ssl.truststore_path";
				System.clearProperty("CAKEYSTORE");
			}
			else if ("CAKEYSTOREPASSWD".equals(envVar))
			{
				envVar = "com.softwareag.um.client.ssl.truststore_password";
				System.clearProperty("CAKEYSTOREPASSWD");
			}
			System.setProperty(envVar, value);
		}
	}
}
