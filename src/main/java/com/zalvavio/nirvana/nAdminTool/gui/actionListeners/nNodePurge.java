/*
 * Purges a leaf node picked in the namespace tree. The action takes the leaf behind the selected
 * tree entry and walks up its parents to check that it sits under a realm node. Only then does it
 * open the purge dialog. Any exception is shown in an error box titled "Purge Error", including a
 * cast failure when the selection is not a leaf, or an empty selection.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * @exclude 
 * This class deals with the action of purging a
 * node in the nirvana namespace
 */
public class nNodePurge implements ActionListener {
	private final nEnterpriseMainFrame myFrame;

	public nNodePurge(nEnterpriseMainFrame myFrame) {
		this.myFrame = myFrame;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			Object tp = myFrame.getNameSpace().getLastSelectedPathComponent();
			nLeafNode anl = (nLeafNode) ((nTreeNode) tp).getUserObject();
			
			// try find realm
			nRealmNode rn = null;
			// The walk stops at the nearest realm ancestor. If the leaf has no realm above it, the
			// loop runs off the top and rn stays null.
			nNode n = anl.getParent();
			while (n != null) {
				if (n instanceof nRealmNode) {
					rn = (nRealmNode) n;
					break;
				}
							
				n = n.getParent();
			}
			
			// When there is no enclosing realm, the action ends quietly and no dialog appears.
			if (rn == null) return;
			nDialogHelper.getPurgeDialog(anl);
			
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Purge Error", JOptionPane.ERROR_MESSAGE);
		}
	}

}
