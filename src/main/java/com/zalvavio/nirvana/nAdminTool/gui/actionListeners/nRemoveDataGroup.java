/*
 * Removes the data group selected in the namespace tree from its parent data group after a
 * yes/no/cancel confirmation, and reports failures in an error dialog.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class nRemoveDataGroup implements ActionListener 
{
	private final nEnterpriseMainFrame myFrame;
	
	public nRemoveDataGroup(nEnterpriseMainFrame aFrame)
	{
		myFrame = aFrame;
	}
	
	/**
	 * Handle the event
	 */
	public void actionPerformed(ActionEvent event)
    {
        try
        {   
        	nTreeNode tn = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
        	nContainer dgNode = (nContainer) tn.getUserObject();
        	// A container with no realm node is skipped silently, without a prompt.
        	if (dgNode.getRealmNode() == null)
        	{
                return;
            }            
            String message = "Are you sure you want to remove " + dgNode.getName() + " from " + dgNode.getParent().getName();
            int retval = JOptionPane.showConfirmDialog(myFrame, message, "Confirm Removal", JOptionPane.YES_NO_CANCEL_OPTION);        
            // Only Yes removes; No, Cancel and closing the dialog all leave the data group in
            // place.
            if (retval == JOptionPane.YES_OPTION)
            {
            	nDataGroupNode parent = (nDataGroupNode) dgNode.getParent();
            	// Casting through Object lets this compile whatever the static types. A selection
            	// that is not a data group fails here at runtime and reaches the error dialog.
            	nDataGroupNode nodeToRemove = (nDataGroupNode) (Object) dgNode;
            	parent.getDataGroup().remove(nodeToRemove.getDataGroup());
            }
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Data Group Removal Error", JOptionPane.ERROR_MESSAGE);
        }
    }	
}
