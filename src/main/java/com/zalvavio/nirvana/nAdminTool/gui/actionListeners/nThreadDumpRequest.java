/*
 * Asks the realm selected in the namespace tree for a thread dump and shows an error dialog if the
 * request fails.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JOptionPane;

public class nThreadDumpRequest implements ActionListener
{

    /**
     * Used only to read the tree selection; the dialog below has no parent.
     */
    private final nEnterpriseMainFrame myFrame;

    public nThreadDumpRequest(nEnterpriseMainFrame aFrame)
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
            node.requestThreadDump();
        }
        catch(Exception e)
        {
            // Uses getMessage, so an exception without a message is shown as the text null after
            // the prefix.
            JOptionPane.showMessageDialog(null, "Thread dump request failed: " + e.getMessage(),
                    "Thread Dump", JOptionPane.ERROR_MESSAGE);
        }
    }

}
