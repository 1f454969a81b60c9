package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.http.fHTTP11Driver;
import com.zalvavio.foundation.logger.fFixedLogStream;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.system.fClassLoader;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.api.extensions.Plugin;
import com.zalvavio.nirvana.server.api.protocol.ProtocolManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cJVMConfig;
import com.zalvavio.nirvana.server.config.cLoggingConfig;
import com.zalvavio.nirvana.server.config.cPluginConfig;
import com.zalvavio.nirvana.server.config.cRuntime;
import com.zalvavio.nirvana.server.plugins.logInterception.nLogInterception;
import com.zalvavio.nirvana.server.plugins.modules.StatusPageRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The main manager for all the plugins
 */
public class nPluginManager implements nHandlerInterface
{
	private final static String sPluginPackage = "com-zalvavio-nirvana-server-plugins-n";
	private final static String[] sPlugins = new String[] { "FilePlugin",
			"NirvanaRESTPlugin", "NirvanaSOAPPlugin", "ServletPlugin",
			"NirvanaXMLPlugin", "Proxy", "ChangePasswordPlugin", "GraphEnginePlugin", "NirvanaHealthMonitorPlugin" };
	/**
	 * This runs during class initialisation, before the initialisers of every static declared
	 * below it. Any static that registerPlugin assigns must therefore have no initialiser of its
	 * own, or that initialiser would overwrite the value.
	 */
	private final static Vector<nPlugin> sMySupportedPlugins = registerPlugin();
	private final static Vector<ProtocolManager> sMyLoadedProtocols = new Vector<ProtocolManager>();
	private final static Vector<Plugin> sMyLoadedServerExtensions = new Vector<Plugin>();
	private final Hashtable<String, nPlugin> myPlugins;
	private static fThreadPool sMyThreadPool = null;
	private static final String propertyName = "plugin.cfg";
	private static nPluginLogger myLogLogger;
	private static nPluginLogger myErrorLogger;
	private static nPluginLogger myAccessLogger;
	public static boolean consolidateAccessErrorLogs = false;
	public static int myDriverTimeout;

	private static String myPluginRoot;
	private static nExternalPlugin myJMXManager;
	private static String myExtensionDirectory;
	private static String myLibraryPath;
	private static fClassLoader myLoader;
	
	public static void startJMXManager()
	{
		if(myJMXManager != null)
			myJMXManager.start();
	}
	
	public static void stopJMXManager()
	{
		if(myJMXManager != null)
			myJMXManager.stop();
	}
	
	public static nExternalPlugin getJMXManager()
	{
		return myJMXManager;
	}
	/**
	 * Returns the root directory that all plugins should use
	 * @return the plugin root directory
	 */
	public static String getPluginRoot()
	{
		return myPluginRoot;
	}
	
	public static String getExtensionDirectory()
	{
		
		return myExtensionDirectory;
	}
	
	public static String getLibraryDirectory()
	{
		return myLibraryPath;
	}

	/**
	 * Get the Access log
	 * @return the access logger
	 */
	public static nPluginLogger getAccessLog()
	{
		return myAccessLogger;
	}

	/**
	 * Get the Error Log
	 * @return the error logger
	 */
	public static nPluginLogger getErrorLog()
	{
		return myErrorLogger;
	}

	/**
	 * Get the log
	 * @return the plugin logger
	 */
	public static nPluginLogger getPluginLog()
	{
		return myLogLogger;
	}
	

	/**
	 * Sets up the plugin and extension directories, the class loader and the plugin logs,
	 * then loads the plugins listed in the plugin configuration file.
	 * @return the list of plugins found
	 */
	@SuppressWarnings("unchecked")
	private static Vector<nPlugin> registerPlugin()
	{
		// flag to determine if dynamic loading is supported
		boolean noDynamicLoading = false;
		String sJavaVersion = System.getProperty("java.version");
		
		// When this is true, no fClassLoader is built: classLoader and myLoader stay null, and
		// every class is resolved through Class.forName from the startup classpath.
		if (sJavaVersion.startsWith("1.1") || sJavaVersion.startsWith("3.1"))
			noDynamicLoading = true;
		
		
		Vector plugins = new Vector();
		InputStream in = null;
		// find the plugin directory
		myExtensionDirectory = fEnvironment.getServerDir();
		
		File pluginDataDir;
		// no server directory, so derive the plugin directory from the data directory
		if(myExtensionDirectory == null)
		{
			// With no server directory, the plugin root sits beside the data directory. A data dir
			// of "/opt/srv/data" gives "/opt/srv/plugins". If the data dir has no parent, the data
			// dir itself is used as the base.
			myExtensionDirectory = fEnvironment.getDataDir();
			
			pluginDataDir = new File(myExtensionDirectory);
			
			String temp = pluginDataDir.getParent();
			
			if(temp != null)
				pluginDataDir = new File(temp);
			
			myExtensionDirectory = pluginDataDir.getAbsolutePath()+File.separator+"plugins";
			myPluginRoot = myExtensionDirectory;
		}
		else
		{
			/*
			 *  we need to try and infer some things from the base data dir -  so we cant just take 
			 *  the env on face value, we need to look deeper
			 */
			
			boolean newStructure = fEnvironment.getDataDir().indexOf(myExtensionDirectory) == -1;
			/*
			 * Now if the new structure is true it means that the data dir is in a completely different 
			 * location and we cant just use it as the root, we need to build it and create the directory
			 * if it doesn't exist
			 */
			if(newStructure)
			{
				myExtensionDirectory = myExtensionDirectory+File.separator+"plugins";
				myPluginRoot = myExtensionDirectory;
				
				pluginDataDir = new File(fEnvironment.getDataDir());
				if(!fFile.exists(pluginDataDir))
				{
					// our target doesn't exist, we need to create it
					pluginDataDir.mkdirs();
				}
			}
			else
			{
				// we can just use the base env, because we aren't working outside of it
				myExtensionDirectory = myExtensionDirectory+File.separator+"plugins";
				myPluginRoot = myExtensionDirectory;
			}
			
		}
		
		// ext is appended only after myPluginRoot was captured, so the plugin root never includes
		// "ext".
		myExtensionDirectory = myExtensionDirectory+File.separator+"ext";
		

		
		// we have to create this structure if it doesn't already exist
        // So we can save the config file, if we don't have one already
        
        File pluginRoot = new File(myPluginRoot);    
        if(!fFile.exists(pluginRoot))
        {
        	// our target doesn't exist we need to create it
        	pluginRoot.mkdirs();
        }
        
        File extRoot = new File(myExtensionDirectory);
        if(!fFile.exists(extRoot))
        {
        	// our target doesn't exist we need to create it
        	extRoot.mkdirs();
        }

		
		// We have to use the plugin directory for extensions
		// First see if we can figure out where all the jars are located
		// first things first, try the lib folder
		ClassLoader classLoader = null;
		if (noDynamicLoading == false)
		{
			
			// The library root is four levels above the ext directory. For
			// "/opt/app/server/umserver/plugins/ext" that gives "/opt/app", so lib is
			// "/opt/app/lib". The ext path needs at least four parent levels, or seven on cloudy
			// realms, or getParentFile yields null.
			File libRoot = new File(extRoot.getAbsolutePath());
			
			// Move up 4 directories to find the libRoot
			for(int i=0;i<4;i++)
				libRoot = libRoot.getParentFile();
			
			if(cConstants.isCloudyRealm())
			{
				fLogger.println(fLogger.sAudit,"Adjusting lib directory to account for cloudy installs");
				// Move up 3 more directories to find the libRoot for cloudy installs
				for(int i=0;i<3;i++)
					libRoot = libRoot.getParentFile();
			}
			
			fLogger.println(fLogger.sAudit,"Looking for lib directory in "+libRoot.toString());
		
			myLibraryPath = new File(libRoot.getAbsolutePath() + File.separator + "lib").getAbsolutePath();

			// Build a string array of all locations
			String[] jarLocations = new String[2];
			
			jarLocations[0] = myLibraryPath;
			jarLocations[1] = myExtensionDirectory;
			
			// Build a list of jars to ignore
			String[] ignoreLocations = new String[]
			{
				"nServer.jar", "nClient.jar",  "nJMS.jar", "nP2P.jar", "nAdminAPI.jar", "nP2P.jar","nEnterpriseManager.jar","nDirect.jar","nJ2EE.jar","nClient_MIDP.jar","nAdminXMLAPI.jar"
			};

			myLoader = new fClassLoader(jarLocations, ignoreLocations);
			

			classLoader = myLoader.getActualClassLoader();
		}
		else
		{
			fLogger.log.report(fLogger.sFatal, "The JDK version does not support dynamic class loading. All plugin class must appear in the classpath prior to the server starting");
		}
		
		// The interceptor is first tried on the server logger. Its result decides whether the
		// plugin, access and error logs get interceptors too, so if log4j is disabled or absent,
		// none of them do.
		boolean logInterceptorLoaded = loadLogInterceptor(classLoader,fLogger.log,"com.zalvavio.nirvana.Server");
		// JMX needs both the JVM flag and the runtime flag. Otherwise myJMXManager stays null and
		// start/stop do nothing.
		if(cJVMConfig.sEnableJMX && cRuntime.sEnableJMX)
		{
			try
			{
				// attempt to load the JMX manager class
				Class pluginClassObj = null;
				if(classLoader!=null)
					pluginClassObj = classLoader.loadClass("com.zalvavio.nirvana.server.plugins.jmx.mManager");
				else
					pluginClassObj = Class.forName("com.zalvavio.nirvana.server.plugins.jmx.mManager");
				
				if (pluginClassObj != null)
				{
					try
					{
						Object obj = pluginClassObj.newInstance();
						if (obj instanceof nExternalPlugin)
						{
							myJMXManager = (nExternalPlugin)obj;
							fLogger.log.report(fLogger.sAudit, "nPlugins: Registered and loaded JMX Management sub-system");
						}
					}
					catch(Throwable t)
					{
						fLogger.log.report(fLogger.sAudit,"nPlugins: Unable to register and load the JMX Management sub-system. Exception follows");
						fLogger.log.report(fLogger.sFailure,t);
					}
				}
			}
			catch (ClassNotFoundException e)
			{
				fLogger.log.report(fLogger.sAudit, "nPlugins: JMX sub-system unavailable - " + e);
			}
		}
		else
			fLogger.log.report(fLogger.sAudit, "nPlugins: JMX sub-system unsupported with this version of the Nirvana Realm Server");

        // A default plugin.cfg is written only when none exists, so changes to sPlugins never
        // reach an install that already has one. Entries look like
        // nirvana.plugin.0=com.zalvavio.nirvana.server.plugins.nFilePlugin, with the dashes in
        // sPluginPackage turned into dots.
        File pluginCfg = new File(myPluginRoot + File.separator + propertyName);
        if(!fFile.exists(pluginCfg))
        {
			// Now we write the config file, so we can easily change it later
			try
			{
				FileOutputStream out = new FileOutputStream(pluginCfg);
				// Save the properties to it
				Properties p = new Properties();
				
				// Write the default plugin list
				for(int x=0;x<sPlugins.length;x++)
					p.put("nirvana.plugin." + x,(sPluginPackage.replaceAll("-", ".")+sPlugins[x]));
				
				p.store(out, null);
				out.close();
			}
			catch (Exception e)
			{
				fLogger.println(e);
				
			}
		}

        
        // Existence is checked again because writing the default file may have failed. In that
        // case no logs are created and no plugins are loaded.
        if(fFile.exists(pluginCfg))
        {
			try
			{
				File logFolder = new File(myPluginRoot+File.separator+"log");
				if(!fFile.exists(logFolder))
					logFolder.mkdirs();

				File pluginLog = new File(myPluginRoot+File.separator+"log"+File.separator+"plugin.log");
				fFixedLogStream lo = new fFixedLogStream(pluginLog.getAbsolutePath(), 10000000L);

				myLogLogger = new nPluginLogger("Plugin",lo);

				if(logInterceptorLoaded)
				{
					loadLogInterceptor(classLoader,myLogLogger,"com.zalvavio.nirvana.plugins.log");
				}


				logFolder = new File(myPluginRoot+File.separator+"log");
				if(!fFile.exists(logFolder))
					logFolder.mkdirs();

				pluginLog = new File(myPluginRoot+File.separator+"log"+File.separator+"access.log");
				 lo = new fFixedLogStream(pluginLog.getAbsolutePath(), 10000000L);

				myAccessLogger = new nPluginLogger("Access",lo);

				if(logInterceptorLoaded)
				{
					loadLogInterceptor(classLoader,myAccessLogger,"com.zalvavio.nirvana.plugins.access");
				}


				logFolder = new File(myPluginRoot+File.separator+"log");
				if(!fFile.exists(logFolder))
					logFolder.mkdirs();

				// consolidateAccessErrorLogs is read here, during class initialisation. In
				// consolidated mode myErrorLogger is never created, so setting the flag afterwards
				// does not produce an error log.
				if(!consolidateAccessErrorLogs)
				{
					pluginLog = new File(myPluginRoot+File.separator+"log"+File.separator+"error.log");
					 lo = new fFixedLogStream(pluginLog.getAbsolutePath(), 10000000L);

					 myErrorLogger = new nPluginLogger("Error",lo);

					if(logInterceptorLoaded)
					{
						loadLogInterceptor(classLoader,myErrorLogger,"com.zalvavio.nirvana.plugins.errors");
					}
				}
			}catch(Exception e)
			{
				// A failure here leaves the remaining loggers null. The log methods catch the
				// resulting exceptions and drop the message.
				fLogger.log.report(fLogger.sSuccess, "registerPlugin() failed with PluginRoot="+pluginCfg+" - "+e);
			}

			try
			{
				// Now read in the property file of plugins available, so we can decide which we support
				Properties p = new Properties();
				FileInputStream fin = fFile.openFileInputStream(pluginCfg);
				try
				{
					p.load(fin);
				}
				finally
				{
					fin.close();
				}
				// Properties is hash based, so plugins are registered in no particular order, not
				// in the order of the nirvana.plugin.N numbers.
				Enumeration r = p.propertyNames();
				while (r.hasMoreElements())
				{
					String current = p.getProperty(r.nextElement().toString());
					// Each entry is loaded on its own. A failing class is logged and skipped
					// without stopping the remaining entries.
					try
					{
						Class pluginClassObj = null;
						if(classLoader!=null)
							pluginClassObj = classLoader.loadClass(current);
						else
							pluginClassObj = Class.forName(current);

						if (pluginClassObj != null)
						{
							Object obj = pluginClassObj.newInstance();
							if (obj instanceof nPlugin)
							{
								nPlugin plugin = (nPlugin) obj;
								plugins.addElement(plugin);
								fLogger.log.report(fLogger.sAudit, "nPlugins: Registered " + current);
								fLogger.log.report(fLogger.sAudit, "nPlugins: Name : " + plugin.getName() + " Desc : " + plugin.getDescription());
							}
							else
								fLogger.log.report(fLogger.sAudit,"nPlugins: Ignoring " + current + " - Is not of type nPlugin");
						}
						else
							fLogger.log.report(fLogger.sAudit, "nPlugins: Ignoring " + current + " - Class not found in classpath - classloader=" + classLoader);
					}
					catch (Throwable e1)
					{
						fLogger.log.report(fLogger.sAudit, "nPlugins: Ignoring " + current + " - Unable to load class with classloader=" + classLoader + " - " + e1);
					}
				}
		
			}
			catch (Exception e)
			{
				fLogger.log.report(fLogger.sFatal, "Unable to load plugin configuration");
				fLogger.log.report(fLogger.sFatal, e);
			}
        }
        
        
        if (nRuntime.sEnablePolicyServer)
        {
            String a = getPluginRoot() + File.separator + "htdocs";
            fServerLoginContext.setPolicyServer(new nPolicyServerHandlerPlugin(a, null));
        }
        
		return plugins;
	}
	
	/**
	 * Loads the log interception functionality if log4j is available
	 * @param classLoader the classloader in use
	 * @param loggerInstance the instance of the logging - either a fLogger or a nPluginLogger
	 * @param loggerName the name of the logger in use
	 * @return true if the interceptor was loaded and registered
	 */
	protected static boolean loadLogInterceptor(ClassLoader classLoader, Object loggerInstance, String loggerName)
	{
		boolean loaded = false;

		// With log4j disabled nothing is attempted and false is returned, which also turns off
		// interception for the plugin logs.
		if(!cLoggingConfig.sEnableLog4J)
			return loaded;

		try
		{
			// attempt to load the nLog4JPlugin class
			Class pluginClassObj = null;
			if(classLoader!=null)
				pluginClassObj = classLoader.loadClass("com.zalvavio.nirvana.server.plugins.logInterception.nLog4JPlugin");
			else
				pluginClassObj = Class.forName("com.zalvavio.nirvana.server.plugins.logInterception.nLog4JPlugin");

			if (pluginClassObj != null)
			{
				try
				{
					Object obj = pluginClassObj.newInstance();
					if (obj instanceof nLogInterception)
					{
						nLogInterception modref = (nLogInterception) obj;
						modref.setName(loggerName);

						// The logger must be an fLogger or an nPluginLogger. Anything else fails
						// the cast, the failure is caught below, and false is returned.
						if(loggerInstance instanceof fLogger)
							((fLogger)loggerInstance).addListener(new LogInterceptorProxy(modref));
						else
							((nPluginLogger)loggerInstance).addListener(new LogInterceptorProxy(modref));

						fLogger.log.report(fLogger.sAudit, "nPlugins: Loaded and registered fLogger interceptor. "+obj.getClass());
						loaded = true;
					}
				}
				catch(Throwable t)
				{
					fLogger.log.report(fLogger.sAudit,"nPlugins: Unable to register and load fLogger interceptor. Exception follows");
					fLogger.log.report(fLogger.sFailure,t);
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			fLogger.log.report(fLogger.sAudit, "nPlugins: LOG4J unavailable - " + e);
		}
		return loaded;
	}

	/**
	 * This method will load the supported protocols based on the loaded 
	 * runtime settings
	 * 
	 * @return always true
	 */
	public static boolean registerExtraProtocols()
	{
		// A disabled protocol is still loaded and started, but marked restricted, rather than
		// being left out.
		if (nRuntime.sSupportMQTT)
		{
			if (registerProtocol("com.zalvavio.nirvana.server.plugins.protocols.mqtt.mMQTTProtocol") == false)
			{
				fLogger.println("Failed to register MQTT 3.1 protocol plugin");
			}
			if (registerProtocol("com.zalvavio.nirvana.server.plugins.protocols.mqtt.mMQTT311Protocol") == false)
			{
				fLogger.println("Failed to register MQTT 3.1.1 protocol plugin");
			}
		}
		else
		{
			registerRestrictedProtocol("com.zalvavio.nirvana.server.plugins.protocols.mqtt.mMQTTProtocol");
			registerRestrictedProtocol("com.zalvavio.nirvana.server.plugins.protocols.mqtt.mMQTT311Protocol");
		}

		if (nRuntime.sSupportSTOMP)
		{
			if (registerProtocol("com.zalvavio.nirvana.server.plugins.protocols.stomp.StompProtocol") == false)
			{
				fLogger.println("Failed to register STOMP protocol plugin");
			}
		}
		else
		{
			registerRestrictedProtocol("com.zalvavio.nirvana.server.plugins.protocols.stomp.StompProtocol");	
		}

		if(nRuntime.sSupportAMQP)
		{
			if (registerProtocol("com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPProtocol") == false)
			{
				fLogger.println("Failed to register AMQP protocol plugin");
			}
		}
		else
		{
			registerRestrictedProtocol("com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPProtocol");
		}

		// Always register the XMPP stub
		registerRestrictedProtocol("com.zalvavio.nirvana.server.plugins.protocols.xmpp.XmppProtocol");
		return true;
	}

	/**
	 * Server extensions are currently not started by this method
	 * 
	 * @return always true
	 */
	public static boolean startServerExtensions()
	{
		return true;
	}

	/**
	 * Server extensions are currently not stopped by this method
	 * 
	 * @return always true
	 */
	public static boolean stopServerExtensions()
	{
		return true;
	}
	

	/**
	 * This method will return the number of protocol managers that 
	 * are loaded by the plugin manager
	 * 
	 * @return int the number of protocol managers registered
	 */
	public static int getNumberRegisteredProtocols()
	{
		return sMyLoadedProtocols.size();
	}

	/**
	 * This method will return an Iterator with all plugin protocol managers
	 * that are loaded by the plugin manager
	 * 
	 * @return Iterator to get all plugin protocol managers registered
	 */
	public static Iterator<ProtocolManager> getRegisteredProtocols()
	{
		return sMyLoadedProtocols.iterator();
	}

	/** 
	 * Loads, starts and registers an unrestricted protocol plugin.
	 * 
	 * @param className String providing the name of the class to load
	 * @return true if no error occurred while loading, false otherwise
	 */
	@SuppressWarnings("unchecked")
	private static boolean registerProtocol(final String className)
	{
		return registerProtocol(className, false);
	}
	
	/** 
	 * Loads, starts and registers a restricted protocol plugin.
	 * 
	 * @param className String providing the name of the class to load
	 * @return true if no error occurred while loading, false otherwise
	 */
	@SuppressWarnings("unchecked")
	private static boolean registerRestrictedProtocol(final String className)
	{
		return registerProtocol(className, true);
	}
	
	@SuppressWarnings("unchecked")
	private static boolean registerProtocol(final String className, boolean restricted)
	{
		// If myLoader is still null after the call below, as when dynamic loading is unsupported,
		// the load fails and false is returned. The re-run of registerPlugin discards its plugin
		// list.
		try
		{
			// Make sure the class loader has been set up
			if(myLoader == null)
				registerPlugin();
			
			Class pluginClassObj = myLoader.getActualClassLoader().loadClass(className);
			
			if (pluginClassObj != null)
			{
				Object obj = pluginClassObj.newInstance();
				// The class loader is set before start and the restriction after it. A class that
				// is not a ProtocolManager is skipped, yet the method still returns true.
				if (obj instanceof ProtocolManager)
				{
					((ProtocolManager)obj).setClassLoader(myLoader.getActualClassLoader());
					((ProtocolManager)obj).start();
					((ProtocolManager)obj).setRestricted(restricted);
					sMyLoadedProtocols.add((ProtocolManager)obj);
				}
	
			}
			return true;
		}
		catch (Throwable t)
        {
			fLogger.println(fLogger.sInformative,"Class loading with "+(myLoader==null?null:myLoader.getActualClassLoader())+" failed - "+t);
		}
		return false;
	}
	
	private static boolean unregisterServerExtension()
	{
		// Extensions are stopped in the order they were added. The list is not cleared.
		final Iterator<Plugin> iter = sMyLoadedServerExtensions.iterator();
		while(iter.hasNext())
		{
			Plugin plugin = iter.next();
			plugin.stop();
		}
		return true;
	}
	
	private static boolean registerServerExtension()
	{
        try
        {
        	// Make sure the class loader has been set up
        	if(myLoader == null)
				registerPlugin();
        	
            // The ServerExtensionCFG system property overrides the default path under the plugin
            // root.
            final File propFile = new File(System.getProperty("ServerExtensionCFG",  myPluginRoot + File.separator + "ServerExtension.cfg") );
            final Properties prop = new Properties();
            FileInputStream propIn = fFile.openFileInputStream(propFile);
            prop.load(propIn);
            propIn.close();
            
                    

            // find each configuration file
            String configLoc = null;
            int i = 0;
            // Keys are read from index 0 upwards until the first missing one. With .0 and .2 but
            // no .1, only .0 is loaded. Any exception stops the rest of the list and returns
            // false.
            while ((configLoc = prop.getProperty("ServerExtensionConfigurationLocation."+ i++)) != null)
            {
                final File configPropFile = new File(configLoc);
                final Properties configProp = new Properties();
                FileInputStream configPropIn = fFile.openFileInputStream(configPropFile);
                configProp.load(configPropIn);
                configPropIn.close();
            
                // find the name of the class to instantiate
                final String serverExtensionClassName = configProp.getProperty("ClassName");
                if (serverExtensionClassName == null)
                {
                	fLogger.println(fLogger.sInformative, "ServerExtension API failed to load config for " + configLoc);
                }
                else
                {
                    final Class pluginClassObj = myLoader.getActualClassLoader().loadClass(serverExtensionClassName);
                    
                    if (pluginClassObj != null)
                    {
                            Object obj = pluginClassObj.newInstance();
                            if (obj instanceof Plugin)
                            {
                                Plugin clazz = (Plugin)obj;
                                // configure runs before start, so an extension sees its own
                                // configuration file before it starts.
                                clazz.configure(configProp);
                                clazz.start();
                                sMyLoadedServerExtensions.add((Plugin)obj);
                            }
        
                    }
                }
            }
    		return true;
        }
		catch (Throwable t)
        {
			fLogger.println(fLogger.sInformative,"Class loading with "+(myLoader==null?null:myLoader.getActualClassLoader())+" failed - "+t);
		}
		return false;
	}

	/**
	 * Returns the plugins already loaded
	 * @return the list of plugins 
	 */
	public static Vector<nPlugin> getRegisteredPlugins()
	{
		return sMySupportedPlugins;
	}
	
	/**
	 * A method that allows loaders to get hold of internal resources
	 * 
	 * @param aResource the string name of the resource to load
	 */
	public static InputStream loadResource(String aResource)
	{
		try
		{
			// Any failure, including an absent loader, yields null instead of an exception.
			return myLoader.getActualClassLoader().getResourceAsStream(aResource);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	

	/**
	 * Returns the thread pool created
	 * @return the thread pool
	 */
	public static fThreadPool getPluginThreadPool()
	{
		// An instance is built only for its constructor's side effect of creating the shared pool.
		if(sMyThreadPool==null)
			new nPluginManager();

		return sMyThreadPool;
	}


	/**
	 * creates the plugin handler
	 */
	public nPluginManager()
	{
		myPlugins = new Hashtable<String, nPlugin>();
		// The pool is static and shared by all instances. Only the first instance creates it.
		if (sMyThreadPool == null)
			sMyThreadPool = new fThreadPool("HTTP-Plugins", 2, 0, 0, 1, cPluginConfig.sMyNumberOfPluginThreads);
	}

	/**
	 * Returns the number of plugins loaded
	 * @return the number of plugins
	 */
	public int getNoPlugins()
	{
		return myPlugins.size();
	}

	/**
	 * Adds a plugin at the specified mount point
	 * @param aMount
	 * @param aPlugin
	 */
	public void addPlugin(String aMount, nPlugin aPlugin)
	{
		// The mount is normalised to start and end with '/': " api " becomes "/api/" and ""
		// becomes "/". The normalised form is the key stored and the mount given to the
		// plugin.
		String a = aMount.trim();
		try
		{
			if (a.length() == 0)
				a = "/";
			if (a.charAt(0) != '/')
				a = "/" + a;
			if (a.charAt(a.length() - 1) != '/')
				a = a + "/";
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure,"Error while adding plugin " + aPlugin.getName() + " for " + a);
			fLogger.log.report(fLogger.sFailure,e);
		}

		if (myPlugins.containsKey(a))
			return;
		myPlugins.put(a, aPlugin);
		aPlugin.setMount(a);
		fLogger.log.report(fLogger.sInformative,"Added plugin " + aPlugin.getName() + " for " + a);
	}

	public void processRequest(Hashtable aHeaders, fDriver aDriver)
	{
		// With no plugins mounted, the connection is closed without sending any response.
		if (myPlugins.size() == 0)
		{
			try
			{
				aDriver.close();
			}
			catch (Exception e)
			{
			}
			return;
		}

		sMyThreadPool.addTask(new nPluginTask(aHeaders, aDriver));

	}

	protected class nPluginTask implements fTask
	{
		private final fDriver myDriver;
		private final Hashtable<String, String> myHeaders;
		private long myStartTime;

		nPluginTask(Hashtable<String, String> aHeaders, fDriver aDriver)
		{
			myDriver = aDriver;
			myHeaders = aHeaders;
			myStartTime = System.currentTimeMillis();
		}

		public boolean reQueue()
		{
			return false;
		}

		public void execute()
		{
			boolean completed = false;
			nHTTPInputStream httpIn = null;
			nHTTPOutputStream httpOut = null;
			nPlugin plugin = null;
			StringBuilder accessLog = new StringBuilder();
			int method = 0;
			String uriAsString = "";

			boolean cancelAutoclose = false;
			try
			{
				myDriver.setTimeout(0);
				InputStream in = myDriver.getInputStream();
				OutputStream out = myDriver.getOutputStream();

				// Retrieve the command line
				uriAsString = myHeaders.get("Command");
				// The request line must have three space-separated tokens, as in "GET /a
				// HTTP/1.1". With fewer, nextElement throws and the outer catch logs an error.
				StringTokenizer st = new StringTokenizer(uriAsString, " ");
				String command = st.nextElement().toString().trim();
				String uri = st.nextElement().toString().trim();
				String protocolAndVersion = st.nextElement().toString().trim();

				// We no longer need to store the line as a header
				myHeaders.remove("Command");

				// An absolute URI is reduced to its file part
				try
				{
					if(uri.toLowerCase().contains("http")){
						URL link = new URL(uri);
						uri = link.getFile();
					}
				}
				catch (Throwable e)
				{
					fLogger.log.report(fLogger.sSuccess, "PluginTask failed to handle URI=" + uri + " - "+e);	
				}
				
				
				// Set the Method
				if (command.startsWith("GET"))
					method = 1;
				else if (uriAsString.startsWith("POST"))
					method = 2;
				else if (uriAsString.startsWith("PUT"))
					method = 3;
				else if (uriAsString.startsWith("DELETE"))
					method = 4;
				else if (uriAsString.startsWith("OPTIONS"))
					method = 5;
				else if (uriAsString.startsWith("HEAD"))
					method = 6;

				// "HTTP/1.1" gives protocol "HTTP" and version "1.1". Without a '/', the substring
				// for the protocol throws and the request ends in the outer catch.
				String version = protocolAndVersion.substring(protocolAndVersion.indexOf("/") + 1);
				String protocol = protocolAndVersion.substring(0, protocolAndVersion.indexOf("/"));

				String origURI = uri;

				// Find the mp for this URI
				String mp = locatePlugin(uri);
				if (mp != null)
				{
					// mp ends with '/', so the leading slash is kept: mount "/api/" and request
					// "/api/x" give "/x".
					uri = uri.substring(mp.length() - 1);
					plugin = myPlugins.get(mp);

					if (myHeaders.get("X-Forwarded-For") != null) accessLog = new StringBuilder().append(myHeaders.get("X-Forwarded-For"));

					if (accessLog == null || accessLog.length() < 1)
					{
						// With no X-Forwarded-For header, the client is the driver id with its
						// last ":port" removed, so "host:51234" becomes "host". When no mount
						// matches, accessLog stays empty.
						accessLog = new StringBuilder().append(myDriver.getId());
						int idx = accessLog.lastIndexOf(":");
						if (idx != -1)
							accessLog = new StringBuilder().append(accessLog.substring(0, idx));
					}
				}

				
				// Create the HTTP in/out stream for the plugins
				httpIn = new nHTTPInputStream(command, protocol, version, myHeaders, origURI, in, accessLog.toString(), myDriver);
				// Only HEAD has method code 6, so this flag is true only for HEAD requests.
				// Unknown methods keep code 0 and no plugin method is called.
				httpOut = new nHTTPOutputStream(out, myHeaders, method >= 6, myDriver);

				String decentPluginName = "Unknown";
				// The configured driver timeout applies only once parsing is done and the plugin
				// is about to run.
				myDriver.setTimeout(myDriverTimeout);

				if (plugin == null)
				{
					logAccessPluginMessage("No such plugin found for " + mp + " from request " + uri);
					httpOut.setStatusCode(404);
				}
				else
				{
					decentPluginName = plugin.getName();
					try
					{

						switch (method)
						{
						case 1:
							plugin.doGet(uri, httpIn, httpOut);
							break;
	
						case 2:
							plugin.doPost(uri, httpIn, httpOut);
							break;
	
						case 3:
							plugin.doPut(uri, httpIn, httpOut);
							break;
	
						case 4:
							plugin.doDelete(uri, httpIn, httpOut);
							break;
	
						case 5:
							plugin.doOptions(uri, httpIn, httpOut);
							break;
	
						case 6:
							plugin.doHead(uri, httpIn, httpOut);
							break;
						}
						// When the plugin has taken over the output, the finally block leaves the
						// driver open and does not complete the request.
						cancelAutoclose = httpOut.isOutputAllocated();
					}
					catch (Throwable e)
					{
						StatusPageRenderer.addExceptionPage(httpIn, httpOut, e);

						// A socket failure is recorded in the access log with length 0; any other
						// failure goes to the error log. The rethrow makes the outer catch log it
						// as an error too, and completed stays false.
						if (e instanceof SocketException)
						{

							Date ld = new Date();

							String usr = "- ";
							if (httpIn.getUsername() != null) usr = httpIn.getUsername() + " ";

							accessLog.append(" - ").append(usr).append(" [").append(ld.toString()).append("] \"").append(uriAsString).append("\" ");
							accessLog.append(httpOut.getStatusCode()).append(" ").append("0").append(" \"").append(plugin.getName()).append("\"");

							logAccessPluginMessage(accessLog.toString());
						}
						else
						{
							logPluginException(e);
						}
						throw e;
					}
				}

				StatusPageRenderer.addStatusPage(httpIn, httpOut);

				Date ld = new Date();
				String usr = "- ";
				if (httpIn.getUsername() != null) usr = httpIn.getUsername() + " ";

				if (method == 2)
				{
					accessLog.append(" - ").append(usr).append(" [").append(ld.toString()).append("] \"").append(uriAsString).append("?");

					// For POST, F is written first and then skipped in the loop. Parameters F=x
					// and a=1 give "?F=x&a=1&".
					String fparam = httpIn.getParameter("F");
					boolean fPrinted = false;
					if (fparam != null)
					{
						accessLog.append("F=").append(fparam).append("&");
						fPrinted = true;
					}

					Enumeration en = httpIn.getParameterNames();
					while (en.hasMoreElements())
					{
						String key = en.nextElement().toString();
						boolean is = key.equalsIgnoreCase("F");
						if ((is && !fPrinted) || !is)
						{
							String value = httpIn.getParameter(key);
							accessLog.append(key).append("=").append(value).append("&");
						}
					}
					accessLog.append("\" ");
				}
				else
				{
					accessLog.append(" - ").append(usr).append(" [").append(ld.toString()).append("] \"").append(uriAsString).append("\" ");
				}

				try
				{
					// A failed flush is ignored so the access line is still written.
					httpOut.flush();
				}
				catch (Exception e)
				{

				}

				String userAgent = httpIn.getHeaderField("User-Agent");
				accessLog.append(httpOut.getStatusCode()).append(" ").append(httpOut.getLength()).append(" ").append("\"").append(decentPluginName).append(" \"").append(userAgent).append("\"");
				completed = true;
			}
			catch (Throwable e)
			{
				Date dd = new Date();
				// An error replaces the entry being built. completed stays false, so the finally
				// block writes no access line.
				accessLog = new StringBuilder().append("[").append(dd.toString()).append("] [error]");
				if (plugin != null)
					accessLog.append(" on plugin ").append("\"").append(plugin.getName()).append("\"");
				else
					accessLog.append(" on \"unknown plugin\"");

				String id = "<unknown>";
				try
				{
					id = myDriver.getId();
				}
				catch (Throwable t)
				{
					// Do nothing
				}
				accessLog.append(" exception raised : ").append(e).append(" for connection ").append(id);
				accessLog.append(" , Request = \"").append(uriAsString).append("\"");
				logPluginException(accessLog.toString());

				logPluginException(e);
				return;
			}
			finally
			{
				// Close my resources
				try
				{
					if (cancelAutoclose == false)

					{
						// For a readable HTTP/1.1 driver the connection is handed back through
						// completedRequest with a 20000 ms timeout instead of being closed.
						if (myDriver instanceof fHTTP11Driver)
						{
							// should always be as we can only have created the input stream with the same configuration
							if (((fHTTP11Driver) myDriver).isReadable())
							{
								// this will cut the connection out if there is data available
								myDriver.setTimeout(20000);
								((fHTTP11Driver) myDriver).completedRequest();
							}
							else
							{
								myDriver.close();
							}
						}
						else
							myDriver.close();

					}
				}
				catch (Exception e)
				{
					// If completing or closing fails, a plain close is tried and any further error
					// is ignored.
					try
					{
						myDriver.close();
					}
					catch (Exception ex)
					{
					}
				}

				if (completed)
				{
					// Timing starts when the task is built in processRequest, so the figure also
					// covers time spent queued in the thread pool. The result replaces myStartTime
					// with a duration; for 37 ms the access line ends with "<37>\"".
					myStartTime = System.currentTimeMillis() - myStartTime;
					// This is only reporting the time taken to the end of the plugin handle request not the full request time
					accessLog.append("<").append(myStartTime).append(">\"");
					logAccessPluginMessage(accessLog.toString());
				}
			}
		}
	}

	private String locatePlugin(String aRequest)
	{
		// We search the mount points by length
		Enumeration<String> keys = myPlugins.keys();
		// This is a longest-prefix match. With mounts "/" and "/api/", "/api/x" picks "/api/" and
		// "/apix" picks "/". A request of "/api" matches only "/", because mount keys end with
		// '/'.
		int longest = 0;
		String longestKey = null;
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			if (aRequest.startsWith(key))
			{
				if (longest < key.length())
				{
					longest = key.length();
					longestKey = key;
				}
			}
		}
		return longestKey;
	}

	public void destroy()
	{
		if (myPlugins.size() == 0) return;

		Enumeration plugins = myPlugins.elements();

		while (plugins.hasMoreElements())
		{
			nPlugin current = (nPlugin) plugins.nextElement();
			logPluginMessage("Plugin " + current.getName() + " being destroyed");
			// Each destroy is guarded on its own so one failing plugin does not stop the rest. The
			// plugins stay in the map afterwards.
			try
			{
				current.destroy();
			}
			catch (Throwable e)
			{
				logPluginException(e);
			}
		}
	}


	public static ClassLoader getClassLoader()
	{
		// This needs dynamic loading, since myLoader is only set when it is supported.
		return myLoader.getActualClassLoader();
	}
	

	/**
	 * Removes the plugin mounted at the given mount point
	 * @param aMount the mount point whose plugin to remove
	 */
	public void removePlugin(String aMount)
	{
		if (myPlugins.containsKey(aMount))
		{
			myPlugins.remove(aMount);
		}
	}

	public static void logPluginMessage(String aMessage)
	{

		// The log methods catch and drop every exception, so logging never interrupts request
		// handling.
		try
		{
			if (myLogLogger.isLogging())
			{
				myLogLogger.write("[" + new Date() + "] " + aMessage + "\n");
				myLogLogger.flush();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void logAccessPluginMessage(String aMessage)
	{

		try
		{
			if (myAccessLogger.isLogging())
			{
				myAccessLogger.write(aMessage + "\n");
				myAccessLogger.flush();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void logPluginException(String aMessage)
	{
		try
		{
			if (myErrorLogger.isLogging())
			{
				if (consolidateAccessErrorLogs)
				{
					logAccessPluginMessage(aMessage);
				}
				else
				{
					Date ld = new Date();
					myErrorLogger.write("[" + ld.toString() + "] " + aMessage + "\n");
					myErrorLogger.flush();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void logPluginException(Throwable e)
	{
		try
		{
			// In consolidated mode exceptions go to the access log, because no error logger was
			// created.
			if (consolidateAccessErrorLogs)
			{
				if (myAccessLogger.isLogging())
				{
					myAccessLogger.write("Plugin exception\n");
					myAccessLogger.write(e.getMessage() + "\n");
					PrintWriter pw = new PrintWriter(myAccessLogger);
					e.printStackTrace(pw);
					pw.flush();
					pw.close();
					myAccessLogger.flush();
				}
			}
			else
			{
				if (myErrorLogger.isLogging())
				{
					Date ld = new Date();
					myErrorLogger.write("[" + ld.toString() + "] " + "Plugin exception\n");
					myErrorLogger.write(e.getMessage() + "\n");
					PrintWriter pw = new PrintWriter(myErrorLogger);
					e.printStackTrace(pw);
					pw.flush();
					pw.close();
					myErrorLogger.flush();
				}
			}
		}
		catch (Throwable ee)
		{
		}
	}
	
	/**
	 * Forwards log reports to a log interception plugin
	 */
	public static final class LogInterceptorProxy implements fLogListener
	{
		/**
		 * This adapts fLogger listener calls to the interception plugin, passing severity and
		 * message through unchanged.
		 */
		private final nLogInterception physical;
		
		public LogInterceptorProxy(final nLogInterception aPhysicalLog)
		{
			physical = aPhysicalLog;
		}
		
		public void report(String aMessage)
		{
			physical.report(aMessage);
		}
		public void report(int aSeverity, String aMessage)
		{
			physical.report(aSeverity,aMessage);
		}
	}
}
