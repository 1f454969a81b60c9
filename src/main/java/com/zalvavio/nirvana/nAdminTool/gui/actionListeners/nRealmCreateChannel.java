/*
 * Opens the channel creation dialog for the container selected in the namespace tree. Enterprise,
 * realm-list and cluster grouping entries are skipped. For anything else, nNodeUtilities finds the
 * owning realm and the container's path relative to it, and both are handed to the dialog.
 * Exceptions are shown in a "Channel Creation Error" box.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNodeUtilities;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @exclude 
 * This class deals with the action of creating a Channel in the realm
 */
public class nRealmCreateChannel implements ActionListener {
	private final nEnterpriseMainFrame myFrame;

	public nRealmCreateChannel(nEnterpriseMainFrame parent) {
		this.myFrame = parent;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			Object tp = myFrame.getNameSpace().getLastSelectedPathComponent();
			nContainer anl = (nContainer) ((nTreeNode) tp).getUserObject();
			
			// These top-level grouping entries belong to no single realm, so no channel can be
			// placed under them and the action does nothing.
			if ((anl instanceof nEnterprise) || (anl instanceof nRealms) || (anl instanceof nClusters)) return;
			
			// try find realm
			nRealmNode rn = nNodeUtilities.findParentRealmNode(anl, true, true) ;
			
			// A container with no realm found for it ends the action without a dialog.
			if (rn == null) return;
			// The relative path tells the dialog where the selected container sits beneath the
			// realm.
			String path = nNodeUtilities.findPathFromRealm(anl, true, true);
			
			nDialogHelper.getChannelCreationDialog(rn, path);
			
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Channel Creation Error", JOptionPane.ERROR_MESSAGE);
		}
	}

}
