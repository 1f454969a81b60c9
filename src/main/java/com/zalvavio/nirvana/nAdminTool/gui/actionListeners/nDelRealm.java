/*
 * Passes whatever node is selected in the namespace tree to the realm-deletion dialog, with no
 * type check first. Exceptions, including one from an empty selection, appear in an error dialog.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class nDelRealm implements ActionListener
{
	private final nEnterpriseMainFrame myFrame;

	public nDelRealm(nEnterpriseMainFrame aFrame)
	{
		myFrame = aFrame;
	}

	public void actionPerformed(ActionEvent anEvent)
	{
		try
		{
			nTreeNode node = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
			nContainer aObj = (nContainer) node.getUserObject();
			// No filtering happens here; the selected container goes to the dialog as is.
			nDialogHelper.getDelRealmDialog(aObj);
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Delete Realm Error", JOptionPane.ERROR_MESSAGE);			
		}
	}
		
}
