package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdminAPI.nClusterMemberConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDuplicateChannelNameException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.MessageDisplay;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;

/**
 * Edits the member list of the selected cluster. Server changes run on a background thread, one
 * task at a time.
 */
public class nClusterModify implements ActionListener
{
	private final nEnterpriseMainFrame myFrame;
	/**
	 * Created on first use as a single daemon thread, so tasks run in submission order and do not
	 * keep the JVM alive.
	 */
	private ExecutorService executor;
	private boolean shutdownHookAdded;

	public nClusterModify(nEnterpriseMainFrame aFrame)
	{
		myFrame = aFrame;
	}

	@Override
	public void actionPerformed(ActionEvent anEvent)
	{
		try
		{
			nTreeNode node = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
			nContainer aObj = (nContainer) node.getUserObject();
			ArrayList<String> currentMembers = new ArrayList<String>();
			ArrayList<String> allOtherRealms = new ArrayList<String>();

			if(aObj instanceof nEnterprise || aObj instanceof nRealms || aObj instanceof nClusters) return;

			nClusterNode theCluster = null;
			if((aObj instanceof nClusterNode))
			{
				theCluster = (nClusterNode) aObj;
				Enumeration allRealms = theCluster.getNodes();
				// Build the list of existing member
				while(allRealms.hasMoreElements())
				{
					nRealmNode realmNode = (nRealmNode) allRealms.nextElement();
					currentMembers.add(realmNode.getName());
				}
			}

			// extract all realm names from HashTable and add them to a list
			Enumeration iter = myFrame.realms.keys();
			while(iter.hasMoreElements())
			{
				String key = (String) iter.nextElement();
				String val = (String) myFrame.realms.get(key);
				int index = val.indexOf('@');
				String shortName = (index == -1 ? val : val.substring(index + 1));
				// check if the realm exists and is not part of a cluster
				if(!currentMembers.contains(shortName) && !(myFrame.realmNodes.findNode(shortName) == null) && !(((nRealmNode) myFrame.realmNodes.findNode(shortName)).getCluster() != null)) 
				{
					allOtherRealms.add(shortName);
				}
			}

			Hashtable result = nDialogHelper.getClusterModifyDialog(myFrame.myEnterprise, theCluster, allOtherRealms );
			if(result == null) return;

			
			// Stays NO_OPTION unless a removed realm is a current member. The question is then
			// asked at most once for all removals.
			int deleteClusterObjects = JOptionPane.NO_OPTION;
			for(String realm : ((ArrayList<String>) result.get("NOTCHOSEN")))
			{
				nRealmNode rn = myFrame.realmNodes.getRealm(realm);
				// Unknown names and non-members do not trigger the question.
				if(rn == null || !theCluster.hasMember(rn)) continue;
				deleteClusterObjects = MessageDisplay.showConfirmation(myFrame, "Do you want to remove all cluster objects from removed members? Click 'Yes' to remove them, click 'No' to convert to local, or click 'Cancel' to forget it", "Confirm Cluster member changes", JOptionPane.YES_NO_CANCEL_OPTION);
				break;
			}
			// The task runs later with the dialog result and the answer captured here.
			getExecutor().submit(new UpdateMembersTask(theCluster, result, deleteClusterObjects));
			// The hook is registered only once per listener instance.
			if(!shutdownHookAdded)
			{
				addShutdownHook();
			}
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Cluster Modify Error", JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(e);
		}
	}

	/**
	 * At JVM shutdown, stops the executor from taking new tasks. shutdown() does not wait for a
	 * running task.
	 */
	private void addShutdownHook()
	{
		Thread shutdownHook = new Thread(() -> {
			if(executor != null)
			{
				executor.shutdown();
				executor = null;
			}
		});
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		shutdownHookAdded = true;
	}
	
	/**
	 * Three things could happen when you modify members of a cluster:
	 * - For each of the selected realms, if the realm name is not already a member of the cluster it will be added accordingly.
	 * - For each of the selected realms, if the realm name belongs to an existing cluster member, the corresponding member will be updated.
	 * - For each of the realms that are part of the cluster but not selected, they will be removed from the cluster.
	 */
	class UpdateMembersTask implements Runnable
	{
		private Hashtable result;
		private int deleteClusterObjects;
		private nClusterNode cluster;
		
		public UpdateMembersTask(nClusterNode cluster, Hashtable result, int deleteClusterObjects)
		{
			this.cluster = cluster;
			this.result = result;
			this.deleteClusterObjects = deleteClusterObjects;
		}

		@Override
		public void run()
		{
			try
			{
				// Masters are processed before slaves, and removals come last. An exception skips
				// every later step.
				processSelectedRealms((ArrayList<String>) result.get("MASTERS"), true);
				processSelectedRealms((ArrayList<String>) result.get("SLAVES"), false);
				for(String realm : ((ArrayList<String>) result.get("NOTCHOSEN")))
				{
					// Cancel leaves every removed realm as a member.
					if (deleteClusterObjects != JOptionPane.CANCEL_OPTION) // only do delete/update  as needed
					{
						nRealmNode rn = myFrame.realmNodes.getRealm(realm);
						if(rn == null) continue;
						if(cluster.hasMember(rn))
						{
							// YES removes the cluster objects from the member; NO converts them to
							// local.
							cluster.deleteMember(myFrame.realmNodes.getRealm(realm), deleteClusterObjects == JOptionPane.YES_OPTION);
						}
					}
				}
			} catch (Exception e)
			{
				MessageDisplay.showMessage(myFrame, e.getMessage(), "Cluster Modify Error", JOptionPane.ERROR_MESSAGE);
				nConstants.logger.error(e);
			}
		}
		
		/**
		 * - populates a map with realm entries have been added from the gui
		 * - adds a short wait for realm node successfully added in cluster members
		 * 
		 * @throws nBaseClientException
		 * @throws nDuplicateChannelNameException
		 */
		private void processSelectedRealms(ArrayList<String> selected, boolean isMaster) throws nBaseClientException, nDuplicateChannelNameException
		{
			Map<String, nClusterMemberConfiguration> addedRealms = new HashMap<String, nClusterMemberConfiguration>();
			for(String realm : selected)
			{
				nRealmNode rn = myFrame.realmNodes.getRealm(realm);
				if(rn == null) continue;
				nClusterMemberConfiguration cmc = new nClusterMemberConfiguration(rn, isMaster);
				if(!cluster.hasMember(rn))
				{
					addedRealms.put(realm, cmc);
				} else
				{
					cluster.modifyMember(cmc);
				}
			}
			// Additions are numbered from 1. With three new realms, waits follow only the first
			// and second.
			int count = 1;
			for(Map.Entry<String, nClusterMemberConfiguration> entry : addedRealms.entrySet())
			{
				try
				{
					cluster.addMember(entry.getValue());
					// short wait for every new node addition to join cluster members, except after the last one
					if(addedRealms.size() > 1 && count < addedRealms.size())
					{
						waitForNodeAddition(entry.getKey());
					}
					count++;
				} catch(nDuplicateChannelNameException ex)
				{
					MessageDisplay.showMessage(myFrame, "Cannot add cluster member " + entry.getKey() + " - local store names match cluster store names", "Error", JOptionPane.ERROR_MESSAGE);
					continue;
				}
			}
		}

		/**
		 * Polls for the node's addition to the cluster members for at most 5 seconds. If the node is added successfully,
		 * the loop exits.
		 */
		private void waitForNodeAddition(String realmName)
		{
			// 5000 ms polled in 10 ms steps gives at most 500 checks.
			int wait = 5000;
			try
			{
				while(!cluster.hasMember(realmName) && wait > 0)
				{
					Thread.sleep(10);
					wait -= 10;
				}
				if(cluster.hasMember(realmName))
				{
					nConstants.logger.info("Node " + realmName + " was added successfully");
				} else
				{
					nConstants.logger.warn("Node " + realmName + " was not added. This may result in inter-realm connections not being established.");
				}
			} catch(nBaseClientException e)
			{
				nConstants.logger.warn("Exception has been thrown while waiting for " + realmName + " to be added to cluster members");
			} catch (InterruptedException e)
			{
				// Restores the interrupt flag and returns without logging.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * After the shutdown hook clears the field, the next call creates a new executor.
	 */
	private ExecutorService getExecutor()
	{
		if(executor == null)
		{
			executor = Executors.newSingleThreadExecutor(r -> {
				Thread thread = Executors.defaultThreadFactory().newThread(r);
				thread.setDaemon(true);
				return thread;
			});
		}
		return executor;
	}
}
