/*
 * Shows a cluster's member list in a scrolling table. The first register call stores the cluster
 * and builds the border, model and table. Later register calls do nothing while a cluster is held.
 * deregister asks the model to deregister and drops the table and cluster references. Clearing the
 * cluster reference lets the next register call run the build again.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nClusterMemberTableModel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

/**
 * Displays basic cluster information.
 * 
 */
public class nClusterTablePanel extends JPanel
{
	/**
	 * Non-null while a cluster is registered; register checks it to decide whether to build the
	 * panel.
	 */
	private nClusterNode myNode;

	private nClusterMemberTableModel myModel;

	private JTable myTable;

	private final BorderLayout borderLayout1 = new BorderLayout();

	/**
	 * Assembles the panel.
	 */
	private void jbInit()
	{
		this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Cluster Members"));
		this.setLayout(borderLayout1);
		// The model is built with myNode, so register must assign myNode before calling jbInit.
		myModel = new nClusterMemberTableModel(myNode);
		myTable = new JTable(myModel);
		myTable.setAutoCreateColumnsFromModel(false);
		myModel.setTable(myTable);
		JScrollPane scroll = new JScrollPane(myTable);
		// The vertical bar is always shown and horizontal scrolling is off, so columns must fit
		// the panel's width.
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.add(scroll, BorderLayout.CENTER);
	}
	
	public void register(nClusterNode node)
	{
		if (myNode == null)
		{
			myNode = node;
			// A build failure is printed, not rethrown, so the panel may be left partly built.
			try
			{
				jbInit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deregisters this cluster table
	 */
	public void deregister(nClusterNode node)
	{
		// myModel is created only in jbInit, so this relies on an earlier register call.
		myModel.deregister();
		myTable = null;
		myNode = null;
	}
}
