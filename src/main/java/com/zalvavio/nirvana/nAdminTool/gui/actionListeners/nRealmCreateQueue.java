/*
 * Opens the queue creation dialog for the container selected in the namespace tree, after skipping
 * the enterprise, realm-list and cluster grouping entries. The owning realm is the selection
 * itself when it is a realm node; otherwise it is the nearest realm ancestor. The dialog receives
 * that realm and the selection's path relative to it. Exceptions are reported in a "Queue Creation
 * Error" box.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;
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
 * This class deals with the action of creating a Queue
 */
public class nRealmCreateQueue implements ActionListener {
	private final nEnterpriseMainFrame myFrame;

	public nRealmCreateQueue(nEnterpriseMainFrame parent) {
		this.myFrame = parent;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			Object tp = myFrame.getNameSpace().getLastSelectedPathComponent();
			nContainer anl = (nContainer) ((nTreeNode) tp).getUserObject();
			
			// Grouping entries above the realm level cannot hold a queue, so the action returns
			// without doing anything.
			if ((anl instanceof nEnterprise) || (anl instanceof nRealms) || (anl instanceof nClusters)) return;
			
			// try find realm
			nRealmNode rn = null;
			// A selected realm is its own owner, so its parent chain is not searched.
			if (anl instanceof nRealmNode) {
				rn = (nRealmNode) anl;
			} else {
				// The climb starts from the parent and stops at the first realm node, so nested
				// folders resolve to their closest realm.
				nNode n = anl.getParent();
				while (n != null) {
					if (n instanceof nRealmNode) {
						rn = (nRealmNode) n;
						break;
					}
								
					n = n.getParent();
				}
			}
			
			// A selection with no realm above it gets no dialog.
			if (rn == null) return;
			// The path is computed relative to rn, so the dialog places the new queue under the
			// selected container within that realm.
			nDialogHelper.getQueueCreationDialog(rn, anl.getRelativePath(rn));
			
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Queue Creation Error", JOptionPane.ERROR_MESSAGE);
		}

	}

}
