/*
 * Shows a realm's total consumed and published event counts and the per-second rate of each.
 * register records the baseline counts and time and subscribes to the node. Each later
 * null-argument notification queues a refresh on the Swing event thread. The refresh writes the
 * totals, works out the rates from the baselines and then moves the baselines forward. Rates are
 * therefore measured between consecutive refreshes, not since registration.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.GridLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;

class nRealmEventStatusPanel extends JPanel implements Observer
{
	private final JLabel myEventsConsumed = new JLabel("0");
	private final JLabel myEventsPublished = new JLabel("0");
	private final JLabel myConsumedRate = new JLabel("0");
	private final JLabel myPublishedRate = new JLabel("0");
	
	private long myLastTime = 0;
	private long myLastPub = 0;
	private long myLastCon = 0;
	private nRealmNode myNode = null;
	private final fStatusPanel myEventPanel = new fStatusPanel("Event Status");
	
	public nRealmEventStatusPanel()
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
	
	private void jbInit()
	{
		setLayout(new GridLayout(1,1));
		
		
		myEventPanel.addStatus(new JLabel("Consumed"),myEventsConsumed);
		myEventPanel.addStatus(new JLabel("Published"),myEventsPublished);
		myEventPanel.addStatus(new JLabel("Consumed/Sec"),myConsumedRate);
		myEventPanel.addStatus(new JLabel("Published/Sec"),myPublishedRate);
		
		add(myEventPanel);
	}
	
	public void register(nNode node)
	{
		// Registration starts the first rate interval; the counts stored below are the baselines
		// that interval is measured against.
		myLastTime = System.currentTimeMillis();
		// Only one node drives the panel at a time, so the previous one is unsubscribed.
		if (myNode!=null)  {myNode.deleteObserver(this);}
		myNode = (nRealmNode) node;
		myNode.addObserver(this);
		
		myEventsConsumed.setText("" + myNode.getTotalSubscribed());
		myEventsPublished.setText("" + myNode.getTotalPublished());
		myLastCon = myNode.getTotalSubscribed();
		myLastPub = myNode.getTotalPublished();
	}

	public void update(Observable o, Object arg)
	{
		if (arg==null)
		{
			SwingUtils.runOnEventDispatchThread(new Runnable()
			{
				public void run()
				{
					myEventsConsumed.setText("" + myNode.getTotalSubscribed());
					myEventsPublished.setText("" + myNode.getTotalPublished());
					// Elapsed seconds since the last baseline, as a float; for example, 4000 ms
					// gives 4.0.
					float timeDiff = (System.currentTimeMillis() - myLastTime)/(float)1000;
					
					// Rates keep one decimal by scaling by 10, truncating with the long cast and
					// dividing by 10. For example, 1234 more events over 4.0 s gives 12340/4.0 =
					// 3085.0, shown as 308.5. Digits beyond the first decimal are dropped, not
					// rounded.
					float perSec = ((myNode.getTotalSubscribed() - myLastCon) *10/timeDiff);
					perSec = (long)perSec;
					myConsumedRate.setText("" + perSec/10);
					
					perSec = ((myNode.getTotalPublished() - myLastPub) *10/timeDiff);
					perSec = (long)perSec;
					myPublishedRate.setText("" + perSec/10);
					// The baselines are reset only once the rates above have been worked out.
					myLastCon = myNode.getTotalSubscribed();
					myLastPub = myNode.getTotalPublished();
					myLastTime = System.currentTimeMillis();
				}
			});
			
		}
	}
}
