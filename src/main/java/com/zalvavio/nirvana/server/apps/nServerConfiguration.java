package com.zalvavio.nirvana.server.apps;

import com.zalvavio.nirvana.server.api.nConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.util.StringTokenizer;

/**
 * Application to configure any server that is a member of a realm.
 * The usage of this command is given below:
 * 
 * java com.zalvavio.nirvana.server.apps.nServerConfiguration <Config URL> <Base Directory of Realm Config> <Comma separated section list:cfg,stores,ifaces,all> [overwrite=true|false]
 *
 */
public class nServerConfiguration
{
	/**
	 * The entry point for the application
	 * @param args the application arguments
	 */
	public static void main(String[] args)
	{
		// With no arguments, print usage and exit with status 1 before any configuration is
		// attempted.
		if(args.length<1)
		{
			System.out.println("Usage : - ");
			System.out.println("  java  com.zalvavio.nirvana.server.apps.nServerConfiguration <Config URL> [Base Directory path] [all] [overwrite]");
			System.exit(1);
		}

		try
		{
			String aUrl = args[0];
			String aBaseDir =null;
                        
			boolean aAll=false;
			boolean aCfg=false;
			boolean aStores=false;
			boolean aIfaces=false;
			boolean aOverWriteSettings=false;
			// The base directory is optional. Without it aBaseDir stays null and is passed through
			// as is.
			if(args.length>=2){aBaseDir = args[1];}
			if(args.length>=3)
			{
				// Only "all" ignores case. The comma-list tokens must be exactly cfg, stores or
				// ifaces; unknown tokens are ignored, and "all" inside a list such as "cfg,all" is
				// not recognised.
				if(args[2].equalsIgnoreCase("All"))
				{
					aAll=true;
				}else
				{
					StringTokenizer st = new StringTokenizer(args[2],",");
					
					while(st.hasMoreTokens())
					{
						String tok = st.nextToken();
						if(tok.equals("cfg")){aCfg=true;}
						if(tok.equals("stores")){aStores=true;}
						if(tok.equals("ifaces")){aIfaces=true;}
					}
				}
			}
			if(args.length>=4)
			{
				// Only "true", in any case, enables overwrite. Any other value leaves it false.
				if(args[3].equalsIgnoreCase("true"))
					aOverWriteSettings=true;
			}
			//Check we have some realm specific settings already loaded and should not overwrite them
			if(!aOverWriteSettings)
			{
				File aRealmSpecific = new File(aBaseDir+"/RealmSpecific");
				if(aRealmSpecific.exists() && aRealmSpecific.isDirectory())
				{
					// Only files ending in ".nst" block the run. When one is present the tool
					// exits with status 0, so an abort is not reported as a failure.
					if(aRealmSpecific.listFiles(new RealmFileFilter()).length>0)
					{
						System.out.println("RealmSpecific Directory already exists and overwrite is set to false. Aborting configuration step");
						System.exit(0);
					}
				}
			}
			
			nConfiguration cfg = new nConfiguration(aUrl, aBaseDir);
			System.out.println("Configuring realm "+cfg.getName());
			if(aAll)
			{
				cfg.preRealmConfiguration();
				cfg.configureAll();
				cfg.postRealmConfiguration();
				System.out.println("Configured entire realm");
			}
			else
			{
				// The pre and post steps run even when the list selected no section, so an empty
				// or unrecognised list still runs them.
				cfg.preRealmConfiguration();
				if(aCfg)
				{
					cfg.configureConfigEntries();
					System.out.println("Configured Config Entries");
				}
				if(aStores)
				{
					System.out.println("Configured "+cfg.configureStores()+" Stores");
				}
				if(aIfaces)
				{
					System.out.println("Configured "+cfg.configureInterfaces()+" Interfaces");
				}
				System.out.println("Configured realm parameters");
				cfg.postRealmConfiguration();
				System.out.println("Realm configuration completed");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure exits with status 1. Success falls through to exit with status 0.
			System.exit(1);
		}
		System.exit(0);
	}

	private static class RealmFileFilter implements FileFilter
	{
		@Override
		public boolean accept(File pathname)
		{
			// The match is case-sensitive and also accepts directories whose name ends in ".nst".
			return pathname.getName().endsWith(".nst");
		}
	}
}
