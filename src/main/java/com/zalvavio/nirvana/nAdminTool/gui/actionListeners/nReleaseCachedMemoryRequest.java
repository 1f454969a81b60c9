/*
 * Asks the realm selected in the namespace tree to release its cached memory and shows an error
 * dialog if that fails.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class nReleaseCachedMemoryRequest implements ActionListener
{
    /**
     * Used only to read the tree selection; the error dialog is not parented to it.
     */
    private final nEnterpriseMainFrame myFrame;

    public nReleaseCachedMemoryRequest(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }

    public void actionPerformed(ActionEvent event)
    {
        // Any failure, including no selection or a non-realm node, is reported in an error
        // dialog.
        try
        {
            nTreeNode tn = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
            nRealmNode node = (nRealmNode) tn.getUserObject();
            node.releaseCachedMemory();
        }
        catch (Exception e)
        {
            // Concatenating e uses its toString, so the message shows the exception class as well
            // as its text.
            JOptionPane.showMessageDialog(null, "Unable to release cached memory: " + e,
                    "Release Cached Memory", JOptionPane.ERROR_MESSAGE);
        }
    }
}
