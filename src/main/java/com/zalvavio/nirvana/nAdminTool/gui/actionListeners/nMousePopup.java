/*
 * Turns a right-click on the admin tree into a context menu chosen by the type of node under the
 * cursor. The seven menus are built once in the constructor against the main frame and reused for
 * every click. Press and release events both go to one handler. That handler finds the tree node
 * at the click point, selects its row, and passes the event and node to the matching menu's
 * setContext.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupsContainer;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;
import com.zalvavio.nirvana.nAdminTool.gui.menus.nBasePopupMenu;
import com.zalvavio.nirvana.nAdminTool.gui.menus.nClusterPopupMenu;
import com.zalvavio.nirvana.nAdminTool.gui.menus.nContainerPopupMenu;
import com.zalvavio.nirvana.nAdminTool.gui.menus.nDataGroupsPopupMenu;
import com.zalvavio.nirvana.nAdminTool.gui.menus.nDurableNodePopupMenu;
import com.zalvavio.nirvana.nAdminTool.gui.menus.nEnterprisePopupMenu;
import com.zalvavio.nirvana.nAdminTool.gui.menus.nLeafNodePopupMenu;
import com.zalvavio.nirvana.nAdminTool.gui.menus.nZonePopupMenu;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * This class handles all popup menus obtained by right clicking on a
 * nTreeNode.
 */
public class nMousePopup extends MouseAdapter
{
	private final nEnterpriseMainFrame myFrame;
	/**
	 * The enterprise menu is shared by the enterprise node and the clusters, realms and zones
	 * group nodes.
	 */
	private final nBasePopupMenu jEnterpriseMenu;
    private final nBasePopupMenu jClusterMenu;
    private final nBasePopupMenu jNodeMenu;
    /**
     * Used for any nContainer that none of the earlier type checks matched.
     */
    private final nBasePopupMenu jRealmMenu;
    /**
     * Serves both the data-groups container and single data-group nodes.
     */
    private final nBasePopupMenu jDataGroupMenu;
    private final nBasePopupMenu jZoneMenu;
    private final nBasePopupMenu jDurableMenu;
    
    /**
     * @param aFrame the main enterprise frame
     */
    public nMousePopup(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
        jEnterpriseMenu = new nEnterprisePopupMenu(myFrame);
        jClusterMenu = new nClusterPopupMenu(myFrame);
        jNodeMenu = new nLeafNodePopupMenu(myFrame);
        jRealmMenu = new nContainerPopupMenu(myFrame);
        jDataGroupMenu = new nDataGroupsPopupMenu(myFrame);
        jZoneMenu = new nZonePopupMenu(myFrame);
        jDurableMenu = new nDurableNodePopupMenu(myFrame);
    }

    /**
     * Java reports the popup trigger on press on some platforms and on release on others, so both
     * events are routed through the same check.
     */
    public void mousePressed(MouseEvent arg0)
    {
        actionPerformed(arg0);
    }

    public void mouseReleased(MouseEvent arg0)
    {
        actionPerformed(arg0);
    }

    void actionPerformed(MouseEvent e)
    {
        // Events that are not the popup trigger skip straight to the change check at the end.
        if (e.isPopupTrigger())
        {
            nTreeNode treeNode = myFrame.getTreeNodeForLocation(e.getX(), e.getY());
            // A click on empty space returns here, skipping both the menu and the change check.
            if(treeNode == null)
                return;
            
            // The clicked row becomes the tree selection before the menu opens, even if another
            // row was selected.
            myFrame.getNameSpace().setSelectionPath( myFrame.getNameSpace().getPathForLocation( e.getX(), e.getY() ) );
            // The user object must be an nNode. The checks below run in order and the first match
            // wins.
            nNode node = (nNode) treeNode.getUserObject();
            if(node instanceof nLeafNode) //channel or queue
            {
            	this.jNodeMenu.setContext(e,node);
            }
            else if (node instanceof nEnterprise)
            {
            	jEnterpriseMenu.setContext(e,node);
            }
            else if (node instanceof nClusters)
            {
            	jEnterpriseMenu.setContext(e,node);
            }
            else if (node instanceof nRealms)
            {
            	jEnterpriseMenu.setContext(e,node);
            }
            else if (node instanceof nZones)
			{
            	jEnterpriseMenu.setContext(e,node);
			}
            else if (node instanceof nClusterNode)
            {
            	jClusterMenu.setContext(e,node);
            }
            else if (node instanceof nZoneNode)
            {
            	jZoneMenu.setContext(e,node);
            }
            else if (node instanceof nDataGroupsContainer)
            {
            	jDataGroupMenu.setContext(e,node);
            }
            else if (node instanceof nDataGroupNode)
            {
            	jDataGroupMenu.setContext(e,node);
            }
            else if (node instanceof nContainer)
            {
            	// Tested after the cluster, zone and data-group types, so a node matching one of
            	// those never gets this menu. A node matching no branch gets no menu at all.
            	jRealmMenu.setContext(e,node);
            }
            else if (node instanceof nDurableNode)
            {
                jDurableMenu.setContext(e,node);
            }
        }
        // Runs for every press or release that was not stopped by the empty-space return.
        myFrame.checkForChange();
    }
    
}
