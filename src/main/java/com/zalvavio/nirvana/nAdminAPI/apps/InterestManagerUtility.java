/*
 * Connects to a list of realms, taken from the first argument or from the lax.nl.env.RNAME system
 * property, opening one admin node per distinct name and waiting on its namespace before moving
 * on. It then runs commands, either from the remaining arguments or, once "ka" is seen, from lines
 * typed on standard input. Commands name realms by their zero-based position in rnameList, which
 * is used to look up nodes in the connections map. Each command's arguments are the text between
 * its first "(" and the next ")", and shutDown empties both the list and the map.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * InterestManagerUtility connects to a comma-separated list of realms and, from the
 * command line or an interactive prompt, joins realms, manages remote interests and
 * creates, publishes to, subscribes to and removes channels on them.
 */
public class InterestManagerUtility
{
	/**
	 * Single instance that main creates and drives for the whole run.
	 */
	private static InterestManagerUtility mySelf = null;	

	/**
	 * Positions in this array are the realm indices that commands accept; a name may appear more
	 * than once.
	 */
	private String[] rnameList                     = null;
	private String rnameListEnvVar                 = null;
	/**
	 * Keyed by rname, so there is one node per distinct name however often it is listed.
	 */
	private final Map<String, nRealmNode> connections = new HashMap<String, nRealmNode>();
	/**
	 * Set by "ka"; it keeps main reading commands and stops processArgs from treating input as a
	 * new rname list.
	 */
	private boolean keepAlive                      = false;
	
	private static BufferedReader br               = new BufferedReader(new InputStreamReader(System.in));
	
	private InterestManagerUtility()
	{		
	}

	private static void Usage()
	{
		System.out.println("Usage ...\n");

		System.out.println("InterestManagerUtility <comma-separated rname list> \n");
		System.out.println("<Required Arguments> \n");
		System.out.println("<comma-separated rname list> - List of rnames to connect to");
		System.out.println("\n[Optional Arguments] \n");
		System.out.println("ka - keep alive");
		System.out.println("addRealm([rname number],[rname number])");
		System.out.println("removeRealm([rname number],[rname number])");
		System.out.println("removeAllRealms()");
		System.out.println("addInterest([rname number],[channel name],[R|W|RW])");
		System.out.println("removeInterest([rname number],[channel name])");
		System.out.println("createChannels([channel name])");
		System.out.println("publish([rname number],[channel name])");
		System.out.println("lastEid([channel name])");
		System.out.println("subscribe([rname number],[channel name])");
		System.out.println("removeChannels([channel name])");
		System.out.println("exit()");
	}

	public static void main(String[] args)
	{		
		mySelf = new InterestManagerUtility();		
		Usage();
		mySelf.processArgs(args);
		
		while(mySelf.getKeepAlive())
		{
			System.out.print("> ");
			try 
			{
				// The whole typed line becomes one argument; keepAlive is already true, so
				// processArgs runs it as a single command starting at index 0. A null line means
				// end of input and leaves the loop.
				String[] line = {br.readLine()};
				if(line[0] == null)
				{
					break;
				}
				mySelf.processArgs(line);
			}
			catch (IOException e) 
			{
				System.out.println("IO error trying to read your arg!");
				System.exit(1);
			}
		}
		
		mySelf.shutDown();		
		System.exit(2);
	}
	
	/**
	 * Commands are matched by prefix after lowercasing, so "Publish(0,c)" and "publish(0,c)" both
	 * reach publish.
	 */
	private void process(String arg)
	{
		if(arg.equals("ka"))
		{
			keepAlive = true;
			return;
		}
		
		// Shuts down and exits with status 2 without returning.
		if(arg.equals("exit()"))
		{
			shutDown();
			System.exit(2);
		}
		
		if(arg.startsWith("addrealm"))
		{
			addRealm(arg);
			System.out.println("Realms added");
			return;
		}

		if(arg.startsWith("removerealm"))
		{
			removeRealm(arg);
			System.out.println("Realms removed");
			return;
		}

		if(arg.startsWith("removeallrealms"))
		{
			removeAllRealms();
			System.out.println("All Realms remove");
			return;
		}

		if(arg.startsWith("addinterest"))
		{
			addInterest(arg);
			System.out.println("Interest Added");
			return;
		}

		if(arg.startsWith("removeinterest"))
		{
			removeInterest(arg);
			System.out.println("Interest Removed");
			return;
		}

		if(arg.startsWith("createchannels"))
		{
			createChannels(arg);
			System.out.println("Channels Created");
			return;
		}
		
		// These three commands print their own outcome, so no fixed message follows them.
		if(arg.startsWith("subscribe"))
		{
			addSubscriber(arg);
			return;
		}

		if(arg.startsWith("lasteid"))
		{
			lastEid(arg);
			return;
		}

		if(arg.startsWith("publish"))
		{
			publish(arg);
			return;
		}

		if(arg.startsWith("removechannels"))
		{
			removeChannels(arg);
			System.out.println("Channels Removed");
			return;
		}

		// Blank lines are checked only after every prefix, so an empty interactive line is ignored
		// silently.
		if(arg.trim().equals(""))
		{
			return;
		}
		
		System.out.println("Command not recognized");		
		Usage();
	}
	
	/**
	 * Reads the property on every call; with no arguments and no property it does nothing.
	 */
	protected void processArgs(String[] args)
	{
		int k = 0;
		try
		{
			processEnvironmentVariable();
			if((args.length < 1) && (rnameListEnvVar == null))
			{
				return;
			}
			
			if(!keepAlive)
			{
				Usage();

				String rnameAsCommaArg = args.length > 0 ? args[0] : rnameListEnvVar;
				// Names are not trimmed, so "a, b" yields " b" with a leading space.
				rnameList              = rnameAsCommaArg.contains(",") ? rnameAsCommaArg.split(",") : new String[]{rnameAsCommaArg};

				int x = 0;
				for (String rname : rnameList)
				{
					// A repeated rname reuses the earlier map entry, so both of its indices
					// reach the same node.
					if(!connections.containsKey(rname))
					{
						connections.put(rname, new nRealmNode(new nSessionAttributes(rname)));
						connections.get(rname).waitForEntireNameSpace();
					}
					System.out.println("Connected to " + x + " -> " + rname);
					x++;
				}
			}

			// -1 means only rnames were given and no interactive mode was requested
			k = args.length > 1 && !keepAlive ? 1 : !keepAlive ? -1 : 0;
			
			// For args {"a,b", "ka"} k is 1, so the rname list in args[0] is skipped and "ka" is
			// processed; for args {"a,b"} k is -1 and the connections are closed at once; in
			// keepAlive mode k is 0.
			if(k == -1)
			{
				shutDown();
				return;
			}

			for(int i=k; i<args.length; i++)
			{
				// Lowercasing also applies to channel names, so "Orders" becomes "orders".
				process(args[i].toLowerCase());
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a bad index, is printed here and the interactive loop keeps
			// running.
			System.out.println("Problem with app: ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Each close is attempted even if an earlier one fails; afterwards index-based commands find
	 * no rnameList until it is filled again.
	 */
	protected void shutDown()
	{
		for (String rname : connections.keySet())
		{
			try 
			{
				connections.get(rname).close();
			}
			catch (Exception e) 
			{		
			}
		}
		
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		connections.clear();		
		rnameList = null;
	}
	
	protected boolean getKeepAlive()
	{
		return keepAlive;
	}

	/**
	 * Links two realms both ways: for addrealm(0,1) realm 0's session adds realm 1 and realm 1's
	 * adds realm 0. Each direction has its own try, so one failure does not skip the other.
	 */
	protected void addRealm(String fn)
	{
		String[] rnames = null;
		try
		{
			rnames = getrnames(fn);
		}
		catch (Exception e)
		{
			System.out.println("Could not add realms due to problem with command (debug me please) -> " + fn);
			return;
		}

		try
		{
			connections.get(rnames[0]).getSession().addRealm(connections.get(rnames[1]).getRealm());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			connections.get(rnames[1]).getSession().addRealm(connections.get(rnames[0]).getRealm());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of addRealm, deleting each realm from the other's session in both directions.
	 */
	protected void removeRealm(String fn)
	{
		String[] rnames = null;
		try
		{
			rnames = getrnames(fn);
		}
		catch (Exception e)
		{
			System.out.println("Could not add realms due to problem with command (debug me please) -> " + fn);
			return;
		}

		try
		{
			connections.get(rnames[0]).getSession().deleteRealm(connections.get(rnames[1]).getRealm());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			connections.get(rnames[1]).getSession().deleteRealm(connections.get(rnames[0]).getRealm());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Visits every ordered pair of distinct nodes, so 3 connections give 6 deletes; the identity
	 * check skips a node paired with itself and failures are ignored.
	 */
	protected void removeAllRealms()
	{
		for(nRealmNode node1: connections.values())
		{
			for(nRealmNode node2: connections.values())
			{
				if(node1 == node2)
				{
					continue;
				}
				
				try
				{
					node1.getSession().deleteRealm(node2.getRealm());
				}
				catch (Exception e)
				{
				}			
			}
		}
	}
	
	protected void addInterest(String param)
	{
		// Parsing runs outside the try, so a malformed command throws up to processArgs.
		String args     = param.split("\\(")[1].split("\\)")[0];
		String[] justIt = args.split(",");		
		
		int idx         = Integer.parseInt(justIt[0]);
		String rname    = rnameList[idx];
		
		nRealmNode node = connections.get(rname);
		String cname    = justIt[1];
		
		try
		{		
			// Fields are not trimmed: in "addinterest(1,orders, rw)" the mode is " rw", matches
			// none of the three cases, and no interest is set.
			if(justIt[2].equals("r"))
			{
				// setUpInterest takes write before read, so "r" passes write=false, read=true.
				setUpInterest(node, false, true, cname);
			}

			if(justIt[2].equals("w"))
			{
				setUpInterest(node, true, false, cname);
			}
			
			if(justIt[2].equals("rw"))
			{
				setUpInterest(node, true, true, cname);
			}						
		}
		catch (Exception e)
		{
			System.out.println("Problem with app: ");
			e.printStackTrace();
		}
	}
	
	protected void removeInterest(String param)
	{
		String args     = param.split("\\(")[1].split("\\)")[0];
		String[] justIt = args.split(",");
		
		int idx         = Integer.parseInt(justIt[0]);
		String rname    = rnameList[idx];		
		nRealmNode node = connections.get(rname);
		String cname    = justIt[1];
		
		try
		{
			tearDownInterest(node, cname);
		}
		catch (Exception e)
		{
			System.out.println("Problem with app: ");
			e.printStackTrace();
		}
	}

	/**
	 * Creates a persistent channel that uses the JMS engine on every connected node; an existing
	 * channel is skipped quietly, so rerunning creates it only where it is still absent.
	 */
	protected void createChannels(String param)
	{
		String channelName = getChannelName(param);
		
		for(nRealmNode node: connections.values())
		{
			try
			{
				nChannelAttributes cattr = new nChannelAttributes(channelName);
				cattr.useJMSEngine(true);
				cattr.setType(nChannelAttributes.PERSISTENT_TYPE);
				node.createChannel(cattr);
			}
			catch (nChannelAlreadyExistsException e)
			{				
			}
			catch (Exception e)
			{			
				e.printStackTrace();
			}
		}
	}

	protected void addSubscriber(String param)
	{
		String index        = getSubscriberNode(param);
		int idx             = Integer.parseInt(index);		
		String channelToSub = getSubscriberChannel(param);
		
		nRealmNode node = connections.get(rnameList[idx]);
		
		try
		{
			nChannelAttributes cattr = new nChannelAttributes(channelToSub);
			nChannel channel         = node.getSession().findChannel(cattr);
			// The listener is labelled with the realm's own name so received events show which
			// realm delivered them.
			channel.addSubscriber(new CustomeEventListener(node.getRealm().getName()));
			System.out.println("Subscriber added to channel " + channelToSub + " on realm " + idx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Walks rnameList rather than the map, so a repeated rname is reported once per index.
	 */
	protected void lastEid(String param)
	{
		String channelName = getChannelName(param);

		for(int i = 0; i < rnameList.length; i++)
		{
			nRealmNode node = connections.get(rnameList[i]);
			
			try
			{
				nChannelAttributes cattr = new nChannelAttributes(channelName);
				nChannel channel = node.getSession().findChannel(cattr);
				System.out.println("realm: " + i + " : last eid:" + channel.getLastEID());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	protected void publish(String param)
	{
		String index          = getPublishNode(param);
		int idx               = Integer.parseInt(index);
		String channelToPubTo = getPublishChannel(param);
		
		nRealmNode node = connections.get(rnameList[idx]);
		
		try
		{
			nChannelAttributes cattr = new nChannelAttributes(channelToPubTo);
			nChannel channel         = node.getSession().findChannel(cattr);
			// Sends one event built from the string "Testing App" and a zero-filled 256-byte
			// array.
			channel.publish(new nConsumeEvent("Testing App", new byte[256]));
			System.out.println("realm: " + idx + " published 1 message to " + channelToPubTo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike createChannels, every failure here is printed, including a channel that does not
	 * exist.
	 */
	protected void removeChannels(String param)
	{
		String channelName = getChannelName(param);
		
		for(nRealmNode node: connections.values())
		{
			try
			{
				nChannelAttributes cattr = new nChannelAttributes(channelName);
				node.getSession().deleteChannel(cattr);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both indices must be plain integers with no spaces: "addrealm(0,1)" parses, but in
	 * "addrealm(0, 1)" parseInt(" 1") throws. A missing second index or an index past the list end
	 * also throws.
	 */
	protected String[] getrnames(String fn) throws Exception
	{
		int[] index        = new int[2];
		String args        = fn.split("\\(")[1].split("\\)")[0];
		String[] justIndex = args.split(",");
		
		index[0] = Integer.parseInt(justIndex[0]);
		index[1] = Integer.parseInt(justIndex[1]);
		
		return new String[] {rnameList[index[0]], rnameList[index[1]]};
	}
	
	/**
	 * Returns the whole text between the parentheses, untrimmed, e.g. "orders" from
	 * "createchannels(orders)".
	 */
	protected String getChannelName(String fn)
	{
		return fn.split("\\(")[1].split("\\)")[0];
	}
	
	/**
	 * Unlike getrnames and addInterest, these helpers trim each field, so "subscribe(0, orders)"
	 * works.
	 */
	protected String getSubscriberNode(String fn)
	{
		String args = fn.split("\\(")[1].split("\\)")[0];
		
		return  args.split(",")[0].trim();
	}
	
	protected String getPublishNode(String fn)
	{
		String args = fn.split("\\(")[1].split("\\)")[0];
		return args.split(",")[0].trim();
	}

	protected String getSubscriberChannel(String fn)
	{
		String args = fn.split("\\(")[1].split("\\)")[0];
		return args.split(",")[1].trim();
	}
	
	protected String getPublishChannel(String fn)
	{
		String args = fn.split("\\(")[1].split("\\)")[0];
		return args.split(",")[1].trim();
	}
	
	/**
	 * Prints the realm label and event tag for each event passed to go.
	 */
	public class CustomeEventListener implements nEventListener
	{
		private String _rname = null;
		
		public CustomeEventListener(String rname)
		{
			_rname = rname;
		}
		
		public void go(nConsumeEvent event)
		{			
			System.out.println("Event received on " + _rname + " with tag: " + event.getEventTag());
		}		
	}

	private void setUpInterest(nRealmNode node, boolean write, boolean read, String cname) throws Exception
	{
		// Wraps the channel name and flags in one interest entry for the node's remote interest
		// manager.
		node.getRemoteInterestManager().add(new nRemoteInterestEntry(cname, write, read, true));
	}
	
	private void tearDownInterest(nRealmNode node, String cname) throws Exception
	{
		node.getRemoteInterestManager().remove(cname);
	}
	
	/**
	 * Copies the property into "RNAME" and into rnameListEnvVar; if it is absent, any earlier
	 * value is kept.
	 */
	protected void processEnvironmentVariable()
	{
		String tmpRName = System.getProperty("lax.nl.env.RNAME");
		if (tmpRName != null) 
		{
			System.getProperties().put("RNAME", tmpRName);
			rnameListEnvVar = tmpRName;
		}
	}
}
