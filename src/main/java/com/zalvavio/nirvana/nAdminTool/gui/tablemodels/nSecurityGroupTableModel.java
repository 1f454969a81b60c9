/*
 * Lists a realm's security groups as a single-column table of group names and keeps the user's
 * selected row across rebuilds. update reads the current groups from the realm and refills
 * myEntries and myAcls in matching order. It then refreshes the table and reselects the old row on
 * the event dispatch thread. Any Observable this model is registered with triggers update, and
 * add(Object) registers it with the added group's subject.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSecurityGroup;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/*
 * Security Group Panel
 */

public class nSecurityGroupTableModel extends fSortableTableModel implements Observer
{
	private nRealmNode myRealm;
	private Collection<nSecurityGroup> myGroups = new ArrayList<nSecurityGroup>();
	protected nACL myACL;
	protected Vector myAcls = new Vector();
	private String[] myHeaders = new String[] { "Group Name" };
	/**
	 * The selected row that update saves before rebuilding, so it can be selected again
	 * afterwards.
	 */
	private int myRow;

	class nDataContainer
	{
		String user;
		String host;
		boolean hasFull;
		boolean hasChanged;
	}

	/**
	 * Exceptions from the first update are swallowed, so construction still succeeds.
	 */
	public nSecurityGroupTableModel(nRealmNode realm) 
	{
		try 
		{
			myRealm = realm;
			update();
		} catch (Exception e)
		{	
		}
	}

	public void update() throws nBaseAdminException
	{
		try {
			// If reading the selection fails, myRow keeps its previous value, which is 0 before
			// any successful read.
			myRow = getTable().getSelectedRow();
		} catch (Exception e) {}
	
		// Both lists are cleared together so index i in each refers to the same group.
		myEntries.clear();
		myAcls.clear();
		
		myGroups = myRealm.getSecurityGroupManager().getGroups();
		
		for (int i = 0; i < myGroups.size(); i++) {
			
			nSecurityGroup s = (nSecurityGroup) myGroups.toArray()[i];
			// Each row carries only the group name; host and the flags stay at their defaults.
			myEntries.add(createData(s));
			myAcls.add(s);
			 	
		}
		
		SwingUtils.runOnEventDispatchThread(new Runnable()
		{
			@Override
			public void run()
			{
				fireTableDataChanged();
				// restore the previous selection only if that row still exists
				if (myRow >= 0 && myRow < getRowCount())
				{
					getTable().setRowSelectionInterval(myRow, myRow);
				}
			}
		});
	
	}

	/**
	 * Only clears the realm, which makes getRowCount return 0. No observers are removed here.
	 */
	public void dispose()
	{
		myRealm = null;

	}

	private nDataContainer createData(nSecurityGroup sub) {
		nDataContainer container = new nDataContainer();

		container.user = sub.getName();

		return container;
	}

	public int getRowCount() {
		
		if (myRealm != null) {

			return myEntries.size();
		} else
			return 0;
	}

	public int getColumnCount() {
		return myHeaders.length;

	}
	
	public String getColumnName(int col) {
		return myHeaders[col];
	}

	public void setValueAt(Object value, int row, int col)
	{
	
		if(col != 0 && col != 1)
		{
			// The Boolean cast is outside the try, so a non-Boolean value for these columns throws
			// to the caller. Inside the try, a row whose myAcls item is not an nRealmACLEntry
			// fails the cast and is left unmarked.
			boolean val = ((Boolean)value).booleanValue();
			
			try {
				nRealmACLEntry entry = (nRealmACLEntry) myAcls.get(row);
				
				((nDataContainer)myEntries.get(row)).hasChanged = true; 
				
			} catch (Exception e) 
			{

			}

		}

	}

	public Object getValueAt(int row, int col) {
		try {
			nDataContainer c = (nDataContainer) myEntries.get(row);

			// For columns 2 and above, a row with hasFull reports TRUE; otherwise those columns
			// give null.
			if (col >= 2 && c.hasFull)
				return Boolean.TRUE;
			switch (col) {
			case 0:
				return c.user;
			case 1:
				return c.host;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public Class getColumnClass(int columnIndex) {
		if (columnIndex >= 2)
			return Boolean.class;
		else
			return String.class;

	}

	public void add(String user, String host) {
		try {
			nRealmACLEntry entry = new nRealmACLEntry(user, host);
			nDataContainer container = new nDataContainer();
			container.user = user;
			container.host = host;
			myEntries.add(container);
			myAcls.add(entry);
			fireTableDataChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void add(final Object aEntry)
	{
		nSecurityGroup group = (nSecurityGroup)aEntry;
		myEntries.add(createData(group));
		myAcls.add(group);
		// Observing the group's subject makes its changes rebuild the table.
		group.getSubject().addObserver(this);
	}

	/**
	 * The index is read before removing the entry so the same position can be dropped from
	 * myEntries. An absent entry gives -1, and the exception that follows is swallowed.
	 */
	public void delete(nACLEntry entry) {
		try {
			int index = myAcls.indexOf(entry);
			myAcls.remove(entry);
			myEntries.remove(index);
			fireTableDataChanged();
		} catch (Exception e) {

		}
	}

	/**
	 * This is the observer callback. An nBaseAdminException from the rebuild is printed and not
	 * passed on.
	 */
	@Override
	public void update(Observable arg0, Object arg1)
	{
		try
		{
			update();
		} catch (nBaseAdminException e)
		{
			e.printStackTrace();
		}
	}


}
