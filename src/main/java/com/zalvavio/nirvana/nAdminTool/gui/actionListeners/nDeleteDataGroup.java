package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupsContainer;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Deletes data groups, if the data groups container is selected it will bring up a dialog
 * with a list of available data groups to delete. If another data group is selected
 * it will ask for confirmation and then delete it.
 *
 */
public class nDeleteDataGroup implements ActionListener
{
	private final nEnterpriseMainFrame myFrame;

	public nDeleteDataGroup(nEnterpriseMainFrame aFrame)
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
			nRealmNode realm = aObj.getRealmNode();
			// Nodes outside a realm do nothing here.
			if (realm == null) return;
			// The container opens a list dialog. Any other node is deleted as a single data group
			// named after the node.
			if(aObj instanceof nDataGroupsContainer)
			{
				nDialogHelper.getDeleteDataGroupDialog(aObj);
			}
			else
			{
				String message = "Are you sure you want to delete " + aObj.getName();
				int response = JOptionPane.showConfirmDialog(myFrame, message, "Confirm Deletion", JOptionPane.YES_NO_OPTION);
				if(response == JOptionPane.YES_OPTION)
				{
					// The data group is deleted by name through the realm's session, only after
					// the user answers Yes.
					realm.getSession().deleteDataGroup(aObj.getName());
					// The realm then becomes the current node.
					myFrame.getManager().setCurrentNode(realm);
				}
			}
			
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Data Group Deletion Error", JOptionPane.ERROR_MESSAGE);			
		}
	}
}
