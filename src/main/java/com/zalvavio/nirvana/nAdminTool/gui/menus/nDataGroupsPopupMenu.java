/*
 * Builds one reusable popup menu of five data group actions, each wired to a listener that gets
 * the main frame. setContext must be called before each showing: it picks enabled states and
 * labels from the clicked node and the view-only flag, records the node on the frame, then shows
 * the menu. A container node gets generic labels and a single group node gets labels naming it.
 */
package com.zalvavio.nirvana.nAdminTool.gui.menus;

import com.zalvavio.nirvana.nAdminAPI.nDataGroupsContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nAddDataGroup;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nCreateDataGroup;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nDeleteDataGroup;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodePublish;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRemoveDataGroup;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

public class nDataGroupsPopupMenu extends nBasePopupMenu
{
	private final JMenuItem jCreateGroup = new JMenuItem("Create Data Group");
	private final JMenuItem jDelGroup = new JMenuItem("Delete A Data Group");
	private final JMenuItem jPubGroup = new JMenuItem("Publish to Data Group");
	private final JMenuItem jAddGroup = new JMenuItem("Add A Data Group");
	private final JMenuItem jRemoveGroup = new JMenuItem("Remove A Data Group");
	private final nEnterpriseMainFrame myFrame;
	
    public nDataGroupsPopupMenu(nEnterpriseMainFrame manager)
    {
    	myFrame = manager;
    	jCreateGroup.addActionListener(new nCreateDataGroup(manager));
    	jDelGroup.addActionListener(new nDeleteDataGroup(manager));
    	jPubGroup.addActionListener(new nNodePublish(manager));
    	jAddGroup.addActionListener(new nAddDataGroup(manager));
    	jRemoveGroup.addActionListener(new nRemoveDataGroup(manager));

    	this.add(jCreateGroup);
    	this.add(jDelGroup);
    	this.add(jPubGroup);
    	this.addSeparator();
    	
    	this.add(jAddGroup);
    	this.add(jRemoveGroup);
    }    
    /**
     * Because the same items serve every click, both branches set the enabled state of all five
     * items.
     */
    public void setContext(MouseEvent evt, nNode node)
    {
    	if (node instanceof nDataGroupsContainer)
    	{
    		// In view-only mode every item that changes data is disabled.
    		jCreateGroup.setEnabled(!nDefaultManager.isViewOnly);
    		jDelGroup.setEnabled(!nDefaultManager.isViewOnly);
    		jPubGroup.setEnabled(!nDefaultManager.isViewOnly);
    		// Adding or removing applies to a single group, so these stay off for the container.
    		jAddGroup.setEnabled(false);
    		jRemoveGroup.setEnabled(false);
    		
    		// The labels are reset here because an earlier call for a single group may have left
    		// that group's name in them.
    		jDelGroup.setText("Delete A Data Group");
    		jAddGroup.setText("Add A Data Group");
    		jPubGroup.setText("Publish to Default Data Group");
    		jRemoveGroup.setText("Remove A Data Group");
    	}
    	else
    	{
    		// A single group cannot hold new groups created here, so Create is always off in this
    		// branch.
    		jCreateGroup.setEnabled(false);
    		jDelGroup.setEnabled(!nDefaultManager.isViewOnly);
    		jAddGroup.setEnabled(!nDefaultManager.isViewOnly);
    		jPubGroup.setEnabled(!nDefaultManager.isViewOnly);
    		jRemoveGroup.setEnabled(!nDefaultManager.isViewOnly);
    		
    		// For a group named G1 under a parent named Root, the labels become "Delete G1", "Add
    		// A Data Group to G1", "Publish to G1" and "Remove G1 from Root".
    		jDelGroup.setText("Delete " + node.getName());
    		jAddGroup.setText("Add A Data Group to " + node.getName());
    		jPubGroup.setText("Publish to " + node.getName());
    		// This branch needs node.getParent() to be non-null, since its name is read for the
    		// label.
    		jRemoveGroup.setText("Remove " + node.getName() + " from " + node.getParent().getName());
    	}
    	// The frame records the node before the menu is shown, so the node is set by the time an
    	// item can be picked.
    	myFrame.setPopupNode(node);
    	this.show(myFrame.getNameSpace(), evt.getX(), evt.getY());
    }
}
