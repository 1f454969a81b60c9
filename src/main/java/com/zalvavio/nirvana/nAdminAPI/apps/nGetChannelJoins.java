/*
 * Connects to the realm named by RNAME, waits for its namespace, then repeatedly prints the
 * inbound and outbound joins of each channel and queue it found. register walks realms, containers
 * and leaf nodes once, filling a table keyed by absolute path. The constructor then runs
 * JOIN_CHECK_COUNT cycles over that fixed table, sleeping five seconds before each one, and closes
 * the realm. Observer callbacks only log and never change the table, so nodes that appear after
 * registration are not checked.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.apps.nSampleApp;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nJoinDetails;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

public class nGetChannelJoins extends nSampleApp implements Observer 
{
	
	private String realmUrl = null;
	private nSessionAttributes attr  = null;
	
	private nRealmNode realm = null;
	/**
	 * Maps absolute path to leaf node, for channels and queues alike; written only during
	 * registration and read by every check cycle.
	 */
	private Hashtable myChannels = new Hashtable();
	/**
	 * Defaults to three cycles; getOptions replaces it with JOIN_CHECK_COUNT.
	 */
	private int myCheckCount = 3;
	
	public nGetChannelJoins(String args[])
	{
		
		try
		{
			processArgs(args);
			
			System.out.println("["+new Date(System.currentTimeMillis()).toString()+"],Connecting to "+realmUrl);
			
      attr = new nSessionAttributes(realmUrl);			
			
      realm = new nRealmNode(attr);
      
      // An unauthorised user ends the run here, before any registration or check.
      if (!realm.isAuthorised())
      {
      	System.out.println("User not authorised on this node "+realmUrl);
      	return;
      }
      realm.waitForEntireNameSpace();
      if(!realm.isEntireNamespaceComplete())
      {
      	System.out.println("Entire NS is aparrently complete but iscomplete returns false");
      }
      
      realm.addObserver(this);
      // Registration happens only once, so every cycle inspects the same set of nodes.
      register(realm);
      // Each cycle lasts at least five seconds because of the sleep, so the default of three takes
      // about fifteen seconds plus printing. A count of zero or less skips straight to closing the
      // realm.
      for (int i = 0; i < myCheckCount; i++)
      {
      	System.out.println("["+new Date(System.currentTimeMillis()).toString()+"] Starting Join Check Cycle ["+(i+1)+"/"+myCheckCount+"]");
      	Thread.sleep(5000);
      	Enumeration chans = myChannels.elements();
      	// Reset after each node that printed a join, so a "***" separator follows only nodes with
      	// at least one join.
      	boolean foundJoin = false;
      	while (chans.hasMoreElements())
      	{
      		nLeafNode node = (nLeafNode) chans.nextElement();
      		Enumeration outboundJoins = node.getOutboundJoins();
      		while (outboundJoins.hasMoreElements())
      		{
      			foundJoin = true;
      			nJoinDetails jd = (nJoinDetails) outboundJoins.nextElement();
      			System.out.println("["+new Date(System.currentTimeMillis()).toString()+"] Node "+node.getAbsolutePath()+ " has an Outbound Join: "+jd.toString());
      		}
      		Enumeration inboundJoins = node.getInboundJoins();
      		while (inboundJoins.hasMoreElements())
      		{
      			foundJoin = true;
      			nJoinDetails jd = (nJoinDetails) inboundJoins.nextElement();
      			System.out.println("["+new Date(System.currentTimeMillis()).toString()+"] Node "+node.getAbsolutePath()+ " has an Inbound Join: "+jd.toString());
      		}    		
      		if (foundJoin)
      		{
      			System.out.println("***\n");
      			foundJoin = false;
      		}	
      		
      		
      	}      	
      	System.out.println("["+new Date(System.currentTimeMillis()).toString()+"] Completed Join Check Cycle ["+(i+1)+"/"+myCheckCount+"]");
      }
      realm.close();
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Recurses into child realms and containers. A leaf whose path is already in the table is
	 * logged and skipped, so the first node seen for each path is the one kept.
	 */
	private void register(Enumeration theEnum) throws nBaseAdminException
	{
	    while (theEnum.hasMoreElements())
	        {
	            Object obj = theEnum.nextElement();
	            if (obj instanceof nLeafNode)
	            {
	            	nLeafNode lNode = (nLeafNode) obj;
	            		// is path in hash? - if not, add it
				            	nLeafNode trackedNode = (nLeafNode) myChannels.get(lNode.getAbsolutePath());
				            	if(trackedNode == null)
				            	{
				            		if (lNode.isChannel())
				            			System.out.println("["+new Date(System.currentTimeMillis()).toString()+"],Adding channel "+lNode.getAbsolutePath()+ " to hash");
			            			else
			            				System.out.println("["+new Date(System.currentTimeMillis()).toString()+"],Adding queue "+lNode.getAbsolutePath()+ " to hash");
				            		myChannels.put(lNode.getAbsolutePath(), lNode);
				            	}
				            	else
				            	{
				            		// Reached only when the path is already in the table.
				            		System.out.println("["+new Date(System.currentTimeMillis()).toString()+"],Ignoring node "+lNode.getAbsolutePath()+" as not mixed/persistent");
				            	}
				            }
				            else
				            if (obj instanceof nRealmNode)
				            {
				                // register the nodes of child realms
				                register((nRealmNode) obj);
				            }
				            else
				            if (obj instanceof nContainer)
				            {
				            	register(((nContainer) obj).getNodes());
				            }
	            else
				            {
				                System.out.println("Unhandled node, obj: "+obj.getClass().getName());
				            }
			        }
		
	}
	
	/**
	 * Registers all nodes of the given realm
	 * @param realm the realm whose nodes are registered
	 */
	private void register(nRealmNode realm) throws nBaseAdminException
	{ 
		register(realm.getNodes());
	}
	
	
	public void getOptions(String[] args)
	{
		// RNAME, JOIN_CHECK_COUNT
		realmUrl = System.getProperty("RNAME", null);
		// A non-numeric value throws NumberFormatException, which the constructor's catch prints,
		// so the run ends before connecting.
		myCheckCount = Integer.parseInt(System.getProperty("JOIN_CHECK_COUNT","3"));
		
		if (realmUrl == null)
		{
			Usage();
			System.exit(1);
		}		
	}
	
	
	/**
	 * Listener for observables
	 */
	public void update(Observable o, Object obj)
	{
		System.out.println("["+new Date(System.currentTimeMillis()).toString()+"] Got observable update "+o.getClass().getName()+ " obj: "+obj.getClass().getName());
		
		return;
	}
	
	/**
	 * Parses the arguments passed in on the command line, if any.
	 */
		
	protected void processArgs(String[] args)
	{
		// Any count other than one, including zero, passes the array itself to getOptions, which
		// ignores it, so only the system properties matter. With "-?", both usage texts are
		// printed and the run continues.
		switch (args.length)
		{
		case 1:
				if (args[0].equals("-?"))
				{
					Usage();
					UsageEnv();
				}
			getOptions(null);
			break;
		default:
			getOptions(args);
			break;
		}
	}
		public static void main(String[] args)
		{
			processEnvironmentVariables();
			new nGetChannelJoins(args);
		}
		
		/**
		 * Outputs usage information for program.
		 */
		private static void Usage()
		{
			System.out.println("Usage ...\n");
			System.out.println("nchannelmaintenance \n");
			System.out.println("<Required Arguments> \n");
			System.out.println("\n\nNote: -? provides help on environment variables \n");
		}
}
