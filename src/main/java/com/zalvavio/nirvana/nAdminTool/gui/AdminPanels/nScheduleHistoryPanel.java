/*
 * Shows a scheduler's history by listening to the log of the realm that contains the scheduler.
 * register stores the scheduler, climbs its parent chain to the nearest nRealmNode and adds this
 * panel as a log listener there. report then passes on only the lines that contain the scheduler's
 * name. deregister removes the listener and clears both references.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fLogPanel;
import com.zalvavio.nirvana.nAdminAPI.nLogListener;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nScheduler;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;

public class nScheduleHistoryPanel extends nBaseAdminPanel implements Observer, nLogListener
{

	/**
	 * The log panel is constructed with 500 and given this panel's background in jbInit.
	 */
	private final fLogPanel myLogPanel = new fLogPanel(500);
	private nScheduler myNode;
	private nRealmNode myRealm;

	public nScheduleHistoryPanel()
	{
		super();
		jbInit();
	}

	@Override
	public String getName()
	{
		return "History";
	}

	@Override
	public ImageIcon getTabIcon()
	{
		return fIconLoader.loadImageIcon("List.gif");
	}

	@Override
	public void update(Observable o, Object arg)
	{

	}

	void jbInit()
	{
		myLogPanel.setBackground(getBackground());
		this.setLayout(new BorderLayout());
		this.add(myLogPanel,BorderLayout.CENTER);

	}

	@Override
	public void deregister()
	{
		if (myRealm != null)
		{
			try
			{
				// Removal failures are swallowed so deregistering always clears the fields below.
				myRealm.delLogListener(this);
			}
			catch (Exception e)
			{

			}
		}
		myNode = null;
		myRealm = null;
	}

	@Override
	public void register(nNode node)
	{
		myNode = (nScheduler)node;

		nNode realmNode = myNode.getParent();
		// Walks upward until a realm is found, skipping any intermediate containers.
		while (!(realmNode instanceof nRealmNode))
		{
			realmNode = realmNode.getParent();
		}
		if (realmNode != null)
		{
			myRealm = (nRealmNode)realmNode;
		}
		if (myRealm != null)
		{
			try
			{
				myRealm.addLogListener(this);
			}
			catch (Exception e)
			{
				// A failed subscription is shown in the log panel instead of being thrown.
				myLogPanel.report("Unable to receive realm log: " + e.getMessage());
			}
		}
	}

	/**
	 * Called for each realm log line; needs register to have set myNode. Example: for a scheduler
	 * named "nightly", "nightly started" is shown and "backup done" is dropped.
	 */
	public void report(String txt)
	{
		if (txt.contains(myNode.getName()))
		{
			myLogPanel.report(txt);
		}
	}

}
