/*
 * Builds the summary row for one realm node out of five sub-panels: realm details, memory, event
 * status, an interface list and a zone name. Each of the three observing sub-panels is registered
 * with the same node, so they refresh themselves when it notifies. The interface list is filled
 * once. It uses the node's interface manager when the node is connected with a complete namespace,
 * and otherwise the realm's protocol strings. The zone label is filled now and kept current by an
 * anonymous observer added to the node.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZone;
import com.zalvavio.nirvana.nAdminAPI.nZoneManager;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.GridLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

public class nRealmSummaryPanel extends GradientPanel
{
	private final nRealmNode myNode;
	/**
	 * Shown in place of the zone name whenever the zone lookup throws
	 * nSessionNotConnectedException.
	 */
	private final String REALM_OFFLINE_MESSAGE = "<html>The realm is offline.<br> Up-to-date zone information cannot be retrieved<html>";

	public nRealmSummaryPanel(nRealmNode node)
	{
		myNode = node;
		// A failure while building is printed and not rethrown, so the constructor still returns a
		// panel holding whatever had been added before the failure.
		try
        {
	        jbInit();
        }
        catch (Exception e)
        {
	        e.printStackTrace();
        }
	}
	
	private void jbInit()
	{
		// One row of five equal cells, filled in order by the five add calls at the end.
		setLayout(new GridLayout(1, 5));
		nRealmDetailsPanel nUpTimePanel = new nRealmDetailsPanel();
		nRealmMemoryPanel memPanel = new nRealmMemoryPanel();
		nRealmEventStatusPanel evPanel = new nRealmEventStatusPanel();
		nUpTimePanel.register(myNode);
		memPanel.register(myNode);
		evPanel.register(myNode);
		evPanel.setBorder(BorderFactory.createEtchedBorder());
		memPanel.setBorder(BorderFactory.createEtchedBorder());
		fStatusPanel iPanel = new fStatusPanel("Interfaces",false);
		fStatusPanel zPanel = new fStatusPanel("Zone",false);
		// With a connected, complete namespace, the interfaces' toString texts are listed.
		// Otherwise the realm's protocols are used, and nothing is listed if the realm is null.
		if(myNode.isConnected() && myNode.isNamespaceComplete())
		{
			for(int i=0;i<myNode.getInterfaceManager().getInterfaces().size();i++)
			{
				iPanel.addLabel(new JLabel(myNode.getInterfaceManager().getInterfaces().elementAt(i).toString()));
			}
		}
		else
		{
			nRealm realm = myNode.getRealm();
			if(realm!=null)
			{
				for(int i=0;i<realm.getProtocols().length;i++)
				{
					iPanel.addLabel(new JLabel(realm.getProtocols()[i]));
				}
			}
		}
		
		final nZoneManager zoneManager = myNode.getZoneManager();
		// Without a zone manager, the zone block stays empty and no zone observer is added.
		if (zoneManager != null){
			
			String zoneName;
			try
	        {
		        nZone myZone = zoneManager.getZone();
		        // A null zone shows as an empty name.
		        zoneName = (myZone == null)?"":myZone.getName();
	        }
	        catch (nSessionNotConnectedException ex)
	        {
	        	nConstants.logger.error(ex);
		        zoneName = REALM_OFFLINE_MESSAGE;
	        }
			final JLabel zoneLabel = new JLabel(zoneName);
			zoneLabel.setText(zoneName);
			zPanel.addLabel(zoneLabel);
			
			// This observer reacts to every notification, whatever its argument. Each time, it
			// re-reads the zone manager, returns if it is null, looks up the zone on the notifying
			// thread, and posts only the label change to the Swing event thread.
			myNode.addObserver(new Observer()
			{
				@Override
				public void update(Observable o, Object arg)
				{
					nZoneManager zoneManager = myNode.getZoneManager();
					if (zoneManager == null) return;

					String zoneName;
					try
					{
						nZone myZone = zoneManager.getZone();
						zoneName = (myZone == null) ? "" : myZone.getName();
					}
					catch (nSessionNotConnectedException ex)
					{
						nConstants.logger.error(ex);
						zoneName = REALM_OFFLINE_MESSAGE;
					}
					
					final String zoneText = zoneName;
					SwingUtils.runOnEventDispatchThread(new Runnable()
					{
						@Override
						public void run()
						{
							zoneLabel.setText(zoneText);
						};
					});
				}
			});
		}
		add(nUpTimePanel);
		add(memPanel);
		add(evPanel);
		add(iPanel);
		add(zPanel);
		// The outer border is titled with the node's name.
		setBorder(
		new TitledBorder(
			BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),
								   fIconLoader.getBorderShadowColor()),
		myNode.getName()
			)
		);
    }

	public nRealmNode getNode()
    {
		return myNode;
    }



}
