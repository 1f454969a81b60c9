package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Asks the selected realm to release its cached memory.
 */
public class nReleaseCachedMemoryRequest implements ActionListener
{
    private final nEnterpriseMainFrame myFrame;

    public nReleaseCachedMemoryRequest(nEnterpriseMainFrame aFrame)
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
            node.releaseCachedMemory();
        }
        catch (Exception e)
        {
        }
    }
}
