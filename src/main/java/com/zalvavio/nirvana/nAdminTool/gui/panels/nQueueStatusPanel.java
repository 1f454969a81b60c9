/*
 * Shows the live statistics of one queue node as five value labels in a titled status block.
 * register swaps the observed node, subscribes this panel to it and fills the labels at once on
 * the calling thread. Each later notification from the node reaches update, which queues a refresh
 * on the Swing event thread. That refresh reads whichever node the queueNode field holds when it
 * runs, so a register call made before it runs shows the newer node. deregister unsubscribes from
 * the node currently held in queueNode.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nQueueNode;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;

import java.awt.GridLayout;
import java.util.Date;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class nQueueStatusPanel extends nBaseAdminPanel
{
	private static final String LastReadToolTip       = "Timestamp of the last event that was read (consumed)";
	private static final String LastWriteToolTip      = "Timestamp of the last event that was written to the queue (published)";
	private static final String TotalPendingToolTip    = "Current count of events awaiting to be acknowledged or rolled back";
	private static final String QueueDepth = "The outstanding events available for delivery on the queue";
	private static final String CurrentConnectionsToolTip = "Number of consumer sessions connected to the queue";

	/**
	 * Each value label starts as "0" and is overwritten on the first register.
	 */
	private final JLabel transactionDepth = new JLabel("0");
	private final JLabel depth = new JLabel("0");
	private final JLabel lastReadTime = new JLabel("0");
	private final JLabel lastWriteTIme = new JLabel("0");
	private final JLabel currentConnections = new JLabel("0");

	private nQueueNode queueNode;

	public nQueueStatusPanel()
	{
		fStatusPanel panel = new fStatusPanel();
		panel.addStatus(new JLabel("Queue Depth"), depth, QueueDepth);
		panel.addStatus(new JLabel("Total Pending"), transactionDepth, TotalPendingToolTip);
		panel.addStatus(new JLabel("Last Read"), lastReadTime, LastReadToolTip);
		panel.addStatus(new JLabel("Last Write"), lastWriteTIme, LastWriteToolTip);
		panel.addStatus(new JLabel("Connections"), currentConnections, CurrentConnectionsToolTip);
		panel.setBorder(BorderFactory.createTitledBorder("Status"));
		setLayout(new GridLayout(1, 1));
		add(panel);
	}

	@Override
	public void register(nNode node)
	{
		// The previous node is unsubscribed first, so only one node at a time drives this panel.
		if(queueNode != null)
		{
			queueNode.deleteObserver(this);
		}
		// The cast requires the node to be an nQueueNode; any other node type throws
		// ClassCastException here.
		queueNode = (nQueueNode) node;

		queueNode.addObserver(this);

		transactionDepth.setText(""+queueNode.getTransactionDepth());
		depth.setText(""+queueNode.getDepth());
		// The read and write times are passed to Date as millisecond values and shown with
		// Date.toString, so they appear in the default time zone.
		lastReadTime.setText(""+new Date(queueNode.getLastReadTime()).toString());
		lastWriteTIme.setText(""+new Date(queueNode.getLastWriteTime()).toString());
		currentConnections.setText(""+queueNode.getCurrentNoOfConnections());
	}

	@Override
	public void deregister()
	{
		queueNode.deleteObserver(this);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// The refresh is queued with invokeLater, so the labels change only on the Swing event
		// thread, whatever thread sent the notification; the notification's arguments are ignored.
		SwingUtilities.invokeLater(new Runnable(){ public void run()
		{
			update(queueNode);
		}});
	}

	/**
	 * Makes the same five label writes as register, but reads from the node passed in.
	 */
	private void update(nQueueNode queueNode2)
	{
		transactionDepth.setText(""+queueNode2.getTransactionDepth());
		depth.setText(""+queueNode2.getDepth());
		lastReadTime.setText(""+new Date(queueNode2.getLastReadTime()).toString());
		lastWriteTIme.setText(""+new Date(queueNode2.getLastWriteTime()).toString());
		currentConnections.setText(""+queueNode2.getCurrentNoOfConnections());
	}
	
	@Override
	public String getToolTipText()
	{
		return "Shows overall statistics for the queue.";
	}

}
