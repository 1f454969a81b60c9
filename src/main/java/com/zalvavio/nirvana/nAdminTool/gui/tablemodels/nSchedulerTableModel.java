/*
 * Lists a realm's schedulers in a sortable table. Each row is a copy of a scheduler's name,
 * subject and cluster-wide flag, kept next to the scheduler it came from. add wraps a scheduler in
 * such a copy, and remove, find and contains look rows up by the scheduler's own name, not the
 * copy's name, which can be edited. applyChanges replaces a schedule on the server: after the user
 * confirms, it deletes the old schedule through the manager and adds one under the new name.
 * undoChanges resets a row's subject and flag from its scheduler.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nScheduler;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;

import java.awt.Component;

import javax.swing.JOptionPane;

public class nSchedulerTableModel extends fSortableTableModel
{
	private nSchedulerManager myManager = null;

	private final String[] myHeaders = new String[] { "Name", "Runtime Subject", "Cluster Wide" };

	private final String[] myToolTips = new String[] { "Name given to the schedule script",
			"The subject of the user that the scheduled tasks will run as", "Is this schedule cluster wide or local to this realm only" };

	public nSchedulerTableModel(nSchedulerManager manager) {
		myManager = manager;
	}

	/**
	 * A row copy. Only name, subject and clusterWide change through edits, while scheduler stays
	 * the object the row was built from.
	 */
	private static class nDataContainer {
		String name;
		String subject;
		Boolean clusterWide;
		nScheduler scheduler;

		@Override
		public String toString() {
			return name + "," + subject + "," + clusterWide;
		}
	}

	@Override
	public void add(final Object aEntry)
	{
		nScheduler s = (nScheduler)aEntry;
		nDataContainer newEntry = new nDataContainer();
		newEntry.name = s.getName();
		newEntry.subject = s.getSubject();
		newEntry.clusterWide = s.isClusterWide();
		newEntry.scheduler = s;
		// The stored element is the container, so super.elementAt returns containers, while this
		// class's elementAt unwraps them to the scheduler.
		super.add(newEntry);
	}

	@Override
	public void remove(Object o) {
		nScheduler sched = (nScheduler)o;
		nDataContainer data = findInt(sched.getName());
		super.remove(data);
	}

	/**
	 * Sends the row's stored subject and flag, including any edits made through setValueAt, under
	 * newName. Only a YES answer acts; NO, CANCEL or closing the dialog changes nothing.
	 */
	public void applyChanges(final Component aComponent,nScheduler sched, String newName) throws Exception
	{
		nDataContainer data = findInt(sched.getName());
		if (JOptionPane.showConfirmDialog(aComponent,
				"This will replace the current schedule entry on the realm server, are you sure you want to continue?", "Confirm Apply Changes",
				JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION)
		{
			// The delete runs before the add, and an exception from either call goes to the
			// caller.
			myManager.delete(sched);
			myManager.add(newName, data.subject, data.clusterWide);
		}
	}
	/**
	 * Same confirmation and delete-then-add as the overload above, but the caller supplies the
	 * subject and scope instead of the row.
	 */
	public void applyChanges(final Component aComponent,nScheduler sched, String newName, String subject, boolean clusterwide) throws Exception
	{
			if (JOptionPane.showConfirmDialog(aComponent,
				"This will replace the current schedule entry on the realm server, are you sure you want to continue?", "Confirm Apply Changes",
				JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION)
		{
			myManager.delete(sched);
			myManager.add(newName, subject, clusterwide);
		}
	}

	/**
	 * The view row is first mapped to a model index, because sorting can reorder rows. The name is
	 * not restored, and no change event is fired here.
	 */
	public void undoChanges(final Component aComponent, int row) {
		nDataContainer data = (nDataContainer) super.elementAt(getTable().convertRowIndexToModel(row));
		data.subject = data.scheduler.getSubject();
		data.clusterWide = data.scheduler.isClusterWide();
	}

	@Override
	public void setValueAt(Object aValue, int row, int col)
	{
		try
		{
			// Here row is used as a model index directly, with no view conversion. A bad row or a
			// value of the wrong type is swallowed by the catch.
			nDataContainer data = (nDataContainer) super.elementAt(row);
			switch (col) {
			case 0:
				data.name = (String) aValue;
				fireTableDataChanged();
				break;
			case 1:
				data.subject = (String) aValue;
				fireTableDataChanged();
				break;
			case 2:
				data.clusterWide = (Boolean) aValue;
				fireTableDataChanged();
				break;
			}
		} catch (Exception e) {
			// do nothing, you got a invalid entry
		}
	}

	@Override
	public int getRowCount() {
		return this.size();
	}

	@Override
	public int getColumnCount() {
		return myHeaders.length;
	}

	@Override
	public String getColumnName(int col) {
		return myHeaders[col];
	}

	@Override
	public boolean isCellEditable(final int row, final int col) {
		// Only the cluster-wide column can be edited in place.
		switch (col) {
			case 0:
			case 1:
				return false;
			case 2:
				return true;
			default:
				return false;
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		// The container is fetched while holding this model's lock. A bad row yields null.
		synchronized (this) {
			try {
				nDataContainer container = (nDataContainer) super.elementAt(row);
				switch (col) {
				case 0:
					return container.name;
				case 1:
					return container.subject;
				case 2:
					return container.clusterWide;
				}
			} catch (Exception e) {
			}
			return null;
		}
	}

	public int getPreferedSize(int col) {
		return 100;
	}

	public String getToolTip(int col) {
		return myToolTips[col];
	}

	@Override
	public Class getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case 0:
			case 1:
				return String.class;
			case 2:
				return Boolean.class;
			default:
				return String.class;
		}
	}

	public nScheduler find(String s) {
		nDataContainer ret = findInt(s);
		if (ret != null) {
			return ret.scheduler;
		}
		return null;
	}

	/**
	 * Scans in order, comparing s exactly with each scheduler's name, and returns the first match
	 * or null. For example, with schedules "a" and "b", findInt("b") checks index 0 and then
	 * returns the row at index 1.
	 */
	private nDataContainer findInt(String s) {
		for (int i = 0; i < size(); i++) {
			nDataContainer container = (nDataContainer) super.elementAt(i);
			if (container.scheduler.getName().equals(s)) {
				return container;
			}
		}
		return null;
	}


	@Override
	public nScheduler elementAt(int index)
	{
		// Unlike super.elementAt, this returns the scheduler itself rather than its row container.
		return ((nDataContainer)super.elementAt(index)).scheduler;
	}

	@Override
	public boolean contains(Object aEntry)
	{
		// Membership is decided by name, so a different scheduler object whose name is already
		// listed counts as contained.
		return (findInt(((nScheduler)aEntry).getName()) != null);
	}
}
