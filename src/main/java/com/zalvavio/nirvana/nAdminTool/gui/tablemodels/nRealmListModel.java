package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nRealmSummaryPanel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * <code>nRealmListModel</code> is a list model of realm summary panels
 *
 */
public class nRealmListModel extends DefaultListModel implements Observer
{
	/**
	 * a new <code> nRealmListModel</code> for the <code>nRealmNode</code>
	 * passed in
	 *
	 * @param aNode
	 *            the <code>nRealmNode</code>
	 */
	public nRealmListModel(nRealmNode aNode)
	{
		// The first element is the node itself, followed by one panel per realm in its list.
		Vector realms = aNode.getRealmList();

		this.addElement(new nRealmSummaryPanel(aNode));
		for (int i = 0; i < realms.size(); i++)
		{
			this.addElement(new nRealmSummaryPanel((nRealmNode) realms.elementAt(i)));
		}
		aNode.addObserver(this);
	}

	/**
	 * <p>
	 * This method will be called to update the list when a realm has been
	 * added to or removed from the available list.
	 *
	 * @param o
	 *            <code>Object</code>
	 * @param finalObj
	 *            <code>Object</code> the realm
	 */
	public void update(Observable o, final Object finalObj)
	{
		// This runs on the event thread. A realm whose name matches an existing panel, ignoring
		// case, is taken as removed; otherwise a new panel is added. A null argument only
		// refreshes the list.
		SwingUtils.runOnEventDispatchThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (finalObj != null)
					{
						if (finalObj instanceof nRealmNode)
						{
							boolean added = false;
							for (int x = 0; x < size(); x++)
							{
								if (((nRealmSummaryPanel) elementAt(x)).getNode().getName().equalsIgnoreCase(((nRealmNode) finalObj).getName()))
								{
									removeElementAt(x);
									added = true;
								}
							}
							if (!added)
							{
								addElement(new nRealmSummaryPanel((nRealmNode) finalObj));
							}
							fireContentsChanged(this, 0, size());
						}
					}
					else
					{
						fireContentsChanged(this, 0, size());
					}
				}
				catch (Throwable t)
				{
					nConstants.logger.fatal(t);
				}
			}
		});
	}
}
