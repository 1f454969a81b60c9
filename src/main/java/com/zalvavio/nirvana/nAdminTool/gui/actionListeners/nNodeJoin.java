package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * This class handles joining two nodes together
 */
public class nNodeJoin implements ActionListener
{
    private final nEnterpriseMainFrame myFrame;

    /**
     * @param aFrame the main enterprise frame
     */
    public nNodeJoin(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // This uses the tree selection, not the popup node. The casts require a selected
            // nTreeNode holding an nLeafNode. A failed cast is not caught below.
            nTreeNode currentNode = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
            nLeafNode aNode = (nLeafNode) currentNode.getUserObject();
            nNode myRealm = null;

            nLeafNode firstNode = null;

            // This walks up to the nearest enclosing nRealmNode. If there is none, the action
            // returns silently.
            myRealm = aNode.getParent();
            while (myRealm != null)
            {
                // Stop at the enclosing realm node
                if (myRealm instanceof nRealmNode)
                {
                    break;
                }
                myRealm = myRealm.getParent();
            }

            if (myRealm == null)
            {
                return;
            }
            Hashtable creationParams = nDialogHelper.getJoinCreationDialog((nRealmNode) myRealm, aNode, firstNode);
            if (creationParams != null)
            {
                nLeafNode nNodeFrom = (nLeafNode) creationParams.get("FROM");
                nLeafNode nNodeTo = (nLeafNode) creationParams.get("TO");
                // The hop count stays -1 when HOPS is missing or empty. Non-numeric text shows
                // an error dialog and no join is made.
                int numHops = -1;
                String filter = (String) creationParams.get("FILTER");
                String hops = (String) creationParams.get("HOPS");
                if (hops != null && hops.length() != 0)
                {
                    try
                    {
                        numHops = Integer.parseInt(hops);
                    }
                    catch (NumberFormatException nfe)
                    {
                        JOptionPane.showMessageDialog(myFrame, "Invalid hop count: " + hops, "Join Creation Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                // ALLOW and ARCHIVE must be present, because toString() is called on them.
                // Boolean.valueOf is true only for "true", ignoring case.
                boolean allowDup = Boolean.valueOf(creationParams.get("ALLOW").toString());

                boolean populate = Boolean.valueOf(creationParams.get("ARCHIVE").toString());

                // An archive join uses only the filter. The hops and duplicate settings apply only
                // to a normal join.
                if (populate)
                {
                    nNodeFrom.archiveJoin(nNodeTo, filter);
                }
                else
                {
                    nNodeFrom.join(nNodeTo, true, numHops, filter, allowDup);
                }
            }
        }
        catch (nBaseAdminException ex)
        {
            JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Join Creation Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
