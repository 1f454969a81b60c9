package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.apps.nSampleApp;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceManager;
import com.zalvavio.nirvana.nAdminAPI.nInterfacePluginConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nPluginConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Lists, adds, changes, deletes, starts, stops and monitors the interfaces of the realm named by
 * RNAME. The command is given on the command line (one command, then the program ends) or, with
 * no arguments, typed line by line until EXIT or the end of input. nInterfaceConfigParser reads
 * the commands and calls the methods here.
 */
public class nInterfaceConfig extends nSampleApp
{
	private String myRealmUrl = null;
	/**
	 * The command given on the command line, or null to read commands from standard input
	 */
	private String myCommand = null;
	private nRealmNode myRealm = null;
	private nInterfaceManager myManager = null;
	private final StatusWatch myWatch = new StatusWatch();

	public nInterfaceConfig(String[] args)
	{
		processArgs(args);
	}

	/**
	 * For a realm already connected, e.g. to run commands through nInterfaceConfigParser
	 */
	public nInterfaceConfig(nInterfaceManager aManager)
	{
		myManager = aManager;
	}

	public static void main(String[] args)
	{
		processEnvironmentVariables();
		nInterfaceConfig lConfig = new nInterfaceConfig(args);
		lConfig.run();
	}

	/**
	 * Connects to the realm and runs the command line's command, or the interactive loop
	 */
	private void run()
	{
		System.out.println("Connecting to " + myRealmUrl);
		try
		{
			myRealm = new nRealmNode(new nSessionAttributes(myRealmUrl));
		}
		catch (Exception e)
		{
			System.out.println("Unable to connect to " + myRealmUrl + " : " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
		if (!myRealm.isAuthorised())
		{
			System.out.println("User not authorised on this node " + myRealmUrl);
			myRealm.close();
			System.exit(1);
		}
		myManager = myRealm.getInterfaceManager();
		if (myCommand != null)
		{
			// The grammar ends every command with a line end
			new nInterfaceConfigParser(myCommand + "\n", this);
			myRealm.close();
			nSessionFactory.shutdown();
			System.exit(0);
		}
		System.out.println("Enter a command per line, HELP lists them, EXIT ends");
		// Returns only through EXIT or the end of input, which end the process
		new nInterfaceConfigParser(this);
	}

	@Override
	protected void processArgs(String[] args)
	{
		if (args.length == 1 && args[0].equals("-?"))
		{
			Usage();
			UsageEnv();
			System.exit(0);
		}
		myRealmUrl = System.getProperty("RNAME", null);
		if (myRealmUrl == null)
		{
			Usage();
			System.exit(1);
		}
		if (args.length > 0)
		{
			StringBuilder lCommand = new StringBuilder();
			for (int i = 0; i < args.length; i++)
			{
				if (i > 0)
				{
					lCommand.append(' ');
				}
				lCommand.append(args[i]);
			}
			myCommand = lCommand.toString();
		}
	}

	/**
	 * The status of the interface of that name, or null
	 */
	public nInterfaceStatus findInterface(String aName)
	{
		return myManager.findInterface(aName);
	}

	/**
	 * Sets the options on the new interface and asks the realm to add it
	 *
	 * @param anInterface the interface to add
	 * @param someFields option name to value, as the parser read them
	 */
	public void addInterface(nInterface anInterface, Hashtable someFields) throws Exception
	{
		applyFields(anInterface, someFields);
		myManager.addInterface(anInterface);
	}

	/**
	 * Sets the options on the interface and asks the realm to change it
	 */
	public void modInterface(nInterface anInterface, Hashtable someFields) throws Exception
	{
		applyFields(anInterface, someFields);
		myManager.modInterface(anInterface);
		System.out.println("Modified interface " + anInterface.getName());
	}

	public void delInterface(nInterface anInterface) throws Exception
	{
		myManager.delInterface(anInterface);
	}

	public void startInterface(nInterface anInterface) throws Exception
	{
		myManager.startInterface(anInterface);
	}

	public void stopInterface(nInterface anInterface) throws Exception
	{
		myManager.stopInterface(anInterface);
	}

	/**
	 * Prints the interface's status now and whenever the realm reports a change
	 */
	public void monitorInterface(nInterfaceStatus aStatus)
	{
		System.out.println("Monitoring interface " + aStatus.getInterface().getName());
		displayInterface(aStatus, false);
		aStatus.addObserver(myWatch);
	}

	/**
	 * Monitors every interface, and those the realm adds later
	 */
	public void monitorAll()
	{
		Vector<nInterfaceStatus> lAll = myManager.getInterfaces();
		for (nInterfaceStatus lStatus : lAll)
		{
			monitorInterface(lStatus);
		}
		myManager.addObserver(myWatch);
	}

	/**
	 * Prints one interface: name, URL and status, and with aFull its settings and figures
	 */
	public void displayInterface(nInterfaceStatus aStatus, boolean aFull)
	{
		nInterface lInterface = aStatus.getInterface();
		System.out.println(lInterface.getName() + " " + lInterface.getURL() + " " + getStatusText(aStatus));
		if (!aFull)
		{
			return;
		}
		System.out.println("   Autostart           : " + lInterface.willAutostart());
		System.out.println("   Advertise           : " + lInterface.canAdvertise());
		System.out.println("   Backlog             : " + lInterface.getBacklog());
		System.out.println("   Pool size           : " + lInterface.getThreadCount());
		System.out.println("   Auth timeout        : " + lInterface.getAuthTimeOut());
		if (lInterface instanceof nHTTPInterface)
		{
			Vector lPlugins = ((nHTTPInterface) lInterface).getPlugin();
			if (lPlugins != null)
			{
				for (int i = 0; i < lPlugins.size(); i++)
				{
					System.out.println("   Plugin              : " + lPlugins.elementAt(i));
				}
			}
		}
		if (lInterface instanceof nSSLInterfaceAPI)
		{
			nSSLInterfaceAPI lSSL = (nSSLInterfaceAPI) lInterface;
			System.out.println("   Keystore            : " + lSSL.getKeyStore());
			System.out.println("   Truststore          : " + lSSL.getTrustStore());
			System.out.println("   Certificate name    : " + lSSL.getAlias());
			System.out.println("   Client cert required: " + lSSL.getCertRequired());
			String[] lCiphers = lSSL.getEnabledCiphers();
			if (lCiphers != null)
			{
				for (int i = 0; i < lCiphers.length; i++)
				{
					System.out.println("   Cipher              : " + lCiphers[i]);
				}
			}
		}
		System.out.println("   Total connections   : " + aStatus.getTotalConnections());
	}

	public void displayAll(boolean aFull)
	{
		Vector<nInterfaceStatus> lAll = myManager.getInterfaces();
		if (lAll.isEmpty())
		{
			System.out.println("No interfaces");
		}
		for (nInterfaceStatus lStatus : lAll)
		{
			displayInterface(lStatus, aFull);
		}
	}

	private static String getStatusText(nInterfaceStatus aStatus)
	{
		switch (aStatus.getStatus())
		{
			case nInterfaceStatus.STOPPED:
				return "Stopped";
			case nInterfaceStatus.STARTED:
				return "Running";
			case nInterfaceStatus.PAUSED:
				return "Paused";
			case nInterfaceStatus.ERROR:
				return "Error : " + aStatus.getErrorMessage();
			default:
				return "Unknown (" + aStatus.getStatus() + ")";
		}
	}

	/**
	 * Sets the options read by the parser on the interface. Option names match in any case;
	 * boolean values are true for TRUE or YES; quotes around a PHRASE value are dropped.
	 */
	private void applyFields(nInterface anInterface, Hashtable someFields) throws Exception
	{
		Enumeration lKeys = someFields.keys();
		while (lKeys.hasMoreElements())
		{
			String lKey = lKeys.nextElement().toString();
			String lValue = someFields.get(lKey).toString();
			String lOption = lKey.toUpperCase();
			if (lOption.equals("BACKLOG"))
			{
				anInterface.setBacklog(Integer.parseInt(lValue));
			}
			else if (lOption.equals("POOLSIZE"))
			{
				anInterface.setThreadCount(Integer.parseInt(lValue));
			}
			else if (lOption.equals("AUTHTIMEOUT"))
			{
				anInterface.setAuthTimeOut(Integer.parseInt(lValue));
			}
			else if (lOption.equals("AUTOSTART"))
			{
				anInterface.setAutostart(isTrue(lValue));
			}
			else if (lOption.equals("ADVERTISE"))
			{
				anInterface.setAdvertise(isTrue(lValue));
			}
			else if (lOption.equals("PLUGINNAME"))
			{
				addPlugin(anInterface, lValue);
			}
			else
			{
				applySSLField(anInterface, lOption, lValue);
			}
		}
	}

	private void applySSLField(nInterface anInterface, String anOption, String aValue) throws Exception
	{
		if (!(anInterface instanceof nSSLInterfaceAPI))
		{
			throw new IllegalArgumentException(anOption + " applies only to nsps and nhps interfaces");
		}
		nSSLInterfaceAPI lSSL = (nSSLInterfaceAPI) anInterface;
		if (anOption.equals("KEYSTORE"))
		{
			lSSL.setKeyStore(aValue);
		}
		else if (anOption.equals("TRUSTSTORE"))
		{
			lSSL.setTrustStore(aValue);
		}
		else if (anOption.equals("CERTIFICATENAME"))
		{
			lSSL.setAlias(aValue);
		}
		else if (anOption.equals("CIPHERLIST"))
		{
			lSSL.setEnabledCiphers(aValue.split(","));
		}
		else if (anOption.equals("CLIENTCERTREQUIRED"))
		{
			lSSL.setCertRequired(isTrue(aValue));
		}
		else if (anOption.equals("KEYSTOREPASSWORD"))
		{
			lSSL.setKeyStorePassword(unquote(aValue));
		}
		else if (anOption.equals("TRUSTSTOREPASSWORD"))
		{
			lSSL.setTrustStorePassword(unquote(aValue));
		}
		else if (anOption.equals("PRIVATEKEYPASSWORD"))
		{
			lSSL.setPrivateKeyPassword(unquote(aValue));
		}
	}

	/**
	 * Adds the realm's plugin of that name, written without its spaces, to an nhp or nhps interface,
	 * mounted at /name without its spaces
	 */
	private void addPlugin(nInterface anInterface, String aName)
	{
		if (!(anInterface instanceof nHTTPInterface))
		{
			throw new IllegalArgumentException("PLUGINNAME applies only to nhp and nhps interfaces");
		}
		nInterfacePluginConfiguration lFound = null;
		Vector<nInterfacePluginConfiguration> lPlugins = myManager.getPluginConfiguration();
		if (lPlugins != null)
		{
			for (nInterfacePluginConfiguration lPlugin : lPlugins)
			{
				if (lPlugin.getName().replace(" ", "").equalsIgnoreCase(aName))
				{
					lFound = lPlugin;
				}
			}
		}
		if (lFound == null)
		{
			throw new IllegalArgumentException("Unknown plugin " + aName);
		}
		nHTTPInterface lHTTP = (nHTTPInterface) anInterface;
		Vector lList = lHTTP.getPlugin();
		if (lList == null)
		{
			lList = new Vector();
			lHTTP.setPlugin(lList);
		}
		lList.add(new nPluginConfiguration(lFound, "/" + lFound.getName().replace(" ", "")));
	}

	private static boolean isTrue(String aValue)
	{
		return aValue.equalsIgnoreCase("true") || aValue.equalsIgnoreCase("yes");
	}

	private static String unquote(String aValue)
	{
		if (aValue.length() >= 2 && aValue.startsWith("'") && aValue.endsWith("'"))
		{
			return aValue.substring(1, aValue.length() - 1);
		}
		return aValue;
	}

	/**
	 * Prints status changes of monitored interfaces, and monitors interfaces the realm adds
	 */
	private class StatusWatch implements Observer
	{
		public void update(Observable anObservable, Object anArg)
		{
			if (anObservable instanceof nInterfaceStatus)
			{
				System.out.print("Interface update : ");
				displayInterface((nInterfaceStatus) anObservable, false);
			}
			else if (anArg instanceof nInterfaceStatus)
			{
				nInterfaceStatus lStatus = (nInterfaceStatus) anArg;
				if (lStatus.countObservers() == 0)
				{
					System.out.print("Interface added : ");
					monitorInterface(lStatus);
				}
			}
			else if (anArg instanceof String)
			{
				System.out.println("Interface deleted : " + anArg);
			}
		}
	}

	/**
	 * Prints the usage and the commands
	 */
	public static void Usage()
	{
		System.out.println("Usage ...\n");
		System.out.println("ninterfaceconfig [command]\n");
		System.out.println("Without a command, commands are read from standard input, one per line.\n");
		System.out.println("<Commands> \n");
		System.out.println("LIST [interface]     - Lists the interfaces (e.g. nsp0), or the one given");
		System.out.println("LISTALL [interface]  - As LIST, with the settings of each interface");
		System.out.println("MONITOR [interface]  - Prints the status of the interfaces, or of the one given, as it changes");
		System.out.println("ADD <url> [options]  - Adds an interface, url is nsp|nhp|nsps|nhps://<adapter>:<port>");
		System.out.println("MOD <interface> [options] - Changes the options of an interface");
		System.out.println("DEL <interface>      - Deletes an interface");
		System.out.println("START <interface>    - Starts an interface");
		System.out.println("STOP <interface>     - Stops an interface");
		System.out.println("HELP                 - Prints this text");
		System.out.println("EXIT                 - Ends the program");
		System.out.println("\n<Options> \n");
		System.out.println("BACKLOG=<number> POOLSIZE=<number> AUTHTIMEOUT=<number>");
		System.out.println("AUTOSTART=<true|false> ADVERTISE=<true|false>");
		System.out.println("PLUGINNAME=<plugin name without spaces> (nhp, nhps), mounted at /<that name>");
		System.out.println("KEYSTORE=<path> TRUSTSTORE=<path> CERTIFICATENAME=<alias> CIPHERLIST=<cipher,cipher..> (nsps, nhps)");
		System.out.println("CLIENTCERTREQUIRED=<true|false> (nsps, nhps)");
		System.out.println("KEYSTOREPASSWORD='<password>' TRUSTSTOREPASSWORD='<password>' PRIVATEKEYPASSWORD='<password>' (nsps, nhps)");
		System.out.println("\nExample: ninterfaceconfig ADD nsp://0.0.0.0:9010 BACKLOG=100 AUTOSTART=true");
		System.out.println("\n\nNote: -? provides help on environment variables \n");
	}
}
