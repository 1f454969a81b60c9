/*
 * Opens the channel ACL dialog for the container selected in the namespace tree and shows any
 * failure in an error dialog owned by the frame.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class nSetChannelACLs implements ActionListener
{
    private final nEnterpriseMainFrame myFrame;

    public nSetChannelACLs(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }

    public void actionPerformed(ActionEvent event)
    {
        try
        {
            nTreeNode con = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
            // No selection throws NullPointerException, and a user object that is not an
            // nContainer throws ClassCastException; both are caught below.
            nDialogHelper.getContainerChannelAclDialog((nContainer) con.getUserObject());            
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Container set Acl error", JOptionPane.ERROR_MESSAGE);
        }
    }    
}
