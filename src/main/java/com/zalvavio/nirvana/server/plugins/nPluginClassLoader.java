package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.system.fClassLoader;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.File;

/**
 * This class will manage the plugin class loading
 * For 1.2+ JVM's this will allow the dynamic refresh of plugins.
 * For 1.1 JVM's plugins will be statically loaded.
 */
public class nPluginClassLoader
{
	/**
	 * The classloader currently used for all plugins
	 */
	public static fClassLoader pluginClassLoader;
	
	/**
	 * The root directory to use
	 */
	public static String myPluginRoot;
	
	/**
	 * The location to load plugins from
	 */
	public static String myExtensionDirectory;
	
	/**
	 * Runs once when the class loads, setting all three static fields before any caller can read
	 * them.
	 */
	static
	{
		initClassLoader();
	}
		
	/**
	 * Obtains the plugin classloader currently in use
	 * 
	 * @return the classloader for all dynamically loaded plugins, or null if
	 *         the JVM does not support dynamic class loading.
	 */
	public static ClassLoader getActualClassLoader()
	{
		// Null when the Java version was treated as legacy.
		if (pluginClassLoader != null)
		{
			return pluginClassLoader.getActualClassLoader();
		}
		return null;
	}
			
	/**
	 * This method sets the class loader
	 */
	private static void initClassLoader()
	{
		String javaVersion = fSystemConfiguration.getProperty("java.version");
		// Versions starting with 1.1 or 3.1 get no class loader; their plugins must already be on
		// the classpath.
		boolean isLegacyVM =	(javaVersion.startsWith("1.1") || javaVersion.startsWith("3.1")); 
		
		fClassLoader cl = null;
		boolean isJavaPartition = false;	
		myExtensionDirectory = fEnvironment.getServerDir();
		boolean found = false;
		// With no server directory, plugins sit beside the data directory, so /a/b/data gives
		// /a/b/plugins.
		if (myExtensionDirectory == null)
		{
			myExtensionDirectory = fEnvironment.getDataDir();
			File tmp = new File(myExtensionDirectory);
			String cd = tmp.getParent();
			if (cd != null) tmp = new File(cd);
			found = false;
			if (!found) myExtensionDirectory = tmp.getAbsolutePath() + File.separator + "plugins";
			myPluginRoot = myExtensionDirectory;
		}
		else
		{
			// A plain substring test: a server directory not found inside the data directory path
			// also makes sure the data directory exists.
			int id = fEnvironment.getDataDir().indexOf(myExtensionDirectory);
			if (id == -1) isJavaPartition = true;
			if (isJavaPartition)
			{
				myExtensionDirectory = myExtensionDirectory + File.separator + "plugins";
				myPluginRoot = myExtensionDirectory;
				
				// Make sure data dir exists
				File data = new File(fEnvironment.getDataDir());
				if (!fFile.exists(data))
				data.mkdirs();
			}
			else
			{
				myExtensionDirectory = myExtensionDirectory + File.separator + "plugins";
				myPluginRoot = myExtensionDirectory;
			}
		}
		// Plugin classes load from the ext folder inside the plugin root, for example
		// /a/b/plugins/ext.
		myExtensionDirectory = myExtensionDirectory + File.separator + "ext";
				
		// Both directories are created if missing; a failed mkdirs is not checked.
		File t = new File(myPluginRoot);
		if (!fFile.exists(t)) t.mkdirs();
		File f = new File(myExtensionDirectory);
		if (!fFile.exists(f)) f.mkdirs();
		
		if (!isLegacyVM)
		{
			File libDir = findLibDir(new File(f.getAbsolutePath()));
			String[] paths;
			if (libDir != null)
			{
				// When a lib directory is found it is searched before the ext directory.
				paths = new String[]{libDir.getAbsolutePath(), myExtensionDirectory};
			}
			else
			{
				paths = new String[]{myExtensionDirectory};
			}
			cl = new fClassLoader(paths, new String[]{"nServer.jar", "nClient.jar", "nJMS.jar", "nP2P.jar", "nAdminAPI.jar", "nEnterpriseManager.jar", "nDirect.jar", "nJ2EE.jar", "nClient_MIDP.jar", "nAdminXMLAPI.jar"});
		}
		else
		{
			System.err.println("The JDK version does not support dynamic class loading. All plugin class must appear in the classpath prior to the server starting");
		}
		pluginClassLoader = cl;
	}
	
	
	/**
	 * Look for lib directory from current dir.
	 * @param currDir the current dir
	 * @return lib directory as File or null if not found
	 */
	private static File findLibDir(File currDir)
	{
		// Worked example: /a/b/c/d/plugins/ext climbs four levels to /a/b and tries /a/b/lib. With
		// CloudyRealm set it climbs three more. Running out of parents gives null.
		File newDir = new File(currDir.getAbsolutePath());
		//Go up four levels
		for (int i = 0; i < 4; i++)
		{
			if (null == (newDir = newDir.getParentFile()))
				return null;
		}
		
		if(isCloudyRealm())
		{
			//Go up three more levels
			for (int i = 0; i < 3; i++)
			{
				if (null == (newDir = newDir.getParentFile()))
					return null;
			}
		}
		
		System.err.println("Looking for lib directory in " + newDir.toString());
		// We are now in the correct directory
		File libDirectory = new File(newDir.getAbsolutePath() + File.separator + "lib");
		return isValidLibDirectory(libDirectory) ? libDirectory : null;
	}

	private static boolean isCloudyRealm()
	{
		// Only a case-insensitive "true" counts; an absent property means false.
		String s = fSystemConfiguration.getProperty("CloudyRealm");
		if(s != null && s.equalsIgnoreCase("true"))
		{
			//Handle Cloudy Realm
			return true;
		}
		return false;
	}
	
	
	/**
	 * @param f the candidate lib directory
	 * @return true if it exists, is a directory and is readable
	 */
	private static boolean isValidLibDirectory(File f)
	{
		return f.exists() && f.isDirectory() && f.canRead();
	}	
}
