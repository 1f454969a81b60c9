/*
 * Shows a realm node's scheduled thread entries in a table and refreshes them from a background
 * thread. register stores the node and starts one Updater. That thread re-reads the node's list
 * into the shared model every five seconds while the panel is visible, and deregister ends the
 * loop.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nThreadEntry;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nScheduledThreadModel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class nScheduledThreadPanel extends JPanel
{
	private final nScheduledThreadModel myModel = new nScheduledThreadModel(
			new nThreadEntry[] {});
	private nRealmNode myNode;
	private Updater myUpdater;

	public nScheduledThreadPanel()
	{
		JTable myTable = new JTable(myModel);
		JScrollPane myScroll = new JScrollPane();
		myScroll.getViewport().add(myTable, null);
		setLayout(new BorderLayout());
		add(myScroll, BorderLayout.CENTER);

		if (myNode != null)
		{
			myUpdater = new Updater();
		}
	}

	public void register(nNode node)
	{
		// Throws ClassCastException unless the node is a realm node or null. A running Updater is
		// kept, and it reads this field on every tick, so the next refresh uses the new node.
		this.myNode = (nRealmNode) node;
		if (myUpdater == null)
		{
			myUpdater = new Updater();
		}
	}

	public void deregister()
	{
		if (myUpdater != null)
		{
			// The thread sees this flag only after its current sleep and possible refresh, so one
			// more update can still run before it ends.
			myUpdater.run = false;
			myUpdater = null;
		}
	}

	public class Updater extends Thread
	{
		volatile boolean run = true;

		public Updater()
		{
			setDaemon(true);
			setName("ScheduleUpdater");
			start();
		}

		public void run()
		{
			while (run)
			{
				long time = 5000L;
				try
				{
					sleep(time);
				}
				catch (InterruptedException e)
				{
				}
				if (isVisible())
				{
					updateTasks();
				}
			}
		}
	}

	void updateTasks()
	{
		myModel.setArray(myNode.getRealmScheduledThreadList());
	}
}
