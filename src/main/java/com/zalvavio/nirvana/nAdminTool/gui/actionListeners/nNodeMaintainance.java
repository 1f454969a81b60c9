/*
 * Frees unused space in every channel and queue at or below the popup node. The action listener
 * hands the popup node to MaintenenceRunner and starts it as a worker, so the tree walk runs off
 * the event thread. processNode calls freeUnusedSpace on a leaf. For a container it recurses,
 * depth first, through each child from getNodes. Nodes of other types are skipped.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.SwingWorker;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

/**
 * This class handles node maintainence actions and calls the freeUnusedSpace method on all contained leaf nodes
 */
public class nNodeMaintainance implements ActionListener
{

    private final nEnterpriseMainFrame myFrame;
    
    /**
     * @param aFrame the main enterprise frame
     */
    public nNodeMaintainance(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        nNode aNode = myFrame.getPopupNode();
        MaintenenceRunner runner = new MaintenenceRunner(aNode);
        runner.startWorker();
    }
    
    public static class MaintenenceRunner extends SwingWorker
    {
        private final nNode myNode;
        
        public MaintenenceRunner(nNode aNode)
        {
            myNode = aNode;
        }
        
        private void callMaint(nLeafNode aLeaf)
        {
            try
            {
                // A client failure on one leaf is dropped, so the walk goes on to the next
                // sibling.
                aLeaf.freeUnusedSpace();
            }
            catch (nBaseClientException e)
            {
            }
        }
        private void callMaint(nContainer aContainer)
        {
            // Recursion depth follows the depth of the container tree.
            Enumeration myKids = aContainer.getNodes();
            while(myKids.hasMoreElements())
            {
                nNode aKid = (nNode)myKids.nextElement();
                processNode(aKid);
            }
        }
        private void processNode(nNode aKid)
        {
            if(aKid instanceof nLeafNode)
            {
                callMaint((nLeafNode)aKid);
            }
            else if(aKid instanceof nContainer)
            {
                callMaint((nContainer)aKid);
            }
        }
        
        /**
         * Returns the start node when the walk finishes. If any other exception stops it partway,
         * a plain Object is returned instead, and the remaining nodes are not visited.
         */
        public Object doTheWork()
        {
            try
            {
                processNode(myNode);
            }
            catch(Exception e)
            {
                return new Object();
            }
            return myNode;
        }
    }

}
