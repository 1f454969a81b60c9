/*
 * Clears all nodes from the leaf selected in the namespace tree, which is typically a channel. It
 * casts the tree entry's user object to a leaf and climbs its parent chain looking for a realm
 * node. When one is found, it opens the purge-all dialog. Failures, such as a non-leaf or empty
 * selection, are reported in a "Purge Error" box.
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
 * This class deals with the action of clearing all
 * node on a channel in the nirvana namespace
 */
public class nNodePurgeAll implements ActionListener {
	private final nEnterpriseMainFrame myFrame;

	public nNodePurgeAll(nEnterpriseMainFrame myFrame) {
		this.myFrame = myFrame;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			Object tp = myFrame.getNameSpace().getLastSelectedPathComponent();
			nLeafNode anl = (nLeafNode) ((nTreeNode) tp).getUserObject();
			
			// try find realm
			nRealmNode rn = null;
			// The search starts from the leaf's parent and returns the first realm node met on the
			// way up.
			nNode n = anl.getParent();
			while (n != null) {
				if (n instanceof nRealmNode) {
					rn = (nRealmNode) n;
					break;
				}
							
				n = n.getParent();
			}
			
			// A leaf outside any realm gets no dialog, and the action simply returns.
			if (rn == null) return;
			nDialogHelper.getPurgeAllDialog(anl);
			
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Purge Error", JOptionPane.ERROR_MESSAGE);
		}
	}

}
