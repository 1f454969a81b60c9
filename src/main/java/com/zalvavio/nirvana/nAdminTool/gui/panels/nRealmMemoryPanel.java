/*
 * Shows a realm node's heap and direct memory figures in megabytes, plus the rate of change of
 * used heap. register stores the node, subscribes, fills the labels and records used heap as the
 * first baseline. Every notification, whatever its argument, queues a refresh on the Swing event
 * thread. The refresh rewrites the figures through updateCounts, compares used heap with the
 * baseline over the elapsed time, and then updates both the time and memory baselines.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class nRealmMemoryPanel extends JPanel implements Observer
{
	private final JLabel myTotalMemory = new JLabel("0");
	private final JLabel myAvailableMemory = new JLabel("0");
	private final JLabel myUsedMemory = new JLabel("0");
	private final JLabel myConsumption = new JLabel("0");

	private final JLabel myTotalDirectMemory = new JLabel("0");
	private final JLabel myAvailableDirectMemory = new JLabel("0");
	private final JLabel myUsedDirectMemory = new JLabel("0");

	private nRealmNode myNode;
	private long myLastTime = 0;
	/**
	 * Bytes per megabyte. Every division by it is an integer division, so partial megabytes are
	 * dropped.
	 */
	private final static long MB = 1024L*1024L;
	private long myLastMemory = 0;
	
	public nRealmMemoryPanel()
	{
		setBackground(GradientPanel.topColour);
		setLayout(new BorderLayout());
		fStatusPanel sp = new fStatusPanel("Memory Usage (MB)");
		
		
		sp.addStatus(new JLabel("Total"),myTotalMemory);
		sp.addStatus(new JLabel("Free"),myAvailableMemory);
		sp.addStatus(new JLabel("Used"),myUsedMemory);
		sp.addStatus(new JLabel("Change"),myConsumption);
		sp.addStatus(new JLabel("Direct Total"),myTotalDirectMemory);
		sp.addStatus(new JLabel("Direct Free"),myAvailableDirectMemory);
		sp.addStatus(new JLabel("Direct Used"),myUsedDirectMemory);

		add(sp, BorderLayout.CENTER);
	}
	
	public void register(nRealmNode node)
	{
		myNode = node;
		myLastTime = System.currentTimeMillis();
		if (myNode!=null)  {myNode.addObserver(this);}
		updateCounts(); 
		// Used heap in whole megabytes at registration; the Change row is measured from this
		// starting point.
		myLastMemory = (myNode.getTotalMemory()-myNode.getFreeMemory()) / MB;
	}
	
	void updateCounts()
	{
		// Used heap is total minus free, worked out in bytes before the megabyte division so the
		// truncation happens only once.
		long used = myNode.getTotalMemory()-myNode.getFreeMemory();
		used = used / MB;
		myTotalMemory.setText(""+myNode.getTotalMemory() / MB  );
		myAvailableMemory.setText(""+myNode.getFreeMemory()  / MB );
		myUsedMemory.setText(""+used);
		
		
		long directTotal = myNode.getTotalDirectMemory();
		long directFree = myNode.getFreeDirectMemory();
		
		// Direct used memory is total minus free in bytes; each of the three direct values is
		// divided by MB separately.
		long directUsed = directTotal - directFree;
		myTotalDirectMemory.setText(""+directTotal  / MB  );
		myUsedDirectMemory.setText(""+directUsed / MB );
		myAvailableDirectMemory.setText(""+directFree / MB );
	}
	public void update(Observable o, Object arg)
	{
		SwingUtils.runOnEventDispatchThread(new Runnable()
		{
			public void run()
			{
				updateCounts();
				
				long now = System.currentTimeMillis();
				// Seconds elapsed since the previous refresh or since registration.
				float timeDiff = (now - myLastTime) / (float) 1000;
				myLastTime = now;

				
				long value = myNode.getTotalMemory()-
						myNode.getFreeMemory();

				value = value / MB;
				
				// Change is shown in MB per second with two decimals: the difference is scaled by
				// 100, rounded after adding 0.5, then divided by 100. For example, used heap
				// rising from 200 to 210 MB over 5.0 s gives 1000/5.0 = 200.0, then
				// Math.round(200.5) = 201, shown as 2.01.
				float perSec = (value - myLastMemory) * 100 / timeDiff;
				perSec = Math.round(perSec + 0.5F);
				myConsumption.setText("" + perSec / 100);
				// myLastMemory holds the used memory at registration or at the previous
				// notification, so each change is measured from that point.
				myLastMemory = value;
			
			}
		});
		
	}
}
