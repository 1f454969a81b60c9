/*
 * Opens the queue-creation dialog for the node selected in the namespace tree. When that node is a
 * cluster, it first takes the cluster's first non-null realm. It then shows an error dialog and
 * stops if any entry in the cluster connection status reports offline. Enterprise, realms-group
 * and clusters-group selections are ignored, and any exception, including one from an empty
 * selection, is shown as an error dialog.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatusEntry;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;

public class nClusterCreateQueue implements ActionListener
{
	private final nEnterpriseMainFrame myFrame;

	public nClusterCreateQueue(nEnterpriseMainFrame aFrame)
	{
		myFrame = aFrame;
	}

	public void actionPerformed(ActionEvent anEvent)
	{
		try
		{
			nTreeNode node = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
			nContainer aObj = (nContainer) node.getUserObject();

			// The three grouping nodes return silently, so no dialog opens for them.
			if(aObj instanceof nEnterprise || aObj instanceof nRealms || aObj instanceof nClusters) return;

			nRealmNode theRealm = null;
			if(aObj instanceof nClusterNode)
			{
				nClusterNode c = (nClusterNode) aObj;
				Enumeration allRealms = c.getNodes();
				// pick the first realm of the cluster
				while(allRealms.hasMoreElements())
				{
					theRealm = (nRealmNode) allRealms.nextElement();
					// Null elements are skipped, so theRealm ends as the first non-null node, or
					// null if the enumeration is empty or holds only nulls.
					if (theRealm != null)
						break;
				}
				
				// check if all realms are online when creating queue on a cluster
				Vector nodesInClusterStatus = c.getClusterConnectionStatus();
				for(int i=0; i < nodesInClusterStatus.size() ; i++)
				{
					nClusterStatusEntry status = ((nClusterStatus) nodesInClusterStatus.elementAt(i)).getStatus(i);
					if (!status.isOnline())
					{
						JOptionPane.showMessageDialog(myFrame, "Cannot create queue on cluster " + c.getName() + " " + status.getName() + " is offline", "Cluster Queue Creation Error", JOptionPane.ERROR_MESSAGE);
						// One offline entry is enough to stop; later status entries are not
						// checked.
						return;
					}
				}
			}
			// For a selection that is not a cluster node, theRealm is still null when passed here.
			nDialogHelper.getQueueCreationDialog(theRealm);
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Cluster Queue Creation Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
