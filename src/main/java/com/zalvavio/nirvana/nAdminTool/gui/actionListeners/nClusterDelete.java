/*
 * Deletes a cluster chosen by name in a dialog, after asking whether its stores should be deleted
 * or migrated to local stores. The destroy call is handed to a SwingWorker. The tree update and
 * any error dialog from that work are posted with runOnEventDispatchThread, and errors are also
 * logged.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminTool.gui.SwingWorker;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

public class nClusterDelete implements ActionListener
{
	/**
	 * Labels of the three option-dialog buttons; their order in the options list sets the index
	 * the dialog returns.
	 */
	private final static String DELETE_STORE = "Delete Cluster Stores";
	private final static String MIGRATE_STORE = "Migrate Cluster Stores";
	private final static String CANCEL = "Cancel";
	
	private final nEnterpriseMainFrame myFrame;

	public nClusterDelete(nEnterpriseMainFrame aFrame)
	{
		myFrame = aFrame;
	}

	public void actionPerformed(ActionEvent anEvent)
	{
		try
		{
			final Hashtable result = nDialogHelper.getDeleteClusterDialog(myFrame.myEnterprise);
			// A null result ends the action with nothing deleted.
			if(result == null) return;

			final String name = (String) result.get("RESULT");
			final nClusterNode cluster = myFrame.clusterNodes.getCluster(name);
			// A name with no matching cluster node also ends the action without asking about
			// stores.
			if(cluster == null) return;
			
			// get Cancel/Migrate/Delete cluster store choice
			List<String> options = new ArrayList<String>();
			options.add(CANCEL);
			options.add(MIGRATE_STORE);
			options.add(DELETE_STORE);
			
			int val = JOptionPane.showOptionDialog(myFrame, "Do you want to delete all stores in the cluster, or migrate them to be local (non-clustered) stores?",
					"Confirm Cluster Delete", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
					options.toArray(), CANCEL);
			// Buttons are indexed Cancel 0, Migrate 1 and Delete 2, and closing the window returns
			// CLOSED_OPTION, so both 0 and that value end the action without deleting.
			if(val == options.indexOf(CANCEL) || val == JOptionPane.CLOSED_OPTION) return;
			new SwingWorker()
			{
				public Object doTheWork()
				{
					try
					{
						// The flag is true only for the Delete button: val 2 gives destroy(true),
						// while val 1 (Migrate) gives destroy(false).
						cluster.destroy(val == options.indexOf(DELETE_STORE));;
						SwingUtils.runOnEventDispatchThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The cluster is removed from the tree only after destroy returns
								// without throwing; on failure the tree keeps it and an error
								// dialog is shown instead.
								myFrame.clusterNodes.delChild(name);
							}
						});
					} catch (final Exception e)
					{
						nConstants.logger.error(e);
						SwingUtils.runOnEventDispatchThread(new Runnable()
						{
							@Override
							public void run()
							{
								JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Cluster Delete Error", JOptionPane.ERROR_MESSAGE);
							}
						});
					}
					return null;
				}
			}.startWorker();
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Cluster Delete Error", JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(e);
		}
	}
}
