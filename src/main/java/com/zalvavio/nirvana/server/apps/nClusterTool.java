/*
 * Offline command-line tool for the realm's cluster store file. main checks the arguments and the
 * realm lock file, then reads the cluster name and every member record into the static list. It
 * then either lists the members with their positional index (-print) or, with -id and -remove,
 * drops one member by that index and rewrites the file. The file layout is a name string, a member
 * count and then each member's externalised form. Removal first writes the full unmodified list to
 * a timestamped backup, then deletes the original and rewrites it in the same layout.
 */
package com.zalvavio.nirvana.server.apps;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.nAdmin.nClusterMember;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class nClusterTool
{
	/**
	 * The index given to -id is a position in this list, matching the numbers printed by -print.
	 */
	private static SortedVector members = new SortedVector();


	public static void main(String[] args) throws Exception 
	{
		Hashtable myOptions = ParseCommandLineOptions(args);
		if (myOptions.size()==0)
		{
			Usage();
			System.exit(1);
		}
		if (myOptions.containsKey("-help"))
		{
			Usage();
			System.exit(0);
		}
		File cfgDir1 = new File(fEnvironment.getDataDir() + "/RealmSpecific" + File.separator + "cluster.nst");
		if (cfgDir1.exists())
		{
			File lockFile = new File(fEnvironment.getDataDir() + File.separator + "RealmServer.lck");
			if (lockFile.exists())
			{
				System.out.println("Lock file detected: " + lockFile.getAbsolutePath());
				System.out.println("This means that either the realm is running or it was uncleanly shutdown.");
				System.out.println("If this is a result of an unclean shutdown, please remove the lock file and run the tool again.");
				System.out.println("Otherwise please shutdown the realm and run the tool again");
				System.exit(2);
			}
			System.out.println("Loading file "+cfgDir1.getAbsolutePath());
			FileInputStream fin = fFile.openFileInputStream(cfgDir1);
			fEventInputStream in = new fEventInputStream(fin);
			// The cluster name comes before the member count, and it must be written back in that
			// order.
			String name = in.readString();
			int numInfos = in.readInt();
			for (int x = 0; x < numInfos; x++)
			{
				nClusterMember ci = new nClusterMember();
				ci.readExternal(in);
				members.add(ci);
			}
			in.close();
			fin.close();
			if (myOptions.containsKey("-print")==true)
			{
				System.out.println("----------------------------------------------------");
				System.out.println("Cluster Name: "+name);
				System.out.println("-------------KNOWN MEMBERS-----------------");
				for (int i = 0; i < members.size(); i++)
				{
					nClusterMember cl = (nClusterMember)members.elementAt(i);
					System.out.println("----------------------------------------------------");
					System.out.println("Member : "+i+" , "+cl.getName());
				}			
			} 
			else if (myOptions.containsKey("-id")==true)
			{
				String channel= (String)myOptions.get("-id");
				if (channel.equals("")==true)
				{
					System.out.println("Incorrect -id option.\n");
					Usage();
					System.exit(1);
				}
				String id = channel;
				
				// A non-numeric id throws NumberFormatException here, before anything is written.
				nClusterMember cm = (nClusterMember) members.elementAt(Integer.parseInt(id));
				if (myOptions.containsKey("-remove"))
				{
					// The backup holds the list before the removal, so the removed member can be
					// recovered from it.
					FileOutputStream fos = fFile.openFileOutputStream(new File(cfgDir1.getAbsolutePath()+"_BACKUP_BEFORE_REMOVING_REALM_"+System.currentTimeMillis()));
					fEventOutputStream eos = new fEventOutputStream(fos);
					eos.writeString(name);
					eos.writeInt(members.size());					
					for (int i = 0; i < members.size(); i++)
					{
						nClusterMember cl = (nClusterMember) members.elementAt(i);
						cl.writeExternal(eos);
					}
					eos.flush();
					eos.close();
					fos.close();
					// Removes the element found at that index again, so every later member moves
					// down one index.
					members.remove(members.elementAt(Integer.parseInt(id)));
					// Deleting before reopening leaves the backup as the only other copy while the
					// new file is written.
					if (fFile.exists(cfgDir1)) cfgDir1.delete();
					fos = fFile.openFileOutputStream(cfgDir1);
					eos = new fEventOutputStream(fos);
					eos.writeString(name);
					eos.writeInt(members.size());
					for (int i = 0; i < members.size(); i++)
					{
						nClusterMember cl = (nClusterMember) members.elementAt(i);
						cl.writeExternal(eos);
					}
					eos.flush();
					eos.close();
					fos.close();
					System.out.println("Realm removed from cluster");
				}	
			}
		}
		else
		{
			System.out.println("File "+cfgDir1.getAbsolutePath()+" does not exist.");
			Usage();
			System.exit(1);
		}
	}

	/**
	 * Splits each argument on "=", keeping only the text before the second "=", and maps a bare
	 * flag such as -remove to ""; a repeated option keeps its last value.
	 */
	private static Hashtable ParseCommandLineOptions(String[] args)
	{
		Hashtable options = new Hashtable();
		for (int i = 0; i < args.length; i++)
		{
			String[] l = args[i].split("=");
			if (l.length==1) options.put(l[0], "");
			else options.put(l[0], l[1]);
		}
		return options;
	}
	
	private static void Usage()
	{
		System.out.println("\n-------------------------------------------------------------------------------------------------------------------------------------------");
		System.out.println("java -DDATADIR=<realm data dir> com.zalvavio.nirvana.server.apps.nClusterTool <options>");
		System.out.println("Option -help produces this usage message.");
		System.out.println("Option -print displays current settings for all known cluster members");
		System.out.println("Option -id=<object id> specifies which realm you are removing (e.g. 0 means first realm etc).");	
		System.out.println("Option -remove specifies to remove the realm id from the cluster config");
		System.out.println("-------------------------------------------------------------------------------------------------------------------------------------------\n\n");
	}
}
