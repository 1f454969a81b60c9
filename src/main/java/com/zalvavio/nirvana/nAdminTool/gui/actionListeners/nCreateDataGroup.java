/*
 * Opens the create-data-group dialog for the selected tree node, but only when that node belongs
 * to a realm. Any exception, including one from an empty selection, is shown in an error dialog.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Creates new data groups
 *
 */
public class nCreateDataGroup implements ActionListener
{
	private final nEnterpriseMainFrame myFrame;

	/**
	 * Constructor.
	 */
	public nCreateDataGroup(nEnterpriseMainFrame aFrame)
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
			// A node whose getRealmNode() returns null leaves without opening a dialog.
			if (aObj.getRealmNode() == null) return;
			nDialogHelper.getCreateDataGroupDialog(aObj);
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Create Data Group Error", JOptionPane.ERROR_MESSAGE);		
		}
	}
}
