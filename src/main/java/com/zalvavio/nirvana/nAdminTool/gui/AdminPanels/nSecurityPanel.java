/*
 * Groups a realm's security views into two tabs, one for ACLs and one for security groups, both
 * built for the realm given at construction. Later register and deregister calls are passed on to
 * both child panels.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

/**
 * Creates a Security Panel for a Realm Node
 *
 */
public class nSecurityPanel extends nBaseAdminPanel
{
  private nRealmNode myNode;
  private nACLPanel myAcls;
  private nSecurityGroupPanel myGroups;
public nSecurityPanel(nRealmNode node)
{

  myNode = node;
  
  JideTabbedPane myTabbedPane = getTabbedPane();
  myAcls = new nACLPanel(myNode);
  myAcls.setName("ACLs");
  myGroups = new nSecurityGroupPanel(myNode);
  myGroups.setName("Groups");

  myTabbedPane.addTab(myAcls.getName(), myAcls.getTabIcon(), myAcls);  
  myTabbedPane.addTab(myGroups.getName(), myGroups.getTabIcon(), myGroups);  
  myTabbedPane.setTabPlacement(SwingConstants.TOP);
  
  setLayout(new BorderLayout());
  add(myTabbedPane, BorderLayout.CENTER);
}
@Override
protected ImageIcon getTabIcon()
{
  // Reuses the ACL panel's icon for this panel's own tab.
  return myAcls.getTabIcon();
}
public String getName()
{
  return "Security";
}
@Override
public void register(nNode theNode)
{
	// Nodes that are not realm nodes are ignored, so the current realm and the child panels stay
	// as they were.
	if (theNode instanceof nRealmNode) {
  myNode = (nRealmNode)theNode;
  myAcls.register(myNode);
  myGroups.register(myNode);
	}
}
@Override
public void deregister()
{
  myAcls.deregister();
  myGroups.deregister();
}

}
