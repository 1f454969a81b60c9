/*
 * Shows a data group container as a box of conflation attributes above a tabbed pane of child
 * admin panels. The constructor builds the tabs in a fixed order, and each child is registered
 * with the same node in register and deregistered in deregister. register also observes the node,
 * so update can detect that the group has closed and tear the panel down on the Swing event
 * thread. deregister clears the child list and nulls the tab pane and details panel, and nothing
 * shown rebuilds them.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nConflationAttributes;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class nDataGroupPanel extends nBaseAdminPanel
{
	private final BorderLayout borderLayout1 = new BorderLayout();
	private nContainer myNode;
	private JideTabbedPane jTabbedPane1 = nBaseAdminPanel.getTabbedPane();
	private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();
	private JPanel details = new JPanel();
	private final JLabel name = new JLabel();
	private final JLabel action = new JLabel();
	private final JLabel interval = new JLabel();
	private final JLabel multicast = new JLabel();
	private final JLabel priority = new JLabel();

	public nDataGroupPanel()
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	void jbInit()
	{
      fStatusPanel attributes = new fStatusPanel("Conflation Attributes");
      attributes.setPreferredSize(new Dimension(200,100));
      attributes.addStatus(new JLabel("Name"),name);
      attributes.addStatus(new JLabel("Multicast Enabled"),multicast);
      attributes.addStatus(new JLabel("Conflation Action"),action);
      attributes.addStatus(new JLabel("Interval (ms)"),interval);
      attributes.addStatus(new JLabel("Priority"),priority);
      details.setBorder(BorderFactory.createEtchedBorder());
      details.add(attributes,BorderLayout.WEST);
		myPanels.add(new nDataGroupStatus());
		myPanels.add(new nDataGroupMainPanel());

		// The snoop tab is added only when the runtime supports snooping and the tool is not
		// view-only.
		if (nRuntime.sSupportSnoop)
	    {
			if (!nDefaultManager.isViewOnly)
			{
				myPanels.add(new nChannelSnoop());
			}
	    }

		this.setLayout(borderLayout1);
		details.setLayout(new GridLayout(1,2));
		this.add(jTabbedPane1,java.awt.BorderLayout.CENTER);
		this.add(details, BorderLayout.NORTH);
		// Tabs appear in myPanels order: status, then main, then snoop when present.
		for (nBaseAdminPanel panel : myPanels)
		{
			jTabbedPane1.addTab(panel.getName(), panel.getTabIcon(), panel,panel.getToolTipText());
		}

	}
	public void register(nNode n)
	{
		// Non-container nodes fail here with a ClassCastException before any observer is added.
		myNode = (nContainer)n;
		myNode.addObserver(this);
		for (nBaseAdminPanel panel : myPanels)
		{
			panel.register(myNode);
		}
		// For other containers the attribute labels are not set, so they keep whatever text they
		// already had (empty on first use).
		if( myNode instanceof nDataGroupNode)
		{
			name.setText(myNode.getName());
			String multi = "No";
			if( ((nDataGroupNode)myNode).getDataGroup().isMulticastEnabled())
			{
				multi="Yes";
			}
			multicast.setText(multi);
			nConflationAttributes attrs = ((nDataGroupNode)myNode).getDataGroup().getConflationAttributes();
			if(attrs == null)
			{
				action.setText("None");
				interval.setText("None");
			}
			else
			{
				// An action that is neither drop nor merge leaves the action label's previous text
				// in place.
				if( attrs.getAction() == nConflationAttributes.sDropEvents )
				{
					action.setText("Drop");
				}
				else if( attrs.getAction() == nConflationAttributes.sMergeEvents )
				{
					action.setText("Merge");
				}
				interval.setText(""+attrs.getInterval());
			}
			priority.setText(""+((nDataGroupNode)myNode).getDataGroup().getPriority());
		}
	}
	public void deregister()
	{
	    // Tabs are removed first so the child panels are off screen before they are deregistered.
	    jTabbedPane1.removeAll();
	    myNode.deleteObserver(this);
	    for( nBaseAdminPanel panel :myPanels)
		{
	    	panel.deregister();
		}
		myPanels.clear();
		remove(details);
		remove(jTabbedPane1);
		jTabbedPane1 = null;
		details.removeAll();
		details = null;
	}
	
	public nNode getNode()
	{
		return myNode;
	}
	
	public void update(Observable o, Object arg)
	{
			// Only a data group notification whose group is closed has any effect; deregister is
			// posted to the event dispatch thread because it changes Swing components.
			if (arg instanceof nDataGroupNode)
			{
			  if (((nDataGroupNode)arg).getDataGroup().isClosed())
			  {
			    SwingUtils.runOnEventDispatchThread(new Runnable() {
					public void run() {
						deregister();
					}
			    });
			  }
			}
	}

	@Override
	public String getName()
	{
		return "Folders";
	}
}
