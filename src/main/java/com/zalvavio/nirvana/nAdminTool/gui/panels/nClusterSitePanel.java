/*
 * An admin tab that lists one cluster's sites in a table and, unless the tool is view-only, has
 * buttons to create and delete sites. register binds the table model to a cluster node and adds
 * the model as a listener on that cluster. deregister removes the listener and clears the model.
 * The button handlers build their choices from the cluster's current sites or realm members, ask
 * the user through dialogs, and then call the cluster to create or delete a site. An exception
 * from either call is shown in a dialog.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterSite;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nSiteTableModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * Panel for creating and deleting fabric sites
 * 
 */
public class nClusterSitePanel extends nBaseAdminPanel
{
	/**
	 * Null until register accepts a cluster node, and again after deregister. The button handlers
	 * dereference it, so they rely on register having run.
	 */
	private nClusterNode myCluster;
	private final nSiteTableModel myModel;

	/**
	 * Default constructor
	 */
	public nClusterSitePanel()
	{
		this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Site Configuration"));
		JTable tmpTbl = new JTable();
		myModel = new nSiteTableModel(tmpTbl);
		tmpTbl.setAutoCreateColumnsFromModel(false);
		myModel.setTable(tmpTbl);
		JScrollPane scroll = new JScrollPane(tmpTbl);
		// Only one row can be selected at a time.
		tmpTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.setLayout(new BorderLayout());
		this.add(scroll, BorderLayout.CENTER);

		// In view-only mode no buttons are added, so the panel only displays sites.
		if (!nDefaultManager.isViewOnly)
		{
			JButton newCluster = new JButton("New", fIconLoader.loadSmallImageIcon("add.png"));
			JButton delCluster = new JButton("Delete", fIconLoader.loadSmallImageIcon("delete.png"));
			newCluster.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					New_actionPerformed(e);
				}
			});
			delCluster.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Del_actionPerformed(e);
				}
			});
			JPanel butPanel = new JPanel();
			butPanel.add(newCluster);
			butPanel.add(delCluster);
			this.add(butPanel, BorderLayout.SOUTH);
		}
	}

	/**
	 * Delete selected site
	 * @param e the action event
	 */
	private void Del_actionPerformed(ActionEvent e)
	{
		// The site to delete is chosen in a dialog listing the cluster's current sites, not from
		// the table selection.
		Iterator<nClusterSite> sites = myCluster.getSites();
		ArrayList<String> a = new ArrayList<String>();
		while (sites.hasNext())
		{
			a.add(sites.next().getName());
		}
		// With no sites, no dialog appears and nothing happens.
		if (a.size() > 0)
		{
			// A blank first entry is the default, so the dialog opens with no real site chosen.
			// For example, sites A and B give the choices "", "A" and "B".
			String[] params2 = new String[a.size() + 1];
			params2[0] = "";
			for (int i = 0; i < a.size(); i++)
			{
				params2[i + 1] = a.get(i);
			}
			String name = (String) JOptionPane.showInputDialog(this, "Please select the site you wish to delete", "Site Deletion", JOptionPane.QUESTION_MESSAGE, null, params2, params2[0]);
			// Cancel returns null, and choosing the blank entry fails the trim check; both leave
			// the sites unchanged.
			if (name != null && name.trim().length() > 0)
			{
				nClusterSite site = myCluster.getSite(name);
				// If the name no longer matches a site when it is looked up, nothing is deleted.
				if (site != null)
				{
					try
					{
						myCluster.deleteSite(site);
					}
					catch (Exception e1)
					{
						// The exception message is shown in a confirm dialog whose answer is
						// ignored.
						JOptionPane.showConfirmDialog(this, e1.getMessage());
						return;
					}
				}
			}
		}
	}

	/**
	 * Create a new site
	 * @param e the action event
	 */
	private void New_actionPerformed(ActionEvent e)
	{
		// Cancel returns null and ends the handler; an empty name is not rejected and is passed to
		// getSite as it is.
		String name = JOptionPane.showInputDialog(this, "Please enter the name of the new site");
		if (name == null)
		{
			return;
		}
		if (myCluster.getSite(name) == null)
		{
			ArrayList<String> a = new ArrayList<String>();
			Enumeration<nNode> en = myCluster.getNodes();
			while (en.hasMoreElements())
			{
				nNode n = en.nextElement();
				// Only realm nodes among the cluster's nodes are offered as the first member of
				// the new site.
				if (n instanceof nRealmNode)
				{
					a.add(n.getName());
				}
			}
			String[] params2 = new String[a.size()];
			for (int i = 0; i < a.size(); i++)
			{
				params2[i] = a.get(i);
			}
			// With no realms the choice list is empty and no default is given; cancelling returns
			// null, so no site is created.
			String initial = (String) JOptionPane.showInputDialog(this, "Please select the the initial site member", "Site Addition", JOptionPane.QUESTION_MESSAGE, null, params2, params2.length > 0 ? params2[0] : null);
			if (initial != null)
			{
				try
				{
					myCluster.createSite(name, initial);
				}
				catch (Exception e1)
				{
					JOptionPane.showConfirmDialog(this, e1.getMessage());
					return;
				}
			}

		}
		else
		{
			// A duplicate name only produces this warning, and the yes/no answer is ignored.
			JOptionPane.showConfirmDialog(this, "Site already exists", "Warning", JOptionPane.YES_NO_OPTION);
		}
	}

	@Override
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadSmallImageIcon("building.png");
	}

	@Override
	public void register(nNode node)
	{
		// Any other node type is ignored, and a previously registered cluster stays bound.
		if (node instanceof nClusterNode)
		{
			myCluster = (nClusterNode) node;
			myModel.setNode(myCluster);
			myCluster.addListener(myModel);
		}
	}

	@Override
	public void deregister()
	{
		if (myCluster != null)
		{
			// The model is removed as a listener before it loses its node.
			myCluster.delListener(myModel);
			myModel.setNode(null);
			myCluster = null;
		}
	}

	@Override
	public String getName()
	{
		// Used as the tab's title.
		return "Sites";
	}
}
