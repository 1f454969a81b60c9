/*
 * Shows one service as a header of name, description and stored event count above tabs for status,
 * ACLs, connections and, outside view-only mode, channel snooping. register binds the panel to a
 * service node, observes it, hands it to every tab panel and fills the header. Each later
 * notification refreshes the name and event count through update. deregister stops observing and
 * deregisters the tabs, so it needs a prior register.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nServiceNode;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for displaying the details of a service
 *
 */
public class nServicePanel extends nBaseAdminPanel
{
	
	private final BorderLayout borderLayout1=new BorderLayout();
	private nServiceNode myNode;
	/**
	 * Filled from the base class while the fields initialize, before the constructor body runs
	 * jbInit.
	 */
	private final JideTabbedPane jTabbedPane1 =getTabbedPane();
	private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();
	private final JPanel details = new JPanel();
	private final JLabel desc = new JLabel("");
	private final JLabel lblName = new JLabel("");
	private final JLabel lblevents = new JLabel("");
	/**
	 * Constructs a new nServicePanel
	 *
	 */
	public nServicePanel()
	{
		 try
		 {
			 jbInit();
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
	 }

	void jbInit()
	{
		details.setBorder(BorderFactory.createEtchedBorder());
		details.add(desc, null);
		myPanels.add(new nServiceStatus());
		myPanels.add(new nACLPanel(myNode));
		myPanels.add(new nConnectionMainPanel());
		// The view-only flag is read only once here, so changing it later does not add or remove
		// the snoop tab.
		if (!nDefaultManager.isViewOnly)
			myPanels.add(new nChannelSnoop());
		
		fStatusPanel statsPanel = new fStatusPanel("Service Details");
		statsPanel.addStatus(new JLabel("Name"),this.lblName);
		statsPanel.addStatus(new JLabel("Description"),this.desc);
		statsPanel.addStatus(new JLabel("Events in Store"),this.lblevents);

		this.setLayout(borderLayout1);
		this.add(jTabbedPane1,BorderLayout.CENTER);
		this.add(statsPanel,BorderLayout.NORTH);
		
		for (nBaseAdminPanel panel : myPanels)
		{
			jTabbedPane1.addTab(panel.getName(),panel.getTabIcon(),panel,panel.getToolTipText());
		}
	}
	public void register(nNode node)
	{
		 // The cast throws ClassCastException if the node is not a service node.
		 myNode =(nServiceNode)node;
		 this.myNode.addObserver(this);
		 for (nBaseAdminPanel panel : myPanels)
		 {
			 panel.register(myNode);
		 }
		 desc.setText( myNode.getInformation().getDescription());
		 desc.setToolTipText(myNode.getInformation().getDescription());
		 // Called directly so the name and event count appear at once rather than after the node's
		 // first change.
		 update(myNode, null);
	}
	 public void deregister()
	 {
		 myNode.deleteObserver(this);
		 for (nBaseAdminPanel panel : myPanels)
		 {
			 panel.deregister();
		 }
	 }

	 public nNode getNode()
	 {
		return myNode;
	 }
	@Override
	public void update(Observable server, Object channel ) {
		// Both arguments are ignored; the values are read from the registered node.
		lblevents.setText("" + myNode.getCurrentNumberOfEvents());
		lblName.setText(myNode.getName());

	}
	
	 public String getName()
	 {
		 return "Services";
	 }
}
