/*
 * Loads the data groups of the container's realm session when the dialog is built and lists their
 * names for multiple selection. OkClicked deletes the selected groups one by one and records each
 * deleted name. A failure partway leaves the dialog open for another try or a cancel. wasCancelled
 * is true only when the user cancels with nothing deleted, so a partial deletion is still reported
 * through getResults.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Deletes data groups of the container's realm, chosen from a list, after a confirmation. The
 * groups deleted before a failure stay deleted; getResults gives their names under DATAGROUPS.
 */
public class nDataGroupDeleteDialog extends nBaseDialog
{
	private static final long serialVersionUID = 1L;
	private final nContainer myContainer;
	private final JList lstGroups = new JList();
	/**
	 * The list's indices map one-to-one onto this array, so OkClicked can use the selected indices
	 * to pick the groups.
	 */
	private nDataGroup[] myGroups = new nDataGroup[0];
	/**
	 * Names deleted so far. It is kept across OK attempts, so a second attempt does not delete the
	 * same group twice.
	 */
	private final List<String> myDeleted = new ArrayList<String>();
	private boolean wasCancelled = false;

	public nDataGroupDeleteDialog(Frame aParent, nContainer aContainer)
	{
		super(aParent, aContainer.getName());
		myContainer = aContainer;
		setTitle("Delete Data Groups");
		setName("Delete Data Groups");
		// Closing the window does nothing, so the dialog closes only through OkClicked or
		// CancelClicked, which set the state that getResults and wasCancelled report.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		initOtherComponents();
		pack();
	}

	private nSession getSession()
	{
		return myContainer.getRealmNode().getSession();
	}

	public void initOtherComponents()
	{
		try
		{
			myGroups = getSession().getDataGroups();
		}
		catch (Exception e)
		{
			nConstants.logger.error(e);
			JOptionPane.showMessageDialog(this, e.getMessage(), "Data Group Retrieval Error", JOptionPane.ERROR_MESSAGE);
		}
		// If retrieval failed, myGroups is still the empty array, so the list shows no entries.
		String[] names = new String[myGroups.length];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = myGroups[i].getName();
		}
		lstGroups.setListData(names);
		lstGroups.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		lstGroups.setName("Data Groups");
		JPanel form = new JPanel(new BorderLayout());
		form.setBorder(BorderFactory.createTitledBorder("Data groups to delete"));
		form.add(new JScrollPane(lstGroups), BorderLayout.CENTER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(nRealmDisconnectDialog.buttons(this), BorderLayout.SOUTH);
	}

	public void OkClicked()
	{
		int[] selected = lstGroups.getSelectedIndices();
		if (selected.length == 0)
		{
			JOptionPane.showMessageDialog(this, "No data group selected", "Data Group Deletion Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (JOptionPane.showConfirmDialog(this, "Delete " + selected.length + " data group(s)?", "Confirm Deletion", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		{
			return;
		}
		try
		{
			for (int index : selected)
			{
				// Suppose three groups are selected and deleting the second one throws. A second
				// OK with the same selection skips the first group and deletes the second and
				// third.
				if (myDeleted.contains(myGroups[index].getName())) continue;
				getSession().deleteDataGroup(myGroups[index]);
				myDeleted.add(myGroups[index].getName());
			}
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "Data Group Deletion Error", JOptionPane.ERROR_MESSAGE);
			nConstants.logger.error(e);
			// Returning here keeps the dialog open and the deleted names recorded.
			return;
		}
		setVisible(false);
		dispose();
	}

	public void CancelClicked()
	{
		// Cancelling after some deletions still reports not cancelled, so the caller receives the
		// deleted names.
		wasCancelled = myDeleted.isEmpty();
		setVisible(false);
		dispose();
	}

	public void getResults(Hashtable aResults)
	{
		// Puts the list itself, not a copy, and adds no entry when nothing was deleted.
		if (!myDeleted.isEmpty()) aResults.put("DATAGROUPS", myDeleted);
	}

	public boolean wasCancelled()
	{
		return wasCancelled;
	}
}
