/*
 * Shows a realm summary view: a tabbed pane fills the centre and an etched-border gradient panel
 * sits along the top, with each child admin panel added as one tab. Children are created once in
 * jbInit, so only the realm summary info panel appears. register casts the node to nContainer,
 * observes it and passes the same node to every child; deregister undoes this in reverse, so
 * register must have run first.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.BorderFactory;

public class nRealmsSummaryPanel extends nBaseAdminPanel
{

	private final BorderLayout borderLayout1 = new BorderLayout();
	private nContainer myNode;
	private final JideTabbedPane jTabbedPane1 = nBaseAdminPanel.getTabbedPane();
	/**
	 * Child panels, filled in jbInit before any register or deregister call iterates it.
	 */
	private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();
	private final GradientPanel details = new GradientPanel();

    public nRealmsSummaryPanel()
    {
		super();
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Child panels must be in myPanels before the tab loop runs, or they get no tab.
	 */
	void jbInit()
	{
		details.setBorder(BorderFactory.createEtchedBorder());
		myPanels.add(new nRealmsSummaryInfo());
		this.setLayout(borderLayout1);
		// One row and two columns, so the top strip can hold two components side by side.
		details.setLayout(new GridLayout(1, 2));
		this.add(jTabbedPane1, BorderLayout.CENTER);
		this.add(details, BorderLayout.NORTH);

		for (nBaseAdminPanel panel : myPanels)
		{
			jTabbedPane1.addTab(panel.getName(), panel.getTabIcon(), panel, panel.getToolTipText());
		}
	}

	@Override
	public void register(nNode node)
	{
		// Throws ClassCastException if the node is not an nContainer.
		myNode = (nContainer)node;
		myNode.addObserver(this);
		for (nBaseAdminPanel panel : myPanels)
		{
			panel.register(myNode);
		}
	}

	@Override
	public void deregister()
	{
		for (nBaseAdminPanel panel : myPanels)
		{
			panel.deregister();
		}
		// Relies on register having set myNode; children are detached first.
		myNode.deleteObserver(this);
	}

	public nNode getNode()
	{
		return myNode;
	}

	@Override
	public void update(Observable arg0, Object arg1)
	{
	}

	@Override
	public String getName()
	{
		return "Realms Summary";
	}

}
