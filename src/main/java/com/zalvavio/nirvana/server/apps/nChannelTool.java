/*
 * Offline command-line editor for the realm's channel store file under the data directory. main
 * parses key=value arguments, refuses to run while the realm lock file exists and loads every
 * channel record into the shared static list. It then either prints all records (-print) or edits
 * the records chosen by -c and rewrites the file. Records under /-p2p/ are normalised during
 * loading, and each record gets a freshly generated unique id, so the backup and the saved file
 * both hold these changes. saveFile runs only when at least one edit was applied, and it writes a
 * count followed by each record in list order.
 */
package com.zalvavio.nirvana.server.apps;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class nChannelTool
{
	/**
	 * Shared by main, makeBackup and saveFile; the order of records here is the order they are
	 * written back.
	 */
	private static SortedVector myChannels = new SortedVector();

	public static void main(String[] args) throws Exception 
	{
		Hashtable myOptions = ParseCommandLineOptions(args);
		// With no arguments the tool exits with status 1; -help exits with 0 whatever other
		// options are present.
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
		// Only this one file is read or written; if it is absent, usage is printed and the tool
		// exits with status 1.
		File cfgDir1 = new File(fEnvironment.getDataDir() + "/RealmSpecific" + File.separator + "channels.nst");
		if (cfgDir1.exists())
		{
			File lockFile = new File(fEnvironment.getDataDir() + File.separator + "RealmServer.lck");
			// Exits with status 2 so that a store that may be in use by a running realm is never
			// rewritten.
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
			// The file starts with a record count, and the records follow in order.
			int numInfos = in.readInt();
			for (int x = 0; x < numInfos; x++)
			{
				cChannelList ci = new cChannelList(in);
				// P2P records may be rebuilt: serviceinfo in a non-normal mode gets mode 100, and
				// any other P2P name in normal mode gets mode 101. Both get a TTL of 600000, and
				// only the name, type and ACL are carried into the new record.
				if (ci.getName().startsWith("/-p2p/")==true)
				{
					if (cConstants.isCaseSensitive()==false)
					{
						// Lower-casing applies only to P2P names, and only when the server config
						// is not case sensitive.
						ci.getAttributes().setName(ci.getAttributes().getName().toLowerCase());
					}
					if ((ci.getAttributes().getChannelMode()!=nConstants.CHAN_MODE_NORMAL) &&
							(ci.getName().equals("/-p2p/serviceinfo")))
					{
						nChannelAttributes cA = new nChannelAttributes();
						cA.setName(ci.getName());
						cA.setChannelMode(100);
						cA.setTTL(600000L);
						cA.setType(ci.getAttributes().getType());
						cChannelList newCL = new cChannelList(cA,-1L,false);
						newCL.setACL(ci.getACL());
						ci = newCL;
					}
					else if ((ci.getAttributes().getChannelMode()==nConstants.CHAN_MODE_NORMAL) &&
							(!ci.getName().equals("/-p2p/serviceinfo")))
					{
						String msg = "Configuration Manager: Old version of a P2P store detected for "+ci.getName()+" converting to new type";
						fLogger.println(fLogger.sAudit,msg);
						nChannelAttributes cA = new nChannelAttributes();
						cA.setName(ci.getName());
						cA.setChannelMode(101);
						cA.setTTL(600000L);
						cA.setType(ci.getAttributes().getType());
						cChannelList newCL = new cChannelList(cA,-1L,false);
						newCL.setACL(ci.getACL());
						ci = newCL;
						msg = "Configuration Manager: Conversion for "+ci.getName()+" is now complete";
						fLogger.println(fLogger.sAudit,msg);
					}
				}
				// The id is regenerated from the attributes after any conversion; it is
				// regenerated again after edits, so it always follows the final attributes.
				ci.getAttributes().setUniqueId(cStoreHelper.generateUniqueId(ci.getAttributes()));
				myChannels.add(ci);
			}
			fin.close();
			// -print takes precedence, so -c is ignored when both are given.
			if (myOptions.containsKey("-print")==true)
			{
				for (int i = 0; i < myChannels.size(); i++)
				{
					cChannelList cl = (cChannelList)myChannels.elementAt(i);
					System.out.println("----------------------------------------------------");
					System.out.println("Channel Name: "+cl.getName());
					// "Age" is the channel's TTL.
					System.out.println("Age: "+cl.getAttributes().getTTL());
					System.out.println("Capacity: "+cl.getAttributes().getMaxEvents());
					System.out.println("Type: "+cl.getAttributes().getType());
					boolean isUsingEvUp = cl.getAttributes().isEventUpdateEngine();
					boolean isUsingJMSe = cl.getAttributes().isUseJMSEngine();
					// If both engine flags are set, the event update engine is the one reported.
					if (isUsingEvUp==true)
					{
						System.out.println("Engine: Event Update Engine");
					}
					else if (isUsingJMSe==true)
					{
						System.out.println("Engine: JMS Engine");
					}
					else
					{
						System.out.println("Engine: Default");
					}
					boolean isClusterWide = cl.getAttributes().isClusterWide();
					System.out.println("ClusterWide: "+isClusterWide);
					nChannelPublishKeys[] publishKeys = cl.getAttributes().getPublishKeys();
					if (publishKeys!=null)
					{
						for (int x=0; x<publishKeys.length; x++)
						{
							nChannelPublishKeys t = publishKeys[x];
							String v = "Publish key "+x+" : "+t.getName()+" , Depth: "+t.getDepth();
							System.out.println(v);
						}
					}
					fEventDictionary md = cl.getAttributes().getMetaData();
					if (md!=null)
					{
						Enumeration e = md.getKeysAsStrings();
						while (e.hasMoreElements())
						{
							String key = (String)e.nextElement();
							String v = "Storage Property "+key+" : "+md.getString(key); 
							System.out.println(v);
						}
					}
				}
			} 
			else if (myOptions.containsKey("-c")==true)
			{
				boolean doUpdate=false;
				String channel= (String)myOptions.get("-c");
				boolean all = false;
				// "*" selects every non-hidden channel. A bare "-c" is parsed as an empty value
				// and exits with status 1 before any backup is made.
				if (channel.equals("*")==true) all=true;
				if (channel.equals("")==true)
				{
					System.out.println("Incorrect -c option.\n");
					Usage();
					System.exit(1);
					
				}
				// The backup is written even when no channel matches or no change is applied.
				makeBackup(cfgDir1);
				for (int i = 0; i < myChannels.size(); i++)
				{
					cChannelList cl = (cChannelList)myChannels.elementAt(i);
					// Hidden channels are never edited, even with "*".
					if ((cl.isHidden()==false) && ((all==true) || (cl.getName().equals(channel))))
					{
						// The header shows the -c value, so with "*" it prints "*"; the real name
						// is on the next line.
						System.out.println("-----Current Settings for Channel "+channel+" ----------");
						System.out.println("Channel Name: "+cl.getName());
						System.out.println("Age: "+cl.getAttributes().getTTL());
						System.out.println("Capacity: "+cl.getAttributes().getMaxEvents());
						System.out.println("Type: "+cl.getAttributes().getType());
						// Each option is applied on its own. An option given with an empty value
						// exits with status 3 after the backup, and in-memory changes to earlier
						// channels are then never saved.
						if (myOptions.containsKey("-name")==false) System.out.println("No name changes requested");
						else
						{
							String nc = (String)myOptions.get("-name");
							if ((nc!=null) && (nc.length()!=0))
							{
								cl.getAttributes().setName(nc);
								doUpdate=true;
								System.out.println("Applied Name Changes.");
							}
							else
							{
								System.out.println("Incorrect -name option.\n");
								Usage();
								System.exit(3);
							}
						}
						if (myOptions.containsKey("-max")==false) System.out.println("No max events changes requested");
						else
						{
							String nc = (String)myOptions.get("-max");
							if ((nc!=null) && (nc.length()!=0))
							{
								// A non-numeric value throws NumberFormatException, which ends
								// main without saving.
								cl.getAttributes().setMaxEvents(Integer.parseInt(nc));
								doUpdate=true;
								System.out.println("Applied Max Events Changes.");
							}
							else
							{
								System.out.println("Incorrect -max option.\n");
								Usage();
								System.exit(3);
							}
						}
						if (myOptions.containsKey("-ttl")==false) System.out.println("No ttl changes requested");
						else
						{
							String nc = (String)myOptions.get("-ttl");
							if ((nc!=null) && (nc.length()!=0))
							{
								// The value is parsed as an int, so a TTL outside the int range
								// throws instead of being stored.
								cl.getAttributes().setTTL(Integer.parseInt(nc));
								doUpdate=true;
								System.out.println("Applied TTL Changes.");
							}
							else
							{
								System.out.println("Incorrect -ttl option.\n");
								Usage();
								System.exit(3);
							}
						}
						if (myOptions.containsKey("-type")==false) System.out.println("No type changes requested");
						else
						{
							String nc = (String)myOptions.get("-type");
							if ((nc!=null) && (nc.length()!=0))
							{
								cl.getAttributes().setType(Integer.parseInt(nc));
								doUpdate=true;
								System.out.println("Applied Type Changes.");
							}
							else
							{
								System.out.println("Incorrect -type option.\n");
								Usage();
								System.exit(3);
							}
						}
						if (myOptions.containsKey("-engine")==false) System.out.println("No engine changes requested");
						else
						{
							String nc = (String)myOptions.get("-engine");
							if ((nc!=null) && (nc.length()!=0))
							{
								// Values are matched case-insensitively, and each choice sets both
								// flags, so at most one engine flag stays on.
								if (nc.equalsIgnoreCase("default")==true)
								{
									cl.getAttributes().setUseJMSEngine(false);
									cl.getAttributes().setEventUpdateEngine(false);
								}
								else if (nc.equalsIgnoreCase("jms")==true)
								{
									cl.getAttributes().setUseJMSEngine(true);
									cl.getAttributes().setEventUpdateEngine(false);
								} 
								else if (nc.equalsIgnoreCase("eventupdate")==true)
								{
									cl.getAttributes().setUseJMSEngine(false);
									cl.getAttributes().setEventUpdateEngine(true);
								}
								else
								{									
									System.out.println("Incorrect -engine option. Valid values are default, jms, eventupdate.\n");
									Usage();
									System.exit(3);
								}
								doUpdate=true;
								System.out.println("Applied fanout engine Changes.");
							}
							else
							{
								System.out.println("Incorrect -engine option. Valid values are default, jms, eventupdate.\n");
								Usage();
								System.exit(3);
							}
						}
						
						if (myOptions.containsKey("-cluster")==false) System.out.println("No cluster change requested");
						else
						{
							String nc = (String)myOptions.get("-cluster");
							if ((nc!=null) && (nc.length()!=0))
							{
								// Any value other than "true" (in any case), for example "yes",
								// clears the cluster-wide flag.
								cl.getAttributes().setClusterWide(nc.equalsIgnoreCase("true"));
								doUpdate=true;
								System.out.println("Applied cluster wide Changes.");
							}
							else
							{
								System.out.println("Incorrect -cluster wide option.\n");
								Usage();
								System.exit(3);
							}
						}
						if (myOptions.containsKey("-storage.1")==false) System.out.println("No storage properties change requested");
						else
						{
							// The parser numbers storage entries -storage.1, -storage.2 and so on,
							// so this loop applies them in command-line order and stops at the
							// first missing number.
							int count=1;
							String[] nc = (String[]) myOptions.get("-storage."+count);
							while (nc!=null)
							{
								fEventDictionary md = cl.getAttributes().getMetaData();
								// The metadata dictionary is created on first use, so the first
								// storage property on a channel without one still works.
								if (md==null)
								{
									md=new fEventDictionary();
									cl.getAttributes().setMetaData(md);
								}
								// A null value comes from "-storage=key" with no comma and removes
								// that key.
								if (nc[1]==null) md.remove(nc[0]);
								else md.put(nc[0], nc[1]);
								System.out.println("Applied storage properties Changes ("+nc[0]+")");
								count++;
								doUpdate=true;
								nc = (String[]) myOptions.get("-storage."+count);
							}
						}
						cl.getAttributes().setUniqueId(cStoreHelper.generateUniqueId(cl.getAttributes()));
					}
				}
				// The file is rewritten once, after every matched channel has been processed.
				if (doUpdate) saveFile(cfgDir1);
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
	 * Writes the in-memory list, which already includes the load-time P2P conversions, to a
	 * timestamped file beside the original. An IO error is printed and stops the tool before the
	 * original is touched.
	 */
	private static void makeBackup(File file) 
	{
		try
		{
			FileOutputStream fos = fFile.openFileOutputStream(new File(file.getAbsolutePath()+"_BACKUP_BEFORE_CHANGE_"+System.currentTimeMillis()));
			fEventOutputStream eos = new fEventOutputStream(fos);
			eos.writeInt(myChannels.size());
			for (int i = 0; i < myChannels.size(); i++)
			{
				cChannelList cl = (cChannelList) myChannels.elementAt(i);
				cl.streamStatic(eos);
			}
			eos.flush();
			eos.close();
			fos.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private static void saveFile(File file) 
	{
		try
		{
			// The original is deleted before being rewritten, so during the write the earlier
			// backup is the only other copy on disk.
			if (fFile.exists(file)) file.delete();
			FileOutputStream fos = fFile.openFileOutputStream(file);
			fEventOutputStream eos = new fEventOutputStream(fos);
			eos.writeInt(myChannels.size());
			for (int i = 0; i < myChannels.size(); i++)
			{
				cChannelList cl = (cChannelList) myChannels.elementAt(i);
				cl.streamStatic(eos);
			}
			eos.flush();
			eos.close();
			fos.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			// IO errors are rethrown unchecked, which ends main with a stack trace.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Splits each argument on "=", so "-c=a=b" keeps only "a", and a flag without "=" maps to "".
	 * A repeated option keeps its last value, except -storage (matched in any case), which is
	 * renumbered per occurrence. For example "-storage=k,v" becomes "-storage.1" mapped to
	 * {"k","v"}, and "-storage=k" becomes {"k", null}.
	 */
	private static Hashtable ParseCommandLineOptions(String[] args)
	{
		Hashtable options = new Hashtable();
		int storageCount = 1;
		for (int i = 0; i < args.length; i++)
		{
			String[] l = args[i].split("=");
			if (l[0].equalsIgnoreCase("-storage")==true)
			{
				l[0]=l[0]+"."+storageCount++;
				String[] tt = l[1].split(",");
				if (tt.length==1)
				{
					String[] t1 = new String[2];
					t1[0]=tt[0];
					tt=t1;
				}
				options.put(l[0],tt);
			}
			else
			{
				if (l.length==1) 
				{
					options.put(l[0], "");
				}
				else options.put(l[0], l[1]);
			}
		}
		return options;
	}
	
	private static void Usage()
	{
		System.out.println("\n-------------------------------------------------------------------------------------------------------------------------------------------");
		System.out.println("java -DDATADIR=<realm data dir> com.zalvavio.nirvana.server.apps.nChannelTool <options>");
		System.out.println("Option -help produces this usage message.");
		System.out.println("Option -print displays current settings for all channels");
		System.out.println("Option -c=<channel name> specifies which channel you are changing, or * for all");
		System.out.println("Option -name=<new channel name> specifies the new channel name to be set for the channel");
		System.out.println("Option -max=<new max events> specifies the max events to be set for the channel");
		System.out.println("Option -ttl=<new ttl> specifies the new ttl for events on this channel");
		System.out.println("Option -type=<new type> specifies the type of channel to be set (1=R, 2=P, 3=M, 4=S, 5=T)");
		System.out.println("Option -engine=<new engine setting> specifies which engine is used by this channel for fanout (default, jms, eventupdate)");
		System.out.println("Option -cluster=<new cluster wide flag> specifies whether this channel is cluster wide");		
		System.out.println("Option -storage=key,value. Specifies a new value for storage property called key. Can be specified 0 or more times \n(e.g. -storage=key1,value1 -storage=key2,value2). Specifying -storage=key deletes the key.");
		System.out.println("-------------------------------------------------------------------------------------------------------------------------------------------\n\n");
	}
}
