package com.zalvavio.nirvana.server.api;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionFactory;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.api.support.nConnectionFactory;
import com.zalvavio.nirvana.server.api.support.nMissingStoreHandler;
import com.zalvavio.nirvana.server.api.support.nServerRedirectControl;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.handler.nUserEventHandler;

import java.io.File;

/**
 * The Nirvana embedded messaging server
 * <p>This will construct and initialise the server.
 * The server data will be stored in the data directory provided.
 *<p>
 * By default the server will create a base path my-channels/REALMNAME
 * and use this as the storage location.
 * The default realm name is "Nirvana" and the default trace level is 0
 * If you need to change these call any of the constructors.
 */
public class nServerManager
{
	private Server myServer;
	private String myName;
	private String myDataDirectory;
	private int myLogLevel = 0;
	private String myAdapter;
	private fApplicationControl  myControl = null;
	private fConnectionFactory myOriginal = null;

	public nServerManager()
	{
		this("Nirvana", null);//$NON-NLS-1$
	}

	public nServerManager(String aName)
	{
		this(aName, null);
	}

	public nServerManager(String aName, String aDataDirectory)
	{
		super();
		myName = aName;

		// myName must be set before determinePath runs, because it names the storage subdirectory.
		if (aDataDirectory == null) myDataDirectory = determinePath();
		else myDataDirectory = aDataDirectory;
	}

	/**
	 * Unlike the two-argument constructor, this one has no fallback to determinePath.
	 * aDataDirectory must be non-null, or System.setProperty throws when the server starts.
	 */
	public nServerManager(String aName, String aDataDirectory, int aLogLevel)
	{
		super();
		myDataDirectory = aDataDirectory;
		myName = aName;
		myLogLevel = aLogLevel;
	}

	/**
	 * Assign a handler to be notified when a requested channel is not found.
	 * @param aControl
	 */
	public void setChannelNotFoundHandler(nMissingStoreHandler aControl)
	{
		nUserEventHandler.setMissingHandler(aControl);
	}

	/**
	 * Assign a handler to allow client redirection whenever a connect is called
	 * @param aControl
	 */
	public void setServerRedirectHandler(nServerRedirectControl aControl)
	{
		cUserRequestManager.setRedirectionControl(aControl);
	}
	
	
	public void setLogLevel(int aLogLevel)
	{
		myLogLevel = aLogLevel;
	}
	
	public int getLogLevel()
	{
		return myLogLevel;
	}
	
	public String getAdapter()
	{
		return myAdapter;
	}
	
	public void setAdapter(String anAdapter)
	{
		myAdapter = anAdapter;
	}

	public void waitForExit()
	{
		myServer.waitForExit();
	}
	
	/**
	 * Start an embedded server, the configuration of this server will be set using the
	 * fields specified in this class. 
	 */
	public void start()
	{

		// The previous global factory is saved so stop() can restore it. Calling start twice
		// without stop would overwrite the saved factory with an nConnectionFactory.
		myOriginal = fConnection.myConnectionFactory;
		fConnection.myConnectionFactory = new nConnectionFactory();
		setupProperties();

		Server.setEmbedded();
		myServer = new Server(false, myControl);
	} 
	
	/**
	 * Start a server, the configuration of this server will be set using the
	 * fields specified in this class.
	 * 
	 * @param doUseNative whether the server is set to run in embedded mode
	 */
	public void start(Boolean doUseNative)
	{

		myOriginal = fConnection.myConnectionFactory;
		fConnection.myConnectionFactory = new nConnectionFactory();
		setupProperties();

		// doUseNative is a Boolean, so passing null throws NullPointerException on unboxing.
		if (doUseNative)
		{
			Server.setEmbedded();
		}
		
		myServer = new Server(false, myControl);
	} 

	/**
	 * Stop the server and restore the connection factory that was in use before it was started.
	 */
	public void stop()
	{
		// The factory is restored before the server is stopped.
		fConnection.myConnectionFactory = myOriginal;
		myServer.stopServer();
	}

	private void setupProperties()
	{
		System.setProperty("DATADIR", myDataDirectory); //$NON-NLS-1$
		
		System.setProperty("REALM", myName); //$NON-NLS-1$

		// The level is stored as a decimal string, for example 4 becomes "4".
		System.setProperty("LOGLEVEL", ""+myLogLevel); //$NON-NLS-1$
		
		if (System.getProperty("ADAPTER_0") == null) //$NON-NLS-1$
		{
			if (myAdapter == null)
			{
				System.setProperty("ADAPTER_0", "loop://0.0.0.0:0/"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				System.setProperty("ADAPTER_0", myAdapter); //$NON-NLS-1$
			}
		}
		
		// An existing MaxMemory is kept. Otherwise it is set to the JVM maximum heap in bytes, and
		// any failure is ignored.
		if (System.getProperty("MaxMemory") == null) //$NON-NLS-1$
		{
			try
			{
				System.setProperty("MaxMemory", ""+Runtime.getRuntime().maxMemory()); //$NON-NLS-1$
			}
			catch(Throwable t){}
		}
	}
	
	private String determinePath()
	{
		String currentPath = new File(".").getAbsolutePath(); //$NON-NLS-1$
		// The absolute path of "." ends in "."; dropping it leaves the trailing separator. For
		// example "/home/app/." becomes "/home/app/", which gives
		// "/home/app/my-channels/Nirvana/".
		String path = currentPath.substring(0, currentPath.length() - 1);
		if (path.length() < 1) path = ""; //$NON-NLS-1$		
		String myDir = path+"my-channels" + File.separatorChar + myName + File.separatorChar; //$NON-NLS-1$
		// The mkdirs result is not checked, so an existing directory is simply reused.
		new File(myDir).mkdirs();
		return myDir;
	}

	/**
	 * Set the application control that is passed to the server when it is started
	 * @param aControl
	 */
	public void setControl(fApplicationControl aControl)
	{
		myControl  = aControl;
	}
}
