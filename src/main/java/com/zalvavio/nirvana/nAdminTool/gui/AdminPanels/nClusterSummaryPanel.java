/*
 * Builds a Swing admin panel for a cluster node, with a tabbed pane in the centre holding one
 * summary info panel and an etched details strip above it. register casts the node to nClusters,
 * observes it and hands it to each child panel. deregister undoes both, so it must follow
 * register.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class nClusterSummaryPanel extends nBaseAdminPanel
{
	private final BorderLayout borderLayout1 = new BorderLayout();
	private nClusters myNode;

	private final JideTabbedPane jTabbedPane1 = getTabbedPane();

	private final ArrayList<nClusterSummaryInfoPanel> myPanels = new ArrayList<nClusterSummaryInfoPanel>();
	private final JPanel details = new JPanel();

	public nClusterSummaryPanel()
	{
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void jbInit()
	{
		details.setBorder(BorderFactory.createEtchedBorder());

		// This list decides the tabs: jbInit adds one tab per entry, so another summary view only
		// needs adding here.
		myPanels.add(new nClusterSummaryInfoPanel());


		setLayout(borderLayout1);
		details.setLayout(new GridLayout(1,2));

		add(jTabbedPane1, BorderLayout.CENTER);
		add(details, BorderLayout.NORTH);
		for (nClusterSummaryInfoPanel panel : myPanels)
		{
			jTabbedPane1.addTab(panel.getName(), panel.getTabIcon(), panel, panel.getToolTipText());
		}
	}

	@Override
	public void register(nNode node)
	{
		// A node that is not an nClusters makes this cast throw ClassCastException.
		myNode = (nClusters) node;
		myNode.addObserver(this);
		for (nClusterSummaryInfoPanel panel : myPanels)
		{
			panel.register(myNode);
		}
	}

	@Override
	public void deregister()
	{
		for (nClusterSummaryInfoPanel panel : myPanels)
		{
			panel.deregister();
		}
		// myNode is set only by register, so calling this first throws NullPointerException.
		myNode.deleteObserver(this);
	}

	public nNode getNode()
	{
		return myNode;
	}

	/**
	 * This panel takes no action on node updates.
	 */
	@Override
	public void update(Observable o, Object obj)
	{
	}

	@Override
	public String getName()
	{
		return "Clusters";
	}
}
