/*
 * Shows a summary for a container node: an etched details strip across the top and a tab pane
 * below holding one child panel per entry in myPanels. register observes the node and hands it to
 * every child, and deregister undoes both.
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

public class nZonesSummaryPanel extends nBaseAdminPanel
{
	private final BorderLayout borderLayout1 = new BorderLayout();
	private nContainer myNode;
    private final JideTabbedPane jTabbedPane1 = getTabbedPane();
    private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();
    private final GradientPanel details = new GradientPanel();

	/**
	 * Constructor
	 */
	public nZonesSummaryPanel()
	{
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 *  Initialize
	 */
	void jbInit()
	{
		details.setBorder(BorderFactory.createEtchedBorder());
		myPanels.add( new nZoneSummaryInfo() );
		setLayout(borderLayout1);
		details.setLayout(new GridLayout(1, 2));
				
		add(jTabbedPane1, BorderLayout.CENTER );
		add( details, BorderLayout.NORTH );
		
		// Each child becomes one tab labelled with its own name, icon and tooltip, so children
		// must be in myPanels before this loop runs.
		for( nBaseAdminPanel panel : myPanels )jTabbedPane1.addTab( panel.getName(),  panel.getTabIcon(), panel, panel.getToolTipText());
	}

	/**
	 *  Register
	 */
	public void register(nNode node)
	{
		// Any node that is not an nContainer makes this cast throw ClassCastException.
		myNode = (nContainer) node;		
		myNode.addObserver(this);	
		for( nBaseAdminPanel panel: myPanels ) panel.register( myNode );
	}

	public void deregister()
	{
	for( nBaseAdminPanel panel: myPanels )panel.deregister();
		// Must follow register, or myNode is still null here.
		myNode.deleteObserver(this);
		
	}
	
	/**
	 *  Get node
	 */
	public nNode getNode()
	{
		return myNode;
	}

	/**
	 * Change notifications from the observed node are ignored by this panel.
	 */
	public void update( Observable observable, Object node )
	{
	}
	
	public String getName()
	{
		return "Zones Summary";
	}
	

}
