/*
 * Shows a realm node's log streams in a tabbed pane placed at the bottom: a main log tab always,
 * and three plugin tabs only when enhanced admin functions are on. register attaches each stream
 * panel as a listener on the node, and deregister removes them again, with isRegistered linking
 * the two calls.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nLogStreamPanel;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;

public class nNirvanaLogsPanel extends nBaseAdminPanel
{
	private final nLogStreamPanel myNirvanaPanel;
	private final nLogStreamPanel myAccessPanel;
	private final nLogStreamPanel myErrorPanel;
	private final nLogStreamPanel myPluginPanel;
	private nRealmNode myNode;
	private boolean isRegistered = false;

	public nNirvanaLogsPanel()
	{
		super();
		myNirvanaPanel = new nLogStreamPanel("Universal Messaging Log");
		myAccessPanel = new nLogStreamPanel("Plugin Access");
		myErrorPanel = new nLogStreamPanel("Plugin Error");
		myPluginPanel = new nLogStreamPanel("Plugin Manager");
		
		
		JideTabbedPane tabbedPane = nBaseAdminPanel.getTabbedPane();
		tabbedPane.addTab("Universal Messaging Log",fIconLoader.loadSmallImageIcon("report_magnify.png"), myNirvanaPanel);
		// The plugin panels exist even when their tabs are hidden, and register still attaches
		// them as listeners.
		if(nRuntime.sEnhancedAdminFunction)
		{
			tabbedPane.addTab("Plugin Access",fIconLoader.loadSmallImageIcon("report_magnify.png"), myAccessPanel);
			tabbedPane.addTab("Plugin Error",fIconLoader.loadSmallImageIcon("report_magnify.png"), myErrorPanel);
			tabbedPane.addTab("Plugin Log",fIconLoader.loadSmallImageIcon("report_magnify.png"), myPluginPanel);
		}
		tabbedPane.setTabPlacement(JideTabbedPane.BOTTOM);
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
	}

	public String getName()
	{
		return "Logs";
	}

	public void register(nNode node)
	{
		// Any other node type is ignored, so isRegistered stays false and a later deregister does
		// nothing.
		if (node instanceof nRealmNode)
		{
			isRegistered = true;
			myNode = (nRealmNode) node;
			myNode.addPluginAccessListener(myAccessPanel);
			myNode.addPluginErrorListener(myErrorPanel);
			myNode.addPluginLogListener(myPluginPanel);
			myNode.addLogListener(myNirvanaPanel);
			myNirvanaPanel.register(node);
		}
	}

	public void deregister()
	{
		// The flag keeps the del calls from running on a null node and makes a repeated deregister
		// a no-op.
		if (isRegistered == true)
		{
			isRegistered = false;
			myNode.delLogListener(myNirvanaPanel);
			myNode.delPluginAccessListener(myAccessPanel);
			myNode.delPluginErrorListener(myErrorPanel);
			myNode.delPluginLogListener(myPluginPanel);
		}
	}
	
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("report.png");
	}
	
	/**
	 * Returns null until a realm node is registered; deregister does not clear it.
	 */
	public nNode getNode() {
		return myNode;
	}

}
