/*
 * Links the selected cluster to another cluster chosen in a dialog by calling
 * registerRemoteCluster on the selected one with the dialog's target. Only a cluster node
 * selection reaches the dialog. Failures are shown in an error dialog and logged.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public class nClusterLink implements ActionListener
{
	private final nEnterpriseMainFrame myFrame;

	public nClusterLink(nEnterpriseMainFrame aFrame)
	{
		myFrame = aFrame;
	}

	public void actionPerformed(ActionEvent anEvent)
	{
		try
		{
			nTreeNode node = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
			nContainer aObj = (nContainer) node.getUserObject();

			if(aObj instanceof nEnterprise || aObj instanceof nRealms || aObj instanceof nClusters) return;

			// Stays null unless a cluster node is selected; with no cluster the action does nothing.
			nClusterNode theCluster = null;
			// The frame's cluster collection is handed to the link dialog along with the selected
			// cluster.
			nClusters clusters = myFrame.clusterNodes;
			if((aObj instanceof nClusterNode))
			{
				theCluster = (nClusterNode) aObj;
			}
			if(theCluster == null) return;
			
			Hashtable result = nDialogHelper.getClusterLinkDialog(theCluster, clusters);
			// A null result returns before any registration is made.
			if(result == null) return;
			// The target cluster is read from the dialog result under the key "TO".
			nClusterNode to = (nClusterNode)result.get("TO");
			theCluster.registerRemoteCluster(to);
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Cluster to Cluster Connection Error", JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(e);
		}
	}
}
