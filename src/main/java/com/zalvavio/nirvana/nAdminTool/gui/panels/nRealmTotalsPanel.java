/*
 * Counts the realms, channels and queues under a realm node's namespace, plus its known data
 * groups and the streams of its default data group, and shows the five totals. A node can be bound
 * in the constructor, which locks the binding so later register calls do nothing. It can also be
 * bound through register, which swaps the observed node. Each notification recounts from scratch
 * on the notifying thread inside a synchronized method and then posts the final numbers to the
 * Swing event thread.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;

public class nRealmTotalsPanel extends nTotalsPanel implements Observer
{
	private final JLabel myRealmCount = new JLabel("0");
	private final JLabel myChannelCount = new JLabel("0");
	private final JLabel myQueueCount = new JLabel("0");
	private final JLabel myDataGroupCount = new JLabel("0");
	private final JLabel myDataStreamCount = new JLabel("0");

	private nRealmNode myNode;
	private int realmCount = 0;
	private int chanCount = 0;
	private int queueCount = 0;
	private int dataGroupCount=0;
	private int dataStreamCount=0;
	/**
	 * Set only when the constructor is given a node; once it is true, register leaves the current
	 * node in place.
	 */
	private boolean registered = false;

	public nRealmTotalsPanel()
	{
		this(null);
	}

	public nRealmTotalsPanel(nRealmNode node)
	{
		setLayout(new BorderLayout());
		setBackground(GradientPanel.topColour);
		fStatusPanel fStat = new fStatusPanel("Totals");
		fStat.addStatus(new JLabel("Realms"), myRealmCount);
		fStat.addStatus(new JLabel("Channels"), myChannelCount);
		fStat.addStatus(new JLabel("Queues"), myQueueCount);
		fStat.addStatus(new JLabel("Data Groups"), myDataGroupCount);
		fStat.addStatus(new JLabel("Data Streams"), myDataStreamCount);

		add(fStat, BorderLayout.CENTER);

		if(node!=null)
		{
			registered = true;
			myNode = node;
			myNode.addObserver(this);
			updateCounters();
		}
	}

	@Override
	public void register(nContainer node)
	{
		// register has an effect only when no node was passed to the constructor.
		if(!registered)
		{
			if(myNode != null)
			{
				myNode.deleteObserver(this);
			}
			myNode = (nRealmNode) node;
			myNode.addObserver(this);
			updateCounters();
		}
	}

	@Override
	public void update(Observable o, Object arg)
	{
		updateCounters();
	}

	private void parseNodes(Enumeration e)
	{
		while (e.hasMoreElements())
		{
			Object nNode = e.nextElement();
	  		// Realms are tested before containers because parseRealm accepts an nRealmNode as an
	  		// nContainer. In the reverse order, nested realms would be walked but not counted.
	  		if(nNode instanceof nRealmNode)
	  		{
	  			parseRealm((nRealmNode)nNode);
	  		}
	  		else if(nNode instanceof nContainer)
	  		{
				parseNodes( ((nContainer)nNode).getNodes() );
	  		}
			else if(nNode instanceof nLeafNode)
			{
				// Any leaf that is not a channel counts as a queue; elements of other types are
				// skipped.
				if(((nLeafNode)nNode).isChannel())
				{
					chanCount++;
				}
				else
				{
					queueCount++;
				}
			}
    	}
		// These two values are assigned at the end of every parseNodes call, nested calls
		// included, so the top-level call, which finishes last, sets the final figures.
		dataGroupCount = myNode.getSession().getKnownGroupCount();
		try
        {
	        dataStreamCount = myNode.getDefaultDataGroup().getDataGroup().size();
        }
        catch (Exception e1)
        {
        	// default data group not available; the stream count stays as it is
        }
	}

	/**
	 * Counts one realm and walks its children. It is called first on the bound node itself, so the
	 * root realm is included. For example, a root with one folder holding two channels and a
	 * queue, plus one empty nested realm, gives realms 2, channels 2 and queues 1.
	 */
	private void parseRealm(nContainer myNode)
	{
		realmCount++;
		parseNodes(myNode.getNodes());
	}

	/**
	 * Synchronized because the counters are shared fields that are reset and rebuilt here. The
	 * values are copied into finals so that the posted label update cannot see a later recount in
	 * progress.
	 */
	private synchronized void updateCounters()
	{
		realmCount = 0;
		chanCount = 0;
		queueCount = 0;
		dataGroupCount = 0;
		dataStreamCount = 0;
		parseRealm(myNode);
		final int realms = realmCount;
		final int chans = chanCount;
		final int queues = queueCount;
		final int dataGroups = dataGroupCount;
		final int dataStreams = dataStreamCount;

		SwingUtils.runOnEventDispatchThread(new Runnable()
		{
			public void run()
			{
				myRealmCount.setText("" + realms);
				myChannelCount.setText("" + chans);
				myQueueCount.setText("" + queues);
				myDataGroupCount.setText("" + dataGroups);
				myDataStreamCount.setText("" + dataStreams);
			}});

	}

	@Override
	public void deregister()
	{
		myNode.deleteObserver(this);
	}

}
