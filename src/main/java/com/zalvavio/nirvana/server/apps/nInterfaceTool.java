package com.zalvavio.nirvana.server.apps;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * nInterfaceTool is command line utility which allows you to change realm interfaces
 * settings.  It is designed so the realm administrator has a means to change to change
 * an interface's port or bind address.  The utility allows the administrator to update
 * a realm's adapters.nst file used at realm startup to configure the realm's interfaces.
 * The tool is to be used with the Realm Server offline.  The tool checks the presence of
 * the realm's lock file, if a lock file exists the utility refuses to run.
 * The parameters are;
 *
 *   -print              (Prints out the current settings for the interfaces defined in the adapterfile for this realm
 *   -if=<interface>     (Specifies the name of the driver interface whose values are to be changed.)
 *   -port=<port no>     (Specifies the new port to set on the driver.)
 *   -adapter=<adapter>  (Specified the new IP address on which the driver will accept connections)
 *   -help               (Prints the usage message))
 *
 */
public class nInterfaceTool 
{
/**
 * Holds the nDriverStatus entries loaded from the adapter file. Every write iterates this list.
 */
private static SortedVector myDriverConfig;
	private static File myFile;
	/**
	 * This is written as the first int of every stored file. It must stay negative so the loader
	 * can tell it apart from the older layout, whose first int is a non-negative count.
	 */
	private static final int sVersion = -5;


	static {
		myDriverConfig = new SortedVector();
	}
	
	
	/**
	 * Main method
	 * @param argz command line options
	 * @throws Exception
	 */
	public static void main(String[] argz) throws Exception {

		Hashtable progOptions;

		progOptions=ParseCommandLineOptions(argz);
		// No arguments at all print usage and exit with 1. -help exits with 0, and both are
		// checked before any file access.
		if(progOptions.size() == 0)
		{
			Usage();
			System.exit(1);
		}
		if(progOptions.containsKey("-help"))
		{
			Usage();
			System.exit(0);
		}
		
		myFile = new File(fEnvironment.getDataDir() + "/RealmSpecific" + File.separator + "adapters.nst");

		if (myFile.exists()) {
			// The lock file marks a running or uncleanly stopped realm. Exit code 2 stops the tool
			// before it reads or rewrites the adapter file.
			File clientLock = new File(fEnvironment.getDataDir() + File.separator + "RealmServer.lck");
			if (clientLock.exists()) {
				System.out
						.println("Lock file detected: " + clientLock.getAbsolutePath());
				System.out
						.println("This means that either the realm is running or it was uncleanly shutdown.");
				System.out
						.println("If this is a result of an unclean shutdown, please remove the lock file and run the tool again.");
				System.out
						.println("Otherwise please shutdown the realm and run the tool again");
				System.exit(2);
            }
			int connectableDrivers = 0;
			System.out.println("Loading file " + myFile.getAbsolutePath());
			FileInputStream myFIS = fFile.openFileInputStream(myFile);
			fEventInputStream myFEIS = new fEventInputStream(myFIS);
	
			// A negative first int marks the current layout, where the version comes first and
			// then the entry count. A non-negative first int is itself the entry count of the
			// older layout, read with version 0. For example, -5 then 3 means version -5 with
			// three entries, while a leading 3 means three older-format entries.
			int descVersion = myFEIS.readInt();
			int count = 0;
			int version = 0;
			if(descVersion < 0){
				count = myFEIS.readInt();
				version = descVersion;
			}else{
				count = descVersion;
				fLogger.println(fLogger.sAudit, "Startup: Detected older version of adapter file, converting to new format");
			}
			for(int i = 0; i < count; i++) {
				fDriverConfig driver = fStreamHelper.read(myFEIS, version);
				// An entry that cannot be wrapped in an nDriverStatus is left out of the list, so
				// any later rewrite of the file omits it.
				try
				{
					nDriverStatus driverstat = new nDriverStatus(driver);
					myDriverConfig.add(driverstat);
					if (driverstat.getConfig().isAllowClientConnections())
						connectableDrivers++;
				}
				catch (Exception e)
				{
					
					// continue
				}
			}
			myFEIS.close();
			myFIS.close();
			// Any file not at sVersion, including the older layout, is rewritten in the current
			// layout before options are applied, so even -print converts the file.
			if(version != sVersion){
				store();
				fLogger.println(fLogger.sAudit, "Startup: Completed conversion of adapter file format to current  version ");					
			}

			
			// -print takes precedence over -if, so only one of them runs.
			if(progOptions.containsKey("-print"))
			{
				for (int i = 0; i < myDriverConfig.size(); i++)
				{
					nDriverStatus ds= (nDriverStatus) myDriverConfig.elementAt(i);
					System.out.println("----------------------------------------------------");
					System.out.println("Interface Name: " + ds.getConfig().getName());
					System.out.println("Interface Adapter: " + ds.getConfig().getAdapter());
					System.out.println("Interface Port: " + ds.getConfig().getPort());
					System.out.println("Interface Protocol: " + ds.getConfig().getProtocol());
				}
				
				
			}
			else if(progOptions.containsKey("-if"))
			{
				String interface_name;
				interface_name = (String) progOptions.get("-if");
				
				if(interface_name.equals(""))
				{
					System.out.println("Incorrect -if option.\n");
					Usage();
					System.exit(1);
				}
				else
				{
					// Only the first interface whose name matches is changed, since both branches
					// below leave the loop. If no name matches, nothing is printed and the tool
					// ends normally.
					for (int i = 0; i < myDriverConfig.size(); i++)
					{
						nDriverStatus ds= (nDriverStatus) myDriverConfig.elementAt(i);
						if (ds.getConfig().getName().equals(interface_name))
						{
							//Print out current settings and apply changes if requested.
							System.out.println("-----Current Settings for Interface " + interface_name + " ----------");
							System.out.println("Interface Name: " + ds.getConfig().getName());
							System.out.println("Interface Adapter: " + ds.getConfig().getAdapter());
							System.out.println("Interface Port: " + ds.getConfig().getPort());
							System.out.println("Interface Protocol: " + ds.getConfig().getProtocol());
							
							//check for a custom port number
							if(!progOptions.containsKey("-port"))
							{
								System.out.println("No port changes requested");
							}
							else
							{
								String new_port=(String) progOptions.get("-port");
								
								// The port must be 1 to 65535. The check runs before anything is
								// written, so a rejected port leaves the file as loaded.
								if(new_port==null || new_port.length()==0 || !isValidPort(new_port))
								{
									System.out.println("Incorrect -port option.\n");
									Usage();
									System.exit(3);
								}
								else
								{
									//make a backup of this file just incase.  This file should be stored somewhere safe rather than
									//being alongside the new adapter file.
									FileOutputStream backUpfos = fFile.openFileOutputStream(new File(myFile.getAbsolutePath() + "_BACKUP_BEFORE_PORT_CHANGE_" + System.currentTimeMillis()));
									fEventOutputStream backUpfeos = new fEventOutputStream(backUpfos);
	
									// The backup uses the same layout as the live file. Its name
									// carries the current time in milliseconds, so repeated runs
									// do not overwrite earlier backups.
									backUpfeos.writeInt(sVersion);
									backUpfeos.writeInt(myDriverConfig.size());
									for(int j = 0; j < myDriverConfig.size(); j++) {
										fStreamHelper.write(((nDriverStatus) myDriverConfig.elementAt(j)).getConfig(), backUpfeos);
									}
									backUpfeos.flush();
									backUpfeos.close();
									backUpfos.close();  
									
									// The port is changed in memory only after the backup is
									// written, so the backup keeps the old value.
									ds.getConfig().setPort(Integer.parseInt(new_port));
									
									//and now write the new file
									if(fFile.exists(myFile)) { myFile.delete();}
									// The live file is rebuilt in full from the in-memory list,
									// not patched in place.
									FileOutputStream fos = fFile.openFileOutputStream(myFile);
									fEventOutputStream feos = new fEventOutputStream(fos);
					
									feos.writeInt(sVersion);
									feos.writeInt(myDriverConfig.size());
									for(int k = 0; k < myDriverConfig.size(); k++) {
										fStreamHelper.write(((nDriverStatus) myDriverConfig.elementAt(k)).getConfig(), feos);
									}
									feos.flush();
									feos.close();
									fos.close();  
									
									System.out.println("Applied Port Changes.");
								}
								
							}
							//Now check for a custom adapter setting
							if(!progOptions.containsKey("-adapter"))
							{	
								System.out.println("No adapter changes requested");
								break;
							}
							else
							{
								String new_adapter;
								
								
								new_adapter = (String) progOptions.get("-adapter");
								
								// Any non-empty value is accepted as the adapter.
								if(new_adapter==null || new_adapter.length()==0)
								{
									System.out.println("Incorrect -adapter option.\n");
									Usage();
									System.exit(3);
								}
								else
								{
									FileOutputStream backUpfos = fFile.openFileOutputStream(new File(myFile.getAbsolutePath() + "_BACKUP_BEFORE_ADAPTER_CHANGE_" + System.currentTimeMillis()));
									fEventOutputStream backUpfeos = new fEventOutputStream(backUpfos);
	
									// When both -port and -adapter are given, this backup already
									// holds the new port, because the port change was applied to
									// the list first.
									backUpfeos.writeInt(sVersion);
									backUpfeos.writeInt(myDriverConfig.size());
									for(int j = 0; j < myDriverConfig.size(); j++) {
										fStreamHelper.write(((nDriverStatus) myDriverConfig.elementAt(j)).getConfig(), backUpfeos);
									}
									backUpfeos.flush();
									backUpfeos.close();
									backUpfos.close();  
									
									ds.getConfig().setAdapter(new_adapter);
									//and now write the new file
									if(fFile.exists(myFile)) { myFile.delete();}
									FileOutputStream fos = fFile.openFileOutputStream(myFile);
									fEventOutputStream feos = new fEventOutputStream(fos);
					
									feos.writeInt(sVersion);
									feos.writeInt(myDriverConfig.size());
									for(int k = 0; k < myDriverConfig.size(); k++) {
										fStreamHelper.write(((nDriverStatus) myDriverConfig.elementAt(k)).getConfig(), feos);
									}
									feos.flush();
									feos.close();
									fos.close();  
									
									System.out.println("\nApplied Adapter Changes.");
								}
								break;
								
								
							}//adapter changes check
							
						}//if interface name match found block
						
					}//loop through list of defined inferaces for this realm
					
				}//if an interface name was actually specified block
				
				
			}//if -if option was used
			
			
		} else {
			System.out.println("File " + myFile.getAbsolutePath() + " does not exist.");
			Usage();
			System.exit(1);
		}
		return;
	}

	/**
	 * This writes sVersion, the entry count, then each entry's config, which is the same layout
	 * main uses for backups and rewrites.
	 */
	private static void store() throws IOException {
		if(fFile.exists(myFile)) { myFile.delete();}
		FileOutputStream fos = fFile.openFileOutputStream(myFile);
		fEventOutputStream feos = new fEventOutputStream(fos);

		feos.writeInt(sVersion);
		feos.writeInt(myDriverConfig.size());
		for(int i = 0; i < myDriverConfig.size(); i++) {
			fStreamHelper.write(((nDriverStatus) myDriverConfig.elementAt(i)).getConfig(), feos);
		}
		feos.flush();
		feos.close();
		fos.close();  
	}

	static boolean isValidPort(String port) {
		try {
			int p = Integer.parseInt(port);
			return p > 0 && p <= 65535;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Parse the command line options
	 * @param argz the options
	 * @return key/value options 
	 */
	private static Hashtable ParseCommandLineOptions(String[] argz)
	{
		// define options
		String delimiter="=";
		Hashtable Options=new Hashtable();


		// Each argument is split on "=". The key is the text before the first "=", and the value
		// is the text up to the next "=", so "-if=nsp0" gives key "-if" and value "nsp0". A bare
		// flag like "-print", or "-port=" with nothing after it, maps to an empty string. A
		// repeated key keeps its last value.
		for (int i =0; i<argz.length;i++) {
			String[] options;
			options=argz[i].split(delimiter);
		
			if(options.length==1) {
				Options.put(options[0],"");
			} else {
				Options.put(options[0],options[1]);
			}
		}
		
		return Options;
	}

	/**
	 * Prints out the command line usage
	 */
	private static void Usage()
	{
		System.out.println("\n-------------------------------------------------------------------------------------------------------------------------------------------");
		System.out.println("java -DDATADIR=<realm data dir> com.zalvavio.nirvana.server.apps.nInterfaceTool <options>");
		System.out.println("Option -help produces this usage message.");
		System.out.println("Option -print displays current settings for all interfaces");
		System.out.println("Option -if=<interface name> specifies which interface you are changing (e.g. nsp0, nhp0 etc).");
		System.out.println("Option -adapter=<new adapter> specifies the new adapter value for the specified interface in the form x.x.x.x");
		System.out.println("Option -port=<new port> specifies the new port value for the specified interface. Port must be a number from 1 to 65535");
		System.out.println("-------------------------------------------------------------------------------------------------------------------------------------------\n\n");
	}
		
}
