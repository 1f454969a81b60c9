/*
 * Context menu for a cluster node in the admin tool, offering four actions: modify members, create
 * a cluster channel, create a cluster queue and add a remote cluster connection. Each item is
 * wired to a listener built with the main frame and added in three separator-divided groups. An
 * item is enabled only when clustering is on in the runtime and the tool is not view-only.
 * setContext rechecks those two static flags each time the menu opens, records the clicked node on
 * the frame, and shows the menu.
 */
package com.zalvavio.nirvana.nAdminTool.gui.menus;

import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nClusterCreateChannel;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nClusterCreateQueue;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nClusterLink;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nClusterModify;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

public class nClusterPopupMenu extends nBasePopupMenu
{
	private final JMenuItem jClusterModifyMembers = new JMenuItem("Modify Cluster Members");
	private final JMenuItem jClusterCreateChannel = new JMenuItem("Create Cluster Channel");
	private final JMenuItem jClusterCreateQueue = new JMenuItem("Create Cluster Queue");
	private final JMenuItem jClusterCreateLink = new JMenuItem("Add Remote Cluster Connection");
	private final nEnterpriseMainFrame myFrame;
	
    /**
     * The enable checks here set the starting state, and setContext repeats them before each
     * display.
     */
    public nClusterPopupMenu(nEnterpriseMainFrame frame)
    {
    	this.myFrame = frame;
    	jClusterModifyMembers.addActionListener(new nClusterModify(this.myFrame));
    	jClusterModifyMembers.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
    	jClusterCreateChannel.addActionListener(new nClusterCreateChannel(this.myFrame));
    	jClusterCreateChannel.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
    	jClusterCreateQueue.addActionListener(new nClusterCreateQueue(this.myFrame));
    	jClusterCreateQueue.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
    	jClusterCreateLink.addActionListener(new nClusterLink(this.myFrame));
    	jClusterCreateLink.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);

    	add(jClusterModifyMembers);
    	addSeparator();
    	add(jClusterCreateChannel);
    	add(jClusterCreateQueue);
    	addSeparator();
    	add(jClusterCreateLink);
    }

    /**
     * The enabled states are recomputed from the static flags so they match the flags at the
     * moment the menu opens, not when it was built.
     */
    public void setContext(MouseEvent e, nNode node)
    {
    	jClusterModifyMembers.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
    	jClusterCreateChannel.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
    	jClusterCreateQueue.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
    	jClusterCreateLink.setEnabled(nRuntime.sEnableClustering && !nDefaultManager.isViewOnly);
    	
    	// The node is stored on the frame before the menu appears, so it is already in place by
    	// the time an item can be chosen.
    	this.myFrame.setPopupNode(node);    	
    	// The event's x and y are used as coordinates within the frame's name-space component.
    	this.show(myFrame.getNameSpace(), e.getX(), e.getY());
    }
}
