package com.zalvavio.nirvana.server.api;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.initialisation.nBaseTask;
import com.zalvavio.nirvana.server.initialisation.nEnvironmentTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This API is used to run an embeddable instance of the 
 * Nirvana Enterprise messaging server.
 */
public class NirvanaServer 
{
	private static  final Object MY_MUTEX = new Object();
	private Server nirvanaServer;
	private static boolean isInitialised = false;

/**
 * This creates a new server (note this can only be called once)
 * @param dataDirectory the directory in which to place the server data store
 * @param realmName the name of the realm of this server
 * @param logLevel
 * 					<ul>
 * 					<li>2=error only</li>
 *               	<li>3=error + warning</li>
 *               	<li>4=error + warning + information</li>
 *               	<li>5=error + warning + information + debug</li>
 *                  </ul>
 * @param defaultAdapter the adapter you wish to use to receive connections from. 
 * E.g. nsp://localhost with a port of 0 defaults to a free port. nsp://localhost:9001/
 */
	public NirvanaServer(String dataDirectory, String realmName,
			int logLevel, String defaultAdapter)
	{
		// The check and the set share one lock so that two threads constructing at once cannot
		// both pass. The flag is static, so it covers every instance in the JVM, and only shutdown
		// clears it.
		synchronized (MY_MUTEX)
		{
			if (isInitialised)
			{
				throw new RuntimeException(
						"Server already initialised cannot try again"); //$NON-NLS-1$
			}
			isInitialised = true;
		}
		// Everything this server writes lives under a "nirvana" subdirectory of the given data
		// directory.
		File myDirectory = new File(new File(dataDirectory),"nirvana"); //$NON-NLS-1$
		setupProperties(myDirectory.getAbsolutePath(), realmName, logLevel, defaultAdapter);
		
		// A lock file left at data/RealmServer.lck is removed before start. If the delete fails,
		// only an error is logged and construction goes on.
		File myLockFile = new File(myDirectory.getAbsolutePath() +  File.separator+ "data" + File.separator+ "RealmServer.lck");				 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (myLockFile.exists())
		{
			if (!myLockFile.delete())
			{
				fLogger.println(fLogger.sWarning, "Unable to remove lock file, the server will have a delayed start"); //$NON-NLS-1$
			}
		}
		// The constructor only prepares settings and files. The Server itself is not created until
		// start().
		SetupSecurityFile(myDirectory.getAbsolutePath());
		SetupPlugin(myDirectory.getAbsolutePath());
	}

/**
 * Shuts down the server and all of its sessions.
 */	
	public void shutdown()
	{
 		  // start() must have been called first, because nirvanaServer is null until then.
 		  try
 		  {
 			  nirvanaServer.shutdown();
 		  }
 		  finally
 		  {
		  synchronized (MY_MUTEX)
			{
				// Clearing the flag lets a new NirvanaServer be constructed in this JVM.
				isInitialised = false;
			}
 		  }
	}
	
/** 
 * Start the server.
 */
	public void start()
	{
		Server.setEmbedded();
		  nirvanaServer = new Server(false);
	} 
	
/**
 * Enable the server threads to be spin bound. This is only used to 
 * reduce latency on dedicated machines. Enabling this will prevent the
 * server from giving time back to the OS whenever it runs out of work items 
 */
	public void enableCoreSpin() {fEnvironment.setCoreSpin(true) ;}

/**
 * Set the core count that the server should try and bind to. The Java threading 
 * model will try to put a thread on the same core for its lifetime. This adds
 * an affinity to the processors that the server should try and bind things to.
 * This value represents the size of that affinity pool.
 *  
 * This is only used for dedicated machines 
 */	
	public void setCoreCount(int coreCount) {fEnvironment.setCoreCount(coreCount) ;}
	
	private static void setupProperties(String dataDirectory, String realmName,
			int logLevel, String defaultAdapter)
	{
		fEnvironment.setDataDir(dataDirectory);
		nEnvironmentTask.setRealmName(realmName);

		fLogger.setLogLevel(logLevel);

		nBaseTask.setsDefaultAdapter(defaultAdapter);
	}

	private void SetupPlugin(String dataDirectory)
	{
		File plugin = new File(dataDirectory+File.separator+"plugins"+File.separator+"plugin.cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		// An existing plugin.cfg is left untouched. Only a missing one is written, with the single
		// nFilePlugin entry.
		if (!plugin.exists())
		{
			if (!plugin.getParentFile().exists())
			{
				if (!plugin.getParentFile().mkdirs())
				{
					fLogger.println(fLogger.sWarning, "Unable to create Plugin directories"); //$NON-NLS-1$
				}
			}
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(plugin);
				fos.write(fStringByteConverter.convert("nirvana.plugin.0=com.zalvavio.nirvana.server.plugins.nFilePlugin")); //$NON-NLS-1$
				fos.flush();
			} catch (IOException e)
			{
				fLogger.println(fLogger.sWarning, "Unable to write plugin configuration"); //$NON-NLS-1$
			} finally
			{
				try
				{
					if (fos != null)
					{
						fos.close();
					}
				} catch (IOException e)
				{
				}
			}
		}
	}

	private void SetupSecurityFile(String dataDirectory)
	{
		File securityFile = new File(dataDirectory+File.separator+"SecurityFile.txt"); //$NON-NLS-1$
		// An existing security file is kept as it is and its location is passed to fEnvironment.
		// A newly created file's location is passed only when the write of "*@*" succeeds.
		if (!securityFile.exists())
		{
			File file = securityFile.getParentFile();
			if (!file.exists())
			{
				if (!file.mkdirs())
				{
					fLogger.println(fLogger.sWarning, "Unable to create security file folders"); //$NON-NLS-1$
				}
			}
			try
			{
				if (!securityFile.createNewFile())
				{
					fLogger.println(fLogger.sWarning, "Unable to create security file"); //$NON-NLS-1$
				}
			} catch (IOException e)
			{
			}
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(securityFile);
				fos.write(fStringByteConverter.convert("*@*\n")); //$NON-NLS-1$
				fos.flush();
				fEnvironment.setSecurityFileLocation(securityFile
						.getAbsolutePath());
			} catch (IOException e)
			{
				e.printStackTrace();
			} finally
			{
				try
				{
					if (fos != null)
					{
						fos.close();
					}
				} catch (IOException e)
				{
				}
			}
		}
		else
		{
			fEnvironment.setSecurityFileLocation(securityFile.getAbsolutePath());
		}
	}
}
