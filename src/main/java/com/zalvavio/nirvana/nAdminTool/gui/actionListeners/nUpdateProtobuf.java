/*
 * Opens the protobuf update dialog for the leaf selected in the namespace tree, but only when the
 * leaf has an nRealmNode among its ancestors.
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

public class nUpdateProtobuf implements ActionListener
{

    private final nEnterpriseMainFrame myFrame;

    public nUpdateProtobuf(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }

    public void actionPerformed(ActionEvent event)
    {
        try
        {
            nTreeNode tn = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
            nLeafNode leaf = (nLeafNode) tn.getUserObject();
            nRealmNode parent = null;
            // Walks up from the leaf's parent until it meets an nRealmNode or runs out of parents.
            // For a leaf whose parent is a container inside a realm, the second pass of the loop
            // finds the realm.
            nNode node = leaf.getParent();
            while(node!=null)
            {
                if(node instanceof nRealmNode)
                {
                    parent = (nRealmNode)node; 
                    break;                   
                }
                node = node.getParent();
            }            
            // With no realm ancestor the action ends silently; the realm found is used only for
            // this presence check.
            if(parent==null){return;}
            nDialogHelper.getProtobufUpdateDialog(leaf);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Purge Error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
