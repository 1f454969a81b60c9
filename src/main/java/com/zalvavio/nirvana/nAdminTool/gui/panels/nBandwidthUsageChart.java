/*
 * Shows one network interface's read and write rates as a rolling chart, next to a status panel
 * with current rates and cumulative totals. register subscribes this panel to a realm node, seeds
 * the chart with one sample and adds it to the main frame's shared chart updater. deregister
 * clears the chart and undoes both of those steps. Each realm notification with a null argument
 * schedules a refresh on the Swing event thread. The refresh appends a whole-Mb/s sample, rewrites
 * the labels in a scaled unit, and asks the parent usage panel to add this chart the first time
 * both totals are reported. Notifications with any other argument are ignored.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nRealmUsagePanel;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Encapsulates the details of bandwidth usage
 * 
 */
public class nBandwidthUsageChart extends JPanel implements Observer
{
	/**
	 * Two series, read and write, both plotted in whole Mb/s.
	 */
	private final fDualChart myBandwidthChart = new fDualChart("Bandwidth Usage History", "Read Mb/s", "Write Mb/s");
	/**
	 * Set only by register; deregister uses it, so deregister relies on a prior register call.
	 */
	private nRealmNode myNode;
	private final nInterfaceStatus interfaceStats;
	private final JLabel bwRead = new JLabel("0");
	private final JLabel bwWrite = new JLabel("0");
	private final JLabel totRead = new JLabel("0");
	private final JLabel totWrite = new JLabel("0");
	private final JLabel bwReadKey = new JLabel("Read Mb/s");
	private final JLabel bwWriteKey = new JLabel("Write Mb/s");
	private final JLabel totReadKey = new JLabel("Read Total MB");
	private final JLabel totWriteKey = new JLabel("Write Total MB");
	/**
	 * Ensures that parent.addBandwidthChart runs at most once per instance; it is read and set
	 * only inside the event-thread runnable.
	 */
	private boolean rendered = false;

	private final nRealmUsagePanel parent;

	public nBandwidthUsageChart(nRealmUsagePanel parent, nInterfaceStatus intStats)
	{
		// jbInit needs only the interface name, so it can run before the fields below are
		// assigned.
		jbInit(intStats.getInterface().getName());
		this.interfaceStats = intStats;
		this.parent = parent;
	}

	/**
	 * Whether read totals are available for this interface; if not it is likely to be inactive
	 * 
	 * @return true if the interface reports read totals
	 */
	private boolean isActive()
	{
		// A read total of -1 means the interface reports no totals.
		return (interfaceStats.getTotalReads() != -1);
	}

	/**
	 * Add to the realm chart
	 * @param rNode the realm to add
	 */
	public void register(nRealmNode rNode)
	{
		myNode = rNode;
		// Integer division by 1048576 truncates: 1572864 B/s plots as 1, and anything under
		// 1048576 B/s plots as 0.
		myBandwidthChart.addData(interfaceStats.getReadBandWidth() / 1048576, interfaceStats.getWriteBandWidth() / 1048576);
		bwRead.setText(Integer.toString(interfaceStats.getReadBandWidth() / 1048576));
		bwWrite.setText(Integer.toString(interfaceStats.getWriteBandWidth() / 1048576));
		// Java division truncates toward zero, so a -1 total shows as 0 here; update later shows
		// it as "-1 b".
		totRead.setText(Long.toString(interfaceStats.getTotalReads() / 1048576L));
		totWrite.setText(Long.toString(interfaceStats.getTotalWrites() / 1048576L));
		// From here on, realm notifications reach update below.
		myNode.addObserver(this);
		nMainFrame.getChartUpdater().addChart(myBandwidthChart);
	}

	/**
	 * Remove from the realm chart
	 */
	public void deregister()
	{
		// Resetting clears the history, so a later register starts the chart empty.
		myBandwidthChart.reset();
		myNode.deleteObserver(this);
		nMainFrame.getChartUpdater().delChart(myBandwidthChart);
	}

	/**
	 * Builds the GUI
	 */
	private void jbInit(String interfaceName)
	{
		this.setLayout(new BorderLayout());
		this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), interfaceName));

		JPanel tmpPan = new JPanel();
		tmpPan.setLayout(new BorderLayout());

		tmpPan.add(myBandwidthChart, BorderLayout.CENTER);
		fStatusPanel tmpStatus = new fStatusPanel("Totals");
		tmpStatus.addStatus(bwReadKey, bwRead);
		tmpStatus.addStatus(bwWriteKey, bwWrite);
		tmpStatus.addStatus(totReadKey, totRead);
		tmpStatus.addStatus(totWriteKey, totWrite);

		tmpPan.add(tmpStatus, BorderLayout.EAST);

		this.add(tmpPan, BorderLayout.CENTER);

	}

	/**
	 * Update the bandwidth chart
	 */
	public void update(Observable o, Object arg)
	{
		// Only null-argument notifications refresh the panel.
		if (arg == null)
		{
			// The Swing labels and chart are changed only on the event thread, whichever thread
			// delivers the notification.
			SwingUtils.runOnEventDispatchThread(new Runnable()
			{
				public void run()
				{
					if (isActive() && !rendered)
					{
						// Both totals must be present; for example, reads 0 and writes -1 leaves
						// the chart unadded, and the check runs again on the next notification.
						if (interfaceStats.getTotalReads() != -1 && interfaceStats.getTotalWrites() != -1)
						{
							rendered = true;
							parent.addBandwidthChart(nBandwidthUsageChart.this);
						}
					}
					// Samples are added even before the parent shows this chart, so its history is
					// already filled when it appears.
					myBandwidthChart.addData(interfaceStats.getReadBandWidth() / 1048576, interfaceStats.getWriteBandWidth() / 1048576);
					// Key labels lose their unit suffix, for example "Read Mb/s" becomes "Read ",
					// because the value text now carries the unit.
					updateRate(interfaceStats.getReadBandWidth(), bwRead, bwReadKey, "Read ");
					updateRate(interfaceStats.getWriteBandWidth(), bwWrite, bwWriteKey, "Write ");
					// Calls the private long-based update overload, not the Observer method.
					update(interfaceStats.getTotalReads(), totRead, totReadKey, "Read Total ");
					update(interfaceStats.getTotalWrites(), totWrite, totWriteKey, "Write Total ");
				}

			});
		}
	}

	/**
	 * Update the kb etc labels for bps
	 */
	private void updateRate(long value, JLabel textLabel, JLabel keyLabel, String label)
	{
		// Picks a unit from the byte rate and divides by the matching divisor. For example, 5000
		// shows as "5000 b/s", 50000 as "48 Kb/s" and 2097152 as "2 Mb/s".
		int div = 1;
		String prefix = " b/s";
		if (value < 10240)
		{
			prefix = " b/s";
			div = 1;
		}
		else if (value < 1048576)
		{
			prefix = " Kb/s";
			div = 1024;
		}
		else
		{
			prefix = " Mb/s";
			div = 1048576;
		}
		// Long division truncates, and a negative rate falls into the b/s branch and is shown
		// unscaled.
		textLabel.setText("" + (value / div) + prefix);
		keyLabel.setText(label);
	}

	/**
	 * Update the kb etc labels
	 */
	private void update(long value, JLabel label, JLabel keyLabel, String prefix)
	{
		// Values are scaled by powers of 1024 with truncation: 10000 shows as "10000 b", 5000000
		// as "4 MB" and 3000000000 as "2 GB".
		int div = 1;
		String name = " b";
		if (value < 10240)
		{
			name = " b";
			div = 1;
		}
		else if (value < 1048576)
		{
			name = " KB";
			div = 1024;
		}
		else if (value < 1073741824)
		{
			name = " MB";
			div = 1048576;
		}
		else
		{
			name = " GB";
			div = 1073741824;
		}

		label.setText("" + (value / div) + name);
		keyLabel.setText(prefix);
	}
}
