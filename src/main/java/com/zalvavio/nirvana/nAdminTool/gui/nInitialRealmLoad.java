/*
 * Connects the enterprise manager frame to one or more realm servers on background threads and
 * adds each realm, with its cluster and zone, to the frame's trees. The short constructor either
 * starts one task per saved connection or queues the configured RNAME. Each task runs once on the
 * common thread pool, retrying failed connects while the user agrees. For other cluster or zone
 * members not yet in the tree, it starts scheduled tasks that poll each second until their
 * namespace is complete. All tree updates hold the frame's mutex, and each successful connection
 * is recorded in the frame's realms map.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nAdminSecurityException;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nDuplicateNodeException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zalvavio.nirvana.nAdminAPI.nZoneManager;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmConnection;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;

public class nInitialRealmLoad implements fTask {

	private final String sRname;
	private final String sUsername;
	private final String sPassword;
	private final nEnterpriseMainFrame myFrame;
	/**
	 * When true, execute skips the direct connect and opens the login dialog for this realm and
	 * user instead.
	 */
	private final boolean repeatLoginDialog;
	
	public nInitialRealmLoad(nEnterpriseMainFrame owner)
	{
		myFrame = owner;
		sUsername = null;
		sPassword = null;
		repeatLoginDialog = false;
		// A single trailing '/' is removed, so "x/" becomes "x"; a value ending in two slashes
		// keeps one.
		String myName = fSystemConfiguration.getProperty("RNAME");
		if (myName != null && myName.endsWith("/"))
		{
			myName = myName.substring(0, myName.length() -1);
			
		}
		sRname = myName;
		// Saved entries map a connect string to a realm name, prefixed with "user@" when a user
		// logged in. When any exist, this instance is never queued and myRname is left unset.
		if (myFrame.realms.size() > 0)
		{
			Enumeration r = myFrame.realms.keys();
			while (r.hasMoreElements())
			{
				String tRealm = (String)r.nextElement();
				String value = (String)myFrame.realms.get(tRealm);
				// Only the first '@' splits the value: "admin@realm1" gives k = 5 and user
				// "admin", which then opens a login dialog.
				int k = value.indexOf('@');
				if (k != -1)
				{
					String tNamePass = value.substring(0, k);
					// The new instance queues itself in its constructor, so the reference is not
					// kept.
					new nInitialRealmLoad(myFrame,tRealm,tNamePass,null,true);
				} else
				{
					new nInitialRealmLoad(myFrame,tRealm,null,null);
				}
			}
						
		} else
		{
			myFrame.myRname = sRname;
			// A blank or missing RNAME queues nothing, so nothing happens at startup.
			if (sRname != null && sRname.trim().length() != 0)
			{
				fThreadPool.getCommonThreadPool().addTask(this);
			}
		}	
	}
	
	
	public nInitialRealmLoad(nEnterpriseMainFrame owner, String sRname, String sUsername, String sPassword)
	{
		this(owner, sRname, sUsername, sPassword, false);
	}

	/**
	 * The task is queued as the last step, after every field is set, so execute never sees unset
	 * fields.
	 */
	private nInitialRealmLoad(nEnterpriseMainFrame owner, String sRname, String sUsername, String sPassword, boolean showLogin)
	{
		this.sRname = sRname;
		this.sUsername = sUsername;
		this.sPassword = sPassword;	
		myFrame = owner;
		repeatLoginDialog = showLogin;
		fThreadPool.getCommonThreadPool().addTask(this);
	}
	
	@Override
	@SuppressWarnings("rawtypes")
    public void execute() {
		// Reachable through the public constructor; this instance's own constructor never queues a
		// blank name.
		if (sRname == null || sRname.trim().length() == 0)
		{
			JOptionPane.showMessageDialog(myFrame,"No RNAME specified","No Realm",JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (repeatLoginDialog)
		{
			nRealmConnection.connectToRealm(myFrame, sRname, sUsername);
			return;
		}
		
		try
		{
			myFrame.jStatus.setText("Connecting to Realm Server : "+sRname);
			
			nSessionAttributes nsa;
			try
			{
				nsa = new nSessionAttributes(sRname);
				nsa.setName("Enterprise Manager");
				nsa.setRequestUnthrottledConnection(true);
			}
			catch(Exception e)
			{
				JOptionPane.showMessageDialog(myFrame, "RNAME Error: "+e.getMessage(), "RNAME Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
						
			// countDown sets how many silent retries follow a Yes. After Yes it is 5, and the next
			// five failures only decrement it to 0. The sixth failure asks again. There is no
			// pause between attempts.
			boolean connected = false;
			int retryAttempt = 0;
			int countDown = 0;
			while (!connected)
			{
				try
				{					
					nRealmNode realm = myFrame.connectToRealm(nsa,sUsername, sPassword);						
					// Here a realm that reports a cluster is refused when clustering is disabled,
					// and its connection is closed.
					if (realm != null && realm.getCluster() != null && nRuntime.sEnableClustering == false)
					{
						JOptionPane.showMessageDialog(myFrame, "Unable to connect to this realm, since clustering in not supported by the currently installed version of Universal Messaging", "Realm Connection Error", JOptionPane.ERROR_MESSAGE);
						realm.close();
						return;
					}
				
					// Holding the mutex keeps tree changes from overlapping with the namespace
					// polling tasks. The notify at the end wakes one thread waiting on it.
					synchronized(myFrame.mutex)
					{
						nClusterNode cluster = realm.getCluster();
						nZone zone = realm.getZoneManager().getZone();
						if (!myFrame.realmNodes.containsRealm(realm))
						{
							myFrame.realmNodes.addChild(realm,sUsername, sPassword);
						}
						
						// Any failure while adding cluster or zone nodes is dropped. The realm
						// still counts as connected and is still recorded.
						try
						{
							if (cluster != null)
							{
								if(myFrame.clusterNodes.findNode(cluster.getName()) == null)
								{
									myFrame.clusterNodes.addChild(cluster);	
								}
								if (zone != null)
								{
									if(myFrame.zoneNodes.findNode(zone.getName()) == null)
									{
										myFrame.zoneNodes.addChild(new nZoneNode(zone, myFrame.zoneNodes,cluster));
									}
									else
									{
										((nZoneNode)myFrame.zoneNodes.findNode(zone.getName())).add(cluster);
									}		
								}
								
								// Other members of the cluster that are not yet in the tree get a
								// polling task, which connects to them.
								Vector realms = realm.getRealmList();
								for (int i=0;i<realms.size();i++)
								{
									nRealmNode r = (nRealmNode) realms.elementAt(i);
									if (!myFrame.realmNodes.containsRealm(r))
									{
										new initWaitForNamespace(r);
									}
								}
							}
							else if (zone != null)
							{
								//lets handle Zones!
								updateZoneNodesIfNeeded(realm,zone);
								
								Vector realms = realm.getRealmList();
								for (int i=0;i<realms.size();i++)
								{
									nRealmNode r = (nRealmNode) realms.elementAt(i);
									if (!myFrame.realmNodes.containsRealm(r))
									{
										new initWaitForNamespace(r, true);
									}
								}
							}
							
						}
						catch(Exception e)
						{
							// Ignored
						}
						myFrame.mutex.notify();
					}						
					connected = true;
					String s = realm.getName();
					if (sUsername != null && sUsername.length() != 0)
					{
						s = sUsername + "@"+s;
					}
					// The first saved entry whose value matches, ignoring case, is dropped, so the
					// same realm reached through a new connect string keeps just the new key.
					if (myFrame.realms.size() > 0)
					{
						Enumeration r = myFrame.realms.keys();
						while (r.hasMoreElements())
						{
							String tRealm = (String)r.nextElement();
							if (((String)myFrame.realms.get(tRealm)).equalsIgnoreCase(s))
							{
								myFrame.realms.remove(tRealm);
								break;
							}
						}
					}
					myFrame.realms.put(sRname,	s);
				}
				catch(nAdminSecurityException nase)
				{
					
					String msg = nase.getMessage();
					// A version mismatch is shown from that phrase onward and ends the loop with
					// no retry.
					if(msg != null && msg.contains("Client and server administration API release versions must be the same"))
					{
						msg = msg.substring(msg.indexOf("Client and server administration API release versions must be the same"), msg.length());
						JOptionPane.showMessageDialog(myFrame, msg);
						break;
					}
					else
					{
						if (JOptionPane.showConfirmDialog(myFrame,
								nase.getMessage() +" : "+sRname+". Do you wish to retry?", 
								"Retry Connection",
								JOptionPane.YES_NO_OPTION)== JOptionPane.NO_OPTION)
						{
							break;
						}
						else
						{
							myFrame.jStatus.setText("Retrying to connect to Realm Server <"+sRname+"> - Retry Attempt "+retryAttempt);
							retryAttempt++;
							// Setting countDown here also means the next five general admin
							// failures retry without asking.
							countDown = 5;
						}
					}
				}
				catch(nDuplicateNodeException dne)
				{
					JOptionPane.showMessageDialog(null, dne.getMessage()," Duplicate Node Error ", JOptionPane.WARNING_MESSAGE);
					break;
				}
				catch(nBaseAdminException e)
				{
					// The loop walks the cause chain and stops at the first
					// fAuthenticationException. tE is non-null only if one was found.
					Throwable tE = e;
					while (tE != null)
					{
						if (tE instanceof fAuthenticationException)
						{
							break;
						}
						tE = tE.getCause();
					}
					
					if (tE != null)
					{
						if (JOptionPane.showConfirmDialog(myFrame,
						"Invalid login credentials for "+sRname+" - Do you wish to retry?", 
						"Realm Connection Error",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						{
							// Returning here skips the prompt about keeping the saved entry and
							// leaves the status text as it is.
							nRealmConnection.connectToRealm(myFrame, sRname, sUsername);
							return;
						}	
						break;
					}
					
					if (countDown == 0)
					{
						if (JOptionPane.showConfirmDialog(myFrame,
							"Unable to establish communications with the RealmServer : "+sRname+". Do you wish to retry?", 
							"Retry Connection",
							JOptionPane.YES_NO_OPTION)== JOptionPane.NO_OPTION)
						{
							break;
						}
						else
						{
							myFrame.jStatus.setText("Retrying to connect to Realm Server <"+sRname+"> - Retry Attempt "+retryAttempt);
							retryAttempt++;
							countDown = 5;
						}
					}
					else
					{
						myFrame.jStatus.setText("Retrying to connect to Realm Server <"+sRname+">- Retry Attempt "+retryAttempt);
						retryAttempt++;
						countDown--;								
					}
				}
			}
			// The prompt appears only for a connection already in the saved list. Answering No
			// removes it and rewrites the config file.
			if (!connected)
			{
				if (myFrame.realms.get(sRname) != null)
				{
					if (JOptionPane.showConfirmDialog(myFrame,
						"Do you wish to try and connect to RealmServer : "+sRname+" next time?", 
						"Remove Connection From List",
						JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					{
						myFrame.realms.remove(sRname);
						try
						{
							myFrame.saveRealms(myFrame.configSaveFile);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}				
			}
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Every path that leaves the loop ends here, but the early returns above do not clear the
		// status.
		myFrame.jStatus.setText("");
	}

	@Override
    public boolean reQueue() {
		// Each load runs once and is never queued again.
		return false;
	}
	
	/**
	 * Adds one realm to the tree once its namespace is loaded. The constructor connects, and the
	 * scheduler then calls execute once the 1000 ms delay has passed.
	 */
	private class initWaitForNamespace extends fScheduledTask
	{
		private final nRealmNode realm;
		private boolean zoneUpdate = false;
		
		public initWaitForNamespace(nRealmNode node, boolean zoneUpdate)
		{
			this.realm = node;
			myFrame.connectToRealm(realm);
			this.zoneUpdate = zoneUpdate;
			fThreadScheduler.getInstance().addTask(this, 1000);
		}

		public initWaitForNamespace(nRealmNode node)
		{
			this(node,false);
		}

		
		@Override
		public void execute() {
			try
			{
				synchronized(myFrame.mutex)
				{
					if (realm.isNamespaceComplete())
					{
						if (!myFrame.realmNodes.containsRealm(realm))
						{
							myFrame.realmNodes.addChild(realm,sUsername, sPassword);
						}
						// The first connection detail becomes the saved key, as RNAME does for the
						// first realm.
						String sDetail = realm.getSession().getAttributes().getConnectionDetail(0);
						String s = realm.getName();
						if (!myFrame.realms.contains(realm.getName()))
						{							
							myFrame.realms.put(sDetail,s);
						}
						// Zone members update their zone node directly. Cluster members add their
						// cluster, and put it under the zone of the cluster master when it has
						// one.
						if (zoneUpdate)
						{
							nZoneManager aM = realm.getZoneManager();
							nZone zone = aM == null ? null : aM.getZone();	
							if (zone != null)
							{
								updateZoneNodesIfNeeded(realm,zone);
							}
						}
						else
						{
							nClusterNode cluster = realm.getCluster();
							if (cluster != null)
							{
								if(myFrame.clusterNodes.findNode(cluster.getName()) == null)
								{
									myFrame.clusterNodes.addChild(cluster);	
								}

								if (cluster.getMaster() != null)
								{
									nZoneManager aM = cluster.getMaster().getZoneManager();
									nZone zone = aM == null ? null : aM.getZone();	
									if (zone != null)
									{
										nZoneNode n = (nZoneNode) myFrame.zoneNodes.findNode(zone.getName());
										if(n == null)
										{
											myFrame.zoneNodes.addChild(new nZoneNode(zone, myFrame.zoneNodes,cluster));
										}
										else
										{
											n.add(cluster);
										}
									}		
								}
							}

							myFrame.mutex.notify();							
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public long reSchedule() {
			// The task keeps polling every 1000 ms only while the namespace is incomplete and the
			// realm is absent from the tree. If either condition changes, -1 stops it.
			if (!realm.isNamespaceComplete() && !myFrame.realmNodes.containsRealm(realm))
			{
				return 1000;
			}
			else
			{
				return -1;
			}
		}	
	}		
	
	/**
	 * An unknown zone gets a new node holding this realm. A realm already listed in its zone is
	 * removed and added again, which refreshes its entry. Otherwise the realm is added to the
	 * existing zone node.
	 */
	private void updateZoneNodesIfNeeded(nRealmNode n, nZone zone)
	{
		try
		{
			nZoneNode znode = (nZoneNode) myFrame.zoneNodes.findNode(zone.getName());
			if(znode == null)
			{
				myFrame.zoneNodes.addChild(new nZoneNode(zone, myFrame.zoneNodes,n));
			}
			else
			{
				//Lets have ANOTHER go... the zone is already in our tree...
				if (myFrame.zoneNodes.containsZoneMember(n, zone))
				{
					//In this case we will remove ourselves and add again
					myFrame.zoneNodes.removeZoneNode(n, zone);
					myFrame.zoneNodes.addZoneNode(n, zone);
				}
				else
				{
					//we can safely add ourselves to the tree node.
					znode.add(n);
				}
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
