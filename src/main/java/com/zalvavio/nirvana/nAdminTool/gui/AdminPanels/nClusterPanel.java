/*
 * Builds the tabbed admin view for one cluster node. The constructor fills a tabbed pane with
 * status, connections, remote links and log panels, plus a cluster sites panel when the runtime
 * flag allows it. register casts the node to nClusterNode, observes it and hands it to every
 * sub-panel. update watches for the cluster vanishing and then tears everything down on the Swing
 * event thread and asks the manager to drop the node.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nClusterSitePanel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class nClusterPanel extends nBaseAdminPanel {
	// private Objects

	private final BorderLayout borderLayout1 = new BorderLayout();
	private nClusterNode myNode;
	private final JideTabbedPane jTabbedPane1 = nBaseAdminPanel.getTabbedPane();
	private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();
	private final JPanel details = new JPanel();
	private final nDefaultManager myManager;

	public nClusterPanel(nDefaultManager manager) {
		myManager = manager;
		try {
			jbInit();

		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs only from the constructor, so the tab set is fixed then; the sites tab depends on the
	 * runtime flag at construction time.
	 */
	void jbInit() {
		details.setBorder(BorderFactory.createEtchedBorder());

		myPanels.add(new nClusterStatusPanel());
		myPanels.add(new nConnectionMainPanel());
		myPanels.add(new nClusterRemoteLinksPanel());
		myPanels.add(new nLogPanel());
		if (nRuntime.sEnableClusterSites)
			myPanels.add(new nClusterSitePanel());

		setLayout(borderLayout1);

		details.setLayout(new GridLayout(1, 2));
		add(jTabbedPane1, BorderLayout.CENTER);
		add(details, BorderLayout.NORTH);
		// Arguments are evaluated left to right, so getName runs before getToolTipText; sub-panels
		// that set their tooltip inside getName have it ready for the tab.
		for (final nBaseAdminPanel panel : myPanels)
			jTabbedPane1.addTab(panel.getName(), panel.getTabIcon(), panel, panel.getToolTipText());
	}

	/**
	 * The node must be an nClusterNode, or the cast throws ClassCastException.
	 */
	public void register(nNode node) {
		myNode = (nClusterNode) node;
		myNode.addObserver(this);
		for (final nBaseAdminPanel panel : myPanels)
			panel.register(myNode);
	}

	@Override
	public void deregister() {
		// Tabs go first, then each sub-panel releases its node, then this panel stops observing;
		// register does not rebuild the tabs afterwards.
		jTabbedPane1.removeAll();
		for (final nBaseAdminPanel panel : myPanels)
			panel.deregister();
		myNode.deleteObserver(this);
		removeAll();
	}

	public nNode getNode() {
		return myNode;
	}

	@Override
	public void update(Observable obs, Object o) {
		// A notification from a cluster node whose name no longer resolves means the cluster is
		// gone; teardown and removal from the manager are queued on the event thread.
		if ((obs instanceof nClusterNode) && (nClusterNode.find(myNode.getName()) == null))
			SwingUtils.runOnEventDispatchThread(new Runnable() {

				@Override
				public void run() {

					deregister();
					myManager.deleteNode((nClusterNode) obs);
				}
			});
	}

	public String getName() {
		return "Folders";
	}
}
