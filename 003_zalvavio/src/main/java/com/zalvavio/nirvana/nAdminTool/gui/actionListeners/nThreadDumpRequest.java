package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Asks the selected realm for a thread dump.
 */
public class nThreadDumpRequest implements ActionListener
{

    private final nEnterpriseMainFrame myFrame;

    public nThreadDumpRequest(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }

    public void actionPerformed(ActionEvent event)
    {
        // Any failure, including no selection or a non-realm node, is swallowed with no dialog or
        // log.
        try
        {
            nTreeNode tn = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
            nRealmNode node = (nRealmNode) tn.getUserObject();
            node.requestThreadDump();
        }
        catch(Exception e)
        {
            
        }
    }

}
