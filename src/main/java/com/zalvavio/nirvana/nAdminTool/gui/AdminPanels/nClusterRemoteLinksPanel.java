/*
 * Shows the remote cluster links of one cluster node in a table and, unless the tool is view-only,
 * offers Add and Delete buttons. All content is built when a node is registered, not at
 * construction. Add asks a dialog for the target cluster and registers it as a remote cluster of
 * the current node. Delete deregisters the cluster selected in the table. Switching nodes first
 * runs deregister, which stops observing, drops the table panel and clears the node; after that,
 * update detaches this panel from any observable that still notifies it.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nClusterLinksPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class nClusterRemoteLinksPanel extends nBaseAdminPanel {

	//private Objects

	private nClusterNode myNode=null;
	private final BorderLayout borderLayout1 = new BorderLayout();
	private nClusterLinksPanel tablePanel=null;
	private final FlowLayout buttonLayout = new FlowLayout();
	private final JPanel buttonPanel = new JPanel(buttonLayout);
	private JButton addBtn;
	private JButton delBtn;

	public ImageIcon getTabIcon() { return fIconLoader.loadSmallImageIcon("cluster.png"); }

	/**
	 * Each call creates a new table panel bound to myNode, and new buttons with their own
	 * listeners when not view-only, so myNode must be set first.
	 */
	void jbInit() {
		setLayout(borderLayout1);
		tablePanel = new nClusterLinksPanel();
		tablePanel.setMinimumSize(new Dimension(150,150));
		tablePanel.register(myNode);
		add(tablePanel,BorderLayout.CENTER);
		if(!nDefaultManager.isViewOnly)
		{
			addBtn = new JButton("Add",fIconLoader.loadSmallImageIcon("add.png"));
			delBtn = new JButton("Delete",fIconLoader.loadSmallImageIcon("delete.png"));
			buttonPanel.add(addBtn);
			buttonPanel.add(delBtn);
			add(buttonPanel,BorderLayout.SOUTH);
			addBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					addBtn_actionPerformed(e);
				}
			});
			delBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					delBtn_actionPerformed(e);
				}
			});
		}
	}

	/**
	 * A null dialog result ends the action with no change; otherwise the target cluster is read
	 * from the "TO" key. Any exception, including from the frame cast, is shown in an error dialog
	 * and logged.
	 */
	void addBtn_actionPerformed(ActionEvent e) {
		try {
			nClusters clusterNodes = ((nEnterpriseMainFrame)nDialogHelper.getFrame()).clusterNodes;
			Hashtable toNode = nDialogHelper.getClusterLinkDialog(myNode,clusterNodes);
			if(toNode==null)
			{
				return;
			}
			nClusterNode to=(nClusterNode)toNode.get("TO");
			myNode.registerRemoteCluster(to);

		} catch (Exception e1) {
			JOptionPane.showMessageDialog(nDialogHelper.getFrame(),e1.getMessage(),"Remote Cluster Connection Error",JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(e1);
		}
	}

	void delBtn_actionPerformed(ActionEvent e) {
		try {
			// Acts on the row selected in the table; failures are reported the same way as for
			// Add.
			nClusterNode toNode=tablePanel.getSelected();
			myNode.deregisterRemoteCluster(toNode);
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(nDialogHelper.getFrame(),e1.getMessage(),"Remote Cluster Connection Error",JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(e1);
		}
	}

	public String getName() {
		// The tooltip is set as a side effect, so it is in place once a caller has read the tab
		// name.
		this.setToolTipText("This panels shows the remote cluster links");
		return "Remote Cluster Connections";
	}
	public nNode getNode() {return myNode;}

	@Override
	public void deregister() {
		// Returns early when no node is held, so a second call does nothing.
		if(myNode==null)
		{
			return;
		}
		if(myNode!=null)
		{
			myNode.deleteObserver(this);
		}
		tablePanel.deregister(myNode);
		try
		{
			// Also detaches from each node enumerated under the cluster; any failure here is
			// swallowed so the rest of the teardown still runs.
			Enumeration eN=myNode.getNodes();
			while (eN.hasMoreElements())
			{
				nRealmNode nN=(nRealmNode)eN.nextElement();
				nN.deleteObserver(this);
			}
		} catch (Throwable e) { }
		// With myNode cleared, update detaches from any observable that still calls this panel.
		myNode=null;
		removeAll();
		tablePanel.removeAll();
		tablePanel=null;
	}

	public void register(nNode node) {
		// Releases the previous node and its table panel before the switch.
		if(myNode!=null)
		{
			deregister();
			// The button panel is reused across nodes, so its old buttons are cleared before
			// jbInit adds a new pair; otherwise every switch would add another pair.
			buttonPanel.removeAll();
		}
		myNode = (nClusterNode)node;
		myNode.addObserver(this);
		try {
			jbInit();
		} catch (Exception e) { nConstants.logger.info(e); }
	}

	@Override
	public void update(Observable observable, Object obj) {
		// While a node is held, notifications are ignored; only after deregister does this remove
		// the panel from the calling observable.
		if(myNode==null)
		{
			observable.deleteObserver(this);
		}
	}
}
